// Stand-in for the PacketEvents API type WrapperPlayServerPluginMessage (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPluginMessage extends PacketWrapper {

    public WrapperPlayServerPluginMessage(PacketSendEvent event) {
        super(event);
    }

    public String getChannelName() {
        return read("channelName");
    }

    public byte[] getData() {
        return read("data");
    }

    public void setData(byte[] data) {
        write("data", data);
    }
}
