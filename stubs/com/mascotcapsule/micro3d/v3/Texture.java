/*
 * Stand-in for MascotCapsule micro3d v3 Texture: reads the BMP resource, fails when it is missing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("texture not found: " + name);
        }
        try {
            if (in.read() != 'B' || in.read() != 'M') {
                throw new IOException("not a BMP: " + name);
            }
        } finally {
            in.close();
        }
    }
}
