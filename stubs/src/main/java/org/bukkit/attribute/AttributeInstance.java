// Stand-in for the Bukkit API type org.bukkit.attribute.AttributeInstance (stubs/): only the members AlphaAC calls.
package org.bukkit.attribute;

public class AttributeInstance {
    private final double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    /** The value with modifiers applied; the stand-in has no modifiers. */
    public double getValue() {
        return baseValue;
    }
}
