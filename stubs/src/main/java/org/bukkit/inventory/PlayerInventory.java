// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (stubs/): only the members AlphaAC calls.
// Slots 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
    }

    /** Only the 36 storage slots take added items. */
    @Override
    public int firstEmpty() {
        for (int i = 0; i < BOOTS; i++) if (getItem(i) == null) return i;
        return -1;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    /** The held item; an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    /** The off-hand item; an air stack when the hand is empty. */
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack getHelmet() { return getItem(HELMET); }
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    public ItemStack getLeggings() { return getItem(LEGGINGS); }
    public ItemStack getBoots() { return getItem(BOOTS); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()};
    }

    /** Sets boots, leggings, chestplate, helmet from items; null empties all four. */
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }
}
