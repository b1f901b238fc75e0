// Stand-in for the Bukkit API type org.bukkit.event.EventPriority (stubs/): handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGHEST,
    MONITOR
}
