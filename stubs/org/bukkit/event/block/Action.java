// Stand-in for the Bukkit server API (not the real server): what a player did with a block.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also has right-click, air and physical actions.
     */
    LEFT_CLICK_BLOCK
}
