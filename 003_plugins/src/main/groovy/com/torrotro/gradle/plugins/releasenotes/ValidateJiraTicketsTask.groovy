/*
 * Fails the build when the Jira search for the configured fix version returns issues that are not
 * resolved. The task action fills the extension's JQL template with the fix version and hands
 * validateTickets to the search as the callback for its results. validateTickets drops issues
 * whose status is in the configured resolved statuses, then logs one message per remaining
 * unfinished issue and throws.
 */
package com.torrotro.gradle.plugins.releasenotes

import com.torrotro.gradle.plugins.jira.JiraSearchTask
import com.torrotro.gradle.plugins.jira.JiraUtils
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class ValidateJiraTicketsTask extends JiraSearchTask {

    def ext = project.extensions.getByName(ReleaseNotesPlugin.PLUGIN_EXTENSION_NAME) as ReleaseNotesPluginExtension

    @TaskAction
    def validateJiraTickets() {
        jiraSearchWithCallback(String.format(ext.jqlTemplate, "${ext.fixVersion}"), ext.summaryField, this.&validateTickets)
    }

    def validateTickets(issuesJson) {
        def errors = []

        def nonResolvedIssues = JiraUtils.filterStatusNot(issuesJson, ext.resolvedStatuses)

        nonResolvedIssues.each { issue ->
            def status = issue.fields.status.name
            def type = issue.fields.issuetype.name
            // This is a second check on top of the filter. For example, with resolvedStatuses
            // ["Done"], a "Closed" issue survives the filter but is not reported.
            if (status != "Resolved" && status != "Closed") {
                errors += "${type} must be resolved: ${issue.key} ${issue.fields.summary}"
            }
        }
        // An empty list is false in Groovy, so with no errors the task passes silently.
        if (errors) {
            errors.each { String error ->
                logger.error(error)
            }
            throw new GradleException("Validation of JIRA tickets failed: see ${errors.size()} errors above")
        }
    }
}
