/*
 * Scores two kinds of unusual client packets for a player, but only while the movement/badpackets
 * check is enabled. Movement packets sent while riding feed a per-player "BadPackets (B)" score
 * kept in PlayerData, which flags past 3.0 and decays on other movement packets. Digging or block
 * placement while PlayerData marks a GUI open, with fewer than 2 recent GUI events, flags
 * "BadPackets (C)" at once with no score. The method is meant to run once for each received
 * packet.
 */
package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import org.bukkit.entity.Player;

public class BadPacketsCheck {

    public static void checkBadPackets(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;

        PacketTypeCommon type = event.getPacketType();

        // Any of the four client movement packet types sent while riding adds 1.0, except the
        // rotation a rider's client sends every tick. From zero, the score passes 3.0 on the fourth
        // such packet.
        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            if (player.isInsideVehicle() && !type.equals(PacketType.Play.Client.PLAYER_ROTATION)) {
                data.increaseViolation("BadPackets (B)", 1.0);
                // Subtracting 2.0 after a flag at 4.0 leaves 2.0, so two more riding movement
                // packets flag again.
                if (data.getViolationScore("BadPackets (B)") > 3.0) {
                    plugin.flag(player, "BadPackets (B)", "Movement packets while in vehicle", null);
                    data.reduceViolation("BadPackets (B)", 2.0);
                }
            } else {
                // Decay runs only for movement packets that do not count, including rotation while
                // riding; other packet types leave the score unchanged.
                data.decayViolation("BadPackets (B)", 0.1);
            }
        }

        if ((type.equals(PacketType.Play.Client.PLAYER_DIGGING)
                || type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT))) {
            // No score or decay here, so every matching packet in this state flags.
            if (data.getRecentGuiEvents() < 2 && data.isGuiOpen()) {
                plugin.flag(player, "BadPackets (C)", "Interact while GUI opened", null);
            }
        }
    }
}
