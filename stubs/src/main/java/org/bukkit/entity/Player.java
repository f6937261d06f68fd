// Stand-in for the Bukkit API: an online player; what it is sent is printed as "[<name>] <text>".
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements CommandSender {

    private final String name;
    // A player with no view open has its own inventory open
    private Inventory openInventory = new Inventory(36, "Inventory");

    public Player(String name) {
        super(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Operators have every permission, other players none
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("opens " + inventory);
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }
}
