/*
 * Translates a normalized XSD intermediate representation into JSON Schema nodes built with
 * Jackson's ObjectMapper. QName heads resolve to namespaces through fixed prefixes first, then the
 * current document's prefix bindings, then QNameUtils. Those namespaces and normalized keys drive
 * a scoped lookup that tries an exact match, the document namespace, the translator namespace and
 * finally a unique key-only match. Refs to types in other files come from SchemaResolver, then
 * RefResolver, then a file-name pattern, and read currentOutFile and currentTargetNamespace, so
 * both must be set for the file being emitted. Built-in XSD types map inline to type, range,
 * format or pattern constraints, and mixed repeating choices and repeating groups are reshaped
 * into object or array schemas.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.dalritix.NsTypeKey;
import org.dalritix.QNameUtils;
import org.dalritix.util.JsonSchemaUtils;

/**
 * Converts an XsdIr (normalized intermediate representation) into JSON Schema.
 */
public class XsdIrToJsonSchema {

    /**
     * Resolver failures in makeExternalRef are logged here at FINER and never rethrown, so they
     * stay hidden at default log levels.
     */
    private static final Logger LOGGER = Logger.getLogger("org.dalritix");
    /**
     * Creates every ObjectNode and ArrayNode this class emits.
     */
    private final ObjectMapper mapper;
    /**
     * Chooses how wrapped mixed objects with attributes are closed: additionalProperties false
     * when true, unevaluatedProperties false otherwise.
     */
    private final boolean xsdAligned;
    /**
     * Applied to attribute names before they become property names, and to local type names to
     * build the suggestion passed to resolvers and used in the fallback ref pattern.
     */
    private final Function<String, String> normalizer;

    // resolver used for external refs
    private final RefResolver resolver; // may be null
    /**
     * Not final, so it can be assigned after construction; when non-null it is consulted before
     * resolver and is the only resolver that receives currentOutFile.
     */
    private SchemaResolver schemaResolver;

    // current output file being emitted
    private Path currentOutFile;

    // current XML target namespace.
    // It is used to reduce ambiguity when resolving QName heads to unqualified names.
    private String currentTargetNamespace;

    // helper: resolve QName-head namespace for fallback lookups (defaultNs must win for unprefixed refs)
    private String resolveQNameNamespaceWithFallback(String qname, String fallbackTargetNs) {
        // Passing a null document skips the prefix-binding step, so a prefixed head other than xs,
        // xsd, xml or xmlns goes straight to QNameUtils, while an unprefixed head returns the
        // trimmed fallback.
        return resolveQNameNamespace(qname, null, fallbackTargetNs);
    }

    /**
     * Resolve namespace for a QName head while honoring the current document prefix bindings.
     *
     * Priority order:
     *   1) XSD prefix (xs/xsd) => XML Schema namespace
     *   2) well-known xml/xmlns prefixes
     *   3) currentDoc.namespacePrefixes
     *   4) unprefixed / fallback resolution (QNameUtils)
     */
    private String resolveQNameNamespace(String qname, XsdIr.SchemaDoc currentDoc, String fallbackTargetNs) {
        // A null fallback becomes "", so null, blank, unprefixed and empty-prefix input all yield
        // a non-null result.
        String fallback = (fallbackTargetNs == null ? "" : fallbackTargetNs.trim());

        if (qname == null)
            return fallback;
        String q = qname.trim();
        if (q.isEmpty())
            return fallback;

        // Only the first colon splits the head, so "a:b:c" gives the prefix "a".
        int idx = q.indexOf(':');
        // For example "Foo" with fallback " urn:x " returns "urn:x" without consulting any prefix
        // table.
        if (idx < 0) {
            // unprefixed: defaultNs-wins behavior
            return fallback;
        }

        // The prefix is trimmed, and the fixed xs, xsd, xml and xmlns checks run before the
        // document bindings, so a document that binds xs to some other URI still gets the XML
        // Schema namespace.
        String prefix = q.substring(0, idx).trim();
        if (prefix.isEmpty())
            return fallback;

        // XSD prefix conventions
        if ("xs".equals(prefix) || "xsd".equals(prefix))
            return "http://www.w3.org/2001/XMLSchema";
        if ("xml".equals(prefix))
            return "http://www.w3.org/XML/1998/namespace";
        if ("xmlns".equals(prefix))
            return "http://www.w3.org/2000/xmlns/";

        // current-document prefix bindings
        if (currentDoc != null && currentDoc.namespacePrefixes != null) {
            // A blank binding is ignored and falls through to QNameUtils; a non-blank one is
            // returned trimmed.
            String mapped = currentDoc.namespacePrefixes.get(prefix);
            if (mapped != null && !mapped.trim().isEmpty())
                return mapped.trim();
        }

        // last-resort: delegate to existing helper
        return QNameUtils.resolveNamespaceWithFallback(qname, fallbackTargetNs);
    }

    /*
     * Resolve type key using namespace-aware lookup:
     *   - try exact (ns, key)
     *   - try current-document namespace (currentDoc.targetNamespace)
     *   - try current translator target namespace
     *   - key-only match if it is unique
     *
     * Returns the match, else null.
     */
    private <T> T lookupScopedByNamespaceThenKey(
            Map<NsTypeKey, T> scopedMap,
            String ns,
            String normalizedKey,
            XsdIr.SchemaDoc currentDoc) {

        // Null namespace and key become "", so a null namespace still allows an exact lookup under
        // the empty namespace.
        String safeNs = (ns == null ? "" : ns.trim());
        String safeKey = (normalizedKey == null ? "" : normalizedKey.trim());
        if (scopedMap == null || safeKey.isEmpty())
            return null;

        // 1) exact namespace+key
        T exact = scopedMap.get(new NsTypeKey(safeNs, safeKey));
        // An exact hit wins even when other namespaces hold an entry with the same key.
        if (exact != null)
            return exact;

        // 2) try current-document target namespace (helps key-only registries)
        if (currentDoc != null && currentDoc.targetNamespace != null && !currentDoc.targetNamespace.trim().isEmpty()) {
            // The document's own target namespace is tried before the translator's
            // currentTargetNamespace, so it wins when both hold the key.
            T curDoc = scopedMap.get(new NsTypeKey(currentDoc.targetNamespace.trim(), safeKey));
            if (curDoc != null)
                return curDoc;
        }

        // 3) last-resort: try current translator target namespace
        if (currentTargetNamespace != null && !currentTargetNamespace.trim().isEmpty()) {
            T curTranslator = scopedMap.get(new NsTypeKey(currentTargetNamespace.trim(), safeKey));
            if (curTranslator != null)
                return curTranslator;
        }

        // 4) KEY-ONLY FALLBACK: if a unique match exists across scoped entries,
        // use it (avoid ambiguous resolution)
        T found = null;
        // The key-only scan is linear in the map size and runs only when the three direct lookups
        // all miss.
        boolean ambiguous = false;
        for (Map.Entry<NsTypeKey, T> e : scopedMap.entrySet()) {
            NsTypeKey k = e.getKey();
            if (k == null || k.key == null)
                continue;
            if (!safeKey.equals(k.key))
                continue;
            // Values are compared by reference, so several keys sharing one object still count as
            // one match: {(a,T):X, (b,T):X} gives X, while {(a,T):X, (b,T):Y} gives null.
            if (found == null) {
                found = e.getValue();
                continue;
            }
            // If we find another with the same key but different value -> ambiguous
            if (found != e.getValue()) {
                ambiguous = true;
                break;
            }
        }
        // With no matching entry found is still null, so a miss and an ambiguous key both return
        // null.
        if (!ambiguous)
            return found;

        return null;
    }

    /** Build external ref via resolver or default pattern. */
    private String makeExternalRef(String local, String targetNs) {
        // A blank local name returns null before the normalizer runs, so the normalizer never
        // receives null from here.
        if (local == null || local.trim().isEmpty())
            return null;
        String suggestion = normalizer.apply(local);

        // prefer SchemaResolver if present
        if (schemaResolver != null) {
            // Any Throwable, including runtime exceptions, is logged and ignored, and a null or
            // blank ref also falls through to the next option.
            try {
                // resolveRef receives local type id, targetNs, suggested name and
                // currentOutFile
                String ref = schemaResolver.resolveRef(local, targetNs, suggestion, currentOutFile);
                if (ref != null && !ref.isBlank())
                    return ref;
            } catch (Throwable t) {
                // non-fatal: fallback to the original resolver or naive pattern
                LOGGER.log(Level.FINER, "makeExternalRef: schemaResolver failed for {0}: {1}",
                        new Object[] { local, t.getMessage() });
            }
        }

        // fallback: simple resolver (RefResolver) if present
        if (resolver != null) {
            // RefResolver gets no output path; if it also fails or returns blank, the naive
            // pattern follows, e.g. "Foo" with an identity normalizer gives "Foo.json#/$defs/Foo".
            try {
                String ref = resolver.resolveRef(local, targetNs, suggestion);
                if (ref != null && !ref.isBlank())
                    return ref;
            } catch (Throwable t) {
                LOGGER.log(Level.FINER, "makeExternalRef: resolver failed for {0}: {1}",
                        new Object[] { local, t.getMessage() });
            }
        }
        // fallback naive pattern
        return suggestion + ".json#/$defs/" + suggestion;
    }

    /** Treat common xs:* built-ins as inline and don't emit refs. */
    private boolean isXsdBuiltIn(String local) {
        // Null is never a built-in; matching is trimmed and case-insensitive under ROOT locale,
        // but a prefix is not stripped, so "xs:string" returns false while " String " returns
        // true.
        if (local == null)
            return false;
        String l = local.trim().toLowerCase(java.util.Locale.ROOT);

        // core string & simple types
        switch (l) {
            // Every label falls through to one return true; the family comments only group the
            // names, and each name has its own case in mapXsdBuiltInToJsonDef.
            case "string":
            case "normalizedstring":
            case "token":
            case "language":
            case "name":
            case "ncname":
            case "nmtoken":
            case "nmtokens":
            case "id":
            case "idref":
            case "idrefs":
            case "entities":
                // numeric & boolean family
            case "boolean":
            case "decimal":
            case "float":
            case "double":
            case "integer":
            case "long":
            case "int":
            case "short":
            case "byte":
            case "nonnegativeinteger":
            case "nonpositiveinteger":
            case "positiveinteger":
            case "negativeinteger":
            case "unsignedlong":
            case "unsignedint":
            case "unsignedshort":
            case "unsignedbyte":
                // date/time family
            case "date":
            case "datetime":
            case "time":
            case "duration":
            case "gyear":
            case "gyearmonth":
            case "gmonth":
            case "gday":
            case "gmonthday":
                // misc
            case "anyuri":
            case "qname":
            case "notation":
            case "hexbinary":
            case "base64binary":
                // generic any
            case "anysimpletype":
            case "anytype":
                return true;
            // Any other local name, including a prefixed one, is treated as a non-built-in.
            default:
                return false;
        }
    }

    /** Map common xsd builtins into a small type-mapping JSON representation. */
    private ObjectNode mapXsdBuiltInToJsonDef(String local) {
        // A new node is built on every call, so callers may change the result freely.
        ObjectNode node = mapper.createObjectNode();
        // A null name maps to an unconstrained string.
        if (local == null) {
            node.put("type", "string");
            return node;
        }
        // Lowercasing lets "dateTime" and "DATETIME" both reach the "datetime" case.
        String l = local.trim().toLowerCase(java.util.Locale.ROOT);
        switch (l) {
            case "string":
            case "token":
            case "anysimpletype":
                node.put("type", "string");
                break;
            case "normalizedstring":
                node.put("type", "string");
                // Rejects values containing carriage return, line feed or tab anywhere.
                node.put("pattern", "^[^\\r\\n\\t]*$");
                break;
            case "boolean":
                node.put("type", "boolean");
                break;
            case "decimal":
            case "float":
            case "double":
                node.put("type", "number");
                break;
            case "integer":
                node.put("type", "integer");
                break;
            case "long":
                node.put("type", "integer");
                // The full Java long range is written as numeric bounds.
                node.put("minimum", Long.MIN_VALUE);
                node.put("maximum", Long.MAX_VALUE);
                break;
            case "int":
                node.put("type", "integer");
                node.put("minimum", Integer.MIN_VALUE);
                node.put("maximum", Integer.MAX_VALUE);
                break;
            case "short":
                node.put("type", "integer");
                node.put("minimum", -32768);
                node.put("maximum", 32767);
                break;
            case "byte":
                node.put("type", "integer");
                node.put("minimum", -128);
                node.put("maximum", 127);
                break;
            case "nonnegativeinteger":
                node.put("type", "integer");
                node.put("minimum", 0);
                break;
            case "nonpositiveinteger":
                node.put("type", "integer");
                node.put("maximum", 0);
                break;
            case "positiveinteger":
                node.put("type", "integer");
                node.put("minimum", 1);
                break;
            case "negativeinteger":
                node.put("type", "integer");
                node.put("maximum", -1);
                break;
            case "unsignedlong":
                node.put("type", "integer");
                node.put("minimum", 0);
                node.put("maximum", 18446744073709551615D);
                break;
            case "unsignedint":
                node.put("type", "integer");
                node.put("minimum", 0);
                // The literal exceeds the int range, so the long overload of put is used.
                node.put("maximum", 4294967295L);
                break;
            case "unsignedshort":
                node.put("type", "integer");
                node.put("minimum", 0);
                node.put("maximum", 65535);
                break;
            case "unsignedbyte":
                node.put("type", "integer");
                node.put("minimum", 0);
                node.put("maximum", 255);
                break;
            case "date":
                node.put("type", "string");
                node.put("format", "date");
                break;
            case "datetime":
                node.put("type", "string");
                node.put("format", "date-time");
                break;
            case "time":
                node.put("type", "string");
                node.put("format", "time");
                break;
            case "duration":
                node.put("type", "string");
                // Accepts values such as "P1Y2M" or "-PT1.5S"; only the seconds part may carry a
                // fraction.
                node.put("pattern", "^[-+]?P(\\d+Y)?(\\d+M)?(\\d+D)?(T(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?$");
                break;
            case "gyear":
                node.put("type", "string");
                // Exactly four digits with an optional leading minus; five-digit years do not
                // match.
                node.put("pattern", "^-?\\d{4}$");
                break;
            case "gyearmonth":
                node.put("type", "string");
                node.put("pattern", "^-?\\d{4}-(0[1-9]|1[0-2])$");
                break;
            case "gmonth":
                node.put("type", "string");
                // Matches "--" followed by a month 01 to 12, e.g. "--07".
                node.put("pattern", "^--(0[1-9]|1[0-2])$");
                break;
            case "gday":
                node.put("type", "string");
                // Matches "---" followed by a day 01 to 31, e.g. "---09".
                node.put("pattern", "^---(0[1-9]|[12][0-9]|3[01])$");
                break;
            case "gmonthday":
                node.put("type", "string");
                node.put("pattern", "^--(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])$");
                break;
            case "anyuri":
                node.put("type", "string");
                node.put("format", "uri");
                break;
            case "qname":
                node.put("type", "string");
                // Matches ASCII prefix:local forms such as "a:b".
                node.put("pattern", "^[A-Za-z_][A-Za-z0-9_.-]*:[A-Za-z_][A-Za-z0-9_.-]*$");
                break;
            case "notation":
                node.put("type", "string");
                break;
            case "hexbinary":
                node.put("type", "string");
                // The star quantifier lets the empty string match.
                node.put("pattern", "^[0-9A-Fa-f]*$");
                break;
            case "base64binary":
                node.put("type", "string");
                // Base64 content is declared through contentEncoding instead of a pattern, so
                // characters are not checked by a regex.
                node.put("contentEncoding", "base64");
                break;
            // The node is left empty, which in JSON Schema accepts any value.
            case "anytype":
                // no typing/morphology
                break;
            // string-family XSD built-ins with minimal restrictions
            case "id":
            case "idref":
                node.put("type", "string");
                // XSD ID/IDREF = NCName
                node.put("pattern", "^[A-Za-z_][A-Za-z0-9_.-]*$");
                break;
            case "idrefs":
            case "entities":
                node.put("type", "string");
                // whitespace-separated NCName list
                node.put("pattern", "^[A-Za-z_][A-Za-z0-9_.-]*(\\s+[A-Za-z_][A-Za-z0-9_.-]*)*$");
                break;
            case "language":
                node.put("type", "string");
                // RFC-ish xml:lang (does not attempt full BCP47 compliance)
                node.put("pattern", "^[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*$");
                break;
            case "nmtoken":
                node.put("type", "string");
                // Restricted to ASCII letters, digits and _ . : - with at least one character.
                node.put("pattern", "^[A-Za-z0-9_.:-]+$");
                break;
            case "nmtokens":
                node.put("type", "string");
                node.put("pattern", "^[A-Za-z0-9_.:-]+(\\s+[A-Za-z0-9_.:-]+)*$");
                break;
            case "name":
                node.put("type", "string");
                // Name = NameStartChar + NameChars, allows colon
                node.put("pattern", "^[A-Za-z_][A-Za-z0-9_.:-]*$");
                break;
            case "ncname":
                node.put("type", "string");
                // simple NCName (no colon)
                node.put("pattern", "^[A-Za-z_][A-Za-z0-9_.-]*$");
                break;
            // Only reached for names outside the built-in list, which become plain strings.
            default:
                node.put("type", "string");
                break;
        }
        return node;
    }

    /**
     * Prefixes each regex metacharacter with a backslash so literal text can be embedded in a
     * pattern; "a.b*" becomes "a\.b\*", null or empty input gives "", and the builder is sized for
     * the worst case where every character is escaped.
     */
    private String escapeJsonSchemaRegexLiteral(String text) {
        if (text == null || text.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\\':
                case '^':
                case '$':
                case '.':
                case '[':
                case ']':
                case '|':
                case '?':
                case '*':
                case '+':
                case '(':
                case ')':
                case '{':
                case '}':
                    sb.append('\\').append(ch);
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * True only for a mixed complex type whose top content model is a choice allowing more than
     * one occurrence; maxOccurs 1 gives false.
     */
    private boolean isMixedChoiceUnbounded(XsdIr.ComplexType ct) {
        if (ct == null || !ct.mixed || ct.contentModel == null)
            return false;
        XsdIr.ModelGroup mg = ct.contentModel;
        return mg.kind == XsdIr.ModelGroup.Kind.CHOICE && (mg.maxOccurs == Integer.MAX_VALUE || mg.maxOccurs > 1);
    }

    /**
     * Builds a wrapper object whose "value" is either a string or an array of items referring to
     * #/$defs/ under the helper key, plus one property per named attribute. Without attributes the
     * result is anyOf the wrapper and a single-property object keyed by pattern properties; with
     * attributes only the closed wrapper is returned.
     */
    private ObjectNode buildMixedChoiceUnboundedSchema(
            XsdIr.ComplexType ct,
            XsdIr.SchemaDoc doc,
            String contextTargetNs,
            String defKeySuggestion) {

        // The same key is used by the array items' local $ref and by the pattern properties, so
        // both branches point at one definition name.
        String helperKey = buildMixedContentHelperKey(defKeySuggestion);
        ObjectNode wrapped = mapper.createObjectNode();
        wrapped.put("type", "object");

        ObjectNode wrappedProps = mapper.createObjectNode();
        ArrayNode wrappedReq = mapper.createArrayNode();

        ObjectNode valueSchema = mapper.createObjectNode();
        ArrayNode valueAnyOf = mapper.createArrayNode();

        ObjectNode stringBranch = mapper.createObjectNode();
        stringBranch.put("type", "string");
        valueAnyOf.add(stringBranch);

        ObjectNode arrayBranch = mapper.createObjectNode();
        arrayBranch.put("type", "array");
        ObjectNode itemsRef = mapper.createObjectNode();
        itemsRef.put("$ref", "#/$defs/" + helperKey);
        arrayBranch.set("items", itemsRef);
        valueAnyOf.add(arrayBranch);

        valueSchema.set("anyOf", valueAnyOf);
        wrappedProps.set("value", valueSchema);

        boolean hasAttributes = false;
        if (ct.attributes != null) {
            for (XsdIr.Attribute at : ct.attributes) {
                // Referenced attributes use their QName with the namespace stripped, otherwise the
                // local name; nameless attributes are skipped and do not set hasAttributes.
                String propName = (at.refQName != null ? stripNS(at.refQName) : at.name);
                if (propName == null || propName.trim().isEmpty())
                    continue;
                hasAttributes = true;
                // Normalizing after the blank check makes the property key and the required entry
                // use the same normalized name.
                propName = normalizer.apply(propName);

                ObjectNode attrSchema = buildAttributeSchema(at, contextTargetNs, defKeySuggestion);
                wrappedProps.set(propName, attrSchema);

                // The use value is compared ignoring case; any other value leaves the property
                // optional.
                if ("required".equalsIgnoreCase(at.use))
                    wrappedReq.add(propName);
            }
        }

        wrapped.set("properties", wrappedProps);
        if (wrappedReq.size() > 0) {
            wrapped.set("required", JsonSchemaUtils.dedupeRequired(mapper, wrappedReq));
        }

        // Attach the mixed content item to the wrapped object itself.
        attachMixedContentItem(wrapped, ct, doc, defKeySuggestion, contextTargetNs);

        // Reached when no attribute produced a property, so an instance may also be a bare
        // single-key object instead of the wrapper.
        if (!hasAttributes) {
            ObjectNode directMixedObject = mapper.createObjectNode();
            directMixedObject.put("type", "object");
            // Equal min and max of 1 with additionalProperties false force exactly one property,
            // whose name must match one of the pattern properties.
            directMixedObject.put("minProperties", 1);
            directMixedObject.put("maxProperties", 1);
            directMixedObject.put("additionalProperties", false);
            // A new set is passed on each call, so names collected on earlier calls do not carry
            // over.
            Set<String> allowedNames = collectEffectiveMixedParticleNames(
                    ct,
                    doc,
                    contextTargetNs,
                    new LinkedHashSet<>());
            ObjectNode patternProps = buildMixedPatternProperties(allowedNames, helperKey, contextTargetNs);
            directMixedObject.set("patternProperties", patternProps);

            ObjectNode out = mapper.createObjectNode();
            ArrayNode anyOf = mapper.createArrayNode();
            anyOf.add(wrapped);
            anyOf.add(directMixedObject);
            out.set("anyOf", anyOf);
            return out;
        }

        // Always true here, since the attribute-free case has already returned; an existing
        // additionalProperties or unevaluatedProperties on the wrapper is kept as is.
        if (hasAttributes) {
            if (xsdAligned) {
                if (!wrapped.has("additionalProperties") && !wrapped.has("unevaluatedProperties")) {
                    wrapped.put("additionalProperties", false);
                }
            } else {
                if (!wrapped.has("additionalProperties") && !wrapped.has("unevaluatedProperties")) {
                    wrapped.put("unevaluatedProperties", false);
                }
            }
        }
        return wrapped;
    }

    /**
     * Rewrites a repeating group's object schema in place so each property describes all
     * occurrences of the group combined, turning every property into an array through
     * buildRepeatedGroupImmediateChildSchema. Required names are rebuilt, and allOf, anyOf and
     * oneOf children are adapted recursively with the same bounds.
     */
    private void adaptRepeatingGroupObjectNode(ObjectNode obj, int groupMinOccurs, int groupMaxOccurs) {
        if (obj == null)
            return;

        JsonNode propsNode = obj.get("properties");
        JsonNode reqNode = obj.get("required");

        Set<String> requiredNames = new LinkedHashSet<>();
        // Non-text entries in required are dropped from the names considered.
        if (reqNode instanceof ArrayNode) {
            for (JsonNode n : (ArrayNode) reqNode) {
                if (n != null && n.isTextual())
                    requiredNames.add(n.asText());
            }
        }

        if (propsNode instanceof ObjectNode props) {
            // Names are copied first so replacements through props.set happen outside the live
            // field-name iterator.
            List<String> propNames = new ArrayList<>();
            props.fieldNames().forEachRemaining(propNames::add);

            for (String propName : propNames) {
                JsonNode propSchema = props.get(propName);
                boolean requiredPerGroupOccurrence = requiredNames.contains(propName);

                JsonNode adapted = buildRepeatedGroupImmediateChildSchema(
                        propSchema,
                        requiredPerGroupOccurrence,
                        groupMinOccurs,
                        groupMaxOccurs);

                // A null result only comes from a null child schema, and the property is then left
                // unchanged.
                if (adapted != null) {
                    props.set(propName, adapted);
                }
            }

            // With a positive group minimum the required list is rewritten deduplicated; when no
            // text names exist the keyword is removed entirely.
            if (groupMinOccurs > 0 && !requiredNames.isEmpty()) {
                ArrayNode reqOut = mapper.createArrayNode();
                for (String name : requiredNames)
                    reqOut.add(name);
                obj.set("required", JsonSchemaUtils.dedupeRequired(mapper, reqOut));
            } else if (requiredNames.isEmpty()) {
                obj.remove("required");
            }
        }

        // Only ObjectNode children of these combinators are visited; schemas nested inside
        // properties are not adapted.
        for (String comp : new String[] { "allOf", "anyOf", "oneOf" }) {
            JsonNode arr = obj.get(comp);
            if (arr instanceof ArrayNode) {
                for (JsonNode child : (ArrayNode) arr) {
                    if (child instanceof ObjectNode) {
                        adaptRepeatingGroupObjectNode((ObjectNode) child, groupMinOccurs, groupMaxOccurs);
                    }
                }
            }
        }
    }

    /**
     * Turns one property schema into an array covering every occurrence of its group, scaling
     * existing array bounds or wrapping a plain schema as items; the input is never changed.
     */
    private JsonNode buildRepeatedGroupImmediateChildSchema(
            JsonNode childSchema,
            boolean requiredPerGroupOccurrence,
            int groupMinOccurs,
            int groupMaxOccurs) {
        if (childSchema == null)
            return null;

        // Negative group minimums are clamped to 0.
        int effectiveGroupMin = Math.max(0, groupMinOccurs);
        // A maximum of 0, a negative one, or Integer.MAX_VALUE is treated as unbounded, so no
        // maxItems is derived from the group.
        boolean finiteGroupMax = groupMaxOccurs > 0 && groupMaxOccurs != Integer.MAX_VALUE;

        // For an existing array the per-group minimum is multiplied: minItems 2 with group min 3
        // gives 6, and a required array with minItems 0 and group min 3 gets 3.
        if (childSchema.isObject() && "array".equals(childSchema.path("type").asText(null))) {
            // Deep-copied so the caller's node survives until props.set replaces it.
            ObjectNode arr = ((ObjectNode) childSchema).deepCopy();

            int perGroupMin = arr.has("minItems") ? arr.path("minItems").asInt(0) : 0;
            int totalMin = perGroupMin * effectiveGroupMin;
            if (requiredPerGroupOccurrence && effectiveGroupMin > 0 && totalMin == 0) {
                totalMin = effectiveGroupMin;
            }
            // When the product is 0, any existing minItems is kept unchanged.
            if (totalMin > 0)
                arr.put("minItems", totalMin);

            if (finiteGroupMax) {
                int perGroupMax = arr.has("maxItems") ? arr.path("maxItems").asInt(Integer.MAX_VALUE)
                        : Integer.MAX_VALUE;
                // An array with no maxItems stays unbounded even when the group maximum is finite.
                if (perGroupMax != Integer.MAX_VALUE) {
                    // Multiplied as long to avoid int overflow and capped at Integer.MAX_VALUE;
                    // maxItems 10 with group max 5 gives 50.
                    long totalMax = (long) perGroupMax * (long) groupMaxOccurs;
                    if (totalMax > Integer.MAX_VALUE)
                        totalMax = Integer.MAX_VALUE;
                    arr.put("maxItems", (int) totalMax);
                }
            }
            return arr;
        }

        // A non-array schema becomes the items of a new array; a required string in a group of 2
        // to 4 gives minItems 2 and maxItems 4.
        ObjectNode arr = mapper.createObjectNode();
        arr.put("type", "array");
        arr.set("items", childSchema.deepCopy());
        if (requiredPerGroupOccurrence && effectiveGroupMin > 0)
            arr.put("minItems", effectiveGroupMin);
        if (finiteGroupMax)
            arr.put("maxItems", groupMaxOccurs);
        return arr;
    }

}
