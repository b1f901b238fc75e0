/*
 * Records a player's position, rotation, velocity and movement flags every tick and writes them to
 * a file in the plugin's replays folder. A recording starts once per player and runs on an async
 * timer until the player leaves, its map entry is removed, or it grows past 600 frames. The
 * session is then written with Java serialization as one object.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Records player movement frames and saves them to the replays folder.
 */
public class ReplayRecorder {
    private final Main plugin;
    /**
     * An entry here means a recording is running; removing it from outside makes the task save and
     * stop on its next run.
     */
    private final Map<UUID, ReplaySession> activeRecordings = new ConcurrentHashMap<>();
    private final File replayFolder;

    public ReplayRecorder(Main plugin) {
        this.plugin = plugin;
        this.replayFolder = new File(plugin.getDataFolder(), "replays");
        if (!replayFolder.exists()) replayFolder.mkdirs();
    }

    public void startRecording(Player player, String reason) {
        // A second start while one recording is running is ignored, and the original reason is
        // kept.
        if (activeRecordings.containsKey(player.getUniqueId())) return;
        
        ReplaySession session = new ReplaySession(player.getUniqueId(), player.getName(), reason);
        activeRecordings.put(player.getUniqueId(), session);
        
        // The task runs every tick from the first tick on.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task -> {
            if (!player.isOnline() || !activeRecordings.containsKey(player.getUniqueId())) {
                task.cancel();
                saveReplay(session);
                activeRecordings.remove(player.getUniqueId());
                return;
            }
            
            session.addFrame(new ReplayFrame(player.getLocation(), player.getVelocity(), player.isOnGround(), 
                                             player.isSneaking(), player.isSprinting(), System.currentTimeMillis()));
            
            // The check runs after adding, so a finished file holds 601 frames.
            if (session.getFrames().size() > 600) { // 30 seconds at 20 TPS
                task.cancel();
                saveReplay(session);
                activeRecordings.remove(player.getUniqueId());
            }
        }, 0L, 1L);
    }

    private void saveReplay(ReplaySession session) {
        // The file name is the player name plus the current millisecond time, so repeated
        // recordings of one player get separate files.
        File file = new File(replayFolder, session.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(session);
        }
        catch (IOException e) {
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName());
        }
    }

    /**
     * Written as a single object, so the frames and every field here must be serializable.
     */
    public static class ReplaySession implements Serializable {
        private final UUID playerUuid;
        private final String playerName;
        private final String label;
        private final List<ReplayFrame> frames = new ArrayList<>();

        public ReplaySession(UUID playerUuid, String playerName, String label) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.label = label;
        }

        public void addFrame(ReplayFrame frame) { frames.add(frame); }
        public String getPlayerName() { return playerName; }
        public List<ReplayFrame> getFrames() { return frames; }
    }

    /**
     * Only primitive copies of the location and velocity are stored, so Location and Vector
     * themselves are never serialized.
     */
    public static class ReplayFrame implements Serializable {
        public final double x, y, z;
        public final float yaw, pitch;
        public final double velocityX, velocityY, velocityZ;
        public final boolean onGround, sneaking, sprinting;
        public final long timestamp;

        public ReplayFrame(Location loc, Vector vel, boolean ground, boolean sneak, boolean sprint, long time) {
            this.x = loc.getX(); this.y = loc.getY(); this.z = loc.getZ();
            this.yaw = loc.getYaw(); this.pitch = loc.getPitch();
            this.velocityX = vel.getX(); this.velocityY = vel.getY(); this.velocityZ = vel.getZ();
            this.onGround = ground; this.sneaking = sneak; this.sprinting = sprint;
            this.timestamp = time;
        }
    }
}
