/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** The file's contents, or an empty configuration when it does not exist or can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file.exists()) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                return loadConfiguration(reader);
            } catch (IOException | YAMLException e) {
                e.printStackTrace();
            }
        }
        return new YamlConfiguration();
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Object data = new Yaml().load(reader);
        if (data instanceof Map) {
            config.root = (Map<String, Object>) data;
        }
        return config;
    }
}
