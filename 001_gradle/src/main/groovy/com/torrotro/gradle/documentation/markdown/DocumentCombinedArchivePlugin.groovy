/*
 * Gathers the outputs of the GenerateDocumentation tasks found in every project of the build into
 * one HTML tree, then zips it and adds an upload task. A Copy task collects the docs; the Zip and
 * upload tasks both consume its directory, and the zip is published as an archives artifact. Copy
 * sources are wired only after each project is evaluated.
 */
package com.torrotro.gradle.documentation.markdown

import com.torrotro.gradle.documentation.markdown.tasks.GenerateDocumentation
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DocumentCombinedArchivePlugin implements Plugin<Project> {

    private static final Logger log = LoggerFactory.getLogger(DocumentCombinedArchivePlugin)

    public static final String COMBINED_DOCUMENTATION_TASK_NAME = "createCombinedDocumentation"
    public static final String COMBINED_DOCUMENTATION_ZIP_TASK_NAME = "createCombinedDocumentationZip"
    public static final String UPLOAD_DOCUMENTATION_TASK_NAME = "uploadDocumentation"

    Project project

    @Override
    void apply(Project _project) {
        project = _project

        // The base plugin supplies the archives configuration that the artifacts block below
        // publishes into.
        project.plugins.apply('base')
        project.plugins.apply('xl-repositories')

        def extension = project.extensions.create('combinedDocumentation', DocumentCombinedArchiveExtension)

        // The path suffix is resolved lazily, after the extension has been configured
        def combinedDocDir = "${project.buildDir}/combined-documentation/html/${-> extension.pathSuffix}"
        def combinedDocTask = project.tasks.create(COMBINED_DOCUMENTATION_TASK_NAME, Copy).configure {
            group = JavaBasePlugin.DOCUMENTATION_GROUP
            description = 'Collect all generated documentation'
            into combinedDocDir
        }

        def combinedZipTask = project.tasks.create(COMBINED_DOCUMENTATION_ZIP_TASK_NAME, Zip).configure {
            group = JavaBasePlugin.DOCUMENTATION_GROUP
            description = 'Create combined documentation ZIP'
            classifier = 'documentation'
            // When two documentation outputs share a relative path, only the first copy is kept
            // instead of adding both.
            duplicatesStrategy = 'exclude'
            // Using the Copy task as a source also makes the zip depend on it, so collection runs
            // first.
            from combinedDocTask
        }

        com.torrotro.gradle.plugins.utils.DocumentationUpload.createUploadDocumentationTask(project, UPLOAD_DOCUMENTATION_TASK_NAME).configure {
            group = 'Upload'
            description = "Upload the ${project.name} documentation to ${project.docHost}"
            dependsOn combinedDocTask
            // resolved when the upload runs, as the suffix may be set after the plug-in is applied
            source = combinedDocDir
        }

        project.artifacts {
            archives combinedZipTask
        }

        // Runs per project once its build script has run, so GenerateDocumentation tasks declared
        // there already exist.
        project.allprojects*.afterEvaluate { Project p ->
            def docTasks = p.tasks.withType(GenerateDocumentation)
            log.debug("{${combinedDocTask.path}} depends on $docTasks")
            combinedDocTask.configure {
                dependsOn docTasks
                docTasks.each { Task gdt ->
                    from gdt.outputDir
                }
            }
        }
    }
}
