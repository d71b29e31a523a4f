/*
 * The host's part for the examples (there is no Gradle distribution here): builds a ProjectBuilder project in the
 * example folder, sets the -P properties, applies its build.gradle, orders the named tasks through the project's own
 * task graph, runs each task's actions and fires buildFinished.
 * Usage: Runner.groovy <example> <task>... [-Pname=value ...]
 */
import org.gradle.BuildResult
import org.gradle.testfixtures.ProjectBuilder

def examples = new File(getClass().protectionDomain.codeSource.location.path).parentFile
def example = args[0]
def projectDir = new File(examples, example).directory ? new File(examples, example) : new File(example)
def names = args.drop(1).findAll { !it.startsWith('-P') }
def properties = args.drop(1).findAll { it.startsWith('-P') }.collectEntries {
    def pair = it.substring(2).split('=', 2)
    [(pair[0]): pair.length > 1 ? pair[1] : '']
}

def project = ProjectBuilder.builder().withProjectDir(projectDir.canonicalFile).withName(projectDir.canonicalFile.name)
        .withGradleUserHomeDir(new File(projectDir, 'build/userHome')).build()
properties.each { name, value -> project.ext.set(name, value) }
project.evaluate() // applies the project directory's build.gradle and fires afterEvaluate

def graph = project.gradle.taskGraph
graph.addEntryTasks(names.collect { project.tasks.getByPath(it) })
graph.populate()
Throwable failure = null
try {
    graph.allTasks.each { task ->
        println "> Task ${task.path}"
        task.actions.each { action -> action.execute(task) }
    }
} catch (Throwable e) {
    failure = e
}
project.gradle.buildListenerBroadcaster.buildFinished(new BuildResult(project.gradle, failure))
if (failure) {
    throw failure
}
println 'BUILD SUCCESSFUL'
