/*
 * Holds REST doclet settings: JSON printing, on by default, and product name.
 */
package com.torrotro.gradle.documentation.restdoc

class RestDocletExtension {
    boolean printJson = true
    String productName
}
