/*
 * Turns LightSettings into two white M3G lights. An ambient light follows intensity and a
 * directional light follows secondaryIntensity, each converted from 12-bit fixed point to float.
 * The overridden setters keep the Light objects in step with the stored values. update rebuilds
 * the Graphics3D light list every time it runs, adding a light only when its intensity is non-zero
 * and orienting the directional light by this node's transform.
 */
import javax.microedition.m3g.Light;

public final class LightNode extends LightSettings {


    public TransformComponent node;

    /**
     * Static, so each new LightNode replaces the lights used by every instance.
     */
    public static Light ambientLight;
    public static Light directionalLight;


    public LightNode() {

        // ==== initialize instance variables =======================

        node = new TransformComponent();

        // ==== construct required objects ==========================

        ambientLight = new Light();
        ambientLight.setColor(0xFFFFFF);
        ambientLight.setIntensity(SceneManager.toFloat(intensity));
        ambientLight.setMode(Light.AMBIENT);
        // Constant attenuation; M3G applies attenuation only to omni and spot lights anyway.
        ambientLight.setAttenuation(1.0F, 0, 0);

        directionalLight = new Light();
        directionalLight.setColor(0xFFFFFF);
        directionalLight.setIntensity(SceneManager.toFloat(secondaryIntensity));
        directionalLight.setMode(Light.DIRECTIONAL);
        directionalLight.setAttenuation(1.0F, 0, 0);

    }

    public final NodeBase getNode() {

        return node;

    }

    public final void setIntensity(int intensity) {

        super.setIntensity(intensity);

        ambientLight.setIntensity(SceneManager.toFloat(this.intensity));

    }

    public final void setSecondaryIntensity(int secondaryIntensity) {

        super.setSecondaryIntensity(secondaryIntensity);

        directionalLight.setIntensity(SceneManager.toFloat(this.secondaryIntensity));

    }

    public final void update() {

        // Clearing first keeps lights from piling up across frames, since addLight appends to the
        // list.
        Renderer.graphics.resetLights();
        if (intensity != 0) {
            Renderer.graphics.addLight(ambientLight, null);
        }
        if (secondaryIntensity != 0) {
            if (enabled) {
                Renderer.graphics.addLight(directionalLight, node.transform);
            } else {
                Renderer.graphics.addLight(directionalLight, this.node.transform);
            }
        }

    }

}
