/*
 * Scans a package for classes annotated with StepMetadata and turns each one into a Step. A Step
 * holds the annotation's name, HTML rendered from the markdown file named "step-<name>.markdown",
 * and the StepParameter fields of the class and its superclasses. All steps are passed to a
 * Freemarker template as the "steps" entry. The constructor sets up the scanner and the template,
 * and generateStepReference does the work, writing no page when no step is found. Failures come
 * back as RuntimeException.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.AbstractScanner;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepReferenceGenerator {
    private static final Logger logger = LoggerFactory.getLogger(StepReferenceGenerator.class);
    private final Scannit scannit;

    private final StepReferenceFreemarkerTemplate template;
    private final List<File> markdownSources;
    private final ContextProperties contextProperties;

    public StepReferenceGenerator(String packageName, Writer writer, List<File> markdownSources, ContextProperties contextProperties) {
        this.markdownSources = markdownSources;

        this.contextProperties = contextProperties;
        try {
            // Registers only a type-annotation scanner, which is what getTypesAnnotatedWith in
            // findSteps needs.
            final Configuration configuration = Configuration.config().scan(packageName).with(new AbstractScanner[]{new TypeAnnotationScanner()});
            scannit = new Scannit(configuration);
            this.template = new StepReferenceFreemarkerTemplate(writer);
        } catch (IOException e) {
            // Template setup can throw IOException, and it is rethrown unchecked, so the
            // constructor declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public void generateStepReference() {
        try {
            final List<Step> steps = findSteps();
            // With no annotated classes, nothing is written to the writer at all.
            if (!steps.isEmpty()) {
                HashMap<String, Object> templateData = new HashMap<String, Object>();
                templateData.put("steps", steps);
                this.template.writeGeneratedPage(templateData);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<Step> findSteps() {
        // Iterables.transform is lazy, so copying into a list runs ClassToStep for every class
        // now. Logging and markdown errors therefore happen inside findSteps.
        return Lists.newArrayList(
                Iterables.transform(scannit.getTypesAnnotatedWith(StepMetadata.class), new ClassToStep())
        );
    }

    private class ClassToStep implements Function<Class<?>, Step> {
        @Override
        public Step apply(Class<?> stepClass) {
            logger.info("Processing step class : {}", stepClass.getName());

            List<Parameter> parameters = Lists.newArrayList(
                    Iterables.transform(getAllFields(stepClass, StepParameter.class),
                            new FieldToParameter())
            );
            // Every class here came from getTypesAnnotatedWith(StepMetadata.class), so the
            // annotation is expected to be present.
            String name = stepClass.getAnnotation(StepMetadata.class).name();
            return new Step(name, generateStepDescription(name), parameters);
        }

        /**
         * Collects the class's own annotated fields first, then recurses up the superclass chain.
         * The chain ends when getSuperclass returns null, after Object. For example, if B extends
         * A, B's fields come before A's.
         */
        private List<Field> getAllFields(Class<?> aClass, Class<? extends Annotation> annotation) {
            List<Field> result = new ArrayList<Field>();
            for (Field field : aClass.getDeclaredFields()) {
                if (field.getAnnotation(annotation) != null) {
                    result.add(field);
                }
            }
            Class<?> superclass = aClass.getSuperclass();
            if (superclass != null) {
                result.addAll(getAllFields(superclass, annotation));
            }
            return result;
        }

        private String generateStepDescription(String stepName) {
            StringWriter writer = new StringWriter();
            List<File> markdowns = Lists.newArrayList(Iterables.filter(markdownSources, new StepFilenameFilter(stepName)));
            // Each step needs at least one matching markdown file. Otherwise an
            // IllegalArgumentException names the expected file.
            Preconditions.checkArgument(!markdowns.isEmpty(), "Please provide markdown file step-%s.markdown", stepName);
            // Several matching files, for example the same name in different directories, are
            // rendered one after another in list order into one description.
            for (File markdown : markdowns) {
                new MarkdownHtmlGenerator(markdown, contextProperties).generate(writer);
            }
            return writer.getBuffer().toString();
        }
    }

    private static class StepFilenameFilter implements Predicate<File> {
        private String stepName;

        private StepFilenameFilter(String stepName) {
            this.stepName = stepName;
        }

        @Override
        public boolean apply(File input) {
            // For step name "copy" the expected name is "step-copy.markdown". Only the file name
            // is compared, and the directory is ignored.
            final String expectedFileName = "step-".concat(stepName.concat(".markdown"));
            return expectedFileName.equals(input.getName());
        }
    }

    private static class FieldToParameter implements Function<Field, Parameter> {
        @Override
        public Parameter apply(Field field) {
            StepParameter stepParameter = field.getAnnotation(StepParameter.class);
            return new Parameter(
                    getName(field, stepParameter),
                    field.getType().getSimpleName(),
                    stepParameter.description(),
                    stepParameter.required(),
                    stepParameter.calculated()
            );
        }

        private String getName(Field field, StepParameter stepParameter) {
            // A non-empty name in the annotation overrides the field name. Either one is converted
            // from lowerCamel to lower-hyphen, so "targetPath" becomes "target-path".
            String parameterName = stepParameter.name().isEmpty() ? field.getName() : stepParameter.name();
            return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, parameterName);
        }
    }

    /**
     * Read by the template through its getters. htmlDescription holds the already-rendered
     * markdown HTML.
     */
    public static class Step {
        private String name, htmlDescription;

        private List<Parameter> parameters;

        private Step(String name, String htmlDescription, List<Parameter> parameters) {
            this.name = name;
            this.parameters = parameters;
            this.htmlDescription = htmlDescription;
        }

        public String getName() {
            return name;
        }

        public List<Parameter> getParameters() {
            return parameters;
        }

        public String getHtmlDescription() {
            return htmlDescription;
        }
    }

    public static class Parameter {
        String name, description;
        /**
         * Boxed values copied from the annotation's required and calculated flags.
         */
        Boolean required, calculated;
        String type;

        private Parameter(String name, String type, String description, Boolean required, Boolean calculated) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.calculated = calculated;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getRequired() {
            return required;
        }

        public String getType() {
            return type;
        }

        public Boolean getCalculated() {
            return calculated;
        }
    }
}
