import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteGrid {

    private int cellWidth, cellHeight, cellDepth;
    public int originX, originY;    // Layout area
    private int totalWidth, totalHeight;
    private int areaWidth, areaHeight;

    public Sprite[] items;  // Sprites pool
    public int count = 0;

    // Column and row values
    private int columns, rows, groupCount;
    public int[][] groupMembers;
    public int[] groupSizes;

    /**
     * The pool starts empty; addItem fills it in order, and areaWidth and areaHeight are used to
     * centre the grid.
     */
    public SpriteGrid(int itemsCount, int areaWidth, int areaHeight) {
        items = new Sprite[itemsCount];
        count = 0;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    public SpriteGrid() {
        count = 0;
    }

    public final int size() {
        if (items != null) {
            return items.length;
        } else {
            return 0;
        }
    }

    /**
     * Call this before addItem, since addItem reads the cell size and depth. Columns and rows
     * are one more than the last indexes, so 4 and 2 give 5 columns and 3 rows.
     */
    public final void layout(int lastCol, int lastRow, int groupCount,
            int cellWidth, int cellHeight, int cellDepth, int offsetX, int offsetY) {

        // Store cell metrics
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.cellDepth = cellDepth;

        columns = lastCol + 1;
        rows = lastRow + 1;
        this.groupCount = groupCount;

        // Get total grid height
        totalHeight = rows / 2 * this.cellHeight;

        // Integer division halves first, so 5 columns of width 20 give 5 / 2 * 20 = 40, not 50.
        totalWidth = columns / 2 * this.cellWidth;

        // Calculate grid origin location
        originX = areaWidth / 2 - totalWidth / 2 + offsetX;
        originY = areaHeight / 2 - totalHeight / 2 + offsetY;
    }

    /**
     * Every slot must be filled first, because a null item throws here. Members keep ascending
     * item order within each group, and each row is as long as the whole pool.
     */
    public final void buildGroups() {
        // Setup group members
        groupMembers = new int[groupCount][items.length];
        groupSizes = new int[groupCount];

        for (int group = 0; group < groupCount; group++) {
            int groupIndex = 0;
            for (int index = 0; index < items.length; index++) {
                if (items[index].group == group) {
                    groupMembers[group][groupIndex] = index; // item index to group
                    groupSizes[group]++;
                    groupIndex++;
                }
            }
        }
    }

    /*Add cells to grid */
    public final void addItem(int frameId, int[] pointIndexes, int cols) {
        // Initialise cell sprites
        if (items[count] != null) {
            return;
        }

        // Null points are rejected, but the array still needs at least three entries, because
        // indexes 1 and 2 are read below.
        if (pointIndexes == null) {
            return;
        }

        items[count] = new Sprite(frameId, cellWidth, cellHeight, pointIndexes);

        items[count].posY = pointIndexes[1] * (cellHeight / 2);
        items[count].posZ = pointIndexes[2] * cellDepth;

        items[count].group = pointIndexes[2];

        // This sets the shared frame-sheet column count for every sprite, so the last call decides
        // it.
        Sprite.columns = cols;

        // Outlined by default
        items[count].outlined = true;

        count++;
    }

    public final void disable(int index) {
        if (items != null) {
            if (items[index] != null) {
                items[index].enabled = false;
            }
        }
    }

    public final void enable(int index) {
        if (items != null) {
            if (items[index] != null) {
                items[index].enabled = true;
            }
        }
    }

    /**
     * The background is drawn even when there are no items. Groups are drawn in ascending order
     * from groupFrom up to but not including groupTo, or in descending order from groupFrom down
     * to and including groupTo.
     */
    public final void draw(Graphics g, Image cellsImage, Image bkgImage, Image gridImage,
            int groupFrom, int groupTo, boolean ascending) {

        // Draw background 
        g.drawImage(bkgImage, 0, 0, 0);

        if (items == null) {
            return;
        }

        // Draw the groups in the requested order
        int index = 0;
        int step = 1;
        if (!ascending) {
            step = -1;
        }

        for (int group = groupFrom; (ascending && group < groupTo) || (!ascending && group >= groupTo); group += step) {
            for (int i = 0; i < groupSizes[group]; i++) {
                index = groupMembers[group][i];
                items[index].draw(g, cellsImage, originX, originY);
            }
        }
    }

    /* Reposition items */
    public final void reposition(int angle, boolean clockwise, int offsetX, int offsetY) {
        if (items == null) {
            return;
        }

        // Calculate the x, y location to draw each icon
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].applyLayout(angle, clockwise);
            }
        }

        // Adjust draw area size for dynamic sized cells
        totalWidth = columns / 2 * cellWidth;
        totalHeight = rows / 2 * cellHeight;

        // Calculate new origin
        originX = areaWidth / 2 - totalWidth / 2 + offsetX;
        originY = areaHeight / 2 - totalHeight / 2 + offsetY;
    }
}
