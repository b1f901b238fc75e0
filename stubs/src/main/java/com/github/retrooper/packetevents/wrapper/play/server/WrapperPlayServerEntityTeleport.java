// Stand-in for the PacketEvents API type WrapperPlayServerEntityTeleport (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Reads entity id, position, yaw and pitch from the event's field map.
 */
public class WrapperPlayServerEntityTeleport extends PacketWrapper {

    public WrapperPlayServerEntityTeleport(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public Vector3d getPosition() {
        return read("position");
    }

    public float getYaw() {
        return read("yaw");
    }

    public float getPitch() {
        return read("pitch");
    }
}
