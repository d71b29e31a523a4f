/*
 * Helpers that name files after their URL or extension, copy URLs and directories, unpack zip
 * archives and fill text templates, each turning a checked IOException into RuntimeIOException so
 * callers need no throws clause. The copy and unpack methods create missing directories and
 * overwrite files that already exist. replacePlaceholders reads the same ContextProperties map
 * that the generators pass around.
 */
package com.torrotro.deployit.documentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, URL and text helpers of the document generator; IO failures surface as RuntimeIOException.
 */
public class IOUtils {

    /** The last segment of the URL's path, e.g. "assets.zip". */
    public static String extractFileName(URL url) {
        String path = url.getPath();
        // A trailing slash is dropped first, so a path ending in "/dir/" yields "dir" rather than
        // an empty string.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // With no slash at all, lastIndexOf gives -1 and the +1 turns it into 0, so the whole path
        // is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The text after the last dot, or "" when the name has none. */
    public static String extractFileNameExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // For "site.tar.gz" this gives "gz", because only the last dot counts.
        return dot < 0 ? "" : filename.substring(dot + 1);
    }

    public static String extractFileNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed: "site.tar.gz" becomes "site.tar", and a name that
        // starts with its only dot, such as ".conf", becomes empty.
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static File createFileNameWithNewExtension(File file, File directory, String extension) {
        // The source file's own directory is not used: docs/a.md with directory out and extension
        // "html" gives out/a.html.
        return new File(directory, extractFileNameWithoutExtension(file) + "." + extension);
    }

    public static void copy(URL source, File target) {
        try (InputStream in = source.openStream()) {
            // getAbsoluteFile keeps getParentFile from returning null for a bare name such as
            // "x.zip"; the result of mkdirs is not checked, so a failure there shows up when
            // Files.copy throws.
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    public static void explodeArchive(File archive, File directory) {
        try (ZipFile zip = new ZipFile(archive)) {
            // The root is made absolute and normalized so that the startsWith check below compares
            // paths of the same form.
            Path root = directory.toPath().toAbsolutePath().normalize();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Normalizing removes ".." segments, so an entry named "../x" resolves outside
                // root and stops the loop with an exception; entries extracted before it stay on
                // disk.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created here because an archive need not list a
                    // directory entry before the files inside it.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    public static void copyDirectory(File source, File target) {
        Path from = source.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before any file is copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The source root itself relativizes to an empty path, so the first step creates
                // the target directory.
                Path to = target.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    public static String getText(URL url) {
        try (InputStream in = url.openStream()) {
            // The whole stream is read into memory and always decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /** Each {{name}} whose name the context holds becomes its value; other text stays. */
    public static String replacePlaceholders(String text, ContextProperties context) {
        String result = text;
        for (Map.Entry<String, String> entry : context.asMap().entrySet()) {
            // Null values are skipped because String.replace throws on a null replacement.
            if (entry.getValue() != null) {
                // Keys are replaced in the context's insertion order, so a {{key}} inside an
                // inserted value is filled only if that key comes later.
                result = result.replace("{{" + entry.getKey() + "}}", entry.getValue());
            }
        }
        return result;
    }
}
