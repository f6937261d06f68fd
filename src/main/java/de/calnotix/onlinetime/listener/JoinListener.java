/*
 * Starts session tracking when a player joins and registers first-time players in the data file.
 * The join timestamp put into the plugin's player-time map is what QuitListener later subtracts
 * from to get the session length.
 */
package de.calnotix.onlinetime.listener;

import de.calnotix.onlinetime.main.OnlineTime;

import java.io.IOException;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.NotNull;

public class JoinListener implements Listener
{
    private final OnlineTime plugin;

    public JoinListener(@NotNull OnlineTime plugin)
    {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(@NotNull PlayerJoinEvent event)
    {
        Player player = event.getPlayer();
        // This is recorded before the list check, so returning players get a fresh session start
        // as well.
        plugin.getPlayerTime().put(player, System.currentTimeMillis());
        List<String> players = plugin.getYOnlineTime().getStringList("Players");
        if (!players.contains(player.getUniqueId().toString()))
        {
            // A new UUID starts at TotalTime 0 and the file is saved at once. Known players cause
            // no write here.
            players.add(player.getUniqueId().toString());
            plugin.getYOnlineTime().set(player.getUniqueId() + ".TotalTime", 0L);
            plugin.getYOnlineTime().set("Players", players);
            try
            {
                plugin.getYOnlineTime().save(plugin.getOnlineTime());
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
