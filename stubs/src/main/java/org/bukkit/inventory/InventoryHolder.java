// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder (stubs/): what owns an inventory (a player).
package org.bukkit.inventory;

public interface InventoryHolder {
}
