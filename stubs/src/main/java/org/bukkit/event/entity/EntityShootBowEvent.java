// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityShootBowEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private final float force;
    private boolean cancelled;

    /**
     * Unlike Bukkit, the stub carries no bow item or projectile, only shooter and force.
     */
    public EntityShootBowEvent(LivingEntity shooter, float force) {
        super(shooter);
        this.force = force;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public float getForce() {
        return force;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
