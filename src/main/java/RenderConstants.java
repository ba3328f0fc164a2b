/**
 * Holds a one-entry sizes table and a mutable static depth of 3.
 */
public final class RenderConstants {


    public static final int[] sizes = {
            11
    };
    public static int depth = 3;


}
