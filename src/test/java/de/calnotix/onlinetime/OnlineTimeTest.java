/*
 * Drives the OnlineTime plug-in end to end by sending console lines to a Server and checking both
 * the text printed to System.out and the YAML files written under plugins/OnlineTime. Before each
 * test the data folder is deleted, a config.yml with the update check off is written, and only
 * then is a fresh server started, so every plug-in start reads that config. Sessions are faked by
 * putting a past start time into the plug-in's player-time map, and saved totals are read back
 * from OnlineTime.yml on disk. Helpers that restart the server replace the server field, so the
 * after-each stop hits the newest one; calling stop on an already stopped Server returns at once.
 */
package de.calnotix.onlinetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.calnotix.onlinetime.main.OnlineTime;
import de.calnotix.onlinetime.main.OnlineTimeAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in in the stand-in server, as it loads it from plugin.yml, and types the console
 * commands a user would; the working directory lies under target/.
 */
class OnlineTimeTest {

    /**
     * One hour in milliseconds, 3 600 000; the tests compare stored totals against multiples of
     * it, with a tolerance of 60 000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * A relative path, so it resolves against the working directory; it is the same folder the
     * plug-in uses as its data folder.
     */
    private static final File DATA = new File("plugins/OnlineTime");
    /**
     * The real standard output, kept so the after-each step can restore it.
     */
    private final PrintStream console = System.out;
    /**
     * Collects everything the server, the plug-in and the players print; run and restartAndStop
     * reset it so that each read holds only one step's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush makes each println reach the buffer at once, so the text is there as soon as a
        // console line returns.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Deleting first, then writing the config, must happen before start, because the plug-in
        // reads config.yml while it is enabled.
        deleteData();
        writeConfig(false);
        server = new Server();
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
        System.setOut(console);
    }

    private void deleteData() throws Exception {
        if (DATA.exists()) {
            try (Stream<Path> files = Files.walk(DATA.toPath())) {
                // Reverse order visits the deepest paths first, so files are removed before their
                // folders; File.delete fails on a folder that is not empty.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    private void writeConfig(boolean updateChecker) throws Exception {
        DATA.mkdirs();
        // The & colour codes here reach players as § codes, as the expected outputs like
        // §7[§bOnlineTime§7] show.
        Files.writeString(new File(DATA, "config.yml").toPath(), "Prefix: '&7[&bOnlineTime&7] '\nNoPerms: '&cNo permission'\nUpdateChecker: " + updateChecker + "\n");
    }

    private String run(String line) throws Exception {
        out.reset();
        server.console(line);
        // strip drops the trailing newline of println, so single-line replies can be compared with
        // assertEquals.
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    /**
     * Returns the whole log of a second start with the same files. Server.stop joins the
     * asynchronous tasks before disabling, so output from a check run off the main thread is
     * already in the log when this returns.
     */
    private String restartAndStop() throws Exception {
        server.stop();
        out.reset();
        server = new Server();
        server.start();
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    private void sessionStarted(String name, long millisAgo) {
        // Works only for a player who is online, since Bukkit.getPlayer gives null otherwise; a
        // start time of now minus 2 * HOUR makes the current session count as two hours.
        OnlineTime.getPlugin(OnlineTime.class).getPlayerTime().put(Bukkit.getPlayer(name), System.currentTimeMillis() - millisAgo);
    }

    private static String id(String name) {
        // The UUID comes from the name alone, so it is the same whether the player is online or
        // not and matches the keys the plug-in writes.
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString();
    }

    private static YamlConfiguration stored() {
        // Reads the file fresh on every call, so it shows only what the plug-in has saved, not
        // values still held in memory.
        return YamlConfiguration.loadConfiguration(new File(DATA, "OnlineTime.yml"));
    }

    @Test
    void firstStartWritesTheMessageFilesAndConfigAndEnables() throws Exception {
        // Repeats the start without the config.yml written by the before-each step, so the plug-in
        // must create its files itself.
        server.stop();
        deleteData();
        out.reset();
        server = new Server();
        server.start();
        String firstStart = out.toString(StandardCharsets.UTF_8);
        assertTrue(firstStart.contains("The plugin has been started!") && !firstStart.contains("Restart"), firstStart);
        for (String messages : List.of("Deutsch.yml", "English.yml", "OnlineTime_Use_This.yml")) {
            assertTrue(new File(DATA, "Messages/" + messages).exists(), messages);
        }
        assertTrue(new File(DATA, "config.yml").exists());
        // Without a player, the console gets the bare message with no prefix.
        assertTrue(run("onlinetime").contains("§cOnly one player can use this command"));
    }

    @Test
    void updateCheckWarnsOnlyWhenThePublishedVersionDiffers() throws Exception {
        String version = OnlineTime.getPlugin(OnlineTime.class).getDescription().getVersion();
        // A one-element array lets the handler lambda see the later change made to it.
        String[] published = {version + ".1"};
        // Port 0 lets the system pick a free port, which is read back into the URL below.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/legacy/update.php", exchange -> {
            byte[] body = published[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        String updateUrl = System.getProperty("onlinetime.updateUrl");
        // The plug-in takes its update address from this property, so the check reaches the local
        // server instead of the network.
        System.setProperty("onlinetime.updateUrl", "http://127.0.0.1:" + web.getAddress().getPort() + "/legacy/update.php?resource=");
        try {
            writeConfig(true);
            assertTrue(restartAndStop().contains("WARNING [OnlineTime] There is an update for the plugin"));
            published[0] = version;
            String log = restartAndStop();
            assertTrue(log.contains("The plugin has been started!") && !log.contains("There is an update"), log);
        } finally {
            web.stop(0);
            System.setProperty("onlinetime.updateUrl", updateUrl);
        }
    }

    @Test
    void firstJoinListsThePlayerOnceWithNoTime() throws Exception {
        run("join alice");
        assertEquals(List.of(id("alice")), stored().getStringList("Players"));
        // A new player starts with a total of 0; getString turns the stored number into "0".
        assertEquals("0", stored().getString(id("alice") + ".TotalTime"));
        run("quit alice");
        run("join alice");
        // A second join must not add the UUID again.
        assertEquals(List.of(id("alice")), stored().getStringList("Players"));
    }

    @Test
    void quitAddsTheSessionAndStampsTheTimeOnA24HourClock() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // An afternoon hour, where a 12-hour clock would differ
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
        try {
            run("join alice");
            // Puts one stored hour into memory; with the two-hour session, the quit must save 3
            // hours.
            OnlineTime.getPlugin(OnlineTime.class).getYOnlineTime().set(id("alice") + ".TotalTime", HOUR);
            sessionStarted("alice", 2 * HOUR);
            // Timestamps taken just before and just after the quit; the saved stamp must equal one
            // of them, which allows for a minute rollover.
            String before = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
            run("quit alice");
            String after = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
            YamlConfiguration stored = stored();
            assertEquals(3 * HOUR, stored.getLong(id("alice") + ".TotalTime"), 60_000);
            String lastPlayed = stored.getString(id("alice") + ".LastPlayed.Date") + " " + stored.getString(id("alice") + ".LastPlayed.Time");
            assertTrue(lastPlayed.equals(before) || lastPlayed.equals(after), lastPlayed);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void onlineTimeCommandAnswersOperatorsOthersTheConsoleAndWrongUsage() throws Exception {
        run("join alice");
        run("op alice");
        sessionStarted("alice", 2 * HOUR);
        OnlineTime.getPlugin(OnlineTime.class).getYOnlineTime().set(id("alice") + ".TotalTime", 3 * HOUR);
        // Two hours from the session plus three stored hours gives a total of 5, so the total
        // includes the running session.
        assertEquals("[alice] §7[§bOnlineTime§7] §6You have been online for 2 hours §7(Total 5 hours)", run("as alice onlinetime"));
        run("join bob");
        assertEquals("[bob] §7[§bOnlineTime§7] §cNo permission", run("as bob onlinetime"));
        assertEquals("[bob] §7[§bOnlineTime§7] §cNo permission", run("as bob onlinetime alice"));
        assertEquals("§cOnly one player can use this command", run("onlinetime"));
        // Two arguments are wrong usage, even for an operator.
        assertEquals("[alice] §7[§bOnlineTime§7] §6Use §c/onlinetime <player>", run("as alice onlinetime bob alice"));
    }

    @Test
    void onlineTimeOfAnotherPlayerOpensTheViewOnlineOfflineOrNotFound() throws Exception {
        run("join alice");
        run("op alice");
        run("join bob");
        sessionStarted("bob", 2 * HOUR);
        // The expected view of an online player: a green pane with the session length, the
        // player's head and a paper with the total.
        assertEquals("""
                [alice] opens §7[§bOnlineTime§7] §cbob
                  slot 2: GREEN_STAINED_GLASS_PANE §aOnline [§bOnline since 2hours]
                  slot 4: PLAYER_HEAD §cbob []
                  slot 6: PAPER §a2§ahours [§cbob §bhas a total playing time, §bof 2hours]""", run("as alice onlinetime bob"));
        run("join carol");
        sessionStarted("carol", 45 * 60 * 1000);
        // 45 minutes is shown in minutes rather than as 0 hours.
        assertTrue(run("as alice onlinetime carol").contains("slot 6: PAPER §a45§aminutes [§ccarol §bhas a total playing time, §bof 45minutes]"));
        run("quit bob");
        YamlConfiguration stored = stored();
        // After the quit, the view switches to a red pane, a creeper head and the last date and
        // time read from the file.
        assertEquals("[alice] opens §7[§bOnlineTime§7] §cbob\n"
                + "  slot 2: RED_STAINED_GLASS_PANE §cOffline [§bLast seen on §c" + stored.getString(id("bob") + ".LastPlayed.Date") + ", §bat §c" + stored.getString(id("bob") + ".LastPlayed.Time") + "]\n"
                + "  slot 4: CREEPER_HEAD §cbob []\n"
                + "  slot 6: PAPER §a2§ahours [§cbob §bhas a total playing time, §bof 2hours]", run("as alice onlinetime bob"));
        assertEquals("[alice] §7[§bOnlineTime§7] §cThis player was never on this server", run("as alice onlinetime dave"));
    }

    @Test
    void clicksInTheViewAreCancelledAndInTheOwnInventoryNot() throws Exception {
        run("join alice");
        run("op alice");
        // Before any view is opened the player's own inventory is open, and clicks there go
        // through.
        assertEquals("alice clicks slot 4 of Inventory: not cancelled", run("click alice 4"));
        run("as alice onlinetime alice");
        assertEquals("alice clicks slot 4 of §7[§bOnlineTime§7] §calice: cancelled", run("click alice 4"));
    }

    @Test
    void reloadSavesAndCountsOnlinePlayersAgainAndStopSavesThem() throws Exception {
        // Bob joins first, so he comes before Alice in the server's ordered player map, and the
        // save at stop reaches his dropped session before hers.
        run("join bob");
        run("join alice");
        run("op alice");
        sessionStarted("alice", 2 * HOUR);
        run("reload");
        assertEquals(2 * HOUR, stored().getLong(id("alice") + ".TotalTime"), 60_000);
        // The reload saved the two hours and started a new session, so the current time is 0 hours
        // and the total is 2 hours.
        assertEquals("[alice] §7[§bOnlineTime§7] §6You have been online for 0 hours §7(Total 2 hours)", run("as alice onlinetime"));
        sessionStarted("alice", HOUR);
        // A player whose session was dropped is skipped; the players after it are still saved
        OnlineTime.getPlugin(OnlineTime.class).getApi().removePlayer(Bukkit.getPlayer("bob"));
        server.stop();
        // Two hours saved at reload plus one hour of the new session makes 3 hours, even though
        // Bob had no session.
        assertEquals(3 * HOUR, stored().getLong(id("alice") + ".TotalTime"), 60_000);
    }

    @Test
    void activeMessageFileKeepsItsTextsAndGetsMissingKeysInEnglish() throws Exception {
        // Only some keys are given, in German; the command usage must keep this text across a
        // reload.
        Files.writeString(new File(DATA, "Messages/OnlineTime_Use_This.yml").toPath(), "Plugin:\n  Start:\n    Starting: Los\n    Success: Gestartet\n  Stop: Gestoppt\nCommand:\n  Usage: '&aBenutze &e/onlinetime'\n");
        run("join alice");
        assertEquals("[alice] §7[§bOnlineTime§7] §aBenutze §e/onlinetime", run("as alice onlinetime alice bob"));
        assertTrue(run("reload").contains("INFO [OnlineTime] Los"));
        assertEquals("[alice] §7[§bOnlineTime§7] §aBenutze §e/onlinetime", run("as alice onlinetime alice bob"));
        // This console message has no key in the file above, so the English text is used.
        assertEquals("§cOnly one player can use this command", run("onlinetime"));
    }

    @Test
    void apiReadsAndSavesTimesAndRefusesPlayersWhoNeverJoined() throws Exception {
        OnlineTimeAPI api = OnlineTime.getPlugin(OnlineTime.class).getApi();
        run("join bob");
        sessionStarted("bob", HOUR);
        run("quit bob");
        YamlConfiguration stored = stored();
        // The API reads what the quit saved: one hour and the same last date and time.
        assertEquals(HOUR, api.getTotalOnlineTime(Bukkit.getOfflinePlayer("bob")), 60_000);
        assertEquals(stored.getString(id("bob") + ".LastPlayed.Date"), api.getLastOnlineDate(Bukkit.getOfflinePlayer("bob")));
        assertEquals(stored.getString(id("bob") + ".LastPlayed.Time"), api.getLastLogoutTime(Bukkit.getOfflinePlayer("bob")));

        run("join bob");
        Player bob = Bukkit.getPlayer("bob");
        sessionStarted("bob", 2 * HOUR);
        assertTrue(api.savePlayerTime(bob));
        assertEquals(3 * HOUR, stored().getLong(id("bob") + ".TotalTime"), 60_000);
        // A second save right after the first leaves the total at 3 hours, so the same session is
        // not added twice.
        assertTrue(api.savePlayerTime(bob));
        assertEquals(3 * HOUR, stored().getLong(id("bob") + ".TotalTime"), 60_000);

        // Carol never joined, so the API refuses both to add and to remove her.
        Player carol = new Player("carol");
        assertFalse(api.addPlayer(carol));
        assertFalse(api.removePlayer(carol));
        assertTrue(api.removePlayer(bob));
        assertNull(api.getOnlineTime(bob));
        assertTrue(api.addPlayer(bob));
        // Adding a player again starts a new session at about zero.
        assertTrue(api.getOnlineTime(bob) < 60_000);
    }
}
