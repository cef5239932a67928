/*
 * Turns choice groups from an XSD intermediate model into JSON Schema fragments built from Jackson
 * nodes. compileChoiceGroup splits on whether the choice repeats. A repeating choice tries several
 * array or object encodings in a fixed order and otherwise falls back to a flat object of optional
 * properties. A single choice becomes mutually exclusive oneOf branches, or a plain anyOf under
 * simplified compilation. The ordered-array encodings flatten each branch into single-property
 * entry schemas, close them with additionalProperties false, and may move them into a shared $defs
 * entry. That shared entry is found again by a signature kept in instance state across calls.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XsdIrToJsonSchema {

    /**
     * Carries what adaptNestedBranchForRepeatingChoice makes of a nested group inside a repeating
     * choice: properties to merge into the flat object, a presence test for its anyOf, and
     * dependentRequired entries to merge. Each field may be null and is checked on its own.
     */
    private static final class RepeatingChoiceBranchProjection {
        final ObjectNode projectedProperties;
        final JsonNode presenceSchema;
        final ObjectNode dependentRequired;

        RepeatingChoiceBranchProjection(ObjectNode projectedProperties, JsonNode presenceSchema, ObjectNode dependentRequired) {
            this.projectedProperties = projectedProperties;
            this.presenceSchema = presenceSchema;
            this.dependentRequired = dependentRequired;
        }
    }

    private final ObjectMapper mapper;
    /**
     * Target $defs object for shared ordered-entry schemas. While it is null,
     * ensureSharedOrderedEntryDef returns null and the ordered-array encodings inline their oneOf
     * instead of using a $ref.
     */
    private ObjectNode currentRootDefs = null;
    /**
     * When true, the distinct-finite special case is bypassed even for choices that qualify for
     * it.
     */
    private boolean skipChoiceSpecialCase = false;
    /**
     * Gate for the ordered content array encoding; while false,
     * shouldUseOrderedContentArrayForRepeatingChoice always returns false.
     */
    private boolean useOrderedContentArrayForRepeatingChoice = false;
    /**
     * Prefix for new shared def names, passed through sanitizeDefName. When null or blank, the
     * plain base name orderedContentEntry is used.
     */
    private String currentDefKeySuggestion = null;
    /**
     * Maps a branch-set signature to the def key made for it. A hit is reused only if
     * currentRootDefs still has that key, so a different defs object gets its own copy.
     */
    private final Map<String, String> orderedEntryDefKeyBySignature = new LinkedHashMap<>();
    /**
     * Suffix counter that only ever grows and is shared by all base names, so suffixes do not
     * restart for each prefix.
     */
    private int orderedEntryDefCounter = 1;

    /**
     * A null choice or one with no children list yields an object whose anyOf array is empty.
     */
    private JsonNode compileChoiceGroup(XsdIr.ModelGroup choice, XsdIr.SchemaDoc doc, Set<String> visiting, String contextTargetNs) {
        ObjectNode out = mapper.createObjectNode();
        if (choice == null || choice.children == null) {
            out.set("anyOf", mapper.createArrayNode());
            return out;
        }

        boolean repeatingChoice = isRepeating(choice.maxOccurs);
        // For a repeating choice, each special encoding returns null when it does not apply, and
        // control falls through to the next. The first non-null result wins, so the order of these
        // blocks decides which encoding a choice gets.
        if (repeatingChoice) {
            boolean eligibleSpecialCase = isEligibleDistinctChoiceSpecialCase(choice);

            if (eligibleSpecialCase && !skipChoiceSpecialCase) {
                JsonNode special = compileDistinctFiniteRepeatingChoiceSpecialCase(choice, doc, visiting, contextTargetNs);
                if (special != null) {
                    return special;
                }
            }
            if (shouldUseOrderedContentArrayForRepeatingChoice(choice)) {
                JsonNode ordered = compileRepeatingChoiceAsOrderedContentArray(choice, doc, visiting, contextTargetNs);
                if (ordered != null) {
                    return ordered;
                }
            }
            if (shouldUseOrderedEntriesArrayForExternalStandardsRepeatingChoice(choice)) {
                JsonNode orderedGrouped = compileRepeatingChoiceAsOrderedEntriesArray(choice, doc, visiting, contextTargetNs);
                if (orderedGrouped != null) {
                    return orderedGrouped;
                }
            }
            if (isEligiblePartialSequenceEntriesChoice(choice)) {
                JsonNode partial = compileRepeatingChoiceWithPartialSequenceEntries(choice, doc, visiting, contextTargetNs);
                if (partial != null) {
                    return partial;
                }
            }

            // Fallback for repeating choices: every named branch becomes an optional property. One
            // anyOf entry per branch requires that property, so together they demand that at least
            // one branch is present.
            ObjectNode flat = mapper.createObjectNode();
            flat.put("type", "object");
            ObjectNode props = mapper.createObjectNode();
            ArrayNode anyOf = mapper.createArrayNode();
            ObjectNode dependentRequired = mapper.createObjectNode();

            for (Object child : choice.children) {
                if (child instanceof XsdIr.ElementRefOrDecl p) {
                    String key = particleKey(p);
                    JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
                    // A particle with no schema or a blank key is dropped entirely, losing both
                    // its property and its presence entry.
                    if (ps != null && key != null && !key.isBlank()) {
                        // The branch's own occurrence bounds and the choice's bounds are passed
                        // together, so the property schema can reflect both.
                        JsonNode effective = buildRepeatingChoiceImmediateChildSchema(
                                ps,
                                p.minOccurs,
                                p.maxOccurs,
                                choice.minOccurs,
                                choice.maxOccurs
                        );
                        // If two branches share a key, the later schema replaces the earlier one,
                        // while both presence entries stay in anyOf.
                        props.set(key, effective);

                        ObjectNode reqPresence = mapper.createObjectNode();
                        reqPresence.put("type", "object");
                        ArrayNode req = mapper.createArrayNode();
                        req.add(key);
                        reqPresence.set("required", req);
                        anyOf.add(reqPresence);
                    }
                } else if (child instanceof XsdIr.ModelGroup) {
                    // Nested groups are compiled recursively; a result that is not an ObjectNode
                    // contributes nothing.
                    JsonNode nested = compileModelGroup((XsdIr.ModelGroup) child, doc, visiting, contextTargetNs);
                    if (nested instanceof ObjectNode) {
                        RepeatingChoiceBranchProjection proj =
                                adaptNestedBranchForRepeatingChoice(
                                        (ObjectNode) nested,
                                        choice.minOccurs,
                                        choice.maxOccurs
                                );

                        if (proj != null && proj.projectedProperties != null) {
                            Iterator<String> it = proj.projectedProperties.fieldNames();
                            while (it.hasNext()) {
                                String k = it.next();
                                // Projected properties overwrite any same-named property already
                                // set by an earlier branch.
                                props.set(k, proj.projectedProperties.get(k));
                            }
                        }
                        if (proj != null && proj.presenceSchema != null) {
                            anyOf.add(proj.presenceSchema);
                        }
                        if (proj != null && proj.dependentRequired != null) {
                            mergeDependentRequired(dependentRequired, proj.dependentRequired);
                        }
                    }
                }
            }

            if (props.size() > 0) {
                flat.set("properties", props);
            }
            // With minOccurs 0 the anyOf is left out, so an object with none of the branch keys is
            // valid. For example, a choice with minOccurs 0 over a and b yields only a type and a
            // properties object.
            if (anyOf.size() > 0 && choice.minOccurs > 0) {
                flat.set("anyOf", anyOf);
            }
            if (dependentRequired.size() > 0) {
                flat.set("dependentRequired", dependentRequired);
            }
            return flat;
        }

        // Single-occurrence path. Both lists are always appended together, so index i in
        // rawBranchSchemas matches index i in branchPresenceSchemas. buildExclusiveChoiceBranch
        // depends on this alignment.
        List<JsonNode> rawBranchSchemas = new ArrayList<>();
        List<JsonNode> branchPresenceSchemas = new ArrayList<>();

        for (Object child : choice.children) {
            if (child instanceof XsdIr.ElementRefOrDecl p) {
                String key = particleKey(p);
                JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
                if (ps == null) {
                    continue;
                }

                // Unlike the repeating path, only the particle's own occurrence bounds are applied
                // here.
                JsonNode effective = applyParticleOccursToPropertySchema(ps, p.minOccurs, p.maxOccurs);

                ObjectNode branch = mapper.createObjectNode();
                branch.put("type", "object");

                // An unnamed particle cannot be expressed as a required property, so it is wrapped
                // in allOf and its presence test is derived from that wrapper. This test uses
                // isEmpty, so a key made only of spaces is still treated as a property name.
                if (key == null || key.isEmpty()) {
                    ObjectNode wrapper = mapper.createObjectNode();
                    ArrayNode allOf = mapper.createArrayNode();
                    allOf.add(effective);
                    wrapper.set("allOf", allOf);
                    rawBranchSchemas.add(wrapper);
                    branchPresenceSchemas.add(buildPresenceSchemaForNestedChoiceBranch(wrapper));
                    continue;
                }

                ObjectNode props = mapper.createObjectNode();
                props.set(key, effective);
                branch.set("properties", props);

                ArrayNode req = mapper.createArrayNode();
                req.add(key);
                branch.set("required", req);

                rawBranchSchemas.add(branch);
                // The presence test for a named branch is built from its key alone, and the
                // exclusive branches later use these tests.
                branchPresenceSchemas.add(buildPropertyPresenceSchema(key));
                continue;
            }

            if (child instanceof XsdIr.ModelGroup) {
                JsonNode nested = compileModelGroup((XsdIr.ModelGroup) child, doc, visiting, contextTargetNs);
                // A nested group that compiles to null is left out of both lists, which keeps them
                // aligned.
                if (nested != null) {
                    rawBranchSchemas.add(nested);
                    branchPresenceSchemas.add(buildPresenceSchemaForNestedChoiceBranch(nested));
                }
            }
        }

        // Simplified compilation puts the raw branches in an anyOf with no exclusivity, so an
        // instance may match more than one branch.
        if (shouldUseSimplifiedChoiceCompilation(choice)) {
            ArrayNode simpleBranches = mapper.createArrayNode();
            for (JsonNode raw : rawBranchSchemas) {
                if (raw != null) {
                    simpleBranches.add(raw);
                }
            }
            if (choice.minOccurs > 0) {
                out.set("anyOf", simpleBranches);
                return out;
            }
            // For an optional choice an empty schema is appended. Every instance satisfies it, so
            // having none of the branches present also passes.
            ArrayNode optionalBranches = mapper.createArrayNode();
            for (JsonNode raw : simpleBranches) {
                optionalBranches.add(raw);
            }
            optionalBranches.add(mapper.createObjectNode());
            out.set("anyOf", optionalBranches);
            return out;
        }

        // Each branch is made exclusive against the full list of presence tests. A null result is
        // dropped, but the indexes passed in still refer to the original positions.
        ArrayNode exclusiveBranches = mapper.createArrayNode();
        for (int i = 0; i < rawBranchSchemas.size(); i++) {
            JsonNode exclusive = buildExclusiveChoiceBranch(rawBranchSchemas.get(i), i, branchPresenceSchemas);
            if (exclusive != null) {
                exclusiveBranches.add(exclusive);
            }
        }

        // A required choice becomes oneOf, so exactly one exclusive branch must match.
        if (choice.minOccurs > 0) {
            out.set("oneOf", exclusiveBranches);
            return out;
        }

        // An optional choice accepts either exactly one branch or the none-present case. If
        // buildNonePresentChoiceBranch returns null, only the oneOf remains, and the choice then
        // behaves as required.
        ObjectNode oneOfWrapper = mapper.createObjectNode();
        oneOfWrapper.set("oneOf", exclusiveBranches);

        JsonNode nonePresentBranch = buildNonePresentChoiceBranch(branchPresenceSchemas);
        ArrayNode topAnyOf = mapper.createArrayNode();
        topAnyOf.add(oneOfWrapper);
        if (nonePresentBranch != null) {
            topAnyOf.add(nonePresentBranch);
        }
        out.set("anyOf", topAnyOf);
        return out;
    }

    /**
     * Accepts only when the flag is set, maxOccurs is above 1 or Integer.MAX_VALUE, and every
     * child is a named element. It also needs at least two distinct keys: children a and a give
     * one key and return false, and any nested group returns false.
     */
    private boolean shouldUseOrderedContentArrayForRepeatingChoice(XsdIr.ModelGroup choice) {
        if (!useOrderedContentArrayForRepeatingChoice) {
            return false;
        }
        if (choice == null || choice.children == null || choice.children.isEmpty()) {
            return false;
        }
        if (choice.maxOccurs != Integer.MAX_VALUE && choice.maxOccurs <= 1) {
            return false;
        }

        LinkedHashSet<String> branchKeys = new LinkedHashSet<>();
        for (Object child : choice.children) {
            if (!(child instanceof XsdIr.ElementRefOrDecl p)) {
                return false;
            }
            String key = particleKey(p);
            if (key == null || key.isBlank()) {
                return false;
            }
            branchKeys.add(key);
        }
        if (branchKeys.size() < 2) {
            return false;
        }

        return true;
    }

    /**
     * Encodes the choice as an object whose content property is an array, with one single-key
     * entry per occurrence, so element order survives. Example: minOccurs 1 and maxOccurs 5 give
     * minItems 1, maxItems 5 and content in required. An unbounded maximum adds no maxItems.
     */
    private JsonNode compileRepeatingChoiceAsOrderedContentArray(
            XsdIr.ModelGroup choice,
            XsdIr.SchemaDoc doc,
            Set<String> visiting,
            String contextTargetNs
    ) {
        if (choice == null || choice.children == null || choice.children.isEmpty()) {
            return null;
        }

        ArrayNode branchAlternatives = mapper.createArrayNode();
        for (Object child : choice.children) {
            JsonNode branch = buildChoiceEntrySchema(child, doc, visiting, contextTargetNs);
            if (branch != null) {
                collectOrderedEntryAlternatives(branch, branchAlternatives);
            }
        }
        normalizeOrderedEntryAlternatives(branchAlternatives);
        if (branchAlternatives.size() == 0) {
            return null;
        }

        ObjectNode out = mapper.createObjectNode();
        out.put("type", "object");
        ObjectNode props = mapper.createObjectNode();
        ObjectNode contentSchema = mapper.createObjectNode();
        contentSchema.put("type", "array");
        ObjectNode items = mapper.createObjectNode();
        // A single alternative is used directly as the item schema, as a copy, so later edits to
        // items cannot reach the alternatives array.
        if (branchAlternatives.size() == 1) {
            JsonNode only = branchAlternatives.get(0);
            if (!(only instanceof ObjectNode)) {
                return null;
            }
            items = ((ObjectNode) only).deepCopy();
        } else {
            // With several alternatives, a shared def is preferred. Inline oneOf is used only when
            // no def can be made, for example while currentRootDefs is null.
            String sharedDefKey = ensureSharedOrderedEntryDef(branchAlternatives);
            if (sharedDefKey != null) {
                items.put("$ref", "#/$defs/" + sharedDefKey);
            } else {
                items.set("oneOf", branchAlternatives);
            }
        }
        contentSchema.set("items", items);
        if (choice.minOccurs > 0) {
            contentSchema.put("minItems", choice.minOccurs);
        }
        // A maxOccurs of 0 or Integer.MAX_VALUE adds no maxItems.
        if (choice.maxOccurs > 0 && choice.maxOccurs != Integer.MAX_VALUE) {
            contentSchema.put("maxItems", choice.maxOccurs);
        }
        props.set("content", contentSchema);
        out.set("properties", props);
        if (choice.minOccurs > 0) {
            ArrayNode req = mapper.createArrayNode();
            req.add("content");
            out.set("required", req);
        }
        return out;
    }

    /**
     * Builds the same content array shape as compileRepeatingChoiceAsOrderedContentArray. Only the
     * predicate in compileChoiceGroup that selects it differs, so the two bodies must be changed
     * together.
     */
    private JsonNode compileRepeatingChoiceAsOrderedEntriesArray(
            XsdIr.ModelGroup choice,
            XsdIr.SchemaDoc doc,
            Set<String> visiting,
            String contextTargetNs
    ) {
        if (choice == null || choice.children == null || choice.children.isEmpty()) {
            return null;
        }

        ArrayNode branchAlternatives = mapper.createArrayNode();
        for (Object child : choice.children) {
            JsonNode branch = buildChoiceEntrySchema(child, doc, visiting, contextTargetNs);
            if (branch != null) {
                collectOrderedEntryAlternatives(branch, branchAlternatives);
            }
        }
        normalizeOrderedEntryAlternatives(branchAlternatives);
        if (branchAlternatives.size() == 0) {
            return null;
        }

        ObjectNode out = mapper.createObjectNode();
        out.put("type", "object");
        ObjectNode props = mapper.createObjectNode();
        ObjectNode contentSchema = mapper.createObjectNode();
        contentSchema.put("type", "array");
        ObjectNode items = mapper.createObjectNode();
        if (branchAlternatives.size() == 1) {
            JsonNode only = branchAlternatives.get(0);
            if (!(only instanceof ObjectNode)) {
                return null;
            }
            items = ((ObjectNode) only).deepCopy();
        } else {
            String sharedDefKey = ensureSharedOrderedEntryDef(branchAlternatives);
            if (sharedDefKey != null) {
                items.put("$ref", "#/$defs/" + sharedDefKey);
            } else {
                items.set("oneOf", branchAlternatives);
            }
        }
        contentSchema.set("items", items);
        if (choice.minOccurs > 0) {
            contentSchema.put("minItems", choice.minOccurs);
        }
        if (choice.maxOccurs > 0 && choice.maxOccurs != Integer.MAX_VALUE) {
            contentSchema.put("maxItems", choice.maxOccurs);
        }
        props.set("content", contentSchema);
        out.set("properties", props);
        if (choice.minOccurs > 0) {
            ArrayNode req = mapper.createArrayNode();
            req.add("content");
            out.set("required", req);
        }
        return out;
    }

    /**
     * Starts the walk with a fresh set of nodes on the current path.
     */
    private void collectOrderedEntryAlternatives(JsonNode node, ArrayNode out) {
        collectOrderedEntryAlternatives(node, out, new LinkedHashSet<>());
    }

    /**
     * Descends through anyOf, oneOf and allOf and collects only single-key entry branches;
     * anything else, such as a $ref or a multi-property object, is not collected. The visiting set
     * relies on Jackson node equality, which compares by value, so a child equal to an ancestor on
     * the current path is skipped.
     */
    private void collectOrderedEntryAlternatives(JsonNode node, ArrayNode out, Set<JsonNode> visiting) {
        if (node == null || out == null) {
            return;
        }
        if (!(node instanceof ObjectNode)) {
            return;
        }
        if (!visiting.add(node)) {
            return;
        }
        try {
            ObjectNode obj = (ObjectNode) node;
            // A matching branch is collected whole, and its own combinators are not searched
            // further.
            if (looksLikeSingletonOrderedEntryBranch(obj)) {
                addUniqueSchemaBranch(out, obj);
                return;
            }

            for (String comp : new String[]{"anyOf", "oneOf", "allOf"}) {
                JsonNode arr = obj.get(comp);
                if (arr instanceof ArrayNode) {
                    for (JsonNode child : (ArrayNode) arr) {
                        collectOrderedEntryAlternatives(child, out, visiting);
                    }
                }
            }
        } finally {
            // Removing the node on exit limits the check to the current path, so equal siblings
            // are each still visited.
            visiting.remove(node);
        }
    }

    /**
     * True only for exactly one property and one required entry that is a string naming that same
     * property. For example, properties a with required a passes, required b fails, and a missing
     * required fails.
     */
    private boolean looksLikeSingletonOrderedEntryBranch(ObjectNode obj) {
        if (obj == null) {
            return false;
        }
        JsonNode propsNode = obj.get("properties");
        JsonNode reqNode = obj.get("required");
        if (!(propsNode instanceof ObjectNode) || !(reqNode instanceof ArrayNode)) {
            return false;
        }
        ObjectNode props = (ObjectNode) propsNode;
        ArrayNode req = (ArrayNode) reqNode;
        if (props.size() != 1 || req.size() != 1) {
            return false;
        }
        String onlyProp = props.fieldNames().next();
        JsonNode onlyReq = req.get(0);
        return onlyReq != null && onlyReq.isTextual() && onlyProp.equals(onlyReq.asText());
    }

    /**
     * Returns the def key already made for an equal branch set, or creates one. Example: with no
     * suggestion, orderedContentEntry already taken and the counter at 1, the key becomes
     * orderedContentEntry_1 and the counter moves to 2. The def holds deep copies in a oneOf.
     */
    private String ensureSharedOrderedEntryDef(ArrayNode branchAlternatives) {
        if (branchAlternatives == null || branchAlternatives.size() == 0 || currentRootDefs == null) {
            return null;
        }

        String signature = buildOrderedEntrySignature(branchAlternatives);
        if (signature == null || signature.isBlank()) {
            return null;
        }

        String existing = orderedEntryDefKeyBySignature.get(signature);
        if (existing != null && currentRootDefs.has(existing)) {
            return existing;
        }

        String baseHint = (currentDefKeySuggestion == null || currentDefKeySuggestion.isBlank())
                ? "orderedContentEntry"
                : sanitizeDefName(currentDefKeySuggestion) + "_orderedContentEntry";
        String defKey = baseHint;
        while (currentRootDefs.has(defKey)) {
            defKey = baseHint + "_" + (orderedEntryDefCounter++);
        }
        ObjectNode shared = mapper.createObjectNode();
        ArrayNode oneOf = mapper.createArrayNode();
        for (JsonNode n : branchAlternatives) {
            oneOf.add(n.deepCopy());
        }
        shared.set("oneOf", oneOf);
        currentRootDefs.set(defKey, shared);
        // If the old key for this signature had vanished from currentRootDefs, this replaces it
        // with the new key.
        orderedEntryDefKeyBySignature.put(signature, defKey);
        return defKey;
    }

    /**
     * Sorting makes the signature independent of branch order, so a,b and b,a share one def. Nodes
     * that are not objects are ignored, and if none remain the result is null.
     */
    private String buildOrderedEntrySignature(ArrayNode branchAlternatives) {
        if (branchAlternatives == null || branchAlternatives.size() == 0) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (JsonNode n : branchAlternatives) {
            if (!(n instanceof ObjectNode)) {
                continue;
            }
            ObjectNode obj = (ObjectNode) n;
            parts.add(buildOrderedEntryBranchSignature(obj));
        }
        if (parts.isEmpty()) {
            return null;
        }
        Collections.sort(parts);
        return String.join("|", parts);
    }

    /**
     * For a singleton whose property holds a textual $ref, only the ref target counts, so two
     * branches pointing at the same target but differing in other keywords get the same signature.
     * Any other shape falls back to the node's full text.
     */
    private String buildOrderedEntryBranchSignature(ObjectNode obj) {
        if (obj == null) {
            return "null";
        }
        JsonNode propsNode = obj.get("properties");
        JsonNode reqNode = obj.get("required");
        if (!(propsNode instanceof ObjectNode) || !(reqNode instanceof ArrayNode)
                || ((ObjectNode) propsNode).size() != 1 || ((ArrayNode) reqNode).size() != 1) {
            return obj.toString();
        }
        ObjectNode props = (ObjectNode) propsNode;
        String onlyProp = props.fieldNames().next();
        JsonNode propSchema = props.get(onlyProp);
        String rhs;
        if (propSchema instanceof ObjectNode && propSchema.has("$ref") && propSchema.get("$ref").isTextual()) {
            rhs = propSchema.get("$ref").asText();
        } else {
            rhs = propSchema == null ? "null" : propSchema.toString();
        }
        return onlyProp + "->" + rhs;
    }

    /**
     * Works on deep copies, keeps only singleton branches, and rewrites the caller's array in
     * place. Adding additionalProperties false, unless already set, makes each entry accept
     * exactly its one key, so entries with different keys cannot both match a oneOf.
     */
    private void normalizeOrderedEntryAlternatives(ArrayNode alternatives) {
        if (alternatives == null || alternatives.size() == 0) {
            return;
        }
        ArrayNode normalized = mapper.createArrayNode();
        for (int i = 0; i < alternatives.size(); i++) {
            JsonNode n = alternatives.get(i);
            if (!(n instanceof ObjectNode)) {
                continue;
            }
            ObjectNode obj = ((ObjectNode) n).deepCopy();
            if (!looksLikeSingletonOrderedEntryBranch(obj)) {
                continue;
            }
            if (!obj.has("additionalProperties")) {
                obj.put("additionalProperties", false);
            }
            addUniqueSchemaBranch(normalized, obj);
        }
        alternatives.removeAll();
        for (JsonNode n : normalized) {
            alternatives.add(n);
        }
    }

    /**
     * True as soon as any direct child is a sequence group. Element children do not matter here,
     * and in compileChoiceGroup this is only tried after both ordered-array encodings have
     * declined.
     */
    private boolean isEligiblePartialSequenceEntriesChoice(XsdIr.ModelGroup choice) {
        if (choice == null || choice.children == null || choice.children.isEmpty()) {
            return false;
        }
        for (Object child : choice.children) {
            if (child instanceof XsdIr.ModelGroup) {
                XsdIr.ModelGroup mg = (XsdIr.ModelGroup) child;
                if (mg.kind == XsdIr.ModelGroup.Kind.SEQUENCE) {
                    return true;
                }
            }
        }
        return false;
    }

}
