/*
 * Sets up release-notes support for a Gradle project: it applies the Jira plugin, creates a
 * releaseNotes extension with defaults, and registers three documentation tasks. The version-based
 * settings are zero-argument closures. They are read only when something calls them, not when the
 * plugin is applied, so build scripts can override them first.
 */
package com.torrotro.gradle.plugins.releasenotes

import com.torrotro.gradle.plugins.jira.JiraPlugin
import java.util.regex.Pattern
import org.gradle.api.Plugin
import org.gradle.api.Project

class ReleaseNotesPlugin implements Plugin<Project> {

  public static final String VALIDATE_JIRA_TICKETS_TASK = "validateJiraTickets"
  public static final String VALIDATE_RELEASE_NOTES_PRESENT_TASK = "validateReleaseNotesPresent"
  public static final String GENERATE_RELEASE_NOTES_TASK = "generateReleaseNotes"

  public static final String PLUGIN_EXTENSION_NAME = "releaseNotes"
  protected static final String BASE_MARKDOWN_FILENAME_TEMPLATE = "%s/release-%s.markdown"
  protected static final String GENERATED_MARKDOWN_FILENAME_TEMPLATE = "%s/release-%s-jira-generated.markdown"

  void apply(Project project) {
    project.plugins.apply(JiraPlugin)

    addExtensions(project)

    project.tasks.create(VALIDATE_JIRA_TICKETS_TASK, ValidateJiraTicketsTask).configure {
      description = "Validate that all JIRA tickets for current project version are resolved"
      group = "Documentation"
    }

    project.tasks.create(VALIDATE_RELEASE_NOTES_PRESENT_TASK, ValidateReleaseNotesPresentTask).configure {
      description = "Validate that release notes markdown files are present in documentation"
      group = "Documentation"
    }

    project.tasks.create(GENERATE_RELEASE_NOTES_TASK, GenerateReleaseNotesTask).configure {
      description = "Generate release notes markdown with JIRA tickets resolved for current project version"
      group = "Documentation"
      // Running generation therefore runs ticket validation first.
      dependsOn ReleaseNotesPlugin.VALIDATE_JIRA_TICKETS_TASK
    }
  }

  static def addExtensions(Project p) {
    p.extensions.create(PLUGIN_EXTENSION_NAME, ReleaseNotesPluginExtension).with {
      // This must be set first, because the later lines and closures read project through the
      // extension that with delegates to.
      project = p
      // Runs on each call. For example, 1.2.3-SNAPSHOT yields 1.2.3, while 1.2 fails the match and
      // throws.
      versionNumber = { ->
        // Extract X.Y.Z component from X.Y.Z-{{SNAPSHOT|rc.i}}
        def m = Pattern.compile(/(\d+\.\d+.\d+)(-.*)?/).matcher("${project.version}".toString())
        if (m.matches()) {
          return m.group(1)
        }
        throw new IllegalStateException("Could not extract SemVer version from project version: ${project.version}")
      }
      // The root project name is filled in now, and %s is left for the version.
      fixVersionTemplate = "${project.rootProject.name}-%s"
      // Resolved at apply time, so a later change to buildDir is not reflected here.
      markdownOutputPath = "${project.buildDir}/doc/releasenotes"
      includedTypesWithHeaders = [
          'API Change': 'API changes',
          'Bug': 'Bug fixes',
      ]
      // Reads fixVersionTemplate when called, and Groovy invokes the versionNumber closure inside
      // the string. A root project named proj at version 1.2.3-rc.1 gives proj-1.2.3.
      fixVersion = { -> String.format(fixVersionTemplate, "${versionNumber}") }
      jqlTemplate = "fixVersion=%s and 'Release Note' = Yes and resolution in (Unresolved,Done,Fixed)"
      resolvedStatuses = ['Done', 'Resolved', 'Closed']
      summaryField = 'summary'
    }
  }
}
