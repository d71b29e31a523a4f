/*
 * Command-line tool that turns Markdown files into HTML documents. args4j fills the annotated
 * option fields from the arguments, then generate first copies resources into the working
 * directory and afterwards renders either one combined document or one document per main Markdown
 * file. Each document is made by filling a template's header, body and footer placeholders; the
 * body is the Markdown rendered as HTML, plus optional CI and step reference sections. Settings
 * come from a properties file that is loaded once on first use and merged per document under a
 * key: "singleDocument" in single mode, or the file's base name otherwise. Sources named with a
 * "step-" prefix are kept out of the main documents and feed only the step reference.
 */
package com.torrotro.deployit.documentation

import com.google.common.base.Predicate
import com.google.common.base.Predicates
import com.google.common.base.Splitter
import com.google.common.collect.Iterables
import com.google.common.collect.Lists
import com.torrotro.deployit.booter.local.utils.Closeables
import org.kohsuke.args4j.CmdLineException
import org.kohsuke.args4j.CmdLineParser
import org.kohsuke.args4j.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class DocumentGenerator {
    /**
     * When this option is not given, getFooter yields an empty string instead of fetching a
     * snippet.
     */
    @Option(usage = "Url to the html snippet that is appended to the generated html document.", name = "-htmlFooter")
    private URL htmlFooterSnippet

    @Option(usage = "Url to the html snippet that is added to the head tag in the generated html document.", name = "-htmlHeader")
    private URL htmlHeaderSnippet

    /**
     * Each entry is handled by its file extension in downloadResourcesToWorkingDir.
     */
    @Option(usage = "Url to the web resource file(s)/zip(s) or local file(s)/folder(s) containing resources like images, css, etc.", name = "-resource")
    private List<URL> resources = new ArrayList<URL>()

    /**
     * When set, every main source goes into singleDocument.html; otherwise each source gets its
     * own HTML file.
     */
    @Option(usage = "Generate a single document from the multiple sources", name = "-single")
    private boolean generateSingleDocument

    @Option(usage = "Markdown file(s) used as the source for document generation.", name = "-source", required = true)
    private List<File> markdownSources = new ArrayList<File>()

    @Option(usage = "Working directory to which documents are generated to.", name = "-workingDir", required = true)
    private File workingDir

    @Option(usage = """
      Properties used to customize the generation for individual documents.

      Property name is a compound key, starting with the document file name without extension. eg. filePluginManual

      'appendCiReference' : Specify if the document requires ci reference documentation append. eg. filePluginManual.appendCiReference=true.
      'prefixes' : Comma separated string for which plugin namespaces get generated ci documentation.eg. filePluginManual.prefixes=file,udm.
                   Omitted prefixes results in ci reference documentation for all types.
       'title' : Tile of the documents as it appears on the pdf cover eg. filePluginManual.title=File Manual
       'version' : Version of the plugin.

       You can supply any other property you may need to replace during generation. You can use {{prop}} as the placeholder in your markdown.
     """, name = "-properties")
    /**
     * Optional; getProperties reads it on first use, and when it is absent no properties are
     * loaded.
     */
    private File propertiesSource

    @Option(usage = "Url to the html template that is to be used to generate the html document.", name = "-htmlTemplate", required = true)
    private URL htmlTemplate

    /**
     * Cache filled by getProperties; it stays null until the first call.
     */
    private ContextProperties properties

    /**
     * Only CmdLineException is caught, which prints usage and exits with status 1; a failure
     * during generation propagates out of main.
     */
    public static void main(String... args) {
        DocumentGenerator documentGenerator = new DocumentGenerator()
        CmdLineParser parser = new CmdLineParser(documentGenerator)
        try {
            parser.parseArgument(args)
            documentGenerator.generate()
        } catch (CmdLineException e) {
            System.err.println(e.getMessage())
            System.err.println("java DocumentGenerator [options...] arguments...")
            parser.printUsage(System.err)
            System.err.println()
            System.exit(1)
        }
    }

    /**
     * Resources are copied before any HTML is written, so both land in the same working directory.
     */
    private void generate() {
        downloadResourcesToWorkingDir()
        generateHtmlFromMarkdownSources()
    }

    private void downloadResourcesToWorkingDir() {

        // Dispatch by extension, for example "assets.zip" is unpacked, "img" with no extension is
        // copied as a folder named "img", and "style.css" is copied as a single file.
        for (URL resource : resources) {
            String filename = IOUtils.extractFileName(resource)
            String ext = IOUtils.extractFileNameExtension(filename)

            logger.info("Processing resource '{}'. Resource has a file name of '{}' with extension '{}'.", resource, filename, ext)

            if ("zip".equals(ext)) {
                // The archive is downloaded next to its contents, unpacked into the working
                // directory, then deleted.
                copyUncompressed(resource, filename)
            } else if ("".equals(ext)) {
                // A resource without an extension must be a file: URL, because copyLocalFolder
                // converts it to a File.
                copyLocalFolder(resource, filename)
            } else {
                IOUtils.copy(resource, new File(workingDir, filename))
            }
        }
    }

    private void copyUncompressed(URL resource, String filename) {
        File archive = new File(workingDir, filename)
        IOUtils.copy(resource, archive)
        IOUtils.explodeArchive(archive, workingDir)
        // The return value of delete is ignored, so a leftover archive does not stop generation.
        archive.delete()
    }

    private void copyLocalFolder(URL resource, String folder) {
        File sourceFolder = null
        try {
            sourceFolder = new File(resource.toURI())
        } catch (URISyntaxException e) {
            // Wrapped unchecked so the resource loop needs no checked exception handling.
            throw new RuntimeException(e)
        }
        IOUtils.copyDirectory(sourceFolder, new File(workingDir, folder))
    }

    /**
     * generate ignores this list; it reports which HTML files were written.
     */
    private List<File> generateHtmlFromMarkdownSources() {
        List htmlFiles = new ArrayList<File>()

        if (generateSingleDocument) {
            htmlFiles.add(generateSinglePageHtml())
        } else {
            htmlFiles = generateMultiplePageHtml()
        }

        return htmlFiles
    }

    private File generateSinglePageHtml() {
        File singleDocument = new File(workingDir, "singleDocument.html")

        // Used as the property key prefix, so settings such as singleDocument.title apply to the
        // combined document.
        String config = "singleDocument"

        logger.info("Creating single html document '{}' from markdown sources '{}'.", singleDocument.getAbsolutePath(), getMainMarkdownFiles())

        PrintWriter out = null
        try {
            // Every part is rendered before the FileWriter opens, so a failure while rendering
            // does not create or truncate the output file.
            String header = getHeader(config)
            String body = getBody(config)
            String footer = getFooter(config)
            String template = getTemplate()

            out = new PrintWriter(new FileWriter(singleDocument))

            writeDocument(out, config, template, header, body, footer)
        } catch (IOException e) {
            throw new RuntimeException(e)
        } finally {
            // Runs on failure too; out is still null when opening the FileWriter failed.
            Closeables.closeQuietly(out)
        }

        return singleDocument
    }

    /**
     * An absent template yields an empty string rather than a failure.
     */
    private String getTemplate() {
        String result = ""

        if (htmlTemplate != null) {
            result = IOUtils.getText(htmlTemplate)
        }

        return result
    }

    private String getBody(String config) {
        StringWriter sw = new StringWriter()
        PrintWriter out = new PrintWriter(sw)
        // All main sources are written into one buffer in -source order, and finalizeBody adds the
        // reference sections once at the end.
        for (File markdownSource in getMainMarkdownFiles()) {
            generateHtmlBodyFromMarkdownSource(markdownSource, out, config)
        }
        finalizeBody(out, config)
        return sw.toString()
    }

    /**
     * Per-document variant: renders one source, then appends any reference sections for that
     * document's config.
     */
    private String getBody(String config, File markdownSource) {
        StringWriter sw = new StringWriter()
        PrintWriter out = new PrintWriter(sw)
        generateHtmlBodyFromMarkdownSource(markdownSource, out, config)
        finalizeBody(out, config)
        return sw.toString()
    }

    private String getFooter(String config) {
        return getSnippetWithPlaceholderReplacementOrBlank(htmlFooterSnippet, config)
    }

    private String getHeader(String config) {
        return getSnippetWithPlaceholderReplacementOrBlank(htmlHeaderSnippet, config)
    }

    private String getSnippetWithPlaceholderReplacementOrBlank(URL snippet, String config) {
        if (snippet == null) {
            return ""
        } else {
            // Snippets get the same placeholder replacement as the body, using the merged context
            // for this config.
            ContextProperties ctx = getRootContextMergedWithConfig(config)
            return IOUtils.replacePlaceholders(IOUtils.getText(snippet), ctx)
        }
    }

    private void writeDocument(PrintWriter out, String config, String template, String header, String body, String footer) {
        ContextProperties ctx = getRootContextMergedWithConfig(config)
        // These are put after the merge, so they override properties with the same names and the
        // template can place them as placeholders.
        ctx.put("header", header)
        ctx.put("body", body)
        ctx.put("footer", footer)
        out.println(IOUtils.replacePlaceholders(template, ctx))
    }

    private List<File> generateMultiplePageHtml() {
        List markdownFiles = getMainMarkdownFiles()

        System.out.println("!!!markdownFiles, " + markdownFiles.toString())

        logger.info("Creating multiple html documents from markdown sources '{}'.", markdownFiles)

        List generatedFiles = new ArrayList<File>()

        for (File markdownSource in markdownFiles) {
            // For example, filePluginManual.md gives config "filePluginManual" and the output file
            // filePluginManual.html in workingDir.
            String config = IOUtils.extractFileNameWithoutExtension(markdownSource)
            File htmlFile = IOUtils.createFileNameWithNewExtension(markdownSource, workingDir, "html")
            logger.info("Creating html document '{}' from markdown source '{}'.", htmlFile.getAbsolutePath(), markdownSource.getAbsolutePath())

            PrintWriter out = null
            try {
                String header = getHeader(config)
                String body = getBody(config, markdownSource)
                String footer = getFooter(config)
                String template = getTemplate()

                out = new PrintWriter(new FileWriter(htmlFile))

                writeDocument(out, config, template, header, body, footer)
                // Added only after the document was written successfully.
                generatedFiles.add(htmlFile)
            } catch (IOException e) {
                // An IOException stops the loop; documents written earlier stay on disk.
                throw new RuntimeIOException(e)
            } finally {
                Closeables.closeQuietly(out)
            }
        }

        return generatedFiles
    }

    private List<File> getMainMarkdownFiles() {
        // Main sources are all sources whose names do not start with "step-".
        return getMarkdownFilesWithPredicate(Predicates.<File> not(new StepMarkdownFile()))
    }

    private static class StepMarkdownFile implements Predicate<File> {
        @Override
        boolean apply(File input) {
            // Case-sensitive name test: "step-copy.md" matches, "Step-copy.md" does not.
            return input.getName().startsWith('step-')
        }
    }

    private List<File> getMarkdownFilesWithPredicate(Predicate<File> predicate) {
        // Copies the matches into a new list that keeps the order of the -source arguments.
        return Lists.newArrayList(Iterables.filter(markdownSources, predicate))
    }
    /**
     * Allows subclasses to customize the head element of the generated html.
     */
    protected PrintWriter initializeHead(PrintWriter out) {
        return out
    }

    /**
     * Allows subclasses to add any additional content to the generated html body.
     */
    protected void finalizeBody(PrintWriter out, String config) {
        ContextProperties ctx = getRootContextMergedWithConfig(config)
        // Only the exact string "true" enables a section; values such as "TRUE" or "yes" leave it
        // off.
        if ("true".equals(ctx.get("appendCiReference"))) {

            // An empty prefix list is passed when no prefixes are configured.
            List prefixes = Collections.emptyList()
            if (ctx.get("prefixes") != null) {
                // For example "file, udm" becomes ["file", "udm"]; empty pieces are kept, so
                // "file," yields ["file", ""].
                Iterable split = Splitter.on(",").trimResults().split(ctx.get("prefixes"))
                prefixes = Lists.newArrayList(split)
            }

            new CiReferenceGenerator(prefixes, new CiReferenceHtmlWriter(out)).generateCiReference()
        }
        if ("true".equals(ctx.get("appendStepReference"))) {
            String stepPackage = ctx.get("stepPackage")
            // Without stepPackage the step reference is skipped silently even when it is enabled.
            if (stepPackage != null) {
                // Only the "step-" sources go to the scanner, the files that getMainMarkdownFiles
                // leaves out.
                List markdownSources = this.getMarkdownFilesWithPredicate(new StepMarkdownFile())
                ContextProperties contextProperties = getRootContextMergedWithConfig(config)
                new StepReferenceGenerator(stepPackage, out, markdownSources, contextProperties).generateStepReference()
            }
        }
    }

    private void generateHtmlBodyFromMarkdownSource(File markdownSource, PrintWriter out, String config) {
        // A new generator is made for each source, with the merged context for placeholder values.
        MarkdownHtmlGenerator markdownHtmlGenerator = new MarkdownHtmlGenerator(markdownSource, getRootContextMergedWithConfig(config))
        markdownHtmlGenerator.generate(out)
    }

    private ContextProperties getRootContextMergedWithConfig(String config) {
        ContextProperties ctx = getProperties().getRootContext()
        // Document-specific entries are added over the root ones, so on a key clash the
        // per-document value wins.
        ctx.putAll(getProperties().getContext(config))
        return ctx
    }

    private ContextProperties getProperties() {
        // Loaded once; later calls return the same cached instance.
        if (properties != null) {
            return properties
        }

        properties = new ContextProperties()

        if (propertiesSource != null) {
            try {
                Properties fileProperties = new Properties()
                propertiesSource.withInputStream { fileProperties.load(it) }

                // Keys are stored as written in the file, for example "filePluginManual.title",
                // and left for ContextProperties to group.
                for (String key : fileProperties.stringPropertyNames()) {
                    properties.put(key, fileProperties.getProperty(key))
                }
            } catch (IOException e) {
                throw new RuntimeIOException(e)
            }
        }

        return properties
    }

    private static final Logger logger = LoggerFactory.getLogger(DocumentGenerator.class)
}
