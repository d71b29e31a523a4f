package com.torrotro.gradle.booter

import com.sun.net.httpserver.HttpServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

/** Runs examples/booter/build.gradle, building into a temporary folder, against the deploy server stand-in. */
class ServerBootPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    Project project() {
        def project = ProjectBuilder.builder().withProjectDir(new File('../examples/booter').canonicalFile)
                .withGradleUserHomeDir(folder.newFolder()).build()
        project.buildDir = folder.newFolder()
        project.evaluate()
        project
    }

    void run(Project project, String... names) {
        names.each { name ->
            project.tasks.getByName(name).with { task -> task.outputs.files*.parentFile*.mkdirs(); task.actions*.execute(task) }
        }
    }

    @Test
    void 'the server boots from its distribution, takes the provision script and is destroyed'() {
        def project = project()
        def home = new File(project.buildDir, 'booter/xl-deploy-9.0.0-server')
        run(project, 'serverZip', 'extractServer', 'copyLicense', 'writeServerConf', 'copyPlugins', 'initializeRepository')
        assert new File(home, 'conf/deployit.conf').text.contains('http.port=14516')
        assert new File(home, 'conf/deployit-license.lic').exists() && new File(home, 'plugins/hello-plugin.xldp').exists()
        try {
            run(project, 'startServer', 'cliZip', 'extractCli', 'runCliProvisionScript')
            assert new File(home, 'server.log').text.contains('Deploy server stand-in listening on port 14516')
            assert new File(home, 'repository/scripts/provision.py').text == project.file('provision.py').text
        } finally {
            run(project, 'shutdownServer', 'deleteServer')
        }
        assert !home.exists()
        // with no server running the shutdown only logs it
        run(project, 'shutdownServer')
    }

    @Test
    void 'a server that still answers after the shutdown post fails the shutdown'() {
        def server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        server.createContext('/') { exchange -> exchange.sendResponseHeaders(200, -1); exchange.close() }
        server.start()
        try {
            def project = project()
            project.xlServer.with { httpPort = server.address.port; totalTries = 2; sleepTime = 0 }
            assert shouldFail(GradleException) { run(project, 'shutdownServer') }.message == 'Server failed to stop'
        } finally {
            server.stop(0)
        }
    }
}
