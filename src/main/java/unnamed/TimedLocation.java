package unnamed;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An entity's position and rotation as the server last sent or saw it, stamped with the time the
 * snapshot was taken. The rotation can be updated in place; the position and time cannot.
 */
public class TimedLocation {
    private final int entityId;
    private final double x;
    private final double y;
    private final double z;
    private float yaw;
    private float pitch;
    private final long timestamp;

    public TimedLocation(int entityId, double x, double y, double z, float yaw, float pitch) {
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
