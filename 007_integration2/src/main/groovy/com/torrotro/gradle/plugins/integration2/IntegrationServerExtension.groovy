/*
 * Holds the integration-server settings and derives paths and launch commands from them for the
 * tasks, which read it as project.integrationServer. The server and CLI folders sit under the
 * absolute build/integration-server directory and embed version in their names, so version must be
 * set before either is asked for.
 */
package com.torrotro.gradle.plugins.integration2

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.Project

import java.nio.file.Paths

class IntegrationServerExtension {
    int httpPort = 4516
    int totalTries = 120
    int sleepTime = 1
    int socketTimeout = 60000
    String version
    String contextRoot = '/'
    File license

    def getTargetDir(Project project) {
        return project.buildDir.toPath().resolve('integration-server').toAbsolutePath().toString()
    }

    def getServerWorkingDir(Project project) {
        return Paths.get(getTargetDir(project), "xl-deploy-$version-server").toAbsolutePath().toString()
    }

    def getCliWorkingDir(Project project) {
        return Paths.get(getTargetDir(project), "xl-deploy-$version-cli").toAbsolutePath().toString()
    }

    // Builds the platform specific command line for a script in the bin directory
    ArrayList<String> getRunCommandLine(String base) {
        // For base 'run' this gives ['cmd', '/c', 'run.cmd'] on Windows and ['./run.sh']
        // everywhere else.
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            return ['cmd', '/c', "${base}.cmd" as String]
        } else {
            return ["./${base}.sh" as String]
        }
    }
}
