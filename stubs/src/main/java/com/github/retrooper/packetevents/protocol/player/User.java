// Stand-in for PacketEvents' connection user (stubs/): only the members AlphaAC calls.
package com.github.retrooper.packetevents.protocol.player;

public class User {

    // Every stand-in client speaks the same version.
    public ClientVersion getClientVersion() {
        return ClientVersion.V_1_21;
    }
}
