// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.event.PacketListenerPriority (stubs/): listeners run from LOWEST up.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST,
    NORMAL
}
