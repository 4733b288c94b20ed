// Stand-in for the Bukkit server API (not the real server): settings loaded from and saved to a
// YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's FileConfiguration is abstract and leaves the YAML work to YamlConfiguration; this stub
 * is one concrete class that loads and saves a plain map.
 */
public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** Reads the file into a new configuration; a missing or empty file gives an empty one. */
    public static FileConfiguration load(File file) throws IOException {
        Map<String, Object> values = null;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                values = new Yaml().load(reader);
            }
        }
        return new FileConfiguration(values != null ? values : new LinkedHashMap<>());
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }
}
