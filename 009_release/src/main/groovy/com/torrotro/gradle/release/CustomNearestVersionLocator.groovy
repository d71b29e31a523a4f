/*
 * Locates the nearest tagged versions reachable from HEAD: the nearest of any kind and the nearest
 * normal one, with their distances in commits. Pre-release tags count only when their stage is the
 * given one; with no tag the version is 0.0.0 at the distance of all of HEAD's commits.
 */
package com.torrotro.gradle.release

import com.github.zafarkhaja.semver.Version
import org.ajoberstar.gradle.git.release.base.TagStrategy
import org.ajoberstar.gradle.git.release.semver.NearestVersion
import org.ajoberstar.grgit.Grgit

class CustomNearestVersionLocator {
    private static final Version UNKNOWN = Version.valueOf('0.0.0')

    final TagStrategy strategy

    CustomNearestVersionLocator(TagStrategy strategy) {
        this.strategy = strategy
    }

    NearestVersion locate(Grgit grgit, String stage) {
        def head = grgit.head()
        def tagged = grgit.tag.list().collect { tag ->
            [version: strategy.parseTag(tag), commit: tag.commit]
        }.findAll {
            it.version && (!it.version.preReleaseVersion || it.version.preReleaseVersion.split(/\./)[0] == stage) &&
                    grgit.isAncestorOf(it.commit, head)
        }.collect {
            [version: it.version, distance: grgit.log(includes: [head.id], excludes: [it.commit.id]).size()]
        }
        def nearest = { List candidates ->
            candidates.min { a, b -> a.distance <=> b.distance ?: b.version <=> a.version }
        }
        def any = nearest(tagged)
        def normal = nearest(tagged.findAll { !it.version.preReleaseVersion })
        int all = grgit.log(includes: [head.id]).size()
        new NearestVersion(any ? any.version : UNKNOWN, normal ? normal.version : UNKNOWN,
                any ? any.distance : all, normal ? normal.distance : all)
    }
}
