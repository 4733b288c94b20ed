// Stand-in for the Bukkit server API (not the real server): a scheduled task.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {
    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }
}
