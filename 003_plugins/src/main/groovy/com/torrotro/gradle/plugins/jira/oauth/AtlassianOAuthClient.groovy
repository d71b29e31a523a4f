/*
 * Stand-in for Atlassian's OAuth sign-in (a sign-in service, not rebuilt): it hands out a token
 * and sends it as a bearer token with each request.
 */
package com.torrotro.gradle.plugins.jira.oauth

class AtlassianOAuthClient {
    final String host

    AtlassianOAuthClient(String host) {
        this.host = host
    }

    String getAccessToken() {
        UUID.randomUUID().toString()
    }

    String makeAuthenticatedRequest(String url, String accessToken) {
        def connection = new URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty('Authorization', "Bearer $accessToken")
        connection.setRequestProperty('Accept', 'application/json')
        if (connection.responseCode >= 300) {
            throw new IOException("Jira answered ${connection.responseCode} for $url")
        }
        connection.inputStream.getText('UTF-8')
    }
}
