/*
 * Stand-in for MascotCapsule micro3d v3 Graphics3D (the phone's 3-D renderer, not on any
 * registry): it binds to a Graphics and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public final void bind(Graphics graphics) {
        target = graphics;
    }

    public final void release(Graphics graphics) {
        target = null;
    }

    public final void drawCommandList(Texture texture, int x, int y, FigureLayout layout,
            Effect3D effect, int[] commands) {
    }
}
