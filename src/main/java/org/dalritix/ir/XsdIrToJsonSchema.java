/*
 * Translates one XSD intermediate-representation schema document into a Draft 2020-12 JSON Schema
 * object tree built with Jackson. Callers set options through the setters and call setSchemaScope,
 * which indexes every in-scope document's top-level elements and named types; they then call
 * translate once per document. translate fills a fresh $defs object in a fixed order (complex
 * types, simple types, top-level elements, attribute groups). It then moves nested $defs blocks up
 * to the root and adds one required root property per top-level element. Per-translation state
 * such as the current namespace, the root $defs and the usage-site caches lives in instance fields
 * and is reset at the start of each call, so one instance cannot run two translations at the same
 * time.
 */
package org.dalritix.ir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.dalritix.NsTypeKey;
import org.dalritix.util.JsonSchemaUtils;

/*
 * Converts the XSD IR to Draft 2020-12 JSON Schema documents.
 */
public class XsdIrToJsonSchema {

  private static final Logger LOGGER = Logger.getLogger("org.dalritix");

  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * Index of top-level elements across all documents given to setSchemaScope, keyed by trimmed
   * namespace and normalized local name; only the first declaration of a key is kept.
   */
  private final Map<NsTypeKey, XsdIr.ElementDecl> scopedTopLevelElements = new LinkedHashMap<>();

  /**
   * Same index for named complex types; when a type name is checked, this map is consulted before
   * the simple-type map.
   */
  private final Map<NsTypeKey, XsdIr.ComplexType> scopedComplexTypes = new LinkedHashMap<>();

  /**
   * Same index for named simple types.
   */
  private final Map<NsTypeKey, XsdIr.SimpleType> scopedSimpleTypes = new LinkedHashMap<>();

  /**
   * Memoizes whether an element needs unevaluatedProperties false at its usage site, keyed as
   * EL|namespace|name|identity hash.
   */
  private final Map<String, Boolean> elementUsageSiteUepCache = new LinkedHashMap<>();

  /**
   * Memoizes the same answer for named types, keyed as NT|namespace|normalized local name.
   */
  private final Map<String, Boolean> namedTypeUsageSiteUepCache = new LinkedHashMap<>();

  /**
   * Cleared together with the other caches in setSchemaScope and translate, so no answer survives
   * a change of scope or document.
   */
  private final Map<String, Boolean> complexTypeUsageSiteUepCache = new LinkedHashMap<>();

  private final ObjectMapper mapper;

  /**
   * Applied to every raw XSD name before it becomes a $defs key or property name, so a $ref built
   * from a name only matches if it went through the same function.
   */
  private final Function<String, String> normalizer;

  private final RefResolver resolver;

  private final boolean xsdAligned;

  /**
   * Replaced wholesale by setLocalTypeKeys, which translate calls with its own argument, so a
   * value set earlier is overwritten at each translation.
   */
  private Set<String> localTypeKeys = new LinkedHashSet<>();

  private Set<NsTypeKey> extendedBaseKeys = new LinkedHashSet<>();

  private SchemaResolver schemaResolver;

  private Path currentOutFile;

  /**
   * Trimmed target namespace of the document being translated; an empty string when the document
   * has none, and null outside translate.
   */
  private String currentTargetNamespace;

  /**
   * The $defs object of the schema under construction; isLocalDefAlreadyClosed reads it and
   * returns false whenever it is null, which is the case outside translate.
   */
  private ObjectNode currentRootDefs;

  /**
   * Whether choice specialization is skipped.
   */
  private boolean skipChoiceSpecialCase = false;

  /**
   * External standards schema emission mode.
   */
  private boolean externalStandardsSchema = false;

  private boolean useOrderedContentArrayForRepeatingChoice = false;

  /**
   * Def key of the named type or element currently being built; it is set around each build call
   * and restored in a finally block, so nested emits and exceptions leave the outer value intact.
   */
  private String currentDefKeySuggestion;

  /**
   * Reset together with the counter at the start of each translate, so generated keys restart from
   * 1 for every document.
   */
  private final Map<String, String> orderedEntryDefKeyBySignature = new LinkedHashMap<>();

  private int orderedEntryDefCounter = 1;

  /**
   * Creates a new translator from the XSD IR to JSON Schema.
   * 
   * @param mapper     Parameter mapper; a new ObjectMapper is used when null.
   * @param normalizer Parameter normalizer; identity is used when null.
   * @param resolver   Parameter resolver.
   * @param xsdAligned Parameter xsdAligned.
   */
  public XsdIrToJsonSchema(ObjectMapper mapper, Function<String, String> normalizer, RefResolver resolver, boolean xsdAligned) {
    // A null mapper gets a default ObjectMapper, and a null normalizer becomes the identity, so
    // names are used unchanged.
    this.mapper = mapper != null ? mapper : new ObjectMapper();
    this.normalizer = normalizer != null ? normalizer : s -> s;
    this.resolver = resolver;
    this.xsdAligned = xsdAligned;
  }

  /** 
   * Enables or disables choice-specialization skipping. setSkipChoiceSpecialCase setter.
   * 
   * @param skipChoiceSpecialCase Parameter skipChoiceSpecialCase.
   */
  public void setSkipChoiceSpecialCase(boolean skipChoiceSpecialCase) {
    this.skipChoiceSpecialCase = skipChoiceSpecialCase;
  }

  /**
   * Enables or disables external standards schema mode.
   *
   * @param externalStandardsSchema true for external standards output mode
   */
  public void setExternalStandardsSchema(boolean externalStandardsSchema) {
    this.externalStandardsSchema = externalStandardsSchema;
  }

  /**
   * Enables or disables ordered-content lowering for repeating choices.
   * Default is off.
   *
   * @param useOrdered whether to use ordered content representation
   */
  public void setUseOrderedContentArrayForRepeatingChoice(boolean useOrdered) {
    this.useOrderedContentArrayForRepeatingChoice = useOrdered;
  }

  /**
   * Copies the keys into the existing set rather than keeping the caller's collection; null just
   * leaves the set empty.
   */
  public void setLocalTypeKeys(Collection<String> keys) {
    localTypeKeys.clear();
    if (keys != null) {
      localTypeKeys.addAll(keys);
    }
  }

  /**
   * Replaces the set of extended base type keys.
   */
  public void setExtendedBaseKeys(Collection<NsTypeKey> keys) {
    // Same copy semantics as setLocalTypeKeys; null leaves the set empty.
    extendedBaseKeys.clear();
    if (keys != null) {
      extendedBaseKeys.addAll(keys);
    }
  }

  public void setSchemaResolver(SchemaResolver schemaResolver) {
    this.schemaResolver = schemaResolver;
  }

  public void setCurrentOutFile(Path currentOutFile) {
    // Held absolute and normalized, or null.
    this.currentOutFile = currentOutFile == null ? null : currentOutFile.toAbsolutePath().normalize();
  }

  /**
   * Indexes the top-level elements and named types of all given documents by
   * namespace and normalized name; the first declaration of a key wins.
   * Clears the usage-site caches.
   *
   * @param docs the schema documents in scope
   */
  public void setSchemaScope(Collection<XsdIr.SchemaDoc> docs) {
    scopedTopLevelElements.clear();
    scopedComplexTypes.clear();
    scopedSimpleTypes.clear();
    if (docs == null) {
      return;
    }
    for (XsdIr.SchemaDoc sd : docs) {
      if (sd == null) {
        continue;
      }
      // A null namespace becomes the empty string, the same form translate uses for
      // currentTargetNamespace, so no-namespace declarations share one key space.
      String ns = sd.targetNamespace == null ? "" : sd.targetNamespace.trim();
      if (sd.topLevelElements != null) {
        for (Map.Entry<String, XsdIr.ElementDecl> e : sd.topLevelElements.entrySet()) {
          if (e.getKey() != null && e.getValue() != null) {
            String key = normalizer.apply(e.getKey());
            // Because putIfAbsent is used, the iteration order of docs decides which declaration
            // wins when two documents define the same normalized name in one namespace.
            scopedTopLevelElements.putIfAbsent(new NsTypeKey(ns, key), e.getValue());
          }
        }
      }
      if (sd.namedComplexTypes != null) {
        for (Map.Entry<String, XsdIr.ComplexType> e : sd.namedComplexTypes.entrySet()) {
          if (e.getKey() != null && e.getValue() != null) {
            String key = normalizer.apply(e.getKey());
            scopedComplexTypes.putIfAbsent(new NsTypeKey(ns, key), e.getValue());
          }
        }
      }
      if (sd.namedSimpleTypes != null) {
        for (Map.Entry<String, XsdIr.SimpleType> e : sd.namedSimpleTypes.entrySet()) {
          if (e.getKey() != null && e.getValue() != null) {
            String key = normalizer.apply(e.getKey());
            scopedSimpleTypes.putIfAbsent(new NsTypeKey(ns, key), e.getValue());
          }
        }
      }
    }
    elementUsageSiteUepCache.clear();
    namedTypeUsageSiteUepCache.clear();
    complexTypeUsageSiteUepCache.clear();
  }

  /**
   * Translates the XSD IR into a Draft 2020-12 schema object. Translate source data into target structures.
   * 
   * @param sd                        Parameter sd.
   * @param rootId                    Parameter rootId.
   * @param localTypeKeys             Parameter localTypeKeys.
   * @param sourceRoot                Parameter sourceRoot.
   * @param versionValue              Parameter versionValue.
   * @param isExternalStandardsSchema Parameter isExternalStandardsSchema.
   * 
   * @return the ObjectNode produced by this operation.
   */
  public ObjectNode translate(XsdIr.SchemaDoc sd, String rootId, Set<String> localTypeKeys, Element sourceRoot, String versionValue, boolean isExternalStandardsSchema) {
    // The per-call key set replaces any set given earlier through setLocalTypeKeys.
    setLocalTypeKeys(localTypeKeys);
    this.currentTargetNamespace = (sd != null && sd.targetNamespace != null) ? sd.targetNamespace.trim() : "";
    this.currentDefKeySuggestion = null;
    // The ordered-entry naming and the usage-site caches restart for each document, so results
    // from one translation cannot leak into the next.
    this.orderedEntryDefKeyBySignature.clear();
    this.orderedEntryDefCounter = 1;
    this.elementUsageSiteUepCache.clear();
    this.namedTypeUsageSiteUepCache.clear();
    this.complexTypeUsageSiteUepCache.clear();
    ObjectNode root = mapper.createObjectNode();
    root.put("$id", rootId == null ? "" : rootId);
    root.put("$schema", "https://json-schema.org/draft/2020-12/schema");
    // The root is closed, so only the per-element wrapper properties added later are allowed.
    root.put("type", "object");
    root.put("additionalProperties", false);

    ObjectNode defs = mapper.createObjectNode();
    // Published on the instance so that isLocalDefAlreadyClosed can inspect the defs while
    // emitRootElementWrappers runs.
    this.currentRootDefs = defs;
    if (sd != null) {
      // Order matters. emitSimpleTypes sets its keys unconditionally, while emitTopLevelElements
      // and emitAttributeGroups skip keys already present. For example, a type Address and an
      // element Address yield a single Address def, built from the type.
      emitComplexTypes(sd, defs);
      emitSimpleTypes(sd, defs);
      emitTopLevelElements(sd, defs);
      emitAttributeGroups(sd, defs);
    }
    root.set("$defs", defs);
    // Runs before hoisting, so anything it writes into nested $defs travels with the deep copies
    // made there.
    attachDescriptionsFromDom(defs, sourceRoot, versionValue);
    // Hoisting runs before the wrappers, so the root $defs is final when emitRootElementWrappers
    // checks whether a def is already closed.
    hoistNestedDefsToRoot(root);

    // per-root-element wrappers
    emitRootElementWrappers(root, sd);

    // Runs last, over the finished tree including the hoisted defs and the root wrappers.
    normalizeMixedContentValueProperties(root);
    // Cleared so that calls made outside translate see no document context.
    this.currentRootDefs = null;
    this.currentTargetNamespace = null;
    this.currentDefKeySuggestion = null;
    return root;
  }

  /**
   * Moves nested {@code $defs} blocks into the root {@code $defs} under unique
   * names and rewrites the matching local refs inside their owners.
   */
  private void hoistNestedDefsToRoot(ObjectNode rootSchema) {
    if (rootSchema == null) {
      return;
    }
    // Creates the root $defs if it is absent or not an object.
    ObjectNode rootDefs = ensureObjectChild(rootSchema, "$defs");
    // bounded number of passes; each pass handles one nested $defs owner
    for (int pass = 0; pass < 64; pass++) {
      // Each pass rescans from the root, because the previous pass emptied and removed one owner's
      // $defs; after 64 passes any remaining nested $defs stay where they are.
      NestedDefsOwner owner = findFirstNestedDefsOwner(rootSchema);
      if (owner == null || owner.owner == null || owner.defsObj == null) {
        break;
      }
      List<String> nestedNames = new ArrayList<>();
      owner.defsObj.fieldNames().forEachRemaining(nestedNames::add);
      if (nestedNames.isEmpty()) {
        // An empty nested $defs is simply dropped.
        owner.owner.remove("$defs");
      } else {
        for (String nestedName : nestedNames) {
          JsonNode nestedDef = owner.defsObj.get(nestedName);
          if (nestedDef == null) {
            continue;
          }
          // Example: for an owner titled Person with a nested def addr, the root def becomes
          // Person_addr, or Person_addr_2 if that name is taken.
          String uniqueName = buildUniqueRootDefName(rootDefs, owner.ownerKeyHint, nestedName);
          if (!rootDefs.has(uniqueName)) {
            // The deep copy keeps the root entry independent of the nested tree, which is edited
            // next.
            rootDefs.set(uniqueName, nestedDef.deepCopy());
          }
          // Only refs inside the owner's subtree are rewritten, and only exact matches; a ref such
          // as #/$defs/addr/properties/x is left untouched.
          rewriteExactRefValue(owner.owner, "#/$defs/" + nestedName, "#/$defs/" + uniqueName);
          // Removing entries inside the loop is fine because the names were collected into a list
          // first.
          owner.defsObj.remove(nestedName);
        }
        if (owner.defsObj.isEmpty()) {
          owner.owner.remove("$defs");
        }
      }
    }
  }

  /**
   * Pluggable lookup that maps a type QName to a string; it also receives the translation's
   * current target namespace and def-key suggestion.
   */
  public interface RefResolver {

    String resolveRef(String currentTargetNamespace, String typeQName, String currentDefKeySuggestion);
  }

  /**
   * Immutable triple of projected properties, a presence schema and a dependentRequired object.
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

  /**
   * Result of findFirstNestedDefsOwner: the object that holds a nested $defs, that $defs object,
   * and a sanitized hint used to prefix the hoisted names.
   */
  private static final class NestedDefsOwner {
    final ObjectNode owner;
    final ObjectNode defsObj;
    final String ownerKeyHint;

    NestedDefsOwner(ObjectNode owner, ObjectNode defsObj, String ownerKeyHint) {
      this.owner = owner;
      this.defsObj = defsObj;
      this.ownerKeyHint = ownerKeyHint;
    }
  }

  /**
   * Depth-first search with an explicit stack. The root itself is never reported, but its own
   * $defs entries are descended into, so a def that carries its own $defs is found. Children are
   * pushed in field order and popped last-first, so the match is the first one in that traversal,
   * not in document order.
   */
  private NestedDefsOwner findFirstNestedDefsOwner(ObjectNode rootSchema) {
    java.util.Deque<JsonNode> stack = new java.util.ArrayDeque<>();
    stack.push(rootSchema);
    while (!stack.isEmpty()) {
      JsonNode node = stack.pop();
      if (!(node instanceof ObjectNode)) {
        continue;
      }
      ObjectNode obj = (ObjectNode) node;
      JsonNode defsNode = obj.get("$defs");
      if (obj != rootSchema && (defsNode instanceof ObjectNode)) {
        String ownerKeyHint = deriveOwnerKeyHint(obj);
        return new NestedDefsOwner(obj, (ObjectNode) defsNode, ownerKeyHint);
      }
      java.util.Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> e = it.next();
        JsonNode child = e.getValue();
        if (child != null && (child.isObject() || child.isArray())) {
          stack.push(child);
        }
      }
    }
    return null;
  }

  /**
   * Uses the owner's title, sanitized, when it is non-blank; every other case, including a present
   * description, falls back to nested.
   */
  private String deriveOwnerKeyHint(ObjectNode owner) {
    if (owner == null) {
      return "nested";
    }
    JsonNode title = owner.get("title");
    if (title != null && title.isTextual() && !title.asText().isBlank()) {
      return sanitizeDefName(title.asText());
    }
    JsonNode description = owner.get("description");
    if (description != null && description.isTextual() && !description.asText().isBlank()) {
      return "nested";
    }
    return "nested";
  }

  /**
   * sanitizeDefName never returns a blank string, so the base always has the form hint_nested.
   * Numeric suffixes start at 2, and a random dashless UUID is used only after every candidate up
   * to _9999 is taken.
   */
  private String buildUniqueRootDefName(ObjectNode rootDefs, String ownerKeyHint, String nestedName) {
    String baseHint = sanitizeDefName(ownerKeyHint);
    String nested = sanitizeDefName(nestedName);
    String base = (baseHint == null || baseHint.isBlank()) ? nested : (baseHint + "_" + nested);
    if (!rootDefs.has(base)) {
      return base;
    }
    for (int i = 2; i < 10000; i++) {
      String candidate = base + "_" + i;
      if (!rootDefs.has(candidate)) {
        return candidate;
      }
    }
    return base + "_" + java.util.UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * Examples: ' Postal Address-1 ' becomes Postal_Address_1; __x y__ becomes x_y; input made only
   * of symbols collapses to an empty string and yields nested.
   */
  private String sanitizeDefName(String s) {
    if (s == null || s.isBlank()) {
      return "nested";
    }
    String out = s.trim();
    out = out.replaceAll("[^A-Za-z0-9_]+", "_");
    out = out.replaceAll("_+", "_");
    out = out.replaceAll("^_+", "");
    out = out.replaceAll("_+$", "");
    return out.isEmpty() ? "nested" : out;
  }

  /**
   * A non-object value under fieldName is replaced by a new empty object.
   */
  private ObjectNode ensureObjectChild(ObjectNode parent, String fieldName) {
    JsonNode existing = parent.get(fieldName);
    if (existing instanceof ObjectNode) {
      return (ObjectNode) existing;
    }
    ObjectNode created = mapper.createObjectNode();
    parent.set(fieldName, created);
    return created;
  }

  /**
   * Returns false at once for null arguments or identical refs; otherwise it reports whether any
   * $ref was changed.
   */
  private boolean rewriteExactRefValue(JsonNode root, String oldRef, String newRef) {
    if (root == null || oldRef == null || newRef == null || oldRef.equals(newRef)) {
      return false;
    }
    boolean changed = false;
    java.util.Deque<JsonNode> stack = new java.util.ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      JsonNode node = stack.pop();
      if (node == null) {
        continue;
      }
      if (node.isObject()) {
        ObjectNode obj = (ObjectNode) node;
        java.util.Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
        java.util.List<String> keys = new java.util.ArrayList<>();
        // The keys are snapshotted before any put, so the object is not modified while its field
        // iterator is open.
        it.forEachRemaining(e -> keys.add(e.getKey()));
        for (String k : keys) {
          JsonNode child = obj.get(k);
          if ("$ref".equals(k) && child != null && child.isTextual()) {
            String ref = child.asText();
            if (oldRef.equals(ref)) {
              obj.put("$ref", newRef);
              changed = true;
            }
          } else if (child != null && (child.isObject() || child.isArray())) {
            stack.push(child);
          }
        }
      } else if (node.isArray()) {
        ArrayNode arr = (ArrayNode) node;
        for (JsonNode el : arr) {
          if (el != null && (el.isObject() || el.isArray())) {
            stack.push(el);
          }
        }
      }
    }
    return changed;
  }

  /**
   * Emits named complextypes into {@code $defs}.
   */
  private void emitComplexTypes(XsdIr.SchemaDoc sd, ObjectNode defs) {
    // Each type's build receives a new empty HashSet.
    for (Map.Entry<String, XsdIr.ComplexType> e : sd.namedComplexTypes.entrySet()) {
      String rawName = e.getKey();
      XsdIr.ComplexType ct = e.getValue();
      String defKey = normalizer.apply(rawName);
      String prevDefKeySuggestion = this.currentDefKeySuggestion;
      this.currentDefKeySuggestion = defKey;
      try {
        ObjectNode schema = handleComplexType(ct, sd, new HashSet<>(), sd.targetNamespace, defKey);
        // A null schema leaves no def under this key.
        if (schema != null) {
          defs.set(defKey, schema);
        }
      } finally {
        this.currentDefKeySuggestion = prevDefKeySuggestion;
      }
    }
  }

  /** Emits named simple types into {@code $defs}. */
  private void emitSimpleTypes(XsdIr.SchemaDoc sd, ObjectNode defs) {
    for (Map.Entry<String, XsdIr.SimpleType> e : sd.namedSimpleTypes.entrySet()) {
      String defKey = normalizer.apply(e.getKey());
      ObjectNode schema = handleSimpleType(e.getValue(), sd.targetNamespace);
      if (schema != null) {
        // Set unconditionally, which overwrites a complex type def that has the same normalized
        // name.
        defs.set(defKey, schema);
      }
    }
  }

  /**
   * Emits top-level element declarations as reusable {@code $defs} entries that
   * can be referenced by the per-root property wrappers.
   */
  private void emitTopLevelElements(XsdIr.SchemaDoc sd, ObjectNode defs) {
    for (Map.Entry<String, XsdIr.ElementDecl> e : sd.topLevelElements.entrySet()) {
      String rawName = e.getKey();
      XsdIr.ElementDecl ed = e.getValue();
      String defKey = normalizer.apply(rawName);
      // A type def already under this key wins, and the element gets no def of its own.
      if (defs.has(defKey)) {
        continue;
      }
      String prevDefKeySuggestion = this.currentDefKeySuggestion;
      this.currentDefKeySuggestion = defKey;
      ObjectNode def;
      try {
        def = buildElementDeclSchema(ed, sd, sd.targetNamespace, defKey);
      } finally {
        this.currentDefKeySuggestion = prevDefKeySuggestion;
      }
      // The wrap happens before the description, default and const are added, so those keywords
      // are placed on the node the wrap returned.
      if (elementNeedsFinalUsageSiteUep(ed, sd, sd.targetNamespace)) {
        def = wrapRefSchemaWithUsageSiteUep(def);
      }
      if (ed.documentation != null && !ed.documentation.trim().isEmpty()) {
        def.put("description", ed.documentation.trim());
      }
      // Empty default or fixed strings are ignored, so fixed="" emits no const.
      if (ed.defaultValue != null && !ed.defaultValue.isEmpty()) {
        putTypedDefault(def, ed.defaultValue);
      }
      if (ed.fixedValue != null && !ed.fixedValue.isEmpty()) {
        putTypedConst(def, ed.fixedValue);
      }
      defs.set(defKey, def);
    }
  }

  private void emitAttributeGroups(XsdIr.SchemaDoc sd, ObjectNode defs) {
    for (Map.Entry<String, XsdIr.AttributeGroupDecl> e : sd.topLevelAttributeGroups.entrySet()) {
      String defKey = normalizer.apply(e.getKey());
      if (defs.has(defKey)) {
        continue;
      }
      XsdIr.AttributeGroupDecl ag = e.getValue();
      ObjectNode def = mapper.createObjectNode();
      def.put("type", "object");
      // Attribute-group defs are closed only in XSD-aligned mode.
      if (xsdAligned) {
        def.put("additionalProperties", false);
      }
      ObjectNode props = mapper.createObjectNode();
      ArrayNode req = mapper.createArrayNode();
      for (XsdIr.Attribute at : ag.attributes) {
        // An attribute given by reference uses the local part of the ref QName as its property
        // name.
        String propName = at.name != null ? at.name : stripNS(at.refQName);
        propName = normalizer.apply(propName);
        ObjectNode propSchema = buildAttributeSchema(at, sd.targetNamespace, defKey);
        props.set(propName, propSchema);
        // use is compared case-insensitively; any other value, or none, leaves the property
        // optional.
        if ("required".equalsIgnoreCase(at.use)) {
          req.add(propName);
        }
      }
      def.set("properties", props);
      if (req.size() > 0) {
        def.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
      }
      defs.set(defKey, def);
    }
  }

  /**
   * Emits root-level wrappers for all top-level elements.
   * For each top-level element a required root property is created whose name
   * is the normalized element name and whose value is a $ref to
   * $defs/ElementName.
   */
  private void emitRootElementWrappers(ObjectNode root, XsdIr.SchemaDoc sd) {
    // With no top-level elements, no properties or required are added, so the closed root accepts
    // only an empty object.
    if (sd == null || sd.topLevelElements == null || sd.topLevelElements.isEmpty()) {
      return;
    }

    ObjectNode props = mapper.createObjectNode();
    ArrayNode req = mapper.createArrayNode();

    for (Map.Entry<String, XsdIr.ElementDecl> e : sd.topLevelElements.entrySet()) {
      String rawName = e.getKey();
      XsdIr.ElementDecl ed = e.getValue();

      String key = normalizer.apply(rawName);

      ObjectNode refNode = mapper.createObjectNode();
      // The key may name a type def rather than an element def, because emitTopLevelElements
      // yields to a key that already exists.
      refNode.put("$ref", "#/$defs/" + key);

      // Each element gets a fresh visiting set, while the cache still carries answers from one
      // element to the next.
      boolean needsUep = elementNeedsUsageSiteUep(ed, sd, sd.targetNamespace, new java.util.HashSet<>());
      LOGGER.log(Level.FINER, "emitRootElementWrappers: element={0}, needsUep={1}, targetNs={2}",
              new Object[]{rawName, needsUep, sd.targetNamespace});

      // Do not add UEP to the root wrapper if the target def already closed itself.
      if (needsUep && !isLocalDefAlreadyClosed(key)) {
        refNode.put("unevaluatedProperties", false);
      }
      props.set(key, refNode);
      // Every top-level element is required, so a root instance must hold all of them together;
      // for example, elements A and B give required [A, B].
      req.add(key);
    }

    if (props.size() > 0) {
      root.set("properties", props);
    }
    if (req.size() > 0) {
      root.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
    }
  }

  /**
   * Returns true if the def with the given key is present and already has any
   * top-level closedness keyword (additionalProperties or unevaluatedProperties).
   * This is used to avoid double-closing root wrappers.
   */
  private boolean isLocalDefAlreadyClosed(String defKey) {
    if (defKey == null || defKey.trim().isEmpty()) {
      return false;
    }
    if (currentRootDefs == null) {
      return false;
    }
    JsonNode defNode = currentRootDefs.get(defKey);
    if (!(defNode instanceof ObjectNode)) {
      return false;
    }
    ObjectNode obj = (ObjectNode) defNode;
    return obj.has("unevaluatedProperties") || obj.has("additionalProperties");
  }

  /**
   * Decides whether an element's schema needs unevaluatedProperties false where it is used. It
   * follows the anonymous complex type first, then the named type, then the element ref; an
   * anonymous simple type never needs it.
   */
  private boolean elementNeedsUsageSiteUep(XsdIr.ElementDecl ed, XsdIr.SchemaDoc currentDoc, String contextTargetNs, Set<String> visiting) {
    if (ed == null) {
      return false;
    }
    String ns = contextTargetNs == null ? "" : contextTargetNs.trim();
    String elementName = ed.name == null ? "" : ed.name.trim();
    // The identity hash ties the entry to this declaration object, so local elements that share a
    // name are cached separately.
    String cacheKey = "EL|" + ns + "|" + elementName + "|" + System.identityHashCode(ed);
    Boolean cached = elementUsageSiteUepCache.get(cacheKey);
    if (cached != null) {
      return cached;
    }
    String visitKey = cacheKey;
    // a cycle back to an element being visited counts as not needing UEP
    if (!visiting.add(visitKey)) {
      // This false is returned without being cached, but an enclosing call that used it still
      // caches its own result.
      return false;
    }

    boolean result = false;
    try {
      if (ed.anonComplexType != null) {
        result = complexTypeNeedsUsageSiteUep(ed.anonComplexType, currentDoc, contextTargetNs, visiting);
      } else if (ed.anonSimpleType != null) {
        result = false;
      } else if (ed.typeQName != null && !ed.typeQName.trim().isEmpty()) {
        result = namedTypeNeedsUsageSiteUep(ed.typeQName, currentDoc, contextTargetNs, visiting);
      } else if (ed.refQName != null && !ed.refQName.trim().isEmpty()) {
        XsdIr.ElementDecl target = resolveScopedElement(ed.refQName, currentDoc, contextTargetNs);
        // A ref that resolves back to this same declaration counts as false.
        if (target != null && target != ed) {
          // The target is checked in the namespace of the ref's prefix, not in the referencing
          // document's namespace.
          String nextNs = resolveQNameNamespace(ed.refQName, currentDoc, contextTargetNs);
          result = elementNeedsUsageSiteUep(target, currentDoc, nextNs, visiting);
        }
      }
      elementUsageSiteUepCache.put(cacheKey, result);
      return result;
    } finally {
      // Removing the key on exit lets the same element be visited again along a different branch,
      // so only true cycles are cut.
      visiting.remove(visitKey);
    }
  }

  /**
   * Same pattern for a type name: resolve the namespace from the prefix, then check the scoped
   * complex type before the simple type. An unknown name yields false, and that false is cached.
   */
  private boolean namedTypeNeedsUsageSiteUep(String typeQName, XsdIr.SchemaDoc currentDoc, String contextTargetNs, Set<String> visiting) {
    if (typeQName == null || typeQName.trim().isEmpty()) {
      return false;
    }

    String local = stripNS(typeQName);
    String ns = resolveQNameNamespace(typeQName, currentDoc, contextTargetNs);
    String key = normalizer.apply(local);
    // Unlike the element key, this key has no identity hash, because the scope index holds one
    // type per namespace and name.
    String cacheKey = "NT|" + ns + "|" + key;
    Boolean cached = namedTypeUsageSiteUepCache.get(cacheKey);
    if (cached != null) {
      return cached;
    }
    String visitKey = cacheKey;
    if (!visiting.add(visitKey)) {
      return false;
    }

    boolean result = false;
    try {
      XsdIr.ComplexType ct = resolveScopedComplexType(ns, key, currentDoc);
      XsdIr.SimpleType st = resolveScopedSimpleType(ns, key, currentDoc);

      if (ct != null) {
        result = complexTypeNeedsUsageSiteUep(ct, currentDoc, ns, visiting);
      } else if (st != null) {
        result = simpleTypeNeedsUsageSiteUep(st, currentDoc, ns, visiting);
      }
      namedTypeUsageSiteUepCache.put(cacheKey, result);
      return result;
    } finally {
      visiting.remove(visitKey);
    }
  }


}
