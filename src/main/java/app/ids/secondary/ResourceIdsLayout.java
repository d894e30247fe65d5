package app.ids.secondary;

/*
 * Layout resource id constant.
 */
public final class ResourceIdsLayout {
  /**
   * Compile-time constant inlined into callers; changing it requires recompiling them.
   */
  public static final int layoutId = 0x7f0c002b;
}
