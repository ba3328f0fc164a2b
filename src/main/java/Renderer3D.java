/*
 * Static rendering front end for Graphics3D. initialize lazily creates the shared graphics object,
 * the camera, the lighting root and the texture cache, then loads model data; it must run before
 * loadTexture, which indexes the cache. A per-level background image is loaded separately.
 * renderObjects clips to the engine viewport, draws the background, binds the graphics to the
 * canvas target and renders each registered node whose flags match a mask.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Renderer3D {
    public static Graphics3D graphics;
    private static Image backImage;
    private static Texture[] textures;
    public static void initialize(int textureCount, String modelPath) {
        if (graphics == null) {
            graphics = new Graphics3D();
        }
        // The viewport is set to 240 by 320 on every call, while the objects above are created
        // only once.
        Engine.setViewport(0, 0, 240, 320);
        if (Engine.camera == null) {
            Engine.camera = new Camera();
        }
        if (Engine.root == null) {
            Engine.root = new LightingManager();
        }
        if (textures == null) {
            // The cache is sized only on the first call; later calls with a different count keep
            // the old array.
            textures = new Texture[textureCount];
        }
        MeshData.load(modelPath);
    }
    public static void drawBackground() {
        GameCanvas.drawTarget.drawImage(backImage, 0, 0, 0);
    }
    public static void loadBackground(int levelIndex) {
        try {
            // On IOException the previous background image stays in place.
            backImage = Image.createImage("/i" + levelIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void unloadBackground() {
        if (backImage != null) {
            backImage = null;
            Engine.printLine("Unload imgBackFon");
        }
        // Garbage collection is requested even when no image was loaded.
        System.gc();
    }
    /**
     * Nodes sharing any flag bit with flagMask are rendered. The finally block releases the target
     * even if a node throws, and the remaining nodes of that pass are then skipped.
     */
    public static void renderObjects(int flagMask) {
        try {
            GameCanvas.setClipRect(Engine.viewX, Engine.viewY, Engine.viewWidth, Engine.viewHeight);
            // The background is drawn before binding, so 3D output lands on top of it.
            GameCanvas.drawTarget.drawImage(backImage, Engine.viewX, Engine.viewY, 0);
            graphics.bind(GameCanvas.drawTarget);
            for (int i = 0; i < Engine.getRenderableCount(); ++i) {
                Node3D node = Engine.getRenderable(i);
                if ((node.flags & flagMask) != 0) {
                    node.render();
                    // Only nodes that were rendered have their dirty flag cleared.
                    node.getNode().dirty = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            graphics.release(GameCanvas.drawTarget);
        }
    }
    public static int toTurns(int fixedAngle) {
        // Truncating division: 725 gives 2 and -10 gives 0.
        return fixedAngle / 360;
    }
    public static Texture loadTexture(int id) {
        // If loading fails, the slot stays null and null is returned, so the next call tries the
        // load again.
        if (textures[id] == null) {
            try {
                textures[id] = new Texture("/t" + id + ".bmp", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return textures[id];
    }
}
