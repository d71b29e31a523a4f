/*
 * Plans text edits that move version declarations in imported HOCON dependency-management files to
 * the upstream versions recommended by an alignment analysis. Each imported file is parsed with
 * Typesafe Config. Its dependencyManagement.versions entries become variables, and the first file
 * to declare a key wins. Each entry of dependencyManagement.dependencies becomes one site per
 * module, whose version is resolved through those variables back to the literal that declares it.
 * Recommendations are matched to sites, and declarations shared by several modules are folded into
 * one proposal or dropped when their targets disagree. Surviving proposals are located on their
 * origin line to get exact character spans, and each rejected case becomes a text problem in the
 * returned Plan rather than an exception.
 */
package com.torrotro.gradle.dependency.tasks;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ImportedConfAlignmentPlanner {
    /**
     * Matches a substitution written as ${key}, where group 1 takes anything up to the closing
     * brace, or as a bare $key, where group 2 takes letters, digits, underscore, dot and hyphen;
     * callers use whichever group is non-null, so "${spring.version}" yields "spring.version".
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}|\\$([A-Za-z0-9_.-]+)");
    private static final Pattern PLATFORM_REFERENCE = Pattern.compile("(?:\\$\\{([^}]+)}|\\$([A-Za-z0-9_.-]+))");

    private ImportedConfAlignmentPlanner() {}

    /**
     * True only for keys that the latest plan call found as references in the project's Gradle
     * scripts; before any plan call the set is empty, so every key gives false.
     */
    static boolean affectsPlatformImport(final String versionKey) {
        return versionKey != null && PLATFORM_KEYS.contains(versionKey);
    }

    /**
     * Replaced on each plan call with the keys found under that call's project root.
     */
    private static Set<String> PLATFORM_KEYS = Set.of();

    /**
     * Runs in fixed phases: parse sources and collect variables, index sites by module, turn
     * recommendations into proposals, drop proposals that would move other users of a shared
     * declaration off their BOM baseline, then turn the survivors into Edits. A file that fails to
     * parse is reported and skipped, so later files still contribute.
     */
    static Plan plan(final List<String> importedPaths, final File projectRoot, final DependencyAlignmentSupport.Analysis analysis) {
        final List<String> problems = new ArrayList<>();
        final List<Source> sources = new ArrayList<>();
        final Map<String, Variable> variables = new LinkedHashMap<>();
        for (final String importedPath : importedPaths) {
            // Normalising to an absolute path makes Value.identity and the project-root check
            // compare the same spelling of each file.
            final Path path = Path.of(importedPath).toAbsolutePath().normalize();
            try {
                final Config config = ConfigFactory.parseFile(path.toFile());
                final Source source = new Source(path, config);
                sources.add(source);
                for (final Map.Entry<String, ConfigValue> entry : source.versionValues().entrySet()) {
                    // putIfAbsent keeps the first file's definition when several imported files
                    // declare the same key, so the order of importedPaths decides what a reference
                    // resolves to.
                    variables.putIfAbsent(entry.getKey(), new Variable(entry.getKey(), entry.getValue()));
                }
            } catch (final RuntimeException exception) {
                // Typesafe Config reports parse and read failures with the unchecked
                // ConfigException, so catching RuntimeException records the file as a problem and
                // moves on to the next path.
                problems.add("cannot parse imported source " + path + ": " + exception.getMessage());
            }
        }

        // findPlatformKeys ignores read errors, so an unreadable project root just leaves an empty
        // key set.
        PLATFORM_KEYS = findPlatformKeys(projectRoot);
        final Map<String, List<Site>> sitesByModule = new LinkedHashMap<>();
        for (final Source source : sources) {
            for (final ConfigValue dependency : source.dependencies()) {
                for (final Site site : sites(source, dependency, variables, problems)) {
                    // A site whose group or artifact has an unknown or cyclic reference carries a
                    // null module and could never match a recommendation, so it is not indexed.
                    if (site.module != null) {
                        sitesByModule.computeIfAbsent(site.module, ignored -> new ArrayList<>()).add(site);
                    }
                }
            }
        }

        final Map<String, Proposed> proposed = new LinkedHashMap<>();
        final Set<String> conflicted = new LinkedHashSet<>();
        for (final DependencyAlignmentSupport.Recommendation recommendation : analysis.recommendations) {
            // A module can reach the same declaration more than once, for example when an object
            // lists one artifact twice; uniqueSites keeps the first such site, so one declaration
            // does not produce duplicate problems or proposals.
            final List<Site> candidates = uniqueSites(sitesByModule.getOrDefault(recommendation.module, List.of()));
            if (candidates.isEmpty()) {
                problems.add(recommendation.module + " cannot be aligned: no imported dependency declaration matches this module");
                continue;
            }
            for (final Site site : candidates) {
                if (site.error != null) {
                    problems.add(recommendation.module + " cannot be aligned: " + site.error);
                    continue;
                }
                // A mismatch means the analysis saw a different version than the source now
                // resolves to, so the site is reported as stale and left untouched.
                if (!recommendation.pinned.equals(site.version)) {
                    problems.add(recommendation.module + " has stale imported source: exported version " +
                            recommendation.pinned + " does not match source version " + site.version + " in " + site.path);
                    continue;
                }
                if (site.value == null) {
                    problems.add(recommendation.module + " has no source version declaration");
                    continue;
                }
                // Modules that share one declaration (same path, line and key) are folded into one
                // edit. If they want different upstream versions, that proposal is dropped for good.
                final String identity = site.value.identity();
                if (conflicted.contains(identity)) {
                    continue;
                }
                Proposed edit = proposed.get(identity);
                if (edit == null) {
                    proposed.put(identity, edit = new Proposed(site.value, recommendation.upstream));
                } else if (!edit.newVersion.equals(recommendation.upstream)) {
                    problems.add("shared version declaration " + site.value.description()
                            + " has conflicting BOM targets " + edit.newVersion + " and " + recommendation.upstream);
                    proposed.remove(identity);
                    conflicted.add(identity);
                    continue;
                }
                // Reached only when the targets agree, so modules ends up holding every
                // recommendation folded into this edit.
                edit.modules.add(recommendation.module);
            }
        }

        // This must run after all recommendations are folded, because it checks each proposal's
        // final target against every module that uses the same declaration, including modules that
        // have no recommendation.
        dropConflictingSharedKeys(proposed, sources, variables, analysis, problems);

        final List<Edit> edits = new ArrayList<>();
        for (final Proposed proposal : proposed.values()) {
            try {
                // The file is read again as text because the edit needs exact character offsets,
                // which the parsed Config does not give.
                final String original = Files.readString(proposal.value.path, StandardCharsets.UTF_8);
                final Replacement replacement = replacementOnOriginLine(original, proposal.value, proposal.newVersion);
                if (replacement == null) {
                    problems.add("source value " + proposal.value.description() + " was not uniquely found on its origin line");
                    continue;
                }
                // These two checks come after the text search, so a value that could not be
                // located uniquely is reported with that reason instead.
                if (!proposal.value.path.startsWith(projectRoot.toPath().toAbsolutePath().normalize())) {
                    problems.add("source is outside the project and cannot be edited: " + proposal.value.path);
                    continue;
                }
                if (!proposal.value.path.getFileName().toString().endsWith(".conf")) {
                    problems.add("source is not an editable .conf file: " + proposal.value.path);
                    continue;
                }
                // The folded modules set becomes a list in insertion order, which is the order in
                // which recommendations reached this proposal.
                edits.add(new Edit(proposal.value.path, original, replacement.start, replacement.end,
                        replacement.expected, replacement.replacement, proposal.value.version,
                        proposal.newVersion, proposal.value.description(), new ArrayList<>(proposal.modules), proposal.value.key));
            } catch (final IOException exception) {
                problems.add("cannot read source " + proposal.value.path + ": " + exception.getMessage());
            }
        }
        // Within one file, edits are sorted by descending start offset. Applying them in list
        // order therefore changes later spans first, and the offsets of earlier spans stay valid.
        edits.sort(Comparator.comparing((Edit edit) -> edit.path.toString())
                .thenComparingInt(edit -> -edit.start));
        // Sorting makes the report independent of file and map iteration order.
        problems.sort(String::compareTo);
        return new Plan(edits, problems);
    }

    /**
     * Handles two dependency forms. A string "group:artifact:version" gives one site, located at
     * the string itself. An object with group, version and artifact or artifacts gives one site
     * per artifact, located at the version value. Other value types, and objects missing group,
     * version or both artifact fields, give no sites and no problem.
     */
    private static List<Site> sites(final Source source, final ConfigValue dependency,
                                    final Map<String, Variable> variables, final List<String> problems) {
        if (dependency.valueType() == ConfigValueType.STRING) {
            final String notation = String.valueOf(dependency.unwrapped());
            // The -1 limit keeps empty trailing fields, so "g:a:" splits into three parts with an
            // empty version instead of two parts.
            final String[] parts = notation.split(":", -1);
            if (parts.length != 3) {
                problems.add("invalid dependency notation in " + source.path + ": " + notation);
                return List.of();
            }
            final String group = substitute(parts[0], variables, new LinkedHashSet<>());
            final String artifact = substitute(parts[1], variables, new LinkedHashSet<>());
            final Version version = version(parts[2], dependency, variables);
            // The raw notation is kept even when the module is null, so uniqueSites can still tell
            // unresolved declarations apart.
            return List.of(new Site(source.path, dependency.origin(),
                    group == null || artifact == null ? null : group + ":" + artifact,
                    version.value, version.valueSite, version.error, notation));
        }
        if (dependency.valueType() != ConfigValueType.OBJECT) {
            return List.of();
        }

        final ConfigObject object = (ConfigObject) dependency;
        final ConfigValue groupValue = object.get("group");
        final ConfigValue versionValue = object.get("version");
        final ConfigValue artifactsValue = object.get("artifacts");
        final ConfigValue artifactValue = object.get("artifact");
        if (groupValue == null || versionValue == null || (artifactsValue == null && artifactValue == null)) {
            return List.of();
        }

        final String group = substitute(String.valueOf(groupValue.unwrapped()), variables, new LinkedHashSet<>());
        final Version version = version(String.valueOf(versionValue.unwrapped()), versionValue, variables);
        final List<String> artifacts = new ArrayList<>();
        // A list-valued artifacts field wins. If artifacts is present but not a list, the single
        // artifact field is used when present; otherwise the object yields no sites.
        if (artifactsValue != null && artifactsValue.valueType() == ConfigValueType.LIST) {
            for (final ConfigValue value : (ConfigList) artifactsValue) {
                artifacts.add(String.valueOf(value.unwrapped()));
            }
        } else if (artifactValue != null) {
            artifacts.add(String.valueOf(artifactValue.unwrapped()));
        }
        final List<Site> result = new ArrayList<>();
        for (final String artifact : artifacts) {
            final String resolvedArtifact = substitute(artifact, variables, new LinkedHashSet<>());
            result.add(new Site(source.path, versionValue.origin(),
                    group == null || resolvedArtifact == null ? null : group + ":" + resolvedArtifact,
                    version.value, version.valueSite, version.error,
                    group + ":" + artifact + ":" + versionValue.unwrapped()));
        }
        return result;
    }

    /**
     * A value that is one whole reference resolves through that variable to the literal at the end
     * of its chain. Any other value containing $ is rejected, because a partial interpolation has
     * no single literal to rewrite. Otherwise the value itself is the literal, located at
     * originValue. For example, "${v}" with v = "1.2" gives 1.2 at v's line with key v, while
     * "1.2-${x}" gives an error.
     */
    private static Version version(final String value, final ConfigValue originValue, final Map<String, Variable> variables) {
        final Matcher matcher = REFERENCE.matcher(value);
        if (matcher.matches()) {
            final String key = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            final Variable variable = variables.get(key);
            if (variable == null) {
                return new Version(null, null, "unresolved version key " + key);
            }
            return variable.version(variables, new LinkedHashSet<>());
        }
        if (value.contains("$")) {
            return new Version(null, null, "composite version interpolation cannot be rewritten safely: " + value);
        }
        // withRaw is needed because, for the string form, originValue unwraps to the whole
        // "g:a:1.2" text; narrowing raw to "1.2" makes the origin-line search target only the
        // version.
        return new Version(value, Value.from(originValue, null, value).withRaw(value), null);
    }

    /**
     * Returns null as soon as any referenced key is unknown, or is met again inside its own
     * expansion: the `seen` set turns a loop such as a→`${b}`, b→`${a}` into a null. Each reference
     * is replaced, where it stands, by the variable's raw text with its own references expanded.
     */
    private static String substitute(String value, final Map<String, Variable> variables, final Set<String> seen) {
        final Matcher matcher = REFERENCE.matcher(value);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String key = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            final Variable variable = variables.get(key);
            if (variable == null || !seen.add(key)) {
                return null;
            }
            final String expanded = substitute(variable.raw(), variables, seen);
            // Removing the key after its expansion lets the same key appear twice side by side, as
            // in "${v}-${v}", without being taken for a cycle.
            seen.remove(key);
            if (expanded == null) {
                return null;
            }
            // quoteReplacement stops a $ or backslash in the expanded text from being read as a
            // group reference by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(expanded));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Deduplicates by the resolved value's identity (path, line and key), or by path, line and raw
     * text for sites without a resolved value; the first site for each wins, and order is kept.
     */
    private static List<Site> uniqueSites(final List<Site> candidates) {
        final Map<String, Site> unique = new LinkedHashMap<>();
        for (final Site site : candidates) {
            if (site.value != null) {
                unique.putIfAbsent(site.value.identity(), site);
            } else {
                unique.putIfAbsent(site.path + ":" + site.line + ":" + site.raw, site);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Drops a shared-key edit when another module using that key, or a literal version's edit when
     * another artifact of its declaration, has a BOM-selected version different from the new
     * target. Keys are collected first and removed after the scan, so the map is not modified while
     * it is being iterated.
     */
    private static void dropConflictingSharedKeys(final Map<String, Proposed> proposed, final List<Source> sources,
                                                 final Map<String, Variable> variables,
                                                 final DependencyAlignmentSupport.Analysis analysis,
                                                 final List<String> problems) {
        final List<String> conflicting = new ArrayList<>();
        for (final Map.Entry<String, Proposed> entry : proposed.entrySet()) {
            final Proposed proposal = entry.getValue();
            for (final Source source : sources) {
                for (final ConfigValue dependency : source.dependencies()) {
                    for (final Site site : sites(source, dependency, variables, problems)) {
                        // For a literal proposal (key null), sharing means resolving to the same
                        // declaration. For a key proposal, it means the site's raw text names that
                        // key directly. A site whose version goes through another key that points
                        // at this one is not matched, since only raw text is checked.
                        final boolean shares = proposal.value.key == null
                                ? site.value != null && site.value.identity().equals(entry.getKey())
                                : site.references(proposal.value.key);
                        if (!shares || site.module == null) {
                            continue;
                        }
                        // A module that is missing from the upstream selection has no baseline and
                        // does not block the edit. For example, if key v serves a and b, the
                        // proposal moves v to 2.1, and b's BOM selects 2.0, then the proposal is
                        // dropped.
                        final String baseline = analysis.upstreamResult.selected.get(site.module);
                        if (baseline != null && !baseline.equals(proposal.newVersion)) {
                            problems.add((proposal.value.key == null ? "shared version declaration " + proposal.value.description()
                                    : "shared version key " + proposal.value.key) + " would change " + site.module +
                                    " to " + proposal.newVersion + " but its BOM baseline is " + baseline);
                            // An identity may be added once for each conflicting site; removing it
                            // more than once leaves the map unchanged.
                            conflicting.add(entry.getKey());
                        }
                    }
                }
            }
        }
        conflicting.forEach(proposed::remove);
    }

    private static Replacement replacementOnOriginLine(final String original, final Value value, final String newVersion) {
        // The -1 limit keeps trailing empty lines, so a line number that points at the last line
        // is still in range.
        final String[] lines = original.split("\\n", -1);
        if (value.line < 1 || value.line > lines.length) {
            return null;
        }
        final String line = lines[value.line - 1];
        final String expected = value.raw;
        final int first = line.indexOf(value.raw);
        // Returns null when raw is absent or occurs again later on the line, as "1.0" does in "a =
        // 1.0, b = 1.0", because the position would then be ambiguous.
        if (first < 0 || line.indexOf(value.raw, first + value.raw.length()) >= 0) {
            return null;
        }
        int lineStart = 0;
        for (int index = 0; index < value.line - 1; index++) {
            lineStart = original.indexOf('\n', lineStart) + 1;
        }
        return new Replacement(lineStart + first, lineStart + first + expected.length(), expected, newVersion);
    }

    /**
     * Walks every file under the root whose name ends in .gradle or .gradle.kts and collects each
     * ${key} or $key it contains, not only those inside platform declarations. Unreadable files
     * are skipped, and a failure to open the walk yields an empty set.
     */
    private static Set<String> findPlatformKeys(final File projectRoot) {
        final Set<String> keys = new LinkedHashSet<>();
        try (Stream<Path> gradleFiles = Files.walk(projectRoot.toPath())) {
            gradleFiles.filter(path -> path.getFileName().toString().endsWith(".gradle") ||
                            path.getFileName().toString().endsWith(".gradle.kts"))
                    .forEach(path -> {
                        try {
                            final Matcher matcher = PLATFORM_REFERENCE.matcher(Files.readString(path, StandardCharsets.UTF_8));
                            while (matcher.find()) {
                                keys.add(matcher.group(1) == null ? matcher.group(2) : matcher.group(1));
                            }
                        } catch (final IOException ignored) {
                        }
                    });
        } catch (final IOException ignored) {
        }
        // Set.copyOf returns an unmodifiable set that does not keep insertion order.
        return Set.copyOf(keys);
    }

    /**
     * Lists are copied at construction. isSafe is true only when no problem was recorded, however
     * many edits there are.
     */
    static final class Plan {
        final List<Edit> edits;
        final List<String> problems;

        Plan(final List<Edit> edits, final List<String> problems) {
            this.edits = List.copyOf(edits);
            this.problems = List.copyOf(problems);
        }

        boolean isSafe() {
            return problems.isEmpty();
        }
    }

    /**
     * One replacement of [start, end) in originalText, where expected is the text found in that
     * span. declarationForm holds Value.description, and variableKey is null for an inline literal
     * or the shared key otherwise.
     */
    static final class Edit {
        final Path path;
        final String originalText;
        final int start;
        final int end;
        final String expected;
        final String replacement;
        final String oldVersion;
        final String newVersion;
        final String declarationForm;
        final List<String> modules;
        final String variableKey;

        Edit(final Path path, final String originalText, final int start, final int end, final String expected,
             final String replacement, final String oldVersion, final String newVersion, final String declarationForm,
             final List<String> modules, final String variableKey) {
            this.path = path;
            this.originalText = originalText;
            this.start = start;
            this.end = end;
            this.expected = expected;
            this.replacement = replacement;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
            this.declarationForm = declarationForm;
            this.modules = List.copyOf(modules);
            this.variableKey = variableKey;
        }
    }

    /**
     * Both accessors read the dependencyManagement block and return an empty collection when their
     * path is absent.
     */
    private static final class Source {
        final Path path;
        final Config config;

        Source(final Path path, final Config config) {
            this.path = path;
            this.config = config;
        }

        List<ConfigValue> dependencies() {
            return config.hasPath("dependencyManagement.dependencies") ?
                    config.getList("dependencyManagement.dependencies") : List.of();
        }

        Map<String, ConfigValue> versionValues() {
            if (!config.hasPath("dependencyManagement.versions")) {
                return Map.of();
            }
            // A ConfigObject is a Map of its immediate children. An unquoted dotted key such as
            // a.b = 1 therefore becomes key a, holding an object.
            return config.getObject("dependencyManagement.versions");
        }
    }

    private static final class Variable {
        final String key;
        final ConfigValue value;

        Variable(final String key, final ConfigValue value) {
            this.key = key;
            this.value = value;
        }

        String raw() {
            return String.valueOf(value.unwrapped());
        }

        /**
         * Follows whole-value references from variable to variable until it reaches a literal,
         * then returns that literal's Value with the last key in the chain, so the edit rewrites
         * the declaration that holds the actual text. For example, a = ${b} with b = "3.1"
         * resolves a to 3.1 at b's line with key b. Because seen is shared across the chain, a =
         * ${b} with b = ${a} becomes a cycle error.
         */
        Version version(final Map<String, Variable> variables, final Set<String> seen) {
            if (!seen.add(key)) {
                return new Version(null, null, "cyclic version key reference involving " + key);
            }
            final String raw = raw();
            final Matcher matcher = REFERENCE.matcher(raw);
            if (matcher.matches()) {
                final String nested = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
                final Variable variable = variables.get(nested);
                return variable == null ? new Version(null, null, "unresolved version key " + nested)
                        : variable.version(variables, seen);
            }
            if (raw.contains("$")) {
                return new Version(null, null, "composite version interpolation cannot be rewritten safely: " + raw);
            }
            return new Version(raw, Value.from(value, key, raw), null);
        }
    }

    /**
     * Every construction in this class takes one of two shapes: value and valueSite set with a
     * null error, or only error set.
     */
    private static final class Version {
        final String value;
        final Value valueSite;
        final String error;

        Version(final String value, final Value valueSite, final String error) {
            this.value = value;
            this.valueSite = valueSite;
            this.error = error;
        }
    }

    /**
     * Locates a version literal: the file, the 1-based line from the Config origin, the text to
     * find on that line, the resolved version, and the variable key (null for an inline literal).
     */
    private static final class Value {
        final Path path;
        final int line;
        final String raw;
        final String version;
        final String key;

        private Value(final Path path, final int line, final String raw, final String version, final String key) {
            this.path = path;
            this.line = line;
            this.raw = raw;
            this.version = version;
            this.key = key;
        }

        static Value from(final ConfigValue value, final String key, final String version) {
            final ConfigOrigin origin = value.origin();
            return new Value(Path.of(origin.filename()).toAbsolutePath().normalize(), origin.lineNumber(),
                    String.valueOf(value.unwrapped()), version, key);
        }

        Value withRaw(final String replacementRaw) {
            return new Value(path, line, replacementRaw, version, key);
        }

        /**
         * Sites that resolve to the same key declaration get the same identity, and that identity
         * is what proposals are folded on.
         */
        String identity() {
            return path + ":" + line + ":" + key;
        }

        String description() {
            return path + ":" + line + (key == null ? " dependency version literal" : " shared version key '" + key + "'");
        }
    }

    /**
     * A half-open character span [start, end) in the whole file text.
     */
    private static final class Replacement {
        final int start;
        final int end;
        final String expected;
        final String replacement;

        Replacement(final int start, final int end, final String expected, final String replacement) {
            this.start = start;
            this.end = end;
            this.expected = expected;
            this.replacement = replacement;
        }
    }

    /**
     * One module's use of a version: where it is declared, the module (null when unresolved), and
     * either a resolved version with its Value or an error.
     */
    private static final class Site {
        final Path path;
        final int line;
        final String module;
        final String version;
        final Value value;
        final String error;
        final String raw;

        Site(final Path path, final ConfigOrigin origin, final String module, final String version,
             final Value value, final String error, final String raw) {
            this.path = path;
            // For the string form this is the line of the dependency string; for the object form
            // it is the line of the version value.
            this.line = origin.lineNumber();
            this.module = module;
            this.version = version;
            this.value = value;
            this.error = error;
            this.raw = raw;
        }

        /**
         * Matches ${key} anywhere, or a bare $key that is not followed by another key character,
         * so key v does not match $v2 or $v.x.
         */
        boolean references(final String key) {
            return raw.contains("${" + key + "}") || raw.matches(".*\\$" + Pattern.quote(key) + "(?![A-Za-z0-9_.-]).*");
        }

        boolean composite() {
            return error != null && error.startsWith("composite version interpolation");
        }
    }

    /**
     * A pending rewrite of one Value to newVersion, collecting each module that the rewrite
     * serves.
     */
    private static final class Proposed {
        final Value value;
        final String newVersion;
        final String oldVersion;
        final Set<String> modules = new LinkedHashSet<>();

        Proposed(final Value value, final String newVersion) {
            this.value = value;
            this.newVersion = newVersion;
            this.oldVersion = value.version;
        }
    }
}
