/*
 * Groups a Gradle project reference with a dynamically typed extension value.
 */
package com.torrotro.gradle.plugins

import org.gradle.api.Project

class PluginExtension {

    Project project
    /**
     * Untyped, so any value can be assigned here.
     */
    def pluginExtension

}
