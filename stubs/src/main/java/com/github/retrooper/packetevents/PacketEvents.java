// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.PacketEvents (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents;

public class PacketEvents {

    // The stand-in plays the separately installed PacketEvents plug-in, already loaded and initialised.
    private static final PacketEventsAPI API = new PacketEventsAPI();

    public static PacketEventsAPI getAPI() {
        return API;
    }
}
