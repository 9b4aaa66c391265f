// Bukkit API stand-in: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion) {
}
