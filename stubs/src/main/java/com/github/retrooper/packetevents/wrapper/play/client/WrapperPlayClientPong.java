// Stand-in for the PacketEvents API type WrapperPlayClientPong (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPong extends PacketWrapper {

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        super(event);
    }

    public int getId() {
        return read("id");
    }
}
