// Stand-in for the PacketEvents API type WrapperPlayServerWindowConfirmation (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerWindowConfirmation extends PacketWrapper {

    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) {
        super(event);
    }

    public int getWindowId() {
        return read("windowId");
    }
}
