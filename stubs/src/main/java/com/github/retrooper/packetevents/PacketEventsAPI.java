// Stand-in for the PacketEvents API object returned by PacketEvents.getAPI() (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI {

    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager(eventManager);
    private volatile boolean loaded = true;
    private volatile boolean initialized = true;

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        loaded = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        load();
        initialized = true;
    }

    // Stops packet handling: all listeners are dropped.
    public void terminate() {
        eventManager.unregisterAllListeners();
        initialized = false;
        loaded = false;
    }
}
