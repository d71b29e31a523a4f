/*
 * Launches the server from the `bin` folder of its working directory using the extension's `run`
 * command line. It then blocks the build until an HTTP POST to localhost on the configured port
 * succeeds. Retry count and wait time come from `xlServer`. If no
 * attempt succeeds, the task throws `GradleException`.
 */
package com.torrotro.gradle.booter.tasks

import groovyx.net.http.HTTPBuilder

import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

public class StartServer extends DefaultTask {

    @TaskAction
    public void launch() {

        def extension = project.xlServer
        def workdir = Paths.get(extension.getServerWorkingDir(project), "bin").toFile()
        def processBuilder = new ProcessBuilder(extension.getRunCommandLine('run'))
        processBuilder.directory(workdir)
        // The output goes to server.log in the server's folder: an unread pipe would stop the server once full
        processBuilder.redirectErrorStream(true).redirectOutput(new File(workdir.parentFile, 'server.log'))
        // The process handle is not kept, so startup is detected only by polling.
        processBuilder.start()

        waitForBoot()
    }

    private void waitForBoot() {

        // For example, with `totalTries` 3 and `sleepTime` 5 there are up to three POSTs, each
        // followed by a 5-second sleep on failure.
        int triesLeft = project.xlServer.totalTries
        Boolean success = false

        while (triesLeft > 0 && !success) {

            try {
                def http = new HTTPBuilder("http://localhost:${project.xlServer.httpPort}/")
                http.auth.basic "admin", "admin"
                // Reaching this closure counts as started; connection errors land in the catch
                // below and cause a retry.
                http.post([:]) { resp, reader ->
                    println "XL ${project.xlServer.serverName} successfully started."
                    success = true
                }
            } catch (Exception e) {
                // server not reachable yet; retry after sleeping
            }

            if (!success) {
                println "Waiting ${project.xlServer.sleepTime} second(s) for startup. (${triesLeft})"
                TimeUnit.SECONDS.sleep(project.xlServer.sleepTime)
                // The count drops only after a failed attempt, and a `totalTries` of zero or less
                // skips polling and fails at once.
                triesLeft -= 1
            }
        }

        if (!success) {
            throw new GradleException("Server failed to start")
        }
    }
}
