package cydarex.jrun.util;

import java.util.Hashtable;

/**
 * A Hashtable that takes null values. A key put with null is present, and get gives null for it.
 */
public class HashtableNS extends Hashtable {
    private static final Object NULL = new Object();

    public synchronized Object put(Object key, Object value) {
        return unwrap(super.put(key, value == null ? NULL : value));
    }

    public synchronized Object get(Object key) {
        return unwrap(super.get(key));
    }

    public synchronized Object remove(Object key) {
        return unwrap(super.remove(key));
    }

    private static Object unwrap(Object value) {
        return value == NULL ? null : value;
    }
}
