/**
 * Loads one mesh resource into shared static arrays. load reads per-vertex positions, normals and
 * texture coordinates, then polygon sizes, a corner index list and group boundaries, and expands
 * every polygon into separate triangles copied into vertices, normals and texCoords. Group g spans
 * expanded vertices groupStarts[g] to groupStarts[g + 1]. Positions and texture values are then
 * rescaled and per-group six-slot bounds are computed.
 */
public final class MeshData {
  public static int groupCount;

  public static int[] groupStarts;

  public static short[] bounds;

  private static short[] rawVertices;

  private static short[] rawNormals;

  public static int[] vertices;

  public static int[] normals;

  private static short[] rawTexCoords;

  public static int[] texCoords;

  /**
   * Copies source vertex n2 into expanded slot n, with 3 ints each for position and normal and 2
   * for texture.
   */
  private static void copyVertex(final int n, final int n2) {
    final int n3 = n2 * 2;
    final int n4 = n2 * 3;
    final int n5 = n * 2;
    final int n6 = n * 3;
    MeshData.vertices[n6] = MeshData.rawVertices[n4];
    MeshData.vertices[n6 + 1] = MeshData.rawVertices[n4 + 1];
    MeshData.vertices[n6 + 2] = MeshData.rawVertices[n4 + 2];
    MeshData.normals[n6] = MeshData.rawNormals[n4];
    MeshData.normals[n6 + 1] = MeshData.rawNormals[n4 + 1];
    MeshData.normals[n6 + 2] = MeshData.rawNormals[n4 + 2];
    MeshData.texCoords[n5] = MeshData.rawTexCoords[n3];
    MeshData.texCoords[n5 + 1] = MeshData.rawTexCoords[n3 + 1];
  }

  /**
   * Any exception is printed and ends loading, and fields already assigned keep their values.
   */
  public static void load(final String s) {
    try {
      GameLevel.openFileStream(new StringBuffer().append("/").append(s).toString());
      final int vertexCount;
      // The first unsigned short is the source vertex count, and each vertex has 3 position
      // values.
      MeshData.rawVertices = GameLevel.readSignedBytes((vertexCount = GameLevel.resourceStream.readUnsignedShort()) * 3);
      Engine.printShortArray(MeshData.rawVertices, 3, 3);
      for (int i = 0; i < MeshData.rawVertices.length; ++i) {
        MeshData.rawVertices[i] += 127;
      }
      MeshData.rawNormals = GameLevel.readSignedBytes(vertexCount * 3);
      for (int j = 0; j < MeshData.rawNormals.length; j += 3) {
        final short n = MeshData.rawNormals[j];
        final short n2 = MeshData.rawNormals[j + 1];
        final short n3 = MeshData.rawNormals[j + 2];
        // Each component is scaled by 4096 and divided by n12, which is taken from the squared
        // length; an n12 of 0 throws ArithmeticException, which the catch below prints.
        final int n12 = GameLevel.integerSqrt((long) (n * n + n2 * n2 + n3 * n3));
        MeshData.rawNormals[j] = (short) ((n << 12) / n12);
        MeshData.rawNormals[j + 1] = (short) ((n2 << 12) / n12);
        MeshData.rawNormals[j + 2] = (short) ((n3 << 12) / n12);
      }
      Engine.printShortArray(MeshData.rawNormals, 3, 3);
      MeshData.rawTexCoords = GameLevel.readSignedBytes(vertexCount * 2);
      for (int k = 0; k < MeshData.rawTexCoords.length; ++k) {
        MeshData.rawTexCoords[k] += 128;
      }
      Engine.printShortArray(MeshData.rawTexCoords, 3, 2);
      final int unsignedShort;
      final byte[] polygonSizes;
      Engine.printByteArray(polygonSizes = GameLevel.readBytes(unsignedShort = GameLevel.resourceStream.readUnsignedShort()), 1, 1);
      final short[] indices;
      Engine.printShortArray(indices = GameLevel.readShorts(GameLevel.resourceStream.readUnsignedShort()), 1, 1);
      MeshData.groupCount = GameLevel.resourceStream.readUnsignedShort();
      MeshData.groupStarts = new int[MeshData.groupCount + 1];
      // One table of groupCount + 1 shorts is skipped, and the next table of the same size is read
      // as groupEnds.
      GameLevel.skipBytes(2 * (MeshData.groupCount + 1));
      final short[] groupEnds;
      Engine.printShortRows(groupEnds = GameLevel.readShorts(MeshData.groupCount + 1), 3);
      GameLevel.resourceStream.close();
      int l = 0;
      for (int n13 = 0; n13 < unsignedShort; ++n13) {
        // A polygon with s corners expands to 3 * (s - 2) vertices, so a quad adds 6.
        l += 3 + (polygonSizes[n13] - 3) * 3;
      }
      MeshData.vertices = new int[l * 3];
      MeshData.normals = new int[l * 3];
      MeshData.texCoords = new int[l * 2];
      int n17 = 0;
      int n14 = 0;
      int n16 = 0;
      // groupStarts[0] is set to 0, so matching starts at groupEnds[1], a cumulative polygon
      // count.
      n16++;
      MeshData.groupStarts[0] = 0;
      // polygons are split into triangle fans
      for (int polygon = 0; polygon < unsignedShort; ++polygon) {
        final short n18 = indices[n17++];
        copyVertex(n14++, n18);
        short n19 = indices[n17++];
        copyVertex(n14++, n19);
        short n20 = indices[n17++];
        copyVertex(n14++, n20);
        // Each further index forms a triangle with the two indices before it, so corners a, b, c,
        // d give (a, b, c) and then (d, b, c).
        for (int n21 = 3; n21 < polygonSizes[polygon]; ++n21) {
          final short n22 = n19;
          n19 = n20;
          n20 = indices[n17++];
          copyVertex(n14++, n20);
          copyVertex(n14++, n22);
          copyVertex(n14++, n19);
        }
        // Once the number of polygons processed equals groupEnds[n16], the next group starts at
        // the current expanded vertex count. For example, a groupEnds[1] of 2 sets groupStarts[1]
        // after the second polygon.
        if (groupEnds[n16] == polygon + 1) {
          MeshData.groupStarts[n16] = n14;
          n16++;
        }
      }
      // The raw arrays are dropped here, so copyVertex cannot run after this point.
      MeshData.rawVertices = null;
      MeshData.rawNormals = null;
      MeshData.rawTexCoords = null;
      // Each coordinate becomes x * 30 / 254, y * 7 / 254 and z * 40 / 254, truncated toward zero,
      // so -1..254 maps to 0..30, 0..7 and 0..40.
      scaleVertices(254, 254, 254, 30, 7, 40);
      Engine.printLine("__vert:rescaled=");
      Engine.printIntArray(MeshData.vertices, 3, 3);
      // u and v become u * 28 / 255 and v * 38 / 255, so 255 maps to 28 and 38.
      scaleTexCoords(255, 255, 28, 38);
      Engine.printLine("__tex:rescaled=");
      Engine.printIntArray(MeshData.texCoords, 3, 2);
      computeBounds();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Scans each group's vertex range, with expanded indices times 3, starting from the empty-box
   * seeds; a group with no vertices keeps the seeds.
   */
  private static void computeBounds() {
    MeshData.bounds = new short[MeshData.groupCount * 6];
    int n = 0;
    for (int i = 0; i < MeshData.groupCount; ++i) {
      MeshData.bounds[n + 0] = 32767;
      MeshData.bounds[n + 1] = -32768;
      MeshData.bounds[n + 2] = 32767;
      MeshData.bounds[n + 3] = -32768;
      MeshData.bounds[n + 4] = 32767;
      MeshData.bounds[n + 5] = -32768;
      final int n3 = MeshData.groupStarts[i] * 3;
      final int n5 = MeshData.groupStarts[i + 1] * 3;
      // Each pass reads one x, y, z triple, because the two ++k inside plus the loop's own step
      // advance k by 3.
      for (int k = n3; k < n5; ++k) {
        if (MeshData.bounds[n + 0] > MeshData.vertices[k]) {
          MeshData.bounds[n + 0] = (short) MeshData.vertices[k];
        }
        if (MeshData.bounds[n + 1] < MeshData.vertices[k]) {
          MeshData.bounds[n + 1] = (short) MeshData.vertices[k];
        }
        if (MeshData.bounds[n + 2] > MeshData.vertices[++k]) {
          MeshData.bounds[n + 2] = (short) MeshData.vertices[k];
        }
        if (MeshData.bounds[n + 3] < MeshData.vertices[k]) {
          MeshData.bounds[n + 3] = (short) MeshData.vertices[k];
        }
        if (MeshData.bounds[n + 4] > MeshData.vertices[++k]) {
          MeshData.bounds[n + 4] = (short) MeshData.vertices[k];
        }
        if (MeshData.bounds[n + 5] < MeshData.vertices[k]) {
          MeshData.bounds[n + 5] = (short) MeshData.vertices[k];
        }
      }
      n += 6;
    }
  }

  /**
   * n, n2 and n3 divide while n4, n5 and n6 multiply x, y and z; multiplying first keeps the
   * precision that integer division would lose.
   */
  private static void scaleVertices(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    for (int i = 0; i < MeshData.vertices.length; ++i) {
      MeshData.vertices[i] *= n4;
      MeshData.vertices[i] /= n;
      MeshData.vertices[++i] *= n5;
      MeshData.vertices[i] /= n2;
      MeshData.vertices[++i] *= n6;
      MeshData.vertices[i] /= n3;
    }
  }

  /**
   * Uses the same scheme as scaleVertices, applied to u and v pairs.
   */
  private static void scaleTexCoords(final int n, final int n2, final int n3, final int n4) {
    for (int i = 0; i < MeshData.texCoords.length; ++i) {
      MeshData.texCoords[i] *= n3;
      MeshData.texCoords[i] /= n;
      MeshData.texCoords[++i] *= n4;
      MeshData.texCoords[i] /= n2;
    }
  }
}
