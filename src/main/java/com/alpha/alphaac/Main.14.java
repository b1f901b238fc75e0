package com.alpha.alphaac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import unnamed.PlayerData;

// Main plugin class: menu title and version constants, cached offline player snapshots,
// and the alphaac command handler with its subcommands and tab completion.
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String VERSION = "0.40.10";

    public static final String BUILD_DATE = "2026-04-29";

    public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";

    public static final String BAN_HAMMER_TITLE = "§c§lAlphaAC §8- §fBan Hammer Settings";

    public static final String AUDIT_LOGS_TITLE = "§b§lAlphaAC §8- §fAudit Logs";

    public static final String PLAYER_LIST_TITLE = "§b§lAlphaAC §8- §fPlayer List";

    public static final String PLAYER_INSPECT_TITLE = "§b§lAlphaAC §8- §fPlayer Inspect";

    public static final String SYSTEM_STATS_TITLE = "§b§lAlphaAC §8- §fSystem Stats";

    public static final String ENGINE_ADVANCED_TITLE = "§b§lAlphaAC §8- §fEngine Advanced";

    public static final String PUNISHMENT_TITLE = "§b§lAlphaAC §8- §fPunishment";

    public static final String ALERT_SOUND_TITLE = "§b§lAlphaAC §8- §fAlert Sound";

    public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";

    public static final String BLOCK_CHECKS_TITLE = "§b§lAlphaAC §8- §fBlock Checks";

    /**
     * Snapshots of players who are not online, keyed by lower-case name. Used by the spectate
     * command when the target is offline.
     */
    public final Map<String, PlayerSnapshot> offlineSnapshots = new HashMap<>();

    /**
     * Per staff member, the time in milliseconds when the spectate notification sound last played.
     */
    public final Map<UUID, Long> spectateSoundTimes = new ConcurrentHashMap<>();

    /**
     * Captured player state shown in the offline inspect menu.
     */
    public static class PlayerSnapshot {

        public ItemStack[] contents;

        public ItemStack[] armor;

        public ItemStack[] extraContents;

        public Collection<PotionEffect> potionEffects;

        public long savedAt;

        public double health;

        public int foodLevel;

        public GameMode gameMode;

        public World world;
    }

    /**
     * Handles the alphaac command and its tab completion. The constructor is private, so only Main
     * creates it.
     */
    class AlphaCommand implements CommandExecutor, TabCompleter {

        private AlphaCommand() {}

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Non-player senders get no reply. Returning true stops the server from printing the
            // usage text.
            if (!(sender instanceof Player)) {
                return true;
            }
            Player p = (Player) sender;
            // Every subcommand needs admin rights. Anyone else only gets the no-permission
            // message.
            if (!isAdmin(p)) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.no_permission", "&cNo permission.").replace("%prefix%", getGradientPrefix())));
                return true;
            }
            // No arguments opens the main menu, the same as "gui".
            if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
                openMainMenu(p);
            } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", getGradientPrefix())));
            } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
                openAlertSoundMenu(p);
            } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    PlayerData data = getProfile(target);
                    data.resetFlags();
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    PlayerData data = getProfile(target);
                    String client = ((data != null) ? data.getClientBrand() : "Vanilla");
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)").replace("%player%", target.getName()).replace("%client%", client)));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.getViolations()))));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.getPunishments()))));
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // Either a target or an origin counts as spectating. Leaving restores the
                    // saved game mode (survival if none was saved), returns to the origin, and
                    // removes the spectate tools before the saved inventory comes back.
                    if (data.getSpectateTarget() != null || data.getSpectateOrigin() != null) {
                        p.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                        Location originalLoc = data.getSpectateOrigin();
                        if (originalLoc != null) {
                            p.teleport(originalLoc);
                        }
                        removeSpectateItems(p);
                        restoreInventory(p);
                        data.setSpectateTarget(null);
                        data.setSpectateOrigin(null);
                        showToAll(p);
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", getGradientPrefix())));

                        // The notice goes to ops and holders of alphaac.alerts, never to the admin
                        // who ran the command.
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                continue;
                            }
                            if (online.equals(p)) {
                                continue;
                            }
                            online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                        }
                        return true;
                    }
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", getGradientPrefix())));
                }
            } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
                PlayerData data = getProfile(p);
                if (data != null) {
                    // With no player name, "spectate" behaves exactly like "unspectate". Keep both
                    // copies of this exit sequence in step.
                    if (args.length == 1) {
                        if (data.getSpectateTarget() != null || data.getSpectateOrigin() != null) {
                            p.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                            Location originalLoc = data.getSpectateOrigin();
                            if (originalLoc != null) {
                                p.teleport(originalLoc);
                            }
                            removeSpectateItems(p);
                            restoreInventory(p);
                            data.setSpectateTarget(null);
                            data.setSpectateOrigin(null);
                            showToAll(p);
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", getGradientPrefix())));

                            for (Player online : Bukkit.getOnlinePlayers()) {
                                if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                    continue;
                                }
                                if (online.equals(p)) {
                                    continue;
                                }
                                online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                            }
                            return true;
                        }
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", getGradientPrefix())));
                        return true;
                    }
                    // Only exact online name matches are resolved here. Anything else goes to the
                    // offline snapshot lookup.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target != null) {
                        if (target.equals(p)) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.").replace("%prefix%", getGradientPrefix())));
                            return true;
                        }
                        Player currentSuspect = data.getSpectateTarget();
                        // Naming the current target again only teleports to them. It skips the
                        // broadcast, the notification sound and the effects list.
                        if (currentSuspect != null && currentSuspect.getUniqueId().equals(target.getUniqueId())) {
                            p.teleport(target.getLocation());
                            p.sendMessage(getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                            return true;
                        }
                        // Game mode, origin and inventory are saved only on the first spectate.
                        // When switching targets they are kept, so leaving returns the admin to
                        // where they were before any spectating. Saving again here would store
                        // creative mode and the spectate tools.
                        if (data.getSpectateTarget() == null) {
                            // Everything is recorded before the inventory is cleared and the game
                            // mode changes, otherwise the saved values would already be the
                            // spectate state.
                            data.setPreviousGameMode(p.getGameMode());
                            data.setSpectateOrigin(p.getLocation());
                            saveInventory(p);
                            p.getInventory().clear();
                            // Four empty slots blank the armor, and the off hand is emptied
                            // separately, so nothing the admin wore or held stays while vanished.
                            p.getInventory().setArmorContents(new ItemStack[4]);
                            p.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                        } else {
                            removeSpectateItems(p);
                        }
                        data.setSpectateTarget(target);
                        // Creative is set only after the previous mode has been saved.
                        p.setGameMode(GameMode.CREATIVE);
                        p.teleport(target.getLocation());
                        if (isAdmin(p)) {
                            hideFromNonOps(p);
                            giveSpectateItems(p, target);
                        }
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));

                        Collection<PotionEffect> activeEffects = target.getActivePotionEffects();
                        if (!activeEffects.isEmpty()) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:").replace("%prefix%", getGradientPrefix()).replace("%player%", target.getName())));
                            for (PotionEffect effect : activeEffects) {
                                int level = effect.getAmplifier() + 1;
                                // Amplifiers start at zero, so amplifier 0 shows as level 1.
                                // Duration is in ticks at 20 per second with integer division. For
                                // example, 600 ticks shows 30s and 39 ticks shows 1s.
                                int duration = effect.getDuration() / 20;
                                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)").replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(level)).replace("%duration%", String.valueOf(duration))));
                            }
                        }
                        // One timestamp is taken for the whole loop, so every staff member is
                        // compared against the same moment.
                        long now = System.currentTimeMillis();
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (!online.isOp() && !online.hasPermission("alphaac.alerts")) {
                                continue;
                            }
                            if (online.equals(p)) {
                                continue;
                            }
                            online.sendMessage(getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is now spectating §e" + target.getName());
                            // Play the notification sound at most once a minute per staff member
                            if (now - (Long) spectateSoundTimes.getOrDefault(online.getUniqueId(), 0L) > 60000L) {
                                online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5F, 1.2F);
                                spectateSoundTimes.put(online.getUniqueId(), now);
                            }
                        }
                    } else {
                        // Offline snapshots are looked up by the lower-cased name, so whoever
                        // stores them must use lower-case keys or the lookup misses. This branch
                        // runs only when the name matches no online player.
                        PlayerSnapshot snap = offlineSnapshots.get(args[1].toLowerCase());
                        if (snap != null) {
                            openOfflineInspect(p, args[1], snap);
                            p.sendMessage(getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                        } else {
                            p.sendMessage(getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
                        }
                    }
                }
            } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
                giveGenericBanHammer(p);
                p.sendMessage(getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
            } else {
                p.sendMessage("\u00a7b\u00a7l---------------- AlphaAC Commands ----------------");
                p.sendMessage("\u00a7e/alphaac gui \u00a77- Open control panel");
                p.sendMessage("\u00a7e/alphaac alerts \u00a77- Configure alert sounds");
                p.sendMessage("\u00a7e/alphaac reload \u00a77- Reload config");
                p.sendMessage("\u00a7e/alphaac spectate <player> \u00a77- Spectate a suspect");
                p.sendMessage("\u00a7e/alphaac unspectate \u00a77- Exit spectator mode");
                p.sendMessage("\u00a7e/alphaac reset <player> \u00a77- Reset player flags");
                p.sendMessage("\u00a7e/alphaac info <player> \u00a77- View player info");
                p.sendMessage("\u00a7e/alphaac banhammer \u00a77- Get a generic ban hammer");
                p.sendMessage("\u00a7b\u00a7l----------------------------------------------------");
            }
            // Always true, so unknown subcommands show the help list rather than the server usage
            // message.
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
            List<String> list = new ArrayList<>();
            // Non-admins get no suggestions, so the subcommands stay hidden from them.
            if (!(sender instanceof Player) || !isAdmin((Player) sender)) {
                return list;
            }

            if (args.length == 1) {
                String[] sub = new String[]{"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"};
                for (String s : sub) {
                    // Input is lower-cased before prefix matching, so "SP" suggests "spectate".
                    if (s.startsWith(args[0].toLowerCase())) {
                        list.add(s);
                    }
                }
                return list;
            }

            if (args.length == 2) {
                String sub = args[0].toLowerCase();
                // Names are suggested only after these exact subcommands and only for online
                // players. The "spec" alias and offline snapshots get no suggestions.
                if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // Matching ignores case, but the player's name is suggested with its real
                        // casing.
                        if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            list.add(p.getName());
                        }
                    }
                    return list;
                }
            }

            return list;
        }
    }
}
