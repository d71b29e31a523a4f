/*
 * Partial semantic-version strategies for the gradle-git release plugin. Each one takes a
 * SemVerStrategyState and returns it unchanged, returns a copy with adjusted scope or nearest
 * version, or throws GradleException to stop the build. They share only a static logger and keep
 * no state between calls. One strategy handles maintenance branches, two restrict the explicit
 * scope property, and one re-bases the nearest normal version on a pre-release tag.
 */
package com.torrotro.gradle.release

import com.github.zafarkhaja.semver.Version
import org.ajoberstar.gradle.git.release.base.TagStrategy
import org.ajoberstar.gradle.git.release.semver.ChangeScope
import org.ajoberstar.gradle.git.release.semver.NearestVersion
import org.ajoberstar.gradle.git.release.semver.PartialSemVerStrategy
import org.ajoberstar.gradle.git.release.semver.SemVerStrategyState
import org.ajoberstar.gradle.git.release.semver.StrategyUtil
import org.ajoberstar.grgit.Grgit
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class ReleaseStrategies {

    static final String PRETEND_REPO_CLEAN = 'release.pretendRepoClean'

    static final Logger logger = Logging.getLogger(ReleaseStrategies)

    static final PartialSemVerStrategy MAINTENANCE = StrategyUtil.closure { SemVerStrategyState state ->
        def m = state.currentBranch.name =~ /^(?<major>[0-9]+)\.(?<minor>[0-9]+)\.x-maintenance$/
        if (m) {
            logger.lifecycle("Maintenance release triggered...")
            // Maintenance branches accept only patch changes, so an explicit minor or major scope
            // fails here instead of producing a version outside the branch's line.
            if (state.scopeFromProp && state.scopeFromProp != ChangeScope.PATCH) {
                throw new GradleException("Cannot increment scope '${state.scopeFromProp}' on maintenance branch '${state.currentBranch.name}'")
            }
            def major = m.group('major').toInteger()
            def minor = m.group('minor').toInteger()
            def normal = state.nearestVersion.normal
            def majorDiff = major - normal.majorVersion
            def minorDiff = minor - normal.minorVersion
            // The branch must match the nearest normal version exactly. For example, with branch
            // 1.2.x-maintenance and nearest normal 1.2.3, the patch is incremented. With nearest
            // normal 1.3.0, the minor difference is 1 and the build fails.
            if (majorDiff == 0 && minorDiff == 0) {
                return StrategyUtil.incrementNormalFromScope(state, ChangeScope.PATCH)
            } else {
                throw new GradleException("Invalid branch (${state.currentBranch.name}) for nearest normal (${normal}).")
            }
        }
        return state
    }

    static final PartialSemVerStrategy DISALLOW_SCOPE = StrategyUtil.closure { SemVerStrategyState state ->
        if (state.scopeFromProp) {
            throw new GradleException('Cannot set an explicit scope')
        }
        return state
    }

    static final PartialSemVerStrategy DISALLOW_SCOPE_UNLESS_NEAREST_FINAL = StrategyUtil.closure { SemVerStrategyState state ->
        if (state.scopeFromProp && (state.nearestVersion.any != state.nearestVersion.normal)) {
            logger.lifecycle("Disabling explicit scope setting because nearest is not final " +
                    "(${state.nearestVersion.any} != ${state.nearestVersion.normal})")
            return state.copyWith(scopeFromProp: null)
        }
        return state
    }

    static final PartialSemVerStrategy NORMAL_AS_NEAREST_ANY = StrategyUtil.closure { SemVerStrategyState state ->
        def nearest = state.nearestVersion
        // A final nearest version already equals its normal, so nothing is replaced.
        if (nearest.any == nearest.normal) {
            return state
        }
        // Nearest any 1.3.0-rc.1 yields normal 1.3.0. The original any version and both distances
        // carry over unchanged.
        def version = new NearestVersion(nearest.any, Version.valueOf(nearest.any.normalVersion),
                nearest.distanceFromAny, nearest.distanceFromNormal)
        logger.lifecycle("Replacing detected nearest version ${nearest} with ${version}")
        return state.copyWith(nearestVersion: version, inferredNormal: nearest.any.normalVersion)
    }

    static final PartialSemVerStrategy NEAREST_OF_SAME_STAGE = StrategyUtil.closure { SemVerStrategyState state ->
        // the repository is the one found from the working directory, as the build is started in it
        state.copyWith(nearestVersion: new CustomNearestVersionLocator(new TagStrategy()).locate(Grgit.open(), state.stageFromProp))
    }
}
