/*
 * Closes a player's session on quit. It adds the time since the recorded join to the stored
 * TotalTime, stamps the current time and date under LastPlayed, and saves the data file. Only
 * players that are both in the Players list and in the join-time map are updated, which
 * isPlayerInHashMap checks first.
 */
package de.calnotix.onlinetime.listener;

import de.calnotix.onlinetime.main.OnlineTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

public class QuitListener implements Listener
{
    private final OnlineTime plugin;

    public QuitListener(@NotNull OnlineTime plugin)
    {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent event)
    {
        Player player = event.getPlayer();
        if (!isPlayerInHashMap(player))
        {
            return;
        }
        // For example, a player who joined at 1,000,000 ms and quits at 4,600,000 ms adds
        // 3,600,000 ms (one hour) to the previous total. getLong yields 0 when no total is stored.
        long time = System.currentTimeMillis() - plugin.getPlayerTime().get(player);
        long playedTime = plugin.getYOnlineTime().getLong(player.getUniqueId() + ".TotalTime");
        plugin.getYOnlineTime().set(player.getUniqueId() + ".TotalTime", time + playedTime);
        // The time and date are stored as separate formatted strings, using the server's default
        // time zone.
        plugin.getYOnlineTime().set(player.getUniqueId() + ".LastPlayed.Time", new SimpleDateFormat("HH:mm").format(new Date()));
        plugin.getYOnlineTime().set(player.getUniqueId() + ".LastPlayed.Date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        try
        {
            plugin.getYOnlineTime().save(plugin.getOnlineTime());
        } catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * This guards the subtraction in onQuit, since without a stored join time the map lookup gives
     * null and unboxing it would throw. Any exception while reading the list is printed and
     * treated as not tracked.
     */
    private boolean isPlayerInHashMap(Player player)
    {
        try
        {
            List<String> players = plugin.getYOnlineTime().getStringList("Players");
            if (player != null && players.contains(player.getUniqueId().toString()))
            {
                return plugin.getPlayerTime().containsKey(player);
            } else
            {
                return false;
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
    }
}
