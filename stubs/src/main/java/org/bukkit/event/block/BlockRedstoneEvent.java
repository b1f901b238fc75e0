// Stand-in for the Bukkit API type org.bukkit.event.block.BlockRedstoneEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockRedstoneEvent extends BlockEvent {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private int newCurrent;

    /**
     * Unlike Bukkit, the stub keeps no old current, only the new one.
     */
    public BlockRedstoneEvent(Block block, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }
}
