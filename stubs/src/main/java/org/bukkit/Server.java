// Stand-in for the Bukkit API type org.bukkit.Server (stubs/): the server's state (players, the world, commands,
// plug-ins, scheduler, ban list, channels, console) as the stand-in host keeps it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

/**
 * Keeps the server's players, one world, commands, permission defaults, bans and a queue of
 * server-thread work, as a class where Bukkit's Server is an interface. dispatchCommand tries
 * plug-in commands first, then the plugins and version labels, then kick and tempban.
 * removePlayer, called off the primary thread, only queues itself, and runServerThreadWork later
 * drains that queue in order.
 */
public class Server {
    private static final List<String> PLUGINS_LABELS = Arrays.asList("plugins", "pl", "bukkit:plugins", "bukkit:pl");
    private static final List<String> VERSION_LABELS = Arrays.asList("version", "ver", "bukkit:version", "bukkit:ver");

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BanList nameBans = new BanList();
    private final Queue<Runnable> serverThreadWork = new ConcurrentLinkedQueue<>();
    private volatile Thread primaryThread;

    public Server() {
        worlds.add(new World("world"));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    // Exact name (any case) first, else the online name that starts with it and is closest in length.
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase();
        int delta = Integer.MAX_VALUE;
        for (Player p : players) {
            if (p.getName().toLowerCase().startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        for (Player p : players) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : players) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getKnownPlayer(name);
        return p != null ? p : new UnknownPlayer();
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        return p != null ? p : new UnknownPlayer();
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * Returns the name ban list for any type, whereas Bukkit keeps IP bans apart.
     */
    public BanList getBanList(BanList.Type type) {
        return nameBans;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    /**
     * False on every thread until setPrimaryThread is called, so removePlayer until then only
     * queues its work.
     */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public void setPrimaryThread(Thread thread) {
        this.primaryThread = thread;
    }

    // --- commands ---

    public void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase() + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName().toLowerCase());
        for (String alias : command.getAliases()) labels.add(alias.toLowerCase());
        for (String label : labels) {
            commands.putIfAbsent(label, command);
            commands.put(prefix + label, command);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    // The command labels a client is told about (those the sender may use).
    public List<String> getCommandLabels(CommandSender sender) {
        List<String> labels = new ArrayList<>();
        synchronized (commands) {
            for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                String permission = e.getValue().getPermission();
                if (permission == null || sender.hasPermission(permission)) labels.add(e.getKey());
            }
        }
        labels.addAll(PLUGINS_LABELS);
        labels.addAll(VERSION_LABELS);
        return labels;
    }

    // Runs a command line (without the leading slash) as the sender, as a server does.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getPluginCommand(label);
        if (command != null) {
            // Catches the command's failure and tells the sender, whereas Bukkit's dispatchCommand
            // passes it on wrapped in a CommandException.
            try {
                command.execute(sender, label, args);
            } catch (Throwable ex) {
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
                StandInServer.printException("Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), ex);
            }
            return true;
        }
        if (PLUGINS_LABELS.contains(label)) {
            List<String> names = new ArrayList<>();
            for (Plugin p : pluginManager.getPlugins()) names.add((p.isEnabled() ? "§a" : "§c") + p.getName());
            sender.sendMessage("Plugins (" + names.size() + "): " + String.join("§f, ", names));
            return true;
        }
        if (VERSION_LABELS.contains(label)) {
            sender.sendMessage("This server is running the AlphaAC stand-in server (Implementing API version 1.21-R0.1-SNAPSHOT)");
            return true;
        }
        // The vanilla kick command: kick PLAYER [reason].
        if (label.equals("kick") && args.length > 0 && getPlayerExact(args[0]) != null) {
            getPlayerExact(args[0]).kickPlayer(args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator");
            return true;
        }
        // A ban plug-in's temporary ban: tempban PLAYER DURATION REASON..., DURATION a number of hours (h) or days (d).
        if (label.equals("tempban") && args.length > 2 && args[1].matches("\\d+[hd]")) {
            long hours = Long.parseLong(args[1].substring(0, args[1].length() - 1)) * (args[1].endsWith("d") ? 24 : 1);
            String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            nameBans.addBan(args[0], reason, new Date(System.currentTimeMillis() + hours * 3_600_000L), sender.getName());
            if (getPlayerExact(args[0]) != null) getPlayerExact(args[0]).kickPlayer(reason);
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    // Completions for a typed buffer ("/label args..." from a player), passed through TabCompleteEvent.
    public List<String> tabComplete(CommandSender sender, String buffer) {
        String line = buffer.startsWith("/") ? buffer.substring(1) : buffer;
        List<String> completions = new ArrayList<>();
        int space = line.indexOf(' ');
        if (space < 0) {
            for (String label : getCommandLabels(sender)) {
                if (label.startsWith(line.toLowerCase())) completions.add("/" + label);
            }
        } else {
            String[] parts = line.split(" ", -1);
            PluginCommand command = getPluginCommand(parts[0]);
            if (command != null) {
                try {
                    completions.addAll(command.tabComplete(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length)));
                } catch (Throwable ex) {
                    StandInServer.printException("Exception when " + sender.getName() + " attempted to tab complete " + buffer, ex);
                }
            }
        }
        TabCompleteEvent event = new TabCompleteEvent(sender, buffer, completions);
        pluginManager.callEvent(event);
        return event.isCancelled() ? new ArrayList<>() : event.getCompletions();
    }

    // --- permissions ---

    public void addPermissionDefault(String permission, String def) {
        permissionDefaults.put(permission.toLowerCase(), def.toLowerCase().replaceAll("[ _]", ""));
    }

    // Whether a player has a permission nobody set on them: the default plugin.yml gives it, else operators have it.
    public boolean hasDefaultPermission(String permission, boolean op) {
        String def = permissionDefaults.getOrDefault(permission.toLowerCase(), "op");
        if (def.equals("true")) return true;
        if (def.equals("false")) return false;
        if (def.equals("notop") || def.equals("!op")) return !op;
        return op;
    }

    // --- players ---

    public void addPlayer(Player player) {
        known.put(player.getUniqueId(), player);
        players.add(player);
    }

    public Player getKnownPlayer(String name) {
        for (Player p : known.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public boolean isOnline(Player player) {
        return players.contains(player);
    }

    // The player leaves (quit or kick): PlayerQuitEvent, the quit message to those still online, then gone.
    public void removePlayer(Player player) {
        if (!isPrimaryThread()) {
            runOnServerThread(() -> removePlayer(player));
            return;
        }
        if (!players.contains(player)) return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player);
        player.remove();
        if (event.getQuitMessage() != null) {
            for (Player p : players) p.sendMessage(event.getQuitMessage());
        }
    }

    // Work for the server thread, done at the start of the next tick.
    public void runOnServerThread(Runnable work) {
        serverThreadWork.add(work);
    }

    public void runServerThreadWork() {
        for (Runnable r; (r = serverThreadWork.poll()) != null; ) r.run();
    }

    // A player who never joined this server.
    private static final class UnknownPlayer implements OfflinePlayer {
        public boolean isOp() {
            return false;
        }
    }
}
