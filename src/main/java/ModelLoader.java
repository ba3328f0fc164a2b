/**
 * Loads one binary model resource through FishGame's stream into static arrays that every caller
 * shares, so each load replaces the previous model. Fields are read in a fixed order: vertex
 * count, positions, normals and texture coordinates, then strip lengths and strip indices, each
 * preceded by its length, then the group count and three group-start tables. Positions and texture
 * coordinates are then rescaled, and per-group bounding boxes are computed from the scaled
 * positions. Any exception is printed, and fields already assigned keep their new values.
 */
public final class ModelLoader
{
    public static int count;
    public static short[] bounds;
    public static short[] groupStarts;
    public static short[] groupStripStarts;
    public static short[] groupIndexStarts;
    public static short[] vertices;
    public static byte[] vertexNormals;
    public static byte[] texCoords;
    public static int[] stripLengths;
    public static short[] stripIndices;

    public static void load(String filename)
    {
        // A null name leaves every static array as it was.
        if (filename == null)
        {
            return;
        }

        try
        {
            FishGame.openFileStream("/" + filename);

            int nv = FishGame.resourceStream.readUnsignedShort();
            vertices      = FishGame.readSignedBytes(3 * nv);
            vertexNormals = FishGame.readBytes(3 * nv);
            texCoords     = FishGame.readBytes(2 * nv);
            stripLengths  = FishGame.readUnsignedBytes(FishGame.resourceStream.readUnsignedShort());
            stripIndices  = FishGame.readShorts(FishGame.resourceStream.readUnsignedShort());
            count         = FishGame.resourceStream.readUnsignedShort();
            // Each group table has count + 1 entries, so group g spans entries g to g + 1 and the
            // last entry closes the final group.
            groupStarts   = FishGame.readShorts(count + 1);
            groupStripStarts = FishGame.readShorts(count + 1);
            groupIndexStarts = FishGame.readShorts(count + 1);

            // Scaling runs before computeBounds, so the bounds are in the scaled units.
            scaleVertices(254, 254, 254, 30, 7, 40);
            scaleTexCoords(256, 256, 28, 38);
            computeBounds();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Min/max of x, y and z over the vertices of each group, six values per group.
    private static void computeBounds()
    {
        bounds = new short[6 * count];

        int b = 0;

        for (int g = 0; g < count; g++)
        {
            // Each min starts at the largest short and each max at the smallest, so the first
            // vertex sets both. A group with no vertices keeps 32767 and -32768.
            bounds[b + 0] = 32767;
            bounds[b + 1] = -32768;
            bounds[b + 2] = 32767;
            bounds[b + 3] = -32768;
            bounds[b + 4] = 32767;
            bounds[b + 5] = -32768;

            // Group starts count vertices, and positions are stored as x, y, z triples, so the
            // index is multiplied by three. For example, starts of 2 and 4 cover entries 6 to 11.
            int gs = 3 * groupStarts[g];
            int ge = 3 * groupStarts[g + 1];

            int v = gs;

            while (v < ge)
            {
                if (bounds[b + 0] > vertices[v])
                {
                    bounds[b + 0] = vertices[v];
                }

                if (bounds[b + 1] < vertices[v])
                {
                    bounds[b + 1] = vertices[v];
                }

                v++;

                if (bounds[b + 2] > vertices[v])
                {
                    bounds[b + 2] = vertices[v];
                }

                if (bounds[b + 3] < vertices[v])
                {
                    bounds[b + 3] = vertices[v];
                }

                v++;

                if (bounds[b + 4] > vertices[v])
                {
                    bounds[b + 4] = vertices[v];
                }

                if (bounds[b + 5] < vertices[v])
                {
                    bounds[b + 5] = vertices[v];
                }

                v++;
            }

            b += 6;
        }
    }

    // Rescales the x, y and z components of every vertex.
    private static void scaleVertices(int ox, int oy, int oz, int nx, int ny, int nz)
    {
        for (int v = 0; v < vertices.length; v++)
        {
            // The target index is evaluated before v++ runs, so each component is overwritten in
            // place. Together with the loop's own increment, v advances by three per vertex.
            // Integer division truncates: 127 * 30 / 254 gives 15.
            vertices[v] = (short)(vertices[v++] * nx / ox);
            vertices[v] = (short)(vertices[v++] * ny / oy);
            vertices[v] = (short)(vertices[v]   * nz / oz);
        }
    }

    // Rescales both components of every texture coordinate.
    private static void scaleTexCoords(int ow, int oh, int nw, int nh)
    {
        for (int t = 0; t < texCoords.length; t++)
        {
            // The component is shifted into 0..255 and scaled, then shifted back. For example, 0
            // gives 128 * 28 / 256 = 14, and 14 - 128 = -114. The loop steps by two per
            // coordinate.
            texCoords[t] = (byte)(-128 + (128 + texCoords[t++]) * nw / ow);
            texCoords[t] = (byte)(128 + (128 + texCoords[t]) * nh / oh);
        }
    }
}
