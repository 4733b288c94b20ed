// Stand-in for the Bukkit server API (not the real server): the base of every event.
package org.bukkit.event;

/**
 * Lacks Bukkit's getHandlers.
 */
public abstract class Event {
}
