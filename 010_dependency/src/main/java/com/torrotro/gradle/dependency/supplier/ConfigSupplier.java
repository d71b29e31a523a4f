/*
 * Declares a source of a Typesafe Config that is handed a ConfigFileCollector.
 */
package com.torrotro.gradle.dependency.supplier;

import com.typesafe.config.Config;

public interface ConfigSupplier {
    Config getConfig(ConfigFileCollector confCollector);
}
