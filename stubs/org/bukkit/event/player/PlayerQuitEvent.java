// Stand-in for the Bukkit server API (not the real server): a player left or was kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No quit message here.
 */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
