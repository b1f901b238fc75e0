// Stand-in for the Bukkit API type org.bukkit.entity.EntityType (stubs/): the entity kinds AlphaAC names and a console
// line may spawn, each with its class and size (width, height).
package org.bukkit.entity;

import java.util.function.BiFunction;
import org.bukkit.Location;

public enum EntityType {
    PLAYER(null, 0.6, 1.8),
    ZOMBIE(Zombie::new, 0.6, 1.95),
    SKELETON(Skeleton::new, 0.6, 1.99),
    CREEPER(Creeper::new, 0.6, 1.7),
    SPIDER(Spider::new, 1.4, 0.9),
    CAVE_SPIDER(CaveSpider::new, 0.7, 0.5),
    ENDERMAN(Enderman::new, 0.6, 2.9),
    SILVERFISH(Silverfish::new, 0.4, 0.3),
    VEX(Vex::new, 0.4, 0.8),
    WITHER(Wither::new, 0.9, 3.5),
    ELDER_GUARDIAN(ElderGuardian::new, 1.9975, 1.9975),
    SHULKER(Shulker::new, 1.0, 1.0),
    ENDER_DRAGON(EnderDragon::new, 16.0, 8.0),
    SLIME(Slime::new, 0.52, 0.52),
    MAGMA_CUBE(MagmaCube::new, 0.52, 0.52),
    GHAST(Ghast::new, 4.0, 4.0),
    PHANTOM(Phantom::new, 0.9, 0.5),
    BEE(Bee::new, 0.7, 0.6),
    PARROT(Parrot::new, 0.5, 0.9),
    BAT(Bat::new, 0.5, 0.9),
    COW(Animals::new, 0.9, 1.4),
    PIG(Animals::new, 0.9, 0.9),
    SHEEP(Animals::new, 0.9, 1.3),
    CHICKEN(Animals::new, 0.4, 0.7),
    SQUID(WaterMob::new, 0.8, 0.8),
    VILLAGER(Creature::new, 0.6, 1.95),
    IRON_GOLEM(Creature::new, 1.4, 2.7),
    WARDEN(Monster::new, 0.9, 2.9),
    ARROW(Arrow::new, 0.5, 0.5),
    OAK_BOAT(Boat::new, 1.375, 0.5625),
    END_CRYSTAL(EnderCrystal::new, 2.0, 2.0),
    FALLING_BLOCK(FallingBlock::new, 0.98, 0.98),
    ITEM(Item::new, 0.25, 0.25),
    TNT(TNTPrimed::new, 0.98, 0.98);

    private final BiFunction<EntityType, Location, Entity> factory;
    private final double width;
    private final double height;

    EntityType(BiFunction<EntityType, Location, Entity> factory, double width, double height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    double getWidth() { return width; }
    double getHeight() { return height; }

    /** A new entity of this type at loc (players are made by the server, not here). */
    public Entity create(Location loc) {
        if (factory == null) throw new IllegalArgumentException("cannot spawn " + this);
        return factory.apply(this, loc);
    }
}
