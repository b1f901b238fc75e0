package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CheckSettingsTest extends StandInTest {

    @Test
    void flyButtonCycleIsObeyedByFlag() throws IOException {
        run("join Max op", "join Zed", "tick 30", "Max /alphaac", "Max click 20", "Max click 13");
        String out = run("Max click 10");
        assertTrue(out.contains("10 FEATHER \"§cFly\" | §7Status: §cDisabled |"), out);
        assertFalse(MenusTest.fly("Zed", 65, 20).contains("FLY HACK"));

        out = run("Max click 10", "Max click 10 right", "Max click 10 right", "Max click 10 right", "Max click 10 right",
                "Max click 10 shift_left", "Max click 10 shift_right", "Max click 10 shift_right", "Max click 10 shift_right",
                "Max click 10 middle", "Max click 10 drop");
        assertTrue(out.matches("(?s).*Threshold: §cAGGRESSIVE.*Threshold: §aRELIABLE.*Threshold: §eNORMAL.*Threshold: §cAGGRESSIVE.*"), out);
        assertTrue(out.matches("(?s).*Auto-Punish: §aON §8\\(BAN, VL: 5\\).*\\(COMMAND, VL: 5\\).*\\(KICK, VL: 5\\).*\\(KICK, VL: 4\\).*\\(KICK, VL: 5\\).*"), out);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertTrue(config.getBoolean("checks.movement.fly.enabled"));
        assertEquals("AGGRESSIVE", config.getString("checks.movement.fly.threshold"));
        assertTrue(config.getBoolean("checks.movement.fly.punishment_enabled"));
        assertEquals("KICK", config.getString("checks.movement.fly.punishment_type"));
        assertEquals(5, config.getInt("checks.movement.fly.punishment_vl"));

        // AGGRESSIVE takes the trigger from VL 5 to 3: Zed is gone before Fly reaches VL 5.
        out = MenusTest.fly("Zed", 85, 20);
        assertTrue(out.contains("[Zed kicked: ") && out.contains("Reason: §cFly]"), out);
        String log = Files.readString(new File(dataFolder, "violations_log.txt").toPath());
        assertTrue(log.contains("| Zed | Fly | VL=3 |") && !log.contains("| Zed | Fly | VL=5 |"), log);
    }

    @Test
    void menusAndFlagShareOneSectionPerCheck() {
        run("join Kim op", "join Lou", "tick 30", "Kim /alphaac", "Kim click 20", "Kim click 11",
                "Kim click 31", "Kim click 33", "Kim click 34", "Kim click 48", "Kim click 15", "Kim click 11 shift_left",
                "Kim click 11 middle", "Kim click 11 middle");
        for (String check : new String[]{"autotool", "potionspoof", "kolmogorovsmirnov"}) {
            assertFalse(plugin().isCheckEnabled("combat", check), check);
        }
        assertTrue(plugin().isCheckEnabled("combat", "fastbreak"));
        assertTrue(plugin().isCheckEnabled("movement", "guimove"));
        assertTrue(plugin().getConfig().getBoolean("checks.block.blockreach.punishment_enabled"));
        assertEquals(3, plugin().getConfig().getInt("checks.block.blockreach.punishment_vl"));

        String out = run("Lou place 9 64 0 STONE", "Lou place 10 64 0 STONE", "Lou place 11 64 0 STONE",
                "Lou place 12 64 0 STONE", "Lou place 13 64 0 STONE", "Lou place 14 64 0 STONE", "Lou place 15 64 0 STONE",
                "Lou place 16 64 0 STONE", "tick 3");
        assertTrue(out.contains("Reason: §cBlockReach]"), out);
    }
}
