/*
 * Registers a Gradle plugin that creates a "jira" extension filled from project properties and
 * adds two token tasks, with saving depending on generating. Once the build script has been
 * evaluated, if no token and no complete username/password pair is set, each JiraSearchTask is
 * made to depend on the save task.
 */
package com.torrotro.gradle.plugins.jira

import com.torrotro.gradle.plugins.jira.oauth.GenerateJiraAccessToken
import com.torrotro.gradle.plugins.jira.oauth.SaveJiraAccessToken
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class JiraPlugin implements Plugin<Project> {

    public static final String PLUGIN_EXTENSION_NAME = "jira"

    public static final String GENERATE_JIRA_ACCESS_TOKEN_TASK = "getJiraOauthToken"

    public static final String SAVE_JIRA_ACCESS_TOKEN_TASK = "getAndSaveJiraOauthToken"

    @Override
    void apply(Project project) {
        def ext = addExtensions(project)
        def getTokenTask = project.tasks.create(GENERATE_JIRA_ACCESS_TOKEN_TASK, GenerateJiraAccessToken).configure {
            description = "Generate an OAuth token for your account in JIRA"
            group = "Other"
        }
        def setTokenTask = project.tasks.create(SAVE_JIRA_ACCESS_TOKEN_TASK, SaveJiraAccessToken).configure {
            description = "Generate JIRA OAuth token and save it into your ~/.gradle/gradle.properties"
            group = "Other"
            // Makes the generate task run before the save task.
            dependsOn(getTokenTask)
        }

        addOAuthTaskIfNeeded(project, ext, setTokenTask)
    }

    // Without an OAuth token or full credentials, JIRA search tasks first obtain and save a token
    private static addOAuthTaskIfNeeded(Project project, JiraPluginExtension ext, Task setTokenTask) {
        // Runs after the build script is evaluated, so values it sets on the extension are seen.
        // Only tasks existing at that point are wired.
        project.afterEvaluate {
            // Both username and password are needed. A username alone with no token still adds the
            // dependency.
            if (!ext.oauthToken && !(ext.username && ext.password)) {
                project.tasks.each { task ->
                    if (task instanceof JiraSearchTask) {
                        task.dependsOn(setTokenTask)
                    }
                }
            }
        }
    }

    private static def addExtensions(Project p) {
        def ext = p.extensions.create(JiraPlugin.PLUGIN_EXTENSION_NAME, JiraPluginExtension)
        // `with` resolves names against ext first, so `project` below reads the ext.project just
        // assigned; it must be set first.
        ext.with {
            project = p
            // Only host has a default; the other values stay null when their property is absent.
            host = getProjectProperty(project, 'jiraHost', "https://issues.example")
            username = getProjectProperty(project, 'jiraUsername')
            password = getProjectProperty(project, 'jiraPassword')
            oauthToken = getProjectProperty(project, 'jiraOauthToken')
        }
        ext
    }

    private static def getProjectProperty(Project project, String name, def defaultValue = null) {
        project.hasProperty(name) ? project[name] : defaultValue
    }
}
