package com.alpha.alphaac;
import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import unnamed.EntityLimiter;
import unnamed.PlayerData;

/**
 * Plugin entry class. Its menus all follow one pattern: fill the inventory with gray panes, place
 * buttons by slot number, then open it. Every slot number must stay below that inventory's size.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    public static final String VERSION = "0.40.10";
    public static final String BUILD_DATE = "2026-04-29";
    
    /**
     * These inventories are created with a null holder, so the title, colour codes included, is
     * the only thing set on them that tells one menu from another. Renaming a title changes what
     * any comparison against it has to match.
     */
    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
    public static final String AUDIT_LOGS_TITLE = "§b§lAlphaAC §8- §fAudit Logs";
    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
    public static final String SAVED_LOGS_TITLE = "§b§lAlphaAC §8- §fSaved Logs";
    private File configFile;
    private FileConfiguration config;
    /**
     * Plain HashMap, unlike the concurrent map below, so reads and writes must stay on one thread.
     */
    public final Map<String, PlayerSnapshot> playerSnapshots = new java.util.HashMap<>();
    public final java.util.Map<UUID, Long> lastActionTimes2 = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Holder for a player's saved state, kept in playerSnapshots under a String key. All fields
     * are public and nothing here checks them, so any object field stays null until a caller sets
     * it.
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
    public boolean alertsEnabled = true;
    private int punishmentResetTime = 180; // 3 minutes default reset time
    
    private EntityLimiter itemListener;

    private void openEngineMenu2(Player p) {
        // Non-admins get no menu and no message.
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fEngine Advanced");
        // Every slot gets a blank filler pane first, and the buttons set afterwards overwrite it.
        // This loop must stay ahead of them, and its bound must equal the size passed to
        // createInventory, which has to be a multiple of 9.
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        boolean packetHandling = isPacketHandling();
        inv.setItem(11, createItem(Material.BLAZE_POWDER, 0, "§fAsync Engine", "§7Status: §a§lENABLED", "§7Processing: §bMulti-Threaded", "", "§eClick to refresh"));
        inv.setItem(13, createItem(Material.COMPARATOR, 0, "§fSampling Rate", "§7Frequency: §e20Hz (1:1)", "§7Sync: §aLocked", "", "§eClick to re-align"));
        inv.setItem(15, createItem(packetHandling ? Material.ENDER_EYE : Material.BARRIER, 0, "§b§lCORE: Packet Engine", "§7PacketEvents: " + (packetHandling ? "§b§lFOUND" : "§c§lMISSING"), "§7Method: " + (packetHandling ? "§dCross-Platform Layer" : "§eStandard Bukkit"), "", "§fPacket Events: §aActive"));
        inv.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    /** Punishment settings menu */
    private void openPunishmentMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lAlphaAC §8- §fPunishment");
        for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Falls back to "KICK" when the key is missing, so a fresh config shows KICK as selected.
        String type = getConfig().getString("punishment.type", "KICK");

        // Punishment type selection
        inv.setItem(11, createItem(Material.IRON_BOOTS, 0, "§fMode: §b§lKICK",
                "§7Current: " + (type.equals("KICK") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));
        // This TEMPBAN button shows as selected when punishment.type is "BAN", not "TEMPBAN". All
        // three comparisons use String.equals, so case must match exactly, and any other value
        // leaves every mode button unselected.
        inv.setItem(13, createItem(Material.IRON_AXE, 0, "§fMode: §c§lTEMPBAN",
                "§7Current: " + (type.equals("BAN") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));
        inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0, "§fMode: §6§lCOMMAND",
                "§7Current: " + (type.equals("COMMAND") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));

        // Auto-punishment toggle
        boolean autoPunish = getConfig().getBoolean("punishment.enabled", false);
        // Falls back to false, so auto-punishment shows as disabled until the config enables it.
        inv.setItem(20, createItem(autoPunish ? Material.EMERALD : Material.REDSTONE, 0,
                "§fAuto-Punishment: " + (autoPunish ? "§a§lENABLED" : "§c§lDISABLED"),
                "§7Toggle automatic punishment",
                autoPunish ? "§7Players get punished at VL threshold" : "§7Only alerts, no punishment",
                "§eClick to toggle"));

        // Trigger VL
        int trigger = getConfig().getInt("punishment.vl_trigger", 5);
        // Falls back to 5 when unset. The +1 and -1 lines only describe the clicks; this method
        // changes nothing.
        inv.setItem(24, createItem(Material.NAME_TAG, 0,
                "§fTrigger VL: §e§l" + trigger,
                "§7Threshold for auto-penalty",
                "§bLeft-Click: §a+1",
                "§bRight-Click: §c-1"));

        // Reset Time
        inv.setItem(22, createItem(Material.CLOCK, 0,
                "§fViolation Reset Time",
                "§7Current: §e§l" + punishmentResetTime + "s",
                "§7Time until player VLs reset after inactivity",
                "§bLeft-Click: §a+30s",
                "§bRight-Click: §c-30s"));

        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    /** Alert Sound selection menu */
    public void openAlertSoundMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lAlphaAC §8- §fAlert Sound");
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        PlayerData data = getProfile(p);
        boolean enabled = data.isAlertSoundsEnabled();
        // getAlertSound must not return null, because equals is called on its result for every
        // sound button below. The stored name must match the upper-case Sound constant names
        // exactly, or no button shows as selected.
        String currentSound = data.getAlertSound();

        inv.setItem(10, createItem(enabled ? Material.EMERALD : Material.REDSTONE, 0,
                "Alert Sounds: " + (enabled ? "ENABLED" : "DISABLED"),
                "Play sound on first player alert",
                "Click to toggle"));

        // Sound options
        inv.setItem(12, createItem(Material.NOTE_BLOCK, 0, "Sound: PLING",
                currentSound.equals("BLOCK_NOTE_BLOCK_PLING") ? "SELECTED" : "Click to select",
                "Classic notification sound"));
        inv.setItem(13, createItem(Material.BELL, 0, "Sound: BELL",
                currentSound.equals("BLOCK_BELL_USE") ? "SELECTED" : "Click to select",
                "Attention-grabbing bell"));
        inv.setItem(14, createItem(Material.ANVIL, 0, "Sound: ANVIL",
                currentSound.equals("BLOCK_ANVIL_LAND") ? "SELECTED" : "Click to select",
                "Heavy anvil sound"));
        inv.setItem(15, createItem(Material.EXPERIENCE_BOTTLE, 0, "Sound: ORB",
                currentSound.equals("ENTITY_EXPERIENCE_ORB_PICKUP") ? "SELECTED" : "Click to select",
                "Soft XP orb pickup"));
        inv.setItem(16, createItem(Material.SKELETON_SKULL, 0, "Sound: WITHER",
                currentSound.equals("ENTITY_WITHER_SPAWN") ? "SELECTED" : "Click to select",
                "Ominous wither spawn"));

        inv.setItem(22, createItem(Material.ARROW, 0, "Back", ""));
        p.openInventory(inv);
    }

    private void openAntiLagMenu(Player p) {
        if (!isAdmin(p)) return;
        // itemListener must be set before this menu opens, since every status line below
        // dereferences it.
        Inventory inv = Bukkit.createInventory(null, 45, ANTI_LAG_TITLE);
        for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // ── STATUS ──
        double tps = itemListener.getTps();
        // String.format rounds to two decimals in the default locale, so 19.996 shows as 20.00, or
        // 20,00 under a locale with a decimal comma.
        inv.setItem(4,  createItem(Material.CLOCK, 0, "§e§lSystem Status",
                "§7Current TPS: " + String.format("%.2f", tps),
                "§7Dynamic Load: " + (itemListener.isAutoCleanup() ? "§aADAPTIVE" : "§7FIXED"),
                "", "§fMonitoring server performance..."));

        // ── THROTTLING MODULES ──
        inv.setItem(20, createItem(itemListener.isRedstoneLimited() ? Material.REDSTONE_TORCH : Material.LEVER, 0,
                "§c§lRedstone Limiter",
                "§7Threshold: §e" + itemListener.getRedstoneLimit() + " updates/s",
                "§7Status: " + (itemListener.isRedstoneLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(22, createItem(itemListener.isSpawnLimited() ? Material.ZOMBIE_HEAD : Material.IRON_SWORD, 0,
                "§a§lEntity Limiter",
                "§7Mobs/Chunk: §e" + itemListener.getSpawnLimit(),
                "§7Items/Chunk: §e" + itemListener.getHopperLimit(),
                "§7Status: " + (itemListener.isSpawnLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(24, createItem(itemListener.isExplodeLimited() ? Material.TNT : Material.GUNPOWDER, 0,
                "§6§lExplosion Limiter",
                "§7Max/Chunk/s: §e" + itemListener.getExplodeLimit(),
                "§7Status: " + (itemListener.isExplodeLimited() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(11, createItem(itemListener.isAutoCleanup() ? Material.REPEATING_COMMAND_BLOCK : Material.COMMAND_BLOCK, 0,
                "§e§lDynamic Limiter",
                "§7Automatically adjusts thresholds",
                "§7based on real-time server TPS.",
                "§7Status: " + (itemListener.isAutoCleanup() ? "§aACTIVE" : "§cDISABLED"),
                "", "§eClick to toggle"));

        // ── ACTIONS ──
        inv.setItem(13, createItem(Material.BEACON, 0, "§b§lClearLag Execute",
                "§7Remove all items, falling blocks", "§7and TNT from the world.",
                "", "§eClick to run cleanup"));

        inv.setItem(15, createItem(itemListener.isRemoveOnExplode() ? Material.HOPPER : Material.BARRIER, 0,
                "§d§lAuto-Clear Anomaly",
                "§7Automatically clear a chunk if", "§7activity is clearly out of control.",
                "§7Status: " + (itemListener.isRemoveOnExplode() ? "§aENABLED" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(31, createItem(itemListener.isHopperLimited() ? Material.HOPPER_MINECART : Material.MINECART, 0,
                "§6§lHopper Throttling",
                "§7Limit items moved by hoppers", "§7per chunk to prevent lag.",
                "§7Status: " + (itemListener.isHopperLimited() ? "§aENABLED" : "§cDISABLED"),
                "", "§eClick to toggle"));

        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }

    private void openCombatChecksMenu(Player p) {
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fCombat Checks");
        // The filler loop must run before the group helpers, because they overwrite the slots it
        // fills. Slots 37 to 47 and 50 to 53 are never overwritten and stay gray panes.
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(0, createItem(Material.DIAMOND_SWORD, 0, "§c§l★ COMBAT CHECKS", "§7Killaura, Reach, Criticals, Velocity..."));
        // Slots 1 to 8 complete the header row beside the title item in slot 0.
        for (int i = 1; i < 9; i++) inv.setItem(i, createItem(Material.RED_STAINED_GLASS_PANE, 0, "§c┃ Combat Checks", ""));
        
        // --- BASIC COMBAT ---
        addBasicCombatChecks(inv);
        
        // --- ADVANCED COMBAT ---
        addAdvancedCombatChecks(inv);
        
        // --- SPECIAL COMBAT ---
        addSpecialCombatChecks(inv);
        
        // Advanced settings
        inv.setItem(49, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced Settings", "§7Fine-tune combat engine", "", "§eClick to open"));
        inv.setItem(48, createItem(Material.PAPER, 0, "§7Back", ""));
        p.openInventory(inv);
    }
    
    private void openMovementChecksMenu(Player p) {
        if (!isAdmin(p)) return;
        // "(2/2)" marks this as the second page, and slot 49 leads back to page 1.
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lAlphaAC §8- §fMovement Checks (2/2)");
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§b§l★ MOVEMENT PAGE 2", "§7Advanced & Packet checks"));
        // This loop stops at slot 7, so slot 8 keeps the gray filler instead of a header pane.
        for (int i = 1; i < 8; i++) inv.setItem(i, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
        
        // PACKET CHECKS
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Packet Checks", ""));
        inv.setItem(10, createCheckItem("movement", "groundspoof", "GroundSpoof", Material.DIRT));
        inv.setItem(11, createCheckItem("movement", "invalidsprint", "InvalidSprint", Material.LEATHER_BOOTS));
        inv.setItem(12, createCheckItem("movement", "blink", "Blink", Material.ENDER_PEARL));
        inv.setItem(13, createCheckItem("movement", "badpackets", "BadPackets", Material.PAPER));
        inv.setItem(14, createCheckItem("movement", "antidisabler", "AntiDisabler", Material.BARRIER));
        inv.setItem(15, createCheckItem("movement", "invalidpitch", "InvalidPitch", Material.COMPASS));
        inv.setItem(16, createCheckItem("movement", "invalidyaw", "InvalidYaw", Material.COMPASS));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Packet Checks", ""));
        
        // AUTOMATION
        inv.setItem(18, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        inv.setItem(19, createCheckItem("movement", "autoshift", "AutoShift", Material.LEATHER_LEGGINGS));
        inv.setItem(20, createCheckItem("movement", "autojump", "AutoJump", Material.RABBIT_FOOT));
        inv.setItem(21, createCheckItem("movement", "bedleave", "BedLeave", Material.RED_BED));
        inv.setItem(22, createCheckItem("movement", "baritonepattern", "Baritone", Material.MAP));
        inv.setItem(23, createCheckItem("movement", "pathing", "Pathing", Material.COMPASS));
        inv.setItem(24, createCheckItem("movement", "noclip", "NoClip", Material.BARRIER));
        inv.setItem(25, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        inv.setItem(26, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        
        // Navigation
        inv.setItem(49, createItem(Material.PAPER, 0, "« §bPrevious Page", "§7Return to page 1"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));
        
        p.openInventory(inv);
    }
    
    /**
     * Fills row 1, slots 9 to 17, with a border pane at each end and seven checks between.
     * addAdvancedCombatChecks repeats this pattern on row 2, slots 18 to 26.
     */
    private void addBasicCombatChecks(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
        inv.setItem(10, createCheckItem("combat", "killaura", "killaura", Material.DIAMOND_SWORD));
        inv.setItem(11, createCheckItem("combat", "reach", "reach", Material.STICK));
        inv.setItem(12, createCheckItem("combat", "criticals", "criticals", Material.IRON_SWORD));
        inv.setItem(13, createCheckItem("combat", "fastbow", "fastbow", Material.BOW));
        inv.setItem(14, createCheckItem("combat", "autoclick", "autoclick", Material.GOLD_NUGGET));
        inv.setItem(15, createCheckItem("combat", "multiaura", "multiaura", Material.BLAZE_ROD));
        inv.setItem(16, createCheckItem("combat", "aimassist", "aimassist", Material.COMPASS));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
    }
    
    private void addAdvancedCombatChecks(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
        inv.setItem(19, createCheckItem("combat", "velocity", "velocity", Material.SLIME_BALL));
        inv.setItem(20, createCheckItem("combat", "hitbox", "hitbox", Material.ITEM_FRAME));
        inv.setItem(21, createCheckItem("combat", "autoclicker", "autoclicker", Material.CLOCK));
        inv.setItem(22, createCheckItem("combat", "crystalaura", "crystalaura", Material.END_CRYSTAL));
        inv.setItem(23, createCheckItem("combat", "inventorycombat", "inv combat", Material.CHEST));
        inv.setItem(24, createCheckItem("combat", "fastplace", "fastplace", Material.GRASS_BLOCK));
        inv.setItem(25, createCheckItem("combat", "fastbreak", "fastbreak", Material.DIAMOND_PICKAXE));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
    }
    
    /**
     * Uses ten slots, 27 to 36: eight checks between two border panes. The closing pane therefore
     * lands on slot 36, the first slot of the fifth row, one past the row the other two groups
     * use.
     */
    private void addSpecialCombatChecks(Inventory inv) {
        inv.setItem(27, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Special", ""));
        inv.setItem(28, createCheckItem("combat", "autoarmor", "autoarmor", Material.IRON_CHESTPLATE));
        inv.setItem(29, createCheckItem("combat", "autototem", "autototem", Material.TOTEM_OF_UNDYING));
        inv.setItem(30, createCheckItem("combat", "nuker", "nuker", Material.TNT));
        inv.setItem(31, createCheckItem("combat", "autotool", "autotool", Material.DIAMOND_PICKAXE));
        inv.setItem(32, createCheckItem("combat", "autoeat", "autoeat", Material.COOKED_BEEF));
        inv.setItem(33, createCheckItem("combat", "potionspoof", "PotionSpoof", Material.POTION));
        inv.setItem(34, createCheckItem("combat", "kolmogorovsmirnov", "ks test", Material.BOOK));
        // Material.MACE must exist in the running server's Material enum. If it does not, the JVM
        // throws NoSuchFieldError when this line first runs, and the whole combat menu fails to
        // open.
        inv.setItem(35, createCheckItem("combat", "macedmg", "mace dmg", Material.MACE));
        inv.setItem(36, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Special", ""));
    }

    private void openCombatAdvancedMenu(Player p) {
        if (!isAdmin(p)) return;
        Inventory inv = Bukkit.createInventory(null, 27, COMBAT_ADVANCED_TITLE);
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0, "§fReach Threshold", "§7Current: §e3.01", "", "§eClick to cycle"));
        inv.setItem(13, createItem(Material.GOLDEN_SWORD, 0, "§fRotation GCD", "§7Current: §eStandard", "", "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SHIELD, 0, "§fVelocity Reduction", "§7Current: §e6%", "", "§eClick to cycle"));

        inv.setItem(25, createItem(Material.ARROW, 0, "§7Back", ""));
        p.openInventory(inv);
    }


}
