// Stand-in for the Bukkit server API (not the real server): whoever sends a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
