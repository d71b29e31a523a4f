/*
 * Obtains an OAuth access token for the configured Jira host and keeps it on the jira extension.
 */
package com.torrotro.gradle.plugins.jira.oauth

import com.torrotro.gradle.plugins.jira.JiraPluginExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class GenerateJiraAccessToken extends DefaultTask {
    @TaskAction
    void generate() {
        def jira = project.jira as JiraPluginExtension
        jira.oauthToken = XlGradleJiraOAuth.getClient(jira.host).accessToken
        logger.lifecycle("JIRA OAuth token: ${jira.oauthToken}")
    }
}
