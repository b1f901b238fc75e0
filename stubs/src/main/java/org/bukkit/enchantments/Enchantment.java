// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment (stubs/): only the members AlphaAC calls.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment DEPTH_STRIDER = new Enchantment("DEPTH_STRIDER");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
