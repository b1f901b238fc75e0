// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.event.PacketReceiveEvent (stubs/): a packet a client sent.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Map;

public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(Object player, PacketTypeCommon packetType, Map<String, Object> packetData) {
        super(player, packetType, packetData);
    }
}
