/*
 * Enforces an IP allow-list on player logins and lets players with op or the manage permission
 * edit it in game. onEnable loads config.yml values and whitelist.yml into memory, registers this
 * class as the login listener and as executor and tab completer of /ipwhitelist, then starts an
 * update check. The login check reads only the in-memory set and flag. add and remove change the
 * set and then rewrite whitelist.yml, while on and off write config.yml. reload rereads both files
 * and replaces the in-memory state, so hand edits to the files take effect only then or at the
 * next enable.
 */
package com.garvinor.ipwhitelist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class IPWhitelistPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Shared by add and remove when saveWhitelist returns false; the in-memory change has already
     * been made and stays in effect until a reload.
     */
    private static final String SAVE_FAILED = ChatColor.RED + "Could not save whitelist.yml.";

    private File whitelistFile;
    private FileConfiguration whitelistConfig;
    /**
     * Entries are compared by exact string equality with the login's host address text, so an
     * entry must be written the same way to match.
     */
    private Set<String> whitelistedIPs;
    private boolean whitelistEnabled;
    private String kickMessage;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists; keys missing from the file fall
        // back to the defaults given in loadConfigValues.
        saveDefaultConfig();
        loadConfigValues();
        // Both loads run before registerEvents, so onPlayerLogin never sees a null set or message.
        loadWhitelist();

        getServer().getPluginManager().registerEvents(this, this);
        // The command must be declared in plugin.yml, otherwise getCommand returns null and
        // enabling fails here.
        getCommand("ipwhitelist").setExecutor(this);
        getCommand("ipwhitelist").setTabCompleter(this);

        // Check for updates on the Modrinth API
        new ModrinthUpdateChecker(this, "ipwhitelist", "bukkit", "spigot", "paper", "purpur", "folia").check();
    }

    private void loadConfigValues() {
        whitelistEnabled = getConfig().getBoolean("whitelist-enabled", true);
        // Turns '&' codes into colours, e.g. the default "&cYour IP is not whitelisted." becomes
        // red text.
        kickMessage = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("kick-message", "&cYour IP is not whitelisted."));
    }

    private void loadWhitelist() {
        whitelistFile = new File(getDataFolder(), "whitelist.yml");
        if (!whitelistFile.exists()) {
            // Copies the whitelist.yml bundled in the jar; false means an existing file is never
            // overwritten.
            saveResource("whitelist.yml", false);
        }
        whitelistConfig = YamlConfiguration.loadConfiguration(whitelistFile);
        // A missing "ips" key gives an empty set, and with the whitelist enabled every login is
        // then refused.
        whitelistedIPs = new HashSet<>(whitelistConfig.getStringList("ips"));
    }

    private boolean saveWhitelist() {
        // YAML stores a list, so the set is copied into one; the saved order follows HashSet
        // iteration, not insertion.
        whitelistConfig.set("ips", new ArrayList<>(whitelistedIPs));
        try {
            whitelistConfig.save(whitelistFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // When disabled, every login passes without any address check.
        if (!whitelistEnabled) return;

        String ip = event.getAddress().getHostAddress();
        if (!whitelistedIPs.contains(ip)) {
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, kickMessage);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away, so the list can only be managed from in
        // game.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        // Ops pass even without the ipwhitelist.manage node.
        if (!sender.isOp() && !sender.hasPermission("ipwhitelist.manage")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage: /ipwhitelist <add|remove|list|on|off|reload>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "add":
                // Exactly one address is required; extra arguments are rejected rather than
                // ignored.
                if (args.length != 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /ipwhitelist add <IP>");
                    return true;
                }
                // Adding an address that is already present leaves the set unchanged but still
                // saves and reports it as added.
                whitelistedIPs.add(args[1].trim());
                sender.sendMessage(saveWhitelist() ? ChatColor.GREEN + "IP added to whitelist: " + args[1]
                        : SAVE_FAILED);
                break;
            case "remove":
                if (args.length != 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /ipwhitelist remove <IP>");
                    return true;
                }
                // remove returns false when the entry is absent, so the file is only rewritten
                // when something changed.
                if (whitelistedIPs.remove(args[1].trim())) {
                    sender.sendMessage(saveWhitelist() ? ChatColor.GREEN + "IP removed from whitelist: " + args[1]
                            : SAVE_FAILED);
                } else {
                    sender.sendMessage(ChatColor.RED + "IP not found in whitelist: " + args[1]);
                }
                break;
            case "list":
                sender.sendMessage(ChatColor.AQUA + "Whitelisted IPs:");
                // Iterates in HashSet order, unsorted; an empty set prints only the header.
                for (String ip : whitelistedIPs) {
                    sender.sendMessage(" - " + ip);
                }
                break;
            case "on":
                whitelistEnabled = true;
                // Persisting the flag keeps the on/off state across restarts; whitelist.yml is not
                // touched.
                getConfig().set("whitelist-enabled", true);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "IP Whitelist enabled.");
                break;
            case "off":
                whitelistEnabled = false;
                getConfig().set("whitelist-enabled", false);
                saveConfig();
                sender.sendMessage(ChatColor.RED + "IP Whitelist disabled.");
                break;
            case "reload":
                // reloadConfig must come first, otherwise loadConfigValues would read the cached
                // values again.
                reloadConfig();
                loadConfigValues();
                loadWhitelist();
                sender.sendMessage(ChatColor.GREEN + "IP Whitelist reloaded.");
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
                break;
        }

        // Always true, so Bukkit never prints the plugin.yml usage text itself.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Suggestions are given only for the first argument and are not filtered by what has
            // been typed.
            return Arrays.asList("add", "remove", "list", "on", "off", "reload");
        }
        return Collections.emptyList();
    }
}
