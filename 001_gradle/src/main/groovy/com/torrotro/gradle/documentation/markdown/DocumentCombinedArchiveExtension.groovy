/*
 * Carries one configurable path suffix string, which defaults to empty.
 */
package com.torrotro.gradle.documentation.markdown

class DocumentCombinedArchiveExtension {
    String pathSuffix = ""
}
