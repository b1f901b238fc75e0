/*
 * Runs scripted player actions through run and checks that, for each check, a calm sequence of an
 * action raises no alert while a faster, farther or impossible one does. Steve, Aim and Target
 * join once before all tests, so every test shares them. Each test joins its own player, so
 * alerted can tell the alerts apart by name. aimJoined records when Aim joined, and the aim-assist
 * test waits on it.
 */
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

/** Jobs 10, 11, 12 and 15: the checks fed by moves, sneaks, bed leaves, clicks on blocks, shots and hits; alerts go to Steve. */
class ActionChecksTest extends StandInTest {

    /**
     * Wall-clock milliseconds at which Aim joined. staffOnline writes it once and
     * aimAssistFlagsAnOffGridSensitivity reads it to wait out the session grace.
     */
    static long aimJoined;

    @BeforeAll
    static void staffOnline() {
        // Target stands two blocks along x from the spawn column, which gives Aim's attacks in the
        // aim test a fixed entity to hit.
        run("join Steve op", "join Aim", "join Target", "Target tp 2.5 64 0.5");
        aimJoined = System.currentTimeMillis();
    }

    @Test
    void autoJumpFlagsJumpStartsWithinTwoTicksButNotOrdinaryJumps() {
        run("join Jan");
        String[] jump = {"Jan move 0.5 64 0.5 ground", "Jan move 0.5 64 0.5 ground", "Jan move 0.5 64.42 0.5 air",
                "Jan move 0.5 64.75 0.5 air", "Jan move 0.5 65 0.5 air", "Jan move 0.5 65.17 0.5 air", "Jan move 0.5 65.25 0.5 air",
                "Jan move 0.5 65.17 0.5 air", "Jan move 0.5 65.02 0.5 air", "Jan move 0.5 64.79 0.5 air", "Jan move 0.5 64.48 0.5 air",
                "Jan move 0.5 64.1 0.5 air"};
        // The calm run repeats the full twelve-move jump arc three times, so each jump starts
        // after two ground moves and a full landing.
        String calm = run(times(3, jump));
        // The fast run is eight short ground, ground, take-off sequences. Only it must alert.
        String fast = run(times(8, "Jan move 0.5 64 0.5 ground", "+Jan move 0.5 64 0.5 ground", "+Jan move 0.5 64.42 0.5 air"));
        assertFalse(alerted(calm, "Jan", "AUTOJUMP"), calm);
        assertTrue(alerted(fast, "Jan", "AUTOJUMP"), fast);
    }

    @Test
    void autoShiftObeysItsMenuSwitchAndBedLeaveFlagsLeavesWithinOneTick() {
        // Opens the menu and clicks through to the page whose slot 19 toggles AutoShift. The
        // item's name colour shows the state: §c when off and §a when on.
        run("join Sam", "Steve /alphaac", "Steve click 20", "Steve click 13", "Steve click 49");
        String off = run("Steve click 19", "Steve close");
        // The same eight sneak toggles run once with AutoShift off and once with it on, so only
        // the switch differs between the two outcomes.
        String fastOff = run(times(8, "Sam sneak on", "+Sam sneak off"));
        run("Steve /alphaac", "Steve click 20", "Steve click 13", "Steve click 49");
        String on = run("Steve click 19", "Steve close");
        String fastOn = run(times(8, "Sam sneak on", "+Sam sneak off"));
        assertTrue(off.contains("19 LEATHER_LEGGINGS \"§cAutoShift\""), off);
        assertTrue(on.contains("19 LEATHER_LEGGINGS \"§aAutoShift\""), on);
        assertFalse(alerted(fastOff, "Sam", "AUTOSHIFT"), fastOff);
        assertTrue(alerted(fastOn, "Sam", "AUTOSHIFT"), fastOn);

        run("join Bea");
        // tick 2 after each bed leave keeps the calm leaves apart. The fast run pairs each leave
        // with a second one, ten times.
        String calm = run(times(5, "Bea leavebed", "tick 2"));
        String fast = run(times(10, "Bea leavebed", "+Bea leavebed"));
        assertFalse(alerted(calm, "Bea", "BEDLEAVE"), calm);
        assertTrue(alerted(fast, "Bea", "BEDLEAVE"), fast);
    }

    @Test
    void invalidPitchAndBaritonePatternFlagImpossibleLooksAndBotPaths() {
        run("join Pia");
        // Pitch 90 must pass and 95 must flag, so the check's limit lies between them.
        String calm = run(times(5, "Pia look 0 90"));
        String bad = run(times(10, "Pia look 0 95"));
        assertFalse(alerted(calm, "Pia", "INVALIDPITCH"), calm);
        assertTrue(alerted(bad, "Pia", "INVALIDPITCH"), bad);

        // 40 even steps in a straight line, as a path-finding bot walks.
        run("join Bot");
        String[] path = new String[40];
        // Each step adds 0.2 to z, starting from 0.7, so the 40 moves run from z 0.7 to 8.5 at a
        // constant x and y.
        for (int i = 0; i < path.length; i++) path[i] = "Bot move 0.5 64 " + (0.7 + i * 0.2);
        String walked = run(times(1, path));
        assertTrue(alerted(walked, "Bot", "BARITONEPATTERN"), walked);
    }

    @Test
    void ghostHandFastBowAndMaceDamageFlagWhatAHandCannotDo() {
        run("join Gus");
        // Only the block's x differs between the runs: 1 passes and 6 flags.
        String near = run(times(4, "Gus interact 1 63 0"));
        String far = run(times(6, "Gus interact 6 63 0"));
        assertFalse(alerted(near, "Gus", "GHOSTHAND"), near);
        assertTrue(alerted(far, "Gus", "GHOSTHAND"), far);

        run("join Finn");
        // Six ticks between shots keep the calm run apart. The fast run fires six shots with
        // nothing in between.
        String calm = run(times(4, "Finn shoot", "tick 6"));
        String fast = run(times(6, "Finn shoot"));
        assertFalse(alerted(calm, "Finn", "FASTBOW"), calm);
        assertTrue(alerted(fast, "Finn", "FASTBOW"), fast);

        run("join Max", "join Dummy", "Dummy tp 2 64 0.5", "Max give mace");
        // Max holds a mace against Dummy. Only the attack's trailing number differs: 1 passes and
        // 2 flags.
        calm = run(times(4, "Max attack Dummy 1"));
        String heavy = run(times(8, "Max attack Dummy 2"));
        assertFalse(alerted(calm, "Max", "MACEDMG"), calm);
        assertTrue(alerted(heavy, "Max", "MACEDMG"), heavy);
    }

    @Test
    void aimAssistFlagsAnOffGridSensitivity() throws IOException {
        // Past the 5 s session grace (wall-clock time: a slow server's ticks may run late and then catch up), 50 hits each
        // in the tick of a turn of exactly 0.3 degrees (a sensitivity off the grid).
        while (System.currentTimeMillis() - aimJoined < 5200) run("tick");
        String[] turns = new String[150];
        for (int i = 0; i < 50; i++) {
            // Yaw steps up by 0.3 from -90 on each hit. Each hit takes three commands (look,
            // swing, attack), so 50 hits fill the 150 slots.
            turns[3 * i] = "Aim look " + (-90 + i * 0.3) + " 0";
            turns[3 * i + 1] = "+Aim swing";
            turns[3 * i + 2] = "+Aim attack Target";
        }
        run(times(1, turns));
        // The result is read from the violations log, not the alert output: a line for Aim's
        // AimAssist that carries the invalid-sensitivity-grid detail.
        String log = Files.readString(new File(dataFolder, "violations_log.txt").toPath());
        assertTrue(log.lines().anyMatch(l -> l.contains("| Aim | AimAssist | VL=") && l.contains("invalid-sensitivity-grid")), log);
    }

    @Test
    void bedrockChecksRunOnlyForBedrockPlayers() {
        // A name starting with "." marks a Bedrock player; both run 0.6 blocks a move.
        run("join .Rock", "join Java");
        String[] java = new String[8];
        String[] rock = new String[8];
        for (int i = 0; i < 8; i++) {
            // Both players start at x 1.1 and add 0.6 per move, ending at 5.3. The Java player
            // must get no Bedrock handling, while the Bedrock one flags BEDROCKSPEED.
            java[i] = "Java move " + (1.1 + i * 0.6) + " 64 0.5";
            rock[i] = ".Rock move " + (1.1 + i * 0.6) + " 64 0.5";
        }
        String javaOut = run(times(1, java));
        String rockOut = run(times(1, rock));
        assertFalse(javaOut.contains("using BEDROCK"), javaOut);
        assertTrue(alerted(rockOut, ".Rock", "BEDROCKSPEED"), rockOut);
    }
}
