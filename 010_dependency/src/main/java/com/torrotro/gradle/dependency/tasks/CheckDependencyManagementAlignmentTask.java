/*
 * Runs the shared DependencyAlignmentSupport analysis on the exported config and the two probe
 * configurations, and moves on to checking the published platform from outside the build only when
 * that analysis reports no failures. The probe configurations are plain fields set through setters
 * rather than Gradle properties, so they must be assigned before execution or the action fails at
 * once. The published check writes two throwaway Gradle projects into the task's temporary
 * directory and runs each one through ExecOperations. Each generated build throws when its
 * resolved version differs from the expected one.
 */
package com.torrotro.gradle.dependency.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecOperations;

/**
 * Verifies the dependency-management alignment of the built platform.
 *
 * <p>Gradle runs {@link #checkAlignment()} during execution. The task analyses
 * the exported dependencies against the resolved probes and, when a published
 * Maven repository is configured, runs child Gradle builds against it to check
 * that Gradle metadata and POM-only consumers receive the same representative
 * version. Analysis failures are reported together in one exception.</p>
 */
public class CheckDependencyManagementAlignmentTask extends DefaultTask {

    private final RegularFileProperty exportedConfFile;
    private final ListProperty<String> externalPlatformDependencies;
    /**
     * Optional local Maven repository that holds the published platform; relative path sensitivity
     * means moving the repository root alone does not change the task's inputs.
     */
    private final DirectoryProperty publishedRepositoryDirectory;
    /**
     * Group, artifact and version of the published platform, joined with colons into the platform
     * coordinate that the consumer imports.
     */
    private final Property<String> publicationGroup;
    private final Property<String> publicationArtifact;
    private final Property<String> publicationVersion;
    /**
     * Injected service used to start the child Gradle processes.
     */
    private final ExecOperations execOperations;
    private Configuration platformProbeConfiguration;
    private Configuration upstreamProbeConfiguration;

    /**
     * Gradle creates the task and injects both services; every property starts unset, so the
     * optional ones stay absent unless a build script configures them.
     */
    @Inject
    public CheckDependencyManagementAlignmentTask(ObjectFactory objects, ExecOperations execOperations) {
        this.exportedConfFile = objects.fileProperty();
        this.externalPlatformDependencies = objects.listProperty(String.class);
        this.publishedRepositoryDirectory = objects.directoryProperty();
        this.publicationGroup = objects.property(String.class);
        this.publicationArtifact = objects.property(String.class);
        this.publicationVersion = objects.property(String.class);
        this.execOperations = execOperations;
    }

    @InputFile
    public RegularFileProperty getExportedConfFile() {
        return exportedConfFile;
    }

    @Input
    public ListProperty<String> getExternalPlatformDependencies() {
        return externalPlatformDependencies;
    }

    /**
     * Absent by default; leaving it unset turns off the published consumer checks instead of
     * failing input validation.
     */
    @InputDirectory
    @Optional
    @PathSensitive(PathSensitivity.RELATIVE)
    public DirectoryProperty getPublishedRepositoryDirectory() {
        return publishedRepositoryDirectory;
    }

    @Input
    @Optional
    public Property<String> getPublicationGroup() {
        return publicationGroup;
    }

    @Input
    @Optional
    public Property<String> getPublicationArtifact() {
        return publicationArtifact;
    }

    @Input
    @Optional
    public Property<String> getPublicationVersion() {
        return publicationVersion;
    }

    @Internal
    public Configuration getPlatformProbeConfiguration() {
        return platformProbeConfiguration;
    }

    /**
     * Must be called before execution, because the action rejects a null probe.
     */
    public void setPlatformProbeConfiguration(Configuration configuration) {
        this.platformProbeConfiguration = configuration;
    }

    @Internal
    public Configuration getUpstreamProbeConfiguration() {
        return upstreamProbeConfiguration;
    }

    public void setUpstreamProbeConfiguration(Configuration configuration) {
        this.upstreamProbeConfiguration = configuration;
    }

    /**
     * Fails when the alignment analysis reports failures or published consumer
     * resolution differs from the in-build result.
     *
     * @throws GradleException when probes are missing or any check fails
     */
    @TaskAction
    public void checkAlignment() {
        // Runs before the analysis because the analysis needs both probes; a missing setter call
        // shows up here as a configuration error.
        if (platformProbeConfiguration == null || upstreamProbeConfiguration == null) {
            throw new GradleException("Dependency alignment probes were not configured");
        }
        DependencyAlignmentSupport.Analysis analysis = DependencyAlignmentSupport.analyze(
                exportedConfFile.get().getAsFile(),
                externalPlatformDependencies.get(),
                getProject(),
                platformProbeConfiguration,
                upstreamProbeConfiguration);
        // Published consumers are exercised only when the in-build analysis is clean, so a broken
        // alignment does not also spend time on child builds.
        if (analysis.failures.isEmpty()) {
            verifyPublishedConsumers(analysis.exported, analysis.platformResult);
        }
        // Tested separately from the check above; if the list was empty there, the published step
        // either returned or threw, so this branch fires for analysis failures.
        if (!analysis.failures.isEmpty()) {
            // Joins every failure into one message, one bulleted line each; for example, failures
            // a and b give "failed:\n - a\n - b".
            throw new GradleException("Dependency management alignment check failed:\n - " + String.join("\n - ", analysis.failures));
        }
    }

    /**
     * Skips work unless all four published-repository properties are present.
     * When enabled, selects one module with a single concrete exported version
     * that the platform resolved, then executes both metadata-enabled and
     * forced-POM resolution checks.
     *
     * @param exportedDependencies dependencies from the exported config
     * @param platformResult resolved target-platform selections
     * @throws GradleException when either external consumer build fails
     */
    private void verifyPublishedConsumers(DependencyAlignmentSupport.ExportedDependencies exportedDependencies, DependencyAlignmentSupport.ResolutionSummary platformResult) {
        // All four values must be present; if any is missing, the check quietly falls back to
        // in-build resolution and logs that only at info level.
        if (!publishedRepositoryDirectory.isPresent() || !publicationGroup.isPresent()
                || !publicationArtifact.isPresent() || !publicationVersion.isPresent()) {
            getLogger().info("Published consumer checks are not configured; checking in-build resolution only");
            return;
        }
        // Takes the first dependency, in the map's iteration order, that has exactly one exported
        // version, is not flagged unresolved, and whose group:artifact key the platform resolution
        // selected, so there is a single version to expect.
        DependencyAlignmentSupport.ExportedDependency representative = exportedDependencies.dependencies.values().stream()
                .filter(dependency -> dependency.versions.size() == 1 && !dependency.unresolvedVersion)
                .filter(dependency -> platformResult.selected.containsKey(dependency.ga()))
                .findFirst().orElse(null);
        if (representative == null) {
            getLogger().info("Published consumer checks skipped because the exported config has no concrete dependency");
            return;
        }
        // The metadata consumer runs first; if its build fails, exec throws and the POM-only run
        // never starts.
        runPublishedConsumer(representative, false);
        runPublishedConsumer(representative, true);
    }

    /**
     * Runs one disposable consumer build with either repository metadata enabled
     * or explicitly limited to POM metadata.
     *
     * @param representative exported dependency to resolve
     * @param pomOnly when {@code true}, the consumer ignores Gradle module
     *                metadata files
     * @throws GradleException when the fixture cannot be written or the
     *                         external build fails
     */
    private void runPublishedConsumer(DependencyAlignmentSupport.ExportedDependency representative, boolean pomOnly) {
        // Each mode gets its own fixed directory under the task's temporary dir, so the two
        // fixtures never overwrite each other; files from an earlier run are overwritten in place.
        File consumerProject = new File(getTemporaryDir(), pomOnly ? "published-consumer-pom" : "published-consumer-metadata");
        try {
            Files.createDirectories(consumerProject.toPath());
            // The settings file makes the directory a standalone root build with a fixed project
            // name.
            Files.writeString(new File(consumerProject, "settings.gradle").toPath(),
                    "rootProject.name = 'dependency-management-consumer'\n", StandardCharsets.UTF_8);

            // Backslashes are doubled and single quotes escaped so the path survives inside a
            // single-quoted Groovy string; for example, C:\repo is written as C:\\repo.
            String repository = publishedRepositoryDirectory.get().getAsFile().getAbsolutePath()
                    .replace("\\", "\\\\").replace("'", "\\'");
            String coordinate = publicationGroup.get() + ":" + publicationArtifact.get() + ":" + publicationVersion.get();
            String expectedVersion = representative.version();
            // For the POM-only run, metadataSources lists only the POM and the artifact, so Gradle
            // module metadata files in the repository are ignored; the metadata run keeps the
            // repository defaults.
            String sources = pomOnly ? "\n metadataSources { mavenPom(); artifact() }\n" : "";
            // The generated script imports the platform and declares the dependency without a
            // version, so only the platform can supply it. verify then looks up the matching
            // component in the resolution result and throws if the component is missing or its
            // version differs. mavenCentral comes after the local repository to resolve whatever
            // the local repository lacks.
            String build = "plugins { id 'base' }\n"
                    + "repositories { maven { url = uri('" + repository + "') " + sources + " }; mavenCentral() }\n"
                    + "configurations { probe }\n"
                    + "dependencies {\n"
                    + "    probe platform('" + coordinate + "')\n"
                    + "    probe '" + representative.ga() + "'\n"
                    + "}\n"
                    + "tasks.register('verify') {\n"
                    + "    description = 'Verifies the published dependency-management platform selects the expected version'\n"
                    + "    doLast {\n"
                    + "        def selected = configurations.probe.incoming.resolutionResult.allComponents.find { component ->\n"
                    + "            component.moduleVersion != null && component.moduleVersion.group == '" + representative.group + "' &&\n"
                    + "                    component.moduleVersion.name == '" + representative.artifact + "'\n"
                    + "        }\n"
                    + "        if (selected == null || selected.moduleVersion.version != '" + expectedVersion + "') {\n"
                    + "            throw new GradleException('Published " + (pomOnly ? "POM-only" : "metadata")
                    + " consumer selected " + representative.ga() + " at ' + (selected == null ? 'missing' : selected.moduleVersion.version)"
                    + " + ', expected " + expectedVersion + "')\n"
                    + "        }\n"
                    + "    }\n"
                    + "}\n";
            Files.writeString(new File(consumerProject, "build.gradle").toPath(), build, StandardCharsets.UTF_8);
            // Prefers the root project's gradlew when it is a regular file; otherwise relies on a
            // gradle executable found on the PATH.
            File gradleWrapper = new File(getProject().getRootProject().getProjectDir(), "gradlew");
            String gradleExecutable = gradleWrapper.isFile() ? gradleWrapper.getAbsolutePath() : "gradle";
            // --no-daemon keeps the child from leaving a daemon running, and the plain console
            // keeps its output readable in logs; a non-zero exit makes exec throw.
            execOperations.exec(command -> {
                command.setWorkingDir(consumerProject);
                command.commandLine(gradleExecutable, "--no-daemon", "--console=plain", "verify");
            });
        } catch (IOException exception) {
            // Wraps only I/O errors raised while writing the fixture; a failed child build
            // propagates from exec unchanged.
            throw new GradleException("Unable to create published consumer fixture", exception);
        }
    }
}
