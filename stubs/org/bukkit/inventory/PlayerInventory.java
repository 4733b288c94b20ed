// Stand-in for the Bukkit server API (not the real server): what a player holds.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private volatile ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public ItemStack getItemInHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }
}
