// Stand-in for the Bukkit server API (not the real server): an effect on a player; amplifier 0 is
// level I.
package org.bukkit.potion;

/**
 * No duration, unlike Bukkit's effects.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int amplifier) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
