package org.dalritix.scan;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable representation of the XSD import/include/redefine dependency graph
 * resolved from a set of root documents.
 *
 * All paths are stored as absolute, normalized {@link Path} instances.
 *
 * Instances are typically created by DependencyScanner.
 */
public final class DependencyGraph {

    private final Set<Path> allDocuments;
    private final Map<Path, Set<Path>> edges;

    /**
     * Create an immutable DependencyGraph.
     *
     * @param allDocuments all XSD documents reachable from the roots
     * @param edges        mapping source XSD → direct dependencies
     */
    public DependencyGraph(Set<Path> allDocuments, Map<Path, Set<Path>> edges) {
        Objects.requireNonNull(allDocuments, "allDocuments must not be null");
        Objects.requireNonNull(edges, "edges must not be null");

        LinkedHashSet<Path> docs = new LinkedHashSet<>();
        for (Path p : allDocuments) {
            if (p != null) {
                docs.add(p.toAbsolutePath().normalize());
            }
        }

        LinkedHashMap<Path, Set<Path>> edgeCopy = new LinkedHashMap<>();
        for (Map.Entry<Path, Set<Path>> e : edges.entrySet()) {
            if (e.getKey() == null) continue;
            Path key = e.getKey().toAbsolutePath().normalize();

            LinkedHashSet<Path> vals = new LinkedHashSet<>();
            if (e.getValue() != null) {
                for (Path v : e.getValue()) {
                    if (v != null) {
                        vals.add(v.toAbsolutePath().normalize());
                    }
                }
            }
            edgeCopy.put(key, Collections.unmodifiableSet(vals));
        }

        this.allDocuments = Collections.unmodifiableSet(docs);
        this.edges = Collections.unmodifiableMap(edgeCopy);
    }

    /**
     * All XSD documents reachable from the root set (roots + transitive deps).
     */
    public Set<Path> getAllDocuments() {
        return allDocuments;
    }

    /**
     * Direct edges: source XSD → direct import/include/redefine targets.
     */
    public Map<Path, Set<Path>> getEdges() {
        return edges;
    }

    /**
     * Direct dependencies (imports/includes/redefines) of a given source XSD.
     *
     * @param source an XSD file path (not required to be normalized)
     * @return set of absolute paths (possibly empty)
     */
    public Set<Path> getDependencies(Path source) {
        if (source == null) {
            return Collections.emptySet();
        }
        Path key = source.toAbsolutePath().normalize();
        Set<Path> deps = edges.get(key);
        return deps == null ? Collections.emptySet() : deps;
    }

    @Override
    public String toString() {
        return "DependencyGraph{" +
                "allDocuments=" + allDocuments +
                ", edges=" + edges +
                '}';
    }
}
