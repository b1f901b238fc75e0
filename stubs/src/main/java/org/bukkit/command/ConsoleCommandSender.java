// Stand-in for the Bukkit API type org.bukkit.command.ConsoleCommandSender (stubs/): the server console; what it is sent is printed as "[console] text".
package org.bukkit.command;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) StandInServer.print("[console] " + line);
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String name) {
        return true;
    }
}
