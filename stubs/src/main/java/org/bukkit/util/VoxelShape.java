// Stand-in for the Bukkit API type org.bukkit.util.VoxelShape (stubs/): only the members AlphaAC calls.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    /** The boxes of the shape, relative to the block's corner. */
    public Collection<BoundingBox> getBoundingBoxes() {
        return boxes;
    }
}
