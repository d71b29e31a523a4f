/*
 * Leniently turns Git tags into semver Version objects. Only tags that start with the project name
 * are parsed. A missing patch becomes 0, dashes in the pre-release become dots, and text after '+'
 * becomes build metadata. Returns null when the prefix or the pattern does not match.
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
        if (!tag.name.startsWith(project.name)) {
            return null
        }
        // the pre-release part stops at '+' so that build metadata is matched separately
        def matcher = tag.name =~ /(?<major>[0-9]+)\.(?<minor>[0-9]+)\.?(?<patch>[0-9]+)?-?(?<prerelease>[^+]+)?\+?(?<build>.+)?/
        // Groovy truth on a Matcher runs find(), so the version may sit anywhere after the prefix.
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
