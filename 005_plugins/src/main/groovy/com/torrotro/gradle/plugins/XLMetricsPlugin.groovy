/*
 * Applies the nebula.metrics plugin and fills its metrics extension from optional project
 * properties: the index name defaults to the root project's name, and the host, port and
 * credentials keep the plugin's defaults when their property is absent.
 */
package com.torrotro.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project

class XLMetricsPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        // Applied first so the 'metrics' extension looked up next exists.
        project.apply(plugin: 'nebula.metrics')
        project.extensions['metrics'].with {
            if (project.hasProperty('metricsIndexName')) {
                indexName = project.metricsIndexName
            } else {
                indexName = project.rootProject.name
            }
            if (project.hasProperty("elasticHostname")) {
                hostname = project.elasticHostname
            }
            if (project.hasProperty("elasticPort")) {
                // Property values arrive as strings, so "9200" becomes 9200; a non-numeric value
                // fails the build here.
                httpPort = project.elasticPort.toInteger()
            }
            if (project.hasProperty("elasticUsername")) {
                esBasicAuthUsername = project.elasticUsername
            }
            if (project.hasProperty("elasticPassword")) {
                esBasicAuthPassword = project.elasticPassword
            }
        }
    }
}
