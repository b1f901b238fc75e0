// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerBedLeaveEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {
    public PlayerBedLeaveEvent(Player who) {
        super(who);
    }
}
