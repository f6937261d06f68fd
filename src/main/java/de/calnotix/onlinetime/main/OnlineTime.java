/*
 * Runs a plugin that tracks how long each player stays online. On enable it writes the message
 * files, creates the command and listeners, saves the default config, starts a session clock for
 * players already online and may check for an update. On disable it writes open sessions to disk.
 * Session starts live in playerTime, while totals and last-played stamps live in yOnlineTime. The
 * getters hand out these same objects, so OnlineTimeAPI reads and changes the state kept here. Any
 * exception thrown in onEnable's try block restarts the whole server.
 */
package de.calnotix.onlinetime.main;

import de.calnotix.onlinetime.command.OnlineTimeCommand;
import de.calnotix.onlinetime.listener.InventoryClickListener;
import de.calnotix.onlinetime.listener.JoinListener;
import de.calnotix.onlinetime.listener.QuitListener;
import de.calnotix.onlinetime.utils.Message;
import de.calnotix.onlinetime.utils.UpdateChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class OnlineTime extends JavaPlugin {

    private final Logger logger = this.getLogger();
    /**
     * Keyed by the Player object rather than its UUID; each value is the epoch-millisecond time at
     * which the counted session began.
     */
    private final HashMap<Player, Long> playerTime = new HashMap<>();
    private final File onlineTime = new File("plugins/OnlineTime/OnlineTime.yml");
    /**
     * Loaded once, when the plugin object is constructed; every save writes this in-memory copy
     * back over the file, so hand edits made to the file while the server runs are overwritten.
     */
    private final YamlConfiguration yOnlineTime = YamlConfiguration.loadConfiguration(onlineTime);
    /**
     * Built before onEnable, so it first holds whatever OnlineTime_Use_This.yml contained then;
     * generateMessages later replaces that configuration.
     */
    private final Message message = new Message();

    @Override
    public void onEnable() {
        try {
            // When the plugin is activated
            message.generateMessages();
            // Must come after generateMessages, which fills in the missing keys; on a first start
            // the file is empty, getString would return null and requireNonNull would throw into
            // the restart branch.
            logger.log(Level.INFO, message.getMessage(false, "Plugin.Start.Starting"));
            // The command and listeners are created before the default config is saved, so they
            // must not need config values while being built.
            init();
            saveDefaultConfig();

            // Check
            if (start()) {

                // Update Checker
                if (getConfig().getBoolean("UpdateChecker")) {
                    // check runs on an async task, so this callback and its warning may arrive
                    // later than the success message logged below.
                    new UpdateChecker(this, 96289).check(version -> {
                        // Any difference counts as an update, not only a newer version; case is
                        // ignored.
                        if (!this.getDescription().getVersion().equalsIgnoreCase(version)) {
                            logger.log(Level.WARNING, "There is an update for the plugin, download it here → \nhttps://www.spigotmc.org/resources/onlinetime.96289/history");
                        }
                    });
                }
                logger.log(Level.INFO, message.getMessage(false, "Plugin.Start.Success"));
            } else {
                // start only returns false if walking the online players throws.
                logger.log(Level.SEVERE, message.getMessage(false, "Plugin.Start.Error"));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // Restart the server
            logger.log(Level.WARNING, "The plugin must be restarted");
            logger.log(Level.WARNING, "Restart is being executed...");
            // Asks Spigot to restart the whole server, not only this plugin.
            Bukkit.getServer().spigot().restart();
        }
    }

    @Override
    public void onDisable() {
        // When the plugin is deactivated
        try {
            // The stop message is logged only on success; a failed saveAll has already printed its
            // stack trace and returns false.
            if (saveAll()) {
                logger.log(Level.INFO, message.getMessage(false, "Plugin.Stop"));
            }
        } catch (Exception ignored) {
            // saveAll catches its own errors, so exceptions reaching here come from getMessage,
            // for example a missing key.
            logger.log(Level.WARNING, "Please start the server...");
        }
    }

    /**
     * The created objects are neither kept nor registered here; each constructor only receives the
     * plugin.
     */
    public void init() {
        // Command
        new OnlineTimeCommand(this);
        // Listener
        new InventoryClickListener(this);
        new JoinListener(this);
        new QuitListener(this);
    }

    /**
     * Adds each online player's session to their stored TotalTime and stamps the last-played time
     * and date. For example, a start of 1,000,000 with now at 4,600,000 adds 3,600,000 ms, one
     * hour. Online players without a playerTime entry are skipped, as on quit.
     */
    public boolean saveAll() {
        try {
            for (Player all : Bukkit.getOnlinePlayers()) {
                if (!playerTime.containsKey(all)) {
                    continue;
                }

                // Get the player time
                long time = System.currentTimeMillis() - playerTime.get(all);
                // Read out the old playing time
                long playedTime = yOnlineTime.getLong(all.getUniqueId() + ".TotalTime");
                // Merge
                yOnlineTime.set(all.getUniqueId() + ".TotalTime", (time + playedTime));
                // Also save the date and time of the last game
                yOnlineTime.set(all.getUniqueId() + ".LastPlayed.Time", new SimpleDateFormat("HH:mm").format(new Date()));
                // Both stamps use the server's default time zone.
                yOnlineTime.set(all.getUniqueId() + ".LastPlayed.Date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

                // The file is saved once per player, so players handled before a failure stay
                // written.
                yOnlineTime.save(onlineTime);
                // Removing the entry keeps a second saveAll from adding the same session again.
                playerTime.remove(all);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // The loop stops at the first failure; players after it keep their playerTime entries
            // and get nothing written.
            return false; // Something went wrong
        }
        return true; // or Success :)
    }

    /**
     * Overwrites any existing entry with now, so time counted before that call is dropped unless
     * it was saved first.
     */
    public boolean start() {
        try {
            for (Player all : Bukkit.getOnlinePlayers()) {
                // Players already online start counting from now
                playerTime.put(all, System.currentTimeMillis());
            }
        } catch (Exception ignored) {
            return false; // Something went wrong
        }
        return true; // or Success :)
    }

    @Contract(value = " -> new", pure = true)
    public @NotNull OnlineTimeAPI getApi() {
        // A fresh wrapper on each call; it holds only the plugin reference.
        return new OnlineTimeAPI(this);
    }

    public HashMap<Player, Long> getPlayerTime() {
        // Returns the live map, not a copy; callers' puts and removes change what saveAll writes.
        return playerTime;
    }

    public File getOnlineTime() {
        return onlineTime;
    }

    public YamlConfiguration getYOnlineTime() {
        return yOnlineTime;
    }
}
