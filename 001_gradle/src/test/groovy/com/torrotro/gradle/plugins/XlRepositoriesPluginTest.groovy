package com.torrotro.gradle.plugins

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class XlRepositoriesPluginTest {

    @Test
    void 'the id adds the local and the central repository'() {
        def project = ProjectBuilder.builder().build()
        project.plugins.apply('xl-repositories')
        assert project.repositories*.name == ['MavenLocal', 'MavenRepo']
    }
}
