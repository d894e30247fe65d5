/*
 * Holds two integer id constants for lookup elsewhere in the program.
 */
package app.ids.primary;

/*
 * Resource id constants.
 */
public final class ResourceIdsPrimary {
  public static final int firstId = 0x7f09023b;
  public static final int secondId = 0x7f0902d0;
}
