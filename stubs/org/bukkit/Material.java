// Stand-in for the Bukkit server API (not the real server): the block and item types this server
// knows. Hardness is not served here, so the plug-in reads it from its block-hardness config.
package org.bukkit;

/**
 * Only these constants exist here, so getMaterial gives null for other names that Bukkit knows.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, DEEPSLATE, DIRT, GRASS_BLOCK, GRAVEL, SAND, NETHERRACK, END_STONE, OBSIDIAN,
    COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, IRON_ORE, DEEPSLATE_IRON_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
    NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE;

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
