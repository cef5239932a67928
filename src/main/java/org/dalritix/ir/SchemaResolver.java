/*
 * Maps XML Schema type QNames to JSON Schema "$ref" strings, or to inline copies of "$defs"
 * entries, using a TypeRegistry of candidate output files keyed by namespace and definition key.
 * resolveRef derives a namespace from prefix bindings, looks up candidates, picks one and renders
 * it as a same-file fragment, a relative file ref or a file URI. It prefers candidates whose
 * source XSD is reachable in the optional DependencyGraph, and otherwise takes a sorted order.
 * inlineDefIfAvailable and dereferenceSchemaRef instead read the target JSON files and return deep
 * copies of definitions, and the inline path also follows short chains of ref-only wrappers.
 * Parsed files are kept in a concurrent cache keyed by normalized absolute path and shared by all
 * calls. The dependency graph may be set at any time; until then, only a candidate from the same
 * source XSD counts as reachable.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dalritix.NsTypeKey;
import org.dalritix.QNameUtils;
import org.dalritix.TypeRegistry;
import org.dalritix.scan.DependencyGraph;

/**
 * Resolves global type references into JSON-schema refs and can inline global
 * refs/definitions via registry.
 */
public class SchemaResolver {

    /**
     * Every trace here is FINER except the ambiguity reports, which are WARNING, so normal runs
     * only show conflicting registry mappings.
     */
    private static final Logger LOGGER = Logger.getLogger("org.dalritix");

    /**
     * Source of candidates: exact lookups go through lookupCandidates, and the key-only fallbacks
     * scan the whole snapshot.
     */
    private final TypeRegistry registry;
    /**
     * Used only to parse schema files into the cache; every root is cast to ObjectNode, so a file
     * whose top level is not a JSON object is treated like an unreadable one.
     */
    private final ObjectMapper mapper;

    // cache parsed schema files by path (avoid re-parsing same files repeatedly)
    private final ConcurrentHashMap<Path, ObjectNode> cache = new ConcurrentHashMap<>();

    /**
     * Volatile so a graph set from one thread is seen by resolver calls on others; readers copy it
     * to a local before walking it.
     */
    private volatile DependencyGraph dependencyGraph;

    public SchemaResolver(TypeRegistry registry, ObjectMapper mapper) {
        this.registry = registry;
        // A null mapper is replaced with a default ObjectMapper, so the file-reading paths never
        // need a null check.
        this.mapper = mapper != null ? mapper : new ObjectMapper();
    }

    public void setDependencyGraph(DependencyGraph dependencyGraph) {
        // Optional; passing null switches candidate choice back to same-source-only preference
        // plus path ordering.
        this.dependencyGraph = dependencyGraph;
    }

    /**
     * Resolve a type qname to a relative "#/$defs/<defKey>" ref from currentOutFile,
     * or null if not resolvable.
     */
    public String resolveRef(String qname, String contextTargetNs, String defKeySuggestion, Path currentOutFile) {
        // Passes no prefix map and no source XSD, so any prefixed non-builtin name resolves to the
        // empty namespace and relies on the key-only fallback, and no dependency preference
        // applies.
        return resolveRef(qname, null, contextTargetNs, defKeySuggestion, null, currentOutFile);
    }

    public String resolveRef(String qname,
                             Map<String, String> namespacePrefixes,
                             String contextTargetNs,
                             String defKeySuggestion,
                             Path currentSourceXsd,
                             Path currentOutFile) {
        // Blank input yields null, the same answer as "not resolvable", so callers cannot tell the
        // two apart.
        if (qname == null || qname.trim().isEmpty()) {
            return null;
        }
        String q = qname.trim();
        // Only the literal prefixes "xsd:" and "xs:" are treated as built-ins here; a document
        // that binds XMLSchema to another prefix still goes through the registry.
        if (q.startsWith("xsd:") || q.startsWith("xs:")) {
            // builtin -> caller should inline builtins
            LOGGER.log(Level.FINER, "SchemaResolver.resolveRef: built-in QName {0} -> null (caller should inline)", q);
            return null;
        }

        // Unprefixed names take contextTargetNs, and prefixed names take the bound URI or "" when
        // the prefix is unknown, which is what later enables the key-only fallback.
        String ns = resolveNamespaceFromPrefixMap(q, namespacePrefixes, contextTargetNs);
        NsTypeKey key = new NsTypeKey((ns == null ? "" : ns), defKeySuggestion);
        Set<TypeRegistry.CandidateTarget> candidates = registry.lookupCandidates(key);
        // Runs before the choice is made so that conflicts are reported even when
        // chooseBestCandidate settles them quietly.
        logAmbiguousExactCandidates(q, key, candidates, currentSourceXsd);
        TypeRegistry.CandidateTarget chosen = chooseBestCandidate(candidates, currentSourceXsd);

        boolean usedUniqueByKeyFallback = false;
        // Safety fallback:
        // if direct lookup misses, search by defKey alone.
        // This recovers cases where symbol namespace used for lookup differs from
        // the concrete signature namespace (e.g. empty-target signature usage).
        // Guard: only use this when the resolved type namespace itself is empty.
        // Do NOT guess across different namespaces (e.g. tm: vs cac:).
        String safeNs = (ns == null ? "" : ns.trim());
        // The fallback needs both an empty namespace and a non-blank key, so a name with a known
        // prefix whose exact lookup misses gives null rather than a cross-namespace guess.
        if (chosen == null && safeNs.isEmpty() && defKeySuggestion != null && !defKeySuggestion.trim().isEmpty()) {
            chosen = chooseUniqueByKeyFallback(defKeySuggestion, currentSourceXsd);
            usedUniqueByKeyFallback = (chosen != null);
        }

        // Only the chosen candidate's output file is used; the fragment part of every ref below is
        // built from defKeySuggestion, not from anything stored on the candidate.
        Path mapped = chosen == null ? null : chosen.getOutputJson();

        LOGGER.log(Level.FINER,
                "SchemaResolver.resolveRef: qname={0} contextNs={1} resolvedNs={2} defKey={3} mapped={4} currentSourceXsd={5} currentOutFile={6} usedUniqueByKeyFallback={7}",
                new Object[]{q, contextTargetNs, ns, defKeySuggestion, mapped, currentSourceXsd, (currentOutFile == null ? "<null>" : currentOutFile),
                        usedUniqueByKeyFallback});
        if (mapped == null) {
            return null;
        }

        // Both sides are made absolute and normalized so that "out/./a.json" and
        // "/work/out/a.json" compare equal when they name the same file.
        Path normalizedMapped = mapped.toAbsolutePath().normalize();
        Path normalizedCurrent = (currentOutFile == null ? null : currentOutFile.toAbsolutePath().normalize());

        // special-case: same file (self-reference) -> return just the fragment
        // e.g. "#/$defs/DocumentReferenceType"
        if (normalizedCurrent != null && normalizedMapped.equals(normalizedCurrent)) {
            // A null currentOutFile skips this branch and the relative branch, so the result falls
            // through to a file URI.
            return "#/$defs/" + defKeySuggestion;
        }

        // compute relative path from the directory of the current file to mapped file
        if (normalizedCurrent != null) {
            // Relative refs are computed against the directory of the current file, e.g. current
            // /out/a/x.json and mapped /out/b/y.json give "../b/y.json#/$defs/Foo".
            Path baseDir = normalizedCurrent.getParent();
            if (baseDir != null) {
                try {
                    Path relFile = baseDir.relativize(normalizedMapped);
                    // use forward slashes in refs for cross-platform consistency
                    String relStr = relFile.toString().replace(File.separatorChar, '/');
                    return relStr + "#/$defs/" + defKeySuggestion;
                } catch (IllegalArgumentException iae) {
                    // relativize may fail if paths have different roots; fallback to file URI
                    LOGGER.log(Level.FINER,
                            "SchemaResolver.resolveRef: relativize failed for mapped {0} against baseDir {1}: {2}",
                            new Object[]{normalizedMapped, baseDir, iae.getMessage()});
                } catch (Throwable t) {
                    LOGGER.log(Level.FINER, "SchemaResolver.resolveRef: error computing relative ref for mapped {0}: {1}",
                            new Object[]{normalizedMapped, t.getMessage()});
                }
            }
        }

        // fallback: produce a file URI (helpful for absolute file refs)
        try {
            // The URI form is absolute, so it still points at the right file when no relative path
            // can be formed, for example across different roots.
            String uriStr = normalizedMapped.toUri().toASCIIString(); // yields file:/C:/...
            // prefer forward slashes in the ref
            uriStr = uriStr.replace("\\", "/");
            return uriStr + "#/$defs/" + defKeySuggestion;
        } catch (Throwable t) {
            // as a last resort return the raw path (best-effort)
            return normalizedMapped.toString().replace("\\", "/") + "#/$defs/" + defKeySuggestion;
        }
    }

    /**
     * Resolves a namespace URI from a prefixed QName using the source
     * XSD prefix bindings. Falls back conservatively (same-namespace or blank).
     */
    private String resolveNamespaceFromPrefixMap(String qname,
                                                 Map<String, String> namespacePrefixes,
                                                 String fallbackTargetNs) {
        // The fallback is trimmed and defaults to "", so every return value of this method is
        // non-null.
        String fallback = fallbackTargetNs == null ? "" : fallbackTargetNs.trim();
        if (qname == null || qname.trim().isEmpty()) {
            return fallback;
        }

        String q = qname.trim();
        // Only the first colon splits prefix from local name, e.g. "cac:Amount" gives prefix
        // "cac".
        int idx = q.indexOf(':');
        if (idx < 0) {
            // unprefixed names belong to the source schema targetNamespace
            return fallback;
        }

        String prefix = q.substring(0, idx).trim();
        if (prefix.isEmpty()) {
            return fallback;
        }

        // The reserved prefixes map to their standard namespace URIs before the prefix map is
        // consulted, so entries for them in namespacePrefixes are never used.
        if ("xs".equals(prefix) || "xsd".equals(prefix)) {
            return "http://www.w3.org/2001/XMLSchema";
        }
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        if ("xmlns".equals(prefix)) {
            return "http://www.w3.org/2000/xmlns/";
        }

        // A prefix bound to a blank URI is treated as unknown and yields "".
        if (namespacePrefixes != null) {
            String mapped = namespacePrefixes.get(prefix);
            if (mapped != null && !mapped.trim().isEmpty()) {
                return mapped.trim();
            }
        }

        // unknown prefix: do not guess (helps avoid wrong cross-file refs)
        return "";
    }

    /**
     * Chooses the best candidate from a candidate set. Preference order:
     * 1) unique candidate,
     * 2) candidate reachable from currentSourceXsd dependency graph,
     * 3) deterministic fallback by output path.
     */
    private TypeRegistry.CandidateTarget chooseBestCandidate(Set<TypeRegistry.CandidateTarget> candidates,
                                                            Path currentSourceXsd) {
        // Null or empty candidate sets give null, which resolveRef then treats as a miss before
        // trying the key-only fallback.
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.iterator().next();
        }

        // Without a source XSD the reachability step is skipped entirely and the path ordering
        // below decides.
        Path normalizedCurrent = (currentSourceXsd == null ? null : currentSourceXsd.toAbsolutePath().normalize());

        if (normalizedCurrent != null) {
            List<TypeRegistry.CandidateTarget> preferred = new ArrayList<>();
            for (TypeRegistry.CandidateTarget c : candidates) {
                if (c == null || c.getSourceXsd() == null) {
                    continue;
                }
                // Candidates with a null source XSD can never be preferred, but they still take
                // part in the path-ordered fallback.
                if (isSameOrReachableDependency(normalizedCurrent, c.getSourceXsd())) {
                    preferred.add(c);
                }
            }
            if (preferred.size() == 1) {
                return preferred.get(0);
            }
            if (!preferred.isEmpty()) {
                // keep ambiguity only among dependency-reachable candidates
                preferred.sort((a, b) -> a.getSourceXsd().toString().compareToIgnoreCase(b.getSourceXsd().toString()));
                return preferred.get(0);
            }
        }

        // deterministic fallback: stable by output path
        List<TypeRegistry.CandidateTarget> sorted = new ArrayList<>(candidates);
        // Backslashes are turned into forward slashes before the case-insensitive compare, so
        // Windows and POSIX paths sort alike; a null candidate or output sorts as "" and therefore
        // first.
        sorted.sort((a, b) -> {
            Path ap = a == null ? null : a.getOutputJson();
            Path bp = b == null ? null : b.getOutputJson();
            String as = (ap == null ? "" : ap.toString().replace('\\', '/'));
            String bs = (bp == null ? "" : bp.toString().replace('\\', '/'));
            return as.compareToIgnoreCase(bs);
        });
        return sorted.isEmpty() ? null : sorted.get(0);
    }

    /**
     * Last-resort resolver when namespace cannot be derived from the source XSD.
     * Uses defKey-only lookup, picks the best match and logs whether the matches are ambiguous.
     */
    private TypeRegistry.CandidateTarget chooseUniqueByKeyFallback(String defKeySuggestion, Path currentSourceXsd) {
        // Insertion-ordered set so the same candidate listed under several namespace keys is
        // merged, by the candidate's own equality, and the ambiguity scan below sees a stable
        // order.
        Set<TypeRegistry.CandidateTarget> matches = new LinkedHashSet<>();

        // Scans every registry entry and ignores its namespace entirely, so cost grows with the
        // registry size on each fallback.
        for (Map.Entry<NsTypeKey, Set<TypeRegistry.CandidateTarget>> e : registry.snapshot().entrySet()) {
            NsTypeKey ek = e.getKey();
            if (ek == null || ek.key == null) {
                continue;
            }
            if (!defKeySuggestion.equals(ek.key)) {
                continue;
            }
            Set<TypeRegistry.CandidateTarget> ts = e.getValue();
            if (ts != null) {
                matches.addAll(ts);
            }
        }

        if (matches.isEmpty()) {
            LOGGER.log(Level.FINER,
                    "SchemaResolver.resolveRef: fallback unique-by-key lookup qname=<unknown> defKey={0} matched=0",
                    defKeySuggestion);
            return null;
        }

        // The best candidate is returned even when the matches are ambiguous; the flag computed
        // below only feeds the log line.
        TypeRegistry.CandidateTarget preferred = chooseBestCandidate(matches, currentSourceXsd);

        // Ambiguity counts distinct normalized output files, so two candidates written into the
        // same JSON file are not ambiguous.
        boolean ambiguous = false;
        Path firstOut = null;
        for (TypeRegistry.CandidateTarget c : matches) {
            Path p = c == null ? null : c.getOutputJson();
            if (p == null) {
                continue;
            }
            if (firstOut == null) {
                firstOut = p.toAbsolutePath().normalize();
            } else if (!firstOut.equals(p.toAbsolutePath().normalize())) {
                ambiguous = true;
                break;
            }
        }

        LOGGER.log(Level.FINER,
                "SchemaResolver.resolveRef: fallback unique-by-key defKey={0} candidateCount={1} chosen={2} ambiguous={3}",
                new Object[]{defKeySuggestion, matches.size(), (preferred == null ? null : preferred.getOutputJson()), ambiguous});

        return preferred;
    }

    /**
     * True if candidateSource is currentSource itself or reachable through the
     * currentSource dependency closure.
     */
    private boolean isSameOrReachableDependency(Path fromSource, Path candidateSource) {
        if (fromSource == null || candidateSource == null) {
            return false;
        }

        // Both ends are normalized so the equality checks and the visited set are not fooled by
        // differing spellings of one path.
        Path a = fromSource.toAbsolutePath().normalize();
        Path b = candidateSource.toAbsolutePath().normalize();

        if (a.equals(b)) {
            return true;
        }

        // The graph is read once into a local so that a concurrent setDependencyGraph cannot swap
        // graphs partway through one walk.
        DependencyGraph dg = dependencyGraph;
        if (dg == null) {
            return false;
        }

        // Breadth-first walk over the transitive dependencies of fromSource; the visited set stops
        // cycles such as a.xsd -> b.xsd -> a.xsd from looping forever.
        Set<Path> visited = new LinkedHashSet<>();
        ArrayDeque<Path> work = new ArrayDeque<>();
        work.add(a);

        while (!work.isEmpty()) {
            Path cur = work.removeFirst().toAbsolutePath().normalize();
            if (!visited.add(cur)) {
                continue;
            }

            // Every dependency is normalized before comparison, since the graph may hold paths in
            // other forms.
            for (Path dep : dg.getDependencies(cur)) {
                if (dep == null) {
                    continue;
                }
                Path nd = dep.toAbsolutePath().normalize();
                // The target is checked when it is first discovered, not when it is dequeued, so
                // the search returns as soon as an edge reaches it.
                if (nd.equals(b)) {
                    return true;
                }
                if (!visited.contains(nd)) {
                    work.addLast(nd);
                }
            }
        }

        return false;
    }

    /**
     * When qname resolves to a global type, return an inline clone of the referenced $defs (if it lives in another file) or null.
     */
    public ObjectNode inlineDefIfAvailable(String qname, String defKey, Path currentOutFile) {
        // A blank defKey gives null at once because every lookup and every $defs access below is
        // keyed by it.
        if (defKey == null || defKey.trim().isEmpty()) return null;

        final String safeQname = (qname == null ? "" : qname.trim());
        // An empty resolved namespace is what later allows the key-only fallback; a non-empty one
        // restricts the lookup to that exact key.
        String ns = QNameUtils.resolveNamespaceWithFallback(safeQname, null);
        NsTypeKey key = new NsTypeKey((ns == null ? "" : ns), defKey);

        // look in registry for target
        TypeRegistry.CandidateTarget direct = chooseBestCandidate(registry.lookupCandidates(key), null);
        Path mapped = direct == null ? null : direct.getOutputJson();

        boolean usedUniqueByKeyFallback = false;
        // Key-only fallback like resolveRef(), but only for empty-namespace signatures and only on a unique match.
        String safeNs = (ns == null ? "" : ns.trim());
        // Stricter than resolveRef's fallback: it only maps when every key match lives in one
        // output file, e.g. "Amount" defined in both a.json and b.json leaves mapped null.
        if (mapped == null && safeNs.isEmpty()) {
            Path uniqueMatch = null;
            boolean ambiguous = false;

            for (Map.Entry<NsTypeKey, Set<TypeRegistry.CandidateTarget>> e : registry.snapshot().entrySet()) {
                NsTypeKey ek = e.getKey();
                Set<TypeRegistry.CandidateTarget> targets = e.getValue();
                if (ek == null || ek.key == null || targets == null || targets.isEmpty()) {
                    continue;
                }

                if (!defKey.equals(ek.key)) {
                    continue;
                }

                for (TypeRegistry.CandidateTarget ct : targets) {
                    Path ep = ct == null ? null : ct.getOutputJson();
                    if (ep == null) {
                        continue;
                    }
                    Path normalizedEp = ep.toAbsolutePath().normalize();
                    // Output paths are normalized before comparison, so one file reached through
                    // differently written paths still counts as a single match.
                    if (uniqueMatch == null) {
                        uniqueMatch = normalizedEp;
                    } else if (!uniqueMatch.equals(normalizedEp)) {
                        ambiguous = true;
                        break;
                    }
                }

                // The inner break only leaves the candidate loop, so this check is what ends the
                // scan over registry entries.
                if (ambiguous) {
                    break;
                }
            }

            if (!ambiguous && uniqueMatch != null) {
                mapped = uniqueMatch;
                usedUniqueByKeyFallback = true;
            }

            // nsWasBlank is always logged as true because this branch is only entered with an
            // empty namespace.
            LOGGER.log(Level.FINER,
                    "SchemaResolver.inlineDefIfAvailable: fallback unique-by-key lookup qname={0} defKey={1} nsWasBlank={2} matched={3} ambiguous={4}",
                    new Object[]{safeQname, defKey, true, uniqueMatch, ambiguous});
        }

        LOGGER.log(Level.FINER, "SchemaResolver.inlineDefIfAvailable: qname={0} resolvedNs={1} defKey={2} mapped={3} currentOutFile={4} usedUniqueByKeyFallback={5}",
                new Object[]{safeQname, ns, defKey, mapped, (currentOutFile == null ? "<null>" : currentOutFile), usedUniqueByKeyFallback});

        // Returning null here and for a same-file target tells the caller to fall back to a ref
        // instead of an inline copy.
        if (mapped == null) return null;

        Path normalizedMapped = mapped.toAbsolutePath().normalize();
        Path normalizedCurrent = (currentOutFile == null ? null : currentOutFile.toAbsolutePath().normalize());

        // same file: we should not try to inline (caller will use local ref), return null
        if (normalizedCurrent != null && normalizedMapped.equals(normalizedCurrent)) {
            return null;
        }

        // load (and cache) the target schema root
        try {
            // computeIfAbsent keeps one parsed tree per file across calls; a read or parse failure
            // returns null, which ConcurrentHashMap does not store, so the file is read again on
            // the next request.
            ObjectNode root = cache.computeIfAbsent(normalizedMapped,
                    p -> {
                        try {
                            return (ObjectNode) mapper.readTree(Files.newBufferedReader(p));
                        } catch (Exception e) {
                            LOGGER.log(Level.FINER, "SchemaResolver.inlineDefIfAvailable: failed reading schema file {0}: {1}",
                                    new Object[]{p, e.getMessage()});
                            return null;
                        }
                    });
            if (root == null) return null;

            // A root without an object-valued "$defs" yields no definitions, and the method ends
            // with null.
            ObjectNode defs = (root.has("$defs") && root.get("$defs") instanceof ObjectNode)
                    ? (ObjectNode) root.get("$defs")
                    : null;
            if (defs != null && defs.has(defKey)) {
                ObjectNode original = (ObjectNode) defs.get(defKey);
                if (original == null) return null;

                // If the $defs entry is a trivial wrapper only carrying a $ref (+optional description/$comment),
                // follow the ref chain (bounded).
                Predicate<ObjectNode> isTrivialRefWrapper = obj -> {
                    if (obj == null) return false;
                    // A wrapper must carry a textual $ref; only description and $comment may sit
                    // beside it, and any other keyword makes it a real definition that is kept as
                    // is.
                    if (!obj.has("$ref") || !obj.get("$ref").isTextual()) return false;

                    int nonRefNonDescKeys = 0;
                    for (Iterator<String> it = obj.fieldNames(); it.hasNext(); ) {
                        String f = it.next();
                        if ("$ref".equals(f) || "description".equals(f) || "$comment".equals(f)) continue;
                        nonRefNonDescKeys++;
                    }
                    return nonRefNonDescKeys == 0;
                };

                // At most four hops are taken; after the fourth, the current node is copied as-is
                // even if it is still a wrapper, which also bounds cyclic chains.
                final int MAX_HOPS = 4;
                ObjectNode currentRoot = root;
                Path currentPath = normalizedMapped;
                ObjectNode currentDef = original;

                // Preserve a human-friendly description when wrappers provide it.
                String carriedDescription = (currentDef.has("description") && currentDef.get("description").isTextual())
                        ? currentDef.get("description").asText()
                        : null;

                // The description starts from the original entry and then takes the first textual
                // description found along the chain, so the outermost wording wins.
                int hops = 0;
                while (hops < MAX_HOPS && isTrivialRefWrapper.test(currentDef)) {
                    final String ref = currentDef.get("$ref").asText();
                    // An empty ref cannot be followed, so the wrapper itself is what gets copied.
                    if (ref == null || ref.isEmpty()) break;

                    // Local ref
                    if (ref.startsWith("#/$defs/")) {
                        // Local refs resolve against currentRoot, which is the file reached by the
                        // last hop, not necessarily the file first looked up.
                        final String targetKey = ref.substring("#/$defs/".length());
                        final ObjectNode localDefs = (currentRoot.has("$defs") && currentRoot.get("$defs") instanceof ObjectNode)
                                ? (ObjectNode) currentRoot.get("$defs") : null;
                        if (localDefs != null && localDefs.has(targetKey)) {
                            ObjectNode target = (ObjectNode) localDefs.get(targetKey);
                            if (target == null) break;

                            currentDef = target;
                            if (carriedDescription == null && currentDef.has("description") && currentDef.get("description").isTextual()) {
                                carriedDescription = currentDef.get("description").asText();
                            }
                            hops++;
                            continue;
                        }
                        // A local key that is missing stops the walk and keeps the last wrapper
                        // reached.
                        break;
                    }

                    // External ref to another schema file
                    int hashIdx = ref.indexOf("#/$defs/");
                    // A positive index requires a file part before the fragment; refs without
                    // "#/$defs/" or with other fragments end the walk.
                    if (hashIdx > 0) {
                        final String fileSeg = ref.substring(0, hashIdx);
                        final String targetKey = ref.substring(hashIdx + "#/$defs/".length());

                        Path targetPath = null;
                        try {
                            // The file part is resolved against the directory of the file holding
                            // the current wrapper, e.g. "../common/c.json#/$defs/Code" inside
                            // /out/a/x.json points to /out/common/c.json with key Code.
                            Path baseDir = (currentPath.getParent() != null) ? currentPath.getParent() : currentPath.getRoot();
                            if (baseDir != null) {
                                targetPath = baseDir.resolve(fileSeg).normalize().toAbsolutePath();
                            }
                        } catch (Throwable t) {
                            targetPath = null;
                        }

                        ObjectNode targetRoot = null;
                        if (targetPath != null) {
                            // External files go into the same cache as the first target, so later
                            // hops and calls reuse the parsed tree.
                            targetRoot = cache.computeIfAbsent(targetPath,
                                    p -> {
                                        try {
                                            return (ObjectNode) mapper.readTree(Files.newBufferedReader(p));
                                        } catch (Exception e) {
                                            LOGGER.log(Level.FINER, "SchemaResolver.inlineDefIfAvailable: failed reading external schema file {0}: {1}",
                                                    new Object[]{p, e.getMessage()});
                                            return null;
                                        }
                                    });
                        }
                        // A file that cannot be read stops the walk at the last wrapper reached,
                        // without any error.
                        if (targetRoot == null) break;

                        ObjectNode targetDefs = (targetRoot.has("$defs") && targetRoot.get("$defs") instanceof ObjectNode)
                                ? (ObjectNode) targetRoot.get("$defs") : null;
                        if (targetDefs == null || !targetDefs.has(targetKey)) break;

                        ObjectNode target = (ObjectNode) targetDefs.get(targetKey);
                        if (target == null) break;

                        // All three move together so that later local refs resolve inside the
                        // newly reached file.
                        currentRoot = targetRoot;
                        currentPath = targetPath;
                        currentDef = target;

                        if (carriedDescription == null && currentDef.has("description") && currentDef.get("description").isTextual()) {
                            carriedDescription = currentDef.get("description").asText();
                        }

                        hops++;
                        continue;
                    }

                    // Refs that are neither local nor file-qualified end the walk.
                    break;
                }

                // A deep copy is returned so that callers editing the inlined node never alter the
                // cached tree shared with other calls.
                ObjectNode inlined = currentDef.deepCopy();

                // The carried description only fills a missing, non-text or blank description; a
                // real one on the final target is kept.
                if (carriedDescription != null && (!inlined.has("description") || !inlined.get("description").isTextual() || inlined.get("description").asText().trim().isEmpty())) {
                    inlined.put("description", carriedDescription);
                }
                return inlined;
            }
        } catch (Throwable t) {
            // Any exception during loading or traversal, including a cast of a non-object node, is
            // logged at FINER and turned into null.
            LOGGER.log(Level.FINER, "SchemaResolver.inlineDefIfAvailable: failed for qname={0}, defKey={1}: {2}",
                    new Object[]{safeQname, defKey, t.getMessage()});
            return null;
        }

        // Reached when the target file has no entry for defKey.
        return null;
    }

    /**
     * Warn-level visibility for ambiguous exact type matches that may indicate mapping conflicts.
     */
    private void logAmbiguousExactCandidates(String qname,
                                             NsTypeKey key,
                                             Set<TypeRegistry.CandidateTarget> candidates,
                                             Path currentSourceXsd) {
        // Single or empty candidate sets are not ambiguous and produce no warning.
        if (key == null || candidates == null || candidates.size() <= 1) {
            return;
        }

        Path normalizedCurrent = (currentSourceXsd == null ? null : currentSourceXsd.toAbsolutePath().normalize());

        List<TypeRegistry.CandidateTarget> reachable = new ArrayList<>();
        List<TypeRegistry.CandidateTarget> all = new ArrayList<>(candidates);

        if (normalizedCurrent != null) {
            for (TypeRegistry.CandidateTarget c : all) {
                if (c == null || c.getSourceXsd() == null) {
                    continue;
                }
                if (isSameOrReachableDependency(normalizedCurrent, c.getSourceXsd())) {
                    reachable.add(c);
                }
            }
        }

        // When more than one reachable candidate exists, only those are listed, since they are the
        // ones chooseBestCandidate picks between by path order.
        if (reachable.size() > 1) {
            LOGGER.log(Level.WARNING,
                    "SchemaResolver ambiguity: multiple dependency-reachable candidates for qname={0}, key={1}, currentSourceXsd={2}, reachableCandidates={3}",
                    new Object[]{qname, key, normalizedCurrent, summarizeCandidates(reachable)});
            return;
        }

        // With zero or one reachable candidate, the warning lists every exact candidate, even
        // though a single reachable one will be chosen without ambiguity.
        LOGGER.log(Level.WARNING,
                "SchemaResolver ambiguity: multiple exact candidates for qname={0}, key={1}, currentSourceXsd={2}, exactCandidates={3}",
                new Object[]{qname, key, normalizedCurrent, summarizeCandidates(all)});
    }

    /**
     * Renders candidates as "{src=..., out=...}" with forward slashes; null entries are skipped.
     */
    private String summarizeCandidates(Collection<TypeRegistry.CandidateTarget> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return "[]";
        }

        List<String> parts = new ArrayList<>();
        for (TypeRegistry.CandidateTarget c : candidates) {
            if (c == null) {
                continue;
            }
            String src = c.getSourceXsd() == null ? "<null>" : c.getSourceXsd().toString().replace('\\', '/');
            String out = c.getOutputJson() == null ? "<null>" : c.getOutputJson().toString().replace('\\', '/');
            parts.add("{src=" + src + ", out=" + out + "}");

            // keep warning messages bounded
            if (parts.size() >= 12) {
                // After twelve entries a marker with the full count is added; that count comes
                // from the collection size and so includes any skipped null entries.
                parts.add("...(" + candidates.size() + " total)");
                break;
            }
        }
        // The output takes the List.toString form, e.g. "[{src=a.xsd, out=a.json}, ...(15
        // total)]".
        return parts.toString();
    }

    /**
     * Dereference a schema $ref against the currently loaded out file:
     *  - supports "#/$defs/<Key>" (relative to currentOutFile)
     *  - and "<relative-file>.json#/$defs/<Key>"
     * Returns a deep-copied ObjectNode of the referenced $defs object, or null.
     */
    public ObjectNode dereferenceSchemaRef(String ref, Path currentOutFile) {
        // Unlike inlineDefIfAvailable, no wrapper chains are followed; the referenced entry is
        // copied exactly as stored.
        if (ref == null || ref.trim().isEmpty()) return null;
        String r = ref.trim();
        Path normalizedCurrent = (currentOutFile == null ? null : currentOutFile.toAbsolutePath().normalize());

        try {
            // Local refs need a known current file, because the fragment is looked up in that
            // file's own $defs.
            if (r.startsWith("#/$defs/")) {
                // local target: current file
                if (normalizedCurrent == null) return null;
                // Shares the cache with inlineDefIfAvailable, so a file parsed by either method is
                // reused by the other.
                ObjectNode root = cache.computeIfAbsent(normalizedCurrent,
                        p -> {
                            try {
                                return (ObjectNode) mapper.readTree(Files.newBufferedReader(p));
                            } catch (Exception e) {
                                LOGGER.log(Level.FINER, "SchemaResolver.dereferenceSchemaRef: failed reading current schema file {0}: {1}",
                                        new Object[]{p, e.getMessage()});
                                return null;
                            }
                        });
                // A missing or non-object "$defs" gives null, and so does a key whose value is not
                // an object.
                if (root == null || !(root.get("$defs") instanceof ObjectNode)) return null;
                String defKey = r.substring("#/$defs/".length());
                ObjectNode defs = (ObjectNode) root.get("$defs");
                // The deep copy keeps the cached tree unchanged when the caller edits the result.
                return (defs.has(defKey) && defs.get(defKey) instanceof ObjectNode)
                        ? (ObjectNode) defs.get(defKey).deepCopy()
                        : null;
            } else {
                // expect format: "<file>#/$defs/<Key>" (relative file relative to currentOutFile)
                int idx = r.indexOf("#/$defs/");
                // An index of zero would be a bare local ref, which the branch above handles, so
                // here a file part is required.
                if (idx <= 0) return null; // no file part
                String fileSeg = r.substring(0, idx);
                String defKey = r.substring(idx + "#/$defs/".length());
                // A relative file part can only be resolved when the current file has a parent
                // directory.
                if (normalizedCurrent == null || normalizedCurrent.getParent() == null) return null;
                // The file part is resolved against the current file's directory, e.g. current
                // /out/a/x.json and "b.json#/$defs/T" read /out/a/b.json and copy its entry T.
                Path targetPath = normalizedCurrent.getParent().resolve(fileSeg).normalize().toAbsolutePath();
                ObjectNode root = cache.computeIfAbsent(targetPath,
                        p -> {
                            try {
                                return (ObjectNode) mapper.readTree(Files.newBufferedReader(p));
                            } catch (Exception e) {
                                LOGGER.log(Level.FINER, "SchemaResolver.dereferenceSchemaRef: failed reading external schema file {0}: {1}",
                                        new Object[]{p, e.getMessage()});
                                return null;
                            }
                        });
                if (root == null || !(root.get("$defs") instanceof ObjectNode)) return null;
                ObjectNode defs = (ObjectNode) root.get("$defs");
                return (defs.has(defKey) && defs.get(defKey) instanceof ObjectNode)
                        ? (ObjectNode) defs.get(defKey).deepCopy()
                        : null;
            }
        } catch (Exception ex) {
            // Failures are logged at FINER and reported as null, the same result as a missing
            // definition.
            LOGGER.log(Level.FINER, "SchemaResolver.dereferenceSchemaRef: failed for ref={0}, currentOutFile={1}: {2}",
                    new Object[]{r, normalizedCurrent, ex.getMessage()});
            return null;
        }
    }
}
