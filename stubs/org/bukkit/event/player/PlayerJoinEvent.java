// Stand-in for the Bukkit server API (not the real server): a player joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No join message here.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
