/*
 * Fails the build when no release notes markdown file exists for the current version, and names
 * the generate task in the error.
 */
package com.torrotro.gradle.plugins.releasenotes

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class ValidateReleaseNotesPresentTask extends DefaultTask {

    def ext = project.extensions.getByName(ReleaseNotesPlugin.PLUGIN_EXTENSION_NAME) as ReleaseNotesPluginExtension

    @TaskAction
    def validateReleaseNotesPresent() {
        // The template gets the output path and then the version number. project.file resolves a
        // relative result against the project directory.
        File releaseNotes = project.file(String.format(ReleaseNotesPlugin.BASE_MARKDOWN_FILENAME_TEMPLATE, "${ext.markdownOutputPath}", "${ext.versionNumber}"))
        if (!releaseNotes.exists()) {
            throw new GradleException(String.format("Release notes for current project version are missing, expected at: %s. " +
                    "Please generate them using 'gradle %s'", releaseNotes, ReleaseNotesPlugin.GENERATE_RELEASE_NOTES_TASK))
        }
    }
}
