/*
 * Measures each player's round-trip latency by sending a play-phase ping packet with a random id
 * once a second and timing the matching pong. Only the latest ping per player is tracked: a new
 * send replaces the stored id and time, so a late pong for an older id no longer matches and is
 * ignored. A matched pong writes the result into the player's PlayerData and clears the pending
 * entry.
 */
package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PingTracker {

    private final Main plugin;
    /**
     * Both maps are keyed by the Player object and are written from the async timer and read by
     * the pong handler, so they are concurrent maps.
     */
    private final ConcurrentHashMap<Player, Integer> pendingPingIds = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Player, Long> pingSentTimes = new ConcurrentHashMap<>();

    public PingTracker(Main plugin) {
        this.plugin = plugin;
        // The first pings go out after 20 ticks, then every 20 ticks, off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendPing(p);
            }
        }, 20L, 20L);
    }

    public void sendPing(Player player) {
        PlayerData pd = plugin.getProfile(player);
        // Players without a profile are never pinged, so their stored ping is never updated.
        if (pd == null) return;

        // The id is a random int from 0 up to Integer.MAX_VALUE - 1.
        int pingId = (int) (Math.random() * Integer.MAX_VALUE);
        pendingPingIds.put(player, pingId);
        pingSentTimes.put(player, System.currentTimeMillis());

        WrapperPlayServerPing pingPacket = new WrapperPlayServerPing(pingId);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, pingPacket);
    }

    public void handlePong(Player player, PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
            int id = pong.getId();
            Integer expected = pendingPingIds.get(player);
            // The Integer is unboxed for the comparison; a missing or replaced id leaves the pong
            // unmatched.
            if (expected != null && expected == id) {
                long sent = pingSentTimes.getOrDefault(player, 0L);
                // For example, a ping sent at 1000 ms and answered at 1085 ms stores 85 as the
                // ping.
                long rtt = System.currentTimeMillis() - sent;
                
                PlayerData pd = plugin.getProfile(player);
                if (pd != null) {
                    pd.setPing((int) rtt);
                }
                pendingPingIds.remove(player);
                pingSentTimes.remove(player);
            }
        }
    }
}
