/**
 * Holds one shared int table whose single entry is 11.
 */
public final class Constants {
  public static final int[] paragraphFrames = new int[] {11};
}
