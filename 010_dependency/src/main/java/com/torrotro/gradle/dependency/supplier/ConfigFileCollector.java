/*
 * Declares a one-method callback that receives a File through collect.
 */
package com.torrotro.gradle.dependency.supplier;

import java.io.File;

public interface ConfigFileCollector {
    void collect(File conf);
}
