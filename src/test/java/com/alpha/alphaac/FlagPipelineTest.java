/*
 * Follows flags from checks through flag() into staff alerts, alert sounds, the violations log,
 * bans and command punishments, and rollback teleports. Moves come from MenusTest.fly, or flag()
 * is called directly. Punishment and rollback settings are changed by clicking through the staff
 * menus, then clicked back, because every test in the class shares the same plugin settings and
 * the same violations_log.txt.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 9: a check's flags (flight, scripted as in MenusTest.fly) through flag() to alerts, logs, punishments and rollback. */
class FlagPipelineTest extends StandInTest {

    /**
     * Reads the whole log each time, so entries from earlier tests are still there. That is why
     * each test uses its own player names.
     */
    static String log() throws IOException {
        return Files.readString(new File(dataFolder, "violations_log.txt").toPath());
    }

    @Test
    void flightAlertsStaffClickablyWithSoundAndIsLoggedWalkingIsNot() throws IOException {
        run("join Ops op", "join Walt", "join Flo", "tick 30");
        String[] walk = new String[15];
        // Fifteen ground moves along x, from 0.7 in steps of 0.2 (0.7, 0.9, … 3.5): a walking pace
        // that must raise nothing.
        for (int i = 0; i < walk.length; i++) walk[i] = "Walt move " + (0.7 + i * 0.2) + " 64 0.5 ground";
        String walked = run(walk);
        assertFalse(walked.contains("[Ops] AlphaAC » Walt"), walked);

        // Flo rises one block a move, from y 65 to 109, through the air.
        String out = MenusTest.fly("Flo", 65, 45);
        assertTrue(out.contains("[Ops] AlphaAC » Flo suspected of using FLY HACK [x"), out);
        assertTrue(out.contains("[Ops can click: /alphaac spectate Flo]"), out);
        // The first alert at VL 10 or more plays the staff member's alert sound, once.
        assertTrue(out.matches("(?s).*is probably using \\w+ HACK \\[x\\d+]\n\\[Ops can click: [^\n]+\n\\[Ops] [^\n]+\n"
                + "\\[Ops hears BLOCK_NOTE_BLOCK_PLING].*"), out);
        // Splitting on "[Ops hears" gives pieces minus one equal to the number of sounds, which
        // must be exactly one.
        assertEquals(1, out.split("\\[Ops hears", -1).length - 1, out);
        // Rollback is off unless it is switched on in the menus, so flight alone must not teleport
        // Flo.
        assertFalse(out.contains("[Flo teleported"), "rollback is off");
        assertTrue(log().contains(" | [Warn] | Flo | Fly | VL="), log());
        assertFalse(log().contains("| Walt |"), log());
        assertTrue(profile("Flo").getWarnLogs().stream().anyMatch(entry -> entry.check.equals("Fly")));
    }

    @Test
    void punishesAtTheTriggerVlByBanOrCommand() throws IOException {
        // Slot 24 of the main panel opens Server & Optimization, and slot 31 there opens
        // Punishment. The clicks in between pick the ban settings that Bea is then punished under.
        run("join Mod op", "tick 30", "Mod /alphaac", "Mod click 24", "Mod click 15", "Mod click 16", "Mod click 22",
                "Mod click 31", "Mod click 13", "Mod close", "join Bea", "tick 30");
        String bea = player("Bea").getUniqueId().toString();
        String banned = MenusTest.fly("Bea", 65, 30);
        // A second pass through the same menus switches the punishment to a command for Cid.
        run("Mod /alphaac", "Mod click 24", "Mod click 31", "Mod click 15", "Mod close", "join Cid", "tick 30");
        String cid = player("Cid").getUniqueId().toString();
        String out = MenusTest.fly("Cid", 65, 30);
        // Back to alerts only for the other tests.
        run("Mod /alphaac", "Mod click 24", "Mod click 15", "Mod click 12", "Mod close");
        // The alert shows the count against the trigger, here x3/5.
        assertTrue(banned.matches("(?s).*\\[Mod] AlphaAC » Bea suspected of using \\w+ HACK \\[x3/5].*"), banned);
        // The ban goes through the server's tempban command: two hours for the first attempt.
        assertTrue(banned.matches("(?s).*\\[ban Bea until [^\n]+» §fSuspicious activity: §c\\w+]\n\\[Bea kicked: [^\n]+» §fSuspicious.*"), banned);
        // The ban persists, so Bea's next join is refused with the ban message.
        assertTrue(run("join Bea").contains("[Bea kicked: You are banned from this server.]"));
        assertTrue(out.contains("[Cid kicked: Kicked by an operator]"), out);

        // bans.yml keys each punishment by UUID under bans.<uuid> and stores its type and
        // duration.
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(new File(dataFolder, "bans.yml"));
        assertEquals("BAN", bans.getString("bans." + bea + ".type"));
        assertEquals("2h", bans.getString("bans." + bea + ".duration"));
        assertEquals("COMMAND", bans.getString("bans." + cid + ".type"));
        String banLog = Files.readString(new File(dataFolder, "bans_log.txt").toPath());
        assertTrue(banLog.contains(" | PUNISHED | Bea | Reason=") && banLog.contains(" | PUNISHED | Cid | Reason="), banLog);
    }

    @Test
    void rollbackUndoesTheFlaggedMoveAndFollowPullsBackToSafeGround() {
        // Clicks 20 in Server & Optimization toggle rollback. The same clicks after the assertions
        // toggle it back off.
        run("join Rol op", "join Rob", "tick 30", "Rol /alphaac", "Rol click 24", "Rol click 20", "Rol close");
        String out = MenusTest.fly("Rob", 65, 20);
        // A cancelled move leaves Rob where the move started, in the air.
        assertTrue(out.matches("(?s).*\\[Rob teleported to 0\\.5 (6[5-9]|[7-8]\\d) 0\\.5].*"), out);
        // After the rollback in mid-air, a further teleport brings Rob down to the ground at y 64.
        assertTrue(out.contains("[Rob teleported to 0.5 64 0.5]"), out);
        run("Rol /alphaac", "Rol click 24", "Rol click 20", "Rol close");
    }

    @Test
    void rollbackOfOrdinaryWalkingStopsWithTheFlags() {
        run("join Rin op", "join Wes", "tick 30", "Rin /alphaac", "Rin click 24", "Rin click 20", "Rin close");
        String[] walk = new String[40];
        // Forty ground moves of 0.2158 along x, facing the direction of travel with yaw -90.
        for (int i = 0; i < walk.length; i++) walk[i] = "Wes move " + (0.7 + i * 0.2158) + " 64 0.5 -90 0 ground";
        String walked = run(walk);
        String idle = run("tick 60");
        run("Rin /alphaac", "Rin click 24", "Rin click 20", "Rin close");
        // The rollback teleports must not feed back into further rollbacks until the stack
        // overflows.
        assertFalse(walked.contains("StackOverflowError"), walked);
        // Thirteen or fewer pieces means at most twelve teleports over the forty moves.
        assertTrue(walked.split("\\[Wes teleported", -1).length <= 13, walked);
        // Once the walking stops, sixty idle ticks must bring no more teleports.
        assertFalse(idle.contains("[Wes teleported"), idle);
    }

    @Test
    void consensusAndExemptionsDecideWhichFlagsCount() throws IOException {
        // Crea is in creative, Byp gets the bypass permission and Adv is in adventure, to check
        // which flags still count.
        run("join Crea", "join Byp", "join Adv", "join Vote", "Crea gamemode CREATIVE", "Adv gamemode ADVENTURE");
        player("Byp").setPermission("alphaac.bypass", true);
        for (int i = 0; i < 3; i++) {
            // Going by the assertions below, creative and bypass ignore all three Fly flags,
            // adventure counts them as two, and FastBreak never counts for Adv.
            for (String name : new String[]{"Crea", "Byp", "Adv"}) plugin().flag(player(name), "Fly", "test", null);
            plugin().flag(player("Adv"), "FastBreak", "test", null);
        }
        // A lone weak Speed flag counts but is neither logged nor alerted; Step's flag backs it within the window.
        plugin().flag(player("Vote"), "Speed", "test", null);
        plugin().flag(player("Vote"), "Speed", "test", null);
        // Two ticks keep the Step flags inside the window in which they back the earlier Speed
        // flags.
        run("tick 2");
        plugin().flag(player("Vote"), "Step", "test", null);
        plugin().flag(player("Vote"), "Step", "test", null);
        // Five ticks let the flags be logged before the log is read.
        run("tick 5");
        assertTrue(profile("Crea").getViolations().isEmpty());
        assertTrue(profile("Byp").getViolations().isEmpty());
        assertEquals(Map.of("Fly", 2), profile("Adv").getViolations());
        // Two flags of each check count as one violation each.
        assertEquals(Map.of("Speed", 1, "Step", 1), profile("Vote").getViolations());
        assertTrue(log().contains(" | Vote | Step | VL=1 | test"), log());
        // Speed is counted but not logged, because only Step's flag reaches the log.
        assertFalse(log().contains("| Vote | Speed |"), log());
    }
}
