package org.dalritix;

/**
 * QName helpers that need no document prefix bindings.
 */
public final class QNameUtils {

    /**
     * Returns the namespace of the QName's prefix where it is fixed (xs/xsd, xml, xmlns).
     * For any other prefix, an unprefixed name, or a null or blank QName, returns the
     * fallback, trimmed (null stays null).
     *
     * @param qname      prefixed or unprefixed QName
     * @param fallbackNs namespace used when the prefix is not a fixed one
     * @return namespace URI, or the fallback
     */
    public static String resolveNamespaceWithFallback(String qname, String fallbackNs) {
        String fallback = fallbackNs == null ? null : fallbackNs.trim();
        if (qname == null) return fallback;

        int idx = qname.indexOf(':');
        if (idx < 0) return fallback;

        String prefix = qname.substring(0, idx).trim();
        if ("xs".equals(prefix) || "xsd".equals(prefix)) {
            return "http://www.w3.org/2001/XMLSchema";
        }
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        if ("xmlns".equals(prefix)) {
            return "http://www.w3.org/2000/xmlns/";
        }
        return fallback;
    }
}
