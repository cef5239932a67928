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
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dalritix.NsTypeKey;
import org.dalritix.QNameUtils;
import org.dalritix.util.JsonSchemaUtils;

/*
 * Converts the XSD IR to Draft 2020-12 JSON Schema documents.
 */
public class XsdIrToJsonSchema {

  /**
   * Shared logger; the particle walk below logs its positive hits at FINER level.
   *
   * Used only at FINER level, to record resolver failures that are swallowed.
   *
   * Resolver failures in makeExternalRef are logged here at FINER and never rethrown, so they
   * stay hidden at default log levels.
   */
  private static final Logger LOGGER = Logger.getLogger("org.dalritix");

  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * Index of top-level elements across all documents given to setSchemaScope, keyed by trimmed
   * namespace and normalized local name; only the first declaration of a key is kept.
   *
   * Top-level elements keyed by namespace plus normalized name; consulted only after the current
   * document's own declarations fail to match.
   */
  private final Map<NsTypeKey, XsdIr.ElementDecl> scopedTopLevelElements = new LinkedHashMap<>();

  /**
   * Same index for named complex types; when a type name is checked, this map is consulted before
   * the simple-type map.
   *
   * Named complex types across documents, used as the fallback in resolveScopedComplexType.
   */
  private final Map<NsTypeKey, XsdIr.ComplexType> scopedComplexTypes = new LinkedHashMap<>();

  /**
   * Same index for named simple types.
   *
   * Named simple types across documents, used as the fallback in resolveScopedSimpleType.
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
   *
   * Memo of complexTypeNeedsUsageSiteUep results. The key includes the identity hash, so two
   * distinct type objects with the same namespace and name get separate entries.
   */
  private final Map<String, Boolean> complexTypeUsageSiteUepCache = new LinkedHashMap<>();

  // =========================
  // Core deps
  // =========================
  /**
   * Sole factory for every node this class creates, so all fragments share one node factory.
   *
   * Factory for every ObjectNode and ArrayNode built in this class.
   *
   * Creates every ObjectNode and ArrayNode this class emits.
   */
  private final ObjectMapper mapper;

  /**
   * Applied to every raw XSD name before it becomes a $defs key or property name, so a $ref built
   * from a name only matches if it went through the same function.
   *
   * Maps local names to their key form; every scoped lookup and every property name passes
   * through it, so both sides of a comparison must be normalized the same way.
   *
   * Applied to local names to form property names and definition keys; type lookups and visit
   * keys use the same normalized form, so changing it changes every key consistently.
   *
   * Applied to stripped local names and element names to get definition keys and key suggestions
   * for resolveNamedTypeRef.
   *
   * Maps raw XSD names to definition and property keys; both DOM name matching and particleKey
   * go through it, so their keys agree.
   *
   * Applied to attribute names before they become property names, and to local type names to
   * build the suggestion passed to resolvers and used in the fallback ref pattern.
   */
  private final Function<String, String> normalizer;

  // resolver used for external refs
  // may be null
  /**
   * First strategy tried by resolveNamedTypeRef; may be null, in which case it is skipped.
   */
  private final RefResolver resolver;

  /**
   * Chooses the strictness keyword for top-level definitions: additionalProperties when true,
   * unevaluatedProperties otherwise.
   *
   * Chooses additionalProperties:false over unevaluatedProperties:false when closing flattened
   * wrappers; the allOf form built in buildExtensionSchema always uses unevaluatedProperties
   * regardless.
   *
   * Chooses how wrapped mixed objects with attributes are closed: additionalProperties false
   * when true, unevaluatedProperties false otherwise.
   */
  private final boolean xsdAligned;

  /**
   * Replaced wholesale by setLocalTypeKeys, which translate calls with its own argument, so a
   * value set earlier is overwritten at each translation.
   *
   * Definition keys emitted in the current schema; the local "#/$defs/<key>" fallback is allowed
   * only for keys found here.
   */
  private Set<String> localTypeKeys = new LinkedHashSet<>();

  /**
   * Keys of types that some extension uses as its base; membership marks a named type as a
   * reusable open base in namedComplexTypeNeedsFinalUsageSiteUep.
   *
   * Namespace/key pairs listed here are never closed. In JSON Schema, additionalProperties:false
   * on a base reached through allOf would reject the properties an extension adds.
   */
  private Set<NsTypeKey> extendedBaseKeys = new LinkedHashSet<>();

  /**
   * May be null; inferPrimitiveType then cannot follow a $ref and falls back to the schema's own
   * type and combinators.
   *
   * Second resolution strategy; it receives currentOutFile so it can build refs relative to the
   * output being written.
   *
   * Not final, so it can be assigned after construction; when non-null it is consulted before
   * resolver and is the only resolver that receives currentOutFile.
   */
  private SchemaResolver schemaResolver;

  // current output file being emitted
  /**
   * Passed with each $ref to the resolver, as the location the ref is resolved against.
   */
  private Path currentOutFile;

  // current XML target namespace.
  // It is used to reduce ambiguity when resolving QName heads to unqualified names.
  /**
   * Trimmed target namespace of the document being translated; an empty string when the document
   * has none, and null outside translate.
   *
   * When non-blank, overrides the caller's context namespace in sameNamespaceAsCurrent.
   */
  private String currentTargetNamespace;

  // real definitions map for the current root schema
  /**
   * The $defs object of the schema under construction; isLocalDefAlreadyClosed reads it and
   * returns false whenever it is null, which is the case outside translate.
   *
   * Root definitions container, consulted only to test whether a mixed helper definition exists;
   * when null, buildMixedExtensionOverlay falls back to a plain string "value".
   *
   * Target $defs object for shared ordered-entry schemas. While it is null,
   * ensureSharedOrderedEntryDef returns null and the ordered-array encodings inline their oneOf
   * instead of using a $ref.
   */
  private ObjectNode currentRootDefs = null;

  /**
   * Whether choice specialization is skipped.
   *
   * When true, the distinct-finite special case is bypassed even for choices that qualify for
   * it.
   */
  private boolean skipChoiceSpecialCase = false;

  /**
   * External standards schema emission mode.
   *
   * Off by default; both choice predicates at the end return false unless it is set.
   */
  private boolean externalStandardsSchema = false;

  /**
   * Gate for the ordered content array encoding; while false,
   * shouldUseOrderedContentArrayForRepeatingChoice always returns false.
   */
  private boolean useOrderedContentArrayForRepeatingChoice = false;

  // When handling top-level elements, we may have a hint about a semantic key name.
  /**
   * Def key of the named type or element currently being built; it is set around each build call
   * and restored in a finally block, so nested emits and exceptions leave the outer value intact.
   *
   * Definition key suggestion for the type body currently being built; each writer saves the
   * previous value and restores it in a finally block.
   *
   * Prefix for new shared def names, passed through sanitizeDefName. When null or blank, the
   * plain base name orderedContentEntry is used.
   */
  private String currentDefKeySuggestion = null;

  /**
   * Reset together with the counter at the start of each translate, so generated keys restart from
   * 1 for every document.
   *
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
   * Def key of each top-level element whose normalized name is taken by a def of another type,
   * keyed by that name; emitRootElementWrappers refers to it. Cleared at each translate.
   */
  private final Map<String, String> elementDefKeys = new LinkedHashMap<>();

  /**
   * Simple-content bases on the current flattening path; each key is removed when its
   * flattening returns.
   */
  private final Set<String> simpleContentBaseVisiting = new HashSet<>();

  /**
   * Creates a new translator from the XSD IR to JSON Schema.
   * 
   * @param mapper     node factory; a new ObjectMapper is used when null.
   * @param normalizer maps XSD names to keys; identity is used when null.
   * @param resolver   first strategy for named type refs; may be null.
   * @param xsdAligned close definitions with additionalProperties instead of unevaluatedProperties.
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
   * Enables or disables choice-specialization skipping.
   * 
   * @param skipChoiceSpecialCase true to use the general encoding for distinct-element choices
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
   * Translates the XSD IR into a Draft 2020-12 schema object.
   * 
   * @param sd                        the parsed schema document
   * @param rootId                    the {@code $id} of the root, the output file name
   * @param localTypeKeys             the def keys declared in this document
   * @param sourceRoot                the DOM root of the source XSD, read for descriptions
   * @param versionValue              the version added to descriptions; blank for none
   * @param isExternalStandardsSchema whether the source lies under ExternalStandards; the mode
   *                                  itself comes from setExternalStandardsSchema
   * 
   * @return the root JSON Schema object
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
    this.elementDefKeys.clear();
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
      // element Address of that type yield a single Address def, built from the type.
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
        List<String> hoistedNames = new ArrayList<>();
        for (String nestedName : nestedNames) {
          JsonNode nestedDef = owner.defsObj.get(nestedName);
          if (nestedDef == null) {
            continue;
          }
          // Example: for an owner titled Person with a nested def addr, the root def becomes
          // Person_addr, or Person_addr_2 if that name is taken.
          String uniqueName = buildUniqueRootDefName(rootDefs, owner.ownerKeyHint, nestedName);
          // Only refs inside the owner's subtree and the copies already hoisted from it are
          // rewritten, and only exact matches; a ref such as #/$defs/addr/properties/x is left
          // untouched. This runs before the copy, so a def that refers to itself or to a sibling
          // keeps pointing at it.
          rewriteExactRefValue(owner.owner, "#/$defs/" + nestedName, "#/$defs/" + uniqueName);
          for (String hoistedName : hoistedNames) {
            rewriteExactRefValue(rootDefs.get(hoistedName), "#/$defs/" + nestedName, "#/$defs/" + uniqueName);
          }
          if (!rootDefs.has(uniqueName)) {
            // The deep copy keeps the root entry independent of the nested tree.
            rootDefs.set(uniqueName, nestedDef.deepCopy());
            hoistedNames.add(uniqueName);
          }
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
   *
   * Carries what adaptNestedBranchForRepeatingChoice makes of a nested group inside a repeating
   * choice: properties to merge into the flat object, a presence test for its anyOf, and
   * dependentRequired entries to merge. Each field may be null and is checked on its own.
   *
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
    Deque<JsonNode> stack = new ArrayDeque<>();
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
      Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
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
    return base + "_" + UUID.randomUUID().toString().replace("-", "");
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
    Deque<JsonNode> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      JsonNode node = stack.pop();
      if (node == null) {
        continue;
      }
      if (node.isObject()) {
        ObjectNode obj = (ObjectNode) node;
        Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
        List<String> keys = new ArrayList<>();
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
   * Emits named complex types into {@code $defs}.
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
      // A type def already under this key wins: an element of that type shares it, and an element
      // of another type gets its own def under a unique key.
      if (defs.has(defKey)) {
        if (ed.typeQName != null && defKey.equals(normalizer.apply(stripNS(ed.typeQName)))) {
          continue;
        }
        String elementKey = buildUniqueRootDefName(defs, defKey, "element");
        elementDefKeys.put(defKey, elementKey);
        defKey = elementKey;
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
   * For each top-level element a root property is created whose name
   * is the normalized element name and whose value is a $ref to
   * $defs/ElementName; the root holds exactly one of them.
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
      String defKey = elementDefKeys.getOrDefault(key, key);

      ObjectNode refNode = mapper.createObjectNode();
      // The def may be the element's type def, which emitTopLevelElements lets an element of that
      // type share.
      refNode.put("$ref", "#/$defs/" + defKey);

      // Each element gets a fresh visiting set, while the cache still carries answers from one
      // element to the next.
      boolean needsUep = elementNeedsUsageSiteUep(ed, sd, sd.targetNamespace, new HashSet<>());
      LOGGER.log(Level.FINER, "emitRootElementWrappers: element={0}, needsUep={1}, targetNs={2}",
              new Object[]{rawName, needsUep, sd.targetNamespace});

      // Do not add UEP to the root wrapper if the target def already closed itself.
      if (needsUep && !isLocalDefAlreadyClosed(defKey)) {
        refNode.put("unevaluatedProperties", false);
      }
      props.set(key, refNode);
      req.add(key);
    }

    if (props.size() > 0) {
      root.set("properties", props);
    }
    // An XML document has one root element: a single element is required, and with several the
    // root holds exactly one of them.
    if (props.size() == 1) {
      root.set("required", JsonSchemaUtils.dedupeRequired(mapper, req));
    } else if (props.size() > 1) {
      root.put("minProperties", 1);
      root.put("maxProperties", 1);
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
    // a cycle back to an element being visited counts as not needing UEP
    if (!visiting.add(cacheKey)) {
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
      visiting.remove(cacheKey);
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
    if (!visiting.add(cacheKey)) {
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
      visiting.remove(cacheKey);
    }
  }

    /*
     * Converts parsed XSD schema documents into one JSON Schema with `$defs`. The code here covers
     * three jobs: resolving names across namespaces, building schemas for elements, attributes and
     * complex types, and deciding where a usage site needs `unevaluatedProperties: false`. Lookups try
     * the current document first, then the scoped maps shared across documents. Recursive walks carry
     * a `visiting` set of string keys. Each key is added on entry and removed in `finally`, so only
     * true cycles stop a walk. `currentDefKeySuggestion` is instance state that is saved before nested
     * building and restored afterwards, so inner calls never leak their suggestion to the caller.
     */
    /*
     * Converts {@link XsdIr.SchemaDoc} instances into one consolidated JSON Schema with $defs sections.
     */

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

    // Re-entering a type already on the current path answers false, which ends recursive type
    // graphs.
    if (!visiting.add(cacheKey)) return false;

    boolean result = false;
    try {
        // mixed: keep the existing refinement
        if (ct.mixed) {
            result = true;
        }
        // simpleContent-like: a real need for refinement across inline subschemas
        else if (isSimpleContentLikeComplexType(ct, currentDoc, contextTargetNs, visiting)) {
            result = true;
        }
        // derived extension whose base itself needs the refinement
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
        visiting.remove(cacheKey);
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
            // Reference to another declaration: the refinement belongs to the resolved target.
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

            // Shared named type: keep the refinement at the reference.
            if (ed.typeQName != null && !ed.typeQName.trim().isEmpty()) {
                // A named type decides the result even when it is a built-in or cannot be
                // resolved; in both cases the callee returns false.
                return namedComplexTypeNeedsFinalUsageSiteUep(ed.typeQName, currentDoc, contextTargetNs, visiting);
            }

            // Inline content: no final refinement at the usage site.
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
        NsTypeKey nk = new NsTypeKey(ns, key);
        XsdIr.ComplexType ct = resolveScopedComplexType(ns, key, currentDoc);

        if (ct == null) return false;

        // Mixed types never take the final refinement, even when they are extension bases.
        if (ct.mixed) return false;

        boolean reusableOpenBase = extendedBaseKeys.contains(nk);

        // a derived extension also appears as a named type, but it is not a reusable base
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

        // A SimpleType never carries unevaluatedProperties:false at the usage site.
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

// Only the local content (contentModel) is considered; the base is not walked.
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

            // named simpleType base => simpleContent-like
            XsdIr.SimpleType st = resolveScopedSimpleType(baseNs, normalizer.apply(baseLocal), currentDoc);
            if (st != null) {
                return true;
            }

            // named complexType base: simpleContent-like if its own base is
            XsdIr.ComplexType baseCt = resolveScopedComplexType(baseNs, normalizer.apply(baseLocal), currentDoc);
            // A type that names itself as its base is not followed.
            if (baseCt != null && baseCt != ct) {

                // mixed: structurally compatible, not simpleContent-like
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
     * Normalizes the "value" property of each $defs definition into anyOf.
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
            // IMPORTANT: pass the defKeySuggestion on to the inline complexType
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

    // IMPORTANT: propagate the defKeySuggestion through the whole complexType body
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
                // simple case: extended mixed sequence -> structured extension
                mixedExtensionOverlay = buildStructuredMixedExtensionOverlay(
                        ct, doc, visiting, contextTargetNs, defKeySuggestion
                );
            } else {
                // other mixed structures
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
    /*
     * Translates XsdIr nodes into JSON Schema fragments with namespace awareness.
     */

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

        // One visiting set for the whole chain of flattening, so a base chain that leads back to
        // itself through this method is caught too.
        ObjectNode flattenedBaseWrapper = tryBuildFlattenedSimpleContentBaseWrapper(
                ct.baseTypeQName,
                doc,
                contextTargetNs,
                simpleContentBaseVisiting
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
                for (JsonNode n : obj.get("required")) {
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
                    for (JsonNode branch : obj.get("allOf")) {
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

    /*
     * Turns choice groups from an XSD intermediate model into JSON Schema fragments built from Jackson
     * nodes. compileChoiceGroup splits on whether the choice repeats. A repeating choice tries several
     * array or object encodings in a fixed order and otherwise falls back to a flat object of optional
     * properties. A single choice becomes mutually exclusive oneOf branches, or a plain anyOf under
     * simplified compilation. The ordered-array encodings flatten each branch into single-property
     * entry schemas, close them with additionalProperties false, and may move them into a shared $defs
     * entry. That shared entry is found again by a signature kept in instance state across calls.
     */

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
                    for (JsonNode child : arr) {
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
                || propsNode.size() != 1 || reqNode.size() != 1) {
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
    /*
     * Compiles {@link org.dalritix.ir.XsdIr} model groups into JSON Schema documents.
     */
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
            if (!(existingDeps instanceof ObjectNode) || existingDeps.size() == 0) {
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
            for (JsonNode child : arr) {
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
        for (JsonNode n : a.get("anyOf")) addUniqueSchemaBranch(anyOf, n);
    } else {
        addUniqueSchemaBranch(anyOf, a);
    }

    if (b instanceof ObjectNode && b.has("anyOf") && b.get("anyOf") instanceof ArrayNode && b.size() == 1) {
        for (JsonNode n : b.get("anyOf")) addUniqueSchemaBranch(anyOf, n);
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
    boolean hasTopLevelExplicit = (topLevelExplicit instanceof ObjectNode) && topLevelExplicit.size() > 0;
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
            for (JsonNode child : arr) {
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
    for (JsonNode n : reqNode) {
        if (n != null && n.isTextual() && !n.asText().isBlank()) requiredNames.add(n.asText());
    }
    if (requiredNames.isEmpty()) return null;

    List<String> propertyNames = new ArrayList<>();
    propsNode.fieldNames().forEachRemaining(propertyNames::add);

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
            for (JsonNode n : existing) {
                if (n != null && n.isTextual() && !n.asText().isBlank()) merged.add(n.asText());
            }
        }
        JsonNode incoming = source.get(name);
        if (incoming instanceof ArrayNode) {
            for (JsonNode n : incoming) {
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
    /*
     * The fields below change while a conversion runs, so two conversions on one instance at the same
     * time would mix their root defs and key suggestions.
     */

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
            for (JsonNode child : arr) {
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
            for (JsonNode n : reqNode) {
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
            Iterator<String> it = propsNode.fieldNames();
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

        // Only facets that are set are written; enumeration values take the base's boolean,
        // integer or number type, like default and const.
        if (facets.minLength != null) facetObj.put("minLength", facets.minLength);
        if (facets.maxLength != null) facetObj.put("maxLength", facets.maxLength);
        if (facets.pattern != null && !facets.pattern.isEmpty()) facetObj.put("pattern", facets.pattern);

        if (facets.enumeration != null && !facets.enumeration.isEmpty()) {
            ArrayNode en = mapper.createArrayNode();
            for (String s : facets.enumeration) en.add(coerceScalarLiteralForSchema(baseSchema, s));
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
            for (JsonNode branch : arr) {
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
    /*
     * Holds per-conversion state shared by the resolution helpers; the non-final fields describe the
     * schema currently being emitted and are read on every reference lookup.
     */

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
            for (JsonNode n : reqNode) targetReq.add(n);
        }

        JsonNode allOfNode = schema.get("allOf");
        if (allOfNode instanceof ArrayNode) {
            for (JsonNode branch : allOfNode) {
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
                XSD_NS, "*");
        Map<String, Element> nameToElement = new LinkedHashMap<>();
        for (int i = 0; i < allXsdNodes.getLength(); i++) {
            Node n = allXsdNodes.item(i);
            if (n instanceof Element e && e.hasAttribute("name")) {
                String rawName = e.getAttribute("name");
                if (rawName == null || rawName.trim().isEmpty()) {
                    continue;
                }
                // putIfAbsent keeps the first element in document order when two declarations
                // normalize to the same key, for example an element and a type sharing a name;
                // a top-level element with a def of its own is matched under that def's key.
                String key = normalizer.apply(rawName);
                if ("element".equals(e.getLocalName()) && e.getParentNode() == schemaRoot) {
                    key = elementDefKeys.getOrDefault(key, key);
                }
                nameToElement.putIfAbsent(key, e);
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
        if (!XSD_NS.equals(matched.getNamespaceURI())) {
            return false;
        }
        if (!"simpleType".equals(matched.getLocalName())) {
            return false;
        }
        // The search covers all descendants, so an enumeration nested at any depth under the
        // simple type counts.
        NodeList enums = matched.getElementsByTagNameNS(
                XSD_NS,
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
            if (!XSD_NS.equals(child.getNamespaceURI())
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
                if (!XSD_NS.equals(annChild.getNamespaceURI())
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
            if (!XSD_NS.equals(child.getNamespaceURI())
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
                if (!XSD_NS.equals(annChild.getNamespaceURI())
                        || !"appinfo".equals(annChild.getLocalName())) {
                    continue;
                }
                // Structured entries come from direct child elements of appinfo as "Label: Value"
                // strings.
                List<String> appinfoEntries = collectStructuredAppInfoEntries(annChild);
                // entryIndex always equals the list size, so each add at that index appends and
                // keeps the original order.
                int entryIndex = 0;
                List<String> updatedAppinfoEntries = new ArrayList<>();
                for (String appinfoEntry : appinfoEntries) {
                    // Three labels are substituted by prefix match: the last-modified entry gets
                    // today's date formatted yyyy-MM-dd, and the contact point entry gets a
                    // constant value.
                    if (appinfoEntry.startsWith("SchemaLastModifiedDate:")) {
                        updatedAppinfoEntries.add(entryIndex, "SchemaLastModifiedDate: "
                                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                    } else if (appinfoEntry.startsWith("SchemaContactPoint:")) {
                        updatedAppinfoEntries.add(entryIndex, "SchemaContactPoint: contact@standards.example");
                    } else if (appinfoEntry.startsWith("SchemaReleaseNoteURL:") && versionValue != null) {
                        // The release-note entry is rebuilt from the version, lowercased with
                        // underscores turned into hyphens, for example "V1_0" becomes "v1-0"; with
                        // a null version the entry falls to the else branch and is kept unchanged.
                        updatedAppinfoEntries.add(entryIndex, "SchemaReleaseNoteURL: https://docs.example/standards/en/st97/" + versionValue.toLowerCase().replace("_", "-") + "/release-notes.html");
                    } else {
                        updatedAppinfoEntries.add(entryIndex, appinfoEntry);
                    }
                    entryIndex++;
                }
                // updatedAppinfoEntries is empty only when appinfoEntries was empty, so this
                // assignment happens whenever there were structured entries.
                if (!updatedAppinfoEntries.isEmpty()) {
                    appinfoEntries = updatedAppinfoEntries;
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
        NodeList enums = matched.getElementsByTagNameNS(XSD_NS, "enumeration");
        for (int i = 0; i < enums.getLength(); i++) {
            // The cast holds because getElementsByTagNameNS returns only elements.
            Element enumEl = (Element) enums.item(i);
            String val = enumEl.hasAttribute("value") ? enumEl.getAttribute("value") : null;
            // Extract documentation text
            String enumDocText = null;
            // Documentation is gathered from every annotation under the enumeration and joined
            // with spaces.
            NodeList anns = enumEl.getElementsByTagNameNS(XSD_NS, "annotation");
            for (int j = 0; j < anns.getLength(); j++) {
                Element ann = (Element) anns.item(j);
                NodeList docsNl = ann.getElementsByTagNameNS(XSD_NS, "documentation");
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
    /*
     * Converts an XsdIr (normalized intermediate representation) into JSON Schema.
     */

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
            return XSD_NS;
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
        String l = local.trim().toLowerCase(Locale.ROOT);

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
        String l = local.trim().toLowerCase(Locale.ROOT);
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
            for (JsonNode n : reqNode) {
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
            // text names exist, or the whole group may be absent, the keyword is removed entirely.
            if (groupMinOccurs > 0 && !requiredNames.isEmpty()) {
                ArrayNode reqOut = mapper.createArrayNode();
                for (String name : requiredNames)
                    reqOut.add(name);
                obj.set("required", JsonSchemaUtils.dedupeRequired(mapper, reqOut));
            } else {
                obj.remove("required");
            }
        }

        // Only ObjectNode children of these combinators are visited; schemas nested inside
        // properties are not adapted.
        for (String comp : new String[] { "allOf", "anyOf", "oneOf" }) {
            JsonNode arr = obj.get(comp);
            if (arr instanceof ArrayNode) {
                for (JsonNode child : arr) {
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
            } else {
                // An unbounded group leaves the combined array unbounded too.
                arr.remove("maxItems");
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
