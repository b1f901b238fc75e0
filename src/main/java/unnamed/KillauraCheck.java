/*
 * Sends four client packet types to handlers that record swings, entity attacks, digging and item
 * use in PlayerData, and ignores every packet while the player is marked dead or flying. Each
 * attack runs two checks in a fixed order. NoSwing uses up the swing flag set by the last
 * animation packet. MultipleHit counts earlier attacks inside a 50 ms window, taken from a history
 * trimmed to 200 ms. Either check cancels the attack packet once its score passes its limit. The
 * digging and item-use handlers only store times.
 */
package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.List;

import org.bukkit.entity.Player;

public class KillauraCheck {
    private static final int MAX_HIT_HISTORY = 10;
    /**
     * Counts earlier attacks only, so a flag-worthy burst is this many plus the current attack,
     * three in all inside 50 ms.
     */
    private static final int MIN_HITS_COUNT = 2;
    private static final long SAME_TICK_WINDOW_MS = 50;

    public static void handlePacket(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (data.isDead() || data.isFlying()) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            onArmSwing(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            onInteractEntity(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            onDigging(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            onUseItem(player, data, event, plugin);
        }
    }

    private static void onArmSwing(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        data.setLastSwingTime(System.currentTimeMillis());
        // The flag stays set until the next attack, which always clears it.
        data.setSwinging(true);
    }

    private static void onInteractEntity(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientInteractEntity interactPacket = new WrapperPlayClientInteractEntity(event);

        if (interactPacket.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            long now = System.currentTimeMillis();
            long swingDelta = now - data.getLastSwingTime();

            // NoSwing must run first because it reads and then clears the swing flag.
            checkNoSwing(player, data, swingDelta, event, plugin);
            checkMultiHit(player, data, now, event, plugin);
        }
    }

    private static void checkNoSwing(Player player, PlayerData data, long swingDelta, PacketReceiveEvent event, Main plugin) {
        // Both conditions must hold. Two attacks 30 ms after one swing both pass: the first uses
        // up the flag, and the second is still within 100 ms of the swing.
        if (!data.isSwinging() && swingDelta > 100) {
            data.increaseViolation("NoSwing", 2.0);

            // At 2.0 per unswung attack, four give 8.0, which does not pass; the fifth gives 10.0
            // and flags and cancels.
            if (data.getViolationScore("NoSwing") > 8.0) {
                plugin.flag(player, "Killaura", "NoSwing (attack without animation)", null);
                data.reduceViolation("NoSwing", 4.0);
                event.setCancelled(true);
            }
        }

        // Cleared in every case, so one swing covers at most one attack through the flag.
        data.setSwinging(false);
    }

    private static void checkMultiHit(Player player, PlayerData data, long now, PacketReceiveEvent event, Main plugin) {
        List<Long> hitHistory = data.getHitTimes();
        // Pruning comes before counting, so entries older than 200 ms never count, and the history
        // cannot keep growing during steady attacks.
        hitHistory.removeIf(time -> now - time > 200);

        long sameTickHits = hitHistory.stream()
            .filter(time -> now - time < SAME_TICK_WINDOW_MS)
            .count();

        // The current attack is not in the history yet. With attacks at 0, 20 and 40 ms, the
        // attack at 40 ms finds two earlier ones under 50 ms and counts.
        if (sameTickHits >= MIN_HITS_COUNT) {
            data.increaseViolation("MultipleHit", 2.5);

            // At 2.5 per burst, four give 10.0, which does not pass; the fifth gives 12.5 and
            // flags.
            if (data.getViolationScore("MultipleHit") > 10.0) {
                plugin.flag(player, "Killaura", "MultipleHit (" + (sameTickHits + 1) + " attacks in same tick)", null);
                data.reduceViolation("MultipleHit", 5.0);
                event.setCancelled(true);
            }
        }

        // Added only after counting, so an attack never counts itself.
        hitHistory.add(now);
    }

    private static void onDigging(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientPlayerDigging diggingPacket = new WrapperPlayClientPlayerDigging(event);

        // Only these three actions update the digging time; other digging actions, such as item
        // drops, do not.
        if (diggingPacket.getAction() == DiggingAction.START_DIGGING ||
            diggingPacket.getAction() == DiggingAction.CANCELLED_DIGGING ||
            diggingPacket.getAction() == DiggingAction.FINISHED_DIGGING) {
            data.setLastDiggingTime(System.currentTimeMillis());
        }
    }

    private static void onUseItem(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        data.setLastUseItemTime(System.currentTimeMillis());
    }
}
