/*
 * Gradle task that stops a local server over HTTP. It posts to the shutdown endpoint built from
 * the integrationServer extension's port and context root, then polls the server root until a
 * request fails. Polling runs up to totalTries times, sleeping sleepTime seconds after each
 * answered request; a failure or exception counts as stopped.
 */
package com.torrotro.gradle.plugins.integration2.tasks

import groovyx.net.http.HTTPBuilder
import java.util.concurrent.TimeUnit
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class ShutdownServer extends DefaultTask {

    @TaskAction
    void shutdown() {
        try {
            def port = project.integrationServer.httpPort
            def context = project.integrationServer.contextRoot

            def http = new HTTPBuilder("http://localhost:${port}${context}/deployit/server/shutdown")
            http.auth.basic('admin', 'admin')

            // Polling starts only when the shutdown post gets a response; if the post throws, the
            // catch reports the server as not running, and a server that fails to stop fails the task.
            http.post([:]) { resp, reader ->
                logger.info('Shutdown of server initialized.')
                return waitForShutdown()
            }
        } catch (GradleException e) {
            throw e
        } catch (Exception e) {
            logger.info('Server not running.')
        }
    }

    def waitForShutdown() {
        Integer triesLeft = project.integrationServer.totalTries
        Boolean success = false
        // The loop ends on the first failed or thrown request, or when tries run out; e.g.
        // totalTries 3 gives at most three posts and three sleeps.
        while(triesLeft > 0 && !success) {

            try {
                def port = project.integrationServer.httpPort
                def context = project.integrationServer.contextRoot

                def http = new HTTPBuilder("http://localhost:${port}${context}")
                http.auth.basic('admin', 'admin')

                // A failing request means the server no longer answers, so it has stopped
                http.handler.failure = {
                    println 'XL Deploy server successfully shutdown.'
                    logger.info('XL Deploy server successfully shutdown.')
                    success = true
                    return true
                }

                http.post([:]) { resp, reader ->
                    println "Waiting ${project.integrationServer.sleepTime} seconds for shutdown. (${triesLeft})"
                    TimeUnit.SECONDS.sleep(project.integrationServer.sleepTime)
                }
            } catch (Exception e) {
                println 'XL Deploy server successfully shutdown.'
                logger.info('XL Deploy server successfully shutdown.')
                success = true
            }

            triesLeft--
        }
        // Reaching zero tries while every post still got a response fails the build.
        if (!success) {
            throw new GradleException('Server failed to stop')
        }
    }
}
