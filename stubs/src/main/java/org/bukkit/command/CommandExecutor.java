// Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor (stubs/): runs a command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
