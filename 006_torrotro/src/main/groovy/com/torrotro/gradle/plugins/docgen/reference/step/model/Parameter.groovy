/*
 * Holds one documented parameter as final fields, assigned once in the constructor.
 */
package com.torrotro.gradle.plugins.docgen.reference.step.model

class Parameter {
    final String name
    final String type
    final String description
    final boolean required
    final boolean calculated

    /**
     * Every argument is optional: omitted strings stay null and both flags stay false.
     */
    Parameter(String name = null, String type = null, String description = null, boolean required = false, boolean calculated = false) {
        this.name = name
        this.type = type
        this.description = description
        this.required = required
        this.calculated = calculated
    }
}
