package com.torrotro.deployit.documentation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The generator's properties. Keys are stored as given; the context of a config holds the keys
 * written "config.key", without that prefix.
 */
public class ContextProperties {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void putAll(ContextProperties other) {
        values.putAll(other.values);
    }

    Map<String, String> asMap() {
        return values;
    }

    /** A copy of every property, so callers may add to it. */
    public ContextProperties getRootContext() {
        ContextProperties root = new ContextProperties();
        root.putAll(this);
        return root;
    }

    public ContextProperties getContext(String config) {
        ContextProperties context = new ContextProperties();
        String prefix = config + ".";
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                context.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return context;
    }
}
