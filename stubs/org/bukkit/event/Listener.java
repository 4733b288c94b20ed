// Stand-in for the Bukkit server API (not the real server): marks a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
