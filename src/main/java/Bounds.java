/**
 * Empty-box seeds: each minimum slot holds the type's largest value and each maximum slot its
 * smallest, so any merge replaces them.
 */
public final class Bounds {
  public static final short[] shortBounds =
      new short[] {32767, -32768, 32767, -32768, 32767, -32768};

  public static final int[] intBounds = new int[] {Integer.MAX_VALUE,
      Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
}
