// Stand-in for the Bukkit API: the item types the plug-in uses.
package org.bukkit;

public enum Material {
    PLAYER_HEAD, CREEPER_HEAD, PAPER, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE
}
