/*
 * Runs each command-line option of the converter from start to finish and checks the JSON Schema
 * files it writes. Most tests call runForTest in-process through the shared convert helper, which
 * puts -o and the given folder first, then read the output back with Jackson and check JSON
 * pointer paths. The help and log-level tests instead start a child JVM through runMain, which
 * runs in the output folder, so the exit code, the printed text and files with relative paths can
 * be checked. Each test gets a fresh @TempDir, and tests that convert more than once write into
 * separate subfolders.
 */
package org.dalritix;

import static org.dalritix.Xsd2JsonSchemaTest.RESOURCES;
import static org.dalritix.Xsd2JsonSchemaTest.convert;
import static org.dalritix.Xsd2JsonSchemaTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the command line.
 */
class CommandLineJobsTest {

    /**
     * JUnit injects a new temporary folder into this instance field for each test method.
     */
    @TempDir
    Path out;

    /**
     * Made absolute because RESOURCES is relative, so the path still resolves when a child JVM
     * started by runMain runs with the output folder as its working directory.
     */
    private static String res(String name) {
        return RESOURCES.resolve(name).toAbsolutePath().toString();
    }

    /** Runs the real main in a child JVM inside {@code workDir}; returns exit code and output. */
    private static String[] runMain(Path workDir, String... args) throws Exception {
        // Uses the java launcher and class path of the running JVM, so the child loads the same
        // compiled classes and test dependencies.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "org.dalritix.Xsd2JsonSchema"));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout puts all output in one stream, and reading that stream fully
        // before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Slot 0 holds the exit code as text and slot 1 the combined output; a successful -h run
        // gives "0" and the usage text.
        return new String[]{String.valueOf(p.waitFor()), output};
    }

    @Test
    void printKnownTermsAlone() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer with autoflush, so the list printed by -p can
        // be checked.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            new Xsd2JsonSchema().runForTest(new String[]{"-p"});
        } finally {
            // Restored in finally, so a failing run does not leave later tests printing into the
            // buffer.
            System.setOut(stdout);
        }
        assertTrue(buffer.toString(StandardCharsets.UTF_8).contains("WIPO"));

        // Combining -p with any other option fails with this exact message.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new Xsd2JsonSchema().runForTest(new String[]{"-p", "-i", "x"}));
        assertEquals("-p/--print-known-terms must be used alone", e.getMessage());
    }

    @Test
    void helpPrintsUsageAndExitsZero() throws Exception {
        // Started in a child JVM so the real exit code can be checked as "0".
        String[] result = runMain(out, "-h");
        assertEquals("0", result[0]);
        assertTrue(result[1].contains("Usage: java -jar Xsd2JsonSchema.jar"));
    }

    @Test
    void singleFileWithoutRecursiveWritesOnlyThatFile() throws Exception {
        // Without -r only the input's own schema is written, yet its $ref still points to
        // ../common/common.json even though that file is absent.
        convert(out, "-i", res("sample/main/Main.xsd"), "-v", "V2_0");

        assertFalse(Files.exists(out.resolve("common/common.json")));
        JsonNode main = read(out.resolve("main/main.json"));
        assertEquals("../common/common.json#/$defs/countType", main.at("/$defs/count/$ref").asText());
    }

    @Test
    void singleFileWithRecursiveWritesDependencies() throws Exception {
        convert(out, "-i", res("sample/main/Main.xsd"), "-v", "V2_0", "-r");

        assertTrue(Files.isRegularFile(out.resolve("main/main.json")));
        assertTrue(read(out.resolve("common/common.json")).get("$defs").has("countType"));

        // A dependency outside the input root is written inside the output folder too.
        convert(out.resolve("nested"), "-i", res("nested/dep/Dep.xsd"), "-v", "V2_0", "-r");
        // The dependency lands in common/ next to dep/ inside the nested output folder, and the
        // relative $ref matches that layout.
        assertTrue(read(out.resolve("nested/common/common.json")).get("$defs").has("countType"));
        assertEquals("../common/common.json#/$defs/countType",
                read(out.resolve("nested/dep/dep.json")).at("/$defs/count/$ref").asText());

        // -r is rejected when the input is a folder.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> convert(out, "-i", res("sample"), "-v", "V2_0", "-r"));
        assertTrue(e.getMessage().contains("-r/--recursive is supported only when the input path is a single XSD file"));
    }

    @Test
    void additionalTermsChangeNames() throws Exception {
        convert(out.resolve("with"), "-i", res("jobs/Jobs.xsd"), "-v", "V1_0", "-a", res("jobs/abc_xyz_terms.txt"));
        // A terms file that does not exist does not stop the run: the name keeps its default
        // casing, abcxyzCode instead of abcXYZCode.
        convert(out.resolve("missing"), "-i", res("jobs/Jobs.xsd"), "-v", "V1_0", "-a", res("jobs/missing.txt"));

        assertTrue(read(out.resolve("with/jobs/jobs.json")).get("$defs").has("abcXYZCode"));
        assertTrue(read(out.resolve("missing/jobs/jobs.json")).get("$defs").has("abcxyzCode"));
    }

    @Test
    void skipChoiceSpecialCaseOnlyForListedFile() throws Exception {
        // -s is given as "Listed" but still applies to listed.xsd; only that file keeps anyOf for
        // property a, while other.json gets a plain string type.
        convert(out, "-i", res("choice"), "-v", "V1_0", "-s", "Listed");

        assertTrue(read(out.resolve("listed.json")).at("/$defs/pairType/properties/a").has("anyOf"));
        assertEquals("string", read(out.resolve("other.json")).at("/$defs/pairType/properties/a/type").asText());
    }

    @Test
    void unboundedChoiceRepeatBecomesOrderedContentArray() throws Exception {
        convert(out, "-i", res("choice"), "-v", "V1_0", "-u", "listed");

        JsonNode listed = read(out.resolve("listed.json")).get("$defs");
        // With -u the content array's items point to a generated listType_orderedContentEntry def,
        // and only in the listed file.
        assertEquals("#/$defs/listType_orderedContentEntry",
                listed.at("/listType/properties/content/items/$ref").asText());
        assertTrue(listed.has("listType_orderedContentEntry"));
        assertFalse(read(out.resolve("other.json")).at("/$defs/listType/properties").has("content"));
    }

    @Test
    void noSimplificationKeepsRedundantBranchType() throws Exception {
        convert(out.resolve("plain"), "-i", res("choice"), "-v", "V1_0", "-n");
        // The same input is converted with and without -n into separate subfolders, so the same
        // pointer can be compared.
        convert(out.resolve("simplified"), "-i", res("choice"), "-v", "V1_0");

        String branch = "/$defs/pairType/allOf/0/anyOf/0";
        assertEquals("object", read(out.resolve("plain/listed.json")).at(branch + "/type").asText());
        assertFalse(read(out.resolve("simplified/listed.json")).at(branch).has("type"));
    }

    @Test
    void logLevelWritesLogFileAtThatLevel() throws Exception {
        // The relative -o json and the log folder both resolve inside the child's working
        // directory, out; the output is passed as the failure message.
        String[] result = runMain(out, "-i", res("jobs/Jobs.xsd"), "-o", "json", "-v", "V1_0", "-l", "FINE");
        assertEquals("0", result[0], result[1]);

        Path log;
        // Files.list is closed by try-with-resources, and the log is found by pattern because the
        // test does not fix the middle part of its name.
        try (Stream<Path> logs = Files.list(out.resolve("log"))) {
            log = logs.filter(p -> p.getFileName().toString().matches("Xsd2JsonSchema_.*\\.log"))
                    .findFirst().orElseThrow();
        }
        // Finding "FINE: " shows that records at the chosen level reach the log.
        assertTrue(Files.readString(log).contains("FINE: "));

        // An unknown level name fails in-process, before any conversion output is checked.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> convert(out, "-i", res("jobs/Jobs.xsd"), "-v", "V1_0", "-l", "LOUD"));
        assertTrue(e.getMessage().startsWith("Invalid log level"));
    }

    @Test
    void externalStandardsKeepNameAndHaveNoVersion() throws Exception {
        convert(out, "-i", res("ExternalStandards"), "-v", "V1_0");

        // The output keeps the source file's name, Some_Standard, and the description of partyType
        // has no "Version:" text.
        JsonNode party = read(out.resolve("Some_Standard.json")).at("/$defs/partyType");
        assertFalse(party.toString().contains("Version:"));
        assertTrue(party.at("/allOf/0").has("anyOf"));
    }

    @Test
    void scalarDefaultsAreTyped() throws Exception {
        convert(out, "-i", res("jobs/Jobs.xsd"), "-v", "V1_0");

        JsonNode flags = read(out.resolve("jobs/jobs.json")).at("/$defs/flagsType/properties");
        assertTrue(flags.at("/active/default").isBoolean());
        assertTrue(flags.at("/active/default").asBoolean());
        // Comparing with toString shows a numeric node; a string default would print with quotes,
        // as "\"1.5\"".
        assertEquals("1.5", flags.at("/rate/default").toString());
    }

    @Test
    void missingArgumentsAreNamed() {
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new Xsd2JsonSchema().runForTest(new String[]{"-i", res("sample")}));
        // Both missing options are named in one message, -o first and then -v.
        assertTrue(e.getMessage().startsWith("Missing required arguments -o/--output, -v/--version"));
    }
}
