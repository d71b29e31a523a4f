/*
 * Gradle plugin that sets up an `integrationServer` extension and a set of tasks to run a server
 * for integration tests. The spin-up tasks unpack the server and CLI archives, add the license,
 * config files and plugins, initialize the repository, launch the server and provision it. The
 * tear-down tasks stop it and delete its folder. The step tasks only order one another through
 * mustRunAfter; the aggregate tasks pull them into a build through dependsOn.
 */
package com.torrotro.gradle.plugins.integration2

import com.torrotro.gradle.plugins.integration2.tasks.DeployRepositoryYaml
import com.torrotro.gradle.plugins.integration2.tasks.LaunchServer
import com.torrotro.gradle.plugins.integration2.tasks.ProvisionServerTask
import com.torrotro.gradle.plugins.integration2.tasks.ShutdownServer
import com.torrotro.gradle.plugins.integration2.tasks.WriteCentralConfigVersionFile
import com.torrotro.gradle.plugins.integration2.tasks.WriteDeployitConf

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.Exec

class IntegrationTestDistPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        Project p = project

        def extension = p.extensions.create('integrationServer', IntegrationServerExtension)
        // The extension was just created, so this default is read at apply time; Project.property
        // fails if xlDeployVersion is not defined.
        extension.version = (extension.version == null ? p.property('xlDeployVersion') : extension.version)
        if (extension.license == null) {
            // The license falls back to src/test/xld/deployit-license.lic under the root project
            // directory when no xlDeployLicense property is given.
            extension.license = p.file(p.hasProperty('xlDeployLicense') ? p.getProperty('xlDeployLicense') : p.getRootDir().absolutePath.concat('/src/test/xld/deployit-license.lic'))
        }

        registerSpinUpTasks(p, extension)
        registerTearDownTasks(p, extension)

        p.tasks.create('startDistribution').configure {
            // dependsOn alone sets no order between these two; tear-down runs first because
            // spinUpIntegrationServer must run after it.
            dependsOn('tearDownIntegrationServer', 'spinUpIntegrationServer')
            doLast {
                logger.info("XLD Integration server v${extension.version} started.")
            }
        }
    }

    private static void registerSpinUpTasks(Project project, IntegrationServerExtension extension) {

        def distConf = project.configurations.create('integrationServerDist')
        def cliConf = project.configurations.create('integrationServerCli')
        def pluginConf = project.configurations.create('integrationServerPlugin')
        project.configurations.create('integrationServerProvisionScript')

        project.tasks.create('extractServerDist', Copy).configure {
            // The closure defers resolution to execution time; singleFile fails unless the
            // configuration resolves to exactly one file.
            from {
                project.zipTree(distConf.singleFile)
            }
            into {
                extension.getTargetDir(project)
            }
        }

        project.tasks.create('extractServerCli', Copy).configure {
            from {
                project.zipTree(cliConf.singleFile)
            }
            into {
                extension.getTargetDir(project)
            }
        }

        project.tasks.create('copyLicense', Copy).configure {
            // mustRunAfter only orders the tasks and does not schedule extractServerDist;
            // spinUpIntegrationServer brings it in.
            mustRunAfter('extractServerDist')
            from {
                extension.license
            }
            into {
                "${extension.getServerWorkingDir(project)}/conf"
            }
        }

        project.tasks.create('writeServerConf', WriteDeployitConf).configure {
            mustRunAfter('extractServerDist')
        }

        project.tasks.create('writeDeployRepositoryYaml', DeployRepositoryYaml).configure {
            mustRunAfter('extractServerDist')
        }

        project.tasks.create('writeCentralConfigFile', WriteCentralConfigVersionFile).configure {
            mustRunAfter('extractServerDist')
        }

        project.tasks.create('copyPlugins', Copy).configure {
            mustRunAfter('extractServerDist')
            from {
                pluginConf
            }
            into {
                "${extension.getServerWorkingDir(project)}/plugins/xld-official"
            }
        }

        project.tasks.create('initializeServerRepository', Exec).configure {
            // Setup must see the written config, plugins and license, so it is ordered after every
            // task that writes into the working directory.
            mustRunAfter('writeServerConf', 'writeCentralConfigFile', 'copyPlugins', 'copyLicense', 'writeDeployRepositoryYaml')

            // The command list is built when this block runs at apply time, while the working
            // directory is set when the task runs (Gradle 6.9 resolves it when it is set).
            commandLine(extension.getRunCommandLine('run') + ['-setup', '-reinitialize', '-force', '-setup-defaults', 'conf/deployit.conf'])

            doFirst {
                workingDir "${extension.getServerWorkingDir(project)}/bin"
            }
        }

        project.tasks.create('launchIntegrationServer', LaunchServer).configure {
            mustRunAfter('initializeServerRepository')
        }

        project.tasks.create('provisionIntegrationServer', ProvisionServerTask).configure {
            // Provisioning needs both a running server and the unpacked CLI.
            mustRunAfter('launchIntegrationServer', 'extractServerCli')
            // Gradle 6.9 resolves an exec working directory when it is set, so it is set when the task runs
            doFirst {
                workingDir "${extension.getCliWorkingDir(project)}/bin"
            }
        }

        project.tasks.create('spinUpIntegrationServer').configure {
            // Every listed step is scheduled, and the mustRunAfter links between the steps give
            // their order.
            dependsOn('extractServerDist', 'extractServerCli', 'copyLicense', 'writeServerConf', 'writeCentralConfigFile', 'copyPlugins', 'initializeServerRepository', 'launchIntegrationServer', 'provisionIntegrationServer', 'writeDeployRepositoryYaml')
            mustRunAfter('tearDownIntegrationServer')
        }
    }

    private static void registerTearDownTasks(Project project, IntegrationServerExtension extension) {
        project.tasks.create('tearDownIntegrationServer').dependsOn('shutdownIntegrationServer', 'deleteServerFolder')

        project.tasks.create('shutdownIntegrationServer', ShutdownServer)

        project.tasks.create('deleteServerFolder', Delete).configure {
            // The folder is removed only after shutdown, so files are not deleted under a running
            // server.
            mustRunAfter('shutdownIntegrationServer')
            delete {
                // The target directory is resolved at execution time, after the build script has
                // configured the extension.
                extension.getTargetDir(project)
            }
        }
    }

}
