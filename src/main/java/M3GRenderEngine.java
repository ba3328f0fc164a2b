/*
 * Sets up and drives M3G rendering over state shared with RenderContext and ResourceLoader.
 * initialize must run first: it takes the Graphics3D instance, stores a 240x320 viewport in
 * RenderContext, creates a Background that clears depth and colour, and sizes the image cache.
 * render binds the ResourceLoader target, clears it, draws each RenderContext node whose layer
 * mask matches the flags, and always releases the target. Images are loaded, read and unloaded
 * through ResourceLoader, then wrapped in Image2D.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;

public final class M3GRenderEngine
{
	public static Graphics3D graphics;
	public static Background background;
	private static Image2D[] imageCache;
	
	public static void initialize(int imageCount, String name) {
		
		graphics = Graphics3D.getInstance();
		// The viewport is only stored here, and reaches graphics when applyViewport is called.
		RenderContext.setViewport(0, 0, 240, 320);
		RenderContext.textureLoader = new TextureLoader();
		RenderContext.sceneState = new SceneState();
		background = new Background();
		background.setDepthClearEnable(true);
		background.setColorClearEnable(true);
		background.setImageMode(Background.REPEAT, Background.REPEAT);
		// Slots start null and getImage2D fills them on first use, so valid indexes run from 0 to
		// imageCount minus 1.
		imageCache = new Image2D[imageCount];
		Logger.print(name);

	}
	
	public static void releaseImage(int index) {
		
		// A cleared slot is reloaded on the next getImage2D call for that index.
		imageCache[index] = null;
	}
	
	public static void applyViewport() {
		
		graphics.setViewport(RenderContext.viewportX, RenderContext.viewportY, RenderContext.viewportWidth, RenderContext.viewportHeight);
	}
	
	public static void clearBackground() {
		
		background.setImage(null);
	}
	
	public static void setBackgroundImage(int resourceId) {
		
		// A negative id only clears the background
		if (resourceId < 0) {
			background.setImage(null);
			return;
		}
		
		ResourceLoader.load(resourceId);
		Image2D image2D = new Image2D(Image2D.RGB, ResourceLoader.getImage(resourceId));
		ResourceLoader.unload(resourceId);
		background.setImage(image2D);
	}
	
	public static void render(int renderFlags, boolean clearColor) {
		
		background.setColorClearEnable(clearColor);
		// The target must be bound before clear, and finally releases it even when a node throws.
		graphics.bindTarget(ResourceLoader.targetGraphics);

		try {

			graphics.clear(background);
			
			for (int i = 0; i < RenderContext.getNodeCount(); ++i) {
				
				RenderNode node;
				// A node renders if any bit is shared: mask 0b0101 with flags 0b0100 renders, with
				// flags 0b0010 it is skipped.
				if (((node = RenderContext.getNode(i)).layerMask & renderFlags) != 0) {
					
					node.render();
					((RenderFlags)(node.getState())).dirty = false;
				}
			}

		} catch (Exception ex) {
			
			ex.printStackTrace();
			RenderContext.logError("error in render qEngineM3G");

		} finally {
			
			graphics.releaseTarget();
		}
	}
	
	public static Image2D getImage2D(int index) {
		
		Image2D result = null;

		try {
			if (M3GRenderEngine.imageCache[index] == null) {
				
				// The resource id is the cache index plus 6, so index 0 loads resource 6.
				ResourceLoader.load(6 + index);
				Image image = ResourceLoader.getImage(6 + index);
				ResourceLoader.unload(6 + index);

				M3GRenderEngine.imageCache[index] = new Image2D(Image2D.RGBA, image);
			}
			
			result = M3GRenderEngine.imageCache[index];
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			RenderContext.logError("qEngineM3G.getImage2D: " + ex.toString());
		}
		
		// Null is returned when loading fails, including an out-of-range index, because that
		// exception is caught too.
		return result;
	}
	
}
