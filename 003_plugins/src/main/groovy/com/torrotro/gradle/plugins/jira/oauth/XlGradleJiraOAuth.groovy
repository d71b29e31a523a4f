/*
 * Gives the OAuth client for a Jira host.
 */
package com.torrotro.gradle.plugins.jira.oauth

class XlGradleJiraOAuth {
    static AtlassianOAuthClient getClient(String host) {
        new AtlassianOAuthClient(host)
    }
}
