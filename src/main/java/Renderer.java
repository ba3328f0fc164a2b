/*
 * Owns the Graphics3D, the Background that clears each frame, and a cache of texture images.
 * initEngine must run first: it sets a fixed 176 by 208 viewport, creates the camera and lights,
 * sizes the cache and loads the model data. renderPass binds the canvas graphics, clears, draws
 * every object whose mode shares a bit with state_flags, and always releases the target.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;

public final class Renderer {


    public static Graphics3D graphics;
    public static Background background;

    private static Image2D[] imageCache;


    public static void initEngine(int textures, String mesh) {

        graphics = Graphics3D.getInstance();
        // Must come before the camera is created, because CameraNode reads the viewport size for
        // its aspect ratio.
        SceneManager.setViewport(0, 0, 176, 208);

        SceneManager.cameraNode = new CameraNode();
        SceneManager.lights = new LightNode();

        background = new Background();
        background.setDepthClearEnable(true);
        background.setColorClearEnable(true);
        // REPEAT tiles a background image across the viewport in both directions.
        background.setImageMode(Background.REPEAT, Background.REPEAT);

        imageCache = new Image2D[textures];

        ModelLoader.load(mesh);

    }

    public static void releaseImage(int index) {

        imageCache[index] = null;

    }

    public static void applyViewport() {

        graphics.setViewport(SceneManager.viewportX, SceneManager.viewportY, SceneManager.viewportWidth, SceneManager.viewportHeight);


    }

    public static void clearBackground() {

        background.setImage(null);

    }

    public static void setBackgroundImage(int index) {

        // A negative index removes the image.
        if (index < 0) {
            background.setImage(null);
            return;
        }
        MainCanvas.loadImage(index);
        // RGB format ignores any alpha in the source image.
        final Image2D image = new Image2D(Image2D.RGB, MainCanvas.getImage(index));
        MainCanvas.unloadImage(index);
        background.setImage(image);

    }

    public static void renderPass(int state_flags, boolean backgroundEnabled) {
        // When false, the color buffer keeps the previous frame and only depth is cleared.
        background.setColorClearEnable(backgroundEnabled);

        graphics.bindTarget(MainCanvas.targetGraphics);
        try {
            graphics.clear(background);

            for (int index = 0; index < SceneManager.getObjectCount(); ++index) {
                final Model model = SceneManager.getObject(index);
                // For example, mode 5 (binary 101) with state_flags 4 is drawn, but with
                // state_flags 2 it is skipped.
                if ((model.mode & state_flags) != 0) {

                    model.onRender();
                    model.getNode().dirty = false;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the target is never left bound.
            graphics.releaseTarget();
        }
    }

    public static Image2D loadImage(int index) {

        Image2D result = null;
        try {
            // Each texture is loaded once, from MainCanvas image index + 6.
            if (imageCache[index] == null) {
                MainCanvas.loadImage(6 + index);
                final Image image = MainCanvas.getImage(6 + index);
                MainCanvas.unloadImage(6 + index);

                imageCache[index] = new Image2D(Image2D.RGBA, image);
            }
            result = imageCache[index];
        } catch (Exception e) {
            // On failure the error is printed and null is returned, leaving the cache slot empty.
            e.printStackTrace();
        }

        return result;

    }


}
