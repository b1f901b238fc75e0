// Stand-in for the Bukkit API type org.bukkit.event.Listener (stubs/): marker for classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
