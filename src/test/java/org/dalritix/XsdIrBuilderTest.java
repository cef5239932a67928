/*
 * Converts Builder.xsd once for the whole class and checks that XSD parts the builder reads come
 * through in $defs. These include local elements, fixed and default values, inline simple types,
 * simple and complex content restrictions, and nested attribute groups. The static @TempDir and
 * @BeforeAll make all tests share one conversion, and since they only read defs, their order does
 * not matter.
 */
package org.dalritix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IR builder keeps every part of the XSD that the translator reads.
 */
class XsdIrBuilderTest {

    @TempDir
    static Path out;

    static JsonNode defs;

    @BeforeAll
    static void convert() throws Exception {
        Xsd2JsonSchemaTest.convert(out, "-i", Xsd2JsonSchemaTest.RESOURCES.resolve("builder/Builder.xsd").toString(), "-v", "V3_1");
        // Only the $defs object is kept; each test navigates it with get or at.
        defs = Xsd2JsonSchemaTest.read(out.resolve("builder/builder.json")).get("$defs");
    }

    @Test
    void localElementsBecomeProperties() {
        JsonNode person = defs.get("personType");
        assertEquals("string", person.at("/properties/personName/type").asText());
        assertEquals(0, person.at("/properties/age/minimum").asInt());
        // Comparing the text checks order as well: only personName and kind are required, so age
        // stays optional.
        assertEquals("[\"personName\",\"kind\"]", person.get("required").toString());
    }

    @Test
    void elementFixedAndDefaultAreWritten() {
        // A fixed value becomes const, here equal to the -v value V3_1.
        assertEquals("V3_1", defs.at("/version/const").asText());
        assertTrue(defs.at("/limit/default").isNumber());
        // The default is a JSON number, not the text "42".
        assertEquals(42, defs.at("/limit/default").asInt());
    }

    @Test
    void inlineSimpleTypeOfLocalAttributeIsKept() {
        // The enumeration of the inline simple type of attribute kind ends up on the property.
        assertEquals("[\"big\",\"small\"]", defs.at("/personType/properties/kind/enum").toString());
    }

    @Test
    void simpleContentRestrictionKeepsItsValue() {
        JsonNode price = defs.get("priceType");
        // The simple content value becomes a "value" property of type number, next to the currency
        // attribute.
        assertEquals("number", price.at("/properties/value/type").asText());
        assertTrue(price.get("properties").has("currency"));
    }

    @Test
    void complexContentRestrictionReadsGroupReference() {
        JsonNode props = defs.at("/namedPerson/properties");
        assertTrue(props.has("first"));
        // Both elements of the group referenced inside the restriction appear as properties.
        assertTrue(props.has("last"));
    }

    @Test
    void nestedAttributeGroupKeepsUseDefaultAndFixed() {
        JsonNode all = defs.get("allAttrs");
        assertEquals("en", all.at("/properties/lang/default").asText());
        assertEquals(2, all.at("/properties/version/const").asInt());
        // The nested group's default stays a string, its fixed value becomes the numeric const 2,
        // and only id is required.
        assertEquals("[\"id\"]", all.get("required").toString());
    }
}
