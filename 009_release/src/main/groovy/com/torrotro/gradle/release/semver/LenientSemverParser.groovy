/*
 * Leniently turns Git tags into semver Version objects. Only tags of the project name followed by
 * the version are parsed. A missing patch becomes 0, dashes in the pre-release become dots, and
 * text after '+' becomes build metadata. Returns null when the prefix or the pattern does not match.
 */
package com.torrotro.gradle.release.semver

import com.github.zafarkhaja.semver.Version

import org.ajoberstar.grgit.Tag
import org.gradle.api.Project

class LenientSemverParser {
    private Project project

    LenientSemverParser(final Project project) {
        this.project = project
    }

    def parseVersion(Tag tag) {
        // the version follows the name, after one separator at most: 'lib-1.2' and 'lib-v1.2', not 'library-1.2'
        if (!tag.name.startsWith(project.name) || !(tag.name.substring(project.name.length()) =~ /^[^0-9A-Za-z]?v?[0-9]/)) {
            return null
        }
        // the pre-release part stops at '+' so that build metadata is matched separately
        def matcher = tag.name =~ /(?<major>[0-9]+)\.(?<minor>[0-9]+)\.?(?<patch>[0-9]+)?-?(?<prerelease>[^+]+)?\+?(?<build>.+)?/
        // Groovy truth on a Matcher runs find(), so the first version in the name is taken.
        if (matcher) {
            def major = matcher.group("major").toInteger()
            def minor = matcher.group("minor").toInteger()
            def patch = matcher.group("patch")
            if (!patch) {
                patch = "0"
            }
            Version v = Version.forIntegers(major, minor, patch.toInteger())
            if (matcher.group("prerelease")) {
                // Dashes become dots so that 'rc-1' is read as the separate identifiers rc and 1.
                def prerelease = matcher.group("prerelease").replace("-", ".")
                v = v.setPreReleaseVersion(prerelease)
            }
            if (matcher.group("build")) {
                v = v.setBuildMetadata(matcher.group("build"))
            }
            return v

        }
        return null
    }
}
