// Stand-in for the Bukkit API type org.bukkit.util.RayTraceResult (stubs/): only the members AlphaAC calls.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() { return hitBlock; }

    @Override
    public String toString() {
        return "RayTraceResult{" + hitPosition + (hitBlock != null ? ", " + hitBlock : "") + "}";
    }
}
