/*
 * Stand-in for MascotCapsule micro3d v3 Effect3D: holds light, shading and transparency.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private int shadingType;
    private boolean transparency;

    public final void setLight(Light light) {
        this.light = light;
    }

    public final void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public final void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
