// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity (stubs/): only the members AlphaAC calls, plus the
// state behind them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    /** An effect and when it was added (ms), so its remaining ticks follow the clock at 20 ticks a second. */
    private record Active(PotionEffect effect, long since) {
        PotionEffect remaining(long now) {
            if (effect.isInfinite()) return effect;
            int left = effect.getDuration() - (int) ((now - since) / 50);
            return left > 0 ? new PotionEffect(effect.getType(), left, effect.getAmplifier()) : null;
        }
    }

    private final Map<PotionEffectType, Active> effects = new ConcurrentHashMap<>();
    protected final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private volatile double health = 20.0;
    private volatile boolean gliding;

    public LivingEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected LivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(20.0));
    }

    /** The attribute, or null if the entity does not have it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        this.health = health;
    }

    /** The stand-in keeps no invulnerability time after a hit. */
    public int getNoDamageTicks() {
        return 0;
    }

    /** Eyes at 85% of the height. */
    public double getEyeHeight() {
        return getHeight() * 0.85;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** Gliding with an elytra (console line {@code NAME glide on|off}). */
    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    // Nothing in the stand-in swims or throws a riptide trident.

    public boolean isSwimming() {
        return false;
    }

    public boolean isRiptiding() {
        return false;
    }

    /** Adds the effect, replacing one of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), new Active(effect, System.currentTimeMillis()));
        return true;
    }

    /** The effect of that type with its remaining duration, or null if there is none (left). */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        Active a = effects.get(type);
        if (a == null) return null;
        PotionEffect left = a.remaining(System.currentTimeMillis());
        if (left == null) effects.remove(type, a);
        return left;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        Collection<PotionEffect> active = new ArrayList<>();
        for (PotionEffectType type : effects.keySet()) {
            PotionEffect e = getPotionEffect(type);
            if (e != null) active.add(e);
        }
        return active;
    }
}
