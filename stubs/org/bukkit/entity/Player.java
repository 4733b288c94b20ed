// Stand-in for the Bukkit server API (not the real server): an online player; an op holds every
// permission.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile Location location;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission holds exactly when the player is op; Bukkit also grants non-ops any
        // permission whose default is true and honours explicit permission settings.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }

    public void kickPlayer(String message) {
        if (isOnline()) {
            Bukkit.getServer().print(name + " was kicked: " + message);
            Bukkit.getServer().disconnect(this);
        }
    }
}
