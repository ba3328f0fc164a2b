import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

/// Lighting manager whose light follows the two intensities.
public final class LightingManager extends Figure
{
	// Effect nodes
	public Transform scene;
	public Light light;
	
	public LightingManager()
	{
		scene = new Transform();
		light = new Light();

		// Scale the light-intensity to the supplied intensities
		light.setAmbientIntensity(Engine.intToFixed(ambientIntensity) << 12);
		light.setDirIntensity(Engine.intToFixed(dirIntensity) << 12);
	}
	
	public final Node getNode() { return scene; }
	
	public final void setAmbientIntensity(int intensity)
	{
		super.setAmbientIntensity(intensity);
		light.setAmbientIntensity(Engine.intToFixed(intensity) << 12);
	}
	
	public final void setDirIntensity(int intensity)
	{
		super.setDirIntensity(intensity);
		light.setDirIntensity(Engine.intToFixed(intensity) << 12);
	}
	
    // Resets the light direction when a directional intensity is set
    public final void reset()
    {
		// Reset to default light-direction?
		if (dirIntensity != 0)
		{
			Vector3D newLightVector = new Vector3D();
			light.setDirection(newLightVector);
		}
	}
}
