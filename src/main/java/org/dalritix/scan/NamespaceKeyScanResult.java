package org.dalritix.scan;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable result description returned by NamespaceKeyScanner.
 * It exposes the declared targetNamespace for a given XSD (or the
 * empty string when none is declared) and the set of normalized
 * lowerCamelCase local keys declared in that namespace.
 *
 * Instances are immutable and contain a defensive copy of the keys.
 */
public final class NamespaceKeyScanResult {

    private final String targetNamespace;
    private final Set<String> normalizedKeys;

    public NamespaceKeyScanResult(final String targetNamespace, final Set<String> normalizedKeys) {
        this.targetNamespace = (targetNamespace == null) ? "" : targetNamespace;
        this.normalizedKeys = (normalizedKeys == null) ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(normalizedKeys));
    }

    /**
     * The targetNamespace value declared on the root xs:schema element,
     * or the empty string if none was specified.
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Normalized local-name keys (lowerCamelCase) declared as top-level
     * xs:complexType, xs:simpleType, xs:element, xs:attribute or
     * xs:attributeGroup in the scanned XSD. This is an unmodifiable set.
     */
    public Set<String> getNormalizedKeys() {
        return normalizedKeys;
    }

    @Override
    public String toString() {
        return "NamespaceKeyScanResult{" +
                "targetNamespace='" + targetNamespace + '\'' +
                ", normalizedKeys=" + normalizedKeys +
                '}';
    }
}
