/**
 * Reads a binary mesh resource into shared static arrays. These hold vertex positions, normals,
 * texture coordinates, colors, triangle indices and per-group offset tables. It then rescales
 * positions and texture coordinates and computes one axis-aligned bounding box per group.
 * loadModel must run first, because computeBounds reads vertices and vertexOffsets.
 */
public final class MeshLoader
{
	public static int groupCount;
	/**
	 * Six shorts per group, in the order min x, max x, min y, max y, min z, max z.
	 */
	public static	short[] bounds;
	public static short[] vertexOffsets;
	public static   short[] normalOffsets;
	public static  short[] texOffsets;
	public static  short[] vertices;
	public static   byte[] normals;
	public static   byte[] texCoords;
	public static int[] colors;
	public static short[] triangles;
	
	public static void loadModel (String path)
	{
		if (path == null)
		{
			return;
		}
		
		try
		{
		    ResourceReader.open ("/" + path);
			
			int vCount, tCount, cCount;
			
			// общее число вершин
			// vertices
			vCount = ResourceReader.in.readUnsignedShort ();
			
			vertices = ResourceReader.readShorts (vCount*3);
			normals = ResourceReader.readBytes (vCount*3);
			texCoords = ResourceReader.readBytes (vCount*2);
			   
			ArrayUtil.convert (vertices,3,3); 
			ArrayUtil.convert (normals,3,3);
			ArrayUtil.convert (texCoords,3,2);

			// colors
			cCount = ResourceReader.in.readUnsignedShort ();
		    colors = ResourceReader.readInts (cCount);
		    ArrayUtil.convert (colors,3);
			
			// triangles v1v2v3
			// faces
			tCount = ResourceReader.in.readUnsignedShort ();
		    triangles = ResourceReader.readIndices (tCount);
		    ArrayUtil.convert (triangles,3);
			
			// vertexCountPerObject  n
			// vertexOffsets
			groupCount = ResourceReader.in.readUnsignedShort ();
			// There are groupCount+1 entries, so group i covers vertices from vertexOffsets[i] up
			// to, but not including, vertexOffsets[i+1].
			vertexOffsets = ResourceReader.readIndices(groupCount+1);
			ArrayUtil.convert (vertexOffsets,3);

			normalOffsets = ResourceReader.readIndices(groupCount+1);
			ArrayUtil.convert (normalOffsets,3);
			
			texOffsets = ResourceReader.readIndices(groupCount+1);
			ArrayUtil.convert (texOffsets,3);
			
			// The arithmetic is integer, so x=254 becomes 30 and x=100 becomes 100*30/254=11.
			scaleVertices(254,254,254,30,7,40);
	
			ArrayUtil.debug("__vert:rescaled=");
			ArrayUtil.convert (vertices,3,3);
			
			// resize texture from 256x256 to 28x38
			scaleTexCoords(256,256,28,38);
			
			ArrayUtil.debug("__tex:rescaled=");
		    ArrayUtil.convert (texCoords,3,2);
			
			computeBounds ();
		}
		catch (Exception e)
		{
            // Any failure is only printed, so arrays assigned before it keep their new contents.
            e.printStackTrace();
		}
	    return;
	}
	
	private static void computeBounds ()
	{
		bounds = new short[groupCount * 6];
		// for every mesh
		for (int i = 0, b = 0 ; i < groupCount ; i++, b += 6)
		{
			// Starting at the largest and smallest short lets the first vertex set both min and
			// max; a group with no vertices keeps these values.
			bounds [b + 0] = 0x7FFF;
		    bounds [b + 1] = (short)0x8000;
		    bounds [b + 2] = 0x7FFF;
		    bounds [b + 3] = (short)0x8000;
		    bounds [b + 4] = 0x7FFF;
		    bounds [b + 5] = (short)0x8000;
			// The offsets count vertices, so they are multiplied by 3 to index the flat xyz array.
			for (int v = vertexOffsets [i] * 3, e = vertexOffsets[i + 1] * 3 ; v < e ; v++)
			{
				if (bounds [b + 0] > vertices [v])
					bounds [b + 0] = vertices [v];   //min x
				if (bounds [b + 1] < vertices [v])
					bounds [b + 1] = vertices [v];   //max x
				// Each ++v, together with the loop's v++, moves three entries per vertex.
				if (bounds [b + 2] > vertices [++v])
					bounds [b + 2] = vertices [v];   //min y
				if (bounds [b + 3] < vertices [v])
					bounds [b + 3] = vertices [v];   //max y
				if (bounds [b + 4] > vertices [++v])
					bounds [b + 4] = vertices [v];   //min z
				if (bounds [b + 5] < vertices [v])
					bounds [b + 5] = vertices [v];   //max z
			}
		}
	}
	
	private static void scaleVertices(int ox, int oy, int oz, int nx, int ny, int nz)
	{
		for ( int v = 0; v< vertices.length; v++   )
		{
			// The product is computed in int, so only the final result is narrowed to short.
			vertices[v]= (short)(vertices[v] * nx / ox);
			vertices[++v]=(short) (vertices[v] * ny / oy);
			vertices[++v]=(short) (vertices[v] * nz / oz);
		}
	}
	
	private static void scaleTexCoords(int ox, int oy, int nx, int ny)
	{
		for ( int v = 0; v< texCoords.length; v++   ) // texture ranges [-128..+128]
		{
			// Shifts u into 0..256, scales by 28/256 and shifts back, so -128 stays -128 and 127
			// becomes -101.
			texCoords[v] = (byte)(-128 + (128+texCoords[v]) * nx / ox);
			// The byte cast wraps the sum: for v=0, 128+128*38/256=147, stored as -109.
			texCoords[++v] = (byte)(128 +(128+texCoords[v]) * ny / oy);
		}
	}
}
