// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerAnimationType (stubs/).
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
