package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import unnamed.PlayerData;

/** Jobs 17-22: plugin hider, command log, anti-lag, upkeep tasks, collectors, self check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest extends StandInTest {

    @Test
    @Order(1)
    void pluginHiderAnswersUnknownAndAlertsOnlyOnHiddenLabels() {
        // Carl's tab and command lines use labels that only start like hidden ones. Bob probes
        // with /plugins, a namespaced /bukkit:version, /? and tab completion of /pl, and the op
        // Admin asks for /plugins too.
        String out = run("join Admin op", "join Bob", "join Carl", "tick 25",
                "Carl tab /plot", "Carl tab /helpop", "Carl /plot",
                "Bob /plugins", "Bob /bukkit:version", "Bob /?", "Bob tab /pl", "Carl tab /pl", "Admin /plugins");
        // line gives what follows the prefix up to the line end, e.g. "a, b]"; splitting on ", "
        // or "]" turns that into the labels a and b.
        List<String> sent = Arrays.asList(line(out, "[Bob commands: ").split(", |]"));
        assertFalse(sent.contains("plugins") || sent.contains("pl") || sent.contains("version") || sent.contains("bukkit:plugins"), out);
        assertTrue(line(out, "[Admin commands: ").contains("plugins"), out);
        // Each of Bob's three probing commands is answered as if it did not exist, and his tab
        // completion of /pl gets an empty list.
        assertEquals(3, count(out, "[Bob] §cUnknown command."), out);
        assertTrue(out.contains("[Bob tab \"/pl\": ]"), out);
        // One alert per prober in 10 s; /plot and /helpop only start like hidden labels.
        assertEquals(2, count(out, "tried to probe server plugins"), out);
        assertTrue(out.contains("§fBob §7tried to probe server plugins §8(§e/plugins§8)"), out);
        assertTrue(out.contains("§fCarl §7tried to probe server plugins §8(§e/pl§8)"), out);
        // The op still receives the real plugin list.
        assertTrue(out.contains("[Admin] Plugins (1)"), out);
    }

    @Test
    @Order(2)
    void commandLogKeepsEveryCommandNewestFirstWithPages() throws Exception {
        String[] commands = new String[45];
        // Builds 45 commands, /cmd1 to /cmd45, more than one page of the log holds.
        for (int i = 0; i < 45; i++) commands[i] = "Bob /cmd" + (i + 1);
        run(commands);
        String out = run("Admin /alphaac", "Admin click 22", "Admin click 23", "Admin click 50", "tick 2");
        // Newest first: slot 0 holds the op's own /alphaac and slot 1 holds Bob's last command.
        assertTrue(grep(out, "  0 PAPER").contains("§fAdmin§8: §e/alphaac |"), out);
        assertTrue(grep(out, "  1 PAPER").contains("§fBob§8: §e/cmd45 |"), out);
        String page2 = out.substring(out.indexOf("Command Logs §8| §7Pg 2"));
        // The oldest command, /cmd1, has moved to page 2.
        assertTrue(page2.contains("§fBob§8: §e/cmd1 |"), page2);
        String log = Files.readString(new File(dataFolder, "commands.txt").toPath());
        // /plugins from the first test was answered as unknown but was still written to the file.
        assertTrue(log.contains("Bob: /cmd45\n") && log.contains("Bob: /plugins\n"), log);
        // The password argument of /login reaches the file only as ***.
        run("Bob /login secret1", "tick 2");
        log = Files.readString(new File(dataFolder, "commands.txt").toPath());
        assertTrue(log.contains("Bob: /login ***\n") && !log.contains("secret1"), log);
    }

    @Test
    @Order(3)
    void antiLagMenuSwitchesTheLimitsEntityLimiterEnforces() {
        // Dynamic Limiter off first, so the explosion limit the menu shows stays put.
        String menu = run("Admin /alphaac", "Admin click 24", "Admin click 11", "Admin click 11");
        assertTrue(menu.contains("Items/Chunk: §e30"), menu);
        // The menu is printed after each click, so only its last print, from the final Anti-Lag
        // Manager title on, shows the limit in force.
        Matcher m = Pattern.compile("Max/Chunk/s: §e(\\d+)").matcher(menu.substring(menu.lastIndexOf("Anti-Lag Manager\"")));
        assertTrue(m.find(), menu);
        int explodeLimit = Integer.parseInt(m.group(1));

        // Each hopper is given 31 items and each redstone line gets the same setup; between the
        // two pairs the op clicks twice in the menu.
        String out = run("hopper 5 64 5 31", "redstone 1 64 1 15 121", "Admin click 31", "Admin click 20",
                "hopper 40 64 40 31", "redstone 2 64 2 15 121");
        // With the limits on, the first hopper moves 30 items and one move is cancelled, and the
        // first redstone ends at current 0. After the clicks, the second pair runs unhindered,
        // with 31 moved and current 15.
        assertTrue(out.contains("[hopper 5 64 5: 30 moved, 1 cancelled]"), out);
        assertTrue(out.contains("[redstone 1 64 1 current 0]"), out);
        assertTrue(out.contains("[hopper 40 64 40: 31 moved, 0 cancelled]"), out);
        assertTrue(out.contains("[redstone 2 64 2 current 15]"), out);

        // Spawns one TNT more than the limit, all at the same spot, so they share a chunk.
        String spawned = run(Collections.nCopies(explodeLimit + 1, "spawn TNT 100 64 100").toArray(new String[0]));
        StringBuilder ids = new StringBuilder("explode");
        Matcher id = Pattern.compile("spawned TNT (\\d+)").matcher(spawned);
        while (id.find()) ids.append(' ').append(id.group(1));
        // All spawned ids are exploded in one line. Exactly the limit of them go off and one is
        // cancelled; after the item is spawned and the op clicks, one entity is reported removed.
        String boom = run(ids.toString(), "spawn ITEM 200 64 200", "Admin click 13");
        assertEquals(explodeLimit, count(boom, " exploded]"), boom);
        assertEquals(1, count(boom, "cancelled]"), boom);
        assertTrue(boom.contains("Removed §e1 §7lag-causing entities."), boom);
    }

    @Test
    @Order(4)
    void upkeepResetsDecaysClearsHistoryAndOldLogs() throws Exception {
        PlayerData bob = profile("Bob");
        // Bob gets a score of 1.0, one Speed violation and a history deadline 1 ms after the
        // epoch, long past; the plug-in's punishmentResetTime is set to 1 as well.
        bob.addViolation("Fly", 1.0);
        bob.incrementViolation("Speed");
        bob.setHistoryResetTime(1L);
        set("punishmentResetTime", 1);
        File old = new File(dataFolder, "old.log");
        File recent = new File(dataFolder, "recent.txt");
        Files.writeString(old.toPath(), "x");
        Files.writeString(recent.toPath(), "x");
        // Only old.log is backdated, by eight days; recent.txt keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        // Timers with periods 1200 and 24000 become due, and the 30 ticks below let them run.
        due(1200);
        due(24000);
        String out = run("tick 30");
        // Afterwards the score has decayed, the violation map is empty, both reset messages were
        // sent, the history is gone, and only the old file was deleted.
        assertTrue(bob.getViolation("Fly") < 1.0);
        assertTrue(bob.getViolations().isEmpty());
        assertTrue(out.contains("[Admin] " + plugin().getGradientPrefix() + " §8» §aAll violations have been reset."), out);
        assertTrue(out.contains("[Bob] " + plugin().getGradientPrefix() + " §8» §7Your check history has been reset (30 days)."), out);
        assertTrue(bob.getHistoryCounts().isEmpty());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    @Order(9)
    void selfCheckReportsMissingComponentAndFiveErrorsTurnAlertsOff() throws Exception {
        // With the field nulled the self check throws; the old value is kept for the restore
        // below.
        Object handler = set("cleanupHandler", null);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Five passes of the 1200-period timer, each followed by 5 ticks, give five errors.
            due(1200);
            out.append(run("tick 5"));
        }
        assertTrue(out.toString().contains("CRITICAL ERROR in SelfCheck: IllegalStateException - Packet handler missing"), out.toString());
        // The critical alert reaches the op once and never Bob. After the fifth error alerts are
        // off, and Bob's /plugins is answered with the plugin list.
        assertEquals(1, count(out.toString(), "[Admin] " + plugin().getGradientPrefix() + " §8» §c§lCRITICAL ERROR DETECTED!"), out.toString());
        assertFalse(out.toString().contains("[Bob] " + plugin().getGradientPrefix() + " §8» §c§lCRITICAL"), out.toString());
        assertFalse(plugin().alertsEnabled);
        assertTrue(run("Bob /plugins").contains("[Bob] Plugins (1)"));
        // Back as it was for the next test.
        set("cleanupHandler", handler);
        plugin().alertsEnabled = true;
    }

    @Test
    @Order(10)
    void collectorsFeedProfilesAndWriteTheirFiles() throws Exception {
        File baseline = new File(dataFolder, "behavioral_baseline.yml");
        assertTrue(baseline.exists());
        String spawned = run("spawn ZOMBIE 0.5 64 6.5");
        // Pulls the zombie's id from the spawn output; (?s) lets .* run across line breaks.
        String zombie = spawned.replaceAll("(?s).*\\[spawned ZOMBIE (\\d+)].*", "$1");
        String[] attacks = new String[32];
        // Sixteen attacks, each followed by 3 ticks, fill the array's 32 slots.
        for (int i = 0; i < 32; i += 2) {
            attacks[i] = "Bob attack " + zombie;
            attacks[i + 1] = "tick 3";
        }
        String out = run(attacks);
        assertTrue(out.contains("suspected of using REACH HACK"), out);
        String bob = player("Bob").getUniqueId().toString();
        // Two minutes' merges take the window once; the quit merges only what came after.
        int window = plugin().getBehavioralBaseline().getSampler(player("Bob").getUniqueId()).getSampleCount();
        due(1200);
        run("tick 5");
        due(1200);
        run("tick 5");
        // After both passes the file holds exactly window samples, so the second pass added
        // nothing.
        assertEquals(window, YamlConfiguration.loadConfiguration(baseline).getInt(bob + ".samples"));
        run(attacks);
        run(attacks);
        run("quit Bob", "tick 5");
        // Two more rounds of attacks give at least ten new samples, which the quit merges into the
        // file.
        assertTrue(YamlConfiguration.loadConfiguration(baseline).getInt(bob + ".samples") >= window + 10, "baseline merged on quit");
        // Exactly one replay file named Bob_ with the .arc ending exists.
        assertEquals(1, new File(dataFolder, "replays").list((dir, name) -> name.startsWith("Bob_") && name.endsWith(".arc")).length);
        // Stopping the server writes trust.yml, where Bob's value is 1.0.
        server.stop();
        assertTrue(Files.readString(new File(dataFolder, "trust.yml").toPath()).contains(bob + ": 1.0"));
    }

    // Makes the plug-in's timers with this period due on the next tick, as the scheduler runs them when their time comes.
    @SuppressWarnings("unchecked")
    static void due(long period) throws ReflectiveOperationException {
        Object scheduler = Bukkit.getScheduler();
        // Reads the scheduler's private task list, and each task's period and nextRun fields, by
        // reflection.
        Field tasks = scheduler.getClass().getDeclaredField("tasks");
        Field every = BukkitTask.class.getDeclaredField("period");
        Field next = BukkitTask.class.getDeclaredField("nextRun");
        tasks.setAccessible(true);
        every.setAccessible(true);
        next.setAccessible(true);
        // The scheduler's own monitor is held while its list is walked and changed, so no other
        // code that locks the scheduler runs in between.
        synchronized (scheduler) {
            for (BukkitTask t : (List<BukkitTask>) tasks.get(scheduler)) {
                // A nextRun of 0 lies before any tick, so the next tick runs the task; timers with
                // other periods are untouched.
                if (every.getLong(t) == period) next.setLong(t, 0L);
            }
        }
    }

    static Object set(String field, Object value) throws ReflectiveOperationException {
        // Looks the field up on Main by name and returns the previous value, which callers such as
        // the self-check test put back.
        Field f = Main.class.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(plugin());
        f.set(plugin(), value);
        return old;
    }

    static String line(String out, String start) {
        // Takes the text from just after start to the line end; the newline is searched from where
        // start begins.
        return out.substring(out.indexOf(start) + start.length(), out.indexOf('\n', out.indexOf(start)));
    }

    static String grep(String out, String start) {
        // Covers the same span as line, but with start included.
        return out.substring(out.indexOf(start), out.indexOf('\n', out.indexOf(start)));
    }

    static int count(String out, String text) {
        // Pattern.quote makes brackets and parentheses literal, and limit -1 keeps trailing empty
        // pieces: "a x b x" split on " x" gives 3 pieces, so 2 matches.
        return out.split(Pattern.quote(text), -1).length - 1;
    }
}
