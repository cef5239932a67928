package org.dalritix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.dalritix.config.ConverterConfig;
import org.dalritix.ir.SchemaResolver;
import org.dalritix.ir.XsdIr;
import org.dalritix.ir.XsdIrBuilder;
import org.dalritix.ir.XsdIrToJsonSchema;
import org.dalritix.naming.AbbreviationAwareNameNormalizer;
import org.dalritix.naming.NameNormalizer;
import org.dalritix.output.OutputPlan;
import org.dalritix.output.OutputPlanner;
import org.dalritix.scan.DependencyGraph;
import org.dalritix.scan.DependencyScanner;
import org.dalritix.scan.NamespaceKeyScanResult;
import org.dalritix.scan.NamespaceKeyScanner;
import org.dalritix.util.KnownAbbreviations;

/**
 * Main implementation of the XSD to JSON Schema converter.
 *
 * <p>This class orchestrates the full conversion process from W3C XSD
 * (XML Schema Definition) files to JSON Schema output files.</p>
 *
 * <h3>Conversion Pipeline</h3>
 * <p>The conversion follows these major steps:</p>
 * <ol>
 *   <li>Parse command-line arguments</li>
 *   <li>Validate the run configuration</li>
 *   <li>Scan for XSD dependencies</li>
 *   <li>Determine documents to emit based on options</li>
 *   <li>Build output plans, scan namespace keys and register discovered types</li>
 *   <li>Parse all XSDs into the Intermediate Representation (IR)</li>
 *   <li>For each emitted XSD:
 *     <ul>
 *       <li>Translate IR to JSON Schema using $defs structure</li>
 *       <li>Apply post-processing cleanup (optional simplification)</li>
 *       <li>Write formatted JSON Schema to output file</li>
 *     </ul>
 *   </li>
 *   <li>Apply a final pass that types scalar default/const values</li>
 * </ol>
 *
 * <h3>Multi-File Support</h3>
 * <p>The converter can process:</p>
 * <ul>
 *   <li><strong>Directory input:</strong> All XSD files in the directory are processed</li>
 *   <li><strong>Single file with recursive mode:</strong> The specified XSD plus all
 *       dependencies (imported/included schemas) are processed</li>
 *   <li><strong>Single file non-recursive:</strong> Only the specified XSD is processed
 *       (dependencies are not generated)</li>
 * </ul>
 *
 * <h3>Validation Constraints</h3>
 * <p>The following constraints are enforced:</p>
 * <ul>
 *   <li>{@code -r/--recursive} requires single-file input (not a directory)</li>
 *   <li>{@code -p/--print-known-terms} must be used alone</li>
 *   <li>Input, output, and version parameters are required</li>
 * </ul>
 *
 * <h3>Example Usage</h3>
 * <pre>{@code
 * // Basic: directory input
 * java -jar Xsd2JsonSchema.jar -i ./download -o ./output -v "V1_0"
 * 
 * // Single file with all dependencies
 * java -jar Xsd2JsonSchema.jar -i myschema.xsd -o ./output -v "V1_0" -r
 * 
 * // Skip specific files from choice special-case
 * java -jar Xsd2JsonSchema.jar -i ./download -o ./output -v "V1_0" \
 *     -s "myschema"
 * 
 * // Disable schema simplification
 * java -jar Xsd2JsonSchema.jar -i ./download -o ./output -v "V1_0" -n
 * 
 * // Set log level
 * java -jar Xsd2JsonSchema.jar -i ./download -o ./output -v "V1_0" -l FINE
 * }</pre>
 *
 * <h3>Output Plans</h3>
 * <p>Each XSD file is processed according to an output plan
 * ({@link OutputPlan}) that determines:</p>
 * <ul>
 *   <li>Output file path</li>
 *   <li>Whether external standards features should be enabled</li>
 *   <li>Whether the version is included in descriptions</li>
 * </ul>
 *
 * <h3>Error Handling</h3>
 * <ul>
 *   <li>Any exception aborts processing; its message is logged and printed to standard error</li>
 *   <li><strong>Exit codes:</strong> 0 for success, 3 on failure</li>
 * </ul>
 *
 * <h3>Thread Safety</h3>
 * <p>This class is <strong>not thread-safe</strong>. Each instance should
 * be used to process a single conversion request.</p>
 *
 * @see OutputPlan
 * @see DependencyGraph
 * @see ConverterConfig
 * @see XsdIrToJsonSchema
 */
public class Xsd2JsonSchema {
    private static final DateTimeFormatter LOG_TS_FMT =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private static Logger LOGGER = Logger.getLogger("org.dalritix");
    private final ObjectMapper mapper = new ObjectMapper();
    private final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    private final TypeRegistry registry = new TypeRegistry();
    private final SchemaResolver schemaResolver = new SchemaResolver(registry, mapper);
    private KnownAbbreviations abbreviations;

    private NameNormalizer nameNormalizer;
    private OutputPlanner outputPlanner;
    private NamespaceKeyScanner namespaceKeyScanner;
    private DependencyScanner dependencyScanner;
    private XsdIrBuilder irBuilder;

    private Path inputPath;
    private Path outputPath;
    private boolean recursive = false;
    private boolean printKnownTermsOnly = false;
    private boolean simplifySchema = true;
    private String versionValue = "";
    private Path additionalTermsFile = null;
    private Level logLevel = Level.INFO;

    private final Set<String> skipChoiceSpecialCaseSet = new LinkedHashSet<>();
    private boolean skipChoiceSpecialCaseOptionPresent = false;
    private final Set<String> unboundedChoiceRepeatSet = new LinkedHashSet<>();
    private boolean unboundedChoiceRepeatOptionPresent = false;

    /** File currently being written by the tool. */
    private Path currentOutFile;

    /** All parsed SchemaDocs from this run, keyed by absolute path. Used to build schemaScope. */
    private Map<Path, XsdIr.SchemaDoc> allParsedSchemaDocs = new LinkedHashMap<>();
    
    /**
     * Creates a new converter instance with default configuration.
     *
     * <p>The converter is initialized with:</p>
     * <ul>
     *   <li>Namespace-aware DOM factory</li>
     *   <li>Empty type registry</li>
     *   <li>Default log level (INFO)</li>
     *   <li>Default simplification enabled</li>
     * </ul>
     */
    public Xsd2JsonSchema() {
        dbf.setNamespaceAware(true);
        this.irBuilder = new XsdIrBuilder(dbf);
    }

    /**
     * Runs the converter with the given arguments; intended for tests.
     *
     * <p>This method delegates to {@link #runFromArgs(String[])}.</p>
     *
     * @param args command-line style arguments (same as CLI)
     * @throws Exception if conversion fails
     */
    public void runForTest(String[] args) throws Exception {
        runFromArgs(args);
    }

    /**
     * Main entry point for command-line execution.
     *
     * <p>This method is the standard JVM entry point. It:</p>
     * <ol>
     *   <li>Removes the default console handlers and initializes a file logger</li>
     *   <li>Starts a progress animation thread unless in help/print-terms mode</li>
     *   <li>Delegates to {@link #runFromArgs(String[])}</li>
     *   <li>Handles exceptions with appropriate error reporting</li>
     *   <li>Prints execution time summary</li>
     * </ol>
     *
     * @param args command-line arguments
     */
    public static void main(String[] args) {

        long startTime = System.currentTimeMillis();

        AtomicBoolean running = new AtomicBoolean(true);
        int exitCode = 0;

        // remove default console handlers (configure before any logging)
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);

        try {
            // installs FileHandler for the package logger
            initFileLogger();
        } catch (IOException ex) {
            System.err.println("Failed to initialize file logger: " + ex.getMessage());
        }


        // animation frames
        String[] spinner = {"|", "/", "-", "\\"};
        String[] dots = {".", "..", "..."};

        Thread animation = new Thread(() -> {
            // skip animation for quick usage/help modes (-h/--help, -p/--print-known-terms, no-args).
            boolean showAnim = true;
            if (args == null || args.length == 0
                    || "-h".equals(args[0]) || "--help".equals(args[0])
                    || "-p".equals(args[0]) || "--print-known-terms".equals(args[0])) {
                showAnim = false;
            }
            if (!showAnim) {
                return;
            }

            int i = 0;
            int d = 0;
            try {
                while (running.get()) {
                    String anim = spinner[i] + " Processing" + dots[d];
                    System.out.print("\r" + anim + "   ");
                    System.out.flush();
                    i = (i + 1) % spinner.length;
                    d = (d + 1) % dots.length;
                    Thread.sleep(300);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });

        animation.start();

        try {
            new Xsd2JsonSchema().runFromArgs(args);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Processing failed: {0}", e.getMessage());
            System.err.println(e.getMessage());
            exitCode = 3;
        } finally {

            // stop the animation
            running.set(false);
            try {
                animation.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            // clear the line
            System.out.print("\r" + " ".repeat(40) + "\r");

            // time tracking
            long endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            long minsEx = executionTime / 1000 / 60;
            long secsEx = (executionTime / 1000) % 60;

            // hide final execution summary for quick usage/help modes
            if (args == null || args.length == 0
                    || "-h".equals(args[0]) || "--help".equals(args[0])
                    || "-p".equals(args[0]) || "--print-known-terms".equals(args[0])) {
                // do nothing: quick-exit modes should not print execution time
            } else {
                System.out.printf("Total execution time (Minutes:Seconds): %02d:%02d%n",
                        minsEx, secsEx);
            }
        }

        // exit with the failure code
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Initializes a timestamped log file for writing logs to disk.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Creates a {@code log} directory if it doesn't exist</li>
     *   <li>Creates a new log file with timestamp: {@code Xsd2JsonSchema_<timestamp>.log}</li>
     *   <li>Removes existing handlers from the {@code org.dalritix} logger</li>
     *   <li>Attaches a {@link FileHandler} at {@code ALL} level</li>
     *   <li>Configures {@link SimpleFormatter} for readable output</li>
     *   <li>Disables forwarding to parent handlers</li>
     * </ol>
     *
     * <p>The initial log level is set to {@link Level#ALL}. The effective level
     * can be adjusted via {@code -l/--log-level}.</p>
     *
     * @throws IOException if log file creation fails
     */
    private static void initFileLogger() throws IOException {
        String ts = LocalDateTime.now().format(LOG_TS_FMT);
        Path logDir = Paths.get(".").resolve("log").toAbsolutePath().normalize();

        if (!Files.exists(logDir)) {
            Files.createDirectories(logDir);
        }

        Path logFile = logDir.resolve("Xsd2JsonSchema_" + ts + ".log");

        Logger logger = Logger.getLogger("org.dalritix");

        for (Handler h : logger.getHandlers())
            logger.removeHandler(h);

        FileHandler fh = new FileHandler(logFile.toString(), false);
        fh.setLevel(Level.ALL); // lowered later by applyConfiguredLogLevel()
        fh.setFormatter(new SimpleFormatter());

        logger.addHandler(fh);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);

        LOGGER = logger;
        LOGGER.info("Logging initialized. Log file: " + logFile);
    }
    
    /**
     * Applies the configured log level to the logging framework.
     *
     * <p>Sets the logger level for the {@code org.dalritix} package and all
     * of its handlers. Called after arguments are parsed.</p>
     *
     * <p>If {@code logLevel} is null, defaults to {@link Level#INFO}.</p>
     */
    private void applyConfiguredLogLevel() {
        Logger logger = Logger.getLogger("org.dalritix");

        logger.setLevel(logLevel != null ? logLevel : Level.INFO);
        for (Handler h : logger.getHandlers()) {
            try { h.setLevel(logLevel != null ? logLevel : Level.INFO); }
            catch (Exception ignored) {}
        }

        LOGGER = logger;
        LOGGER.log(Level.FINE, "Logger level set to {0}", logLevel);
    }
    
    /**
     * Core conversion method that orchestrates the entire pipeline.
     *
     * <p>This method performs these steps in order:</p>
     * <ol>
     *   <li>Parse and validate command-line arguments</li>
     *   <li>Normalize input/output paths</li>
     *   <li>Initialize all services (scanners, builders)</li>
     *   <li>Validate configuration constraints</li>
     *   <li>Build dependency graph</li>
     *   <li>Determine which documents to process based on mode</li>
     *   <li>Create output plans for each document</li>
     *   <li>Scan namespace keys and schema components</li>
     *   <li>Register discovered types in the type registry</li>
     *   <li>Collect the extended base types</li>
     *   <li>Parse all input documents into IR</li>
     *   <li>Process each document: translate, simplify, write</li>
     *   <li>Apply final post-processing pass</li>
     * </ol>
     *
     * @param args command-line arguments
     * @throws Exception if any step fails
     */
    private void runFromArgs(String[] args) throws Exception {
        parseArgs(args);
        applyConfiguredLogLevel();
        if (printKnownTermsOnly) {
            printCurrentKnownAbbreviationList();
            return;
        }

        initializeServices();

        final ConverterConfig config = new ConverterConfig(
                inputPath,
                outputPath,
                versionValue,
                recursive,
                additionalTermsFile,
                logLevel,
                skipChoiceSpecialCaseSet,
                skipChoiceSpecialCaseOptionPresent,
                unboundedChoiceRepeatSet,
                unboundedChoiceRepeatOptionPresent,
                simplifySchema
        );

        validateRunConfiguration(config);

        LOGGER.log(Level.INFO, "Converter configuration: {0}", config);

        if (!Files.exists(outputPath)) {
            Files.createDirectories(outputPath);
        }

        final DependencyGraph dependencyGraph = dependencyScanner.scan(config.getInputPath());
        schemaResolver.setDependencyGraph(dependencyGraph);

        LOGGER.log(Level.INFO,
                "Dependency graph built: allDocuments={0}, edgeSources={1}",
                new Object[]{dependencyGraph.getAllDocuments().size(), dependencyGraph.getEdges().size()});

        Set<Path> docsToEmit = determineDocumentsToEmit(config, dependencyGraph);
        Map<Path, OutputPlan> outputPlans = buildOutputPlans(config, dependencyGraph.getAllDocuments());

        Map<Path, NamespaceKeyScanResult> scans = scanNamespaceKeys(dependencyGraph.getAllDocuments());
        registerDiscoveredTypes(scans, outputPlans);
        collectExtendedBasesFromParsedDocs(dependencyGraph.getAllDocuments());
        Map<Path, XsdIr.SchemaDoc> parsedDocs = parseAllSchemaDocs(dependencyGraph.getAllDocuments());
        // Populate schemaScope before processing: translateOneSchema() passes it to the translator.
        allParsedSchemaDocs = parsedDocs;

        for (Path xsd : sortPaths(docsToEmit)) {
            OutputPlan plan = requireOutputPlan(outputPlans, xsd);
            XsdIr.SchemaDoc schemaDoc = requireParsedDoc(parsedDocs, xsd);
            processOneXsd(xsd, plan, schemaDoc, config);
        }

        applyFinalTypedScalarDefaultConstPass(docsToEmit, outputPlans);

        LOGGER.info("Processing completed successfully");
    }

    /**
     * Initializes all conversion services with proper dependencies.
     *
     * <p>Creates and configures:</p>
     * <ul>
     *   <li>{@link KnownAbbreviations} - loaded from resources and
     *       optionally supplemented with additional terms file</li>
     *   <li>{@link NameNormalizer} - abbreviation-aware normalizer</li>
     *   <li>{@link OutputPlanner} - for determining output file paths</li>
     *   <li>{@link NamespaceKeyScanner} - for extracting named schema components</li>
     *   <li>{@link DependencyScanner} - for finding schema dependencies</li>
     *   <li>{@link XsdIrBuilder} - for parsing XSD into IR</li>
     * </ul>
     *
     * <p>Called once at the start of each conversion run.</p>
     */
    private void initializeServices() {
        abbreviations = new KnownAbbreviations();
        abbreviations.loadFromResources();

        if (additionalTermsFile != null) {
            if (Files.isRegularFile(additionalTermsFile)) {
                abbreviations.loadFromFile(additionalTermsFile);
            } else {
                LOGGER.log(Level.WARNING, "Additional terms file not found: {0}", additionalTermsFile);
            }
        }

        nameNormalizer = new AbbreviationAwareNameNormalizer(abbreviations, versionValue);
        outputPlanner = new OutputPlanner(nameNormalizer);
        namespaceKeyScanner = new NamespaceKeyScanner(dbf, nameNormalizer);
        dependencyScanner = new DependencyScanner(dbf);
        irBuilder = new XsdIrBuilder(dbf);

        LOGGER.log(Level.INFO, "Services initialized: abbreviations={0}", abbreviations.getAll().size());
    }

    /**
     * Parses command-line arguments into configuration state.
     *
     * <p>Handles all supported flags:</p>
     * <ul>
     *   <li>{@code -i/--input} - Input path (required)</li>
     *   <li>{@code -o/--output} - Output folder (required)</li>
     *   <li>{@code -v/--version} - Version string (required)</li>
     *   <li>{@code -r/--recursive} - Emit dependencies (optional)</li>
     *   <li>{@code -a/--additional-terms} - Additional terms file</li>
     *   <li>{@code -s/--skip-choice-special-case} - Skip files CSV</li>
     *   <li>{@code -u/--unbounded-choice-repeat} - Unbounded choice files CSV</li>
     *   <li>{@code -p/--print-known-terms} - Print terms and exit</li>
     *   <li>{@code -n/--no-schema-simplification} - Disable simplification</li>
     *   <li>{@code -l/--log-level} - Logging level</li>
     *   <li>{@code -h/--help} - Show usage</li>
     * </ul>
     *
     * <p>Required arguments can be provided positionally:</p>
     * <pre>{@code
     * java -jar Xsd2JsonSchema.jar ./download ./out V20_0 -r
     * }</pre>
     *
     * @param args command-line arguments
     * @throws IllegalArgumentException if arguments are missing, a flag has no value,
     *         the log level is invalid, or {@code -p} is combined with other arguments
     */
    private void parseArgs(String[] args) {
        if (args == null) throw new IllegalArgumentException("No arguments provided");

        List<String> al = new ArrayList<>();
        Collections.addAll(al, args);

        if (al.contains("-p") || al.contains("--print-known-terms")) {
            if (al.size() != 1) throw new IllegalArgumentException("-p/--print-known-terms must be used alone");
            printKnownTermsOnly = true;
            return;
        }

        Map<String,String> values = new LinkedHashMap<>();

        for (int i = 0; i < al.size(); i++) {
            String arg = al.get(i);
            switch (arg) {
                case "-i":
                case "--input":
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("input", al.get(i));
                    break;
                case "-o":
                case "--output":
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("output", al.get(i));
                    break;
                case "-v":
                case "--version":
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("version", al.get(i));
                    break;
                case "-l":
                case "--log-level":
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("logLevel", al.get(i));
                    break;
                case "-s":
                case "--skip-choice-special-case":
                    skipChoiceSpecialCaseOptionPresent = true;
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("skipChoiceCsv", al.get(i));
                    break;
                case "-u":
                case "--unbounded-choice-repeat":
                    unboundedChoiceRepeatOptionPresent = true;
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("unboundedChoiceCsv", al.get(i));
                    break;
                case "-n":
                case "--no-schema-simplification":
                    simplifySchema = false;
                    break;

                case "-a":
                case "--additional-terms":
                    if (++i >= al.size()) throw new IllegalArgumentException(arg + " requires a value");
                    values.put("additionalTerms", al.get(i));
                    break;
                case "-r":
                case "--recursive":
                    recursive = true;
                    break;
                case "-h":
                case "--help":
                case "-help":
                    System.out.println(toolUsage());
                    System.exit(0);
                    break;
                default:
                    if (!values.containsKey("input")) values.put("input", arg);
                    else if (!values.containsKey("output")) values.put("output", arg);
                    else if (!values.containsKey("version")) values.put("version", arg);
                    break;
            }
        }

        List<String> missing = new ArrayList<>();
        if (!values.containsKey("input")) missing.add(" -i/--input");
        if (!values.containsKey("output")) missing.add(" -o/--output");
        if (!values.containsKey("version")) missing.add(" -v/--version");

        if (!missing.isEmpty())
            throw new IllegalArgumentException(
                    "Missing required " +
                            (missing.size() == 1 ? "argument" : "arguments") +
                            String.join(",", missing) +
                            "\nPlease use -h/--help to see usage"
            );


        inputPath = Paths.get(values.get("input")).toAbsolutePath().normalize();
        outputPath = Paths.get(values.get("output")).toAbsolutePath().normalize();

        versionValue = values.get("version");

        if (values.containsKey("additionalTerms"))
            additionalTermsFile = Paths.get(values.get("additionalTerms")).toAbsolutePath().normalize();

        if (values.containsKey("logLevel")) {
            String lvl = values.get("logLevel");
            try {
                logLevel = Level.parse(lvl.trim().toUpperCase());
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException("Invalid log level '" + lvl + "'. Use java.util.logging.Level names (e.g., INFO, FINE).");
            }
        }

        if (values.containsKey("skipChoiceCsv")) {
            String[] parts = values.get("skipChoiceCsv").split(",");
            for (String p : parts) {
                String t = p == null ? "" : p.trim().toLowerCase();
                if (!t.isEmpty()) skipChoiceSpecialCaseSet.add(t);
            }
        }

        if (values.containsKey("unboundedChoiceCsv")) {
            String[] parts = values.get("unboundedChoiceCsv").split(",");
            for (String p : parts) {
                String t = p == null ? "" : p.trim().toLowerCase();
                if (!t.isEmpty()) unboundedChoiceRepeatSet.add(t);
            }
        }
    }

    private void validateRunConfiguration(ConverterConfig config) {
        Objects.requireNonNull(config, "config must not be null");

        Path input = config.getInputPath();
        if (input == null) {
            throw new IllegalArgumentException("Input path must not be null");
        }

        Path normalizedInput = input.toAbsolutePath().normalize();
        if (config.isRecursiveEmit() && Files.isDirectory(normalizedInput)) {
            throw new IllegalArgumentException(
                    "Invalid usage: -r/--recursive is supported only when the input path is a single XSD file, not a directory."
            );
        }
    }

    /**
     * Returns the usage/help text for command-line interface.
     *
     * <p>Contains documentation of all supported flags and options.</p>
     *
     * @return formatted usage string
     */
    private String toolUsage() {
        return "Usage: java -jar Xsd2JsonSchema.jar [options]\n" +
                "Options (any order):\n" +
                " -i, --input <path> input XSD file or folder (required)\n" +
                " -o, --output <folder> output folder for JSON Schema files (required)\n" +
                " -v, --version <text> version text appended to descriptions (required)\n" +
                " -r, --recursive emit dependencies too when input is a single XSD file (optional; invalid with directory input)\n" +
                " -a, --additional-terms < file> additional known terms file (optional)\n" +
                " -p, --print-known-terms print known terms list and exit (exclusive)\n" +
                " -l, --log-level <LEVEL> java.util.logging.Level (optional, default INFO)\n" +
                " -s, --skip-choice-special-case <csv> comma-separated XSD basenames to skip choice special-case (optional)\n" +
                " -u, --unbounded-choice-repeat <csv> comma-separated XSD basenames to use ordered\n" +
                "                                    content-array projection for eligible unbounded\n" +
                "                                    repeating choices (optional)\n" +
                " -n, --no-schema-simplification disable conservative JSON Schema post-processing cleanup\n" +
                "                                    (enabled by default; cleanup collapses redundant branch\n"+
                "                                    properties/type, collapses single-entry anyOf/allOf,\n" +
                "                                    and simplifies not{anyOf:[X]} to not:X) (optional)\n" +
                " -h, --help print this help\n";
    }

    /**
     * Prints the current set of known abbreviations to standard output.
     *
     * <p>Loads the default abbreviations from resources and prints
     * them as a string via {@code System.out.println}.</p>
     */
    private void printCurrentKnownAbbreviationList() {
        KnownAbbreviations k = new KnownAbbreviations();
        k.loadFromResources();
        System.out.println(k.getAll());
    }

    /**
     * Determines which documents should be emitted based on configuration.
     *
     * <p>Emission rules:</p>
     * <ul>
     *   <li><strong>Directory input:</strong> All discovered XSD files</li>
     *   <li><strong>Single file with {@code -r}:</strong> All documents in the
     *       dependency graph</li>
     *   <li><strong>Single file without {@code -r}:</strong> Only the
     *       specified file</li>
     * </ul>
     *
     * @param config parsed and validated configuration
     * @param dependencyGraph discovered document graph
     * @return set of document paths to emit (ordered for deterministic processing)
     */
    private Set<Path> determineDocumentsToEmit(ConverterConfig config, DependencyGraph dependencyGraph) {
        Path input = config.getInputPath().toAbsolutePath().normalize();
        LinkedHashSet<Path> out = new LinkedHashSet<>();

        if (Files.isDirectory(input)) {
            out.addAll(sortPaths(dependencyGraph.getAllDocuments()));
            LOGGER.log(Level.INFO, "Emission scope from directory input: {0} documents", out.size());
            return out;
        }

        if (config.isRecursiveEmit()) {
            out.addAll(sortPaths(dependencyGraph.getAllDocuments()));
            LOGGER.log(Level.INFO, "Emission scope from single-file recursive input: {0} documents", out.size());
        } else {
            out.add(input);
            LOGGER.log(Level.INFO, "Emission scope from single-file non-recursive input: {0}", input);
        }

        return out;
    }

    private Map<Path, OutputPlan> buildOutputPlans(ConverterConfig config, Collection<Path> docs) throws Exception {
        LinkedHashMap<Path, OutputPlan> plans = new LinkedHashMap<>();

        for (Path doc : sortPaths(docs)) {
            OutputPlan plan = outputPlanner.plan(doc, config);

            outputPlanner.ensureOutputDirectoryExists(plan);

            plans.put(doc.toAbsolutePath().normalize(), plan);
            LOGGER.log(
                    Level.FINE,
                    "Output plan: source={0}, out={1}, externalStandards={2}, includeVersion={3}",
                    new Object[]{
                            doc,
                            plan.getOutputJson(),
                            plan.isExternalStandards(),
                            plan.isIncludeVersionInDescriptions()
                    }
            );
        }

        return plans;
    }

    private Map<Path, NamespaceKeyScanResult> scanNamespaceKeys(Collection<Path> docs) throws Exception {
        LinkedHashMap<Path, NamespaceKeyScanResult> out = new LinkedHashMap<>();
        for (Path doc : sortPaths(docs)) {
            NamespaceKeyScanResult scan = namespaceKeyScanner.scan(doc);
            out.put(doc.toAbsolutePath().normalize(), scan);
            LOGGER.log(
                    Level.FINE,
                    "Namespace scan: file={0}, targetNamespace={1}, keyCount={2}",
                    new Object[]{doc, scan.getTargetNamespace(), scan.getNormalizedKeys().size()}
            );
        }
        return out;
    }

    private void registerDiscoveredTypes(Map<Path, NamespaceKeyScanResult> scans, Map<Path, OutputPlan> outputPlans) {
        int count = 0;

        for (Map.Entry<Path, NamespaceKeyScanResult> e : scans.entrySet()) {
            Path xsd = e.getKey();
            NamespaceKeyScanResult scan = e.getValue();
            OutputPlan plan = outputPlans.get(xsd);
            if (scan == null || plan == null) continue;

            String ns = scan.getTargetNamespace();
            for (String key : scan.getNormalizedKeys()) {
                NsTypeKey nk = NsTypeKey.of(ns, key);
                registry.register(nk, xsd, plan.getOutputJson());
                count++;
                LOGGER.log(Level.FINER, "Registered type: {0} -> {1}", new Object[]{nk, plan.getOutputJson()});
            }
        }

        LOGGER.log(Level.INFO, "Type registry population complete: registrations={0}, registrySize={1}",
                new Object[]{count, registry.snapshot().size()});
    }

    private Map<Path, XsdIr.SchemaDoc> parseAllSchemaDocs(Collection<Path> docs) throws Exception {
        LinkedHashMap<Path, XsdIr.SchemaDoc> parsed = new LinkedHashMap<>();

        for (Path doc : sortPaths(docs)) {
            try (InputStream in = Files.newInputStream(doc)) {
                XsdIr.SchemaDoc sd = irBuilder.buildFromDocument(in);
                parsed.put(doc.toAbsolutePath().normalize(), sd);
                LOGGER.log(
                        Level.FINE,
                        "Parsed IR: file={0}, targetNamespace={1}, complexTypes={2}, simpleTypes={3}, elements={4}, attributeGroups={5}",
                        new Object[]{
                                doc,
                                sd.targetNamespace,
                                sd.namedComplexTypes.size(),
                                sd.namedSimpleTypes.size(),
                                sd.topLevelElements.size(),
                                sd.topLevelAttributeGroups.size()
                        }
                );
            }
        }
        return parsed;
    }

    private void collectExtendedBasesFromParsedDocs(Collection<Path> docs) throws Exception {
        Set<NsTypeKey> bases = new LinkedHashSet<>();
        for (Path docPath : sortPaths(docs)) {
            XsdIr.SchemaDoc sd;
            try (InputStream in = Files.newInputStream(docPath)) {
                sd = irBuilder.buildFromDocument(in);
            }
            for (XsdIr.ComplexType ct : sd.namedComplexTypes.values()) {
                if (ct == null || !ct.isExtension || ct.baseTypeQName == null) continue;
                String baseQName = ct.baseTypeQName.trim();
                if (baseQName.isEmpty()) continue;

                String baseLocal = stripNS(baseQName);
                if (baseLocal == null || baseLocal.trim().isEmpty()) continue;
                String baseKey = nameNormalizer.toLowerCamelCase(baseLocal);
                String baseNs = resolveQNameNamespaceFromSchemaDoc(baseQName, sd);
                bases.add(new NsTypeKey(baseNs, baseKey));
                LOGGER.log(
                        Level.FINER,
                        "Collected extended base: qname={0}, ns={1}, key={2}, source={3}",
                        new Object[]{baseQName, baseNs, baseKey, docPath}
                );
            }
        }
        LOGGER.log(Level.INFO, "Collected extended base keys: {0}", bases.size());
        this.collectedExtendedBaseKeys = bases;
    }

    private String resolveQNameNamespaceFromSchemaDoc(String qname, XsdIr.SchemaDoc sd) {
        String fallback = (sd != null && sd.targetNamespace != null) ? sd.targetNamespace.trim() : "";
        if (qname == null) return fallback;

        String q = qname.trim();
        if (q.isEmpty()) return fallback;

        int idx = q.indexOf(':');
        if (idx < 0) return fallback;

        String prefix = q.substring(0, idx).trim();
        if (prefix.isEmpty()) return fallback;

        // Fast built-ins
        if ("xs".equals(prefix) || "xsd".equals(prefix)) {
            return "http://www.w3.org/2001/XMLSchema";
        }
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        if ("xmlns".equals(prefix)) {
            return "http://www.w3.org/2000/xmlns/";
        }

        // Check parsed SchemaDoc prefix bindings
        if (sd != null && sd.namespacePrefixes != null) {
            String mapped = sd.namespacePrefixes.get(prefix);
            if (mapped != null && !mapped.trim().isEmpty()) {
                return mapped.trim();
            }
        }

        // Conservative fallback: current doc targetNamespace
        return fallback;
    }

    private Set<NsTypeKey> collectedExtendedBaseKeys = new LinkedHashSet<>();


    private void processOneXsd(
            Path xsdPath,
            OutputPlan outputPlan,
            XsdIr.SchemaDoc schemaDoc,
            ConverterConfig config
    ) throws Exception {
        Objects.requireNonNull(xsdPath, "xsdPath must not be null");
        Objects.requireNonNull(outputPlan, "outputPlan must not be null");
        Objects.requireNonNull(schemaDoc, "schemaDoc must not be null");

        // Track the output file being written before translation starts;
        // the translator and the ref resolver use it.
        currentOutFile = outputPlan.getOutputJson().toAbsolutePath().normalize();

        ObjectNode jsonSchema = translateOneSchema(schemaDoc, outputPlan, xsdPath, config);

        if (config != null && config.isSimplifySchema()) {
            LOGGER.info("Applying conservative schema simplification pass");
            postProcessGeneratedSchema(jsonSchema);
        }

        ObjectNode ordered = orderRootForOutput(jsonSchema, outputPlan.getOutputJson().getFileName().toString());

        try (Writer w = Files.newBufferedWriter(outputPlan.getOutputJson())) {
            mapper.writerWithDefaultPrettyPrinter().writeValue(w, ordered);
            LOGGER.log(Level.INFO, "Wrote JSON Schema: {0}", outputPlan.getOutputJson());
        } finally {
            currentOutFile = null;
        }
    }


    private ObjectNode translateOneSchema(
            XsdIr.SchemaDoc schemaDoc,
            OutputPlan outputPlan,
            Path xsdPath,
            ConverterConfig config) throws Exception {

        Element sourceRoot = parseDomRoot(xsdPath);

        XsdIrToJsonSchema.RefResolver refResolver = (qname, ctxNs, suggestion) -> {
            if (qname == null || qname.trim().isEmpty()) return null;
            if (qname.startsWith("xsd:") || qname.startsWith("xs:")) return null;

            return schemaResolver.resolveRef(qname, schemaDoc.namespacePrefixes, ctxNs, suggestion, xsdPath, currentOutFile);
        };

        XsdIrToJsonSchema translator = new XsdIrToJsonSchema(
                mapper,
                nameNormalizer::toLowerCamelCase,
                refResolver,
                false);

        translator.setSchemaResolver(schemaResolver);
        translator.setCurrentOutFile(currentOutFile);
        translator.setLocalTypeKeys(buildLocalTypeKeys(schemaDoc));
        translator.setExtendedBaseKeys(collectedExtendedBaseKeys);
        translator.setSchemaScope(allParsedSchemaDocs.values());

        String sourceBasename = (xsdPath != null && xsdPath.getFileName() != null)
                ? stripExtension(xsdPath.getFileName().toString()).toLowerCase()
                : "";

        boolean skipChoiceSpecialCase = config != null
                && config.shouldSkipChoiceSpecialCase(sourceBasename);
        boolean useOrderedUnboundedChoiceRepeat = config != null
                && config.shouldUseUnboundedChoiceRepeat(sourceBasename);

        translator.setSkipChoiceSpecialCase(skipChoiceSpecialCase);
        translator.setExternalStandardsSchema(outputPlan.isExternalStandards());
        translator.setUseOrderedContentArrayForRepeatingChoice(useOrderedUnboundedChoiceRepeat);

        String rootId = outputPlan.getOutputJson().getFileName().toString();
        String effectiveVersion = outputPlan.isIncludeVersionInDescriptions() ? versionValue : "";

        ObjectNode root = translator.translate(
                schemaDoc,
                rootId,
                buildLocalTypeKeys(schemaDoc),
                sourceRoot,
                effectiveVersion,
                outputPlan.isExternalStandards()
        );

        return root;
    }

    private String stripExtension(String filename) {
        if (filename == null) return null;
        int idx = filename.lastIndexOf('.');
        return idx >= 0 ? filename.substring(0, idx) : filename;
    }

    private Element parseDomRoot(Path xsdPath) throws Exception {
        DocumentBuilder db = dbf.newDocumentBuilder();
        try (InputStream in = Files.newInputStream(xsdPath)) {
            Document doc = db.parse(in);
            return doc.getDocumentElement();
        }
    }

    private Set<String> buildLocalTypeKeys(XsdIr.SchemaDoc sd) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (sd == null) return keys;

        for (String k : sd.namedComplexTypes.keySet()) keys.add(nameNormalizer.toLowerCamelCase(k));
        for (String k : sd.namedSimpleTypes.keySet()) keys.add(nameNormalizer.toLowerCamelCase(k));
        for (String k : sd.topLevelElements.keySet()) keys.add(nameNormalizer.toLowerCamelCase(k));
        for (String k : sd.topLevelAttributeGroups.keySet()) keys.add(nameNormalizer.toLowerCamelCase(k));

        return keys;
    }

    private OutputPlan requireOutputPlan(Map<Path, OutputPlan> plans, Path xsd) {
        OutputPlan plan = plans.get(xsd.toAbsolutePath().normalize());
        if (plan == null) {
            throw new IllegalStateException("No output plan found for " + xsd);
        }
        return plan;
    }

    private XsdIr.SchemaDoc requireParsedDoc(Map<Path, XsdIr.SchemaDoc> parsed, Path xsd) {
        XsdIr.SchemaDoc sd = parsed.get(xsd.toAbsolutePath().normalize());
        if (sd == null) {
            throw new IllegalStateException("No parsed schema doc found for " + xsd);
        }
        return sd;
    }

    private List<Path> sortPaths(Collection<Path> paths) {
        List<Path> out = new ArrayList<>();
        if (paths != null) {
            for (Path p : paths) {
                if (p != null) out.add(p.toAbsolutePath().normalize());
            }
        }
        out.sort(Comparator.comparing(path -> path.toString().replace('\\', '/')));
        return out;
    }

    /**
     * Strips the namespace prefix from a QName.
     *
     * <p>Example: {@code "rsd:RegistrationData"} becomes {@code "RegistrationData"}.
     * Names without colons are returned unchanged. If qname is null, returns null.</p>
     *
     * @param qname Qualified name possibly with prefix
     * @return local name without prefix
     */
    private String stripNS(String qname) {
        if (qname == null) return null;
        int idx = qname.indexOf(':');
        return idx >= 0 ? qname.substring(idx + 1) : qname;
    }


    private ObjectNode orderRootForOutput(ObjectNode src, String idValue) {
        ObjectNode dst = mapper.createObjectNode();

        if (idValue != null && !idValue.isEmpty()) {
            dst.put("$id", idValue);
        } else if (src.has("$id")) {
            dst.set("$id", src.get("$id"));
        }

        copyFieldIfPresent(src, dst, "$schema");
        copyFieldIfPresent(src, dst, "type");
        copyFieldIfPresent(src, dst, "additionalProperties");
        copyFieldIfPresent(src, dst, "unevaluatedProperties");
        copyFieldIfPresent(src, dst, "description");
        copyFieldIfPresent(src, dst, "properties");
        copyFieldIfPresent(src, dst, "required");

        // Reorder the fields inside each $defs entry; the order of the entries is kept.
        JsonNode srcDefs = src.get("$defs");
        if (srcDefs instanceof ObjectNode) {
            ObjectNode orderedDefs = mapper.createObjectNode();
            ObjectNode srcDefsObj = (ObjectNode) srcDefs;

            List<String> defNames = new ArrayList<>();
            srcDefsObj.fieldNames().forEachRemaining(defNames::add);

            for (String defName : defNames) {
                JsonNode defVal = srcDefsObj.get(defName);
                if (defVal instanceof ObjectNode) {
                    orderedDefs.set(defName, orderDefEntryForOutput((ObjectNode) defVal));
                } else {
                    orderedDefs.set(defName, defVal);
                }
            }

            dst.set("$defs", orderedDefs);
        } else {
            copyFieldIfPresent(src, dst, "$defs");
        }

        src.fields().forEachRemaining(e -> {
            if (!dst.has(e.getKey())) dst.set(e.getKey(), e.getValue());
        });

        return dst;
    }

    /**
     * Reorders fields within a {@code $defs} entry schema object into a fixed
     * layout. Fields not explicitly listed are appended after the
     * ordered fields in their original relative order.
     *
     * <p>Ordering priority:
     * <ol>
     *   <li>{@code type}</li>
     *   <li>{@code additionalProperties}</li>
     *   <li>{@code unevaluatedProperties}</li>
     *   <li>{@code description}</li>
     *   <li>{@code const}</li>
     *   <li>{@code enum}</li>
     *   <li>{@code properties}</li>
     *   <li>{@code required}</li>
     *   <li>{@code allOf}, {@code anyOf}, {@code oneOf} — composition operators</li>
     *   <li>all remaining fields in original order</li>
     * </ol></p>
     *
     * @param src the raw schema object to reorder
     * @return a new {@link ObjectNode} with the fields in the desired order
     */
    private ObjectNode orderDefEntryForOutput(ObjectNode src) {
        ObjectNode dst = mapper.createObjectNode();

        copyFieldIfPresent(src, dst, "type");
        copyFieldIfPresent(src, dst, "additionalProperties");
        copyFieldIfPresent(src, dst, "unevaluatedProperties");
        copyFieldIfPresent(src, dst, "description");
        copyFieldIfPresent(src, dst, "const");
        copyFieldIfPresent(src, dst, "enum");
        copyFieldIfPresent(src, dst, "properties");
        copyFieldIfPresent(src, dst, "required");

        copyFieldIfPresent(src, dst, "allOf");
        copyFieldIfPresent(src, dst, "anyOf");
        copyFieldIfPresent(src, dst, "oneOf");

        src.fields().forEachRemaining(e -> {
            if (!dst.has(e.getKey())) dst.set(e.getKey(), e.getValue());
        });

        return dst;
    }

    /**
     * Copies a field from source to destination node if present.
     * Descriptions mentioning "ST.96 XML" are rewritten to "ST.97 JSON", and
     * version-like {@code const} values (e.g. {@code V1_0}) are replaced by the
     * configured version.
     *
     * @param from  source object node
     * @param to    destination object node
     * @param name  field name to copy
     */
    private void copyFieldIfPresent(ObjectNode from, ObjectNode to, String name) {
        JsonNode v = from.get(name);
        if (v != null) {
            if (name.equals("description")) {
                String descTxt = v.asText();
                if (descTxt.contains("ST.96 XML")) {
                    descTxt = descTxt.replace("ST.96 XML","ST.97 JSON");
                    to.put(name, descTxt);
                    return;
                }
            }
            if (name.equals("const")) {
                String constVal = v.asText();
                String regex = "^V\\d+_\\d+$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(constVal);
                if (matcher.find()) {
                    to.put(name, versionValue);
                    return;
                }
            }

            to.set(name, v);
        }
    }

    /**
     * Applies conservative post-processing to a generated JSON Schema document.
     *
     * <p>This simplification pass removes output patterns that are technically valid
     * JSON Schema but noisier than needed. It is limited to structural rewrites.</p>
     *
     * <p>Implemented simplifications:</p>
     * <ul>
     *   <li>Collapse {@code not: { anyOf: [ X ] }} to {@code not: X}</li>
     *   <li>Collapse single-entry {@code anyOf} / {@code allOf} arrays</li>
     *   <li>Collapse conservative single-entry {@code allOf: [ {$ref: ...} ]}
     *       into a direct {@code $ref}</li>
     *   <li>Remove redundant leaf {@code type:"object"} inside object-shaped
     *       composition branches</li>
     *   <li>Remove properties inside composition and {@code not} branches that
     *       repeat an identical enclosing property</li>
     *   <li>Remove local {@code unevaluatedProperties} from root properties
     *       that point directly to a {@code $def} carrying
     *       {@code unevaluatedProperties} or {@code additionalProperties}</li>
     * </ul>
     *
     * @param rootSchema schema root to normalize in place
     */
    private void postProcessGeneratedSchema(ObjectNode rootSchema) {
        if (rootSchema == null) return;

        removeDuplicateRootPropertyClosure(rootSchema);

        JsonNode normalized = normalizeSchemaNode(
                rootSchema,
                null,
                false,
                false
        );

        // Root should remain an object node. normalizeSchemaNode() returns possibly mutated object.
        if (normalized instanceof ObjectNode && normalized != rootSchema) {
            rootSchema.removeAll();
            rootSchema.setAll((ObjectNode) normalized);
        }
    }

    /**
     * Removes {@code unevaluatedProperties} from a root property shell
     * when the referenced {@code $def} already declares
     * {@code unevaluatedProperties} or {@code additionalProperties}.
     *
     * @param rootSchema root schema node
     */
    private void removeDuplicateRootPropertyClosure(ObjectNode rootSchema) {
        if (rootSchema == null) return;

        JsonNode propsNode = rootSchema.get("properties");
        JsonNode defsNode = rootSchema.get("$defs");

        if (!(propsNode instanceof ObjectNode) || !(defsNode instanceof ObjectNode)) {
            return;
        }

        ObjectNode props = (ObjectNode) propsNode;
        ObjectNode defs = (ObjectNode) defsNode;

        List<String> propertyNames = new ArrayList<>();
        props.fieldNames().forEachRemaining(propertyNames::add);

        for (String propertyName : propertyNames) {
            JsonNode propNode = props.get(propertyName);
            if (!(propNode instanceof ObjectNode)) {
                continue;
            }

            ObjectNode propObj = (ObjectNode) propNode;
            JsonNode refNode = propObj.get("$ref");
            if (refNode == null || !refNode.isTextual()) {
                continue;
            }

            String ref = refNode.asText();
            if (ref == null || !ref.startsWith("#/$defs/") || !propObj.has("unevaluatedProperties")) {
                continue;
            }

            String defKey = ref.substring("#/$defs/".length());
            JsonNode defNode = defs.get(defKey);
            if (!(defNode instanceof ObjectNode)) {
                continue;
            }

            ObjectNode defObj = (ObjectNode) defNode;

            if (defObj.has("unevaluatedProperties") || defObj.has("additionalProperties")) {
                propObj.remove("unevaluatedProperties");
            }
        }
    }

    /**
     * Normalizes a schema node tree conservatively.
     *
     * @param node current schema node
     * @param inheritedProperties visible properties from enclosing object contexts
     * @param inheritedObjectContext whether enclosing context is object-shaped
     * @param compositionBranchContext whether this node is a composition branch
     * @return normalized node (possibly same instance, possibly new node)
     */
    private JsonNode normalizeSchemaNode(
            JsonNode node,
            ObjectNode inheritedProperties,
            boolean inheritedObjectContext,
            boolean compositionBranchContext) {

        if (node == null) {
            return null;
        }

        if (node instanceof ArrayNode) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode child = arr.get(i);
                JsonNode normalizedChild = normalizeSchemaNode(
                        child,
                        inheritedProperties,
                        inheritedObjectContext,
                        compositionBranchContext
                );
                if (normalizedChild != child) {
                    arr.set(i, normalizedChild);
                }
            }
            return arr;
        }

        if (!(node instanceof ObjectNode)) {
            return node;
        }

        ObjectNode obj = (ObjectNode) node;

        if (compositionBranchContext && inheritedObjectContext && obj.has("type")) {
            JsonNode t = obj.get("type");
            if (t.isTextual() && "object".equals(t.asText())) {
                obj.remove("type");
            }
        }

        if (compositionBranchContext && inheritedProperties != null && obj.has("properties")) {
            JsonNode propsNode = obj.get("properties");
            if (propsNode instanceof ObjectNode) {
                ObjectNode props = (ObjectNode) propsNode;

                List<String> propNames = new ArrayList<>();
                props.fieldNames().forEachRemaining(propNames::add);

                for (String propName : propNames) {
                    JsonNode localProp = props.get(propName);
                    JsonNode inheritedProp = inheritedProperties.get(propName);

                    if (inheritedProp != null && inheritedProp.equals(localProp)) {
                        props.remove(propName);
                    }
                }

                if (props.isEmpty()) {
                    obj.remove("properties");
                }
            }
        }

        boolean currentObjectContext = inheritedObjectContext || looksLikeObjectSchema(obj);
        ObjectNode currentVisibleProperties = mergeVisibleProperties(
                inheritedProperties,
                obj.get("properties") instanceof ObjectNode ? (ObjectNode) obj.get("properties") : null
        );

        List<String> fields = new ArrayList<>();
        obj.fieldNames().forEachRemaining(fields::add);

        for (String fieldName : fields) {
            JsonNode child = obj.get(fieldName);
            if (child == null) {
                continue;
            }

            JsonNode normalizedChild;

            if ("allOf".equals(fieldName) || "anyOf".equals(fieldName) || "oneOf".equals(fieldName)) {
                normalizedChild = normalizeSchemaNode(
                        child,
                        currentVisibleProperties,
                        currentObjectContext,
                        true
                );
            } else if ("not".equals(fieldName)) {
                normalizedChild = normalizeSchemaNode(
                        child,
                        currentVisibleProperties,
                        currentObjectContext,
                        true
                );
            } else {
                normalizedChild = normalizeSchemaNode(
                        child,
                        null,
                        false,
                        false
                );
            }

            if (normalizedChild != child) {
                obj.set(fieldName, normalizedChild);
            }
        }

        // not: { anyOf: [ X ] } -> not: X
        JsonNode notNode = obj.get("not");
        if (notNode instanceof ObjectNode) {
            ObjectNode notObj = (ObjectNode) notNode;
            if (notObj.size() == 1) {
                JsonNode anyOfNode = notObj.get("anyOf");
                if (anyOfNode instanceof ArrayNode) {
                    ArrayNode anyOfArr = (ArrayNode) anyOfNode;
                    if (anyOfArr.size() == 1) {
                        obj.set("not", anyOfArr.get(0));
                    }
                }
            }
        }

        // allOf: [ { $ref: ... } ] -> $ref
        JsonNode allOfNode = obj.get("allOf");
        if (allOfNode instanceof ArrayNode) {
            ArrayNode allOfArr = (ArrayNode) allOfNode;
            if (allOfArr.size() == 1 &&
                    !obj.has("anyOf") &&
                    !obj.has("oneOf") &&
                    !obj.has("not")) {

                JsonNode only = allOfArr.get(0);
                if (only instanceof ObjectNode) {
                    ObjectNode onlyObj = (ObjectNode) only;
                    if (onlyObj.size() == 1 &&
                            onlyObj.has("$ref") &&
                            onlyObj.get("$ref").isTextual() &&
                            !obj.has("$ref")) {

                        obj.remove("allOf");
                        obj.set("$ref", onlyObj.get("$ref"));
                    }
                }
            }
        }

        // Single-branch anyOf / allOf -> direct branch
        if (obj.size() == 1) {
            JsonNode onlyAllOf = obj.get("allOf");
            if (onlyAllOf instanceof ArrayNode) {
                ArrayNode arr = (ArrayNode) onlyAllOf;
                if (arr.size() == 1) {
                    return arr.get(0);
                }
            }

            JsonNode onlyAnyOf = obj.get("anyOf");
            if (onlyAnyOf instanceof ArrayNode) {
                ArrayNode arr = (ArrayNode) onlyAnyOf;
                if (arr.size() == 1) {
                    return arr.get(0);
                }
            }
        }

        return obj;
    }

    /**
     * Heuristic: does this schema node look like an object-shaped schema?
     *
     * @param obj schema node
     * @return true if object-shaped signals are present
     */
    private boolean looksLikeObjectSchema(ObjectNode obj) {
        if (obj == null) {
            return false;
        }

        if (obj.has("type")) {
            JsonNode t = obj.get("type");
            if (t.isTextual() && "object".equals(t.asText())) {
                return true;
            }
        }

        return obj.has("properties")
                || obj.has("required")
                || obj.has("additionalProperties")
                || obj.has("unevaluatedProperties")
                || obj.has("patternProperties");
    }

    /**
     * Merges inherited visible properties with local properties.
     * Local properties override inherited ones by field name.
     *
     * @param inherited inherited property object (may be null)
     * @param local local property object (may be null)
     * @return merged property object or null if both are null
     */
    private ObjectNode mergeVisibleProperties(ObjectNode inherited, ObjectNode local) {
        if (inherited == null && local == null) {
            return null;
        }

        ObjectNode merged = mapper.createObjectNode();

        if (inherited != null) {
            inherited.fieldNames().forEachRemaining(name -> merged.set(name, inherited.get(name)));
        }
        if (local != null) {
            local.fieldNames().forEachRemaining(name -> merged.set(name, local.get(name)));
        }

        return merged;
    }

    /**
     * Final pass over generated JSON Schema files to coerce {@code default} and
     * {@code const} scalar text values into a JSON type compatible with the schema
     * {@code type}. This preserves references/structure and only rewrites scalar
     * default/const leaves when the local schema node (or referenced node)
     * resolves to boolean/integer/number typing.
     *
     * @param docsToEmit docs that were actually emitted in this run
     * @param outputPlans output plans keyed by absolute source path
     */
    private void applyFinalTypedScalarDefaultConstPass(Collection<Path> docsToEmit, Map<Path, OutputPlan> outputPlans) throws Exception {
        if (docsToEmit == null || outputPlans == null || outputPlans.isEmpty()) return;

        int rewrittenFiles = 0;
        int rewrittenValues = 0;

        for (Path xsd : sortPaths(docsToEmit)) {
            OutputPlan plan = requireOutputPlan(outputPlans, xsd);
            Path out = plan.getOutputJson().toAbsolutePath().normalize();
            if (!Files.isRegularFile(out)) continue;

            JsonNode rootNode = mapper.readTree(Files.newBufferedReader(out));
            if (!(rootNode instanceof ObjectNode)) continue;

            ObjectNode root = (ObjectNode) rootNode;
            int changed = normalizeScalarDefaultsAndConsts(root, out);
            if (changed <= 0) continue;

            try (Writer w = Files.newBufferedWriter(out)) {
                mapper.writerWithDefaultPrettyPrinter().writeValue(w, root);
            }
            rewrittenFiles++;
            rewrittenValues += changed;
            LOGGER.log(
                    Level.FINE,
                    "Final typed default/const pass rewrote {0} scalar values in {1}",
                    new Object[]{changed, out}
            );
        }

        LOGGER.log(
                Level.INFO,
                "Final typed default/const pass complete: rewrittenFiles={0}, rewrittenValues={1}",
                new Object[]{rewrittenFiles, rewrittenValues}
        );
    }

    /**
     * Depth-first scan for scalar {@code default}/{@code const} values that are represented
     * as textual JSON and can be coerced to a non-string JSON type based on schema context.
     *
     * @param node current JSON node
     * @param currentOutFile current output file (for {@code $ref} resolution context)
     * @return number of coerced values updated inside this node subtree
     */
    private int normalizeScalarDefaultsAndConsts(JsonNode node, Path currentOutFile) {
        if (node == null) return 0;

        int changed = 0;

        if (node.isArray()) {
            for (JsonNode child : node) {
                changed += normalizeScalarDefaultsAndConsts(child, currentOutFile);
            }
            return changed;
        }

        if (!(node instanceof ObjectNode)) return 0;

        ObjectNode obj = (ObjectNode) node;

        JsonNode defaultNode = obj.get("default");
        if (defaultNode != null && defaultNode.isTextual()) {
            JsonNode typed = coerceScalarLiteralForSchema(obj, defaultNode.asText(), currentOutFile);
            if (typed != null && !typed.equals(defaultNode)) {
                obj.set("default", typed);
                changed++;
            }
        }

        JsonNode constNode = obj.get("const");
        if (constNode != null && constNode.isTextual()) {
            JsonNode typed = coerceScalarLiteralForSchema(obj, constNode.asText(), currentOutFile);
            if (typed != null && !typed.equals(constNode)) {
                obj.set("const", typed);
                changed++;
            }
        }

        Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            changed += normalizeScalarDefaultsAndConsts(e.getValue(), currentOutFile);
        }

        return changed;
    }

    /**
     * Coerces a textual scalar literal into a non-string JSON value when
     * the schema context resolves to boolean/integer/number typing.
     * Otherwise, or if the literal cannot be parsed, a text node is returned.
     *
     * @param schema current schema node context
     * @param lexicalValue lexical value (typically from XSD default/fixed)
     * @param currentOutFile current output file for $ref resolution
     * @return normalized JSON literal node (may equal textNode if no coercion)
     */
    private JsonNode coerceScalarLiteralForSchema(ObjectNode schema, String lexicalValue, Path currentOutFile) {
        if (schema == null) return mapper.getNodeFactory().textNode(lexicalValue);

        String raw = lexicalValue == null ? "" : lexicalValue.trim();
        if (raw.isEmpty()) return mapper.getNodeFactory().textNode(lexicalValue);

        String primitiveType = inferPrimitiveType(schema, currentOutFile, new HashSet<>());
        if ("boolean".equals(primitiveType)) {
            if ("true".equalsIgnoreCase(raw) || "1".equals(raw)) return BooleanNode.TRUE;
            if ("false".equalsIgnoreCase(raw) || "0".equals(raw)) return BooleanNode.FALSE;
            return mapper.getNodeFactory().textNode(lexicalValue);
        }

        if ("integer".equals(primitiveType)) {
            try {
                return mapper.getNodeFactory().numberNode(new BigInteger(raw));
            } catch (Exception ignored) {
                return mapper.getNodeFactory().textNode(lexicalValue);
            }
        }

        if ("number".equals(primitiveType)) {
            try {
                return mapper.getNodeFactory().numberNode(new BigDecimal(raw));
            } catch (Exception ignored) {
                return mapper.getNodeFactory().textNode(lexicalValue);
            }
        }

        return mapper.getNodeFactory().textNode(lexicalValue);
    }

    /**
     * Infers a scalar JSON Schema primitive type from a schema node.
     * Supports direct {@code type}, {@code $ref} resolved through the schema resolver,
     * and {@code allOf}/{@code anyOf}/{@code oneOf} branches when all typed branches agree.
     *
     * @param schemaNode current schema node
     * @param currentOutFile output file context for ref resolution
     * @param visitingRefs guard set to prevent recursive ref loops
     * @return one of {@code boolean}, {@code integer}, {@code number}, {@code string}, or null
     */
    private String inferPrimitiveType(JsonNode schemaNode, Path currentOutFile, Set<String> visitingRefs) {
        if (!(schemaNode instanceof ObjectNode)) return null;
        ObjectNode schema = (ObjectNode) schemaNode;

        JsonNode typeNode = schema.get("type");
        if (typeNode != null && typeNode.isTextual()) {
            String t = typeNode.asText();
            if ("boolean".equals(t) || "integer".equals(t) || "number".equals(t) || "string".equals(t)) {
                return t;
            }
        }

        JsonNode refNode = schema.get("$ref");
        if (refNode != null && refNode.isTextual()) {
            String ref = refNode.asText();
            if (ref != null && !ref.isBlank() && visitingRefs.add(ref)) {
                try {
                    ObjectNode target = schemaResolver.dereferenceSchemaRef(ref, currentOutFile);
                    if (target != null) {
                        // the target's own refs are relative to the file the ref points at
                        int idx = ref.indexOf("#/$defs/");
                        Path targetFile = idx > 0
                                ? currentOutFile.toAbsolutePath().normalize().getParent().resolve(ref.substring(0, idx)).normalize()
                                : currentOutFile;
                        return inferPrimitiveType(target, targetFile, visitingRefs);
                    }
                } finally {
                    visitingRefs.remove(ref);
                }
            }
        }

        String[] comp = new String[]{"allOf", "anyOf", "oneOf"};
        for (String c : comp) {
            JsonNode arr = schema.get(c);
            if (arr instanceof ArrayNode && arr.size() > 0) {
                String agreed = null;
                for (JsonNode branch : arr) {
                    String bt = inferPrimitiveType(branch, currentOutFile, visitingRefs);
                    if (bt == null) continue;
                    if (agreed == null) {
                        agreed = bt;
                    } else if (!agreed.equals(bt)) {
                        return null;
                    }
                }
                if (agreed != null) return agreed;
            }
        }

        return null;
    }

}
