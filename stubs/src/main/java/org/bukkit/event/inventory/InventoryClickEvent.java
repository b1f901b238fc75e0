// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryClickEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private final ClickType click;
    private final int rawSlot;
    private ItemStack cursor;
    private Result result = Result.DEFAULT;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.cursor = cursor;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public final HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    // The slot inside the clicked inventory. Raw slots of the player's own view: 0-4 crafting, 5-8 helmet to boots,
    // 9-35 storage, 36-44 hotbar, 45 off hand; in other views the top inventory comes first, then storage, then hotbar.
    public int getSlot() {
        Inventory top = getView().getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            if (rawSlot < 5) return rawSlot;
            if (rawSlot < 9) return 44 - rawSlot;
            if (rawSlot < 36) return rawSlot;
            return rawSlot < 45 ? rawSlot - 36 : 40;
        }
        if (rawSlot < top.getSize()) return rawSlot;
        int bottom = rawSlot - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        Inventory top = getView().getTopInventory();
        int topSlots = top.getType() == InventoryType.CRAFTING ? 5 : top.getSize();
        return rawSlot < topSlots ? top : getView().getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack stack) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(getSlot(), stack);
    }

    /**
     * Fixed when the event is built, unlike Bukkit, which reads the view's current cursor, so a
     * cursor changed later is not seen here.
     */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setResult(Result newResult) {
        this.result = newResult;
    }

    public boolean isCancelled() {
        return result == Result.DENY;
    }

    public void setCancelled(boolean toCancel) {
        this.result = toCancel ? Result.DENY : Result.ALLOW;
    }
}
