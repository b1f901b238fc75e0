// Stand-in for the PacketEvents API type WrapperPlayServerEntityVelocity (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityVelocity extends PacketWrapper {

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public Vector3d getVelocity() {
        return read("velocity");
    }
}
