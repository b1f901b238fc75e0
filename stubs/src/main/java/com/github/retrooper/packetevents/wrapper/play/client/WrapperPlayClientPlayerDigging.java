// Stand-in for the PacketEvents API type WrapperPlayClientPlayerDigging (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Reads action and block position from the event's named field map.
 */
public class WrapperPlayClientPlayerDigging extends PacketWrapper {

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event);
    }

    public DiggingAction getAction() {
        return read("action");
    }

    public Vector3i getBlockPosition() {
        return read("blockPosition");
    }
}
