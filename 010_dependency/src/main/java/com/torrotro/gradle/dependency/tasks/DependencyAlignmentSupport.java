/*
 * Compares the dependency versions exported in a HOCON dependency-management file with what Gradle
 * resolves, first against upstream BOMs and then against the current platform, and logs one table
 * row per module. analyze drives the sequence. It parses the file into an ExportedDependencies,
 * adds versionless probe dependencies to the upstream configuration and resolves it while
 * recording constraint versions, and checks that each requested BOM was selected. It then adds
 * only the BOM-covered exports, with strict versions, to the platform configuration and resolves
 * that. report merges both ResolutionSummary results into a status per module, appends messages to
 * the shared failures list and returns Recommendations for BOM mismatches.
 */
package com.torrotro.gradle.dependency.tasks;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencyConstraint;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.MutableVersionConstraint;
import org.gradle.api.artifacts.VersionConstraint;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ComponentSelector;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentSelector;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolutionResult;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.gradle.api.artifacts.result.UnresolvedDependencyResult;

final class DependencyAlignmentSupport {
    /**
     * Must name a list whose items are either notation strings or maps with group, version and
     * artifacts keys; readExportedDependencies throws for a file without it.
     */
    private static final String DEPENDENCIES_PATH = "dependencyManagement.dependencies";

    /**
     * Not instantiable; every entry point is static.
     */
    private DependencyAlignmentSupport() {
    }

    /**
     * File-level problems throw GradleException from readExportedDependencies, while problems with
     * single entries, BOMs or versions are collected as messages in the returned Analysis instead.
     */
    static Analysis analyze(
            File exportedConfFile,
            List<String> externalPlatformDependencies,
            Project project,
            Configuration platformProbeConfiguration,
            Configuration upstreamProbeConfiguration) {
        ExportedDependencies exported = readExportedDependencies(exportedConfFile);
        // Copied so later steps can append messages without changing exported.errors; parse errors
        // therefore come first in the failure list.
        List<String> failures = new ArrayList<>(exported.errors);

        // Resolve the exported dependencies without strict versions to collect
        // the constraints that upstream BOMs put on them.
        addProbeDependencies(project, upstreamProbeConfiguration, exported.dependencies.values(), false);
        // Upstream must be resolved first, because its constraint map decides which exports are
        // probed on the platform and validateExternalPlatforms reads its selected and unresolved
        // maps.
        ResolutionSummary upstreamResult = resolve(upstreamProbeConfiguration, true);
        validateExternalPlatforms(externalPlatformDependencies, upstreamResult, failures);

        // Only dependencies that are both exported and covered by an upstream BOM
        // are interesting to compare with the current platform.
        List<ExportedDependency> overlapping = exported.dependencies.values().stream()
                .filter(dependency -> upstreamResult.constraints.containsKey(dependency.ga()))
                .toList();
        // Dependencies are added before resolve is called, since Gradle does not allow a resolved
        // configuration to change; the strict constraints make a disagreeing platform show up in
        // the platform result instead of overriding the export.
        addProbeDependencies(project, platformProbeConfiguration, overlapping, true);
        ResolutionSummary platformResult = resolve(platformProbeConfiguration, false);

        List<Recommendation> recommendations = report(
                exported.dependencies,
                platformResult,
                upstreamResult,
                externalPlatformDependencies,
                failures,
                project);
        return new Analysis(exported, platformResult, upstreamResult, recommendations, failures);
    }

    /**
     * Adds a group:artifact dependency with no version, so the selected version comes only from
     * constraints in the configuration. Exports with zero, several or placeholder versions are
     * skipped. With addStrictVersions, a strictly constraint on the exported version is added
     * through the configuration's name.
     */
    private static void addProbeDependencies(
            Project project,
            Configuration configuration,
            Collection<ExportedDependency> dependencies,
            boolean addStrictVersions) {
        for (ExportedDependency dependency : dependencies) {
            if (dependency.versions.size() != 1 || dependency.unresolvedVersion) {
                continue;
            }

            String notation = dependency.ga();
            String exportedVersion = dependency.version();
            configuration.getDependencies().add(project.getDependencies().create(notation));
            if (addStrictVersions) {
                project.getDependencies().getConstraints().add(configuration.getName(), notation, constraint -> {
                    constraint.version(version -> version.strictly(exportedVersion));
                    constraint.because("version was exported by dependency manager");
                });
            }
        }
    }

    /**
     * Each coordinate must split into exactly three colon-separated parts, and split with -1 keeps
     * empty trailing parts, so "g:bom:" still counts as three. For "org.x:bom:1.0" the module key
     * is "org.x:bom". An unresolved entry is reported before a missing selection, and a BOM that
     * is both resolved and selected adds no message.
     */
    private static void validateExternalPlatforms(
            List<String> externalPlatforms,
            ResolutionSummary upstreamResult,
            List<String> failures) {
        for (String coordinate : externalPlatforms) {
            String[] parts = coordinate.split(":", -1);
            if (parts.length != 3) {
                failures.add("invalid external BOM coordinate: " + coordinate);
                continue;
            }
            String module = parts[0] + ":" + parts[1];
            if (upstreamResult.unresolved.containsKey(module)) {
                failures.add("upstream BOM " + coordinate + " could not be resolved: "
                        + upstreamResult.unresolved.get(module));
            } else if (!upstreamResult.selected.containsKey(module)) {
                failures.add("upstream BOM " + coordinate + " was not selected during the upstream probe");
            }
        }
    }

    /**
     * Individual bad entries only add to the returned error list. Entries are keyed by
     * group:artifact in a TreeMap, so later iteration and the report follow sorted module order.
     */
    private static ExportedDependencies readExportedDependencies(File file) {
        if (!file.isFile()) {
            throw new GradleException("Exported dependency-management config does not exist: " + file);
        }

        Config config;
        try {
            // Unresolved substitutions are allowed, so a reference to an undefined key does not
            // abort parsing; such a leftover later marks the entry unresolved.
            config = ConfigFactory.parseFile(file)
                    .resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true));
        } catch (RuntimeException exception) {
            throw new GradleException("Unable to parse exported dependency-management config " + file, exception);
        }

        if (!config.hasPath(DEPENDENCIES_PATH)) {
            throw new GradleException("Exported dependency-management config has no " +
                    DEPENDENCIES_PATH + " path: " + file);
        }

        Map<String, String> variables = readVariables(config);
        Map<String, ExportedDependency> dependencies = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        // Each item is unwrapped to plain Java values: a string is a notation and an object
        // becomes a Map.
        for (ConfigValue value : config.getList(DEPENDENCIES_PATH)) {
            Object entry = value.unwrapped();
            if (entry instanceof String) {
                addNotation(dependencies, (String) entry, variables, file, errors);
            } else if (entry instanceof Map) {
                addMapEntry(dependencies, (Map<?, ?>) entry, variables, file, errors);
            } else {
                errors.add("unsupported dependency entry in " + file + ": " + entry);
            }
        }
        return new ExportedDependencies(dependencies, errors);
    }

    /**
     * Collects only string values under dependencyManagement.versions; a version written as an
     * unquoted number unwraps to a Number and is skipped. Config.entrySet yields leaf paths, so a
     * nested value appears under a dotted key.
     */
    private static Map<String, String> readVariables(Config config) {
        Map<String, String> variables = new TreeMap<>();
        if (!config.hasPath("dependencyManagement.versions")) {
            return variables;
        }

        for (Map.Entry<String, ConfigValue> entry : config.getConfig("dependencyManagement.versions")
                .entrySet()) {
            Object value = entry.getValue().unwrapped();
            if (value instanceof String) {
                variables.put(entry.getKey(), (String) value);
            }
        }
        return variables;
    }

    private static void addNotation(
            Map<String, ExportedDependency> dependencies,
            String notation,
            Map<String, String> variables,
            File source,
            List<String> errors) {
        String normalized = normalizeNotation(notation, variables);
        String[] parts = normalized.split(":", -1);
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
            errors.add("invalid dependency notation in " + source + ": " + notation);
            return;
        }
        addVersion(dependencies, parts[0], parts[1], parts[2]);
    }

    /**
     * Each artifact yields its own group:artifact entry sharing the one version, which is trimmed,
     * while the group is used exactly as interpolated. A blank artifact adds an error, but the
     * remaining artifacts are still added.
     */
    private static void addMapEntry(
            Map<String, ExportedDependency> dependencies,
            Map<?, ?> mapEntry,
            Map<String, String> variables,
            File source,
            List<String> errors) {
        String group = interpolate(stringValue(mapEntry.get("group")), variables);
        String version = interpolate(stringValue(mapEntry.get("version")), variables);
        Object artifactsObject = mapEntry.get("artifacts");
        if (group == null || group.isBlank() || version == null || artifactsObject == null) {
            errors.add("incomplete dependency map in " + source + ": " + mapEntry);
            return;
        }

        if (!(artifactsObject instanceof Collection)) {
            errors.add("dependency map has non-list artifacts in " + source + ": " + mapEntry);
            return;
        }
        Collection<?> artifacts = (Collection<?>) artifactsObject;
        for (Object artifactObject : artifacts) {
            String artifact = interpolate(stringValue(artifactObject), variables);
            if (artifact == null || artifact.isBlank()) {
                errors.add("dependency map has an empty artifact in " + source + ": " + mapEntry);
            } else {
                addVersion(dependencies, group, artifact, normalizeVersion(version));
            }
        }
    }

    /**
     * Merges versions per group:artifact. Repeating the same version leaves the set unchanged,
     * while a second, different version makes the entry ambiguous, which keeps it out of both
     * probes and gives it INVALID_CONF in the report. Any remaining $ marks the entry unresolved,
     * e.g. "${spring}" when no spring variable exists.
     */
    private static void addVersion(
            Map<String, ExportedDependency> dependencies,
            String group,
            String artifact,
            String version) {
        ExportedDependency dependency = dependencies.computeIfAbsent(
                group + ":" + artifact,
                ignored -> new ExportedDependency(group, artifact));
        dependency.versions.add(version);
        if (version.contains("${") || version.contains("$")) {
            dependency.unresolvedVersion = true;
        }
    }

    /**
     * Reading the resolution result resolves the configuration. selected maps group:artifact to
     * the chosen version of each external module; project components are left out because they are
     * not ModuleComponentIdentifiers.
     */
    private static ResolutionSummary resolve(Configuration configuration, boolean collectUpstreamConstraints) {
        ResolutionResult resolutionResult = configuration.getIncoming().getResolutionResult();
        Map<String, String> selected = new TreeMap<>();
        for (ResolvedComponentResult component : resolutionResult.getAllComponents()) {
            ComponentIdentifier identifier = component.getId();
            if (identifier instanceof ModuleComponentIdentifier) {
                ModuleComponentIdentifier module = (ModuleComponentIdentifier) identifier;
                selected.put(module.getGroup() + ":" + module.getModule(), module.getVersion());
            }
        }

        // unresolved keeps a failure message per requested module, with newlines turned into
        // spaces so it fits a single report row; a missing failure or message gives a fixed text.
        Map<String, String> unresolved = new TreeMap<>();
        Map<String, List<ConstraintOrigin>> constraints = new TreeMap<>();
        for (DependencyResult dependency : resolutionResult.getAllDependencies()) {
            ComponentSelector requested = dependency.getRequested();
            if (!(requested instanceof ModuleComponentSelector)) {
                continue;
            }
            ModuleComponentSelector module = (ModuleComponentSelector) requested;
            String ga = module.getGroup() + ":" + module.getModule();

            if (dependency instanceof UnresolvedDependencyResult) {
                UnresolvedDependencyResult unresolvedDependency = (UnresolvedDependencyResult) dependency;
                String message = unresolvedDependency.getFailure() == null ? "unresolved dependency"
                        : unresolvedDependency.getFailure().getMessage();
                unresolved.put(ga, message == null ? "unresolved dependency" : message.replace('\n', ' '));
            }

            // Only constraint edges are recorded, and only for the upstream probe. Each keeps the
            // declared version and the component the edge comes from, so one module can collect
            // several origins. A constraint with no strict, required or preferred version is
            // dropped.
            if (collectUpstreamConstraints && dependency.isConstraint()) {
                String requestedVersion = constraintVersion(module.getVersionConstraint());
                if (requestedVersion != null && !requestedVersion.isBlank()) {
                    constraints.computeIfAbsent(ga, ignored -> new ArrayList<>())
                            .add(new ConstraintOrigin(requestedVersion,
                                    origin(dependency.getFrom())));
                }
            }
        }
        return new ResolutionSummary(selected, unresolved, constraints);
    }

    /**
     * Writes a header and one row for each module in the sorted union of exported and
     * upstream-constrained modules, appending failure messages to the shared list. Modules without
     * upstream constraints were never given to the platform probe, hence "not probed" and "not
     * covered". The status is the first matching case below; BOM_ONLY, CONF_ONLY and ALIGNED add
     * no failure.
     */
    private static List<Recommendation> report(
            Map<String, ExportedDependency> exportedDependencies,
            ResolutionSummary platformResult,
            ResolutionSummary upstreamResult,
            List<String> externalPlatformDependencies,
            List<String> failures,
            Project project) {
        project.getLogger().lifecycle(
                "Dependency management alignment report (BOMs: {})",
                externalPlatformDependencies.stream().sorted().collect(Collectors.joining(", ")));
        project.getLogger().lifecycle("group:artifact | conf | platform | upstream | origins | status");

        List<Recommendation> recommendations = new ArrayList<>();
        TreeSet<String> reportedModules = new TreeSet<>(exportedDependencies.keySet());
        reportedModules.addAll(upstreamResult.constraints.keySet());
        for (String module : reportedModules) {
            ExportedDependency exported = exportedDependencies.get(module);
            String pinned = exported == null ? "-" : exported.versionForReport();
            List<ConstraintOrigin> origins = upstreamResult.constraints.getOrDefault(module, List.of());
            String platform = origins.isEmpty() ? "not probed" : platformValue(module, platformResult);
            String upstream = origins.isEmpty() ? "not covered" : selectedValue(module, upstreamResult);
            String originText = origins.stream()
                    .sorted(Comparator.comparing(ConstraintOrigin::toString))
                    .map(ConstraintOrigin::toString)
                    .collect(Collectors.joining(", "));

            // Same test addProbeDependencies uses, so a concrete export that has upstream
            // constraints is exactly one that was probed on the platform.
            boolean concreteExport = exported != null && !exported.unresolvedVersion && exported.versions.size() == 1;
            boolean resolvedUpstream = !origins.isEmpty()
                    && !upstreamResult.unresolved.containsKey(module)
                    && upstreamResult.selected.containsKey(module);
            // Example: exported 1.0 with upstream selected 1.1 is a mismatch and yields a
            // Recommendation holding 1.0, 1.1 and the constraint origins.
            boolean bomMismatch = concreteExport
                    && resolvedUpstream
                    && !exported.version().equals(upstreamResult.selected.get(module));
            if (bomMismatch) {
                recommendations.add(new Recommendation(
                        module,
                        exported.version(),
                        upstreamResult.selected.get(module),
                        origins));
            }

            String status;
            if (exported == null) {
                status = "BOM_ONLY";
            } else if (!concreteExport) {
                status = "INVALID_CONF";
                if (!origins.isEmpty()) {
                    failures.add(module + " has an unresolved or ambiguous exported version while covered by an upstream BOM");
                }
            } else if (origins.isEmpty()) {
                status = "CONF_ONLY";
            } else if (!resolvedUpstream) {
                status = "UPSTREAM_UNRESOLVED";
                failures.add(module + " has no resolved upstream BOM version (" + upstream + ")");
            } else if (bomMismatch) {
                status = "BOM_MISMATCH";
                failures.add(module + " exported " + exported.version()
                        + " but upstream selected " + upstreamResult.selected.get(module));
                if (!platformResult.unresolved.containsKey(module) && platformResult.selected.containsKey(module)) {
                    if (!exported.version().equals(platformResult.selected.get(module))) {
                        failures.add(module + " exported " + exported.version()
                                + " but platform selected " + platformResult.selected.get(module));
                    }
                } else {
                    failures.add(module + " has no resolved platform version (" + platform + ")");
                }
            } else if (platformResult.unresolved.containsKey(module) || !platformResult.selected.containsKey(module)) {
                status = "PARITY_UNRESOLVED";
                failures.add(module + " has no resolved platform version (" + platform + ")");
            } else if (!exported.version().equals(platformResult.selected.get(module))) {
                status = "PARITY_MISMATCH";
                failures.add(module + " exported " + exported.version()
                        + " but platform selected " + platformResult.selected.get(module));
            } else {
                status = "ALIGNED";
            }

            project.getLogger().lifecycle(
                    "{} | {} | {} | {} | {} | {}",
                    module, pinned, platform, upstream, originText, status);
        }
        return recommendations;
    }

    /**
     * An unresolved message takes precedence over a selected version, so the report shows why
     * resolution failed; otherwise this falls back to selectedValue.
     */
    static String platformValue(String module, ResolutionSummary result) {
        if (result.unresolved.containsKey(module)) {
            return "unresolved: " + result.unresolved.get(module);
        }
        return selectedValue(module, result);
    }

    /**
     * Gives "missing" when the module was not selected at all.
     */
    static String selectedValue(String module, ResolutionSummary result) {
        return result.selected.getOrDefault(module, "missing");
    }

    /**
     * Returns the first non-blank of strict, required and preferred version, in that order; null
     * when none is set.
     */
    private static String constraintVersion(VersionConstraint versionConstraint) {
        if (versionConstraint.getStrictVersion() != null && !versionConstraint.getStrictVersion().isBlank()) {
            return versionConstraint.getStrictVersion();
        }
        if (versionConstraint.getRequiredVersion() != null && !versionConstraint.getRequiredVersion().isBlank()) {
            return versionConstraint.getRequiredVersion();
        }
        if (versionConstraint.getPreferredVersion() != null && !versionConstraint.getPreferredVersion().isBlank()) {
            return versionConstraint.getPreferredVersion();
        }
        return null;
    }

    /**
     * Names the component that declared a constraint as group:name:version when it has module
     * coordinates, otherwise by its component id; a null component gives "unknown".
     */
    private static String origin(ResolvedComponentResult component) {
        if (component == null) {
            return "unknown";
        }
        ModuleVersionIdentifier moduleVersion = component.getModuleVersion();
        if (moduleVersion != null) {
            return moduleVersion.getGroup() + ":" + moduleVersion.getName() + ":" + moduleVersion.getVersion();
        }
        return component.getId().toString();
    }

    /**
     * Keeps null as null so callers can detect an absent map key; any other value, such as a
     * number, becomes its text.
     */
    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String normalizeNotation(String notation, Map<String, String> variables) {
        String normalized = interpolate(notation, variables).trim();
        int at = normalized.indexOf('@');
        if (at >= 0) {
            normalized = normalized.substring(0, at);
        }
        return normalized.endsWith("}") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * Only surrounding whitespace is removed; placeholders are left for addVersion to flag.
     */
    private static String normalizeVersion(String version) {
        return version.trim();
    }

    /**
     * Returns null for null. Because keys are applied in sorted order, a substituted value that
     * refers to a later key is expanded too: with a="$b" and b=1, "$a" ends as "1", but with a=1
     * and b="$a", "$b" stays "$a".
     */
    private static String interpolate(String value, Map<String, String> variables) {
        if (value == null) {
            return null;
        }
        String result = value;
        // Both "${key}" and "$key" forms are replaced, in sorted key order. For example, with
        // v=2.0, "$v" and "${v}" both become "2.0". A bare key ends where no key character follows,
        // so "$v" leaves "$version" to the key version.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            result = result.replace("${" + entry.getKey() + "}", entry.getValue());
            // The key is quoted so that dots in it match literally, and the value is quoted so
            // that a $ or backslash in it is inserted as text.
            result = result.replaceAll(Pattern.quote("$" + entry.getKey()) + "(?![A-Za-z0-9_.-])",
                    Matcher.quoteReplacement(entry.getValue()));
        }
        return result;
    }

    /**
     * Parsed exports keyed by group:artifact in sorted order, plus the per-entry error messages
     * collected while parsing.
     */
    static final class ExportedDependencies {
        final Map<String, ExportedDependency> dependencies;
        final List<String> errors;

        ExportedDependencies(Map<String, ExportedDependency> dependencies, List<String> errors) {
            this.dependencies = dependencies;
            this.errors = errors;
        }
    }

    /**
     * One exported module. versions sorts as text, so "1.10" comes before "1.9" and version()
     * returns the first; TreeSet.first throws on an empty set, and callers check for exactly one
     * version first.
     */
    static final class ExportedDependency {
        final String group;
        final String artifact;
        final TreeSet<String> versions = new TreeSet<>();
        boolean unresolvedVersion;

        ExportedDependency(String group, String artifact) {
            this.group = group;
            this.artifact = artifact;
        }

        String ga() {
            return group + ":" + artifact;
        }

        String version() {
            return versions.first();
        }

        /**
         * Joins every version with commas, so an ambiguous export reads like "1.0,1.1" in the conf
         * column.
         */
        String versionForReport() {
            return versions.isEmpty() ? "missing" : String.join(",", versions);
        }
    }

    /**
     * Resolution facts for one configuration, all keyed by group:artifact; constraints is filled
     * only for the upstream probe and stays empty for the platform.
     */
    static final class ResolutionSummary {
        final Map<String, String> selected;
        final Map<String, String> unresolved;
        final Map<String, List<ConstraintOrigin>> constraints;

        ResolutionSummary(
                Map<String, String> selected,
                Map<String, String> unresolved,
                Map<String, List<ConstraintOrigin>> constraints) {
            this.selected = selected;
            this.unresolved = unresolved;
            this.constraints = constraints;
        }
    }

    /**
     * toString also serves as the sort key for the origins column, so origins order by version
     * text and then origin.
     */
    static final class ConstraintOrigin {
        final String version;
        final String origin;

        ConstraintOrigin(String version, String origin) {
            this.version = version;
            this.origin = origin;
        }

        @Override
        public String toString() {
            return version + " from " + origin;
        }
    }

    /**
     * A module whose single exported version differs from the upstream selection; origins is an
     * unmodifiable copy, so later changes to the source list do not reach it.
     */
    static final class Recommendation {
        final String module;
        final String pinned;
        final String upstream;
        final List<ConstraintOrigin> origins;

        Recommendation(String module, String pinned, String upstream, List<ConstraintOrigin> origins) {
            this.module = module;
            this.pinned = pinned;
            this.upstream = upstream;
            this.origins = List.copyOf(origins);
        }
    }

    /**
     * Everything analyze produced; failures is the same list that report appended to, starting
     * with the file's parse errors.
     */
    static final class Analysis {
        final ExportedDependencies exported;
        final ResolutionSummary platformResult;
        final ResolutionSummary upstreamResult;
        final List<Recommendation> recommendations;
        final List<String> failures;

        Analysis(
                ExportedDependencies exported,
                ResolutionSummary platformResult,
                ResolutionSummary upstreamResult,
                List<Recommendation> recommendations,
                List<String> failures) {
            this.exported = exported;
            this.platformResult = platformResult;
            this.upstreamResult = upstreamResult;
            this.recommendations = recommendations;
            this.failures = failures;
        }
    }
}
