/*
 * The settings that GenerateDocumentation hands to the document generator: the properties (config),
 * the version, the generator's classpath and the names of the template, header, footer and
 * resources under <rootBuildDir>/docgen-resources.
 */
package com.torrotro.gradle.documentation.markdown.tasks

class GenerateDocumentationExtension {
    ConfigObject config = new ConfigObject()
    def version
    Set<File> docClasspath = new LinkedHashSet<File>()
    String htmlTemplate = 'template.html'
    String htmlHeader = 'header.html'
    String htmlFooter = 'footer.html'
    List<String> docResources = []
}
