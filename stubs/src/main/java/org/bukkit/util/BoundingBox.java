// Stand-in for the Bukkit API type org.bukkit.util.BoundingBox (stubs/): only the members AlphaAC calls.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** The box reaching x, y, z either way from center. */
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    public BoundingBox expand(double d) {
        return expand(d, d, d);
    }

    public BoundingBox expand(double dx, double dy, double dz) {
        minX -= dx; minY -= dy; minZ -= dz;
        maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }

    public BoundingBox shift(Vector v) {
        minX += v.getX(); minY += v.getY(); minZ += v.getZ();
        maxX += v.getX(); maxY += v.getY(); maxZ += v.getZ();
        return this;
    }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Where a ray from start along direction first enters this box within maxDistance (slab test), or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // The result holds no hit position or face, unlike Bukkit's, and a zero direction is not
        // rejected as Bukkit rejects it.
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double tMin = 0, tMax = maxDistance;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i];
            double t2 = (hi[i] - s[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tMin) tMin = t1;
            if (t2 < tMax) tMax = t2;
            if (tMin > tMax) return null;
        }
        return new RayTraceResult(null);
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
