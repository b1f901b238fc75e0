/*
 * Tests the staff spectate and ban-hammer flow end to end: spectate mode, the menus the hotbar
 * tools open, a hammer ban whose reason is typed in chat, the duration controls, offline
 * inspection and bans, and what a reload does with bans.yml. The assertions read the text that run
 * returns, live inventories and visibility, the server's name ban list, and the bans.yml and
 * bans_log.txt files in dataFolder. Slot 0 holds the hammer. Slots 1, 2, 3, 4 and 8 hold the other
 * tools that the tests use.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BanHammerTest extends StandInTest {

    @Test
    void spectateModeVanishesGivesToolsAndReturnsStaff() {
        // Ivy carries bread and stands far from Jon, so leaving spectate can be checked to restore
        // both her inventory and her starting position.
        run("join Ivy op", "join Jon", "Ivy give BREAD 3", "Ivy tp 100 70 100", "Jon tp 10 64 10");
        String out = run("Ivy /startspectating Jon", "tick 21");
        // The output must show the switch to creative directly before the teleport to Jon's
        // position.
        assertTrue(out.contains("[Ivy game mode CREATIVE]\n[Ivy teleported to 10 64 10]"), out);
        assertTrue(out.contains("[Ivy] §d§lVANISH §a§lENABLED"), out);
        Player ivy = player("Ivy");
        // While Ivy spectates, Jon must not see her. Her slot 0 gets the mace and slot 8 the
        // barrier.
        assertFalse(player("Jon").canSee(ivy));
        assertEquals(Material.MACE, ivy.getInventory().getItem(0).getType());
        assertEquals(Material.BARRIER, ivy.getInventory().getItem(8).getType());

        // Jon moves first, so the slot 1 tool's teleport proves it follows his current position.
        // Slot 4 opens the inspect menu, slot 2 the hammer settings, and slot 8 ends spectating.
        out = run("Jon tp 20 64 20", "Ivy hold 1", "Ivy interact", "Ivy hold 4", "Ivy interact", "Ivy close",
                "Ivy hold 2", "Ivy interact", "Ivy close", "Ivy hold 8", "Ivy interact");
        assertTrue(out.contains("[Ivy teleported to 20 64 20]"), out);
        assertTrue(out.contains("[Ivy opens \"§b§lAlphaAC §8- §fPlayer Inspect §8- §7Jon\"]"), out);
        assertTrue(out.contains("[Ivy opens \"§c§lBAN HAMMER SETTINGS\"]"), out);
        // Leaving restores survival mode and the saved position, makes Ivy visible to Jon again,
        // and puts the three bread back in slot 0.
        assertTrue(out.contains("[Ivy game mode SURVIVAL]\n[Ivy teleported to 100 70 100]"), out);
        assertTrue(player("Jon").canSee(ivy));
        assertEquals(3, ivy.getInventory().getItem(0).getAmount());
        assertEquals(Material.BREAD, ivy.getInventory().getItem(0).getType());

        // The misspelled startspecttating must still start spectating, and /stopspectate ends it.
        out = run("Ivy /startspecttating Jon", "Ivy /stopspectate");
        assertTrue(out.contains("Now spectating §eJon") && out.contains("Stopped spectating"), out);
    }

    @Test
    void genericHammerMovesTheItemInSlotZeroAside() {
        // /banhammer puts the mace in slot 0 and moves the sword that was there to slot 1.
        run("join Uma op", "Uma give DIAMOND_SWORD", "Uma /banhammer");
        assertEquals(Material.MACE, player("Uma").getInventory().getItem(0).getType());
        assertEquals(Material.DIAMOND_SWORD, player("Uma").getInventory().getItem(1).getType());
    }

    @Test
    void hammerHitBansWithTheReasonTypedInChat() throws IOException {
        run("join Kai op", "join Lou");
        String lou = player("Lou").getUniqueId().toString();
        // After the slot 3 tool is used, Lou's output must include the frozen message. Clicking
        // slot 10 in the settings and then saying "fly hacks" sets the reason used when the slot 0
        // hammer hits Lou.
        String out = run("Kai /alphaac spectate Lou", "Kai hold 3", "Kai interact", "Lou move 5 64 5", "Lou /spawn",
                "Kai hold 2", "Kai interact", "Kai click 10", "Kai say fly hacks", "tick 2", "Kai close",
                "Kai hold 0", "Kai attack Lou", "tick 2");
        assertTrue(out.contains("[Lou teleported to 0.5 64 0.5]"), out);
        assertTrue(out.contains("§cYou are frozen by staff!"), out);
        assertTrue(out.contains("[ban Lou until ") && out.contains(": §cfly hacks]\n[Lou kicked:"), out);
        // With no duration change, the ban lasts 7d 0h, which is stored as 168h (7 × 24).
        assertTrue(out.contains("§8» §7Duration: §c§l7d 0h"), out);
        assertTrue(out.contains("[Kai game mode SURVIVAL]"), out);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Lou"));

        YamlConfiguration bans = YamlConfiguration.loadConfiguration(new File(dataFolder, "bans.yml"));
        assertEquals("Lou", bans.getString("bans." + lou + ".name"));
        assertEquals("Kai", bans.getString("bans." + lou + ".banned_by"));
        assertEquals("168h", bans.getString("bans." + lou + ".duration"));
        assertEquals("BAN", bans.getString("bans." + lou + ".type"));
        assertTrue(Files.readString(new File(dataFolder, "bans_log.txt").toPath())
                .contains(" | BANNED | Lou | Reason=fly hacks | Duration=168h"));
    }

    @Test
    void banDurationStepsInHoursNeverBelowOneAndLabelsShowDays() {
        run("join Max op", "join Ned", "Max /alphaac spectate Ned", "Max hold 2", "Max interact");
        String ned = player("Ned").getUniqueId().toString();
        String[] clicks = new String[9];
        // Seven right clicks and one shift-right on slot 12, then a left click. The label must
        // show 0d 1h and later 1d 1h (25h).
        for (int i = 0; i < 7; i++) clicks[i] = "Max click 12 right";
        clicks[7] = "Max click 12 shift_right";
        clicks[8] = "Max click 12 left";
        String out = run(clicks);
        assertTrue(out.contains("CLOCK \"§fDuration: §e0d 1h\""), out);
        assertTrue(out.lastIndexOf("Duration: §e1d 1h") > out.lastIndexOf("Duration: §e0d 1h"), out);
        ItemStack hammer = player("Max").getInventory().getItem(0);
        // The hammer's lore spells out the same duration in words.
        assertTrue(hammer.getItemMeta().getLore().contains("§7Duration: §e1 days, 1 hours"), hammer.getItemMeta().getLore().toString());

        // One shift-left after 1d 1h gives 1d 2h, which is stored as 26h, one hour more.
        out = run("Max click 12 shift_left", "Max close", "Max hold 0", "Max attack Ned");
        assertTrue(out.contains("§8» §7Duration: §c§l1d 2h"), out);
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(new File(dataFolder, "bans.yml"));
        assertEquals("26h", bans.getString("bans." + ned + ".duration"));
    }

    @Test
    void offlineInspectOpensTheEnderChestAndBansByName() {
        run("join Oz op", "join Pia");
        // The ender chest is filled while Pia is online, so the offline view has an item to list
        // after she quits.
        player("Pia").getEnderChest().setItem(0, new ItemStack(Material.EMERALD));
        // Slot 46 of the offline inspect menu opens the ender chest view, whose listing must begin
        // with the emerald in slot 0.
        String out = run("quit Pia", "Oz /alphaac spectate Pia", "Oz click 46");
        assertTrue(out.contains("[Oz opens \"§b§lAlphaAC §8- §fOffline Inspect §8- §7Pia\"]"), out);
        assertTrue(out.contains("[Oz opens \"§b§lAlphaAC §8- §fOffline EC §8- §7Pia\"]\n  0 EMERALD"), out);

        // Slot 53 bans offline. This path reports 14 days, not the 168h hammer default.
        out = run("Oz close", "Oz /alphaac spectate Pia", "Oz click 53", "tick 2");
        assertTrue(out.contains("§4§lPia has been offline banned for 14 days."), out);
        assertTrue(out.contains("[INFO] Offline-Banned Pia for 14 days."), out);
    }

    @Test
    void startPardonsStaffAndRestoresOnlyBanEntries() throws IOException {
        // Each player gets a bans.yml entry of a different type. Quin joined as op, and the reload
        // treats Quin as staff.
        run("join Quin op", "join Rex", "join Sam", "join Tia");
        String[] names = {"Quin", "Rex", "Sam", "Tia"};
        String[] types = {"BAN", "KICK", "COMMAND", "BAN"};
        File file = new File(dataFolder, "bans.yml");
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < names.length; i++) {
            String path = "bans." + player(names[i]).getUniqueId();
            bans.set(path + ".name", names[i]);
            bans.set(path + ".time", System.currentTimeMillis());
            bans.set(path + ".type", types[i]);
        }
        String quin = "bans." + player("Quin").getUniqueId();
        bans.save(file);
        run("quit Quin", "quit Rex", "quit Sam", "quit Tia");
        // Quin is also put on the name ban list directly, so the reload has to lift an existing
        // ban for staff.
        Bukkit.getBanList(BanList.Type.NAME).addBan("Quin", "old", null, "test");

        // After the reload only Tia, a non-staff BAN entry, is banned. Rex's KICK and Sam's
        // COMMAND entries are not restored, and Quin's entry is removed from the file.
        String out = run("reload");
        assertTrue(out.contains("Automatically unbanned staff member: Quin"), out);
        BanList list = Bukkit.getBanList(BanList.Type.NAME);
        assertFalse(list.isBanned("Quin"));
        assertFalse(list.isBanned("Rex"));
        assertFalse(list.isBanned("Sam"));
        assertTrue(list.isBanned("Tia"));
        assertNull(YamlConfiguration.loadConfiguration(file).get(quin));
    }
}
