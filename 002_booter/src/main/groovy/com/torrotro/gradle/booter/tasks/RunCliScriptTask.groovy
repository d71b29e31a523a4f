/*
 * Runs a CLI script against the local server through Gradle's exec. It builds the cli launcher
 * command with admin credentials, the configured port and the file that the script closure
 * returns. An IllegalStateException is logged and the task is skipped.
 */
package com.torrotro.gradle.booter.tasks

import com.torrotro.gradle.booter.ServerExtension

import org.gradle.api.tasks.AbstractExecTask
import org.gradle.api.tasks.TaskAction

class RunCliScriptTask extends AbstractExecTask {
    Closure script

    RunCliScriptTask() {
        super(RunCliScriptTask)
    }

    @TaskAction
    @Override
    public void exec() {
        ServerExtension extension = project.xlServer
        def httpPort = "${extension.httpPort}"

        try {
            // The closure is called only when the task runs, and its result must expose
            // absolutePath.
            def scriptPath = script().absolutePath
            def params = ['-username', 'admin', '-password', 'admin', '-port', httpPort, '-source', scriptPath]
            super.commandLine(extension.getRunCommandLine('cli') + params)
            super.exec()
        }
        catch (IllegalStateException ex) {
            logger.info("Skipping RunCliScriptTask: " + ex.message)
        }
    }
}
