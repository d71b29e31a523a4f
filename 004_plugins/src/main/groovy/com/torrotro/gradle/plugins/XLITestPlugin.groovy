/*
 * Once the Java plugin is applied, this Gradle plugin splits tests by class-file name. Classes
 * ending in Itest or ItestSuite are kept out of the standard test task and run by a new itest
 * verification task. That task writes JUnit XML to itest-results and forwards chosen project
 * properties to the tests.
 */
package com.torrotro.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.testing.Test

class XLITestPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        // withType also fires for a Java plugin applied after this one, so the order in which
        // plugins are applied does not matter.
        project.plugins.withType(JavaPlugin) {
            excludeItests(project)
            setupItestTask(project)
        }
    }

    private setupItestTask(Project project) {
        project.tasks.create("itest", Test).configure {
            group = JavaBasePlugin.VERIFICATION_GROUP
            description = 'Run the integration tests.'

            // These patterns must match the excludes on the test task; otherwise some tests would
            // run twice or not at all.
            includes =  [ '**/*Itest.*', '**/*ItestSuite.*']
            reports.junitXml.destination = project.file("${project.buildDir}/itest-results")

            // Pass selected project properties on to the tests as system properties
            doFirst {
                // Properties the project does not define are skipped, so the tests see those
                // system properties as unset rather than empty.
                ["itests", "testconfig", "testimage", "aws.endpoint", "aws.accessKey", "aws.secretKey"].each { p ->
                    if (project.hasProperty(p))
                        systemProperties[p] = project.getProperty(p)
                }
            }
        }
    }

    private Task excludeItests(Project project) {
        // getByName throws if there is no test task; the Java plugin creates one before this
        // callback runs.
        project.tasks.withType(Test).getByName("test").configure {
            excludes = ['**/*Itest.*', '**/*ItestSuite.*']
        }
    }
}
