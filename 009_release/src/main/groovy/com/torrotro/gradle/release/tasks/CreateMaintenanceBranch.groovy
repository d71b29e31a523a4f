/*
 * Gradle task that turns the version input into a major.minor.x-maintenance branch name, creates
 * that branch through Grgit and pushes all branches.
 */
package com.torrotro.gradle.release.tasks

import com.github.zafarkhaja.semver.Version
import org.ajoberstar.grgit.Grgit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class CreateMaintenanceBranch extends DefaultTask {

    @Input
    String version
    Grgit grgit

    @TaskAction
    def createMaintenanceBranch() {
        def branchName = versionToBranchName()

        logger.lifecycle("Creating branch ${branchName}")

        def thegrgit = getGrgit()
        thegrgit.branch.add(name: branchName)
        // Pushes every local branch, not only the new one.
        thegrgit.push(all: true)
    }

    def versionToBranchName() {
        def parsed = Version.valueOf(getVersion())
        // Patch and pre-release parts are dropped, so 1.4.2 and 1.4.0-rc.1 both give
        // 1.4.x-maintenance.
        return "${parsed.getMajorVersion()}.${parsed.getMinorVersion()}.x-maintenance"
    }
}
