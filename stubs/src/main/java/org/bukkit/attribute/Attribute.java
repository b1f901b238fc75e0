// Stand-in for the Bukkit API type org.bukkit.attribute.Attribute (stubs/): the attributes AlphaAC names.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH,
    GENERIC_MOVEMENT_SPEED,
    GENERIC_ATTACK_SPEED
}
