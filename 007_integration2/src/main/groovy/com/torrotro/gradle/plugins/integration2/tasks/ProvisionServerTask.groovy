/*
 * Runs the CLI script with admin credentials, the configured port, context root and socket
 * timeout, and gives it the file from the integrationServerProvisionScript configuration as its
 * source.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import org.gradle.api.tasks.AbstractExecTask
import org.gradle.api.tasks.TaskAction

class ProvisionServerTask extends AbstractExecTask {
    ProvisionServerTask() {
        super(ProvisionServerTask)
    }

    @TaskAction
    @Override
    void exec() {
        def extension = project.integrationServer
        def httpPort = "${extension.httpPort}"
        def context = extension.contextRoot
        def socketTimeout = extension.socketTimeout
        // singleFile fails unless the configuration resolves to exactly one file.
        def script = project.configurations.getByName('integrationServerProvisionScript').singleFile.absolutePath
        def params = ['-username', 'admin', '-password', 'admin', '-expose-proxies', '-port', httpPort, '-source', script, '-context', context, '-socketTimeout', socketTimeout]

        super.commandLine(extension.getRunCommandLine('cli') + params)

        super.exec()
    }
}
