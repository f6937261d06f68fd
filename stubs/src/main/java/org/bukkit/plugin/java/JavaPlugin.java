// Stand-in for the Bukkit API: the base of a plug-in, created by the stand-in server from its
// plugin.yml; its data folder is plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private static final Map<Class<?>, JavaPlugin> plugins = new HashMap<>();
    private static Map<String, Object> loading;

    // Set before the subclass's field initialisers run
    private final Map<String, Object> description = loading;
    private final String name = (String) description.get("name");
    private final File configFile = new File("plugins/" + name, "config.yml");
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private YamlConfiguration config;

    @SuppressWarnings("unchecked")
    protected JavaPlugin() {
        plugins.put(getClass(), this);
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commands.put(command, new Command()));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + " [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static JavaPlugin load(Map<String, Object> description, ClassLoader loader) throws ReflectiveOperationException {
        loading = description;
        return (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        // Gives null for a class that has no created instance, whereas Bukkit throws for such a
        // class.
        return type.cast(plugins.get(type));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Description getDescription() {
        return new Description();
    }

    // The command that plugin.yml declares under that name, or null
    public Command getCommand(String name) {
        return commands.get(name);
    }

    // Copies the plug-in's config.yml into its data folder unless one is there
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            configFile.getParentFile().mkdirs();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            // Only the file in the data folder is read, whereas Bukkit also sets the jar's
            // config.yml as the defaults.
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        return config;
    }

    public class Description {

        public String getVersion() {
            return String.valueOf(description.get("version"));
        }
    }
}
