/*
 * Drives the IP whitelist plug-in through the org.bukkit Server: each test gets a new temporary
 * plugins folder, sends commands from proxy senders and fires login events. Calling start again
 * builds a new Server over the same folder, which acts as a restart that must keep the saved
 * files. The update-check tests serve version lists from a local HTTP server named by the
 * modrinth.api property, and stopModrinth resets that property after each test. Log messages and
 * callback results that arrive on other threads are polled from the seen queue with a ten-second
 * limit.
 */
package com.garvinor.ipwhitelist;

import static org.bukkit.event.player.PlayerLoginEvent.Result.ALLOWED;
import static org.bukkit.event.player.PlayerLoginEvent.Result.KICK_WHITELIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The plug-in as the stand-in server loads it from the test class path. */
class IPWhitelistPluginTest {
    /**
     * The property as found when the class loads; stopModrinth restores it so later starts no
     * longer point at a local server that has been stopped.
     */
    static final String CLOSED_PORT = System.getProperty("modrinth.api");
    /**
     * A single 1.2.0 release for game 1.21.4 on paper, which the tests expect to be reported as
     * newer.
     */
    static final String NEWER = "[{version_number: '1.2.0', game_versions: ['1.21.4'], loaders: ['paper']}]";

    /**
     * New for each test and shared by every start within it, so files written before a restart
     * remain.
     */
    @TempDir
    File plugins;
    Server server;
    HttpServer modrinth;
    String versions;
    BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    /**
     * Each call makes a new Server and drops the old one, so a second call acts as a restart;
     * plugin.yml must be on the test class path.
     */
    JavaPlugin start() throws Exception {
        server = new Server();
        return server.load(getClass().getClassLoader(), plugins);
    }

    /** Runs the line as a sender of the given type that records what it is sent. */
    String run(Class<?> type, boolean op, boolean permitted, String line) {
        List<String> said = new ArrayList<>();
        // Only a Player proxy passes a check for players; hasPermission is true only for
        // ipwhitelist.manage when permitted, and every other call, here sendMessage, records its
        // first argument.
        server.dispatchCommand((CommandSender) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("isOp") ? op
                        : method.getName().equals("hasPermission") ? permitted && args[0].equals("ipwhitelist.manage")
                        : said.add((String) args[0])), line);
        return String.join("\n", said);
    }

    /**
     * An operator who lacks the permission, whom the tests expect to be served.
     */
    String op(String line) {
        return run(Player.class, true, false, line);
    }

    PlayerLoginEvent login(String ip) throws Exception {
        return server.login(InetAddress.getByName(ip));
    }

    /**
     * Server.load names the data folder after the name in plugin.yml, which this path assumes is
     * IPWhitelist.
     */
    Path file(String name) {
        return plugins.toPath().resolve("IPWhitelist").resolve(name);
    }

    /** Points the update check at a server on this machine that serves these versions. */
    void serve(String versions) throws Exception {
        this.versions = versions;
        // The handler reads versions on each request, so later calls only swap the body.
        if (modrinth != null) return;
        // Port 0 lets the system choose a free port, which the property then names.
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/v2/project/ipwhitelist/version", exchange -> {
            exchange.sendResponseHeaders(200, this.versions.length());
            exchange.getResponseBody().write(this.versions.getBytes());
            exchange.close();
        });
        modrinth.start();
        System.setProperty("modrinth.api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2/project/");
    }

    @AfterEach
    void stopModrinth() {
        if (modrinth != null) modrinth.stop(0);
        System.setProperty("modrinth.api", CLOSED_PORT);
    }

    @Test
    void firstStartWritesDefaultsAndKeepsHandEdits() throws Exception {
        start();
        assertTrue(Files.readString(file("config.yml")).contains("whitelist-enabled: true"));
        Files.writeString(file("whitelist.yml"), "ips: [10.0.0.5]\n");
        start();
        assertEquals("ips: [10.0.0.5]\n", Files.readString(file("whitelist.yml")));
        assertEquals("§bWhitelisted IPs:\n - 10.0.0.5", op("ipwhitelist list"));
    }

    @Test
    void loginIsRefusedUnlessListed() throws Exception {
        start();
        op("ipwhitelist add 10.0.0.5");
        PlayerLoginEvent refused = login("10.0.0.6");
        assertEquals(KICK_WHITELIST, refused.getResult());
        assertEquals("§cYour IP is not whitelisted.", refused.getKickMessage());
        assertEquals(ALLOWED, login("10.0.0.5").getResult());
    }

    @Test
    void addAndRemoveSaveTheList() throws Exception {
        start();
        // The reply keeps the typed tab, while the saved entry is trimmed.
        assertEquals("§aIP added to whitelist: 10.0.0.7\t", op("ipwhitelist add 10.0.0.7\t"));
        assertEquals("ips:\n- 10.0.0.7\n", Files.readString(file("whitelist.yml")));
        assertEquals("§aIP removed from whitelist: 10.0.0.7", op("ipwhitelist remove 10.0.0.7"));
        // An empty list is dumped in flow form.
        assertEquals("ips: []\n", Files.readString(file("whitelist.yml")));
        assertEquals("§cIP not found in whitelist: 10.0.0.7", op("ipwhitelist remove 10.0.0.7"));
        assertEquals("§cUsage: /ipwhitelist add <IP>", op("ipwhitelist add"));
        assertEquals("§cUsage: /ipwhitelist remove <IP>", op("ipwhitelist remove 1 2"));
        Files.delete(file("whitelist.yml"));
        // A directory in the file's place makes the save fail, which the command reports.
        Files.createDirectory(file("whitelist.yml"));
        assertEquals("§cCould not save whitelist.yml.", op("ipwhitelist add 10.0.0.7"));
    }

    @Test
    void onAndOffAreSavedAndKeptAfterRestart() throws Exception {
        start();
        op("ipwhitelist off");
        start();
        assertEquals(ALLOWED, login("10.0.0.6").getResult());
        op("ipwhitelist ON");
        start();
        assertEquals(KICK_WHITELIST, login("10.0.0.6").getResult());
    }

    @Test
    void reloadPicksUpHandEdits() throws Exception {
        start();
        // With whitelist-enabled gone from config.yml the final login is still refused, and &e
        // becomes a section-sign colour code.
        Files.writeString(file("config.yml"), "kick-message: '&eGo away'\n");
        Files.writeString(file("whitelist.yml"), "ips: [10.0.0.8]\n");
        assertEquals("§aIP Whitelist reloaded.", op("ipwhitelist reload"));
        assertEquals(ALLOWED, login("10.0.0.8").getResult());
        assertEquals("§eGo away", login("10.0.0.9").getKickMessage());
    }

    @Test
    void onlyPlayersWhoMayManageAreServed() throws Exception {
        start();
        assertEquals("This command can only be used by players.",
                run(CommandSender.class, true, true, "ipwhitelist list"));
        assertEquals("§cYou do not have permission to use this command.",
                run(Player.class, false, false, "ipwhitelist list"));
        assertEquals("§bWhitelisted IPs:", run(Player.class, false, true, "ipwhitelist list"));
        assertEquals("§cUsage: /ipwhitelist <add|remove|list|on|off|reload>", op("ipwhitelist"));
        assertEquals("§cUnknown subcommand.", op("ipwhitelist clear"));
    }

    @Test
    void tabCompletionOffersSubcommandsForTheFirstArgumentOnly() throws Exception {
        start();
        // All six names are expected for the partial word r, so completions are not narrowed by
        // prefix.
        assertEquals(List.of("add", "remove", "list", "on", "off", "reload"), server.tabComplete(null, "ipwhitelist r"));
        // The trailing space makes an empty second argument, for which nothing is offered.
        assertEquals(List.of(), server.tabComplete(null, "ipwhitelist add "));
    }

    @Test
    void updateCheckAtEnableLogsWhetherACompatibleReleaseIsNewer() throws Exception {
        // Lets tasks left in the common pool by earlier tests finish before the filter starts
        // recording messages.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        // Kept in a local so that this named logger, which the plug-in fetches by the same name,
        // is not collected along with its filter.
        Logger logger = Logger.getLogger("IPWhitelist");
        logger.setFilter(record -> seen.add(record.getMessage()));
        serve(NEWER);
        start();
        assertEquals("A new update is available: 1.2.0 (you are on 1.0.0)", seen.poll(10, TimeUnit.SECONDS));
        assertEquals("Download it at: https://modrinth.com/plugin/ipwhitelist/version/1.2.0", seen.poll(10, TimeUnit.SECONDS));
        // One entry targets another game version and the other another loader, so no release
        // counts as newer.
        serve("[{version_number: '1.3', game_versions: ['1.20.4'], loaders: ['paper']},"
                + " {version_number: '1.4', game_versions: ['1.21.4'], loaders: ['fabric']}]");
        start();
        assertEquals("Plugin is up to date (1.0.0)", seen.poll(10, TimeUnit.SECONDS));
        logger.setFilter(null);
    }

    @Test
    void checkAsyncHandsOnTheResultOrTheError() throws Exception {
        JavaPlugin plugin = start();
        ModrinthUpdateChecker.UpdateCallback callback = new ModrinthUpdateChecker.UpdateCallback() {
            public void onResult(ModrinthUpdateChecker.UpdateResult result) {
                seen.add(result);
            }

            public void onError(String error) {
                seen.add(error);
            }
        };
        serve(NEWER);
        new ModrinthUpdateChecker(plugin, "ipwhitelist", "bukkit", "paper").checkAsync(callback);
        // Comparing with a new UpdateResult relies on it being equal by value.
        assertEquals(new ModrinthUpdateChecker.UpdateResult(true, "1.0.0", "1.2.0"), seen.poll(10, TimeUnit.SECONDS));
        // The project unknown matches no path served locally, so onError is expected.
        new ModrinthUpdateChecker(plugin, "unknown", "paper").checkAsync(callback);
        assertTrue(seen.poll(10, TimeUnit.SECONDS).toString().startsWith("Could not check for updates: "));
    }

    @Test
    void versionsCompareSegmentBySegmentAsNumbers() {
        // Missing segments count as zero, 10 beats 9 numerically, and a hyphen suffix is ignored.
        assertEquals(0, ModrinthUpdateChecker.compareSemantic("1.2", "1.2.0"));
        assertTrue(ModrinthUpdateChecker.compareSemantic("1.10", "1.9") > 0);
        assertEquals(0, ModrinthUpdateChecker.compareSemantic("3-beta", "3"));
    }
}
