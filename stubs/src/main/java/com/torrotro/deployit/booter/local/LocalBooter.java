/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

public class LocalBooter {
    public static final String TYPE_DEFINITIONS = "type-definitions.txt";

    /** Fills the DescriptorRegistry from every type-definitions.txt on the classpath. */
    public static void bootWithoutGlobalContext() {
        try {
            Enumeration<URL> files = LocalBooter.class.getClassLoader().getResources(TYPE_DEFINITIONS);
            while (files.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    List<String> lines = reader.lines().collect(Collectors.toList());
                    DescriptorRegistry.register(lines);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
