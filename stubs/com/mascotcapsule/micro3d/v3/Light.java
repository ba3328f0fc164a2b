/*
 * Stand-in for MascotCapsule micro3d v3 Light: holds the intensities and direction.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private int ambientIntensity;
    private int dirIntensity;
    private Vector3D direction = new Vector3D();

    public final void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }

    public final void setDirIntensity(int intensity) {
        dirIntensity = intensity;
    }

    public final void setDirection(Vector3D direction) {
        this.direction = direction;
    }
}
