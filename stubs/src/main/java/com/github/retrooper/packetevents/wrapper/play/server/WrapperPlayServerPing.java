// Stand-in for the PacketEvents API type WrapperPlayServerPing (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPing extends PacketWrapper {

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        write("id", id);
    }
}
