// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.event.PacketSendEvent (stubs/): a packet on its way to a client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Map;

public class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(Object player, PacketTypeCommon packetType, Map<String, Object> packetData) {
        super(player, packetType, packetData);
    }
}
