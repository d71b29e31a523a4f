package com.torrotro.gradle.plugins

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class XLMetricsPluginTest {
    @Test
    void 'the metrics settings come from the project properties'() {
        def project = ProjectBuilder.builder().build()
        [metricsIndexName: 'builds', elasticHostname: 'es', elasticPort: '9201', elasticUsername: 'me', elasticPassword: 'pw']
                .each { name, value -> project.ext.set(name, value) }
        project.apply(plugin: XLMetricsPlugin)
        project.metrics.with {
            assert [indexName, hostname, httpPort, esBasicAuthUsername, esBasicAuthPassword] == ['builds', 'es', 9201, 'me', 'pw']
        }
    }

    @Test
    void 'the index name defaults to the root project name'() {
        def child = ProjectBuilder.builder().withParent(ProjectBuilder.builder().withName('product').build()).build()
        child.apply(plugin: XLMetricsPlugin)
        assert child.metrics.indexName == 'product'
    }
}
