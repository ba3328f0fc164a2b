/*
 * Builds and draws a batch of textured triangles as one micro3d command list. Building takes two
 * passes. While numFrames is 0, addMesh only adds to vertexCount and appendData records each sub's
 * triangle count. allocate with a positive frame count then freezes those counts, and rebuild lays
 * out vertexData with per-sub regions for positions, normals and texture, which a second run of
 * addMesh fills. attach sorts subs by group, later calls hide or move item vertices, and render
 * draws the list with the camera, light and viewport.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import java.io.ByteArrayOutputStream;

public final class PolygonBatch extends Node3D {
  private FigureLayout layout;
  private Effect3D effect;
  private int textureId;
  private int[] vertexData;
  /**
   * One byte per sub holding its triangle count from the counting pass, read back with & 255.
   */
  private byte[] packedCounts;

  /**
   * Collects the per-sub counts during the counting pass and is null at other times.
   */
  private ByteArrayOutputStream countStream;

  /**
   * Holds the vertexCount value at which the current sub began; addMesh places data at vertexCount
   * minus this.
   */
  public int subVertexStart;
  public int vertexCount;
  /**
   * Group id per sub, stored as a byte, so sortByGroup only matches ids from 0 to 127.
   */
  private byte[] polyGroup;
  /**
   * Per-sub offsets into vertexData: positions run from startIndex to endIndex, normals from
   * endIndex to texStart, and texture from texStart to texEnd. texEnd holds the sub's terminator,
   * and startIndex - 1 holds its command word.
   */
  private int[] startIndex;
  private int[] endIndex;
  private int[] texStart;
  private int[] texEnd;
  public int groupCount;
  public int groupId;
  private AffineTrans tempTrans;
  public Transform transform;

  public final Node getNode() {
    return this.transform;
  }

  public final void render() {
    final Camera camera = (Camera) Engine.getCamera();
    this.layout.setCenter(Engine.viewX + Engine.viewWidth / 2, Engine.viewY + Engine.viewHeight / 2);
    // Near and far come from the camera in 12-bit fixed point and are rounded back to integers.
    this.layout.setPerspective(Engine.fixedToIntRounded(camera.near),
        Engine.fixedToIntRounded(camera.far),
        Renderer3D.toTurns(217088));
    // setAffineTrans is called only when the camera node or this transform is dirty.
    if (camera.cameraNode.dirty || this.transform.dirty) {
      final AffineTrans affineTrans = new AffineTrans(camera.cameraNode.matrix);
      final AffineTrans affineTrans2;
      (affineTrans2 = new AffineTrans()).setIdentity();
      affineTrans2.rotationX(1024);
      // tempTrans becomes the camera matrix multiplied by this transform's matrix.
      this.tempTrans.setIdentity();
      this.tempTrans.multiply(affineTrans);
      this.tempTrans.multiply(this.transform.matrix);
      affineTrans.multiply(this.tempTrans);
      this.layout.setAffineTrans(this.tempTrans);
    }
    // Throws ClassCastException unless the scene root is a LightingManager.
    this.effect.setLight(((LightingManager) Engine.getRoot()).light);
    this.effect.setShadingType(0);
    this.effect.setTransparency(this.active || this.pending);
    Renderer3D.graphics.drawCommandList(Renderer3D.loadTexture(this.textureId), 0, 0, this.layout,
        this.effect, this.vertexData);
  }

  public final void setGroupCount(final int groupCount) {
    this.groupCount = groupCount;
  }

  public final void setGroup(final int groupId) {
    this.groupId = groupId;
  }

  /**
   * Copies each sub block, from command word through terminator, into a fresh array in group
   * order, and moves the four index arrays with it. Subs whose group lies outside 0..groupCount-1
   * are not copied, so their slots stay 0 and their indices are not moved.
   */
  public final void sortByGroup(final boolean descending) {
    final int[] vertexData;
    (vertexData = new int[this.vertexData.length])[0] = this.vertexData[0];
    vertexData[this.vertexData.length - 1] = this.vertexData[this.vertexData.length - 1];
    int n = 1;
    // Every capacity slot is scanned, and slots never filled keep polyGroup 0, so they move with
    // group 0.
    final int i = this.itemCapacity;
    // When descending is true the highest group is visited first.
    final int first = descending ? (this.groupCount - 1) : 0;
    final int last = descending ? -1 : this.groupCount;
    final int step = descending ? -1 : 1;
    // groups are copied in ascending or descending order
    for (int n2 = first; n2 != last; n2 += step) {
      for (int j = 0; j < i; ++j) {
        if (this.polyGroup[j] == n2) {
          // n3 points at the sub's command word, and the copy runs through the terminator at
          // texEnd. For example, a startIndex of 2 and a texEnd of 50 copy 50 ints.
          final int n3 = this.startIndex[j] - 1;
          final int length2 = this.texEnd[j] - n3 + 1;
          System.arraycopy(this.vertexData, n3, vertexData, n, length2);
          // All four offsets shift by the same distance, so later hide, spread and place calls
          // find the sub at its new position.
          final int shift = n - n3;
          this.startIndex[j] += shift;
          this.endIndex[j] += shift;
          this.texStart[j] += shift;
          this.texEnd[j] += shift;
          n += length2;
        }
      }
    }
    this.vertexData = vertexData;
  }

  /**
   * frameCount > 0 ends the counting pass and sizes the per-sub arrays to capacity; else a new counting pass
   * starts.
   */
  public final void allocate(final int frameCount, final int capacity) {
    super.allocate(frameCount, capacity);
    if (frameCount > 0) {
      // Freezes the counted triangle totals, one byte per sub, for rebuild to read.
      this.packedCounts = this.countStream.toByteArray();
      this.countStream = null;
      this.startIndex = new int[capacity];
      this.endIndex = new int[capacity];
      this.texStart = new int[capacity];
      this.texEnd = new int[capacity];
      this.polyGroup = new byte[capacity];
    } else {
      this.packedCounts = null;
      this.countStream = new ByteArrayOutputStream(1000);
      this.startIndex = null;
      this.endIndex = null;
      this.texStart = null;
      this.texEnd = null;
      this.polyGroup = null;
    }
  }

  public final void restart() {
    super.restart();
    this.vertexData = null;
    this.subVertexStart = (this.vertexCount = 0);
  }

  /**
   * Each sub holds a command word, positions (9 ints per triangle), normals (9), texture (6) and a
   * terminator. One sub of 2 triangles (vertexCount 6) gives length 52, start 2, end 20, texStart 38
   * and texEnd 50, and the last terminator lands at length-2. vertexCount must still hold the
   * counted total when this runs.
   */
  public final void rebuild() {
    super.rebuild();
    // 8 ints per vertex: 3 position, 3 normal, 2 texture
    this.vertexData = new int[2 + this.itemCapacity * 2 + 8 * this.vertexCount];
    this.vertexData[0] = -33554431;
    this.vertexData[this.vertexData.length - 2] = -2113929216;
    this.vertexData[this.vertexData.length - 1] = Integer.MIN_VALUE;
    // The counters restart at 0 so the fill pass measures each sub's vertices from its start.
    this.subVertexStart = (this.vertexCount = 0);
    int n = 1;
    for (int i = 0; i < this.itemCapacity; ++i) {
      final int n2;
      // The & 255 undoes byte sign extension, so counts from 128 to 255 stay positive; a count of
      // 0 gets its own command word.
      this.vertexData[n] = ((n2 = (this.packedCounts[i] & 255)) == 0
          ? -2130706432
          : (0x3003318 | (n2 & 255) << 16));
      this.startIndex[i] = n + 1;
      this.endIndex[i] = this.startIndex[i] + n2 * 3 * 3;
      this.texStart[i] = this.endIndex[i] + n2 * 3 * 3;
      this.texEnd[i] = this.texStart[i] + n2 * 3 * 2;
      n = this.texEnd[i] + 1;
      this.vertexData[n - 1] = -2113929216;
    }
  }

  public final void attach() {
    super.attach();
    // Sorting here leaves the subs in ascending group order within vertexData.
    this.sortByGroup(false);
  }

  /**
   * Each call closes one sub by moving subVertexStart to vertexCount.
   */
  public final int appendData(final short[] boxes, final int offset, final int dx, final int dy, final int dz) {
    final int appendData = super.appendData(boxes, offset, dx, dy, dz);
    if (this.numFrames > 0) {
      // In the fill pass the sub is tagged with the current groupId, so setGroup must come before
      // the call that closes the sub.
      this.polyGroup[appendData] = (byte) this.groupId;
    } else {
      final int n5;
      // In the counting pass the sub's triangle count is its new vertices divided by 3.
      // errorUnless only prints, and write keeps just the low 8 bits of a larger count.
      Engine.errorUnless((n5 = this.vertexCount - this.subVertexStart) / 3 <= 255,
          "to many polygons per sub");
      this.countStream.write(n5 / 3);
    }
    this.subVertexStart = this.vertexCount;
    return appendData;
  }

  public final void onAttach() {
    // The result of copyInts is ignored, so bounds must already exist with at least 6 slots to be
    // reset to the seeds.
    Engine.copyInts(this.bounds, Bounds.intBounds);
    for (int i = 0; i < this.itemCapacity; ++i) {
      int j = this.startIndex[i];
      final int n = this.endIndex[i];
      // Only position regions are scanned, one x, y, z triple per pass, so normals and texture
      // values never affect the box.
      while (j < n) {
        if (this.bounds[0] > this.vertexData[j]) {
          this.bounds[0] = this.vertexData[j];
        }
        if (this.bounds[1] < this.vertexData[j]) {
          this.bounds[1] = this.vertexData[j];
        }
        if (this.bounds[2] > this.vertexData[++j]) {
          this.bounds[2] = this.vertexData[j];
        }
        if (this.bounds[3] < this.vertexData[j]) {
          this.bounds[3] = this.vertexData[j];
        }
        if (this.bounds[4] > this.vertexData[++j]) {
          this.bounds[4] = this.vertexData[j];
        }
        if (this.bounds[5] < this.vertexData[j]) {
          this.bounds[5] = this.vertexData[j];
        }
        ++j;
      }
    }
  }

  public final void hideFrame(final int frameIndex) {
    // Returns at once while numFrames is 0, the counting state in which appendData writes counts
    // instead of groups.
    if (this.numFrames == 0) {
      return;
    }
    for (int i = this.startOf(frameIndex), n2 = this.startOf(frameIndex + 1); i < n2; ++i) {
      this.hideItem(i);
    }
  }

  public final void hideItem(final int index) {
    if (this.numFrames == 0) {
      return;
    }
    // Zeroes only positions, so every vertex of the sub sits at the origin and its triangles
    // collapse; normals and texture values stay as they were.
    for (int i = this.startIndex[index], n3 = this.endIndex[index]; i < n3; ++i) {
      this.vertexData[i] = 0;
    }
  }

  /**
   * The pivot is frame n's xs, ys and zs. A vertex qualifies when its y is below the pivot y, or,
   * with b set, when it is at or above it. A qualifying vertex's x moves n4 further from the pivot
   * x, and its z moves n5 further from the pivot z. For example, with pivot x 10 and n4 of 2, x 12
   * becomes 14, x 8 becomes 6, and x 10 stays.
   */
  private void shiftCoords(final int n, final int n2, final int n3, final boolean b, int n4, final int n5) {
    final short n6 = this.ys[n];
    if (n4 != 0) {
      final short n7 = this.xs[n];
      int i = n2;
      while (i < n3) {
        int n8;
        if ((this.vertexData[i + 1] < n6 ^ b) && (n8 = n7 - this.vertexData[i]) != 0) {
          if (n8 < 0) {
            this.vertexData[i] += n4;
          } else if (n8 > 0) {
            this.vertexData[i] -= n4;
          }
        }
        i += 3;
      }
    }
    if (n5 != 0) {
      final short n9 = this.zs[n];
      int j = n2 + 2;
      while (j < n3) {
        // n4 is reused here as the z difference, after the x pass is done with it; vertexData[j -
        // 1] is the vertex's y.
        if ((this.vertexData[j - 1] < n6 ^ b) && (n4 = n9 - this.vertexData[j]) != 0) {
          if (n4 < 0) {
            this.vertexData[j] += n5;
          } else if (n4 > 0) {
            this.vertexData[j] -= n5;
          }
        }
        j += 3;
      }
    }
  }

  public final void spreadFrame(final int frameIndex, final boolean above, final int dx, final int dz) {
    if (this.numFrames == 0) {
      return;
    }
    // Applies the same shift to every item from startOf(frameIndex) up to startOf(frameIndex + 1).
    for (int i = this.startOf(frameIndex), n4 = this.startOf(frameIndex + 1), n5 = i; n5 < n4; ++n5) {
      this.shiftCoords(frameIndex, this.startIndex[n5], this.endIndex[n5], above, dx, dz);
    }
  }

  public final void spreadItem(final int frameIndex, final int itemIndex, final boolean above, final int dx, final int dz) {
    if (this.numFrames == 0) {
      return;
    }
    final int absoluteIndex = this.absoluteIndex(frameIndex, itemIndex);
    this.shiftCoords(frameIndex, this.startIndex[absoluteIndex], this.endIndex[absoluteIndex], above, dx, dz);
  }

  /**
   * Recopies a group's positions into item (frameIndex, itemIndex) with an offset. Any exception is only
   * printed, possibly after a partial copy.
   */
  public final void placeMesh(final int frameIndex, final int itemIndex, final int group, final int x, final int y, final int z) {
    if (this.numFrames == 0) {
      return;
    }
    try {
      int n7;
      // n8 equals groupStarts[group + 1], so the group spans n8 - n7 expanded vertices.
      final int n8 = (n7 = MeshData.groupStarts[group]) + (MeshData.groupStarts[group + 1] - n7);
      final int absoluteIndex = this.absoluteIndex(frameIndex, itemIndex);
      final int n9;
      final int n10 = (n9 = this.startIndex[absoluteIndex]) + (n8 - n7) * 3;
      // Only positions are replaced, so vertexCount, bounds, normals and texture are untouched.
      // The group must have no more vertices than the item's sub was counted with, or the copy
      // runs into its normals.
      System.arraycopy(MeshData.vertices, n7 * 3, this.vertexData, n9, n10 - n9);
      if (x != 0 || y != 0 || z != 0) {
        int l = n7;
        int n11 = n9;
        while (l < n8) {
          this.vertexData[n11++] += x;
          this.vertexData[n11++] += y;
          this.vertexData[n11++] += z;
          ++l;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Positions get the (x, y, z) offset and texture gets the (u, v) offset. Normals are copied
   * unchanged because a translation does not alter direction. vertexCount grows in both passes.
   */
  public final void addMesh(final int group, final int u, final int v, final int x, final int y, final int z) {
    final int n7;
    // n8 equals groupStarts[group + 1], the end of the group's expanded vertices.
    int n8 = (n7 = MeshData.groupStarts[group]) + (MeshData.groupStarts[group + 1] - n7);
    int n9 = n7;
    if (this.numFrames > 0) {
      // n10 counts vertices already in the current sub. addMesh ends by calling appendData, which
      // moves subVertexStart up to vertexCount, so each call starts at offset 0 unless vertexCount
      // was changed elsewhere.
      final int n10 = this.vertexCount - this.subVertexStart;
      int n11 = this.startIndex[this.itemCount] + n10 * 3;
      System.arraycopy(MeshData.vertices, n9 * 3, this.vertexData, n11, (n8 - n9) * 3);
      if (x != 0 || y != 0 || z != 0) {
        int n12 = n9;
        int n13 = n11;
        while (n12 < n8) {
          this.vertexData[n13++] += x;
          this.vertexData[n13++] += y;
          this.vertexData[n13++] += z;
          ++n12;
        }
      }
      int n19 = this.texStart[this.itemCount] + n10 * 2;
      System.arraycopy(MeshData.texCoords, n9 * 2, this.vertexData, n19, (n8 - n9) * 2);
      if (u != 0 || v != 0) {
        int n17 = n9;
        while (n17 < n8) {
          this.vertexData[n19++] += u;
          this.vertexData[n19++] += v;
          ++n17;
        }
      }
      // Normals sit between endIndex and texStart, at the same per-vertex offset as positions.
      final int n22 = this.endIndex[this.itemCount] + n10 * 3;
      System.arraycopy(MeshData.normals, n9 * 3, this.vertexData, n22, (n8 - n9) * 3);
    }
    this.vertexCount += n8 - n9;
    // Passes the group's bounds slot, group * 6, and the position offset to appendData, which
    // closes this sub.
    this.appendData(MeshData.bounds, group * 6, x, y, z);
  }

  public PolygonBatch(final int textureId) {
    // With groupCount at 1, sortByGroup keeps only group-0 subs until setGroupCount is called.
    this.groupCount = 1;
    this.groupId = 0;
    this.tempTrans = new AffineTrans();
    this.transform = new Transform();
    this.layout = new FigureLayout();
    this.effect = new Effect3D();
    this.textureId = textureId;
    this.vertexData = null;
  }
}
