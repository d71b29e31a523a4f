/*
 * Sets up a Gradle task that uploads documentation over SSH using SCP. An extension is found or
 * created with connection settings read from project properties. A CopyRemote task is then created
 * whose settings are convention-mapped to that extension through closures, so values changed on
 * the extension after the task is created still reach the task.
 */
package com.torrotro.gradle.plugins.utils

import com.torrotro.gradle.upload.tasks.CopyRemote
import com.torrotro.gradle.upload.tasks.CopyRemoteExtension
import com.torrotro.overthere.ssh.SshConnectionBuilder
import com.torrotro.overthere.ssh.SshConnectionType
import org.gradle.api.Project
import org.gradle.api.ProjectConfigurationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DocumentationUpload {
    private static final Logger log = LoggerFactory.getLogger(DocumentationUpload.class)

    public static final String UPLOAD_DOCUMENTATION_EXTENSION_NAME = "uploadDocumentation"

    static String getPath(String basePath, String version, String project) {
        // Keeps only the first major.minor match of the version, e.g. basePath "/docs", version
        // "8.1.2-SNAPSHOT" and project "app" give "/docs/releases/8.1/app".
        def matcher = (version =~ /(\d+\.\d+)/)
        basePath + "/releases/" + matcher[0][0] + "/" + project
    }

    static CopyRemoteExtension createUploadDocumentationExtension(Project project,
                                                                  String extensionName = UPLOAD_DOCUMENTATION_EXTENSION_NAME) {
        // Reusing an existing extension of the right type lets several upload tasks share one
        // configuration under the same name.
        Object extension = project.extensions.findByName(extensionName)
        if (extension) {
            if (extension instanceof CopyRemoteExtension) {
                // the extension holds the password, so its contents are not logged
                log.debug "Extension ${extensionName} already exists"
                return extension
            } else {
                throw new ProjectConfigurationException(
                        "Extension [${extensionName}] is already defined and is not a CopyRemoteExtension. " +
                                "Please use another name", [])
            }
        }

        extension = project.extensions.create(extensionName, CopyRemoteExtension)
        extension.with {
            // Each property is read and turned into a String once, when the extension is created,
            // so later changes to docHost and the other project properties are not seen here.
            hostname = "${project.docHost}"
            username = "${project.docUserName}"
            password = "${project.docPassword}"
            protocol = SshConnectionBuilder.SSH_PROTOCOL
            connectionType = SshConnectionType.SCP.name()
            destinationBasePath = "${project.docPath}"
            projectPath = "${project.name}"
            os = extension.unix()
        }
        return extension
    }

    static CopyRemote createUploadDocumentationTask(Project project, String name, String extensionName = UPLOAD_DOCUMENTATION_EXTENSION_NAME) {
        def extension = createUploadDocumentationExtension(project, extensionName)
        // The convention mappings supply defaults that are only used when the task property is not
        // set directly.
        return project.tasks.create(name, CopyRemote).configure({
            conventionMapping.hostname = { extension.hostname }
            conventionMapping.username = { extension.username }
            conventionMapping.password = { extension.password }
            conventionMapping.protocol = { extension.protocol }
            // The project version is read each time the mapping is evaluated rather than when the
            // task is created.
            conventionMapping.destinationPath = { getPath(extension.destinationBasePath, "${project.version}", extension.projectPath)}
            conventionMapping.os = { extension.os }
            conventionMapping.connectionType = { extension.connectionType }
        })

    }
}
