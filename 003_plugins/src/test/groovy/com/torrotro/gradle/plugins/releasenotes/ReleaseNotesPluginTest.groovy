package com.torrotro.gradle.plugins.releasenotes

import com.sun.net.httpserver.HttpServer
import com.torrotro.stubs.JiraServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

class ReleaseNotesPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()
    HttpServer jira
    File issues

    @Before
    void startJira() {
        issues = folder.newFile('issues.txt')
        jira = JiraServer.start(issues.path, 'jira', 'secret', 0)
    }

    @After
    void stopJira() {
        jira.stop(0)
    }

    Project project(Map properties) {
        def project = ProjectBuilder.builder().withName('product').withProjectDir(folder.newFolder())
                .withGradleUserHomeDir(folder.newFolder()).build()
        ([jiraHost: "http://localhost:${jira.address.port}", jiraUsername: 'jira', jiraPassword: 'secret'] + properties)
                .each { name, value -> project.ext.set(name, value) }
        project.version = '1.0.0-SNAPSHOT'
        project.apply(plugin: ReleaseNotesPlugin)
        project
    }

    void run(Project project, String name) {
        project.tasks.getByName(name).with { task -> task.actions*.execute(task) }
    }

    @Test
    void 'release notes list the resolved issues of the version over several pages'() {
        issues.text = (1..150).collect { "P-$it\tproduct-1.0.0\tBug\tDone\tfix $it" }.join('\n') +
                '\nP-200\tproduct-1.0.0\tAPI Change\tClosed\tnew call\nP-300\tproduct-2.0.0\tBug\tDone\tlater\n'
        def project = project([:])
        shouldFail(GradleException) { run(project, 'validateReleaseNotesPresent') }
        run(project, 'validateJiraTickets')
        run(project, 'generateReleaseNotes')
        run(project, 'validateReleaseNotesPresent')
        def notes = project.file('build/doc/releasenotes/release-1.0.0-jira-generated.markdown').readLines()
        assert notes.take(3) == ['#### API changes', '', '* [P-200] - new call']
        assert notes.count { it.startsWith('* [P-') } == 151 && !notes.contains('* [P-300] - later')
    }

    @Test
    void 'unresolved tickets of the version fail the validation'() {
        issues.text = 'P-1\tproduct-1.0.0\tBug\tIn Progress\tslow\nP-2\tproduct-1.0.0\tBug\tResolved\tfast\n'
        assert shouldFail(GradleException) { run(project([:]), 'validateJiraTickets') }.message ==
                'Validation of JIRA tickets failed: see 1 errors above'
    }

    @Test
    void 'a generated and saved OAuth token is used over the basic credentials'() {
        issues.text = 'P-1\tproduct-1.0.0\tBug\tDone\tfix\n'
        def project = project(jiraPassword: 'wrong')
        shouldFail(GradleException) { run(project, 'validateJiraTickets') }
        run(project, 'getJiraOauthToken')
        run(project, 'getAndSaveJiraOauthToken')
        run(project, 'validateJiraTickets')
        assert new File(project.gradle.gradleUserHomeDir, 'gradle.properties').text.contains("jiraOauthToken=${project.jira.oauthToken}")
    }
}
