// Stand-in for the Bukkit server API (not the real server): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Lacks Bukkit's cancel and once-only check.
     */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }
}
