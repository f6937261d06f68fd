// Stand-in for the Bukkit API: an inventory with its title, which also serves as its open view.
package org.bukkit.inventory;

public class Inventory {

    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        items = new ItemStack[size];
        this.title = title;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public String getTitle() {
        return title;
    }

    // The title and each filled slot, one per line
    @Override
    public String toString() {
        StringBuilder view = new StringBuilder(title);
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                view.append("\n  slot ").append(slot).append(": ").append(items[slot]);
            }
        }
        return view.toString();
    }
}
