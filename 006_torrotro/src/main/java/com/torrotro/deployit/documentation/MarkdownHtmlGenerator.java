/*
 * Reads a markdown file as UTF-8, fills its placeholders through IOUtils.replacePlaceholders, then
 * parses and renders it with commonmark into the caller's writer.
 */
package com.torrotro.deployit.documentation;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders one markdown file as HTML, after filling its {{name}} placeholders from the context.
 */
public class MarkdownHtmlGenerator {
    private final File markdownSource;
    private final ContextProperties context;

    public MarkdownHtmlGenerator(File markdownSource, ContextProperties context) {
        this.markdownSource = markdownSource;
        this.context = context;
    }

    public void generate(Writer out) {
        try {
            // Placeholders are filled before parsing, so a substituted value is itself read as
            // markdown.
            String markdown = IOUtils.replacePlaceholders(new String(Files.readAllBytes(markdownSource.toPath()), StandardCharsets.UTF_8), context);
            HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown), out);
            // The writer is flushed but not closed, so the caller still owns it.
            out.flush();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }
}
