/*
 * Clicks through every staff menu and checks the order of the titles opened, plus a few button
 * labels. It also covers the warn-log, ignore-alert and all-ops alert switches. The static helpers
 * are shared: opened() pulls the menu titles from the run output, and fly() scripts a straight
 * climb that FlagPipelineTest also uses.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class MenusTest extends StandInTest {

    /** The menus NAME opened, in order, without colours and the "AlphaAC - " prefix. */
    static List<String> opened(String out, String name) {
        // The regex captures each quoted title opened by that player, for example "§b§lAlphaAC §8-
        // §fMain Panel". Removing each § and the character after it gives "AlphaAC - Main Panel",
        // and dropping the prefix leaves "Main Panel".
        List<String> titles = new ArrayList<>();
        Matcher m = Pattern.compile("\\[" + name + " opens \"([^\"]*)\"]").matcher(out);
        while (m.find()) titles.add(m.group(1).replaceAll("§.", "").replace("AlphaAC - ", ""));
        return titles;
    }

    /**
     * Builds one airborne move a tick at x 0.5 and z 0.5, one block higher each time. For example,
     * from 65 with 30 moves the y goes 65 to 94, and then three ticks pass for the alerts.
     */
    static String fly(String name, int from, int moves) {
        StringBuilder lines = new StringBuilder();
        for (int y = from; y < from + moves; y++) lines.append(name).append(" move 0.5 ").append(y).append(" 0.5 air\n");
        // The lines are joined with newlines and split again, so run gets them as an array with
        // "tick 3" last.
        return run((lines + "tick 3").split("\n"));
    }

    @Test
    void everyMenuButtonOpensWhatItsLabelSays() {
        run("join Ana op", "tick 5");
        // Player List slot 0 inspects the first online player, so the expected inspect titles
        // carry that player's name.
        String first = Bukkit.getOnlinePlayers().iterator().next().getName();
        // Some clicks toggle a setting or hit a header and open nothing, so the clicks and the
        // expected titles do not pair one to one.
        String out = run("Ana /alphaac",
                "Ana click 20", "Ana click 22",
                "Ana click 22", "Ana click 13", "Ana click 49", "Ana click 21", "Ana click 22", "Ana click 23", "Ana click 49",
                "Ana click 11", "Ana click 0", "Ana click 46", "Ana click 49", "Ana click 49",
                "Ana click 15", "Ana click 49", "Ana click 40",
                "Ana click 24", "Ana click 31", "Ana click 40", "Ana click 13", "Ana click 20", "Ana click 11", "Ana click 22",
                "Ana click 22", "Ana click 11", "Ana click 40", "Ana click 15", "Ana click 22", "Ana click 36",
                "Ana click 20", "Ana click 11", "Ana click 0", "Ana click 49", "Ana click 11", "Ana click 25", "Ana click 48",
                "Ana click 13", "Ana click 48", "Ana click 13", "Ana click 22", "Ana click 49", "Ana click 48", "Ana click 49",
                "Ana click 50", "Ana click 15", "Ana click 31");
        assertEquals(List.of("Main Panel", "AntiCheat Settings", "Main Panel",
                "Staff & Moderation", "Warn Logs", "Staff & Moderation", "Alert Sound", "Staff & Moderation",
                "Command Logs | Pg 1", "Staff & Moderation",
                "Player List", "Player Inspect - " + first, "Player Inspect - EC: " + first, "Player List", "Staff & Moderation",
                "Punished Players", "Staff & Moderation", "Main Panel",
                "Server & Optimization", "Punishment", "Server & Optimization", "System Stats", "Engine Advanced",
                "Engine Advanced", "System Stats", "Server & Optimization", "Anti-Lag Manager", "Server & Optimization",
                "Preset Selection", "Server & Optimization", "Main Panel",
                "AntiCheat Settings", "Combat Checks", "Combat Advanced", "Combat Advanced", "Combat Checks", "AntiCheat Settings",
                "Movement Checks", "Movement Advanced", "Movement Advanced", "Movement Checks", "Movement Checks (2/2)",
                "Movement Checks", "AntiCheat Settings", "Block Checks", "AntiCheat Settings"), opened(out, "Ana"));
        // Item lines show the quoted name followed by lore lines split by " | ", so these read the
        // current values of the settings.
        assertTrue(out.contains("\"§fReach Threshold\" | §7Current: §e3.1 |"), out);
        assertTrue(out.contains("\"§fLag Compensation\" | §7Current: §aDisabled |"), out);
        assertTrue(out.contains("\"§fAlerts for all OPs: "), out);
        // The combat header (slot 0) is no check button.
        assertTrue(plugin().isCheckEnabled("combat", "killaura"));
    }

    @Test
    void warnLogsIgnoreAlertsAndAllOpsSwitch() {
        run("join Ivy op", "join Rex", "tick 30");
        String out = fly("Rex", 65, 30);
        assertTrue(out.contains("[Ivy] AlphaAC » Rex suspected of using FLY HACK"), out);
        // Records the number of warn-log entries so the effect of the right click can be measured.
        int logs = profile("Rex").getWarnLogs().size();
        // Slot 22 opens Staff & Moderation and slot 13 opens Warn Logs, where Rex's head is in
        // slot 0. The click types there save all the logs permanently and remove one entry.
        out = run("Ivy /alphaac", "Ivy click 22", "Ivy click 13", "Ivy click 0 shift_left", "Ivy click 0",
                "Ivy click 0 right", "Ivy click 49");
        assertTrue(out.contains("  0 PLAYER_HEAD \"§fRex\" | §7Latest: §c"), out);
        assertTrue(out.contains("All logs saved permanently."), out);
        assertTrue(profile("Rex").getWarnLogs().stream().allMatch(entry -> entry.permanent));
        assertEquals(logs - 1, profile("Rex").getWarnLogs().size());
        // Another right click on the head leaves Rex with no warn logs at all.
        run("Ivy click 0 right");
        assertTrue(profile("Rex").getWarnLogs().isEmpty());

        // While spectating, holding slot 5 and interacting opens a menu listing the checks as
        // dyes. The regex finds the slot of the Fly dye.
        out = run("Ivy close", "Ivy /alphaac spectate Rex", "Ivy hold 5", "Ivy interact");
        Matcher flySlot = Pattern.compile("\n  (\\d+) LIME_DYE \"§e§lFly\"").matcher(out);
        assertTrue(flySlot.find(), out);
        run("Ivy click " + flySlot.group(1), "Ivy click 26");
        assertTrue(profile("Rex").isAlertIgnored("Fly"));
        // Ignoring Fly must not store an entry under a blank key.
        assertFalse(profile("Rex").getIgnoredAlerts().containsKey(" "));
        // With Fly ignored, Rex still raises other alerts, but none for FLY.
        out = fly("Rex", 95, 20);
        assertFalse(out.contains("FLY HACK"), out);
        assertTrue(out.contains("[Ivy] AlphaAC » Rex"), out);

        // After leaving spectate, the switch reached through Server & Optimization (24) and System
        // Stats (13) turns Ivy's alerts for Rex off, as the next check shows.
        run("Ivy /alphaac unspectate", "Ivy /alphaac", "Ivy click 24", "Ivy click 13", "Ivy click 16");
        assertFalse(fly("Rex", 115, 20).contains("[Ivy] AlphaAC » Rex"));
    }
}
