// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.util.Vector3d (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.util;

public class Vector3d {

    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
