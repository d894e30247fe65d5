package app.resid;

/**
 * Raw resource id constants.
 */
public final class ResourceIds {

    /**
     * A static final int constant is inlined into callers at compile time.
     */
    public static final int reminderLabelId = 2131689564;
}
