/*
 * Converts XsdIr complex types, model groups and attributes into Jackson ObjectNode JSON Schema
 * fragments. Content models compile recursively: compileModelGroup sends choices to choice
 * compilation and everything else to sequence-like compilation, where keyed particles become
 * properties and required entries and keyless particles or nested groups go into allOf. Extensions
 * and simpleContent types are either flattened into one object holding a "value" property plus
 * attributes, or expressed as allOf of a base $ref and an overlay. Closing keywords depend on
 * xsdAligned and on extendedBaseKeys. Mixed-content "value" helpers are looked up in
 * currentRootDefs, which must be set beforehand or the plain-string fallback is used.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import org.dalritix.NsTypeKey;
import org.dalritix.util.JsonSchemaUtils;

/**
 * Translates XsdIR nodes into JSON Schema fragments with namespace awareness.
 */
public class XsdIrToJsonSchema {

    /**
     * Sole factory for every node this class creates, so all fragments share one node factory.
     */
    private final ObjectMapper mapper;
    /**
     * Applied to local names to form property names and definition keys; type lookups and visit
     * keys use the same normalized form, so changing it changes every key consistently.
     */
    private final Function<String, String> normalizer;
    /**
     * Chooses additionalProperties:false over unevaluatedProperties:false when closing flattened
     * wrappers; the allOf form built in buildExtensionSchema always uses unevaluatedProperties
     * regardless.
     */
    private final boolean xsdAligned;
    /**
     * Namespace/key pairs listed here are never closed. In JSON Schema, additionalProperties:false
     * on a base reached through allOf would reject the properties an extension adds.
     */
    private Set<NsTypeKey> extendedBaseKeys = new LinkedHashSet<>();
    /**
     * Root definitions container, consulted only to test whether a mixed helper definition exists;
     * when null, buildMixedExtensionOverlay falls back to a plain string "value".
     */
    private ObjectNode currentRootDefs;
    /**
     * Off by default; both choice predicates at the end return false unless it is set.
     */
    private boolean externalStandardsSchema = false;

    /**
     * True only for a mixed extension whose content is a non-empty sequence in which every child
     * is an element reference with a non-blank refQName, no anonymous type on its resolved
     * declaration, and the context namespace. A single nested group, a local declaration without a
     * ref, or a ref into another namespace rejects the whole type.
     */
    private boolean isSimpleStructuredMixedExtensionSequence(
            XsdIr.ComplexType ct, XsdIr.SchemaDoc currentDoc, String contextTargetNs
    ) {
        if (ct == null || !ct.mixed || !ct.isExtension || ct.contentModel == null) return false;
        XsdIr.ModelGroup mg = ct.contentModel;
        if (mg.kind != XsdIr.ModelGroup.Kind.SEQUENCE) return false;
        if (mg.children == null || mg.children.isEmpty()) return false;

        // A null context namespace compares as the empty string, and trimming keeps stray
        // whitespace from failing the comparison; resolution itself still receives the untrimmed
        // value.
        String safeContextNs = (contextTargetNs == null) ? "" : contextTargetNs.trim();

        for (Object child : mg.children) {
            if (!(child instanceof XsdIr.ElementRefOrDecl)) return false;
            XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;

            if (p.refQName == null || p.refQName.trim().isEmpty()) return false;
            // A null elementDecl means the reference did not resolve, and only the namespace test
            // then applies.
            if (p.elementDecl != null) {
                XsdIr.ElementDecl ed = p.elementDecl;
                if (ed.anonComplexType != null || ed.anonSimpleType != null) return false;
            }

            String refNs = resolveQNameNamespace(p.refQName, currentDoc, contextTargetNs);
            if (!sameNamespace(refNs, safeContextNs)) return false;
        }

        return true;
    }

    /**
     * Overlay for structured mixed extensions: each element particle becomes a property, and each
     * attribute is then added. Attributes are set after elements, so an attribute whose normalized
     * name equals an element key replaces that element's schema.
     */
    private ObjectNode buildStructuredMixedExtensionOverlay(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc doc,
            Set<String> visiting,
            String contextTargetNs,
            String defKeySuggestion
    ) {
        ObjectNode overlay = mapper.createObjectNode();
        overlay.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode req = mapper.createArrayNode();

        if (ct != null && ct.contentModel != null && ct.contentModel.children != null) {
            for (Object child : ct.contentModel.children) {
                // Non-element children are skipped silently;
                // isSimpleStructuredMixedExtensionSequence is what guarantees there are none.
                if (!(child instanceof XsdIr.ElementRefOrDecl)) continue;
                XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;

                String key = particleKey(p);
                JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
                // Particles with no key or no schema are dropped outright. They are not moved into
                // allOf as compileSequenceLikeGroup does.
                if (key == null || key.isBlank() || ps == null) continue;

                JsonNode effective = applyParticleOccursToPropertySchema(ps, p.minOccurs, p.maxOccurs);
                props.set(key, effective);

                // Required status depends only on minOccurs; maxOccurs affects the property schema
                // through the occurs wrapper but never the required list.
                if (p.minOccurs > 0) {
                    req.add(key);
                }
            }
        }

        if (ct != null && ct.attributes != null) {
            for (XsdIr.Attribute at : ct.attributes) {
                // refQName wins over name; either way the result is normalized so attribute keys
                // follow the same naming as element keys.
                String propName = (at.refQName != null) ? stripNS(at.refQName) : at.name;
                if (propName == null || propName.trim().isEmpty()) continue;

                propName = normalizer.apply(propName);

                ObjectNode attrSchema = buildAttributeSchema(at, contextTargetNs, defKeySuggestion);
                props.set(propName, attrSchema);

                // The use value is compared case-insensitively; an absent or optional use leaves
                // the attribute out of required.
                if ("required".equalsIgnoreCase(at.use)) {
                    req.add(propName);
                }
            }
        }

        // Empty properties and required are omitted rather than emitted as empty containers.
        if (props.size() > 0) {
            overlay.set("properties", props);
        }

        if (req.size() > 0) {
            overlay.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
        }

        // Guarantees the overlay never carries a closing keyword, so closing is decided only where
        // the overlay is combined with its base.
        overlay.remove("additionalProperties");
        overlay.remove("unevaluatedProperties");

        return overlay;
    }

    /**
     * Overlay for mixed extensions without structured content: attributes become properties, and a
     * "value" property is added only when the type contributes local mixed content.
     */
    private ObjectNode buildMixedExtensionOverlay(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc doc,
            String contextTargetNs,
            String defKeySuggestion
    ) {
        ObjectNode overlay = mapper.createObjectNode();
        overlay.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode req = mapper.createArrayNode();

        if (ct != null && ct.attributes != null) {
            for (XsdIr.Attribute at : ct.attributes) {
                String propName = (at.refQName != null) ? stripNS(at.refQName) : at.name;
                if (propName == null || propName.trim().isEmpty()) continue;

                propName = normalizer.apply(propName);

                ObjectNode attrSchema = buildAttributeSchema(at, contextTargetNs, defKeySuggestion);
                props.set(propName, attrSchema);

                if ("required".equalsIgnoreCase(at.use)) {
                    req.add(propName);
                }
            }
        }

        boolean contributesLocalMixedContent = hasLocalMixedExtensionContent(ct);

        // attachMixedContentItem runs before the helper lookup. The "value" property is set after
        // the attribute loop, so it replaces any attribute normalized to "value", and it is never
        // added to required here.
        if (contributesLocalMixedContent) {
            attachMixedContentItem(overlay, ct, doc, defKeySuggestion, contextTargetNs);

            // Point "value" at the mixed helper when one exists, otherwise fall back to a plain string.
            String helperKey = buildMixedContentHelperKey(defKeySuggestion);
            if (currentRootDefs != null && currentRootDefs.has(helperKey)) {
                props.set("value", buildMixedValuePropertySchema(helperKey));
            } else {
                props.set("value", buildPlainStringValuePropertySchema());
            }
        }

        if (props.size() > 0) {
            overlay.set("properties", props);
        }
        if (req.size() > 0) {
            overlay.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
        }

        overlay.remove("additionalProperties");
        overlay.remove("unevaluatedProperties");

        return overlay;
    }

    /**
     * Fallback "value" schema used when no mixed helper definition exists.
     */
    private ObjectNode buildPlainStringValuePropertySchema() {
        ObjectNode node = mapper.createObjectNode();
        node.put("type", "string");
        return node;
    }

    /**
     * Builds an object wrapper for a simpleContent type. For example, with a built-in base and a
     * required attribute lang, the flattened base gives properties value and lang and required
     * ["value","lang"]. The wrapper is closed unless its key is listed in extendedBaseKeys.
     */
    private ObjectNode handleSimpleContentComplexType(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc doc,
            String contextTargetNs,
            String defKeySuggestion
    ) {
        ObjectNode wrapper = mapper.createObjectNode();
        wrapper.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode req = mapper.createArrayNode();

        // A fresh visiting set per call, so the cycle guard covers only this chain of flattening.
        ObjectNode flattenedBaseWrapper = tryBuildFlattenedSimpleContentBaseWrapper(
                ct.baseTypeQName,
                doc,
                contextTargetNs,
                new HashSet<>()
        );

        if (flattenedBaseWrapper != null) {
            // A flattened base also brings its own attributes, so a derived type inherits base
            // attributes as sibling properties instead of nesting them under "value".
            mergePropertiesAndRequiredFromObjectSchema(flattenedBaseWrapper, props, req);
        } else {
            // Fallback when the base cannot be flattened: "value" holds the base schema, a
            // built-in mapping or a $ref, and is always required.
            props.set("value", resolveBaseSchema(ct.baseTypeQName, contextTargetNs));
            req.add("value");
        }

        if (ct.attributes != null) {
            for (XsdIr.Attribute at : ct.attributes) {
                String propName = (at.refQName != null) ? stripNS(at.refQName) : at.name;
                if (propName == null || propName.trim().isEmpty()) continue;

                propName = normalizer.apply(propName);
                ObjectNode attrSchema = buildAttributeSchema(at, contextTargetNs, defKeySuggestion);
                props.set(propName, attrSchema);

                if ("required".equalsIgnoreCase(at.use)) {
                    req.add(propName);
                }
            }
        }

        // Unlike the overlays, properties and required are always emitted here, even if empty.
        wrapper.set("properties", props);
        wrapper.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));

        if (shouldBeStrictTopLevelDef(doc, ct, defKeySuggestion, contextTargetNs)) {
            if (xsdAligned) {
                wrapper.put("additionalProperties", false);
            } else {
                wrapper.put("unevaluatedProperties", false);
            }
        }

        return wrapper;
    }

    /**
     * Depth-first search for the first non-blank particle key across the choice's branches in
     * order. For choice(sequence(a,b), c) it yields a's key; a choice with no keyed particle
     * yields null.
     */
    private String firstChoiceBranchAnchorName(XsdIr.ModelGroup choice) {
        if (choice == null || choice.children == null) return null;

        for (Object child : choice.children) {
            String anchor = firstChoiceBranchAnchorName(child);
            if (anchor != null && !anchor.isBlank()) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Particles yield their key directly and model groups are searched child by child; any other
     * child type yields null.
     */
    private String firstChoiceBranchAnchorName(Object child) {
        if (child == null) return null;
        if (child instanceof XsdIr.ElementRefOrDecl) {
            return particleKey((XsdIr.ElementRefOrDecl) child);
        }
        if (child instanceof XsdIr.ModelGroup) {
            XsdIr.ModelGroup mg = (XsdIr.ModelGroup) child;
            if (mg.children != null) {
                for (Object nested : mg.children) {
                    String anchor = firstChoiceBranchAnchorName(nested);
                    if (anchor != null && !anchor.isBlank()) {
                        return anchor;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Attempts to reuse the base type's flattened properties/required payload instead of
     * nesting another "value" level.
     *
     * Goal:
     * - avoid producing value.value.value... for stacked simpleContent extensions
     */
    private ObjectNode tryBuildFlattenedSimpleContentBaseWrapper(
            String baseQName,
            XsdIr.SchemaDoc doc,
            String contextTargetNs,
            Set<String> visiting
    ) {
        if (baseQName == null || baseQName.trim().isEmpty()) return null;

        String local = stripNS(baseQName);
        if (local == null || local.trim().isEmpty()) return null;

        String baseNs = resolveQNameNamespaceWithFallback(baseQName, contextTargetNs);
        String normalizedKey = normalizer.apply(local);

        // The visit key joins the "SCB" prefix, base namespace and normalized local name. A
        // repeated key on the current path returns null, which stops a chain such as A based on B
        // based on A.
        String visitKey = "SCB|" + baseNs + "|" + normalizedKey;
        if (!visiting.add(visitKey)) {
            return null;
        }

        // The finally block removes the key on exit, so only cycles along the current recursion
        // path are caught, and siblings reaching the same base are not blocked.
        try {
            // 1) Built-in base => scalar-valued wrapper
            if (isXsdBuiltIn(local)) {
                return buildScalarValueWrapper(mapXsdBuiltInToJsonDef(local));
            }

            // 2) Named simple base => scalar-valued wrapper
            XsdIr.SimpleType st = resolveScopedSimpleType(baseNs, normalizedKey, doc);
            if (st != null) {
                return buildScalarValueWrapper(handleSimpleType(st, baseNs));
            }

            // 3) Named complex base with simpleContent => recurse structurally
            XsdIr.ComplexType baseCt = resolveScopedComplexType(baseNs, normalizedKey, doc);
            // A complex base counts as simpleContent when it has no content model and a non-blank
            // base QName; it is rebuilt with its own namespace as context and its normalized name
            // as the definition key.
            if (baseCt != null && baseCt.contentModel == null && baseCt.baseTypeQName != null && !baseCt.baseTypeQName.trim().isEmpty()) {
                return handleSimpleContentComplexType(baseCt, doc, baseNs, normalizedKey);
            }

            // 4) External / unresolved base => do NOT wrap another "value".
            //    Let caller fall back to a simple direct "value" wrapper.
            return null;
        } finally {
            visiting.remove(visitKey);
        }
    }

    /**
     * Wraps a scalar schema as an object with one required "value" property; a null schema becomes
     * {"type":"string"}.
     */
    private ObjectNode buildScalarValueWrapper(ObjectNode valueSchema) {
        ObjectNode wrapper = mapper.createObjectNode();
        wrapper.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        props.set("value", (valueSchema == null ? mapper.createObjectNode().put("type", "string") : valueSchema));

        ArrayNode req = mapper.createArrayNode();
        req.add("value");

        wrapper.set("properties", props);
        wrapper.set("required", req);
        return wrapper;
    }

    /**
     * Two shapes. A simple-like base gives a single flattened object built from a copy of the
     * overlay. Any other base gives {"allOf":[{"$ref":base}, overlay]}, closed with
     * unevaluatedProperties unless its key is listed in extendedBaseKeys.
     */
    private ObjectNode buildExtensionSchema(ObjectNode overlay, XsdIr.ComplexType ct, XsdIr.SchemaDoc doc, String contextTargetNs, String defKeySuggestion) {
        String baseLocal = stripNS(ct.baseTypeQName);
        String suggestion = normalizer.apply(baseLocal);

        boolean baseLooksSimple = isBaseSimpleLike(ct.baseTypeQName, doc, contextTargetNs);

        if (baseLooksSimple) {
            // Deep copy, so the caller's overlay stays unchanged; props below reuses the copy's
            // properties node.
            ObjectNode wrapper = overlay.deepCopy();
            wrapper.put("type", "object");

            ObjectNode props = (wrapper.get("properties") instanceof ObjectNode) ? (ObjectNode) wrapper.get("properties") : mapper.createObjectNode();

            ObjectNode flattenedBaseWrapper = tryBuildFlattenedSimpleContentBaseWrapper(
                    ct.baseTypeQName,
                    doc,
                    contextTargetNs,
                    new HashSet<>()
            );

            if (flattenedBaseWrapper != null) {
                ArrayNode req = (wrapper.get("required") instanceof ArrayNode) ? (ArrayNode) wrapper.get("required") : mapper.createArrayNode();
                mergePropertiesAndRequiredFromObjectSchema(flattenedBaseWrapper, props, req);
                wrapper.set("properties", props);
                wrapper.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
            } else {
                // Overwrites any "value" already present in the overlay with the base schema and
                // makes it required.
                props.set("value", resolveBaseSchema(ct.baseTypeQName, contextTargetNs));
                wrapper.set("properties", props);

                ArrayNode req = (wrapper.get("required") instanceof ArrayNode) ? (ArrayNode) wrapper.get("required") : mapper.createArrayNode();
                req.add("value");
                wrapper.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
            }

            // A mixed type always replaces "value" with the mixed helper reference, without
            // checking currentRootDefs; "value" stays required from the merge above, and mixed
            // wrappers are always left open.
            if (ct.mixed) {
                attachMixedContentItem(wrapper, ct, doc, defKeySuggestion, contextTargetNs);
                String helperKey = buildMixedContentHelperKey(defKeySuggestion);
                props.set("value", buildMixedValuePropertySchema(helperKey));
                wrapper.set("properties", props);
                wrapper.remove("additionalProperties");
                wrapper.remove("unevaluatedProperties");
            } else if (shouldBeStrictTopLevelDef(doc, ct, defKeySuggestion, contextTargetNs)) {
                if (xsdAligned) {
                    wrapper.put("additionalProperties", false);
                } else {
                    wrapper.put("unevaluatedProperties", false);
                }
            } else {
                wrapper.remove("additionalProperties");
                wrapper.remove("unevaluatedProperties");
            }
            return wrapper;
        }

        // A named-type reference is tried first; if it resolves to nothing, an external reference
        // is built from the local name and the resolved namespace.
        String ref = resolveNamedTypeRef(ct.baseTypeQName, contextTargetNs, suggestion);
        if (ref == null || ref.isEmpty()) {
            ref = makeExternalRef(baseLocal, resolveQNameNamespaceWithFallback(ct.baseTypeQName, contextTargetNs));
        }
        ObjectNode baseRef = mapper.createObjectNode();
        baseRef.put("$ref", ref);

        ObjectNode out = mapper.createObjectNode();
        ArrayNode allOf = mapper.createArrayNode();
        allOf.add(baseRef);
        allOf.add(overlay);
        out.set("allOf", allOf);

        // unevaluatedProperties is used even when xsdAligned, because additionalProperties only
        // sees sibling properties and would reject those declared inside allOf.
        if (shouldBeStrictTopLevelDef(doc, ct, defKeySuggestion, contextTargetNs) && !out.has("unevaluatedProperties") && !out.has("additionalProperties")) {
            out.put("unevaluatedProperties", false);
        }
        return out;
    }

    /**
     * Schema for a base type: a blank QName gives a string, a built-in gives its mapped
     * definition, and anything else gives a $ref, named if resolvable, otherwise external.
     */
    private ObjectNode resolveBaseSchema(String baseQName, String contextTargetNs) {
        ObjectNode baseSchema = mapper.createObjectNode();
        if (baseQName == null || baseQName.trim().isEmpty()) {
            baseSchema.put("type", "string");
            return baseSchema;
        }
        String local = stripNS(baseQName);
        if (isXsdBuiltIn(local)) {
            return mapXsdBuiltInToJsonDef(local);
        }
        String suggestion = normalizer.apply(local);
        String ref = resolveNamedTypeRef(baseQName, contextTargetNs, suggestion);
        if (ref != null && !ref.isEmpty()) {
            baseSchema.put("$ref", ref);
        } else {
            baseSchema.put("$ref", makeExternalRef(local, resolveQNameNamespaceWithFallback(baseQName, contextTargetNs)));
        }
        return baseSchema;
    }

    /**
     * Checks only this document's maps, keyed by the local name alone, so the base's namespace is
     * not compared. A complex type counts as simple when it has no content model and a non-null
     * base QName.
     */
    private boolean isBaseSimpleLike(String baseQName, XsdIr.SchemaDoc doc, String contextTargetNs) {
        if (baseQName == null || baseQName.trim().isEmpty()) return false;
        String local = stripNS(baseQName);
        if (isXsdBuiltIn(local)) return true;
        if (doc != null && doc.namedSimpleTypes.containsKey(local)) return true;
        if (doc != null && doc.namedComplexTypes.containsKey(local)) {
            XsdIr.ComplexType ct = doc.namedComplexTypes.get(local);
            return ct != null && ct.contentModel == null && ct.baseTypeQName != null;
        }
        return false;
    }

    /**
     * The result depends only on the namespace and definition key: with a null namespace and key
     * "Foo", the pair ("", "Foo") is tested against extendedBaseKeys.
     */
    private boolean shouldBeStrictTopLevelDef(XsdIr.SchemaDoc doc, XsdIr.ComplexType ct, String defKey, String contextTargetNs) {
        String ns = contextTargetNs == null ? "" : contextTargetNs;
        NsTypeKey nk = new NsTypeKey(ns, defKey);
        return !extendedBaseKeys.contains(nk);
    }

    /**
     * Folds a compiled group into a container. Properties are copied over any same-named ones,
     * required entries are appended without deduplication, and dependentRequired is merged. A
     * compiled allOf contributes its branches flat, while anyOf, oneOf or not copies the whole
     * object as one allOf branch, including its properties.
     */
    private void mergeCompiledContent(ObjectNode container, ObjectNode props, ArrayNode req, JsonNode compiled) {
        if (compiled == null) return;
        if (compiled instanceof ObjectNode) {
            ObjectNode obj = (ObjectNode) compiled;
            if (obj.has("properties") && obj.get("properties") instanceof ObjectNode) {
                ObjectNode childProps = (ObjectNode) obj.get("properties");
                Iterator<String> it = childProps.fieldNames();
                while (it.hasNext()) {
                    String k = it.next();
                    props.set(k, childProps.get(k));
                }
            }
            if (obj.has("required") && obj.get("required") instanceof ArrayNode) {
                for (JsonNode n : (ArrayNode) obj.get("required")) {
                    req.add(n);
                }
            }
            if (obj.has("dependentRequired") && obj.get("dependentRequired") instanceof ObjectNode) {
                ObjectNode targetDeps = (container.get("dependentRequired") instanceof ObjectNode) ? (ObjectNode) container.get("dependentRequired") : mapper.createObjectNode();
                mergeDependentRequired(targetDeps, (ObjectNode) obj.get("dependentRequired"));
                if (targetDeps.size() > 0) container.set("dependentRequired", targetDeps);
            }
            boolean hasComposition = obj.has("allOf") || obj.has("anyOf") || obj.has("oneOf") || obj.has("not");
            if (hasComposition) {
                ArrayNode allOf = (container.get("allOf") instanceof ArrayNode) ? (ArrayNode) container.get("allOf") : mapper.createArrayNode();
                if (obj.has("allOf") && obj.get("allOf") instanceof ArrayNode) {
                    for (JsonNode branch : (ArrayNode) obj.get("allOf")) {
                        allOf.add(branch.deepCopy());
                    }
                } else {
                    allOf.add(obj.deepCopy());
                }
                container.set("allOf", allOf);
            }
        }
    }

    /**
     * ALL groups and unknown kinds compile like sequences, so only CHOICE gets different handling.
     */
    private JsonNode compileModelGroup(XsdIr.ModelGroup mg, XsdIr.SchemaDoc doc, Set<String> visiting, String contextTargetNs) {
        if (mg == null) return null;
        switch (mg.kind) {
            case CHOICE:
                return compileChoiceGroup(mg, doc, visiting, contextTargetNs);
            case SEQUENCE:
            case ALL:
            default:
                return compileSequenceLikeGroup(mg, doc, visiting, contextTargetNs);
        }
    }

    /**
     * Keyed particles become properties, with required taken from minOccurs. Keyless particles and
     * nested groups become allOf branches; empty keywords are omitted, so an empty group compiles
     * to {"type":"object"}.
     */
    private JsonNode compileSequenceLikeGroup(XsdIr.ModelGroup mg, XsdIr.SchemaDoc doc, Set<String> visiting, String contextTargetNs) {
        ObjectNode out = mapper.createObjectNode();
        out.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode req = mapper.createArrayNode();
        ArrayNode allOf = mapper.createArrayNode();

        if (mg.children != null) {
            for (Object child : mg.children) {
                if (child instanceof XsdIr.ElementRefOrDecl) {
                    XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;
                    String key = particleKey(p);
                    JsonNode ps = buildParticleSchema(p, doc, visiting, contextTargetNs);
                    // A particle without a schema contributes nothing, not even an allOf branch.
                    if (ps == null) continue;

                    JsonNode effective = applyParticleOccursToPropertySchema(ps, p.minOccurs, p.maxOccurs);

                    if (key != null && !key.isEmpty()) {
                        props.set(key, effective);
                        if (p.minOccurs > 0) req.add(key);
                    } else {
                        allOf.add(effective);
                    }
                } else if (child instanceof XsdIr.ModelGroup) {
                    XsdIr.ModelGroup nestedMg = (XsdIr.ModelGroup) child;
                    JsonNode nested = compileModelGroup(nestedMg, doc, visiting, contextTargetNs);
                    if (nested == null) continue;

                    boolean isSequenceOrAll =
                            nestedMg.kind == XsdIr.ModelGroup.Kind.SEQUENCE || nestedMg.kind == XsdIr.ModelGroup.Kind.ALL;

                    // Only nested sequence or all groups that can repeat are adapted. Nested
                    // choices are added unchanged whatever their maxOccurs, and the adapted schema
                    // is used only when adaptation returns non-null.
                    if (isSequenceOrAll
                            && (nestedMg.maxOccurs > 1 || nestedMg.maxOccurs == Integer.MAX_VALUE)
                            && nested instanceof ObjectNode) {
                        JsonNode adapted = adaptNestedRepeatingSequenceAllGroup(
                                (ObjectNode) nested,
                                nestedMg.minOccurs,
                                nestedMg.maxOccurs
                        );
                        allOf.add(adapted != null ? adapted : nested);
                    } else {
                        allOf.add(nested);
                    }
                }
            }
        }

        if (props.size() > 0) out.set("properties", props);
        if (req.size() > 0) out.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
        if (allOf.size() > 0) out.set("allOf", allOf);

        return out;
    }

    /**
     * The copy lets adaptRepeatingGroupObjectNode edit in place without altering the compiled
     * nested schema.
     */
    private JsonNode adaptNestedRepeatingSequenceAllGroup(ObjectNode nestedSchema, int groupMinOccurs, int groupMaxOccurs) {
        if (nestedSchema == null) return null;
        ObjectNode out = nestedSchema.deepCopy();
        adaptRepeatingGroupObjectNode(out, groupMinOccurs, groupMaxOccurs);
        return out;
    }

    /**
     * Counts non-null branches. For example, three children with one null give two branches, which
     * qualifies when externalStandardsSchema is set; otherwise the answer is always false.
     */
    private boolean shouldUseSimplifiedChoiceCompilation(XsdIr.ModelGroup choice) {
        if (choice == null || choice.children == null || choice.children.isEmpty()) {
            return false;
        }

        int branchCount = 0;
        for (Object child : choice.children) {
            if (child != null) branchCount++;
        }

        // Only external standards schemas are simplified, and only with at least 2 branches.
        if (externalStandardsSchema) {
            return branchCount >= 2;
        }

        return false;
    }

    private boolean shouldUseOrderedEntriesArrayForExternalStandardsRepeatingChoice(XsdIr.ModelGroup choice) {
        if (!externalStandardsSchema) return false;
        if (choice == null || choice.children == null || choice.children.isEmpty()) return false;

        // Only repeating choices (maxOccurs > 1 or unbounded) qualify.
        if (choice.maxOccurs != Integer.MAX_VALUE && choice.maxOccurs <= 1) return false;

        int branchCount = 0;
        for (Object child : choice.children) {
            if (child != null) branchCount++;
        }

        return branchCount >= 2;
    }

}
