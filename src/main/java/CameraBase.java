/**
 * Camera base holding a fixed-point field of view and aspect ratio; bindCamera does nothing.
 */
public class CameraBase extends SceneNode {


    public int fieldOfView;
    public int aspectRatio;


    public void bindCamera() {

    }

}
