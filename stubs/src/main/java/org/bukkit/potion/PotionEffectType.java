// Stand-in for the Bukkit API type org.bukkit.potion.PotionEffectType (stubs/): the effect types with their
// (legacy) names as getName() gives them; only the members AlphaAC calls, plus a lookup by name for the console.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

public class PotionEffectType {
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED", "SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS", "SLOW");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH", "INCREASE_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST", "JUMP");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION", "REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE", "DAMAGE_RESISTANCE");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY", "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION", "NIGHT_VISION");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION", "ABSORPTION");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION", "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING", "SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE", "DOLPHINS_GRACE");

    private final String key;
    private final String name;

    private PotionEffectType(String key, String name) {
        this.key = key;
        this.name = name;
        ALL.add(this);
    }

    /** The effect's legacy name (JUMP for JUMP_BOOST, SLOW for SLOWNESS, ...). */
    public String getName() {
        return name;
    }

    /** The type whose constant or legacy name is name (any case), or null. */
    public static PotionEffectType getByName(String name) {
        for (PotionEffectType t : ALL) {
            if (t.key.equalsIgnoreCase(name) || t.name.equalsIgnoreCase(name)) return t;
        }
        return null;
    }
}
