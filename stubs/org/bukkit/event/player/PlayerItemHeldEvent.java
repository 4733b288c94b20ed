// Stand-in for the Bukkit server API (not the real server): a player switched the hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No slot numbers, unlike Bukkit's.
 */
public class PlayerItemHeldEvent extends PlayerEvent {
    public PlayerItemHeldEvent(Player player) {
        super(player);
    }
}
