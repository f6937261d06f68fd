/*
 * Makes the OnlineTime info panel read-only. It registers itself on construction and cancels any
 * click by a player in a view whose title begins with the panel's prefix.
 */
package de.calnotix.onlinetime.listener;

import de.calnotix.onlinetime.main.OnlineTime;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class InventoryClickListener implements Listener
{
    public InventoryClickListener(@NotNull OnlineTime plugin)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(@NotNull InventoryClickEvent event)
    {
        if (!(event.getWhoClicked() instanceof Player))
        {
            return;
        }
        // Matching is by title prefix only, so any inventory titled the same way is locked too.
        if (event.getView().getTitle().startsWith("§7[§bOnlineTime§7]"))
        {
            event.setCancelled(true);
        }
    }
}
