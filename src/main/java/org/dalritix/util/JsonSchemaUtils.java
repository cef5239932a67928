package org.dalritix.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashSet;

public class JsonSchemaUtils {


    /** Deduplicate a 'required' array while preserving order.
     *
     * @param mapper json object mapper.
     * @param req array node.
     * @return array node.
     */
    public static ArrayNode dedupeRequired(ObjectMapper mapper, ArrayNode req) {
        ArrayNode out = mapper.createArrayNode();
        if (req == null || req.size() == 0) return out;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (JsonNode n : req) {
            if (n == null || !n.isTextual()) continue;
            String s = n.asText();
            if (seen.add(s)) out.add(s);
        }
        return out;
    }

    /** Heuristic: looks like an object schema?
     *
     * @param node target json node.
     * @return true if looks object like, false otherwise.
     */
    public static boolean looksObjectLike(JsonNode node) {
        if (!(node instanceof ObjectNode obj)) return false;
        if ("object".equals(obj.path("type").asText(null))) return true;
        if (obj.has("properties")) return true;
        if (obj.has("$defs") || obj.has("patternProperties")) return true;
        if (obj.has("additionalProperties") || obj.has("unevaluatedProperties")) return true;
        for (String comp : new String[]{"allOf", "anyOf", "oneOf"}) {
            JsonNode arr = obj.get(comp);
            if (arr instanceof ArrayNode) {
                for (JsonNode b : arr) if (looksObjectLike(b)) return true;
            }
        }
        return false;
    }
}
