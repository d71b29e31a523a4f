/*
 * Loads a single freemarker template from the classpath root once, at construction, and renders
 * data maps into the writer it was given.
 */
package com.torrotro.deployit.documentation;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the step reference through the freemarker template stepreference/step-reference.tpl.
 */
public class StepReferenceFreemarkerTemplate {
    private final Writer writer;
    private final Template template;

    public StepReferenceFreemarkerTemplate(Writer writer) throws IOException {
        this.writer = writer;
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setClassForTemplateLoading(StepReferenceFreemarkerTemplate.class, "/");
        // A missing template fails here in the constructor with an IOException, not when a page is
        // written.
        this.template = configuration.getTemplate("stepreference/step-reference.tpl");
    }

    public void writeGeneratedPage(Map<String, Object> data) throws IOException, TemplateException {
        template.process(data, writer);
        // The writer is flushed but not closed, so a second call appends another rendering to the
        // same writer.
        writer.flush();
    }
}
