package com.torrotro.gradle.documentation.markdown

import com.torrotro.gradle.documentation.markdown.tasks.GenerateDocumentation
import com.torrotro.gradle.plugins.utils.DocumentationUpload
import com.torrotro.gradle.upload.tasks.CopyRemote
import com.torrotro.stubs.DocumentationSshServer
import org.gradle.api.Project
import org.gradle.api.ProjectConfigurationException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DocumentationPluginsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    Project project(String name = 'docs', Project parent = null) {
        def project = ProjectBuilder.builder().withName(name).withParent(parent)
                .withProjectDir(new File(folder.root, name)).build()
        project.ext.docHost = 'localhost'
        project.ext.docUserName = 'docs'
        project.ext.docPassword = 'secret'
        project.ext.docPath = '/site'
        project.version = '2.3.0'
        project
    }

    GenerateDocumentation generateTask(Project project) {
        project.plugins.apply(DocumentGeneratorPlugin)
        project.tasks.create('generateDocs', GenerateDocumentation) {
            srcDir = project.file('src')
            outputDir = project.file('build/docs')
        }
    }

    static void run(task) {
        task.actions.each { it.execute(task) }
    }

    @Test
    void 'generateDocs runs the document generator on the markdown files with the docgen settings'() {
        def project = project()
        def task = generateTask(project)
        project.file('src').mkdirs()
        project.file('src/intro.markdown').text = '# {{title}} {{version}}'
        project.file('src/usage.markdown').text = 'Usage of {{title}}'
        project.file('build/docgen-resources').mkdirs()
        ['template.html': '{{header}}{{body}}{{footer}}', 'header.html': '<h>', 'footer.html': '</h>'].each { name, text ->
            project.file("build/docgen-resources/$name").text = text
        }
        project.ext.docgen = [title: 'Manual', 'usage.title': 'Guide']
        project.dependencies.add('docgenerator', project.files(System.getProperty('java.class.path')
                .split(File.pathSeparator).findAll { !it.contains('gradle-api') }))
        task.outputDir.mkdirs()
        run(task)
        assert new File(task.outputDir, 'intro.html').text.trim() == '<h><h1>Manual 2.3.0</h1>\n</h>'
        assert new File(task.outputDir, 'usage.html').text.trim() == '<h><p>Usage of Guide</p>\n</h>'
    }

    @Test
    void 'the archive plug-in zips and uploads each documentation task, the combined one all projects'() {
        def root = project()
        def child = project('manual', root)
        root.plugins.apply(DocumentCombinedArchivePlugin)
        root.combinedDocumentation.pathSuffix = 'all'
        def task = generateTask(child)
        child.plugins.apply(DocumentArchivePlugin)
        child.evaluate()

        def zip = child.tasks.getByName(DocumentArchivePlugin.ZIP_TASK_NAME)
        assert zip.taskDependencies.getDependencies(zip) == [task] as Set
        CopyRemote upload = child.tasks.getByName('uploadGenerateDocs')
        assert [upload.hostname, upload.username, upload.password] == ['localhost', 'docs', 'secret']
        assert upload.destinationPath == '/site/releases/2.3/manual'
        def combined = root.tasks.getByName(DocumentCombinedArchivePlugin.COMBINED_DOCUMENTATION_TASK_NAME)
        assert combined.taskDependencies.getDependencies(combined) == [task] as Set
        CopyRemote combinedUpload = root.tasks.getByName(DocumentCombinedArchivePlugin.UPLOAD_DOCUMENTATION_TASK_NAME)
        assert combinedUpload.destinationPath == '/site/releases/2.3/docs'
        assert root.file(combinedUpload.source) == combined.destinationDir && combined.destinationDir.name == 'all'
    }

    @Test
    void 'the upload path keeps major and minor of the version and an extension of another type is refused'() {
        assert DocumentationUpload.getPath('/docs', '8.1.2-SNAPSHOT', 'app') == '/docs/releases/8.1/app'
        def project = project()
        project.extensions.add('taken', 'a string')
        try {
            DocumentationUpload.createUploadDocumentationTask(project, 'upload', 'taken')
            assert false
        } catch (ProjectConfigurationException e) {
            assert e.message.startsWith('Extension [taken] is already defined')
        }
    }

    @Test
    void 'the upload copies the folder to the documentation server'() {
        def site = folder.newFolder('site')
        System.setProperty('org.apache.sshd.security.provider.BC.enabled', 'false')
        Thread.startDaemon { DocumentationSshServer.main(site.path, 'docs', 'secret') }
        def project = project()
        project.file('html/img').mkdirs()
        project.file('html/index.html').text = 'index'
        project.file('html/img/logo.txt').text = 'logo'
        def upload = DocumentationUpload.createUploadDocumentationTask(project, 'upload')
        upload.source = project.file('html')
        sleep 2000
        run(upload)
        assert new File(site, 'site/releases/2.3/docs/index.html').text == 'index'
        assert new File(site, 'site/releases/2.3/docs/img/logo.txt').text == 'logo'
    }
}
