/*
 * Calls a joined player's PlayerData profile directly, with no checks in between, to pin down its
 * bookkeeping: fractional scores clamped at zero, a decay shared by scores and buffers, a flag
 * gate that weighs score against repetition per key, a capped newest-first warn log that spares
 * permanent entries, and session violations kept apart from history counts. Each test joins its
 * own player first, because profile looks the player up by name among those online.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;
import unnamed.PlayerData;

class PlayerDataTest extends StandInTest {

    @Test
    void scoresAccumulateFractionsAndDecayStopsAtZeroInBothTables() {
        run("join Vic");
        PlayerData d = profile("Vic");
        // Four adds of 1.5 and one of 0.8 sum to 6.8; scores are doubles, so the asserts allow
        // 1e-9 of rounding.
        for (int i = 0; i < 4; i++) d.addViolation("FastPlace", 1.5);
        d.addViolation("FastPlace", 0.8);
        assertEquals(6.8, d.getViolation("FastPlace"), 1e-9);
        d.reduceViolation("FastPlace", 4.0);
        assertEquals(2.8, d.getViolation("FastPlace"), 1e-9);
        // 2.8 minus 5.0 would be -2.2; the score stops at exactly 0, which is why this assert
        // needs no tolerance.
        d.reduceViolation("FastPlace", 5.0);
        assertEquals(0.0, d.getViolation("FastPlace"));

        // decay(), the upkeep decay task's call, lowers the score table and the buffers (a separate table) alike,
        // never below 0.
        d.setViolationLevel("Velocity", 1.0);
        d.setBuffer("Velocity", 2.0);
        d.decay("Velocity", 0.2);
        assertEquals(0.8, d.getViolation("Velocity"), 1e-9);
        assertEquals(1.8, d.getBuffer("Velocity"), 1e-9);
        // A step of 2.0 exceeds both what is left (0.8 and 1.8), so both tables land on 0.
        d.decay("Velocity", 2.0);
        assertEquals(0.0, d.getViolation("Velocity"));
        assertEquals(0.0, d.getBuffer("Velocity"));
    }

    @Test
    void flagGatePassesStrongScoresAtOnceAndWeakOnesOnlyWhenRepeated() {
        run("join Gate");
        PlayerData d = profile("Gate");
        long t = 1_000_000L;
        // At the same instant a 2.0 "combat" score passes on its first try, while a 1.4 "movement"
        // score is refused.
        assertTrue(d.passesFlagGate("reach", t, 2.0, "combat"));
        assertFalse(d.passesFlagGate("speed", t, 1.4, "movement"));
        // The same key, tried again 5000 ms later, now passes.
        assertTrue(d.passesFlagGate("speed", t + 5000, 1.4, "movement"));
        assertFalse(d.passesFlagGate("step", t + 5000, 1.4, "movement"), "keys are gated apart");
        assertFalse(d.passesFlagGate("speed", t + 10001, 1.4, "movement"), "window passed");
        // A rejected attempt still counts as the previous attempt.
        assertTrue(d.passesFlagGate("speed", t + 11000, 1.4, "movement"));
    }

    @Test
    void warnLogKeepsTheNewest45EveryPermanentEntryAndTheNewOne() {
        run("join Logs");
        PlayerData d = profile("Logs");
        PlayerData.ViolationRecord first = record(0);
        d.addViolationRecord(first);
        d.markPermanent(first);
        for (int i = 1; i < 50; i++) d.addViolationRecord(record(i));
        // Fifty records went in and 45 stay: the permanent record 0 plus the 44 newest, 6 to 49.
        assertEquals(45, d.getWarnLogs().size());
        assertEquals(49, d.getWarnLogs().get(0).vl);
        assertTrue(d.getWarnLogs().contains(first));
        // Entries 1..5 were dropped; 6 is now the oldest non-permanent one.
        assertEquals(6, d.getWarnLogs().get(43).vl);
        // With every entry saved ("Save all logs"), a new one is still kept, first.
        d.getWarnLogs().forEach(d::markPermanent);
        // None of the 45 can be dropped, so the list grows to 46 rather than refusing the new
        // record.
        d.addViolationRecord(record(50));
        assertEquals(46, d.getWarnLogs().size());
        assertEquals(50, d.getWarnLogs().get(0).vl);
    }

    @Test
    void violationResetKeepsHistoryAndTheHistoryResetRearms() {
        run("join Hist");
        PlayerData d = profile("Hist");
        d.incrementViolation("Speed");
        d.incrementViolation("Speed");
        d.incrementViolation("Reach");
        assertEquals(3, d.getSessionVl());
        // Two Speed and one Reach made a session score of 3; the reset clears it, but the history
        // keeps the per-check counts.
        d.resetViolations();
        assertEquals(0, d.getSessionVl());
        assertEquals(Map.of("Speed", 2, "Reach", 1), d.getHistoryCounts());

        // Puts the deadline 1 ms in the past.
        d.setHistoryResetTime(System.currentTimeMillis() - 1);
        d.clearHistory();
        assertTrue(d.getHistoryCounts().isEmpty());
        // 0 makes the next pass of the 30-day task set a new deadline instead of clearing again.
        assertEquals(0L, d.getHistoryResetTime());
    }

    /**
     * Builds a Fly record whose vl also serves as its place in insertion order, which the asserts
     * read back.
     */
    private static PlayerData.ViolationRecord record(int vl) {
        return new PlayerData.ViolationRecord(vl, "Fly", vl, "", "Logs");
    }
}
