// Stand-in for the Bukkit API type org.bukkit.entity.Entity (stubs/): only the members AlphaAC calls, plus the state
// behind them. An entity joins its location's world when created and leaves it on remove().
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import standin.ClientPackets;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    private final Set<String> scoreboardTags = new HashSet<>();
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile boolean onGround = true;
    private volatile float fallDistance;
    private volatile boolean valid = true;
    private volatile Entity vehicle;

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location;
        this.uniqueId = uniqueId;
        location.getWorld().addEntity(this);
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public Set<String> getScoreboardTags() { return scoreboardTags; }
    public double getHeight() { return type.getHeight(); }

    /** The stand-in attaches no metadata to entities. */
    public boolean hasMetadata(String key) {
        return false;
    }

    /** Moves the entity (the server's part of a move): position, ground state, and fall distance gathered while falling;
     *  the other players' clients are told (as are they of a teleport). */
    public void move(Location to, boolean onGround) {
        double dy = to.getY() - location.getY();
        if (onGround) fallDistance = 0;
        else if (dy < 0) fallDistance -= (float) dy;
        Location from = location;
        location = to.clone();
        this.onGround = onGround;
        if (vehicle != null) vehicle.location = to.clone();
        ClientPackets.entityMoved(this, from, location, false);
    }

    /** The ground flag of a client's move packet, which the server takes before it fires PlayerMoveEvent. */
    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean teleport(Location to) {
        Location from = location;
        location = to.clone();
        fallDistance = 0;
        ClientPackets.entityMoved(this, from, location, true);
        return true;
    }

    public BoundingBox getBoundingBox() {
        double w = type.getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    /** Other entities of the world whose position lies within x, y, z of this one's. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e == this) continue;
            Location l = e.location;
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) near.add(e);
        }
        return near;
    }

    /** The entity this one rides (console line {@code NAME ride ID}); it is carried along with each move. */
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        return true;
    }

    public boolean leaveVehicle() {
        boolean riding = vehicle != null;
        vehicle = null;
        return riding;
    }

    public boolean isValid() { return valid; }

    /** Back into its world after remove() (a player joining again). */
    protected void revive() {
        valid = true;
        getWorld().addEntity(this);
    }

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }
}
