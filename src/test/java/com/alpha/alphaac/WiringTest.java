/*
 * Checks that enabling the plug-in connects its parts, by acting as players and reading the
 * effects: startup tasks and the brand channel, the Bukkit listeners for eating and moving, and
 * the packet listener for moves and attacks. Tests run in order on one server and reuse the op
 * Steve and the player Alex, both joined by the first test.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // ClientDetector's verdict names the client.
        assertEquals("Fabric", profile("Alex").getClientName());
    }

    @Test
    @Order(2)
    void registeredListenersSeeEatingAndMoving() {
        run("Alex give BREAD", "Alex hold 1", "Alex hold 0", "Alex eat",
            "Alex move 0.5 64 0.6", "Alex move 0.5 64 0.7", "Alex move 0.5 64 0.8", "Alex move 0.5 64 0.9");
        // One eat right after switching held slots leaves a FastEat score of 2.0.
        assertEquals(2.0, profile("Alex").getViolation("FastEat"), 1e-9);
        // The state store follows the last of the four moves, z 0.9.
        assertEquals(0.9, plugin().getPlayerStateStore().get(player("Alex")).getLocation().getZ(), 1e-9);
    }

    @Test
    @Order(3)
    void packetListenerFollowsMovesAndAttacks() {
        run("Alex tp 0.5 64 0.5", "Steve tp 0.5 64 2.5");
        // Runs twelve rounds of swing and attack, with the two players two blocks apart after the
        // teleports.
        for (int i = 0; i < 12; i++) run("Alex swing", "Alex attack Steve");
        PlayerData alex = profile("Alex");
        assertTrue(alex.getLastFlyingTime() > 0, "movement packets");
        assertNotNull(alex.getTrackedLocation(player("Steve").getEntityId()), "attack packet");
    }
}
