// Stand-in for a Minecraft server and the Bukkit API, not the real thing. It loads each plug-in
// whose plugin.yml lies in plugins/*.jar or on its own class path, keeps players online, fires
// their events, dispatches commands and clicks, and prints what players see. It is also the
// plugin manager, the scheduler and spigot(). Console: join <name>, quit <name>, op <name>,
// as <name> <command> [args...], click <name> <slot>, reload, stop; any other line is a command
// sent by the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Thread> tasks = new ArrayList<>();
    private ClassLoader loader;
    private boolean running;

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = console.readLine()) != null) {
            try {
                server.console(line);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        server.stop();
    }

    public void start() throws Exception {
        Bukkit.server = this;
        List<URL> jars = new ArrayList<>();
        File[] files = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) {
            jars.add(jar.toURI().toURL());
        }
        loader = new URLClassLoader(jars.toArray(URL[]::new), Server.class.getClassLoader());
        running = true;
        enable();
    }

    private void enable() throws Exception {
        for (URL description : Collections.list(loader.getResources("plugin.yml"))) {
            try (InputStream in = description.openStream()) {
                JavaPlugin plugin = JavaPlugin.load(new Yaml().load(in), loader);
                plugins.add(plugin);
                plugin.onEnable();
            }
            // A plug-in may have stopped the server while it was enabled
            if (!running) {
                return;
            }
        }
    }

    private void disable() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        listeners.clear();
    }

    public void console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "op" -> ops.add(words[1]);
            case "as" -> dispatch(online(words[1]), line.trim().split(" +", 3)[2]);
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
            case "reload" -> reload();
            case "stop" -> stop();
            default -> dispatch(System.out::println, line);
        }
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name) throws Exception {
        Player player = new Player(name);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) throws Exception {
        callEvent(new PlayerQuitEvent(online(name)));
        players.remove(name);
    }

    private void click(Player player, int slot) throws Exception {
        InventoryClickEvent event = new InventoryClickEvent(player);
        callEvent(event);
        System.out.println(player.getName() + " clicks slot " + slot + " of " + event.getView().getTitle() + (event.isCancelled() ? ": cancelled" : ": not cancelled"));
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null) {
                // The executor's boolean result is dropped here, whereas Bukkit sends the
                // command's usage message when it returns false.
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    // Each @EventHandler method that takes the event's type, in priority order
    private void callEvent(Object event) throws Exception {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    EventHandler handler = method.getAnnotation(EventHandler.class);
                    if (handler != null && handler.priority() == priority && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
        }
    }

    // Players stay online while every plug-in is created anew
    public void reload() throws Exception {
        disable();
        enable();
    }

    // Waits for the asynchronous tasks, then disables every plug-in
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (Thread task : tasks) {
            try {
                task.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        disable();
        System.out.println("Server stopped");
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plug-in argument is ignored, unlike Bukkit, which ties the listener to that plug-in;
        // here disable clears every listener at once.
        listeners.add(listener);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // The plug-in argument is ignored; each task runs on its own new thread, which stop waits
        // for before disabling the plug-ins.
        Thread thread = new Thread(task);
        tasks.add(thread);
        thread.start();
    }

    public Server spigot() {
        return this;
    }

    // There is no restart script here, so the server stops
    public void restart() {
        System.out.println("No restart script found, stopping the server");
        stop();
    }
}
