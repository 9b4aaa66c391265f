package com.garvinor.ipwhitelist;

import static org.bukkit.event.player.PlayerLoginEvent.Result.ALLOWED;
import static org.bukkit.event.player.PlayerLoginEvent.Result.KICK_WHITELIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the stand-in server loads it from the test class path. */
class IPWhitelistPluginTest {
    @TempDir
    File plugins;
    Server server;

    void start() throws Exception {
        server = new Server();
        server.load(getClass().getClassLoader(), plugins);
    }

    /** Runs the line as a sender of the given type that records what it is sent. */
    String run(Class<?> type, boolean op, boolean permitted, String line) {
        List<String> said = new ArrayList<>();
        server.dispatchCommand((CommandSender) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("isOp") ? op
                        : method.getName().equals("hasPermission") ? permitted && args[0].equals("ipwhitelist.manage")
                        : said.add((String) args[0])), line);
        return String.join("\n", said);
    }

    String op(String line) {
        return run(Player.class, true, false, line);
    }

    PlayerLoginEvent login(String ip) throws Exception {
        return server.login(InetAddress.getByName(ip));
    }

    Path file(String name) {
        return plugins.toPath().resolve("IPWhitelist").resolve(name);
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
        assertEquals("§aIP added to whitelist: 10.0.0.7\t", op("ipwhitelist add 10.0.0.7\t"));
        assertEquals("ips:\n- 10.0.0.7\n", Files.readString(file("whitelist.yml")));
        assertEquals("§aIP removed from whitelist: 10.0.0.7", op("ipwhitelist remove 10.0.0.7"));
        assertEquals("ips: []\n", Files.readString(file("whitelist.yml")));
        assertEquals("§cIP not found in whitelist: 10.0.0.7", op("ipwhitelist remove 10.0.0.7"));
        assertEquals("§cUsage: /ipwhitelist add <IP>", op("ipwhitelist add"));
        assertEquals("§cUsage: /ipwhitelist remove <IP>", op("ipwhitelist remove 1 2"));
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
        assertEquals(List.of("add", "remove", "list", "on", "off", "reload"), server.tabComplete(null, "ipwhitelist r"));
        assertEquals(List.of(), server.tabComplete(null, "ipwhitelist add "));
    }
}
