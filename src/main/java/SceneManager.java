/*
 * Holds the global scene state (object list, camera, lights, viewport and elapsed time) and the
 * 12-bit fixed-point helpers other classes use. loadScene starts the renderer, which sets the
 * viewport and creates the camera and lights. renderFrame then binds the camera, applies the
 * lights and draws the objects. Everything in objects must be a Model, because getObject casts to
 * it.
 */
import java.util.Vector;

public final class SceneManager {


    /**
     * Milliseconds summed by advanceTime and zeroed by clearObjects.
     */
    private static int elapsed = 0;
    public static Vector objects = new Vector();
    public static LightSettings lights;
    public static CameraBase cameraNode;
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;


    /**
     * For example, 6144 becomes 1.5.
     */
    public static final float toFloat(int number) {

        return (float) number / 4096;

    }

    /**
     * Shifting by 12 multiplies by 4096, so inputs of 524288 or more, or below -524288, overflow.
     */
    public static final int toFixed(int number) {

        return number << 12;

    }

    /**
     * Widens to long before shifting so the numerator cannot overflow; 4096 over 8192 gives 2048,
     * which is 0.5. A zero denominator throws ArithmeticException.
     */
    public static final int divideFixed(int numerator, int denominator) {

        return (int) (((long) numerator << 12) / denominator);

    }

    /**
     * Returns null for a null src, and otherwise fills dst, creating it when dst is null. A dst
     * shorter than src makes arraycopy throw.
     */
    public static int[] copyIntArray(int[] dst, int[] src) {

        if (src == null)
            return null;

        if (dst == null) {
            dst = new int[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);

        return dst;

    }

    public static short[] copyShortArray(short[] dst, short[] src) {

        if (src == null)
            return null;

        if (dst == null) {
            dst = new short[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);

        return dst;

    }

    /**
     * Writes into dst the union of the box in dstOrig and the six values of srcAll from srcStart,
     * offset per axis. For example, an x range of -10..10 and a source of 0..5 with srcOffsetX 20
     * give -10..25. Each slot reads only its own index, so dst may be dstOrig, and results outside
     * the short range wrap.
     */
    public static short[] unionBounds(short[] dst, short[] dstOrig, short[] srcAll, int srcStart, int srcOffsetX, int srcOffsetY, int srcOffsetZ) {
        if (dst == null)
            dst = new short[6];

        dst[0] = (short) Math.min(dstOrig[0], srcAll[srcStart + 0] + srcOffsetX);
        dst[1] = (short) Math.max(dstOrig[1], srcAll[srcStart + 1] + srcOffsetX);
        dst[2] = (short) Math.min(dstOrig[2], srcAll[srcStart + 2] + srcOffsetY);
        dst[3] = (short) Math.max(dstOrig[3], srcAll[srcStart + 3] + srcOffsetY);
        dst[4] = (short) Math.min(dstOrig[4], srcAll[srcStart + 4] + srcOffsetZ);
        dst[5] = (short) Math.max(dstOrig[5], srcAll[srcStart + 5] + srcOffsetZ);

        return dst;
    }

    /**
     * With camera and lights null, renderFrame cannot run until loadScene sets them again.
     */
    public static void resetScene() {

        lights = null;
        cameraNode = null;

        clearBackground();

    }

    public static void loadScene(int imageCount, String filePath) {

        lights = null;
        Renderer.initEngine(imageCount, filePath);

    }

    public static void setViewport(int x, int y, int width, int height) {

        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;

        Renderer.applyViewport();

    }

    public static LightSettings getLights() {

        return lights;

    }

    public static CameraBase getCamera() {

        return cameraNode;

    }

    public static void advanceTime(int iDeltaMS) {

        elapsed += iDeltaMS;

    }

    public static void clearObjects() {

        elapsed = 0;
        objects.removeAllElements();

    }

    public static int getObjectCount() {

        return objects.size();

    }

    public static Model getObject(int index) {

        // Throws for an index outside the list, or a ClassCastException for a non-Model entry.
        return ((Model) objects.elementAt(index));

    }

    public static void setBackgroundImage(int iIndex) {

        Renderer.setBackgroundImage(iIndex);

    }

    public static void clearBackground() {

        Renderer.clearBackground();

    }

    /**
     * Needs both a camera and lights. The camera node's dirty flag is cleared only after the pass
     * has drawn.
     */
    public static void renderFrame(int state_flags, boolean refresh_background) {

        getCamera().bindCamera();
        getLights().update();


        Renderer.renderPass(state_flags, refresh_background);

        getCamera().getNode().dirty = false;

    }

    public static Model createMesh(int surface_id) {
        return new StripMesh(surface_id);
    }


}
