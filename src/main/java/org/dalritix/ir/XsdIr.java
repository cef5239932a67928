package org.dalritix.ir;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Intermediate Representation (IR) model for XSD schemas.  This package
 * contains lightweight POJOs to represent a presentation-neutral
 * snapshot of one XSD file's top-level definitions.
 *
 * <h2>Mapping summary (XSD kinds → IR)</h2>
 * <ul>
 *   <li>{@code xsd:schema} → {@link SchemaDoc} (targetNamespace, prefixes, top-level decls)</li>
 *   <li>{@code xsd:complexType} → {@link ComplexType} (attributes, content model, mixed, extension)</li>
 *   <li>{@code xsd:simpleType} → {@link SimpleType} (base, facets, unionMemberQNames)</li>
 *   <li>{@code xsd:element} → {@link ElementDecl} (top-level, ref, occurs, nillable, defaults)</li>
 *   <li>{@code xsd:sequence/xsd:choice/xsd:all} → {@link ModelGroup}
 *       ({@code children} may contain QName-string owner terms, element refs,
 *       nested model groups, or any-term leaves)</li>
 *   <li>{@code xsd:attributeGroup} → {@link AttributeGroupDecl}</li>
 * </ul>
 *
 * <h2>Invariants</h2>
 * <ul>
 *   <li>For {@code xsd:sequence/xsd:choice/xsd:all} → {@code ModelGroup.minOccurs/maxOccurs} are always set.</li>
 *   <li>{@code ModelGroup.children} may contain {@code ElementRefOrDecl} objects
 *       (local {@code xsd:element} declarations from {@code xsd:choice} /
 *       {@code xsd:sequence} content), bare QName strings, nested
 *       {@code ModelGroup} instances, or any-term leaves.</li>
 *   <li>{@code ElementDecl.maxOccurs} uses {@link #UNBOUNDED} to represent {@code "unbounded"}.</li>
 *   <li>In raw IR, each {@code ElementDecl} has either {@code typeQName} or {@code anonComplexType}.</li>
 *   <li>For anonymous simpleType inside an element/attribute, {@code anonSimpleType} is set and
 *       {@code typeQName} MUST be {@code null}.</li>
 *   <li>Every saved IR is represented by a top-level {@link SchemaDoc}.</li>
 * </ul>
 */
public class XsdIr {

  /** Sentinel representing {@code maxOccurs="unbounded"}; stored as {@code Integer.MAX_VALUE}. */
  public static final int UNBOUNDED = Integer.MAX_VALUE;

  // =======================================================================
  // Node (abstract base)
  // =======================================================================

  /** Base for all IR nodes. */
  public abstract static class Node {
    /** Local name of this component (no namespace prefix); may be null for anonymous nodes. */
    public String name;
    /** Prefix as declared on this node in the source XSD; null if absent/default. */
    public String ns;
    /** Concatenated {@code<documentation>} text inside this node's annotation; null if absent. */
    public String documentation;
  }

  // =======================================================================
  // Facets & SimpleType
  // =======================================================================

  /**
   * Stable, emitter-friendly snapshot of XSD facets.
   *
   * <p>All numeric facets use {@link BigDecimal} to preserve precision and
   * avoid overflow.  For string values:
   * <ul>
   *   <li><b>{@code minLength / maxLength}</b> MUST be codepoint lengths, not UTF-16 units.</li>
   *   <li><b>{@code enumeration}</b> raw lexical strings; not trimmed or cased.</li>
   *   <li><b>{@code pattern}</b> as authored;
   *   runtime anchoring depends on the emitter/targeted JSON-Schema version.</li>
   * </ul>
   */
  public static final class Facets {
    /**
     * Minimum string length in codepoints (inclusive);
     * MUST be ≥0 when present.
     */
    public Integer minLength;

    /**
     * Maximum string length in codepoints (inclusive);
     * MUST be ≥0 and ≥{@link #minLength} when both are present.
     */
    public Integer maxLength;

    /** Raw XSD {@code pattern} regular expression as authored; or {@code null}. */
    public String pattern;

    /**
     * Enumeration values preserved in document order.
     * Empty list means absent.
     * If multiple {@code xsd:enumeration} appear, repeated values are preserved
     */
    public List<String> enumeration = new ArrayList<>();

    /** Numeric lower bound (inclusive); or {@code null}. */
    public BigDecimal minimum;

    /** Numeric upper bound (inclusive); or {@code null}. */
    public BigDecimal maximum;

    /** Numeric lower bound (exclusive); or {@code null}. */
    public BigDecimal exclusiveMinimum;

    /** Numeric upper bound (exclusive); or {@code null}. */
    public BigDecimal exclusiveMaximum;

    /**
     * Returns {@code true} if any stable facet is present.
     *
     * @return  {@code true} if any facet is set; {@code false} otherwise.
     */
    public boolean hasAny() {
      return minLength != null || maxLength != null || pattern != null ||
              !enumeration.isEmpty() || minimum != null || maximum != null ||
              exclusiveMinimum != null || exclusiveMaximum != null;
    }
  }

  /**
   * {@code xsd:simpleType} (top-level or anonymous).
   *
   * <p><b>Base rules</b>
   * <ul>
   *   <li>Exactly one of {@code baseQName} or {@code unionMemberQNames} represents the variety
   *       (list not modeled).  If both are empty/null, the type is unknown/unsupported.</li>
   *   <li>{@code baseQName} is meaningful only for atomic restriction; MUST be null when {@code unionMemberQNames} is non-empty.</li>
   * </ul>
   */
  public static final class SimpleType extends Node {
    /**
     * Base type QName for atomic {@code restriction/@base}.
     * Populated only when the schema actually declares {@code xsd:restriction/@base}.
     * Remains {@code null} for nodes with other varieties (e.g., {@code union} via
     * {@link #unionMemberQNames}, or plain {@code list}).
     */
    public String baseQName;

    /** Facet snapshot governing this simple type (may be empty). */
    public Facets facets = new Facets();

    /**
     * Union membership: ordered list of member {@code memberTypes} entries.
     * Empty means not a union.
     * If non-empty, {@link #baseQName} is invalid (must be null).
     */
    public List<String> unionMemberQNames = new ArrayList<>();


    /** Convenience predicate for built-in (no base, or an xsd:/xs: prefixed base). */
    public boolean isBuiltIn() {
      return baseQName == null || baseQName.startsWith("xsd:") || baseQName.startsWith("xs:");
    }

    /**
     * One entry per inline child {@code xsd:simpleType} seen under
     * {@code xsd:union} — and ONLY under union. Other varieties
     * (restriction / list) MUST leave this list empty even if a stray
     * child exists.
     */
    public List<SimpleType> unionInlineMembers = new ArrayList<>();
  }

  // =======================================================================
  // Attribute / Element
  // =======================================================================

  /**
   * {@code xsd:attribute} (top-level or inline within {@code xsd:complexType}).
   *
   * <p><b>Exactly one</b> of {@code refQName}, {@code typeQName}, or
   * {@code anonSimpleType} SHOULD be populated.
   */
  public static final class Attribute extends Node {
    /** Set when {@code @ref} present; MUST be QName-like text. */
    public String refQName;
    /** Raw {@code @type} string (declared local attributes); MUST be null if {@code refQName} or {@code anonSimpleType} is set. */
    public String typeQName;
    /** Textual {@code use} of the attribute (optional, required, prohibited) if declared (may be unknown). */
    public String use;
    /** Raw lexical {@code default} value or {@code null}. */
    public String defaultValue;
    /** Raw lexical {@code fixed} value or {@code null}. */
    public String fixedValue;
    /** Inline {@code simpleType} when present; typeQName MUST be null. */
    public SimpleType anonSimpleType;
  }

  /**
   * {@code xsd:element} (top-level or anonymous).
   *
   * <p><b>Exactly one</b> of {@code refQName}, {@code typeQName},
   * {@code anonSimpleType}, or {@code anonComplexType} SHOULD be populated.
   */
  public static final class ElementDecl extends Node {
    /** Set when {@code @ref} present; refs MUST have maxOccurs>=minOccurs; MUST be QName-like text. */
    public String refQName;
    /** Raw {@code @type} string (non-ref element without anonymous type); MUST be null if {@code refQName}, {@code anonSimpleType} or {@code anonComplexType} is set. */
    public String typeQName;
    /** Inline {@code simpleType} when present; MUST be null if {@code typeQName} or {@code anonComplexType} is set. */
    public SimpleType anonSimpleType;
    /** Inline {@code complexType} when present; MUST be null  if {@code typeQName} or {@code anonSimpleType} is set. */
    public ComplexType anonComplexType;
    /**
     * Lower occurrence bound for this element.
     * From XSD {@code @minOccurs}; default is {@code 1} if absent; MUST be ≥0.
     */
    public int minOccurs = 1;

    /**
     * Upper occurrence bound for this element.
     * From XSD {@code @maxOccurs}; {@code "unbounded"} is represented as {@link XsdIr#UNBOUNDED};
     * default is {@code 1} if absent; MUST be ≥{@link #minOccurs}.
     */
    public int maxOccurs = 1;

    /** Value of {@code nillable} attribute on element (false if absent). */
    public boolean nillable = false;

    /** Raw lexical {@code default} value or {@code null}. */
    public String defaultValue;
    /** Raw lexical {@code fixed} value or {@code null}. */
    public String fixedValue;
  }

  /** Element reference or declaration used inside {@code xsd:choice}/{@code xsd:sequence} as children. */
  public static final class ElementRefOrDecl {
    /** Present iff this is {@code xsd:element/@ref}. */
    public String refQName;
    /** Present iff this is an inline element declaration. */
    public ElementDecl elementDecl;
    /** Local component occurrence lower bound (see {@link ElementDecl#minOccurs}); MUST be ≥0. */
    public int minOccurs = 1;
    /**
     * Local component occurrence upper bound (see {@link ElementDecl#maxOccurs});
     * may be {@link XsdIr#UNBOUNDED}; MUST be ≥{@link #minOccurs}.
     */
    public int maxOccurs = 1;
    /** Duplicated from {@code xsd:element[@nillable]} for local/ref cases (see {@link ElementDecl#nillable}). */
    public boolean isNillable = false;
  }

  // =======================================================================
  // ModelGroup (sequence/choice/all)
  // =======================================================================

  /**
   * Model group for {@code xsd:sequence}, {@code xsd:choice}, or {@code xsd:all}.
   *
   * <p><b>Invariants</b>
   * <ul>
   *   <li>{@code kind} ∈ {SEQUENCE, CHOICE, ALL}; {@code minOccurs} and {@code maxOccurs} are always set.</li>
   *   <li>Children MAY include {@code ElementRefOrDecl} and nested {@code ModelGroup} instances.</li>
   *   <li>{@code xsd:all} emission requires children to be element use only; group refs are disallowed. (emitters)</li>
   * </ul>
   */
  public static final class ModelGroup {
    public enum Kind {SEQUENCE, CHOICE, ALL}

    /** Model kind derived from the XSD node. */
    public Kind kind;

    /**
     * Children in document order.  The following child kinds must be supported.
     *
     * <ul>
     *   <li><b>String owner terms</b> — writer-internal bookkeeping, such as
     *       {@code <group-ref:QName>} tokens or bare top-level element QNames
     *       on the compositor that owns them. These string tokens are
     *       never serialized directly.</li>
     *   <li>{@link ElementRefOrDecl} — schema-shaped children for
     *       {@code xsd:choice} / {@code xsd:sequence} content that uses
     *       local or referenced {@code xsd:element} declarations.</li>
     *   <li>Nested {@link ModelGroup} instances and any-term leaves.</li>
     * </ul>
     */
    public List<Object> children = new ArrayList<>();

    /**
     * Compositor occurrence lower bound (from XSD {@code @minOccurs}); MUST be ≥0.
     * When absent in XSD, default is {@code 1}.
     */
    public int minOccurs = 1;

    /**
     * Compositor occurrence upper bound (from XSD {@code @maxOccurs});
     * may be {@link XsdIr#UNBOUNDED}; MUST be ≥{@link #minOccurs}.
     * When absent in XSD, default is {@code 1}.
     */
    public int maxOccurs = 1;

  }

  // =======================================================================
  // ComplexType
  // =======================================================================

  /**
   * {@code xsd:complexType} (top-level or anonymous).
   *
   * <p><b>Invariants</b>
   * <ul>
   *   <li>Content is modeled in exactly one way:
   *       <ul>
   *         <li><b>Simple content</b> ⇒ {@code simpleContentBase} is set; {@code mixed=false}; {@code contentModel=null}.</li>
   *         <li><b>Element-only/any content</b> ⇒ {@code contentModel} non-null (top-level, child of complexContent extension,
   *             anonymous, or anonymous under element); {@code mixed=false}; {@code simpleContentBase=null}.</li>
   *         <li><b>Mixed content</b> ⇒ {@code mixed=true}; {@code contentModel} may be {@code null} or an embedded model group;
   *             {@code simpleContentBase=null}.</li>
   *       </ul>
   *   </li>
   *   <li>Exactly one inheritance style applies:
   *       <ul>
   *         <li>No inheritance ⇒ {@code isExtension=false}; {@code baseTypeQName=null}.</li>
   *         <li>{@code simpleContent/extension} ⇒ {@code isExtension=true}; {@code baseTypeQName} = resolved QName string; {@code simpleContentBase} may be set.</li>
   *         <li>{@code complexContent/extension} ⇒ {@code isExtension=true}; {@code baseTypeQName} = resolved QName string; {@code contentModel} is the modelGroup (if any).</li>
   *       </ul>
   *   </li>
   *   <li>{@code attributes} may itself be empty; emitters may rely on whether content is attribute-bearing.</li>
   * </ul>
   */
  public static final class ComplexType extends Node {
    /** Textual {@code mixed} flag (ignored for pure simpleContent). */
    public boolean mixed = false;

    /**
     * Content model shared by inline/anonymous element content and
     * {@code xsd:complexType/xsd:complexContent/xsd:extension}.
     * <ul>
     *   <li>Element-only/any content → non-null.</li>
     *   <li>Mixed content → may be null or an embedded model group.</li>
     *   <li>Simple content → always null.</li>
     * </ul>
     */
    public ModelGroup contentModel;

    /**
     * Simple content {@code base} when {@code xsd:complexType/xsd:simpleContent/xsd:extension}
     * or {@code /xsd:simpleContent/xsd:restriction} present; {@code null} when element-only or mixed.
     */
    public SimpleType simpleContentBase;

    /**
     * Attributes declared locally on this type.
     * May be empty even if the type is attribute-bearing (e.g., via groups/inheritance).
     */
    public List<Attribute> attributes = new ArrayList<>();

    /**
     * True when derived type (extension of simpleContent or complexContent).
     * If true, {@code baseTypeQName} MUST be non-null (resolved QName string).
     */
    public boolean isExtension = false;

    /**
     * Resolved base complexType QName string when using {@code complexContent/extension}.
     */
    public String baseTypeQName;



  }

  // =======================================================================
  // AttributeGroup
  // =======================================================================

  /** {@code xsd:attributeGroup}. */
  public static final class AttributeGroupDecl extends Node {
    /**
     * Attributes declared in this group.
     */
    public List<Attribute> attributes = new ArrayList<>();
  }

  // =======================================================================
  // SchemaDoc
  // =======================================================================


  /**
   * Top-level IR container for a single saved schema file.
   */
  public static final class SchemaDoc {
    /**
     * Raw {@code targetNamespace} attribute if present; {@code null} when absent.
     */
    public String targetNamespace;

    /** Prefix→namespace bindings on the schema root, insertion-ordered. */
    public Map<String, String> namespacePrefixes = new LinkedHashMap<>();

    /** Top-level named {@code xsd:complexType} in document order; keys are local names. */
    public Map<String, ComplexType> namedComplexTypes = new LinkedHashMap<>();

    /** Top-level named {@code xsd:simpleType} in document order; keys are local names. */
    public Map<String, SimpleType> namedSimpleTypes = new LinkedHashMap<>();

    /** Top-level {@code xsd:element} in document order; keys are local names. */
    public Map<String, ElementDecl> topLevelElements = new LinkedHashMap<>();

    /** Top-level {@code xsd:attributeGroup} in document order; keys are local names. */
    public Map<String, AttributeGroupDecl> topLevelAttributeGroups = new LinkedHashMap<>();
  }
}
