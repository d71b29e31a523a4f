/*
 * Tests the dependency tasks on a copy of the examples/dependency build in a temporary folder.
 * Each test builds a root and a platform project with ProjectBuilder, evaluates them so their
 * build scripts register the tasks, then runs the task actions directly instead of through
 * Gradle's scheduler. Results are read from the exported build/conf/dependencies.conf, from files
 * written next to it and from the exceptions the actions throw. Helpers edit that conf text
 * beforehand to set up stale imports, overrides and unusual version keys.
 */
package com.torrotro.gradle.dependency.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tasks as examples/dependency registers them, on a copy of that build. */
public class DependencyTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;

    @Before
    public void copyExample() throws IOException {
        dir = folder.newFolder("dependency");
        // The path is resolved against the working directory, so the tests must run from a
        // directory that has examples as a sibling.
        Path example = Path.of("../examples/dependency");
        try (Stream<Path> paths = Files.walk(example)) {
            // Path.startsWith compares whole name elements, so build/x is skipped while a folder
            // such as buildSrc is still copied.
            for (Path path : (Iterable<Path>) paths.filter(path -> !example.relativize(path).startsWith("build"))::iterator) {
                Path target = dir.toPath().resolve(example.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // The target folder is new for each test, so copying without REPLACE_EXISTING
                    // never meets an existing file.
                    Files.copy(path, target);
                }
            }
        }
    }

    private Project build() throws IOException {
        // A new user home folder is made on each call, so every built project gets its own Gradle
        // cache directory.
        Project root = ProjectBuilder.builder().withProjectDir(dir).withName("dependency")
                .withGradleUserHomeDir(folder.newFolder()).build();
        // The platform project is a child of root, and both are evaluated explicitly, root first,
        // because ProjectBuilder does not apply build scripts until evaluate is called.
        Project platform = ProjectBuilder.builder().withParent(root).withName("platform")
                .withProjectDir(new File(dir, "platform")).build();
        ((ProjectInternal) root).evaluate();
        ((ProjectInternal) platform).evaluate();
        return root;
    }

    private static void run(Project project, String... paths) {
        for (String path : paths) {
            // getByPath accepts a plain task name of this project as well as an absolute path such
            // as :platform:stagePublication.
            Task task = project.getTasks().getByPath(path);
            // The parent directories of declared outputs are created here because running actions
            // directly skips the preparation Gradle does before a task runs.
            task.getOutputs().getFiles().forEach(file -> file.getParentFile().mkdirs());
            // Actions run in order on the calling thread, and task dependencies are not run, so
            // callers list prerequisite tasks themselves.
            task.getActions().forEach(action -> action.execute(task));
        }
    }

    private String conf() throws IOException {
        return Files.readString(dir.toPath().resolve("build/conf/dependencies.conf"));
    }

    @Test
    public void theCheckReportsTheVersionThatDiffersFromTheUpstreamBom() throws IOException {
        Project project = build();
        GradleException failure = assertThrows(GradleException.class, () -> run(project, "checkAlignment"));
        // The example exports lib-a at 1.0 while the upstream BOM selects 2.0, so the check fails
        // with exactly this one mismatch.
        assertEquals("Dependency management alignment check failed:\n - org.example:lib-a exported 1.0 but upstream selected 2.0",
                failure.getMessage());
    }

    @Test
    public void alignmentRewritesTheSharedVersionKeyThenFindsNothingToAlign() throws IOException {
        // The first run rewrites libA from 1.0 to 2.0 and keeps the ${libA} reference; a second
        // run on a freshly built project must leave the file unchanged.
        run(build(), "alignDependencies");
        String aligned = conf();
        assertTrue(aligned.contains("libA = \"2.0\"") && aligned.contains("\"org.example:lib-a:${libA}\""));
        run(build(), "alignDependencies");
        assertEquals(aligned, conf());
    }

    /** Imports a copy of the exported conf with libA at the given version, after the given sources, into the task. */
    private Path importCopy(Project project, String version, String... before) throws IOException {
        Path imported = dir.toPath().resolve("build/conf/imported.conf");
        // Every "= \"1.0\"" in the exported text is replaced, so version "1.1" turns libA = "1.0"
        // into libA = "1.1"; the copy is then listed last in the task's ordered sources, after the
        // paths in before.
        Files.writeString(imported, conf().replace("= \"1.0\"", "= \"" + version + "\""));
        ((AlignDependenciesTask) project.getTasks().getByName("alignDependencies")).getOrderedSourcePaths()
                .set(Stream.concat(Stream.of(before), Stream.of(imported.toString())).toList());
        return imported;
    }

    @Test
    public void aStaleImportedSourceIsNotEdited() throws IOException {
        Project project = build();
        // The import claims 1.1 while the export says 1.0, so alignment must fail and leave the
        // imported file as it was.
        Path imported = importCopy(project, "1.1");
        GradleException failure = assertThrows(GradleException.class, () -> run(project, "alignDependencies"));
        assertTrue(failure.getMessage().contains("org.example:lib-a has stale imported source: exported version 1.0 does not match source version 1.1"));
        assertTrue(Files.readString(imported).contains("libA = \"1.1\""));
    }

    @Test
    public void theFirstImportedSourceDeclaringAVersionKeyOverridesTheLaterOnesAndIsTheOneEdited() throws IOException {
        Project project = build();
        Path override = dir.toPath().resolve("build/conf/override.conf");
        // The override declares libA at 1.0, the same as the export, and is placed before an
        // imported copy at 0.9.
        Files.writeString(override, "dependencyManagement.versions.libA = \"1.0\"\n");
        Path imported = importCopy(project, "0.9", override.toString());
        run(project, "alignDependencies");
        // Only the first source that declares libA is rewritten to 2.0; the later import keeps 0.9
        // and raises no stale error, because the override comes before it.
        assertEquals("dependencyManagement.versions.libA = \"2.0\"\n", Files.readString(override));
        assertTrue(Files.readString(imported).contains("libA = \"0.9\""));
    }

    @Test
    public void theStagedPublicationHoldsThePlatformInAMavenLayout() throws IOException {
        Project project = build();
        // These tasks are listed in dependency order because run does not follow task
        // dependencies.
        run(project, ":platform:copyRepository", ":platform:generateMetadataFileForPlatformPublication",
                ":platform:generatePomFileForPlatformPublication", ":platform:stagePublication");
        // Maven layout: group org.example becomes org/example, followed by the artifact and
        // version directories.
        Path module = dir.toPath().resolve("build/published/org/example/platform/1.0");
        assertTrue(Files.readString(module.resolve("platform-1.0.pom")).contains("<artifactId>lib-a</artifactId>"));
        assertTrue(Files.exists(module.resolve("platform-1.0.module")));
        // The staged platform conf must equal the root's exported conf byte for byte.
        assertEquals(conf(), Files.readString(module.resolve("platform-1.0.conf")));
    }

    /** Writes the exported conf as the example's, with these version keys added and this dependency notation for lib-a. */
    private void writeConf(String versions, String libA) throws IOException {
        Path conf = dir.toPath().resolve("build/conf/dependencies.conf");
        Files.createDirectories(conf.getParent());
        // Starts from the example's source dependencies.conf, not a built one, adds the extra
        // version lines after libA and swaps lib-a's notation, which requires both exact strings
        // to be present in the example.
        Files.writeString(conf, Files.readString(dir.toPath().resolve("dependencies.conf"))
                .replace("libA = \"1.0\"", "libA = \"1.0\"\n" + versions).replace("\"org.example:lib-a:${libA}\"", libA));
    }

    @Test
    public void aBareVersionKeyIsReadWholeBesideAKeyThatBeginsIt() throws IOException {
        // lib is a prefix of libA, and $libA without braces must still be read as the whole key
        // libA.
        writeConf("lib = \"0.1\"", "\"org.example:lib-a:$libA\"");
        run(build(), "alignDependencies");
        assertTrue(conf().contains("libA = \"2.0\""));
    }

    /**
     * The timeout makes the test fail instead of hanging if resolving g and h loops forever.
     */
    @Test(timeout = 60000)
    public void aGroupKeyThatRefersBackToItselfLeavesItsDeclarationOutOfThePlan() throws IOException {
        // g and h refer to each other, so lib-c's group never resolves, yet libA must still be
        // aligned.
        writeConf("g = \"${h}\", h = \"${g}\"", "\"org.example:lib-a:${libA}\"\n\"${g}:lib-c:1.0\"");
        run(build(), "alignDependencies");
        assertTrue(conf().contains("libA = \"2.0\""));
    }
}
