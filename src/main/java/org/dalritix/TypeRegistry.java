package org.dalritix;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registry of the named schema components discovered in all scanned XSDs.
 *
 * <p>Each {@link NsTypeKey} maps to the files that declare it: the source XSD
 * and the JSON Schema file it is written to. Two files declaring the same key
 * give two candidates; the resolver picks among them.</p>
 */
public class TypeRegistry {

    private final Map<NsTypeKey, Set<CandidateTarget>> entries = new LinkedHashMap<>();

    /**
     * Registers a declaration of {@code key} in {@code sourceXsd}, written to {@code outputJson}.
     */
    public void register(NsTypeKey key, Path sourceXsd, Path outputJson) {
        entries.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(new CandidateTarget(sourceXsd, outputJson));
    }

    /**
     * Returns the candidates declaring {@code key}; empty when the key is unknown.
     */
    public Set<CandidateTarget> lookupCandidates(NsTypeKey key) {
        Set<CandidateTarget> found = entries.get(key);
        return found == null ? Collections.emptySet() : Collections.unmodifiableSet(found);
    }

    /**
     * Returns a read-only view of all registrations, in registration order.
     */
    public Map<NsTypeKey, Set<CandidateTarget>> snapshot() {
        return Collections.unmodifiableMap(entries);
    }

    /**
     * One file that declares a registered key.
     */
    public static final class CandidateTarget {
        private final Path sourceXsd;
        private final Path outputJson;

        CandidateTarget(Path sourceXsd, Path outputJson) {
            this.sourceXsd = sourceXsd;
            this.outputJson = outputJson;
        }

        public Path getSourceXsd() {
            return sourceXsd;
        }

        public Path getOutputJson() {
            return outputJson;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CandidateTarget)) return false;
            CandidateTarget other = (CandidateTarget) o;
            return Objects.equals(sourceXsd, other.sourceXsd) && Objects.equals(outputJson, other.outputJson);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceXsd, outputJson);
        }
    }
}
