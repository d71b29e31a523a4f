/*
 * Adds CLI provisioning to the server boot setup: a CLI archive is unzipped into the server target
 * directory, then a provisioning script runs from its bin directory after startServer, and
 * rebootServer depends on that run.
 */
package com.torrotro.gradle.booter

import com.torrotro.gradle.booter.tasks.RunCliScriptTask

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy

class CliServerProvisionerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.plugins.apply(ServerBootPlugin)

        def distConf = project.configurations.create('xlServerCli')
        def provisionScriptConf = project.configurations.create("xlServerProvisionScript")

        ServerExtension extension = project.extensions.xlServer

        project.tasks.create('extractCli', Copy).configure {
            // Closures defer resolution to execution time; singleFile fails unless xlServerCli
            // resolves to exactly one file.
            from({ project.zipTree(distConf.singleFile) })
            into({ extension.getTargetDir(project) })
        }
        project.tasks.create('runCliProvisionScript', RunCliScriptTask).configure {
            mustRunAfter('startServer')
            dependsOn('extractCli')
            // Gradle 6.9 resolves an exec working directory when it is set, so it is set when the task runs
            doFirst { workingDir "${extension.getCliWorkingDir(project)}/bin" }
            script = { provisionScriptConf.singleFile }
        }

        project.tasks.getByName('rebootServer').configure {
                dependsOn('runCliProvisionScript')
        }
    }
}
