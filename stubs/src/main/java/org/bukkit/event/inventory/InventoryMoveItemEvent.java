// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryMoveItemEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private boolean cancelled;
    private final Inventory sourceInventory;

    /**
     * Unlike Bukkit, the stub has no moved item, destination or initiator, only the source.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory) {
        this.sourceInventory = sourceInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
