/*
 * Handles the admin command and its tab completion, dispatching on the first argument to open
 * menus, reload the config, reset flags, show player info, hand out a ban hammer, or start and
 * stop spectating. Chat text comes from config keys with built-in defaults, with %prefix% and
 * other placeholders replaced before '&' colour codes are translated. Spectating stores the
 * previous game mode and return location in the player's PlayerData and backs up the inventory
 * through the plugin, and stopping restores them in the opposite direction. Each start or stop of
 * spectating is also announced to other staff online.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AlphaCommand implements CommandExecutor, TabCompleter {
    private final Main plugin;

    public AlphaCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no reply; returning true keeps Bukkit from
        // printing the usage text.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;

        // This single admin check guards every subcommand below, including the help listing at the
        // end.
        if (!plugin.isAdmin(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no_permission", "&cNo permission.")
                    .replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        // A bare command and "gui" both open the main menu, so args[0] is safe to read in every
        // later branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.openMainMenu(player);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // The reload message is looked up after the reload, so an edited text shows up
            // immediately.
            plugin.reloadConfig();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.")
                    .replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            plugin.openAlertSoundMenu(player);
            return true;
        }

        // "reset" without a name fails this check and falls through to the help listing at the
        // end.
        if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
            // Only online players can be found here; offline names give the not-found message.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                // Reset flags
                plugin.getProfile(target).resetFlags();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%")
                        .replace("%prefix%", plugin.getGradientPrefix())
                        .replace("%player%", target.getName())));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.")
                        .replace("%prefix%", plugin.getGradientPrefix())));
            }
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData pd = plugin.getProfile(target);
                // "Vanilla" is shown as the client when no profile exists for the target.
                String client = (pd != null) ? pd.getClientBrand() : "Vanilla";
                
                // The info lines are not given %prefix%, and their defaults already use '§' codes,
                // which the '&' translation leaves unchanged.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)")
                        .replace("%player%", target.getName())
                        .replace("%client%", client)));
                
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_vl", "§7VL: §e%violations%")
                        .replace("%violations%", String.valueOf(pd.getViolations()))));
                
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms")
                        .replace("%ping%", String.valueOf(pd.getPing()))));

                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%")
                        .replace("%punishments%", String.valueOf(pd.getPunishments()))));
                
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.")
                        .replace("%prefix%", plugin.getGradientPrefix())));
            }
            return true;
        }
        
        // Three aliases all stop spectating; the same logic is repeated for "/alphaac spectate"
        // with no name.
        if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
            PlayerData pd = plugin.getProfile(player);
            if (pd != null) {
                // Either a live target or a leftover return location counts as spectating, so a
                // half-cleared state can still be undone.
                if (pd.getSpectateTarget() != null || pd.getReturnLocation() != null) { // Is spectating or has a saved return location
                    // Falls back to SURVIVAL when no previous game mode was stored.
                    player.setGameMode(pd.getPreviousGameMode() != null ? pd.getPreviousGameMode() : GameMode.SURVIVAL);
                    
                    Location backLoc = pd.getReturnLocation();
                    if (backLoc != null) {
                        player.teleport(backLoc);
                    }
                    // Spectate items are removed before the saved inventory is put back.
                    plugin.removeSpectateItems(player);
                    plugin.restoreInventory(player);
                    
                    // Clearing both fields ends the spectating state tested here and in the
                    // spectate branch.
                    pd.setSpectateTarget(null);
                    pd.setReturnLocation(null);
                    plugin.showToAll(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.")
                            .replace("%prefix%", plugin.getGradientPrefix())));
                    
                    // Staff alert for unspectate
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        // Goes to ops and holders of alphaac.alerts, but never to the player who
                        // stopped.
                        if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                            staff.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                        }
                    }
                    return true;
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.")
                            .replace("%prefix%", plugin.getGradientPrefix())));
                }
            }
            // With no profile the command ends silently.
            return true;
        }

        if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            PlayerData pd = plugin.getProfile(player);
            if (pd != null) {
                // "/alphaac spectate" with no name acts exactly like unspectate.
                if (args.length == 1) {
                    if (pd.getSpectateTarget() != null || pd.getReturnLocation() != null) {
                        player.setGameMode(pd.getPreviousGameMode() != null ? pd.getPreviousGameMode() : GameMode.SURVIVAL);
                        
                        Location backLoc = pd.getReturnLocation();
                        if (backLoc != null) {
                            player.teleport(backLoc);
                        }
                        plugin.removeSpectateItems(player);
                        plugin.restoreInventory(player);
                        
                        pd.setSpectateTarget(null);
                        pd.setReturnLocation(null);
                        plugin.showToAll(player);
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.")
                                .replace("%prefix%", plugin.getGradientPrefix())));

                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                                staff.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                            }
                        }
                        return true;
                    } else {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.")
                                .replace("%prefix%", plugin.getGradientPrefix())));
                        return true;
                    }
                }

                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    // Spectating yourself is refused before any state is changed.
                    if (target.equals(player)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.")
                                .replace("%prefix%", plugin.getGradientPrefix())));
                        return true;
                    }

                    // Already spectating this target
                    if (pd.getSpectateTarget() != null && pd.getSpectateTarget().getUniqueId().equals(target.getUniqueId())) {
                        player.teleport(target.getLocation()); // Just tp again
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                        return true;
                    }

                    // Game mode, location and inventory are saved only when spectating begins;
                    // switching between targets keeps the first saved values, so unspectate
                    // returns the player to where spectating started.
                    if (pd.getSpectateTarget() == null) {
                        pd.setPreviousGameMode(player.getGameMode());
                        pd.setReturnLocation(player.getLocation());
                        // Backup inventory
                        plugin.saveInventory(player);
                        // Clear inventory
                        player.getInventory().clear();
                        // An array of four null stacks empties all armour slots.
                        player.getInventory().setArmorContents(new org.bukkit.inventory.ItemStack[4]);
                        player.getInventory().setItemInOffHand(new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR));
                    } else {
                        // When switching targets, the old spectate items are removed before new
                        // ones for the new target are given.
                        plugin.removeSpectateItems(player);
                    }

                    // The target is recorded before the teleport so the spectating state is set
                    // even if the later steps send nothing.
                    pd.setSpectateTarget(target);
                    player.setGameMode(GameMode.CREATIVE);
                    player.teleport(target.getLocation());
                    
                    if (plugin.isAdmin(player)) {
                        plugin.hideFromNonOps(player);
                        plugin.giveSpectateItems(player, target);
                    }
                    
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)")
                            .replace("%prefix%", plugin.getGradientPrefix())
                            .replace("%player%", target.getName())));
                    
                    // Check for effects
                    java.util.Collection<org.bukkit.potion.PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:")
                                .replace("%prefix%", plugin.getGradientPrefix())
                                .replace("%player%", target.getName())));
                        for (org.bukkit.potion.PotionEffect effect : effects) {
                            // Amplifiers start at 0, so amplifier 1 shows as level 2. The duration
                            // is in ticks, so 610 ticks becomes 30 s after integer division.
                            int level = effect.getAmplifier() + 1;
                            int duration = effect.getDuration() / 20;
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                                plugin.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)")
                                    .replace("%effect%", effect.getType().getName())
                                    .replace("%amplifier%", String.valueOf(level))
                                    .replace("%duration%", String.valueOf(duration))));
                        }
                    }
                    
                    // Staff alert for spectate
                    long now = System.currentTimeMillis();
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                            // The chat line goes to every matching staff member each time; only
                            // the sound below is limited.
                            staff.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is now spectating §e" + target.getName());
                            
                            // Sound Logic [1/min]
                            java.util.UUID staffId = staff.getUniqueId();
                            // The sound plays at most once per minute per staff member, tracked in
                            // spectateAlertSoundTimes. A missing entry counts as 0, so the first alert
                            // always plays. The chat line itself is not limited.
                            if (now - plugin.spectateAlertSoundTimes.getOrDefault(staffId, 0L) > 60000) {
                                staff.playSound(staff.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                                plugin.spectateAlertSoundTimes.put(staffId, now);
                            }
                        }
                    }
                } else {
                    // Check if it was an offline player from our snapshots
                    Main.PlayerSnapshot snapshot = plugin.playerSnapshots.get(args[1].toLowerCase());
                    if (snapshot != null) {
                        plugin.openOfflineInspect(player, args[1], snapshot);
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                    } else {
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
                    }
                }
            }
            return true;
        }

        // Gives the ban hammer straight away, without a target or any spectating state.
        if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            plugin.giveGenericBanHammer(player);
            player.sendMessage(plugin.getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
            return true;
        }

        // Reached for unknown subcommands and for reset or info without a name.
        player.sendMessage("\u00a7b\u00a7l\u201d \u201d \u201d \u201d \u201d \u201d \u201d  AlphaAC Commands \u201d \u201d \u201d \u201d \u201d \u201d \u201d ");
        player.sendMessage("§e/alphaac gui §7- Open control panel");
        player.sendMessage("§e/alphaac alerts §7- Configure alert sounds");
        player.sendMessage("§e/alphaac reload §7- Reload config");
        player.sendMessage("§e/alphaac spectate <player> §7- Spectate a suspect");
        player.sendMessage("§e/alphaac unspectate §7- Exit spectator mode");
        player.sendMessage("§e/alphaac reset <player> §7- Reset player flags");
        player.sendMessage("§e/alphaac info <player> §7- View player info");
        player.sendMessage("§e/alphaac banhammer §7- Get a generic ban hammer");
        player.sendMessage("\u00a7b\u00a7l\u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d \u201d ");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> list = new ArrayList<>();
        // Non-players and non-admins get an empty list, so nothing is suggested.
        if (!(sender instanceof Player) || !plugin.isAdmin((Player) sender)) return list;

        if (args.length == 1) {
            // The first word matches by case-insensitive prefix, so "sp" suggests "spectate". The
            // short aliases are not suggested.
            String[] subCommands = {"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"};
            for (String sub : subCommands) {
                if (sub.startsWith(args[0].toLowerCase())) list.add(sub);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Online player names are suggested only for the three subcommands that take a player,
            // again by case-insensitive prefix.
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        list.add(player.getName());
                    }
                }
            }
        }
        return list;
    }
}
