// Stand-in for the Bukkit server API (not the real server): an enchantment type.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    /** The enchantment of that name, or null. */
    public static Enchantment getByName(String name) {
        // Only DIG_SPEED resolves here, unlike Bukkit's.
        return DIG_SPEED.name.equals(name) ? DIG_SPEED : null;
    }
}
