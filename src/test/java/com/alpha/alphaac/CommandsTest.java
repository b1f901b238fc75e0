/*
 * Exercises the /alphaac command and its subcommands, /invsee, /ecsee, /falsepositive and the
 * spectate commands with scripted players. Each test joins an op as staff and plain players as
 * targets, then checks the chat lines, opened menus, tab completions, profile state and report
 * files that come back. Refusals are counted by splitting the output on the "No permission." line,
 * which proves exactly which subcommands a player reached.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandsTest extends StandInTest {

    @Test
    void alphaacSubcommandsAndTabCompletion() {
        // The "op" flag lets Ada pass the staff checks, and Ben gets one Fly violation so that
        // info has something to print and reset has something to clear.
        run("join Ada op", "join Ben");
        profile("Ben").incrementViolation("Fly");
        // All the lines go into one call, so out holds their replies in order. "whatever" is not a
        // subcommand and gets the help listing.
        String out = run("Ada /alphaac gui", "Ada /alphaac reports", "Ada /alphaac alerts", "Ada /alphaac reload",
                "Ada /alphaac info Ben", "Ada /alphaac reset Ben", "Ada /alphaac whatever",
                "Ada tab /alphaac re", "Ada tab /alphaac info B");
        assertTrue(out.contains("[Ada opens \"§b§lAlphaAC §8- §fMain Panel\"]"), out);
        assertTrue(out.contains("[Ada opens \"§b§lAlphaAC §8- §fWarn Logs\"]"), out);
        assertTrue(out.contains("[Ada opens \"§b§lAlphaAC §8- §fAlert Sound\"]"), out);
        assertTrue(out.contains("Configuration reloaded."), out);
        assertTrue(out.contains("[Ada] §b§lAlphaAC Info §7- §fBen §8(§bVanilla§8)"), out);
        // The VL line prints the violation map, so the single increment shows as {Fly=1}.
        assertTrue(out.contains("[Ada] §7VL: §e{Fly=1}"), out);
        assertTrue(out.contains("Reset flags for Ben"), out);
        // The profile itself is checked, so reset must empty the violation map and not only
        // announce it.
        assertTrue(profile("Ben").getViolations().isEmpty());
        // This is one of the help lines that the unknown subcommand prints.
        assertTrue(out.contains("[Ada] §e/alphaac reports §7- Manage player reports"), out);
        // Completing "re" lists every subcommand starting with it, alphabetically: reload, reset,
        // reports.
        assertTrue(out.contains("[Ada tab \"/alphaac re\": reload, reset, reports]"), out);
        assertTrue(out.contains("[Ada tab \"/alphaac info B\": Ben]"), out);
    }

    @Test
    void narrowPermissionsReachOnlyTheirOwnSubcommands() {
        run("join Ivo", "join Jan op");
        // Ivo is no op and holds only the banhammer permission.
        player("Ivo").setPermission("alphaac.banhammer", true);
        profile("Jan").incrementViolation("Fly");
        String out = run("Ivo /alphaac:alphaac reload", "Ivo /alphaac:alphaac reset Jan", "Ivo /alphaac:alphaac info Jan",
                "Ivo /alphaac:alphaac spectate Jan", "Ivo /alphaac:alphaac banhammer");
        // With limit -1, split keeps trailing empty pieces, so pieces minus one is the number of
        // refusals: one each for reload, reset, info and spectate, while banhammer goes through.
        assertEquals(4, out.split("\\[Ivo\\] §cNo permission\\.", -1).length - 1, out);
        assertFalse(out.contains("Configuration reloaded.") || out.contains("AlphaAC Info") || out.contains("[Ivo game mode"), out);
        // The refused reset must leave Jan's Fly violation in place.
        assertFalse(profile("Jan").getViolations().isEmpty());
        assertTrue(out.contains("You received a generic Ban Hammer!"), out);
    }

    @Test
    void invseeAndEcseeShowTheTargetsItems() {
        run("join Cid op", "join Dot", "Dot give DIAMOND_SWORD");
        // The emerald is put straight into ender chest slot 3, so the /ecsee listing must show it
        // at that slot.
        player("Dot").getEnderChest().setItem(3, new ItemStack(Material.EMERALD));
        String out = run("Cid /invsee Dot", "Cid /ecsee Dot", "Cid tab /ecsee D");
        assertTrue(out.contains("[Cid opens \"§b§lAlphaAC §8- §fPlayer Inspect §8- §7Dot\"]"), out);
        // Menu contents are printed after the title line as indented "slot MATERIAL" lines, and
        // the given sword sits in slot 0.
        assertTrue(out.contains("\"]\n  0 DIAMOND_SWORD\n"), out);
        assertTrue(out.contains("[Cid opens \"§b§lAlphaAC §8- §fPlayer Inspect §8- §5EC: Dot\"]"), out);
        // The search starts at the ender chest title, so the emerald has to be in that menu and
        // not in the inventory one.
        assertTrue(out.substring(out.indexOf("EC: Dot")).contains("\n  3 EMERALD\n"), out);
        assertTrue(out.contains("[Cid tab \"/ecsee D\": Dot]"), out);
    }

    @Test
    void falsePositiveNotifiesStaffAndSavesReport() throws IOException {
        // The extra spaces around the arguments are dropped, so the report text becomes "fly
        // flagged me". The bare second call only gets the usage line.
        String out = run("join Eli op", "join Fay", "Fay /falsepositive  fly  flagged me", "Fay /falsepositive");
        // Staff receive the report line, but the reporter Fay does not.
        assertTrue(out.lines().anyMatch(l -> l.startsWith("[Eli]") && l.endsWith("[FP-REPORT] §eFay §7reported: §ffly flagged me")), out);
        assertFalse(out.lines().anyMatch(l -> l.startsWith("[Fay]") && l.contains("FP-REPORT")), out);
        assertTrue(out.contains("The staff has been notified"), out);
        assertTrue(out.contains("[Fay] §cUsage: /falsepositive <info>"), out);
        // Each report is saved as its own file ending in _Fay.txt. The usage-only call writes
        // none, so exactly one file is expected.
        File[] reports = new File(dataFolder, "false_reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith("_Fay.txt"));
        assertTrue(Files.readString(reports[0].toPath()).contains("Report: fly flagged me"));
    }

    @Test
    void nonStaffAreRefusedAndMissingArgumentsGetUsage() {
        // Hal is not an op. A bare /alphaac is answered as an unknown command, and the other four
        // commands are refused with "No permission.".
        String out = run("join Gus op", "join Hal", "Hal /alphaac", "Hal /invsee Gus", "Hal /ecsee Gus",
                "Hal /startspectating Gus", "Hal /stopspectating", "Hal tab /alphaac ");
        assertTrue(out.contains("[Hal] §cUnknown command. Type \"/help\" for help."), out);
        assertEquals(4, out.split("\\[Hal\\] §cNo permission\\.", -1).length - 1, out);
        // Tab completion gives a non-staff player an empty list.
        assertTrue(out.contains("[Hal tab \"/alphaac \": ]"), out);
        assertFalse(out.contains("[Hal opens"), out);

        // Gus is staff, so every line here reaches its command and fails only on a missing,
        // unknown or self-referring argument.
        out = run("Gus /invsee", "Gus /ecsee Nobody", "Gus /alphaac info", "Gus /alphaac reset Nobody",
                "Gus /startspectating", "Gus /alphaac spectate Gus", "Gus /alphaac spectate Nobody", "Gus /alphaac unspectate");
        assertTrue(out.contains("§cUsage: /invsee <player>"), out);
        assertTrue(out.contains("§cPlayer not found."), out);
        // /alphaac info with no player falls back to the help line for info.
        assertTrue(out.contains("[Gus] §e/alphaac info <player> §7- View player info"), out);
        assertTrue(out.contains("§cUsage: /startspectating <player>"), out);
        assertTrue(out.contains("§cYou cannot spectate yourself."), out);
        assertTrue(out.contains("§cPlayer not found online or in offline records."), out);
        assertTrue(out.contains("§cYou are not spectating anyone."), out);
        assertFalse(out.contains("[Gus opens"), out);
    }
}
