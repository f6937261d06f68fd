/*
 * Hands out chat and log texts by key from the active message file, turning every & into the §
 * colour sign. generateMessages rewrites the German and English files, fills missing keys into
 * OnlineTime_Use_This.yml and then switches yMessage to that configuration. The plugin calls it
 * first in onEnable, before any getMessage. A prefixed lookup also reads Prefix from the plugin
 * config.
 */
package de.calnotix.onlinetime.utils;

import de.calnotix.onlinetime.main.OnlineTime;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages are read from OnlineTime_Use_This.yml when this object is built; generateMessages then
 * uses the contents it has just written.
 */
public class Message {

    // Configuration
    private final File messageFile = new File("plugins/OnlineTime/Messages/OnlineTime_Use_This.yml");
    /**
     * Not final because generateMessages replaces it.
     */
    private YamlConfiguration yMessage = YamlConfiguration.loadConfiguration(messageFile);

    /**
     * Throws NullPointerException when the key, or Prefix when a prefix is asked for, is missing.
     * Example: prefix "&7[OT] " and text "&cOnly one player..." gives "§7[OT] §cOnly one
     * player...".
     */
    public String getMessage(boolean prefix, String path) {
        if (prefix) {
            // use prefix
            String prefixMessage = Objects.requireNonNull(OnlineTime.getPlugin(OnlineTime.class).getConfig().getString("Prefix")).replace("&", "§");
            return prefixMessage + Objects.requireNonNull(yMessage.getString(path)).replace("&", "§");
        } else {
            // no prefix
            return Objects.requireNonNull(yMessage.getString(path)).replace("&", "§");
        }
    }

    /**
     * Writes the German, English and active message files. In the German and English files each
     * call overwrites the value at every key set here; keys not listed are kept. The active file
     * only gets the keys it lacks, in English.
     */
    public void generateMessages() {

        // Configuration for German
        File deutsch = new File("plugins/OnlineTime/Messages/Deutsch.yml");
        // Loading the existing file first keeps any keys that are not set below.
        YamlConfiguration yDeutsch = YamlConfiguration.loadConfiguration(deutsch);
        yDeutsch.set("Plugin.Start.Starting", "Das Plugin wird gestartet...");
        yDeutsch.set("Plugin.Start.Success", "Das Plugin wurde gestartet!");
        yDeutsch.set("Plugin.Start.Error", "Es gab einen Fehler beim Starten des Plugins! Das Plugin ist noch online, wenn ein Neustart nicht hilft, kontaktieren Sie den Support!");
        yDeutsch.set("Plugin.Stop", "Das Plugin wurde gestoppt!");
        yDeutsch.set("Command.PlayerNotFound", "&cDieser Spieler war nie auf diesem Server");
        yDeutsch.set("Command.Usage", "&6Nutze &c/onlinetime <spieler>");
        yDeutsch.set("Command.OnlyPlayers", "&cNur ein Spieler kann diesen Befehl nutzen");
        yDeutsch.set("Command.OnlineTime", "&6Du bist online seit $$onlineTime Stunden &7(Insgesammt $$finalOnlineTime Stunden)");

        // Configuration for English
        File english = new File("plugins/OnlineTime/Messages/English.yml");
        YamlConfiguration yEnglish = YamlConfiguration.loadConfiguration(english);
        yEnglish.set("Plugin.Start.Starting", "Plugin is starting...");
        yEnglish.set("Plugin.Start.Success", "The plugin has been started!");
        yEnglish.set("Plugin.Start.Error", "There was an error while starting the plugin! The plugin is still online, if a restart does not help, contact the support!");
        yEnglish.set("Plugin.Stop", "The Plugin has been stopped!");
        yEnglish.set("Command.PlayerNotFound", "&cThis player was never on this server");
        yEnglish.set("Command.Usage", "&6Use &c/onlinetime <player>");
        yEnglish.set("Command.OnlyPlayers", "&cOnly one player can use this command");
        yEnglish.set("Command.OnlineTime", "&6You have been online for $$onlineTime hours &7(Total $$finalOnlineTime hours)");

        // Configuration for OnlineTime (use this) → can be different language
        File defaultMessages = new File("plugins/OnlineTime/Messages/OnlineTime_Use_This.yml");
        YamlConfiguration yDefaultMessages = YamlConfiguration.loadConfiguration(defaultMessages);
        // addDefault only supplies values; with copyDefaults on, save writes them just for absent
        // keys, so edited texts in the active file survive.
        yDefaultMessages.addDefault("Plugin.Start.Starting", "Plugin is starting...");
        yDefaultMessages.addDefault("Plugin.Start.Success", "The plugin has been started!");
        yDefaultMessages.addDefault("Plugin.Start.Error", "There was an error while starting the plugin! The plugin is still online, if a restart does not help, contact the support!");
        yDefaultMessages.addDefault("Plugin.Stop", "The Plugin has been stopped!");
        yDefaultMessages.addDefault("Command.PlayerNotFound", "&cThis player was never on this server");
        yDefaultMessages.addDefault("Command.Usage", "&6Use &c/onlinetime <player>");
        yDefaultMessages.addDefault("Command.OnlyPlayers", "&cOnly one player can use this command");
        yDefaultMessages.addDefault("Command.OnlineTime", "&6You have been online for $$onlineTime hours &7(Total $$finalOnlineTime hours)");

        // One try covers all three saves, so if the German save fails, the English and active
        // files are not written.
        try {
            yDeutsch.options().copyDefaults(true);
            yDeutsch.save(deutsch);

            yEnglish.options().copyDefaults(true);
            yEnglish.save(english);

            yDefaultMessages.options().copyDefaults(true);
            yDefaultMessages.save(defaultMessages);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        // Runs even after a failed save, so lookups then use the in-memory values and defaults.
        yMessage = yDefaultMessages;
    }
}
