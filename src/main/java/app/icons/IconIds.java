/*
 * Holds two fixed integer identifiers as public constants for other code to reference.
 */
package app.icons;

public final class IconIds {
    public static final int idFirst = 2131230820;
    public static final int idSecond = 2131230821;
}
