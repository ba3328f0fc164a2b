/**
 * Supplies starting min/max pairs for x, y and z in int and short form. Each min starts at its
 * type's largest value and each max at its smallest, so the first real coordinate replaces both.
 */
public final class BoundsDefaults {


    // min/max pairs for the three axes, set so that any value narrows them
    public static final int[] defaultBounds = new int[] {
            Integer.MAX_VALUE,
            Integer.MIN_VALUE,
            Integer.MAX_VALUE,
            Integer.MIN_VALUE,
            Integer.MAX_VALUE,
            Integer.MIN_VALUE,

    };
    public static final short[] defaultShortBounds = new short[] {
            Short.MAX_VALUE,
            Short.MIN_VALUE,
            Short.MAX_VALUE,
            Short.MIN_VALUE,
            Short.MAX_VALUE,
            Short.MIN_VALUE
    };


}
