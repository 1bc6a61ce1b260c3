// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Object root;

    public FileConfiguration(Object root) {
        this.root = root;
    }

    private Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        // A Double for getInt gives def here; Bukkit converts any Number.
        return def.getClass().isInstance(value) ? value : def;
    }

    public int getInt(String path, int def) {
        return (Integer) get(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return (Boolean) get(path, def);
    }

    public String getString(String path, String def) {
        return (String) get(path, def);
    }
}
