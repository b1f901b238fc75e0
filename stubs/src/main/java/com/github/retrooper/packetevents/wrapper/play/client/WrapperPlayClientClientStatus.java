// Stand-in for the PacketEvents API type WrapperPlayClientClientStatus (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientClientStatus extends PacketWrapper {

    public enum Action {
        OPEN_INVENTORY_ACHIEVEMENT
    }

    public WrapperPlayClientClientStatus(PacketReceiveEvent event) {
        super(event);
    }

    public Action getAction() {
        return read("action");
    }
}
