package com.torrotro.gradle.plugins.npm.cleaner

import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NpmCleanerPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /** A build of the install task (or of another task) as Gradle runs it: task graph ready, then build finished. */
    Project build(String dependencies, boolean install = true) {
        def project = ProjectBuilder.builder().withProjectDir(folder.root).build()
        project.file('package.json').text = """{"dependencies": {$dependencies}, "devDependencies": {"b": "1"}}"""
        project.apply(plugin: NpmCleanerPlugin)
        project.npmCleaner.installTask = project.task('npmInstall')
        project.gradle.taskGraph.addEntryTasks([install ? project.tasks.npmInstall : project.task('other')])
        project.gradle.taskGraph.populate()
        project.file('node_modules/a').mkdirs()
        project.gradle.buildListenerBroadcaster.buildFinished(new BuildResult(project.gradle, null))
        project
    }

    @Test
    void 'node_modules is wiped when the dependencies change, and the new hash kept'() {
        def modules = new File(folder.root, 'node_modules')
        build('"a": "1"')
        def hash = new File(modules, 'package.json.md5').text
        new File(modules, 'kept').text = ''
        build('"a": "1"')
        assert new File(modules, 'kept').exists()
        build('"a": "2"')
        assert !new File(modules, 'kept').exists() && new File(modules, 'package.json.md5').text != hash
    }

    @Test
    void 'a build without the install task leaves node_modules alone'() {
        build('"a": "1"', false)
        assert !new File(folder.root, 'node_modules/package.json.md5').exists()
    }
}
