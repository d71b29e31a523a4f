/*
 * Starts the server's run script in the background with -force-upgrades and blocks until the
 * server answers HTTP. Its stdout and stderr go to temp files that are made when the task object
 * is built. Readiness is checked by polling an authenticated POST to the configured port and
 * context root, and the build fails if the tries run out.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import groovyx.net.http.HTTPBuilder

import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class LaunchServer extends DefaultTask {

    def outputLog = File.createTempFile('launch-server-output', 'log')
    def errorLog = File.createTempFile('launch-server-error-output', 'log')

    @TaskAction
    void launch() {
        def extension = project.integrationServer
        def workdir = Paths.get(extension.getServerWorkingDir(project), 'bin').toFile()
        ArrayList line = extension.getRunCommandLine('run')
        line.add('-force-upgrades')
        def processBuilder = new ProcessBuilder(line)
        processBuilder.directory(workdir)
        processBuilder.redirectOutput(outputLog)
        processBuilder.redirectError(errorLog)

        // The Process handle is discarded, so the server keeps running after this task ends and is
        // not stopped here.
        processBuilder.start()

        waitForBoot()
    }

    // Polls the server until it answers or the configured number of tries is used up
    private void waitForBoot() {
        // With the defaults, 120 tries with 1-second sleeps give about two minutes plus request
        // time. A totalTries of zero or less skips the loop and fails at once.
        int triesLeft = project.integrationServer.totalTries
        Boolean success = false
        while (triesLeft > 0 && !success) {
            try {
                def httpPort = project.integrationServer.httpPort
                def context = project.integrationServer.contextRoot
                def http = new HTTPBuilder("http://localhost:$httpPort$context")

                http.auth.basic 'admin', 'admin'

                // The closure runs only on a successful response. HTTPBuilder throws on error
                // statuses and refused connections, and the catch below counts those as "not up
                // yet".
                http.post([:]) { resp, reader ->
                    println "XL Deploy successfully started."
                    success = true
                    return true
                }
            } catch (Exception e) {
                // ignored
            }

            if (!success) {
                println "Waiting ${ project.integrationServer.sleepTime } second(s) for startup. ($triesLeft)"
                TimeUnit.SECONDS.sleep(project.integrationServer.sleepTime)
                triesLeft -= 1
            }
        }
        if (!success) {
            throw new GradleException("Server failed to start")
        }
    }

}
