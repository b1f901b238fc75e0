/*
 * Scores each player's movement with physics-based heuristics. Every check keeps a named violation
 * level in the player's PlayerData. It raises the level on a breach, calls plugin.flag at a
 * threshold and then passes the level to adjustValue, and lowers it with decayViolation otherwise.
 * Velocity, teleport, wind-charge, interact and consume events record grace counts and timestamps
 * that the move checks read to relax or skip themselves. onMove is the hub: it updates ground,
 * duplicate, liquid, boat and simulation state, runs the checks in a fixed order, and only then
 * advances the stored speed and the air and ground counters. The geometry helpers at the end
 * answer the ground, liquid, climbable and step questions for all checks.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;
import java.util.Queue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener; Bukkit calls its handler methods per event on the server
 * thread, and all per-player state lives in the PlayerData profiles, not in this object.
 */
public class MovementListener implements Listener {

    /**
     * Source of player profiles, per-check enable switches, alert settings and the flag sink that
     * every check reports to.
     */
    private final Main plugin;
    private final MovementPredictor simulator;
    /**
     * Keyed per player and check name: checkFly asks it to evaluate a sustained simulation
     * deviation and resets it once the residual drops back to 0.1 or below.
     */
    private final FlightTracker flightTracker;

    public MovementListener(Main plugin) {
        this.plugin = plugin;
        this.simulator = new MovementPredictor(plugin);
        this.flightTracker = new FlightTracker();
    }
    /**
     * Vertical speed lost to gravity on each move, in blocks per tick.
     */
    private static final double gravity = 0.08;
    /**
     * Written as a float literal, so the stored double is the float 0.98 widened, about
     * 0.9800000190734863, not exactly 0.98.
     */
    private static final double airFriction = 0.98f;
    /**
     * Initial upward speed of a plain jump; checkFly and checkHighJump add the jump-boost bonus on
     * top of it.
     */
    private static final double jumpVelocity = 0.42f;
    private static final double walkCoefficient = 0.3613;

    /**
     * Records a velocity the server has applied, so the move checks can treat the next moves as
     * knockback or launch and not as cheating.
     */
    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getProfile(player);
        if (player.isGliding()) {
            // The glide start time is stamped only when the velocity arrives while the player is
            // already gliding.
            data.setGlideStart(System.currentTimeMillis());
        }
        data.setVelocity(event.getVelocity());
        // The grace count of 20 is stored on the profile whenever a velocity event arrives,
        // whatever its size.
        data.setGraceTicks(20);
    }

    /**
     * MONITOR priority together with ignoreCancelled means this handler runs after the other
     * handlers and sees only damage that was not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWindChargeDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Matching on the damager's type name avoids referencing an EntityType constant directly,
        // so any entity type whose name contains WIND_CHARGE counts.
        if (event.getDamager().getType().name().contains("WIND_CHARGE")) {
            PlayerData data = plugin.getProfile((Player) event.getEntity());
            // The wind-charge mark is the profile's current tick number, so other checks can
            // measure how many ticks have passed since the hit.
            if (data != null) data.setWindTick(data.getTick());
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = plugin.getProfile(event.getPlayer()); if (data == null) return;
        // An ender pearl throw gets a longer grace of 25 than other teleport causes, which get 10.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) data.setTeleportGrace(25);
        else data.setTeleportGrace(10);
        // Marks the profile as teleported after the grace is set, so the next moves can be
        // exempted by the checks that look at teleport ticks.
        data.markTeleported();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK contain RIGHT_CLICK, so a use in the air and
        // a use on a block both pass; left clicks and physical actions return here.
        if (!event.getAction().name().contains("RIGHT_CLICK")) return;
        org.bukkit.inventory.ItemStack item = event.getItem();
        // getItem is null for an empty hand, which the null test skips before the type name is
        // read.
        if (item != null && item.getType().name().contains("WIND_CHARGE")) {
            PlayerData data = plugin.getProfile(event.getPlayer());
            if (data != null) data.setWindTick(data.getTick());
        }
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        PlayerData data = plugin.getProfile(event.getPlayer());
        // Finishing a consumption clears the using-item flag, so checkNoSlow stops applying the
        // slowed-speed limit from the next move onward.
        if (data != null) data.setUsingItem(false);
    }

    /**
     * HIGHEST priority lets this run after the lower-priority handlers have adjusted the move.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent event) {
        // When alerts are off or the Fly check is excluded for this player, the handler returns
        // before any state is touched. Air ticks, last locations, the timer balance and the tick
        // all stay as they were.
        if (!plugin.isAlertsEnabled()) return;
        Player player = event.getPlayer();
        if (plugin.getAlertManager() != null && !plugin.getAlertManager().shouldCheck(player, "Fly")) return;
        // Creative, spectator and permitted flight are not scored at all.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || player.isFlying()) return;
        PlayerData data = plugin.getProfile(player);
        long now = System.currentTimeMillis();

        if (plugin.getPunishmentManager() != null) {
            // This is the full 3D distance from the previous position, so vertical motion counts
            // toward the recorded horizontal_speed metric too.
            double moveDist = event.getFrom().distance(event.getTo());
            plugin.getPunishmentManager().recordMetric(player, "horizontal_speed", moveDist);
        }

        if (player.isGliding()) {
            data.setLastGlideTime(now);
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        // This ground value is true if a step-type block lies in a box 0.01 below the new feet, or
        // if Bukkit reports the player on the ground. The checks after this receive it as
        // onGround.
        boolean serverOnGround = isNearStepBlock(to.clone().add(0, -0.01, 0)) || player.isOnGround();
        data.setServerGround(serverOnGround);

        data.setCurrentLocation(to);
        data.setLastResult(plugin.getMotionPredictor().predict(player, from, to, data));
        boolean clientGround = player.isOnGround();
        // Ground backed by block geometry alone: a solid block whose top lies within 0.3 of the
        // feet height at one of nine probe points.
        boolean serverGround = isNearSolidGround(to);
        // A ground claim that the geometry does not support, outside a knockback or bypass window,
        // is a possible ground spoof.
        if (clientGround && !serverGround && !data.isVelocityPending() && !data.isBypassed()) {
            // Stairs, slabs, walls, fences, doors and similar blocks have shapes that the geometry
            // probe can miss, so nearness to them resets the counter and lets Scaffold and Jesus
            // decay.
            if (isNearStepOrWall(to) || isNearStepOrWall(from)) {
                data.resetGroundSpoof();
                data.decayViolation("Scaffold", 0.2);
                data.decayViolation("Jesus", 0.2);
            } else {
                data.incrementGroundSpoof();

                // Scoring waits until the counter exceeds 4, meaning five spoofed moves in a row.
                // One lagged move near an edge does not score.
                if (data.getGroundSpoof() > 4) {
                    boolean wasOnGroundBefore = isNearSolidGround(from);
                    // Liquid 0.1 or 1 block below the feet, while the previous position had no
                    // geometry ground, makes this a water-walk and scores Jesus; any other spoof
                    // scores Scaffold.
                    if ((isInLiquid(to.clone().add(0, -0.1, 0)) || isInLiquid(to.clone().add(0, -1, 0))) && !wasOnGroundBefore) {
                        // At +2 per move from zero the level reads 2, 4 and then 6, so the third
                        // scored move reaches the flag threshold of 5.
                        data.addViolation("Jesus", 2.0);
                        if (data.getViolation("Jesus") >= 5.0) {
                            plugin.flag(player, "Jesus", "water-walk (spoof)", event);
                            data.adjustValue("Jesus", 2.0);
                        }
                    } else {
                        data.addViolation("Scaffold", 2.0);
                        if (data.getViolation("Scaffold") > 5) {
                            plugin.flag(player, "Scaffold", "invalid-ground (spoofing)", event);
                            data.adjustValue("Scaffold", 3.0);
                        }
                    }
                }
            }
        } else {
            // Reached when the client does not claim ground, when the geometry agrees with the
            // claim, or when a velocity or bypass exempts the move; the spoof streak restarts.
            data.resetGroundSpoof();
            data.decayViolation("Scaffold", 0.1);
        }

        data.setLastTime(now);
        data.setRotation(to.getYaw(), to.getPitch());

        // The move's displacement from the previous position, used as this tick's velocity by
        // every check below.
        Vector velocity = to.toVector().subtract(from.toVector());
        // Horizontal speed ignores Y. A move of 0.3 on X and 0.4 on Z gives 0.5.
        double hSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        data.setDelta(velocity);
        data.setVerticalSpeed(velocity.getY());
        plugin.getBehavioralBaseline().recordMovement(player, hSpeed);
        plugin.getClickAimTracker().recordRotation(player, to.getYaw(), to.getPitch());
        PlayerMoveState moveState = plugin.getPlayerStateStore().get(player);
        moveState.setMoveVector(velocity.getX(), velocity.getY(), velocity.getZ());
        moveState.updateLocation(to.getX(), to.getY(), to.getZ());

        // Bukkit's Location.equals also compares yaw and pitch, so only a repeat of the exact same
        // position and rotation counts as a duplicate.
        if (data.getLastPosition() != null && data.getLastPosition().equals(to)) {
            data.setDuplicateCount(data.getDuplicateCount() + 1);
            // Scoring begins at the sixth identical move in a row. Each later one adds 2, so the
            // level reaches 6 and flags at the eighth, if it started at zero.
            if (data.getDuplicateCount() > 5) {
                data.addViolation("Packet", 2.0);
                if (data.getViolation("Packet") >= 6.0) plugin.flag(player, "Packet", "Duplicate", event);
            }
        } else {
            data.setDuplicateCount(0);
            data.decayViolation("Packet", 0.3);
        }
        // A clone is stored, so the saved position does not share the event's Location object.
        data.setLastPosition(to.clone());

        // Any movement check with a level above 1 counts as suspicious here, and it blocks saving
        // a new safe location below.
        boolean hasMoveScore = data.getViolation("Fly") > 1.0
                || data.getViolation("Speed") > 1.0 || data.getViolation("Step") > 1.0
                || data.getViolation("AirJump") > 1.0 || data.getViolation("LongJump") > 1.0
                || data.getViolation("HighJump") > 1.0 || data.getViolation("Jesus") > 1.0
                || data.getViolation("Spider") > 1.0;

        if (!data.isBypassed()) {
            // A safe location is saved only on ground with no suspicious level. The from point
            // must also have geometry ground of its own, so a spoofed ground claim cannot become a
            // safe spot.
            if (serverOnGround && !hasMoveScore) {
                if (isNearSolidGround(from)) {
                    data.setSafeLocation(from);
                }
                data.markSafeGround();
                data.clearSafeGround();
            } else {
                data.markAirborne();
                data.clearAirborne();
            }
        }

        // nearLiquid scans the body-sized box around the new position; currentlyInLiquid adds the
        // box at the old position and single-block probes at both ends.
        boolean nearLiquid = isInLiquidBox(to);
        boolean currentlyInLiquid = isInLiquidBox(from) || isInLiquid(from) || isInLiquid(to);

        if (nearLiquid || currentlyInLiquid) {
            // The liquid tick is the profile's tick number, so checks can count ticks since the
            // player last touched water or lava.
            data.setLastLiquidTick(data.getTick());
        }

        boolean nearBoat = false;
        try {
            // The search reaches 0.8 blocks sideways and 1.0 vertically around the player. Any
            // entity whose type name contains BOAT, including chest boats, counts.
            for (Entity e : player.getNearbyEntities(0.8, 1.0, 0.8)) {
                if (e.getType().name().contains("BOAT")) { nearBoat = true; break; }
            }
        } catch (Exception ignored) {}
        if (nearBoat) {
            data.setLastBoatTick(data.getTick());
        }

        // When the player was in liquid by the point probes or the old box, but the new box holds
        // none, the move is treated as leaving liquid and gets a short grace of 6.
        if (currentlyInLiquid && !nearLiquid) {
            data.setGraceTicks(6);
        }

        // Stays 0.0 while movement is being ignored, so checkFly's simulation branch then sees no
        // deviation and only decays.
        double simResidual = 0.0;
        if (!data.isIgnoringMovement()) {
            // The engine manager returns this move's deviation from the simulated physics; the
            // running average and the streak it feeds are read back from the profile below.
            simResidual = plugin.getEngineManager().simulateMovement(player, from, to, data);
            data.setSimDeviation(simResidual);

            // Scoring waits for more than 10 simulation samples, so the average has some history
            // before it is trusted.
            if (data.getSimSamples() > 10) {
                double ewma = data.getSimEwma();
                int consec = data.getSimConsecutive();

                // Either a high average, or a long run with a moderate one. An average of 0.07
                // scores after 8 consecutive deviating moves but not after 7; an average of 0.12
                // scores at once.
                if (ewma > 0.1 || (consec >= 8 && ewma > 0.05)) {
                    data.addViolation("Simulation", 2.0);
                    data.addSimPenalty(0.05);
                    if (data.getViolation("Simulation") >= 5.0) {
                        plugin.flag(player, "Simulation",
                                String.format("phys-dev (ewma=%.4f consec=%d)", ewma, consec), event);
                        data.adjustValue("Simulation", 3.0);
                    }
                } else {
                    data.decayViolation("Simulation", 0.1);
                    // A clean average resets the simulation tolerance to 0.001 each time.
                    data.setSimTolerance(0.001);
                }
            }
        } else {
            // While movement is ignored, the simulation history is discarded. Deviations from
            // before an exemption therefore cannot carry into the average that follows it.
            data.setWasIgnoring(false);
            data.resetSim();
            data.resetSimCounters();
        }
        // The checks run in this fixed order. Several share a violation name, so an earlier check
        // changes the level a later one reads: checkSpeed and checkBlatantMove update Speed before
        // checkStrafe requires Speed above 1.
        checkTimer(player, data, now, event);
        checkFly(player, data, velocity, to, from, event, simResidual);
        checkSpeed(player, data, velocity, hSpeed, from, to, serverOnGround, event);
        checkGroundSpoof(player, data, to, from, velocity, event);
        checkPhase(player, data, from, to, velocity, event);
        checkClickTeleport(player, data, from, to, event);
        checkStep(player, data, velocity, to, event);
        checkNoFall(player, data, to, event);
        checkFastClimb(player, data, to, velocity, event);
        checkJesus(player, data, to, from, velocity, event);
        checkBlatantMove(player, data, velocity, event);
        // These two static checks receive the plugin and both positions, and they run in the same
        // pass as the instance checks around them.
        ElytraCheck.check(player, data, from, to, plugin);
        BoatFlyCheck.check(player, data, from, to, plugin);
        checkElytra(player, data, velocity, event);
        checkAirJump(player, data, velocity, event);
        checkNoSlow(player, data, velocity, event);
        checkAntiVoid(player, data, to, velocity, event);
        checkGuiMove(player, data, velocity, event);
        checkScaffold(player, data, velocity, to, event);
        checkSpider(player, data, to, event);
        checkLongJump(player, data, velocity, event);
        checkHighJump(player, data, velocity, event);
        checkSneak(player, data, hSpeed, event);
        checkBoatFly(player, data, velocity, event);
        checkEntitySpeed(player, data, velocity, event);
        checkParkour(player, data, to, from, event);
        checkSlippy(player, data, hSpeed, from, event);
        checkAnchor(player, data, velocity, event);
        checkSafeWalk(player, data, velocity, to, event);
        checkStrafe(player, data, velocity, hSpeed, event);
        checkBadPackets(player, data, to, from, event);
        checkBlink(player, data, from, to, event);
        checkAntiDisabler(player, data, now, event);
        checkVelocity(player, data, velocity, event);

        // The previous and new positions are stored after the checks, so the checks above still
        // see last move's stored locations.
        data.setLastLocations(from, to);
        data.setTouchingGround(serverOnGround);
        data.setSneaking(player.isSneaking());
        // The stored horizontal speed and the air and ground counters advance only after every
        // check has run. Inside the checks, getHorizontalSpeed is the previous move's speed and
        // getAirTicks and getGroundTicks count the moves before this one, and a check that needs
        // this move's state must use hSpeed, serverOnGround or the locations.
        data.setHorizontalSpeed(hSpeed);
        // Exactly one counter grows per move and the other resets. Three ground moves and then a
        // jump read as groundTicks 3 and airTicks 0, and the move after that as airTicks 1.
        if (serverOnGround) {
            data.setGroundTicks(data.getGroundTicks() + 1);
            data.setAirTicks(0);
        } else {
            data.setAirTicks(data.getAirTicks() + 1);
            data.setGroundTicks(0);
        }
        // Closes the move in the profile; it comes last so that every value above belongs to the
        // same tick.
        data.endTick();
    }

    // Keeps a running balance of real time against the expected 50 ms per move packet.
    private void checkTimer(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        // The timer balance is only updated while this check is enabled and the player is neither
        // speed-exempt nor bypassed.
        if (!plugin.isCheckEnabled("movement", "timer")) return;
        if (data.isSpeedExempt() || data.isBypassed()) return;
        long lastTickTime = data.getLastTimerTick();
        // The first move after the stored time was reset only records the time and scores nothing.
        if (lastTickTime == 0L) { data.setLastTimerTick(now); return; }

        long delta = now - lastTickTime;
        data.setLastTimerTick(now);
        // The timestamp has already moved forward, so a move under 10 ms after the previous one
        // uses up its interval without changing the balance.
        if (delta < 10L) return;

        final float EXPECTED_DELTA = 50f;
        int ping = data.getPing();
        // Only ping above 200 ms raises the threshold, by half a millisecond per millisecond of
        // ping. 300 ms gives 50, and 500 ms or more gives the cap of 150.
        float pingBonus = (ping > 200) ? Math.min((ping - 200) * 0.5f, 150f) : 0f;
        float balance = data.getTimerBalance();
        // Each move adds the expected 50 ms minus the real gap. Twelve moves spaced 40 ms apart
        // add 10 each and reach a balance of 120.
        balance = balance + EXPECTED_DELTA - delta;
        // The floor of −600 limits how much credit a lag spike can bank, so a burst of fast
        // packets after the lag still shows up quickly.
        if (balance < -600f) balance = -600f;

        // With no ping bonus, the balance of 120 from the example above exceeds 110 and scores.
        if (balance > 110.0f + pingBonus) {
            data.addViolation("Timer", 0.8);
            // At +0.8 per over-threshold move, a level starting at zero reaches 12 on the
            // fifteenth consecutive such move.
            if (data.getViolation("Timer") >= 12.0) {
                plugin.flag(player, "Timer", String.format("balance=%.0fms ping=%d", balance, ping), event);
                data.adjustValue("Timer", 4.0);
                // The balance is set to zero after a flag, so one surplus is not reported again on
                // the next move.
                balance = 0f;
            }
        } else {
            data.decayViolation("Timer", 0.1);
        }
        data.setTimerBalance(balance);
    }
    /**
     * Catches speeds far beyond normal movement before the finer checks, and reports them under
     * the Fly or Speed name depending on air time.
     */
    private void checkBlatantMove(Player player, PlayerData data, Vector vel, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "blatant")) return;
        if (player.isInsideVehicle() || player.getVehicle() != null) return;
        double hSpeed = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        // The limit is 5.5 times the movement-speed attribute: 0.55 at the default 0.1, or 0.75
        // with a recent boost.
        double baseLimit = getMoveSpeed(player) * 5.5D;
        double limit = baseLimit;
        if (data.hasSpeedBoost()) limit += 0.2D;
        boolean airborne = data.getAirTicks() > 10;
        // After more than 10 air moves the limit becomes 2.2 times the base (1.21 at default
        // speed), replacing the boost bonus and not adding to it.
        if (airborne) limit = baseLimit * 2.2D;
        if (hSpeed > limit && !data.isVelocityPending() && !player.isGliding()) {
            // Anything airborne for more than one move, or without a recent speed record, is
            // reported as Fly; a fast move from the ground with recent speed is reported as Speed.
            String checkName = (data.getAirTicks() > 1 || !data.hasRecentSpeed()) ? "Fly" : "Speed";
            data.addViolation(checkName, 1.0D);
            if (data.getViolation(checkName) >= 6.0D) {
                plugin.flag(player, checkName, String.format("blatant-move (%.3f)", hSpeed), event);
                data.adjustValue(checkName, 5.0D);
            }
        } else {
            // Both names decay on a normal move, whichever one the last breach used.
            data.decayViolation("Speed", 0.2D);
            data.decayViolation("Fly", 0.1D);
        }
    }
    /**
     * Checks vertical and airborne motion against vanilla air physics, plus simulation residual,
     * hover, anti-knockback and air-speed patterns.
     */
    private void checkFly(Player player, PlayerData data, Vector vel, Location to, Location from, PlayerMoveEvent event, double simResidual) {
        // Any of these states makes vertical motion follow other rules: vehicles, gliding, slow
        // falling, levitation, slowness, swimming, liquid, or a teleport or water contact within
        // 20 ticks.
        if (data.isIgnoringMovement() || player.isInsideVehicle() || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOWNESS)
                || player.isSwimming()
                || isInLiquid(player.getLocation())
                || isInLiquidBox(to)
                || isInLiquidBox(from)
                || data.getTick() - data.getLastTeleportTick() < 20
                || data.getTick() - data.getLastWaterTick() < 20) {
            data.decayViolation("Fly", 0.1);
            return;
        }
        // A residual above 0.1 adds 1.5. At 5 or more the level must first rise past 5 before the
        // flight tracker is consulted.
        if (simResidual > 0.1) {
            data.addViolation("Fly", 1.5);
            if (data.getViolation("Fly") > 5.0) {
                FlightTracker.FlightResult flightResult = flightTracker.evaluate(player, "Fly",
                        simResidual, String.format("sim (dev=%.4f)", simResidual));
                // plugin.flag runs only when the tracker's result has flagged false. The
                // adjustValue call below is outside that if, so it runs either way.
                if (!flightResult.flagged)
                plugin.flag(player, "Fly",
                                    String.format("sim (dev=%.4f, fpf=%.2f)", simResidual, flightResult.ratio), event);
                data.adjustValue("Fly", 1.5);
            }
        } else {
            data.decayViolation("Fly", 0.05);
            // A small residual decays Fly and clears the tracker's state for this player, so its
            // ratio starts over.
            flightTracker.reset(player, "Fly");
        }
        long now = System.currentTimeMillis();
        boolean recentHit = (now - data.getLastHitTime()) < 500L;
        boolean highPitch = player.getLocation().getPitch() > 70f;

        // A hit within 500 ms while looking steeply down (pitch above 70) ends the check after a
        // small decay, whatever the motion.
        if (recentHit && highPitch) {
            data.decayViolation("Fly", 0.1);
            return;
        }

        boolean isOnGround = player.isOnGround();
        // Geometry ground at either end, or a step-type block just below, counts as near solid.
        boolean nearSolid = isNearSolidGround(to) || isNearSolidGround(from) || isNearStepBlock(to.clone().add(0, -0.1, 0));
        // speedBoost is a recent rocket boost or glide; actual elytra gliding has already returned
        // above.
        boolean speedBoost = data.hasSpeedBoost();
        double vertSpeed = vel.getY();
        double horizontalSpeed = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());

        // A ground claim with no geometry under either end, no ground on the previous move, no
        // boost and no downward motion adds 0.5 to Fly.
        if (isOnGround && !nearSolid && !data.wasOnGround() && !speedBoost && vertSpeed >= 0.0) {
            data.addViolation("Fly", 0.5);
            if (data.getViolation("Fly") > 5.0) {
                plugin.flag(player, "Fly", "ground-spoof", event);
                data.adjustValue("Fly", 1.5);
            }
        }

        // Rising next to a solid block decays the level a little, and the checks below still run.
        if (hasSolidAround(to) && vertSpeed > 0.0) {
            data.decayViolation("Fly", 0.05);
        }

        // airTicks counts moves before this one, so below 1 means the previous move ended on the
        // ground.
        if (data.getAirTicks() < 1) {
            data.decayViolation("Fly", 0.05);
            return;
        }

        boolean inLiq = isInLiquid(to) || isInLiquid(from) || isOnClimbable(to)
                || isInLiquidBox(to) || isInLiquidBox(from) || player.isGliding();
        boolean recentFly = now - data.getLastFlyTime() < 3000L;
        boolean recentVelocity = now - data.getLastVelocityTime() < 5000L;

        // Liquid, climbables, gliding, permitted flight within 3 s or a velocity within 5 s all
        // end the check with a decay.
        if (inLiq || recentFly || recentVelocity) {
            data.decayViolation("Fly", 0.1);
            return;
        }

        // Vanilla air physics: next vertical motion is (last - gravity) * drag.
        double lastY = data.getLastDelta().getY();
        // After a plain jump of 0.42 the next expected vertical speed is (0.42 − 0.08) × 0.98 ≈
        // 0.3332.
        double expectedY = (lastY - gravity) * airFriction;
        // A value closer than 0.005 to zero is taken as zero.
        if (Math.abs(expectedY) < 0.005D) expectedY = 0.0D;
        double jumpVel = jumpVelocity;
        // Each jump-boost level adds 0.1, so amplifier 1 (level II) gives 0.42 + 0.2 = 0.62.
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST))
            jumpVel += (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1D;
        // A jump matches only within 0.01 of the jump speed, and only while airTicks is at most 1.
        boolean isExpectedJump = data.getAirTicks() <= 1 && Math.abs(vertSpeed - jumpVel) < 0.01D;

        boolean nearStep = isNearStepOrWall(to) || isNearStepOrWall(from)
                || isNearStepBlock(to.clone().add(0, 1.8, 0)) || isNearStepBlock(to.clone().add(0, -0.1, 0));

        // The tolerance is 0.08, or 0.1 with a boost, and each condition below adds to it. Near a
        // step after a recent hit it becomes 0.08 + 0.06 + 0.15 = 0.29.
        double verticalTolerance = speedBoost ? 0.1D : 0.08D;
        if (data.isSpeedExempt()) verticalTolerance += 0.08D;
        if (nearStep) verticalTolerance += 0.06D;
        if (recentHit) verticalTolerance += 0.15D;

        boolean verticalMatch = Math.abs(vertSpeed - expectedY) < verticalTolerance || isExpectedJump;

        // The first two air moves only decay, so vertical scoring starts on the third move in the
        // air.
        if (data.getAirTicks() <= 2) {
            data.decayViolation("Fly", 0.1);
            return;
        }

        if (!verticalMatch && !speedBoost) {
            // A vertical mismatch away from steps adds 0.8 × 0.8 = 0.64, plus 0.2 if rising. At
            // 0.84 per move the level passes 5 on the sixth move, at 5.04; near a step the base is
            // 0.12.
            double increase = nearStep ? 0.15 : 0.8;
            if (data.getAirTicks() < 3) increase *= 0.5;
            data.addViolation("Fly", increase * 0.8D);
            if (vertSpeed > 0.0 && !isExpectedJump && data.getAirTicks() > 1)
                data.addViolation("Fly", 0.2D);
            if (data.getViolation("Fly") > 5.0) {
                plugin.flag(player, "Fly", String.format("vertical (y=%.4f exp=%.4f air=%d)", vertSpeed, expectedY, data.getAirTicks()), event);
                data.adjustValue("Fly", 2.0);
            }
        } else if (Math.abs(vertSpeed) < 0.0008D && data.getAirTicks() > 10 && !speedBoost) {
            data.addViolation("Fly", 0.8D);
            if (data.getViolation("Fly") > 6.0) {
                plugin.flag(player, "Fly", String.format("hover (y=%.5f air=%d)", vertSpeed, data.getAirTicks()), event);
                data.adjustValue("Fly", 1.5);
            }
        } else data.decayViolation("Fly", 0.15D);

        // The anti-kb pattern: after more than 6 air moves, falling slower than 0.02 when the
        // previous move fell faster than 0.04.
        if (data.getAirTicks() > 6 && vertSpeed > -0.02D && vertSpeed < 0.0D
                && lastY < -0.04D && !speedBoost && !data.isSpeedExempt()) {
            data.addViolation("Fly", 1.2D);
            if (data.getViolation("Fly") > 6.0D) {
                plugin.flag(player, "Fly", String.format("anti-kb (y=%.4f last=%.4f air=%d)", vertSpeed, lastY, data.getAirTicks()), event);
                data.adjustValue("Fly", 1.5D);
            }
        }

        // The air-speed cap after more than 8 air moves is 0.52 sprinting or 0.42 walking, plus
        // 0.08 per 0.1 of speed above the default. Sprinting at 0.13 gives 0.52 + 0.3 × 0.08 =
        // 0.544.
        if (data.getAirTicks() > 8 && !speedBoost) {
            double ms = getMoveSpeed(player);
            double base = player.isSprinting() ? 0.52D : 0.42D;
            double max = base + ((ms - 0.1D) / 0.1D) * 0.08D;
            // Only moves that are not falling faster than 0.1 are compared with the cap, so fast
            // descents are not scored.
            if (horizontalSpeed > max && vertSpeed > -0.1D) {
                data.addViolation("Fly", 0.8D);
                if (data.getViolation("Fly") > 6.0D) {
                    plugin.flag(player, "Fly", String.format("air-h (h=%.3f max=%.3f air=%d)", horizontalSpeed, max, data.getAirTicks()), event);
                    data.adjustValue("Fly", 2.0D);
                }
            }
        }
    }
    /**
     * Predicts the horizontal speed this move may reach from last move's speed, the block friction
     * and the movement attribute, and scores the excess.
     */
    private void checkSpeed(Player player, PlayerData data, Vector vel, double hSpeed, Location from, Location to, boolean onGround, PlayerMoveEvent event) {
        if (data.isIgnoringMovement() || player.isSwimming() || player.isGliding()
                || System.currentTimeMillis() - data.getLastFlyTime() < 3000L
                || isInLiquidBox(to) || isInLiquidBox(from)
                || System.currentTimeMillis() - data.getLastVelocityTime() < 5000L) {
            data.decayViolation("Speed", 0.05D);
            return;
        }

        boolean speedBoost = data.hasSpeedBoost();
        double moveSpeed = getMoveSpeed(player);
        boolean isSprint = player.isSprinting();
        // The friction is the block's value times 0.91: 0.546 on ordinary blocks (0.6), about
        // 0.892 on ice (0.98).
        double fric = getBlockFriction(from) * 0.91D;
        // On ordinary blocks 0.546³ ≈ 0.16277, so the factor is about 1 and the base equals the
        // movement speed, 0.1. On ice the factor is about 0.23, so the base is about 0.023.
        double baseSpeed = moveSpeed * (0.16277136D / (fric * fric * fric));
        if (isSprint) baseSpeed *= 1.3D;
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS))
            baseSpeed *= 1.0D - 0.15D * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1);

        baseSpeed = Math.max(0.0D, baseSpeed);
        double lastHSpeed = data.getHorizontalSpeed();
        double expectedHSpeed;

        // In the air: last speed × 0.91 + 0.026 sprinting (0.02 walking) + a term for speed above
        // 0.1. With last speed 0.3 sprinting at default speed this is 0.273 + 0.026 = 0.299.
        if (data.getAirTicks() > 0) {
            expectedHSpeed = lastHSpeed * 0.91D + (isSprint ? 0.026D : 0.02D) + ((moveSpeed - 0.1D) / 0.1D) * 0.021D;
        } else expectedHSpeed = lastHSpeed * (data.getGroundTicks() > 1 ? fric : 0.91D) + baseSpeed;
        // The speed carried from a landing move decays as in the air (0.91). A sprint jump adds
        // 0.2 on the move that leaves the ground (the counters hold the moves before this one).
        if (data.getAirTicks() == 0 && isSprint && vel.getY() > 0.0D)
            expectedHSpeed += 0.2D;

        if (onGround && data.getAirTicks() == 0 && data.getGroundTicks() > 5) {
            // The ground cap applies only after more than 5 ground moves. At the default speed of
            // 0.1 the expression is 0.1274 × 60/91 / 0.09 + 0.01 ≈ 0.943.
            double groundMaxSpeed = moveSpeed * 1.3D * 0.98D * 0.6593406593406593D / 0.08999999999999997D + 0.01D;
            if (!isNearStepOrWall(to) && !isNearStepOrWall(from) && !speedBoost
                    && hSpeed > groundMaxSpeed + 0.02D) {
                data.addViolation("Speed", 1.0D);
                if (data.getViolation("Speed") > 9.0D) {
                    plugin.flag(player, "Speed", String.format("limit (h=%.3f max=%.3f)", hSpeed, groundMaxSpeed), event);
                    data.adjustValue("Speed", 1.0D);
                }
            }
        }

        // The margin starts at 0.035, or 0.08 with a boost. Near a wall within a second of placing
        // a block it is 0.035 + 0.055 + 0.05 = 0.14.
        double epsilon = speedBoost ? 0.08D : 0.035D;
        if (isNearStepOrWall(to) || isNearStepOrWall(from)) epsilon += 0.055D;
        if (data.isSpeedExempt()) epsilon += 0.1D;
        long lastPlace = data.getLastPlaceTime();
        if (System.currentTimeMillis() - lastPlace < 1000L) epsilon += 0.05D;
        if (System.currentTimeMillis() - data.getLastHitTime() < 400L) epsilon += 0.03D;
        // The first moves after a landing or a take-off get 0.02 more, since the counters change
        // state there.
        if (data.getGroundTicks() <= 2 || data.getAirTicks() <= 1) epsilon += 0.02D;
        if (data.getAirTicks() > 0 && data.getAirTicks() <= 6) {
            if (player.hasPotionEffect(PotionEffectType.SPEED) && player.hasPotionEffect(PotionEffectType.JUMP_BOOST))
                epsilon += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.02D + (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.01D;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) epsilon += 0.12D;

        if (hSpeed > expectedHSpeed + epsilon) {
            double deviation = hSpeed - (expectedHSpeed + epsilon);
            // Without a boost the increase grows with the excess: an excess of 0.1 adds 3 + 1.5 =
            // 4.5, so two such moves pass the threshold of 6.
            double vlIncrease = speedBoost ? 1.5D : (3.0D + deviation * 15.0D);
            data.addViolation("Speed", vlIncrease);

            double currentDeviation = data.getViolation("SpeedDev_EWMA");
            // The excess feeds an average with weight 0.08 on the new value. From zero, an excess
            // of 0.1 gives 0.008, so only a steady excess over many moves passes 0.05.
            currentDeviation = (deviation * 0.08D) + (currentDeviation * 0.92D);
            // The average is stored under its own violation name, so it lives in the same map as
            // the levels.
            data.adjustValue("SpeedDev_EWMA", currentDeviation);

            if (currentDeviation > 0.05D) data.addViolation("Speed", 2.0D);

            if (data.getViolation("Speed") > 6.0D) {
                plugin.flag(player, "Speed", String.format("%.3f > %.3f (exp=%.3f ewma=%.4f)", hSpeed, expectedHSpeed + epsilon, expectedHSpeed, currentDeviation), event);
                data.adjustValue("Speed", 1.0D);
            }
        } else {
            data.decayViolation("Speed", 0.05D);
            double currentDeviation = data.getViolation("SpeedDev_EWMA");
            // A clean move shrinks the stored average by the factor 0.92, the same weight the rise
            // uses.
            data.adjustValue("SpeedDev_EWMA", currentDeviation * 0.92D);
        }
    }

    /**
     * Scores a client ground claim that neither the geometry nor the previous move supports, and
     * reports it under the Fly name.
     */
    private void checkGroundSpoof(Player player, PlayerData data, Location to, Location from, Vector vel, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "groundspoof")) return;
        if (data.isBypassed() || data.isVelocityPending() || data.isSpeedExempt()
                || data.hasSpeedBoost() || player.isGliding()) return;
        boolean clientGround = player.isOnGround();
        // Ground on the previous move also counts, so the first move off a ledge is not scored.
        boolean serverGround = isNearSolidGround(to) || isNearStepBlock(to.clone().add(0, -0.1, 0)) || data.wasOnGround();

        if (!clientGround) {
            data.decayViolation("GroundSpoof", 0.3D);
            return;
        }

        if (serverGround) {
            data.decayViolation("GroundSpoof", 0.5D);
            return;
        }

        double y = vel.getY();

        // Rising while claiming ground adds 2, and the level reaches the flag threshold of 4 on
        // the second such move in a row.
        if (y > 0.0D && !data.isVelocityPending()) {
            data.addViolation("GroundSpoof", 2.0D);
            if (data.getViolation("GroundSpoof") >= 4.0D) {
                // The level is kept under GroundSpoof, but the alert is raised under the Fly name.
                plugin.flag(player, "Fly", String.format("ground-spoof+ (y=%.3f)", y), event);
                data.adjustValue("GroundSpoof", 2.0D);
            }
        } else if (Math.abs(y) < 0.001D && data.getAirTicks() > 3) {
            data.addViolation("GroundSpoof", 1.5D);
            if (data.getViolation("GroundSpoof") > 5.0D) {
                plugin.flag(player, "Fly", String.format("ground-spoof-static (air=%d)", data.getAirTicks()), event);
                data.adjustValue("GroundSpoof", 2.5D);
            }
        } else {
            data.decayViolation("GroundSpoof", 0.2D);
        }
    }

    /**
     * Scores moves whose path passes through step-shaped blocks, or tiny moves into one from
     * outside.
     */
    private void checkPhase(Player player, PlayerData data, Location from, Location to, Vector velocity, PlayerMoveEvent event) {
        if (data.isBypassed() || data.isVelocityPending()
                || data.isSpeedExempt() || data.hasSpeedBoost()) return;
        double moveDist = from.distance(to);
        // Moves longer than 3 blocks are left to the teleport and bad-packet checks.
        if (moveDist > 3.0D) return;

        if (moveDist >= 0.1D) {
            // The probe point is halfway along the move. A move of 0.4 on X from x=10.0 probes
            // x=10.2.
            Location mid = from.clone().add(velocity.getX() * 0.5D, velocity.getY() * 0.5D, velocity.getZ() * 0.5D);
            // The box at the midpoint has a radius of 0.22. The old position must have no step
            // block within 0.3, so a player already standing in or against one is not scored.
            if (isNearStepBox(mid, 0.22D) && !isOnClimbable(mid) && !isInLiquid(mid) && !isNearStepBlock(from)) {
                data.addViolation("Phase", 1.5D);
                if (data.getViolation("Phase") >= 5.0D) {
                    plugin.flag(player, "Phase", String.format("through-block (dist=%.2f)", moveDist), event);
                    data.adjustValue("Phase", 4.0D);
                }
                return;
            }
        }

        // A move shorter than 0.1 that enters a step-block box from outside one scores the smaller
        // incremental pattern.
        if (moveDist > 0.001D && moveDist < 0.1D
                && isNearStepBlock(to) && !isOnClimbable(to) && !isInLiquid(to)
                && !isNearStepBlock(from)) {
            data.addViolation("Phase", 1.0D);
            if (data.getViolation("Phase") > 6.0D) {
                plugin.flag(player, "Phase", String.format("incremental (dist=%.3f)", moveDist), event);
                data.adjustValue("Phase", 3.0D);
            }
            return;
        }

        // Only a move that matched neither pattern decays, because both scoring branches return.
        data.decayViolation("Phase", 0.3D);
    }

    /**
     * Looks for sharp horizontal direction changes close to the ground, and only while Speed is
     * already raised.
     */
    private void checkStrafe(Player player, PlayerData data, Vector vel, double hSpeed, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "strafe")) return;
        if (data.isBypassed() || data.isVelocityPending() || data.hasSpeedBoost()
                || data.isSpeedExempt() || player.isGliding()) return;
        if (hSpeed < 0.05D) return;
        if (data.getAirTicks() > 3) return;

        // atan2(−x, z) turns the move into a yaw in the game's convention, where 0 points to +Z
        // and 90 to −X; a move purely along +Z gives 0.
        double moveAngle = Math.toDegrees(Math.atan2(-vel.getX(), vel.getZ()));
        double yaw = player.getLocation().getYaw();
        double diff = moveAngle - yaw;

        while (diff > 180.0) diff -= 360.0;
        while (diff < -180.0) diff += 360.0;
        double absDiff = Math.abs(diff);

        // The move must point more than 100° away from the facing direction at over 0.4113 blocks
        // per move, and Speed must already be above 1, so this check only adds weight to an
        // existing Speed score.
        if (absDiff > 100.0 && absDiff < 260.0 && hSpeed > 0.4113D && data.getViolation("Speed") > 1.0D) {
            data.addViolation("Strafe", 2.0D);
            if (data.getViolation("Strafe") >= 6.0D) {
                // The level is kept under Strafe, but the alert goes out under the Speed name.
                plugin.flag(player, "Speed", String.format("strafe (diff=%.1fdeg h=%.3f)", absDiff, hSpeed), event);
                data.adjustValue("Strafe", 2.5D);
            }
        } else {
            data.decayViolation("Strafe", 0.15D);
        }
    }

    /**
     * Scores a single upward move taller than a normal step when the previous move was on the
     * ground.
     */
    private void checkStep(Player player, PlayerData data, Vector vel, Location to, PlayerMoveEvent event) {
        if (data.isBypassed() || data.isVelocityPending()
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.isGliding()) return;

        double y = vel.getY();
        // The base limit is 0.6, and each jump-boost level adds 0.2: Jump II allows 1.0.
        double maxStep = 0.6D;

        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST))
            maxStep += 0.2D * (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1);

        // The window is above the limit and below 2.5. With no boost a 1.0 rise adds 2.5, and the
        // third such move in a row reaches 7.5, past the threshold of 6.
        if (y > maxStep && y < 2.5D && data.getGroundTicks() > 0) {
            if (isNearStepOrWall(to)) {
                data.decayViolation("Step", 0.4D);
            } else {
                data.addViolation("Step", 2.5D);
                if (data.getViolation("Step") >= 6.0D) {
                    plugin.flag(player, "Step", String.format("%.3f (ground=%d)", y, data.getGroundTicks()), event);
                    data.adjustValue("Step", 4.0D);
                }
            }
        } else {
            data.decayViolation("Step", 0.4D);
        }
    }

    /**
     * Two no-fall patterns: a long fall with too little fall distance, and a ground claim while
     * dropping with no geometry ground.
     */
    private void checkNoFall(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (data.isBypassed() || data.isVelocityPending() || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.isSwimming()
                || isInLiquidBox(to) || isInLiquidBox(event.getFrom())) {
            data.decayViolation("NoFall", 0.5D);
            return;
        }

        // After more than 15 fall ticks the fall distance must be at least 0.08 per tick. For 20
        // ticks that is 1.6 blocks.
        if (data.getFallTicks() > 15 && player.getFallDistance() < data.getFallTicks() * 0.08D) {
            if (!isNearStepBlock(to.clone().add(0, -0.1, 0))
                    && !isInLiquid(to) && !isOnClimbable(to)) {
                data.addViolation("NoFall", 2.0D);
                if (data.getViolation("NoFall") >= 5.0D) {
                    plugin.flag(player, "NoFall", String.format("fall=%.1f ticks=%d", player.getFallDistance(), data.getFallTicks()), event);
                    data.adjustValue("NoFall", 2.0D);
                }
            } else {
                data.decayViolation("NoFall", 0.5D);
            }
        }

        boolean clientGround = player.isOnGround();
        boolean serverGround = isNearSolidGround(to) || isNearStepBlock(to.clone().add(0, -0.1, 0));
        double yDelta = to.getY() - event.getFrom().getY();

        // Claiming ground with no geometry ground while dropping more than 0.2 adds 2.5. The level
        // passes 3 on the second such move in a row.
        if (clientGround && !serverGround && yDelta < -0.2D && !data.isVelocityPending() && !data.hasSpeedBoost()) {
            data.addViolation("NoFall", 2.5D);
            if (data.getViolation("NoFall") > 3.0D) {
                plugin.flag(player, "NoFall", String.format("ground-spoof (y=%.3f)", yDelta), event);
                data.adjustValue("NoFall", 2.0D);
            }
        } else {
            data.decayViolation("NoFall", 0.3D);
        }
    }

    /**
     * Limits vertical speed while on a climbable block, in both directions.
     */
    private void checkFastClimb(Player player, PlayerData data, Location to, Vector vel, PlayerMoveEvent event) {
        if (!isOnClimbable(to)) {
            data.decayViolation("FastClimb", 0.5D);
            return;
        }

        double y = vel.getY();
        BlockTypeCache.getInstance().getType(to).name().contains("SCAFFOLD");
        // The base climb cap; speed boosts and potions raise it below.
        double maxUp = 0.11760000288486482D;
        double maxDown = -0.15D;

        if (data.hasSpeedBoost()) {
            maxUp += 0.08D;
            maxDown -= 0.10D;
        }
        // Speed adds 0.02 per level to the climb cap only, not to the descent limit.
        if (player.hasPotionEffect(PotionEffectType.SPEED))
            maxUp += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.02D;

        boolean violation = false;
        String reason = "";

        if (y > maxUp + 0.05D) {
            violation = true;
            reason = String.format("climb %.3f > %.3f", y, maxUp);
        } else if (y < maxDown - 0.05D) {
            violation = true;
            reason = String.format("descend %.3f < %.3f", y, maxDown);
        }
        if (violation && !data.isVelocityPending()) {
            data.addViolation("FastClimb", 2.5);
            if (data.getViolation("FastClimb") >= 5.0) {
                plugin.flag(player, "FastClimb", reason, event);
                data.adjustValue("FastClimb", 2.0);
            }
        } else {
            data.decayViolation("FastClimb", 0.6D);
        }
    }

    /**
     * Scores walking on the liquid surface and moving too fast inside liquid.
     */
    private void checkJesus(Player player, PlayerData data, Location to, Location from, Vector velocity, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "jesus")) return;
        if (data.isBypassed() || data.isVelocityPending() || data.isSpeedExempt()) return;
        boolean isSwimmingOrGliding = false;
        // The potion check sits in a try that catches Error. A potion-type constant the server
        // lacks then leaves the value false instead of ending the move.
        try { isSwimmingOrGliding = player.isSwimming() || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (Error ignored) {}
        if (isSwimmingOrGliding || player.isFlying() || player.isInsideVehicle()
                || data.getTick() - data.getLastWaterTick() < 5
                || data.getTick() - data.getLastTeleportTick() < 3) {
            data.decayViolation("Jesus", 0.5D); return;
        }
        boolean inLiquidAtFoot = isInLiquid(to) || isInLiquid(from);
        // Liquid 0.1 below either end, with none at the feet, marks a standing position on the
        // surface.
        boolean inLiquidBelow = isInLiquid(to.clone().add(0, -0.1, 0)) || isInLiquid(from.clone().add(0, -0.1, 0));
        if (!inLiquidAtFoot && !inLiquidBelow) { data.decayViolation("Jesus", 0.3D); return; }
        double hSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double yChange = Math.abs(velocity.getY());
        // Surface walking is scored only when no step-type block lies just below, since a slab or
        // ice block at the water's edge would explain the support.
        if (inLiquidBelow && !inLiquidAtFoot && !isNearStepBlock(to.clone().add(0, -0.1, 0))) {
            if (player.isOnGround()) { data.addViolation("Jesus", 1.2D);
                if (data.getViolation("Jesus") >= 5.0D) { plugin.flag(player, "Jesus", "ground-spoof on water", event); data.adjustValue("Jesus", 1.0D); } }
            else { data.decayViolation("Jesus", 0.05D); }
            // A perfectly level move faster than 0.12 across the surface adds 1.2, and the level
            // flags above 6.
            if (yChange < 0.0001D && hSpeed > 0.12D) { data.addViolation("Jesus", 1.2D);
                if (data.getViolation("Jesus") > 6.0D) { plugin.flag(player, "Jesus", String.format("surface-walk spd=%.2f", hSpeed), event); data.adjustValue("Jesus", 1.2D); } }
            else { data.decayViolation("Jesus", 0.05D); }
        }
        if (inLiquidAtFoot) {
            // The base swim cap is 0.35. Depth Strider III adds 0.75, giving 1.1, and Dolphin's
            // Grace adds 1.5 more.
            double maxWaterSpeed = 0.35D;
            if (data.hasSpeedBoost()) maxWaterSpeed += 0.3D;
            try { if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) maxWaterSpeed += 1.5D; } catch (Error ignored) {}
            org.bukkit.inventory.ItemStack boots = player.getInventory().getBoots();
            // Enchanted boots always carry item meta, so boots without meta are skipped before the
            // enchantment lookup.
            if (boots != null && boots.hasItemMeta()) {
                if (boots.containsEnchantment(Enchantment.DEPTH_STRIDER))
                    maxWaterSpeed += 0.25D * boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
            }
            if (player.hasPotionEffect(PotionEffectType.SPEED))
                maxWaterSpeed += 0.15D * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
            if (hSpeed > maxWaterSpeed && !player.isSwimming() && !player.isGliding() && !player.isFlying()) {
                data.addViolation("Jesus", 1.0D);
                // At +1 per move the level needs ten breaches in a row from zero to pass 9.
                if (data.getViolation("Jesus") > 9.0D) { plugin.flag(player, "Jesus", String.format("fast-water spd=%.2f max=%.2f", hSpeed, maxWaterSpeed), event); data.adjustValue("Jesus", 5.0D); }
            } else { data.decayViolation("Jesus", 0.1D); }
        }
    }

    /**
     * Limits elytra flight that no recent velocity explains: a hard speed cap, and sustained
     * climbing.
     */
    private void checkElytra(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!player.isGliding()) { data.decayViolation("Elytra", 0.1D); return; }
        long timeSinceVelocity = System.currentTimeMillis() - data.getLastVelocityTime();
        // A velocity within the last 3 s, such as a rocket push, exempts the move.
        if (timeSinceVelocity < 3000L) { data.decayViolation("Elytra", 0.2D); return; }

        double hSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double yVelocity = velocity.getY();

        // Gliding faster than 3.5 blocks per move adds 2, and the third such move reaches the
        // threshold of 6.
        if (hSpeed > 3.5D) { data.addViolation("Elytra", 2.0D);
            if (data.getViolation("Elytra") >= 6.0D) { plugin.flag(player, "Elytra", String.format("speed=%.3f (no-boost)", hSpeed), event); data.adjustValue("Elytra", 6.0D); } }
        else if (yVelocity >= 0.08D && hSpeed > 0.5D && timeSinceVelocity > 4000L) { data.addViolation("Elytra", 1.0D);
            if (data.getViolation("Elytra") >= 9.0D) { plugin.flag(player, "Elytra", String.format("altitude-gain (y=%.3f spd=%.2f)", yVelocity, hSpeed), event); data.adjustValue("Elytra", 6.0D); } }
        else { data.decayViolation("Elytra", 0.3D); }
    }

    /**
     * Scores an upward move after more than 12 air moves, which a normal jump arc never produces.
     */
    private void checkAirJump(Player p, PlayerData d, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "airjump")) return;
        if (d.isBypassed() || d.isVelocityPending() || p.hasPotionEffect(PotionEffectType.LEVITATION)
                || d.hasSpeedBoost() || p.isGliding()) return;

        if (d.getAirTicks() > 12 && v.getY() > 0.2D) {
            d.addViolation("AirJump", 1.5);
            if (d.getViolation("AirJump") >= 5.0) {
                // The level is kept under AirJump, but the alert goes out under the Fly name.
                plugin.flag(p, "Fly", String.format("air-jump (y=%.3f air=%d)", v.getY(), d.getAirTicks()), e);
                d.adjustValue("AirJump", 2.0);
            }
        } else d.decayViolation("AirJump", 0.2D);
    }

    /**
     * Checks that blocking, sneaking, item use or cobwebs actually slow the player down.
     */
    private void checkNoSlow(Player p, PlayerData d, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "noslow")) return;
        double hSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

        // A cobweb at the feet is handled here and returns, so stuckInWeb below can be true only
        // through the block at head height.
        if (BlockTypeCache.getInstance().getType(p.getLocation()) == Material.COBWEB) {
            // In a cobweb at the feet, any horizontal move faster than 0.15 adds 1.2.
            if (hSpeed > 0.15D && !d.isVelocityPending() && !d.isBypassed()) {
                d.addViolation("NoSlow", 1.2);
                if (d.getViolation("NoSlow") >= 9.0) {
                    plugin.flag(p, "NoSlow", String.format("cobweb (h=%.3f)", hSpeed), e);
                    d.adjustValue("NoSlow", 6.0);
                }
            } else d.decayViolation("NoSlow", 0.25D);
            return;
        }
        boolean usingItem = d.isUsingItem();
        boolean blocking = p.isBlocking();
        boolean sneaking = p.isSneaking();
        org.bukkit.inventory.ItemStack mainHand = p.getInventory().getItemInMainHand();
        org.bukkit.inventory.ItemStack offHand = p.getInventory().getItemInOffHand();
        // A stored item-use flag is checked against the hands. With both hands empty it is cleared
        // on the profile; with an item that has no slowing use it is ignored for this move only;
        // food used more than 2.5 s ago is cleared.
        if (usingItem) {
            boolean hasItem = (mainHand != null && mainHand.getType() != Material.AIR)
                    || (offHand != null && offHand.getType() != Material.AIR);
            if (!hasItem) {
                usingItem = false;
                d.setUsingItem(false);
            } else if (!blocking) {
                boolean isFood = (mainHand != null && mainHand.getType().isEdible())
                        || (offHand != null && offHand.getType().isEdible());
                // The match is on the material name, so any name containing BOW or TRIDENT keeps
                // the use flag.
                boolean isBow = (mainHand != null && mainHand.getType().name().contains("BOW"))
                        || (offHand != null && offHand.getType().name().contains("BOW"));
                boolean isTrident = (mainHand != null && mainHand.getType().name().contains("TRIDENT"))
                        || (offHand != null && offHand.getType().name().contains("TRIDENT"));
                if (!isFood && !isBow && !isTrident) {
                    usingItem = false;
                } else if (isFood && System.currentTimeMillis() - d.getLastUseTime() > 2500L) {
                    usingItem = false;
                    d.setUsingItem(false);
                }
            }
        }

        Location loc = p.getLocation();
        boolean stuckInWeb = BlockTypeCache.getInstance().getType(loc) == Material.COBWEB
                || BlockTypeCache.getInstance().getType(loc.clone().add(0, 1, 0)) == Material.COBWEB;

        // With none of the slowing states present, the check decays and stops.
        if (!blocking && !sneaking && !usingItem && !stuckInWeb) {
            d.decayViolation("NoSlow", 0.25D);
            return;
        }

        if (d.isVelocityPending() || p.isInsideVehicle() || p.isFlying() || d.hasSpeedBoost()
                || System.currentTimeMillis() - d.getLastFlyTime() < 2000L) {
            d.decayViolation("NoSlow", 0.5D);
            return;
        }

        // Speed adds 20% per level and Slowness takes away 15% per level, on top of the attribute
        // value.
        double moveSpeed = getMoveSpeed(p);
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            moveSpeed *= 1.0 + (0.2 * (p.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1));
        }
        if (p.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            moveSpeed *= 1.0 - (0.15 * (p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1));
        }
        moveSpeed = Math.max(0.0D, moveSpeed);

        double slowedSpeed;
        // The slowed target is 15% of the speed in a web, 30% for plain sneaking, and 20% for
        // blocking or item use.
        if (stuckInWeb) slowedSpeed = moveSpeed * 0.15D;
        else if (sneaking && !usingItem && !blocking) slowedSpeed = moveSpeed * 0.3D;
        else slowedSpeed = moveSpeed * 0.20D;

        // On the ground the usual friction model applies, using the block under the new position.
        // In the air the gain is fixed at 0.02 and the friction at 0.91.
        double currentFric = 0.91D * getBlockFriction(e.getTo());
        double acceleratedBase;
        if (d.getAirTicks() > 0) {
            acceleratedBase = 0.02;
            currentFric = 0.91D;
        } else {
            acceleratedBase = slowedSpeed * (0.16277136D / (currentFric * currentFric * currentFric));
        }
        // Using an item on stone at default speed with a last speed of 0.1: 0.1 × 0.546 + 0.02 ≈
        // 0.0746, plus the 0.03 margin gives a cap of about 0.1046.
        double expectedMax = d.getHorizontalSpeed() * currentFric + acceleratedBase;
        double margin = d.isSpeedExempt() ? 0.08D : 0.03D;
        if (isNearStepOrWall(e.getTo()) || isNearStepOrWall(e.getFrom())) {
            margin += 0.04D;
        }

        if (hSpeed > expectedMax + margin) {
            // Each breach adds 1 plus five times the excess, and the high flag threshold of 20
            // needs a sustained run.
            d.addViolation("NoSlow", 1.0D + ((hSpeed - (expectedMax + margin)) * 5.0D));
            if (d.getViolation("NoSlow") > 20.0D) {
                plugin.flag(p, "NoSlow", String.format("speed=%.3f max=%.3f item=%s blas=%b sneak=%b", hSpeed, expectedMax + margin, usingItem, blocking, sneaking), e);
                d.adjustValue("NoSlow", 6.0D);
            }
        } else d.decayViolation("NoSlow", 0.4D);
    }

    /**
     * Scores rising while within 5 blocks of the world's minimum height.
     */
    private void checkAntiVoid(Player p, PlayerData d, Location to, Vector v, PlayerMoveEvent e) {
        if (to.getY() < to.getWorld().getMinHeight() + 5 && v.getY() > 0) {
            // +4 per such move, so the second consecutive one reaches the threshold of 8.
            d.addViolation("AntiVoid", 4.0);
            if (d.getViolation("AntiVoid") >= 8.0) {
                plugin.flag(p, "AntiVoid", String.format("y=%.1f", to.getY()), e);
                d.adjustValue("AntiVoid", 4.0);
            }
        } else {
            d.decayViolation("AntiVoid", 0.5);
        }
    }

    /**
     * Scores walking at full speed while an inventory screen is open.
     */
    private void checkGuiMove(Player p, PlayerData d, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "guimove")) return;
        if (!d.isInGui()) {
            d.decayViolation("GuiMove", 0.3D);
            return;
        }

        // Nothing is scored or decayed during the first 25 GUI ticks.
        if (d.getGuiTicks() <= 25) return;
        // Only steady ground movement is judged: the player must be on the ground for at least 10
        // moves with no boost.
        if (d.getAirTicks() > 0 || d.getGroundTicks() < 10 || d.hasSpeedBoost()) {
            d.decayViolation("GuiMove", 0.5D);
            return;
        }

        double horizontalSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        // The previous move's horizontal speed, taken from the stored delta, is used to tell
        // slowing down from holding speed.
        double prevHorizontalSpeed = Math.sqrt(d.getLastDelta().getX() * d.getLastDelta().getX() + d.getLastDelta().getZ() * d.getLastDelta().getZ());
        double speedChange = horizontalSpeed - prevHorizontalSpeed;

        double maxGuiSpeed = 0.22D;
        // Speed adds 0.05 per level to the 0.22 cap.
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            maxGuiSpeed += 0.05D * (p.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }

        String blockName = BlockTypeCache.getInstance().getType(p.getLocation()).toString();
        String blockBelowName = BlockTypeCache.getInstance().getType(p.getLocation().clone().subtract(0, 1, 0)).toString();
        // Ice or slime at the feet or one block below adds 0.15, since sliding keeps speed without
        // input.
        if (blockName.contains("ICE") || blockBelowName.contains("ICE") ||
                blockName.contains("SLIME") || blockBelowName.contains("SLIME")) {
            maxGuiSpeed += 0.15D;
        }

        // A speedChange above −0.05 means the player is not slowing down while in the GUI.
        if (horizontalSpeed > maxGuiSpeed && speedChange > -0.05D && !d.isVelocityPending()) {
            d.addViolation("GuiMove", 2.0D);
            if (d.getViolation("GuiMove") >= 5.0D) {
                plugin.flag(p, "GuiMove", String.format("k-diff=%.3f s=%.3f", speedChange, horizontalSpeed), e);
                d.adjustValue("GuiMove", 6.0D);
            }
        } else {
            d.decayViolation("GuiMove", 0.5D);
        }
    }
    /**
     * Runs the scaffold sub-checks only while the player is airborne, recently clicked, and has
     * left their last ground block behind.
     */
    private void checkScaffold(Player p, PlayerData d, Vector motion, Location to, PlayerMoveEvent e) {
        // High ping, levitation or a speed exemption decays slowly and skips all the sub-checks.
        if (d.getPing() > 300 || p.hasPotionEffect(PotionEffectType.LEVITATION) || d.isSpeedExempt()) { d.decayViolation("Scaffold", 0.05D); return; }
        if (isNearStepOrWall(to) || isNearStepOrWall(p.getLocation())) { d.decayViolation("Scaffold", 1.5D); return; }

        long now = System.currentTimeMillis();
        long lastClick = d.getLastHitTime();
        // The three sub-checks below are only reached within 500 ms of the hit timestamp; without
        // one the check decays.
        if (lastClick == 0L || now - lastClick > 500L) { d.decayViolation("Scaffold", 0.5D); return; }
        // Milliseconds since getLastHitTime; the gate above keeps it between 0 and 500.
        long sinceClick = now - lastClick;

        float pitch = p.getLocation().getPitch(), yaw = p.getLocation().getYaw();
        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        int tickStreak = d.getTickStreak();
        boolean speedBoost = d.hasSpeedBoost(), isSprint = p.isSprinting();
        // Geometry ground, or a step-type block 0.2 below, counts as grounded for this check.
        boolean onGroundNow = isNearSolidGround(p.getLocation()) || isNearStepBlock(p.getLocation().clone().add(0, -0.2, 0));
        Location basePoint = d.getLastGroundLocation();
        // If the block under the last ground location is still solid, the player has not left a
        // gap behind, so the check decays.
        boolean baseBlockExists = basePoint != null && BlockTypeCache.getInstance().getType(basePoint.clone().subtract(0, 1, 0)).isSolid();
        // Set when pitch is below −48°; in the game's convention a negative pitch tilts the view upward.
        boolean lookingUpNaturally = pitch < -48f;
        if (onGroundNow) { d.decayViolation("Scaffold", 1.5D); return; }
        if (d.getAirTicks() < 3) { d.decayViolation("Scaffold", 1.0D); return; }
        if (baseBlockExists) { d.decayViolation("Scaffold", 1.5D); return; }
        // A last ground location no lower than 0.5 below the player means they have not moved down
        // past their base, so the check decays.
        if (basePoint != null && basePoint.getY() >= p.getLocation().getY() - 0.5D) { d.decayViolation("Scaffold", 1.2D); return; }

        // The three sub-checks run in order and add to one shared Scaffold level, so each sees the
        // additions of the ones before it.
        checkScaffoldAim(p, d, motion, pitch, yaw, hSpeed, sinceClick, tickStreak, lookingUpNaturally, onGroundNow, speedBoost, isSprint, d.getPitchHistory(), d.getYawHistory(), e);
        checkScaffoldTiming(p, d, motion, hSpeed, tickStreak, onGroundNow, e);
        checkScaffoldTower(p, d, motion, pitch, hSpeed, tickStreak, onGroundNow, speedBoost, d.getRecentYaw(), e);

        // Stores the sneak state so that the next move can compare against it.
        d.setSneaking(p.isSneaking());
        d.decayViolation("Scaffold", 0.1D);
    }
    /**
     * Aim and rotation patterns while bridging: reach from the base, steep downward pitch, frozen
     * or snapping pitch, frozen yaw, and sprinting backward.
     */
    private void checkScaffoldAim(Player p, PlayerData d, Vector m, float pitch, float yaw, double hSpeed, long sinceClick,
                                  int streak, boolean upward, boolean grounded, boolean speedBoost, boolean sprint,
                                  List<Float> pitchHist, List<Float> yawHist, PlayerMoveEvent e) {

        Location basePoint = d.getLastGroundLocation();
        boolean sneakStatusChanged = p.isSneaking() != d.getLastSneaking();

        // A sneak toggle within 150 ms of a click while moving over 0.15 gives a small decay
        // instead of a score.
        if (sneakStatusChanged && sinceClick < 150L && hSpeed > 0.15D) {
            d.decayViolation("Scaffold", 0.5D);
        }

        if (upward) {
            d.decayViolation("Scaffold", 0.8D);
            // Looking up while moving slowly without sprinting ends the aim checks after two
            // decays.
            if (hSpeed < 0.45D && !sprint) { d.decayViolation("Scaffold", 0.5D); return; }
        }

        if (basePoint != null && !speedBoost) {
            if (!grounded) {
                // More than 4.5 blocks from the last ground location to the eyes, at over 0.22
                // speed, scores the expand pattern.
                double dist = basePoint.distance(p.getEyeLocation());
                if (dist > 4.5D && hSpeed > 0.22D) {
                    d.addViolation("Scaffold", 1.5D);
                    if (d.getViolation("Scaffold") >= 10.0D) {
                        plugin.flag(p, "Scaffold", String.format("expand (dist=%.2f spd=%.2f)", dist, hSpeed), e);
                        d.adjustValue("Scaffold", 4.0D);
                    }
                }
            }
        }

        // A pitch above 55 tilts the view steeply downward; it is scored after more than three
        // streak moves.
        if (pitch > 55F && streak > 3 && hSpeed > 0.15D && !grounded) {
            d.addViolation("Scaffold", 2.0D);
            if (d.getViolation("Scaffold") >= 9.0D) {
                plugin.flag(p, "Scaffold", String.format("downward-pitch (p=%.1f spd=%.3f)", pitch, hSpeed), e);
                d.adjustValue("Scaffold", 5.0D);
            }
        }
        // The first history entry is compared with the next seven. Six or more matches within
        // 0.00001 count as an equal pitch.
        if (pitchHist.size() >= 8) {
            int count = 0;
            float ref = pitchHist.get(0);
            for (int i = 1; i < Math.min(8, pitchHist.size()); i++) {
                if (Math.abs(ref - pitchHist.get(i)) < 0.00001f) {
                    count++;
                }
            }
            if (count >= 6 && sinceClick < 300L && hSpeed > 0.12D && !grounded && !upward) {
                d.addViolation("Scaffold", 2.5D);
                if (d.getViolation("Scaffold") >= 6.0D) {
                    plugin.flag(p, "Scaffold", String.format("equal-pitch (p=%.4f count=%d)", ref, count), e);
                    d.adjustValue("Scaffold", 3.0D);
                }
            }
        }

        // This stricter window needs the first six entries all within 0.0001 of each other, within
        // 150 ms of a click.
        if (pitchHist.size() >= 6 && sinceClick < 150L && hSpeed > 0.1D) {
            boolean staticPitch = true;
            float lastPitchVal = pitchHist.get(0);
            for (int i = 1; i < 6; i++) {
                if (Math.abs(lastPitchVal - pitchHist.get(i)) > 0.0001f) {
                    staticPitch = false;
                    break;
                }
            }
            if (staticPitch && !grounded && !upward) {
                d.addViolation("Scaffold", 2.0D);
                if (d.getViolation("Scaffold") >= 7.0D) {
                    plugin.flag(p, "Scaffold", "static-aim (pitch)", e);
                    d.adjustValue("Scaffold", 3.0D);
                }
            }
        }
        if (pitchHist.size() >= 3) {
            if (streak > 3 && sinceClick < 150L && !grounded) {
                // A jump of more than 50 between the two newest pitch entries, during a streak
                // soon after a click, scores as a snap.
                float diff = Math.abs(pitchHist.get(0) - pitchHist.get(1));
                if (diff > 50F && hSpeed > 0.12D) {
                    d.addViolation("Scaffold", 3.5D);
                    if (d.getViolation("Scaffold") >= 6.0D) {
                        plugin.flag(p, "Scaffold", String.format("pitch-snap (%.1f->%.1f)", pitchHist.get(1), pitchHist.get(0)), e);
                        d.adjustValue("Scaffold", 3.0D);
                    }
                }
            }
        }
        // Eight or more of the nine entries after the first must match it within 0.00001 for the
        // yaw to count as frozen.
        if (yawHist.size() >= 10) {
            int count = 0;
            float refYaw = yawHist.get(0);
            for (int i = 1; i < Math.min(10, yawHist.size()); i++) {
                if (Math.abs(refYaw - yawHist.get(i)) < 0.00001f) {
                    count++;
                }
            }
            if (count >= 8 && sinceClick < 300L && hSpeed > 0.15D && !grounded) {
                d.addViolation("Scaffold", 2.0D);
                if (d.getViolation("Scaffold") >= 12.0D) {
                    plugin.flag(p, "Scaffold", String.format("equal-yaw (y=%.4f count=%d)", refYaw, count), e);
                    d.adjustValue("Scaffold", 4.0D);
                }
            }
        }
        if (sprint && hSpeed > 0.18D && streak > 4 && !speedBoost) {
            float moveAngle = (float) Math.toDegrees(Math.atan2(-m.getX(), m.getZ()));
            // The difference between facing and movement is folded into 0..180. Yaw 0 against a
            // move angle of 180 gives (0 − 180 + 540) % 360 − 180 = −180, so 180.
            float diff = Math.abs(((yaw - moveAngle) + 180f + 360f) % 360f - 180f);
            // More than 165 means sprinting almost straight away from the facing direction, with
            // pitch below 75.
            if (diff > 165f && pitch < 75f && !grounded) {
                d.addViolation("Scaffold", 3.0D);
                if (d.getViolation("Scaffold") >= 5.0D) {
                    plugin.flag(p, "Scaffold", String.format("sprinting-backward (diff=%.1f)", diff), e);
                    d.adjustValue("Scaffold", 2.5D);
                }
            }
        }
    }

    /**
     * Timing patterns during a bridging streak: constant speed, click intervals and repeated
     * motion samples.
     */
    private void checkScaffoldTiming(Player p, PlayerData d, Vector m, double h, int streak,
                                     boolean gnd, PlayerMoveEvent e) {
        List<Long> times = d.getClickTimes();
        // Horizontal speed equal to last move's within 0.00001, above 0.2, during a streak adds a
        // small 0.5.
        if (streak > 4 && !gnd && h > 0.1D && Math.abs(h - d.getHorizontalSpeed()) < 0.00001d && h > 0.2D) {
            d.addViolation("Scaffold", 0.5D);
            if (d.getViolation("Scaffold") >= 6.0D) {
                plugin.flag(p, "Scaffold", "constant-velocity", e);
                d.adjustValue("Scaffold", 3.5D);
            }
        }
        if (times.size() >= 4 && !gnd) {
            // The values are summed and averaged as millisecond intervals. same counts the entries
            // within 2 ms of the first one, including the first itself.
            long sum = 0L, ref = times.get(0);
            int same = 0;
            for (long t : times) {
                sum += t;
                if (Math.abs(t - ref) <= 2L) same++;
            }
            double avg = (double) sum / times.size();
            // An average interval under 95 ms during a streak scores the frequency pattern.
            if (avg < 95 && streak > 4) {
                d.addViolation("Scaffold", 3.5D);
                if (d.getViolation("Scaffold") >= 5.0D) {
                    plugin.flag(p, "Scaffold", String.format("frequency (%.0fms avg)", avg), e);
                    d.adjustValue("Scaffold", 2.0D);
                }
            }
            // Intervals of 100, 101, 99 and 140 give same = 3, which is at least 4 − 1, and an
            // average of 110 under 350, so they score as automation.
            if (same >= (times.size() - 1) && avg < 350 && streak > 3) {
                d.addViolation("Scaffold", 4.0D);
                if (d.getViolation("Scaffold") >= 4.0D) {
                    plugin.flag(p, "Scaffold", String.format("click-automation (avg=%.0fms ident=%d)", avg, same), e);
                    d.adjustValue("Scaffold", 2.0D);
                }
            }
            // The range is the largest minus the smallest interval. Under 8 ms across six or more
            // entries with an average under 250 scores the interval lock.
            long range = times.stream().mapToLong(Long::longValue).max().orElse(0)
                    - times.stream().mapToLong(Long::longValue).min().orElse(0);
            if (range < 8 && avg < 250 && times.size() >= 6 && streak > 4) {
                d.addViolation("Scaffold", 3.0D);
                if (d.getViolation("Scaffold") >= 4.5D) {
                    plugin.flag(p, "Scaffold", String.format("interval-lock (range=%.0f avg=%.0fms)", (double) range, avg), e);
                    d.adjustValue("Scaffold", 2.0D);
                }
            }
        }

        List<Double> mot = d.getMotionSamples();
        // All motion samples must lie within 0.002 of the first. With four samples, all four must
        // match, since the first always counts.
        if (mot.size() >= 4 && !gnd) {
            double refM = mot.get(0);
            int identical = 0;
            for (double mo : mot) {
                if (Math.abs(mo - refM) < 0.002) identical++;
            }
            if (identical >= 4 && h > 0.1D) {
                d.addViolation("Scaffold", 3.0D);
                if (d.getViolation("Scaffold") >= 4.0D) {
                    plugin.flag(p, "Scaffold", String.format("locked-motion (v=%.4f)", refM), e);
                    d.adjustValue("Scaffold", 2.0D);
                }
            }
        }

    }

    /**
     * Towering and motion patterns: repeated rise speed, steady yaw, ground-model speed, long
     * air-placing and frequent sneak toggles.
     */
    private void checkScaffoldTower(Player p, PlayerData d, Vector m, float pitch, double h, int streak,
                                    boolean gnd, boolean speedBoost, List<Float> yaws, PlayerMoveEvent e) {
        // The same rise above 0.35, within 0.001 of last move's, during a streak scores the tower
        // pattern.
        if (m.getY() > 0.35D && Math.abs(m.getY() - d.getLastDelta().getY()) < 0.001D && streak > 3) {
            d.addViolation("Scaffold", 2.5D);
            if (d.getViolation("Scaffold") >= 8.0D) {
                plugin.flag(p, "Scaffold", String.format("tower (y=%.3f)", m.getY()), e);
                d.adjustValue("Scaffold", 4.0D);
            }
        }

        // The yaw list is reduced to its mean and its population standard deviation. A spread
        // under 0.25 with a mean above 0.8 scores the steady-yaw pattern.
        if (yaws.size() >= 10 && streak > 4) {
            double sum = 0;
            for (float y : yaws) sum += y;
            double mean = sum / yaws.size();
            double sumVar = 0;
            for (float y : yaws) {
                double diff = y - mean;
                sumVar += diff * diff;
            }
            double stdDev = Math.sqrt(sumVar / yaws.size());

            if (stdDev < 0.25D && mean > 0.8D) {
                d.addViolation("Scaffold", 1.5);
                if (d.getViolation("Scaffold") >= 12.0D) {
                    plugin.flag(p, "Scaffold", String.format("yaw-automation (var=%.3f mean=%.3f)", stdDev, mean), e);
                    d.adjustValue("Scaffold", 6.0D);
                }
            }
        }
        if (h > 0.1D) {
            double moveSpeed = getMoveSpeed(p);
            double fric = 0.91 * getBlockFriction(e.getFrom());
            double speedMult = moveSpeed;
            if (p.isSneaking()) speedMult *= 0.3D;
            if (p.isSprinting()) speedMult *= 1.3D;

            // The same friction model as checkSpeed, with sneak and sprint factors on the speed,
            // plus a fixed 0.04 margin.
            double expected = d.getHorizontalSpeed() * fric + (speedMult * (0.16277136D / (fric * fric * fric)));
            expected += 0.04D;

            if (h > expected && streak > 3 && !gnd) {
                d.addViolation("Scaffold", 1.0D);
                if (d.getViolation("Scaffold") >= 14.0D) {
                    plugin.flag(p, "Scaffold", String.format("motion-prediction (h=%.3f max=%.3f)", h, expected), e);
                    d.adjustValue("Scaffold", 5.0D);
                }
            }
        }

        // More than 8 air moves while looking down past 68 during a streak scores placing from the
        // air.
        if (d.getAirTicks() > 8 && streak > 4 && !gnd && h > 0.12D && pitch > 68F && !speedBoost) {
            d.addViolation("Scaffold", 2.0D);
            if (d.getViolation("Scaffold") >= 8.0D) {
                plugin.flag(p, "Scaffold", String.format("air-place (air=%d pitch=%.1f)", d.getAirTicks(), pitch), e);
                d.adjustValue("Scaffold", 4.0D);
            }
        }

        if (!speedBoost && streak > 6 && h > 0.15D) {
            // Each change of sneak state during a fast streak adds to a counter. After more than 6
            // toggles each further one scores, and the counter is cleared only when a flag fires.
            if (d.getLastSneaking() != p.isSneaking()) {
                d.incrementSneakToggles();
                if (d.getSneakToggles() > 6) {
                    d.addViolation("Scaffold", 2.5D);
                    if (d.getViolation("Scaffold") >= 8.0D) {
                        plugin.flag(p, "Scaffold", String.format("sneak-toggle (n=%d spd=%.3f)", d.getSneakToggles(), h), e);
                        d.adjustValue("Scaffold", 4.0D);
                        d.resetSneakToggles();
                    }
                }
            }
        }
    }

    /**
     * Scores climbing next to a wall that has no climbable block.
     */
    private void checkSpider(Player p, PlayerData d, Location loc, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "spider")) return;
        if (d.isIgnoringMovement()) return;
        // Gliding, swimming, liquid and climbable blocks are legitimate reasons to rise, so the
        // check decays and stops.
        if (p.isGliding() || p.isSwimming() || isInLiquid(loc) || isInLiquidBox(loc) || isOnClimbable(loc)) {
            d.decayViolation("Spider", 0.1D); return;
        }
        Location below = loc.clone().subtract(0, 1, 0);
        // Slime one block below means a bounce, which rises without a climb.
        if (BlockTypeCache.getInstance().getType(below).toString().contains("SLIME")) {
            d.decayViolation("Spider", 0.5D); return;
        }
        if ((System.currentTimeMillis() - d.getLastHitTime()) < 1000L) {
            d.decayViolation("Spider", 0.4D); return;
        }
        // A wall means a solid block beside the player at one of the side sample points, or a
        // step-type block within 0.45.
        boolean hasWallNearby = hasSolidAround(loc);
        if (!hasWallNearby || d.isSpiderExempt() || isOnClimbable(loc)) {
            d.decayViolation("Spider", 0.4D); return;
        }
        double yIncrease = loc.getY() - e.getFrom().getY();
        // Only a rise of more than 0.05 after more than one air move goes further.
        if (yIncrease <= 0.05D || d.getAirTicks() <= 1) {
            d.decayViolation("Spider", 0.2D); return;
        }
        double limit = 0.0001D;
        if (!p.isSprinting()) limit = 0.001D;

        if (yIncrease > limit) {
            // +1.8 per move, so the second consecutive rise reaches the threshold of 3.
            d.addViolation("Spider", 1.8D);
            if (d.getViolation("Spider") >= 3.0D) {
                plugin.flag(p, "Spider", String.format("y=%.3f air=%d", yIncrease, d.getAirTicks()), e);
                d.adjustValue("Spider", 1.5D);
            }
        } else {
            d.decayViolation("Spider", 0.1D);
        }
    }


    /**
     * Scores a rising move that covers too much ground around take-off.
     */
    private void checkLongJump(Player p, PlayerData d, Vector v, PlayerMoveEvent e) {
        if (d.isBypassed() || d.isVelocityPending() || p.isGliding()) return;
        if (System.currentTimeMillis() - d.getLastFlyTime() < 3000L || System.currentTimeMillis() - d.getLastVelocityTime() < 5000L) return;
        // Only the moves around take-off are judged: the previous move was in the air and the
        // ground streak before that was at most 2.
        if (d.getGroundTicks() > 2 || d.getAirTicks() <= 0) return;
        double hDist = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double maxDist = 0.42D + (getMoveSpeed(p) / 0.1D) * 0.2D + getJumpBoostBonus(p) * 0.3D;
        if (hDist > maxDist && v.getY() > 0.0D) {
            d.addViolation("LongJump", 2.0D);
            if (d.getViolation("LongJump") >= 6.0D) { plugin.flag(p, "LongJump", String.format("%.3f > %.3f", hDist, maxDist), e); d.adjustValue("LongJump", 2.0D); }
        } else d.decayViolation("LongJump", 0.5D);
    }

    /**
     * Scores an upward move stronger than a jump allows.
     */
    private void checkHighJump(Player p, PlayerData d, Vector v, PlayerMoveEvent e) {
        if (d.isBypassed() || p.isGliding() || p.isInsideVehicle() || d.hasSpeedBoost()) return;
        // The slime and bounce marks only exempt when set (above zero): within 40 ticks of slime,
        // or within 60 ticks of a bounce.
        if (d.isVelocityPending() || (d.getLastSlimeTick() > 0 && Math.abs(d.getTick() - d.getLastSlimeTick()) < 40) || (d.getLastBounceTick() > 0 && Math.abs(d.getTick() - d.getLastBounceTick()) < 60)) { d.decayViolation("HighJump", 0.5D); return; }
        double yVel = v.getY();
        if (yVel <= 0.2D) { d.decayViolation("HighJump", 0.1D); return; }
        // The air cap is the jump speed plus 0.05 plus 0.1 per jump-boost level. With no boost
        // that is about 0.47.
        double baseMax = jumpVelocity + 0.05D + getJumpBoostBonus(p);
        boolean serverGround = isNearSolidGround(e.getTo()) || isNearStepBlock(e.getTo().clone().add(0, -0.1D, 0));
        // With geometry ground at the new position the fixed cap of 0.65 is used instead, which
        // covers stepping up onto a block.
        double max = serverGround ? 0.65D : baseMax;
        if (yVel > max) {
            d.addViolation("HighJump", 1.5D);
            if (d.getViolation("HighJump") >= 5.0D) { plugin.flag(p, "HighJump", String.format("%.3f > %.3f (serverGround=%b)", yVel, max, serverGround), e); d.adjustValue("HighJump", 1.5D); }
        } else d.decayViolation("HighJump", 0.4D);
    }

    /**
     * Scores each block placement for bridging speed, reach and look direction. It uses the
     * horizontal speed stored by the last move, and its flags pass no move event.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAlertsEnabled() || !plugin.isCheckEnabled("movement", "scaffold")) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData data = plugin.getProfile(player); if (data == null) return;

        double hSpeed = data.getHorizontalSpeed();
        // A last-move speed above 0.22 adds 1.2 to Scaffold, and the ninth such placement from
        // zero reaches the threshold of 10.
        if (hSpeed > 0.22 && !data.isVelocityPending()) {
            data.addViolation("Scaffold", 1.2);
            if (data.getViolation("Scaffold") >= 10.0) {
                plugin.flag(player, "Scaffold", String.format("fast-bridge (h=%.2f)", hSpeed), null);
                data.adjustValue("Scaffold", 5.0);
            }
        }

        Location blockLoc = event.getBlockPlaced().getLocation();
        // Reach is measured from the eyes to the center of the placed block.
        double reachDist = player.getEyeLocation().distance(blockLoc.clone().add(0.5, 0.5, 0.5));
        double maxReach = 5.2;

        if (reachDist > maxReach && !data.isSpeedExempt()) {
            data.addViolation("BlockReach", 1.2);
            if (data.getViolation("BlockReach") >= 6.0) {
                plugin.flag(player, "BlockReach", String.format("%.2f > %.1f", reachDist, maxReach), null);
                // Placement is cancelled only when rollback is enabled and the level has reached
                // the flag threshold.
                if (plugin.isRollbackEnabled()) event.setCancelled(true);
                data.adjustValue("BlockReach", 0.5);
            }
        } else {
            data.decayViolation("BlockReach", 0.1);
        }

        // The unit vector from the eyes to the block's center, compared with where the player is
        // looking.
        Vector blockDir = blockLoc.toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(player.getEyeLocation().toVector()).normalize();
        double dot = player.getLocation().getDirection().dot(blockDir);

        // A dot product below 0.15 means the block lies more than about 81° from the look
        // direction.
        if (dot < 0.15 && !data.isSpeedExempt()) {
            data.addViolation("Scaffold", 1.8);
            if (data.getViolation("Scaffold") >= 12.0) {
                plugin.flag(player, "Scaffold", "invalid-rotation (" + String.format("%.2f", dot) + ")", null);
                data.adjustValue("Scaffold", 5.0);
            }
        }
    }

    /**
     * Scores sneaking on the ground faster than 30% of normal speed allows.
     */
    private void checkSneak(Player player, PlayerData data, double hSpeed, PlayerMoveEvent event) {
        if (!player.isSneaking() || data.isVelocityPending() || data.getAirTicks() > 0) { data.decayViolation("Sneak", 0.15D); return; }
        double moveSpeed = getMoveSpeed(player);
        double currentFric = 0.91D * getBlockFriction(event.getFrom());
        // On stone at default speed with a last speed of 0.05: 0.05 × 0.546 + 0.1 × 0.3 + 0.045 ≈
        // 0.102.
        double expectedMax = (data.getHorizontalSpeed() * currentFric) + (moveSpeed * 0.3D * (0.16277136D / (currentFric * currentFric * currentFric))) + (data.isSpeedExempt() ? 0.08D : 0.045D);
        if (hSpeed > expectedMax) {
            // Each breach adds 2 plus five times the excess, and the level must pass 12 to flag.
            data.addViolation("Sneak", 2.0 + ((hSpeed - expectedMax) * 5.0));
            if (data.getViolation("Sneak") > 12.0) {
                plugin.flag(player, "Sneak", String.format("%.3f > %.3f", hSpeed, expectedMax), event);
                data.adjustValue("Sneak", 6.0);
            }
        } else data.decayViolation("Sneak", 0.35D);
    }

    /**
     * Scores single moves longer than 4 blocks and shorter than about 63.
     */
    private void checkClickTeleport(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (data.isBypassed() || data.isVelocityPending() || player.isGliding() || player.isInsideVehicle() || player.isSleeping()) return;
        double distSq = from.distanceSquared(to);
        // The bounds are on the squared distance, from 16 up to 4000.
        if (distSq > 16.0 && distSq < 4000.0) {
            // A 5-block move adds 2 + 25/20 = 3.25, which is already over 2.5, so one such move
            // flags.
            data.addViolation("ClickTP", 2.0 + (distSq / 20.0));
            if (data.getViolation("ClickTP") > 2.5) { plugin.flag(player, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), event); data.adjustValue("ClickTP", 1.5); }
        } else data.decayViolation("ClickTP", 0.05D);
    }

    /**
     * Counts the moves spent in a vehicle and scores rising while the vehicle is off the ground.
     */
    private void checkBoatFly(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        if (!player.isInsideVehicle()) { data.setBoatTicks(0); return; }
        data.setBoatTicks(data.getBoatTicks() + 1);
        // The first four moves in a vehicle are only counted, so mounting does not score.
        if (data.getBoatTicks() < 5) return;
        double yMotion = motion.getY();
        // The air counter is the same one onMove keeps, so the rise is scored only after more than
        // 5 moves without ground.
        if (yMotion > 0.05D && yMotion < 2.0D && data.getAirTicks() > 5) {
            data.addViolation("BoatFly", 1.5D);
            if (data.getViolation("BoatFly") > 5.0D) { plugin.flag(player, "BoatFly", String.format("y=%.2f", yMotion), event); data.adjustValue("BoatFly", 5.0D); }
        } else data.decayViolation("BoatFly", 0.1D);
    }

    /**
     * A fixed cap of 0.55 blocks per move for any vehicle.
     */
    private void checkEntitySpeed(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        if (!player.isInsideVehicle()) return;
        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        if (hSpeed > 0.55D && !data.isVelocityPending()) {
            data.addViolation("EntitySpeed", 2.0D);
            if (data.getViolation("EntitySpeed") > 6.0D) { plugin.flag(player, "EntitySpeed", String.format("%.3f", hSpeed), event); data.adjustValue("EntitySpeed", 6.0D); }
        } else data.decayViolation("EntitySpeed", 0.2D);
    }

    /**
     * Scores jumps that leave at the very edge of a block.
     */
    private void checkParkour(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        boolean onGround = isNearSolidGround(from);
        // The ground probe is 0.4 blocks ahead of the old position along the look direction, with
        // Y removed.
        boolean blockAhead = isNearSolidGround(from.clone().add(from.getDirection().setY(0).normalize().multiply(0.4)));
        // Ground under the old position but none ahead, on the first move in the air while rising,
        // scores the edge-jump pattern.
        if (onGround && !blockAhead && data.getAirTicks() == 1 && player.getLocation().getY() > from.getY()) {
            data.addViolation("Parkour", 1.5D);
            if (data.getViolation("Parkour") > 4.5D) { plugin.flag(player, "Parkour", "Perfect jump edge", event); data.adjustValue("Parkour", 4.5D); }
        } else data.decayViolation("Parkour", 0.05D);
    }

    private void checkSlippy(Player player, PlayerData data, double hSpeed, Location from, PlayerMoveEvent event) {
        float friction = getBlockFriction(from);
        // Ice and slime have friction above 0.6, so only ordinary blocks are checked here.
        if (friction > 0.6f) return;
        double expected = data.getHorizontalSpeed() * 0.91D;
        // On the ground, a speed above 0.2 that exceeds last speed × 0.91 by more than 0.1 scores.
        if (hSpeed > expected + 0.1D && data.getAirTicks() == 0 && hSpeed > 0.2) {
            data.addViolation("Slippy", 1.5D);
            if (data.getViolation("Slippy") > 6.0D) { plugin.flag(player, "Slippy", String.format("h=%.3f exp=%.3f", hSpeed, expected), event); data.adjustValue("Slippy", 6.0D); }
        } else data.decayViolation("Slippy", 0.1D);
    }

    /**
     * Three stop patterns: ignoring knockback, snapping to a block's center, and stopping dead at
     * an edge.
     */
    private void checkAnchor(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "anchor")) return;
        if (data.isBypassed() || data.isSpeedExempt() || data.hasSpeedBoost()) return;
        // A pending velocity with almost no movement after more than 5 ground moves adds 1.
        if (data.isVelocityPending() && motion.length() < 0.001D && data.getGroundTicks() > 5) {
            data.addViolation("Anchor", 1.0D);
            if (data.getViolation("Anchor") > 10.0D) { plugin.flag(player, "Anchor", "Velocity ignored", event); data.adjustValue("Anchor", 10.0D); }
        } else data.decayViolation("Anchor", 0.5D);
        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        if (hSpeed < 0.001D && !player.isSneaking() && !data.isSpeedExempt() && data.getGroundTicks() > 3) {
            boolean atCenter = false;
            // The fractional part of each coordinate, corrected for negatives: x = −3.5 gives −0.5
            // from %, and −0.5 + 1.0 gives 0.5.
            double ox = event.getTo().getX() % 1.0, oz = event.getTo().getZ() % 1.0;
            if (ox < 0) ox += 1.0; if (oz < 0) oz += 1.0;
            // Both fractions must equal 0.5 within 1e-9, which plain walking almost never
            // produces.
            if (Math.abs(ox - 0.5D) < 0.000000001D && Math.abs(oz - 0.5D) < 0.000000001D) atCenter = true;
            if (atCenter) {
                data.addViolation("Anchor", 1.0D);
                if (data.getViolation("Anchor") > 12.0D) { plugin.flag(player, "Anchor", "Center-snap detected", event); data.adjustValue("Anchor", 6.0D); }
            } else data.decayViolation("Anchor", 0.2D);
        } else data.decayViolation("Anchor", 0.1D);
        // A last speed above 0.2 followed by almost no movement on the ground is a sudden stop.
        if (data.getHorizontalSpeed() > 0.2D && hSpeed < 0.0001D && !player.isSneaking() && !data.isSpeedExempt() && data.getGroundTicks() > 5) {
            Vector direction = player.getLocation().getDirection().setY(0);
            if (direction.lengthSquared() > 0.01) {
                direction.normalize();
                boolean blockAhead = isNearSolidGround(event.getTo().clone().add(direction.multiply(0.4)));
                boolean isStep = isNearStepOrWall(event.getTo());
                // Ground ahead or a nearby step explains the stop, so the check decays and
                // returns.
                if (blockAhead || isStep) { data.decayViolation("Anchor", 0.3D); return; }
                data.addViolation("Anchor", 0.8D);
                if (data.getViolation("Anchor") > 9.0D) { plugin.flag(player, "Anchor", "Instant stop at edge", event); data.adjustValue("Anchor", 5.0D); }
            }
        }
    }

    /**
     * Scores walking off-sneak at an edge faster than the edge allows.
     */
    private void checkSafeWalk(Player player, PlayerData data, Vector motion, Location to, PlayerMoveEvent event) {
        if (player.isSneaking() || data.getAirTicks() > 0 || data.isVelocityPending() || data.isBypassed() || data.isSpeedExempt() || data.hasSpeedBoost()) return;
        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        if (hSpeed < 0.08D) { data.decayViolation("SafeWalk", 0.2D); return; }
        // The player is at an edge when there is ground under the new position but none 0.35 ahead
        // in the look direction.
        boolean atEdge = !isNearSolidGround(to.clone().add(player.getLocation().getDirection().setY(0).normalize().multiply(0.35))) && isNearSolidGround(to);
        if (!atEdge) { data.decayViolation("SafeWalk", 0.1D); return; }
        // At default speed the edge cap is 0.1 × 1.5 + 0.04 = 0.19.
        double maxSpeed = getMoveSpeed(player) * 1.5D + 0.04D;
        if (hSpeed > maxSpeed) {
            data.addViolation("SafeWalk", 1.5D);
            if (data.getViolation("SafeWalk") > 6.0D) { plugin.flag(player, "SafeWalk", String.format("edge-speed (h=%.3f max=%.3f)", hSpeed, maxSpeed), event); data.adjustValue("SafeWalk", 3.0D); }
        } else data.decayViolation("SafeWalk", 0.2D);
    }

    /**
     * Scores invalid rotations, NaN or infinite positions, and large jumps. Each category returns,
     * so one move scores at most one of them.
     */
    private void checkBadPackets(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;
        float pitch = to.getPitch(), yaw = to.getYaw();
        // Pitch beyond ±90.1 or not a finite number adds 10. Since the threshold is strictly above
        // 10, a second such move is needed to flag.
        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1f || pitch < -90.1f) {
            data.addViolation("BadPackets", 10.0D);
            if (data.getViolation("BadPackets") > 10.0D) { plugin.flag(player, "BadPackets", String.format("invalid-pitch (%.2f)", pitch), event); data.adjustValue("BadPackets", 5.0D); }
            return;
        }
        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ())
                || Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            data.addViolation("BadPackets", 10.0D);
            if (data.getViolation("BadPackets") > 10.0D) { plugin.flag(player, "BadPackets", "nan-position", event); data.adjustValue("BadPackets", 5.0D); }
            return;
        }
        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            data.addViolation("BadPackets", 5.0D);
            if (data.getViolation("BadPackets") > 10.0D) { plugin.flag(player, "BadPackets", "nan-rotation", event); data.adjustValue("BadPackets", 5.0D); }
            return;
        }
        if (!data.isBypassed() && !data.isVelocityPending()) {
            double dist = from.distanceSquared(to);
            // The squared distance must exceed 100, so a move of more than 10 blocks scores.
            if (dist > 100.0D) {
                data.addViolation("BadPackets", 5.0D);
                if (data.getViolation("BadPackets") > 10.0D) { plugin.flag(player, "BadPackets", String.format("large-disp (%.1f blocks)", Math.sqrt(dist)), event); data.adjustValue("BadPackets", 5.0D); }
                return;
            }
        }
        data.decayViolation("BadPackets", 0.5D);
    }

    /**
     * Scores a move that arrives after a long packet gap and covers real distance.
     */
    private void checkBlink(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "blink")) return;
        if (data.isBypassed() || data.isVelocityPending() || data.hasSpeedBoost()) return;
        List<Long> times = data.getPacketTimes();
        if (times.size() < 2) return;
        // The last entry is read as the newest gap in milliseconds.
        long lastGap = times.get(times.size() - 1);
        // A gap over 3 s with more than 2.5 blocks of travel adds 5, and the second such move
        // passes 5. A long gap with a short move leaves the level unchanged.
        if (lastGap > 3000L) {
            double distance = from.distance(to);
            if (distance > 2.5D) {
                data.addViolation("Blink", 5.0D);
                if (data.getViolation("Blink") > 5.0D) { plugin.flag(player, "Blink", String.format("gap=%dms dist=%.1f", lastGap, distance), event); data.adjustValue("Blink", 3.0D); }
            }
        } else data.decayViolation("Blink", 0.5D);
    }

    /**
     * Counts packets received in the last second and scores rates above 45.
     */
    private void checkAntiDisabler(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "antidisabler")) return;
        if (data.hasSpeedBoost() || data.isSpeedExempt()) return;
        Queue<Long> packets = data.getPacketQueue();
        long timeLimit = now - 1000;
        // Only timestamps newer than one second before now are counted.
        long rate = packets.stream().filter(t -> t > timeLimit).count();
        if (rate > 45) {
            data.addViolation("AntiDisabler", 3.0D);
            if (data.getViolation("AntiDisabler") > 8.0D) { plugin.flag(player, "AntiDisabler", String.format("rate=%d/s", rate), event); data.adjustValue("AntiDisabler", 4.0D); }
        } else data.decayViolation("AntiDisabler", 0.5D);
    }

    /**
     * Returns the movement-speed attribute value with its modifiers, or the default 0.1 when the
     * attribute or the player's instance is missing.
     */
    private double getMoveSpeed(Player player) {
        Attribute attr = getMoveSpeedAttribute();
        if (attr != null) {
            AttributeInstance instance = player.getAttribute(attr);
            if (instance != null) return instance.getValue();
        }
        return 0.1;
    }

    // The attribute was renamed between server versions.
    private Attribute getMoveSpeedAttribute() {
        // The newer name is tried first, then the older. Any failure, including a missing method
        // or constant, falls through to the next try.
        try { return Attribute.valueOf("MOVEMENT_SPEED"); } catch (Throwable ignored) {}
        try { return Attribute.valueOf("GENERIC_MOVEMENT_SPEED"); } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 0.1 per jump-boost level: amplifier 0 (level I) gives 0.1.
     */
    private double getJumpBoostBonus(Player player) {
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST))
            return (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1D;
        return 0.0D;
    }

    public boolean isSolidAt(Location loc) {
        if (loc == null) return false;
        return BlockTypeCache.getInstance().getType(loc).isSolid();
    }


    /**
     * A single-block test at the given point. It also matches water plants and bubble columns, and
     * any material whose name contains WATER or LAVA.
     */
    public boolean isInLiquid(Location loc) {
        if (loc == null) return false;
        Material type = BlockTypeCache.getInstance().getType(loc);
        return type == Material.WATER || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS || type == Material.KELP
                || type == Material.BUBBLE_COLUMN || type.name().contains("WATER")
                || type.name().contains("LAVA");
    }

    /**
     * The body box is centered 0.9 above the feet, with half-sizes 0.45, 1.0 and 0.45, so it spans
     * from 0.1 below the feet to 1.9 above. Feet at y=64.0 scan block rows 63 to 65.
     */
    public boolean isInLiquidBox(Location loc) {
        if (loc == null) return false;
        BoundingBox pBox = BoundingBox.of(loc.toVector().add(new Vector(0, 0.9, 0)), 0.45, 1.0, 0.45);
        for (int x = (int) Math.floor(pBox.getMinX()); x <= (int) Math.floor(pBox.getMaxX()); x++)
            for (int y = (int) Math.floor(pBox.getMinY()); y <= (int) Math.floor(pBox.getMaxY()); y++)
                for (int z = (int) Math.floor(pBox.getMinZ()); z <= (int) Math.floor(pBox.getMaxZ()); z++) {
                    // Blocks are read straight from the world here, not through the type cache.
                    Block b = loc.getWorld().getBlockAt(x, y, z);
                    Material m = b.getType();
                    if (b.isLiquid() || m == Material.BUBBLE_COLUMN || m.name().contains("WATER") || m.name().contains("LAVA"))
                        return true;
                }
        return false;
    }

    /**
     * Matched by name, so every ladder, vine, scaffolding, weeping, twisting and mangrove material
     * counts.
     */
    public boolean isOnClimbable(Location loc) {
        if (loc == null) return false;
        String typeName = BlockTypeCache.getInstance().getType(loc).name();
        return typeName.contains("LADDER") || typeName.contains("VINE")
                || typeName.contains("SCAFFOLD") || typeName.contains("WEEPING")
                || typeName.contains("TWISTING") || typeName.contains("MANGROVE");
    }

    /**
     * A step-type block within 0.3 sideways and 0.9 up or down of the point.
     */
    public boolean isNearStepBlock(Location loc) { return isNearStepBox(loc, 0.3D); }

    public boolean hasSolidAround(Location to) {
        // The offsets go −0.45, 0 and 0.45 on each axis, skipping the center column, at heights 0
        // to 2 in steps of 0.5: 8 columns × 5 heights = 40 probes.
        for (double ox = -0.45; ox <= 0.45; ox += 0.45)
            for (double oz = -0.45; oz <= 0.45; oz += 0.45) {
                if (ox == 0 && oz == 0) continue;
                for (double oy = 0.0; oy <= 2.0; oy += 0.5)
                    if (to.clone().add(ox, oy, oz).getBlock().getType().isSolid()) return true;
            }
        // With no solid block at those points, the result falls back to a step-type block within
        // 0.45.
        return isNearStepBox(to, 0.45D);
    }

    private boolean isNearClimbable(Location loc) {
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && z == 0) continue;
            Material m = BlockTypeCache.getInstance().getType(loc.clone().add(x, y, z));
            if (m.name().contains("LADDER") || m.name().contains("VINE") || m.name().contains("SCAFFOLD")
                    || m.name().contains("AMETHYST") || m.name().contains("POWDER_SNOW")
                    || m.name().contains("TRAPDOOR") || m.name().contains("SLAB")
                    || m.name().contains("STAIRS") || m.name().contains("LEAVES")) return true;
        }
        return false;
    }

    private boolean isNearStepOrWall(Location loc) {
        // Checks the eight columns around the block at the point, three blocks high: 24 probes,
        // matched by name substrings.
        for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && z == 0) continue;
            String typeName = BlockTypeCache.getInstance().getType(loc.clone().add(x, y, z)).name();
            if (typeName.contains("STAIR") || typeName.contains("SLAB") || typeName.contains("ICE")
                    || typeName.contains("WALL") || typeName.contains("FENCE") || typeName.contains("DOOR")
                    || typeName.contains("GATE") || typeName.contains("CARPET") || typeName.contains("CAMPFIRE")) return true;
        }
        return false;
    }

    private boolean isNearStepBox(Location loc, double radius) {
        // The box has the given radius sideways and reaches 0.9 up and down from the point. With
        // radius 0.3 at x=10.2 it spans 9.9 to 10.5, covering block columns 9 and 10.
        BoundingBox pBox = BoundingBox.of(loc.toVector(), radius, 0.9D, radius);
        return hasStepBlockInRange(loc, (int) Math.floor(pBox.getMinX()), (int) Math.floor(pBox.getMaxX()),
                (int) Math.floor(pBox.getMinY()), (int) Math.floor(pBox.getMaxY()),
                (int) Math.floor(pBox.getMinZ()), (int) Math.floor(pBox.getMaxZ()));
    }

    private boolean hasStepBlockInRange(Location loc, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // All bounds are inclusive, and blocks are read straight from the world, not the cache.
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            String typeName = loc.getWorld().getBlockAt(x, y, z).getType().name();
            if (typeName.contains("STAIR") || typeName.contains("SLAB") || typeName.contains("ICE")
                    || typeName.contains("WALL") || typeName.contains("FENCE")) return true;
        }
        return false;
    }

    /**
     * Uses the block one below the given point. Ice types and slime are slippery; every other
     * block returns the default 0.6.
     */
    public float getBlockFriction(Location to) {
        Material below = BlockTypeCache.getInstance().getType(to.clone().add(0, -1, 0));
        if (below == Material.BLUE_ICE) return 0.989f;
        if (below == Material.PACKED_ICE) return 0.98f;
        if (below == Material.ICE) return 0.98f;
        if (below == Material.SLIME_BLOCK) return 0.8f;
        return 0.6f;
    }

    /**
     * Searches up to 64 blocks down for a solid block with two free blocks above it. It returns
     * the spot on top of that block, with the original yaw and pitch, or null when none is found
     * above the world minimum.
     */
    public Location findGroundBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        Location current = loc.clone();
        int minHeight = loc.getWorld().getMinHeight();
        for (int i = 0; i < 64; i++) {
            current = current.clone().subtract(0, 1, 0);
            if (current.getBlockY() < minHeight) break;
            Material type = BlockTypeCache.getInstance().getType(current);
            Material above = BlockTypeCache.getInstance().getType(current.clone().add(0, 1, 0));
            Material above2 = BlockTypeCache.getInstance().getType(current.clone().add(0, 2, 0));
            if (type.isSolid() && !above.isSolid() && !above2.isSolid()) {
                // The returned spot keeps the original X and Z, and only its Y moves to just above
                // the solid block.
                Location safe = current.clone().add(0, 1, 0);
                safe.setYaw(loc.getYaw());
                safe.setPitch(loc.getPitch());
                return safe;
            }
        }
        return null;
    }

    public boolean isNearSolidGround(Location to) {
        if (to == null) return false;
        // Nine probe points on a grid with 0.3 spacing, 0.1 below the feet, cover the player's
        // footprint.
        double[] offsets = {-0.3, 0.0, 0.3};
        for (double x : offsets)
            for (double z : offsets) {
                Block b = to.clone().add(x, -0.1, z).getBlock();
                // Barriers and structure voids are left out even when solid.
                if (b.getType().isSolid() && b.getType() != Material.BARRIER
                        && !b.getType().name().equals("STRUCTURE_VOID")) {
                    // The block must also have its top within 0.3 of the feet, so a solid block
                    // under a partial shape far below does not count.
                    if (isBlockTopNear(b, to.getY())) return true;
                }
            }
        return false;
    }

    private boolean isBlockTopNear(Block block, double playerY) {
        // The block's bounding box is in world coordinates, so its top is an absolute height. Feet
        // at 64.0 on a full block give a top of 64.0 and pass; a slab below with its top at 63.5
        // is 0.5 away and fails.
        BoundingBox box = block.getBoundingBox();
        // A box shorter than 0.01 has no collision height, so it never counts as ground.
        if (box.getHeight() < 0.01D) return false;
        double boxTop = box.getMaxY();
        if (Math.abs(playerY - boxTop) < 0.3D) return true;
        return false;
    }

    /**
     * Scores a player who does not take the expected knockback during the first moves after a hit.
     */
    private void checkVelocity(Player player, PlayerData data, Vector vel, PlayerMoveEvent event) {
        if (data.isBypassed() || player.isInsideVehicle() || player.isGliding()
                || isInLiquid(player.getLocation()) || isInLiquidBox(event.getTo())) {
            data.decayViolation("Velocity", 0.05D);
            return;
        }

        int remainingTicks = data.getKnockbackCount();
        // Only knockback counts from 1 to 3 are judged; outside that window the level decays very
        // slowly.
        if (remainingTicks < 1 || remainingTicks > 3) {
            data.decayViolation("Velocity", 0.01D);
            return;
        }

        Vector expected = data.getKnockbackVector();
        if (expected == null) return;

        double expectedH = Math.sqrt(expected.getX() * expected.getX() + expected.getZ() * expected.getZ());
        double actualH = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());

        // A solid block 0.5 above the eyes would stop the upward push, so the vertical test is
        // skipped under a ceiling.
        boolean ceilingBlocked = isSolidAt(player.getEyeLocation().add(0, 0.5, 0));

        // Expected lift above 0.08, with no rise while in the air, adds 3.
        if (expected.getY() > 0.08D && vel.getY() < 0.001D && data.getAirTicks() > 0 && !ceilingBlocked) {
            data.addViolation("Velocity", 3.0D);
        } else if (expectedH > 0.15D && actualH < expectedH * 0.4D) {
            data.addViolation("Velocity", 1.5D);
        } else data.decayViolation("Velocity", 0.4D);

        // Moving towards the attacker right after being hit means the knockback was cancelled.
        Location attackerLoc = data.getKnockbackLocation();
        if (attackerLoc != null && System.currentTimeMillis() - data.getKnockbackTime() < 500L) {
            // This vector runs from the attacker to the player, which is the direction the
            // knockback should push.
            double toAttackerX = player.getLocation().getX() - attackerLoc.getX();
            double toAttackerZ = player.getLocation().getZ() - attackerLoc.getZ();
            double mag = Math.sqrt(toAttackerX * toAttackerX + toAttackerZ * toAttackerZ);
            if (mag > 0.1D && actualH > 0.05D) {
                // The dot product of the two unit directions. Below −0.7 the player moves within
                // about 45° of straight back toward the attacker.
                double dot = (toAttackerX / mag) * (vel.getX() / actualH) + (toAttackerZ / mag) * (vel.getZ() / actualH);
                if (dot < -0.7D) data.addViolation("Velocity", 2.5D);
            }
        }

        // The threshold is checked after all the additions, so the two kinds of breach add up
        // toward the limit of 12.
        if (data.getViolation("Velocity") > 12.0D) {
            plugin.flag(player, "Velocity", String.format("Anti-KB (H: %.2f/%.2f V: %.2f/%.2f)", actualH, expectedH, vel.getY(), expected.getY()), event);
            data.adjustValue("Velocity", 6.0D);
        }
    }
}
