// Stand-in for the Bukkit API type org.bukkit.Sound (stubs/): the sounds AlphaAC names (also by their names).
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND,
    BLOCK_BELL_USE,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_LIGHTNING_BOLT_THUNDER,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_WITHER_SPAWN,
    UI_TOAST_CHALLENGE_COMPLETE
}
