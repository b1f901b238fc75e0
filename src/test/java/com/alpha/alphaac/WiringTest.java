package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import unnamed.PlayerData;

/**
 * The parts onEnable joins, reached through the player actions they serve.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WiringTest extends StandInTest {

    @Test
    @Order(1)
    void enableStartsTasksAndTheBrandChannelReachesClientDetector() {
        String out = run("join Steve op", "join Alex", "Alex brand fabric", "tick 45");
        assertTrue(out.contains("has been successfully updated!"), out);
        assertTrue(out.contains("§eAlex §fjoined §7using §cfabric"), out);
        // The brand is stored as sent; ClientDetector's verdict names the client.
        assertEquals("fabric", profile("Alex").getClientBrand());
        assertEquals("Fabric", profile("Alex").getClientName());
    }

    @Test
    @Order(2)
    void registeredListenersSeeEatingPlacingAndMovingInsideBlocks() {
        run("Alex give BREAD", "Alex hold 1", "Alex hold 0", "Alex eat",
            "Alex place 0 63 0 STONE", "Alex place 1 63 0 STONE",
            "Alex move 0.5 62 0.5", "Alex move 0.5 62 0.6", "Alex move 0.5 62 0.7", "Alex move 0.5 62 0.8",
            "Alex move 0.5 62 0.9");
        PlayerData alex = profile("Alex");
        assertEquals(2.0, alex.getViolation("FastEat"), 1e-9);
        assertTrue(alex.getBuffer("Scaffold") > 0, "ScaffoldCheck");
        assertTrue(alex.getBuffer("NoClip") > 0, "NoClipCheck");
        assertEquals(0.9, plugin().getPlayerStateStore().get(player("Alex")).getLocation().getZ(), 1e-9);
    }

    @Test
    @Order(3)
    void packetListenerAndCollectorsFollowAttacksAndQuitCleansUp() {
        run("Alex tp 0.5 64 0.5", "Steve tp 0.5 64 2.5");
        for (int i = 0; i < 12; i++) run("Alex swing", "Alex attack Steve");
        PlayerData alex = profile("Alex");
        assertTrue(alex.getLastFlyingTime() > 0, "movement packets");
        assertNotNull(alex.getTrackedLocation(player("Steve").getEntityId()), "attack packet");
        String uuid = player("Alex").getUniqueId().toString();

        // Eight-block moves flag ClickTP; its alert starts a replay, saved once Alex is offline.
        run("Alex move 0.5 64 8.5", "Alex move 0.5 64 0.5", "Alex move 0.5 64 8.5", "Alex move 0.5 64 0.5",
            "Alex move 0.5 64 8.5", "Alex move 0.5 64 0.5", "quit Alex", "tick 5");
        YamlConfiguration baseline = YamlConfiguration.loadConfiguration(new File(dataFolder, "behavioral_baseline.yml"));
        assertTrue(baseline.getInt(uuid + ".samples") >= 10, "baseline merged on quit");
        String[] replays = new File(dataFolder, "replays").list();
        assertTrue(replays != null && replays.length > 0 && replays[0].startsWith("Alex_"), "replay saved");
    }

    @Test
    @Order(4)
    void disableSavesTrust() {
        String steve = player("Steve").getUniqueId().toString();
        server.stop();
        YamlConfiguration trust = YamlConfiguration.loadConfiguration(new File(dataFolder, "trust.yml"));
        assertEquals(1.0, trust.getDouble(steve), 1e-9);
    }
}
