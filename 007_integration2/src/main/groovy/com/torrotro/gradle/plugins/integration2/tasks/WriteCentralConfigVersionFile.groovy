/*
 * Gradle task that writes a fixed central configuration version property to
 * conf/central-config.version under the integration server working directory, replacing any
 * existing content.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class WriteCentralConfigVersionFile extends DefaultTask {

    @TaskAction
    void write() {
        def file = project.file("${project.integrationServer.getServerWorkingDir(project)}/conf/central-config.version")
        file.createNewFile()
        file.withWriter { w ->
            w.write("central.configuration.version=10.1.0\n")
        }
    }
}
