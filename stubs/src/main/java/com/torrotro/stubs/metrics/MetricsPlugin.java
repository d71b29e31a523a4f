/*
 * Stand-in for the build-metrics plug-in `nebula.metrics` (not served here): it only registers the `metrics`
 * extension with the settings that 005's XLMetricsPlugin fills; it collects and sends nothing.
 */
package com.torrotro.stubs.metrics;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MetricsPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getExtensions().create("metrics", MetricsExtension.class);
    }
}
