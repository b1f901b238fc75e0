// Stand-in for the PacketEvents API type WrapperPlayClientWindowConfirmation (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientWindowConfirmation extends PacketWrapper {

    public WrapperPlayClientWindowConfirmation(PacketReceiveEvent event) {
        super(event);
    }

    public int getWindowId() {
        return read("windowId");
    }
}
