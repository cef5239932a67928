package org.dalritix;

import java.util.Objects;

/**
 * Value key of a named schema component: its namespace plus its normalized
 * (lowerCamelCase) local key.
 *
 * <p>A null namespace is stored as the empty string, so declarations without a
 * target namespace share one key space.</p>
 */
public final class NsTypeKey {

    /** Namespace URI; the empty string when there is none. */
    public final String ns;

    /** Normalized local key, as used for {@code $defs} entries. */
    public final String key;

    public NsTypeKey(String ns, String key) {
        this.ns = ns == null ? "" : ns;
        this.key = key;
    }

    public static NsTypeKey of(String ns, String key) {
        return new NsTypeKey(ns, key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NsTypeKey)) return false;
        NsTypeKey other = (NsTypeKey) o;
        return ns.equals(other.ns) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ns, key);
    }

    @Override
    public String toString() {
        return "{" + ns + "}" + key;
    }
}
