/*
 * The Jira connection settings that JiraPlugin fills from the project properties.
 */
package com.torrotro.gradle.plugins.jira

import org.gradle.api.Project

class JiraPluginExtension {
    Project project
    String host
    String username
    String password
    String oauthToken
}
