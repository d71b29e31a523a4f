/*
 * Runs a Jira REST search for a JQL query across every result page and hands all the matching
 * issues to a caller's closure. A subclass calls jiraSearchWithCallback, which reads the project's
 * jira extension and starts at page zero. Each page is fetched with OAuth when a token is set, and
 * with basic authentication otherwise. The parsed JSON goes to a per-page closure that either
 * fetches the next page or passes the accumulated list to the callback.
 */
package com.torrotro.gradle.plugins.jira

import com.torrotro.gradle.plugins.jira.oauth.AtlassianOAuthClient
import com.torrotro.gradle.plugins.jira.oauth.XlGradleJiraOAuth
import groovy.json.JsonSlurper
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method
import groovyx.net.http.URIBuilder
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import java.nio.charset.StandardCharsets

abstract class JiraSearchTask extends DefaultTask {

    Object jiraSearchWithCallback(String jql, String summaryField, Closure callback) {
        logger.lifecycle("Fetching JIRA tickets for JQL: $jql")
        def jira = project.jira as JiraPluginExtension
        return jiraSearchAllPages(jira, jql, summaryField, [], 0, logger, callback)
    }

    /**
     * collectedIssues carries the issues gathered so far through the recursive calls, and page
     * counts from zero.
     */
    private static Object jiraSearchAllPages(JiraPluginExtension jira, String jql, String summaryField, List collectedIssues, int page, Logger logger, Closure callback) {
        String apiUrl = jira.host
        URIBuilder url = new URIBuilder(apiUrl)
        url.path = '/rest/api/2/search'
        // startAt is page times the fixed page size of 100, so page 2 starts at issue 200; the
        // fields always include issuetype, status and summary, followed by summaryField.
        url.query = [
                jql       : jql,
                fields    : String.format("issuetype,status,summary,%s", summaryField),
                maxResults: 100,
                startAt   : page * 100
        ]
        logger.info("Fetching a page of issues by URL: ${url.toURL()}")

        // Collects the issues of this page and fetches the next page while more results remain
        def jsonResponseCallback = { json ->
            def issues = json.issues as List
            logger.info("Found ${issues.size()} issues on page $page")
            collectedIssues += issues
            if (!issues.isEmpty() && json.total > json.maxResults) {
                // total exceeding maxResults stays the same on every page, so only an empty page
                // ends the recursion: with a total of 250, pages 0, 1 and 2 return 100, 100 and 50
                // issues, and the empty page 3 triggers the callback.
                return jiraSearchAllPages(jira, jql, summaryField, collectedIssues, page + 1, logger, callback)
            } else {
                return callback(collectedIssues)
            }
        }

        // A set OAuth token wins even when a username and password are also configured.
        if (jira.oauthToken) {
            return callWithOAuth(apiUrl, url.toURL(), jira.oauthToken, jsonResponseCallback)
        } else if (jira.username && jira.password) {
            return callWithBasicAuthentication(url.toURL(), jira.username, jira.password, jsonResponseCallback)
        } else {
            throw new IllegalArgumentException(
                    "Neither 'jiraOauthToken' nor 'jiraUsername' with 'jiraPassword' " +
                            "properties are specified in your ~/.gradle/gradle.properties. " +
                            "Run ${JiraPlugin.SAVE_JIRA_ACCESS_TOKEN_TASK} task to generate JIRA access token.")
        }
    }

    private static Object callWithBasicAuthentication(URL url, String username, String password, callback) {
        def http = new HTTPBuilder(url)
        return http.request(Method.GET, ContentType.JSON) {
            // Joins the credentials with a colon and Base64-encodes them for the Basic scheme.
            def userPassBase64 = "$username:$password".toString().bytes.encodeBase64()
            headers['Authorization'] = "Basic $userPassBase64".toString()

            // Includes the response body, read as UTF-8, in the build failure when a body is
            // present.
            response.failure = { resp ->
                def errorContent = ''
                if (resp?.entity?.content) {
                    errorContent = resp.entity.content.getText(StandardCharsets.UTF_8.name())
                }

                throw new GradleException("Failed getting JIRA issues with status ${resp.statusLine.statusCode}, error: $errorContent")
            }

            def success = { resp, json ->
                callback(json)
            }

            response.success = success
            return success
        }
    }

    private static callWithOAuth(String jiraApiUrl, URL requestUrl, String accessToken, callback) {
        // The OAuth client is built from the Jira host, and the response text is parsed here
        // rather than by HTTPBuilder.
        AtlassianOAuthClient jiraOAuthClient = XlGradleJiraOAuth.getClient(jiraApiUrl)
        def response = jiraOAuthClient.makeAuthenticatedRequest(requestUrl.toString(), accessToken)
        def json = new JsonSlurper().parseText(response)
        callback(json)
    }

}
