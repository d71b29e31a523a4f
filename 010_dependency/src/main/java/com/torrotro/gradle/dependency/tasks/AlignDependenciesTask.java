package com.torrotro.gradle.dependency.tasks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;

/**
 * Applies the version changes proposed by the dependency alignment analysis
 * to imported configuration source files.
 *
 * <p>Gradle invokes {@link #alignDependencies()} during execution. The action
 * first reports all proposed edits and unsafe findings, then performs only
 * a complete, non-overlapping set of exact text replacements. Staged temporary
 * files are removed afterwards, and files already replaced are restored if a
 * later replacement fails.</p>
 */
public abstract class AlignDependenciesTask extends DefaultTask {

    private final RegularFileProperty exportedConfFile;
    private final ListProperty<String> externalPlatformDependencies;
    private final ListProperty<String> orderedSourcePaths;
    private final ConfigurableFileCollection sourceFiles;
    private Configuration platformProbeConfiguration;
    private Configuration upstreamProbeConfiguration;

    @Inject
    public AlignDependenciesTask(ObjectFactory objects) {
        this.exportedConfFile = objects.fileProperty();
        this.externalPlatformDependencies = objects.listProperty(String.class);
        this.orderedSourcePaths = objects.listProperty(String.class);
        this.sourceFiles = objects.fileCollection();
    }

    @InputFile
    public RegularFileProperty getExportedConfFile() {
        return exportedConfFile;
    }

    @Input
    public ListProperty<String> getExternalPlatformDependencies() {
        return externalPlatformDependencies;
    }

    @Input
    public ListProperty<String> getOrderedSourcePaths() {
        return orderedSourcePaths;
    }

    /**
     * RELATIVE sensitivity keeps up-to-date checks valid when the checkout is moved to another
     * absolute location.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public ConfigurableFileCollection getSourceFiles() {
        return sourceFiles;
    }

    @Internal
    public Configuration getPlatformProbeConfiguration() {
        return platformProbeConfiguration;
    }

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
     * Logs the proposed edits and applies them at source-file granularity.
     * Multiple edits in one file are applied from bottom to top so earlier
     * offsets remain valid during replacement.
     *
     * @throws GradleException when probes are missing, no BOM-covered pin could
     *                         be updated, a source file is stale or overlapping
     *                         edits exist
     */
    @TaskAction
    public void alignDependencies() {
        if (platformProbeConfiguration == null || upstreamProbeConfiguration == null) {
            throw new GradleException("Dependency alignment probes were not configured");
        }
        Project project = getProject();
        DependencyAlignmentSupport.Analysis analysis = DependencyAlignmentSupport.analyze(
                exportedConfFile.get().getAsFile(),
                externalPlatformDependencies.get(),
                project,
                platformProbeConfiguration,
                upstreamProbeConfiguration);
        ImportedConfAlignmentPlanner.Plan plan = ImportedConfAlignmentPlanner.plan(
                orderedSourcePaths.get(), project.getRootProject().getProjectDir(), analysis);
        renderPreview(plan);

        // Failing only when recommendations exist but no edit was produced; with no
        // recommendations and no edits, applyPlan just logs that nothing was needed.
        if (plan.edits.isEmpty() && !analysis.recommendations.isEmpty()) {
            throw new GradleException("Dependency alignment did not update any BOM-covered pin:\n - " + String.join("\n - ", plan.problems));
        }
        applyPlan(plan);
    }

    /** Prints every proposed edit without changing files, including shared-key side effects and unsafe facts. */
    private void renderPreview(ImportedConfAlignmentPlanner.Plan plan) {
        // Sorting by joined module names keeps preview output stable between runs, whatever order
        // the planner returned edits in.
        List<ImportedConfAlignmentPlanner.Edit> ordered = plan.edits.stream()
                .sorted(Comparator.comparing(edit -> String.join(",", edit.modules))).toList();
        if (ordered.isEmpty()) {
            getLogger().lifecycle("No safe source edits were proposed.");
        }
        for (var edit : ordered) {
            List<String> modules = edit.modules.stream().sorted().toList();
            getLogger().lifecycle("ALIGN {} | {} | {} -> {} | modules: {}", edit.path, edit.declarationForm,
                    edit.oldVersion, edit.newVersion, String.join(", ", modules));
            if (ImportedConfAlignmentPlanner.affectsPlatformImport(edit.variableKey)) {
                getLogger().lifecycle("  shared-key side effect: updates {} used by api platform(...) imports", edit.variableKey);
            }
        }
        for (String problem : plan.problems) {
            getLogger().lifecycle("UNSAFE {}", problem);
        }
    }

    /**
     * Revalidates all source snapshots, stages every modified file beside its
     * target, then moves the staged files into place with atomic replacement.
     * Rollback restores already replaced files from their original text if a
     * later replacement fails.
     *
     * @throws GradleException when validation fails or writing cannot complete
     *                         safely
     */
    private void applyPlan(ImportedConfAlignmentPlanner.Plan plan) {
        if (plan.edits.isEmpty()) {
            getLogger().lifecycle("No alignment changes were needed.");
            return;
        }
        // LinkedHashMap keeps plan order, so files are staged and replaced in a fixed sequence and
        // rollback can undo them in reverse.
        Map<Path, List<ImportedConfAlignmentPlanner.Edit>> byFile = new LinkedHashMap<>();
        for (var edit : plan.edits) {
            byFile.computeIfAbsent(edit.path, ignored -> new ArrayList<>()).add(edit);
        }
        Map<Path, String> originals = new LinkedHashMap<>();
        Map<Path, String> replacements = new LinkedHashMap<>();
        Map<Path, Path> temporaries = new LinkedHashMap<>();
        try {
            for (var entry : byFile.entrySet()) {
                Path path = entry.getKey();
                String original = Files.readString(path, StandardCharsets.UTF_8);
                // All edits for one file carry the same originalText snapshot, so checking the
                // first is enough to detect a file changed since planning.
                String snapshot = entry.getValue().get(0).originalText;
                if (!original.equals(snapshot)) {
                    throw new GradleException("stale source input detected at " + path + "; no files were written");
                }
                StringBuilder edited = new StringBuilder(original);
                List<ImportedConfAlignmentPlanner.Edit> ordered = entry.getValue().stream()
                        .sorted(Comparator.comparingInt((ImportedConfAlignmentPlanner.Edit edit) -> -edit.start)).toList();
                // Starts must strictly decrease; two edits with the same start are rejected
                // instead of both being applied.
                int latestStart = Integer.MAX_VALUE;
                for (var edit : ordered) {
                    // Expected text is checked against the unmodified original, which is where
                    // start and end were computed.
                    if (edit.start < 0 || edit.end > original.length() || edit.start >= latestStart
                            || !original.substring(edit.start, edit.end).equals(edit.expected)) {
                        throw new GradleException("stale or overlapping source edit at " + path + "; no files were written");
                    }
                    edited.replace(edit.start, edit.end, edit.replacement);
                    latestStart = edit.start;
                }
                // Nothing is written until every file has validated, so a stale or overlapping
                // edit anywhere leaves all files untouched.
                originals.put(path, original);
                replacements.put(path, edited.toString());
            }
            for (var entry : replacements.entrySet()) {
                Path target = entry.getKey();
                // The staged file sits in the target's own directory so the later atomic move
                // stays within one file system.
                Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".align.tmp");
                temporaries.put(target, temporary);
                Files.writeString(temporary, entry.getValue(), StandardCharsets.UTF_8);
            }
            // Records installed files, in order, so a failed replacement can restore exactly
            // those.
            List<Path> replaced = new ArrayList<>();
            try {
                for (var replacement : temporaries.entrySet()) {
                    atomicReplace(replacement.getValue(), replacement.getKey());
                    replaced.add(replacement.getKey());
                }
            } catch (IOException exception) {
                // Restore errors are attached as suppressed so the original replacement error
                // remains the primary cause.
                IOException rollback = rollback(replaced, originals);
                if (rollback != null) {
                    exception.addSuppressed(rollback);
                }
                throw new GradleException("Unable to replace all imported configuration files; originals were restored where possible", exception);
            }
            getLogger().lifecycle("Applied {} source edit(s) across {} imported configuration file(s).", plan.edits.size(), replacements.size());
            // The finally block still runs after this return; moved temporaries no longer exist,
            // so deleting them does nothing.
            return;
        } catch (IOException exception) {
            throw new GradleException("Dependency alignment apply failed before a complete update", exception);
        } finally {
            // Cleanup failures only warn, so they never replace the outcome or exception of the
            // apply itself.
            for (Path temporary : temporaries.values()) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    getLogger().warn("Unable to remove staged dependency alignment file {}", temporary);
                }
            }
        }
    }

    /**
     * Restores replaced files in reverse order.
     *
     * @param replaced files whose staged content has already been installed
     * @param originals pre-apply file contents
     * @return the first restore failure, with later failures attached as
     *         suppressed exceptions, or {@code null} when rollback succeeds
     */
    private static IOException rollback(List<Path> replaced, Map<Path, String> originals) {
        IOException rollback = null;
        // Reverse order undoes replacements last-in, first-out.
        for (int i = replaced.size() - 1; i >= 0; i--) {
            Path target = replaced.get(i);
            Path restore = null;
            try {
                // Restoring through a new temp file and an atomic move means the target never
                // holds a partially written restore.
                restore = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".align-restore.tmp");
                Files.writeString(restore, originals.get(target), StandardCharsets.UTF_8);
                atomicReplace(restore, target);
            } catch (IOException exception) {
                if (rollback == null) {
                    rollback = exception;
                } else {
                    rollback.addSuppressed(exception);
                }
            } finally {
                // Clears a restore file left behind when writing or moving it failed; after a
                // successful move this is a no-op.
                if (restore != null) {
                    try {
                        Files.deleteIfExists(restore);
                    } catch (IOException exception) {
                        if (rollback == null) {
                            rollback = exception;
                        } else {
                            rollback.addSuppressed(exception);
                        }
                    }
                }
            }
        }
        return rollback;
    }

    /**
     * @param source staged or restore file
     * @param target file being replaced
     * @throws IOException when atomic replacement is unsupported or fails
     */
    private static void atomicReplace(Path source, Path target) throws IOException {
        try {
            // Without ATOMIC_MOVE a move could fall back to copy-and-delete; a refused atomic move
            // becomes an IOException so callers take their rollback path.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new IOException("Atomic replacement is not supported for " + target, exception);
        }
    }
}
