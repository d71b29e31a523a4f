/*
 * Holds the file locations and install task that the npm cleaner plugin reads when the task graph
 * is ready.
 */
package com.torrotro.gradle.plugins.npm.cleaner

import org.gradle.api.Task

class NpmCleanerExtension {

    File packageFile

    File nodeModulesFolder

    Task installTask
}
