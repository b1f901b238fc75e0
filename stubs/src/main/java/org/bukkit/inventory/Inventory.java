// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory (stubs/): only the members AlphaAC calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;
    private Location location;

    /** A block's inventory (a hopper), at the block. */
    public Inventory(Location location, InventoryType type, int size, String title) {
        this((InventoryHolder) null, type, size, title);
        this.location = location;
    }

    /** A chest inventory, as Bukkit.createInventory makes. */
    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() { return type; }

    /** Where the block or the entity holding the inventory is; null for other inventories. */
    public Location getLocation() {
        if (location != null) return location.clone();
        return holder instanceof Entity e ? e.getLocation() : null;
    }
    public int getSize() { return slots.length; }

    /** The title shown when the inventory is opened. */
    public String getTitle() { return title; }

    /** The item in a slot (changes to it change the slot), or null if it is empty. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Puts a copy of item into the slot (null or air empties it). */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Puts each item into the first empty slot; returns those that found no room, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstEmpty();
            if (free < 0) left.put(i, items[i]);
            else setItem(free, items[i]);
        }
        return left;
    }

    /** The first empty slot items can be added to, or -1. */
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    /** Empties every slot holding an item equal to item. */
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) if (item.equals(slots[i])) slots[i] = null;
    }

    public void clear() {
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }
}
