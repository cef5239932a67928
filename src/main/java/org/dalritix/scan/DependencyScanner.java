/*
 * Builds the import/include/redefine graph of XSD files by a breadth-first walk that starts from
 * one file or from every .xsd file under a directory. scan gathers the roots, then takes paths
 * from a FIFO queue, parses each path once through scanDirectDependencies, records its direct
 * local dependencies as edges and queues the ones not yet processed. scanDirectDependencies parses
 * a single file with a builder from the shared factory and looks only at the root element's own
 * children. The collected documents and edges are handed to DependencyGraph.
 */
package org.dalritix.scan;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DependencyScanner {

    private static final Logger LOGGER = Logger.getLogger("org.dalritix");

    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private final DocumentBuilderFactory dbf;

    public DependencyScanner(final DocumentBuilderFactory dbf) {
        this.dbf = Objects.requireNonNull(dbf, "dbf must not be null");
    }

    public DependencyGraph scan(Path input) throws Exception {
        if (input == null) {
            throw new IllegalArgumentException("input must not be null");
        }

        Path normalizedInput = input.toAbsolutePath().normalize();
        LOGGER.log(Level.INFO, "DependencyScanner.scan: starting for input {0}", normalizedInput);

        Set<Path> initialRoots = new LinkedHashSet<>();

        if (Files.isDirectory(normalizedInput)) {
            try (Stream<Path> s = Files.walk(normalizedInput)) {
                // The suffix test is done on the lowercased name, so "Types.XSD" is also taken as
                // a root.
                s.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName() != null)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".xsd"))
                        .map(p -> p.toAbsolutePath().normalize())
                        .forEach(initialRoots::add);
            }
            LOGGER.log(Level.INFO, "DependencyScanner.scan: directory input produced {0} initial XSD roots", initialRoots.size());
        } else if (Files.isRegularFile(normalizedInput)) {
            initialRoots.add(normalizedInput);
            LOGGER.log(Level.INFO, "DependencyScanner.scan: file input registered as single root: {0}", normalizedInput);
        } else {
            throw new IllegalArgumentException("Input path is neither a regular file nor a directory: " + normalizedInput);
        }

        LinkedHashSet<Path> allDocs = new LinkedHashSet<>();
        LinkedHashMap<Path, Set<Path>> edges = new LinkedHashMap<>();

        LinkedHashSet<Path> visited = new LinkedHashSet<>();
        // Roots enter the queue in walk order, and new dependencies are appended at the tail, so
        // documents are processed breadth-first.
        Deque<Path> work = new ArrayDeque<>(initialRoots);

        while (!work.isEmpty()) {
            Path current = work.removeFirst().toAbsolutePath().normalize();
            // A path is processed at most once even if it was queued several times; because each
            // path is normalized first, "s/../a.xsd" and "a.xsd" in the same directory count as
            // one document.
            if (!visited.add(current)) {
                continue;
            }

            allDocs.add(current);

            Set<Path> deps = scanDirectDependencies(current);
            // Every processed path gets an entry, including a referenced file that does not exist,
            // which ends up with an empty dependency set.
            edges.put(current, deps);

            LOGGER.log(Level.FINER, "DependencyScanner.scan: {0} direct dependencies found for {1}", new Object[]{deps.size(), current});

            for (Path dep : deps) {
                if (dep != null) {
                    // A dependency is listed as a document as soon as it is referenced, whether or
                    // not the file exists or has been parsed yet.
                    allDocs.add(dep);
                    // This only skips paths already processed; a path queued twice before it is
                    // processed is dropped later by the visited check.
                    if (!visited.contains(dep)) {
                        work.addLast(dep);
                    }
                }
            }
        }

        DependencyGraph graph = new DependencyGraph(allDocs, edges);

        LOGGER.log(Level.INFO, "DependencyScanner.scan: completed. allDocuments={0}, edgeSources={1}", new Object[]{graph.getAllDocuments().size(), graph.getEdges().size()});

        return graph;
    }

    public Set<Path> scanDirectDependencies(Path xsdPath) throws Exception {
        LinkedHashSet<Path> deps = new LinkedHashSet<>();
        if (xsdPath == null) {
            return Collections.emptySet();
        }

        Path normalized = xsdPath.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized)) {
            LOGGER.log(Level.FINE, "DependencyScanner.scanDirectDependencies: not a regular file: {0}", normalized);
            // Missing or non-regular files yield no dependencies instead of an exception, so a
            // dangling schemaLocation does not stop the scan.
            return Collections.emptySet();
        }

        DocumentBuilder db = dbf.newDocumentBuilder();
        // Never resolve external entities or DTDs from the scanned documents.
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc;
        try (InputStream in = Files.newInputStream(normalized)) {
            doc = db.parse(in);
        }

        Element root = doc.getDocumentElement();
        if (root == null) {
            LOGGER.log(Level.FINE, "DependencyScanner.scanDirectDependencies: no root element for {0}", normalized);
            return Collections.emptySet();
        }

        NodeList kids = root.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            // Matching on the namespace URI requires a namespace-aware factory; otherwise the DOM
            // reports a null URI and no child matches.
            if (!XSD_NS.equals(e.getNamespaceURI())) {
                continue;
            }

            String ln = e.getLocalName();
            if (!"include".equals(ln) && !"import".equals(ln) && !"redefine".equals(ln)) {
                continue;
            }

            String schemaLocation = e.getAttribute("schemaLocation");
            // An absent attribute comes back as an empty string, so a namespace-only import lands
            // here and is skipped.
            if (schemaLocation == null || schemaLocation.trim().isEmpty()) {
                LOGGER.log(Level.FINER, "DependencyScanner.scanDirectDependencies: {0} without schemaLocation in {1}", new Object[]{ln, normalized});
                continue;
            }

            String sl = schemaLocation.trim();

            if (sl.contains("://")) {
                LOGGER.log(Level.FINER, "DependencyScanner.scanDirectDependencies: skipping non-local schemaLocation {0} in {1}", new Object[]{sl, normalized});
                continue;
            }

            Path parent = normalized.getParent();
            // Relative locations resolve against the containing file's directory:
            // "../common/c.xsd" inside /s/main.xsd becomes /common/c.xsd.
            Path dep = (parent == null)
                    ? Path.of(sl).toAbsolutePath().normalize()
                    : parent.resolve(sl).normalize().toAbsolutePath();

            deps.add(dep);
            LOGGER.log(Level.FINER, "DependencyScanner.scanDirectDependencies: {0} -> {1} ({2})", new Object[]{normalized, dep, ln});
        }

        // Declaration order is kept, and repeated references to the same file collapse into one
        // entry.
        return Collections.unmodifiableSet(deps);
    }
}
