/*
 * Static helper that returns the result of calling a() on the given source.
 */
package cache;

public abstract class KeyExtractor {

    public static final String getKey(final q4.b_2 source) {
        return source.a();
    }

}
