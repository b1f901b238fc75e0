/*
 * Covers the plugin's start and shutdown: the first test brings the plugin up with a join and
 * checks the config and bans files it writes. The second stops the server and checks that online
 * players' violations are logged and that packets are no longer handled.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.ClientPackets;
import unnamed.PlayerData;

/**
 * The ordering matters because the second test stops the server, so it has to run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest extends StandInTest {

    @Test
    @Order(1)
    void enablesWritesConfigDefaultsAndOpensMainPanel() {
        String out = run("join Steve op", "tick 25", "Steve /alphaac");
        assertTrue(out.contains("[Steve opens \"§b§lAlphaAC §8- §fMain Panel\"]"), out);

        // config.yml is read back from the data folder to check the defaults written on enable.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertEquals(5, config.getInt("punishment.vl_trigger"));
        assertEquals("KICK", config.getString("punishment.type"));
        assertTrue(config.getBoolean("checks.movement.fly.enabled"));
        assertEquals("NORMAL", config.getString("checks.combat.killaura.threshold"));
        assertTrue(new File(dataFolder, "bans.yml").exists());
    }

    @Test
    @Order(2)
    void disableLogsOnlineViolationsAndUnhooksPackets() throws IOException {
        run("join Lin", "tick 5");
        Player lin = player("Lin");
        PlayerData data = profile("Lin");
        data.incrementViolation("Fly");
        // Stopping the server disables the plugin, which writes still-online players to the log
        // marked OFFLINE.
        server.stop();

        String log = Files.readString(new File(dataFolder, "violations_log.txt").toPath());
        assertTrue(log.contains("Lin (OFFLINE) | Fly=1"), log);
        // A flying packet sent after the disable must leave the profile's last flying time
        // unchanged.
        long lastFlying = data.getLastFlyingTime();
        ClientPackets.flying(lin, true, 0.5, 64, 0.5, false, 0, 0, true);
        assertEquals(lastFlying, data.getLastFlyingTime(), "packet listener still registered after disable");
    }
}
