// Stand-in for the Bukkit server API (not the real server): the potion effects that change digging.
package org.bukkit.potion;

public enum PotionEffectType {
    /**
     * Two of Bukkit's many types.
     */
    FAST_DIGGING, SLOW_DIGGING
}
