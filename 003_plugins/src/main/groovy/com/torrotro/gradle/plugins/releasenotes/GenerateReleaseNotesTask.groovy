/*
 * Runs a JIRA search for the configured fix version and, through a callback, writes two markdown
 * files for the release. The base file is created only once and includes the generated file. The
 * generated file is rewritten on each run and lists resolved issues, grouped under the configured
 * issue-type headers.
 */
package com.torrotro.gradle.plugins.releasenotes

import com.torrotro.gradle.plugins.jira.JiraSearchTask
import com.torrotro.gradle.plugins.jira.JiraUtils

import org.gradle.api.tasks.TaskAction

class GenerateReleaseNotesTask extends JiraSearchTask {
    /**
     * The extension is looked up when the task is constructed, so the plugin must have registered
     * it before this task is created.
     */
    def ext = project.extensions.getByName(ReleaseNotesPlugin.PLUGIN_EXTENSION_NAME) as ReleaseNotesPluginExtension
    
    @TaskAction
    def generateReleaseNotes() {
        // generateMarkdownFiles is passed as a method reference, and the search result JSON is
        // handed to it.
        jiraSearchWithCallback(String.format(ext.jqlTemplate, "${ext.fixVersion}"), ext.summaryField, this.&generateMarkdownFiles)
    }
    
    def generateMarkdownFiles(issuesJson) {
        generateBaseMarkdown()
        generateReleaseNotesMarkdown(issuesJson)
    }
    
    private void generateBaseMarkdown() {
        File releaseNotes = project.file(String.format(ReleaseNotesPlugin.BASE_MARKDOWN_FILENAME_TEMPLATE, "${ext.markdownOutputPath}", "${ext.versionNumber}"))

        // An existing base file is left untouched, so manual edits to it survive reruns.
        if (!releaseNotes.exists()) {
            releaseNotes.parentFile.mkdirs()
            logger.info("Creating base markdown file for release notes: ${releaseNotes}")
            releaseNotes.write "### Version ${ext.versionNumber}\n\n" +
                    "include::release-${ext.versionNumber}-jira-generated.markdown"
        } else {
            logger.info("Base markdown file for release notes exists, skipping: ${releaseNotes}")
        }
    }
    
    private void generateReleaseNotesMarkdown(issuesJson) {
        File ticketsFile = project.file(String.format(ReleaseNotesPlugin.GENERATED_MARKDOWN_FILENAME_TEMPLATE, "${ext.markdownOutputPath}", "${ext.versionNumber}"))
        logger.info("Generating JIRA release notes into file: ${ticketsFile}")
        // Truncating the file first lets the appends below start from empty on every run.
        ticketsFile.write("")
        def issues = JiraUtils.filterStatus(issuesJson, ext.resolvedStatuses).groupBy{ it.fields.issuetype.name }

        // Sections follow the map's iteration order, and types with no matching issues get no
        // header at all.
        ext.includedTypesWithHeaders.each { String issueType, String issueTitle ->
            if (issues[issueType]) {
                ticketsFile.append("#### ${issueTitle}\n\n")
                issues[issueType].sort { it.key }.each { issue ->
                    def summary = issue.fields["${ext.summaryField}"]
                    ticketsFile.append("* [${issue.key}] - ${summary}\n")
                }
                ticketsFile.append("\n")
            }
        }
    }
}
