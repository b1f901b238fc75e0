// Stand-in for the PacketEvents API type WrapperPlayClientPlayerFlying (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerFlying extends PacketWrapper {

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public boolean isOnGround() {
        return read("onGround");
    }
}
