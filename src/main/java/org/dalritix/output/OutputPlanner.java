package org.dalritix.output;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dalritix.config.ConverterConfig;
import org.dalritix.naming.NameNormalizer;

/**
 * Responsible for deciding the target JSON path for a given XSD file and
 * for ensuring the output directory exists.
 *
 * Semantics:
 *  - If input is a directory:
 *      * Preserve the relative directory layout under the chosen output
 *        directory.
 *  - If input is a single XSD file:
 *      * The file's parent's parent is used as the root, so the immediate
 *        parent directory is kept as a segment under the output directory.
 *  - External standards handling:
 *      * Filenames are decided by NameNormalizer.
 *      * Schemas treated as external standards get
 *        includeVersionInDescriptions=false.
 */
public class OutputPlanner {

    private static final Logger LOGGER = Logger.getLogger("org.dalritix");

    private final NameNormalizer normalizer;

    public OutputPlanner(final NameNormalizer normalizer) {
        this.normalizer = Objects.requireNonNull(normalizer, "normalizer must not be null");
    }

    /**
     * Compute the OutputPlan for a single XSD file.
     *
     * @param sourceXsd absolute or relative path to the XSD file
     * @param config    converter configuration (input/output paths etc.)
     * @return an immutable OutputPlan describing where to write JSON and how
     *         descriptions should behave
     */
    public OutputPlan plan(final Path sourceXsd, final ConverterConfig config) {
        Objects.requireNonNull(sourceXsd, "sourceXsd must not be null");
        Objects.requireNonNull(config, "config must not be null");

        final Path normalizedSource = sourceXsd.toAbsolutePath().normalize();

        final boolean externalStandards = normalizer.isInExternalStandards(normalizedSource);
        // External standards do not include the version in descriptions; all others do.
        final boolean includeVersion = !externalStandards;

        Path outRoot = config.getOutputPath();
        if (outRoot == null) {
            // No output path configured: fall back to the current directory.
            outRoot = Path.of(".").toAbsolutePath().normalize();
        } else {
            outRoot = outRoot.toAbsolutePath().normalize();
        }

        final Path inputRoot = determineInputRoot(config.getInputPath());

        final Path relParent = computeRelativeParent(inputRoot, normalizedSource);

        final String filename = normalizer.decideOutputFilename(normalizedSource);

        final Path outputJson = outRoot.resolve(relParent).resolve(filename).normalize();

        final OutputPlan plan = new OutputPlan(normalizedSource, outputJson, externalStandards, includeVersion);

        LOGGER.log(Level.FINE,
                "OutputPlanner.plan: source={0}, inputRoot={1}, relParent={2}, output={3}, externalStandards={4}, includeVersion={5}",
                new Object[]{normalizedSource, inputRoot, relParent, outputJson, externalStandards, includeVersion});

        return plan;
    }

    /**
     * Ensure that the parent directory of the OutputPlan's outputJson exists.
     *
     * @throws Exception if directories cannot be created.
     */
    public void ensureOutputDirectoryExists(final OutputPlan plan) throws Exception {
        if (plan == null) return;
        final Path parent = plan.getOutputJson().getParent();
        if (parent != null && !Files.isDirectory(parent)) {
            LOGGER.log(Level.FINE, "OutputPlanner: creating output directory {0}", parent);
            Files.createDirectories(parent);
        }
    }

    // ---------------------------------------------------------------------
    //  Internal helpers
    // ---------------------------------------------------------------------

    /**
     * Derive the "input root" from the config.inputPath.
     *
     * Semantics:
     *  - If inputPath is a directory:
     *      * Use it directly as root for relativization.
     *  - If inputPath is a file:
     *      * Use its parent's parent directory as the root so the file's
     *        "parent" becomes the first path segment under outputRoot.
     */
    private Path determineInputRoot(final Path inputPath) {
        Path root;
        if (inputPath == null) {
            root = Path.of(".").toAbsolutePath().normalize();
            return root;
        }

        final Path normalizedInput = inputPath.toAbsolutePath().normalize();
        if (Files.isDirectory(normalizedInput)) {
            root = normalizedInput;
        } else {
            // Single-file input: treat "parent's parent" as the virtual root,
            // so that the immediate parent directory is preserved as a segment.
            final Path parent = normalizedInput.getParent();
            if (parent == null) {
                root = normalizedInput.toAbsolutePath().normalize();
            } else {
                final Path grandParent = parent.getParent();
                root = (grandParent == null) ? parent.toAbsolutePath().normalize() : grandParent.toAbsolutePath().normalize();
            }
        }
        return root;
    }

    /**
     * Compute a relative Path from inputRoot to the directory containing sourceXsd.
     * If the XSD lies directly under inputRoot, returns an empty path.
     *
     * If relativization fails, or the directory lies outside inputRoot (which
     * would climb out of the output directory), we fall back to using only the
     * directory name as a single segment so that we do not flatten everything.
     */
    private Path computeRelativeParent(final Path inputRoot, final Path sourceXsd) {
        final Path parent = sourceXsd.getParent();
        if (parent == null) {
            return Path.of("");
        }

        try {
            final Path relParent = inputRoot.relativize(parent.toAbsolutePath().normalize());
            if (!relParent.startsWith("..")) {
                return relParent;
            }
        } catch (IllegalArgumentException iae) {
            // different roots: take the fallback below
        }
        // Fallback: use just the parent directory name as a single segment.
        final Path fn = parent.getFileName();
        return (fn == null) ? Path.of("") : Path.of(fn.toString());
    }
}
