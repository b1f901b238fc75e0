// Stand-in for the Bukkit API type org.bukkit.potion.PotionEffect (stubs/): only the members AlphaAC calls.
package org.bukkit.potion;

public class PotionEffect {
    /** Duration of an effect that never runs out. */
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /** duration in ticks; amplifier 0 = level I. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }
}
