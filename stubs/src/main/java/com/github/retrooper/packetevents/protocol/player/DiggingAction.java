// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.protocol.player.DiggingAction (stubs/): the actions AlphaAC names.
package com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction {
    START_DIGGING,
    CANCELLED_DIGGING,
    FINISHED_DIGGING,
    DROP_ITEM_STACK,
    DROP_ITEM,
    RELEASE_USE_ITEM
}
