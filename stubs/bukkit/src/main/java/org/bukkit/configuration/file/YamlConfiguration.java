// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                // Malformed YAML throws here, while Bukkit's loader logs it and returns an empty
                // configuration.
                Map<String, Object> values = new Yaml().load(reader);
                if (values != null) config.values.putAll(values);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }
}
