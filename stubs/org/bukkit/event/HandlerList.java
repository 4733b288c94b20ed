// Stand-in for the Bukkit server API (not the real server): removes registered event handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getServer().getPluginManager().unregisterAll(listener);
    }
}
