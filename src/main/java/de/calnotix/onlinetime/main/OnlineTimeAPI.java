package de.calnotix.onlinetime.main;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Read and write access to the plugin's times. Stored values require the player's UUID in the
 * "Players" list of OnlineTime.yml; otherwise most methods return null or false.
 */
public class OnlineTimeAPI {
    private final OnlineTime plugin;

    public OnlineTimeAPI(OnlineTime plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns milliseconds since the current session started, or null for a null or untracked
     * player.
     */
    public Long getOnlineTime(Player player) {
        // Check
        if (player != null && plugin.getPlayerTime().containsKey(player)) {
            // Current live playing time
            return System.currentTimeMillis() - plugin.getPlayerTime().get(player);
        }
        return null;
    }

    /**
     * Returns the stored total plus the current session, for example 7,200,000 stored plus a
     * 600,000 ms session gives 7,800,000. Returns null unless the UUID is listed and the player is
     * tracked.
     */
    public Long getTotalOnlineTime(@NotNull Player player) {
        // Ask if your content exists
        List<String> players = plugin.getYOnlineTime().getStringList("Players");

        // Check
        if (players.contains(player.getUniqueId().toString()) && player != null && plugin.getPlayerTime().containsKey(player)) {
            // Read out the old playing time
            long totalOnlineTime = plugin.getYOnlineTime().getLong(player.getUniqueId() + ".TotalTime");
            // Merge with live playing time
            return totalOnlineTime + getOnlineTime(player);
        }
        return null;
    }

    /**
     * Returns the stored total only, so an online player's unsaved session is not included.
     * Returns 0 if the UUID is listed but TotalTime is absent.
     */
    public Long getTotalOnlineTime(@NotNull OfflinePlayer offlinePlayer) {
        // Ask if your content exists
        List<String> players = plugin.getYOnlineTime().getStringList("Players");
        // Check
        if (players.contains(offlinePlayer.getUniqueId().toString())) {
            // Read out the old playing time
            return plugin.getYOnlineTime().getLong(offlinePlayer.getUniqueId() + ".TotalTime");
        }
        return null;
    }

    /**
     * Returns the dd-MM-yyyy string written at the last save, or null if the UUID is unlisted or
     * no save has happened.
     */
    public String getLastOnlineDate(@NotNull OfflinePlayer offlinePlayer) {
        // Ask if your content exists
        List<String> players = plugin.getYOnlineTime().getStringList("Players");
        // Check
        if (players.contains(offlinePlayer.getUniqueId().toString())) {
            return plugin.getYOnlineTime().getString(offlinePlayer.getUniqueId() + ".LastPlayed.Date");
        }
        return null;
    }

    /**
     * Returns the HH:mm string written at the last save, with the same null rules as the date.
     */
    public String getLastLogoutTime(@NotNull OfflinePlayer offlinePlayer) {
        // Ask if your content exists
        List<String> players = plugin.getYOnlineTime().getStringList("Players");
        // Check
        if (players.contains(offlinePlayer.getUniqueId().toString())) {
            return plugin.getYOnlineTime().getString(offlinePlayer.getUniqueId() + ".LastPlayed.Time");
        }
        return null;
    }

    /**
     * Adds the elapsed session to TotalTime and starts the session again. Returns false if
     * the player is unlisted or untracked, or if writing fails; in that last case the new values
     * stay in memory.
     */
    public boolean savePlayerTime(Player player) {
        // Ask if your content exists
        List<String> players = plugin.getYOnlineTime().getStringList("Players");

        // Check
        if (player != null && players.contains(player.getUniqueId().toString()) && plugin.getPlayerTime().containsKey(player)) {
            // Get the player time
            long time = System.currentTimeMillis() - plugin.getPlayerTime().get(player);
            // Read out the old playing time
            long playedTime = plugin.getYOnlineTime().getLong(player.getUniqueId() + ".TotalTime");
            // Merge
            plugin.getYOnlineTime().set(player.getUniqueId() + ".TotalTime", (time + playedTime));
            // The saved time is not counted again
            plugin.getPlayerTime().put(player, plugin.getPlayerTime().get(player) + time);
            // Also save the date and time of the last game
            plugin.getYOnlineTime().set(player.getUniqueId() + ".LastPlayed.Time", new SimpleDateFormat("HH:mm").format(new Date()));
            plugin.getYOnlineTime().set(player.getUniqueId() + ".LastPlayed.Date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

            try {
                plugin.getYOnlineTime().save(plugin.getOnlineTime());
            } catch (IOException exception) {
                exception.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a session at the current time, overwriting any existing start. Does not add the UUID
     * to "Players", so unlisted players are refused.
     */
    public boolean addPlayer(Player player) {
        try {
            // Ask if your content exists
            List<String> players = plugin.getYOnlineTime().getStringList("Players");

            // Check
            if (player != null && players.contains(player.getUniqueId().toString())) {
                plugin.getPlayerTime().put(player, System.currentTimeMillis());
            } else {
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Drops the session without saving it; call savePlayerTime first to keep the elapsed time.
     */
    public boolean removePlayer(Player player) {
        try {
            // Ask if your content exists
            List<String> players = plugin.getYOnlineTime().getStringList("Players");

            // Check
            if (player != null && players.contains(player.getUniqueId().toString())) {
                plugin.getPlayerTime().remove(player);
            } else {
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }
}
