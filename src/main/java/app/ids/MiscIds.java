/*
 * Holds three fixed integer identifiers as public constants for other code to reference.
 */
package app.ids;

public final class MiscIds {
    public static final int idFirst = 2131296704;
    public static final int idSecond = 2131297169;
    public static final int idThird = 2131297287;
}
