/*
 * A Gradle plugin that adds an 'xlServer' extension, tasks that unpack a server distribution, add
 * its license, config and plugins, reinitialize its repository and start it, and tasks that shut
 * it down and delete it. Within each group, mustRunAfter sets the order, and the umbrella tasks
 * prepareAndStartServer and destroyServer pull the steps in. rebootServer depends on both
 * umbrellas, and the ordering puts destroy first. Paths come from the extension inside closures,
 * so they are read when a task runs, not when it is created.
 */
package com.torrotro.gradle.booter

import com.torrotro.gradle.booter.tasks.ShutdownServer
import com.torrotro.gradle.booter.tasks.StartServer
import com.torrotro.gradle.booter.tasks.WriteDeployitConf
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.Exec

class ServerBootPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def extension = project.extensions.create('xlServer', ServerExtension)

        registerBootTasks(project, extension)
        registerDestroyTasks(project, extension)

        project.tasks.create("rebootServer").configure {
            // dependsOn alone sets no order, and it is prepareAndStartServer's mustRunAfter
            // 'destroyServer' that makes the old server go away before the new one is unpacked.
            dependsOn 'destroyServer', 'prepareAndStartServer'
            doLast {
                logger.info("XLD Integration server v${extension.version} started.")
            }
        }
    }

    private static void registerBootTasks(Project project, ServerExtension extension) {
        def distConf = project.configurations.create("xlServerDist")
        def pluginConf = project.configurations.create("xlServerPlugin")

        project.tasks.create('extractServer', Copy).configure {
            // singleFile fails unless xlServerDist resolves to exactly one archive.
            from { project.zipTree(distConf.singleFile) }
            into { extension.getTargetDir(project) }
        }

        project.tasks.create('copyLicense', Copy).configure {
            mustRunAfter 'extractServer'
            from { extension.license }
            into { "${extension.getServerWorkingDir(project)}/conf" }
        }

        project.tasks.create('writeServerConf', WriteDeployitConf).configure {
            mustRunAfter 'extractServer'
        }

        project.tasks.create('copyPlugins', Copy).configure {
            mustRunAfter 'extractServer'
            from { pluginConf }
            into { "${extension.getServerWorkingDir(project)}/plugins" }
        }

        project.tasks.create('initializeRepository', Exec).configure {
            mustRunAfter 'writeServerConf', 'copyPlugins', 'copyLicense'
            // Unlike the working directory, this command line is built immediately, during apply,
            // from whatever the extension holds at that moment.
            commandLine extension.getRunCommandLine('run') + ['-setup', '-reinitialize', '-force', '-setup-defaults',
                                                              'conf/deployit.conf']
            // Gradle 6.9 resolves an exec working directory when it is set, so it is set when the task runs
            doFirst { workingDir "${extension.getServerWorkingDir(project)}/bin" }
        }

        project.tasks.create('startServer', StartServer).configure {
            mustRunAfter 'initializeRepository'
        }

        project.tasks.create('prepareAndStartServer').configure {
            // Not depending on the destroy task here, only ordered after it
            dependsOn 'extractServer', 'copyLicense', 'writeServerConf', 'copyPlugins', 'initializeRepository', 'startServer'
            mustRunAfter 'destroyServer'
        }
    }

    private static void registerDestroyTasks(Project project, ServerExtension extension) {
        project.tasks.create('destroyServer').dependsOn('shutdownServer', 'deleteServer')

        project.tasks.create('shutdownServer', ShutdownServer)

        project.tasks.create('deleteServer', Delete).configure {
            mustRunAfter 'shutdownServer'
            // This removes the whole target directory that extractServer unpacked into, so a later
            // boot starts from a fresh copy.
            delete { extension.getTargetDir(project) }
        }
    }
}
