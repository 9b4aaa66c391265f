// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Top-level YAML keys and their values. */
public class FileConfiguration {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Paths match top-level keys only; Bukkit follows dotted paths into sections.
     */
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? (List<String>) list : List.of();
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
