// Stand-in for the Bukkit server API (not the real server): handlers run in this order, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Two of Bukkit's six priorities.
     */
    NORMAL, MONITOR
}
