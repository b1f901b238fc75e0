// Stand-in for the Bukkit API type org.bukkit.event.Cancellable (stubs/): only the members AlphaAC calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
