// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.event.PacketListener (stubs/): only the members AlphaAC implements.
package com.github.retrooper.packetevents.event;

public interface PacketListener {

    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
