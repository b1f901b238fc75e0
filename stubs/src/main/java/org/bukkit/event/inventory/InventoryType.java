// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryType (stubs/): the kinds of inventory the code and the host name.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ENDER_CHEST,
    BARREL,
    SHULKER_BOX,
    HOPPER,
    PLAYER,
    CRAFTING
}
