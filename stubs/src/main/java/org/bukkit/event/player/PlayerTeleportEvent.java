// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerTeleportEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /**
     * Only three of Bukkit's teleport causes are defined here.
     */
    public enum TeleportCause {
        ENDER_PEARL,
        COMMAND,
        PLUGIN
    }
}
