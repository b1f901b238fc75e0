package com.alpha.alphaac;

import java.util.Collection;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import unnamed.PlayerData;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION = "0.40.10";

    public static final String BUILD_DATE = "2026-04-29";

    public static final String PUNISHMENT_TITLE = "§b§lAlphaAC §8- §fPunishment";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";

    public boolean alertsEnabled = true;

    /**
     * Saved player state read by the offline views. extraContents is shown as the ender chest.
     */
    public static class PlayerSnapshot {
        public ItemStack[] contents;
        public ItemStack[] armor;
        public ItemStack[] extraContents;
        public Collection<org.bukkit.potion.PotionEffect> potionEffects;
        public long savedAt;
        public double health;
        public int foodLevel;
        public GameMode gameMode;
        public World world;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // With alerts off, no check runs and no placement data is recorded.
        if (!alertsEnabled) return;
        Player player = event.getPlayer();
        // Only survival players are checked.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = getProfile(player);
        if (data == null) return;

        // 0. FastPlace
        long now = System.currentTimeMillis();
        long lastPlace = data.getLastPlaceTime();
        // A zero last-place time means there was no earlier placement, so the delay-based
        // FastPlace and Spider checks are skipped.
        if (lastPlace != 0) {
            long delay = now - lastPlace;
            // Under 50 ms is faster than one server tick at 20 TPS.
            if (delay < 50) {
                data.addViolation("FastPlace", 1.5);
                // Starting from zero, it takes 5 fast placements in a row to exceed 6.0 (4 × 1.5 =
                // 6.0 is not enough).
                if (data.getViolationLevel("FastPlace") > 6.0) {
                    flag(player, "FastPlace", delay + "ms", event);
                }
            } else {
                data.decreaseViolation("FastPlace", 0.1);
            }

            // Spider: placing blocks below while rising through the air
            Location blockLoc = event.getBlock().getLocation();
            Location pLoc = player.getLocation();
            
            // True when the block is more than half a block below the player's feet position.
            boolean isPlacingBelow = blockLoc.getY() < pLoc.getY() - 0.5;
            boolean isGoingUp = data.getDeltaY() > 0;
            boolean isInAir = data.getAirTicks() > 3;
            
            if (isPlacingBelow && isGoingUp && data.getAirTicks() > 8 && delay < 100 && !data.isClimbing()) {
                data.addViolation("Spider", 1.5);
                // Five hits reach only 7.5, so the sixth (9.0) flags. After the reset to 3.0, four
                // more hits are needed to flag again.
                if (data.getViolationLevel("Spider") > 8.0) {
                    flag(player, "Spider", "fastplace-climb", event);
                    data.setViolationLevel("Spider", 3.0);
                }
            } else {
                data.decreaseViolation("Spider", 0.1);
            }
        }

        Location loc = event.getBlock().getLocation();
        
        data.setLastPlaceLocation(loc);
        data.recordBlockChange(loc, event.getBlock().getType(), event.getBlock().getType().isSolid(), event.getBlock().isLiquid(), isClimbable(event.getBlock().getType()));

        Location eyeLoc = player.getEyeLocation();
        // Location.add changes loc itself, so from here loc and blockCenter are the same object at
        // the block's centre.
        Location blockCenter = loc.add(0.5, 0.5, 0.5);
        double dist = eyeLoc.distance(blockCenter);

        // Extra reach tolerance grows with ping. For example, getPing()=1.0 gives 0.9 and a limit
        // of 6.1; lenient players get another 0.8, making 6.9.
        double ping = 0.4 + (data.getPing() * 0.5);
        if (data.isLenient()) {
            ping += 0.8;
        }
        double reachLimit = 5.2 + ping;

        if (dist > reachLimit) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolationLevel("Scaffold") > 5.0) {
                flag(player, "Scaffold", String.format("reach (%.2f > %.1f)", dist, reachLimit), event);
                data.setViolationLevel("Scaffold", 2.0);
            }
        }

        Vector lookDir = eyeLoc.getDirection();
        Vector directionToBlock = blockCenter.toVector().subtract(eyeLoc.toVector()).normalize();
        double dot = lookDir.dot(directionToBlock);
        // A dot below 0.75 means the block is more than about 41° off the look direction. Steep
        // downward looks (pitch ≥ 75) are exempt.
        if (dot < 0.75 && eyeLoc.getPitch() < 75) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolationLevel("Scaffold") > 5.0) {
                flag(player, "Scaffold", String.format("posture-miss (dot=%.2f)", dot), event);
                data.setViolationLevel("Scaffold", 2.0);
            }
        }

        float pitch = eyeLoc.getPitch();
        if (pitch > 70 && pitch < 90) {
            // Only pitches within 0.01 of these exact values count.
            if (Math.abs(pitch - 79.5) < 0.01 || Math.abs(pitch - 82.5) < 0.01 || Math.abs(pitch - 75.0) < 0.01) {
                 data.addViolation("Scaffold", 1.5);
                 if (data.getViolationLevel("Scaffold") > 4.0) {
                     flag(player, "Scaffold", "pitch-snap (" + String.format("%.2f", pitch) + ")", event);
                     data.setViolationLevel("Scaffold", 1.0);
                 }
            }
        }

        java.util.List<Float> yawHist = data.getYawHistory();
        if (yawHist.size() >= 3) {
            // Needs a rotation streak and the two newest yaw samples being identical.
            if (data.getRotationStreak() > 2 && Math.abs(yawHist.get(0) - yawHist.get(1)) < 0.001) {
                if (dot > 0.9) {
                    data.addViolation("Scaffold", 0.5);
                    if (data.getViolationLevel("Scaffold") > 8.0) {
                        flag(player, "Scaffold", "locked-rotation", event);
                        data.setViolationLevel("Scaffold", 4.0);
                    }
                }
            }
        }

        java.util.List<Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 5) {
            double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
            double sumSq = 0;
            for (long interval : intervals) {
                sumSq += Math.pow(interval - mean, 2);
            }
            // Mean squared deviation of the intervals. For example, 100,101,100,99,100 ms gives
            // mean 100 and a value of 0.4, which is under the 2.0 limit.
            double actualStdDev = sumSq / intervals.size();

            // Only steady rhythms faster than 300 ms on average count.
            if (actualStdDev < 2.0 && mean < 300) {
                data.addViolation("Scaffold", 1.2);
                if (data.getViolationLevel("Scaffold") > 6.0) {
                    flag(player, "Scaffold", String.format("constant-delay (var=%.1f)", actualStdDev), event);
                    data.setViolationLevel("Scaffold", 2.0);
                }
            }
        }

        // BlockReach
        if (isCheckEnabled("block", "blockreach") && !data.isLenient()) {
            double blockReachLimit = 5.0 + (data.isLenient() ? 1.0 : 0.0);
            if (dist > blockReachLimit && !data.isBlockReachExempt()) {
                data.addViolation("BlockReach", 2.0);
                if (data.getViolationLevel("BlockReach") > 3.0) {
                    flag(player, "BlockReach", String.format("dist=%.2f max=%.1f", dist, blockReachLimit), event);
                    data.setViolationLevel("BlockReach", 1.5);
                }
            } else data.decreaseViolation("BlockReach", 0.2);
        }

        if (isCheckEnabled("block", "towerbuild")) {
            org.bukkit.block.Block underPlayer = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
            org.bukkit.block.Block underPlacement = event.getBlock().getRelative(BlockFace.DOWN);
            // True when the placed block occupies the block column the player stands in.
            boolean pillaring = underPlacement.getLocation().equals(underPlayer.getLocation());
            // The velocity may be null, and the null check guards the getY call.
            boolean rapidJumps = data.getVelocity() != null && data.getVelocity().getY() > 0.3; // Jumping heavily

            if (pillaring && rapidJumps && data.getAirTicks() > 0) {
                data.addViolation("TowerBuild", 2.5);
                if (data.getViolationLevel("TowerBuild") > 8.0) {
                    flag(player, "TowerBuild", String.format("pillar (yVel=%.3f air=%d)", data.getVelocity().getY(), data.getAirTicks()), event);
                    data.setViolationLevel("TowerBuild", 4.0);
                }
            } else data.decreaseViolation("TowerBuild", 0.4);
        }

        // ImpossiblePlace
        if (isCheckEnabled("block", "impossibleplace") && !data.isLenient()) {
            // The ray reaches 6 blocks, passes through fluids and passable blocks, and must end on
            // the placed block or the block clicked against.
            org.bukkit.util.RayTraceResult raytrace = player.getWorld().rayTraceBlocks(eyeLoc, eyeLoc.getDirection(), 6.0, FluidCollisionMode.NEVER, true);
            boolean hasLOS = false;
            if (raytrace != null && raytrace.getHitBlock() != null) {
                Location hitLoc = raytrace.getHitBlock().getLocation();
                Location targetLoc = event.getBlock().getLocation();
                Location againstLoc = event.getBlockAgainst().getLocation();

                // If we hit the target block OR the block we clicked against, it's valid
                if (hitLoc.equals(targetLoc) || hitLoc.equals(againstLoc)) {
                    hasLOS = true;
                }
            }

            // Placements within 2.5 blocks never need line of sight.
            if (!hasLOS && dist > 2.5) {
                data.addViolation("ImpossiblePlace", 2.0);
                if (data.getViolationLevel("ImpossiblePlace") > 7.0) {
                    flag(player, "ImpossiblePlace", String.format("no-los (dist=%.2f)", dist), event);
                    data.setViolationLevel("ImpossiblePlace", 3.0);
                }
            } else data.decreaseViolation("ImpossiblePlace", 0.4);
        }

        // LiquidAirplace
        if (isCheckEnabled("block", "liquidairplace")) {
            if (!data.isLenient()) {
                org.bukkit.block.Block under = event.getBlockAgainst();
                if (under.isLiquid()) {
                    // Check for solid neighbors the block could be attached to
                    boolean solidSupport = false;
                    // Any solid, non-liquid block on one of the six faces counts as support.
                    for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
                        org.bukkit.block.Block neighbor = event.getBlock().getRelative(face);
                        if (neighbor.getType().isSolid() && !neighbor.isLiquid()) {
                            solidSupport = true;
                            break;
                        }
                    }

                    if (!solidSupport) {
                        data.addViolation("LiquidAirplace", 3.0);
                        if (data.getViolationLevel("LiquidAirplace") > 4.0) {
                            flag(player, "LiquidAirplace", String.format("against=%s dist=%.2f", under.getType().name(), dist), event);
                            data.setViolationLevel("LiquidAirplace", 2.0);
                        }
                    } else data.decreaseViolation("LiquidAirplace", 0.5);
                } else data.decreaseViolation("LiquidAirplace", 0.2);
            }
        }
    }

    /**
     * Shows one toggle per check in the target's ignored-alert map: red dye if ignored, lime if
     * not. The rest of the grid is filled with glass panes.
     */
    public void openIgnoreMenu(Player admin, Player target) {
        PlayerData data = getProfile(target);
        if (data == null)
            return;

        Map<String, ?> ignoredChecks = data.getIgnoredAlerts();
        java.util.List<String> checks = new java.util.ArrayList<>(ignoredChecks.keySet());
        // Keys ending in "_lastAlert" share the map but are not check names, so they get no
        // button.
        checks.removeIf(c -> c.endsWith("_lastAlert"));

        // Adds one row past the check count, then clamps the size to 27..54. For example, 5 checks
        // gives 9, raised to 27; 30 gives 36; 27 gives 36; 60 gives 63, cut to 54.
        int size = ((checks.size() / 9) + 1) * 9;
        if (size < 27)
            size = 27;
        if (size > 54)
            size = 54;

        Inventory inv = Bukkit.createInventory(null, size, "§d§lIGNORE ALERTS - " + target.getName());

        for (int i = 0; i < size; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        int slot = 0;
        for (String checkName : checks) {
            // With more than 54 checks, the extra ones get no button.
            if (slot >= size)
                break;

            boolean isDisabled = data.isAlertIgnored(checkName);
            Material mat = isDisabled ? Material.RED_DYE : Material.LIME_DYE;
            String status = isDisabled ? "§cDISABLED" : "§aENABLED";

            inv.setItem(slot++, createItem(mat, 0, "§e§l" + checkName,
                    "§7Status: " + status,
                    "",
                    "§eClick to toggle alerts for this check."));
        }

        admin.openInventory(inv);
    }

    /**
     * Runs after all other handlers and skips cancelled breaks, so only breaks that actually
     * happen are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!alertsEnabled) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;
        PlayerData data = getProfile(player);
        if (data == null)
            return;

        org.bukkit.block.Block block = event.getBlock();
        Material type = block.getType();
        String name = type.name();

        // X-Ray Logic: only ores and ancient debris are tracked
        boolean isTarget = name.contains("_ORE") || name.contains("ANCIENT_DEBRIS");
        boolean hidden = false;
        if (isTarget) {
            hidden = true;
            for (BlockFace bf : BlockFace.values()) {
                if (bf.name().equals("SELF") || bf.name().contains("NORTH") || bf.name().contains("SOUTH") ||
                        bf.name().contains("EAST") || bf.name().contains("WEST") || bf.name().contains("UP")
                        || bf.name().contains("DOWN")) {
                    // In BlockFace's declared order the first six constants are the direct faces
                    // (NORTH, EAST, SOUTH, WEST, UP, DOWN), so diagonals and SELF never pass this
                    // test.
                    if (bf.ordinal() < 6) {
                        org.bukkit.block.Block relative = block.getRelative(bf);
                        // A neighbouring air or see-through block means the ore was visible
                        if (!relative.getType().isOccluding() && relative.getType() != Material.AIR) {
                            if (relative.getType().isTransparent()) {
                                hidden = false;
                                break;
                            }
                        } else if (relative.getType() == Material.AIR || relative.isLiquid()) {
                            hidden = false;
                            break;
                        }
                    }
                }
            }
        }

        // Recorded before checkXray runs, so the ratio and counts already include this block.
        data.recordMinedBlock(type, isTarget && hidden);
        data.recordBlockChange(block.getLocation(), Material.AIR, false, false, false);

        if (isTarget && isCheckEnabled("movement", "xray")) {
            checkXray(player, data, block, hidden, event);
        }
    }

    private boolean isClimbable(Material mat) {
        String name = mat.name();
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD") || 
               name.contains("WEEPING") || name.contains("TWISTING");
    }

    private void checkXray(Player player, PlayerData d, org.bukkit.block.Block block, boolean isHidden,
            Cancellable event) {
        // Players with night vision are exempt from every Xray check.
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION))
            return;

        double ratio = d.getOreRatio();
        int oreCount = d.getOreCount();
        int totalCount = d.getMinedCount();

        // 1. Mining Ratio
        if (totalCount > 100 && ratio > 0.08) {
            d.addViolation("Xray", 1.5);
            if (d.getViolationLevel("Xray") > 6.0) {
                flag(player, "Xray", String.format("high-ratio (%.1f%%, %d/%d)", ratio * 100, oreCount, totalCount),
                        event);
                d.setViolationLevel("Xray", 3.0);
            }
        }

        // 2. macro Pattern (Mining too fast)
        int recentOres = d.getRecentOres(300000L); // 5 mins
        if (recentOres > 20) {
            d.addViolation("Xray", 2.0);
            if (d.getViolationLevel("Xray") > 8.0) {
                flag(player, "Xray", String.format("fast-mining (%d dmd/5m)", recentOres), event);
                d.setViolationLevel("Xray", 4.0);
            }
        }

        // 3. Buried Detection
        if (isHidden && block.getLightLevel() == 0) {
            d.addViolation("Xray", 1.0);
            if (d.getViolationLevel("Xray") > 5.0) {
                flag(player, "Xray", "mining-in-darkness", event);
            }
        }

        // 4. Look Precision
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        Vector target = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize();
        double dot = look.dot(target);
        // A dot above 0.98 means aiming within about 11.5° of the block centre.
        if (isHidden && dot > 0.98) {
            d.addViolation("Xray", 1.2);
            if (d.getViolationLevel("Xray") > 7.0) {
                flag(player, "Xray", String.format("precise-look (dot=%.3f)", dot), event);
                d.setViolationLevel("Xray", 3.0);
            }
        }
    }

    public void openOfflineInspect(Player admin, String targetName, PlayerSnapshot snap) {
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fOffline Inspect §8- §7" + targetName);

        // Background
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // 1. Inventory (Slots 0-44)
        if (snap.contents != null) {
            // Only the first 36 entries, the storage slots, are copied.
            for (int i = 0; i < Math.min(snap.contents.length, 36); i++) {
                if (snap.contents[i] != null && snap.contents[i].getType() != Material.AIR) {
                    // Maps storage indices to chest rows so the hotbar sits at the bottom. For
                    // example, i=0..8 go to 36..44 and i=9..35 go to 0..26, matching the player
                    // inventory layout.
                    int targetSlot = i < 9 ? i + 36 : i - 9;
                    inv.setItem(targetSlot, snap.contents[i].clone());
                }
            }
        }

        // 2. Armor (Slots 48-51)
        if (snap.armor != null) {
            for (int i = 0; i < snap.armor.length; i++) {
                if (snap.armor[i] != null && snap.armor[i].getType() != Material.AIR) {
                    inv.setItem(48 + i, snap.armor[i].clone());
                }
            }
        }

        // 3. EC Button
        inv.setItem(46, createItem(Material.ENDER_CHEST, 0, "§e§lENDER CHEST", "§7Click to view offline EC"));

        // 4. Stats
        long ticks = snap.savedAt;
        // savedAt is read as a tick count at 20 ticks per second. For example, 162000 ticks is
        // 8100 s, shown as "2h 15m".
        long hours = ticks / 20 / 3600;
        long mins = (ticks / 20 % 3600) / 60;

        StringBuilder effectsStr = new StringBuilder();
        if (snap.potionEffects != null && !snap.potionEffects.isEmpty()) {
            for (PotionEffect pe : snap.potionEffects) {
                // The amplifier is zero-based, so 0 is shown as level 1.
                effectsStr.append("§d").append(pe.getType().getName()).append(" ").append(pe.getAmplifier() + 1)
                        .append("§8, ");
            }
        } else {
            effectsStr.append("§7None");
        }

        inv.setItem(47, createItem(Material.PLAYER_HEAD, 0, "§a§lSTATS",
                "§7Health: §c" + (Math.round(snap.health * 10.0) / 10.0),
                "§7Food: §e" + snap.foodLevel,
                "§7Playtime: §b" + hours + "h " + mins + "m",
                "§7Gamemode: §6" + (snap.gameMode != null ? snap.gameMode.name() : "N/A"),
                "§7World: §f" + (snap.world != null ? snap.world.getName() : "N/A"),
                "",
                "§7Effects: " + effectsStr.toString()));

        // 5. Punishment
        inv.setItem(52, createItem(Material.RED_WOOL, 0, "§c§lTEMP BAN 7 DAYS"));
        inv.setItem(53, createItem(Material.RED_WOOL, 0, "§4§lTEMP BAN 14 DAYS"));

        admin.openInventory(inv);
    }

    private void openOfflineEnderChest(Player admin, String targetName, PlayerSnapshot snap) {
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fOffline EC §8- §7" + targetName);
        if (snap.extraContents != null) {
            // At most 27 entries are shown, the size of an ender chest.
            for (int i = 0; i < Math.min(snap.extraContents.length, 27); i++) {
                if (snap.extraContents[i] != null && snap.extraContents[i].getType() != Material.AIR) {
                    inv.setItem(i, snap.extraContents[i].clone());
                }
            }
        }
        admin.openInventory(inv);
    }

}
