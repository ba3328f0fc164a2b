/*
 * Builds a textured, lit mesh of triangle strips from ModelLoader geometry groups, draws it, and
 * later edits its vertex positions and texture coordinates in place. onAnimate appends one group
 * at a time. It copies the group's normals, offset positions and offset texture coordinates,
 * records strip lengths and rebased strip indices, and stores per-group end markers. The copies
 * are skipped while the inherited size is 0, but the write positions still advance, so one pass
 * can measure the counts. restart then allocates exactly that much, attach turns the arrays into
 * M3G buffers, and onAttach computes bounds. The edit methods set dirty flags, and onUpdate pushes
 * the flagged arrays to the buffers.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class StripMesh extends Model {


    /**
     * Placement of this mesh; its transform is passed with every render call.
     */
    private TransformComponent node;

    /**
     * Shared by every StripMesh and built by the first constructor; null means it has not been
     * built yet.
     */
    public static Appearance appearance;

    private static Material material;
    private static Texture2D texture;
    private static CompositingMode compositingMode;
    private static PolygonMode polygonMode;

    /**
     * Built by attach from the position, normal and texture-coordinate arrays.
     */
    public VertexBuffer vertices;

    /**
     * Built by attach, and rebuilt by updateIndices when indices change.
     */
    public IndexBuffer indices;
    private VertexArray positionArray;
    private VertexArray normalArray;
    private VertexArray texCoordArray;
    /**
     * Three shorts per vertex (x, y, z), in the order groups were appended.
     */
    private short[] positions;
    /**
     * Three bytes per vertex, parallel to positions.
     */
    private byte[] normals;
    /**
     * Two bytes per vertex, turned into 0..1 by the scale and bias set in attach.
     */
    private byte[] texCoords;
    /**
     * Vertex count of each strip. attach trims it to the entries actually written.
     */
    private int[] stripLengths;
    /**
     * Vertex indices for all strips, rebased to this mesh. When it is null, strips use consecutive
     * vertices.
     */
    private int[] stripIndices;
    /**
     * Incremented by each positions add and decremented by each index add. The result selects
     * which vertex base addStripIndices uses.
     */
    private int stripCount;
    /**
     * Start, in shorts, of the most recently appended positions.
     */
    private int prevVertexIndex;
    /**
     * Next free slot in positions, counted in shorts rather than vertices. Divide by 3 to get a
     * vertex count.
     */
    private int vertexIndex;
    /**
     * Next free slot in normals. It moves by the same amounts as vertexIndex.
     */
    private int normalIndex;
    /**
     * Next free slot in texCoords, two entries per vertex.
     */
    private int texCoordIndex;
    /**
     * Number of strip lengths written so far.
     */
    private int stripSizeIndex;
    /**
     * Number of strip indices written so far.
     */
    private int stripIndexIndex;

    /**
     * Vertex-count end markers, written at the inherited groupCount plus one. Entry 0 is 0, so
     * two neighbouring entries bound one group's vertices for the edit methods.
     */
    private short[] iVertexProcessedAt;
    /**
     * End markers for strip-length positions, written at the same slot as the vertex markers.
     */
    private short[] iStripSizesAt;
    /**
     * End markers for strip-index positions, written at the same slot as the vertex markers.
     */
    private short[] iStripIndexesAt;

    /**
     * Set by the edit methods and cleared when onUpdate copies the array into its M3G buffer.
     */
    private boolean update_positions;
    private boolean update_normals;
    private boolean update_texCoords;
    private boolean update_indices;


    private static final short[] _aCornerOffsets = new short[]
            {1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1,
                    0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0,
                    1, 1, 0, 1};

    private static final byte[] _aSideNormals = new byte[]
            {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0};

    private static final byte[] _aSideUVs = new byte[] {0, 0, 1, 0, 0, 1, 1, 1,
            0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1};

    private static final int[] _iStripSizes = new int[] {4};

    private static final short[] _iStripIndexes = new short[] {2, 0, 3, 1};


    public StripMesh(int surface_id) {

        // the appearance is built once, from the first mesh's texture, and shared by all meshes

        if (appearance == null) {
            appearance = new Appearance();

            material = new Material();
            // 128 is the top of the shininess range M3G accepts.
            material.setShininess(128);
            appearance.setMaterial(material);

            compositingMode = new CompositingMode();
            // With a threshold of 1, only texels whose alpha is fully 1 pass the alpha test, so
            // partly transparent texels are dropped before blending.
            compositingMode.setAlphaThreshold(1f);
            compositingMode.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(compositingMode);

            polygonMode = new PolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(true);
            polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
            polygonMode.setLocalCameraLightingEnable(false);
            appearance.setPolygonMode(polygonMode);

            // The surface_id of the first mesh created picks the texture for all meshes. Ids
            // passed to later constructors are not used.
            Image2D image = Renderer.loadImage(surface_id);
            texture = new Texture2D(image);
            // Clamping keeps texture coordinates outside 0..1 from repeating the image.
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            texture.setBlending(Texture2D.FUNC_MODULATE);
            // Only the base level is sampled, so no mipmaps are needed, and linear filtering is
            // used within it.
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
            appearance.setTexture(0, texture);
        }

        // ==== construct required objects ==========================

        node = new TransformComponent();

    }

    /**
     * Clears only the static field; the texture stays set on the shared appearance.
     */
    public static void releaseTexture() {

        texture = null;

    }

    public final NodeBase getNode() {

        return node;

    }

    /**
     * vertices and indices must already have been built by attach.
     */
    public final void onRender() {

        Renderer.graphics.render(vertices, indices, appearance, node.transform);

    }

    /**
     * The marker arrays get one extra slot, so entry 0 can hold the starting 0 and entry n+1 the
     * end of group n. With no nodes they stay null, which addStripSizes and addStripIndices
     * check before writing.
     */
    public final void init(int _iNodeCount, int _iGroupCapacity)
    {
        super.init(_iNodeCount, _iGroupCapacity);

        if (_iNodeCount > 0) {
            iVertexProcessedAt = new short[_iGroupCapacity + 1]; //vertexcounts for each strip
            iVertexProcessedAt[0] = 0;
            iStripSizesAt = new short[_iGroupCapacity + 1]; //sizes indexes for each strip
            iStripSizesAt[0] = 0;
            iStripIndexesAt = new short[_iGroupCapacity + 1]; //indexes array indexes for each strip
            iStripIndexesAt[0] = 0;
        } else
            iVertexProcessedAt = iStripSizesAt = iStripIndexesAt = null;
        // Nothing is pushed by onUpdate until an edit sets a flag.
        update_positions = update_normals = update_texCoords = update_indices = false;
    }

    /**
     * Drops the data arrays and sets every write position back to zero.
     */
    public final void clear() {
        super.clear();
        allocate(0, 0, 0);
    }

    /**
     * Allocates arrays exactly as large as the counts reached in the previous pass, then starts
     * the next pass from zero.
     */
    public final void restart() {
        super.restart();

        // The arguments are read before allocate resets the counters. For example, a vertexIndex
        // of 36 allocates 12 vertices.
        allocate(vertexIndex / 3, stripSizeIndex, stripIndexIndex);
    }

    /**
     * Each vertex count is the component index divided by its stride. For example, 36 position
     * shorts give 12 vertices and 24 texture-coordinate bytes give 12 pairs.
     */
    public final void attach() {
        super.attach();

        // Positions use 3 components of 2 bytes (short). The normals below use 1-byte components.
        positionArray = new VertexArray(vertexIndex / 3, 3, 2);
        positionArray.set(0, vertexIndex / 3, positions);

        normalArray = new VertexArray(vertexIndex / 3, 3, 1);
        normalArray.set(0, vertexIndex / 3, normals);

        texCoordArray = new VertexArray(texCoordIndex / 2, 2, 1);
        texCoordArray.set(0, texCoordIndex / 2, texCoords);
        vertices = new VertexBuffer();
        // A scale of 1 keeps the short coordinates in model units, and a null bias adds no offset.
        vertices.setPositions(positionArray, 1.0F, null);
        vertices.setNormals(normalArray);
        // M3G computes the coordinate as byte * scale + bias. A byte of 64 maps to 64/256 + 0.5 =
        // 0.75, and -128..127 spans 0 to about 0.996.
        vertices.setTexCoords(0, texCoordArray, 1f / 256f, new float[] {0.5f, 0.5f});

        // Only the first stripSizeIndex lengths reach TriangleStripArray, because allocate may
        // have sized the array larger.
        int[] temp_triangle_lengths = new int[stripSizeIndex];
        System.arraycopy(stripLengths, 0, temp_triangle_lengths, 0, stripSizeIndex);
        stripLengths = temp_triangle_lengths;

        // With no index array, the strips take consecutive vertices starting at vertex 0, in the
        // order their lengths are listed.
        if (stripIndices == null) {
            indices = new TriangleStripArray(0, stripLengths); //assume all indexes are sequential
        } else {
            indices = new TriangleStripArray(stripIndices, stripLengths);
        }

    }

    /**
     * Resets every write position, then creates arrays for the given counts. A count of 0 or less
     * leaves the matching array null. For example, 10 vertices give 30 position shorts, 30 normal
     * bytes and 20 texture-coordinate bytes.
     */
    private void allocate(int _iVertCount, int _iStripCount, int _iIndexCount) {
        normalIndex = vertexIndex = prevVertexIndex = stripCount = 0;
        normalIndex = texCoordIndex = stripSizeIndex = stripIndexIndex = 0;
        int iVertComps = _iVertCount * 3;
        int iUVComps = _iVertCount * 2;
        if (_iVertCount > 0) //do you really want one, dude?
        {
            positions = new short[iVertComps];
            normals = new byte[iVertComps];
            texCoords = new byte[iUVComps];
        } else {
            positions = null;
            normals = null;
            texCoords = null;
        }

        if (_iStripCount > 0) //do you really want one, dude?
        {
            stripLengths = new int[_iStripCount];
        } else {
            stripLengths = null;
        }

        if (_iIndexCount > 0) //do you really want one, dude?
        {
            stripIndices = new int[_iIndexCount];
        } else
            stripIndices = null;
    }

    /**
     * Appends one group's positions at vertexIndex, records the new vertex total as that group's
     * end marker, and counts one strip for addStripIndices. prevVertexIndex keeps the start of
     * this group for rebasing.
     */
    private void addPositions(short[] src, int srcOffset, int srcLength, int xDelta, int yDelta, int zDelta) {

        copyPositions(src, srcOffset, srcLength, vertexIndex, xDelta, yDelta, zDelta);

        // The marker is in vertices: appending 12 shorts at vertexIndex 30 stores (30 + 12) / 3 =
        // 14.
        if (super.size > 0)
            iVertexProcessedAt[super.groupCount + 1] = (short) ((vertexIndex + srcLength) / 3);
        stripCount++;

        prevVertexIndex = vertexIndex;
        vertexIndex += srcLength;
    }

    /**
     * Copies srcLength shorts to dstOffset and adds the deltas to each x, y, z triple, but only
     * when a delta is non-zero. It does nothing while the inherited size is 0. The sums are
     * narrowed back to short, so they wrap outside the short range.
     */
    private void copyPositions(short[] src, int srcOffset, int srcLength, int dstOffset, int xDelta, int yDelta, int zDelta) {
        if (super.size > 0) {
            System.arraycopy(src, srcOffset, positions, dstOffset, srcLength);

            //translate it
            int index = dstOffset;
            if (xDelta != 0 || yDelta != 0 || zDelta != 0) {
                // One pass per whole vertex; srcLength is taken to be a multiple of 3.
                for (int v = srcLength / 3; v > 0; v--) {
                    positions[index++] += xDelta;
                    positions[index++] += yDelta;
                    positions[index++] += zDelta;
                }
            }
        }
    }

    /**
     * Copies only when size is positive, but always advances normalIndex so it stays in step with
     * vertexIndex.
     */
    private void addNormals(byte[] src, int srcOffset, int srcLength) {
        if (super.size > 0) {
            System.arraycopy(src, srcOffset, normals, normalIndex, srcLength);
        }

        normalIndex += srcLength;
    }

    private void addTexCoords(byte[] src, int srcOffset, int srcLength, int uDelta, int vDelta) {
        copyTexCoords(src, srcOffset, srcLength, texCoordIndex, uDelta, vDelta);

        texCoordIndex += srcLength;
    }

    /**
     * Works like copyPositions for u,v pairs. Byte sums wrap, so 120 plus a uDelta of 10 becomes
     * -126.
     */
    private void copyTexCoords(byte[] src, int srcOffset, int srcLength, int dstOffset, int uDelta, int vDelta) {
        if (super.size > 0) {
            System.arraycopy(src, srcOffset, texCoords, dstOffset, srcLength);

            //translate it
            int index = dstOffset;
            if (uDelta != 0 || vDelta != 0) {
                for (int v = srcLength / 2; v > 0; v--) {
                    texCoords[index++] += uDelta;
                    texCoords[index++] += vDelta;
                }
            }
        }
    }

    private void addStripSizes(int[] src, int srcOffset, int srcLength) {
        try {
            if (stripLengths != null) {
                System.arraycopy(src, srcOffset, stripLengths, stripSizeIndex, srcLength);
                // advance is called once per copied length with that length minus 2; a 4-vertex
                // strip gives 2.
                for (int i = srcOffset; i < (srcOffset + srcLength); i++) {
                    advance(src[i] - 2);
                }
            }
            // Records how many lengths are stored once this group is in.
            if (iStripSizesAt != null)
                iStripSizesAt[super.groupCount + 1] = (short) (stripSizeIndex + srcLength);
            stripSizeIndex += srcLength;
        } catch (Exception e) {
            // Failures are printed and swallowed, and stripSizeIndex then stays unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Rebases one group's strip indices from ModelLoader numbering to this mesh's numbering.
     * onAnimate calls this before addPositions, so vertexIndex/3 is where the group's vertices
     * will land.
     */
    private void addStripIndices(short[] src, int srcOffset, int srcLength, int _iMinVertIndex) {
        stripCount--;
        // Each index becomes base - _iMinVertIndex + source value. For example, with 20 vertices
        // already present, a loader group starting at 40 and a source index 43 give 20 - 40 + 43 =
        // 23.
        copyStripIndices(src, srcOffset, srcLength, _iMinVertIndex, stripIndexIndex, (stripCount == 0) ? prevVertexIndex / 3 : vertexIndex / 3);
        if (iStripIndexesAt != null)
            iStripIndexesAt[super.groupCount + 1] = (short) (stripIndexIndex + srcLength);
        stripIndexIndex += srcLength;
    }

    /**
     * Writes nothing when stripIndices is null, though the caller still advances stripIndexIndex.
     */
    private void copyStripIndices(short[] src, int srcOffset, int srcLength, int _iMinVertIndex, int dstOffset, int iRefVertIndex) {
        if (stripIndices != null) {
            int dstIndex = dstOffset;
            for (int s = 0; s < srcLength; s++) {
                stripIndices[dstIndex++] = (iRefVertIndex - _iMinVertIndex + src[srcOffset++]);
            }
        }
    }

    /**
     * Recomputes the bounds from the filled positions, starting from BoundsDefaults so that any
     * coordinate narrows them.
     */
    public final void onAttach() {
        SceneManager.copyIntArray(bounds, BoundsDefaults.defaultBounds);

        // Each pass reads one x, y, z triple: the two v++ inside the body plus the loop's own step
        // move v by 3.
        for (int v = 0; v < positions.length; v++) {
            if (bounds[0] > positions[v])
                bounds[0] = positions[v];
            if (bounds[1] < positions[v])
                bounds[1] = positions[v];
            v++;
            if (bounds[2] > positions[v])
                bounds[2] = positions[v];
            if (bounds[3] < positions[v])
                bounds[3] = positions[v];
            v++;
            if (bounds[4] > positions[v])
                bounds[4] = positions[v];
            if (bounds[5] < positions[v])
                bounds[5] = positions[v];
        }
    }

    /**
     * Each update step runs only when its flag is set, and clears the flag afterwards.
     */
    public final void onUpdate() {

        if (super.size > 0) {
            updatePositions();
            updateNormals();
            updateTexCoords();
            updateIndices();
        }

    }

    private void updatePositions() {
        if (update_positions) {
            // Re-uploads the whole array, not just the edited ranges.
            positionArray.set(0, positions.length / 3, positions);
            update_positions = false;
        }
    }

    private void updateNormals() {
        if (super.size > 0 && update_normals) {
            normalArray.set(0, normals.length / 3, normals);
            update_normals = false;
        }
    }

    private void updateTexCoords() {
        if (update_texCoords) {
            texCoordArray.set(0, texCoords.length / 2, texCoords);
            update_texCoords = false;
        }
    }

    private void updateIndices() {
        if (update_indices) {
            // A TriangleStripArray cannot be changed after it is created, so new indices need a
            // new object.
            indices = new TriangleStripArray(stripIndices, stripLengths);
            update_indices = false;
        }
    }

    /**
     * Returns the vertex marker at the inherited getStart slot; together with the next object's
     * marker it bounds one object's vertices.
     */
    private int getVertexEnd(int _iObjIndex) {
        return iVertexProcessedAt[getStart(_iObjIndex)];
    }

    /**
     * Like getVertexEnd, but offset by a part number inside the object.
     */
    private int getVertexEndOffset(int _iObjIndex, int _iSubIndex) {
        return iVertexProcessedAt[getStart(_iObjIndex) + _iSubIndex];
    }

    /**
     * Reads a marker slot directly, without mapping an object index.
     */
    private int getVertexEndRaw(int _iSectoredIndex) {
        return iVertexProcessedAt[_iSectoredIndex];
    }

    /**
     * Zeros every position component of one object, from its marker to the next object's, which
     * collapses its vertices onto the origin. For example, markers 4 and 8 clear shorts 12 through
     * 23.
     */
    public final void onEnter(int _iObjIndex) {
        int i, iEnd, v;
        if (super.size > 0) {
            update_positions = true;
            v = getVertexEnd(_iObjIndex) * 3;
            iEnd = getVertexEnd(_iObjIndex + 1) * 3;
            for (i = v; i < iEnd; )
                positions[i++] = 0;
        }
    }

    /**
     * Same as onEnter, but the marker slot is given directly.
     */
    public final void onStep(int _iSectoredIndex) {
        int i, iEnd, v;
        if (super.size > 0) {
            update_positions = true;
            v = getVertexEndRaw(_iSectoredIndex) * 3;
            iEnd = getVertexEndRaw(_iSectoredIndex + 1) * 3;
            for (i = v; i < iEnd; )
                positions[i++] = 0;
        }
    }

    /**
     * Pushes an object's vertices along x, and then along z, relative to the inherited vertexX and
     * vertexZ of that object. Only vertices on one side of its vertexY are moved. A vertex is
     * moved by the cancel amount away from the reference, and one level with it stays put. For
     * example, with a reference x of 100 and an axis_collision_cancel of 5, x = 110 becomes 115
     * and x = 90 becomes 85. A negative cancel pulls vertices toward the reference instead.
     */
    public final void onCollide(int _iObjIndex, boolean move_above, int axis_collision_cancel, int depth_collision_cancel) {
        int _iStartAt;
        int _iEndAt;
        short _iCollideDepth;

        if (super.size > 0) {
            update_positions = true;
            _iStartAt = getVertexEnd(_iObjIndex) * 3;
            _iEndAt = getVertexEnd(_iObjIndex + 1) * 3;
            _iCollideDepth = super.vertexY[_iObjIndex];

            int _iVertIndex;
            int _iVertex;
            if (axis_collision_cancel != 0)
            {
                _iVertex = super.vertexX[_iObjIndex];
                for (_iVertIndex = _iStartAt; _iVertIndex < _iEndAt; _iVertIndex += 3) {
                    // positions[i + 1] is the vertex's y. With the flag false only vertices below
                    // _iCollideDepth move; with it true only those at or above it move.
                    if (positions[_iVertIndex + 1] < _iCollideDepth ^ move_above)
                    {
                        if ((_iVertex - positions[_iVertIndex]) < 0)
                        {
                            positions[_iVertIndex] += axis_collision_cancel;
                        } else if ((_iVertex - positions[_iVertIndex]) > 0) {
                            positions[_iVertIndex] -= axis_collision_cancel;
                        }
                    }
                }
            }

            if (depth_collision_cancel != 0)
            {
                _iVertex = super.vertexZ[_iObjIndex];
                // The z loop starts at component 2, so the y it tests sits one slot back.
                for (_iVertIndex = _iStartAt + 2; _iVertIndex < _iEndAt; _iVertIndex += 3) {
                    if (positions[_iVertIndex - 1] < _iCollideDepth ^ move_above)
                    {
                        if ((_iVertex - positions[_iVertIndex]) < 0)
                        {
                            positions[_iVertIndex] += depth_collision_cancel;
                        } else if ((_iVertex - positions[_iVertIndex]) > 0) {
                            positions[_iVertIndex] -= depth_collision_cancel;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same push as onCollide, limited to one part's vertex range.
     */
    public final void onTouch(int _iObjIndex, int _iPart, boolean move_above, int axis_collision_cancel, int depth_collision_cancel) {
        int _iStartAt;
        int _iEndAt;
        short _iCollideDepth;

        if (super.size > 0) {
            update_positions = true;
            _iStartAt = getVertexEndOffset(_iObjIndex, _iPart) * 3;
            _iEndAt = getVertexEndOffset(_iObjIndex, _iPart + 1) * 3;
            _iCollideDepth = super.vertexY[_iObjIndex];

            int _iVertIndex;
            int _iVertex;
            if (axis_collision_cancel != 0)
            {
                _iVertex = super.vertexX[_iObjIndex];
                for (_iVertIndex = _iStartAt; _iVertIndex < _iEndAt; _iVertIndex += 3) {
                    if (positions[_iVertIndex + 1] < _iCollideDepth ^ move_above)
                    {
                        if ((_iVertex - positions[_iVertIndex]) < 0)
                        {
                            positions[_iVertIndex] += axis_collision_cancel;
                        } else if ((_iVertex - positions[_iVertIndex]) > 0) {
                            positions[_iVertIndex] -= axis_collision_cancel;
                        }
                    }
                }
            }

            if (depth_collision_cancel != 0)
            {
                _iVertex = super.vertexZ[_iObjIndex];
                for (_iVertIndex = _iStartAt + 2; _iVertIndex < _iEndAt; _iVertIndex += 3) {
                    if (positions[_iVertIndex - 1] < _iCollideDepth ^ move_above)
                    {
                        if ((_iVertex - positions[_iVertIndex]) < 0)
                        {
                            positions[_iVertIndex] += depth_collision_cancel;
                        } else if ((_iVertex - positions[_iVertIndex]) > 0) {
                            positions[_iVertIndex] -= depth_collision_cancel;
                        }
                    }
                }
            }
        }

    }

    /**
     * Overwrites an existing group's positions and texture coordinates in place with ModelLoader
     * group _iGroup. xDelta, yDelta and zDelta are the x, y and z offsets, and uDelta and vDelta
     * offset the texture coordinates.
     */
    public final void onTransform(int _iObjIndex, int _iPart, int _iGroup, int uDelta, int vDelta, int xDelta, int yDelta, int zDelta) {
        if (super.size == 0)
            return;

        int srcOffVertex;
        int srcCntVertex;

        try {
            // _iObjIndex now holds the marker slot returned by getStartAt.
            _iObjIndex = getStartAt(_iObjIndex, _iPart);

            // groupStarts gives each group's first vertex, and the next entry minus this one gives
            // its vertex count; for example, 40 and 52 give 12.
            srcOffVertex = ModelLoader.groupStarts[_iGroup];
            srcCntVertex = ModelLoader.groupStarts[_iGroup + 1] - srcOffVertex;

            int dstOffVertex = getVertexEndRaw(_iObjIndex);
            int dstCntVertex = getVertexEndRaw(_iObjIndex + 1) - dstOffVertex;

            update_positions = true;
            copyPositions(ModelLoader.vertices, srcOffVertex * 3, srcCntVertex * 3, dstOffVertex * 3, xDelta, yDelta, zDelta);
            update_texCoords = true;
            copyTexCoords(ModelLoader.texCoords, srcOffVertex * 2, srcCntVertex * 2, dstOffVertex * 2, uDelta, vDelta);
        } catch (Exception e) {
            // Errors are printed and ignored. Edits made before the failure stay, and their dirty
            // flag is already set.
            e.printStackTrace();
        }
    }

    /**
     * Appends ModelLoader group _iGroup to this mesh. Entries _iGroup and _iGroup + 1 of
     * groupStarts, groupStripStarts and groupIndexStarts give the ranges for vertices, strip lengths and
     * strip indices. Strip indices are added before positions so that their base is the vertex
     * count before this group.
     */
    public final void onAnimate(int _iGroup, int uDelta, int vDelta, int xDelta, int yDelta, int zDelta) {
        short _iVertOffset;
        int _iVertCount;
        int _iTriOffset;
        short _iTriEnd;
        short _iVertIndexesOffset;
        int _iVertIndexesCount;

        _iVertOffset = ModelLoader.groupStarts[_iGroup];
        _iVertCount = ModelLoader.groupStarts[_iGroup + 1] - _iVertOffset;
        // The strip range is stored as a start and an end, so the count passed on is their
        // difference.
        _iTriOffset = ModelLoader.groupStripStarts[_iGroup];
        _iTriEnd = ModelLoader.groupStripStarts[_iGroup + 1];

        addStripSizes(ModelLoader.stripLengths, _iTriOffset, _iTriEnd - _iTriOffset);

        // Indices are added only when ModelLoader has a stripIndices table.
        if (ModelLoader.stripIndices != null) {
            _iVertIndexesOffset = ModelLoader.groupIndexStarts[_iGroup];
            _iVertIndexesCount = ModelLoader.groupIndexStarts[_iGroup + 1] - _iVertIndexesOffset;
            addStripIndices(ModelLoader.stripIndices, _iVertIndexesOffset, _iVertIndexesCount, _iVertOffset); //triangle indexes
        }

        addNormals(ModelLoader.vertexNormals, _iVertOffset * 3, _iVertCount * 3); //vertex normals
        addPositions(ModelLoader.vertices, _iVertOffset * 3, _iVertCount * 3, xDelta, yDelta, zDelta);
        addTexCoords(ModelLoader.texCoords, _iVertOffset * 2, _iVertCount * 2, uDelta, vDelta);

        // Passes the group's six bounds values (min and max per axis) with the same offsets.
        addGroupBounds(ModelLoader.bounds, _iGroup * 6, xDelta, yDelta, zDelta);
    }


}
