package com.alpha.alphaac;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

import unnamed.AutoTotemCheck;
import unnamed.PlayerData;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";
    public static final String IGNORE_ALERTS_TITLE = "§d§lIGNORE ALERTS";
    public static final String BAN_HAMMER_TITLE = "§c§lAlphaAC §8- §fBan Hammer Settings";
    public static final String PRESET_TITLE = "§b§lAlphaAC §8- §fPreset Selection";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";

    private File dataFile;
    /**
     * Shared formatter; SimpleDateFormat keeps mutable state, so calls on this instance should
     * stay on one thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final List<String> pendingAlerts = new ArrayList<>();
    private AutoTotemCheck alertManager;

    public static class PlayerSnapshot {
        public ItemStack[] contents;
        public ItemStack[] armor;
        public ItemStack[] extraContents;
        public Collection<PotionEffect> potionEffects;
        public long timestamp;
        public double health;
        public int foodLevel;
        public GameMode gameMode;
        public World world;
    }

    // ==================== MOVEMENT INVENTORY MENUS ====================

    private void openMovementMenu(Player player) {
        // Only admins get the menu; others are ignored without a message.
        if (!isAdmin(player)) return;
        
        // 54 slots is six rows of nine, so row r starts at slot 9*r: section rows sit at 9, 18, 27
        // and 36, and navigation is on the last row.
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fMovement Checks");

        // Fill background with gray glass panes first
        for (int i = 0; i < 54; i++) {
            // The background is filled first so that the setItem calls after it overwrite the
            // panes in their slots.
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        // Header section
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§a§l★ MOVEMENT CHECKS", "§7Fly, Speed, Step, NoFall..."));
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Movement", ""));
        
        // Each section writes its own row, with a colored pane at both ends and seven checks in
        // between.
        populateBasicChecks(inv);
        populateAdvancedChecks(inv);
        populateExtraChecks(inv);

        // Bottom Row Navigation
        inv.setItem(48, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced", "§7Fine-tune", "", "§eClick to open"));
        inv.setItem(49, createItem(Material.PAPER, 0, "§bNext Page »", "§7Page 2/2"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    private void populateBasicChecks(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
        inv.setItem(10, createCheckItem("movement", "fly", "Fly", Material.FEATHER));
        inv.setItem(11, createCheckItem("movement", "speed", "Speed", Material.SUGAR));
        inv.setItem(12, createCheckItem("movement", "spider", "Spider", Material.COBWEB));
        inv.setItem(13, createCheckItem("movement", "jesus", "Jesus", Material.WATER_BUCKET));
        inv.setItem(14, createCheckItem("movement", "step", "Step", Material.STONE_SLAB));
        inv.setItem(15, createCheckItem("movement", "clicktp", "ClickTP", Material.ENDER_EYE));
        inv.setItem(16, createCheckItem("movement", "fastclimb", "FastClimb", Material.LADDER));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
    }

    private void populateAdvancedChecks(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
        inv.setItem(19, createCheckItem("movement", "timer", "Timer", Material.CLOCK));
        inv.setItem(20, createCheckItem("movement", "airjump", "AirJump", Material.FEATHER));
        inv.setItem(21, createCheckItem("movement", "longjump", "LongJump", Material.RABBIT_FOOT));
        inv.setItem(22, createCheckItem("movement", "highjump", "HighJump", Material.SLIME_BALL));
        inv.setItem(23, createCheckItem("movement", "noslow", "NoSlow", Material.SOUL_SAND));
        inv.setItem(24, createCheckItem("movement", "sneak", "Sneak", Material.LEATHER_BOOTS));
        inv.setItem(25, createCheckItem("movement", "antivoid", "AntiVoid", Material.END_PORTAL_FRAME));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
    }

    private void populateExtraChecks(Inventory inv) {
        inv.setItem(27, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));
        inv.setItem(28, createCheckItem("movement", "elytra", "Elytra", Material.ELYTRA));
        inv.setItem(29, createCheckItem("movement", "guimove", "GuiMove", Material.BOOK));
        inv.setItem(30, createCheckItem("movement", "boatfly", "BoatFly", Material.OAK_BOAT));
        inv.setItem(31, createCheckItem("movement", "entityspeed", "EntitySpeed", Material.SADDLE));
        inv.setItem(32, createCheckItem("movement", "parkour", "Parkour", Material.IRON_BOOTS));
        inv.setItem(33, createCheckItem("movement", "slippy", "Slippy", Material.ICE));
        inv.setItem(34, createCheckItem("movement", "xray", "X-Ray", Material.DIAMOND_ORE));
        inv.setItem(35, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));
        
        // Misc Section
        inv.setItem(36, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
        inv.setItem(37, createCheckItem("movement", "anchor", "Anchor", Material.ANVIL));
        inv.setItem(38, createCheckItem("movement", "safewalk", "SafeWalk", Material.GLOWSTONE_DUST));
        inv.setItem(39, createCheckItem("movement", "blatant", "Blatant", Material.BARRIER));
        inv.setItem(40, createCheckItem("movement", "nofall", "NoFall", Material.IRON_HELMET));
        inv.setItem(41, createCheckItem("movement", "phase", "Phase", Material.OBSIDIAN));
        inv.setItem(42, createCheckItem("movement", "strafe", "Strafe", Material.LEATHER_CHESTPLATE));
        inv.setItem(43, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(44, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
    }

    // ==================== BLOCK INVENTORY MENUS ====================

    private void openBlockMenu(Player player) {
        if (!isAdmin(player)) return;
        
        Inventory inv = Bukkit.createInventory(null, 36, "§b§lAlphaAC §8- §fBlock Checks");

        // Fill with gray glass panes
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        inv.setItem(0, createItem(Material.BRICKS, 0, "§6§l★ BLOCK CHECKS", "§7Scaffold, BlockReach, Impossible..."));
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.ORANGE_STAINED_GLASS_PANE, 0, "§6┃ Block Checks", ""));

        // Scaffold is read under the "movement" category, the same config path used by the
        // movement menu, so both menus show and change one setting. FastPlace, Nuker and FastBreak
        // likewise read "combat" paths.
        inv.setItem(10, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(11, createCheckItem("block", "blockreach", "BlockReach", Material.STICK));
        inv.setItem(12, createCheckItem("block", "towerbuild", "TowerBuild", Material.SANDSTONE));
        inv.setItem(13, createCheckItem("block", "impossibleplace", "ImpossiblePlace", Material.BEDROCK));
        inv.setItem(14, createCheckItem("combat", "fastplace", "FastPlace", Material.GRASS_BLOCK));
        inv.setItem(15, createCheckItem("combat", "nuker", "Nuker", Material.TNT));
        inv.setItem(16, createCheckItem("combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE));

        inv.setItem(31, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    // ==================== ADVANCED MENUS ====================

    private void openMovementAdvancedMenu(Player player) {
        if (!isAdmin(player)) return;
        // Three rows: the settings sit on the middle row at slots 11, 13 and 15, and Back is
        // centered on the bottom row at 22.
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fMovement Advanced");

        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Advanced settings
        inv.setItem(11, createItem(Material.REPEATER, 0, "§fPrediction Sensitivity", "§7Current: §eMedium", "", "§eClick to cycle"));
        inv.setItem(13, createItem(Material.IRON_BARS, 0, "§fLag Compensation", "§7Current: §aActive", "", "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SLIME_BLOCK, 0, "§fBuffer Decay Speed", "§7Current: §b1.5x", "", "§eClick to cycle"));
        inv.setItem(22, createItem(Material.ARROW, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    private ItemStack createCheckItem(String cat, String id, String name, Material icon) {
        boolean enabled = isCheckEnabled(cat, id);
        String threshold = getCheckThreshold(cat, id);
        // AGGRESSIVE is red and RELIABLE is green. Any other threshold value is yellow.
        String color = threshold.equals("AGGRESSIVE") ? "§c" : (threshold.equals("RELIABLE") ? "§a" : "§e");
        
        // Auto-punish config
        boolean punishGlobal = getConfig().getBoolean("punishment.enabled", false);
        // Each punishment setting falls back to its global key first and then to a literal.
        // enabled goes to punishment.enabled, then false. type goes to punishment.type, then
        // "KICK". The VL goes to punishment.vl_trigger, then 5.
        boolean punishLocal = getConfig().getBoolean("checks." + cat + "." + id + ".punishment_enabled", punishGlobal);
        String type = getConfig().getString("checks." + cat + "." + id + ".punishment_type", getConfig().getString("punishment.type", "KICK"));
        int triggerVl = getConfig().getInt("punishment.vl_trigger", 5);
        int vl = getConfig().getInt("checks." + cat + "." + id + ".punishment_vl", triggerVl);
        
        return createItem(
                icon,
                0,
                (enabled ? "§a" : "§c") + name,
                "§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"),
                "§7Threshold: " + color + threshold,
                "§7Auto-Punish: " + (punishLocal ? "§aON" : "§cOFF") + " §8(" + type + ", VL: " + vl + ")",
                "",
                "§bLeft-Click: §fToggle Enabled",
                "§bRight-Click: §fCycle Threshold",
                "§bShift-Left: §fToggle Auto-Punish",
                "§bShift-Right: §fCycle Punish Type (KICK -> BAN -> COMMAND)",
                "§bMiddle-Click/Drop: §f-/+ VL Trigger");
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player) {
            PlayerData data = getProfile((Player) e.getPlayer());
            if (data != null) {
                // The open time is stamped at once. The open flag is set 3 ticks later (about 150
                // ms at 20 ticks per second), and only if a profile still exists for the player
                // then.
                data.setInventoryOpenTime(System.currentTimeMillis());
                // Mark the inventory as open a few ticks later if the profile still exists
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (getProfile((Player) e.getPlayer()) != null && e.getPlayer().getOpenInventory() != null) {
                        data.setInventoryOpen(true);
                    }
                }, 3L);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player) {
            PlayerData data = getProfile((Player) e.getPlayer());
            if (data != null) {
                // Closing clears the flag at once, with no delay.
                data.setInventoryOpen(false);
            }
        }
    }

    @EventHandler
    public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        Location explodeLoc = e.getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The world check has to come first, because Location.distance throws when the two
            // locations are in different worlds. Only players strictly closer than 8 blocks count.
            if (p.getWorld().equals(explodeLoc.getWorld()) && p.getLocation().distance(explodeLoc) < 8.0) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    data.setLastExplosionTime(System.currentTimeMillis());
                    // Expected explosion knockback, pointing away from the blast
                    Vector dir = p.getLocation().toVector().subtract(explodeLoc.toVector()).normalize().multiply(1.5);
                    data.addExternalVelocity(dir);
                }
            }
        }
    }

    @EventHandler
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent e) {
        applyPistonPush(e.getBlock().getLocation(), e.getDirection());
    }

    @EventHandler
    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent e) {
        applyPistonPush(e.getBlock().getLocation(), e.getDirection());
    }

    /**
     * MONITOR with ignoreCancelled means this runs after every other handler, and only when the
     * resurrection was not cancelled. It therefore sees the final outcome and should not change
     * the event.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(org.bukkit.event.entity.EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // When the autototem check is disabled in config, resurrections are not passed on at all.
        if (!isCheckEnabled("combat", "autototem")) return;

        Player p = (Player) event.getEntity();
        PlayerData data = getProfile(p);
        if (data == null) return;

        alertManager.handleResurrect(p, data, event);
    }

    /**
     * Both extend and retract pass the event's direction. Every player in range gets the same
     * push, whatever their distance.
     */
    private void applyPistonPush(Location pLoc, BlockFace face) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The same world check comes before distance. The range is measured from the piston
            // block's own location, strictly under 3 blocks.
            if (p.getWorld().equals(pLoc.getWorld()) && p.getLocation().distance(pLoc) < 3.0) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // BlockFace mods are -1, 0 or 1, so the push is half a block along one axis.
                    // For example, EAST gives (0.5, 0, 0) and UP gives (0, 0.5, 0).
                    Vector push = new Vector(face.getModX(), face.getModY(), face.getModZ()).multiply(0.5);
                    data.addExternalVelocity(push);
                }
            }
        }
    }
}
