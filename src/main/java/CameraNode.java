/*
 * Wraps an M3G Camera that has a perspective projection and a TransformComponent that places it.
 * The constructor sets a 60-degree field of view and an aspect ratio from the current viewport,
 * both in 12-bit fixed point, and then builds the projection. bindCamera hands the camera and its
 * transform to the shared Graphics3D before drawing.
 */
import javax.microedition.m3g.Camera;

public final class CameraNode extends CameraBase {


    private TransformComponent transform;
    private Camera camera;


    public CameraNode() {

        // ==== initialize instance variables =======================

        super.fieldOfView = SceneManager.toFixed(60);
        // The viewport must be set before this runs. With 176 by 208 the result is 720896 * 4096 /
        // 851968 = 3465, about 0.846.
        aspectRatio = SceneManager.divideFixed(SceneManager.toFixed(SceneManager.viewportWidth), SceneManager.toFixed(SceneManager.viewportHeight));

        // ==== construct required objects ==========================

        camera = new Camera();
        transform = new TransformComponent();

        // The near plane is at 1 and the far plane at 32767, both converted back to float for
        // setPerspective.
        setClipPlanes(SceneManager.toFixed(1), SceneManager.toFixed(Short.MAX_VALUE));

    }

    public final void bindCamera() {

        Renderer.graphics.setCamera(camera, transform.transform);

    }

    public final void setClipPlanes(int near, int far) {

        // ==== set up the camera ================================================

        camera.setPerspective(SceneManager.toFloat(fieldOfView), SceneManager.toFloat(aspectRatio), SceneManager.toFloat(near), SceneManager.toFloat(far));

    }

    public final NodeBase getNode() {

        return transform;

    }

}
