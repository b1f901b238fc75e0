package com.alpha.alphaac;

import static com.alpha.alphaac.InventoryChecksTest.alerted;
import static com.alpha.alphaac.InventoryChecksTest.times;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 16: client detection (Bedrock players, reduced debug) and PotionSpoof; alerts go to the op Steve. */
class ClientChecksTest extends StandInTest {

    @BeforeAll
    static void staffOnline() {
        run("join Steve op");
    }

    @Test
    void bedrockPlayersAreNamedToStaffAndTheirHitsMeasuredByBedrockReach() {
        // A name starting with "." marks a Bedrock player (as Floodgate's prefix does); staff hear of the join 40 ticks later.
        run("join .Kai", "join Dummy", "Dummy tp 0.5 64 3.5");
        String near = run(times(4, ".Kai swing", ".Kai attack Dummy", "tick 3"));
        run("Dummy tp 0.5 64 4.5");
        String far = run(times(8, ".Kai swing", ".Kai attack Dummy", "tick 3"));
        assertTrue((near + far).contains("§8[§aBedrock§8] §e.Kai §fjoined §7using §bBedrock"), near + far);
        assertFalse(alerted(near, ".Kai", "BEDROCKREACH"), near);
        assertTrue(alerted(far, ".Kai", "BEDROCKREACH"), far);
    }

    @Test
    void bedrockMovementChecksSpareHonestJumpsAndSprintingWithFoodInHand() {
        // .Lia jumps again and again with real gravity; .Mo sprints holding bread without eating it.
        MovementChecksTest.Lane jumper = new MovementChecksTest.Lane(".Lia", 20.5, 64, 0.5).vanilla(("j" + "w".repeat(12)).repeat(4), false, false);
        MovementChecksTest.Lane runner = new MovementChecksTest.Lane(".Mo", 40.5, 64, 0.5).line(".Mo give bread 1").line(".Mo sprint on")
                .vanilla("w".repeat(40), true, false);
        String out = MovementChecksTest.runLanes(jumper, runner);
        assertFalse(alerted(out, ".Lia", "BEDROCKFALL"), out);
        assertFalse(alerted(out, ".Mo", "BEDROCKNOSLOW"), out);
    }

    @Test
    void reducedDebugFlagsAPlayerWhoKeepsReconnecting() {
        // Ola joins once; Rex joins 14 times in a row, each join's check (40 ticks later) counting one more hit.
        String[] lines = new String[29];
        lines[0] = "join Ola";
        for (int i = 1; i < 28; i++) lines[i] = (i % 2 == 1 ? "join" : "quit") + " Rex";
        lines[28] = "tick 45";
        String out = run(lines);
        assertFalse(alerted(out, "Ola", "REDUCEDDEBUG"), out);
        assertTrue(alerted(out, "Rex", "REDUCEDDEBUG"), out);
    }

    @Test
    void potionSpoofFlagsEffectsTheServerNeverGave() throws IOException {
        // COMMAND is a cause the plug-in counts as legitimate; DOLPHIN (which never gives these effects) is not.
        run("join Pia", "join Ugo", "Pia effect SPEED 0 60");
        String legit = run("tick 45");
        String spoofed = run("Pia effect SPEED 2 60 DOLPHIN", "Ugo effect STRENGTH 1 60 DOLPHIN", "tick 80");
        assertFalse(alerted(legit, "Pia", "POTIONSPOOF"), legit);
        assertTrue(alerted(spoofed, "Pia", "POTIONSPOOF"), spoofed);
        assertTrue(alerted(spoofed, "Ugo", "POTIONSPOOF"), spoofed);
        String log = Files.readString(new File(dataFolder, "violations_log.txt").toPath());
        assertTrue(log.contains("| Pia | PotionSpoof | VL=") && log.contains("amplifier-spoof (SPEED real=1 spoofed=3)"), log);
        assertTrue(log.contains("| Ugo | PotionSpoof | VL=") && log.contains("unknown-effect (INCREASE_DAMAGE amp=2)"), log);
    }
}
