package com.alpha.alphaac;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import unnamed.PlayerData;

public class Main extends JavaPlugin implements org.bukkit.event.Listener, org.bukkit.plugin.messaging.PluginMessageListener {

        public static final String VERSION = "0.40.10";
        public static final String BUILD_DATE = "2026-04-29";
        /**
         * Every menu title starts with "§b§lAlphaAC". The inventory click handler relies on this:
         * once colours are stripped and the text upper-cased, each title begins with "ALPHAAC".
         */
        public static final String ANTI_LAG_TITLE = "§b§lAlphaAC §8- §fAnti-Lag Manager";
        public static final String PRESET_TITLE = "§b§lAlphaAC §8- §fPreset Selection";
        public static final String AUDIT_LOGS_TITLE = "§b§lAlphaAC §8- §fAudit Logs";
        public static final String PUNISHMENT_TITLE = "§b§lAlphaAC §8- §fPunishment";
        public static final String COMBAT_ADVANCED_TITLE = "§b§lAlphaAC §8- §fCombat Advanced";
        public static final String BLOCK_CHECKS_TITLE = "§b§lAlphaAC §8- §fBlock Checks";
        public static final String PUNISHED_PLAYERS_TITLE = "§b§lAlphaAC §8- §fPunished Players";
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        private static final String COMMAND_LOGS_TITLE = "§b§lAlphaAC §8- §fCommand Logs";

        /**
         * Values in hammerCooldowns are expiry times in epoch milliseconds, not times of last use.
         * Concurrent sets and maps let these be read from any thread.
         */
        private final Map<UUID, Long> lastActionTimes = new ConcurrentHashMap<>();
        // Players already hit by a Ban Hammer and awaiting their ban
        private final Set<UUID> banFrozen = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private final Map<UUID, Long> hammerCooldowns = new ConcurrentHashMap<>();
        private final java.util.Set<UUID> frozenPlayers = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

        /**
         * Plain holder of a player's inventory sections, potion effects, health, food level, game
         * mode and world. Fields are public and unset fields stay null.
         */
        public static class PlayerSnapshot {
                public ItemStack[] contents;
                public ItemStack[] armor;
                public ItemStack[] extraContents;
                public java.util.Collection<org.bukkit.potion.PotionEffect> potionEffects;
                public long savedAt;
                public double health;
                public int foodLevel;
                public org.bukkit.GameMode gameMode;
                public World world;
        }

        // ==========================================
        // Spectate Exit Item & Inspection
        // ==========================================

        private void giveExitSpectateItem(Player staff) {
                ItemStack paper = new ItemStack(Material.BARRIER);
                ItemMeta meta = paper.getItemMeta();
                if (meta != null) {
                        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "EXIT SPECTATE");
                        List<String> lore = new ArrayList<>();
                        lore.add(ChatColor.GRAY + "Right-click to exit spectate mode.");
                        meta.setLore(lore);
                        // Only the presence of this key is ever checked. The stored value "true"
                        // is not read.
                        meta.getPersistentDataContainer().set(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING, "true");
                        paper.setItemMeta(meta);
                }

                // Move existing item in slot 8 if necessary
                ItemStack current = staff.getInventory().getItem(8);
                if (current != null && current.getType() != Material.AIR) {
                        staff.getInventory().setItem(8, null);
                        staff.getInventory().addItem(current);
                }

                staff.getInventory().setItem(8, paper);
        }

        /**
         * Removes every stack carrying the exit_spectate key, in any slot returned by
         * getContents().
         */
        private void removeExitSpectateItems(Player staff) {
                for (ItemStack item : staff.getInventory().getContents()) {
                        if (item != null && item.hasItemMeta() &&
                            item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING)) {
                                staff.getInventory().remove(item);
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateInteract(org.bukkit.event.player.PlayerInteractEvent event) {
                // Matching on the action name covers both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
                if (!event.getAction().name().contains("RIGHT_CLICK"))
                        return;

                Player player = event.getPlayer();
                ItemStack item = event.getItem();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                boolean isTool = pdc.has(new NamespacedKey(this, "ban_hammer"),
                                PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "exit_spectate"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "ban_settings"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"),
                                                PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"),
                                                PersistentDataType.STRING);

                // A staff tool used by someone with no spectate target is removed and does
                // nothing. This check runs before the per-tool actions below.
                if (isTool) {
                        PlayerData data = getProfile(player);
                        if (data == null || data.getSpectateTarget() == null) {
                                event.setCancelled(true);
                                player.getInventory().remove(item);
                                player.sendMessage(getGradientPrefix() + " §8» §cStaff tools removed. You are not spectating anyone.");
                                return;
                        }
                }

                // Only the first matching key here is acted on. The ban_hammer key has no branch,
                // so a hammer passes through this handler without cancelling the event.
                if (pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        // Exiting runs through the command, so the click takes the same path as
                        // typing it.
                        player.performCommand("alphaac unspectate");
                } else if (pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                // The profile may still point at a player who has since logged
                                // off, so each action checks that the target is online.
                                if (target.isOnline()) {
                                        player.teleport(target.getLocation());
                                        player.sendMessage(getGradientPrefix() + " §8» §aTeleported to §e" + target.getName());
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        openBanSettings(player, data != null ? data.getSpectateTarget() : null);
                } else if (pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        // Each use toggles the target's membership in
                                        // frozenPlayers. The staff member's spectate items are
                                        // handed out again after every toggle.
                                        if (frozenPlayers.contains(target.getUniqueId())) {
                                                frozenPlayers.remove(target.getUniqueId());
                                                player.sendMessage(getGradientPrefix() + " §8» §a" + target.getName() + " §7has been §aUNFROZEN§7.");
                                                target.sendMessage(getGradientPrefix() + " §8» §aYou have been unfrozen.");
                                        } else {
                                                frozenPlayers.add(target.getUniqueId());
                                                player.sendMessage(getGradientPrefix() + " §8» §b" + target.getName() + " §7has been §bFROZEN§7.");
                                                target.sendMessage(getGradientPrefix() + " §8» §cYou have been frozen by a staff member.");
                                        }
                                        giveSpectateItems(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        openPlayerInspect(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        openIgnoreMenu(player, target);
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                if (target.isOnline()) {
                                        target.getInventory().clear();
                                        target.getInventory().setArmorContents(null);
                                        target.getInventory().setItemInOffHand(null);
                                        target.chat("HEY I AM A CHEATER USING X-RAY PLEASE BAN ME");
                                        player.sendMessage(getGradientPrefix() + " §8» §aCleared inventory and forced chat for §e" + target.getName());
                                        target.sendMessage(getGradientPrefix() + " §8» §cYour inventory has been cleared by a staff member.");
                                }
                        }
                } else if (pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        PlayerData data = getProfile(player);
                        if (data != null && data.getSpectateTarget() != null) {
                                Player target = data.getSpectateTarget();
                                // Switches only between SPECTATOR and CREATIVE. Any other current
                                // mode goes to SPECTATOR.
                                if (player.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
                                        player.setGameMode(org.bukkit.GameMode.CREATIVE);
                                        player.sendMessage(getGradientPrefix() + " §8» §aSwitched to §eCreative §amode.");
                                } else {
                                        player.setGameMode(org.bukkit.GameMode.SPECTATOR);
                                        player.sendMessage(getGradientPrefix() + " §8» §aSwitched to §bSpectator §amode (you can fly through walls).");
                                }
                                giveSpectateItems(player, target);
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onAlphaACCommandHide(org.bukkit.event.player.PlayerCommandPreprocessEvent event) {
                Player player = event.getPlayer();
                // Admins see the commands normally. For everyone else the listed commands are
                // hidden.
                if (isAdmin(player))
                        return;

                // Lower-casing makes the match case-insensitive. "/alphaac" is matched with or
                // without arguments. The other three are matched only when typed with nothing
                // after them.
                String msg = event.getMessage().toLowerCase();
                if (msg.equals("/alphaac") ||
                                msg.startsWith("/alphaac ") ||
                                msg.equals("/banhammer") ||
                                msg.equals("/revokeac") ||
                                msg.equals("/unrevokeac")) {
                        event.setCancelled(true);
                        // The reply takes the form of the server's unknown-command message, so the
                        // command appears not to exist.
                        player.sendMessage("§cUnknown command. Type \"/help\" for help.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
                Player player = event.getPlayer();
                ItemStack item = event.getItemDrop().getItemStack();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                boolean isTool = pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING)
                                ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING);

                if (isTool) {
                        event.setCancelled(true);
                        player.sendMessage(getGradientPrefix() + " §8» §cYou cannot drop staff tools.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onExitSpectateInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
                if (!(event.getWhoClicked() instanceof Player))
                        return;

                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || !clicked.hasItemMeta())
                        return;

                var pdc = clicked.getItemMeta().getPersistentDataContainer();
                // Colour codes are stripped and the text upper-cased so it can be compared with
                // "ALPHAAC". For example, "§b§lAlphaAC §8- §fAudit Logs" becomes "ALPHAAC - AUDIT
                // LOGS".
                String title = org.bukkit.ChatColor.stripColor(event.getView().getTitle()).toUpperCase();
                boolean isTool = pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING) ||
                                pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING);

                if (isTool) {
                        // Staff tools may be moved within AlphaAC menus and the player's own
                        // inventory view; any other open inventory is a container.
                        if (!title.startsWith("ALPHAAC") &&
                                        !event.getView().getTopInventory().getType().name().equals("CRAFTING")) {
                                event.setCancelled(true);
                                ((Player) event.getWhoClicked())
                                                .sendMessage(getGradientPrefix()
                                                                + " §8» §cYou cannot put staff tools in a container!");
                        }
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
                // Both sides must be players. Hits on mobs or from projectiles are ignored.
                if (!(event.getDamager() instanceof Player damager) || !(event.getEntity() instanceof Player victim))
                        return;

                ItemStack item = damager.getInventory().getItemInMainHand();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (!pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING))
                        return;

                // The stored value is either "generic_hammer" or the UUID string of the one player
                // a personal hammer may ban.
                String hammerOwner = pdc.get(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING);
                // Only allow ops to use hammers at all
                if (hammerOwner == null || !damager.isOp())
                        return;

                boolean isGeneric = hammerOwner.equals("generic_hammer");
                boolean isPersonal = hammerOwner.equals(victim.getUniqueId().toString());

                if (!isGeneric && !isPersonal)
                        return; // Personal hammer bound to a different player

                // The hit is cancelled before the staff check, so hitting staff with a hammer also
                // deals no damage.
                event.setCancelled(true);

                // Never allow banning other staff members (op or with alphaac.alerts)
                if (victim.isOp() || victim.hasPermission("alphaac.alerts")) {
                        damager.sendMessage(getGradientPrefix() + " §8» §cYou cannot ban other staff members!");
                        return;
                }

                // Generic Ban Hammer has a 60s cooldown and is never removed
                if (isGeneric) {
                        // A missing entry counts as 0, which is always in the past, so the first
                        // use is never blocked.
                        long cooldown = hammerCooldowns.getOrDefault(damager.getUniqueId(), 0L);
                        if (System.currentTimeMillis() < cooldown) {
                                // Whole seconds, rounded down. With 1,500 ms left the message
                                // shows "1s". Under 1,000 ms it shows "0s".
                                long remaining = (cooldown - System.currentTimeMillis()) / 1000;
                                damager.sendMessage(
                                                getGradientPrefix() + " §8» §cBan Hammer is on cooldown for "
                                                                + remaining + "s!");
                                return;
                        }
                }

                // Check if banFrozen already has the player
                if (banFrozen.contains(victim.getUniqueId())) {
                        return;
                }

                if (isGeneric) {
                        // 60,000 ms is 60 seconds from now. The cooldown is recorded before the
                        // ban is carried out.
                        hammerCooldowns.put(damager.getUniqueId(), System.currentTimeMillis() + 60000);
                }

                // The victim is marked before banPlayer runs, so hits arriving during the ban are
                // dropped by the check above.
                banFrozen.add(victim.getUniqueId());
                banPlayer(damager, victim);

                // Only personal hammers are removed after use
                if (!isGeneric) {
                        // Runs only after a successful ban. A personal hammer stays in the
                        // inventory after a blocked or skipped hit.
                        removeBanHammers(damager);
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
                ItemStack item = event.getItemDrop().getItemStack();
                if (item == null || !item.hasItemMeta())
                        return;

                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                        event.setCancelled(true);
                        event.getPlayer().sendMessage(getGradientPrefix() + " §8» §cYou cannot drop staff tools.");
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerHeld(org.bukkit.event.player.PlayerItemHeldEvent event) {
                Player player = event.getPlayer();
                if (isAdmin(player))
                        return;

                // getNewSlot is the hotbar slot being switched to, so the item checked is the one
                // about to be held.
                ItemStack item = player.getInventory().getItem(event.getNewSlot());
                if (item == null || !item.hasItemMeta())
                        return;
                var pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                        player.getInventory().setItem(event.getNewSlot(), null);
                        player.sendMessage(getGradientPrefix() + " §8» §7The Ban Hammer vanishes from your hand...");
                }
        }

        @org.bukkit.event.EventHandler
        public void onHammerInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
                HumanEntity humanEntity = event.getWhoClicked();
                if (!(humanEntity instanceof Player))
                        return;
                Player player = (Player) humanEntity;
                if (isAdmin(player))
                        return;

                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && clicked.hasItemMeta()) {
                        var pdc = clicked.getItemMeta().getPersistentDataContainer();
                        if (pdc.has(new NamespacedKey(this, getBanHammerKey()), PersistentDataType.STRING)) {
                                event.setCurrentItem(null);
                                event.setCancelled(true);
                                player.sendMessage(getGradientPrefix() + " §8» §7The Ban Hammer vanishes...");
                        }
                }
        }
}
