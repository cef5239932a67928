/*
 * Builds and post-processes pieces of a standalone JSON Schema produced from an XSD intermediate
 * representation (XsdIr). It turns repeating element particles into array schemas, flattens object
 * properties through allOf, and resolves named types to $ref strings through a chain: RefResolver,
 * then SchemaResolver, then a local $defs fallback. After emission it rewrites mixed-content value
 * properties and adds description text gathered from the source XSD DOM: documentation,
 * enumeration docs, appinfo and a version. The local fallback only works once localTypeKeys holds
 * the emitted keys. schemaResolver, currentOutFile and currentTargetNamespace must be set before
 * resolveNamedTypeRef, and descriptions need a fully emitted $defs.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dalritix.util.JsonSchemaUtils;

/**
 * Holds per-conversion state shared by the resolution helpers; the non-final fields describe the
 * schema currently being emitted and are read on every reference lookup.
 */
public class XsdIrToJsonSchema {
    /**
     * Used only at FINER level, to record resolver failures that are swallowed.
     */
    private static final Logger LOGGER = Logger.getLogger("org.dalritix");

    private final ObjectMapper mapper;
    /**
     * Maps raw XSD names to definition and property keys; both DOM name matching and particleKey
     * go through it, so their keys agree.
     */
    private final Function<String, String> normalizer;
    /**
     * First strategy tried by resolveNamedTypeRef; may be null, in which case it is skipped.
     */
    private final RefResolver resolver;
    /**
     * Definition keys emitted in the current schema; the local "#/$defs/<key>" fallback is allowed
     * only for keys found here.
     */
    private Set<String> localTypeKeys = new LinkedHashSet<>();
    /**
     * Second resolution strategy; it receives currentOutFile so it can build refs relative to the
     * output being written.
     */
    private SchemaResolver schemaResolver;
    private Path currentOutFile;
    /**
     * When non-blank, overrides the caller's context namespace in sameNamespaceAsCurrent.
     */
    private String currentTargetNamespace;

    /**
     * Merge object-like property+required information from a (possibly composed) schema into a target accumulator.
     *
     * <p>
     * This is intentionally conservative and structural: it flattens direct object properties and recursively
     * the object-like {@code allOf} branches.
     * </p>
     */
    private void mergePropertiesAndRequiredFromObjectSchema(
            ObjectNode schema,
            ObjectNode targetProps,
            ArrayNode targetReq
    ) {
        // Any null argument makes this a no-op rather than an error.
        if (schema == null || targetProps == null || targetReq == null) return;

        JsonNode propsNode = schema.get("properties");
        // Direct properties go in first, so a same-named property from a later allOf branch
        // replaces it, because set keeps the last value for a key.
        if (propsNode instanceof ObjectNode propsObj) {
            Iterator<String> it = propsObj.fieldNames();
            while (it.hasNext()) {
                String name = it.next();
                // The node is stored by reference in the accumulator, so later in-place edits of
                // either schema show up in both.
                targetProps.set(name, propsObj.get(name));
            }
        }

        JsonNode reqNode = schema.get("required");
        // Required names are appended without de-duplication; a name required in both the schema
        // and a branch appears twice.
        if (reqNode instanceof ArrayNode) {
            for (JsonNode n : (ArrayNode) reqNode) targetReq.add(n);
        }

        JsonNode allOfNode = schema.get("allOf");
        if (allOfNode instanceof ArrayNode) {
            for (JsonNode branch : (ArrayNode) allOfNode) {
                // Only branches that looksObjectLike accepts are recursed into; $ref-only or
                // scalar branches contribute nothing.
                if (branch instanceof ObjectNode && JsonSchemaUtils.looksObjectLike(branch)) {
                    mergePropertiesAndRequiredFromObjectSchema((ObjectNode) branch, targetProps, targetReq);
                }
            }
        }
    }

    /**
     * Build an array schema for a complex type whose content is a sequence holding a single element particle
     * that repeats (maxOccurs > 1 or unbounded).
     *
     * <p>
     * This helper only handles non-mixed, non-extension complex types without attributes.
     * It emits an array schema whose items reuse the child particle schema as-is, preserving nested structure.
     * </p>
     *
     * @return array schema when applicable; otherwise null
     */
    private ObjectNode tryBuildSingleRepeatingSequenceAsArray(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc doc,
            Set<String> visiting,
            String contextTargetNs
    ) {
        // Each guard returns null so the caller can fall back to its general path; any attribute,
        // mixed text or extension disqualifies the type.
        if (ct == null) return null;
        if (ct.mixed) return null;
        if (ct.isExtension) return null;
        if (ct.attributes != null && !ct.attributes.isEmpty()) return null;
        if (ct.contentModel == null) return null;

        XsdIr.ModelGroup mg = ct.contentModel;
        if (mg.kind != XsdIr.ModelGroup.Kind.SEQUENCE) return null;
        // Exactly one child is required; an empty sequence or a sequence of two particles is
        // rejected.
        if (mg.children == null || mg.children.size() != 1) return null;

        Object only = mg.children.get(0);
        // A nested model group as the single child is not handled here.
        if (!(only instanceof XsdIr.ElementRefOrDecl p)) return null;
        // Integer.MAX_VALUE stands for unbounded; for example maxOccurs 1 returns null, while 3 or
        // unbounded continue.
        if (!(p.maxOccurs == Integer.MAX_VALUE || p.maxOccurs > 1)) return null;

        // Keep the child particle as the item shape (no scalar collapse).
        JsonNode itemSchema = buildParticleSchema(p, doc, visiting, contextTargetNs);
        // If the particle schema cannot be built, no array is produced either.
        if (itemSchema == null) return null;

        ObjectNode arr = mapper.createObjectNode();
        arr.put("type", "array");
        arr.set("items", itemSchema);

        // minOccurs 0 leaves minItems out; for example occurrences 2..5 give minItems 2 and
        // maxItems 5, while 1..unbounded gives minItems 1 and no maxItems.
        if (p.minOccurs > 0) arr.put("minItems", p.minOccurs);
        if (p.maxOccurs > 0 && p.maxOccurs != Integer.MAX_VALUE) arr.put("maxItems", p.maxOccurs);

        return arr;
    }

    /**
     * Return true when a definition name is part of synthetic XSD-to-JSON-Schema
     * structural expansion (ordered-content/mixed-item helper wrappers) rather than
     * an authored schema type.
     *
     * @param defName JSON Schema definition key
     * @return true when synthetic/structural helper def
     */
    private boolean isSyntheticGeneratedDefName(String defName) {
        // Null or blank names are treated as authored definitions.
        if (defName == null || defName.isBlank()) return false;
        String n = defName.trim();
        // Both the bare suffix and the suffix followed by more text count; a key built by
        // buildMixedContentHelperKey, such as "Foo_mixedContentItem", matches the suffix test.
        return n.endsWith("_orderedContentEntry")
                || n.contains("_orderedContentEntry_")
                || n.endsWith("_mixedContentItem")
                || n.contains("_mixedContentItem_");
    }

    /**
     * Enrich all object definitions under the emitted JSON Schema root with a
     * deterministic, human-readable {@code description} derived from XSD evidence:
     * enumeration docs for enumerated simple types, otherwise {@code xs:documentation}
     * (falling back to enumeration docs), then merged {@code xs:appinfo} text, then
     * version annotation when supplied.
     *
     * <p>
     * Resolution is intentionally conservative:
     * - exact definition-name match against named XSD declarations
     * normalized with the same casing rules used by the IR->JSON conversion
     * - synthetic helper definitions are skipped
     * - appinfo is merged from both the matched declaration and root-level schema
     * annotations, with cross-level duplicate cleanup
     * </p>
     *
     * @param defs root $defs object from standalone JSON Schema output
     * @param schemaRoot DOM root element of source XSD
     * @param versionValue optional schema version annotation (without prefix)
     */
    private void attachDescriptionsFromDom(ObjectNode defs, Element schemaRoot, String versionValue) {
        if (defs == null || schemaRoot == null) {
            return;
        }
        // Root-level appinfo is computed once and merged into the description of every definition.
        String schemaLevelAppinfoText = collectAppInfo(schemaRoot, versionValue);
        // Collects XSD-namespace elements at every depth in document order, so nested local
        // declarations are candidates too.
        NodeList allXsdNodes = schemaRoot.getElementsByTagNameNS(
                "http://www.w3.org/2001/XMLSchema", "*");
        Map<String, Element> nameToElement = new LinkedHashMap<>();
        for (int i = 0; i < allXsdNodes.getLength(); i++) {
            Node n = allXsdNodes.item(i);
            if (n instanceof Element e && e.hasAttribute("name")) {
                String rawName = e.getAttribute("name");
                if (rawName == null || rawName.trim().isEmpty()) {
                    continue;
                }
                // putIfAbsent keeps the first element in document order when two declarations
                // normalize to the same key, for example an element and a type sharing a name.
                nameToElement.putIfAbsent(normalizer.apply(rawName), e);
            }
        }

        Iterator<String> it = defs.fieldNames();
        while (it.hasNext()) {
            String defName = it.next();
            JsonNode defNode = defs.get(defName);
            if (!(defNode instanceof ObjectNode)) {
                continue;
            }
            if (isSyntheticGeneratedDefName(defName)) {
                continue;
            }

            // matched may be null; the collect helpers then return null or empty, and the
            // description can still get schema-level appinfo and the version.
            Element matched = nameToElement.get(defName);
            String docText = collectDocumentation(matched);
            String localAppinfoText = collectAppInfo(matched, versionValue);
            List<String> enumDocs = collectEnumerationDocs(matched);

            StringBuilder desc = new StringBuilder();
            // Enumeration docs win over xs:documentation only for xs:simpleType declarations; a
            // documented enumerated simple type therefore loses its own documentation text.
            boolean enumPreferred = isEnumerationSimpleType(matched) && !enumDocs.isEmpty();
            if (enumPreferred) {
                desc.append("Description: ").append(String.join("; ", enumDocs));
            } else if (docText != null && !docText.isBlank()) {
                desc.append("Description: ").append(docText.trim());
            } else if (!enumDocs.isEmpty()) {
                // Structured fallback for enumerated domains.
                desc.append("Description: ").append(String.join("; ", enumDocs));
            }

            // Local entries come first; entries repeated at schema level are dropped by the merge.
            String mergedAppinfo = mergeAppInfoText(localAppinfoText, schemaLevelAppinfoText);
            if (mergedAppinfo != null && !mergedAppinfo.isBlank()) {
                // Each section is joined with "; " only when something precedes it, so the text
                // never starts with a separator.
                if (desc.length() > 0) {
                    desc.append("; ");
                }
                desc.append(mergedAppinfo.trim());
            }
            if (versionValue != null && !versionValue.isBlank()) {
                if (desc.length() > 0) {
                    desc.append("; ");
                }
                // The version is always the last segment.
                desc.append("Version: ").append(versionValue.trim());
            }

            // Definitions that gather no text keep whatever description they already had;
            // otherwise it is replaced.
            if (desc.length() > 0) {
                ((ObjectNode) defNode).put("description", desc.toString());
            }
        }
    }

    /**
     * Check whether the matched declaration is an enumerated XSD simple type.
     */
    private boolean isEnumerationSimpleType(Element matched) {
        if (matched == null) {
            return false;
        }
        // Requires a namespace-aware DOM; elements parsed without namespaces have a null URI and
        // fail this check.
        if (!"http://www.w3.org/2001/XMLSchema".equals(matched.getNamespaceURI())) {
            return false;
        }
        if (!"simpleType".equals(matched.getLocalName())) {
            return false;
        }
        // The search covers all descendants, so an enumeration nested at any depth under the
        // simple type counts.
        NodeList enums = matched.getElementsByTagNameNS(
                "http://www.w3.org/2001/XMLSchema",
                "enumeration");
        return enums != null && enums.getLength() > 0;
    }

    /**
     * Join the trimmed texts of the direct {@code xs:annotation/xs:documentation} children
     * of the given element with single spaces.
     *
     * @return joined documentation text, or null when there is none
     */
    private String collectDocumentation(Element matched) {
        // Only annotation children directly under the element are read, so documentation on nested
        // declarations is not picked up.
        if (matched == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        NodeList children = matched.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            if (!"http://www.w3.org/2001/XMLSchema".equals(child.getNamespaceURI())
                    || !"annotation".equals(child.getLocalName())) {
                continue;
            }
            NodeList annChildren = child.getChildNodes();
            for (int j = 0; j < annChildren.getLength(); j++) {
                Node annNode = annChildren.item(j);
                if (!(annNode instanceof Element)) {
                    continue;
                }
                Element annChild = (Element) annNode;
                if (!"http://www.w3.org/2001/XMLSchema".equals(annChild.getNamespaceURI())
                        || !"documentation".equals(annChild.getLocalName())) {
                    continue;
                }
                String txt = annChild.getTextContent();
                if (txt != null && !txt.trim().isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    // Several documentation elements are joined with single spaces after trimming
                    // each one.
                    sb.append(txt.trim());
                }
            }
        }
        // Returns null, not an empty string, so callers can test absence.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Collect the direct {@code xs:annotation/xs:appinfo} entries of the given element,
     * joined with {@code "; "}. The last-modified date, contact point and release-note URL
     * entries are replaced by the current date, a fixed contact and a URL built from the version.
     *
     * @return joined appinfo text, or null when there is none
     */
    private String collectAppInfo(Element matched, String versionValue) {
        // A null element yields null, which the merge step treats as nothing to add.
        if (matched == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        NodeList children = matched.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            if (!"http://www.w3.org/2001/XMLSchema".equals(child.getNamespaceURI())
                    || !"annotation".equals(child.getLocalName())) {
                continue;
            }
            NodeList annChildren = child.getChildNodes();
            for (int j = 0; j < annChildren.getLength(); j++) {
                Node annNode = annChildren.item(j);
                if (!(annNode instanceof Element)) {
                    continue;
                }
                Element annChild = (Element) annNode;
                if (!"http://www.w3.org/2001/XMLSchema".equals(annChild.getNamespaceURI())
                        || !"appinfo".equals(annChild.getLocalName())) {
                    continue;
                }
                // Structured entries come from direct child elements of appinfo as "Label: Value"
                // strings.
                List<String> appinfoEntries = collectStructuredAppInfoEntries(annChild);
                // entrIndx always equals the list size, so each add at that index appends and
                // keeps the original order.
                int entrIndx = 0;
                List<String> appinfoEntriesUpdtd = new ArrayList<>();
                for (String appInfoEntr : appinfoEntries) {
                    // Three labels are substituted by prefix match: the last-modified entry gets
                    // today's date formatted yyyy-MM-dd, and the contact point entry gets a
                    // constant value.
                    if (appInfoEntr.startsWith("SchemaLastModifiedDate:")) {
                        appinfoEntriesUpdtd.add(entrIndx, "SchemaLastModifiedDate: "
                                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                    } else if (appInfoEntr.startsWith("SchemaContactPoint:")) {
                        appinfoEntriesUpdtd.add(entrIndx, "SchemaContactPoint: contact@standards.example");
                    } else if (appInfoEntr.startsWith("SchemaReleaseNoteURL:") && versionValue != null) {
                        // The release-note entry is rebuilt from the version, lowercased with
                        // underscores turned into hyphens, for example "V1_0" becomes "v1-0"; with
                        // a null version the entry falls to the else branch and is kept unchanged.
                        appinfoEntriesUpdtd.add(entrIndx, "SchemaReleaseNoteURL: https://docs.example/standards/en/st97/" + versionValue.toLowerCase().replace("_", "-") + "/release-notes.html");
                    } else {
                        appinfoEntriesUpdtd.add(entrIndx, appInfoEntr);
                    }
                    entrIndx++;
                }
                // appinfoEntriesUpdtd is empty only when appinfoEntries was empty, so this
                // assignment happens whenever there were structured entries.
                if (!appinfoEntriesUpdtd.isEmpty()) {
                    appinfoEntries = appinfoEntriesUpdtd;
                }
                if (!appinfoEntries.isEmpty()) {
                    parts.addAll(appinfoEntries);
                } else {
                    String txt = annChild.getTextContent();
                    if (txt != null && !txt.trim().isEmpty()) {
                        parts.add(txt.trim());
                    }
                }
            }
        }
        // Parts are joined with "; ", the same separator that addDelimitedParts later splits on.
        return parts.isEmpty() ? null : String.join("; ", parts);
    }

    /**
     * Collect structured {@code xs:appinfo} metadata entries as
     * {@code Label: Value} strings.
     *
     * <p>
     * This recognizes direct child elements under {@code xs:appinfo} and
     * preserves their local-name as a label.
     * </p>
     *
     * @param appinfoEl xs:appinfo element
     * @return normalized {@code Label: Value} entries in document order
     */
    private List<String> collectStructuredAppInfoEntries(Element appinfoEl) {
        // A null element yields an empty, mutable list rather than null.
        List<String> out = new ArrayList<>();
        if (appinfoEl == null) {
            return out;
        }
        NodeList kids = appinfoEl.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String localName = e.getLocalName();
            // getTextContent concatenates all descendant text, so nested markup inside an entry is
            // flattened into one value.
            String value = e.getTextContent();
            // Children with a blank name or blank text are skipped rather than emitted as empty
            // entries.
            if (localName == null || localName.trim().isEmpty() || value == null || value.trim().isEmpty()) {
                continue;
            }
            out.add(localName.trim() + ": " + value.trim());
        }
        return out;
    }

    /**
     * Merge local + schema-level appinfo text into
     * deterministic {@code ; }-delimited text while deduplicating repeated parts.
     *
     * @param localAppinfoText appinfo from matched declaration (nullable)
     * @param schemaLevelAppinfoText appinfo from document root schema annotations
     * (nullable)
     * @return merged appinfo text or null when empty
     */
    private String mergeAppInfoText(String localAppinfoText, String schemaLevelAppinfoText) {
        // A LinkedHashSet keeps first-seen order and drops exact duplicates; for example local "A;
        // B" with schema-level "B; C" gives "A; B; C".
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        addDelimitedParts(merged, localAppinfoText);
        addDelimitedParts(merged, schemaLevelAppinfoText);
        return merged.isEmpty() ? null : String.join("; ", merged);
    }

    /**
     * Split text by {@code ; } and add non-empty trimmed parts to target.
     *
     * @param target output set
     * @param text semicolon-delimited source text
     */
    private void addDelimitedParts(Set<String> target, String text) {
        if (target == null || text == null || text.isBlank()) {
            return;
        }
        // Splits on semicolons with any surrounding whitespace, so a value that itself contains a
        // semicolon becomes separate parts.
        String[] parts = text.split("\\s*;\\s*");
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) {
                continue;
            }
            // Parts are trimmed before insertion, so entries that differ only in spacing collapse
            // into one.
            target.add(p.trim());
        }
    }

    /**
     * Build one text fragment per {@code xs:enumeration} below the given element,
     * combining its documentation and value.
     */
    private List<String> collectEnumerationDocs(Element matched) {
        // A null element gives an empty list, which makes enumeration-based descriptions fall
        // through.
        List<String> docs = new ArrayList<>();
        if (matched == null) {
            return docs;
        }
        // Finds enumerations at any depth, so a complex type containing anonymous enumerated
        // simple types also yields fragments.
        NodeList enums = matched.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "enumeration");
        for (int i = 0; i < enums.getLength(); i++) {
            // The cast holds because getElementsByTagNameNS returns only elements.
            Element enumEl = (Element) enums.item(i);
            String val = enumEl.hasAttribute("value") ? enumEl.getAttribute("value") : null;
            // Extract documentation text
            String enumDocText = null;
            // Documentation is gathered from every annotation under the enumeration and joined
            // with spaces.
            NodeList anns = enumEl.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "annotation");
            for (int j = 0; j < anns.getLength(); j++) {
                Element ann = (Element) anns.item(j);
                NodeList docsNl = ann.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "documentation");
                for (int d = 0; d < docsNl.getLength(); d++) {
                    String txt = docsNl.item(d).getTextContent();
                    if (txt != null && !txt.trim().isEmpty()) {
                        enumDocText = enumDocText == null ? txt.trim() : (enumDocText + " " + txt.trim());
                    }
                }
            }
            // If both documentation text and a real value exist, join with ": "
            String fragment = null;
            // For example documentation "Doc text" with value "X" becomes "Doc text: X"; only one
            // of the two gives just that part, and neither gives no fragment.
            if (enumDocText != null && !enumDocText.isEmpty() && val != null && !val.isEmpty()) {
                fragment = enumDocText + ": " + val;
            } else if (enumDocText != null && !enumDocText.isEmpty()) {
                fragment = enumDocText; // doc only
            } else if (val != null && !val.isEmpty()) {
                fragment = val; // value only
            }
            if (fragment != null && !fragment.isEmpty()) docs.add(fragment);
        }
        return docs;
    }

    /**
     * Collect direct/nested particle names for content-model projection decisions.
     *
     * <p>
     * Returned names are canonicalized through {@link #particleKey(XsdIr.ElementRefOrDecl)}
     * so caller comparisons remain consistent with emitted property keys.
     * </p>
     */
    private Set<String> collectParticleNames(XsdIr.ModelGroup mg) {
        // A null group or null children yields an empty set.
        Set<String> names = new LinkedHashSet<>();
        if (mg == null || mg.children == null) return names;

        // Stack-based traversal pushes nested children, so names from nested groups come out in
        // reverse order; callers should treat the result as a set, not a sequence.
        Deque<Object> stack = new ArrayDeque<>(mg.children);
        while (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o instanceof XsdIr.ElementRefOrDecl p) {
                String key = particleKey(p);
                // Particles without a usable key are ignored, and duplicates collapse in the set.
                if (key != null && !key.isBlank()) names.add(key);
                continue;
            }
            // Anything that is neither a particle nor a group with children is skipped.
            if (o instanceof XsdIr.ModelGroup nested && nested.children != null) {
                for (Object child : nested.children) stack.push(child);
            }
        }
        return names;
    }

    /**
     * Resolve a named XSD simple/complex type into a JSON Schema {@code $ref} pointer.
     *
     * <p>
     * Resolution order:
     * 1) explicit {@link RefResolver} hook,
     * 2) {@link SchemaResolver} cross-document lookup by QName/local+ns,
     * 3) local same-namespace {@code #/$defs/<key>} fallback when the key was emitted
     * in this schema.
     * Returns {@code null} when the reference cannot be resolved with confidence.
     * </p>
     */
    private String resolveNamedTypeRef(String qname, String contextTargetNs, String defKeySuggestion) {
        // Blank or null names are unresolvable and return null immediately.
        if (qname == null || qname.trim().isEmpty()) return null;
        // Failures in the RefResolver hook are logged and swallowed so the next strategy still
        // runs; a blank result also falls through.
        try {
            // Try RefResolver strategy first
            if (resolver != null) {
                String ref = resolver.resolveRef(qname, contextTargetNs, defKeySuggestion);
                if (ref != null && !ref.isBlank()) return ref;
            }
        } catch (Throwable t) {
            LOGGER.log(Level.FINER, "resolveNamedTypeRef: resolver failed for {0}: {1}", new Object[]{qname, t.getMessage()});
        }
        try {
            // Try the bridge SchemaResolver if available (resolveRef(qname, ns, suggest, currentOutFile))
            if (schemaResolver != null) {
                // The local part is taken up front for the second SchemaResolver attempt.
                String local = stripNS(qname);
                // The qname is tried as given first; only if that yields nothing is the local name
                // retried with the namespace from resolveQNameNamespaceWithFallback.
                String ref = schemaResolver.resolveRef(qname, contextTargetNs, defKeySuggestion, currentOutFile);
                if (ref != null && !ref.isBlank()) return ref;

                if (local != null && !local.isBlank()) {
                    String ref2 = schemaResolver.resolveRef(
                            local,
                            resolveQNameNamespaceWithFallback(qname, contextTargetNs),
                            defKeySuggestion,
                            currentOutFile
                    );
                    if (ref2 != null && !ref2.isBlank()) return ref2;
                }
            }
        } catch (Throwable t) {
            LOGGER.log(Level.FINER, "resolveNamedTypeRef: schemaResolver failed for {0}: {1}", new Object[]{qname, t.getMessage()});
        }

        // Fallback: if the referenced type refers to the current namespace, emit local defs ref
        String ns = resolveQNameNamespaceWithFallback(qname, contextTargetNs);
        // Both conditions must hold: the namespace matches the current one and the suggested key
        // was registered in localTypeKeys; for example key "addressType" present gives
        // "#/$defs/addressType".
        if (sameNamespaceAsCurrent(ns, contextTargetNs) && this.localTypeKeys.contains(defKeySuggestion)) {
            return "#/$defs/" + defKeySuggestion;
        }
        // No resolution
        return null;
    }

    /**
     * Normalize mixed-content wrapper definitions from scalar {@code value} shape to deterministic anyOf schema.
     *
     * <p>
     * For mixed text/inline content carriers,
     * {@code value} may be inline text or structured object content (represented by the
     * companion {@code _mixedContentItem} helper). The rewrite is conservative and only
     * applies when:
     * 1) the corresponding mixed helper definition exists in the emitted root schema,
     * 2) the owner definition looks like a mixed carrier (object-like with a direct {@code value} property), and
     * 3) {@code value} does not already reference the helper.
     * </p>
     *
     * @param defObj definition object currently being post-processed in-place
     * @param rootSchema full emitted root schema used to verify helper {@code $defs} presence
     * @param ownerDefName definition name owning {@code defObj}
     */
    private void normalizeValuePropertyToAnyOf(ObjectNode defObj, ObjectNode rootSchema, String ownerDefName) {
        // Missing inputs or a blank owner name make this a no-op.
        if (defObj == null || rootSchema == null || ownerDefName == null || ownerDefName.isBlank()) return;

        // For example owner "Claim" gives helper key "Claim_mixedContentItem".
        String helperKey = buildMixedContentHelperKey(ownerDefName);
        JsonNode rootDefsNode = rootSchema.get("$defs");
        // Only the root schema's $defs is checked for the helper.
        if (!(rootDefsNode instanceof ObjectNode rootDefs) || !rootDefs.has(helperKey)) {
            // Only rewrite when the companion mixed-content helper exists in this emitted schema.
            return;
        }

        JsonNode props = defObj.get("properties");
        if (!(props instanceof ObjectNode propsObj)) return;

        JsonNode valueNode = propsObj.get("value");
        // Definitions without a value property are left untouched.
        if (valueNode == null) return;

        // Guard: apply only to object-like definitions carrying a direct value property.
        if (!looksLikeMixedContentCarrier(defObj)) return;

        // Do not rewrite if value already references the helper key for this owner.
        if (valuePropertyUsesHelper(valueNode, helperKey)) return;

        // The previous value schema is discarded and replaced wholesale by the helper-based
        // schema.
        propsObj.set("value", buildMixedValuePropertySchema(helperKey));
    }

    /**
     * True when the definition is object-like and has a direct {@code value} property.
     */
    private boolean looksLikeMixedContentCarrier(ObjectNode defObj) {
        if (defObj == null) return false;
        // looksObjectLike is checked first, so a non-object definition with a value property is
        // rejected.
        if (!JsonSchemaUtils.looksObjectLike(defObj)) return false;
        JsonNode propsNode = defObj.get("properties");
        if (!(propsNode instanceof ObjectNode props)) return false;
        if (!props.has("value")) return false;
        return true;
    }

    /**
     * True when a {@code $ref} to {@code #/$defs/<helperKey>} occurs anywhere inside the value schema.
     */
    private boolean valuePropertyUsesHelper(JsonNode valueNode, String helperKey) {
        // Null input or a blank key never matches.
        if (valueNode == null || helperKey == null || helperKey.isBlank()) return false;
        String wantedRef = "#/$defs/" + helperKey;

        // Walks objects and arrays depth-first with an explicit stack, avoiding recursion on deep
        // schemas.
        Deque<JsonNode> stack = new ArrayDeque<>();
        stack.push(valueNode);
        while (!stack.isEmpty()) {
            JsonNode node = stack.pop();
            if (node == null) continue;
            if (node.isObject()) {
                ObjectNode obj = (ObjectNode) node;
                Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String k = e.getKey();
                    JsonNode child = e.getValue();
                    // Only an exact textual match of "#/$defs/<helperKey>" counts; a ref to the
                    // same key by another path form does not.
                    if ("$ref".equals(k) && child != null && child.isTextual()) {
                        if (wantedRef.equals(child.asText())) return true;
                        continue;
                    }
                    // Scalar values other than $ref cannot hold refs, so only containers are
                    // pushed.
                    if (child != null && (child.isObject() || child.isArray())) stack.push(child);
                }
                continue;
            }
            if (node.isArray()) {
                for (JsonNode el : node) {
                    if (el != null && (el.isObject() || el.isArray())) stack.push(el);
                }
            }
        }
        return false;
    }

    /**
     * A null or blank owner gives "mixedContent_mixedContentItem", so the key is never just the
     * suffix.
     */
    private String buildMixedContentHelperKey(String ownerDefKey) {
        String base = ownerDefKey == null || ownerDefKey.trim().isEmpty()
                ? "mixedContent"
                : ownerDefKey.trim();
        return base + "_mixedContentItem";
    }

    /**
     * Compute canonical particle key.
     * If particle has refQName -> use toLowerCamelCase(stripNS)
     * Else if elementDecl -> use toLowerCamelCase(decl.name)
     * Else -> null
     */
    private String particleKey(XsdIr.ElementRefOrDecl p) {
        // A reference name takes precedence over a local declaration name; for example refQName
        // "ns:FooBar" yields the normalized form of "FooBar".
        if (p == null) return null;
        if (p.refQName != null && !p.refQName.isEmpty()) return toLowerCamelCaseBridge(stripNS(p.refQName));
        if (p.elementDecl != null && p.elementDecl.name != null && !p.elementDecl.name.isEmpty())
            return toLowerCamelCaseBridge(p.elementDecl.name);
        // Null means the particle has no name to key on; callers skip it.
        return null;
    }


    /**
     * Apply particle occurrence semantics to a generated property schema.
     *
     * <p>
     * Non-repeating occurrences ({@code maxOccurs <= 1} and not unbounded) return the
     * schema unchanged. Repeating occurrences project to a {@code type=array}
     * property schema and attach {@code minItems}/{@code maxItems} where applicable so
     * cardinality semantics are preserved in standalone JSON Schema output.
     * </p>
     *
     * @param particleSchema generated property schema before occurrence projection
     * @param minOccurs normalized minimum occurrences
     * @param maxOccurs normalized maximum occurrences ({@link Integer#MAX_VALUE} means unbounded)
     * @return particle schema with occurrence semantics applied (array projection when repeating)
     */
    private JsonNode applyParticleOccursToPropertySchema(JsonNode particleSchema, int minOccurs, int maxOccurs) {
        // Null stays null so callers can detect a failed particle build.
        if (particleSchema == null) return null;

        // maxOccurs 0 or 1 counts as non-repeating and returns the input schema itself, not a
        // copy.
        boolean repeating = (maxOccurs == Integer.MAX_VALUE || maxOccurs > 1);
        if (!repeating) return particleSchema;

        // An existing array schema is tightened instead of wrapped in another array, so the input
        // is deep-copied before it is changed.
        if (particleSchema.isObject() && "array".equals(particleSchema.path("type").asText(null))) {
            ObjectNode arr = ((ObjectNode) particleSchema).deepCopy();
            int currentMin = arr.has("minItems") ? arr.path("minItems").asInt(0) : 0;
            // minItems only rises; for example an existing 1 with minOccurs 2 becomes 2, while an
            // existing 3 stays 3.
            if (minOccurs > currentMin) arr.put("minItems", minOccurs);
            if (maxOccurs > 0 && maxOccurs != Integer.MAX_VALUE) {
                int currentMax = arr.has("maxItems") ? arr.path("maxItems").asInt(Integer.MAX_VALUE) : Integer.MAX_VALUE;
                // maxItems only falls; for example an existing 10 with maxOccurs 5 becomes 5, and
                // an unbounded maxOccurs leaves it unchanged.
                if (currentMax == Integer.MAX_VALUE || currentMax > maxOccurs) arr.put("maxItems", maxOccurs);
            }
            return arr;
        }

        // Other schemas are wrapped as items of a new array, copied so the caller's node stays
        // unshared.
        ObjectNode arr = mapper.createObjectNode();
        arr.put("type", "array");
        arr.set("items", particleSchema.deepCopy());
        applyOccursToArray(arr, minOccurs, maxOccurs);
        return arr;
    }

    /**
     * minOccurs 0 adds no minItems, and an unbounded or non-positive maxOccurs adds no maxItems;
     * existing values are overwritten.
     */
    private void applyOccursToArray(ObjectNode arr, int minOccurs, int maxOccurs) {
        if (arr == null) return;
        if (minOccurs > 0) arr.put("minItems", minOccurs);
        if (maxOccurs > 0 && maxOccurs != Integer.MAX_VALUE) arr.put("maxItems", maxOccurs);
    }

    /**
     * Copies field references, not deep copies, and overwrites same-named fields in dst.
     */
    private void copyFields(ObjectNode src, ObjectNode dst) {
        if (src == null || dst == null) return;
        Iterator<String> it = src.fieldNames();
        while (it.hasNext()) {
            String fn = it.next();
            dst.set(fn, src.get(fn));
        }
    }

    /**
     * @param qname XML QName
     * @return the local part after the first colon, or the input when it has no prefix
     */
    private String stripNS(String qname) {
        // Splits at the first colon, so "a:b:c" gives "b:c"; a name without a colon is returned
        // unchanged.
        if (qname == null) return null;
        int idx = qname.indexOf(':');
        return idx >= 0 ? qname.substring(idx + 1) : qname;
    }

    /**
     * Exceptions from the normalizer are swallowed and the raw string is returned, so key building
     * never fails on an odd name.
     */
    private String toLowerCamelCaseBridge(String s) {
        if (s == null) return null;
        try {
            return normalizer.apply(s);
        } catch (Throwable t) {
            // conservative fallback: return raw string (no exception)
            return s;
        }
    }

    /** Helper to test same-namespace semantics between target and context namespace. */
    private boolean sameNamespaceAsCurrent(String targetNs, String ctxNs) {
        // Null namespaces compare as the empty string, so a null target matches an empty or absent
        // current namespace.
        String lhs = targetNs == null ? "" : targetNs.trim();
        // currentTargetNamespace, when non-blank, takes precedence over ctxNs; for example current
        // "A", context "B" and target "A" compare equal.
        String rhs = currentTargetNamespace != null && !currentTargetNamespace.isBlank() ? currentTargetNamespace.trim() : (ctxNs == null ? "" : ctxNs.trim());
        return lhs.equals(rhs);
    }
}
