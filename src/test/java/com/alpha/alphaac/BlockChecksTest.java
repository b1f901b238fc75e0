package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 12 (block checks) and the parts of job 13 InventoryChecksTest leaves out (fast eat, guimove), as cheaters and
 * ordinary players play them side by side; alerts go to the op Olga.
 */
class BlockChecksTest extends StandInTest {

    @BeforeAll
    static void staffOnline() {
        // The packet listener hooks in a second after enable; players play once it has.
        run("join Olga op", "tick 25");
    }

    // Whether Olga got a staff alert naming the player and the check (any check for ".*").
    static boolean alerted(String out, String player, String check) {
        return out.matches("(?s).*\\[Olga] AlphaAC » " + player + " (suspected of|is probably) using " + check + " HACK.*");
    }

    // Several players' scripts played at once: step i of every script in tick i ("" = that player does nothing; a
    // step may hold several lines), then 5 ticks for the flags' alerts.
    @SafeVarargs
    static String[] together(List<String>... scripts) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; scripts.length > 0; i++) {
            boolean first = true;
            boolean any = false;
            for (List<String> s : scripts) {
                if (i >= s.size()) continue;
                any = true;
                if (s.get(i).isEmpty()) continue;
                for (String line : s.get(i).split("\n")) {
                    lines.add((first ? "" : "+") + line);
                    first = false;
                }
            }
            if (!any) break;
            if (first) lines.add("tick");
        }
        lines.add("tick 5");
        return lines.toArray(new String[0]);
    }

    // Each line of the player's, followed by `idle` ticks of nothing.
    static List<String> paced(int idle, String... lines) {
        List<String> steps = new ArrayList<>();
        for (String l : lines) {
            steps.add(l);
            steps.addAll(Collections.nCopies(idle, ""));
        }
        return steps;
    }

    // "NAME break x y z" for each block.
    static String[] breaks(String player, String... blocks) {
        String[] lines = new String[blocks.length];
        for (int i = 0; i < blocks.length; i++) lines[i] = player + " break " + blocks[i];
        return lines;
    }

    // Diamond ore at each "x y z", set in the same tick as the line before.
    static String[] ores(List<String> lines, String... blocks) {
        for (String b : blocks) lines.add("+setblock " + b + " diamond_ore");
        return blocks;
    }

    @Test
    void xrayFollowsTheMenuSwitchAndCountsOnlyOresNoOneCouldSee() {
        // Diamonds hidden in stone around a pit at y=11, mined with a diamond pickaxe.
        List<String> setup = new ArrayList<>(List.of("join Xavi", "Xavi give diamond_pickaxe",
                "setblock 0 11 0 air", "+setblock 0 12 0 air", "Xavi tp 0.5 11 0.5"));
        String[] first = ores(setup, "-2 9 -2", "-2 9 0", "-2 9 2", "0 9 -2", "0 9 0", "0 9 2", "2 9 -2", "2 9 0",
                "2 9 2", "-2 14 0", "2 14 0", "0 14 2");
        String[] second = ores(setup, "-2 15 -2", "-2 16 0", "-2 15 2", "0 16 -2", "0 16 2", "2 15 -2", "2 16 0",
                "2 15 2", "-3 11 -2", "3 11 2", "-3 12 2", "3 12 -2");
        // Mona mines ores that lie under water (seen through it) next to her pit.
        setup.addAll(List.of("join Mona", "Mona give diamond_pickaxe", "setblock 13 42 11 air", "+setblock 13 43 11 air",
                "Mona tp 13.5 42 11.5"));
        String[] wet = ores(setup, "11 40 11", "13 40 13", "15 40 11");
        for (String b : wet) setup.add("+setblock " + b.replace(" 40 ", " 41 ") + " water");
        run(setup.toArray(new String[0]));

        // X-Ray is off by default (its switch is in the movement menu): neither xray check runs.
        String out = run(together(paced(2, breaks("Xavi", first))));
        assertFalse(out.contains("Xray"), out);

        // Switched on from the menu; Mona mines at a pickaxe's pace, ores and stone, none of it hidden.
        run("Olga /alphaac", "Olga click 20", "Olga click 13", "Olga click 34", "Olga close");
        out = run(together(paced(2, breaks("Xavi", second)),
                paced(12, breaks("Mona", "11 40 11", "13 40 13", "12 43 11", "15 40 11"))));
        assertTrue(alerted(out, "Xavi", "XRAY"), out);
        assertEquals(0, profile("Mona").getOreCount());
        assertFalse(alerted(out, "Mona", ".*"), out);
    }

    @Test
    void breakingFasterThanAToolOrAllAroundAtOnceIsFlagged() {
        // FastBreak: stone by hand, a block every 150 ms. Nuker: blocks on every side of a pit, three in each tick.
        run("join Fynn", "join Nils", "setblock 30 30 0 air", "+setblock 30 31 0 air", "Nils tp 30.5 30 0.5");
        List<String> fynn = new ArrayList<>();
        for (int x = 3; x < 8; x++) {
            for (int y = 59; y < 64; y++) fynn.add("Fynn break " + x + " " + y + " 3");
        }
        int[][] offsets = {{3, 31, 0}, {-3, 31, 0}, {0, 31, 3}, {0, 31, -3}, {0, 34, 0}, {0, 27, 0}, {2, 33, 2},
                {-2, 33, -2}, {2, 28, -2}, {-2, 28, 2}, {2, 30, 2}, {-2, 30, -2}, {2, 32, -2}, {-2, 32, 2}, {3, 29, 0},
                {-3, 29, 0}, {0, 29, 3}, {0, 29, -3}, {1, 34, 1}, {-1, 27, -1}, {3, 33, 1}, {-3, 33, -1}, {1, 28, 3},
                {-1, 28, -3}, {3, 30, -1}, {-3, 30, 1}, {1, 30, -3}, {-1, 30, 3}, {2, 34, 0}, {-2, 27, 0}, {0, 33, -3},
                {0, 28, 3}, {3, 32, 2}};
        List<String> nils = new ArrayList<>();
        for (int i = 0; i < offsets.length; i++) {
            String line = "Nils break " + (30 + offsets[i][0]) + " " + offsets[i][1] + " " + offsets[i][2];
            if (i % 3 == 0) nils.add(line);
            else nils.set(nils.size() - 1, nils.get(nils.size() - 1) + "\n" + line);
        }
        String out = run(together(paced(2, fynn.toArray(new String[0])), nils));
        assertTrue(alerted(out, "Fynn", "FASTBREAK"), out);
        assertTrue(alerted(out, "Nils", "NUKER"), out);
    }

    @Test
    void placingOrClickingTooFastBlindOutOfReachIntoOneselfOrOnWaterIsFlagged() {
        List<String> setup = new ArrayList<>();
        String[] names = {"Pia", "Sam", "Tom", "Lia", "Rex", "Bea", "Sue", "Ria"};
        for (int i = 0; i < names.length; i++) {
            setup.addAll(List.of("join " + names[i], names[i] + " give stone 64", names[i] + " tp " + (20 * i + 0.5) + " 64 0.5"));
        }
        run(setup.toArray(new String[0]));
        // Pia: twelve blocks in one tick.
        List<String> pia = new ArrayList<>(List.of(""));
        for (int i = 0; i < 12; i++) {
            pia.set(0, pia.get(0) + (i == 0 ? "" : "\n") + "Pia place " + (i % 4 - 2) + " 64 " + (2 + i / 4) + " stone");
        }
        // Scaffold: Sam walks east looking ahead and puts a block behind his back every other tick; Sue, looking
        // down, puts one behind her heels in every tick.
        List<String> sam = new ArrayList<>();
        List<String> sue = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            double x = 20.5 + 0.25 * i;
            if (i < 10) sam.addAll(List.of("Sam move " + x + " 64 0.5 -90 0 ground", "Sam place " + ((int) x - 1) + " 64 0 stone"));
            sue.add("Sue move " + (x + 100) + " 64 0.5 -90 80 ground\nSue place " + ((int) x + 99) + " 64 0 stone");
        }
        // Tom jumps, rises past the block's top faster than a jump does and, still rising, puts the block under his feet (tower).
        List<String> tom = new ArrayList<>();
        // Bea pillars as a hand does: jumps, places under her feet at the top of the jump, lands on it.
        List<String> bea = new ArrayList<>();
        for (int y = 64; y < 76; y++) {
            tom.addAll(List.of("Tom move 40.5 " + (y + 0.42) + " 0.5 0 90 air", "Tom move 40.5 " + (y + 1.02) + " 0.5 0 90 air",
                    "Tom place 40 " + y + " 0 stone", "Tom move 40.5 " + (y + 1) + " 0.5 0 90 ground"));
            for (double h : new double[]{0.42, 0.7532, 1.0013, 1.1661, 1.2491, 1.2521, -1, 1.1737, 1.0185, 1, -2}) {
                if (y < 68) bea.add(h == -1 ? "Bea place 100 " + y + " 0 stone" : h == -2 ? "" : "Bea move 100.5 " + (y + h)
                        + " 0.5 0 90 " + (h == 1 ? "ground" : "air"));
            }
        }
        // Lia puts blocks on single water blocks, nothing solid beside them.
        List<String> lia = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String at = (58 - 2 * (i % 3)) + " 64 " + (2 + 2 * (i / 3));
            lia.addAll(paced(2, "setblock " + at + " water", "Lia place " + at.replace(" 64 ", " 65 ") + " stone"));
        }
        // Rex places blocks 6 to 7 blocks ahead, out of reach and not on his line of sight.
        List<String> rex = new ArrayList<>(List.of("Rex look -90 0"));
        for (int i = 0; i < 14; i++) rex.addAll(paced(2, "Rex place " + (86 + i % 2) + " 64 " + (i / 2 - 2) + " stone"));

        // Ria right-clicks twice in every tick.
        List<String> ria = new ArrayList<>(Collections.nCopies(12, "Ria interact\nRia interact"));

        String out = run(together(pia, sam, sue, tom, lia, rex, bea, ria));
        assertTrue(alerted(out, "Pia", "FASTPLACE"), out);
        assertTrue(alerted(out, "Sam", "SCAFFOLD") && alerted(out, "Sue", "SCAFFOLD"), out);
        assertTrue(alerted(out, "Tom", "TOWERBUILD"), out);
        assertTrue(alerted(out, "Lia", "LIQUIDAIRPLACE"), out);
        assertTrue(alerted(out, "Rex", "BLOCKREACH") && alerted(out, "Rex", "IMPOSSIBLEPLACE"), out);
        assertTrue(alerted(out, "Ria", "RATELIMIT"), out);
        assertFalse(alerted(out, "Bea", "(FASTPLACE|SCAFFOLD|TOWERBUILD|SPIDER|BLOCKREACH|IMPOSSIBLEPLACE|RATELIMIT)"), out);
    }

    @Test
    void clickingTheFloorAroundOnesFeetIsNoGhostHand() {
        // The stone under the feet and the blocks beside it, seen from above with nothing in the way.
        run("join Gil", "Gil tp 50.5 64 50.5", "Gil interact 50 63 50", "Gil interact 51 63 50", "Gil interact 50 63 51",
                "Gil interact 49 63 50", "Gil interact 51 63 51", "tick");
        assertEquals(0.0, profile("Gil").getViolationScore("GhostHand"));
    }

    @Test
    void eatingAtOnceOrClickingAChestOnTheRunIsFlagged() {
        run("join Eli", "join Gus", "join Ola", "Eli give bread 16", "Eli give stone", "Ola give bread 16",
                "setblock 30 64 20 chest", "setblock -30 64 -20 chest", "Gus tp 20.5 64 18.5", "Ola tp -20.5 64 -18.5");
        // Eli takes bread in hand and has eaten it by the next tick; Ola eats it as long as eating takes.
        List<String> eli = new ArrayList<>();
        for (int i = 0; i < 6; i++) eli.addAll(paced(1, "Eli hold 0", "Eli eat\nEli hold 1"));
        List<String> ola = paced(32, "Ola hold 0", "Ola eat", "Ola eat");
        // Both walk to a chest and open it; Gus runs on while clicking in it, Ola stands and sorts it.
        List<String> gus = new ArrayList<>();
        for (int i = 0; i < 66; i++) {
            gus.add("Gus move " + (20.5 + 0.2 * Math.min(i, 26) + 0.28 * Math.max(0, i - 26)) + " 64 18.5 -90 0 ground"
                    + (i == 26 ? "\nGus interact 30 64 20" : i > 26 && i % 2 == 0 ? "\nGus click " + i % 27 : ""));
        }
        for (int i = 0; i < 66; i++) {
            ola.set(i, (ola.get(i) + "\n" + (i < 26 ? "Ola move " + (-20.5 - 0.2 * i) + " 64 -18.5 90 0 ground"
                    : i == 26 ? "Ola interact -30 64 -20" : i % 3 == 0 ? "Ola click " + i % 27 : "")).strip());
        }

        String out = run(together(eli, gus, ola));
        assertTrue(alerted(out, "Eli", "FASTEAT"), out);
        assertTrue(alerted(out, "Gus", "GUIMOVE"), out);
        assertFalse(alerted(out, "Ola", "(FASTEAT|AUTOEAT|GUIMOVE|CHESTSTEALER)"), out);
    }
}
