/**
 * Builds per-node data for a model in steps and registers it for rendering. init sizes the arrays
 * and empties the working box. Each addGroupBounds call widens that box by one group's bounds.
 * Each addNode call then closes the current node: it records where the node's groups end in
 * starts, stores the box centre as the node vertex, and empties the box again. attach closes a
 * node if none was closed, then adds the model to Engine.renderables. The empty hook methods are
 * there for subclasses to override, and triggerAt feeds one of them.
 */
public abstract class Model extends SceneNode
{
    public int mode;
    public int[] bounds;
    private short[] workBounds;
    public int triangleCount;
    private int index;
    public int size;
    public short[] starts;
    public short[] values;
    public short[] vertexX;
    public short[] vertexY;
    public short[] vertexZ;
    public int groupCount;
    public int groupCapacity;
    public boolean dirty;
    public boolean visible;

    public Model() {
        bounds = null;
        workBounds = null;
        mode = 1;
        dirty = false;
        visible = false;
        reset();
    }

    private void reset() {
        // The running triangle total restarts at zero, and attach later passes it to
        // Engine.addTicks.
        triangleCount = 0;
        // Both resets restore bounds from Bounds.intBounds through Engine.copyInts, passing the
        // current array in.
        bounds = Engine.copyInts(bounds, Bounds.intBounds);
    }

    public void clear() {
        reset();
        // With zero nodes and zero capacity, the per-node arrays are dropped and the size guards
        // in the setters turn them into no-ops.
        init(0, 0);
    }

    /**
     * A node left open is closed first so its centre is stored before the arrays are rebuilt with
     * the same node count and group capacity.
     */
    public void restart() {
        if (index == 0) {
            addNode();
        }
        reset();
        init(size, groupCapacity);
    }

    public void attach() {
        if (index == 0) {
            addNode();
        }
        // The model is registered before onAttach runs, so an override already sees it in
        // Engine.renderables.
        Engine.renderables.addElement(this);
        Engine.addTicks(triangleCount);
        onAttach();
    }

    public void onAttach() {}

    public void onUpdate() {}

    public void onRender() {}

    public void onLevelChange(int level) {}

    public void onDepthChange(int depth) {}

    public void setDirty(boolean value) {}

    /**
     * With nodeCount of zero or less the arrays are dropped, and setVertex, setValue and
     * triggerAt then do nothing; starts has one extra slot so node i ends where node i+1 starts.
     */
    public void init(int nodeCount, int capacity) {
        index = 0;
        size = nodeCount;
        workBounds = Engine.copyShorts(workBounds, Bounds.shortBounds);
        if (nodeCount > 0) {
            starts = new short[nodeCount + 1];
            // Node 0's groups always begin at group 0; addNode fills each later slot.
            starts[0] = 0;
            values = new short[nodeCount];
            vertexX = new short[nodeCount];
            vertexY = new short[nodeCount];
            vertexZ = new short[nodeCount];
        } else {
            starts = null;
            values = null;
            vertexX = null;
            vertexY = null;
            vertexZ = null;
        }
        // Group numbering restarts here, so starts values are counts of groups since init.
        groupCount = 0;
        groupCapacity = capacity;
    }

    public final int centerX() {
        // Bounds are stored as min/max pairs for x, y and z, and integer division truncates toward
        // zero: a min of -5 and a max of 2 give -3 / 2 = -1.
        return (bounds[0] + bounds[1]) / 2;
    }

    public final int centerY() {
        return (bounds[2] + bounds[3]) / 2;
    }

    public final int centerZ() {
        return (bounds[4] + bounds[5]) / 2;
    }

    public final int sizeX() {
        return bounds[1] - bounds[0];
    }

    public final int sizeY() {
        return bounds[3] - bounds[2];
    }

    public final int sizeZ() {
        return bounds[5] - bounds[4];
    }

    public final void advance(int amount) {
        // Adds to the total that attach reports through Engine.addTicks.
        triangleCount += amount;
    }

    // Closes the current node: records where its data ends and stores the centre of its bounds.
    public final int addNode() {
        if (size > 0) {
            // Node i's groups run from starts[i] up to starts[i+1]. For example, if three
            // addGroupBounds calls follow init, closing node 0 writes starts[1] = 3.
            starts[index + 1] = (short) groupCount;
            if (index < size) {
                // The centre is taken from the working box, so it covers only the groups added
                // since the previous addNode.
                setVertex(index, (workBounds[0] + workBounds[1]) / 2, (workBounds[2] + workBounds[3]) / 2, (workBounds[4] + workBounds[5]) / 2);
            }
            workBounds = Engine.copyShorts(workBounds, Bounds.shortBounds);
        }
        // Returns the number of the node just closed, then moves on to the next one.
        return index++;
    }

    public int addGroupBounds(short[] groupBounds, int start, int xDelta, int yDelta, int zDelta) {
        // The group's bounds, shifted by the deltas and read from position start, are merged into
        // the working box.
        workBounds = Engine.mergeBounds(workBounds, workBounds, groupBounds, start, xDelta, yDelta, zDelta);
        // Returns this group's number before the count advances.
        return groupCount++;
    }

    public final int getStart(int node) {
        return starts[node];
    }

    public final int getStartAt(int node, int offset) {
        return getStart(node) + offset;
    }

    public final void setVertex(int node, int x, int y, int z) {
        if (size > 0) {
            // The cast to short keeps only the low 16 bits, so 40000 is stored as -25536.
            vertexX[node] = (short) x;
            vertexY[node] = (short) y;
            vertexZ[node] = (short) z;
        }
    }

    public final int getValue(int node) {
        return values[node];
    }

    public final void setValue(int node, int value) {
        if (size > 0) {
            values[node] = (short) value;
        }
    }

    public void onStep(int value) {}

    public void onEnter(int value) {}

    public final void triggerAt(int node, int offset) {
        if (size > 0) {
            // The absolute group number, which is the node's first group plus offset, is passed to
            // onEnter.
            onEnter(getStartAt(node, offset));
        }
    }

    public void onCollide(int object, boolean moveAbove, int xShift, int zShift) {}

    public void onTouch(int object, int part, boolean moveAbove, int xShift, int zShift) {}

    public void onTransform(int object, int part, int group, int uDelta, int vDelta, int xDelta, int yDelta, int zDelta) {}

    public void onAnimate(int group, int uDelta, int vDelta, int xDelta, int yDelta, int zDelta) {}
}
