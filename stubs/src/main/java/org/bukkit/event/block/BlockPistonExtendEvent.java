// Stand-in for the Bukkit API type org.bukkit.event.block.BlockPistonExtendEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private final BlockFace direction;
    private boolean cancelled;

    /**
     * Unlike Bukkit, the stub takes and keeps no list of the blocks the piston moves.
     */
    public BlockPistonExtendEvent(Block block, BlockFace direction) {
        super(block);
        this.direction = direction;
    }

    public BlockFace getDirection() {
        return direction;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
