/*
 * Deletes node_modules before an npm install whenever the dependencies declared in package.json
 * differ from those recorded by the last build that cleaned it. apply registers the extension with
 * default paths, then waits for the task graph. If the install task is scheduled, it compares a
 * hash of the dependencies with the hash stored inside the modules folder. On mismatch it wipes
 * the folder and writes the new hash when the build finishes without a failure.
 */
package com.torrotro.gradle.plugins.npm.cleaner

import groovy.json.JsonSlurper
import org.gradle.BuildResult
import java.math.BigInteger
import java.security.MessageDigest
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.execution.TaskExecutionGraph
import org.gradle.api.tasks.TaskInstantiationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NpmCleanerPlugin implements Plugin<Project> {
    private static final Logger logger = LoggerFactory.getLogger(NpmCleanerPlugin.class)

    public static String EXTENSION_NAME = "npmCleaner"

    @Override
    void apply(Project project) {
        def ext = registerExtension(project)

        // Deferring to whenReady lets the build script set installTask, and builds that skip the
        // install leave node_modules untouched.
        project.gradle.taskGraph.whenReady { TaskExecutionGraph graph ->
            logger.info("Task graph is ready. Making sure that install task '${ext.installTask.name}' is included.")
            if (graph.hasTask(ext.installTask)) {
                if (!ext.packageFile.exists()) {
                    throw new TaskInstantiationException("Can not apply npm cleaner plugin due to missing ${ext.packageFile} file")
                }

                def checksumFile = getChecksumFile(ext.packageFile, ext.nodeModulesFolder)
                def checksum = calculateSha1(ext.packageFile)
                if (!checksumFile.exists() || checksumFile.text != checksum) {
                    if (!checksumFile.exists()) {
                        logger.info("Checksum file ${checksumFile} does not exist.")
                    } else {
                        logger.info("Dependencies checksum (${checksum}) and persisted checksum (${checksumFile.text}) are not equal.")
                    }
                    logger.info("Removing node packages folder: ${ext.nodeModulesFolder}")
                    // This also deletes the stored checksum file, because that file lives inside
                    // this folder.
                    ext.nodeModulesFolder.deleteDir()

                    // The hash is written at build end, after the install has had the chance to
                    // repopulate the folder.
                    return registerWriteChecksumFileHook(project, ext.packageFile, ext.nodeModulesFolder)
                }
            }
        }
    }

    static def registerExtension(Project project) {
        def ext = project.extensions.create(EXTENSION_NAME, NpmCleanerExtension)

        ext.with {
            packageFile = project.file("package.json")
            nodeModulesFolder = project.file("node_modules")
        }

        return ext
    }

    static def registerWriteChecksumFileHook(Project project, File packageFile, File nodeModulesFolder) {
        return project.gradle.buildFinished { BuildResult result ->
            // a failed build may have left the folder half installed, so the next build cleans it again
            if (result.failure) {
                return
            }
            def checksumFile = getChecksumFile(packageFile, nodeModulesFolder)
            def checksum = calculateSha1(packageFile)
            logger.info("Writing node modules checksum (${checksum}) to file: ${checksumFile}.")
            // The folder may not exist after deletion, so mkdirs recreates it; `<<` appends, which
            // here starts from a file that was deleted with the folder.
            checksumFile.parentFile.mkdirs()
            checksumFile << checksum
        }
    }

    static def getChecksumFile(File packageFile, File nodeModulesFolder) {
        return nodeModulesFolder.toPath().resolve("${packageFile.name}.md5").toFile()
    }

    private static def sha1(String string) {
        def messageDigest = MessageDigest.getInstance("SHA1")
        messageDigest.update(string.getBytes())
        // BigInteger drops leading zero bytes, so padding restores the fixed 40-digit width.
        new BigInteger(1, messageDigest.digest()).toString(16).padLeft(40, '0')
    }

    static def calculateSha1(File packageFile) {
        def packageJson = new JsonSlurper().parseText(packageFile.text)

        def devDependencies = packageJson.devDependencies ?: []
        // A name in both sections keeps its dependencies version; edits elsewhere in package.json
        // never change the hash.
        def dependencies = devDependencies + (packageJson.dependencies ?: [])

        // Sorting makes the hash ignore key order: {b:"1", a:"2"} hashes the text "[a:2, b:1]".
        def sortedDependencies = dependencies.sort{ e1, e2 -> e1.key <=> e2.key}

        return sha1(sortedDependencies.toString())
    }
}
