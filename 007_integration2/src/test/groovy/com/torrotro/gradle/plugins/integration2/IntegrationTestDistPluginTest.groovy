package com.torrotro.gradle.plugins.integration2

import com.sun.net.httpserver.HttpServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

/** Runs examples/integration/build.gradle, building into a temporary folder, against the deploy server stand-in. */
class IntegrationTestDistPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    Project project(Map properties) {
        def project = ProjectBuilder.builder().withProjectDir(new File('../examples/integration').canonicalFile)
                .withGradleUserHomeDir(folder.newFolder()).build()
        project.buildDir = folder.newFolder()
        properties.each { name, value -> project.ext.set(name, value) }
        project.evaluate()
        project
    }

    void run(Project project, String... names) {
        names.each { name ->
            project.tasks.getByName(name).with { task -> task.outputs.files*.parentFile*.mkdirs(); task.actions*.execute(task) }
        }
    }

    @Test
    void 'the distribution spins up under its context root, is provisioned and torn down'() {
        def project = project(xlDeployVersion: '9.0.0', xlDeployLicense: '../booter/deployit-license.lic')
        def home = new File(project.buildDir, 'integration-server/xl-deploy-9.0.0-server')
        run(project, 'shutdownIntegrationServer', 'serverZip', 'extractServerDist', 'cliZip', 'extractServerCli',
                'copyLicense', 'writeServerConf', 'writeCentralConfigFile', 'writeDeployRepositoryYaml', 'copyPlugins',
                'initializeServerRepository')
        assert new File(home, 'conf/deployit.conf').text.contains('http.port=14517\nhttp.bind.address=0.0.0.0\nhttp.context.root=/deploy\n')
        assert new File(home, 'conf/central-config.version').text == 'central.configuration.version=10.1.0\n'
        assert new File(home, 'centralConfiguration/deploy-repository.yaml').text.contains('db-url: "jdbc:derby:repository/db;create=true"')
        assert new File(home, 'plugins/xld-official/hello-plugin.xldp').exists()
        try {
            run(project, 'launchIntegrationServer', 'provisionIntegrationServer')
            assert new File(home, 'repository/scripts/provision.py').exists()
        } finally {
            run(project, 'shutdownIntegrationServer', 'deleteServerFolder')
        }
        assert !home.parentFile.exists()
    }

    @Test
    void 'a server that still answers after the shutdown post fails the shutdown'() {
        def server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        server.createContext('/') { exchange -> exchange.sendResponseHeaders(200, -1); exchange.close() }
        server.start()
        try {
            def project = project(xlDeployVersion: '9.0.0')
            project.integrationServer.with { httpPort = server.address.port; totalTries = 2; sleepTime = 0 }
            assert shouldFail(GradleException) { run(project, 'shutdownIntegrationServer') }.message == 'Server failed to stop'
        } finally {
            server.stop(0)
        }
    }
}
