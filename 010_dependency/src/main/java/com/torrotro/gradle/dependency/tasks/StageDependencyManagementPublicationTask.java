/*
 * Gradle task that stages a publication in a Maven-style directory tree, at
 * repository/group-as-path/artifact/version. It clears that version directory on each run, so
 * files from an earlier run never survive. It then copies the generated module metadata and POM,
 * plus the exported .conf when one is configured, under artifact-version file names. The six
 * properties are created through Gradle's ObjectFactory and are read only in the task action.
 */
package com.torrotro.gradle.dependency.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;

public abstract class StageDependencyManagementPublicationTask extends DefaultTask {
    private final ConfigurableFileCollection publicationFiles;
    private final RegularFileProperty exportedConfFile;
    private final DirectoryProperty repositoryDirectory;
    private final Property<String> publicationGroup;
    private final Property<String> publicationArtifact;
    private final Property<String> publicationVersion;

    @Inject
    public StageDependencyManagementPublicationTask(final ObjectFactory objectFactory) {
        this.publicationFiles = objectFactory.fileCollection();
        this.exportedConfFile = objectFactory.fileProperty();
        this.repositoryDirectory = objectFactory.directoryProperty();
        this.publicationGroup = objectFactory.property(String.class);
        this.publicationArtifact = objectFactory.property(String.class);
        this.publicationVersion = objectFactory.property(String.class);
    }

    /**
     * With RELATIVE path sensitivity, only each file's path relative to its root and its content
     * affect whether the task is up to date.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public ConfigurableFileCollection getPublicationFiles() {
        return publicationFiles;
    }

    /**
     * When this is unset, no .conf is staged and nothing fails.
     */
    @InputFile
    @Optional
    public RegularFileProperty getExportedConfFile() {
        return exportedConfFile;
    }

    /**
     * The task rewrites the whole version directory under this output root and leaves the rest of
     * it untouched.
     */
    @OutputDirectory
    public DirectoryProperty getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @Input
    public Property<String> getPublicationGroup() {
        return publicationGroup;
    }

    @Input
    public Property<String> getPublicationArtifact() {
        return publicationArtifact;
    }

    @Input
    public Property<String> getPublicationVersion() {
        return publicationVersion;
    }

    @TaskAction
    public void stagePublication() throws IOException {
        final File repository = repositoryDirectory.get().getAsFile();
        final File moduleDirectory = new File(repository, publicationGroup.get().replace('.', '/') +
                "/" + publicationArtifact.get() + "/" + publicationVersion.get());
        if (moduleDirectory.exists()) {
            deleteRecursively(moduleDirectory);
        }
        // mkdirs returns false when the directory already exists, so isDirectory is checked before
        // the task fails.
        if (!moduleDirectory.mkdirs() && !moduleDirectory.isDirectory()) {
            throw new IOException("Unable to create publication fixture directory: " + moduleDirectory);
        }

        File moduleMetadata = null;
        File pom = null;
        // If several files match one kind, the last one in the collection's iteration order is
        // kept.
        for (final File file : publicationFiles.getFiles()) {
            final String name = file.getName();
            if (name.endsWith(".module") || name.equals("module.json")) {
                moduleMetadata = file;
            } else if (name.endsWith(".pom") || name.equals("pom-default.xml")) {
                pom = file;
            }
        }
        // Both metadata files are required, whereas a missing .conf is allowed because that input
        // is optional.
        if (moduleMetadata == null || pom == null) {
            throw new IOException("Publication metadata files were not generated. Found: " + publicationFiles.getFiles());
        }

        copy(moduleMetadata, new File(moduleDirectory,
                publicationArtifact.get() + "-" + publicationVersion.get() + ".module"));
        copy(pom, new File(moduleDirectory,
                publicationArtifact.get() + "-" + publicationVersion.get() + ".pom"));
        if (exportedConfFile.isPresent()) {
            copy(exportedConfFile.get().getAsFile(), new File(moduleDirectory,
                    publicationArtifact.get() + "-" + publicationVersion.get() + ".conf"));
        }
    }

    private static void copy(final File source, final File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete only
     * removes empty directories. Any failed delete stops the run with an IOException. listFiles
     * returns null for a non-directory or on an I/O error, and then only the directory itself is
     * deleted.
     */
    private static void deleteRecursively(final File directory) throws IOException {
        final File[] children = directory.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else if (!child.delete()) {
                    throw new IOException("Unable to delete publication fixture file: " + child);
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("Unable to delete publication fixture directory: " + directory);
        }
    }
}
