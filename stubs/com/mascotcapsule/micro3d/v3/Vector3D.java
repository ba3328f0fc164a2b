/*
 * Stand-in for MascotCapsule micro3d v3 Vector3D.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x, y, z;
}
