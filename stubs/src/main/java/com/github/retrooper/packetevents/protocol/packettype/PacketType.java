// Stand-in for the PacketEvents API type com.github.retrooper.packetevents.protocol.packettype.PacketType (stubs/): the play packet types AlphaAC names or the stand-in sends.
package com.github.retrooper.packetevents.protocol.packettype;

/**
 * Lists only some of PacketEvents' play packet types; the library defines many more in each
 * direction.
 */
public class PacketType {

    public static class Play {

        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING,
            PLAYER_POSITION,
            PLAYER_ROTATION,
            PLAYER_POSITION_AND_ROTATION,
            ANIMATION,
            INTERACT_ENTITY,
            PLAYER_DIGGING,
            PLAYER_BLOCK_PLACEMENT,
            USE_ITEM,
            HELD_ITEM_CHANGE,
            CLIENT_STATUS,
            CLICK_WINDOW,
            CLOSE_WINDOW,
            WINDOW_CONFIRMATION,
            PONG,
            PLUGIN_MESSAGE
        }

        public enum Server implements PacketTypeCommon {
            PING,
            WINDOW_CONFIRMATION,
            PLUGIN_MESSAGE,
            ENTITY_TELEPORT,
            ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION,
            ENTITY_ROTATION,
            ENTITY_VELOCITY
        }
    }
}
