// Stand-in for the Bukkit API type org.bukkit.event.server.TabCompleteEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.server;

import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * Nothing is checked for null, while Bukkit rejects a null sender, buffer or list.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        this.completions = completions;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    /**
     * Bukkit rejects null here too.
     */
    public void setCompletions(List<String> completions) {
        this.completions = completions;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
