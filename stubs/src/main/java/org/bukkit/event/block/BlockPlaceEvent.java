// Stand-in for the Bukkit API type org.bukkit.event.block.BlockPlaceEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    protected boolean cancel;
    protected Block placedAgainst;
    protected Player player;

    /**
     * Unlike Bukkit, the stub has no item in hand, replaced state or build flag.
     */
    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, Player thePlayer) {
        super(placedBlock);
        this.placedAgainst = placedAgainst;
        this.player = thePlayer;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public Block getBlockAgainst() {
        return placedAgainst;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
