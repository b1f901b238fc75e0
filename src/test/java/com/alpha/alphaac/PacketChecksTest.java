package com.alpha.alphaac;

import static com.alpha.alphaac.InventoryChecksTest.alerted;
import static com.alpha.alphaac.InventoryChecksTest.times;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.TimedLocation;

/** Job 14: the packet-level checks (timer, bad packets), ping tracking and the server-side entity tracking; alerts go to Steve. */
class PacketChecksTest extends StandInTest {

    @BeforeAll
    static void staffOnline() {
        run("join Steve op");
    }

    // Moves along z with uneven steps of 0.2 and 0.1 blocks (as a walker speeds up and slows down), moves from..from+count-1;
    // a "+" line is carried out in the tick of the line before, so perTick moves arrive in each tick.
    static String[] walk(String name, int from, int count, int perTick) {
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            int n = from + i;
            lines[i] = (i % perTick == 0 ? "" : "+") + name + " move 0.5 64 " + (0.5 + n * 0.15 + (n % 2) * 0.05) + " ground";
        }
        return lines;
    }

    @Test
    void timerFlagsMoreMovesThanTicksWithTheMeasuredPing() throws IOException {
        run("join Tim");
        String calm = run(times(1, walk("Tim", 0, 40, 1)));
        String fast = run(times(1, walk("Tim", 40, 120, 6)));
        assertFalse(alerted(calm, "Tim", "TIMER"), calm);
        assertTrue(alerted(fast, "Tim", "TIMER"), fast);

        // The tolerance and the log use the ping measured by the ping/pong round trips, not the timer balance (over 110 here).
        String log = Files.readString(new File(dataFolder, "violations_log.txt").toPath());
        Matcher logged = Pattern.compile("\\| Tim \\| Timer \\| VL=\\d+ \\| acc=[\\d.]+ delta=\\d+ms ping=(\\d+) ").matcher(log);
        assertTrue(logged.find(), log);
        assertTrue(Integer.parseInt(logged.group(1)) < 110, log);
        Matcher info = Pattern.compile("Ping: §b(\\d+)ms").matcher(run("Steve /alphaac info Tim"));
        assertTrue(info.find() && Integer.parseInt(info.group(1)) > 0, "ping measured");
    }

    @Test
    void badPacketsFlagsDiggingWhileAChestIsOpenAndMovesWhileRiding() {
        run("join Dag", "setblock 3 64 0 chest");
        String calm = run(times(1, "Dag break 1 63 1", "Dag break 1 63 2", "Dag break 1 63 3"));
        run("Dag interact 3 64 0", "tick 30");
        String open = run(times(1, "Dag break 2 63 1", "Dag break 2 63 2", "Dag break 2 63 3"));
        assertFalse(alerted(calm, "Dag", "BADPACKETS (C)"), calm);
        assertTrue(alerted(open, "Dag", "BADPACKETS (C)"), open);

        // Bo's client sends moves while riding a boat (the check counts a rider's movement packets other than its rotation).
        Matcher boat = Pattern.compile("spawned OAK_BOAT (\\d+)").matcher(run("join Bo", "spawn OAK_BOAT 0.5 64 0.5"));
        assertTrue(boat.find());
        String walking = run(times(1, walk("Bo", 0, 8, 1)));
        run("Bo ride " + boat.group(1));
        String riding = run(times(1, walk("Bo", 8, 12, 1)));
        assertFalse(alerted(walking, "Bo", "BADPACKETS (B)"), walking);
        assertTrue(alerted(riding, "Bo", "BADPACKETS (B)"), riding);
        // Past the threshold, a flag takes the score back down: at most every other packet flags again.
        int flagged = profile("Bo").getViolations().getOrDefault("BadPackets (B)", 0);
        run(times(1, walk("Bo", 20, 8, 1)));
        assertTrue(profile("Bo").getViolations().getOrDefault("BadPackets (B)", 0) - flagged <= 4, profile("Bo").getViolations()::toString);

        // Rae's client, as every rider's, sends its rotation in each tick while she looks around from the boat.
        boat = Pattern.compile("spawned OAK_BOAT (\\d+)").matcher(run("join Rae", "spawn OAK_BOAT 5.5 64 0.5"));
        assertTrue(boat.find());
        run("Rae ride " + boat.group(1));
        String looking = run(times(12, "Rae look 10 5", "Rae look 20 10"));
        assertFalse(alerted(looking, "Rae", "BADPACKETS (B)"), looking);
    }

    @Test
    void serverSentTeleportsAndMovesKeepTheTrackedPosition() {
        // The server tells Vic about Rob's teleport and moves; Vic's record of Rob follows them without any attack.
        run("join Vic", "join Rob", "Rob tp 3.5 64 0.5", "Rob move 3.5 64 0.7 90 10", "Rob move 3.7 64 0.9 80 5");
        TimedLocation tracked = profile("Vic").getTrackedLocation(player("Rob").getEntityId());
        Location rob = player("Rob").getLocation();
        assertEquals(rob.getX(), tracked.getX(), 1e-9);
        assertEquals(rob.getZ(), tracked.getZ(), 1e-9);
        assertEquals(80f, tracked.getYaw(), 1e-6);
    }
}
