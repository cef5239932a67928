/*
 * Converts Translate.xsd once for the class and checks the translation rules on the written
 * schema: enumeration typing, root element choice, element and type defs with the same name, and
 * optional unbounded groups.
 */
package org.dalritix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The translator writes schemas that accept what the XSD accepts.
 */
class XsdIrToJsonSchemaTest {

    @TempDir
    static Path out;

    static JsonNode schema;

    @BeforeAll
    static void convert() throws Exception {
        Xsd2JsonSchemaTest.convert(out, "-i", Xsd2JsonSchemaTest.RESOURCES.resolve("translate/Translate.xsd").toString(), "-v", "V1_0");
        schema = Xsd2JsonSchemaTest.read(out.resolve("translate/translate.json"));
    }

    @Test
    void enumerationValuesTakeTheBaseType() {
        // Enumeration values take the base type, so they are written as the numbers 1 and 2, not
        // strings.
        assertEquals("[1,2]", schema.at("/$defs/levelCode/enum").toString());
    }

    @Test
    void rootHoldsExactlyOneOfSeveralElements() {
        // Several global elements, of which exactly one is allowed: nothing is required, and
        // minProperties and maxProperties are both 1.
        assertFalse(schema.has("required"));
        assertEquals(1, schema.get("minProperties").asInt());
        assertEquals(1, schema.get("maxProperties").asInt());
    }

    @Test
    void elementNamedLikeAnotherTypeKeepsItsOwnDef() {
        // substring(1) drops the leading "#", so "#/$defs/x" becomes the JSON pointer "/$defs/x"
        // that at() needs.
        JsonNode element = schema.at(schema.at("/properties/order/$ref").asText().substring(1));
        assertEquals("#/$defs/note", element.get("$ref").asText());
        assertEquals("Description: An order note.; Version: V1_0", element.get("description").asText());
        // The type named order keeps its own def with property id, apart from the element's def.
        assertTrue(schema.at("/$defs/order/properties").has("id"));
    }

    @Test
    void optionalUnboundedGroupCombinesWithoutLimits() {
        JsonNode group = schema.at("/$defs/repeatType/allOf/0");
        assertFalse(group.has("required"));
        // An optional unbounded group adds no required list and no maxItems on val.
        assertFalse(group.at("/properties/val").has("maxItems"));
    }
}
