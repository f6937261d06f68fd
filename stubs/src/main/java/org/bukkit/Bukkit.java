// Stand-in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    // The online player of that name, else an offline one
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new OfflinePlayer(name);
    }

    // The online player of that name, or null
    public static Player getPlayer(String name) {
        return server.players.get(name);
    }

    public static Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }

    public static Server getScheduler() {
        return server;
    }
}
