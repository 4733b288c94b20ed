// Stand-in for the Bukkit server API (not the real server): runs tasks in real time, 50 ms a tick,
// on the main thread or on a small pool.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long TICK_MS = 50;
    private final Server server;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    /**
     * Async tasks share three threads, so a fourth long-running one waits; Bukkit starts a worker
     * for each running async task.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(3, daemon("Scheduler thread"));

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(main, task, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return schedule(pool, task, 0, 0);
    }

    /** A period under one tick runs every tick. */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(pool, task, delay, Math.max(1, period));
    }

    /** Runs the work on the main thread and waits until it is done. */
    public void callSync(Runnable work) throws InterruptedException, ExecutionException {
        main.submit(work).get();
    }

    public void shutdown() {
        main.shutdownNow();
        pool.shutdownNow();
    }

    private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long delay, long period) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                server.print("[WARNING] A task threw " + e);
            }
        };
        // Ticks become wall-clock milliseconds at 50 each, so a busy main thread does not stretch
        // delays as real server ticks would.
        Future<?> future = period > 0
                ? executor.scheduleAtFixedRate(guarded, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delay * TICK_MS, TimeUnit.MILLISECONDS);
        return new BukkitTask(future);
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
