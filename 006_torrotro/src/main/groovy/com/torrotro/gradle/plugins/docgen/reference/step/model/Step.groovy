/*
 * Groups a step name, its Markdown description file and its parameters, all assigned once in the
 * constructor.
 */
package com.torrotro.gradle.plugins.docgen.reference.step.model

import java.io.File

class Step {
    final String name
    final File markdownDescription
    final List<Parameter> parameters

    /**
     * Omitted arguments stay null, including parameters.
     */
    Step(String name = null, File markdownDescription = null, List<Parameter> parameters = null) {
        this.name = name
        this.markdownDescription = markdownDescription
        this.parameters = parameters
    }
}
