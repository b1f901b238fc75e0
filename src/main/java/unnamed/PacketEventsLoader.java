/*
 * Guards the PacketEvents lifecycle calls so load and init run only when not already done and
 * exceptions never propagate; only earlyLoad logs its failure.
 */
package unnamed;

import com.github.retrooper.packetevents.PacketEvents;

import org.bukkit.plugin.java.JavaPlugin;

public class PacketEventsLoader {

    /**
     * Skips loading when already loaded; a failure is logged as a warning and not rethrown.
     */
    public static void earlyLoad(JavaPlugin plugin) {
        try {
            if (!PacketEvents.getAPI().isLoaded()) {
                PacketEvents.getAPI().load();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[AlphaAC] Failed to early-load PacketEvents: " + e.getMessage());
        }
    }


    /**
     * Init runs only if not yet initialized; exceptions are swallowed without logging.
     */
    public static void initialize() {
        try {
            if (!PacketEvents.getAPI().isInitialized()) {
                PacketEvents.getAPI().init();
            }
        } catch (Exception e) {
        }
    }
    
    public static void terminate() {
        try {
            PacketEvents.getAPI().terminate();
        } catch (Exception e) {
        }
    }
}
