package app.ids.secondary;

/*
 * Resource id constants.
 */
public final class ResourceIdsLabel {
  /**
   * Compile-time constant inlined into callers; changing it requires recompiling them.
   */
  public static final int labelId = 0x7f090253;
}
