// Stand-in for the PacketEvents API type WrapperPlayServerEntityRotation (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityRotation extends PacketWrapper {

    public WrapperPlayServerEntityRotation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public float getYaw() {
        return read("yaw");
    }

    public float getPitch() {
        return read("pitch");
    }
}
