// Stand-in for the Bukkit server API: the sounds that the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_ATTACK_CRIT,
    ENTITY_PLAYER_ATTACK_KNOCKBACK,
    ENTITY_PLAYER_ATTACK_STRONG,
    ENTITY_PLAYER_HURT
}
