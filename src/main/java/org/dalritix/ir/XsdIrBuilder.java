package org.dalritix.ir;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an Intermediate Representation (IR) of XSD schemas.
 * 
 * This is a best-effort builder: parsing is lossy by design (it focuses on
 * commonly-used XSD constructs). Unsupported constructs such as xsd:any are
 * skipped, and references are only resolved within the same document.
 * 
 * <p>
 * Logging and diagnostics:
 * <ul>
 * <li>Unsupported or skipped constructs are logged at FINER level</li>
 * <li>Debug information is logged at FINE level</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Malformed facet and occurrence values are ignored or defaulted; only IO and
 * parse errors of the document itself are thrown.
 * </p>
 * 
 */
public class XsdIrBuilder {

	private static final Logger LOGGER = Logger.getLogger("org.dalritix");
	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private final DocumentBuilderFactory dbf;

	public XsdIrBuilder(DocumentBuilderFactory dbf) {
		this.dbf = dbf;
	}

	/**
	 * Build a SchemaDoc from an open InputStream. The InputStream is closed by the
	 * caller.
	 */
	public XsdIr.SchemaDoc buildFromDocument(InputStream in) throws Exception {
		DocumentBuilder db = this.dbf.newDocumentBuilder();
		Document doc = db.parse(in);
		Element root = doc.getDocumentElement();

		XsdIr.SchemaDoc sd = new XsdIr.SchemaDoc();

		if (root == null) {
			return sd;
		}

		sd.targetNamespace = root.getAttribute("targetNamespace");

		// build map of namespaces

		final NamedNodeMap attrs = root.getAttributes();
		if (null != attrs) {
			for (int i = 0; i < attrs.getLength(); i++) {
				final Node attr = attrs.item(i);
				if (null == attr) {
					continue;
				}
				String attrName = attr.getNodeName();
				String attrValue = attr.getNodeValue();
				if ((null == attrName) || (null == attrValue) || attrValue.trim().isEmpty()) {
					// Skip malformed or empty 
					continue;
				}
				//  Check for default namespace
				if ("xmlns".equals(attrName)) {
					// Default namespace is stored under the empty prefix
					sd.namespacePrefixes.put("", attrValue.trim());
					continue;
				}
				// Check for prefixed namespaces (note that "xmlns:" is 6 chars. Don't miscount this!)
				if (attrName.startsWith("xmlns:")) {
					final String prefix = attrName.substring(6).trim();
					if (prefix.isEmpty()) {
						// Skip empty namespace prefix
						continue;
					}
					sd.namespacePrefixes.put(prefix, attrValue.trim());
					continue;
				}
			}
		}

		NodeList rootKids = root.getChildNodes();
		for (int i = 0; i < rootKids.getLength(); i++) {
			Node n = rootKids.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if (!XSD_NS.equals(e.getNamespaceURI())) {
				continue;
			}
			String ln = e.getLocalName();

			if ("complexType".equals(ln)) {
				if (!e.hasAttribute("name")) {
					continue;
				}
				final String name = e.getAttribute("name");
				XsdIr.ComplexType ctir = parseComplexType(e);
				ctir.name = name;
				sd.namedComplexTypes.put(ctir.name, ctir);

			} else if ("simpleType".equals(ln)) {
				if (!e.hasAttribute("name")) {
					continue;
				}
				final String name = e.getAttribute("name");
				XsdIr.SimpleType stir = parseSimpleType(e);
				stir.name = name;
				sd.namedSimpleTypes.put(stir.name, stir);

			} else if ("element".equals(ln)) {
				if (!e.hasAttribute("name")) {
					continue;
				}
				XsdIr.ElementDecl ed = parseElementDecl(e);
				ed.name = e.getAttribute("name");
				sd.topLevelElements.put(ed.name, ed);

			} else if ("attributeGroup".equals(ln)) {
				if (!e.hasAttribute("name")) {
					continue;
				}
				final String agName = e.getAttribute("name");

				XsdIr.AttributeGroupDecl agDecl = new XsdIr.AttributeGroupDecl();
				agDecl.name = agName;

				// parse children attribute elements directly into
				// agDecl.attributes
				NodeList kids = e.getChildNodes();
				for (int j = 0; j < kids.getLength(); j++) {
					Node c = kids.item(j);
					if (!(c instanceof Element)) {
						continue;
					}
					Element ce = (Element) c;
					String cln = ce.getLocalName();

					if ("attribute".equals(cln)) {
						XsdIr.Attribute at = new XsdIr.Attribute();

						if (ce.hasAttribute("ref")) {
							at.refQName = ce.getAttribute("ref");
							if (ce.hasAttribute("use")) {
								at.use = ce.getAttribute("use");
							}
							if (ce.hasAttribute("default")) {
								at.defaultValue = ce.getAttribute("default");
							}
							if (ce.hasAttribute("fixed")) {
								at.fixedValue = ce.getAttribute("fixed");
							}
						} else {
							at.name = ce.getAttribute("name");
							if (ce.hasAttribute("type")) {
								at.typeQName = ce.getAttribute("type");
							}
							if (ce.hasAttribute("use")) {
								at.use = ce.getAttribute("use");
							}
							if (ce.hasAttribute("default")) {
								at.defaultValue = ce.getAttribute("default");
							}
							if (ce.hasAttribute("fixed")) {
								at.fixedValue = ce.getAttribute("fixed");
							}

							final Element inlineSt = findChildElement(ce, XSD_NS, "simpleType");
							if (null != inlineSt) {
								at.anonSimpleType = parseSimpleType(inlineSt);
							}
						}
						agDecl.attributes.add(at);
					} else if ("attributeGroup".equals(cln)) {
						// If we encounter nested attributeGroup, expand into agDecl
						expandAttributeGroup(ce, agDecl);
					}
				}

				sd.topLevelAttributeGroups.put(agName, agDecl);
			}

			// global attribute
			else if ("attribute".equals(ln)) {
				if (!e.hasAttribute("name")) {
					continue;
				}
				final String aname = e.getAttribute("name");

				// Represent global attribute as an ElementDecl
				XsdIr.ElementDecl ed = new XsdIr.ElementDecl();
				ed.name = aname;
				if (e.hasAttribute("ref")) {
					ed.refQName = e.getAttribute("ref");
				}
				if (e.hasAttribute("type")) {
					ed.typeQName = e.getAttribute("type");
				}
				if (e.hasAttribute("default")) {
					ed.defaultValue = e.getAttribute("default");
				}
				if (e.hasAttribute("fixed")) {
					ed.fixedValue = e.getAttribute("fixed");
				}
				final Element inlineSt = findChildElement(e, XSD_NS, "simpleType");
				if (null != inlineSt) {
					ed.anonSimpleType = parseSimpleType(inlineSt);
				}
				final Element ann = findChildElement(e, XSD_NS, "annotation");
				if (null != ann) {
					final Element docEl = findChildElement(ann, XSD_NS, "documentation");
					if (null != docEl) {
						final String txt = docEl.getTextContent();
						if ((txt != null) && !txt.trim().isEmpty()) {
							ed.documentation = txt.trim();
						}
					}
				}
				sd.topLevelElements.put(ed.name, ed);
			}
		}

		return sd;
	}

	/**
	 * Parse a complexType element into a ComplexType IR node.
	 *
	 * Important behavior: - Recognizes simpleContent extension/restriction (keeps
	 * base QName and attributes) - Recognizes complexContent extension/restriction
	 * (keeps base QName, model group, and attributes) - Collects attribute
	 * declarations from xsd:attribute and xsd:attributeGroup refs directly into the
	 * ComplexType
	 */
	private XsdIr.ComplexType parseComplexType(Element ct) {
		XsdIr.ComplexType ir = new XsdIr.ComplexType();
		ir.mixed = "true".equals(ct.getAttribute("mixed"));

		// Try simpleContent / complexContent detection
		Element sc = findChildElement(ct, XSD_NS, "simpleContent");
		if (sc != null) {
			Element ext = findChildElement(sc, XSD_NS, "extension");
			if (ext != null && ext.hasAttribute("base")) {
				ir.isExtension = true;
				ir.simpleContentBase = parseSimpleType(ext);
				ir.simpleContentBase.baseQName = ext.getAttribute("base");
				ir.baseTypeQName = ext.getAttribute("base");
				mergeAttributesFromElement(ext, ir);
			} else {
				Element rest = findChildElement(sc, XSD_NS, "restriction");
				if (rest != null && rest.hasAttribute("base")) {
					ir.simpleContentBase = parseSimpleType(rest);
					ir.simpleContentBase.baseQName = rest.getAttribute("base");
					ir.baseTypeQName = rest.getAttribute("base");
					mergeAttributesFromElement(rest, ir);
				}
			}
			return ir;
		}

		Element complexContent = findChildElement(ct, XSD_NS, "complexContent");
		if (complexContent != null) {
			Element ext = findChildElement(complexContent, XSD_NS, "extension");
			if (ext != null && ext.hasAttribute("base")) {
				ir.isExtension = true;
				ir.baseTypeQName = ext.getAttribute("base");

				Element mg = findChildElement(ext, XSD_NS, "sequence");
				if (mg == null) {
					mg = findChildElement(ext, XSD_NS, "choice");
				}
				if (mg == null) {
					mg = findChildElement(ext, XSD_NS, "all");
				}
				if (mg == null) {
					mg = findChildElement(ext, XSD_NS, "group");
				}
				if (mg != null) {
					ir.contentModel = parseModelGroup(mg);
				}
				mergeAttributesFromElement(ext, ir);
				return ir;
			} else {
				Element rest = findChildElement(complexContent, XSD_NS, "restriction");
				if (rest != null && rest.hasAttribute("base")) {
					ir.baseTypeQName = rest.getAttribute("base");
					Element mg = findChildElement(rest, XSD_NS, "sequence");
					if (mg == null) {
						mg = findChildElement(rest, XSD_NS, "choice");
					}
					if (mg == null) {
						mg = findChildElement(rest, XSD_NS, "all");
					}
					if (mg == null) {
						mg = findChildElement(rest, XSD_NS, "group");
					}
					if (mg != null) {
						ir.contentModel = parseModelGroup(mg);
					}
					mergeAttributesFromElement(rest, ir);
					return ir;
				}
			}
		}

		// Plain complexType: parse top-level model group
		Element mg = findChildElement(ct, XSD_NS, "sequence");
		if (mg == null) {
			mg = findChildElement(ct, XSD_NS, "choice");
		}
		if (mg == null) {
			mg = findChildElement(ct, XSD_NS, "all");
		}
		if (mg == null) {
			mg = findChildElement(ct, XSD_NS, "group");
		}
		if (mg != null) {
			ir.contentModel = parseModelGroup(mg);
		}

		mergeAttributesFromElement(ct, ir);
		return ir;
	}

	/**
	 * Parse a simpleType node, capturing base QName and facets.
	 *
	 * Captured facets: minLength, maxLength, pattern, enumeration
	 * 
	 * Parses numeric facets (minInclusive, maxInclusive, minExclusive,
	 * maxExclusive) into BigDecimal values.
	 *
	 */
	private XsdIr.SimpleType parseSimpleType(Element st) {
		XsdIr.SimpleType ir = new XsdIr.SimpleType();
		Element r = findChildElement(st, XSD_NS, "restriction");
		if (r != null && r.hasAttribute("base")) {
			ir.baseQName = r.getAttribute("base");
			NodeList kids = r.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				Node n = kids.item(i);
				if (!(n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				String ln = e.getLocalName();

				if ("minLength".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.minLength = Integer.parseInt(e.getAttribute("value"));
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				} else if ("maxLength".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.maxLength = Integer.parseInt(e.getAttribute("value"));
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				} else if ("pattern".equals(ln) && e.hasAttribute("value")) {
					ir.facets.pattern = e.getAttribute("value");
				} else if ("enumeration".equals(ln) && e.hasAttribute("value")) {
					ir.facets.enumeration.add(e.getAttribute("value"));
				} else if ("minInclusive".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.minimum = new BigDecimal(e.getAttribute("value").trim());
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				} else if ("maxInclusive".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.maximum = new BigDecimal(e.getAttribute("value").trim());
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				} else if ("minExclusive".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.exclusiveMinimum = new BigDecimal(e.getAttribute("value").trim());
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				} else if ("maxExclusive".equals(ln) && e.hasAttribute("value")) {
					try {
						ir.facets.exclusiveMaximum = new BigDecimal(e.getAttribute("value").trim());
					} catch (NumberFormatException nfe) {
						// ignore parse issues
					}
				}
			}
		}

		final Element unionEl = findChildElement(st, XSD_NS, "union");
		if (null != unionEl) {
			// memberTypes attribute (whitespace-separated QNames)
			if (unionEl.hasAttribute("memberTypes")) {
				final String mt = unionEl.getAttribute("memberTypes").trim();
				if (!mt.isEmpty()) {
					final String[] parts = mt.split("\\s+");
					for (String part : parts) {
						if ((null != part) && !part.trim().isEmpty()) {
							ir.unionMemberQNames.add(part.trim());
						}
					}
				}
			}

			// also capture any inline simpleType children as anonymous union members
			NodeList unionKids = unionEl.getChildNodes();
			for (int i = 0; i < unionKids.getLength(); i++) {
				Node n = unionKids.item(i);
				if (!(n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				if ("simpleType".equals(e.getLocalName())) {
					// parse inline simpleType recursively
					XsdIr.SimpleType inline = parseSimpleType(e);
					ir.unionInlineMembers.add(inline);
				}
			}
		}

		return ir;
	}

	/**
	 * Parse an xsd:element declaration (named, ref, or anonymous inline
	 * complexType).
	 *
	 * Capture occurrence attributes and inline/anonymous complexType when present.
	 */
	private XsdIr.ElementDecl parseElementDecl(Element e) {
		XsdIr.ElementDecl ed = new XsdIr.ElementDecl();

		if (e.hasAttribute("ref")) {
			ed.refQName = e.getAttribute("ref");
		}
		if (e.hasAttribute("type")) {
			ed.typeQName = e.getAttribute("type");
		}

		ed.minOccurs = parseOccurs(e.getAttribute("minOccurs"));
		ed.maxOccurs = parseOccurs(e.getAttribute("maxOccurs"));
		ed.nillable = "true".equals(e.getAttribute("nillable"));
		if (e.hasAttribute("default")) {
			ed.defaultValue = e.getAttribute("default");
		}
		if (e.hasAttribute("fixed")) {
			ed.fixedValue = e.getAttribute("fixed");
		}

		// look for anonymous complexType child
		Element anonCT = findChildElement(e, XSD_NS, "complexType");
		if (anonCT != null) {
			ed.anonComplexType = parseComplexType(anonCT);
		}

		// look for inline simpleType child (common for attribute/element inline)
		final Element anonST = findChildElement(e, XSD_NS, "simpleType");
		if (null != anonST) {
			ed.anonSimpleType = parseSimpleType(anonST);
		}
		return ed;
	}

	/**
	 * Parse a model group (sequence/choice/all/group) recursively.
	 *
	 * - Uses Kind enum values - Records xsd:element particles into mg.children as
	 * ElementRefOrDecl (preserves order) - Resolves xsd:group references and adds
	 * their model group as a child of the enclosing model group - Parses element
	 * occurs and nillable attributes
	 *
	 * Any unsupported content element is ignored.
	 */
	private XsdIr.ModelGroup parseModelGroup(Element mgEl) {
		if (mgEl == null) {
			return null;
		}
		String ln = mgEl.getLocalName();

		// If this is a group reference, resolve & expand into a parsed model group
		if ("group".equals(ln)) {
			// Resolve referenced or inline group element to actual model group wrapper
			Element resolvedGroup = resolveGroupElement(mgEl);
			if (resolvedGroup == null) {
				LOGGER.finer("parseModelGroup: unable to resolve xsd:group");
				return null;
			}
			// The resolved group is an element like <xsd:group name="..."> that contains an
			// inner sequence/choice/all
			Element inner = findChildElement(resolvedGroup, XSD_NS, "sequence");
			if (inner == null) {
				inner = findChildElement(resolvedGroup, XSD_NS, "choice");
			}
			if (inner == null) {
				inner = findChildElement(resolvedGroup, XSD_NS, "all");
			}
			if (inner == null) {
				inner = findChildElement(resolvedGroup, XSD_NS, "group");
			}
			if (inner == null) {
				LOGGER.finer("parseModelGroup: resolved xsd:group has no parsable inner model group");
				return null;
			}
			// parse the inner group
			XsdIr.ModelGroup parsed = parseModelGroup(inner);
			if (parsed == null) {
				return null;
			}
			// Return a deep copy wrapper so that callers don't accidentally share
			// mutable structures
			XsdIr.ModelGroup wrapped = deepCopyModelGroup(parsed);
			// preserve occurs info for the reference itself
			wrapped.minOccurs = parseOccurs(mgEl.getAttribute("minOccurs"));
			wrapped.maxOccurs = parseOccurs(mgEl.getAttribute("maxOccurs"));
			return wrapped;
		}

		// Normal model group parse (sequence/choice/all)
		XsdIr.ModelGroup mg = new XsdIr.ModelGroup();
		if ("sequence".equals(ln)) {
			mg.kind = XsdIr.ModelGroup.Kind.SEQUENCE;
		} else if ("choice".equals(ln)) {
			mg.kind = XsdIr.ModelGroup.Kind.CHOICE;
		} else {
			mg.kind = XsdIr.ModelGroup.Kind.ALL;
		}
		mg.minOccurs = parseOccurs(mgEl.getAttribute("minOccurs"));
		mg.maxOccurs = parseOccurs(mgEl.getAttribute("maxOccurs"));

		NodeList kids = mgEl.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node n = kids.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			String cln = child.getLocalName();

			// element particle
			if ("element".equals(cln)) {
				XsdIr.ElementRefOrDecl particle = new XsdIr.ElementRefOrDecl();
				if (child.hasAttribute("ref")) {
					// it's an element reference
					particle.refQName = child.getAttribute("ref");
					// store occurs and nillable, but do not duplicate the full element decl
				} else {
					// a local/anonymous element declaration
					particle.elementDecl = parseElementDecl(child);
					particle.elementDecl.name = child.getAttribute("name");
				}
				// parse occurs and nillable for the particle
				particle.minOccurs = parseOccurs(child.getAttribute("minOccurs"));
				particle.maxOccurs = parseOccurs(child.getAttribute("maxOccurs"));
				particle.isNillable = "true".equals(child.getAttribute("nillable"));
				mg.children.add(particle);
			} else if ("sequence".equals(cln) || "choice".equals(cln) || "all".equals(cln)) {
				// nested model group (preserve as child)
				XsdIr.ModelGroup nested = parseModelGroup(child);
				if (nested != null) {
					mg.children.add(nested);
				}
			} else if ("group".equals(cln)) {
				// A nested group within this model group:
				// Attempt to resolve it and add its model group as a child so ordering is
				// preserved.
				XsdIr.ModelGroup expandedGroup = parseModelGroup(child);
				if (expandedGroup != null) {
					mg.children.add(expandedGroup);
				}
			} else {
				// swallow unsupported child elements like xsd:any
				LOGGER.finer("parseModelGroup: skipping child element " + cln);
			}
		}
		return mg;
	}

	/**
	 * Resolve an xsd:group element to the group element declaration
	 * (<xsd:group name="...">) If groupEl is a reference (ref attribute) find the
	 * corresponding top-level group element in the same document. If groupEl is
	 * itself the definition (named), return it directly.
	 */
	private Element resolveGroupElement(Element groupEl) {
		if (groupEl == null) {
			return null;
		}
		if (groupEl.hasAttribute("ref")) {
			String q = groupEl.getAttribute("ref");
			String local = baseLocal(q);
			return findGlobalGroup(groupEl.getOwnerDocument(), local);
		}
		if (groupEl.hasAttribute("name")) {
			// The provided element is the group definition itself
			return groupEl;
		}
		// The element may be an inline group wrapper (unlikely) - return as-is
		return groupEl;
	}

	/**
	 * Find a global xsd:group element with the given local name in the provided
	 * document.
	 */
	private Element findGlobalGroup(Document doc, String localName) {
		if (doc == null || localName == null || localName.isEmpty()) {
			return null;
		}
		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}
		NodeList groups = root.getElementsByTagNameNS(XSD_NS, "group");
		for (int i = 0; i < groups.getLength(); i++) {
			Node n = groups.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element g = (Element) n;
			if (g.hasAttribute("name") && localName.equals(g.getAttribute("name"))) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Create a (shallow but deep copy of children list) copy of a ModelGroup so
	 * callers receive distinct instances.
	 */
	private XsdIr.ModelGroup deepCopyModelGroup(XsdIr.ModelGroup src) {
		if (src == null) {
			return null;
		}
		XsdIr.ModelGroup copy = new XsdIr.ModelGroup();
		copy.kind = src.kind;
		copy.minOccurs = src.minOccurs;
		copy.maxOccurs = src.maxOccurs;
		if (src.children != null) {
			for (Object child : src.children) {
				if (child instanceof XsdIr.ElementRefOrDecl) {
					XsdIr.ElementRefOrDecl p = (XsdIr.ElementRefOrDecl) child;
					XsdIr.ElementRefOrDecl pc = new XsdIr.ElementRefOrDecl();
					pc.refQName = p.refQName;
					pc.elementDecl = p.elementDecl; // same instance is shared, not copied
					pc.minOccurs = p.minOccurs;
					pc.maxOccurs = p.maxOccurs;
					pc.isNillable = p.isNillable;
					copy.children.add(pc);
				} else if (child instanceof XsdIr.ModelGroup) {
					copy.children.add(deepCopyModelGroup((XsdIr.ModelGroup)child));
				}
			}
		}
		return copy;
	}

	/**
	 * Merge xsd:attribute declarations from an element (or xsd:extension) into the
	 * ComplexType's attributes list.
	 *
	 * Supports xsd:attribute ref (recorded as Attribute with refQName).
	 * xsd:attributeGroup refs are recorded as an Attribute marker with refQName
	 * set, and the group's contents are then expanded when it can be found in the
	 * same document.
	 */
	private void mergeAttributesFromElement(Element parentEl, XsdIr.ComplexType target) {
		if ((parentEl == null) || (target == null)) {
			return;
		}

		NodeList kids = parentEl.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node n = kids.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String ln = e.getLocalName();

			if ("attribute".equals(ln)) {
				XsdIr.Attribute at = new XsdIr.Attribute();
				if (e.hasAttribute("ref")) {
					at.refQName = e.getAttribute("ref");
					if (e.hasAttribute("use")) {
						at.use = e.getAttribute("use");
					}
					if (e.hasAttribute("default")) {
						at.defaultValue = e.getAttribute("default");
					}
					if (e.hasAttribute("fixed")) {
						at.fixedValue = e.getAttribute("fixed");
					}
				} else {
					if (e.hasAttribute("name")) {
						at.name = e.getAttribute("name");
					}
					if (e.hasAttribute("type")) {
						at.typeQName = e.getAttribute("type");
					}
					if (e.hasAttribute("use")) {
						at.use = e.getAttribute("use");
					}
					if (e.hasAttribute("default")) {
						at.defaultValue = e.getAttribute("default");
					}
					if (e.hasAttribute("fixed")) {
						at.fixedValue = e.getAttribute("fixed");
					}
					final Element inlineSt = findChildElement(e, XSD_NS, "simpleType");
					if (null != inlineSt) {
						at.anonSimpleType = parseSimpleType(inlineSt);
					}
				}
				target.attributes.add(at);
				continue;
			}

			if ("attributeGroup".equals(ln)) {

				// Record the reference as an Attribute marker with refQName set.
				// The marker differentiates it if ref is used (Attribute.refQName != null)
				if (e.hasAttribute("ref")) {
					XsdIr.Attribute ag = new XsdIr.Attribute();
					ag.refQName = e.getAttribute("ref");
					target.attributes.add(ag);
				} else {
					// without a ref no marker is recorded; the contents are still expanded below
					LOGGER.finer("mergeAttributesFromElement: inline attributeGroup not handled");
				}
				
				// expand the attributeGroup contents if found in this document
				expandAttributeGroup(e, target);
			}
		}

	}

	/**
	 * Attempt to expand an xsd:attributeGroup reference element <xsd:attributeGroup
	 * ref="..."/> into the given target ComplexType by resolving the group in the
	 * current Document. If not found, the reference is only logged.
	 */
	private void expandAttributeGroup(Element agEl, XsdIr.ComplexType target) {
		if ((agEl == null) || (target == null)) {
			return;
		}

		// determine actual group element to expand
		Document doc = agEl.getOwnerDocument();
		Element groupDef = agEl; // inline attributeGroup or a group definition

		if (agEl.hasAttribute("ref")) {
			final String q = agEl.getAttribute("ref");
			final String local = baseLocal(q);
			Element found = findGlobalAttributeGroup(doc, local);
			if (found == null) {
				// Could not resolve group; only the ref marker added by
				// mergeAttributesFromElement remains
				LOGGER.finer("expandAttributeGroup: referenced attributeGroup not found: " + q);
				return;
			}
			groupDef = found;
		}

		// Now parse children of groupDef for attribute declarations or nested
		// attributeGroups
		NodeList kids = groupDef.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node kn = kids.item(i);
			if (!(kn instanceof Element)) {
				continue;
			}
			Element k = (Element) kn;
			String lnk = k.getLocalName();

			if ("attribute".equals(lnk)) {
				XsdIr.Attribute at = new XsdIr.Attribute();
				if (k.hasAttribute("ref")) {
					at.refQName = k.getAttribute("ref");
					if (k.hasAttribute("use")) {
						at.use = k.getAttribute("use");
					}
					if (k.hasAttribute("default")) {
						at.defaultValue = k.getAttribute("default");
					}
					if (k.hasAttribute("fixed")) {
						at.fixedValue = k.getAttribute("fixed");
					}
				} else {
					if (k.hasAttribute("name")) {
						at.name = k.getAttribute("name");
					}
					if (k.hasAttribute("type")) {
						at.typeQName = k.getAttribute("type");
					}
					if (k.hasAttribute("use")) {
						at.use = k.getAttribute("use");
					}
					if (k.hasAttribute("default")) {
						at.defaultValue = k.getAttribute("default");
					}
					if (k.hasAttribute("fixed")) {
						at.fixedValue = k.getAttribute("fixed");
					}
					final Element inlineSt = findChildElement(k, XSD_NS, "simpleType");
					if (null != inlineSt) {
						at.anonSimpleType = parseSimpleType(inlineSt);
					}
				}
				target.attributes.add(at);
			} else if ("attributeGroup".equals(lnk)) {
				// nested group: expand it recursively
				expandAttributeGroup(k, target);
			} else {
				// ignore other children (annotations, wildcards)
				LOGGER.finest("expandAttributeGroup: skipping child " + lnk);
			}
		}
	}
	
	/**
	 * Expand an xsd:attributeGroup (inline or referenced by name in the same
	 * document) into the given AttributeGroupDecl.
	 */
	private void expandAttributeGroup(Element agEl, XsdIr.AttributeGroupDecl target) {
		if ((agEl == null) || (target == null)) {
			return;
		}

		final Document doc = agEl.getOwnerDocument();
		Element groupDef = agEl; // default: expand the element itself if not a ref

		if (agEl.hasAttribute("ref")) {
			String local = agEl.getAttribute("ref");
			// strip prefix if present
			int idx = local.indexOf(':');
			if (idx >= 0)
				local = local.substring(idx + 1);

			// search the document for global attributeGroup named `local`
			NodeList all = doc.getElementsByTagNameNS(XSD_NS, "attributeGroup");
			for (int i = 0; i < all.getLength(); i++) {
				final Element cand = (Element) all.item(i);
				if (cand.hasAttribute("name") && local.equals(cand.getAttribute("name"))) {
					groupDef = cand;
					break;
				}
			}
			// If not found we still attempt to parse the referencing agEl itself
		}

		// Now harvest children of groupDef into target.attributes
		NodeList kids = groupDef.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			final Node kn = kids.item(i);
			if (!(kn instanceof Element))
				continue;
			final Element k = (Element) kn;
			final String lnk = k.getLocalName();
			if ("attribute".equals(lnk)) {
				final XsdIr.Attribute at = new XsdIr.Attribute();
				if (k.hasAttribute("ref")) {
					at.refQName = k.getAttribute("ref");
					if (k.hasAttribute("use")) {
						at.use = k.getAttribute("use");
					}
					if (k.hasAttribute("default")) {
						at.defaultValue = k.getAttribute("default");
					}
					if (k.hasAttribute("fixed")) {
						at.fixedValue = k.getAttribute("fixed");
					}
				} else {
					// local attribute declaration inside group: may contain inline simpleType or
					// type attr
					at.name = k.getAttribute("name");
					at.typeQName = k.getAttribute("type");
					if (k.hasAttribute("use")) {
						at.use = k.getAttribute("use");
					}
					if (k.hasAttribute("default")) {
						at.defaultValue = k.getAttribute("default");
					}
					if (k.hasAttribute("fixed")) {
						at.fixedValue = k.getAttribute("fixed");
					}
					final Element inlineSt = findChildElement(k, XSD_NS, "simpleType");
					if (null != inlineSt) {
						at.anonSimpleType = parseSimpleType(inlineSt);
					}
				}
				target.attributes.add(at);
			} else if ("attributeGroup".equals(lnk)) {
				// nested attributeGroup: recursively expand into same target
				expandAttributeGroup(k, target);
			}
		}
	}

	/**
	 * Search the in-memory Document for a global attributeGroup by local name.
	 * Returns the matching <xsd:attributeGroup name="..."/> element or null if not
	 * found.
	 */
	private Element findGlobalAttributeGroup(Document doc, String localName) {
		if (doc == null || localName == null || localName.isEmpty()) {
			return null;
		}
		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}
		NodeList groups = root.getElementsByTagNameNS(XSD_NS, "attributeGroup");
		for (int i = 0; i < groups.getLength(); i++) {
			Node n = groups.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element g = (Element) n;
			if (g.hasAttribute("name") && localName.equals(g.getAttribute("name"))) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Returns the local part of a QName (strips prefix).
	 */
	private static String baseLocal(String qname) {
		if (qname == null) {
			return "";
		}
		int idx = qname.indexOf(':');
		return (idx >= 0) ? qname.substring(idx + 1) : qname;
	}

	/**
	 * Parse and normalize maxOccurs / minOccurs attribute values. - "unbounded" ->
	 * Integer.MAX_VALUE - missing/blank -> defaults to 1 - invalid numeric -> logs
	 * FINE and defaults to 1 - otherwise parse as integer
	 */
	private int parseOccurs(String attrVal) {
		if ((attrVal == null) || attrVal.isEmpty()) {
			return 1;
		}
		
		String s = attrVal.trim();
		if ("unbounded".equalsIgnoreCase(s)) {
			return Integer.MAX_VALUE;
		}
		
		try
		{
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			// On invalid numbers log at FINE and default to 1
			LOGGER.log(Level.FINE, "parseOccurs: invalid occurs value ''{0}'', defaulting to 1", s);
			return 1;
		}
	}

	/**
	 * Find first child element of the given local name and namespace, or
	 * null.
	 */
	private Element findChildElement(Element parent, String ns, String localName) {
		if (parent == null) {
			return null;
		}
		NodeList kids = parent.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node n = kids.item(i);
			if (n instanceof Element) {
				Element e = (Element) n;
				String ln = e.getLocalName();
				String eNs = e.getNamespaceURI();
				if (localName.equals(ln) && (ns == null || ns.equals(eNs))) {
					return e;
				}
			}
		}
		return null;
	}
}
