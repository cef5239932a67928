/*
 * Holds the helpers that the other test classes share (RESOURCES, convert and read) and also
 * checks whole-folder conversion, output file naming and typed defaults. convert always puts -o
 * and the given folder before the caller's arguments and runs the converter in-process; read
 * parses a written file into a Jackson tree.
 */
package org.dalritix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Xsd2JsonSchemaTest {

    /**
     * Relative to the process working directory, which is why CommandLineJobsTest makes paths
     * absolute before starting a child JVM.
     */
    static final Path RESOURCES = Path.of("src/test/resources");
    static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path out;

    static void convert(Path out, String... args) throws Exception {
        // For example, {"-i", "x", "-v", "V2_0"} becomes {"-o", out, "-i", "x", "-v", "V2_0"}.
        String[] all = new String[args.length + 2];
        all[0] = "-o";
        all[1] = out.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        new Xsd2JsonSchema().runForTest(all);
    }

    static JsonNode read(Path file) throws Exception {
        return MAPPER.readTree(file.toFile());
    }

    @Test
    void folderIsConvertedWithCrossFileRefs() throws Exception {
        convert(out, "-i", RESOURCES.resolve("sample").toString(), "-v", "V2_0");

        JsonNode common = read(out.resolve("common/common.json"));
        JsonNode main = read(out.resolve("main/main.json"));
        assertEquals("https://json-schema.org/draft/2020-12/schema", main.get("$schema").asText());
        assertTrue(common.get("$defs").has("addressType"));
        assertTrue(common.get("$defs").has("countType"));
        assertTrue(main.get("$defs").has("personType"));
        // A type declared in another file is reached by a $ref relative to this file's folder.
        assertEquals("../common/common.json#/$defs/countType", main.at("/$defs/count/$ref").asText());
    }

    @Test
    void versionSuffixIsWrittenOnceInFileName() throws Exception {
        // The input name already ends in V1_0; the output is lower-cased, its hyphen becomes an
        // underscore, and the -v value replaces the old suffix, giving foo_bar_V2_0.json.
        convert(out, "-i", RESOURCES.resolve("naming/Foo-Bar_V1_0.xsd").toString(), "-v", "V2_0");

        assertTrue(Files.isRegularFile(out.resolve("naming/foo_bar_V2_0.json")));
    }

    @Test
    void typedDefaultFollowsRefChainIntoAnotherFile() throws Exception {
        convert(out, "-i", RESOURCES.resolve("sample").toString(), "-v", "V2_0");

        JsonNode count = read(out.resolve("main/main.json")).at("/$defs/count");
        // The type of count lives in common.xsd, yet its default is written as the integer 5, so
        // the type lookup follows the $ref into that file.
        assertTrue(count.get("default").isIntegralNumber());
        assertEquals(5, count.get("default").asInt());
    }
}
