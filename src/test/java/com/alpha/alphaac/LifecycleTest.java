package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends StandInTest {

    @Test
    void enablesWritesConfigDefaultsAndOpensMainPanel() {
        String out = run("join Steve op", "tick 25", "Steve /alphaac");
        assertTrue(out.contains("[Steve opens \"§b§lAlphaAC §8- §fMain Panel\"]"), out);

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertEquals(5, config.getInt("punishment.vl_trigger"));
        assertEquals("KICK", config.getString("punishment.type"));
        assertTrue(config.getBoolean("checks.movement.fly.enabled"));
        assertEquals("NORMAL", config.getString("checks.combat.killaura.threshold"));
        assertTrue(new File(dataFolder, "bans.yml").exists());
    }
}
