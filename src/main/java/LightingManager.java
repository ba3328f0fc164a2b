import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

/// Lighting manager whose light intensities follow the offsets.
public final class LightingManager extends Figure
{
	// Effect nodes
	public Transform scene;
	public Light light;
	
	public LightingManager()
	{
		scene = new Transform();
		light = new Light();

		// Scale the light-intensity to the supplied offsets
		light.setAmbientIntensity(Engine.intToFixed(offsetX) << 12);
		light.setDirIntensity(Engine.intToFixed(offsetY) << 12);
	}
	
	public final Node getNode() { return scene; }
	
	public final void setOffsetX(int offset)
	{
		super.setOffsetX(offset);
		light.setAmbientIntensity(Engine.intToFixed(offset) << 12);
	}
	
	public final void setOffsetY(int offset)
	{
		super.setOffsetY(offset);
		light.setDirIntensity(Engine.intToFixed(offset) << 12);
	}
	
    // Resets the light direction when a directional intensity is set
    public final void reset()
    {
		// Reset to default light-direction?
		if (offsetY != 0)
		{
			Vector3D newLightVector = new Vector3D();
			light.setDirection(newLightVector);
		}
	}
}
