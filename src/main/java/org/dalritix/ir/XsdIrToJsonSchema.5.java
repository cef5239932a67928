/*
 * Turns xs:choice model groups from the XsdIr model, mainly ones that may repeat, into JSON Schema
 * object nodes built with Jackson. The main path,
 * compileRepeatingChoiceWithPartialSequenceEntries, walks the choice's children in order. Element
 * particles become properties that accept one value or an array, sequence children become
 * array-valued group properties named after their first anchor, and other nested groups are
 * compiled and their leaf properties pulled up into the parent. Each branch also yields a presence
 * schema collected into anyOf, and dependentRequired maps gathered from nested branches are merged
 * into one. A narrower path handles a choice whose maxOccurs equals its count of distinct element
 * children.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compiles {@link org.dalritix.ir.XsdIr} model groups into JSON Schema documents.
 */
public class XsdIrToJsonSchema {

    /**
     * Factory for every ObjectNode and ArrayNode built in this class.
     */
    private final ObjectMapper mapper;

    /**
     * Result of flattening one nested non-sequence choice branch: the properties to copy into the
     * parent, one presence alternative for the parent's anyOf, and dependentRequired entries to
     * merge. Any of the three may be null, and the caller checks each one separately.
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
// -----------------------------------------------------------------------
    // Model group compilers
    // -----------------------------------------------------------------------

    /**
     * Compiles a repeating xs:choice into a flat object schema.
     *
     * Element branches become array-capable properties, sequence branches become array-valued
     * group properties, and other nested groups are projected into the parent's properties.
     * Each branch contributes a presence constraint; the presence alternatives are only
     * enforced (as anyOf) when the choice has minOccurs > 0.
     */
    private JsonNode compileRepeatingChoiceWithPartialSequenceEntries(XsdIr.ModelGroup choice,
                                                                      XsdIr.SchemaDoc doc,
                                                                      Set<String> visiting,
                                                                      String contextTargetNs) {
        // A missing or childless choice yields null rather than an empty object schema, while a
        // choice whose branches all fail still returns {"type":"object"}.
        if (choice == null || choice.children == null || choice.children.isEmpty()) return null;

        ObjectNode flat = mapper.createObjectNode();
        flat.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode anyOf = mapper.createArrayNode();
        ObjectNode dependentRequired = mapper.createObjectNode();

        // Shared across all sequence branches of this choice so that two sequences with the same
        // anchor get distinct property names, for example fooGroup and fooGroup2.
        Set<String> usedGroupNames = new LinkedHashSet<>();

        for (Object ch : choice.children) {
            if (ch instanceof XsdIr.ElementRefOrDecl) {
                XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) ch;
                String key = particleKey(p);
                JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
                if (ps != null && key != null && !key.isBlank()) {
                    // The property is widened to one value or a non-empty array capped by the
                    // choice's maxOccurs, because a repeating choice can pick the same element
                    // several times.
                    JsonNode effective = buildRepeatingChoiceImmediateChildSchema(ps, p.minOccurs, p.maxOccurs,
                            choice.minOccurs, choice.maxOccurs);
                    props.set(key, effective);
                    // Presence alternative {"type":"object","required":[key]}: when the choice is
                    // mandatory, at least one branch's property must appear.
                    ObjectNode reqPresence = mapper.createObjectNode();
                    reqPresence.put("type", "object");
                    ArrayNode req = mapper.createArrayNode();
                    req.add(key);
                    reqPresence.set("required", req);
                    anyOf.add(reqPresence);
                }
            } else if (ch instanceof XsdIr.ModelGroup) {
                XsdIr.ModelGroup mg = (XsdIr.ModelGroup) ch;
                if (mg.kind == XsdIr.ModelGroup.Kind.SEQUENCE) {
                    JsonNode branch = buildChoiceEntrySchema(mg, doc, visiting, contextTargetNs);
                    if (branch != null) {
                        // The name is reserved in usedGroupNames before the group schema is
                        // checked, so a branch rejected on the next lines still consumes its name.
                        String groupPropName = deriveSequenceGroupPropertyName(mg, usedGroupNames);
                        // Sequence branches take only the choice's bounds (minItems 1 when the
                        // choice is required, maxItems from the choice), not the sequence's own
                        // occurrence counts.
                        ObjectNode groupSchema = buildSingleSequenceGroupArraySchema(branch, choice.minOccurs, choice.maxOccurs);
                        if (groupPropName != null && !groupPropName.isBlank() && groupSchema != null) {
                            props.set(groupPropName, groupSchema);

                            ObjectNode reqPresence = mapper.createObjectNode();
                            reqPresence.put("type", "object");
                            ArrayNode req = mapper.createArrayNode();
                            req.add(groupPropName);
                            reqPresence.set("required", req);
                            anyOf.add(reqPresence);
                        }
                    }
                } else {
                    // Any non-sequence group, such as a nested choice or all, is compiled whole
                    // and then flattened: its leaf properties go directly onto this object instead
                    // of under a group name.
                    JsonNode nested = compileModelGroup(mg, doc, visiting, contextTargetNs);
                    if (nested instanceof ObjectNode) {
                        RepeatingChoiceBranchProjection proj =
                                adaptNestedBranchForRepeatingChoice((ObjectNode) nested, choice.minOccurs, choice.maxOccurs);

                        if (proj != null && proj.projectedProperties != null) {
                            Iterator<String> it = proj.projectedProperties.fieldNames();
                            while (it.hasNext()) {
                                String k = it.next();
                                // set replaces a property of the same name added by an earlier
                                // branch; only properties collected within one nested branch are
                                // combined into anyOf alternatives.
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
        }

        if (props.size() > 0) {
            flat.set("properties", props);
        }

        // An optional choice (minOccurs 0) may match an empty object, so the presence alternatives
        // are dropped in that case. With minOccurs 1 and branches a and b, the object must contain
        // a or b.
        if (anyOf.size() > 0 && choice.minOccurs > 0) {
            flat.set("anyOf", anyOf);
        }

        // Element and sequence branches never add entries here, so this appears only when a nested
        // branch contributed some.
        if (dependentRequired.size() > 0) {
            flat.set("dependentRequired", dependentRequired);
        }

        return flat;
    }

    /**
 * Derive a unique JSON property name for a sequence that appears as a direct child
 * of a repeating choice, based on the sequence's first branch anchor name.
 */
private String deriveSequenceGroupPropertyName(XsdIr.ModelGroup sequence, Set<String> usedNames) {
    // A sequence with no anchor name falls back to "group", giving the base name "groupGroup".
    String anchor = firstChoiceBranchAnchorName(sequence);
    if (anchor == null || anchor.isBlank()) anchor = "group";

    String base = anchor + "Group";
    // With no set to consult, the base name is returned without any uniqueness check or
    // registration.
    if (usedNames == null) return base;

    String candidate = base;
    int counter = 2;
    // Suffixes start at 2: with fooGroup and fooGroup2 already used, the loop tries fooGroup, then
    // fooGroup2, then returns fooGroup3 and records it.
    while (usedNames.contains(candidate)) {
        candidate = base + counter;
        counter++;
    }
    usedNames.add(candidate);
    return candidate;
}



/**
 * Build an array-valued schema for a sequence that appears as a direct child of a repeating choice.
 */
private ObjectNode buildSingleSequenceGroupArraySchema(JsonNode branchSchema, int choiceMinOccurs, int choiceMaxOccurs) {
    // Only object schemas are wrapped; a null, boolean or array node makes this return null, and
    // the caller then skips the branch.
    if (!(branchSchema instanceof ObjectNode)) return null;
    ObjectNode arr = mapper.createObjectNode();
    arr.put("type", "array");
    // The branch node is set as items without copying, so it is shared with the caller's value.
    arr.set("items", branchSchema);
    // minItems is 1 for any positive choice minOccurs, not the minOccurs value itself. For
    // example, a choice with bounds 0..3 gives {"type":"array","items":...,"maxItems":3} with no
    // minItems.
    if (choiceMinOccurs > 0) arr.put("minItems", 1);
    if (choiceMaxOccurs > 0 && choiceMaxOccurs != Integer.MAX_VALUE) arr.put("maxItems", choiceMaxOccurs);
    return arr;
}

/**
 * Integer.MAX_VALUE stands for a maxOccurs with no upper limit, matching the maxItems checks that
 * skip it; 0 and 1 count as non-repeating.
 */
private boolean isRepeating(int maxOccurs) { return maxOccurs == Integer.MAX_VALUE || maxOccurs > 1; }

// ------------------------------------------------------------------------
    // Helper for choice branch construction (element or group entries)
    // ------------------------------------------------------------------------
    private JsonNode buildChoiceEntrySchema(Object child, XsdIr.SchemaDoc doc, Set<String> visiting, String contextTargetNs) {
        // Produces one alternative of a choice. For an element, it is an object that requires
        // exactly that element's property; for a group, it is the group's compiled object schema.
        if (child == null) return null;

        if (child instanceof XsdIr.ElementRefOrDecl) {
            XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;
            String key = particleKey(p);
            JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
            if (ps == null || key == null || key.isBlank()) return null;
            // Unlike the repeating-choice path, the element keeps only its own occurrence bounds
            // here; nothing widens it to the choice's bounds.
            JsonNode effective = applyParticleOccursToPropertySchema(ps, p.minOccurs, p.maxOccurs);
            ObjectNode branch = mapper.createObjectNode();
            branch.put("type", "object");
            ObjectNode branchProps = mapper.createObjectNode();
            branchProps.set(key, effective);
            branch.set("properties", branchProps);
            ArrayNode branchReq = mapper.createArrayNode();
            branchReq.add(key);
            branch.set("required", branchReq);
            return branch;
        }

        if (child instanceof XsdIr.ModelGroup) {
            XsdIr.ModelGroup mg = (XsdIr.ModelGroup) child;
            JsonNode nested = compileModelGroup(mg, doc, visiting, contextTargetNs);
            if (!(nested instanceof ObjectNode)) {
                // A non-object result, including null, is passed through unchanged with no
                // adaptation.
                return nested;
            }

            // Copied so that the occurrence adaptation and dependentRequired added below never
            // change the node returned by compileModelGroup.
            ObjectNode nestedObj = ((ObjectNode) nested).deepCopy();

            // A repeating sequence/all group is adapted to its group occurrence bounds.
            if ((mg.kind == XsdIr.ModelGroup.Kind.SEQUENCE || mg.kind == XsdIr.ModelGroup.Kind.ALL)
                    && (mg.maxOccurs > 1 || mg.maxOccurs == Integer.MAX_VALUE)) {
                adaptRepeatingGroupObjectNode(nestedObj, mg.minOccurs, mg.maxOccurs);
            }

            // Keep an existing non-empty dependentRequired; otherwise derive it from properties/required.
            JsonNode existingDeps = nestedObj.get("dependentRequired");
            // Example: properties a, b and c with required [a] and no dependentRequired give
            // {"b":["a"],"c":["a"]}, so an optional member can only appear alongside the required
            // ones.
            if (!(existingDeps instanceof ObjectNode) || ((ObjectNode) existingDeps).size() == 0) {
                ObjectNode derivedDeps = deriveDirectDependentRequiredFromObject(nestedObj);
                if (derivedDeps != null && derivedDeps.size() > 0) {
                    nestedObj.set("dependentRequired", derivedDeps);
                }
            }

            return nestedObj;
        }

        return null;
    }

    /**
     * Accepts a choice only when maxOccurs is finite, positive and equal to its child count, and
     * every child is an element particle with a non-blank key that no other child shares. Three
     * distinct elements with maxOccurs 3 qualify; maxOccurs 2, or two children with the same key,
     * do not.
     */
    private boolean isEligibleDistinctChoiceSpecialCase(XsdIr.ModelGroup choice) {
        if (choice == null) return false;
        if (choice.maxOccurs == Integer.MAX_VALUE || choice.maxOccurs <= 0) return false;
        if (choice.children == null || choice.children.isEmpty()) return false;
        int itemCount = choice.children.size();
        if (choice.maxOccurs != itemCount) return false;

        Set<String> keys = new LinkedHashSet<>();
        for (Object ch : choice.children) {
            if (!(ch instanceof XsdIr.ElementRefOrDecl)) return false;
            XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) ch;
            String key = particleKey(p);
            if (key == null || key.isBlank()) return false;
            // LinkedHashSet.add returns false for a key already seen, which rejects duplicate
            // keys.
            if (!keys.add(key)) return false;
        }
        return true;
    }

    /**
     * Builds an object in which every element child is an ordinary property with its own
     * occurrence bounds, without the one-or-array widening of the general repeating path. A
     * non-element child, or an element lacking a key or schema, makes the whole result null
     * instead of a partial schema.
     */
    private JsonNode compileDistinctFiniteRepeatingChoiceSpecialCase(XsdIr.ModelGroup choice,
                                                                     XsdIr.SchemaDoc doc,
                                                                     Set<String> visiting,
                                                                     String contextTargetNs) {
        if (choice == null || choice.children == null || choice.children.isEmpty()) return null;
        ObjectNode out = mapper.createObjectNode();
        out.put("type", "object");
        ObjectNode props = mapper.createObjectNode();
        ArrayNode presenceAnyOf = mapper.createArrayNode();

        for (Object child : choice.children) {
            if (!(child instanceof XsdIr.ElementRefOrDecl)) return null;
            XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;
            String key = particleKey(p);
            JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
            if (key == null || key.isBlank() || ps == null) return null;

            JsonNode effective = applyParticleOccursToPropertySchema(ps, p.minOccurs, p.maxOccurs);
            // deepCopy keeps each stored property node separate from the node returned by
            // applyParticleOccursToPropertySchema.
            props.set(key, effective.deepCopy());

            ObjectNode reqPresence = mapper.createObjectNode();
            reqPresence.put("type", "object");
            ArrayNode req = mapper.createArrayNode();
            req.add(key);
            reqPresence.set("required", req);
            presenceAnyOf.add(reqPresence);
        }

        out.set("properties", props);
        // As in the general path, presence alternatives apply only when the choice is mandatory.
        if (choice.minOccurs > 0 && presenceAnyOf.size() > 0) {
            out.set("anyOf", presenceAnyOf);
        }
        return out;
    }

    /**
     * Makes one property able to hold the repeated picks of a repeating choice. An array schema
     * produced from the particle's own bounds is copied and tightened to minItems of at least 1
     * and maxItems no larger than a finite choice maxOccurs; for example,
     * {"type":"array","maxItems":5} under choice maxOccurs 3 becomes minItems 1, maxItems 3. Any
     * other schema X becomes anyOf [X, array of X with minItems 1 and maxItems choiceMaxOccurs],
     * with the cap left out when maxOccurs is Integer.MAX_VALUE.
     */
    private JsonNode buildRepeatingChoiceImmediateChildSchema(JsonNode childSchema,
                                                              int particleMinOccurs,
                                                              int particleMaxOccurs,
                                                              int choiceMinOccurs,
                                                              int choiceMaxOccurs) {
        if (childSchema == null) return null;
        JsonNode effective = applyParticleOccursToPropertySchema(childSchema, particleMinOccurs, particleMaxOccurs);
        if (effective.isObject() && "array".equals(effective.path("type").asText(null))) {
            ObjectNode arr = ((ObjectNode) effective).deepCopy();
            // A minItems that is missing or not numeric counts as 0 and is raised to 1.
            int currentMin = arr.has("minItems") ? arr.path("minItems").asInt(0) : 0;
            if (currentMin < 1) arr.put("minItems", 1);
            if (choiceMaxOccurs > 0 && choiceMaxOccurs != Integer.MAX_VALUE) {
                // A missing maxItems counts as unbounded, so the choice's cap always replaces it.
                int currentMax = arr.has("maxItems") ? arr.path("maxItems").asInt(Integer.MAX_VALUE) : Integer.MAX_VALUE;
                if (currentMax == Integer.MAX_VALUE || currentMax > choiceMaxOccurs) arr.put("maxItems", choiceMaxOccurs);
            }
            return arr;
        }

        // A single value or a non-empty array of values, bounded by the choice's maxOccurs.
        ObjectNode arr = mapper.createObjectNode();
        arr.put("type", "array");
        arr.set("items", effective.deepCopy());
        arr.put("minItems", 1);
        if (choiceMaxOccurs > 0 && choiceMaxOccurs != Integer.MAX_VALUE) arr.put("maxItems", choiceMaxOccurs);
        ArrayNode anyOf = mapper.createArrayNode();
        // The bare value and the array items are separate copies, so a later edit to one does not
        // show in the other.
        anyOf.add(effective.deepCopy());
        anyOf.add(arr);
        ObjectNode wrapper = mapper.createObjectNode();
        wrapper.set("anyOf", anyOf);
        return wrapper;
    }


/**
 * Flattens a nested group branch into material for the parent choice. It yields the branch's leaf
 * properties, gathered across allOf, anyOf and oneOf and rebounded to the outer choice; a
 * presence-only constraint for anyOf; and any dependentRequired the branch carries or implies. It
 * never returns null itself.
 */
private RepeatingChoiceBranchProjection adaptNestedBranchForRepeatingChoice(ObjectNode nestedSchema,
                                                                            int choiceMinOccurs,
                                                                            int choiceMaxOccurs) {
    ObjectNode props = mapper.createObjectNode();
    collectProjectedLeafPropertiesForRepeatingChoice(nestedSchema, props, new LinkedHashSet<>());

    // Projected properties take the outer xs:choice bounds, not the repetition count
    // of an inner element/group.
    applyOuterRepeatingChoiceBoundsToProjectedProperties(props, choiceMinOccurs, choiceMaxOccurs);

    JsonNode presence = buildPresenceSchemaForNestedChoiceBranch(nestedSchema);
    ObjectNode dependentRequired = extractProjectedDependentRequired(nestedSchema);
    return new RepeatingChoiceBranchProjection(props, presence, dependentRequired);
}

private void applyOuterRepeatingChoiceBoundsToProjectedProperties(ObjectNode projectedProps,
                                                                  int choiceMinOccurs,
                                                                  int choiceMaxOccurs) {
    if (projectedProps == null || projectedProps.size() == 0) return;

    // Names are snapshotted first, so entries can be replaced while looping over a separate list.
    List<String> names = new ArrayList<>();
    projectedProps.fieldNames().forEachRemaining(names::add);

    for (String name : names) {
        JsonNode schema = projectedProps.get(name);
        if (schema == null) continue;

        // Fixed particle bounds of 1 and 1 are passed, leaving the choice bounds to decide array
        // length. For example, a non-array string property under choice maxOccurs 4 becomes anyOf
        // [string, array of string with minItems 1 and maxItems 4].
        JsonNode adapted = buildRepeatingChoiceImmediateChildSchema(schema, 1, 1, choiceMinOccurs, choiceMaxOccurs);
        if (adapted != null) {
            projectedProps.set(name, adapted);
        }
    }
}

/**
 * Gathers properties from this object and, recursively, from its allOf, anyOf and oneOf members
 * into targetProps; a name seen with two different schemas keeps both as anyOf alternatives.
 * Properties under items or other keywords are not collected.
 */
private void collectProjectedLeafPropertiesForRepeatingChoice(JsonNode node, ObjectNode targetProps, Set<JsonNode> visiting) {
    if (!(node instanceof ObjectNode) || targetProps == null) return;
    // The visiting set stops revisiting a node on the current recursion path. Because JsonNode
    // equality is structural, an equal but distinct subtree on the path is also skipped. The
    // removal in finally lets the same node be reached again from another branch.
    if (!visiting.add(node)) return;
    try {
        ObjectNode obj = (ObjectNode) node;

        JsonNode propsNode = obj.get("properties");
        if (propsNode instanceof ObjectNode) {
            ObjectNode props = (ObjectNode) propsNode;
            Iterator<String> it = props.fieldNames();
            while (it.hasNext()) {
                String name = it.next();
                JsonNode incoming = props.get(name);
                if (incoming == null) continue;
                JsonNode existing = targetProps.get(name);
                if (existing == null) {
                    // Copied so that targetProps never shares nodes with the nested schema.
                    targetProps.set(name, incoming.deepCopy());
                } else if (!existing.equals(incoming)) {
                    targetProps.set(name, mergeProjectedPropertyAlternatives(existing, incoming));
                }
            }
        }

        for (String comp : new String[]{"allOf", "anyOf", "oneOf"}) {
            JsonNode arr = obj.get(comp);
            if (!(arr instanceof ArrayNode)) continue;
            for (JsonNode child : (ArrayNode) arr) {
                collectProjectedLeafPropertiesForRepeatingChoice(child, targetProps, visiting);
            }
        }
    } finally {
        visiting.remove(node);
    }
}

/**
 * Combines two property schemas into one anyOf without duplicates. An operand whose only keyword
 * is anyOf is unpacked into its alternatives, so repeated merges stay flat: {"type":"string"} with
 * {"anyOf":[{"type":"string"},{"type":"integer"}]} gives anyOf [string, integer]. An anyOf that
 * has sibling keywords is kept whole as one alternative.
 */
private JsonNode mergeProjectedPropertyAlternatives(JsonNode a, JsonNode b) {
    if (a == null) return b == null ? null : b.deepCopy();
    if (b == null) return a.deepCopy();
    // Equal inputs return a copy rather than a one-item anyOf.
    if (a.equals(b)) return a.deepCopy();

    ArrayNode anyOf = mapper.createArrayNode();

    if (a instanceof ObjectNode && a.has("anyOf") && a.get("anyOf") instanceof ArrayNode && a.size() == 1) {
        for (JsonNode n : (ArrayNode) a.get("anyOf")) addUniqueSchemaBranch(anyOf, n);
    } else {
        addUniqueSchemaBranch(anyOf, a);
    }

    if (b instanceof ObjectNode && b.has("anyOf") && b.get("anyOf") instanceof ArrayNode && b.size() == 1) {
        for (JsonNode n : (ArrayNode) b.get("anyOf")) addUniqueSchemaBranch(anyOf, n);
    } else {
        addUniqueSchemaBranch(anyOf, b);
    }

    ObjectNode merged = mapper.createObjectNode();
    merged.set("anyOf", anyOf);
    return merged;
}

/**
 * With structural equality, an alternative that is already present is not added again, even if it
 * is a different node instance; the stored branch is a copy.
 */
private void addUniqueSchemaBranch(ArrayNode target, JsonNode candidate) {
    if (target == null || candidate == null) return;
    for (JsonNode existing : target) {
        if (existing.equals(candidate)) return;
    }
    target.add(candidate.deepCopy());
}

/**
 * Collects every explicit dependentRequired found in the branch and its applicators. When the
 * branch has no non-empty dependentRequired of its own, it also adds entries derived from its
 * properties and required list. Returns null when nothing was found, so the caller skips the
 * merge.
 */
private ObjectNode extractProjectedDependentRequired(ObjectNode schemaNode) {
    if (schemaNode == null) return null;
    ObjectNode out = mapper.createObjectNode();
    extractExplicitDependentRequiredRecursively(schemaNode, out, new LinkedHashSet<>());

    // Without a non-empty top-level dependentRequired, derive it from this branch's
    // own properties/required.
    JsonNode topLevelExplicit = schemaNode.get("dependentRequired");
    boolean hasTopLevelExplicit = (topLevelExplicit instanceof ObjectNode) && ((ObjectNode) topLevelExplicit).size() > 0;
    if (!hasTopLevelExplicit) {
        ObjectNode direct = deriveDirectDependentRequiredFromObject(schemaNode);
        mergeDependentRequired(out, direct);
    }
    return out.size() == 0 ? null : out;
}

/**
 * Walks allOf, anyOf, oneOf and the single-schema keywords listed below, merging each
 * dependentRequired it finds. Schemas under properties are not visited, so a property's own
 * dependencies are not lifted. The visiting set works as in the leaf-property collection.
 */
private void extractExplicitDependentRequiredRecursively(JsonNode node, ObjectNode target, Set<JsonNode> visiting) {
    if (!(node instanceof ObjectNode) || target == null) return;
    if (!visiting.add(node)) return;
    try {
        ObjectNode obj = (ObjectNode) node;

        JsonNode explicitDeps = obj.get("dependentRequired");
        if (explicitDeps instanceof ObjectNode) {
            mergeDependentRequired(target, (ObjectNode) explicitDeps);
        }

        for (String comp : new String[]{"allOf", "anyOf", "oneOf"}) {
            JsonNode arr = obj.get(comp);
            if (!(arr instanceof ArrayNode)) continue;
            for (JsonNode child : (ArrayNode) arr) {
                extractExplicitDependentRequiredRecursively(child, target, visiting);
            }
        }

        for (String field : new String[]{"not", "if", "then", "else", "items", "contains", "additionalProperties", "unevaluatedProperties", "propertyNames"}) {
            JsonNode child = obj.get(field);
            if (child instanceof ObjectNode) {
                extractExplicitDependentRequiredRecursively(child, target, visiting);
            }
        }
    } finally {
        visiting.remove(node);
    }
}

/**
 * Makes each optional property depend on every required one, in required-list order. Returns null
 * when properties or required is missing or of the wrong node type, when required has no non-blank
 * strings, or when every property is required; for example, properties {a,b} with required [a,b]
 * give null.
 */
private ObjectNode deriveDirectDependentRequiredFromObject(ObjectNode obj) {
    if (obj == null) return null;
    JsonNode propsNode = obj.get("properties");
    JsonNode reqNode = obj.get("required");
    if (!(propsNode instanceof ObjectNode) || !(reqNode instanceof ArrayNode)) return null;

    LinkedHashSet<String> requiredNames = new LinkedHashSet<>();
    for (JsonNode n : (ArrayNode) reqNode) {
        if (n != null && n.isTextual() && !n.asText().isBlank()) requiredNames.add(n.asText());
    }
    if (requiredNames.isEmpty()) return null;

    List<String> propertyNames = new ArrayList<>();
    ((ObjectNode) propsNode).fieldNames().forEachRemaining(propertyNames::add);

    // Every optional property depends on all required properties.
    ObjectNode derived = mapper.createObjectNode();
    for (String propertyName : propertyNames) {
        if (requiredNames.contains(propertyName)) continue;
        ArrayNode deps = mapper.createArrayNode();
        for (String req : requiredNames) deps.add(req);
        if (deps.size() > 0) derived.set(propertyName, deps);
    }
    return derived.size() == 0 ? null : derived;
}

/**
 * Unions the lists name by name, keeping target entries first and then new source entries in
 * first-seen order, and dropping duplicates, non-strings and blanks. For example, target
 * {"b":["a"]} with source {"b":["c","a"]} gives {"b":["a","c"]}. A name present in source is
 * always rewritten as an array in target, even when source's value is not an array.
 */
private void mergeDependentRequired(ObjectNode target, ObjectNode source) {
    if (target == null || source == null || source.size() == 0) return;
    List<String> names = new ArrayList<>();
    source.fieldNames().forEachRemaining(names::add);
    for (String name : names) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        JsonNode existing = target.get(name);
        if (existing instanceof ArrayNode) {
            for (JsonNode n : (ArrayNode) existing) {
                if (n != null && n.isTextual() && !n.asText().isBlank()) merged.add(n.asText());
            }
        }
        JsonNode incoming = source.get(name);
        if (incoming instanceof ArrayNode) {
            for (JsonNode n : (ArrayNode) incoming) {
                if (n != null && n.isTextual() && !n.asText().isBlank()) merged.add(n.asText());
            }
        }
        ArrayNode arr = mapper.createArrayNode();
        for (String s : merged) arr.add(s);
        target.set(name, arr);
    }
}

/**
 * Builds {"type":"object","required":[propertyName]}, the same presence shape the choice compilers
 * build inline; a null or blank name gives null.
 */
private ObjectNode buildPropertyPresenceSchema(String propertyName) {
    if (propertyName == null || propertyName.isBlank()) return null;
    ObjectNode obj = mapper.createObjectNode();
    obj.put("type", "object");
    ArrayNode req = mapper.createArrayNode();
    req.add(propertyName);
    obj.set("required", req);
    return obj;
}

/**
 * The presence alternative for a nested branch is whatever toPresenceOnlyConstraint returns; a
 * null result leaves that branch out of the parent's anyOf.
 */
private JsonNode buildPresenceSchemaForNestedChoiceBranch(JsonNode branchSchema) {
    return toPresenceOnlyConstraint(branchSchema);
}

}
