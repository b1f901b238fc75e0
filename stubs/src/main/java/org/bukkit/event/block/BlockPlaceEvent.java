// Stand-in for the Bukkit API type org.bukkit.event.block.BlockPlaceEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    protected boolean cancel;
    protected Block placedAgainst;
    protected Player player;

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
