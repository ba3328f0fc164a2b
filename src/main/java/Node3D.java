/**
 * Groups appended items into frames and tracks a bounding box for each frame. allocate sizes the
 * per-frame arrays and resets the counters. Each appendData call merges one item's box into the
 * open frame's bounds. nextFrame then closes the frame: it records where the next frame starts and
 * stores the centre of the merged box as that frame's vertex. rebuild reallocates using the counts
 * collected so far, so a counting pass can be replayed into arrays of that size. The empty methods
 * are hooks that subclasses override for drawing, grouping and hiding.
 */
public abstract class Node3D extends Holder {
    /**
     * Entry i is the item index where frame i begins. Entry i+1 is written when nextFrame closes
     * frame i.
     */
    public short[] frameStarts;
    public short[] values;
    public short[] xs;
    public short[] ys;
    public short[] zs;
    /**
     * Six values as min/max pairs: [0],[1] for x, [2],[3] for y and [4],[5] for z, as read by the
     * centre and size methods.
     */
    public int[] bounds;
    /**
     * Box merged from every appendData call since the last frame was closed.
     */
    private short[] frameBounds;
    public int ticks;
    /**
     * Number of frames closed so far, which is also the index of the frame being filled.
     */
    private int frameCount;
    public int itemCount;
    /**
     * Number of allocated frame slots; zero turns the guarded setters into no-ops.
     */
    public int numFrames;
    public int itemCapacity;
    /**
     * Bit mask tested against the mask passed to Renderer3D.renderObjects; the default of 1
     * matches any odd mask.
     */
    public int flags;
    public boolean active;
    public boolean pending;
    public Node3D() {
        this.bounds = null;
        this.frameBounds = null;
        this.flags = 1;
        this.active = false;
        this.pending = false;
        this.resetBounds();
    }
    private void resetBounds() {
        this.ticks = 0;
        this.bounds = Engine.copyInts(this.bounds, Bounds.intBounds);
    }
    public void restart() {
        this.resetBounds();
        this.allocate(0, 0);
    }
    public void rebuild() {
        // If no frame has been closed yet, the open one is closed first, so its items are counted
        // as one frame.
        if (this.frameCount == 0) {
            this.nextFrame();
        }
        this.resetBounds();
        // For example, after 3 frames and 40 items this becomes allocate(3, 40), which clears both
        // counters for the next pass.
        this.allocate(this.frameCount, this.itemCount);
    }
    public void attach() {
        if (this.frameCount == 0) {
            this.nextFrame();
        }
        // Registers the node for rendering and adds its ticks to the engine, then runs the
        // subclass hook last.
        Engine.renderables.addElement(this);
        Engine.addTicks(this.ticks);
        this.onAttach();
    }
    public void onAttach()    { }
    public void render()   { }
    public void setGroupCount(int groupCount) { }
    public void setGroup(int group) { }
    public void sortByGroup(boolean descending)   { }
    /**
     * With zero frames the per-frame arrays stay null and the guarded setters do nothing. The
     * second argument is kept in itemCapacity.
     */
    public void allocate(int frameCount, int capacity) {
        this.frameCount = 0;
        this.numFrames  = frameCount;
        this.frameBounds = Engine.copyShorts(this.frameBounds, Bounds.shortBounds);
        if (frameCount > 0) {
            // one extra slot so the end of the last frame can be stored
            this.frameStarts = new short[frameCount + 1];
            this.frameStarts[0] = 0;
            this.values = new short[frameCount];
            this.xs = new short[frameCount];
            this.ys = new short[frameCount];
            this.zs = new short[frameCount];
        } else {
            this.frameStarts = null;
            this.values = null;
            this.xs = null;
            this.ys = null;
            this.zs = null;
        }
        this.itemCount = 0;
        this.itemCapacity = capacity;
    }
    public final int centerX() {
        // Integer division truncates toward zero: bounds -3 and 0 give -1, not -2.
        return (this.bounds[0] + this.bounds[1]) / 2;
    }
    public final int centerY() {
        return (this.bounds[2] + this.bounds[3]) / 2;
    }
    public final int centerZ() {
        return (this.bounds[4] + this.bounds[5]) / 2;
    }
    public final int sizeX() {
        return this.bounds[1] - this.bounds[0];
    }
    public final int sizeY() {
        return this.bounds[3] - this.bounds[2];
    }
    public final int sizeZ() {
        return this.bounds[5] - this.bounds[4];
    }
    public final int nextFrame() {
        // When numFrames > 0, this may be called at most numFrames times per allocation, because
        // frameStarts has only numFrames + 1 slots.
        if (this.numFrames > 0) {
            // Example: closing frame 0 after 5 items stores frameStarts[1] = 5. The method returns
            // 0 and frameCount becomes 1.
            this.frameStarts[this.frameCount + 1] = (short)this.itemCount;
            if (this.frameCount < this.numFrames) {
                // store the center of the accumulated bounds for this frame
                this.setVertex(
                        this.frameCount,
                        (this.frameBounds[0] + this.frameBounds[1]) / 2,
                        (this.frameBounds[2] + this.frameBounds[3]) / 2,
                        (this.frameBounds[4] + this.frameBounds[5]) / 2
                );
            }
            // Restarts the box so the next frame's centre ignores earlier items.
            this.frameBounds = Engine.copyShorts(this.frameBounds, Bounds.shortBounds);
        }
        return this.frameCount++;
    }
    public int appendData(short[] boxes, int offset, int dx, int dy, int dz) {
        // Merges the box at offset, shifted by dx, dy, dz, into the open frame's bounds.
        // itemCapacity is not checked here.
        this.frameBounds = Engine.mergeBounds(this.frameBounds, this.frameBounds, boxes, offset, dx, dy, dz);
        return this.itemCount++;
    }
    public final int startOf(int index) {
        return this.frameStarts[index];
    }
    public final int absoluteIndex(int frameIndex, int itemIndex) {
        // Example: frameStarts[2] = 12 and item 3 give absolute index 15.
        return this.startOf(frameIndex) + itemIndex;
    }
    public final void setVertex(int index, int x, int y, int z) {
        if (this.numFrames > 0) {
            this.xs[index] = (short)x;
            this.ys[index] = (short)y;
            this.zs[index] = (short)z;
        }
    }
    public final int valueAt(int index) {
        return this.values[index];
    }
    public final void setValue(int index, int value) {
        if (this.numFrames > 0) {
            this.values[index] = (short)value;
        }
    }
    public void hideFrame(int frameIndex) {
    }
    public void hideItem(int index) {
    }
    public final void hideItemAt(int frameIndex, int itemIndex) {
        // The guard is needed because frameStarts is null when no frames were allocated.
        if (this.numFrames > 0) {
            this.hideItem(this.absoluteIndex(frameIndex, itemIndex));
        }
    }
    public void spreadFrame(int frameIndex, boolean above, int dx, int dz) {
    }
    public void spreadItem(int frameIndex, int itemIndex, boolean above, int dx, int dz) {
    }
    public void placeMesh(int frameIndex, int itemIndex, int group, int x, int y, int z) {
    }
    public void addMesh(int group, int u, int v, int x, int y, int z) {
    }
}
