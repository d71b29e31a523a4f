/*
 * Writes `conf/deployit.conf` in the server working directory with the configured HTTP port and
 * fixed bind, thread and repository settings, replacing any earlier content.
 */
package com.torrotro.gradle.booter.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

public class WriteDeployitConf extends DefaultTask {

    @TaskAction
    public void write() {

        def file = project.file("${project.xlServer.getServerWorkingDir(project)}/conf/deployit.conf")
        // This needs `conf` to exist already, since no parent directories are created.
        file.createNewFile()
        file.withWriter { w ->
            w.write("http.port=${project.xlServer.httpPort}\n")
            w.write("http.bind.address=0.0.0.0\n")
            w.write("threads.min=3\n")
            w.write("threads.max=24\n")
            w.write("jcr.repository.path=repository\n")
        }
    }
}
