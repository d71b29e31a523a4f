/*
 * Creates the `docgen` configuration (projects whose docs and classpath join this project's), the
 * configuration that holds the document generator's own classpath, and the shared settings that
 * every GenerateDocumentation task of the project gets as its `taskext`.
 */
package com.torrotro.gradle.documentation.markdown

import com.torrotro.gradle.documentation.markdown.tasks.GenerateDocumentation
import com.torrotro.gradle.documentation.markdown.tasks.GenerateDocumentationExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class DocumentGeneratorPlugin implements Plugin<Project> {
    public static final String DOCGENERATOR_CONFIGURATION = 'docgenerator'

    @Override
    void apply(Project project) {
        project.configurations.create('docgen')
        project.configurations.create(DOCGENERATOR_CONFIGURATION)
        def extension = project.extensions.create('generateDocumentation', GenerateDocumentationExtension)
        project.tasks.withType(GenerateDocumentation) { task -> task.taskext = extension }
    }
}
