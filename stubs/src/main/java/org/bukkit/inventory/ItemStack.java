// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack (stubs/): only the members AlphaAC calls.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The damage value is not kept: nothing in the stand-in reads it. */
    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the item's metadata (a fresh one if it has none; null for air); changes apply with setItemMeta. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    // Items in the stand-in carry no enchantments: nothing there adds any.
    public Map<Enchantment, Integer> getEnchantments() {
        return Map.of();
    }

    public boolean containsEnchantment(Enchantment ench) {
        return false;
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return 0;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** Same type, amount and metadata. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && type == i.type && amount == i.amount && Objects.equals(meta, i.meta);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + amount) * 31 + Objects.hashCode(meta);
    }
}
