// Stand-in for the Bukkit API type org.bukkit.event.Event (stubs/): only the members AlphaAC calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
