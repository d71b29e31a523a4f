package com.torrotro.deployit.documentation

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DocumentGeneratorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    File write(String name, String text) {
        def file = new File(folder.root, name)
        file.parentFile.mkdirs()
        file.text = text
        file
    }

    File generate(Map properties, List<String> extra = [],
                  Map sources = ['intro.markdown': '# Intro {{title}}', 'usage.markdown': '*use* it', 'step-sample.markdown': 'Does a sample.']) {
        def out = new File(folder.root, 'out')
        out.mkdirs()
        def props = write('doc.properties', properties.collect { k, v -> "$k=$v" }.join('\n'))
        def template = write('template.html', '<title>{{title}}</title>{{header}}{{body}}{{footer}}')
        write('header.html', '<h>{{title}}</h>')
        def args = ['-workingDir', out.path, '-htmlTemplate', template.toURI().toString(), '-properties', props.path,
                    '-htmlHeader', new File(folder.root, 'header.html').toURI().toString()]
        sources.each { name, text ->
            args += ['-source', write(name, text).path]
        }
        DocumentGenerator.main(*(args + extra))
        out
    }

    @Test
    void 'one page per main source, with per-document settings over root settings and resources copied'() {
        write('assets/logo.txt', 'logo')
        def out = generate([title: 'Root', 'usage.title': 'Usage'],
                ['-resource', new File(folder.root, 'assets').toURI().toString()])
        assert out.list().toList().sort() == ['assets', 'intro.html', 'usage.html']
        assert new File(out, 'intro.html').text.startsWith('<title>Root</title><h>Root</h><h1>Intro Root</h1>')
        assert new File(out, 'usage.html').text.contains('<title>Usage</title><h>Usage</h><p><em>use</em> it</p>')
        assert new File(out, 'assets/logo.txt').text == 'logo'
    }

    @Test
    void 'a single document holds every main source and the CI and step references'() {
        def out = generate(['singleDocument.appendCiReference': 'true', 'singleDocument.prefixes': 'test',
                            'singleDocument.appendStepReference': 'true',
                            'singleDocument.stepPackage': 'com.torrotro.deployit.documentation.teststeps'], ['-single'])
        def html = new File(out, 'singleDocument.html').text
        assert out.list().toList() == ['singleDocument.html']
        assert html.indexOf('Intro') < html.indexOf('<em>use</em>')
        assert html.contains('test.Archive') && !html.contains('other.Host')
        assert html.contains('<h3><a name="step-sample"></a>sample</h3>') && html.contains('<p>Does a sample.</p>')
        assert html.contains('<td>target</td><td>String</td><td>false</td>')
    }

    @Test
    void 'a step reference without its step package is left out, one without its markdown file fails'() {
        def html = new File(generate(['intro.appendStepReference': 'true']), 'intro.html').text
        assert !html.contains('step-reference')

        try {
            generate(['intro.appendStepReference': 'true', 'intro.stepPackage': 'com.torrotro.deployit.documentation.teststeps'],
                    [], ['intro.markdown': 'Intro'])
            assert false
        } catch (RuntimeException e) {
            assert e.cause.message == 'Please provide markdown file step-sample.markdown'
        }
    }
}
