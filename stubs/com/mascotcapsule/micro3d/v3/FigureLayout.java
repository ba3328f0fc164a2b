/*
 * Stand-in for MascotCapsule micro3d v3 FigureLayout: holds centre, perspective and transform.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * Setters only store their arguments, and nothing shown reads them.
 */
public class FigureLayout {
    private int centerX, centerY;
    private int near, far, angle;
    private AffineTrans trans;

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public final void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
