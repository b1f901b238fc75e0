package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 13: the inventory and item checks, fed by a player's clicks, eats and slot switches; alerts go to the op Steve. */
class InventoryChecksTest extends StandInTest {

    @BeforeAll
    static void staffOnline() {
        run("join Steve op");
    }

    // The lines repeated n times (one line a tick, 50 ms apart), then 5 ticks for the flags' alerts.
    static String[] times(int n, String... lines) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < n; i++) Collections.addAll(all, lines);
        all.add("tick 5");
        return all.toArray(new String[0]);
    }

    // Whether the op Steve got a staff alert naming the player and the check.
    static boolean alerted(String out, String player, String check) {
        return out.contains("[Steve] AlphaAC » " + player + " suspected of using " + check + " HACK")
                || out.contains("[Steve] AlphaAC » " + player + " is probably using " + check + " HACK");
    }

    @Test
    void chestStealerAndAutoArmorFlagClicksFasterThanAHand() {
        run("join Cara", "setblock 3 64 0 chest", "Cara interact 3 64 0");
        String calm = run(times(5, "Cara click 0", "tick 2"));
        // Fast: two clicks in each tick (a "+" line is carried out in the tick of the line before).
        String fast = run(times(10, "Cara click 1", "+Cara click 1"));
        assertFalse(alerted(calm, "Cara", "CHESTSTEALER"), calm);
        assertTrue(alerted(fast, "Cara", "CHESTSTEALER"), fast);

        // Each click swaps the armor piece on the cursor into the other slot, so the cursor always holds armor.
        run("join Arne", "Arne give iron_helmet", "Arne give iron_chestplate", "Arne give iron_leggings", "Arne click 36");
        calm = run(times(4, "Arne click 37", "tick 2", "Arne click 38", "tick 2"));
        fast = run(times(6, "Arne click 37", "+Arne click 38"));
        assertFalse(alerted(calm, "Arne", "AUTOARMOR"), calm);
        assertTrue(alerted(fast, "Arne", "AUTOARMOR"), fast);
    }

    @Test
    void aChestClosedRightAfterOpeningCountsAsClosed() {
        // Ines opens a chest and shuts it in the next tick, then hits a zombie in front of her as a hand does.
        run("join Ines", "Ines tp 40.5 64 40.5", "setblock 42 64 40 chest", "tick 100", "Ines interact 42 64 40", "Ines close");
        String out = run("spawn ZOMBIE 40.5 64 42.5");
        String zombie = out.substring(out.indexOf("[spawned ZOMBIE ") + 16, out.indexOf(']', out.indexOf("[spawned ZOMBIE ")));
        int[] gaps = {2, 5, 3, 6, 4, 2, 5, 3, 6, 2, 4, 6, 3, 5, 2, 4};
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < gaps.length; i++) {
            Collections.addAll(lines, "Ines look " + ((i % 5) * 1.7 - 3) + " " + (10 + (i * 7) % 15), "Ines swing",
                    "Ines attack " + zombie, "tick " + gaps[i]);
        }
        out = run(times(1, lines.toArray(new String[0])));
        assertFalse(alerted(out, "Ines", "INVENTORYCOMBAT"), out);
    }

    @Test
    void autoEatAndAutoSoupFlagConsumesFasterThanEating() {
        run("join Edda", "Edda give cooked_beef 30");
        String calm = run(times(4, "Edda eat", "tick 3"));
        String fast = run(times(8, "Edda eat"));
        assertFalse(alerted(calm, "Edda", "AUTOEAT"), calm);
        assertTrue(alerted(fast, "Edda", "AUTOEAT"), fast);

        run("join Sven", "Sven give mushroom_stew 30");
        calm = run(times(4, "Sven eat", "tick 4"));
        fast = run(times(8, "Sven eat"));
        assertFalse(alerted(calm, "Sven", "AUTOSOUP"), calm);
        assertTrue(alerted(fast, "Sven", "AUTOSOUP"), fast);
    }

    @Test
    void autoToolFlagsSlotSwitchesWithinOneTick() {
        run("join Tove");
        String calm = run(times(6, "Tove hold 1", "tick 2", "Tove hold 2", "tick 2"));
        // "+" carries a line out in the same tick as the one before: two switches a few ms apart.
        String fast = run(times(8, "Tove hold 1", "+Tove hold 2"));
        assertFalse(alerted(calm, "Tove", "AUTOTOOL"), calm);
        assertTrue(alerted(fast, "Tove", "AUTOTOOL"), fast);
    }
}
