/*
 * Saves the jira extension's OAuth token as jiraOauthToken into the user's gradle.properties.
 */
package com.torrotro.gradle.plugins.jira.oauth

import com.torrotro.gradle.plugins.jira.JiraPluginExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class SaveJiraAccessToken extends DefaultTask {
    @TaskAction
    void save() {
        def jira = project.jira as JiraPluginExtension
        def file = new File(project.gradle.gradleUserHomeDir, 'gradle.properties')
        def properties = new Properties()
        if (file.exists()) {
            file.withInputStream { properties.load(it) }
        }
        properties.setProperty('jiraOauthToken', jira.oauthToken)
        file.parentFile.mkdirs()
        file.withOutputStream { properties.store(it, null) }
        logger.lifecycle("Saved jiraOauthToken into ${file}")
    }
}
