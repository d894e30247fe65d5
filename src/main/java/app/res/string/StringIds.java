/*
 * Holds one integer constant, resourceId, for other code to reference.
 */
package app.res.string;

public final class StringIds {

    public static final int resourceId = 2131297286;
}
