/*
 * Stops the local server by posting to its shutdown endpoint with basic auth, then polls until
 * requests fail. Any exception from the first post is logged as the server not running, but for
 * the failure to stop. Polling runs inside that post's success callback. A failure handler or an
 * exception marks success, and each answered poll sleeps before the next try. Running out of tries
 * throws a GradleException, which fails the task.
 */
package com.torrotro.gradle.booter.tasks

import groovyx.net.http.HTTPBuilder

import java.util.concurrent.TimeUnit

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class ShutdownServer extends DefaultTask {

    @TaskAction
    public void shutdown() {
        try {
            def http = new HTTPBuilder("http://localhost:${project.xlServer.httpPort}/deployit/server/shutdown")
            http.auth.basic 'admin', 'admin'
            http.post([:]) { resp, reader ->
                logger.info("Shutdown of server initialized.")
                waitForShutdown()
            }
        } catch (GradleException e) {
            throw e
        } catch (Exception e) {
            logger.info("Server not running.")
        }
    }

    def waitForShutdown() {
        Integer triesLeft = project.xlServer.totalTries
        Boolean success = false

        // Only answered requests use up a try, so the loop runs at most triesLeft times before
        // giving up.
        while (triesLeft > 0 && !success) {
            try {
                def http = new HTTPBuilder("http://localhost:${project.xlServer.httpPort}/")
                http.auth.basic 'admin', 'admin'
                // A failed request means the server no longer accepts calls
                http.handler.failure = {
                    println "XL ${project.xlServer.serverName} successfully shutdown."
                    logger.info("XL ${project.xlServer.serverName} successfully shutdown.")
                    success = true
                    return true
                }
                http.post([:]) { resp, reader ->
                    println "Waiting ${project.xlServer.sleepTime} seconds for shutdown. (${triesLeft})"
                    TimeUnit.SECONDS.sleep(project.xlServer.sleepTime)
                    // With 120 tries and a sleepTime of 1, the task waits about two minutes before
                    // throwing.
                    triesLeft--
                }
            } catch (Exception e) {
                println "XL ${project.xlServer.serverName} successfully shutdown."
                logger.info("XL ${project.xlServer.serverName} successfully shutdown.")
                success = true
            }
        }
        if (!success) {
            throw new GradleException("Server failed to stop")
        }
    }
}
