// Stand-in for the PacketEvents API type WrapperPlayClientInteractEntity (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper {

    public enum InteractAction {
        ATTACK
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public InteractAction getAction() {
        return read("action");
    }
}
