/*
 * Reads one XSD file and reports the targetNamespace of its root element together with the names
 * declared by its top-level complexType, simpleType, element, attribute and attributeGroup
 * components, each converted by the normalizer's toLowerCamelCase. A file that is missing or not a
 * regular file gives an empty result with an empty namespace, and parse errors propagate to the
 * caller. The keys keep declaration order, and distinct raw names that normalize to the same key
 * are stored only once.
 */
package org.dalritix.scan;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dalritix.naming.NameNormalizer;
import org.xml.sax.InputSource;

public class NamespaceKeyScanner {

    private static final Logger LOGGER = Logger.getLogger("org.dalritix");
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private final DocumentBuilderFactory dbf;
    private final NameNormalizer normalizer;

    public NamespaceKeyScanner(final DocumentBuilderFactory dbf, final NameNormalizer normalizer) {
        this.dbf = Objects.requireNonNull(dbf, "dbf must not be null");
        this.normalizer = Objects.requireNonNull(normalizer, "normalizer must not be null");
    }

    public NamespaceKeyScanResult scan(final Path xsdPath) throws Exception {
        Objects.requireNonNull(xsdPath, "xsdPath must not be null");
        Set<String> keys = new LinkedHashSet<>();

        final Path normalized = xsdPath.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized)) {
            LOGGER.log(Level.FINE, "NamespaceKeyScanner.scan: path is not a regular file, returning empty result: {0}", normalized);
            return new NamespaceKeyScanResult("", keys);
        }

        DocumentBuilder db = dbf.newDocumentBuilder();
        // Never resolve external entities or DTDs from the scanned documents.
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc;
        try (InputStream in = Files.newInputStream(normalized)) {
            doc = db.parse(in);
        }

        Element root = doc.getDocumentElement();
        // getAttribute returns an empty string when no targetNamespace is declared, which matches
        // the result's convention for "no namespace".
        String ns = (root != null) ? root.getAttribute("targetNamespace") : "";
        if (root == null) {
            LOGGER.log(Level.FINE, "NamespaceKeyScanner.scan: no root element for {0}", normalized);
            return new NamespaceKeyScanResult(ns, keys);
        }

        NodeList kids = root.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            // Only the root's own children are examined, and matching on the namespace URI depends
            // on the factory being namespace-aware.
            if (!XSD_NS.equals(e.getNamespaceURI())) continue;

            String ln = e.getLocalName();
            // Components without a name attribute are skipped before their kind is checked.
            if (!e.hasAttribute("name")) continue;

            if ("complexType".equals(ln) || "simpleType".equals(ln) ||
                "element".equals(ln) || "attribute".equals(ln) || "attributeGroup".equals(ln)) {

                String raw = e.getAttribute("name");
                String normalizedKey = normalizer.toLowerCamelCase(raw);
                // The set keeps the first insertion, so two components whose names normalize alike
                // contribute one key.
                keys.add(normalizedKey);

                LOGGER.log(Level.FINER, "NamespaceKeyScanner.scan: raw={0}, normalized={1}, ns={2}, file={3}", new Object[]{raw, normalizedKey, ns, normalized});
            }
        }

        NamespaceKeyScanResult result = new NamespaceKeyScanResult(ns, keys);
        LOGGER.log(Level.FINE, "NamespaceKeyScanner.scan: completed for {0}, targetNamespace={1}, keyCount={2}", new Object[]{normalized, ns, keys.size()});
        return result;
    }
}
