// Stand-in for the Bukkit API type org.bukkit.util.RayTraceResult (stubs/): only the members AlphaAC calls.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) {
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() { return hitBlock; }
}
