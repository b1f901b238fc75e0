// Stand-in for the Bukkit API type org.bukkit.entity.Ageable (stubs/): only the members AlphaAC calls.
package org.bukkit.entity;

public interface Ageable {
    boolean isAdult();
}
