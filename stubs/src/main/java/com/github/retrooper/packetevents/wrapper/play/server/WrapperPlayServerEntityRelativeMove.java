// Stand-in for the PacketEvents API type WrapperPlayServerEntityRelativeMove (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Reads entity id and move deltas from the event's field map.
 */
public class WrapperPlayServerEntityRelativeMove extends PacketWrapper {

    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public double getDeltaX() {
        return read("deltaX");
    }

    public double getDeltaY() {
        return read("deltaY");
    }

    public double getDeltaZ() {
        return read("deltaZ");
    }
}
