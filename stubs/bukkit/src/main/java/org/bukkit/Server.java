// Stand-in for a Bukkit server: the API the plug-in calls, and the host's part that loads a
// plug-in, runs typed commands and lets players log in.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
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
        String[] args = commandLine.split(" ");
        Command command = commands.get(args[0]);
        return command != null && command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        return commands.get(args[0]).tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public PlayerLoginEvent login(InetAddress address) throws ReflectiveOperationException {
        PlayerLoginEvent event = new PlayerLoginEvent(address);
        pluginManager.callEvent(event);
        return event;
    }
}
