// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon (stubs/): any packet type.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
