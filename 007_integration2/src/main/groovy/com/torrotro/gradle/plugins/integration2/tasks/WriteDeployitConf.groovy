/*
 * Gradle task that writes conf/deployit.conf in the integration server working directory. It takes
 * the HTTP port and context root from the integrationServer extension, and fixes the bind address,
 * thread limits and repository path.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class WriteDeployitConf extends DefaultTask {

    @TaskAction
    void write() {
        def file = project.file("${project.integrationServer.getServerWorkingDir(project)}/conf/deployit.conf")
        file.createNewFile()
        file.withWriter { w ->
            w.write("http.port=${project.integrationServer.httpPort}\n")
            w.write("http.bind.address=0.0.0.0\n")
            w.write("http.context.root=${project.integrationServer.contextRoot}\n")
            w.write("threads.min=3\n")
            w.write("threads.max=24\n")
            w.write("jcr.repository.path=repository\n")
        }
    }
}
