/*
 * Fetches the published version string for a resource id on a Bukkit async task and passes the
 * first whitespace-separated token to the caller. The onlinetime.updateUrl system property can
 * replace the base URL, and the id is appended to it. An empty reply or an I/O error skips the
 * consumer; the error only logs an info line.
 */
package de.calnotix.onlinetime.utils;

import de.calnotix.onlinetime.main.OnlineTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class UpdateChecker {

    private final OnlineTime plugin;

    private final int pluginId;

    public UpdateChecker(OnlineTime plugin, int pluginId) {
        this.plugin = plugin;
        this.pluginId = pluginId;
    }

    public void check(Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            try (InputStream inputStream = new URL(System.getProperty("onlinetime.updateUrl", "https://api.spigotmc.org/legacy/update.php?resource=") + this.pluginId).openStream(); Scanner scanner = new Scanner(inputStream)) {
                if (scanner.hasNext()) {
                    // The consumer runs on the async worker thread, not the main server thread.
                    consumer.accept(scanner.next());
                }
            } catch (IOException exception) {
                this.plugin.getLogger().info("Update checker is broken, can't find an update!" + exception.getMessage());
            }
        });
    }
}
