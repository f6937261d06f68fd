// Stand-in for the Bukkit API: an item with its meta; a player head's meta is a SkullMeta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta itemMeta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        itemMeta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
    }

    public ItemMeta getItemMeta() {
        return itemMeta;
    }

    public void setItemMeta(ItemMeta itemMeta) {
        this.itemMeta = itemMeta;
    }

    @Override
    public String toString() {
        return type + " " + itemMeta;
    }
}
