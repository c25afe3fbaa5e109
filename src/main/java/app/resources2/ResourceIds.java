package app.resources2;

/**
 * Holds a resource id constant.
 */
public final class ResourceIds {
    /**
     * Assigned once in the static initializer below and never changed afterward.
     */
    public static final int resourceId;

    static {
        resourceId = 2131296636;
    }
}
