// Bukkit API stand-in.
package org.bukkit.command;

import java.util.List;

/**
 * Bukkit's TabExecutor extends CommandExecutor and TabCompleter instead.
 */
public interface TabExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
