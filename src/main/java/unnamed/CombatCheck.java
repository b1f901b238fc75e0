/*
 * Watches block breaks, inventory clicks, deaths, respawns, swings, attacks, bow shots, sprint
 * toggles, interactions and arrow launches, and runs heuristic checks on each player's PlayerData
 * profile. Most checks share one scheme: a named buffer on the profile rises on a suspicious
 * sample and falls on a normal one, and crossing a threshold calls plugin.flag and drops the
 * buffer to a lower value, so one odd sample seldom flags alone. onAttack is the main path: it
 * takes one timestamp, calls the enabled checks in a fixed order, and only then stores the
 * last-attack and last-click times, which the earlier checks read as the previous attack's. Shared
 * helpers compute statistics (means, deviations, GCDs, entropy, moments) and geometry (hitboxes,
 * angles, line of sight).
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Bee;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Most handlers fetch the profile through plugin.getProfile and return when it is null; the helper
 * objects below keep their own state across events for every player this listener handles.
 */
public class CombatCheck implements Listener {

    /**
     * Source of config toggles (isCheckEnabled), profiles, the flag call, rollback setting and the
     * shared services such as the TPS monitor and statistical analyzer.
     */
    private final Main plugin;
    /**
     * Used only by the two criticals checks, for the liquid and climbable tests at the player's
     * location.
     */
    private final MovementListener movementListener;

    /**
     * Built once per listener, so the helpers on this and the next lines are shared by every
     * player this listener handles; any per-player state they keep has to be keyed inside them.
     */
    private final KolmogorovSmirnovCheck kolmogorovSmirnovCheck;
    private final RotationEntropyCheck rotationEntropyCheck;
    /**
     * Acts as an alert filter for the "Killaura" and "Reach" messages: evaluate can mark a message
     * as suppressed, and reset clears its state for a player and check name.
     */
    private final FlightTracker alertFilter;
    private final CrystalAuraCheck crystalAuraCheck;

    private static final long WINDOW_MS = 500;
    private static final int MIN_SAMPLES = 6;

    private static final double HIT_RANGE = 16.0;

    /**
     * Base expansion in blocks for the hitbox check in checkReach, before the ping, jitter and
     * target-movement terms are added.
     */
    private static final double BASE_HITBOX = 0.18;
    /**
     * Base growth in blocks of each target box in the raytrace of checkKillauraReach when the
     * player is not lenient.
     */
    private static final double BASE_EXPAND = 0.14;
    /**
     * Caps the ping term ping / 2500 used in checkKillauraReach; 500 ms of ping already reaches
     * the 0.20 cap.
     */
    private static final double MAX_PING_EXPAND = 0.20;
    /**
     * Caps the jitter term jitter / 250 used in checkKillauraReach; 30 ms of jitter already
     * reaches the 0.12 cap.
     */
    private static final double MAX_JITTER_EXPAND = 0.12;

    public CombatCheck(Main plugin, MovementListener movementListener) {
        this.plugin = plugin;
        this.movementListener = movementListener;

        // The KS helper is run from checkAutoclickerTiming and the entropy helper from
        // updateAimAngles; the crystal helper gets the plugin and runs on every crystal action.
        this.kolmogorovSmirnovCheck = new KolmogorovSmirnovCheck();
        this.rotationEntropyCheck = new RotationEntropyCheck();
        this.alertFilter = new FlightTracker();
        this.crystalAuraCheck = new CrystalAuraCheck(plugin);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {

        // Both toggles gate everything below, so broken-block recording for the reach ray and the
        // nuker check are also skipped when fastbreak is off, even if reach or nuker are on.
        if (!plugin.isAlertsEnabled()) return;
        if (!plugin.isCheckEnabled("combat", "fastbreak")) return;

        Player p = e.getPlayer();
        // Only survival mode is checked; creative, adventure and spectator players return here.
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;

        if (plugin.isCheckEnabled("combat", "reach")) {
            Block block = e.getBlock();
            // The key is "x,y,z" of block coordinates; updateBlockRay builds keys the same way
            // from sampled points, so both formats must stay identical or the reach ray stops
            // matching.
            data.recordBrokenBlock(block.getX() + "," + block.getY() + "," + block.getZ());
        }

        long now = System.currentTimeMillis();
        // Read before updateLastBreakTime runs at the end, so delta below is the gap from the
        // previous break to this one; 0 means no break has been recorded yet.
        long last = data.getLastBreakTime();

        double speed = breakSpeed(p.getInventory().getItemInMainHand(), e.getBlock(), p);
        double hardness = e.getBlock().getType().getHardness();

        // Returning here also skips updateLastBreakTime and the nuker check, so breaking such a
        // block leaves the break timer where it was.
        if (hardness < 0) return; // unbreakable (bedrock, command blocks, etc)

        // Share of the block broken per tick. Example: speed 2 on hardness 1.5 gives 2 / 45 =
        // 0.0444, so about 22.5 ticks are needed.
        double base = speed / (hardness * 30);
        // Hardness 0 makes base infinite; either way, instant breaks are kept out of both timing
        // branches below.
        boolean instantBreak = base > 1 || hardness == 0;

        // Ticks rounded up, 50 ms per tick, then 20% leeway. Example: base 0.0444 gives ceil(22.5)
        // = 23 ticks, 23 x 50 x 0.8 = 920 ms.
        double expected = (int) Math.ceil(1 / base) * 50.0 * 0.8;
        // Soft blocks get a floor of 200 ms so very small expectations do not produce near-zero
        // limits.
        if (hardness < 0.5) expected = Math.max(expected, 200);

        // The first recorded break only stores its time; there is no earlier break to compare
        // with.
        if (last != 0) {
            long delta = now - last;

            // One tick (50 ms) is taken off and the result floored at 0. Example: 920 becomes 870.
            double baseExpected = Math.max(0, expected - 50);
            double tpsMultiplier = 1.0;
            if (plugin.getTpsMonitor() != null) {
                double tps = plugin.getTpsMonitor().getTps();
                // TPS is turned into a factor clamped to [0.5, 1.5]: 20 TPS gives 1.0 and 15 TPS
                // gives 0.75, so the 870 ms from the example shrinks to 652.5 ms on a lagging
                // server.
                tpsMultiplier = Math.max(0.5, Math.min(1.5, tps / 20.0));
            }
            double exp = baseExpected * tpsMultiplier;

            // Milliseconds by which this break came early; truncated to a long. It is only used in
            // the first branch, where delta < exp, so it is positive there.
            long rawDelta = (long)(exp - delta);

            // The main branch takes non-instant breaks faster than the scaled expectation, with a
            // positive gap and no Haste; Haste players fall through to the break-delay branch or
            // to decay instead.
            if (!instantBreak && delta < exp && delta > 0 && !p.hasPotionEffect(PotionEffectType.HASTE)) {

                // The shortfall is summed on the profile, so many slightly early breaks add up;
                // the buffer only rises once the total passes 1000 ms.
                data.addBreakPenalty(rawDelta);
                double penalty = data.getBreakPenalty();

                if (penalty > 1_000) {

                    data.increaseBuffer("FastBreak", 1.2);

                    // At +1.2 per qualifying break, a buffer starting at 0 needs 7 raises (8.4) to
                    // flag; after the reset to 4 it needs 4 more (8.8).
                    if (data.getBuffer("FastBreak") >= 8)
                    {
                        // The tps shown is the clamped multiplier times 20, so it never reads
                        // below 10 or above 30.
                        plugin.flag(p, "FastBreak", String.format("speed %dms < %.1fms (penalty=%.1f, tps=%.1f)", delta, exp, penalty, tpsMultiplier * 20), e);

                        data.setBuffer("FastBreak", 4.0);

                        // Clearing the summed penalty after a flag means the next flag again needs
                        // more than 1000 ms of accumulated shortfall.
                        data.resetBreakPenalty();
                    }

                }

            } else if (!instantBreak && delta < exp + 150 && delta > 0 && plugin.isCheckEnabled("block", "breakdelay")) {
                // Reached for breaks within 150 ms above the expectation, and also for Haste
                // players who broke faster than it; it also needs the separate block/breakdelay
                // toggle. At +0.8 per break it takes about 15 such breaks from 0 to reach 12.
                data.increaseBuffer("BreakDelay", 0.8);

                if (data.getBuffer("BreakDelay") >= 12) {
                    plugin.flag(p, "BreakDelay",
                            String.format("removed-delay (%dms < expected)", delta),
                            e);
                    data.setBuffer("BreakDelay", 5.0);
                }
            } else {

                // Normal breaks drain both buffers and let the summed penalty decay.
                data.decreaseBuffer("FastBreak", 0.15);
                data.decreaseBuffer("BreakDelay", 0.25);
                data.decayBreakPenalty();
            }
        }

        // Stored after the checks so the next break measures its gap from this one.
        data.updateLastBreakTime();

        if (plugin.isCheckEnabled("combat", "nuker")) {
            // The nuker check receives both this break's time and the previous one, because its
            // own check uses the gap between them.
            checkNuker(p, data, e, now, last);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Creative players are skipped; the profile lookup comes before the alert switch, so a
        // missing profile returns first.
        if (p.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;

        if (!plugin.isAlertsEnabled()) return;

        long now = System.currentTimeMillis();
        // In a player's own inventory view, raw slots 5 to 8 are the armor slots and 45 is the
        // offhand slot.
        int slot = e.getRawSlot();
        ItemStack current = e.getCurrentItem();
        ItemStack cursor = e.getCursor();

        // Clicks arriving while the profile says no inventory is open are treated as their own
        // class: armor goes to the closed path of checkArmorClick and totems are weighed here.
        if (!data.isInventoryOpen()) {
            if (slot >= 5 && slot <= 8) {
                // && binds tighter than ||, so this is (cursor is armor) or (current item is
                // armor); either side of the swap counts.
                boolean equippedArmor = cursor != null && cursor.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*") || current != null && current.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*");

                if (equippedArmor) {
                    // The closed path ignores timing, so 0 is passed as the time since opening.
                    checkArmorClick(p, data, e, now, true, 0L);
                }
            }

            else if (slot == 45) {
                boolean totemSwap = cursor != null && cursor.getType().name().contains("TOTEM")
                        || current != null && current.getType().name().contains("TOTEM");

                if (totemSwap) {
                    // +2 per totem click while closed; since the test is strictly above 4, the
                    // third click from an empty buffer (2, 4, 6) is the first to flag.
                    data.increaseBuffer("AutoTotem", 2.0);
                    if (data.getBuffer("AutoTotem") > 4) {
                        plugin.flag(p, "AutoTotem", "click while closed", e);
                    }
                }
            }
            // Clicks with a closed inventory never reach the open-inventory timing logic below.
            return;
        }

        if (slot >= 5 && slot <= 8) {
            boolean equippedArmor = cursor != null && cursor.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*") || current != null && current.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*");

            if (equippedArmor) {
                data.recordArmorClick();

                // Time from the inventory opening to this armor click; checkArmorClick compares it
                // to an 80 ms window after taking out part of the ping.
                long sinceOpen = now - data.getInventoryOpenTime();

                checkArmorClick(p, data, e, now, false, sinceOpen);
            }
        }
    }

    /**
     * Called for armor clicks; the closed path only weighs the event, the open path scores how
     * soon after opening the click came and then hands the stored intervals to checkArmorPattern.
     */
    private void checkArmorClick(Player p, PlayerData data, InventoryClickEvent e, long now, boolean inventoryClosed, long timeSinceOpen) {

        int ping = data.getPing();
        // Integer half-ping capped at 40 ms. Example: ping 60 gives 30, ping 200 gives 40.
        long pingFactor = Math.min(ping / 2, 40); // reduce ping influence

        if (inventoryClosed) {

            // +2.5 per closed-inventory armor click, so the second such click reaches 5 and flags;
            // after the reset to 2 it takes two more clicks (4.5, 7).
            data.increaseBuffer("AutoArmor", 2.5);

            if (data.getBuffer("AutoArmor") >= 5) {
                plugin.flag(p, "AutoArmor", "fast-equip (inventory-closed)", e);
                data.setBuffer("AutoArmor", 2.0);
            }
            return;
        }

        // Example: opened 100 ms ago with ping 60 gives 100 - 30 = 70 ms, which lands inside the
        // fast window below.
        long adjustedTime = timeSinceOpen - pingFactor;

        // Only adjusted times strictly between 0 and 80 ms count as fast; players under session
        // grace are never scored here.
        if (adjustedTime > 0 && adjustedTime < 80 && !data.hasSessionGrace()) {
            data.incrementArmorStreak();
            data.recordArmorInterval();

            // The buffer only rises once three fast clicks are in the streak, so one or two quick
            // equips do nothing.
            if (data.getArmorStreak() >= 3) {

                data.increaseBuffer("AutoArmor", 1.8);

                if (data.getBuffer("AutoArmor") >= 7) {
                    long last = data.getLastArmorFlag();
                    // A 3000 ms cooldown per player on AutoArmor messages; while it runs the
                    // buffer stays high and is not reset.
                    if (now - last > 3000) {
                        plugin.flag(p, "AutoArmor",
                                String.format("fast-click (time=%dms adj=%dms ping=%dms)",
                                        timeSinceOpen, adjustedTime, ping), e);
                        data.setBuffer("AutoArmor", 3.0);
                        data.setLastArmorFlag(now);
                    }
                }
            }

        } else {
            // A slow click lowers the streak by one instead of clearing it, so a streak decays
            // over several normal clicks.
            data.setArmorStreak(Math.max(0, data.getArmorStreak() - 1));
            data.decreaseBuffer("AutoArmor", 0.15);
        }

        // The pattern check runs after every open-inventory armor click, whichever branch above
        // was taken.
        checkArmorPattern(p, data, e, ping);
    }

    /**
     * Looks at the spread of the stored armor intervals: low deviation at short averages means
     * equips at a steady machine-like pace.
     */
    private void checkArmorPattern(Player p, PlayerData data, InventoryClickEvent e, int ping) {

        ArrayDeque<Long> clicks = data.getArmorIntervals();
        // At least four intervals are needed for a usable deviation.
        if (clicks.size() < 4) return;

        List<Long> list = new ArrayList<>(clicks);

        double avg = mean(list);
        double std = stdDev(list);
        // Coefficient of variation in percent. Example: avg 70 ms, std 10 ms gives 14.3%. If avg
        // is 0, cv becomes NaN or infinite and fails the cv < 20 test.
        double cv = (std / avg) * 100;

        long now = System.currentTimeMillis();

        // Example: avg 70, std 10, cv 14.3 passes all three bounds and adds 1.5.
        if (std < 15 && avg < 100 && cv < 20 && !data.hasSessionGrace()) {

            data.increaseBuffer("AutoArmor", 1.5);

            if (data.getBuffer("AutoArmor") >= 8) {
                if (now - data.getLastArmorFlag() > 3000) {
                    plugin.flag(p, "AutoArmor",
                            String.format("consistent-pattern (avg=%.1fms std=%.1fms cv=%.1f%% ping=%dms)",
                                    avg, std, cv, ping), e);
                    data.setBuffer("AutoArmor", 3.5);
                    data.setLastArmorFlag(now);
                }
            }

        }
        // robotic pattern
        else if (std < 8 && avg < 60 && !data.hasSessionGrace()) {

            // The first branch already takes std < 15, avg < 100 and cv < 20, so this one only
            // sees cv of at least 20; with std under 8 that means avg under 40 ms.
            data.increaseBuffer("AutoArmor", 2.0);

            if (data.getBuffer("AutoArmor") >= 9) {
                if (now - data.getLastArmorFlag() > 3000) {
                    plugin.flag(p, "AutoArmor",
                            String.format("robotic-pattern (avg=%.1fms std=%.1fms ping=%dms)",
                                    avg, std, ping), e);
                    data.setBuffer("AutoArmor", 4.0);
                    data.setLastArmorFlag(now);
                }
            }
        }
    }

    /**
     * Arithmetic mean; an empty list gives 0 so callers do not divide by zero here.
     */
    private double mean(List<? extends Number> list) {
        if (list.isEmpty()) return 0;
        double s = 0;
        for (Number n : list) s += n.doubleValue();
        return s / list.size();
    }

    /**
     * Sample standard deviation with n - 1 in the divisor. Example: [10, 20, 30] has mean 20,
     * squared deviations 200, 200 / 2 = 100, result 10. Fewer than two values gives 0.
     */
    private double stdDev(List<? extends Number> list) {
        if (list.size() < 2) return 0;
        double avg = mean(list);
        double sum = 0;
        for (Number n : list) {
            double v = n.doubleValue() - avg;
            sum += v * v;
        }
        return Math.sqrt(sum / (list.size() - 1));
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        PlayerData data = plugin.getProfile(p);
        // Marks the profile dead so checkAttackWhileDead can weigh attacks that arrive before
        // respawn.
        if (data != null) data.markDead();
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        PlayerData data = plugin.getProfile(p);
        // Clears the dead state set by onPlayerDeath.
        if (data != null) data.markRespawned();
    }

    @EventHandler
    public void onItemSwitch(PlayerItemHeldEvent e) {
        PlayerData data = plugin.getProfile(e.getPlayer());
        // The switch time is stored on the profile for other checks to read.
        data.setLastItemSwitch(System.currentTimeMillis());
    }

    @EventHandler
    public void onSwing(PlayerAnimationEvent e) {

        // Only arm swings count; other animation types return.
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;

        long now = System.currentTimeMillis();
        // The swing time is stored and the click tracker fed before the killaura toggle test, so
        // both happen even with killaura off.
        data.setLastArmSwing(now);
        plugin.getClickAimTracker().recordClick(p);

        if (plugin.isCheckEnabled("combat", "killaura")) {
            // Swing recording for killaura statistics only happens with that check enabled.
            data.recordSwing(now);
        }
    }

    /**
     * HIGHEST priority makes this run after handlers of lower priority (MONITOR still runs later),
     * so earlier handlers' changes to the event are visible.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAttack(EntityDamageByEntityEvent e) {

        if (!plugin.isAlertsEnabled()) return;
        // Only a player's own melee hit is checked: non-players, creative players and causes other
        // than ENTITY_ATTACK (such as projectiles or sweep attacks) return.
        if (!(e.getDamager() instanceof Player)) return;

        Player damager = (Player) e.getDamager();
        if (damager.getGameMode() == GameMode.CREATIVE) return;

        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Entity target     = e.getEntity();
        PlayerData data   = plugin.getProfile(damager);
        if (data == null) return;

        boolean targetIsPlayer = target instanceof Player;

        // now is captured once and shared by the checks below. Several of them read
        // getLastAttackTime, which the assignment after updateAttackStats overwrites; checks before
        // it see the previous attack.
        long now = System.currentTimeMillis();
        // Marks the attacker as in combat before any check reads the profile.
        data.markCombat();

        // Rapid switch check
        if (plugin.isCheckEnabled("combat", "killaura") && targetIsPlayer) {
            // This and the next two checks only run when the target is a player; this one reads
            // the previous attack time and previous target, so it must stay before
            // setLastAttackTime and addRecentTarget below.
            checkMultiAura(damager, data, target, now, e);
        }

        // Attack while dead check
        if (plugin.isCheckEnabled("combat", "killaura") && targetIsPlayer) {
            // Uses the dead flag set by onPlayerDeath and cleared by onPlayerRespawn.
            checkAttackWhileDead(damager, data, e);
        }

        // Post-teleport attack check
        if (plugin.isCheckEnabled("combat", "killaura") && targetIsPlayer) {
            checkPostTeleportAttack(damager, data, e);
        }

        // checkKillauraReach also runs the click-distribution, invalid-critical, velocity,
        // autoblock, badpackets and timer checks, so those depend on the killaura toggle as well
        // as their own.
        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKillauraReach(damager, data, target, e);
            plugin.getCombatCheckRunner().checkSprintBackwards(damager, data, target);

            // The advanced rotation checks are gated by shouldRun on their own key, so they may
            // skip some attacks.
            if (data.shouldRun("combat-killaura-advanced", now)) {
                checkLegitRotation(damager, data, target, e);
            }
        }

        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkGcdAnalysis(damager, data, e);
            checkSyntheticRotation(damager, data, e);

            // The aim runner is gated the same way on its own key; the client detector calls below
            // run on every attack while aimassist is on.
            if (data.shouldRun("combat-aimassist-v2", now)) {
                plugin.getCombatCheckRunner().runAll(damager, data, target);
            }

            plugin.getClientDetector().processMovementSamples(damager, data);
            plugin.getClientDetector().processAttackDelay(damager, data);
        }

        if (plugin.isCheckEnabled("combat", "autoclicker")) {
            // Runs before setLastClickTime below, so it measures the interval from the previous
            // attack.
            checkAutoclickerTiming(damager, data, e);
            checkTickQuantized(damager, data, e);
        }

        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkAimLockHeight(damager, data, target);
        }

        // AttackCooldown check
        if (plugin.isCheckEnabled("combat", "autoclick")) {
            checkAttackCooldown(damager, data, e);
        }

        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkHeuristicAngle(damager, data, target, e);
        }

        if (plugin.isCheckEnabled("combat", "inventorycombat")) {
            checkInventoryCombat(damager, data, e);
        }

        if (plugin.isCheckEnabled("combat", "criticals")) {
            checkCriticals(damager, data, e);
        }

        if (plugin.isCheckEnabled("combat", "reach") || plugin.isCheckEnabled("combat", "hitbox")) {
            checkReach(damager, data, target, e);
        }

        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKeepSprint(damager, data, e);
        }

        if (plugin.isCheckEnabled("combat", "multiaura")) {
            // Reads the previous attack time and previous targets, so it must run before they are
            // overwritten below.
            checkMultiAuraSpread(damager, data, target, now, e);
        }

        if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player) {
            Player targetPlayer = (Player) target;
            PlayerData targetData = plugin.getProfile(targetPlayer);
            if (targetData != null) {
                // Stored on the target's profile, so the velocity logic tied to the target knows
                // where the hit came from and when.
                targetData.setLastAttackerLocation(damager.getLocation());
                targetData.setLastAttackTime(now);
            }
        }
        if (plugin.isCheckEnabled("movement", "noslow")) {
            checkNoSlow(damager, data, e);
        }
        // Runs on every attack; checkWTap tests the killaura toggle itself and reads the last
        // click time before this attack replaces it.
        checkWTap(damager, data, now);
        data.updateAttackStats();

        long attackTime = data.getLastUseTime();
        if (attackTime == 0) attackTime = now;
        // From here on getLastAttackTime holds the profile's last use time, or now when none was
        // stored; checkAimMl below measures against this new value.
        data.setLastAttackTime(attackTime);

        // The swing of this hit has stored its click interval; this attack becomes the reference.
        data.setLastClickTime(now);
        // Added after the multi-aura checks so they compare against earlier targets only.
        data.addRecentTarget(target);

        if ((plugin.isCheckEnabled("combat", "killaura") || plugin.isCheckEnabled("combat", "aimassist")) && targetIsPlayer) {
            // Only player targets, and only when killaura or aimassist is on.
            checkAimMl(damager, data, e, now);
        }

        // Turns the current buffer levels into risk entries after all buffers above have been
        // updated.
        updateCombatFlags(data, now);

        if (target instanceof EnderCrystal) {
            // Hitting an end crystal counts as a crystal action for the placement-rate checks.
            checkCrystalPlace(damager);
        }

        // Last, so the combined score sees every buffer change this attack made.
        checkCorrelatedRisk(damager, data, target, e);
    }
    /**
     * Compares the draw time since the bow right-click in onInteract with the full-draw time; full
     * or near-full force released too early raises FastBow.
     */
    @EventHandler
    public void onBowShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player shooter = (Player) e.getEntity();
        if (shooter.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getProfile(shooter);
        float force = e.getForce();
        // drawStart is set by onInteract; 0 means no draw was seen and the shot is ignored.
        long drawTime = System.currentTimeMillis() - data.getBowDrawStart();
        long last = data.getBowDrawStart();
        if (drawTime <= 0 || last == 0) return;

        long requiredDraw = 1050; // 21 ticks @ 50ms
        if (shooter.hasPotionEffect(PotionEffectType.HASTE)) {
            requiredDraw /= (1 + (shooter.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1) * 0.2);
        }
        if (force >= 1.0 && drawTime < requiredDraw) {

            // Weight depends on how short the draw was: under 10% of the required time adds 3.0,
            // under 30% adds 1.5, otherwise 0.8. Example: 500 ms of 1050 is 0.48 and adds 0.8.
            double ratio = (double) drawTime / requiredDraw;

            data.increaseBuffer("FastBow", ratio < 0.1 ? 3.0 : ratio < 0.3 ? 1.5 : 0.8);

            if (data.getBuffer("FastBow") > 10) {
                plugin.flag(shooter, "FastBow",
                        String.format("full-force %dms < %dms", drawTime, requiredDraw),
                        null);

                if (plugin.isRollbackEnabled()) {
                    // With rollback on, the shot that triggered the flag is cancelled.
                    e.setCancelled(true);
                }

                data.setBuffer("FastBow", 5.0);
            }
        }
        else if (force >= 0.9 && drawTime < (long) (requiredDraw * 0.85)) {

            // Small steps with a higher bar (above 15) so near-full releases only flag after many
            // repeats.
            data.increaseBuffer("FastBow", 0.4);

            if (data.getBuffer("FastBow") > 15) {
                plugin.flag(shooter, "FastBow",
                        String.format("near-full %dms force=%.2f", drawTime, force),
                        null);
                data.setBuffer("FastBow", 8.0);
            }

        }
        else {
            // Any normal shot drains 1.0, faster than the near-full branch fills.
            data.decreaseBuffer("FastBow", 1.0);
        }
    }

    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent e) {
        if (!e.isSprinting()) {
            PlayerData data = plugin.getProfile(e.getPlayer());
            if (data != null) {
                // Only sprint stops are recorded; starts are not stored here.
                data.setLastSprintStop(System.currentTimeMillis());
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        // Right-clicks with a bow start the draw timer used by onBowShoot; right-clicks with an
        // end crystal run the crystal checks.
        if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            ItemStack item = e.getItem();
            if (item == null) return;
            if (item.getType() == Material.BOW) {
                plugin.getProfile(e.getPlayer()).setBowDrawStart(System.currentTimeMillis());
            }

            // Crystal PvP check - place
            else if (item.getType().name().contains("END_CRYSTAL")) {
                // checkCrystalPlace does not test a toggle here; checkCrystalSurround tests
                // "crystalaura" itself and needs a clicked block for the crystal position.
                checkCrystalPlace(e.getPlayer());

                if (e.getClickedBlock() != null) {
                    checkCrystalSurround(e.getPlayer(), e.getClickedBlock().getLocation());
                }
            }
        }
    }

    /**
     * Flags arrows leaving a player faster than 4 blocks per tick; it shares the FastBow buffer
     * with onBowShoot.
     */
    @EventHandler
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        if (!(e.getEntity() instanceof Arrow)) return;
        Arrow a = (Arrow) e.getEntity();
        if (!(a.getShooter() instanceof Player)) return;
        Player p = (Player) a.getShooter();
        if (p.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getProfile(p);
        double speed = a.getVelocity().length();
        if (speed > 4.0) {
            data.increaseBuffer("FastBow", 0.8);
            if (data.getBuffer("FastBow") > 12) {
                plugin.flag(p, "FastBow",
                        String.format("v=%.2f", speed), e);
                // With rollback on, the arrow entity is removed after the flag.
                if (plugin.isRollbackEnabled()) e.getEntity().remove();
                data.setBuffer("FastBow", 6.0);
            }
        }
    }
    /**
     * Adds the weight to the Killaura buffer at most once per reason within the window
     * hasRecentReason uses, so the same reason firing on every hit does not stack quickly.
     */
    private void recordSuspicion(PlayerData data, String reason, double weight, long now) {
        if (!data.hasRecentReason(reason, now)) {
            data.increaseBuffer("Killaura", weight);
            data.markReason(reason, now);
        }
    }

    /**
     * Core reach and aim path for killaura: builds the target's recent positions, checks blatant
     * and simulated reach, line of sight and a raytrace against expanded boxes, then runs the
     * rotation checks and the checks nested under it.
     */
    private void checkKillauraReach(Player p, PlayerData data, Entity target,
                                    EntityDamageByEntityEvent e) {

        long now = System.currentTimeMillis();

        int ping = data.getPing();
        // High-ping attackers get a small drain on every hit, before any scoring.
        if (ping > 400) data.decreaseBuffer("Killaura", 0.1);

        boolean lenient = data.isLenient();

        Location eye = p.getEyeLocation();
        Vector eyeVec = eye.toVector();
        Vector lookDir = eye.getDirection();

        List<Location> targetPath = new ArrayList<>();
        PlayerData targetData = null;

        if (!(target instanceof Player)) {
            // Non-player targets use positions stored on the attacker's profile under the target's
            // entity id; player targets use their own profile's history for the attacker's ping.
            for (TimedLocation tl : data.getEntityPositions(target.getEntityId())) {
                targetPath.add(tl.toLocation(target.getWorld()));
            }
        }
        else {
            targetData = plugin.getProfile((Player) target);
            if (targetData != null) {
                targetPath.addAll(targetData.getPositionHistory(ping));
            }
        }

        // The current location is always added, so the raytrace below tests at least one box.
        targetPath.add(target.getLocation());

        // Eye to the target's feet, used to pick the close-range extra expansion.
        double baseReach = p.getEyeLocation().distance(target.getLocation());

        double pingComp = Math.min(ping / 2500.0, MAX_PING_EXPAND);
        double jitterComp = Math.min(data.getLatencyJitter() / 250.0, MAX_JITTER_EXPAND);

        // Lenient players get a fixed 0.55; otherwise base plus ping and jitter terms plus 0.25 or
        // 0.15. Example: ping 100, jitter 10 gives 0.14 + 0.04 + 0.04 + 0.15 = 0.37.
        double dynamicExp = lenient ? 0.55 : BASE_EXPAND + pingComp + jitterComp +
                (data.hasReachBonus() ? 0.25 : 0.15);

        // Close targets get more room: under 1.4 blocks +0.20, under 2.5 blocks +0.06 (lenient:
        // 0.25 / 0.10). Example: 2 blocks turns 0.37 into 0.43.
        if (baseReach < 1.4) {
            dynamicExp += lenient ? 0.25 : 0.20;
        } else if (baseReach < 2.5) {
            dynamicExp += lenient ? 0.10 : 0.06;
        }

        if (isNpc(target) && !lenient) {
            // Targets that isNpc recognizes get at most 0.08 of expansion unless lenient.
            dynamicExp = Math.min(dynamicExp, 0.08);
        }

        // Records this hit's aim offsets first, because checkAimConsistency below reads them.
        updateAimAngles(p, data, target);

        boolean hit = false;

        Location trackedLoc = target.getLocation();

        // The tick-based verdict only counts beyond 3.8 blocks and never for lenient players.
        if (MovementPredictor.isReachViolation(p, target, data, targetData) && !lenient && baseReach > 3.8) {
            data.increaseBuffer("Killaura", 1.0);
            if (data.getBuffer("Killaura") >= 15) {
                plugin.flag(p, "Killaura", "tick-based reach violation", e);
                data.setBuffer("Killaura", 7.0);
            }
        }

        double distance = MovementPredictor.getAimDistance(p, target, 0, data, targetData);
        // Example: predictor offset 0.1, ping 110 (0.05), no switches, grace or bonus gives 3.1 +
        // 0.1 + 0.05 = 3.25 blocks.
        double limit = 3.1 + MovementPredictor.getMaxOffset(p, target, data)
                + Math.min(ping / 2200.0, 0.25)
                + (data.getTargetSwitches() > 15 ? 0.08 : data.getTargetSwitches() > 10 ? 0.04 : 0)
                + (data.hasSessionGrace() ? 0.08 : 0)
                + (data.hasReachBonus() ? 0.25 : 0);

        // BLATANT
        double finalDist = p.getEyeLocation().distance(target.getLocation());

        // Over 5 blocks from the predictor flags on this hit, even for lenient players; the
        // increase is then replaced by setting the buffer to 10.
        if (distance > 5.0) {
            data.increaseBuffer("Killaura", 8.0);
            plugin.flag(p, "Killaura", String.format("BLATANT reach %.2f > 5.0", distance), e);
            data.setBuffer("Killaura", 10.0);
        }

        // A second blatant test on the plain eye-to-feet distance; this one can cancel the hit
        // when rollback is on.
        if (finalDist > 5.2 && !lenient) {
            data.increaseBuffer("Killaura", 8.0);
            plugin.flag(p, "Killaura", String.format("blatant reach %.2f > 5.2", finalDist), e);
            data.setBuffer("Killaura", 10.0);

            if (plugin.isRollbackEnabled()) {
                e.setCancelled(true);
            }
        }

        // SIMULATED
        if (distance > limit && !lenient) {

            // Weight grows 3 per block of excess. Example: 3.5 against a limit of 3.25 adds 1.0 +
            // 0.75 = 1.75.
            double w = 1.0 + (distance - limit) * 3.0;
            data.increaseBuffer("Killaura", w);

            if (data.getBuffer("Killaura") >= 18) {
                plugin.flag(p, "Killaura",
                        String.format("simulated reach %.2f > %.2f", distance, limit), e);
                data.setBuffer("Killaura", 9.0);

                // Only hits beyond 3.6 blocks are cancelled, even after a simulated-reach flag.
                if (plugin.isRollbackEnabled() && distance > 3.6) {
                    e.setCancelled(true);
                }
            }
        }

        // WALL
        if (plugin.isCheckEnabled("combat", "killaura")) {
            // isClearLine walks from the eye to the target's feet; leaves, glass and trapdoors do
            // not block it.
            if (!lenient && !isClearLine(eye, trackedLoc, p)) {
                data.increaseBuffer("Killaura", 1.0);

                if (data.getBuffer("Killaura") >= 15) {
                    plugin.flag(p, "Killaura", "attack-through-wall", e);
                    data.setBuffer("Killaura", 7.0);
                }
            }
        }

        // RAYTRACE
        for (Location loc : targetPath) {
            // Each box is the target's size placed at one path position and grown by dynamicExp on
            // every side.
            BoundingBox box = entityBox(target, loc)
                    .expand(dynamicExp);

            // A ray of 7.5 blocks from the eye along the look direction; one hit on any path
            // position is enough.
            if (box.rayTrace(eyeVec, lookDir, 7.5) != null) {
                hit = true;
                break;
            }
        }

        // Scores the raytrace result and the time since the last swing.
        checkRayMissAndSwing(p, data, e, lenient, ping, now, hit, target);

        List<Float> yawHist = data.getYawHistory();
        // The FOV checks read history indexes up to 2, so three entries are required.
        if (yawHist.size() >= 3) checkFovAndRotation(p, data, target, e, lenient, yawHist, data.getPitchHistory(), now);

        // The rotation checks below are gated by shouldRun on one key; checkPacketOrder among them
        // also records the attack time and rotation, so those records only update when this gate
        // passes.
        if (data.shouldRun("combat-killaura-core", now)) {
            checkRotationPatterns(p, data, target, e, lenient, data.getYawDeltas(), yawHist, now);
            checkAimConsistency(p, data, e, now);
            checkDuplicateLook(p, data, e);
            checkPacketOrder(p, data, e);
            checkRepeatingPattern(p, data, e);
            checkAimLock(p, data, target, e);
            checkRotationGcd(p, data, e);
            checkRotationAcceleration(p, data, e);
            checkBehaviorSafety(p, data, target, e);
        }

        // Aim statistics are updated after all rotation checks have read them.
        data.updateAimStats();

        if (plugin.isCheckEnabled("combat", "autoclicker")) checkClickDistribution(p, data, e);

        if (plugin.isCheckEnabled("combat", "criticals")) checkInvalidCritical(p, data, e);

        if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player) {
            Player targetPlayer = (Player) target;
            PlayerData targetPlayerData = plugin.getProfile(targetPlayer);

            if (targetPlayerData != null) {
                // The velocity check is given the target player and the target's profile, so it
                // looks at the victim's knockback, not the attacker's.
                checkVelocity(targetPlayer, targetPlayerData, e);
            }
        }
        if (plugin.isCheckEnabled("combat", "autoblock")) checkAutoBlock(p, data, e);

        if (plugin.isCheckEnabled("movement", "badpackets")) checkBadPackets(p, data, e);

        if (plugin.isCheckEnabled("movement", "timer")) checkTimer(p, data, e);
    }

    /**
     * Weighs a raytrace miss and a missing or out-of-order swing against the shared Killaura
     * buffer.
     */
    private void checkRayMissAndSwing(Player p, PlayerData data,
                                      EntityDamageByEntityEvent e, boolean lenient,
                                      int ping, long now, boolean hit, Entity target) {

        data.getTrustScore();

        // Non-player targets get thresholds scaled up, so misses against small or odd-shaped mobs
        // count for less.
        double entScale = entityHitScale(target);

        if (!hit) {
            double w = lenient ? 0.05 : 0.08;
            // Example: a zombie scales by 1.6, so the threshold is 160 (112 when lenient).
            double threshold = (lenient ? 70.0 : 100.0) * entScale;

            // Misses only add weight below 120 ms of ping; the flag test below still runs at any
            // ping.
            if (ping < 120) recordSuspicion(data, "ray-miss", w, now);

            // Because recordSuspicion adds 0.08 at most once per window, this threshold is mostly
            // reached through weight from the other checks.
            if (data.getBuffer("Killaura") >= threshold) {
                plugin.flag(p, "Killaura", "ray-miss (" + ping + "ms)", e);
                data.setBuffer("Killaura", 35.0);
            }
        } else {
            // A hit drains 3 and clears the alert filter's Killaura state.
            data.decreaseBuffer("Killaura", 3.0);
            alertFilter.reset(p, "Killaura");
        }

        long delta = now - data.getLastSwingTime();
        long pingComp = Math.min(ping, 800);
        long jitterComp = (long) Math.min(data.getLatencyJitter(), 200);
        // Example: ping 100 and jitter 20 allow 2000 + 100 + 20 = 2120 ms since the last swing.
        long maxDelta = 2000 + pingComp + jitterComp;

        // A stored swing time more than 150 ms in the future counts at once, whatever the ping or
        // leniency; a long gap needs no recent grace, non-lenient state and ping under 180.
        if (delta < -150 || (delta > maxDelta &&
                now - data.getLastGraceTime() > 2000 &&
                !lenient &&
                ping < 180)) {

            recordSuspicion(data, "no-swing", 0.3, now);

            if (data.getBuffer("Killaura") >= 50) {
                plugin.flag(p, "Killaura", "no-swing (" + delta + "ms)", e);
                data.setBuffer("Killaura", 25.0);
            }
        } else {
            // Every attack with a swing in range drains 1.0.
            data.decreaseBuffer("Killaura", 1.0);
        }
    }

    /**
     * Tests whether the target was inside the attacker's field of view and whether the yaw history
     * shows attacks from behind or mirrored snaps.
     */
    private void checkFovAndRotation(Player p, PlayerData data, Entity target,
                                     EntityDamageByEntityEvent e, boolean lenient,
                                     List<Float> yawHist, List<Float> pitchHist, long now) {

        data.getTrustScore();

        double eScale = entityHitScale(target);

        int ping = data.getPing();

        Vector look = p.getLocation().getDirection().normalize();

        // Aim point is the target's mid-height, measured from the eye; both vectors are unit
        // length so their dot product is the cosine of the angle.
        Vector toTarget = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector()
                .subtract(p.getEyeLocation().toVector()).normalize();

        double dot = look.dot(toTarget);
        double dist = p.getEyeLocation().toVector().distance(target.getLocation().toVector());

        // Allowed cosine by distance: under 1.5 blocks -0.60 (about 127 degrees), under 2.5 blocks
        // -0.25 (about 104 degrees), under 4 blocks -0.05 (about 93 degrees), otherwise 0.05
        // (about 87 degrees).
        double minDot = 0.05;
        if (dist < 1.5) minDot = -0.60;
        else if (dist < 2.5) minDot = -0.25;
        else if (dist < 4.0) minDot = -0.05;

        // Evasive or flying targets lower the bound by 0.30 and crawlers by 0.25; an enderman is
        // both evasive and a crawler and gets both.
        if (isEvasive(target) || isFlyer(target)) minDot -= 0.30;
        if (isCrawler(target)) minDot -= 0.25;

        // Scaling by the target's hit scale widens the allowance when the bound is negative and
        // tightens it when positive. Example: a zombie at 3 blocks gives -0.05 x 1.6 = -0.08.
        if (dot < minDot * eScale && !data.hasSessionGrace() && ping < 150) {
            boolean verySuspicious = dot < -0.5;
            recordSuspicion(data, "fov-out-of-fov", verySuspicious ? 0.20 : 0.08, now);

            if (data.getBuffer("Killaura") >= 120.0 * eScale) {

                plugin.flag(p, "Killaura",
                        String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, dist), e);

                data.setBuffer("Killaura", 60.0);
            }
        }

        // The dot is clamped to [-1, 1] before acos so rounding just outside that range does not
        // give NaN.
        double angle = Math.toDegrees(Math.acos(
                Math.max(-1, Math.min(1, dot))
        ));

        // Any hit from more than 90 degrees off the look direction weighs 1.5, regardless of
        // distance.
        if (angle > 90 && !data.hasSessionGrace() && ping < 150) {

            recordSuspicion(data, "fov-silent-swing", 1.5, now);

            if (data.getBuffer("Killaura") >= 25) {
                plugin.flag(p, "Killaura",
                        String.format("silent-swing (angle=%.1f)", angle), e);

                data.setBuffer("Killaura", 12.0);
            }
        }

        // A cosine under 0.35 is about 69.5 degrees off; such hits beyond 4.2 blocks count in a
        // run, and any other hit clears the run.
        if (dot < 0.35 && !data.hasSessionGrace() && dist > 4.2 && ping < 150) {

            data.incrementWideAngle();
            int limit = 35;

            // Slow movers need 50 wide-angle hits in a row instead of 35.
            if (isSlowMover(target)) limit += 15;

            if (data.getWideAngleCount() >= limit) {

                recordSuspicion(data, "fov-wide-angle", 0.15, now);

                if (data.getBuffer("Killaura") >= 85.0 * eScale) {
                    plugin.flag(p, "Killaura",
                            String.format("wide-angle (dot=%.3f)", dot), e);

                    data.setBuffer("Killaura", 42.0);
                }
            }
        } else {
            data.setWideAngleCount(0);
        }

        if (yawHist.size() >= 3) {
            double dx = target.getLocation().getX() - p.getLocation().getX();
            double dz = target.getLocation().getZ() - p.getLocation().getZ();
            double flatDist = Math.sqrt(dx * dx + dz * dz);

            // Minecraft yaw convention: 0 faces +Z and 90 faces -X. Example: a target at dx = -1,
            // dz = 0 gives atan2(1, 0) = 90 degrees.
            float idealYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

            float yaw1 = yawHist.get(2);
            // Uses history indexes 2 and 3 (index 2 twice when only three exist) and keeps the
            // smaller gap to the ideal yaw.
            float yaw2  = yawHist.size() >= 4 ? yawHist.get(3) : yawHist.get(2);

            float diff1  = Math.abs(normalizeAngle(yaw1 - idealYaw));
            float diff2  = Math.abs(normalizeAngle(yaw2  - idealYaw));
            float minDiff = Math.min(diff1, diff2);

            // Over 178 degrees means the recorded yaw pointed almost straight away from a target
            // at least 2.5 blocks off; above 179 weighs 1.0, otherwise 0.5.
            if (flatDist >= 2.5 && minDiff > 178.0f && !data.hasSessionGrace() && ping < 150) {

                double w = minDiff > 179.0f ? 1.0 : 0.5;
                recordSuspicion(data, "fov-behind-attack", w, now);

                if (data.getBuffer("Killaura") >= 50) {

                    plugin.flag(p, "Killaura",
                            String.format("behind-attack (hist-diff=%.1f)", minDiff), e);

                    data.setBuffer("Killaura", 20.0);
                }
            }

            float lastDelta = Math.abs(normalizeAngle(yawHist.get(0) - yawHist.get(1)));
            float prevDelta = Math.abs(normalizeAngle(yawHist.get(1) - yawHist.get(2)));

            // Two consecutive yaw jumps above 25 degrees that differ by under 1 degree, for
            // example 30.2 and 29.8, at more than 3.5 blocks.
            if (lastDelta > 25.0f && prevDelta > 25.0f &&
                    Math.abs(lastDelta - prevDelta) < 1.0f &&
                    flatDist > 3.5 && !data.hasSessionGrace() && ping < 150) {

                recordSuspicion(data, "fov-snap-revert", 0.15, now);

                if (data.getBuffer("Killaura") >= 45) {

                    plugin.flag(p, "Killaura",
                            String.format("snap-and-revert (d1=%.1f d2=%.1f)", lastDelta, prevDelta), e);

                    data.setBuffer("Killaura", 18.0);
                }
            }
        }
    }

    /**
     * Looks for rotations that are too regular: near-constant deltas while turning, a tight
     * interquartile range, near-exact aim with a snap, a dead stop followed by a jump, and
     * accurate aim at an invisible target.
     */
    private void checkRotationPatterns(Player p, PlayerData data, Entity target,
                                       EntityDamageByEntityEvent e, boolean lenient,
                                       List<Float> yawDeltas, List<Float> yawHist,
                                       long now) {

        if (yawDeltas.size() >= 8) {
            double deltaStdDev = floatStdDev(yawDeltas);

            // Eight deltas with almost no spread while the first is above 5 degrees, for example
            // eight deltas of 6.0, which gives a deviation of 0.
            if (deltaStdDev < 0.008 && yawDeltas.get(0) > 5.0) {

                recordSuspicion(data, "precision-rotation-lock", 2.5, now);

                if (data.getBuffer("Killaura") > 12) {
                    // The alert filter may suppress the message, but the buffer is reset either
                    // way.
                    if (!alertFilter.evaluate(p, "Killaura", 2.5, "rotation-lock").suppressed) {
                        plugin.flag(p, "Killaura", "rotation-lock", e);
                    }
                    data.setBuffer("Killaura", 4.0);
                }
            }

            if (yawDeltas.size() >= 10 && !lenient) {
                List<Float> sorted = new ArrayList<>(yawDeltas);
                Collections.sort(sorted);
                int s = sorted.size();

                // Quartiles are read by index without interpolation. Example: 10 sorted deltas
                // give indexes 2 and 7.
                double q1  = sorted.get(s / 4);
                double q3  = sorted.get(3 * s / 4);
                double iqr = q3 - q1;

                // The middle half of the signed deltas lies within 0.08 degrees while the upper
                // quartile is above 0.5.
                if (iqr < 0.08 && q3 > 0.5 && !data.hasSessionGrace()) {

                    recordSuspicion(data, "precision-low-iqr", 1.5, now);

                    if (data.getBuffer("Killaura") > 10) {
                        if (!alertFilter.evaluate(p, "Killaura", 1.5,
                                String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).suppressed) {
                            plugin.flag(p, "Killaura",
                                    String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), e);
                        }

                        data.setBuffer("Killaura", 3.0);
                    }
                }
            }
        }

        Vector lookDir = p.getLocation().getDirection().normalize();
        Vector toEnt   = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector()
                .subtract(p.getEyeLocation().toVector()).normalize();

        double aimDot = lookDir.dot(toEnt);

        // A cosine above 0.999985 means within about 0.31 degrees of the target's centre.
        if (aimDot > 0.999985 && !data.hasSessionGrace() && yawHist.size() > 1) {
            // Plain difference without angle normalization, so a jump across the ±180 seam reads
            // as a large snap.
            float snapAmount = Math.abs(yawHist.get(0) - yawHist.get(1));

            if (snapAmount > 3.0f) {

                recordSuspicion(data, "precision-aim", 1.5, now);

                if (data.getBuffer("Killaura") > 7.5) {
                    plugin.flag(p, "Killaura",
                            String.format("precision-aim (dot=%.6f)", aimDot), e);
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }

        if (yawDeltas.size() >= 5) {
            float d0 = yawDeltas.get(0);
            float d1 = yawDeltas.get(1);
            float d2 = yawDeltas.get(2);

            // The two newest deltas are near zero and the third is above 5 degrees.
            if (d0 < 0.001 && d1 < 0.001 && d2 > 5.0) {

                recordSuspicion(data, "precision-robotic-stab", 1.5, now);

                if (data.getBuffer("Killaura") > 7) {
                    plugin.flag(p, "Killaura", "robotic-stabilization", e);
                    data.setBuffer("Killaura", 3.0);
                }
            }
        }

        // Invisible target check
        if (target instanceof LivingEntity) {
            LivingEntity le = (LivingEntity) target;

            if (le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {

                // Non-player living targets count as unarmoured; player targets only when all four
                // armor slots are null or air.
                boolean noArmor = true;
                if (le instanceof Player) {
                    Player tp = (Player) le;
                    PlayerInventory inv = tp.getInventory();

                    noArmor = (inv.getHelmet()     == null || inv.getHelmet().getType()     == Material.AIR)
                            && (inv.getChestplate() == null || inv.getChestplate().getType() == Material.AIR)
                            && (inv.getLeggings()   == null || inv.getLeggings().getType()   == Material.AIR)
                            && (inv.getBoots()      == null || inv.getBoots().getType()      == Material.AIR);
                }

                if (noArmor) {
                    Location eye = p.getEyeLocation();
                    Vector toLE = le.getLocation().clone()
                            .add(0, le.getHeight() / 2, 0).toVector()
                            .subtract(eye.toVector()).normalize();

                    double invDot = eye.getDirection().normalize().dot(toLE);
                    double invDist = p.getEyeLocation().distance(le.getLocation());

                    // A cosine above 0.975 is within about 12.8 degrees, and the target must be
                    // more than 1.5 blocks away.
                    if (invDot > 0.975 && invDist > 1.5) {

                        recordSuspicion(data, "precision-invis-target", 2.0, now);

                        if (data.getBuffer("Killaura") >= 8.0) {
                            plugin.flag(p, "Killaura",
                                    String.format("invisible-target (dot=%.4f d=%.1f)"
                                            , invDot, invDist), e);
                            data.setBuffer("Killaura", 3.0);
                        }
                    } else {
                        // Looser aim at an invisible target drains 0.5.
                        data.decreaseBuffer("Killaura", 0.5);
                    }
                }
            }
        }
    }

    /**
     * Computes how far the attacker's yaw and pitch are from the ideal aim at the target's
     * mid-height and feeds these offsets to the profile, the baseline, the statistical analyzer
     * and the entropy helper.
     */
    private void updateAimAngles(Player p, PlayerData data, Entity target) {

        Location eye  = p.getEyeLocation();
        Vector toTarget = target.getLocation().clone()
                .add(0, target.getHeight() / 2, 0).toVector()
                .subtract(eye.toVector());

        // A zero-length vector, attacker eye inside the target's centre, has no direction, so
        // nothing is recorded.
        if (toTarget.lengthSquared() < 1e-6) return;

        float idealYaw   = (float) Math.toDegrees(Math.atan2(-toTarget.getX(), toTarget.getZ()));
        // Minecraft pitch is positive when looking down, so -dy makes a target below the eye give
        // a positive ideal pitch.
        float idealPitch = (float) Math.toDegrees(
                Math.atan2(-toTarget.getY(), Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ()))
        );

        // Yaw is normalized into [-180, 180] before taking the absolute value; pitch stays within
        // [-90, 90] and needs no wrap.
        double yawD   = Math.abs(normalizeAngle(p.getLocation().getYaw() - idealYaw));
        double pitchD = Math.abs(p.getLocation().getPitch() - idealPitch);

        data.recordAimOffset(yawD, pitchD);

        if (plugin.getBehavioralBaseline() != null) {

            plugin.getBehavioralBaseline().recordRotation(p,
                    (float) yawD,
                    (float) pitchD);
            // 1 minus the summed offsets over 180, floored at 0. Example: 9 degrees of yaw and 9
            // of pitch gives 1 - 18 / 180 = 0.9.
            double snapRatio = Math.max(0, 1.0 - (yawD + pitchD) / 180.0);
            plugin.getBehavioralBaseline().recordAccuracy(p, snapRatio);
        }

        plugin.getStatisticalAnalyzer().recordSample(p, "yaw_offset",   yawD);
        plugin.getStatisticalAnalyzer().recordSample(p, "pitch_offset", pitchD);
        plugin.getStatisticalAnalyzer().recordSample(p, "cps", data.getCps());
        // The entropy helper is called with a null event.
        rotationEntropyCheck.check(p, data, null);
    }

    /**
     * Flags aim offsets that stay nearly the same from hit to hit, either fixed or settling
     * smoothly on a small value.
     */
    private void checkAimConsistency(Player p, PlayerData data, EntityDamageByEntityEvent e, long now) {
        if (data.hasSessionGrace() || data.isLenient()) return;

        List<Double> yawDiffs   = data.getYawOffsets();
        List<Double> pitchDiffs = data.getPitchOffsets();

        // Eight samples of each offset are required.
        if (yawDiffs.size() < 8 || pitchDiffs.size() < 8) return;

        double yawMean   = yawDiffs.stream().mapToDouble(d -> d).average().orElse(0);
        double pitchMean = pitchDiffs.stream().mapToDouble(d -> d).average().orElse(0);

        // Population standard deviations of the offsets.
        double yawStd = Math.sqrt( yawDiffs.stream().mapToDouble(d -> Math.pow(d - yawMean, 2)).average().orElse(0));
        double pitchStd = Math.sqrt(pitchDiffs.stream().mapToDouble(d -> Math.pow(d - pitchMean, 2)).average().orElse(0));

        // Exponentially weighted average with weight 0.15 for each newer entry, starting from
        // index 0, so later entries count more.
        double ewmaYaw = yawDiffs.get(0), ewmaPitch = pitchDiffs.get(0);
        for (int i = 1; i < yawDiffs.size(); i++) {
            ewmaYaw = 0.15 * yawDiffs.get(i) + 0.85 * ewmaYaw;
            ewmaPitch = 0.15 * pitchDiffs.get(i) + 0.85 * ewmaPitch;
        }

        double w = 0.0;
        String reason = null;
        double threshold = 0.0;
        double penalty = 0.0;

        if (yawStd < 0.025 && pitchStd < 0.025) {
            w = Math.max(w, 0.8);
            reason = "aim-consistent"; threshold = 15.0; penalty = 6.0;
        }
        // When both tests match, this later one sets the reason, threshold and reset value, while
        // the weight stays the larger 0.8.
        if (ewmaYaw > 0.015 && ewmaYaw < 0.20 && yawStd < 0.030) {
            w = Math.max(w, 0.6);
            reason = "smooth-lock"; threshold = 12.0; penalty = 5.0;
        }

        if (w > 0) {
            // The reason is part of the recordSuspicion key, so the two patterns have separate
            // repeat windows.
            recordSuspicion(data, "aim-consistency-" + reason, w, now);
            if (data.getBuffer("Killaura") > threshold) {
                plugin.flag(p, "Killaura",
                        String.format("%s (yStd=%.4f pStd=%.4f ewma=%.3f)",
                                reason, yawStd, pitchStd, ewmaYaw), e);
                data.setBuffer("Killaura", penalty);
            }
        } else {
            data.decreaseBuffer("Killaura", 0.15);
        }
    }

    private void checkAttackWhileDead(Player attacker, PlayerData data, EntityDamageByEntityEvent e) {

        // Only attacks made while the profile is marked dead are scored.
        if (!data.isDead()) return;

        // Raises by 1 until the shared Killaura buffer reaches 8, then flags; a buffer already at
        // 8 from other checks flags on the first such attack.
        if (data.getBuffer("Killaura") >= 8.0) {

            plugin.flag(attacker, "Killaura",
                    "attack-while-dead (timeSinceDeath=" + data.getTimeSinceDeath() + "ms)",
                    e);

            data.setBuffer("Killaura", 4.0);
        }
        else {
            data.increaseBuffer("Killaura", 1.0);
        }
    }

    private void checkPostTeleportAttack(Player attacker, PlayerData data, EntityDamageByEntityEvent e) {

        if (data.isTeleportExempt()) return;

        long timeSince = data.getTimeSinceTeleport();

        // Only attacks within 500 ms of the last teleport count; negative values are treated as
        // outside the window.
        if (timeSince < 0 || timeSince >= 500) {
            data.decreaseBuffer("PostTeleportAttack", 0.5);
            return;
        }

        // +2 per attack inside the window, so the third one (2, 4, 6) flags from an empty buffer.
        data.increaseBuffer("PostTeleportAttack", 2.0);

        if (data.getBuffer("PostTeleportAttack") >= 6.0) {

            plugin.flag(attacker, "PostTeleportAttack",
                    "attack-immediately-after-teleport (time=" + timeSince + "ms)",
                    e);

            data.setBuffer("PostTeleportAttack", 3.0);
        }
    }

    /**
     * Looks for a common divisor in the attacker's yaw changes, measured in millionths of a
     * degree, and raises AimAssist when it falls in a small range.
     */
    private void checkGcdAnalysis(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        if (data.hasSessionGrace() || data.isLenient()) return;

        // High ping drains the buffer and skips the test.
        if (data.getPing() > 130) {
            data.decreaseBuffer("AimAssist", 0.7);
            return;
        }

        // Needs 10 click intervals and 14 attacks before scoring; too little data drains the
        // buffer.
        if (data.getClickIntervals().size() < 10 || data.getAttackCount() < 14) {
            data.decreaseBuffer("AimAssist", 0.5);
            return;
        }

        List<Float> deltas = data.getYawDeltas();
        if (deltas.size() < 20) return;

        List<Float> significant = new ArrayList<>();

        for (float d : deltas) {
            // Changes of 0.2 degrees or less are left out.
            if (Math.abs(d) > 0.2f) {
                significant.add(Math.abs(d));
            }
        }

        if (significant.size() < 14) return;

        // Example: 0.3 and 0.45 degrees become 300000 and 450000, whose GCD is 150000; -1 is
        // returned for fewer than two values.
        long gcd = gcdOfSamples(significant);
        if (gcd <= 0) return;

        // Trust moves the bound: above 0.75 it is 34, below 0.4 it is 24, otherwise 28.
        double threshold = 28;

        double trustScore = data.getTrustScore();

        if (trustScore > 0.75) {
            threshold += 6;
        } else if (trustScore < 0.4) {
            threshold -= 4;
        }

        // Suspicious means a GCD from 1 up to the bound, with at least 18 changes above 0.2
        // degrees.
        boolean suspicious =
                gcd > 0 &&
                        gcd < threshold &&
                        significant.size() >= 18;

        if (suspicious) {

            // At +0.45 per attack, about 23 suspicious attacks take the buffer from 0 to 10.
            data.increaseBuffer("AimAssist", 0.45);

            if (data.getBuffer("AimAssist") >= 10.0) {

                plugin.flag(p, "AimAssist",
                        String.format("gcd-analysis (gcd=%d samples=%d)",
                                gcd, significant.size()),
                        e);

                data.setBuffer("AimAssist", 4.0);
            }
        }
        else {
            data.decreaseBuffer("AimAssist", 0.8);
        }
    }

    /**
     * Scores the stored click intervals for unnatural regularity: very high CPS, low deviation,
     * flat distributions, a uniform spread and repeated identical intervals.
     */
    private void checkAutoclickerTiming(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        if (data.hasSessionGrace())     return;
        if (data.isMining())    return;
        if (data.isPlacing())      return;

        long now = System.currentTimeMillis();
        long last = data.getLastClickTime();

        // lastClickTime is set at the end of onAttack, so this is the previous attack; 0 means
        // there was none.
        if (last == 0) return;

        long interval = now - last;

        // Intervals under 30 ms or over 3 s are ignored. Nothing is added here: the packet listener
        // stores the swing intervals (those under 1 s) among the click intervals.
        if (interval < 30 || interval > 3_000) return;

        List<Long> intervals = data.getClickIntervals();
        if (intervals.size() < 8) return;

        // Example: an average of 100 ms gives 1000 / 100 = 10 CPS; Math.max guards against
        // dividing by zero.
        double avgInterval = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double intervalStdDev = longStdDev(intervals);
        double cps = 1000.0 / Math.max(1, avgInterval);

        if (plugin.getBehavioralBaseline() != null) {
            // CPS is truncated to an integer for the baseline.
            plugin.getBehavioralBaseline().recordCps(p, (int) cps);
        }

        // The KS helper runs before the low-CPS return below.
        kolmogorovSmirnovCheck.check(p, data, e);

        if (cps < 4.0) {
            data.decreaseBuffer("Autoclicker", 0.5);
            return;
        }

        // An average under 35 ms means more than about 28.6 CPS.
        if (avgInterval < 35 && !data.isLenient()) {
            data.increaseBuffer("Autoclicker", 2.5);
            if (data.getBuffer("Autoclicker") > 12) {
                plugin.flag(p, "Autoclicker",
                        String.format("cps=%.1f (interval=%.0fms)", 1000.0 / avgInterval, avgInterval), e);
                data.setBuffer("Autoclicker", 5.0);
            }
            return;
        }

        // The allowed deviation grows with speed. Example: 10 CPS allows 3 + 8 = 11 ms.
        double adaptiveLimit = 3.0 + (cps * 0.8);

        if (intervalStdDev < adaptiveLimit && avgInterval < 200 &&
                intervals.size() >= 10 && cps >= 6.0) {

            data.increaseBuffer("Autoclicker", 1.2);
            if (data.getBuffer("Autoclicker") > 10) {
                plugin.flag(p, "Autoclicker",
                        String.format("timing-regular (dev=%.1f mean=%.0fms)", intervalStdDev, avgInterval), e);
                data.setBuffer("Autoclicker", 5.0);
            }

        } else if (intervalStdDev < adaptiveLimit * 2.5 && avgInterval < 150 &&
                intervals.size() >= 14 && cps >= 8.0) {
            data.increaseBuffer("Autoclicker", 0.5);
            if (data.getBuffer("Autoclicker") > 14) {
                plugin.flag(p, "Autoclicker",
                        String.format("timing-suspect (dev=%.1f mean=%.0fms)", intervalStdDev, avgInterval), e);
                data.setBuffer("Autoclicker", 7.0);
            }
        } else {
            data.decreaseBuffer("Autoclicker", 1.0);
        }

        if (intervals.size() >= 10 && !data.isLenient() && cps >= 6.0) {
            double variance = intervals.stream()
                    .mapToDouble(t -> Math.pow(t - avgInterval, 2))
                    .average().orElse(0);

            if (variance > 0) {
                // Plain (not excess) kurtosis of the intervals: a normal spread gives 3 and a
                // uniform spread 1.8, so low values mean flat, evenly spread timings.
                double kurtosis = intervals.stream()
                        .mapToDouble(t -> Math.pow(t - avgInterval, 4))
                        .average().orElse(0) / (variance * variance);

                // The bound falls as speed rises. Example: 10 CPS gives 1.6 - 0.5 = 1.1.
                double flatThresh = 1.6 - (cps * 0.05);
                if (kurtosis < flatThresh && intervalStdDev < 12.0 && avgInterval < 180) {
                    data.increaseBuffer("Autoclicker", 0.8);
                    if (data.getBuffer("Autoclicker") > 14) {
                        plugin.flag(p, "Autoclicker",
                                String.format("flat-distribution (kurt=%.2f dev=%.1f)", kurtosis, intervalStdDev), e);
                        data.setBuffer("Autoclicker", 6.0);
                    }
                }
            }
        }

        if (intervals.size() >= 20 && !data.isLenient() && avgInterval < 200) {
            List<Long> sorted = new ArrayList<>(intervals);
            Collections.sort(sorted);

            double min = sorted.get(0);
            // Largest minus smallest; the expected CDF below divides by it.
            double range = sorted.get(sorted.size() - 1) - min;

            if (range > 0) {
                // Kolmogorov-Smirnov distance between the sorted intervals and a uniform spread
                // over [min, min + range]. A small D means the timings are spread evenly across
                // the range.
                double ksD = 0;
                int n = sorted.size();
                for (int i = 0; i < n; i++) {
                    // observed is the share of intervals at or below this one; expected is where
                    // it would sit on an even spread. Example: with n = 20, the fifth smallest has
                    // observed 0.25.
                    double observed = (double)(i + 1) / n;
                    double expected = (sorted.get(i) - min) / range;
                    ksD = Math.max(ksD, Math.abs(observed - expected));
                }
                // Evenly spread timings with some spread (deviation above 2 ms) weigh 1.5.
                if (ksD < 0.08 && intervalStdDev > 2.0) {
                    data.increaseBuffer("Autoclicker", 1.5);
                    if (data.getBuffer("Autoclicker") > 12) {
                        plugin.flag(p, "Autoclicker",
                                String.format("ks-uniform (D=%.4f dev=%.1f)", ksD, intervalStdDev), e);
                        data.setBuffer("Autoclicker", 5.0);
                    }
                }
            }
        }

        if (intervals.size() >= 5 && !data.isLenient()) {
            long latest = intervals.get(intervals.size() - 1);
            // Compares the newest interval with the four before it and counts those within 1 ms.
            // Example: [100, 101, 99, 100, 100] gives 4.
            long exact = intervals.subList(intervals.size() - 5, intervals.size() - 1).stream()
                    .filter(t -> Math.abs(t - latest) <= 1).count();
            if (exact >= 3) {
                data.increaseBuffer("Autoclicker", 2.0);
                if (data.getBuffer("Autoclicker") > 8) {
                    plugin.flag(p, "Autoclicker",
                            String.format("identical-intervals (%d/%d at %dms)", exact, 4, latest), e);
                    data.setBuffer("Autoclicker", 4.0);
                }
            }
        }
    }

    /**
     * Population standard deviation of longs; fewer than two values returns 9999, so callers'
     * low-deviation tests do not pass on too little data.
     */
    private double longStdDev(List<Long> list) {
        if (list.size() < 2) return 9999;

        double mean = list.stream().mapToLong(Long::longValue).average().orElse(0);

        double sumSq = 0;
        for (long val : list) {
            double diff = val - mean;
            sumSq += diff * diff;
        }

        return Math.sqrt(sumSq / list.size());
    }

    /**
     * Counts click intervals within 3 ms of a multiple of 50 ms (one server tick); at least 85% of
     * them raises Autoclicker.
     */
    private void checkTickQuantized(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.isLenient() || data.hasSessionGrace()) return;
        List<Long> ivs = data.getClickIntervals();
        if (ivs.size() < 12) return;
        double avg = ivs.stream().mapToLong(Long::longValue)
                .average().orElse(1000);
        double cps = 1000.0 / Math.max(1, avg);
        // Needs at least 8 CPS, an average of 125 ms or less.
        if (cps < 8) return;

        long quantized = ivs.stream()
                .filter(i -> i % 50 < 3 || i % 50 > 47)
                .count();

        // Example: 12 intervals need 12 x 0.85 = 10.2, so 11 quantized values.
        if (quantized >= ivs.size() * 0.85) {
            data.increaseBuffer("Autoclicker", 1.0);
            if (data.getBuffer("Autoclicker") > 10) {
                plugin.flag(p, "Autoclicker",
                        String.format("tick-quantized (%d/%d)", quantized, ivs.size()), e);
                data.setBuffer("Autoclicker", 5.0);
            }
        }
    }

    /**
     * Compares ticks between attacks with the cooldown the attack-speed attribute implies, using
     * the last full-cooldown attack as the reference.
     */
    private void checkAttackCooldown(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace())      return;

        // Lagging servers (under 19 TPS) are skipped, since tick counts stretch.
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTps() < 19.0) return;

        double cooldown  = p.getAttackCooldown();
        int    nowTick   = data.getCurrentTick();

        // A nearly full cooldown stores this tick as the new reference and ends the check.
        if (cooldown >= 0.95) {
            data.setCooldownTick(nowTick);
            return;
        }

        int lastTick = data.getCooldownTick();
        if (lastTick == 0) return;

        double attackSpeed = 4.0;
        try {
            // The attribute is looked up by name inside try; if the lookup throws or returns null,
            // 4.0 is kept.
            AttributeInstance attr =
                    p.getAttribute(Attribute.valueOf("GENERIC_ATTACK_SPEED"));
            if (attr != null) attackSpeed = attr.getValue();
        } catch (Exception ignored) {}

        // Ticks for a full cooldown. Example: 4.0 gives 5 ticks and 1.6 gives 12.5.
        double cooldownTicksExpected = 20.0 / attackSpeed;
        int ticksSinceLast = nowTick - lastTick;

        // Under 85% of the expected ticks and more than one tick. Example: speed 4.0 gives 4.25,
        // so 2 to 4 ticks count.
        if (ticksSinceLast < cooldownTicksExpected * 0.85 && ticksSinceLast > 1) {
            data.increaseBuffer("AttackCooldown", 1.5);
            if (data.getBuffer("AttackCooldown") > 6) {
                plugin.flag(p, "AttackCooldown",
                        String.format("no-swing (elapsed=%dticks/%dms expected=%.1fticks/%dms speed=%.1f)",
                                ticksSinceLast, ticksSinceLast * 50L, cooldownTicksExpected, (long)(cooldownTicksExpected * 50), attackSpeed), e);

                data.setBuffer("AttackCooldown", 3.0);
            }
        } else {
            data.decreaseBuffer("AttackCooldown", 0.5);
        }
    }

    /**
     * Stores the angle between the look direction and the target's centre and flags a small,
     * steady average angle while the yaw still moves widely at high CPS.
     */
    private void checkHeuristicAngle(Player p, PlayerData data, Entity target, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace() || data.isLenient()) return;
        Location eye = p.getEyeLocation();
        Vector toEnt = target.getLocation().clone()
                .add(0, target.getHeight() / 2, 0).toVector()
                .subtract(eye.toVector()).normalize();
        double angle = Math.toDegrees(Math.acos(clamp(
                eye.getDirection().normalize().dot(toEnt), -1, 1)));
        data.addAimAngle(angle);

        List<Double> angles = data.getAimAngles();
        if (angles.size() < 10) return;

        double meanAngle  = angles.stream().mapToDouble(d -> d).average().orElse(90);
        double stdAngle   = listStdDev(angles);
        // With no click intervals the 500 ms default gives 2 CPS, too low for either branch.
        double cps        = 1000.0 / Math.max(1, data.getClickIntervals().stream().mapToLong(Long::longValue).average().orElse(500));

        // Tight means an average under 11 degrees with deviation under 3.2; wide swing means some
        // yaw change above 2.5 degrees.
        boolean tightAngle     = meanAngle < 11.0 && stdAngle < 3.2;
        boolean highSpeed      = cps >= 7.0;
        double maxYawDelta     = data.getYawDeltas().stream().mapToDouble(Math::abs).max().orElse(0);
        boolean wideSwing      = maxYawDelta > 2.5;

        if (tightAngle && wideSwing && highSpeed) {
            data.increaseBuffer("Killaura", 1.5);
            if (data.getBuffer("Killaura") > 10) {
                plugin.flag(p, "Killaura",
                        String.format("heuristic-angle (mean=%.2fdeg cps=%.1f)", meanAngle, cps), e);
                data.setBuffer("Killaura", 4.0);
            }
        } else if (meanAngle < 4.0 && stdAngle < 2.0 && cps >= 5.0 && maxYawDelta > 1.5) {
            data.increaseBuffer("Killaura", 2.0);
            if (data.getBuffer("Killaura") > 10) {
                plugin.flag(p, "Killaura",
                        String.format("perfect-center (mean=%.2fdeg stddev=%.2f)", meanAngle, stdAngle), e);
                data.setBuffer("Killaura", 4.0);
            }
        } else {
            data.decreaseBuffer("Killaura", 0.3);
        }
    }

    /**
     * Looks for yaw changes that are near-exact multiples of one step and for pitch that stays
     * frozen while the player moves vertically.
     */
    private void checkSyntheticRotation(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace() || data.isLenient()) return;

        if (data.getPing() > 140) {
            data.decreaseBuffer("AimAssist", 0.6);
            return;
        }

        List<Float> yawDeltas = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        if (yawDeltas.size() < 30) return;
        if (data.getClickIntervals().size() < 8 || data.getAttackCount() < 12) {
            data.decreaseBuffer("AimAssist", 0.4);
            return;
        }

        // Drops yaw changes more than 2 standard deviations from the mean before the step search.
        List<Float> filtered = filterOutliers(yawDeltas, 2.0);
        if (filtered.size() < 20) return;

        List<Double> micro = new ArrayList<>();

        for (float v : filtered) {
            if (Math.abs(v) > 0.025) {
                micro.add((double) Math.abs(v));
            }
        }

        if (micro.size() < 18) return;

        double gcd = gcdOfDoubles(micro);
        // The step is floored at 0.001 so the ratios below never divide by zero.
        if (gcd < 0.001) gcd = 0.001;

        double synthScore = 0.0;

        // Counts changes within 0.10 of a whole multiple of the step. Example: step 0.15 with 0.3,
        // 0.45 and 0.61 gives ratios 2, 3 and 4.07, all counted.
        for (double m : micro) {
            double ratio = m / gcd;
            if (Math.abs(ratio - Math.round(ratio)) < 0.10) {
                synthScore++;
            }
        }

        synthScore /= micro.size();

        double var = variance(micro);
        double avg = micro.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double cps = 1000.0 / Math.max(1, data.getClickIntervals().stream().mapToLong(Long::longValue).average().orElse(180));
        // The bar falls from 0.98 toward 0.94 as changes grow. Example: an average of 0.3 gives
        // 0.94 + 0.04 x 0.8 = 0.972; 1.5 or more gives 0.94.
        double synthThr = 0.94 + (0.04 * (1 - Math.min(1.0, avg / 1.5)));

        // All conditions together: a high share, a real step, low variance, a moderate average and
        // at least 5.5 CPS.
        if (synthScore > synthThr && gcd > 0.0015 && var < 0.030 && avg > 0.20 && avg < 8.0 && cps >= 5.5 && !data.hasSessionGrace()
        ) {
            data.increaseBuffer("AimAssist", 0.45);

            if (data.getBuffer("AimAssist") > 10) {
                plugin.flag(p, "AimAssist",
                        String.format("synthetic-rotation (ratio=%.2f var=%.4f avg=%.3f)",
                                synthScore, var, avg), e);
                data.setBuffer("AimAssist", 5.0);
            }
        }
        else {
            data.decreaseBuffer("AimAssist", 0.9);
        }

        if (pitchDeltas.size() >= 20 && yawDeltas.size() >= 20) {
            double maxPitch = pitchDeltas.stream().mapToDouble(Math::abs).max().orElse(0);
            double minPitch = pitchDeltas.stream().mapToDouble(Math::abs).min().orElse(0);
            double range = maxPitch - minPitch;

            Location lastLocation = data.getLastKnownLocation();
            if (lastLocation != null) {
                // Pitch changes all within 0.0005 and under 0.01, yaw still moving over 1 degree
                // on average, 6.5 CPS or more, and more than 1.5 blocks of height change since the
                // last known location.
                if (range < 0.0005 && maxPitch < 0.01 && avg > 1.0 && cps >= 6.5 && Math.abs(lastLocation.getY() - p.getLocation().getY()) > 1.5) {

                    data.increaseBuffer("AimAssist", 0.35);

                    if (data.getBuffer("AimAssist") > 12) {
                        plugin.flag(p, "AimAssist",
                                String.format("extreme-pitch-lock (range=%.8f)", range), e);
                        data.setBuffer("AimAssist", 6.0);
                    }
                }
            }
        }
    }

    /**
     * Folds gcdDouble over the list; it stops early once the result falls under 0.001. Fewer than
     * two values give 0.
     */
    private double gcdOfDoubles(List<Double> values) {
        if (values.size() < 2) return 0;

        double g = values.get(0);

        for (int i = 1; i < values.size(); i++) {
            g = gcdDouble(g, values.get(i));
            if (g < 0.001) return g;
        }

        return g;
    }

    /**
     * Euclid's method on doubles with a tolerance: it stops when the remainder is 0.001 or less.
     * Example: 0.3 and 0.45 give remainders 0.3, 0.15 and about 0, so the result is 0.15.
     */
    private double gcdDouble(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);

        while (b > 0.001) {
            double tmp = b;
            b = a % b;
            a = tmp;
        }

        return a;
    }

    private void checkInventoryCombat(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace())
        {
            return;
        }

        // +2 per attack while the inventory is open, so the fourth one (8) is the first above 6;
        // with rollback on, that hit is cancelled.
        if (data.isInventoryOpen()) {
            data.increaseBuffer("InventoryCombat", 2.0);
            if (data.getBuffer("InventoryCombat") > 6) {
                plugin.flag(p, "InventoryCombat", "attack with open inventory", e);
                if (plugin.isRollbackEnabled()) e.setCancelled(true);
                data.setBuffer("InventoryCombat", 2.0);
            }
        } else {
            data.decreaseBuffer("InventoryCombat", 0.8);
        }
    }

    /**
     * Runs several rotation-smoothness tests on the KillauraSoft buffer and reports them as
     * "Killaura (Legit)".
     */
    private void checkLegitRotation(Player p, PlayerData data, Entity target, EntityDamageByEntityEvent e) {
        List<Float> yawDelta = data.getYawDeltas();
        List<Float> pitchDelta = data.getPitchDeltas();
        if (yawDelta.size() < 12 || pitchDelta.size() < 12) return;

        double cps = 1000.0 / Math.max(1, data.getClickIntervals().stream().mapToLong(Long::longValue).average().orElse(500));

        double yawStdDev = floatStdDev(yawDelta);
        double pitchStdDev = floatStdDev(pitchDelta);

        // Sum of population deviations of yaw and pitch changes; under 0.05 with some real turning
        // counts as smooth.
        double totalDev = yawStdDev + pitchStdDev;

        // Looks at signed values, so only a positive yaw change above 2 degrees counts.
        boolean hasSignificantSwing = yawDelta.stream().anyMatch(d -> d > 2.0f);

        if (totalDev < 0.05 && hasSignificantSwing) {
            data.increaseBuffer("KillauraSoft", 1.5);
            if (data.getBuffer("KillauraSoft") > 5) {
                plugin.flag(p, "Killaura (Legit)",
                        String.format("rotation-smooth (dev=%.5f)", totalDev), e);
                data.setBuffer("KillauraSoft", 4.0);
            }
        }

        // Pitch almost fixed while yaw moves clearly, at 7 CPS or more.
        if (pitchStdDev < 0.01 && yawStdDev > 0.6 && !data.hasSessionGrace() && cps >= 7.0) {
            data.increaseBuffer("KillauraSoft", 2.0);
            if (data.getBuffer("KillauraSoft") >= 5) {
                plugin.flag(p, "Killaura (Legit)",
                        String.format("frozen-pitch (yDev=%.3f pDev=%.5f cps=%.1f)", yawStdDev, pitchStdDev, cps), e);
                data.setBuffer("KillauraSoft", 3.5);
            }
        }

        // entropy returns 1.0 for fewer than 16 values, so the low-entropy tests cannot pass on a
        // short list.
        double entropy = entropy(yawDelta);
        if (entropy < 0.4 && hasSignificantSwing && yawDelta.size() >= 16 && cps >= 6.0) {
            data.increaseBuffer("KillauraSoft", 1.8);
            if (data.getBuffer("KillauraSoft") >= 8) {
                plugin.flag(p, "Killaura (Legit)",
                        String.format("low-entropy (H=%.3f cps=%.1f)", entropy, cps), e);
                data.setBuffer("KillauraSoft", 3.5);
            }
        }

        if (yawDelta.size() >= 16 && cps >= 5.0) {
            double maxDelta = yawDelta.stream().mapToDouble(Math::abs).max().orElse(0);
            double minDelta = yawDelta.stream().mapToDouble(Math::abs).min().orElse(0);
            double range = maxDelta - minDelta;
            // All absolute yaw changes within 0.5 degrees of each other while the largest is above
            // 1.
            if (range < 0.5 && maxDelta > 1.0) {
                data.increaseBuffer("KillauraSoft", 1.0);
                if (data.getBuffer("KillauraSoft") > 7) {
                    plugin.flag(p, "Killaura (Legit)",
                            String.format("flat-delta-range (range=%.3f max=%.3f)", range, maxDelta), e);
                    data.setBuffer("KillauraSoft", 4.0);
                }
            }
        }

        if (yawDelta.size() >= 10) {
            List<Double> jerk = new ArrayList<>();
            for (int i = 0; i < yawDelta.size() - 2; i++) {
                double d1 = Math.abs(yawDelta.get(i) - yawDelta.get(i + 1));
                double d2 = Math.abs(yawDelta.get(i + 1) - yawDelta.get(i + 2));
                // Change of the step-to-step difference over three consecutive yaw changes.
                // Example: 1.0, 1.2, 1.4 gives differences 0.2 and 0.2, so 0.
                jerk.add(Math.abs(d1 - d2));
            }
            double jerkStd = listStdDev(jerk);
            if (jerkStd < 0.0003 && hasSignificantSwing && yawDelta.get(0) > 0.1) {
                data.increaseBuffer("KillauraSoft", 1.5);
                if (data.getBuffer("KillauraSoft") > 7) {
                    plugin.flag(p, "Killaura (Legit)",
                            String.format("consistent-jerk (var=%.6f)", jerkStd), e);
                    data.setBuffer("KillauraSoft", 3.5);
                }
            }
        }

        // Above 10 CPS with entropy under 0.3.
        if (cps > 10.0 && entropy < 0.3 && hasSignificantSwing) {
            data.increaseBuffer("KillauraSoft", 2.0);
            if (data.getBuffer("KillauraSoft") > 8) {
                plugin.flag(p, "Killaura (Legit)",
                        String.format("robotic-cps-aim (H=%.3f cps=%.1f)", entropy, cps), e);
                data.setBuffer("KillauraSoft", 4.0);
            }
        }

        if (yawDelta.size() >= 12 && pitchDelta.size() >= 12) {
            int suspiciousPatterns = 0;
            for (int i = 0; i < yawDelta.size() - 2; i++) {
                double curr = Math.abs(yawDelta.get(i));
                double next = Math.abs(yawDelta.get(i + 1));
                double diff = Math.abs(curr - next);
                // Counts neighbouring yaw changes above 0.5 degrees that differ by under 0.01; six
                // or more raise the buffer.
                if (curr > 0.5 && diff < 0.01) suspiciousPatterns++;
            }
            if (suspiciousPatterns >= 6 && hasSignificantSwing) {
                data.increaseBuffer("KillauraSoft", 2.0);
                if (data.getBuffer("KillauraSoft") > 8) {
                    plugin.flag(p, "Killaura (Legit)",
                            String.format("cinematic-smoothing (hits=%d)", suspiciousPatterns), e);
                    data.setBuffer("KillauraSoft", 4.0);
                }
            }
        }

    }

    /**
     * Scores hits made with odd vertical motion that suggests faked critical hits, after ruling
     * out exempt states and surroundings.
     */
    private void checkCriticals(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        // Flight permission, vehicles, exemptions and fewer than 3 move ticks drain the buffer and
        // end the check.
        if (data.isCriticalsExempt()
                || p.getAllowFlight() || p.isInsideVehicle()
                || data.isAttackExempt()
                || data.getMoveTicks() < 3) {
            data.decreaseBuffer("Criticals", 0.5);
            return;
        }

        Location loc = p.getLocation();
        double dy = data.getDeltaY();
        double prevDy = data.getLastDeltaY();
        double absDy = Math.abs(dy);
        long now = System.currentTimeMillis();

        boolean inLiquid =
                movementListener.isInLiquid(loc);

        boolean onClimb =
                movementListener.isOnClimbable(loc);

        boolean wasOnGroundInPrevTick =
                data.wasOnGround();

        boolean onGround =
                data.isOnGround();

        float fallDist = p.getFallDistance();

        // On ground, in liquid, on a climbable or within 800 ms of an exemption clears both
        // counters.
        if (onGround ||
                inLiquid ||
                onClimb ||
                now - data.getLastExemptionTime() < 800) {

            data.decreaseBuffer("Criticals", 0.6);
            data.resetCritCount();
            data.resetMicroHopStreak();
            return;
        }

        // Already falling
        if (fallDist > 0.08f && dy < -0.02) {
            data.decreaseBuffer("Criticals", 0.8);
            data.resetCritCount();
            data.resetMicroHopStreak();
            return;
        }

        // Block-based whitelist
        Material blockAt = loc.getBlock().getType();
        String blockName = blockAt.name();

        // Substring matches on the block at the feet, so any material whose name contains one of
        // these words exempts the hit.
        boolean materialExempt =
                blockName.contains("VINE") ||
                        blockName.contains("LADDER") ||
                        blockName.contains("WATER") ||
                        blockName.contains("LAVA") ||
                        blockName.contains("SLIME") ||
                        blockName.contains("HONEY") ||
                        blockName.contains("BED") ||
                        blockName.contains("STAIRS") ||
                        blockName.contains("SLAB");

        if (materialExempt) {
            data.decreaseBuffer("Criticals", 0.8);
            data.resetCritCount();
            data.resetMicroHopStreak();
            return;
        }

        // COBWEB exception
        if (blockAt == Material.COBWEB) {
            data.decreaseBuffer("Criticals", 1.0);
            data.resetCritCount();
            data.resetMicroHopStreak();
            return;
        }

        List<Vector> history =
                data.getVelocityHistory();

        // Packet burst detection
        if (history.size() >= 2 && data.getAirTicks() <= 2 && fallDist < 0.03f) {
            double v0 = history.get(0).getY();
            double v1 = history.get(1).getY();

            // The first history entry moves down while the second moves slightly up (between 0.02
            // and 0.22), and the previous tick was airborne.
            if (v0 < -0.03 &&
                    v1 > 0.02 &&
                    v1 < 0.22 &&
                    !wasOnGroundInPrevTick) {

                data.incrementCritCount();

                data.increaseBuffer("Criticals", 2.5);

                // Needs two such bursts in the count and a buffer of 5; the return below ends the
                // check either way.
                if (data.getCritCount() >= 2 &&
                        data.getBuffer("Criticals") >= 5.0) {

                    plugin.flag(p, "Criticals",
                            String.format(
                                    "packet-burst-strict (m0=%.3f m1=%.3f)",
                                    v0, v1
                            ), e);

                    data.setBuffer("Criticals", 2.0);
                }
                return;
            }
        }
        if (!wasOnGroundInPrevTick &&
                !onGround &&
                data.getAirTicks() <= 2 &&
                fallDist < 0.03f) {

            // A vertical change between -0.003 and 0.085, nearly equal to the previous one, counts
            // as a micro hop.
            boolean deltaYValid =
                    dy > -0.003 && dy < 0.085;

            boolean noFallDistance =
                    p.getFallDistance() < 0.08f;

            boolean varianceStable =
                    Math.abs(dy - prevDy) < 0.012;

            if (deltaYValid &&
                    noFallDistance &&
                    varianceStable) {

                data.incrementMicroHopStreak();

                // Weight grows with the streak. Example: streaks 1, 2 and 3 add 1.15, 1.4 and
                // 1.65; it caps at 2.4 from a streak of 6.
                double weight =
                        0.9 + Math.min(1.5,
                                data.getMicroHopStreak() * 0.25
                        );

                data.increaseBuffer("Criticals", weight);

                // From an empty buffer three hops reach 4.2, so a fourth is needed before the
                // buffer reaches 5.
                if (data.getMicroHopStreak() >= 3 &&
                        data.getBuffer("Criticals") >= 5.0) {

                    plugin.flag(p, "Criticals",
                            String.format(
                                    "micro-hop-crit (streak=%d y=%.4f prev=%.4f)",
                                    data.getMicroHopStreak(), dy, prevDy
                            ), e);

                    data.setBuffer("Criticals", 2.0);
                }

                return;
            }
        }
        else {
            // Failing the air-tick or fall-distance precondition clears the streak.
            data.resetMicroHopStreak();
        }

        if (!wasOnGroundInPrevTick &&
                onGround &&
                absDy < 0.001) {

            data.incrementCritCount();

            data.increaseBuffer("Criticals", 2.0);

            if (data.getCritCount() >= 2 &&
                    data.getBuffer("Criticals") >= 5.0) {

                plugin.flag(p, "Criticals",
                        "instant-criticals (ground-spoof)", e);

                data.setBuffer("Criticals", 2.5);
            }
            return;
        }

        // Four or more counted bursts left over from earlier hits keep raising the buffer.
        if (data.getCritCount() >= 4) {

            data.increaseBuffer("Criticals", 1.5);

            if (data.getBuffer("Criticals") > 6) {

                plugin.flag(p, "Criticals",
                        "consecutive-suspicious (count=" + data.getCritCount() + ")", e);

                data.setBuffer("Criticals", 2.0);
            }
            return;
        }

        // A hit that matched no pattern clears both counters and drains a little.
        data.resetCritCount();
        data.resetMicroHopStreak();

        data.decreaseBuffer("Criticals", 0.25);
    }

    /**
     * Compares the predicted attack distance with a limit built from ping, jitter, grace, bonuses
     * and movement, then runs an average-reach test, a hitbox test and the broken-block ray.
     */
    private void checkReach(Player p, PlayerData data, Entity target, EntityDamageByEntityEvent e) {

        if (p.getGameMode() == GameMode.CREATIVE) return;

        Location eye      = p.getEyeLocation();
        Vector eyeVec = eye.toVector();
        int ping           = data.getPing();
        double jitter   = data.getLatencyJitter();

        PlayerData targetData = null;
        if (target instanceof Player)
            targetData = plugin.getProfile((Player) target);

        double dist = MovementPredictor.getAimDistance(p, target, 0, data, targetData);

        double simOff = MovementPredictor.getMaxOffset(p, target, data);

        // ping / 2200 capped at 0.25, which is reached at 550 ms; above 250 ms it is scaled by
        // 0.85. Example: ping 300 gives 0.136 x 0.85 = 0.116.
        double pingBonus = Math.min(ping / 2200.0, 0.25);

        // Jitter adds at most 0.035, reached at about 9 ms of jitter.
        double jitterBonus = Math.min(jitter / 250.0, 0.035);

        if (ping > 250) {
            pingBonus *= 0.85;
        }

        double graceBonus = data.hasSessionGrace() ? 0.08 : 0;
        double lenientBonus = data.isLenient() ? 0.12 : 0;

        double reachBonus = data.hasReachBonus() ? 0.25 : 0;
        double switches = data.getTargetSwitches();

        double switchBonus = switches > 15 ? 0.08 : switches > 10 ? 0.04 : 0;

        // A negative predictor offset is treated as 0. Example: offset 0.1, ping 100 (0.045) and
        // jitter 5 (0.02) give about 3.165 blocks.
        double dynamicLimit = 3.0 + Math.max(0, simOff) + pingBonus + jitterBonus + graceBonus + lenientBonus
                + reachBonus + switchBonus + MovementBonus.movementModifiers(p).bonus;

        double targetVel = target.getVelocity().length();

        if (targetVel > 0.1) {
            // A moving target adds 0.3 x its speed, at most 0.15. Example: 0.3 gives 0.09.
            dynamicLimit += Math.min(0.15, targetVel * 0.3);
        }

        // The sample is stored before the average test below reads the list.
        data.addReachSample(dist);

        boolean deepCheck = data.shouldRun("combat-reach-deep", System.currentTimeMillis());

        double seenDist = dist;

        // Example: ping 100 (-0.25) and jitter 12 (-0.10) give 0.65; the clamp keeps it in [0.2,
        // 0.99].
        double confidence = 1.0 - Math.min(0.35, ping / 400.0) - Math.min(0.25, jitter / 120.0);

        if (data.hasSessionGrace()) confidence -= 0.25;
        if (data.isLenient()) confidence -= 0.10;
        if (targetVel > 0.40) confidence -= 0.10;

        confidence = clamp(confidence, 0.2, 0.99);

        if (seenDist > dynamicLimit) {
            double excess = seenDist - dynamicLimit;
            // Over 0.2 blocks of excess weighs 6, less weighs 3; low confidence halves either.
            double w = excess > 0.2 ? 6.0 : 3.0;

            if (confidence < 0.6) w *= 0.5;

            data.increaseBuffer("Reach", w);

            // A single full-weight hit (3 or 6) reaches 2.5 from an empty buffer; a halved 1.5
            // needs two hits.
            double flagThreshold = data.isLenient() ? 4.0 : 2.5;

            if (data.getBuffer("Reach") >= flagThreshold) {
                if (!alertFilter.evaluate(p, "Reach", excess, String.format("%.2f", seenDist)).suppressed) {
                    plugin.flag(p, "Reach", String.format("%.2f", seenDist), e);
                    // Only cancel if very high confidence
                    if (plugin.isRollbackEnabled() && confidence > 0.7 && (excess > 0.1 || seenDist > 3.8))
                        e.setCancelled(true);
                }
                // The buffer resets to 1 even when the alert filter suppressed the message.
                data.setBuffer("Reach", 1.0);
            }

        } else {
            data.decreaseBuffer("Reach", 0.15);
            // An in-range hit also clears the alert filter's Reach state.
            alertFilter.reset(p, "Reach");
        }

        // The average test runs only when this hit is beyond 3.15 blocks, the deep gate allows it
        // and there is no grace.
        if (deepCheck && dist > 3.15 && !data.hasSessionGrace()) {
            List<Double> reaches = data.getReachSamples();
            if (reaches.size() >= 15) {
                double avg = reaches.stream().mapToDouble(d -> d).average().orElse(0.0);
                // Example: ping 100 gives 3.20 + 0.045 = 3.245; half the switch bonus is added.
                if (avg > 3.20 + pingBonus + (switchBonus * 0.5)) {
                    // At +1.2 per hit, about six high-average hits take the buffer above 6.
                    data.increaseBuffer("ReachHeuristic", 1.2);
                    if (data.getBuffer("ReachHeuristic") > 6) {
                        plugin.flag(p, "Reach", String.format("%.2f"
                                , avg), e);
                        data.setBuffer("ReachHeuristic", 3.0);
                    }
                } else {
                    data.decreaseBuffer("ReachHeuristic", 0.3);
                }
            }
        }

        if (plugin.isCheckEnabled("combat", "hitbox") && !data.hasSessionGrace()) {

            double baseExp = BASE_HITBOX;

            double pingComp = Math.min(0.06, ping / 2500.0);

            double jitterComp = Math.min(0.04, jitter / 500.0);

            double targetMoveBonus = target.getVelocity().length() > 0.12 ? 0.04 : 0;

            // Example: ping 50 (0.02) and jitter 10 (0.02) on a still target give 0.18 + 0.04 =
            // 0.22 blocks.
            double finalExp = baseExp + pingComp + jitterComp + targetMoveBonus;

            // Only the current location is tested here, unlike the path of positions in
            // checkKillauraReach.
            BoundingBox loose = hitboxFor(target, target.getLocation())
                    .expand(finalExp);

            Vector lookDir = eye.getDirection();

            // Only distances between 2.2 blocks and 0.35 above the reach limit are scored, so very
            // close and out-of-range hits do not count as ray misses.
            boolean plausible = dist > 2.2 && dist < dynamicLimit + 0.35;

            if (loose.rayTrace(eyeVec, lookDir, 7.5) == null && plausible && !data.isLenient() && ping < 140) {
                data.increaseBuffer("Hitbox", 0.9);
                if (data.getBuffer("Hitbox") > 6) {
                    plugin.flag(p, "Hitbox", "misaligned ray (extreme expansion)", e);
                    data.setBuffer("Hitbox", 2.5);
                }
            } else {
                data.decreaseBuffer("Hitbox", 0.35);
            }
        }

        if (plugin.isCheckEnabled("combat", "reach")) {
            // Marks on the profile whether a recently broken block lies between the eye and the
            // target.
            updateBlockRay(p, data, target.getLocation());
        }
    }

    /**
     * Players get a fixed 0.6 x 1.8 box; other entities take the width and height of their current
     * box. The box is placed at loc with the X width used for both horizontal sides.
     */
    private BoundingBox hitboxFor(Entity entity, Location loc) {
        double w = 0.6, h = 1.8;
        if (!(entity instanceof Player)) {
            BoundingBox b = entity.getBoundingBox();
            w = b.getWidthX();
            h = b.getHeight();
        }
        return new BoundingBox(
                loc.getX() - w / 2, loc.getY(), loc.getZ() - w / 2,
                loc.getX() + w / 2, loc.getY() + h, loc.getZ() + w / 2
        );
    }

    /**
     * Flags sprinting attackers whose horizontal speed stays at 95% or more of the previous sample
     * when they hit.
     */
    private void checkKeepSprint(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        if (!p.isSprinting())
            return;

        if (data.isLenient())
            return;

        if (data.getMoveTicks() < 10)
            return;

        double attackerMotion = data.getHorizontalSpeed();

        if (attackerMotion <= 0.22)
            return;

        double prevMotion = data.getLastHorizontalSpeed();

        if (prevMotion <= 0.0)
            return;

        // Example: 0.28 after 0.29 gives 0.966, which counts.
        double retention = attackerMotion / prevMotion;

        if (retention >= 0.95) {

            // At +1.2 per hit, seven hits take an empty buffer to 8.4; the flag is reported as
            // Killaura.
            data.increaseBuffer("KeepSprint", 1.2);

            if (data.getBuffer("KeepSprint") >= 8) {

                plugin.flag(p, "Killaura", "KeepSprint (velocity reduction check)", e);

                data.setBuffer("KeepSprint", 4.0);
            }

        } else {
            data.decreaseBuffer("KeepSprint", 0.3);
        }
    }

    private void checkMultiAura(Player attacker, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent e) {
        List<Entity> prev = data.getRecentTargets();
        // The early returns here also skip checkMultiTargetWindow, so hit recording for the window
        // check only happens when a different earlier target was hit within 120 ms.
        if (prev.isEmpty()) return;

        Entity last = prev.get(0);
        if (last == null || last.getEntityId() == currentTarget.getEntityId()) {
            return;
        }

        long delta = now - data.getLastAttackTime();
        if (delta > 120) return;

        org.bukkit.util.Vector eyePos = attacker.getEyeLocation().toVector();
        // Directions run from the eye to each target's feet; zero-length vectors return before
        // normalizing.
        org.bukkit.util.Vector lastPos = last.getLocation().toVector().subtract(eyePos);
        org.bukkit.util.Vector currPos = currentTarget.getLocation().toVector().subtract(eyePos);

        if (lastPos.lengthSquared() < 1e-6 || currPos.lengthSquared() < 1e-6) return;

        double cosAngle = clamp(lastPos.normalize().dot(currPos.normalize()), -1.0, 1.0);

        double angle = Math.toDegrees(Math.acos(cosAngle));

        // A switch of more than 85 degrees within 70 ms adds to both MultiAura and KillauraSoft;
        // the second such switch (4.4) flags.
        if (angle > 85 && delta < 70 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("MultiAura", 2.2);
            data.increaseBuffer("KillauraSoft", 1.2);

            if (data.getBuffer("MultiAura") > 4) {
                plugin.flag(attacker, "MultiAura",
                        String.format("rapid-switch (%.1fdeg in %dms)", angle, delta), e);
                data.setBuffer("MultiAura", 2.0);
            }
        }

        checkMultiTargetWindow(attacker, data, currentTarget, now, e);
    }

    private void checkMultiTargetWindow(Player attacker, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent e) {
        // Records the hit first, so the current target is part of the 500 ms count.
        data.recordTargetHit(currentTarget.getEntityId(), now);

        int unique = data.countUniqueTargets(now, 500);

        List<Long> ivs = data.getClickIntervals();
        double cps = ivs.isEmpty() ? 0 : 1000.0 / ivs.stream().mapToLong(Long::longValue).average().orElse(1000);

        // Three or more different targets in 500 ms above 8 CPS add 3; the third such hit (9)
        // flags.
        if (unique >= 3 && cps > 8.0 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("MultiAuraWindow", 3.0);
            if (data.getBuffer("MultiAuraWindow") > 8) {
                plugin.flag(attacker, "MultiAura",
                        String.format("multi-target (%d unique in 500ms cps=%.1f)", unique, cps), e);
                data.setBuffer("MultiAuraWindow", 4.0);
            }
        } else {
            data.decreaseBuffer("MultiAuraWindow", 0.5);
        }
    }

    /**
     * Each buffer above its floor adds a risk entry of base plus a capped share of the buffer.
     * Example: Killaura at 10 adds 0.9 + 1.0 = 1.9.
     */
    private void updateCombatFlags(PlayerData data, long now) {
        if (data.getBuffer("Reach") > 1.0)
            data.addRisk("combat-reach", 0.8 + Math.min(1.5, data.getBuffer("Reach") * 0.12), now);
        if (data.getBuffer("Hitbox") > 1.5)
            data.addRisk("combat-hitbox", 0.6 + Math.min(1.2, data.getBuffer("Hitbox") * 0.10), now);
        if (data.getBuffer("Killaura") > 2.0)
            data.addRisk("combat-killaura", 0.9 + Math.min(1.8, data.getBuffer("Killaura") * 0.10), now);
        if (data.getBuffer("KillauraSoft") > 2.5)
            data.addRisk("combat-killaura-soft", 0.7 + Math.min(1.4, data.getBuffer("KillauraSoft") * 0.08), now);
        if (data.getBuffer("Criticals") > 1.2)
            data.addRisk("combat-criticals", 0.6 + Math.min(1.2, data.getBuffer("Criticals") * 0.12), now);
        if (data.getBuffer("MultiAura") > 1.2)
            data.addRisk("combat-multiaura", 0.7 + Math.min(1.4, data.getBuffer("MultiAura") * 0.11), now);
        // Reads the "Autoclicker" buffer written by checkAutoclickerTiming and checkTickQuantized.
        if (data.getBuffer("Autoclicker") > 1.2)
            data.addRisk("combat-autoclicker", 0.6 + Math.min(1.2, data.getBuffer("Autoclicker") * 0.09), now);
        if (data.getBuffer("KillauraML") > 1.0)
            data.addRisk("combat-aim-ml", 0.9 + Math.min(1.8, data.getBuffer("KillauraML") * 0.12), now);
    }

    private void checkCorrelatedRisk(Player attacker, PlayerData data, Entity target, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace() || data.isLenient()) return;

        long now = System.currentTimeMillis();
        double accuracyRisk = data.getAccuracyRisk();
        double crossConfidence = data.getCrossConfidence();

        // Example: accuracy risk 1.0, cross 0.6, Killaura buffer 6 (1.4), trust 0.5 (0.5), two
        // correlated flags (0.4), accuracy 0.8 (0.24), jitter 12 (-0.1) and ping 70 (-0.1) sum to
        // 3.94.
        double correlatedRisk = accuracyRisk + crossConfidence + Math.max(0, data.getBuffer("Killaura") - 2.0) * 0.35
                + (1.0 - data.getTrustScore()) * 1.00 + Math.min(0.80, data.getCorrelatedFlags() * 0.20) + Math.max(0, data.getAccuracy() - 0.70) * 2.40
                - Math.min(0.80, data.getLatencyJitter() / 120.0) - Math.min(0.40, data.getPing() / 700.0);

        // Both a total of 3.5 and a cross confidence of 0.30 are required; otherwise the
        // correlation decays.
        if (correlatedRisk < 3.5 || crossConfidence < 0.30) {
            data.decayCorrelation(0.12);
            return;
        }

        if (!shouldFlag(data, "KillauraCorrelation", correlatedRisk, now)) {
            return;
        }

        plugin.flag(attacker, "Killaura", String.format("correlated-heuristics (conf=%.2f risk=%.2f cross=%.2f kBuf=%.2f)", correlatedRisk, accuracyRisk, crossConfidence, data.getBuffer("Killaura")), e);
        // After a flag the Killaura buffer rises and the correlation buffer grows by 1, capped at
        // 10.
        data.increaseBuffer("Killaura", 1.20);
        data.setBuffer("KillauraCorrelation", Math.min(10.0, data.getBuffer("KillauraCorrelation") + 1.0));
        data.recordFlagSource("killaura-correlation");
    }

    private void checkAimMl(Player attacker, PlayerData data, EntityDamageByEntityEvent e, long now) {
        // getLastAttackTime was just set in onAttack to the last use time or now, so this returns
        // when that use time is more than 1.5 s old.
        if (now - data.getLastAttackTime() > 1500) {
            return;
        }

        if (!data.shouldRun("combat-aim-ml", now)) {
            return;
        }

        double trust = data.getTrustScore();

        // Highly trusted players with no correlated flags are scored only when a second, separate
        // gate allows it.
        if (trust > 0.82 && data.getCorrelatedFlags() == 0 && !data.shouldRun("combat-aim-ml-trusted", now)) {
            return;
        }

        double prob;

        // A score computed within the last 40 ms is reused instead of recomputed.
        if (now - data.getLastMlScoreTime() <= 40) {
            prob = data.getLastMlScore();
        } else {
            prob = SampleStatistics.botProbability(data.getYawDeltas(), data.getPitchDeltas());
            data.setMlScore(prob, now);
        }

        double ewma = data.updateMlEwma(prob);

        if (data.getMlSampleCount() < 10) {
            return;
        }

        double cross = data.getCrossConfidence();

        double threshold = 0.78;
        if (data.getMlBaselineCount() >= 25) {
            // Once 25 baseline samples exist: mean + max(0.08, 2.2 x std), clamped to [0.72,
            // 0.92]. Example: mean 0.5 and std 0.05 give 0.61, raised to 0.72.
            threshold = Math.min(Math.max(0.72, data.getMlBaselineMean() + Math.max(0.08, data.getMlBaselineStd() * 2.20)), 0.92);
        }

        if (ewma >= threshold) {
            data.increaseBuffer("KillauraML", 1.10);
            data.addRisk("combat-aim-ml", 1.0 + Math.min(1.5, (ewma - 0.70) * 3.0), now);
            // High cross confidence also records the model as a flag source.
            if (cross >= 0.70) {
                data.recordFlagSource("killaura-ml");
            }
        } else {
            data.decreaseBuffer("KillauraML", 0.12);
        }

        if (data.getBuffer("KillauraML") >= 6.0 && cross >= 0.80 && !data.hasSessionGrace() && !data.isLenient()) {
            // Example: ewma 0.85, cross 0.85 and trust 0.4 give 1.8 + 1.53 + 0.85 + 0.6 = 4.78,
            // which gets the shorter 400 ms cooldown in shouldFlag.
            double mlConfidence = 1.80 + (ewma * 1.80) + cross + (1.0 - data.getTrustScore());
            if (!shouldFlag(data, "KillauraML", mlConfidence, now)) {
                return;
            }
            plugin.flag(attacker, "Killaura", String.format("aim-ml (score=%.3f ewma=%.3f thr=%.3f cross=%.2f conf=%.2f)", prob, ewma, threshold, cross, mlConfidence), e);
            data.increaseBuffer("Killaura", 1.20);
            data.setBuffer("KillauraML", 2.80);
        }
    }

    /**
     * Weighs hits on several recent targets spread widely around the attacker within a short time,
     * with windows and weights shifted by trust and ping.
     */
    private void checkMultiAuraSpread(Player p, PlayerData data, Entity target, long now, EntityDamageByEntityEvent e) {
        double trust = data.getTrustScore();
        int ping = data.getPing();
        List<Entity> recent = data.getRecentTargets();

        // Example: trust 0.5 and ping 120 give 180 + 25 = 205 ms.
        long switchWindow = 180;

        if (trust > 0.75) {
            switchWindow += 40;
        } else if (trust < 0.40) {
            switchWindow -= 20;
        }

        if (ping > 200) {
            switchWindow += 50;
        } else if (ping > 100) {
            switchWindow += 25;
        }

        // Still the previous attack's time, since onAttack updates it only after this check.
        long timeSinceSwitch = now - data.getLastAttackTime();

        if (timeSinceSwitch > switchWindow) return;

        int otherCount = 0;

        double maxSpread = 0;

        Set<Integer> seen = new HashSet<>();

        // The set holds the current target, so it and repeats of any earlier target are skipped in
        // the loop.
        seen.add(target.getEntityId());

        Location eye = p.getEyeLocation();

        org.bukkit.util.Vector currDir = target.getLocation()
                .toVector()
                .subtract(eye.toVector())
                .normalize();

        for (Entity other : recent) {
            if (other == null || !other.isValid() ||
                    seen.contains(other.getEntityId())) continue;

            otherCount++;

            seen.add(other.getEntityId());

            org.bukkit.util.Vector dir =
                    other.getLocation()
                            .toVector()
                            .subtract(eye.toVector())
                            .normalize();

            double angle =
                    Math.toDegrees(
                            Math.acos(
                                    clamp(currDir.dot(dir), -1, 1)
                            )
                    );

            // The allowed angle is 120 degrees, +20 for high trust, -15 for low trust and +15
            // above 150 ms of ping.
            double maxAngle = 120;

            if (trust > 0.75) {
                maxAngle += 20;
            } else if (trust < 0.40) {
                maxAngle -= 15;
            }

            if (ping > 150) maxAngle += 15;

            if (angle > maxAngle && !data.hasSessionGrace()) {

                double angW = 1.5;

                if (trust > 0.75) {
                    angW *= 0.7;
                } else if (trust < 0.40) {
                    angW *= 1.3;
                }

                data.increaseBuffer("MultiAura", angW);
            }

            if (angle > maxSpread) maxSpread = angle;
        }

        double needed = 5.0;

        if (trust > 0.75) {
            needed += 2.0;
        } else if (trust < 0.40) {
            needed -= 1.5;
        }

        if (otherCount >= 2) {

            // Tighter window for multi-aura
            double expectedWindow = (maxSpread / (360.0 * 2.0)) * 1000.0 + 80;

            if (trust > 0.75) {
                expectedWindow *= 0.8;
            } else if (trust < 0.40) {
                expectedWindow *= 1.2;
            }

            if (timeSinceSwitch < expectedWindow) {
                data.increaseBuffer("MultiAura", 2.0);

                if (data.getBuffer("MultiAura") > needed) {
                    plugin.flag(p, "MultiAura",
                            String.format(
                                    "%d targets (%.0fdeg in %dms)",
                                    otherCount + 1,
                                    maxSpread,
                                    timeSinceSwitch
                            ),
                            e);

                    // After a flag the buffer drops to 60% of the needed level.
                    data.setBuffer("MultiAura",
                            needed * 0.6
                    );
                }
            } else {
                data.decreaseBuffer("MultiAura", 0.5);
            }
        } else if (otherCount >= 1 && data.getTargetSwitches() > 15) {
            data.increaseBuffer("MultiAura", 0.8);

            if (data.getBuffer("MultiAura") > needed) {

                plugin.flag(p, "MultiAura", "switch-spam", e);

                data.setBuffer("MultiAura", 5.0);
            }
        } else {
            data.decreaseBuffer("MultiAura", 0.2);
        }
    }

    /**
     * Flags sprinting faster than expected while an item is in use, for a list of usable item
     * names.
     */
    private void checkNoSlow(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace()) return;
        if (!data.isUsingItem()) return;

        if (!p.isSprinting())
            return;

        ItemStack held = p.getInventory().getItemInMainHand();

        if (held == null || held.getType() == Material.AIR)
            return;

        String name = held.getType().name();

        boolean canUse = name.contains("BOW") || name.contains("CROSSBOW") || name.contains("SWORD") || name.contains("SHIELD") || name.equals("POTION") || name.contains("FOOD") || name.contains("EAT") || name.equals("TRIDENT");

        if (!canUse)
            return;

        double horizontalSpeed = data.getHorizontalSpeed();

        double expected = 0.18;

        if (p.hasPotionEffect(PotionEffectType.SPEED)) {

            PotionEffect speed =
                    p.getPotionEffect(PotionEffectType.SPEED);

            if (speed != null)
                expected *=
                        1.0 + (0.2 * (speed.getAmplifier() + 1));

        }

        if (data.isLenient())
            expected += 0.10;

        if (horizontalSpeed > expected && data.getMoveTicks() > 5) {

            // At +1 per attack, the sixteenth fast hit from an empty buffer is the first above 15.
            data.increaseBuffer("NoSlow",1.0);

            if (data.getBuffer("NoSlow") > 15) {
                plugin.flag(p,"NoSlow", String.format("sprint-item (v=%.3f exp=%.3f item=%s)",
                        horizontalSpeed,
                        expected,
                        held.getType().name()
                ), e);
                data.setBuffer("NoSlow",5.0);
            }
        }
        else {
            data.decreaseBuffer("NoSlow",0.5);
        }
    }

    /**
     * Runs the packet aim check against the target's current location.
     */
    public void checkAttackAt(Player p, Entity target) {
        checkPacketAim(p, target, target.getLocation());
    }

    /**
     * Aim check against an explicit target location. Only player targets are checked, and grace or
     * lenient players return before anything runs.
     */
    public void checkPacketAim(Player p, Entity target, Location targetLoc) {
        PlayerData data = plugin.getProfile(p);
        if (data == null || !plugin.isAlertsEnabled()) return;
        if (data.hasSessionGrace() || data.isLenient()) return;
        if (!(target instanceof Player)) return;

        boolean lenient = data.isLenient();
        long now = System.currentTimeMillis();

        // Packet-based rotation check
        Location loc = p.getLocation();

        double dx = targetLoc.getX() - loc.getX();
        double dz = targetLoc.getZ() - loc.getZ();
        // Ideal yaw and pitch from the attacker's feet plus eye height to the target's mid-height.
        float expectedYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float expectedPitch = (float) Math.toDegrees(Math.atan2(-(targetLoc.getY() + target.getHeight()/2 - (loc.getY() + p.getEyeHeight())), Math.sqrt(dx*dx+dz*dz)));

        float yDiff = Math.abs(normalizeAngle(loc.getYaw() - expectedYaw));
        float pDiff = Math.abs(loc.getPitch() - expectedPitch);
 
        float limit = lenient ? 110.0f : 75.0f;
        // Hard deviation (blatant)
        if (yDiff > 95.0f || (!lenient && pDiff > 85.0f)) {
            data.increaseBuffer("Killaura", 10.0);
            data.addRisk("packet-combat-fov", 2.0, now);
            
            if (data.getBuffer("Killaura") >= 18.0) {
                 plugin.flag(p, "Killaura", String.format("blatant-fov (yDiff=%.1f)", yDiff), null);
                 data.setBuffer("Killaura", 8.0);
            }
        } else if (yDiff > limit || (!lenient && pDiff > limit)) {
            data.increaseBuffer("Killaura", lenient ? 2.5 : 2.2);
            data.addRisk("packet-combat-angle", 1.1, now);

            if (data.getBuffer("Killaura") >= 11.0) {
                plugin.flag(p, "Killaura", String.format("blatant-packet (yDiff=%.1f pDiff=%.1f)", yDiff, pDiff), null);
                data.setBuffer("Killaura", 5.0);
            }
        }

        // Timestamp validation (swing vs attack)
        long lastSwing = data.getLastSwingTime();
        // Example: ping 150 allows 850 ms since the last swing.
        long timeoutLimit = 700 + Math.min(data.getPing(), 400);
        
        if (!lenient && (now - lastSwing) > timeoutLimit) {
            if (now - data.getLastGraceTime() > 800) {
                data.increaseBuffer("Killaura", 2.5);
                data.addRisk("packet-combat-noswing", 1.0, now);
                if (data.getBuffer("Killaura") >= 10.0) {
                    plugin.flag(p, "Killaura", "no-swing-packet (" + (now - lastSwing) + "ms)", null);
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }

        // Packet order: rotation, then hit
        long lastRot = data.getLastRotationTime();
        long lastUse = data.getLastUseTime();
        if (!lenient && lastRot > 0 && lastUse > 0) {
            // Positive values mean the use came after the rotation; gaps from 15 to 500 ms are
            // scored.
            long orderDelta = lastUse - lastRot;
            if (orderDelta > 15 && orderDelta < 500) {
                if (!data.hasSessionGrace()) {
                    data.increaseBuffer("Killaura", 2.0);
                    data.addRisk("packet-order", 1.2, now);
                    if (data.getBuffer("Killaura") >= 12.0) {
                        plugin.flag(p, "Killaura", String.format("packet-order (use=%dms after fly)", orderDelta), null);
                        data.setBuffer("Killaura", 4.0);
                    }
                }
            }
        }

        // Post-hit rotation freeze
        List<Float> recentYaw = data.getYawHistory();
        if (recentYaw.size() >= 2 && !lenient) {
             // The newest yaw change is under 0.04 degrees while the aim is more than 22 degrees
             // off.
             float hDelta = Math.abs(normalizeAngle(recentYaw.get(0) - recentYaw.get(1)));
             if (hDelta < 0.04f && yDiff > 22.0f) {
                 data.increaseBuffer("KillauraSoft", 1.6);
                 if (data.getBuffer("KillauraSoft") >= 7.5) {
                     plugin.flag(p, "Killaura (Legit)", String.format("post-hit-rotation-freeze (hDelta=%.3f yDiff=%.1f)", hDelta, yDiff), null);
                     data.setBuffer("KillauraSoft", 3.0);
                 }
             }
        }

        // Aim within 42 degrees on both axes drains the buffer.
        if (yDiff <= 42.0f && pDiff <= 42.0f && (!lenient || (now - lastSwing) <= Math.max(500, timeoutLimit))) {
            data.decreaseBuffer("Killaura", 0.3);
        }
    }

    /**
     * Scores the rate of crystal actions, a rotation snap against the stored crystal rotation, and
     * bursts, then stores this action's time.
     */
    private void checkCrystalPlace(Player p) {
        if (p.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;

        long now = System.currentTimeMillis();
        long lastPlace = data.getLastCrystalPlace();
        long lastFlag = data.getLastCrystalFlag();

        // With no earlier action, lastPlace is 0 and the interval is huge, so it lands in the
        // decay branch.
        long interval = now - lastPlace;
        if (interval < 50 && !data.hasSessionGrace()) {
            data.increaseBuffer("CrystalAura", 2.0);
            // Flags from the rate branches wait 2 s after the previous crystal flag; the buffer
            // keeps rising meanwhile.
            if (data.getBuffer("CrystalAura") > 6 && (now - lastFlag) > 2000) {
                plugin.flag(p, "CrystalAura", "too-fast (" + interval + "ms)", null);
                data.setBuffer("CrystalAura", 3.0);
                data.setLastCrystalFlag(now);
            }
        } else if (interval < 120 && !data.hasSessionGrace()) {
            data.increaseBuffer("CrystalAura", 0.8);
            if (data.getBuffer("CrystalAura") > 10 && (now - lastFlag) > 2000) {
                plugin.flag(p, "CrystalAura", "rapid-rate (" + interval + "ms)", null);
                data.setBuffer("CrystalAura", 4.0);
                data.setLastCrystalFlag(now);
            }
        } else {
            data.decreaseBuffer("CrystalAura", 0.05);
        }

        PlayerData.Rotation rot = data.getCrystalRotation();
        if (rot != null) {
            // Plain differences without angle normalization; more than 30 degrees within 100 ms
            // adds 2.5.
            float yawDiff = Math.abs(p.getLocation().getYaw() - rot.yaw());
            float pitchDiff = Math.abs(p.getLocation().getPitch() - rot.pitch());
            if ((yawDiff > 30 || pitchDiff > 30) && interval < 100) {
                data.increaseBuffer("CrystalAura", 2.5);
                if (data.getBuffer("CrystalAura") > 8) {
                    plugin.flag(p, "CrystalAura", "aim-snap (rot=" + yawDiff + "/" + pitchDiff + ")", null);
                    data.setBuffer("CrystalAura", 4.0);
                }
            }
        }

        // Records the placement (one entry per crystal action) and runs the burst check on it.
        crystalAuraCheck.check(p, data, now);
        // Counts stored placement times in the last 500 ms; six or more add 3.
        long rapidCount = data.getCrystalPlaceTimes().stream().filter(t -> now - t < 500).count();
        if (rapidCount >= 6 && !data.hasSessionGrace()) {
            data.increaseBuffer("CrystalAura", 3.0);
            if (data.getBuffer("CrystalAura") > 6 && (now - lastFlag) > 2000) {
                plugin.flag(p, "CrystalAura", String.format("burst (%d crystals in %dms)", rapidCount, 500L), null);
                data.setBuffer("CrystalAura", 3.0);
                data.setLastCrystalFlag(now);
            }
        }

        // Stored last so the next call measures its interval from this action.
        data.setLastCrystalPlace(now);
    }

    private void checkCrystalSurround(Player p, Location crystalLoc) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getProfile(p);
        if (data == null) return;
        if (data.hasSessionGrace()) return;

        long now = System.currentTimeMillis();
        long lastFlag = data.getLastCrystalFlag();
        // Recorded before the lists are read, so this crystal counts toward the surround test.
        data.recordCrystalLocation(crystalLoc, now);

        // Check if enemy is surrounded by crystals
        List<Long> crystalTimes = data.getCrystalTimes();
        List<Location> crystalLocs = data.getCrystalLocations();

        for (Player other : p.getWorld().getPlayers()) {
            // Only other players within 6 blocks of the new crystal (36 is 6 squared) are tested.
            if (other.getLocation().distanceSquared(crystalLoc) > 36) continue;
            if (other == p) continue;

            // Check if other is surrounded
            Location otherFoot = other.getLocation();
            if (otherFoot.distance(crystalLoc) > 6.0) continue;
            int nearby = 0;
            // The two lists are read in step by index, bounded by the shorter one; only crystals
            // from the last 2 s within 4 blocks of the player's feet count.
            for (int i = 0; i < crystalLocs.size() && i < crystalTimes.size(); i++) {
                if (now - crystalTimes.get(i) < 2000) {
                    Location cl = crystalLocs.get(i);
                    if (cl.distance(otherFoot) < 4.0) nearby++;
                }
            }

            if (nearby >= 4) {
                data.increaseBuffer("CrystalAura", 3.0);
                if (data.getBuffer("CrystalAura") > 8 && (now - lastFlag) > 2000) {
                    plugin.flag(p, "CrystalAura", String.format("surround (%d crystals near %s)", nearby, other.getName()), null);
                    data.setBuffer("CrystalAura", 4.0);
                    data.setLastCrystalFlag(now);
                }
            }
        }
    }

    /**
     * Stores the direction to each broken block and flags when many stored directions are far
     * apart while breaks come within 100 ms.
     */
    private void checkNuker(Player p, PlayerData data, BlockBreakEvent e, long now, long lastBreak)
    {

        if (!plugin.isCheckEnabled("combat","nuker"))
            return;

        // On the first break lastBreak is 0, so this is very large and the time test fails.
        long timeDiff =
                now - lastBreak;

        // Aims at the block's centre, half a block in from its corner.
        Location blockLoc =
                e.getBlock().getLocation()
                        .add(0.5,0.5,0.5);

        Location eye =
                p.getEyeLocation();

        org.bukkit.util.Vector lookVec =
                blockLoc.toVector()
                        .subtract(
                                eye.toVector()
                        )
                        .normalize();

        data.addBreakDirection(lookVec);

        List<org.bukkit.util.Vector> history =
                data.getBreakDirections();

        if (history.size() < 10)
            return;

        int impossibleAngles = 0;

        // Compares every pair once: 10 directions give 45 pairs.
        for (int i = 0; i < history.size() - 1; i++)
        {
            for (int j = i+1; j < history.size(); j++)
            {

                double angle =
                        Math.toDegrees(
                                Math.acos(
                                        Math.max(-1,
                                                Math.min(1,
                                                        history.get(i)
                                                                .dot(history.get(j))
                                                )
                                        )
                                )
                        );

                if (angle > 75)
                    impossibleAngles++;

            }
        }

        // Twelve or more pairs more than 75 degrees apart, and this break within 100 ms of the
        // previous; nine such breaks take an empty buffer above 12.
        if (impossibleAngles >= 12
                && timeDiff < 100
        ) {
            data.increaseBuffer("Nuker",1.5);
            if (data.getBuffer("Nuker") > 12)
            {
                plugin.flag(p,"Nuker", String.format("impossible angular spread (%d pairs, %dms)", impossibleAngles, timeDiff), e);
                data.setBuffer("Nuker",5.0);
            }
        } else {
            data.decreaseBuffer("Nuker",1.0);
        }
    }

    /**
     * Scales each value to millionths and takes the integer GCD; values under 100 millionths are
     * skipped, and a GCD of 1 returns at once.
     */
    private long gcdOfSamples(List<Float> vals) {
        if (vals.size() < 2) return -1;
        long current = 0;
        for (float val : vals) {
            long iv = Math.abs(Math.round(val * 1E06));
            if (iv < 100) continue;
            current = gcd(current, iv);
            if (current == 1) return 1;
        }
        return current;
    }

    /**
     * Euclid's method; gcd(0, x) is x, so starting from 0 works.
     */
    private long gcd(long a, long b) {
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    /**
     * Shannon entropy of the absolute values over 16 equal-width bins, divided by log2(16) = 4 so
     * the result is 0 to 1. Example: values split evenly over two bins give 1 / 4 = 0.25.
     */
    private double entropy(List<Float> values) {
        int bins = 16;
        if (values.size() < bins) return 1.0;
        int[] histo = new int[bins];
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : values) {
            float av = Math.abs(v);
            if (av < min) min = av;
            if (av > max) max = av;
        }
        // Values spread over less than 0.001 give 0.
        if (max - min < 0.001) return 0.0;

        for (float v : values) {
            // The largest value would land in bin 16, so it is clamped into bin 15.
            int bin = (int) Math.min(bins - 1, (Math.abs(v) - min) / (max - min) * bins);
            histo[bin]++;
        }

        double entropy = 0.0;
        for (int count : histo) {
            if (count == 0) continue;
            double p = (double) count / values.size();
            entropy -= p * (Math.log(p) / Math.log(2));
        }
        return entropy / (Math.log(bins) / Math.log(2));
    }

    private void checkWTap(Player p, PlayerData data, long now) {
        if (!plugin.isCheckEnabled("combat", "killaura")) return;
        if (data.hasSessionGrace() || data.isLenient()) return;

        List<Long> sprintResets = data.getSprintResets();
        if (sprintResets.size() < 4) return;

        // Five or more sprint resets in the last 2 s are needed.
        long recent = sprintResets.stream().filter(t -> now - t < 2000).count();
        if (recent < 5) { // need enough samples

            data.decreaseBuffer("WTap", 0.2);

            return;

        }

        // Still the previous attack's click time, since onAttack calls this before
        // setLastClickTime.
        long lastClick = data.getLastClickTime();

        long resets = sprintResets.stream().filter(t -> Math.abs(t - lastClick) < 180).count();

        // Any reset within 180 ms of that click adds 1.5; six such attacks take an empty buffer
        // above 8.
        if (resets >= 1) {
            data.increaseBuffer("WTap", 1.5);

            if (data.getBuffer("WTap") > 8) {

                plugin.flag(p, "WTap", String.format("sprint-reset (freq=%d/2s)", recent), null);

                data.setBuffer("WTap", 4.0);

            }

        } else {

            data.decreaseBuffer("WTap", 0.3);

        }
    }

    /**
     * Keeps values within sigma population standard deviations of the mean; short lists and
     * near-zero spread return the input list itself.
     */
    private List<Float> filterOutliers(List<Float> vals, double sigma) {
        if (vals.size() < 4) return vals;
        double mean = vals.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        double std  = floatStdDev(vals);
        if (std < 0.0001) return vals;
        return vals.stream()
                .filter(v -> Math.abs((v - mean) / std) <= sigma)
                .collect(Collectors.toList());
    }

    /**
     * Estimates mining speed from the tool, efficiency, Haste, Mining Fatigue, ground contact and
     * water at eye level.
     */
    private double breakSpeed(ItemStack tool, Block block, Player p) {

        double speed = 1.0;
        int eff = 0;

        if (tool != null && tool.getType() != Material.AIR) {

            for (Enchantment en : tool.getEnchantments().keySet()) {

                // Both "DIG_SPEED" and "EFFICIENCY" names are accepted.
                String key = en.getName().toUpperCase();

                if (key.contains("DIG_SPEED") || key.contains("EFFICIENCY")) {
                    eff = tool.getEnchantments().get(en);
                    break;
                }
            }

            String tn = tool.getType().name();
            String bn = block.getType().name();

            boolean eligible = false;

            // "PICKAXE" is tested before "AXE", so pickaxes never fall into the axe branch.
            if (tn.contains("PICKAXE")) {

                eligible = bn.contains("STONE") || bn.contains("ORE") || bn.contains("IRON") ||
                        bn.contains("GOLD") || bn.contains("DIAMOND") || bn.contains("NETHERITE") || bn.contains("OBSIDIAN") || bn.contains("DEEPSLATE") ||
                        bn.contains("COAL") || bn.contains("COPPER") || bn.contains("LAPIS") ||
                        bn.contains("EMERALD") || bn.contains("REDSTONE") || bn.contains("NETHERRACK") || bn.contains("BASALT") || bn.contains("BLACKSTONE");

                speed = toolStrength(tn);

            } else if (tn.contains("AXE")) {

                eligible = bn.contains("LOG") || bn.contains("WOOD") || bn.contains("PLANKS") || bn.contains("FENCE") || bn.contains("STAIRS") || bn.contains("CHEST") || bn.contains("SIGN") || bn.contains("DOOR") || bn.contains("GATE");

                speed = toolStrength(tn);

            } else if (tn.contains("SHOVEL")) {

                eligible = bn.contains("DIRT") || bn.contains("GRASS") || bn.contains("SAND") || bn.contains("GRAVEL") || bn.contains("CLAY") || bn.contains("SNOW") || bn.contains("SOUL");

                speed = toolStrength(tn);
            }

            if (eligible && eff > 0) {

                // Efficiency adds level squared plus 1 on matching blocks. Example: a diamond
                // pickaxe with level 5 gives 8 + 26 = 34.
                speed += (eff * eff + 1);

            }
        }

        PotionEffect haste = p.getPotionEffect(PotionEffectType.HASTE);

        if (haste != null) {
            // Haste II multiplies by 1.4.
            speed *= 1.0 + (0.2 * (haste.getAmplifier() + 1));
        }

        PotionEffect fatigue = p.getPotionEffect(PotionEffectType.MINING_FATIGUE);

        if (fatigue != null) {
            // Each Mining Fatigue level multiplies by 0.3 again; level 1 gives 0.3.
            speed *= Math.pow(0.3, fatigue.getAmplifier() + 1);

        }

        // Being off the ground and having the eye in liquid each divide by 5.
        if (!p.isOnGround()) {
            speed /= 5.0;
        }

        if (p.getEyeLocation().getBlock().isLiquid()) {

            speed /= 5.0;

        }

        return speed;
    }

    /**
     * Matches the name prefix; "GOLD" also matches "GOLDEN", and unlisted materials get 2.0.
     */
    private double toolStrength(String name) {

        if (name.startsWith("NETHERITE"))  return 9.0;
        if (name.startsWith("DIAMOND"))  return 8.0;
        if (name.startsWith("GOLD")) return 12.0;
        if (name.startsWith("IRON"))     return 6.0;
        if (name.startsWith("STONE"))    return 4.0;

        return 2.0;

    }

    /**
     * Same size rules as hitboxFor: players 0.6 x 1.8, others their current box size, placed at
     * loc.
     */
    private BoundingBox entityBox(Entity entity, Location loc) {

        double w = 0.6;
        double h = 1.8;

        if (!(entity instanceof Player)) {

            BoundingBox b = entity.getBoundingBox();

            w = b.getWidthX();
            h = b.getHeight();

        }

        return new BoundingBox(
                loc.getX() - w / 2,
                loc.getY(),
                loc.getZ() - w / 2,
                loc.getX() + w / 2,
                loc.getY() + h,
                loc.getZ() + w / 2
        );
    }

    /**
     * The first matching type wins, so order matters: cave spiders hit the spider line, and
     * ageable animals return 1.7 before the Ageable test. Example: a slime of size 4 gives 1.5 +
     * 0.4 = 1.9.
     */
    private double entityHitScale(Entity entity)
    {

        if (entity instanceof Player) return 1.0;

        if (entity instanceof EnderDragon)
            return 2.5;

        if (entity instanceof Wither)
            return 2.5;

        if (entity instanceof ElderGuardian)
            return 2.2;

        if (entity instanceof Enderman ||
                entity instanceof Shulker ||
                entity instanceof Vex)
            return 2.0;

        if (entity instanceof Phantom ||
                entity instanceof Ghast)
            return 2.2;

        if (entity instanceof Spider ||
                entity instanceof CaveSpider)
            return 1.8;

        if (entity instanceof Silverfish ||
                entity instanceof Bee)
            return 2.1;

        if (entity instanceof Slime)
            return 1.5 + ((Slime) entity).getSize() * 0.1;

        if (entity instanceof MagmaCube)
            return 1.5 + ((MagmaCube) entity).getSize() * 0.1;

        if (entity instanceof Zombie ||
                entity instanceof Skeleton ||
                entity instanceof Creeper)
            return 1.6;

        if (entity instanceof Animals ||
                entity instanceof WaterMob)
            return 1.7;

        if (entity instanceof Ageable) {

            return ((Ageable) entity).isAdult()
                    ? 1.5
                    : 2.0;

        }

        return 1.5;

    }

    /**
     * Only player entities can match; metadata keys, scoreboard tag substrings or runtime
     * class-name substrings decide.
     */
    private boolean isNpc(Entity e) {
        if (!(e instanceof Player)) return false;
        if (e.hasMetadata("NPC") || e.hasMetadata("CitizensNPC")) return true;
        for (String tag : e.getScoreboardTags()) {
            String l = tag.toLowerCase(Locale.ROOT);
            if (l.contains("npc") || l.contains("citizens")) return true;
        }
        String cn = e.getClass().getName().toLowerCase(Locale.ROOT);
        return cn.contains("citizens") || cn.contains("npc");
    }

    private boolean isMobLike(Entity e) {
        return e instanceof Creature || e instanceof Monster || e instanceof Animals
                || e instanceof WaterMob || e instanceof Ambient || e instanceof Flying;
    }

    private boolean isEvasive(Entity e) {
        return e instanceof Enderman || e instanceof Shulker || e instanceof Vex;
    }

    private boolean isFlyer(Entity e) {
        return e instanceof Phantom || e instanceof Ghast || e instanceof Vex
                || e instanceof Bee || e instanceof Parrot || e instanceof Bat;
    }

    private boolean isCrawler(Entity e) {
        return e instanceof Spider || e instanceof CaveSpider || e instanceof Silverfish
                || e instanceof Enderman || e instanceof Creeper;
    }

    /**
     * Passive types always count; other mob-like living entities count when slower than 0.15.
     */
    private boolean isSlowMover(Entity e) {
        if (!isMobLike(e)) return false;
        if (e instanceof Animals || e instanceof WaterMob || e instanceof Ambient) return true;
        if (e instanceof LivingEntity le) return le.getVelocity().length() < 0.15;
        return false;
    }

    /**
     * Population standard deviation of floats; fewer than two values give 0.
     */
    private double floatStdDev(List<Float> vals) {
        if (vals.size() < 2) return 0;
        double sum = 0;
        for (float v : vals) sum += v;
        double mean = sum / vals.size();

        double sq = 0;

        for (float v : vals) {
            double d = v - mean;
            sq += d * d;
        }

        return Math.sqrt(sq / vals.size());
    }

    /**
     * Population standard deviation; an empty list gives 0.
     */
    private double listStdDev(List<Double> vals) {
        if (vals.isEmpty()) return 0;
        double mean = vals.stream().mapToDouble(d -> d).average().orElse(0);
        double variance = vals.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0);
        return Math.sqrt(variance);
    }

    /**
     * Population variance; fewer than two values give 0.
     */
    private double variance(List<Double> vals) {
        if (vals.size() < 2) return 0;
        double mean = vals.stream().mapToDouble(d -> d).average().orElse(0);
        return vals.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0);
    }

    /**
     * Samples about two points per block along the line; other worlds count as clear. Example: 3
     * blocks gives 6 points at 0, 0.5 up to 2.5, so the end point itself is not tested.
     */
    private boolean isClearLine(Location start, Location end, Player attacker) {
        org.bukkit.World world = start.getWorld();
        if (world != end.getWorld()) return true;

        org.bukkit.util.Vector dir = end.toVector().subtract(start.toVector()).normalize();
        double distance = start.distance(end);
        int samples = (int) Math.ceil(distance * 2.0);

        for (int i = 0; i < samples; i++) {
            double progress = (double) i / samples;
            org.bukkit.util.Vector point = start.toVector().add(dir.clone().multiply(distance * progress));
            Location checkLoc = new Location(world, point.getX(), point.getY(), point.getZ());
            Block block = checkLoc.getBlock();

            Material type = block.getType();
            if (block.getType().isSolid()) {
                String name = type.name();
                // Solid blocks stop the line unless their names contain LEAVES, GLASS or TRAPDOOR.
                if (name.contains("LEAVES") || name.contains("GLASS") || name.contains("TRAPDOOR")) continue;
                return false;
            }
        }
        return true;
    }

    private void checkDuplicateLook(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        List<Float> yaws   = data.getYawHistory();
        List<Float> pitches = data.getPitchHistory();

        if (yaws.size() < 5 || pitches.size() < 5) return;

        int exactDuplicates = 0;
        float lastYaw   = yaws.get(0);
        float lastPitch = pitches.get(0);

        // Compares only the first five entries in pairs, so four comparisons are made and all four
        // must be exact.
        for (int i = 1; i < Math.min(yaws.size(), 5); i++) {

            float yawDelta   = Math.abs(normalizeAngle(yaws.get(i) - lastYaw));
            float pitchDelta = Math.abs(pitches.get(i) - lastPitch);

            if (yawDelta < 0.001f && pitchDelta < 0.001f) exactDuplicates++;

            lastYaw   = yaws.get(i);
            lastPitch = pitches.get(i);
        }

        if (exactDuplicates >= 4 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("Killaura", 2.0);
            if (data.getBuffer("Killaura") >= 8.0) {
                plugin.flag(p, "Killaura", "duplicate-look (identical-angles)", e);
                data.setBuffer("Killaura", 4.0);
            }
        }
    }

    private void checkPacketOrder(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        long now = System.currentTimeMillis();
        long lastSwing = data.getLastSwingPacketTime();

        // The attack time and rotation are stored before the swing test, so they update even when
        // no swing was ever seen.
        data.setLastAttackPacketTime(now);
        data.addAttackTime(now);
        data.setLastAttackRotation(p.getLocation().getYaw(), p.getLocation().getPitch());

        if (lastSwing == 0) return;

        long swingToAttack = now - lastSwing;
        // A swing recorded more than 50 ms after now.
        if (swingToAttack < -50 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("Killaura", 2.5);
            if (data.getBuffer("Killaura") >= 9.0) {
                plugin.flag(p, "Killaura",
                        String.format("packet-order-violation (attack-before-swing %dms)", swingToAttack), e);
                data.setBuffer("Killaura", 4.0);
            }
        }

        Queue<Long> attackTimes = data.getAttackTimes();
        if (attackTimes.size() >= 5) {
            List<Long> times = new ArrayList<>(attackTimes);
            boolean synced = true;
            long firstIv = times.get(1) - times.get(0);
            for (int i = 1; i < times.size() - 1; i++) {
                long iv = times.get(i + 1) - times.get(i);
                // Every interval must stay within 15 ms of the first. Example: times 0, 50, 100,
                // 148, 200 give 50, 50, 48, 52, which counts.
                if (Math.abs(iv - firstIv) > 15) { synced = false; break; }
            }
            // Synced intervals under 100 ms only count above 60 ms of ping.
            if (synced && firstIv < 100 && firstIv > 0 && !data.hasSessionGrace() && data.getPing() > 60) {
                data.increaseBuffer("Killaura", 1.5);
                if (data.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura",
                            String.format("packet-order-synced (interval=%dms)", firstIv), e);
                    data.setBuffer("Killaura", 3.0);
                }
            }
        }
    }

    private void checkRepeatingPattern(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        List<Float> yawDeltas = data.getYawDeltas();
        if (yawDeltas.size() < 10) return;

        Map<String, Integer> patternCount = new HashMap<>();
        int windowSize = 3;

        for (int i = 0; i < yawDeltas.size() - windowSize + 1; i++) {
            // Triples of consecutive yaw changes rounded to four decimals serve as keys, so
            // changes that differ beyond that still count as one pattern.
            String pattern = String.format("%.4f,%.4f,%.4f",
                    yawDeltas.get(i),
                    yawDeltas.get(i+1),
                    yawDeltas.get(i+2));
            patternCount.put(pattern, patternCount.getOrDefault(pattern, 0) + 1);
        }

        for (Map.Entry<String, Integer> entry : patternCount.entrySet()) {
            // Any triple seen seven times adds 2; break means at most one raise per call.
            if (entry.getValue() >= 7 && !data.hasSessionGrace() && !data.isLenient()) {
                data.increaseBuffer("Killaura", 2.0);
                if (data.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura",
                            String.format("pattern-detection (repeated=%d times)", entry.getValue()), e);
                    data.setBuffer("Killaura", 4.0);
                }
                break;
            }
        }
    }

    private void checkAimLock(Player p, PlayerData data, Entity target, EntityDamageByEntityEvent e) {
        List<Float> yaws = data.getYawHistory();
        List<Float> pitches = data.getPitchHistory();

        if (yaws.size() < 15 || pitches.size() < 15) return;

        // Uses the last ten raw yaw and pitch entries of the history.
        double yawStdDev = floatStdDev(yaws.subList(yaws.size() - 10, yaws.size()));
        double pitchStdDev = floatStdDev(pitches.subList(pitches.size() - 10, pitches.size()));

        if (yawStdDev < 0.08 && pitchStdDev < 0.08 && !data.hasSessionGrace() && !data.isLenient()) {
            double trust = data.getTrustScore();
            // Only players with trust under 0.5 are scored.
            if (trust < 0.5) {
                data.increaseBuffer("Killaura", 2.5);
                if (data.getBuffer("Killaura") >= 15.0) {
                    plugin.flag(p, "Killaura",
                            String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yawStdDev, pitchStdDev, trust), e);
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }
    }

    private void checkRotationGcd(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        double trust = data.getTrustScore();

        List<Float> yaws =
                data.getYawDeltas();

        if (yaws.size() < 8)
            return;

        List<Double> samples =
                new ArrayList<>();

        for (float f : yaws)
        {
            // Only positive changes above 0.1 are kept, and twelve of them are needed.
            if (f > 0.1)
                samples.add((double)f);
        }

        if (samples.size() < 12)
            return;

        double gcd =
                gcdOfDoubles(samples);

        if (gcd <= 0)
            return;

        // Trust above 0.75 lowers the bound to 0.020 and under 0.4 raises it to 0.030; the hit
        // limit moves the other way, to 10 or 6.5.
        double baseGcdLimit = 0.025;

        if (trust > 0.75) {
            baseGcdLimit -= 0.005;
        }
        else if (trust < 0.40) {
            baseGcdLimit += 0.005;
        }

        double hitLimit = 8.0;

        if (trust > 0.75) {
            hitLimit += 2.0;
        }
        else if (trust < 0.40) {
            hitLimit -= 1.5;
        }

        if (gcd > 0
                && gcd < baseGcdLimit
                && !data.hasSessionGrace()
                && !data.isLenient())
        {

            // Every match adds 1.5 and a risk entry, even when shouldFlag then blocks the message.
            data.increaseBuffer("Killaura", 1.5);

            data.addRisk(
                    "combat-rotation-gcd",
                    1.1,
                    System.currentTimeMillis()
            );

            if (data.getBuffer("Killaura") >= hitLimit)
            {

                long now =
                        System.currentTimeMillis();

                // Example: cross 0.5 and trust 0.6 give 1.7 + 0.5 + 0.4 = 2.6.
                double gcdConfidence =
                        1.7
                                + data.getCrossConfidence()
                                + (1.0 - data.getTrustScore());

                if (!shouldFlag(
                        data,
                        "KillauraGCD",
                        gcdConfidence,
                        now
                ))
                    return;

                plugin.flag(
                        p,
                        "Killaura",
                        String.format(
                                "rotation-gcd (gcd=%.6f conf=%.2f)",
                                gcd,
                                gcdConfidence
                        ),
                        e
                );

                data.recordFlagSource(
                        "killaura-gcd"
                );

                data.setBuffer(
                        "Killaura",
                        3.0
                );

            }
        }
    }

    private void checkRotationAcceleration(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        List<Float> yaws =
                data.getYawDeltas();

        if (yaws.size() < 6)
            return;

        List<Double> acc =
                new ArrayList<>();

        // Second difference over three consecutive changes; any change under 0.05 drops the
        // triple. Example: 1.0, 1.2, 1.4 give 0.
        for (int i = 2; i < yaws.size(); i++)
        {

            double diff1 = yaws.get(i);
            double diff2 = yaws.get(i-1);
            double diff3 = yaws.get(i-2);

            if (Math.abs(diff1) < 0.05 ||
                    Math.abs(diff2) < 0.05 ||
                    Math.abs(diff3) < 0.05)
                continue;

            double acceleration =
                    (diff1 - diff2)
                            - (diff2 - diff3);

            acc.add(Math.abs(acceleration));
        }

        if (acc.size() < 4)
            return;

        double avgAcc =
                acc.stream()
                        .mapToDouble(Double::doubleValue)
                        .average()
                        .orElse(0);

        double maxAcc =
                acc.stream()
                        .mapToDouble(Double::doubleValue)
                        .max()
                        .orElse(0);

        double accStd =
                listStdDev(acc);

        // Average under 0.015 and maximum under 0.05 means a smooth, even turn.
        if (avgAcc < 0.015 &&
                maxAcc < 0.05 &&
                !data.hasSessionGrace() &&
                !data.isLenient())
        {

            data.increaseBuffer("Killaura", 2.0);
            data.addRisk("combat-rotation-accel-low", 1.0, System.currentTimeMillis());

            if (data.getBuffer("Killaura") >= 8.0)
            {
                long now = System.currentTimeMillis();
                double conf = 1.9 + data.getCrossConfidence() + (1.0 - data.getTrustScore());
                if (shouldFlag(data, "KillauraAccelLow", conf, now)) {
                    plugin.flag(p, "Killaura",
                            String.format("rotation-acceleration (avg=%.2f max=%.2f conf=%.2f)",
                                    avgAcc, maxAcc, conf), e);
                    data.recordFlagSource("killaura-accel-low");
                    data.setBuffer("Killaura", 4.0);
                }

            }

        }

        // Eight or more values with deviation under 0.0008 means a uniform acceleration.
        if (acc.size() >= 8 && accStd < 0.0008 && !data.hasSessionGrace() && !data.isLenient())
        {

            data.increaseBuffer("Killaura", 1.75);
            data.addRisk("combat-rotation-accel-uniform", 1.3, System.currentTimeMillis());

            if (data.getBuffer("Killaura") >= 8.0)
            {
                long now = System.currentTimeMillis();
                double conf = 2.0 + data.getCrossConfidence() + (1.0 - data.getTrustScore());
                // When shouldFlag refuses, the method returns with the buffer left high.
                if (!shouldFlag(data, "KillauraAccelUniform", conf, now)) return;
                plugin.flag(p, "Killaura",
                        String.format("rotation-accel-uniformity (std=%.4f avg=%.2f conf=%.2f)",
                                accStd, avgAcc, conf), e);
                data.recordFlagSource("killaura-accel-uniform");
                data.setBuffer("Killaura", 4.0);

            }

        }
    }

    /**
     * Uses the click skewness, kurtosis, burst and consistency counters kept on the profile, under
     * the "AutoClicker" buffer name.
     */
    private void checkClickDistribution(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        if (data.hasSessionGrace() || data.isMining() || data.isPlacing()) return;

        double skew = data.getClickSkewness();
        double kurt = data.getClickKurtosis();

        int bursts = data.getBurstCount();
        int consistentClicks = data.getConsistentClickCount();

        if (consistentClicks >= 3 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("AutoClicker", 2.0);
            if (data.getBuffer("AutoClicker") >= 8) {
                plugin.flag(p, "AutoClicker", String.format("consistent-clicks (count=%d)", consistentClicks), e);
                data.setBuffer("AutoClicker", 3.0);
            }
        }

        if (bursts >= 3 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("AutoClicker", 2.5);
            if (data.getBuffer("AutoClicker") >= 8) {
                plugin.flag(p, "AutoClicker", String.format("burst-pattern (count=%d)", bursts), e);
                data.setBuffer("AutoClicker", 3.0);
            }
        }

        if (Math.abs(skew) < 0.2 && Math.abs(kurt) < 0.2 && !data.hasSessionGrace()) {
            data.increaseBuffer("AutoClicker", 1.5);
            if (data.getBuffer("AutoClicker") >= 9) {
                plugin.flag(p, "AutoClicker",
                        String.format("unnatural-clicks (skew=%.3f kurt=%.3f)", skew, kurt), e);
                data.setBuffer("AutoClicker", 4.0);
            }
        }
    }

    private void checkInvalidCritical(Player p, PlayerData data, EntityDamageByEntityEvent e) {

        boolean grounded =
                p.isOnGround();

        // The grounded state is stored before any return.
        data.setAttackGrounded(grounded);

        double fall =
                p.getFallDistance();

        double dmg =
                e.getDamage();

        // Only runs once the Criticals buffer is already at 1.5.
        if (data.hasSessionGrace()
                || data.isLenient()
                || data.getBuffer("Criticals") < 1.5)
            return;

        if (grounded
                || data.wasOnGround()
                || data.isOnGround())
        {
            data.resetInvalidCrits();
            return;
        }

        if (movementListener.isInLiquid(
                p.getLocation()))
        {
            data.resetInvalidCrits();
            return;
        }

        if (movementListener.isOnClimbable(
                p.getLocation()))
        {
            data.resetInvalidCrits();
            return;
        }

        if (p.isInsideVehicle())
        {
            data.resetInvalidCrits();
            return;
        }

        double yVel =
                p.getVelocity().getY();

        // A hit above 1 damage with almost no fall distance and a small vertical speed counts as
        // invalid.
        boolean invalidCrit =
                dmg > 1.0
                        && fall < 0.03
                        && yVel > -0.005
                        && yVel < 0.08;

        if (invalidCrit)
        {

            data.incrementInvalidCrits();

            // From three in a row, each adds 1.
            if (data.getInvalidCrits() >= 3)
            {

                data.increaseBuffer(
                        "Criticals",
                        1.0
                );

                if (data.getBuffer("Criticals") >= 8.0) {
                    plugin.flag(p, "Criticals",
                            String.format(
                                    "invalid-critical (consecutive=%d fallDist=%.2f Yvel=%.3f)",
                                    data.getInvalidCrits(), fall, yVel),
                            e);
                    data.setBuffer("Criticals", 3.0);
                }
            }

        } else {
            data.resetInvalidCrits();
        }

        int microHops =
                data.getMicroHopCount();

        // Six or more micro hops add 0.8 when the buffer is at 2 or more.
        if (microHops >= 6
                && data.getBuffer("Criticals") >= 2.0)
        {
            data.increaseBuffer("Criticals",0.8);
            if (data.getBuffer("Criticals") >= 8.0) {
                plugin.flag(p, "Criticals",
                        String.format(
                                "micro-hop-pattern (count=%d)", microHops), e);
                data.setBuffer("Criticals", 3.0);
            }
        }
    }

    /**
     * Called with the hit target; flags when that player's velocity stays under 0.1 after hits
     * while nothing nearby could slow them.
     */
    private void checkVelocity(Player attacker, PlayerData data, EntityDamageByEntityEvent e) {
        if (!attacker.isOnline()) return;

        data.addVelocitySample(attacker.getVelocity());
        double velocityLength = attacker.getVelocity().length();

        boolean inBlock = false;
        // Solid blocks to the four sides or above the feet block count as being pushed into a
        // block.
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            Block nearby = attacker.getLocation().getBlock().getRelative(face);
            if (nearby.getType().isSolid()) { inBlock = true; break; }
        }

        boolean inLiquid = attacker.getLocation().getBlock().isLiquid() ||
                attacker.getLocation().clone().add(0,1,0).getBlock().isLiquid();

        boolean nearCobweb = attacker.getLocation().getBlock().getType().name().contains("COBWEB");

        // More than 5 no-damage ticks count as immune.
        boolean damageImmune = attacker.getNoDamageTicks() > 5;

        if (velocityLength < 0.1
                && !data.hasSessionGrace() && !data.isLenient() && !inBlock
                && !inLiquid && !nearCobweb && !damageImmune) {

            data.incrementIgnoredKnockback();

            if (data.getIgnoredKnockback() >= 6) { // Need 6+ consecutive failures

                // At +1.5 per hit, ten hits take an empty buffer to 15.
                data.increaseBuffer("Velocity", 1.5);
                if (data.getBuffer("Velocity") >= 15)
                {

                    plugin.flag(
                            attacker,
                            "Velocity",
                            String.format(
                                    "knockback-ignored (count=%d velocity=%.3f)",
                                    data.getIgnoredKnockback(),
                                    velocityLength
                            ),
                            e
                    );

                    data.setBuffer("Velocity", 7.5);
                }
            }

        } else {
            data.decreaseBuffer("Velocity", 0.5);
        }
    }

    /**
     * Flags blocking that starts right after an attack, and collects blocking intervals for the
     * pattern checks.
     */
    private void checkAutoBlock(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        boolean currentlyBlocking = p.isBlocking();

        data.setBlocking(currentlyBlocking);

        long now = System.currentTimeMillis();
        int ping = data.getPing();

        // Half the ping capped at 30 ms. Example: ping 80 gives 30.
        long pingAdjust = Math.min(ping / 2, 30);

        if (currentlyBlocking) {
            // Time since the previous attack.
            long timeSinceHit = now - data.getLastAttackTime();
            long adjustedTime = timeSinceHit - pingAdjust;

            // An adjusted gap strictly between 0 and 65 ms.
            if (adjustedTime > 0 && adjustedTime < 65 && !data.hasSessionGrace() && !data.isLenient()) {
                data.incrementInstantBlocks();

                // Four in a row, then +2.5 per hit, flag at 8.
                if (data.getInstantBlocks() >= 4) {
                    data.increaseBuffer("AutoBlock", 2.5);
                    if (data.getBuffer("AutoBlock") >= 8) {
                        plugin.flag(p, "AutoBlock",
                                String.format("instant-block (consecutive=%d time=%dms adj=%dms ping=%dms)",
                                        data.getInstantBlocks(), timeSinceHit, adjustedTime, ping), e);
                        data.setBuffer("AutoBlock", 3.0);
                        data.resetInstantBlocks();
                    }
                }
            }

            recordBlockInterval(data, now);
        } else {
            data.resetInstantBlocks();
            data.decreaseBuffer("AutoBlock", 0.25);
        }

        checkBlockPattern(p, data, e, ping);
    }

    /**
     * Appends the time since the stored last block time and keeps the newest 15 intervals.
     */
    private void recordBlockInterval(PlayerData data, long now) {
        long lastBlock = data.getLastBlockTime();
        if (lastBlock > 0) {
            long interval = now - lastBlock;
            ArrayDeque<Long> intervals = data.getBlockIntervals();
            intervals.addLast(interval);

            while (intervals.size() > 15) {
                intervals.pollFirst();
            }
        }
    }

    private void checkBlockPattern(Player p, PlayerData data, EntityDamageByEntityEvent e, int ping) {
        ArrayDeque<Long> intervals = data.getBlockIntervals();
        if (intervals.size() < 6) return;

        List<Long> list = new ArrayList<>(intervals);
        double avg = mean(list);
        double std = stdDev(list);
        // Example: avg 80 and std 10 give 12.5%.
        double cv = (std / avg) * 100;
        long now = System.currentTimeMillis();
        long lastFlag = data.getLastAutoBlockFlag();
        long timeSinceLastAutoBlock = now - lastFlag;

        // Steady intervals between 40 and 250 ms with cv under 25%; no raise within 2 s of the
        // last AutoBlock flag.
        if (std < 12 && avg > 40 && avg < 250 && cv < 25 && !data.hasSessionGrace() && timeSinceLastAutoBlock > 2000) {
            data.increaseBuffer("AutoBlock", 1.8);
            if (data.getBuffer("AutoBlock") >= 9) {
                plugin.flag(p, "AutoBlock",
                        String.format("consistent-pattern (avg=%.1fms std=%.1fms cv=%.1f%% ping=%dms)",
                                avg, std, cv, ping), e);
                data.setBuffer("AutoBlock", 4.0);
                data.setLastAutoBlockFlag(now);
            }
        } else {
            // A robotic band tried when the first fails: deviation under 8 and average from 30 to
            // 100 ms.
            if (std < 8 && avg > 30 && avg < 100 && !data.hasSessionGrace()) {
                data.increaseBuffer("AutoBlock", 2.0);
                if (data.getBuffer("AutoBlock") >= 10 && timeSinceLastAutoBlock > 2000) {
                    plugin.flag(p, "AutoBlock",
                            String.format("robotic-pattern (avg=%.1fms std=%.1fms ping=%dms)",
                                    avg, std, ping), e);
                    data.setBuffer("AutoBlock", 5.0);
                    data.setLastAutoBlockFlag(now);
                }
            } else {
                data.decreaseBuffer("AutoBlock", 0.2);
            }
        }

        // The outlier test runs on the same copied list.
        checkBlockOutliers(p, data, e, list, ping);
    }

    private void checkBlockOutliers(Player p, PlayerData data, EntityDamageByEntityEvent e, List<Long> intervals, int ping) {
        if (intervals.size() < 8) return;

        List<Double> outliers = lowerOutliers(intervals);
        if (outliers.size() < 3) return;

        double avg = mean(outliers);
        double std = stdDev(outliers);

        // Low outliers that are short (under 60 ms) and similar (deviation under 10) add 1.2.
        if (avg < 60 && std < 10 && !data.hasSessionGrace()) {
            data.increaseBuffer("AutoBlock", 1.2);
            if (data.getBuffer("AutoBlock") >= 8.5) {
                long now = System.currentTimeMillis();
                if (now - data.getLastAutoBlockFlag() > 2000) {
                    plugin.flag(p, "AutoBlock",
                            String.format("outlier-pattern (outlier_avg=%.1fms outlier_sd=%.1fms ping=%dms)",
                                    avg, std, ping), e);
                    data.setBuffer("AutoBlock", 4.0);
                    data.setLastAutoBlockFlag(now);
                }
            }
        }
    }

    /**
     * Tukey's lower fence, Q1 minus 1.5 times IQR, with quartiles read by index. Example: Q1 100
     * and Q3 140 give a fence of 40.
     */
    private List<Double> lowerOutliers(List<Long> values) {
        if (values.size() < 4) return new ArrayList<>();

        List<Long> sorted = new ArrayList<>(values);
        sorted.sort(null);

        int q25idx = sorted.size() / 4;
        int q75idx = 3 * sorted.size() / 4;
        double q1 = sorted.get(q25idx);
        double q3 = sorted.get(q75idx);
        double iqr = q3 - q1;

        double outlierThreshold = q1 - 1.5 * iqr;

        List<Double> outliers = new ArrayList<>();
        for (long v : values) {
            if (v < outlierThreshold) outliers.add((double)v);
        }
        return outliers;
    }

    private void checkBadPackets(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        long now = System.currentTimeMillis();
        // This attack's time is stored before the spacing test.
        data.recordPacketTime(now);

        int dupes = data.getDuplicatePackets();
        if (dupes >= 10 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("BadPackets", 2.0);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(p, "BadPackets", String.format("duplicate-packets (count=%d)", dupes), e);
                data.setBuffer("BadPackets", 3.0);
                data.resetPacketCounters();
            }
        }

        int disorder = data.getOutOfOrderPackets();
        if (disorder >= 5 && !data.hasSessionGrace()) {
            data.increaseBuffer("BadPackets", 2.5);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(p, "BadPackets", String.format("out-of-order-packets (count=%d)", disorder), e);
                data.setBuffer("BadPackets", 3.0);
                data.resetPacketCounters();
            }
        }

        List<Long> pktTimes = data.getPacketTimes();
        if (pktTimes.size() >= 20) {
            List<Long> times = new ArrayList<>(pktTimes);
            // Average spacing from the first to the last stored time; under 10 ms means more than
            // 100 per second.
            double avgDelta = (times.get(times.size() - 1) - times.get(0)) / (double)(times.size() - 1);

            if (avgDelta < 10 && !data.hasSessionGrace() && !data.isLenient()) {
                data.increaseBuffer("BadPackets", 1.5);
                if (data.getBuffer("BadPackets") >= 9.0) {
                    plugin.flag(p, "BadPackets", String.format("high-frequency (avg=%.1fms)", avgDelta), e);
                    data.setBuffer("BadPackets", 4.0);
                }
            }
        }
    }

    private void checkTimer(Player p, PlayerData data, EntityDamageByEntityEvent e) {
        long now = System.currentTimeMillis();
        long last = data.getLastAttackTime();

        if (last > 0) {
            // Stores the time since the previous attack; onAttack updates that time after this
            // runs.
            data.addTimerSample(now - last);
        }

        double cv = data.getTimerConsistency();
        // A cv strictly between 0 and 0.05 counts as too even.
        if (cv < 0.05 && cv > 0 && !data.hasSessionGrace() && !data.isLenient()) {
            data.increaseBuffer("Timer", 2.0);
            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(p, "Timer", String.format("perfect-timer (consistency=%.4f)", cv), e);
                data.setBuffer("Timer", 3.0);
            }
        }

        int count = data.getPerfectTimerCount();
        if (count >= 5 && !data.hasSessionGrace()) {
            data.increaseBuffer("Timer", 2.5);
            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(p, "Timer", String.format("perfect-timer-count (count=%d)", count), e);
                data.setBuffer("Timer", 3.0);
            }
        }

        Queue<Long> timerSamples = data.getTimerSamples();
        if (timerSamples.size() >= 10) {
            List<Long> times = new ArrayList<>(timerSamples);
            Map<Long, Integer> clusters = new HashMap<>();

            for (long t : times) {
                // Groups into 10 ms buckets by floor. Example: 57 goes to 50.
                long bucket = (t / 10) * 10;
                clusters.put(bucket, clusters.getOrDefault(bucket, 0) + 1);
            }

            for (Map.Entry<Long, Integer> entry : clusters.entrySet()) {
                // Six samples in one bucket add 1.5; break means at most one raise per call.
                if (entry.getValue() >= 6 && !data.hasSessionGrace()) {
                    data.increaseBuffer("Timer", 1.5);
                    if (data.getBuffer("Timer") >= 9.0) {
                        plugin.flag(p, "Timer",
                                String.format("fixed-timer-pattern (value=%dms count=%d)",
                                        entry.getKey(), entry.getValue()), e);
                        data.setBuffer("Timer", 4.0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Scores a low human probability for low-trust players, and flat yaw-change moments that stand
     * out from the other online players.
     */
    private void checkBehaviorSafety(Player p, PlayerData data, Entity target, EntityDamageByEntityEvent e) {
        List<Float> yawSamples = data.getYawHistory();
        List<Float> pitchSamples = data.getPitchHistory();

        if (yawSamples.size() < 20 || pitchSamples.size() < 20) return;

        List<Float> yawDeltas = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        if (yawDeltas.size() >= 5 && pitchDeltas.size() >= 5) {
            // The newest yaw and pitch changes are stored as one rotation sample.
            data.recordRotationSample(yawDeltas.get(0), pitchDeltas.get(0));
        }

        double humanProb = data.getHumanProbability();
        if (humanProb < 0.1 && !data.hasSessionGrace() && !data.isLenient()) {
            double trust = data.getTrustScore();
            if (trust < 0.4) {
                data.increaseBuffer("Killaura", 1.5);
                data.addRisk("combat-behavior-human-low", 1.2, System.currentTimeMillis());
                if (data.getBuffer("Killaura") >= 8.0) {
                    long now = System.currentTimeMillis();
                    double conf = 1.9 + data.getCrossConfidence() + (1.0 - trust);
                    if (shouldFlag(data, "KillauraBehaviorHuman", conf, now)) {
                        plugin.flag(p, "Killaura",
                                String.format("behavioral-analysis (human=%.2f trust=%.2f jitter=%d smooth=%d conf=%.2f)",
                                        humanProb, trust, data.getJitterCount(), data.getSmoothCount(), conf), e);
                        data.recordFlagSource("killaura-behavior-human");
                        data.setBuffer("Killaura", 3.0);
                    }
                }
            }
        }

        if (yawDeltas.size() >= 10) {
            // Near-zero skewness and excess kurtosis mean a flat, even spread.
            double skew = skewness(yawDeltas);
            double kurt = kurtosis(yawDeltas);
            PeerStats peers = buildPeerStats(p);
            // Fewer than six suitable peers return null and end the check.
            if (peers == null) return;

            if (Math.abs(skew) < 0.1 && Math.abs(kurt) < 0.1 && isPeerOutlier(skew, kurt, peers) && !data.hasSessionGrace() && !data.isLenient()) {
                data.increaseBuffer("Killaura", 1.0);
                data.addRisk("combat-behavior-flat-peer", 1.4, System.currentTimeMillis());
                if (data.getBuffer("Killaura") >= 9.0) {
                    long now = System.currentTimeMillis();
                    double conf = 2.1 + data.getCrossConfidence() + (1.0 - data.getTrustScore());
                    if (!shouldFlag(data, "KillauraBehaviorStats", conf, now)) return;
                    plugin.flag(p, "Killaura",
                            String.format("behavioral-analysis-stats (skew=%.3f kurt=%.3f peerN=%d zS=%.2f zK=%.2f conf=%.2f)",
                                    skew, kurt, peers.sampleCount,
                                    zScore(Math.abs(skew), peers.skewMean, peers.skewStdDev),
                                    zScore(Math.abs(kurt), peers.kurtMean, peers.kurtStdDev), conf), e);
                    data.recordFlagSource("killaura-behavior-stats");
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }
    }

    /**
     * Asks the profile first, then applies its own cooldown per check key: 400 ms at confidence
     * 2.8 or more, else 900 ms. The time is stored only when a flag is allowed.
     */
    private boolean shouldFlag(PlayerData data, String check, double confidence, long now) {
        if (!data.canFlag(check, now, confidence, "combat")) {
            return false;
        }
        long cooldownMs = confidence >= 2.8 ? 400L : 900L;
        long lastFlag = data.getLastFlagTime(check);
        if (now - lastFlag < cooldownMs) {
            return false;
        }
        data.setLastFlagTime(check, now);
        return true;
    }

    /**
     * Population skewness, the mean cubed z-score; fewer than three values or zero spread give 0.
     */
    private double skewness(List<Float> values) {
        if (values.size() < 3) return 0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        double std = Math.sqrt(values.stream()
                .mapToDouble(v -> Math.pow(v - mean, 2))
                .average()
                .orElse(0));

        if (std == 0) return 0;

        return values.stream()
                .mapToDouble(v -> Math.pow((v - mean) / std, 3))
                .average()
                .orElse(0);
    }

    /**
     * Excess kurtosis (3 is subtracted), so a normal spread gives about 0; fewer than four values
     * or zero spread give 0.
     */
    private double kurtosis(List<Float> values) {
        if (values.size() < 4) return 0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        double std = Math.sqrt(values.stream()
                .mapToDouble(v -> Math.pow(v - mean, 2))
                .average()
                .orElse(0));

        if (std == 0) return 0;

        return values.stream()
                .mapToDouble(v -> Math.pow((v - mean) / std, 4))
                .average()
                .orElse(0) - 3;
    }

    /**
     * Collects the absolute skewness and kurtosis of every other online player's yaw changes,
     * skipping grace, lenient and short lists; each call walks all online players.
     */
    private PeerStats buildPeerStats(Player attacker) {
        List<Double> otherSkew = new ArrayList<>();
        List<Double> otherKurt = new ArrayList<>();

        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (other == null || other.equals(attacker)) continue;
            PlayerData od = plugin.getProfile(other);
            if (od == null || od.hasSessionGrace() || od.isLenient()) continue;

            List<Float> oy = od.getYawDeltas();
            if (oy == null || oy.size() < 10) continue;

            double sk = Math.abs(skewness(oy));
            double ku = Math.abs(kurtosis(oy));
            if (Double.isFinite(sk) && Double.isFinite(ku)) {
                otherSkew.add(sk);
                otherKurt.add(ku);
            }
        }

        if (otherSkew.size() < 6) return null;

        double meanSk = otherSkew.stream().mapToDouble(d -> d).average().orElse(0);
        double meanKu = otherKurt.stream().mapToDouble(d -> d).average().orElse(0);
        double stdSk = listStdDev(otherSkew);
        double stdKu = listStdDev(otherKurt);

        return new PeerStats(meanSk, stdSk, meanKu, stdKu, otherSkew.size());
    }

    private boolean isPeerOutlier(double skew, double kurt, PeerStats peers) {
        double absSk = Math.abs(skew);
        double absKu = Math.abs(kurt);

        // Peers whose averages are under 0.05 give no baseline.
        if (peers.skewMean < 0.05 || peers.kurtMean < 0.05) return false;

        double skZ = zScore(absSk, peers.skewMean, peers.skewStdDev);
        double kuZ = zScore(absKu, peers.kurtMean, peers.kurtStdDev);

        // Both values must sit more than 1.5 peer deviations below the peer averages.
        return skZ > 1.5 && kuZ > 1.5;
    }

    /**
     * Positive when value is below mean; the deviation is floored at 0.01 to avoid dividing by
     * zero.
     */
    private double zScore(double value, double mean, double std) {
        return (mean - value) / Math.max(0.01, std);
    }

    /**
     * Decides whether a check may be reported, by trust, grace, jitter, ping and TPS; check names
     * are matched with equals, so case must agree.
     */
    public boolean shouldReport(Player player, PlayerData data, String check) {
        double trust = data.getTrustScore();
        int ping = data.getPing();
        boolean hasSessionGrace = data.hasSessionGrace();

        // Trust above 0.85 never reports, and grace with trust above 0.45 does not either.
        if (trust > 0.85) return false;
        if (hasSessionGrace && trust > 0.45) return false;
        if (check.equals("AimAssist")) {
            if (data.getAimStability() < 0.65 && data.getPing() > 140) {
                return false;
            }
            double jitter = data.getLatencyJitter();
            if (jitter > 60) {
                return false;
            }
        }

        if (check.equals("KillAura")) {
            double jitter = data.getLatencyJitter();
            if (jitter > 45.0 && ping > 110) {
                return false;
            }

            double tps = plugin.getTpsMonitor().getTps();
            if (tps < 16.5) {
                return false;
            }
        }

        if (check.equals("Simulation")) {
            if (plugin.getTpsMonitor().getTps() < 17.5) return false;
            if (data.getSimulationStats().mismatchRatio > 0.35 && hasSessionGrace) {
                return false;
            }
        }

        return true;
    }

    private void checkAimLockHeight(Player p, PlayerData data, Entity target) {
        Location eye = p.getEyeLocation();
        Location targetLoc = target.getLocation();

        double targetHeight = target.getHeight();
        if (targetHeight <= 0) return;

        // Height where the look ray reaches the target's distance.
        double hitY = eye.getY() + eye.getDirection().getY() * eye.distance(targetLoc);

        // 0 is the target's feet and 1 its top. Example: 65.32 on feet at 64 with height 1.8 gives
        // 0.733.
        double relativeHeight = (hitY - targetLoc.getY()) / targetHeight;

        // Adds, trims and reads the queue while holding its lock, so other code using the same
        // lock cannot change it mid-read.
        synchronized (data.getHitHeights()) {
            data.getHitHeights().add(relativeHeight);
            // The newest 25 heights are kept, and 18 are needed for the test.
            if (data.getHitHeights().size() > 25) data.getHitHeights().poll();

            if (data.getHitHeights().size() >= 18) {
                double avgY =
                        data.getHitHeights().stream()
                                .mapToDouble(v -> v)
                                .average()
                                .orElse(0.5);

                double varianceY =
                        data.getHitHeights().stream()
                                .mapToDouble(v -> Math.pow(v - avgY, 2))
                                .average()
                                .orElse(0);

                // A variance under 0.00008 is a deviation of about 0.009, roughly 1.6 cm on a
                // 1.8-block target; more than 20 attacks are also required.
                if (varianceY < 0.00008 && data.getAttackCount() > 20) {

                    data.increaseBuffer("AimLockHeight",2.0);

                    if (data.getBuffer("AimLockHeight") > 12) {
                        plugin.flag(p, "AimAssist",
                                String.format("locked-hit-height (var=%.7f avg=%.3f)", varianceY, avgY),
                                null);
                        data.setBuffer("AimLockHeight",6.0);
                    }
                } else {
                    data.decreaseBuffer("AimLockHeight", 0.5);
                }
            }
        }
    }

    /**
     * Drops broken-block entries older than 2 s, then samples the line from the eye to the target
     * at half-block steps and sets blockInRay on the first recorded block.
     */
    private void updateBlockRay(Player player, PlayerData data, Location predictedTargetLoc) {

        long now = System.currentTimeMillis();

        data.getBrokenBlocks().entrySet().removeIf(entry -> now - entry.getValue() > 2000);

        Location eye = player.getEyeLocation();

        org.bukkit.util.Vector dir =
                predictedTargetLoc.toVector()
                        .subtract(eye.toVector())
                        .normalize();

        double dist =
                eye.distance(predictedTargetLoc);

        int steps =
                (int) Math.ceil(dist * 2);

        // i runs to steps inclusive, so both the eye and the target point are tested.
        for (int i = 0; i <= steps; i++)
        {

            Location testPoint =
                    eye.clone().add(
                            dir.clone().multiply(
                                    dist * (i / (double)steps)
                            )
                    );

            String blockKey =
                    testPoint.getBlockX() + ","
                            + testPoint.getBlockY() + ","
                            + testPoint.getBlockZ();

            if (data.getBrokenBlocks().containsKey(blockKey)) {
                data.setBlockInRay(true);
                return;
            }
        }

        data.setBlockInRay(false);
    }

    /**
     * Returns steps + 1 evenly spaced points from start to end inclusive; each carries the start's
     * world, yaw and pitch.
     */
    private List<Location> interpolate(Location start, Location end, int steps)
    {
        List<Location> points =
                new ArrayList<>();

        for (int i = 0; i <= steps; i++)
        {
            double ratio =
                    (double) i / steps;

            double x =
                    start.getX()
                            + (end.getX() - start.getX()) * ratio;

            double y =
                    start.getY()
                            + (end.getY() - start.getY()) * ratio;

            double z =
                    start.getZ()
                            + (end.getZ() - start.getZ()) * ratio;

            points.add(
                    new Location(
                            start.getWorld(),
                            x,
                            y,
                            z,
                            start.getYaw(),
                            start.getPitch()
                    )
            );
        }

        return points;
    }

    /**
     * Players get 0.6 x 1.8; other entities take their current box size, placed at loc.
     */
    private BoundingBox hitboxWithVersion(Entity e, Location loc, String version)
    {
        double width, height;

        if (e instanceof Player)
        {
            if (version != null && (version.startsWith("1.8") || version.equals("1.7")))
            {
                width = 0.6;
                height = 1.8;
            }
            else
            {
                width = 0.6;
                height = 1.8;
            }
        } else {
            BoundingBox b =
                    e.getBoundingBox();

            width = b.getWidthX();
            height = b.getHeight();
        }

        return new BoundingBox(
                loc.getX() - width / 2,
                loc.getY(),
                loc.getZ() - width / 2,
                loc.getX() + width / 2,
                loc.getY() + height,
                loc.getZ() + width / 2
        );
    }

    /**
     * Starts from the entity's current box; babies are halved, then slime and magma cube sizes and
     * the phantom size replace the result. Example: a slime of size 3 gives 1.8 x 1.8.
     */
    private BoundingBox hitboxForMob(Entity entity, Location loc)
    {
        double width = 0.6;

        double height = 1.8;

        BoundingBox box =
                entity.getBoundingBox();

        width = box.getWidthX();

        height = box.getHeight();

        if (entity instanceof Ageable
                && !((Ageable) entity).isAdult())
        {
            width *= 0.5;
            height *= 0.5;
        }

        if (entity instanceof Slime)
        {
            Slime slime =
                    (Slime) entity;

            width = slime.getSize() * 0.6;

            height = slime.getSize() * 0.6;
        }

        if (entity instanceof MagmaCube)
        {
            MagmaCube magma =
                    (MagmaCube) entity;

            width = magma.getSize() * 0.6;

            height = magma.getSize() * 0.6;
        }

        if (entity instanceof Phantom)
        {
            width = 0.9;

            height = 0.5;
        }

        return new BoundingBox(
                loc.getX() - width / 2,
                loc.getY(),
                loc.getZ() - width / 2,
                loc.getX() + width / 2,
                loc.getY() + height,
                loc.getZ() + width / 2
        );
    }

    /**
     * Wraps an angle into [-180, 180]. Example: 350 becomes -10 and -540 becomes -180.
     */
    private float normalizeAngle(float angle)
    {
        while (angle > 180)
            angle -= 360;

        while (angle < -180)
            angle += 360;

        return angle;
    }

    private double clamp(double value,double min,double max)
    {
        // Bounds a value to [min, max]; used before acos and for confidence.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Mean and standard deviation of the peers' absolute yaw-delta skewness and kurtosis.
     */
    static class PeerStats {
        final double skewMean;
        final double skewStdDev;
        final double kurtMean;
        final double kurtStdDev;
        /**
         * Number of peers that produced a sample.
         */
        final int sampleCount;

        PeerStats(double skewMean, double skewStdDev, double kurtMean, double kurtStdDev, int sampleCount) {
            this.skewMean = skewMean;
            this.skewStdDev = skewStdDev;
            this.kurtMean = kurtMean;
            this.kurtStdDev = kurtStdDev;
            this.sampleCount = sampleCount;
        }
    }

    /**
     * Extra reach allowance from the attacker's movement; checkReach adds bonus to its limit, and
     * the private constructor leaves movementModifiers as the only way to build one.
     */
    static class MovementBonus {
        double bonus = 0.0;
        String description = "";

        private MovementBonus() {}

        static MovementBonus movementModifiers(Player attacker) {
            MovementBonus result = new MovementBonus();

            PotionEffect levitation = attacker.getPotionEffect(PotionEffectType.LEVITATION);
            if (levitation != null) {
                int amp = levitation.getAmplifier();
                // Levitation adds 0.05 per level.
                result.bonus += (amp + 1) * 0.05;
                result.description += "Levitation+" + (amp + 1) + " ";
            }

            PotionEffect slowFall = attacker.getPotionEffect(PotionEffectType.SLOW_FALLING);
            if (slowFall != null) {
                result.bonus += 0.10;
                result.description += "SlowFalling ";
            }

            if (attacker.isGliding()) {
                result.bonus += 0.30;
                result.description += "Elytra ";
            }

            if (attacker.isRiptiding()) {
                result.bonus += 0.50;
                result.description += "Riptide ";
            }

            org.bukkit.util.Vector vel = attacker.getVelocity();
            if (vel.length() > 0.3) {
                // Speed above 0.3 adds 0.3 x speed, capped at 0.20. Example: gliding at speed 1.0
                // gives 0.30 + 0.20 = 0.50.
                result.bonus += Math.min(0.20, vel.length() * 0.3);
                result.description += "Velocity ";
            }

            return result;
        }
    }

}
