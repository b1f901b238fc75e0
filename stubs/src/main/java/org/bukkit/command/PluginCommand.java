// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand (stubs/): a command declared in plugin.yml; the plug-in sets its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit gives every command its owning plug-in as executor, because there every Plugin is a
 * CommandExecutor; this stub leaves the executor null when the owner is not one.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;
    private final String usageMessage;
    private final String permission;

    public PluginCommand(String name, String usage, List<String> aliases, String permission, Plugin owner) {
        super(name, aliases);
        this.usageMessage = usage;
        this.owningPlugin = owner;
        this.permission = permission;
        this.executor = owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
    }

    // Runs the executor; a false answer sends the usage text, as a server does.
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in; this stub only messages the
        // sender.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        // Checks one permission string; Bukkit accepts any of several separated by semicolons.
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        if (executor == null) return false;
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && usageMessage != null && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        // Bukkit would first ask an executor that is a TabCompleter; this stub skips to player
        // names.
        if (completions == null) {
            completions = new ArrayList<>();
            if (args.length > 0) {
                String last = args[args.length - 1].toLowerCase();
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(last)) completions.add(p.getName());
                }
            }
        }
        return completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public String getPermission() {
        return permission;
    }
}
