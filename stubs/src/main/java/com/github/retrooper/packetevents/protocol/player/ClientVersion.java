// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.protocol.player.ClientVersion (stubs/): the version the stand-in's clients report.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    V_1_21
}
