/*
 * Handles the alphaac command and its tab completion for in-game players, dispatching on the first
 * argument to plugin actions such as opening menus, reloading config, resetting flags, showing a
 * player's profile, and entering or leaving spectate mode. Branches read and write per-player
 * state through the PlayerData profile that Main hands out, and they pass inventory, vanish and
 * GUI work to Main. Starting to spectate stores the previous game mode, return location and
 * inventory, and the stop path restores them, so start and stop must pair up through that shared
 * profile. Most messages come from config keys with built-in defaults, with %prefix% and other
 * placeholders filled before colour codes are translated.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AlphaCommand2 implements CommandExecutor, TabCompleter {
    /**
     * Set by the one-argument constructor or by setPlugin; command paths dereference it, so an
     * instance built with the no-argument constructor needs setPlugin before it handles a command.
     */
    private Main plugin;

    public AlphaCommand2() {
    }

    public AlphaCommand2(Main plugin) {
        this.plugin = plugin;
    }

    public void setPlugin(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply and the command still counts as handled, since the
        // branches below need a Player.
        if (!(sender instanceof Player)) {
            return true;
        }

        Player player = (Player) sender;
        // Outer gate: a player needs admin status or at least one of the three listed permissions
        // to reach any subcommand, and some branches then apply narrower checks. For example, a
        // player holding only alphaac.spectate passes here but is refused by the gui branch.
        if (!this.plugin.isAdmin(player) && !player.hasPermission("alphaac.gui") && !player.hasPermission("alphaac.banhammer") && !player.hasPermission("alphaac.spectate")) {
            // The prefix is substituted before translation, so any & colour codes inside the
            // prefix are translated along with the rest of the message.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString(
                    "messages.no_permission", "&cNo permission.").replace("%prefix%", this.plugin.getGradientPrefix())));
            return true;
        }

        // No arguments behaves the same as 'gui'. Once this test fails the array is non-empty, so
        // the args.length > 0 tests in the later branches always hold.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (this.plugin.isAdmin(player) || player.hasPermission("alphaac.gui")) {
                this.plugin.openMainMenu(player);
            } else {
                player.sendMessage("§cNo permission.");
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reports")) {
            this.plugin.openWarnLogs(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!this.plugin.isAdmin(player)) {
                player.sendMessage("§cNo permission.");
                return true;
            }
            // The config is reloaded first, so the confirmation below already reads its text from
            // the reloaded file.
            this.plugin.reloadConfig();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString(
                    "messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", this.plugin.getGradientPrefix())));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            this.plugin.openAlertSoundMenu(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
            if (!this.plugin.isAdmin(player)) {
                player.sendMessage("§cNo permission.");
                return true;
            }
            // Bukkit.getPlayer finds only online players, so an offline name takes the not-found
            // branch.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = this.plugin.getProfile(target);
                data.resetFlags();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString(
                        "messages.reset_flags", "%prefix% &8» &aReset flags for %player%").replace("%prefix%",
                        this.plugin.getGradientPrefix()).replace("%player%", target.getName())));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString(
                        "messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%",
                        this.plugin.getGradientPrefix())));
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
            if (!this.plugin.isAdmin(player)) {
                player.sendMessage("§cNo permission.");
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = this.plugin.getProfile(target);
                // Shows 'Vanilla' when no profile is returned; otherwise it shows the client name
                // stored on the profile.
                String brand = data != null ? data.getClientName() : "Vanilla";

                // The info card is four separate chat lines, each from its own config key: the
                // header with name and client, then violation level, ping and punishments.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                        .getString("messages.info_header",
                                "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)")
                        .replace("%player%", target.getName()).replace("%client%", brand)));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                        .getString("messages.info_vl", "§7VL: §e%violations%")
                        .replace("%violations%", String.valueOf(data.getViolations()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                        .getString("messages.info_ping", "§7Ping: §b%ping%ms")
                        .replace("%ping%", String.valueOf(data.getPing()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                        .getString("messages.info_punishments", "§7Punishments: §c%punishments%")
                        .replace("%punishments%", String.valueOf(data.getPunishments()))));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                        .getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.")
                        .replace("%prefix%", this.plugin.getGradientPrefix())));
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec")
                || args[0].equalsIgnoreCase("stopspect"))) {
            // Three aliases reach this stop path. It runs when the profile holds a spectate target
            // or a return location; either one alone is enough, so a partly cleared state is still
            // undone.
            PlayerData data = this.plugin.getProfile(player);
            if (data != null) {
                if (data.getSpectateTarget() != null || data.getReturnLocation() != null) {
                    // Restores the game mode saved when spectating began, or SURVIVAL if none was
                    // saved, before teleporting back.
                    player.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                    org.bukkit.Location returnLoc = data.getReturnLocation();
                    if (returnLoc != null) {
                        player.teleport(returnLoc);
                    }
                    // The tools handed out while spectating are removed first, then the inventory
                    // stored by saveInventory at the start is put back.
                    this.plugin.removeSpectateItems(player);
                    this.plugin.restoreInventory(player);
                    // Clearing both fields marks the player as no longer spectating; the checks at
                    // the top of this branch and of the spectate branch test exactly these two
                    // fields.
                    data.setSpectateTarget(null);
                    data.setReturnLocation(null);
                    this.plugin.showToAll(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            this.plugin.getConfig().getString("messages.spectate_stop",
                                    "%prefix% &8» &aStopped spectating and removed from vanish.")
                                    .replace("%prefix%", this.plugin.getGradientPrefix())));
                    // Announces the stop to every online op or alerts-permission holder except the
                    // player who stopped.
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                            staff.sendMessage(this.plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName()
                                    + " §7is no longer spectating.");
                        }
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString(
                            "messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%",
                            this.plugin.getGradientPrefix())));
                }
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            if (!this.plugin.isAdmin(player) && !player.hasPermission("alphaac.spectate")) {
                player.sendMessage("§cNo permission.");
                return true;
            }
            PlayerData data = this.plugin.getProfile(player);
            if (data != null) {
                // 'spectate' with no name works as a stop command and repeats the unspectate steps
                // line for line, so the two copies must be changed together.
                if (args.length == 1) {
                    if (data.getSpectateTarget() == null && data.getReturnLocation() == null) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                                .getString(
                                        "messages.not_spectating",
                                        "%prefix% &8» &cYou are not spectating anyone.")
                                .replace("%prefix%", this.plugin.getGradientPrefix())));
                        return true;
                    }
                    player.setGameMode(data.getPreviousGameMode() != null ? data.getPreviousGameMode() : GameMode.SURVIVAL);
                    org.bukkit.Location returnLoc = data.getReturnLocation();
                    if (returnLoc != null) {
                        player.teleport(returnLoc);
                    }
                    this.plugin.removeSpectateItems(player);
                    this.plugin.restoreInventory(player);
                    data.setSpectateTarget(null);
                    data.setReturnLocation(null);
                    this.plugin.showToAll(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            this.plugin.getConfig().getString("messages.spectate_stop",
                                    "%prefix% &8» &aStopped spectating and removed from vanish.")
                                    .replace("%prefix%", this.plugin.getGradientPrefix())));
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                            staff.sendMessage(this.plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName()
                                    + " §7is no longer spectating.");
                        }
                    }
                    return true;
                }

                // From here args[1] exists, because the one-argument case has already returned.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    if (target.equals(player)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig()
                                .getString("messages.spectate_self",
                                        "%prefix% &8» &cYou cannot spectate yourself.")
                                .replace("%prefix%", this.plugin.getGradientPrefix())));
                        return true;
                    }

                    Player current = data.getSpectateTarget();
                    // Choosing the current target again only teleports to them, leaving saved
                    // state and game mode untouched. Matching is by UUID rather than by object.
                    if (current != null && current.getUniqueId().equals(target.getUniqueId())) {
                        player.teleport(target.getLocation());
                        player.sendMessage(this.plugin.getGradientPrefix() + " §8» §aTeleported to §e" + target.getName()
                                + "§a.");
                        return true;
                    }

                    // State is saved only when starting from no target. When switching from one
                    // target to another, the mode, location and inventory saved at the first start
                    // are kept and only the spectate tools are removed so they can be given again
                    // for the new target; saving here instead would store those tools as the
                    // inventory to restore.
                    if (data.getSpectateTarget() == null) {
                        data.setPreviousGameMode(player.getGameMode());
                        data.setReturnLocation(player.getLocation());
                        this.plugin.saveInventory(player);
                        // Runs after saveInventory, emptying the main inventory, the four armour
                        // slots and the off-hand so the spectator carries nothing of their own.
                        player.getInventory().clear();
                        player.getInventory().setArmorContents(new ItemStack[4]);
                        player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                    } else {
                        this.plugin.removeSpectateItems(player);
                    }
                    data.setSpectateTarget(target);
                    // CREATIVE mode is set for every spectator, but hiding and the spectate tools
                    // below apply only to admins, so a player with just alphaac.spectate is
                    // teleported without them.
                    player.setGameMode(GameMode.CREATIVE);
                    player.teleport(target.getLocation());

                    if (this.plugin.isAdmin(player)) {
                        this.plugin.hideFromNonOps(player);
                        this.plugin.giveSpectateItems(player, target);
                    }

                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            this.plugin.getConfig().getString("messages.spectate_start",
                                    "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)")
                                    .replace("%prefix%", this.plugin.getGradientPrefix())
                                    .replace("%player%", target.getName())));
                    // Lists the target's active potion effects. The amplifier is zero-based, hence
                    // the +1, and the duration is in ticks, so it is divided by 20 into whole
                    // seconds; for example, amplifier 1 and duration 610 are shown as 2 and 30s.
                    java.util.Collection<org.bukkit.potion.PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                this.plugin.getConfig()
                                        .getString("messages.spectate_effects_header",
                                                "%prefix% &8» &d&lActive effects on &e%player%&d&l:")
                                        .replace("%prefix%", this.plugin.getGradientPrefix())
                                        .replace("%player%", target.getName())));
                        for (org.bukkit.potion.PotionEffect effect : effects) {
                            int amp = effect.getAmplifier() + 1;
                            int dur = effect.getDuration() / 20;
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                    this.plugin.getConfig()
                                            .getString("messages.spectate_effect_item",
                                                    "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)")
                                            .replace("%effect%", effect.getType().getName())
                                            .replace("%amplifier%",
                                                    String.valueOf(amp))
                                            .replace("%duration%", String.valueOf(dur))));
                        }
                    }

                    // One timestamp is taken for the whole loop, so every staff member whose sound
                    // plays in this pass is recorded with the same time.
                    long now = System.currentTimeMillis();
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if ((staff.isOp() || staff.hasPermission("alphaac.alerts")) && !staff.equals(player)) {
                            staff.sendMessage(this.plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName()
                                    + " §7is now spectating §e" + target.getName());

                            // Anti-spam: 1 minute cooldown for the alert sound
                            if (now - this.plugin.spectateAlertSoundTimes.getOrDefault(staff.getUniqueId(), 0L) > 60000) {
                                // The cooldown map lives on Main and is keyed by staff UUID; a
                                // missing entry reads as 0, so a staff member's first alert always
                                // plays. A sound at 10,000 ms blocks further sounds until now
                                // exceeds 70,000 ms.
                                staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                                this.plugin.spectateAlertSoundTimes.put(staff.getUniqueId(), now);
                            }
                        }
                    }
                } else {
                    // When the name is not online, the snapshot map on Main is looked up by the
                    // lower-cased name and, if found, the offline inspect GUI opens instead of
                    // spectating.
                    Main.PlayerSnapshot snapshot = this.plugin.playerSnapshots.get(args[1].toLowerCase());
                    if (snapshot != null) {
                        this.plugin.openOfflineInspect(player, args[1], snapshot);
                        player.sendMessage(this.plugin.getGradientPrefix()
                                + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                    } else {
                        player.sendMessage(this.plugin.getGradientPrefix()
                                + " §8» §cPlayer not found online or in offline records.");
                    }
                }
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            // This check is needed because the outer gate also admits players who hold only the
            // gui or spectate permission.
            if (this.plugin.isAdmin(player) || player.hasPermission("alphaac.banhammer")) {
                this.plugin.giveGenericBanHammer(player);
                player.sendMessage(this.plugin.getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
            } else {
                player.sendMessage("§cNo permission.");
            }
        } else {
            // Any unknown or incomplete subcommand, such as 'info' without a name, prints this
            // usage list.
            player.sendMessage("§b§l----------------------------------------------------");
            player.sendMessage("§e/alphaac gui §7- Open control panel");
            player.sendMessage("§e/alphaac alerts §7- Configure alert sounds");
            player.sendMessage("§e/alphaac reload §7- Reload config");
            player.sendMessage("§e/alphaac spectate <player> §7- Spectate a suspect");
            player.sendMessage("§e/alphaac unspectate §7- Exit spectator mode");
            player.sendMessage("§e/alphaac reset <player> §7- Reset player flags");
            player.sendMessage("§e/alphaac reports §7- Manage player reports");
            player.sendMessage("§e/alphaac info <player> §7- View player info");
            player.sendMessage("§e/alphaac banhammer §7- Get a generic ban hammer");
            player.sendMessage("§b§l----------------------------------------------------");
        }

        // Returning true stops Bukkit from printing the command's usage text from the plugin
        // descriptor.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Completions are offered only to admins; anyone else, including holders of the subcommand
        // permissions, gets an empty list.
        if (!(sender instanceof Player) || !this.plugin.isAdmin((Player) sender)) {
            return completions;
        }

        // First argument: subcommands starting with the lower-cased input; an empty argument
        // matches all nine, and aliases such as 'spec' or 'unspec' are never offered.
        if (args.length == 1) {
            String[] options = new String[] { "gui", "alerts", "reload", "spectate", "unspectate", "reset", "info",
                    "banhammer", "reports" };
            for (String option : options) {
                if (option.startsWith(args[0].toLowerCase())) {
                    completions.add(option);
                }
            }
        } else if (args.length == 2) {
            // Second argument: names of online players, matched by case-insensitive prefix, only
            // for the three subcommands that take a name.
            String sub = args[0].toLowerCase();
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
        }
        return completions;
    }
}
