package codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime of the tool that hid StringCrypto's strings: the cache of the methods it looks up, and
 * the class table they come from, which the source does not hold.
 */
public final class ClassRegistry {
    /**
     * Keyed by method id. It is a plain HashMap, so concurrent writes are not guarded.
     */
    public static final Map<Integer, Object> methodCache = new HashMap<>();

    /**
     * Always throws UnsupportedOperationException, whatever the id, length and key.
     */
    public static Object loadClass(int id, int length, char key) {
        throw new UnsupportedOperationException("The hidden class table is not part of the source");
    }
}
