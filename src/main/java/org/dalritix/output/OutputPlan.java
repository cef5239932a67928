package org.dalritix.output;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Immutable description of where / how a normalized JSON output for a given
 * XSD source should be written.
 *
 * Instances are produced by OutputPlanner.
 */
public final class OutputPlan {

    private final Path sourceXsd;
    private final Path outputJson;
    private final boolean externalStandards;
    private final boolean includeVersionInDescriptions;

    public OutputPlan(final Path sourceXsd,
                      final Path outputJson,
                      final boolean externalStandards,
                      final boolean includeVersionInDescriptions) {
        this.sourceXsd = Objects.requireNonNull(sourceXsd, "sourceXsd must not be null");
        this.outputJson = Objects.requireNonNull(outputJson, "outputJson must not be null");
        this.externalStandards = externalStandards;
        this.includeVersionInDescriptions = includeVersionInDescriptions;
    }

    /** The normalized (absolute) path of the source XSD file. */
    public Path getSourceXsd() {
        return sourceXsd;
    }

    /** The target JSON file that should be written (absolute/normalized). */
    public Path getOutputJson() {
        return outputJson;
    }

    /** Whether the source XSD is treated as an external standard. */
    public boolean isExternalStandards() {
        return externalStandards;
    }

    /**
     * Whether descriptions derived from this XSD should be prefixed with version
     * information. External standard schemas (externalStandards == true)
     * do NOT get version prefixes; all other schemas do.
     */
    public boolean isIncludeVersionInDescriptions() {
        return includeVersionInDescriptions;
    }

    @Override
    public String toString() {
        return "OutputPlan{" +
                "sourceXsd=" + sourceXsd +
                ", outputJson=" + outputJson +
                ", externalStandards=" + externalStandards +
                ", includeVersionInDescriptions=" + includeVersionInDescriptions +
                '}';
    }
}
