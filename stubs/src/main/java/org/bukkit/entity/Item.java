// Stand-in for the Bukkit API type org.bukkit.entity.Item (stubs/): a dropped item; only the members AlphaAC calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private volatile ItemStack itemStack;

    /** A dropped stone (a console spawn names no item); World.dropItem makes one of a given item. */
    public Item(EntityType type, Location location) {
        this(type, location, new ItemStack(Material.STONE));
    }

    public Item(EntityType type, Location location, ItemStack itemStack) {
        super(type, location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
