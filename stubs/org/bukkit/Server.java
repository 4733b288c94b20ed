// Stand-in for the Bukkit server API (not the real server): the server's players, worlds, events,
// scheduler and console output.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;
    private final Map<String, Player> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public Server(PrintStream out) {
        this.out = out;
        this.scheduler = new BukkitScheduler(this);
        for (World world : List.of(new World("world", World.Environment.NORMAL),
                new World("world_nether", World.Environment.NETHER),
                new World("world_the_end", World.Environment.THE_END))) {
            worlds.put(world.getName(), world);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return onlinePlayers.values();
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        // Exact and case-sensitive here, whereas Bukkit's getPlayerExact ignores case, so "steve"
        // finds no player in this stub.
        return onlinePlayers.get(name);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getName(), player);
    }

    /** Takes the player offline and tells the plug-ins, as a quit or a kick does. */
    public void disconnect(Player player) {
        if (onlinePlayers.remove(player.getName(), player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Prints a line on the console, without colour codes. */
    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }
}
