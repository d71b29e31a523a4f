package com.torrotro.gradle.release

import com.torrotro.gradle.release.semver.LenientSemverParser
import org.ajoberstar.grgit.Grgit
import org.ajoberstar.grgit.Tag
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

/** Runs examples/release/build.gradle, which selects the strategies as a user's build does, on the repository it creates. */
class ReleaseExampleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()
    File dir

    @Before
    void createRepository() {
        dir = folder.newFolder('release')
        new File(dir, 'build.gradle').text = new File('../examples/release/build.gradle').text
        run([:], 'createRepository')
    }

    Project run(Map properties, String... tasks) {
        def project = ProjectBuilder.builder().withProjectDir(dir).withName('release').build()
        properties.each { name, value -> project.ext.set(name, value) }
        project.evaluate()
        tasks.each { name -> project.tasks.getByName(name).with { task -> task.actions*.execute(task) } }
        project
    }

    String version(Map properties) {
        run(properties).version.toString()
    }

    @Test
    void 'an explicit version is taken only above the nearest tag'() {
        assert version('release.explicit': '1.3.0', 'release.stage': 'rc') == '1.3.0-rc.1'
        def e = shouldFail(GradleException) { version('release.explicit': '1.2.0-rc.1') }
        assert e.message.contains('cannot be lower than or equal to nearest (1.2.0-rc.1)')
    }

    @Test
    void 'a pre-release follows the nearest tag of its stage, tags named after the project read leniently'() {
        assert version('release.stage': 'rc') == '1.2.0-rc.2'
        assert version('release.stage': 'beta') == '1.2.0-beta.1'
    }

    @Test
    void 'a final version after a pre-release is its normal version, the explicit scope dropped'() {
        assert version('release.stage': 'final', 'release.scope': 'major') == '1.2.0'
    }

    @Test
    void 'a maintenance branch releases patches of its own line only'() {
        def git = Grgit.open(dir: new File(dir, 'build/repo'))
        git.checkout(branch: '1.0.x-maintenance')
        assert version('release.stage': 'final') == '1.0.1'
        assert shouldFail(GradleException) { version('release.stage': 'final', 'release.scope': 'minor') }.message ==
                "Cannot increment scope 'MINOR' on maintenance branch '1.0.x-maintenance'"
        git.checkout(branch: '1.1.x-maintenance', createBranch: true)
        assert shouldFail(GradleException) { version('release.stage': 'final') }.message ==
                'Invalid branch (1.1.x-maintenance) for nearest normal (1.0.0).'
    }

    @Test
    void 'a strategy that disallows the scope refuses it'() {
        assert shouldFail(GradleException) { version('release.stage': 'sprint', 'release.scope': 'minor') }.message ==
                'Cannot set an explicit scope'
    }

    @Test
    void 'the sprint pre-release counts only sprint tags of the repository it is started in'() {
        def process = new ProcessBuilder('java', '--add-opens', 'java.base/java.lang=ALL-UNNAMED', '--add-opens',
                'java.base/java.util=ALL-UNNAMED', '-cp', System.getProperty('java.class.path'), 'groovy.ui.GroovyMain',
                new File('../examples/Runner.groovy').canonicalPath, dir.path, 'printVersion', '-Prelease.stage=sprint')
                .directory(new File(dir, 'build/repo')).redirectErrorStream(true).start()
        def output = process.inputStream.text
        assert process.waitFor() == 0 && output.contains('version 1.2.0-sprint.2')
    }

    @Test
    void 'the maintenance branch of a version is created and pushed'() {
        run([maintenanceOf: '1.2.0-rc.1'], 'createMaintenanceBranch')
        assert Grgit.open(dir: new File(dir, 'build/remote.git')).branch.list()*.name.contains('1.2.x-maintenance')
    }

    @Test
    void 'lenient tag forms'() {
        def parser = new LenientSemverParser(ProjectBuilder.builder().withName('lib').build())
        def parse = { String name -> parser.parseVersion(new Tag(fullName: "refs/tags/$name"))?.toString() }
        assert parse('lib-1.2') == '1.2.0'
        assert parse('lib-1.2.3-rc-1') == '1.2.3-rc.1'
        assert parse('lib-2.0+b7') == '2.0.0+b7'
        assert parse('v1.2.0') == null
    }
}
