package com.alpha.alphaac;

import static com.alpha.alphaac.InventoryChecksTest.alerted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 10: the movement engine and the separate movement checks. Each cheater plays a scripted lane of moves (the lanes run
 * side by side, one move of each a tick) and its check's alert must reach the op Steve; ordinary play raises none.
 */
class MovementChecksTest extends StandInTest {

    @BeforeAll
    static void staffOnline() {
        run("join Steve op");
    }

    // One player's console lines, built move by move from where it stands.
    static final class Lane {
        final String name;
        double x, y, z;
        final List<String> lines = new ArrayList<>();

        Lane(String name, double x, double y, double z) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            run("join " + name, name + " tp " + x + " " + y + " " + z);
        }

        Lane move(double dx, double dy, double dz, double yaw, double pitch, boolean ground) {
            x += dx;
            y += dy;
            z += dz;
            return line(String.format(Locale.ROOT, "%s move %.4f %.4f %.4f %.1f %.1f %s", name, x, y, z, yaw, pitch,
                    ground ? "ground" : "air"));
        }

        // n ground moves of a walking stride along +z, the facing wavering a little.
        Lane walk(int n) {
            for (int i = 0; i < n; i++) move(0, 0, 0.2, 3 * Math.sin(i), 5, true);
            return this;
        }

        Lane line(String text) {
            lines.add(text);
            return this;
        }

        // Vanilla motion for each letter: w moves on (walking, or sprinting when sprint), s stands, j jumps when on the
        // ground. Ground push 0.1 (0.13 sprinting, 0.03 sneaking), air push 0.02 (0.026), sprint jump +0.2, friction
        // 0.546 after a move begun on the ground and 0.91 after one begun in the air, gravity (vy - 0.08) * 0.98.
        Lane vanilla(String pattern, boolean sprint, boolean sneak) {
            double v = 0, vy = 0, base = y;
            boolean onGround = true;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                double yaw = 40 * Math.sin(i * 0.13) + 4 * Math.sin(i * 1.7);
                if (c != 's') v += onGround ? (sneak ? 0.03 : sprint ? 0.13 : 0.1) : (sprint ? 0.026 : 0.02);
                if (c == 'j' && onGround) {
                    vy = 0.42;
                    if (sprint) v += 0.2;
                }
                boolean landed = y + vy <= base && vy <= 0;
                double r = Math.toRadians(yaw);
                move(-Math.sin(r) * v, landed ? base - y : vy, Math.cos(r) * v, yaw, 10, landed);
                v *= onGround ? 0.546 : 0.91;
                vy = landed ? 0 : (vy - 0.08) * 0.98;
                onGround = landed;
            }
            return this;
        }
    }

    // Runs the lanes side by side (one line of each a tick), then 5 ticks for the alerts.
    static String runLanes(Lane... lanes) {
        List<String> all = new ArrayList<>();
        for (int i = 0, n = 0; i == 0 || i < n; i++) {
            String plus = "";
            for (Lane lane : lanes) {
                n = Math.max(n, lane.lines.size());
                if (i < lane.lines.size()) {
                    all.add(plus + lane.lines.get(i));
                    plus = "+";
                }
            }
        }
        all.add("tick 5");
        return run(all.toArray(new String[0]));
    }

    // Whether violations_log.txt has a line for the player and check whose details contain the text.
    static boolean logged(String player, String check, String details) throws IOException {
        return Files.readString(new File(dataFolder, "violations_log.txt").toPath()).lines()
                .anyMatch(l -> l.contains("| " + player + " | " + check + " | VL=") && l.contains(details));
    }

    // Runs the setup lines (setblock, spawn, ...) all in one tick.
    static String setUp(List<String> lines) {
        for (int i = 1; i < lines.size(); i++) lines.set(i, "+" + lines.get(i));
        return run(lines.toArray(new String[0]));
    }

    @Test
    void engineCatchesFlySpeedStepSpiderJesusNoFallPhaseGroundSpoofAndStrafe() throws IOException {
        List<String> world = new ArrayList<>();
        for (int i = 0; i < 8; i++) for (int y = 64; y <= 64 + i; y++) world.add("setblock 60 " + y + " " + (8 + i) + " stone");
        for (int y = 64; y < 80; y++) world.add("setblock 81 " + y + " 5 stone");
        // Far out (z below -4096), where block positions once shared cache entries.
        for (int x = 98; x <= 102; x++) for (int z = -4998; z <= -4985; z++) world.add("setblock " + x + " 63 " + z + " water");
        for (int i = 0; i < 8; i++) for (int x = 139; x <= 141; x++) world.add("setblock " + x + " 64 " + (8 + 2 * i) + " cobblestone_wall");
        setUp(world);

        Lane fly = new Lane("Flyer", 20.5, 64, 0.5).walk(25);
        for (int i = 0; i < 40; i++) fly.move(0, i < 20 ? 0.3 : 0, 0.2, 0, 0, false);
        // Every other move is 0.34 long: more than the last move's speed allows.
        Lane pulse = new Lane("Pulse", 40.5, 64, 0.5).walk(25);
        for (int i = 0; i < 30; i++) pulse.move(0, 0, i % 2 == 0 ? 0.1 : 0.34, 0, 5, true);
        // A full block up the stairs in one move each.
        Lane step = new Lane("Stepper", 60.5, 64, 0.5).walk(34).move(0, 0, 0.35, 0, 5, true);
        for (int i = 0; i < 8; i++) step.move(0, 1, 0.35, 0, 5, true).move(0, 0, 0.22, 0, 5, true).move(0, 0, 0.22, 0, 5, true).move(0, 0, 0.21, 0, 5, true);
        Lane spider = new Lane("Climber", 80.5, 64, 0.5).walk(25).move(0.2, 0, 0, -90, 0, true);
        for (int i = 0; i < 20; i++) spider.move(0, 0.2, 0, -90, 0, false);
        Lane jesus = new Lane("Jesus", 100.5, 64, -5000.5).walk(30);
        Lane fall = new Lane("Faller", 120.5, 64, 0.5).walk(10).line("Faller tp 120.5 90 2.5");
        fall.y = 90;
        fall.z = 2.5;
        for (double vy = -0.0784; fall.y > 64.5; vy = (vy - 0.08) * 0.98) fall.move(0, Math.max(vy, 64 - fall.y), 0.05, 0, 10, true);
        Lane phase = new Lane("Phaser", 140.5, 64, 0.5).walk(35).move(0, 0, 0.15, 0, 2, true);
        for (int i = 0; i < 8; i++) phase.move(0, 0, 0.7, 0, 2, true).move(0, 0, 0.7, 0, 2, true).move(0, 0, 0.6, 0, 2, true);
        Lane[] subChecks = subCheckCheaters("", 160.5);

        String out = runLanes(fly, pulse, step, spider, jesus, fall, phase, subChecks[0], subChecks[1], subChecks[2]);
        assertTrue(alerted(out, "Flyer", "FLY"), out);
        assertTrue(alerted(out, "Pulse", "SPEED"), out);
        assertTrue(logged("Pulse", "Slippy", "h="), out);
        assertTrue(alerted(out, "Stepper", "STEP"), out);
        assertTrue(alerted(out, "Climber", "SPIDER"), out);
        assertTrue(alerted(out, "Jesus", "JESUS"), out);
        assertTrue(alerted(out, "Faller", "NOFALL"), out);
        assertTrue(alerted(out, "Phaser", "PHASE"), out);
        assertTrue(logged("Spoofer", "Fly", "ground-spoof+"), out);
        assertTrue(logged("Strafer", "Speed", "strafe ("), out);
        assertTrue(logged("AirJumper", "Fly", "air-jump ("), out);
    }

    // The cheats of the groundspoof, strafe and airjump sub-checks, one lane each from x on, names ending in suffix.
    static Lane[] subCheckCheaters(String suffix, double x) {
        // Rising through the air, claiming ground on every other move.
        Lane spoof = new Lane("Spoofer" + suffix, x, 64, 0.5).walk(25);
        for (int i = 0; i < 20; i++) spoof.move(0, 0.25, 0.1, 0, 2, i % 2 == 1);
        // Running backwards at speed, facing +z.
        Lane strafe = new Lane("Strafer" + suffix, x + 20, 64, 0.5).walk(15);
        for (int i = 0; i < 25; i++) strafe.move(0.02 * Math.sin(i), 0, -0.5, 0, 2, true);
        // Jumping again and again in mid-air, a vanilla jump arc each time.
        Lane air = new Lane("AirJumper" + suffix, x + 40, 64, 0.5).walk(25);
        for (int j = 0; j < 5; j++) {
            for (double vy = 0.42, i = 0; i < 10; i++, vy = (vy - 0.08) * 0.98) air.move(0, vy, 0.2, 0, 0, false);
        }
        return new Lane[]{spoof, strafe, air};
    }

    @Test
    void switchedOffSubChecksStaySilent() throws IOException {
        String[] checks = {"groundspoof", "strafe", "airjump"};
        for (String check : checks) plugin().setCheckEnabled("movement", check, false);
        String out = runLanes(subCheckCheaters("2", 500.5));
        for (String check : checks) plugin().setCheckEnabled("movement", check, true);
        assertFalse(logged("Spoofer2", "Fly", "ground-spoof+"), out);
        assertFalse(logged("Strafer2", "Speed", "strafe ("), out);
        assertFalse(logged("AirJumper2", "Fly", "air-jump ("), out);
    }

    @Test
    void simulationFlagsStopOnceAnHonestFallerWalksOnButNotForASpeeder() throws IOException {
        // Drop falls 20 blocks honestly and walks on; Dash keeps running at three times walking speed.
        Lane drop = new Lane("Drop", 600.5, 84, 0.5);
        for (double vy = -0.0784; drop.y > 64; vy = (vy - 0.08) * 0.98) drop.move(0, Math.max(vy, 64 - drop.y), 0, 0, 10, drop.y + vy <= 64);
        drop.vanilla("w".repeat(40), false, false);
        Lane dash = new Lane("Dash", 620.5, 64, 0.5).walk(10);
        for (int i = 0; i < 100; i++) dash.move(0, 0, 0.6, 0, 5, true);
        runLanes(drop);
        File file = new File(dataFolder, "violations_log.txt");
        int seen = file.exists() ? Files.readString(file.toPath()).length() : 0;
        drop.lines.clear();
        String out = runLanes(drop.vanilla("w".repeat(60), false, false), dash);
        assertFalse(Files.readString(file.toPath()).substring(seen).contains("| Drop | Simulation |"), out);
        assertTrue(logged("Dash", "Simulation", "phys-dev"), out);
    }

    @Test
    void separateChecksCatchNoClipElytraBoatFlyPathingScaffoldAndInvalidYaw() throws IOException {
        List<String> world = new ArrayList<>();
        for (int z = 4; z < 16; z++) for (int y = 64; y <= 65; y++) for (int x = 199; x <= 201; x++) world.add("setblock " + x + " " + y + " " + z + " stone");
        for (int z = 0; z < 3; z++) world.add("setblock 280 79 " + z + " stone");
        world.add("spawn OAK_BOAT 240.5 64 0.5");
        Matcher boat = Pattern.compile("spawned OAK_BOAT (\\d+)").matcher(setUp(world));
        assertTrue(boat.find());

        Lane noClip = new Lane("Ghost", 200.5, 64, 0.5).walk(10);
        for (int i = 0; i < 60; i++) noClip.move(0, 0, 0.2, 0, 2, true);
        Lane elytra = new Lane("Glider", 220.5, 100, 0.5).line("Glider glide on");
        for (int i = 0; i < 30; i++) elytra.move(0, 0.5, 2, 0, -30, false);
        Lane boatFly = new Lane("Boater", 240.5, 64, 0.5).line("Boater ride " + boat.group(1));
        for (int i = 0; i < 38; i++) boatFly.move(0, i < 8 ? 0 : 0.2, 0.3, 0, 0, i < 8);
        // A bot turns by exactly 2 degrees each move.
        Lane pathing = new Lane("Bot", 260.5, 64, 0.5);
        for (int i = 1; i <= 90; i++) pathing.move(-Math.sin(Math.toRadians(2 * i)) * 0.2, 0, Math.cos(Math.toRadians(2 * i)) * 0.2, 2 * i, 0, true);
        // Bridging at sprint speed over the void, placing each block while looking straight ahead.
        Lane scaffold = new Lane("Bridger", 280.5, 80, 1.5).line("Bridger give stone 64").line("Bridger sprint on");
        for (int i = 0, placed = 2; i < 60; i++) {
            int next = (int) Math.floor(scaffold.z + 0.68);
            if (next > placed) scaffold.line("Bridger place 280 79 " + (placed = next) + " stone");
            scaffold.move(0, 0, 0.28, 0, 1, true);
        }
        // Past the first pings (50 ms), blocks placed 6 blocks away: beyond the scaffold reach allowance.
        Lane reach = new Lane("Reacher", 300.5, 64, 0.5).line("Reacher give stone 64");
        for (int i = 0; i < 40; i++) reach.line("Reacher look 0 25");
        for (int i = 0; i < 12; i++) reach.line("Reacher place 300 64 " + (6 + i % 2) + " stone").line("Reacher look 0 " + (20 + i));
        Lane yaw = new Lane("Yawer", 320.5, 64, 0.5);
        for (int i = 0; i < 14; i++) yaw.line("Yawer look NaN 10");

        String out = runLanes(noClip, elytra, boatFly, pathing, scaffold, reach, yaw);
        assertTrue(alerted(out, "Ghost", "NOCLIP"), out);
        assertTrue(alerted(out, "Glider", "ELYTRA"), out);
        assertTrue(alerted(out, "Boater", "BOATFLY"), out);
        assertTrue(alerted(out, "Bot", "PATHING"), out);
        assertTrue(alerted(out, "Bridger", "SCAFFOLD"), out);
        assertTrue(logged("Reacher", "Scaffold", "reach ("), out);
        assertTrue(alerted(out, "Yawer", "INVALIDYAW"), out);
    }

    @Test
    void ordinaryWalkingJumpingSprintingAndSneakingRaiseNone() throws IOException {
        // Walks with stops, walking jumps, then sneaks; sprints, sprint jumps, then jumps on and on.
        Lane walker = new Lane("Walker", 400.5, 64, 0.5).vanilla("wwwwwwwwsss".repeat(2) + ("j" + "w".repeat(14)).repeat(2), false, false)
                .line("Walker sneak on").vanilla("w".repeat(12), false, true).line("Walker sneak off");
        Lane runner = new Lane("Runner", 420.5, 64, 0.5).line("Runner sprint on")
                .vanilla("w".repeat(10) + ("j" + "w".repeat(16)).repeat(2) + "j".repeat(25), true, false);
        String out = runLanes(walker, runner);
        assertFalse(out.contains("AlphaAC » Walker") || out.contains("AlphaAC » Runner"), out);
        File file = new File(dataFolder, "violations_log.txt");
        String log = file.exists() ? Files.readString(file.toPath()) : "";
        assertFalse(log.contains("| Walker |") || log.contains("| Runner |"), log);
    }
}
