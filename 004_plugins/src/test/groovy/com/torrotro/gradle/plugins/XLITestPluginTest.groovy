package com.torrotro.gradle.plugins

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class XLITestPluginTest {
    @Test
    void 'test leaves the itests out, itest runs only them with the given project properties'() {
        def project = ProjectBuilder.builder().build()
        project.apply(plugin: XLITestPlugin)
        project.apply(plugin: 'java')
        project.ext.testconfig = 'local'
        def itest = project.tasks.itest
        assert project.tasks.test.excludes == ['**/*Itest.*', '**/*ItestSuite.*'] as Set
        assert itest.includes == ['**/*Itest.*', '**/*ItestSuite.*'] as Set
        assert itest.reports.junitXml.destination == project.file('build/itest-results')
        itest.taskActions.first().execute(itest)
        assert itest.systemProperties == [testconfig: 'local']
    }
}
