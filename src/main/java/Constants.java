public final class Constants {
  /**
   * Single entry, so index 0 is the only valid index.
   */
  public static final int[] codes = new int[] {11};
}
