/*
 * Converts an XsdIr model of XSD element particles, simple types, facets, unions, choices and
 * mixed content into JSON Schema fragments built as Jackson ObjectNodes. buildParticleSchema picks
 * one path per element: a $ref to a named type or element, an inline built-in mapping,
 * handleComplexType for anonymous complex types, or handleSimpleType, which builds a base schema
 * and then either a union anyOf or a facet overlay via applyFacets. The choice helpers reduce each
 * branch to presence-only constraints and combine them so that exactly one branch, or none,
 * matches. Default and const values are typed by inferPrimitiveType, which follows $ref chains
 * through schemaResolver relative to currentOutFile. Mixed-content helpers write shared
 * definitions into currentRootDefs, so that field must be set before attachMixedContentItem runs,
 * or the call does nothing.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The fields below change while a conversion runs, so two conversions on one instance at the same
 * time would mix their root defs and key suggestions.
 */
public class XsdIrToJsonSchema {

    // =========================
    // Core deps
    // =========================
    private final ObjectMapper mapper;
    /**
     * Applied to stripped local names and element names to get definition keys and key suggestions
     * for resolveNamedTypeRef.
     */
    private final Function<String, String> normalizer;
    /**
     * May be null; inferPrimitiveType then cannot follow a $ref and falls back to the schema's own
     * type and combinators.
     */
    private SchemaResolver schemaResolver;
    /**
     * Passed with each $ref to the resolver, as the location the ref is resolved against.
     */
    private Path currentOutFile;
    // real definitions map for the current root schema
    private ObjectNode currentRootDefs;
    // When handling top-level elements, we may have a hint about a semantic key name.
    private String currentDefKeySuggestion;

    // =========================
    // Exclusive choice helpers
    // =========================
    /**
     * Build the presence/absence-only counterpart of a JSON Schema used for choice-branch exclusion.
     * We discard type/value constraints and keep only property presence/absence constraints.
     *
     * <p>Examples:
     * - {"type":"integer", "minimum":1} -> null (no presence constraints)
     * - {"type":"object", "required":["A"]} -> {"type":"object", "required":["A"]}
     * - {"oneOf":[{...A...},{...B...}]} -> {"oneOf":[presence(A),presence(B)]}
     */
    private JsonNode toPresenceOnlyConstraint(JsonNode schemaNode) {
        // A non-object node, such as null, a boolean schema or an array, carries no presence rules
        // and maps to null.
        if (!(schemaNode instanceof ObjectNode obj)) return null;

        // Each entry is one independent presence rule; several entries are ANDed through allOf at
        // the end.
        List<JsonNode> parts = new ArrayList<>();

        JsonNode directPresence = buildDirectPresenceConstraint(obj);
        if (directPresence != null) parts.add(directPresence);

        // Each combinator keeps its own keyword, so the presence form keeps its alternative or
        // conjunctive shape; children that reduce to null are left out.
        for (String comp : new String[]{"oneOf", "anyOf", "allOf"}) {
            JsonNode arr = obj.get(comp);
            if (!(arr instanceof ArrayNode) || arr.size() == 0) continue;
            ArrayNode mapped = mapper.createArrayNode();
            for (JsonNode child : (ArrayNode) arr) {
                JsonNode p = toPresenceOnlyConstraint(child);
                if (p != null) mapped.add(p);
            }
            // An empty combinator is omitted because JSON Schema requires oneOf, anyOf and allOf
            // arrays to be non-empty.
            if (mapped.size() > 0) {
                ObjectNode wrapper = mapper.createObjectNode();
                wrapper.set(comp, mapped);
                parts.add(wrapper);
            }
        }

        JsonNode notNode = obj.get("not");
        if (notNode != null) {
            // The negated schema is reduced the same way; if nothing presence-related remains, the
            // not is dropped entirely.
            JsonNode inner = toPresenceOnlyConstraint(notNode);
            if (inner != null) {
                ObjectNode notWrapper = mapper.createObjectNode();
                notWrapper.set("not", inner);
                parts.add(notWrapper);
            }
        }

        // No rules gives null, and a single rule is returned unwrapped.
        if (parts.isEmpty()) return null;
        if (parts.size() == 1) return parts.get(0);

        // Example: {"required":["A"],"oneOf":[{"required":["B"]},{"required":["C"]}]} gives
        // {"allOf":[{"type":"object","required":["A"]},{"oneOf":[{"type":"object","required":["B"]},{"type":"object","required":["C"]}]}]}.
        ObjectNode all = mapper.createObjectNode();
        ArrayNode allOf = mapper.createArrayNode();
        for (JsonNode p : parts) if (p != null) allOf.add(p);
        all.set("allOf", allOf);
        return all;
    }

    /**
     * A non-empty required list wins, and properties are then ignored; properties are used only
     * when required gives no usable names.
     */
    private JsonNode buildDirectPresenceConstraint(ObjectNode obj) {
        if (obj == null) return null;
        JsonNode reqNode = obj.get("required");
        if (reqNode instanceof ArrayNode && reqNode.size() > 0) {
            ObjectNode presence = mapper.createObjectNode();
            presence.put("type", "object");
            ArrayNode reqCopy = mapper.createArrayNode();
            for (JsonNode n : (ArrayNode) reqNode) {
                // Non-text and blank entries are skipped; if every entry is skipped, the method
                // falls through to the properties check.
                if (n == null || !n.isTextual() || n.asText().isBlank()) continue;
                reqCopy.add(n.asText());
            }
            if (reqCopy.size() > 0) {
                presence.set("required", reqCopy);
                return presence;
            }
        }

        // Each declared property name becomes one buildPropertyPresenceSchema alternative, so the
        // node counts as present when any of its properties appears; a single alternative is
        // returned unwrapped.
        JsonNode propsNode = obj.get("properties");
        if (propsNode instanceof ObjectNode && propsNode.size() > 0) {
            ArrayNode anyOf = mapper.createArrayNode();
            Iterator<String> it = ((ObjectNode) propsNode).fieldNames();
            while (it.hasNext()) {
                String p = it.next();
                ObjectNode present = buildPropertyPresenceSchema(p);
                if (present != null) anyOf.add(present);
            }
            if (anyOf.size() == 1) return anyOf.get(0);
            if (anyOf.size() > 1) {
                ObjectNode wrapper = mapper.createObjectNode();
                wrapper.set("anyOf", anyOf);
                return wrapper;
            }
        }

        // A node with neither usable required names nor properties gives null, which callers treat
        // as having no presence rule.
        return null;
    }

    /**
     * Build one exclusive branch for xs:choice.
     * Branch i means: branch i constraints + NOT(any other branch present).
     *
     * <p>Examples:
     * - branches={A,B}: branch0 = A AND NOT(B), branch1 = B AND NOT(A)
     * - recursive branch schemas keep their definition but still add "NOT(other branches)".
     */
    private JsonNode buildExclusiveChoiceBranch(JsonNode rawBranchSchema, int branchIndex, List<JsonNode> allBranchPresenceSchemas) {
        // allBranchPresenceSchemas must be indexed in the same order as the branches, because
        // branchIndex is used to skip this branch's own entry.
        if (rawBranchSchema == null) return null;

        ObjectNode branchWrapper = mapper.createObjectNode();
        ArrayNode allOf = mapper.createArrayNode();
        allOf.add(rawBranchSchema);

        // Null entries, from branches with no presence rule, are skipped, so those branches can
        // never exclude this one.
        ArrayNode siblingPresence = mapper.createArrayNode();
        if (allBranchPresenceSchemas != null) {
            for (int i = 0; i < allBranchPresenceSchemas.size(); i++) {
                if (i == branchIndex) continue;
                JsonNode p = allBranchPresenceSchemas.get(i);
                if (p != null) siblingPresence.add(p);
            }
        }

        // Example: branches A, B and C with branchIndex 1 give
        // {"allOf":[B,{"not":{"anyOf":[pA,pC]}}]}.
        if (siblingPresence.size() > 0) {
            ObjectNode notOtherBranches = mapper.createObjectNode();
            ObjectNode anyOf = mapper.createObjectNode();
            anyOf.set("anyOf", siblingPresence);
            notOtherBranches.set("not", anyOf);
            allOf.add(notOtherBranches);
        }

        // With no sibling rules, the raw branch is returned as is, with no one-element allOf
        // wrapper.
        if (allOf.size() == 1) return rawBranchSchema;
        branchWrapper.set("allOf", allOf);
        return branchWrapper;
    }

    /**
     * Builds a choice option where none of the branch particles are present.
     */
    private JsonNode buildNonePresentChoiceBranch(List<JsonNode> branchPresenceSchemas) {
        // Returns null when there are no usable presence rules, so the caller adds no none-present
        // option.
        if (branchPresenceSchemas == null || branchPresenceSchemas.isEmpty()) return null;
        ArrayNode anyPresent = mapper.createArrayNode();
        for (JsonNode p : branchPresenceSchemas) if (p != null) anyPresent.add(p);
        if (anyPresent.size() == 0) return null;

        // Gives {"not":{"anyOf":[pA,pB]}}, which matches only an instance in which no branch's
        // presence rule holds.
        ObjectNode nonePresent = mapper.createObjectNode();
        ObjectNode anyOfNode = mapper.createObjectNode();
        anyOfNode.set("anyOf", anyPresent);
        nonePresent.set("not", anyOfNode);
        return nonePresent;
    }

    // =========================
    // Particle sequence / group building
    // =========================

    /**
     * Build a JSON Schema fragment for a single particle/child position (element ref or element declaration).
     */
    private JsonNode buildParticleSchema(XsdIr.ElementRefOrDecl p, XsdIr.SchemaDoc doc, Set<String> visiting, String contextTargetNs) {
        // Checks run in a fixed order: ref, named or built-in type, anonymous complex type,
        // anonymous simple type, then a string fallback.
        if (p == null) return null;

        // 1) element ref=...
        if (p.refQName != null && !p.refQName.isEmpty()) {
            // The local name serves both as the key suggestion and as the name in an external ref.
            String local = stripNS(p.refQName);
            String suggestion = normalizer.apply(local);
            // A null result means the ref was not resolved to a local definition, and the external
            // ref below is used instead.
            String ref = resolveNamedTypeRef(p.refQName, contextTargetNs, suggestion);
            ObjectNode refNode = mapper.createObjectNode();
            if (ref != null) {
                refNode.put("$ref", ref);
            } else {
                // fallback external
                String ns = resolveQNameNamespaceWithFallback(p.refQName, contextTargetNs);
                refNode.put("$ref", makeExternalRef(local, ns));
            }
            return refNode;
        }

        XsdIr.ElementDecl ed = p.elementDecl;
        if (ed == null) return null;

        // 2) typed element
        if (ed.typeQName != null && !ed.typeQName.isEmpty()) {
            String local = stripNS(ed.typeQName);

            // Built-in mapping stays inline.
            if (isXsdBuiltIn(local)) {
                // Built-in XSD types become an inline schema rather than a $ref.
                return mapXsdBuiltInToJsonDef(local);
            }

            // Named types are referenced rather than inlined; unresolved ones fall back to an external ref.
            String suggestion = normalizer.apply(local);
            String ref = resolveNamedTypeRef(ed.typeQName, contextTargetNs, suggestion);
            ObjectNode refNode = mapper.createObjectNode();
            if (ref != null) {
                refNode.put("$ref", ref);
            } else {
                String ns = resolveQNameNamespaceWithFallback(ed.typeQName, contextTargetNs);
                refNode.put("$ref", makeExternalRef(local, ns));
            }
            return refNode;
        }

        // 3) inline complex type => inline schema (complex types stay inline)
        if (ed.anonComplexType != null) {
            // Capture a semantic hint from the element name (e.g., <xs:element name="person"><xs:complexType> ...)
            // so nested inline complex types can produce meaningful keys.
            String previousDefKeySuggestion = currentDefKeySuggestion;
            // Only a non-blank element name replaces the suggestion; an unnamed element keeps the
            // enclosing one in effect for nested types.
            if (ed.name != null && !ed.name.isBlank()) {
                currentDefKeySuggestion = normalizer.apply(ed.name);
            }
            try {
                return handleComplexType(ed.anonComplexType, doc, visiting, contextTargetNs, (ed.name == null ? null : normalizer.apply(ed.name)));
            } finally {
                currentDefKeySuggestion = previousDefKeySuggestion;
            }
        }

        // 4) inline simple type
        if (ed.anonSimpleType != null) {
            return handleSimpleType(ed.anonSimpleType, contextTargetNs);
        }

        // fallback
        ObjectNode fallback = mapper.createObjectNode();
        // An element declared with no ref, no type and no anonymous type accepts any string.
        fallback.put("type", "string");
        return fallback;
    }

    // =========================
    // Simple type handling (facets + unions)
    // =========================

    /**
     * Convert an XSD simple type into JSON Schema, including facets and unions.
     */
    private ObjectNode handleSimpleType(XsdIr.SimpleType st, String contextTargetNs) {
        // A null simple type maps to a plain string schema.
        ObjectNode baseSchema = mapper.createObjectNode();
        if (st == null) {
            baseSchema.put("type", "string");
            return baseSchema;
        }

        // base
        if (st.baseQName != null && !st.baseQName.isEmpty()) {
            String baseLocal = stripNS(st.baseQName);
            if (isXsdBuiltIn(baseLocal)) {
                // A built-in base becomes the inline mapping, which applyFacets can then extend.
                baseSchema = mapXsdBuiltInToJsonDef(baseLocal);
            } else {
                // Non-built-in bases are referenced; unresolved ones fall back to an external ref.
                String defKey = normalizer.apply(baseLocal);
                String ref = resolveNamedTypeRef(st.baseQName, contextTargetNs, defKey);
                if (ref != null) {
                    baseSchema.put("$ref", ref);
                } else {
                    String ns = resolveQNameNamespaceWithFallback(st.baseQName, contextTargetNs);
                    baseSchema.put("$ref", makeExternalRef(baseLocal, ns));
                }
            }
        } else {
            // With no base at all, string is assumed.
            baseSchema.put("type", "string");
        }

        // union
        boolean hasUnion =
                (st.unionMemberQNames != null && !st.unionMemberQNames.isEmpty())
                        || (st.unionInlineMembers != null && !st.unionInlineMembers.isEmpty());
        // When union members exist, the union takes precedence: the base schema and any facets are
        // not used in the result.
        if (hasUnion) {
            ObjectNode wrapper = mapper.createObjectNode();
            ArrayNode anyOf = mapper.createArrayNode();

            if (st.unionMemberQNames != null) {
                for (String qname : st.unionMemberQNames) {
                    // Blank member names are skipped; each member is either an inline built-in
                    // mapping or a $ref.
                    if (qname == null || qname.trim().isEmpty()) continue;
                    String local = stripNS(qname);
                    if (isXsdBuiltIn(local)) {
                        anyOf.add(mapXsdBuiltInToJsonDef(local));
                    } else {
                        String defKey = normalizer.apply(local);
                        String ref = resolveNamedTypeRef(qname, contextTargetNs, defKey);
                        ObjectNode branch = mapper.createObjectNode();
                        if (ref != null) {
                            branch.put("$ref", ref);
                        } else {
                            String ns = resolveQNameNamespaceWithFallback(qname, contextTargetNs);
                            branch.put("$ref", makeExternalRef(local, ns));
                        }
                        anyOf.add(branch);
                    }
                }
            }
            if (st.unionInlineMembers != null) {
                for (XsdIr.SimpleType inline : st.unionInlineMembers) {
                    // Inline members are converted recursively, so each one keeps its own base,
                    // union or facets.
                    anyOf.add(handleSimpleType(inline, contextTargetNs));
                }
            }

            wrapper.set("anyOf", anyOf);
            return wrapper;
        }

        // facets
        if (st.facets != null && st.facets.hasAny()) {
            return applyFacets(baseSchema, st.facets);
        }

        return baseSchema;
    }

    /**
     * Apply facets to a base schema.
     * If base is a $ref, we wrap into allOf to keep both.
     */
    private ObjectNode applyFacets(ObjectNode baseSchema, XsdIr.Facets facets) {
        ObjectNode facetObj = mapper.createObjectNode();

        // if baseSchema not ref, we can copy type
        if (!baseSchema.has("$ref") && baseSchema.has("type")) {
            // The type is copied only for a non-ref base; for a ref base, the type comes through
            // the referenced definition.
            facetObj.put("type", baseSchema.get("type").asText());
        }

        // Only facets that are set are written; enumeration values stay strings whatever the base
        // type is.
        if (facets.minLength != null) facetObj.put("minLength", facets.minLength);
        if (facets.maxLength != null) facetObj.put("maxLength", facets.maxLength);
        if (facets.pattern != null && !facets.pattern.isEmpty()) facetObj.put("pattern", facets.pattern);

        if (facets.enumeration != null && !facets.enumeration.isEmpty()) {
            ArrayNode en = mapper.createArrayNode();
            for (String s : facets.enumeration) en.add(s);
            facetObj.set("enum", en);
        }

        // numeric facets
        if (facets.minimum != null) facetObj.put("minimum", facets.minimum);
        if (facets.maximum != null) facetObj.put("maximum", facets.maximum);
        if (facets.exclusiveMinimum != null) facetObj.put("exclusiveMinimum", facets.exclusiveMinimum);
        if (facets.exclusiveMaximum != null) facetObj.put("exclusiveMaximum", facets.exclusiveMaximum);

        // If base was ref, wrap with allOf: [ {base ref}, {facets...} ]
        if (baseSchema.has("$ref")) {
            // A $ref cannot be merged with sibling keywords here, so base and facets become two
            // allOf entries; e.g. a Code ref with maxLength 3 gives
            // {"allOf":[{"$ref":...},{"maxLength":3}]}.
            ObjectNode out = mapper.createObjectNode();
            ArrayNode allOf = mapper.createArrayNode();
            // The deep copy keeps the result from sharing the node with baseSchema.
            allOf.add(baseSchema.deepCopy());
            allOf.add(facetObj);
            out.set("allOf", allOf);
            return out;
        }

        // else merge base + facets into one object
        ObjectNode merged = mapper.createObjectNode();
        copyFields(baseSchema, merged);
        copyFields(facetObj, merged);
        return merged;
    }

    // =========================
    // Value helpers (default/fixed)
    // =========================
    /**
     * Add a JSON Schema "default" keyword to a schema node, coerced to the schema's primitive type when possible.
     *
     * <p>Side effects: mutates {@code schema} in place (adds or overwrites
     * {@code "default"}). If {@code schema} or {@code lexicalValue} is {@code null}, does nothing.</p>
     */
    private void putTypedDefault(ObjectNode schema, String lexicalValue) {
        // Coercion depends on the type the schema already declares or references, so the type must
        // be in place before this call.
        if (schema == null || lexicalValue == null) return;
        JsonNode typed = coerceScalarLiteralForSchema(schema, lexicalValue);
        if (typed != null) {
            schema.set("default", typed);
        }
    }

    /**
     * Add a JSON Schema "const" keyword to a schema node, coerced to the schema's primitive type when possible.
     */
    private void putTypedConst(ObjectNode schema, String lexicalValue) {
        // A null schema or literal does nothing; an existing const is replaced.
        if (schema == null || lexicalValue == null) return;
        JsonNode typed = coerceScalarLiteralForSchema(schema, lexicalValue);
        if (typed != null) {
            schema.set("const", typed);
        }
    }

    /**
     * Convert a raw scalar literal string into a typed JSON node based on the schema's primitive type.
     * Falls back to a text node when no typed value can be derived.
     */
    private JsonNode coerceScalarLiteralForSchema(ObjectNode schema, String lexicalValue) {
        // With no schema to inspect, the literal stays text.
        if (schema == null) return mapper.getNodeFactory().textNode(lexicalValue);
        String raw = lexicalValue == null ? "" : lexicalValue.trim();
        // A blank literal is kept as the original untrimmed text rather than coerced.
        if (raw.isEmpty()) return mapper.getNodeFactory().textNode(lexicalValue);

        // Each coercion starts with a fresh ref-cycle set.
        String primitiveType = inferPrimitiveType(schema, new HashSet<>());
        if ("boolean".equals(primitiveType)) {
            // Accepts the XSD boolean forms 1 and 0 and true or false in any case; any other
            // value, such as yes, stays text.
            if ("true".equalsIgnoreCase(raw) || "1".equals(raw)) return BooleanNode.TRUE;
            if ("false".equalsIgnoreCase(raw) || "0".equals(raw)) return BooleanNode.FALSE;
            return mapper.getNodeFactory().textNode(lexicalValue);
        }
        if ("integer".equals(primitiveType)) {
            // BigInteger keeps values beyond the long range exact, e.g. 12345678901234567890; a
            // value such as 1.0 fails to parse and stays text.
            try { return mapper.getNodeFactory().numberNode(new BigInteger(raw)); }
            catch (Exception ignored) { return mapper.getNodeFactory().textNode(lexicalValue); }
        }
        if ("number".equals(primitiveType)) {
            // BigDecimal accepts forms such as 2.50 or 1e3; a value it cannot parse stays text.
            try { return mapper.getNodeFactory().numberNode(new BigDecimal(raw)); }
            catch (Exception ignored) { return mapper.getNodeFactory().textNode(lexicalValue); }
        }
        // String and unknown types keep the original literal, including its surrounding
        // whitespace.
        return mapper.getNodeFactory().textNode(lexicalValue);
    }

    /**
     * Try to infer the underlying primitive JSON "type" for a schema node, dereferencing ref chains
     * and inspecting combinators when needed.
     */
    private String inferPrimitiveType(JsonNode schemaNode, Set<String> visitingRefs) {
        // Returns one of boolean, integer, number or string, or null when no single scalar type
        // can be found.
        if (!(schemaNode instanceof ObjectNode)) return null;
        ObjectNode schema = (ObjectNode) schemaNode;

        JsonNode typeNode = schema.get("type");
        if (typeNode != null && typeNode.isTextual()) {
            String t = typeNode.asText();
            // Object, array and other type values are not returned and fall through to the ref and
            // combinator checks.
            if ("boolean".equals(t) || "integer".equals(t) || "number".equals(t) || "string".equals(t)) return t;
        }

        JsonNode refNode = schema.get("$ref");
        if (refNode != null && refNode.isTextual()) {
            String ref = refNode.asText();
            // add returns false for a ref already on the current path, which stops ref cycles; the
            // finally removal lets the same ref be followed again from another branch.
            if (ref != null && !ref.isBlank() && visitingRefs.add(ref)) {
                try {
                    ObjectNode target = null;
                    if (schemaResolver != null) {
                        target = schemaResolver.dereferenceSchemaRef(ref, currentOutFile);
                    }
                    // A resolved target's answer is returned even if it is null; only an
                    // unresolved ref moves on to the combinators.
                    if (target != null) return inferPrimitiveType(target, visitingRefs);
                } finally {
                    visitingRefs.remove(ref);
                }
            }
        }

        // Combinators are tried in the order allOf, anyOf, oneOf, and the first one whose typed
        // branches agree decides the result.
        for (String comp : new String[]{"allOf", "anyOf", "oneOf"}) {
            JsonNode arr = schema.get(comp);
            if (!(arr instanceof ArrayNode) || arr.size() == 0) continue;
            String agreed = null;
            for (JsonNode branch : (ArrayNode) arr) {
                String bt = inferPrimitiveType(branch, visitingRefs);
                // Branches with no type are ignored, so anyOf
                // [{"type":"integer"},{"required":["A"]}] gives integer.
                if (bt == null) continue;
                if (agreed == null) {
                    agreed = bt;
                } else if (!agreed.equals(bt)) {
                    // Any disagreement returns null at once, e.g. anyOf [integer, string], without
                    // looking at later combinators.
                    return null;
                }
            }
            if (agreed != null) return agreed;
        }
        return null;
    }

    /**
      * Register the mixed-content item helper definition (text or a single inline element) in the root $defs.
      */
    private void attachMixedContentItem(ObjectNode defObj, XsdIr.ComplexType ct, XsdIr.SchemaDoc sd, String ownerDefKey, String contextTargetNs) {
        // Does nothing until currentRootDefs is set, because the helper must be stored in the root
        // schema's definitions.
        if (defObj == null || ct == null || currentRootDefs == null) return;

        // Collect the allowed inline element names, including those inherited from base types.
        Set<String> allowedNames = collectEffectiveMixedParticleNames(ct, sd, contextTargetNs, new LinkedHashSet<>());
        // No inline element particle names found: nothing to register.
        if (allowedNames.isEmpty()) return;

        String helperKey = buildMixedContentHelperKey(ownerDefKey);
        // The first registration under a key wins, so repeated calls for the same owner are
        // no-ops.
        if (currentRootDefs.has(helperKey)) return;

        ObjectNode mixed = mapper.createObjectNode();
        ArrayNode anyOf = mapper.createArrayNode();

        // Each mixed item is either a text run or an object with exactly one key naming an allowed
        // inline element.
        ObjectNode stringBranch = mapper.createObjectNode();
        stringBranch.put("type", "string");
        anyOf.add(stringBranch);

        ObjectNode objBranch = mapper.createObjectNode();
        objBranch.put("type", "object");
        objBranch.put("minProperties", 1);
        objBranch.put("maxProperties", 1);
        // additionalProperties false together with the name patterns rejects any inline element
        // that was not declared.
        objBranch.put("additionalProperties", false);
        ObjectNode patternProps = buildMixedPatternProperties(allowedNames, helperKey, contextTargetNs);
        objBranch.set("patternProperties", patternProps);
        anyOf.add(objBranch);

        mixed.set("anyOf", anyOf);
        currentRootDefs.set(helperKey, mixed);
    }

    /**
     * Values are either a single string or an array of mixed items; the local #/$defs ref needs
     * helperKey to be registered in the same root document.
     */
    private ObjectNode buildMixedValuePropertySchema(String helperKey) {
        ObjectNode stringBranch = mapper.createObjectNode();
        stringBranch.put("type", "string");

        ObjectNode arrayBranch = mapper.createObjectNode();
        arrayBranch.put("type", "array");
        ObjectNode itemsRef = mapper.createObjectNode();
        itemsRef.put("$ref", "#/$defs/" + helperKey);
        arrayBranch.set("items", itemsRef);

        ObjectNode wrapper = mapper.createObjectNode();
        ArrayNode anyOf = mapper.createArrayNode();
        anyOf.add(stringBranch);
        anyOf.add(arrayBranch);
        wrapper.set("anyOf", anyOf);
        return wrapper;
    }

    /**
     * Collect allowed inline particle element names for a mixed-content type, including inheritance.
     */
    private Set<String> collectEffectiveMixedParticleNames(XsdIr.ComplexType ct, XsdIr.SchemaDoc currentDoc, String contextTargetNs, Set<String> visiting) {
        // Insertion order puts inherited base names first and this type's own names after them,
        // with duplicates dropped.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (ct == null) return names;

        String ns = contextTargetNs == null ? "" : contextTargetNs.trim();
        String typeName = ct.name == null ? "" : ct.name.trim();
        // The identity hash keeps two distinct type objects with the same name and namespace
        // apart, while a repeated object on the base chain is caught as a cycle.
        String visitKey = "MIXED|" + ns + "|" + typeName + "|" + System.identityHashCode(ct);
        // A type already on the current path adds no names, which ends inheritance cycles.
        if (!visiting.add(visitKey)) return names;
        try {
            // For extensions, XSDs may define mixed content on an intermediate type
            // while concrete elements extend it without redefining mixed="true".
            // Merge inherited particle names so validation can reject undeclared
            // inline tags such as <undeclared/> while still allowing scalar text.
            if (ct.isExtension && ct.baseTypeQName != null && !ct.baseTypeQName.trim().isEmpty()) {
                String baseQName = ct.baseTypeQName.trim();
                String baseLocal = stripNS(baseQName);
                // The base is looked up in its own namespace, and that namespace becomes the
                // context for the recursive call.
                String baseNs = resolveQNameNamespaceWithFallback(baseQName, contextTargetNs);
                String baseKey = normalizer.apply(baseLocal);
                XsdIr.ComplexType baseCt = resolveScopedComplexType(baseNs, baseKey, currentDoc);
                // A base that resolves to the same object is skipped, so a type cannot inherit
                // from itself.
                if (baseCt != null && baseCt != ct) {
                    names.addAll(collectEffectiveMixedParticleNames(baseCt, currentDoc, baseNs, visiting));
                }
            }

            names.addAll(collectParticleNames(ct.contentModel));
            return names;
        } finally {
            // Only the current path is tracked, so a type reached again through a different branch
            // is still visited.
            visiting.remove(visitKey);
        }
    }

    /**
     * Builds mixed-content object-branch patternProperties using escaped element names.
     */
    private ObjectNode buildMixedPatternProperties(Collection<String> allowedNames, String mixedItemHelperKey, String contextTargetNs) {
        ObjectNode patternProps = mapper.createObjectNode();
        if (allowedNames == null || allowedNames.isEmpty()) return patternProps;

        for (String rawName : allowedNames) {
            // Blank names are skipped and the rest are trimmed before use as keys.
            if (rawName == null || rawName.isBlank()) continue;
            String inlineName = rawName.trim();
            ObjectNode valueSchema = buildMixedInlineElementValueSchema(inlineName, mixedItemHelperKey, contextTargetNs);

            // The ^( )$ anchors make each pattern match the whole property name rather than a
            // substring.
            String regex = "^(" + escapeJsonSchemaRegexLiteral(inlineName) + ")$";
            patternProps.set(regex, valueSchema);
        }
        return patternProps;
    }

    /**
     * For a mixed-content inline element name, build a value schema from a same-name global element/type ref.
     * Without such a ref, the value refers to the mixed-content item helper definition.
     */
    private ObjectNode buildMixedInlineElementValueSchema(String inlineName, String mixedItemHelperKey, String contextTargetNs) {
        ObjectNode wrapper = mapper.createObjectNode();
        ArrayNode anyOf = mapper.createArrayNode();

        String ref = null;
        if (inlineName != null && !inlineName.isBlank()) {
            String suggestion = normalizer.apply(inlineName);
            // The inline name is resolved against the context namespace, as an unprefixed name.
            ref = resolveNamedTypeRef(inlineName, contextTargetNs, suggestion);
        }

        // A resolved name allows either one occurrence, as a ref, or repeated occurrences, as an
        // array of that ref.
        if (ref != null && !ref.isBlank()) {
            // Same-name semantics:
            // - single occurrence => refSolved (or external ref)
            // - repeated occurrence => arrayOfRefSolved
            ObjectNode single = mapper.createObjectNode();
            single.put("$ref", ref);
            anyOf.add(single);

            ObjectNode arr = mapper.createObjectNode();
            arr.put("type", "array");
            ObjectNode items = mapper.createObjectNode();
            items.put("$ref", ref);
            arr.set("items", items);
            anyOf.add(arr);

            wrapper.set("anyOf", anyOf);
            return wrapper;
        }

        // No same-name element found: fall back to the mixed-content item helper.
        ObjectNode singleLegacy = mapper.createObjectNode();
        singleLegacy.put("$ref", "#/$defs/" + mixedItemHelperKey);
        anyOf.add(singleLegacy);

        ObjectNode arrLegacy = mapper.createObjectNode();
        arrLegacy.put("type", "array");
        ObjectNode itemsLegacy = mapper.createObjectNode();
        itemsLegacy.put("$ref", "#/$defs/" + mixedItemHelperKey);
        arrLegacy.set("items", itemsLegacy);
        anyOf.add(arrLegacy);

        wrapper.set("anyOf", anyOf);
        return wrapper;
    }
}
