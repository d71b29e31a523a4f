/*
 * The host's part for the examples (there is no Gradle distribution here): builds a ProjectBuilder project in the
 * example folder (and the subprojects its settings.gradle includes), sets its gradle.properties and the -P properties, applies its build.gradle, orders the named tasks through the project's own
 * task graph, runs each task's actions and fires buildFinished.
 * Usage: Runner.groovy <example> <task>... [-Pname=value ...]
 */
import org.gradle.BuildResult
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test

import javax.tools.ToolProvider
import org.gradle.testfixtures.ProjectBuilder

/** As Gradle does before a task runs: creates its output directories and the folders of its output files. */
static void createOutputs(task) {
    for (Class type = task.getClass(); type; type = type.superclass) {
        (type.declaredFields + type.declaredMethods).each { member ->
            def name = member.name.startsWith('get') ? member.name.substring(3).uncapitalize() : member.name
            if (member.getAnnotation(OutputDirectory) && task."$name") {
                task.project.file(task."$name").mkdirs()
            } else if (member.getAnnotation(OutputFile) && task."$name") {
                task.project.file(task."$name").parentFile.mkdirs()
            }
        }
    }
}

/**
 * Runs the task's actions. Gradle's java compiler and test executor are not in this host: a JavaCompile task compiles
 * through the JDK's compiler, a Test task runs its other actions, then its selected classes with JUnit's runner,
 * whose output goes to the task's results folder.
 */
static void execute(task) {
    if (task.inputs.hasSourceFiles && task.inputs.sourceFiles.empty) {
        println 'NO-SOURCE'
    } else if (task instanceof JavaCompile) {
        def files = task.source.files*.path
        if (files && ToolProvider.systemJavaCompiler.run(null, null, null,
                *(['-d', task.destinationDir.path, '-cp', task.classpath.asPath] + files))) {
            throw new RuntimeException("Compilation failed for ${task.path}")
        }
    } else if (task instanceof Test) {
        task.taskActions.findAll { it.displayName != 'Execute executeTests' }*.execute(task)
        def classes = []
        task.candidateClassFiles.visit { file ->
            if (!file.directory && !file.name.contains('$')) {
                classes << file.relativePath.pathString.replace('/', '.') - '.class'
            }
        }
        def results = task.reports.junitXml.destination
        results.mkdirs()
        def process = new ProcessBuilder(['java', '-cp', task.classpath.asPath] +
                task.systemProperties.collect { name, value -> "-D$name=$value".toString() } +
                ['org.junit.runner.JUnitCore'] + classes).redirectErrorStream(true).start()
        def output = process.inputStream.text
        new File(results, 'results.txt').text = output
        println output
        if (process.waitFor()) {
            throw new RuntimeException("Tests failed for ${task.path}, see ${results}")
        }
    } else {
        task.actions.each { action -> action.execute(task) }
    }
}

def examples = new File(getClass().protectionDomain.codeSource.location.path).parentFile
def example = args[0]
def projectDir = new File(examples, example).directory ? new File(examples, example) : new File(example)
def names = args.drop(1).findAll { !it.startsWith('-P') }
def properties = new Properties()
// as Gradle does, the user home's gradle.properties (here build/userHome) wins over the project's
[new File(projectDir, 'gradle.properties'), new File(projectDir, 'build/userHome/gradle.properties')].each { file ->
    if (file.file) {
        file.withInputStream { properties.load(it) }
    }
}
args.drop(1).findAll { it.startsWith('-P') }.each {
    def pair = it.substring(2).split('=', 2)
    properties[pair[0]] = pair.length > 1 ? pair[1] : ''
}

// settings.gradle may name the root project and include subprojects (folders of the project directory)
def included = []
def rootProject = [name: projectDir.canonicalFile.name]
def settings = new File(projectDir, 'settings.gradle')
if (settings.file) {
    new GroovyShell(new Binding(include: { String... paths -> included.addAll(paths) }, rootProject: rootProject))
            .evaluate(settings)
}
def project = ProjectBuilder.builder().withProjectDir(projectDir.canonicalFile).withName(rootProject.name)
        .withGradleUserHomeDir(new File(projectDir, 'build/userHome')).build()
properties.each { name, value -> project.ext.set(name, value) }
def subprojects = included.collect {
    ProjectBuilder.builder().withParent(project).withName(it).withProjectDir(new File(project.projectDir, it)).build()
}
// evaluating applies each project directory's build.gradle and fires afterEvaluate
([project] + subprojects).each { it.evaluate() }

def graph = project.gradle.taskGraph
graph.addEntryTasks(names.collectMany { it.contains(':') ? [project.tasks.getByPath(it)] : project.getTasksByName(it, true) })
graph.populate()
Throwable failure = null
try {
    graph.allTasks.each { task ->
        println "> Task ${task.path}"
        createOutputs(task)
        execute(task)
    }
} catch (Throwable e) {
    failure = e
}
project.gradle.buildListenerBroadcaster.buildFinished(new BuildResult(project.gradle, failure))
if (failure) {
    throw failure
}
println 'BUILD SUCCESSFUL'
// Gradle's services may leave threads running (its memory manager); the build is over, as it is when Gradle ends
System.exit(0)
