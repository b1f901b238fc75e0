// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerRespawnEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public PlayerRespawnEvent(Player respawnPlayer) {
        super(respawnPlayer);
    }
}
