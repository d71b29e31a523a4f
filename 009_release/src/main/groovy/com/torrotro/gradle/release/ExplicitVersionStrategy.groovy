/*
 * Takes the release version from the release.explicit project property, as a Gradle git release
 * strategy. It is selected only when the repository is clean, or treated as clean, and the
 * property is set. It then parses the value, may swap in a stage pre-release, and rejects it
 * unless it is above the nearest tagged version.
 */
package com.torrotro.gradle.release

import com.github.zafarkhaja.semver.Version
import org.ajoberstar.gradle.git.release.base.ReleasePluginExtension
import org.ajoberstar.gradle.git.release.base.ReleaseVersion
import org.ajoberstar.gradle.git.release.base.VersionStrategy
import org.ajoberstar.gradle.git.release.semver.NearestVersionLocator
import org.ajoberstar.gradle.git.release.semver.SemVerStrategy
import org.ajoberstar.grgit.Grgit
import org.gradle.api.GradleException
import org.gradle.api.Project

class ExplicitVersionStrategy implements VersionStrategy {
    public static final ExplicitVersionStrategy INSTANCE = new ExplicitVersionStrategy()

    private RELEASE_EXPLICIT = "release.explicit"

    @Override
    String getName() {
        "explicit"
    }

    @Override
    boolean selector(Project project, Grgit grgit) {
        // Groovy truth applies to the property value, so an empty string leaves this strategy
        // unselected.
        return (grgit.status().clean || project.hasProperty(ReleaseStrategies.PRETEND_REPO_CLEAN)) &&
               project.hasProperty(RELEASE_EXPLICIT) &&
                project.property(RELEASE_EXPLICIT)
    }

    @Override
    ReleaseVersion infer(Project project, Grgit grgit) {
        def tagStrategy = project.extensions.getByType(ReleasePluginExtension).tagStrategy
        def nearest       = new NearestVersionLocator(tagStrategy).locate(grgit)
        // An invalid semantic version string makes valueOf throw.
        Version version = Version.valueOf(project.property(RELEASE_EXPLICIT) as String)
        project.logger.lifecycle("explicit version ${version}")

        // if the stage property is set for an explicit version as well
        if (project.hasProperty(SemVerStrategy.STAGE_PROP)) {
            String stage = project.property(SemVerStrategy.STAGE_PROP) as String
            // Any other stage leaves the version as given, so 1.2.0 with stage rc becomes
            // 1.2.0-rc.1, and any pre-release or build part given is dropped.
            if (['alpha', 'beta', 'rc'].contains(stage)) {
                version = new Version.Builder().with {
                    normalVersion = version.normalVersion
                    preReleaseVersion = stage + ".1"
                    build()
                }
                project.logger.lifecycle("becasuse of stage ${stage} version becomes ${version}")
            }
        }

        project.logger.info("Deduced version ${version} where nearest = ${nearest.any}")

        // Pre-release tags count as nearest too, so 1.2.0-rc.1 fails once 1.2.0 is tagged.
        if (version <= nearest.any) {
            throw new GradleException("Explicit version (${version}) cannot be lower than or equal to nearest (${nearest.any}).")
        }

        // The previous version reported is the nearest normal version, not the nearest
        // pre-release.
        return new ReleaseVersion(version.toString(), nearest.normal.toString(), true)
    }
}
