/**
 * Holds two light levels as fixed-point ints with 12 fractional bits, both starting at 1.0 (4096),
 * plus an enabled flag. The setters only store values and update does nothing here.
 */
public class LightSettings extends SceneNode {


    public int intensity;
    public int secondaryIntensity;
    public boolean enabled;


    public LightSettings() {

        // ==== initialize instance variables =======================

        intensity =  Engine.intToFixed(1);
        secondaryIntensity = Engine.intToFixed(1);
        enabled = true;

    }

    public void update() {

    }

    public void setIntensity(int intensity) {

        this.intensity = intensity;

    }

    public void setSecondaryIntensity(int secondaryIntensity) {

        this.secondaryIntensity = secondaryIntensity;

    }

}
