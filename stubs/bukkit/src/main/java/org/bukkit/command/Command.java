// Bukkit API stand-in.
package org.bukkit.command;

import java.util.List;

/** A command that a plug-in declares in its plugin.yml. */
public class Command {
    /**
     * No default executor, unlike Bukkit's PluginCommand, which falls back to the plug-in.
     */
    private TabExecutor executor;
    private TabExecutor completer;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
