// Stand-in for PacketEvents' player manager (stubs/): sends the plug-in's packets to the stand-in's clients.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import standin.ClientPackets;

public class PlayerManager {

    private final EventManager eventManager;

    PlayerManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    // The send listeners see the packet first; unless one cancels it, the client receives it.
    public void sendPacket(Object player, PacketWrapper wrapper) {
        PacketSendEvent event = new PacketSendEvent(player, wrapper.getPacketType(), wrapper.getPacketData());
        eventManager.callEvent(event);
        if (!event.isCancelled()) {
            ClientPackets.receive(player, event.getPacketType(), event.getPacketData());
        }
    }
}
