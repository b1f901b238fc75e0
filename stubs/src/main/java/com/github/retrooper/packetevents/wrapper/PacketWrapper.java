// Stand-in for PacketEvents' packet wrapper base (stubs/): a packet type and the packet's fields, by name, in a plain data holder.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.HashMap;
import java.util.Map;

public class PacketWrapper {

    private final PacketTypeCommon packetType;
    private final Map<String, Object> packetData;

    // A wrapper over an event's packet reads and writes the event's own data holder.
    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.packetData = event.getPacketData();
    }

    // A new packet, to be sent.
    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.packetData = new HashMap<>();
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Map<String, Object> getPacketData() {
        return packetData;
    }

    @SuppressWarnings("unchecked")
    protected <T> T read(String field) {
        return (T) packetData.get(field);
    }

    protected void write(String field, Object value) {
        packetData.put(field, value);
    }
}
