/*
 * Runs an external Markdown document generator in a separate JVM as a Gradle documentation task.
 * At execution it merges the `docgen` settings and classpath of this project, and of each project
 * listed in its `docgen` configuration, into the shared `taskext` object. It then writes those
 * settings to a properties file in the task's temporary directory and builds the command-line
 * arguments. Finally it runs the generator through `javaexec`. `taskext` must be set before the
 * task runs, and its `config` and `docClasspath` are changed in place.
 */
package com.torrotro.gradle.documentation.markdown.tasks

import com.torrotro.gradle.documentation.markdown.DocumentGeneratorPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

class GenerateDocumentation extends DefaultTask {

    @OutputDirectory File outputDir
    @InputDirectory File srcDir
    GenerateDocumentationExtension taskext

    public GenerateDocumentation() {
        group = JavaBasePlugin.DOCUMENTATION_GROUP
        description = "Generate the ${project.name} documentation."
    }

    @TaskAction
    public void generateDocumentation() {
        // Merge the docgen settings and classpath of this project and its docgen project dependencies
        registerProjectWithExtension(getProject())
        getProject().configurations.getByName('docgen').dependencies.withType(ProjectDependency).each { projectDep ->
            registerProjectWithExtension(projectDep.dependencyProject)
        }

        // Set standard properties
        taskext.config.put('version', taskext.version != null ? taskext.version : project.version)

        // Configuration file for DocumentGenerator
        def propertyFile = project.file("${temporaryDir}/props.properties")
        writeProperties(propertyFile)

        def cmdArgs = getCommandArgs(propertyFile)

        taskext.docClasspath.addAll(project.configurations.getByName(DocumentGeneratorPlugin.DOCGENERATOR_CONFIGURATION).resolve())
        // The `runtime` configuration is optional; projects without it skip this step.
        if (project.configurations.findByName('runtime') != null) {
            taskext.docClasspath.addAll(project.configurations.getByName('runtime').resolve())
        }
        
        logger.info("Going to invoke Document Generator with args: $cmdArgs")
        logger.info("Going to invoke Document Generator with classpath: ${taskext.docClasspath}")

        project.javaexec {
            classpath = project.files(taskext.docClasspath)
            setMain 'com.torrotro.deployit.documentation.DocumentGenerator'
            args = cmdArgs
        }
    }

    public def writeProperties(File propertyFile) {
        return propertyFile.withWriter { taskext.config.toProperties().store(it, '') }
    }

    public def getCommandArgs(File propertyFile) {
        // Each resource name becomes a file URI under the root project's build directory, so
        // template, header and footer are looked up there rather than in `srcDir`.
        def args = [
            '-workingDir', outputDir,
            '-htmlTemplate', asResource(taskext.htmlTemplate),
            '-properties', propertyFile.absolutePath,
            '-htmlHeader', asResource(taskext.htmlHeader),
            '-htmlFooter', asResource(taskext.htmlFooter)
        ]
        taskext.docResources.each {
            args << '-resource' << asResource(it)
        }
        // The pattern has no `**`, so only `.markdown` files at the top of `srcDir` are passed as
        // sources.
        project.fileTree(srcDir).include('*.markdown').each {
            args << '-source' << "${it}"
        }
        logger.info("$args")
        return args
    }

    public def asResource(String r) {
        // For example, `template.html` resolves to the URI of
        // `<rootBuildDir>/docgen-resources/template.html`.
        return project.file("${project.rootProject.buildDir}/docgen-resources/$r").toURI()
    }

    public def registerProjectWithExtension(Project docProject) {
        if (docProject.hasProperty("docgen"))
            // `putAll` overwrites existing keys, and dependency projects are registered after this
            // project, so their `docgen` values win on conflicts.
            taskext.config.putAll(docProject.getProperty("docgen"))

        // This project contributes its compiled class and resource directories; other projects
        // contribute built archives plus their resolved `compile` dependencies.
        if (project == docProject) {
            taskext.docClasspath.add(project.file("${project.buildDir}/classes/main"))
            taskext.docClasspath.add(project.file("${project.buildDir}/resources/main"))
        } else {
            // Archived artifacts without the sources and javadoc jars
            taskext.docClasspath.addAll(docProject.configurations.getByName('archives').allArtifacts.files.filter {
                // Matching is by file name, so any artifact whose name contains `-sources` or
                // `-javadoc` is left off the classpath.
                f -> !f.name.contains('-sources') && !f.name.contains('-javadoc')
            }.files)

            taskext.docClasspath.addAll(docProject.configurations.getByName('compile').resolve())
        }
    }
}
