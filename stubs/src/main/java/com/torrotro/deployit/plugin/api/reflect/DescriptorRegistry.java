/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = new LinkedHashMap<Type, Descriptor>();

    public static Collection<Descriptor> getDescriptors() {
        return descriptors.values();
    }

    /**
     * Reads type definitions: a "[prefix.Name]" line starts a type, then "key=value" lines:
     * description, virtual, superClasses and interfaces (comma separated types),
     * property.NAME=KIND;flag,flag;description[;default[;referencedType]] and control.NAME=description.
     */
    public static void register(List<String> lines) {
        Descriptor current = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                current = new Descriptor(Type.valueOf(line.substring(1, line.length() - 1)));
                descriptors.put(current.getType(), current);
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim();
            if (key.equals("description")) {
                current.description = value;
            } else if (key.equals("virtual")) {
                current.virtual = Boolean.parseBoolean(value);
            } else if (key.equals("superClasses")) {
                current.superClasses.addAll(types(value));
            } else if (key.equals("interfaces")) {
                current.interfaces.addAll(types(value));
            } else if (key.startsWith("property.")) {
                String[] p = value.split(";", -1);
                PropertyKind kind = PropertyKind.valueOf(p[0].trim());
                current.propertyDescriptors.add(new PropertyDescriptor(key.substring(9), kind, p[2],
                        p.length > 3 && !p[3].isEmpty() ? p[3] : null,
                        p.length > 4 ? Type.valueOf(p[4].trim()) : null,
                        kind == PropertyKind.ENUM ? Arrays.asList(p[3].split(",")) : Collections.<String>emptyList(),
                        new HashSet<String>(Arrays.asList(p[1].split(",")))));
            } else if (key.startsWith("control.")) {
                current.controlTasks.add(new MethodDescriptor(key.substring(8), value, null, Collections.<String, String>emptyMap()));
            }
        }
    }

    private static List<Type> types(String value) {
        List<Type> result = new ArrayList<Type>();
        for (String t : value.split(",")) {
            result.add(Type.valueOf(t.trim()));
        }
        return result;
    }
}
