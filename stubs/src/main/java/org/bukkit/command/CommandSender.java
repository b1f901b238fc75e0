// Stand-in for the Bukkit API type org.bukkit.command.CommandSender (stubs/): implemented by Player and the console sender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
