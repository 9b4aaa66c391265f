// Stand-in for a Bukkit server: the API the plug-in calls, and a console that loads plug-ins,
// runs typed commands and lets players log in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Fixed in this stub; a real Bukkit server reports the version it is running.
     */
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Enables the plug-in whose plugin.yml the loader holds, with its data folder in pluginsFolder. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(pluginsFolder, name));
        for (Object command : ((Map<?, ?>) yml.get("commands")).keySet()) {
            commands.put((String) command, new Command());
        }
        plugin.onEnable();
        return plugin;
    }

    /** Runs a typed command line, without its slash; false when no plug-in declared the command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // No permission test runs first, unlike Bukkit's PluginCommand, which checks the
        // permission declared in plugin.yml.
        String[] args = commandLine.split(" ");
        Command command = commands.get(args[0]);
        return command != null && command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        // Limit -1 keeps a trailing empty argument, as Bukkit passes one when the player has
        // started a new word.
        String[] args = commandLine.split(" ", -1);
        return commands.get(args[0]).tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public PlayerLoginEvent login(InetAddress address) throws ReflectiveOperationException {
        PlayerLoginEvent event = new PlayerLoginEvent(address);
        pluginManager.callEvent(event);
        return event;
    }

    /** Loads plugins/*.jar, then reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), pluginsFolder);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.equals("stop");) {
            try {
                String[] words = line.split(" ", 2);
                String rest = words.length > 1 ? words[1] : "";
                if (words[0].equals("login")) {
                    PlayerLoginEvent event = server.login(InetAddress.getByName(rest));
                    System.out.println(event.getResult() + " " + event.getKickMessage());
                } else if (words[0].equals("tab")) {
                    System.out.println(server.tabComplete(new ConsolePlayer(true), rest));
                } else if (!(words[0].matches("op|player") ? server.dispatchCommand(new ConsolePlayer(words[0].equals("op")), rest)
                        : server.dispatchCommand(new ConsoleSender(true), line))) {
                    System.out.println("Unknown command.");
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /** Someone typing at this console: an operator has every permission, anyone else none. */
    private static class ConsoleSender implements CommandSender {
        private final boolean op;

        ConsoleSender(boolean op) {
            this.op = op;
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean isOp() {
            return op;
        }

        public boolean hasPermission(String permission) {
            return op;
        }
    }

    private static class ConsolePlayer extends ConsoleSender implements Player {
        ConsolePlayer(boolean op) {
            super(op);
        }
    }
}
