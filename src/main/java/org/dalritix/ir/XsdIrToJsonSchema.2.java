/*
 * Converts parsed XSD schema documents into one JSON Schema with `$defs`. The code here covers
 * three jobs: resolving names across namespaces, building schemas for elements, attributes and
 * complex types, and deciding where a usage site needs `unevaluatedProperties: false`. Lookups try
 * the current document first, then the scoped maps shared across documents. Recursive walks carry
 * a `visiting` set of string keys. Each key is added on entry and removed in `finally`, so only
 * true cycles stop a walk. `currentDefKeySuggestion` is instance state that is saved before nested
 * building and restored afterwards, so inner calls never leak their suggestion to the caller.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.dalritix.NsTypeKey;
import org.dalritix.util.JsonSchemaUtils;

/**
 * Convertit des {@link XsdIr.SchemaDoc} en un JSON Schema consolidé avec sections $defs.
 */
public class XsdIrToJsonSchema {

    /**
     * Shared logger; the particle walk below logs its positive hits at FINER level.
     */
    private static final Logger LOGGER = Logger.getLogger("org.dalritix");

    private final ObjectMapper mapper;

    /**
     * Top-level elements keyed by namespace plus normalized name; consulted only after the current
     * document's own declarations fail to match.
     */
    private final Map<NsTypeKey, XsdIr.ElementDecl> scopedTopLevelElements = new LinkedHashMap<>();
    /**
     * Named complex types across documents, used as the fallback in resolveScopedComplexType.
     */
    private final Map<NsTypeKey, XsdIr.ComplexType> scopedComplexTypes     = new LinkedHashMap<>();
    /**
     * Named simple types across documents, used as the fallback in resolveScopedSimpleType.
     */
    private final Map<NsTypeKey, XsdIr.SimpleType>  scopedSimpleTypes      = new LinkedHashMap<>();
    /**
     * Memo of complexTypeNeedsUsageSiteUep results. The key includes the identity hash, so two
     * distinct type objects with the same namespace and name get separate entries.
     */
    private final Map<String, Boolean> complexTypeUsageSiteUepCache = new LinkedHashMap<>();

    /**
     * Maps local names to their key form; every scoped lookup and every property name passes
     * through it, so both sides of a comparison must be normalized the same way.
     */
    private final Function<String,String> normalizer;
    /**
     * Chooses the strictness keyword for top-level definitions: additionalProperties when true,
     * unevaluatedProperties otherwise.
     */
    private final boolean xsdAligned;
    /**
     * Keys of types that some extension uses as its base; membership marks a named type as a
     * reusable open base in namedComplexTypeNeedsFinalUsageSiteUep.
     */
    private Set<NsTypeKey> extendedBaseKeys = new LinkedHashSet<>();

   /**
    * Definition key suggestion for the type body currently being built; each writer saves the
    * previous value and restores it in a finally block.
    */
   private String currentDefKeySuggestion;

/**
 * Decides whether a complex type needs the usage-site refinement by checking four rules in order:
 * mixed, simpleContent-like, an extension whose named base needs it, and a nested element that
 * needs it. Example: a non-mixed type extending xs:string answers true through the second rule,
 * without reaching the third or fourth.
 */
private boolean complexTypeNeedsUsageSiteUep(
        XsdIr.ComplexType ct,
        XsdIr.SchemaDoc currentDoc,
        String contextTargetNs,
        Set<String> visiting) {

    if (ct == null) return false;

    String ns = contextTargetNs == null ? "" : contextTargetNs.trim();
    String typeName = ct.name == null ? "" : ct.name.trim();
    // Example key: namespace "urn:a" and type "Party" give "CT|urn:a|Party|" followed by the
    // object's identity hash.
    String cacheKey = "CT|" + ns + "|" + typeName + "|" + System.identityHashCode(ct);

    Boolean cached = complexTypeUsageSiteUepCache.get(cacheKey);
    // A cached false is returned just like a cached true, because the check is against null, not
    // against the value.
    if (cached != null) return cached;

    String visitKey = cacheKey;
    // Re-entering a type already on the current path answers false, which ends recursive type
    // graphs.
    if (!visiting.add(visitKey)) return false;

    boolean result = false;
    try {
        // mixte : conserver le raffinement existant
        if (ct.mixed) {
            result = true;
        }
        // simpleContent-like : vrai besoin de raffinement entre sous-schemas inline
        else if (isSimpleContentLikeComplexType(ct, currentDoc, contextTargetNs, visiting)) {
            result = true;
        }
        // extension dérivée dont la base demande elle-même un raffinement
        else if (ct.isExtension
                && ct.baseTypeQName != null
                && !ct.baseTypeQName.trim().isEmpty()
                && namedTypeNeedsUsageSiteUep(ct.baseTypeQName, currentDoc, contextTargetNs, visiting)) {
            result = true;
        }
        else if (complexTypeHasReachableUepRelevantContent(ct, currentDoc, contextTargetNs, visiting)) {
            result = true;
        }

        // Only completed evaluations are memoized; the early cycle return above is not stored.
        complexTypeUsageSiteUepCache.put(cacheKey, result);
        return result;
    } finally {
        // Removal lets sibling branches visit the same type again; only the active path blocks
        // re-entry.
        visiting.remove(visitKey);
    }
}


    /**
     * Entry point with a fresh visiting set, so each top-level query starts with no cycle history.
     */
    private boolean elementNeedsFinalUsageSiteUep(
            XsdIr.ElementDecl ed,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs) {
        return elementNeedsFinalUsageSiteUep(ed, currentDoc, contextTargetNs, new HashSet<>());
    }

    /**
     * Follows element references to their resolved targets and delegates named types to
     * namedComplexTypeNeedsFinalUsageSiteUep. Inline content always answers false.
     */
    private boolean elementNeedsFinalUsageSiteUep(
            XsdIr.ElementDecl ed,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (ed == null) return false;

        String ns = contextTargetNs == null ? "" : contextTargetNs.trim();
        String elementName = ed.name == null ? "" : ed.name.trim();
        String visitKey = "ELFINAL|" + ns + "|" + elementName + "|" + System.identityHashCode(ed);

        if (!visiting.add(visitKey)) return false;
        try {
            // Référence à une autre déclaration : le raffinement appartient à la cible résolue.
            if (ed.refQName != null && !ed.refQName.trim().isEmpty()) {
                XsdIr.ElementDecl target = resolveScopedElement(ed.refQName, currentDoc, contextTargetNs);
                // An unresolvable reference, or one that resolves to the same declaration, stops
                // here with false.
                if (target == null || target == ed) {
                    return false;
                }
                // The reference's own namespace becomes the context for the target, so unprefixed
                // names inside it resolve in the right namespace.
                String nextNs = resolveQNameNamespace(ed.refQName, currentDoc, contextTargetNs);
                return elementNeedsFinalUsageSiteUep(target, currentDoc, nextNs, visiting);
            }

            // Type partagé nommé : conserver le raffinement au niveau de la référence.
            if (ed.typeQName != null && !ed.typeQName.trim().isEmpty()) {
                // A named type decides the result even when it is a built-in or cannot be
                // resolved; in both cases the callee returns false.
                return namedComplexTypeNeedsFinalUsageSiteUep(ed.typeQName, currentDoc, contextTargetNs, visiting);
            }

            // Contenu inline : pas de raffinement final au site d'usage.
            return false;
        } finally {
            visiting.remove(visitKey);
        }
    }

    /**
     * Answers true only for a resolved, non-mixed named complex type that is either listed as an
     * extension base or is itself an extension with a base. Example: "tns:Address" found in
     * extendedBaseKeys gives true; xs:string gives false.
     */
    private boolean namedComplexTypeNeedsFinalUsageSiteUep(
            String typeQName,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (typeQName == null || typeQName.trim().isEmpty()) return false;

        String local = stripNS(typeQName);
        if (local == null || local.trim().isEmpty() || isXsdBuiltIn(local)) return false;

        String ns = resolveQNameNamespace(typeQName, currentDoc, contextTargetNs);
        String key = normalizer.apply(local);

        // This key must match the form used to fill extendedBaseKeys: the resolved namespace plus
        // the normalized local name.
        org.dalritix.NsTypeKey nk = new org.dalritix.NsTypeKey(ns, key);
        XsdIr.ComplexType ct = resolveScopedComplexType(ns, key, currentDoc);

        if (ct == null) return false;

        // Mixed types never take the final refinement, even when they are extension bases.
        if (ct.mixed) return false;

        boolean reusableOpenBase = extendedBaseKeys.contains(nk);

        // une extension dérivée apparaît aussi comme type nommé, mais ce n'est pas une base réutilisable
        boolean derivedExtensionType = ct.isExtension && ct.baseTypeQName != null
                && !ct.baseTypeQName.trim().isEmpty();

        return reusableOpenBase || derivedExtensionType;
    }

    /**
     * Simple types never take the refinement, so this answers false for every input.
     */
    private boolean simpleTypeNeedsUsageSiteUep(
            XsdIr.SimpleType st,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (st == null) return false;

        // Un SimpleType ne porte jamais unevaluatedProperties:false au site d'usage.
        return false;
    }

    /**
     * Adds `unevaluatedProperties: false` only to a schema that has a non-blank textual `$ref` and
     * no existing openness keyword. Example: {"$ref":"#/$defs/X"} becomes a copy that also carries
     * the flag. Any other schema, including null, is returned as given.
     */
    private ObjectNode wrapRefSchemaWithUsageSiteUep(ObjectNode schema) {
        if (schema == null) return null;

        if (schema.has("unevaluatedProperties") || schema.has("additionalProperties")) {
            return schema;
        }

        JsonNode refNode = schema.get("$ref");
        if (refNode == null || !refNode.isTextual() || refNode.asText().trim().isEmpty()) {
            return schema;
        }

        // The flag goes on a deep copy, so a `$ref` node shared by other schemas is not changed.
        ObjectNode wrapped = schema.deepCopy();
        wrapped.put("unevaluatedProperties", false);
        return wrapped;
    }

    /**
     * Only the type's own content model is searched; properties inherited from the base are not
     * considered here.
     */
    private boolean complexTypeHasReachableUepRelevantContent(
    XsdIr.ComplexType ct,
    XsdIr.SchemaDoc currentDoc,
    String contextTargetNs,
    Set<String> visiting) {

if (ct == null) return false;

// Seul le contenu local (contentModel) est pris en compte ; la base n'est pas parcourue.
if (ct.contentModel != null
        && modelGroupHasReachableUepRelevantContent(ct.contentModel, currentDoc, contextTargetNs, visiting)) {
    return true;
}

return false;
}

    /**
     * Depth-first search over particles and nested groups that stops at the first element needing
     * refinement. Children of any other kind are skipped, and a null or empty group yields false.
     */
    private boolean modelGroupHasReachableUepRelevantContent(
            XsdIr.ModelGroup mg,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (mg == null || mg.children == null || mg.children.isEmpty()) return false;

        for (Object child : mg.children) {
            if (child instanceof XsdIr.ElementRefOrDecl) {
                if (particleHasReachableUepRelevantContent((XsdIr.ElementRefOrDecl) child, currentDoc, contextTargetNs, visiting)) {
                    return true;
                }
                continue;
            }
            if (child instanceof XsdIr.ModelGroup) {
                if (modelGroupHasReachableUepRelevantContent((XsdIr.ModelGroup) child, currentDoc, contextTargetNs, visiting)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a reference, the resolved target is asked in the reference's namespace; an unresolved
     * reference yields false. For a local declaration, the element itself is asked in the current
     * namespace.
     */
    private boolean particleHasReachableUepRelevantContent(
            XsdIr.ElementRefOrDecl p,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (p == null) return false;

        if (p.refQName != null && !p.refQName.trim().isEmpty()) {
            XsdIr.ElementDecl target = resolveScopedElement(p.refQName, currentDoc, contextTargetNs);
            if (target != null) {
                String nextNs = resolveQNameNamespace(p.refQName, currentDoc, contextTargetNs);
                boolean result = elementNeedsUsageSiteUep(target, currentDoc, nextNs, visiting);
                if (result) return true;
            }
            return false;
        }

        XsdIr.ElementDecl ed = p.elementDecl;
        if (ed != null && elementNeedsUsageSiteUep(ed, currentDoc, contextTargetNs, visiting)) {
            // The element name falls back to "<unnamed>" so the log line never prints null.
            LOGGER.log(Level.FINER,
                    "particleHasReachableUepRelevantContent: localElement={0}, result=true",
                    new Object[]{ ed.name != null ? ed.name : "<unnamed>" });
            return true;
        }


        return false;
    }

    /**
     * Walks the base chain: a built-in or named simple type at the end means simpleContent-like.
     * Example: A extends B, and B extends xs:decimal, so A answers true through one recursive
     * step. A mixed complex base or a base with no base of its own answers false.
     */
    private boolean isSimpleContentLikeComplexType(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc currentDoc,
            String contextTargetNs,
            Set<String> visiting) {

        if (ct == null) return false;

        if (ct.baseTypeQName == null || ct.baseTypeQName.trim().isEmpty()) {
            return false;
        }

        String baseQName = ct.baseTypeQName.trim();
        String baseLocal = stripNS(baseQName);
        String baseNs = resolveQNameNamespace(baseQName, currentDoc, contextTargetNs);

        // The visit key names the base rather than the type, so a loop such as A based on B based
        // on A ends with false.
        String visitKey = "BASE|" + baseNs + "|" + normalizer.apply(baseLocal);
        if (!visiting.add(visitKey)) {
            return false;
        }

        try {
            // base XSD primitive => simpleContent-like
            if (isXsdBuiltIn(baseLocal)) {
                return true;
            }

            // base nommée simpleType => simpleContent-like
            XsdIr.SimpleType st = resolveScopedSimpleType(baseNs, normalizer.apply(baseLocal), currentDoc);
            if (st != null) {
                return true;
            }

            // base nommée complexType : simpleContent-like si sa propre base l'est
            XsdIr.ComplexType baseCt = resolveScopedComplexType(baseNs, normalizer.apply(baseLocal), currentDoc);
            // A type that names itself as its base is not followed.
            if (baseCt != null && baseCt != ct) {

                // mixte : compatible structurellement, pas simpleContent-like
                if (baseCt.mixed) {
                    return false;
                }

                if (baseCt.baseTypeQName == null || baseCt.baseTypeQName.trim().isEmpty()) {
                    return false;
                }

                // The base's own base is resolved with the base's namespace as context.
                return isSimpleContentLikeComplexType(baseCt, currentDoc, baseNs, visiting);
            }

            return false;
        } finally {
            visiting.remove(visitKey);
        }
    }



    /**
     * Tries the current document first when the name's namespace matches its target namespace,
     * then falls back to the scoped map. The document map is read with the raw local name, while
     * the fallback uses the normalized key.
     */
    private XsdIr.ElementDecl resolveScopedElement(String qname, XsdIr.SchemaDoc currentDoc, String contextTargetNs) {
        if (qname == null || qname.trim().isEmpty()) return null;
        String local = stripNS(qname);
        String key = normalizer.apply(local);
        String ns = resolveQNameNamespace(qname, currentDoc, contextTargetNs);

        if (currentDoc != null && sameNamespace(ns, currentDoc.targetNamespace)) {
            XsdIr.ElementDecl localEd = currentDoc.topLevelElements.get(local);
            if (localEd != null) return localEd;
        }
        return lookupScopedByNamespaceThenKey(scopedTopLevelElements, ns, key, currentDoc);
    }

    /**
     * Scans the current document's named types and compares normalized names, so the first match
     * in map order wins. If none matches, it falls back to the scoped complex types.
     */
    private XsdIr.ComplexType resolveScopedComplexType(String ns, String normalizedKey, XsdIr.SchemaDoc currentDoc) {
        String safeNs = ns == null ? "" : ns.trim();
        String safeKey = normalizedKey == null ? "" : normalizedKey.trim();

        if (currentDoc != null && sameNamespace(safeNs, currentDoc.targetNamespace)) {
            for (Map.Entry<String, XsdIr.ComplexType> e : currentDoc.namedComplexTypes.entrySet()) {
                if (e.getKey() != null && safeKey.equals(normalizer.apply(e.getKey()))) {
                    return e.getValue();
                }
            }
        }
        return lookupScopedByNamespaceThenKey(scopedComplexTypes, safeNs, safeKey, currentDoc);
    }

    /**
     * Same two-stage lookup as for complex types, applied to named simple types.
     */
    private XsdIr.SimpleType resolveScopedSimpleType(String ns, String normalizedKey, XsdIr.SchemaDoc currentDoc) {
        String safeNs = ns == null ? "" : ns.trim();
        String safeKey = normalizedKey == null ? "" : normalizedKey.trim();

        if (currentDoc != null && sameNamespace(safeNs, currentDoc.targetNamespace)) {
            for (Map.Entry<String, XsdIr.SimpleType> e : currentDoc.namedSimpleTypes.entrySet()) {
                if (e.getKey() != null && safeKey.equals(normalizer.apply(e.getKey()))) {
                    return e.getValue();
                }
            }
        }
        return lookupScopedByNamespaceThenKey(scopedSimpleTypes, safeNs, safeKey, currentDoc);
    }

    /**
     * Null and blank namespaces both become "", so a null target namespace matches an unqualified
     * name.
     */
    private boolean sameNamespace(String a, String b) {
        String lhs = a == null ? "" : a.trim();
        String rhs = b == null ? "" : b.trim();
        return lhs.equals(rhs);
    }

    /**
     * Normalise la propriété "value" de chaque définition de $defs en anyOf.
     */
    private void normalizeMixedContentValueProperties(ObjectNode root) {
        // Does nothing unless `$defs` is an object. Definitions that are not objects are skipped;
        // every other definition is passed with the root and its name so referenced schemas can be
        // looked up.
        JsonNode defsNode = root.get("$defs");
        if (!(defsNode instanceof ObjectNode)) return;

        ObjectNode defs = (ObjectNode) defsNode;
        Iterator<String> it = defs.fieldNames();
        while (it.hasNext()) {
            String defName = it.next();
            JsonNode defNode = defs.get(defName);
            if (!(defNode instanceof ObjectNode)) continue;
            ObjectNode def = (ObjectNode) defNode;
            normalizeValuePropertyToAnyOf(def, root, defName);
        }
    }

    /**
     * Builds an element's schema by precedence: ref, then named type, then inline complex type,
     * then inline simple type, then a string fallback. A null declaration also yields
     * {"type":"string"}.
     */
    private ObjectNode buildElementDeclSchema(XsdIr.ElementDecl ed, XsdIr.SchemaDoc sd, String contextTargetNs, String defKeySuggestion) {
        ObjectNode def = mapper.createObjectNode();
        if (ed == null) {
            def.put("type", "string");
            return def;
        }

        if (ed.refQName != null && !ed.refQName.isEmpty()) {
            String local = stripNS(ed.refQName);
            String suggestion = normalizer.apply(local);
            // A ref that does not resolve within this schema becomes an external ref built from
            // the local name and a namespace resolved with a fallback.
            String ref = resolveNamedTypeRef(ed.refQName, contextTargetNs, suggestion);
            if (ref != null) def.put("$ref", ref);
            else def.put("$ref", makeExternalRef(local, resolveQNameNamespaceWithFallback(ed.refQName, contextTargetNs)));
            return def;
        }

        if (ed.typeQName != null && !ed.typeQName.isEmpty()) {
            String local = stripNS(ed.typeQName);
            if (isXsdBuiltIn(local)) {
                // Built-in types such as xs:int are copied inline rather than referenced.
                ObjectNode builtin = mapXsdBuiltInToJsonDef(local);
                copyFields(builtin, def);
                return def;
            } else {
                String suggestion = normalizer.apply(local);
                String ref = resolveNamedTypeRef(ed.typeQName, contextTargetNs, suggestion);
                if (ref != null) def.put("$ref", ref);
                else def.put("$ref", makeExternalRef(local, resolveQNameNamespaceWithFallback(ed.typeQName, contextTargetNs)));
                return def;
            }
        }

        if (ed.anonComplexType != null) {
            // IMPORTANT : passer le defKeySuggestion au traitement du complexType inline
            String previousDefKeySuggestion = currentDefKeySuggestion;
            // The anonymous type's body builds under this element's key suggestion; the finally
            // restores the caller's value even if building throws.
            currentDefKeySuggestion = defKeySuggestion;
            try {
                // A fresh visiting set means cycle detection starts over for every inline type.
                ObjectNode ct = handleComplexType(ed.anonComplexType, sd, new HashSet<>(), contextTargetNs, defKeySuggestion);
                // A null result falls through to the inline simple type and then to the string
                // fallback.
                if (ct != null) return ct;
            } finally {
                currentDefKeySuggestion = previousDefKeySuggestion;
            }
        }

        if (ed.anonSimpleType != null) {
            ObjectNode st = handleSimpleType(ed.anonSimpleType, contextTargetNs);
            if (st != null) return st;
        }

        def.put("type", "string");
        return def;
    }

    /**
     * Attributes follow the same precedence as elements, minus inline complex types. Default and
     * fixed values are applied afterwards, so they also sit beside a `$ref`.
     */
    private ObjectNode buildAttributeSchema(XsdIr.Attribute at, String contextTargetNs, String ownerDefKey) {
        ObjectNode schema = mapper.createObjectNode();
        if (at == null) {
            schema.put("type", "string");
            return schema;
        }

        if (at.refQName != null && !at.refQName.isEmpty()) {
            String local = stripNS(at.refQName);
            String suggestion = normalizer.apply(local);
            String ref = resolveNamedTypeRef(at.refQName, contextTargetNs, suggestion);
            if (ref != null) schema.put("$ref", ref);
            else schema.put("$ref", makeExternalRef(local, resolveQNameNamespaceWithFallback(at.refQName, contextTargetNs)));
        } else if (at.typeQName != null && !at.typeQName.isEmpty()) {
            String local = stripNS(at.typeQName);
            if (isXsdBuiltIn(local)) {
                ObjectNode builtin = mapXsdBuiltInToJsonDef(local);
                copyFields(builtin, schema);
            } else {
                String suggestion = normalizer.apply(local);
                String ref = resolveNamedTypeRef(at.typeQName, contextTargetNs, suggestion);
                if (ref != null) schema.put("$ref", ref);
                else schema.put("$ref", makeExternalRef(local, resolveQNameNamespaceWithFallback(at.typeQName, contextTargetNs)));
            }
        } else if (at.anonSimpleType != null) {
            ObjectNode st = handleSimpleType(at.anonSimpleType, contextTargetNs);
            // The simple type's fields are copied into the attribute schema so the default and
            // const below land on the same node.
            if (st != null) copyFields(st, schema);
            else schema.put("type", "string");
        } else {
            schema.put("type", "string");
        }

        // Empty default or fixed strings are ignored, so they are never added as values.
        if (at.defaultValue != null && !at.defaultValue.isEmpty()) putTypedDefault(schema, at.defaultValue);
        if (at.fixedValue != null && !at.fixedValue.isEmpty()) putTypedConst(schema, at.fixedValue);

        return schema;
    }

    /**
     * Tries specialised shapes in order: a single repeating sequence as an array, a mixed
     * unbounded choice, simpleContent, and a mixed extension. Otherwise it builds a general object
     * from the content model and attributes, wraps it when the type is an extension, and adds
     * strictness to top-level definitions.
     */
    private ObjectNode handleComplexType(
        XsdIr.ComplexType ct,
        XsdIr.SchemaDoc doc,
        Set<String> visiting,
        String contextTargetNs,
        String defKeySuggestion) {

    if (ct == null) return null;

    // Anonymous types get a random key, so they are never seen as revisited; named types stop on a
    // repeat name.
    String visitKey = (ct.name == null) ? UUID.randomUUID().toString() : ct.name;
    if (!visiting.add(visitKey)) {
        // A repeated named type yields a plain {"type":"object"} instead of recursing without end.
        ObjectNode cycleFallback = mapper.createObjectNode();
        cycleFallback.put("type", "object");
        return cycleFallback;
    }

    // IMPORTANT : propager la defKeySuggestion pour tout le corps du complexType
    String previousDefKeySuggestion = currentDefKeySuggestion;
    // Set for the whole body, so every nested builder reads this type's suggestion; restored in
    // the finally.
    currentDefKeySuggestion = defKeySuggestion;

    try {
        ObjectNode flattenedArray = tryBuildSingleRepeatingSequenceAsArray(ct, doc, visiting, contextTargetNs);
        if (flattenedArray != null) {
            return flattenedArray;
        }
        if (ct.mixed && !ct.isExtension && isMixedChoiceUnbounded(ct)) {
            return buildMixedChoiceUnboundedSchema(
                    ct,
                    doc,
                    contextTargetNs,
                    defKeySuggestion
            );
        }
        // Only non-extension types with a simpleContent base, no content model and a named base
        // take the simpleContent path.
        if (!ct.isExtension && ct.simpleContentBase != null
                && ct.contentModel == null
                && ct.baseTypeQName != null && !ct.baseTypeQName.isEmpty()) {
            return handleSimpleContentComplexType(ct, doc, contextTargetNs, defKeySuggestion);
        }

        if (ct.mixed && ct.isExtension
                && ct.baseTypeQName != null
                && !ct.baseTypeQName.trim().isEmpty()) {

            ObjectNode mixedExtensionOverlay;

            // A plain mixed sequence gets a structured overlay; every other mixed shape gets the
            // generic overlay. Both are merged through buildExtensionSchema.
            if (isSimpleStructuredMixedExtensionSequence(ct, doc, contextTargetNs)) {
                // cas simple : séquence mixte étendue → extension structurée
                mixedExtensionOverlay = buildStructuredMixedExtensionOverlay(
                        ct, doc, visiting, contextTargetNs, defKeySuggestion
                );
            } else {
                // autres structures mixtes
                mixedExtensionOverlay = buildMixedExtensionOverlay(
                        ct, doc, contextTargetNs, defKeySuggestion
                );
            }

            return buildExtensionSchema(
                    mixedExtensionOverlay, ct, doc, contextTargetNs, defKeySuggestion
            );
        }

        ObjectNode container = mapper.createObjectNode();
        container.put("type", "object");

        ObjectNode props = mapper.createObjectNode();
        ArrayNode req = mapper.createArrayNode();

        if (ct.contentModel != null) {
            JsonNode compiled = compileModelGroup(ct.contentModel, doc, visiting, contextTargetNs);
            // Compiled content is merged into the container's properties and required list before
            // attributes are added.
            mergeCompiledContent(container, props, req, compiled);
        }

        if (ct.attributes != null) {
            for (XsdIr.Attribute at : ct.attributes) {
                // A referenced attribute uses its local name; blank names are skipped. Because set
                // replaces, a later attribute with the same normalized name overwrites an earlier
                // property.
                String propName = (at.refQName != null) ? stripNS(at.refQName) : at.name;
                if (propName == null || propName.trim().isEmpty()) {
                    continue;
                }
                propName = normalizer.apply(propName);
                ObjectNode attrSchema = buildAttributeSchema(at, contextTargetNs, defKeySuggestion);
                props.set(propName, attrSchema);
                // Case-insensitive match, so "REQUIRED" also marks the property as required.
                if ("required".equalsIgnoreCase(at.use)) {
                    req.add(propName);
                }
            }
        }

        if (props.size() > 0) container.set("properties", props);
        // Element and attribute names can coincide, so the required list is deduplicated first.
        if (req.size() > 0) container.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));

        // Mixed types stay open: additionalProperties is set to true and any unevaluatedProperties
        // entry is dropped.
        if (ct.mixed && !ct.isExtension) {
            attachMixedContentItem(container, ct, doc, defKeySuggestion, contextTargetNs);
            container.put("additionalProperties", true);
            container.remove("unevaluatedProperties");
        }

        if (ct.isExtension
                && ct.baseTypeQName != null
                && !ct.baseTypeQName.trim().isEmpty()) {
            // An extension returns here, so its strictness comes from buildExtensionSchema rather
            // than from the block below.
            return buildExtensionSchema(container, ct, doc, contextTargetNs, defKeySuggestion);
        }

        // Strictness is added only for non-mixed top-level definitions, and only when neither
        // openness keyword is already present.
        if (shouldBeStrictTopLevelDef(doc, ct, defKeySuggestion, contextTargetNs) && !ct.mixed) {
            if (xsdAligned) {
                if (!container.has("additionalProperties") && !container.has("unevaluatedProperties")) {
                    container.put("additionalProperties", false);
                }
            } else {
                if (!container.has("additionalProperties") && !container.has("unevaluatedProperties")) {
                    container.put("unevaluatedProperties", false);
                }
            }
        }

        return container;
    } finally {
        currentDefKeySuggestion = previousDefKeySuggestion;
        visiting.remove(visitKey);
    }
}
     /**
      * True when the type's content model names at least one particle; a null type or model gives
      * false.
      */
     private boolean hasLocalMixedExtensionContent(XsdIr.ComplexType ct) {
       if (ct == null || ct.contentModel == null) return false;
       Set<String> localNames = collectParticleNames(ct.contentModel);
       return localNames != null && !localNames.isEmpty();
   }


}
