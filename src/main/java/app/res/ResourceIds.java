/*
 * Exposes one integer resource identifier, assigned in a static initializer, so it is not a
 * compile-time constant inlined into callers.
 */
package app.res;

public final class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2131296635;
    }
}
