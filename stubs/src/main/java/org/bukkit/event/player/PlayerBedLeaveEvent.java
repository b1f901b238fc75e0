// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerBedLeaveEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerBedLeaveEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public PlayerBedLeaveEvent(Player who) {
        super(who);
    }
}
