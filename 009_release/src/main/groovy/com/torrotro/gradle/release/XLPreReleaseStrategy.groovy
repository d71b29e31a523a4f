/*
 * Provides a gradle-git release version strategy named 'xl-pre-release' for alpha, beta and rc
 * builds. The strategy is chosen when the repository is clean and the 'release.stage' property
 * names one of those stages, or when the repository is dirty but the pretend-clean property is
 * set. Inference builds a CustomNearestVersionLocator from the release plugin's tag strategy, runs
 * it for the stage, and returns the next pre-release of that stage.
 */
package com.torrotro.gradle.release

import org.ajoberstar.gradle.git.release.base.ReleasePluginExtension
import org.ajoberstar.gradle.git.release.base.ReleaseVersion
import org.ajoberstar.gradle.git.release.base.VersionStrategy
import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class XLPreReleaseStrategy implements VersionStrategy {
    public static final XLPreReleaseStrategy INSTANCE = new XLPreReleaseStrategy()
    private static final Logger logger = Logging.getLogger(XLPreReleaseStrategy.class)

    /**
     * A TreeSet keeps the stages sorted, so the skip message lists them as alpha, beta, rc.
     */
    private SortedSet<String> stages = new TreeSet<>(['alpha', 'beta', 'rc'])

    XLPreReleaseStrategy() {}

    @Override
    String getName() {
        return 'xl-pre-release'
    }

    @Override
    boolean selector(Project project, Grgit grgit) {
        def stage = project.properties.get('release.stage')
        // The dirty check comes first, so with the pretend-clean property set this strategy is
        // chosen without looking at the stage.
        if (!grgit.status().clean) {
            if (project.hasProperty(ReleaseStrategies.PRETEND_REPO_CLEAN)) {
                logger.info('Repo is dirty but we pretend that it is clean -> picking this strategy')
                true
            } else {
                logger.lifecycle("Skipping strategy $name because the repository is not clean")
                false
            }
        } else if (stage == null || !stages.contains(stage)) {
            logger.lifecycle("Skipping strategy $name because stage '$stage' is not one of '$stages'")
            false
        } else {
            true
        }
    }

    @Override
    ReleaseVersion infer(Project project, Grgit grgit) {
        // getByType throws if the release plugin extension is not registered on the project.
        def locator = new CustomNearestVersionLocator(project.extensions.getByType(ReleasePluginExtension).tagStrategy)

        String stage = project.properties.get('release.stage')

        def nearest = locator.locate(grgit, stage)
        // 1.3.0-rc.1 gives 1.3.0-rc.2; with no tag of the stage, 1.2.0 gives 1.3.0-rc.1
        def version = nearest.any.preReleaseVersion ? nearest.any.incrementPreReleaseVersion() : nearest.normal.incrementMinorVersion("${stage}.1")
        new ReleaseVersion(version.toString(), nearest.normal.toString(), true)
    }
}
