/*
 * Filters parsed Jira issue lists by status name, keeping or dropping issues whose status is in a
 * given collection.
 */
package com.torrotro.gradle.plugins.jira

class JiraUtils {

    // Keeps the issues whose status name is not one of the given statuses
    static filterStatusNot(List issuesJson, statuses) {
        issuesJson.findAll {
            // Each issue needs a fields.status.name path; statuses may be any collection
            // supporting contains.
            def status = it.fields.status.name
            !statuses.contains(status)
        }
    }

    // Keeps the issues whose status name is one of the given statuses
    static filterStatus(List issuesJson, statuses) {
        issuesJson.findAll {
            def status = it.fields.status.name
            statuses.contains(status)
        }
    }

}
