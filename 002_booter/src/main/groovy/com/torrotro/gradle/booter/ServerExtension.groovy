/*
 * Holds the settings for a locally booted server and derives its directories under the Gradle
 * build directory, plus the launch command for the current platform. Every path sits under
 * build/booter. The server directory combines serverName and version, and the CLI directory
 * combines only the version.
 */
package com.torrotro.gradle.booter

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.Project

import java.nio.file.Paths

class ServerExtension {

    int httpPort = 4516
    int totalTries = 120
    /**
     * Seconds to sleep between shutdown polls, since ShutdownServer passes it to
     * TimeUnit.SECONDS.sleep.
     */
    int sleepTime = 1

    /**
     * The version of the server.
     */
    String version

    public getTargetDir(Project project) {
        return project.buildDir.toPath().resolve('booter').toAbsolutePath().toString()
    }

    public getServerWorkingDir(Project project) {
        // For example, serverName "deploy" and version "1.0" give
        // build/booter/xl-deploy-1.0-server.
        return Paths.get(getTargetDir(project), "xl-${serverName}-${version}-server").toAbsolutePath().toString()
    }

    public getCliWorkingDir(Project project) {
        return Paths.get(getTargetDir(project), "xl-deploy-${version}-cli").toAbsolutePath().toString()
    }

    File license

    String serverName

    /**
     * With base "cli" this gives ['cmd','/c','cli.cmd'] on Windows and ['./cli.sh'] elsewhere. The
     * relative path resolves against the exec working directory.
     */
    public ArrayList<String> getRunCommandLine(String base) {
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            return ['cmd', '/c', "${base}.cmd" as String]
        }
        return ["./${base}.sh" as String]
    }
}
