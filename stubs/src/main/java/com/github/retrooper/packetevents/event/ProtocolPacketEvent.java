// Stand-in for the common part of PacketEvents' packet events (stubs/): the player, the packet type and the packet's data holder.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;

public abstract class ProtocolPacketEvent {

    private final Object player;
    private final User user = new User();
    private final PacketTypeCommon packetType;
    // The packet's fields by name; the wrappers built from this event read and write them here.
    private final Map<String, Object> packetData;
    private boolean cancelled;

    protected ProtocolPacketEvent(Object player, PacketTypeCommon packetType, Map<String, Object> packetData) {
        this.player = player;
        this.packetType = packetType;
        this.packetData = packetData;
    }

    public Object getPlayer() {
        return player;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Map<String, Object> getPacketData() {
        return packetData;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
