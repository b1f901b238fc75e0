/*
 * Holds one player's movement state: the last move vector, movement-mode flags, tick counters, a
 * smoothed speed and a violation count. Every accessor is synchronized on the instance, so reads
 * and writes from different threads see each other's updates. reset fully reinitialises the state
 * for a world and position. resetTo clears motion, counters and speed tracking but keeps the
 * world, the flags and the violation count. Until reset is called, the location is null and
 * isInitialized returns false.
 */
package unnamed;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class PlayerMoveState {
    private double moveX;
    private double moveY;
    private double moveZ;
    private boolean airborne;
    private boolean swimming;
    private boolean climbing;
    private boolean gliding;
    private boolean riding;
    private int fallTicks;
    private int hoverTicks;
    private int glideTicks;
    private int riseTicks;
    private double averageSpeed;
    private int overSpeedStreak;
    private int sampleCount;
    private long lastUpdate;
    private boolean initialized = false;
    private Location location;
    private int violations;
    private World world;

    /**
     * The uuid argument is not stored, and all fields keep their defaults until reset runs.
     */
    public PlayerMoveState(UUID uuid) {
    }

    public synchronized void reset(World world, double x, double y, double z) {
        this.world = world;
        this.moveX = 0.0D;
        this.moveY = 0.0D;
        this.moveZ = 0.0D;
        this.airborne = false;
        this.swimming = false;
        this.climbing = false;
        this.gliding = false;
        this.riding = false;

        this.fallTicks = 0;
        this.hoverTicks = 0;
        this.glideTicks = 0;
        this.riseTicks = 0;

        this.averageSpeed = 0.0D;
        this.overSpeedStreak = 0;
        this.sampleCount = 0;

        this.lastUpdate = System.currentTimeMillis();
        this.initialized = true;

        // A null world leaves the location null. After that, updateLocation and resetTo change
        // only timestamps and counters, never a position.
        this.location = world != null ? new Location(world, x, y, z) : null;
        this.violations = 0;
    }

    public synchronized void updateLocation(double x, double y, double z) {
        this.lastUpdate = System.currentTimeMillis();
        if (this.location != null) {
            // The existing Location is changed in place, so any holder of the object returned by
            // getLocation sees the new coordinates.
            this.location.setX(x);
            this.location.setY(y);
            this.location.setZ(z);
        }
    }

    public synchronized void setMoveVector(double x, double y, double z) {
        this.moveX = x;
        this.moveY = y;
        this.moveZ = z;
    }

    public synchronized void updateAverageSpeed(double speed, double threshold) {
        // Exponential moving average of the speed samples
        this.averageSpeed = 0.15D * speed + 0.85D * this.averageSpeed;
        this.sampleCount++;

        // The streak counts consecutive samples above threshold and drops to 0 on the first sample
        // at or below it.
        if (speed > threshold) {
            this.overSpeedStreak++;
        } else {
            this.overSpeedStreak = 0;
        }
    }

    /**
     * sampleCount is kept here, unlike in resetTo, which also zeroes it.
     */
    public synchronized void resetAverageSpeed() {
        this.averageSpeed = 0.0D;
        this.overSpeedStreak = 0;
    }

    /**
     * Leaves riseTicks, the airborne, swimming, climbing, gliding and riding flags, the violation
     * count and the initialized flag unchanged.
     */
    public synchronized void resetTo(double x, double y, double z) {
        this.moveX = 0.0D;
        this.moveY = 0.0D;
        this.moveZ = 0.0D;
        this.fallTicks = 0;
        this.hoverTicks = 0;
        this.glideTicks = 0;
        this.averageSpeed = 0.0D;
        this.overSpeedStreak = 0;
        this.sampleCount = 0;
        this.lastUpdate = System.currentTimeMillis();

        if (this.location != null) {
            this.location.setX(x);
            this.location.setY(y);
            this.location.setZ(z);
        }
    }

    public synchronized double getMoveX() {
        return this.moveX;
    }

    public synchronized double getMoveY() {
        return this.moveY;
    }

    public synchronized double getMoveZ() {
        return this.moveZ;
    }

    public synchronized boolean isAirborne() {
        return this.airborne;
    }

    public synchronized void setAirborne(boolean airborne) {
        this.airborne = airborne;
    }

    public synchronized boolean isSwimming() {
        return this.swimming;
    }

    public synchronized void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public synchronized boolean isClimbing() {
        return this.climbing;
    }

    public synchronized void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }

    public synchronized boolean isGliding() {
        return this.gliding;
    }

    public synchronized void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public synchronized boolean isRiding() {
        return this.riding;
    }

    public synchronized void setRiding(boolean riding) {
        this.riding = riding;
    }

    public synchronized int getFallTicks() {
        return this.fallTicks;
    }

    public synchronized void setFallTicks(int ticks) {
        this.fallTicks = ticks;
    }

    public synchronized int getHoverTicks() {
        return this.hoverTicks;
    }

    public synchronized void setHoverTicks(int ticks) {
        this.hoverTicks = ticks;
    }

    public synchronized int getGlideTicks() {
        return this.glideTicks;
    }

    public synchronized void setGlideTicks(int ticks) {
        this.glideTicks = ticks;
    }

    public synchronized int getRiseTicks() {
        return this.riseTicks;
    }

    public synchronized void setRiseTicks(int ticks) {
        this.riseTicks = ticks;
    }

    public synchronized double getAverageSpeed() {
        return this.averageSpeed;
    }

    public synchronized int getOverSpeedStreak() {
        return this.overSpeedStreak;
    }

    public synchronized int getSampleCount() {
        return this.sampleCount;
    }

    /**
     * Only reset, updateLocation and resetTo set this timestamp. The move-vector, flag and counter
     * setters do not touch it.
     */
    public synchronized long getLastUpdate() {
        return this.lastUpdate;
    }

    public synchronized boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Returns the stored object itself, so changes made through the returned Location alter this
     * state.
     */
    public synchronized Location getLocation() {
        return this.location;
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    public synchronized int getViolations() {
        return this.violations;
    }

    public synchronized void setViolations(int violations) {
        this.violations = violations;
    }
}
