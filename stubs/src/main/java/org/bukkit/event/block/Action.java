// Stand-in for the Bukkit API type org.bukkit.event.block.Action (stubs/): what a PlayerInteractEvent was.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR
}
