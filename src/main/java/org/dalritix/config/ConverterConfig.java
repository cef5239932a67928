package org.dalritix.config;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Immutable settings of one conversion run, built from the command-line arguments.
 */
public final class ConverterConfig {

    private final Path inputPath;
    private final Path outputPath;
    private final String version;
    private final boolean recursiveEmit;
    private final Path additionalTermsFile;
    private final Level logLevel;
    private final Set<String> skipChoiceSpecialCaseSet;
    private final boolean skipChoiceSpecialCaseOptionPresent;
    private final Set<String> unboundedChoiceRepeatSet;
    private final boolean unboundedChoiceRepeatOptionPresent;
    private final boolean simplifySchema;

    public ConverterConfig(Path inputPath,
                           Path outputPath,
                           String version,
                           boolean recursiveEmit,
                           Path additionalTermsFile,
                           Level logLevel,
                           Set<String> skipChoiceSpecialCaseSet,
                           boolean skipChoiceSpecialCaseOptionPresent,
                           Set<String> unboundedChoiceRepeatSet,
                           boolean unboundedChoiceRepeatOptionPresent,
                           boolean simplifySchema) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.version = version;
        this.recursiveEmit = recursiveEmit;
        this.additionalTermsFile = additionalTermsFile;
        this.logLevel = logLevel;
        this.skipChoiceSpecialCaseSet = new LinkedHashSet<>(skipChoiceSpecialCaseSet);
        this.skipChoiceSpecialCaseOptionPresent = skipChoiceSpecialCaseOptionPresent;
        this.unboundedChoiceRepeatSet = new LinkedHashSet<>(unboundedChoiceRepeatSet);
        this.unboundedChoiceRepeatOptionPresent = unboundedChoiceRepeatOptionPresent;
        this.simplifySchema = simplifySchema;
    }

    /** Input XSD file or folder. */
    public Path getInputPath() {
        return inputPath;
    }

    /** Output folder for the JSON Schema files. */
    public Path getOutputPath() {
        return outputPath;
    }

    /** Whether the dependencies of a single input file are written too ({@code -r}). */
    public boolean isRecursiveEmit() {
        return recursiveEmit;
    }

    /** Whether the conservative post-processing cleanup runs (off with {@code -n}). */
    public boolean isSimplifySchema() {
        return simplifySchema;
    }

    /**
     * True when the XSD's lower-cased base name (no extension) is listed in {@code -s}.
     *
     * @param basename XSD base name
     */
    public boolean shouldSkipChoiceSpecialCase(String basename) {
        return skipChoiceSpecialCaseOptionPresent && basename != null
                && skipChoiceSpecialCaseSet.contains(basename.toLowerCase());
    }

    /**
     * True when the XSD's lower-cased base name (no extension) is listed in {@code -u}.
     *
     * @param basename XSD base name
     */
    public boolean shouldUseUnboundedChoiceRepeat(String basename) {
        return unboundedChoiceRepeatOptionPresent && basename != null
                && unboundedChoiceRepeatSet.contains(basename.toLowerCase());
    }

    @Override
    public String toString() {
        return "ConverterConfig{" +
                "inputPath=" + inputPath +
                ", outputPath=" + outputPath +
                ", version='" + version + '\'' +
                ", recursiveEmit=" + recursiveEmit +
                ", additionalTermsFile=" + additionalTermsFile +
                ", logLevel=" + logLevel +
                ", skipChoiceSpecialCase=" + skipChoiceSpecialCaseSet +
                ", skipChoiceSpecialCaseOptionPresent=" + skipChoiceSpecialCaseOptionPresent +
                ", unboundedChoiceRepeat=" + unboundedChoiceRepeatSet +
                ", unboundedChoiceRepeatOptionPresent=" + unboundedChoiceRepeatOptionPresent +
                ", simplifySchema=" + simplifySchema +
                '}';
    }
}
