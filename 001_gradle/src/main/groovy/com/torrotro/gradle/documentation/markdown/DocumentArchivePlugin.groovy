/*
 * Applies the base and repository plugins, then gathers the project's GenerateDocumentation tasks
 * when apply runs. It creates one Zip task that depends on every gathered task and copies each
 * task's output directory under an html folder. It registers that archive as an archives artifact
 * and creates one upload task for each gathered task.
 */
package com.torrotro.gradle.documentation.markdown

import com.torrotro.gradle.documentation.markdown.tasks.GenerateDocumentation
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.bundling.Zip
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DocumentArchivePlugin implements Plugin<Project> {
    private static final Logger log = LoggerFactory.getLogger(DocumentArchivePlugin)

    public static final def ZIP_TASK_NAME = "documentationZip"

    Project project

    @Override
    void apply(Project _project) {
        project = _project

        project.plugins.apply('base')
        project.plugins.apply('xl-repositories')

        def generateDocumentationTasks = project.tasks.withType(GenerateDocumentation)

        // This copies the tasks that exist when apply runs, so GenerateDocumentation tasks created
        // later are neither zipped nor given upload tasks.
        List docs = []
        generateDocumentationTasks.each { doc -> docs.add(doc) }

        log.debug("DocumentArchivePlugin adding ziptask {}", ZIP_TASK_NAME)
        def zipTask = project.tasks.create(ZIP_TASK_NAME, Zip).configure {
            description = "Create ${project.name} documentation ZIP"
            group = JavaBasePlugin.DOCUMENTATION_GROUP
            classifier = 'documentation'

            docs.each { task ->
                log.debug("${name} will include output from ${task}")
                dependsOn task
                into('html') {
                    from task.outputDir
                }
            }
        }

        project.artifacts {
            archives(zipTask)
        }

        docs.each { GenerateDocumentation gdt ->
            def uploadTaskName = "upload${gdt.name.capitalize()}"
            com.torrotro.gradle.plugins.utils.DocumentationUpload.createUploadDocumentationTask(project, uploadTaskName).configure {
                group = 'Upload'
                description = "Upload the ${project.name} documentation to ${project.docHost}"
                // This depends on the whole documentation task collection, so every documentation
                // task runs before each upload, not only gdt.
                dependsOn generateDocumentationTasks
                source = project.file("${gdt.outputDir}")
            }
        }
    }
}
