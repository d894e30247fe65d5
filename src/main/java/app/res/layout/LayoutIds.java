/*
 * Holds one integer constant, resourceId, for other code to reference.
 */
package app.res.layout;

public final class LayoutIds {

    public static final int resourceId = 2131297283;
}
