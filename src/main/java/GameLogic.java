/*
 * Runs a tile-matching puzzle whose tiles sit in a three-dimensional grid, covering level loading,
 * random layout generation, cursor movement, pair removal, undo, hints, the clock and drawing. All
 * state is static: cellGrid holds one value per x,y,z cell in a flat array, cellIndex maps each
 * tile slot to its cell, and most methods read and write these shared arrays. Control runs through
 * a numbered state machine: handlers call requestState, and updateGame applies the request in
 * processStateChanges, which calls onStateChanging, onStateEnter and onStateChanged in that order
 * and may chain further states in the same pass. Input arrives through onKeyPressed, timed states
 * advance through checkStateTimeout, and render draws the cached board and then the markers and
 * status line on top. The clockwise flag picks which face of the stack is in view, so tile
 * openness, cursor depth and hint sides all flip when the board is rotated.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameLogic {

    //########### API #############
    public static int paintMode = 9;
    /**
     * Sprite grid that draws the board; createRenderer or createRendererSized replace it, and
     * paintGrid fills it from the current slots.
     */
    public static SpriteGrid renderer;
    /**
     * Added to 11 to pick the tile sheet image used by render and by the marker drawers.
     */
    public static int screenOffset = 0;
    /**
     * Image index of the level background, set by startLevel and passed to renderer.draw.
     */
    public static int levelId;
    /**
     * Visual copy of the view side. saveVisualState sets it from clockwise, and doRotation flips
     * it on entering state 3, so it differs from clockwise until state 4 flips that too.
     */
    public static boolean mirrored;
    /**
     * Set on each update to isActiveState; render copies it into needsRepaint, so active states
     * keep redrawing every frame.
     */
    public static boolean visibleNow = false;
    public static boolean initialized = false;
    /**
     * Turns on the tile counter and clock in render; set on entering state 16 and cleared in
     * states 20, 22 and 28.
     */
    public static boolean showStatus = false;
    /**
     * Kept true for two seconds after a rejected press by updateMismatchNotice.
     */
    public static boolean showMismatch = false;
    //####################################


    private static int DIR_FORWARD = 1;

    /**
     * scrollDir values: in updateScrolling, DIR_FORWARD raises scrollStart and lowers scrollEnd,
     * and DIR_BACKWARD does the reverse.
     */
    private static int DIR_BACKWARD = 2;

    /**
     * Cursor cell copied whenever cursorChanged is set, so the drawn marker stays put while the
     * hint states skip updateVisualFlags.
     */
    private static int[] lastCursor = new int[3];

    /**
     * Cell copied when the selection changes; drawSelectedMarker positions the selection marker
     * from it.
     */
    private static int[] lastSelected = new int[3];

    /**
     * Marker switches set by updateVisualFlags and updateHintVisuals, and read by render.
     */
    private static boolean drawCursor;

    private static boolean drawSelected;

    private static boolean drawHint;

    /**
     * Sheet frame for the cursor marker: 42 when the tile under it is open, 43 otherwise.
     */
    private static int cursorFrame;

    /**
     * Cells of the two hinted tiles, copied from hintCellA and hintCellB when state 24 is entered.
     */
    private static int[] hintMarkA = new int[3];

    private static int[] hintMarkB = new int[3];

    /**
     * Whether each hint marker lies on the face now in view; a hinted tile on the other face is
     * not drawn.
     */
    private static boolean drawHintA;

    private static boolean drawHintB;

    /**
     * Layer window passed to renderer.draw. paintGrid sets it to the full stack, and
     * updateScrolling moves it while the board turns.
     */
    private static int scrollStart;

    private static int scrollEnd;

    private static int scrollDir;


    /**
     * Seeded from the clock, so each generated layout differs from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * The remainder of nextInt by bound lies strictly between -bound and bound, so its absolute
     * value falls in 0..bound-1. Example: nextInt -17 with bound 5 gives -2, returned as 2. bound
     * must be positive or the division throws.
     */
    private static int randomIndex(int bound) {
        return Math.abs(random.nextInt() % bound);
    }


    /**
    Utility methods.
    */

    /**
     *
     * @param value
     * @param limit
     * @return <code>true</code> when value is in interval [0, limit)
     */
    private static boolean isInRange(int value, int limit) {
        return (value >= 0 && value < limit);
    }

    /**
     * The name is looked up from the root of the class path by adding a slash, so "p/lm3" resolves
     * to "/p/lm3".
     */
    private static DataInputStream openLevelStream(String name) {
        return new DataInputStream(
                App.instance.getClass().getResourceAsStream("/" + name));
    }

    // CMD->Key
    private static int getKeyAction(int c, boolean returnDigits) {
        // The raw code is kept for getGameAction, while c is made positive for the digit test and
        // the switch, so -6 and 6 both map to 15.
        int keyCode = c;
        if (c < 0) {
            c = -c;
        }
        // Digit keys return their own character code only when returnDigits is set; otherwise they yield 0,
        // and onKeyPressed handles them by raw key code instead.
        if (c >= '0' && c <= '9') {
            if (returnDigits) {
                return c;
            }
            return 0;
        }
        try {
            switch (c) {
                // Code 6 becomes action 15 and code 7 becomes 16. onKeyPressed treats 15 as the
                // intro skip in state 21 and as the rotate request during play.
                case 6:
                    return 15;

                case 7:
                    return 16;

                default:
                    // Any other code goes to the canvas key mapping; a failure there is logged and
                    // reported as 0, which no case in onKeyPressed handles.
                    return GameCanvas.instance.getGameAction(keyCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.print(new StringBuffer().append("Utils.getKeyAction: ").append(ex.toString()).toString());
            return 0;
        }
    }

    //### COPY METHODS
    private static int[] copyArray(int[] target, int[] source) {
        // A null source returns null and leaves target unchanged. A null target gets a new array
        // of the source length, and a non-null target must hold at least source.length values or
        // arraycopy throws.
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new int[source.length];
        }
        System.arraycopy(source, 0, target, 0, source.length);
        return target;
    }

    private static void loadGridFrom(int[] src) {
        // The returned array is dropped, so cellGrid must already exist with room for src;
        // parseLevel allocates it before calling this.
        copyArray(cellGrid, src);
    }

    /**
    Game logic.
    */
    public static boolean introPending = true;
    /**
     * Current state number; it changes only inside processStateChanges.
     */
    public static int state;
    /**
     * Holds the state being left while a transition runs, and is set back to 0 at the end of each
     * processStateChanges.
     */
    public static int prevState;
    /**
     * Milliseconds since the current state was entered; zeroed on each transition and raised by
     * updateFrameTime.
     */
    public static int stateTime;


    /*
     * State changes
     */
    public static int pendingState = -1; // = UNDEFINED

    /**
     * Only one request is held. A later call before the next processStateChanges replaces an
     * earlier one, so within one handler the last requested state wins.
     */
    public static void requestState(int newState) {
        pendingState = newState;
    }

    private static boolean isInGameplay() {
        // prevState is back to 0 after every processStateChanges, so when called from key handling
        // between updates this reduces to state == 1.
        return (state == 1 && prevState == 0);
    }


    //################### TILES AND TILES GRID DECLARATIONS ################
    public static int dimX, dimY, dimZ;
    /**
     * Number of tile slots read from the level file. getTileCount returns it, and every per-slot
     * array is sized from it.
     */
    public static int fishCount;
    public static int groupCount;
    /**
     * Values in the flat x,y,z grid: -1 is an empty cell, -2 is a tile with no type yet, 0 and
     * above is a tile type, and values below -2 are types offset by -150 while generatePyramid
     * runs. cellGridBackup keeps the freshly generated layout.
     */
    public static int[] cellGrid, cellGridBackup;
    /**
     * Grid copied back into cellGrid when a saved game loads; state 22 sets it to null.
     */
    public static int[] savedGrid;
    /**
     * Maps a slot id to its flat cell index, filled from the level groups. A slot keeps its cell
     * for the whole level; only the cellGrid values change.
     */
    public static short[] cellIndex;
    /**
     * cursorIndex is the slot under the cursor, or -1. lastHoverIndex remembers the slot of the
     * last rejected press, so a second press on that slot selects it.
     */
    public static int cursorIndex, lastHoverIndex;
    /**
     * True when the cursor is on a tile that isCellOpenFor accepts for the current face; FIRE is
     * ignored otherwise.
     */
    public static boolean cursorValid;
    /**
     * selectedIndex is the first tile of a pair, or -1. undoFrom and undoTo are the two slots
     * restored by the latest popUndo.
     */
    public static int selectedIndex, undoFrom, undoTo;
    /**
     * x,y,z cells of the cursor and the selection; selectedCell is null when nothing is selected.
     */
    public static int[] cursorCell, selectedCell;
    /**
     * clockwise true views the stack from the highest layer and false from layer 0. savedClockwise
     * comes from a save, and savedRotation records the face on which the selection was made.
     */
    public static boolean clockwise, savedClockwise, savedRotation;
    /**
     * Map each arrow key to a dispatchNav mode; entering state 4 swaps navLeftDir and navRightDir
     * to match the new face.
     */
    public static int navUpDir, navDownDir, navLeftDir, navRightDir;
    /**
     * Number of filled undoStack rows. It also serves as the step counter for replay in state 29
     * and for auto-solve in state 30.
     */
    public static int undoDepth;
    /**
     * One row per removed pair: cursor slot, its type, selected slot, its type, then boundsMinX,
     * boundsMaxX, boundsMinY and boundsMaxY.
     */
    public static int[][] undoStack;
    /**
     * Number of replayMoves rows to apply after a saved game loads.
     */
    public static int undoCount;
    /**
     * Saved moves; state 29 reads column 0 as the cursor slot and column 2 as the selected slot.
     */
    public static int[][] replayMoves;
    /**
     * Tiles still on the board, and the current count of removable pairs from countPairs;
     * drawRemainingFish shows both.
     */
    public static int remainingFish, remainingTiles;
    /**
     * Inclusive x and y range that still holds tiles. Cursor moves wrap inside it, and
     * computeBounds shrinks it as tiles go.
     */
    public static int boundsMinX, boundsMaxX, boundsMinY, boundsMaxY;
    public static int savedBoundsMinX, savedBoundsMaxX,
            savedBoundsMinY, savedBoundsMaxY;

    /**
     * cursorChanged and selectionChanged last for one update, because updateVisuals reads them and
     * updateGame then clears them. mismatchPending starts the mismatch notice, animStartPending
     * restarts the hint clock, and reloadPending makes parseLevel build a uniform layout.
     */
    public static boolean cursorChanged, selectionChanged,
            mismatchPending, animStartPending,
            reloadPending, introCompleted;

    /**
     * Asks render to redraw the offscreen board; in states outside isActiveState one request gives
     * one redraw.
     */
    public static boolean needsRepaint = true;

    //################ TIMER DECLARATIONS ################

    public static int savedRemainingTime, remainingTime = -100000;
    /**
     * timerMode 1 counts remainingTime down from the level limit and 0 counts elapsed seconds up;
     * the saved copies come from a saved game.
     */
    public static int savedTimerMode, timerMode;
    /**
     * Display values derived from remainingTime in updateTimer and in state 22; minutes is kept in
     * 0..59 there.
     */
    public static int seconds, minutes, hours;
    /**
     * timerTicking makes updateTimer take a new one-second baseline. timeBonusPending moves the
     * clock by 30 seconds once, after a hint ends.
     */
    public static boolean timerTicking, timeBonusPending;
    /**
     * Start of the current clock second.
     */
    public static long lastTickMillis;
    /**
     * Time the mismatch notice appeared; 0 hides it at once.
     */
    public static long mismatchStartMillis;
    /**
     * Start time of the hint display in state 25.
     */
    public static long animStartMillis;

    /**
     * Same value remainingTime starts with. updateTimer ends a countdown level only while
     * remainingTime is above this value.
     */
    private static final int MIN_TIME_LIMIT = -100000;

    /**
     * Time limit per level in seconds, read from each level file and indexed by level number minus
     * 1.
     */
    public static int[] levelTimes = new int[30];

    /**
     * strideX = dimX and strideY = dimX * dimY; see cellToIndex for how they combine.
     */
    public static int strideX, strideY;

    /**
     * Counts slot picks during generation; it is only logged.
     */
    private static int freeFishFound;

    public static int currentLevel = 1; // Used as an array index for some data

    public static int spareCounter;

    /**
     * Per-level flags set in state 22. levelCompleted also makes generateEmptyPyramid fill slots
     * with type 0 instead of 1.
     */
    public static boolean[] levelCompleted = new boolean[30];
    public static boolean[] levelBonus = new boolean[30];
    /**
     * getCell also returns -1 for any index outside the grid, so neighbour tests past the edge
     * read as empty.
     */
    private static final int TILE_NO_FISH = -1;
    /**
     * getFishAtSlot also returns -2 for slot -1.
     */
    private static final int TILE_TEMPORARYBLOCKED = -2;

    /**
     * Makes parseLevel restore savedGrid and resetCursor restore the saved settings; resetCursor
     * clears it afterwards.
     */
    public static boolean loadingSaved = false;
    /**
     * While true, state 15 goes on to state 29 to apply the next saved move.
     */
    public static boolean replayRequired = false;
    /**
     * While true, state 15 goes on to state 30 to remove the next generated pair.
     */
    public static boolean autoSolvePending = false;
    /**
     * Slot pairs in the order generatePyramid picked them; state 30 reads row undoDepth.
     * pairCursor counts stored rows during generation and is counted down by state 30.
     */
    public static int[][] solutionPairs;
    public static int pairCursor;
    /**
     * Removable pairs from countPairs. Each row holds slotA, sideA, slotB and sideB, where side 1
     * means open from the high-z face; pairIndex cycles through the rows for hints.
     */
    public static int[][] pairs;
    public static int pairCount;
    public static int pairIndex;
    public static int[] hintCellA;
    public static int[] hintCellB;
    public static boolean pairDirA;
    public static boolean pairDirB;
    /**
     * Set when the two hinted tiles are open on different faces, so the hint shows one face, turns
     * the board and then shows the other.
     */
    public static boolean hintSplitSides;
    /**
     * True from state 24 until the hint ends; while it is set, state 4 goes to state 25 instead of
     * 1.
     */
    public static boolean hintShowing;
    /**
     * Records that the hint turned the board, so the board is turned back when the hint finishes.
     */
    public static boolean hintRotated;
    /**
     * Milliseconds each hint face is shown: 2000, or 1000 for a split hint.
     */
    public static int hintDuration;
    /**
     * 1 while the markers are shown, 2 once the time is up, and 0 after updateHintVisuals has
     * hidden them.
     */
    public static int hintPhase;

    //######################## GRID OPERATIONS ########################=
    private static int getTileCount() {
        return fishCount;
    }

    private static int toIndex(int[] cell) {
        return cellToIndex(cell[0], cell[1], cell[2]);
    }

    /**
     *
     * @param xPos
     * @param yPos
     * @param zPos
     * @return index = xPos + strideX * yPos + strideY * zPos, or -1 when out of range
     */
    private static int cellToIndex(int xPos, int yPos, int zPos) {
        // Each axis is checked on its own, so a cell off the grid gives -1 instead of landing on
        // another cell. Example with dimX 5 and dimY 4: (2,3,1) gives 2 + 5*3 + 20*1 = 37.
        if (!isInRange(xPos, dimX)) {
            return -1;
        }
        if (!isInRange(yPos, dimY)) {
            return -1;
        }
        if (!isInRange(zPos, dimZ)) {
            return -1;
        }
        return xPos + strideX * yPos + strideY * zPos;
    }

    /**
     * Updates cell array with given index
     * Calculates X, Y, and Z where index = x + strideX * y + strideY * z
     * @param cell : target array, or null to allocate one
     * @param index : cell index.
     * @return cell[X,Y,Z]
     */
    private static int[] indexToCell(int[] cell, int index) {
        // An out-of-range index returns null and leaves cell unchanged. Otherwise this reverses
        // cellToIndex: index 37 with strides 5 and 20 gives z 1, remainder 17, y 3 and x 2.
        if (!isInRange(index, cellGrid.length)) {
            return null;
        }

        if (cell == null) {
            cell = new int[3];
        }
        cell[2] = index / strideY;
        int rem = index - cell[2] * strideY;
        cell[1] = rem / strideX;
        cell[0] = rem - (cell[1] * strideX);

        return cell;
    }

    /**
    Pyramide handling.
    */
    private static int getSlot(int id) {
        // Precondition: id in 0..fishCount-1, otherwise the array access throws.
        return cellIndex[id];
    }

    private static void setSlot(int id, int cellIdx) {
        cellIndex[id] = (short) cellIdx;
    }

    private static int[] slotToCell(int[] cell, int slotId) {
        return indexToCell(cell, getSlot(slotId));
    }

    /**
    Cell handling.
    */
    private static int getCell(int idx) {
        // Returning TILE_NO_FISH for out-of-range indexes, including -1 from cellToIndex, lets
        // neighbour tests reach past the grid edges without extra checks.
        if (isInRange(idx, cellGrid.length)) {
            return cellGrid[idx];
        }
        return TILE_NO_FISH;

    }

    private static int getCellAt(int x, int y, int z) {
        return (getCell(cellToIndex(x, y, z)));
    }

    private static int getCellAtPos(int[] cell) {
        // A negative z, as left by findNavTarget after walking off the grid, reads as empty.
        if (cell[2] >= 0) {
            return getCell(cellToIndex(cell[0], cell[1], cell[2]));
        }
        return TILE_NO_FISH;
    }

    private static void setCell(int idx, int val) {
        // Writes outside the grid are dropped.
        if (isInRange(idx, cellGrid.length)) {
            cellGrid[idx] = val;
        }
    }

    /**
    Slot/cell mapping.
    */
    private static int getFishAtSlot(int slotId) {
        // Slot -1 means no cursor or no selection. It reads as an untyped tile, not as empty, so
        // callers that test for TILE_NO_FISH still go on.
        if (slotId == -1) {
            return TILE_TEMPORARYBLOCKED;
        }
        return (getCell(getSlot(slotId)));
    }

    private static void setFishAtSlot(int slotId, int value) {
        setCell(getSlot(slotId), value);
    }

    private static int findSlotOf(int cellIdx) {
        // Linear search that returns the first slot on that cell, or -1 when no slot uses it.
        for (int i = 0; i < cellIndex.length; i++) {
            if (cellIndex[i] == cellIdx) {
                return i;
            }
        }
        return -1;
    }

    private static int findSlotAt(int[] cell) {
        if (cell == null) {
            return -1;
        }
        return findSlotOf(toIndex(cell));
    }


    //######################### LEVEL PARSING #########################
    public static void loadLevel(int iNum) {
        // Level data comes from the resource "p/lm" plus the level number, e.g. /p/lm7 for level
        // 7. A failure while closing is ignored.
        DataInputStream iStream = openLevelStream(new StringBuffer().append("p/lm").append(iNum).toString());
        parseLevel(iNum, iStream);
        try {
            iStream.close();
        } catch (Exception e) {
        }
    }


    private static void parseLevel(int iNum, DataInputStream iStream) {

        int i = 0;

        try {

            // Stream layout: a signed short time limit, then unsigned bytes for tile count, group
            // count, dimX, dimY and dimZ, then for each group a size byte and the x, y, z of its
            // first tile.
            state = 0;
            // The limit is stored under iNum, while the clock reads it under currentLevel; the
            // calls shown pass currentLevel, so both name the same entry.
            levelTimes[iNum - 1] = iStream.readShort();

            // Countdown starts at the level limit and count-up starts at zero; any other mode
            // keeps remainingTime.
            if (timerMode == 1) {
                remainingTime = levelTimes[currentLevel - 1];
            } else if (timerMode == 0) {
                remainingTime = 0;
            }

            Logger.print("\n--------------------------");
            Logger.print(new StringBuffer().append("GameData._arrTimesForLevel[").append(iNum).append("] = ").append(levelTimes[iNum - 1]).toString());
            Logger.print("--------------------------\n");

            fishCount = iStream.readUnsignedByte();
            groupCount = iStream.readUnsignedByte();


            dimX = iStream.readUnsignedByte();
            dimY = iStream.readUnsignedByte();
            dimZ = iStream.readUnsignedByte();
            // Example: dimX 10 and dimY 8 give strideX 10 and strideY 80, so a level with 4 layers
            // has 320 cells.
            strideX = dimX;
            strideY = dimX * dimY;

            cellGrid = new int[strideY * dimZ];
            for (i = 0; i < cellGrid.length; i++) {
                cellGrid[i] = TILE_NO_FISH;
            }

            // Every slot starts with no cell; the group loop below assigns one per tile.
            cellIndex = new short[getTileCount()];
            for (i = 0; i < getTileCount(); i++) {
                cellIndex[i] = (short) TILE_NO_FISH;
            }
            int iPos = 0;
            for (int iGroup = 0; iGroup < groupCount; iGroup++) {
                int iGroupSize = iStream.readUnsignedByte();  // Number of tiles in the group

                // Cell index of the first tile, read as x, y, z
                short iCellIndex = (short) cellToIndex(iStream.readUnsignedByte(), iStream.readUnsignedByte(), iStream.readUnsignedByte());

                // Tiles of a group lie on one row, two cells apart in x, so tile n of a group
                // starting at index i sits at i + 2n. Each cell is marked -2 until a type is
                // assigned.
                for (int j1 = 0; j1 < iGroupSize; j1++) {
                    setSlot(iPos++, iCellIndex);
                    setCell(iCellIndex, TILE_TEMPORARYBLOCKED);
                    iCellIndex = (short) (iCellIndex + 2);
                }
            }


            // A fresh level starts viewed from the high-z face; resetCursor overrides this when a
            // saved game loads.
            clockwise = true;

            Logger.print("");
            Logger.print(new StringBuffer().append("iFishCount: ").append(fishCount).toString());
            Logger.print(new StringBuffer().append("DimX: ").append(dimX).toString());
            Logger.print(new StringBuffer().append("DimY: ").append(dimY).toString());
            Logger.print(new StringBuffer().append("DimZ: ").append(dimZ).toString());

        } catch (Exception iEx) {
            // A read failure is printed and parsing stops; the setup below still runs on whatever
            // was read.
            iEx.printStackTrace();
        }

        // The cursor starts on the last slot read from the file.
        cursorCell = slotToCell(cursorCell, getTileCount() - 1);
        selectedCell = null;
        // Default key mapping for the high-z face; resetCursor swaps left and right when a save
        // was on the other face.
        navDownDir = 2;
        navUpDir = 3;
        navLeftDir = 0;
        navRightDir = 1;

        // One undo row per slot, more than the fishCount / 2 removals a level can hold.
        undoStack = new int[getTileCount()][8];
        undoDepth = 0;

        // Three paths: a saved game restores its grid and replays its moves (state 29), a reload
        // fills a uniform layout, and a new game generates a random layout and shows the intro
        // (state 21).
        if (loadingSaved) {
            // Set to half the tile count, the number of pairs a full layout holds.
            pairCursor = getTileCount() / 2;
            loadGridFrom(savedGrid);
            if (undoCount > 0) {
                replayRequired = true;
            }
            remainingFish = countRemainingFish();
            remainingTiles = countPairs();
            requestState(29);
        } else {
            if (reloadPending) {
                generateEmptyPyramid();
                reloadPending = false;
            } else {
                generatePyramid();
                // Keeps a copy of the generated layout before any tile is removed.
                cellGridBackup = new int[strideY * dimZ];
                copyArray(cellGridBackup, cellGrid);

                remainingFish = countRemainingFish();
                remainingTiles = countPairs();

                requestState(21);
            }
        }

        // Runs last because it tests openness against the filled grid.
        resetCursor();
    }

    /**
    Helper methods.
    */
    private static void resetCursor() {
        // Makes the next updateFrameTime take a new baseline instead of adding the loading time to
        // stateTime.
        lastFrameMillis = Long.MIN_VALUE;
        cursorChanged = true;
        selectionChanged = true;

        cursorIndex = findSlotAt(cursorCell);
        cursorValid = isCursorOpen(cursorIndex, clockwise);

        // selectedCell is null after parseLevel, so this gives -1.
        selectedIndex = findSlotAt(selectedCell);

        // Bounds start at the full grid; saved bounds replace them below when a save loads.
        boundsMinX = 0;
        boundsMaxX = dimX - 1;
        boundsMinY = 0;
        boundsMaxY = dimY - 1;
        mismatchPending = false;

        if (loadingSaved) {
            remainingTime = savedRemainingTime;
            timerMode = savedTimerMode;
            clockwise = savedClockwise;
            if (clockwise) {
                navLeftDir = 0;
                navRightDir = 1;
            } else {
                navLeftDir = 1;
                navRightDir = 0;
            }
            boundsMinX = savedBoundsMinX;
            boundsMaxX = savedBoundsMaxX;
            boundsMinY = savedBoundsMinY;
            boundsMaxY = savedBoundsMaxY;
            loadingSaved = false;
        }
    }

    private static void generateEmptyPyramid() {
        Logger.print("generatedEmptyPyramide");
        for (int i = 0; i < getTileCount(); i++) {
            // Every slot gets the same type: 0 once the level is completed, 1 before that. No
            // solution list is built.
            if (levelCompleted[currentLevel - 1]) {
                setFishAtSlot(i, 0);
            } else {
                setFishAtSlot(i, 1);
            }
        }
        Logger.print("end generatedEmptyPyramide");
    }

    private static void clearPyramid() {
        // Sends every slot back to untyped -2 so generation can start over.
        for (int i = 0; i < getTileCount(); i++) {
            setFishAtSlot(i, TILE_TEMPORARYBLOCKED);
        }
    }

    /**
     * Number of entries written by collectFreeFish; generatePyramid also uses it as the bound for
     * random picks.
     */
    private static int freeCount;

    private static int[] collectFreeFish(int[] buffer) {
        // Fills buffer[0..freeCount-1] with the slots isFreeSlot accepts, in slot order; entries
        // past freeCount keep their old values.
        freeCount = 0;
        if (buffer == null) {
            buffer = new int[fishCount];
        }
        for (int i = 0; i < fishCount; i++) {
            if (isFreeSlot(i)) {
                buffer[freeCount] = i;
                freeCount++;
            }
        }
        return buffer;
    }

    /**
     * Builds a solvable layout backwards. Each round picks two currently placeable slots and gives
     * them a matching pair, so the pairs stored in solutionPairs can be removed in reverse order.
     */
    private static void generatePyramid() {
        Logger.print("generatedPyramide");
        freeFishFound = 0;

        boolean addLargeTile = false;
        boolean addBaby = false;
        int neededTileCount = 0;
        boolean computing = true;

        int tileCount = getTileCount();
        int cycles = 0;
        // Count how often the tile set must be repeated to cover all slots
        while (computing) {
            cycles++;
            neededTileCount += 36;

            if (tileCount > neededTileCount) {
                neededTileCount += 36;
            }

            if (tileCount > neededTileCount) {
                neededTileCount += 36;
            }

            if (tileCount > neededTileCount) {
                neededTileCount += 16;
            }

            if (tileCount > neededTileCount) {
                neededTileCount += 16;
            }

            if (tileCount > neededTileCount && !addLargeTile) {
                neededTileCount += 4;
                addLargeTile = true;
            }

            if (tileCount > neededTileCount && !addBaby) {
                neededTileCount += 4;
                addBaby = true;
            }

            if (tileCount <= neededTileCount) {
                computing = false;
            }
        }

        Logger.print(new StringBuffer().append("iTileCycles = ").append(cycles).toString());

        // usage[type][k] marks the k-th pair of a type as handed out, so an ordinary type can give
        // up to 2 * cycles pairs; the special groups below use only columns 0 and 1.
        boolean[][] usage = new boolean[42 * cycles][2 * cycles];

        freeCount = -1;
        int[] freeSlots = new int[(getTileCount())];

        computing = true;

        Logger.print("------------------------------");
        Logger.print("Generation tiles");
        Logger.print("------------------------------");

        // One row per pair; pairCursor counts the rows filled so far.
        solutionPairs = new int[getTileCount() / 2][2];
        pairCursor = 0;

        while (computing) {
            freeSlots = collectFreeFish(freeSlots);

            Logger.print("------------------------------");
            Logger.print(new StringBuffer().append("iFreeFishCount = ").append(freeCount).toString());
            Logger.print("------------------------------");

            // A single free slot cannot be paired, so the whole layout is cleared and drawn again
            // from the start.
            if (freeCount == 1) {
                Logger.print("------------------------------");
                Logger.print("Recursion of generation.");
                Logger.print("------------------------------");
                Logger.print(new StringBuffer().append("_iFishCount = ").append(freeFishFound).toString());

                clearPyramid();

                usage = new boolean[42 * cycles][2 * cycles];

                solutionPairs = new int[getTileCount() / 2][2];
                pairCursor = 0;

                freeFishFound = 0;
                continue;
            }

            // No free slot means every tile has a type; the pairing below is skipped and the loop
            // ends.
            if (freeCount == 0) {
                computing = false;
            }
            // Start values below 0, so the placement checks further down fail unless both picks
            // succeed.
            int slotA = -3;
            int slotB = -4;

            // Pairing needs at least two free slots.
            if (1 <= freeCount / 2) {

                int iTemp = 0;

                boolean iFound = false;
                boolean pickedA = false;
                boolean pickedB = false;
                // Random draws over the first freeCount entries. A picked entry is overwritten
                // with -1, so a draw that lands on it is retried and the two slots always differ.
                while (!iFound) {

                    if (pickedA == false) {
                        iTemp = randomIndex(freeCount);
                        slotA = freeSlots[iTemp];
                        if (slotA != -1) {
                            freeSlots[iTemp] = -1;
                            pickedA = true;
                            freeFishFound++;
                        }
                    }

                    if (pickedB == false) {
                        iTemp = randomIndex(freeCount);
                        slotB = freeSlots[iTemp];
                        if (slotB != -1) {
                            freeSlots[iTemp] = -1;
                            pickedB = true;
                            freeFishFound++;
                        }
                    }

                    if (pickedA == true && pickedB == true) {
                        iFound = true;
                    }

                }

                iFound = false;

                int typeA = 0;
                int typeB = 0;
                while (!iFound) {
                    // Types 0–30, 35, 40 and 41 are ordinary: both tiles get the same type and one
                    // free usage column is used. A draw whose type has no free column is retried.
                    int randomFish = randomIndex(42);
                    if (randomFish >= 0 && randomFish <= 30 || randomFish == 35 || randomFish == 40 || randomFish == 41) {
                        for (int j = 0; j < 2 * cycles; j++) {
                            if (!usage[randomFish][j]) {
                                typeA = randomFish;
                                typeB = randomFish;
                                usage[randomFish][j] = true;
                                iFound = true;
                                break;
                            }
                        }
                    } else if (randomFish >= 31 && randomFish <= 34) {
                        // Types 31..34 are handed out as the pairs 31/32 and 33/34
                        if (randomFish == 31 && (!usage[31][0] || !usage[31][1])
                                || randomFish == 32 && (!usage[32][0] || !usage[32][1])) {
                            // Drawing either 31 or 32 gives one tile of each and marks both rows
                            // full, so this split pair appears at most once per layout; the 33/34,
                            // 36/38 and 37/39 branches work the same way.
                            typeA = 31;
                            typeB = 32;

                            usage[31][0] = true;
                            usage[32][0] = true;

                            usage[31][1] = true;
                            usage[32][1] = true;

                            iFound = true;
                        } else if (randomFish == 33 && (!usage[33][0] || !usage[33][1])
                                || randomFish == 34 && (!usage[34][0] || !usage[34][1])) {
                            typeA = 33;
                            typeB = 34;

                            usage[33][0] = true;
                            usage[34][0] = true;

                            usage[33][1] = true;
                            usage[34][1] = true;

                            iFound = true;
                        }
                    } else if (randomFish >= 36 && randomFish <= 39) {
                        // Types 36..39 are handed out as the pairs 36/38 and 37/39
                        if (randomFish == 36 && (!usage[36][0] || !usage[36][1])
                                || randomFish == 38 && (!usage[38][0] || !usage[38][1])) {
                            typeA = 36;
                            typeB = 38;

                            usage[36][0] = true;
                            usage[38][0] = true;

                            usage[36][1] = true;
                            usage[38][1] = true;

                            iFound = true;
                        } else if (randomFish == 37 && (!usage[37][0] || !usage[37][1])
                                || randomFish == 39 && (!usage[39][0] || !usage[39][1])) {
                            typeA = 37;
                            typeB = 39;

                            usage[37][0] = true;
                            usage[39][0] = true;

                            usage[37][1] = true;
                            usage[39][1] = true;

                            iFound = true;
                        }
                    }
                }

                // Placed tiles stay below -2 until the end so they no longer count as free
                if (slotA >= 0) {
                    // Example: type 5 is stored as -145, which isCellStackable rejects as already
                    // typed, and which no longer counts as blocking the tiles next to or beneath
                    // it.
                    setFishAtSlot(slotA, typeA - 150);
                }

                if (slotB >= 0) {
                    setFishAtSlot(slotB, typeB - 150);
                }

                // The pair is recorded only when both slots were placed.
                if (slotA >= 0 && slotB >= 0) {
                    solutionPairs[pairCursor][0] = slotA;
                    solutionPairs[pairCursor][1] = slotB;
                    pairCursor++;
                }

            }

        }

        Logger.print(new StringBuffer().append("iFishCount = ").append(freeFishFound).toString());

        // Adds 150 back to every typed slot to restore 0..41; slots still at -2 are left as they
        // are.
        for (int i = 0; i < getTileCount(); i++) {

            int randomFish = getFishAtSlot(i);
            Logger.print(new StringBuffer().append("iFishType = ").append(randomFish).toString());
            if (randomFish != TILE_TEMPORARYBLOCKED) {
                setFishAtSlot(i, randomFish + 150);
            }

        }

        Logger.print("End generatedPyramide");

    }

    private static boolean isNonZero(int v) {
        return v != 0;
    }

    private static int clearBit(int bit, int v) {
        // Example: clearBit(2, 15) gives 11 (binary 1011).
        return v & ~(1 << bit);
    }

    private static int findNavTarget(int x, int y, int z, int mask) {
        // Mask bits stand for the four quarters of the cell: bit 0 upper-left, 1 upper-right, 2
        // lower-left, 3 lower-right. Each occupied neighbour on this layer clears the quarters it
        // overlaps. It returns this layer when the cell itself is occupied or every quarter is
        // covered, otherwise it searches one layer further from the viewer, and it returns -1 once
        // it leaves the grid.
        if (!(z >= 0 && z < dimZ)) {
            return -1;
        }
        if (getCellAt(x, y, z) != TILE_NO_FISH) {
            return z;
        }

        // Example: if only (x-1, y) is occupied, bits 0 and 2 are cleared and the mask becomes 10
        // (binary 1010), so the next layer is searched with only the right quarters still open.
        if (getCellAt(x - 1, y - 1, z) != TILE_NO_FISH) { //0
            mask = clearBit(0, mask);
        }
        if (getCellAt(x, y - 1, z) != TILE_NO_FISH) { //0, 1
            mask = clearBit(0, mask);
            mask = clearBit(1, mask);
        }
        if (getCellAt(x + 1, y - 1, z) != TILE_NO_FISH) { //1
            mask = clearBit(1, mask);
        }
        if (getCellAt(x - 1, y, z) != TILE_NO_FISH) { //0, 2
            mask = clearBit(0, mask);
            mask = clearBit(2, mask);
        }
        if (getCellAt(x + 1, y, z) != TILE_NO_FISH) { //1, 3
            mask = clearBit(1, mask);
            mask = clearBit(3, mask);
        }
        if (getCellAt(x - 1, y + 1, z) != TILE_NO_FISH) { //2
            mask = clearBit(2, mask);
        }
        if (getCellAt(x, y + 1, z) != TILE_NO_FISH) { //2, 3
            mask = clearBit(2, mask);
            mask = clearBit(3, mask);
        }
        if (getCellAt(x + 1, y + 1, z) != TILE_NO_FISH) { //3
            mask = clearBit(3, mask);
        }

        if (isNonZero(mask)) {
            if (clockwise) {
                return findNavTarget(x, y, z - 1, mask);
            }
            return findNavTarget(x, y, z + 1, mask);
        }

        return z;
    }

    private static int[] findCursorCell(int[] cell, boolean clockwise) {
        // Scans from the viewer's side, highest z first when clockwise, for the first layer where
        // (x, y) or any of its eight neighbours is occupied. A direct hit sets that layer. A hit
        // on a neighbour only asks findNavTarget, and returns null when the resulting cell has no
        // slot. The array is changed in place, which the navigation callers rely on while ignoring
        // the return value; if no layer matches, cell[2] keeps its old value.
        int ix = cell[0];
        int iy = cell[1];


        if (clockwise) {
            for (int iz = dimZ - 1; iz >= 0; iz--) {
                if (getCellAt(ix, iy, iz) != TILE_NO_FISH) {
                    cell[2] = iz;
                    break;
                } else if (getCellAt(ix - 1, iy, iz) != TILE_NO_FISH
                        || getCellAt(ix - 1, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix - 1, iy + 1, iz) != TILE_NO_FISH
                        || getCellAt(ix, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix, iy + 1, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy + 1, iz) != TILE_NO_FISH) {
                    cell[2] = findNavTarget(ix, iy, iz, 15);
                    if (findSlotAt(cell) == -1) {
                        cell = null;
                    }
                    break;
                }
            }
        } else {
            for (int iz = 0; iz < dimZ; iz++) {
                if (getCellAt(ix, iy, iz) != TILE_NO_FISH) {
                    cell[2] = iz;
                    break;
                } else if (getCellAt(ix - 1, iy, iz) != TILE_NO_FISH
                        || getCellAt(ix - 1, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix - 1, iy + 1, iz) != TILE_NO_FISH
                        || getCellAt(ix, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix, iy + 1, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy - 1, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy, iz) != TILE_NO_FISH
                        || getCellAt(ix + 1, iy + 1, iz) != TILE_NO_FISH) {
                    cell[2] = findNavTarget(ix, iy, iz, 15);
                    if (findSlotAt(cell) == -1) {
                        cell = null;
                    }
                    break;
                }
            }
        }

        return cell;
    }

    private static void updateCursor() {
        int cellX, cellY, cellZ2;
        // Same layer search as findCursorCell, but it writes cursorCell and cursorIndex directly.
        // cursorValid is set only on a direct hit, and refreshCursor then refines it with
        // isCursorOpen.
        cursorValid = false;
        cursorIndex = -1;

        cellX = cursorCell[0];
        cellY = cursorCell[1];
        if (clockwise) {
            for (int z = dimZ - 1; z >= 0; z--) {
                if (getCellAt(cellX, cellY, z) != TILE_NO_FISH) {
                    cursorCell[2] = z;
                    cursorValid = true;
                    cursorIndex = findSlotAt(cursorCell);
                    break;
                } else if (getCellAt(cellX - 1, cellY, z) != TILE_NO_FISH
                        || getCellAt(cellX - 1, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX - 1, cellY + 1, z) != TILE_NO_FISH
                        || getCellAt(cellX, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX, cellY + 1, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY + 1, z) != TILE_NO_FISH) {
                    cellZ2 = findNavTarget(cellX, cellY, z, 15);

                    cursorCell[2] = cellZ2;
                    cursorIndex = findSlotAt(cursorCell);

                    // If the deeper search found no slot and ended on layer 0, the cursor stays on
                    // the layer where the neighbour was found.
                    if (cursorIndex == -1 && cellZ2 == 0) {
                        cursorCell[2] = z;
                    }
                    break;
                }
            }
        } else {
            for (int z = 0; z < dimZ; z++) {
                if (getCellAt(cellX, cellY, z) != TILE_NO_FISH) {
                    cursorCell[2] = z;
                    cursorValid = true;
                    cursorIndex = findSlotAt(cursorCell);
                    break;
                } else if (getCellAt(cellX - 1, cellY, z) != TILE_NO_FISH
                        || getCellAt(cellX - 1, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX - 1, cellY + 1, z) != TILE_NO_FISH
                        || getCellAt(cellX, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX, cellY + 1, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY - 1, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY, z) != TILE_NO_FISH
                        || getCellAt(cellX + 1, cellY + 1, z) != TILE_NO_FISH) {
                    cellZ2 = findNavTarget(cellX, cellY, z, 15);

                    cursorCell[2] = cellZ2;
                    cursorIndex = findSlotAt(cursorCell);

                    // Mirror of the case above for the low-z face, where the search ends on the
                    // top layer.
                    if (cursorIndex == -1 && cellZ2 == dimZ - 1) {
                        cursorCell[2] = z;
                    }
                    break;
                }
            }
        }
    }

    private static boolean isCellOpenFor(int[] cell, boolean traverseTopToBottom) {
        // A tile is open when it is not flanked on both sides and nothing covers it from the
        // viewer's side. Side tiles are checked two columns away, across rows y-1..y+1, because
        // tiles are two cells wide. Cover is any tile with a type or -2 in the 3x3 footprint on a
        // layer between the tile and the viewer: higher z when traverseTopToBottom, lower z
        // otherwise.
        int ix = cell[0];
        int iy = cell[1];
        int iz = cell[2];

        boolean iSubLeft = false;
        boolean iSubRight = false;

        iSubLeft |= getCellAt(ix - 2, iy - 1, iz) != TILE_NO_FISH;
        iSubLeft |= getCellAt(ix - 2, iy, iz) != TILE_NO_FISH;
        iSubLeft |= getCellAt(ix - 2, iy + 1, iz) != TILE_NO_FISH;

        iSubRight |= getCellAt(ix + 2, iy - 1, iz) != TILE_NO_FISH;
        iSubRight |= getCellAt(ix + 2, iy, iz) != TILE_NO_FISH;
        iSubRight |= getCellAt(ix + 2, iy + 1, iz) != TILE_NO_FISH;

        // Example: tiles at (x-2, y) and (x+2, y+1) make both sides true, and the tile is locked
        // whatever lies above it.
        if (iSubLeft && iSubRight) {
            return false;
        }

        if (traverseTopToBottom) {
            for (int iLevel = dimZ - 1; iLevel > iz; iLevel--) {
                for (int iCellY = iy - 1; iCellY <= iy + 1; iCellY++) {
                    for (int iCellX = ix - 1; iCellX <= ix + 1; iCellX++) {
                        int iColor;
                        if ((iColor = getCellAt(iCellX, iCellY, iLevel)) == TILE_TEMPORARYBLOCKED || iColor >= 0) {
                            return false;
                        }
                    }
                }
            }
        } else {
            for (int iLevel = 0; iLevel < iz; iLevel++) {
                for (int iCellY = iy - 1; iCellY <= iy + 1; iCellY++) {
                    for (int iCellX = ix - 1; iCellX <= ix + 1; iCellX++) {
                        int iColor;
                        if ((iColor = getCellAt(iCellX, iCellY, iLevel)) >= 0 || iColor == TILE_TEMPORARYBLOCKED) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean isCellStackable(int[] cell) {
        // Free test used by generation. Only untyped tiles (-2) count as side neighbours or cover,
        // cover is checked on layer z+1 only, and a slot that already has a type (value below -2)
        // is not free. Placed tiles therefore count as already removed.
        int ix = cell[0];
        int iy = cell[1];
        int iz = cell[2];

        boolean iSubLeft = false;
        boolean iSubRight = false;

        iSubLeft |= getCellAt(ix - 2, iy - 1, iz) == TILE_TEMPORARYBLOCKED;
        iSubLeft |= getCellAt(ix - 2, iy, iz) == TILE_TEMPORARYBLOCKED;
        iSubLeft |= getCellAt(ix - 2, iy + 1, iz) == TILE_TEMPORARYBLOCKED;

        iSubRight |= getCellAt(ix + 2, iy - 1, iz) == TILE_TEMPORARYBLOCKED;
        iSubRight |= getCellAt(ix + 2, iy, iz) == TILE_TEMPORARYBLOCKED;
        iSubRight |= getCellAt(ix + 2, iy + 1, iz) == TILE_TEMPORARYBLOCKED;

        if (iSubLeft && iSubRight) {
            return false;
        }

        for (int iCellY = iy - 1; iCellY <= iy + 1; iCellY++) {
            for (int iCellX = ix - 1; iCellX <= ix + 1; iCellX++) {
                int iColor;
                if ((iColor = getCellAt(iCellX, iCellY, iz + 1)) != TILE_NO_FISH) {
                    if (iColor == TILE_TEMPORARYBLOCKED) {
                        return false;
                    }

                }
            }
        }


        if (getCellAt(ix, iy, iz) < TILE_TEMPORARYBLOCKED) {
            return false;
        }
        return true;
    }

    private static boolean isCursorOpen(int index, boolean checkTop) {
        // Takes a slot id, not a cell index.
        int[] c = indexToCell(null, getSlot(index));

        return isCellOpenFor(c, checkTop);
    }

    private static boolean isFreeSlot(int index) {
        int[] c = indexToCell(null, getSlot(index));

        return isCellStackable(c);
    }

    private static void refreshCursor() {
        // Recomputes depth and slot for the cursor's x,y, then decides openness on the current
        // face; the marker is marked for redraw in every case.
        updateCursor();
        if (cursorIndex != -1) {
            cursorValid = isCursorOpen(cursorIndex, clockwise);
        }
        cursorChanged = true;
    }

    /**
    Cursor navigation.
    */
    private static void moveCursorUp() {
        // The navigation result is a new array, copied into cursorCell so the shared cursorCell
        // array stays the same object.
        System.arraycopy(navigateUpDown(-1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }
    private static void moveCursorDown() {
        System.arraycopy(navigateUpDown(1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }
    private static void moveCursorLeft() {
        System.arraycopy(navigateLeftRight(-1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }
    private static void moveCursorRight() {
        System.arraycopy(navigateLeftRight(1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }

    private static int[] navigateLeftRight(int dir, int[] cell) {

        try {
            // Horizontal steps are reversed when the board is viewed from the low-z face.
            int iGo = clockwise ? 1 : -1;

            int[] cell1 = new int[3];
            int cx = cell[0];
            int[] newCell = new int[3];
            System.arraycopy(cell, 0, newCell, 0, 3);

            // Wraps inside the bounds. With boundsMinX 2 and boundsMaxX 9 (width 8), cx 9 and a
            // step of +1 give 2 + (-2 + 9 + 1 + 8) % 8 = 2. Adding the width keeps the left
            // operand positive for a step of -1 from boundsMinX.
            newCell[0] = boundsMinX + (-boundsMinX + cx + iGo * dir + (boundsMaxX - boundsMinX + 1)) % (boundsMaxX - boundsMinX + 1);

            if (newCell[0] != cx) {
                int nx = newCell[0];
                int ny = newCell[1];

                findCursorCell(newCell, clockwise);

                int iCount = 0;
                // If the new column is empty at the found depth and is not at a bound, the rows
                // just above and below are probed. When neither holds a tile, the column is taken
                // as the gap between two-cell tiles and one more step is made, wrapping over the
                // whole grid width rather than the bounds.
                if (getCellAtPos(newCell) == TILE_NO_FISH && nx != boundsMinX && nx != boundsMaxX) {

                    if (ny > 0) {
                        System.arraycopy(newCell, 0, cell1, 0, 3);
                        cell1[1] = ny - 1;
                        findCursorCell(cell1, clockwise);
                        if (!(getCellAtPos(cell1) == TILE_NO_FISH)) {
                            iCount++;
                        }
                    }
                    if (ny < dimY - 1) {
                        System.arraycopy(newCell, 0, cell1, 0, 3);
                        cell1[1] = ny + 1;
                        findCursorCell(cell1, clockwise);
                        if (!(getCellAtPos(cell1) == TILE_NO_FISH)) {
                            iCount++;
                        }
                    }
                    if (iCount == 0) {
                        newCell[0] = (nx + iGo * dir + dimX) % dimX;
                        findCursorCell(newCell, clockwise);

                    }
                }
            }

            return (newCell);

        } catch (Exception iEx) {
            iEx.printStackTrace();
            Logger.print(new StringBuffer().append("GameLogic._naviLeftRight: ").append(iEx.toString()).toString());
        }
        return (null);
    }

    private static int[] navigateUpDown(int dir, int[] cell) {

        try {
            // Row steps do not depend on the face: dir 1 moves to row y - 1 and dir -1 to y + 1.
            // Example: the UP key goes through navUpDir 3 to moveCursorDown, which passes 1, so
            // the cursor moves to the smaller y.
            int iGo = -1;

            int[] cell1 = new int[3];
            int cy = cell[1];

            int[] newCell = new int[3];
            System.arraycopy(cell, 0, newCell, 0, 3);

            newCell[1] = boundsMinY + (-boundsMinY + cy + iGo * dir + (boundsMaxY - boundsMinY + 1)) % (boundsMaxY - boundsMinY + 1);

            if (newCell[1] != cy) {
                int nx = newCell[0];
                int ny = newCell[1];

                findCursorCell(newCell, clockwise);

                int iCount = 0;
                // Same gap skip as in navigateLeftRight, probing the columns to either side and
                // wrapping over the whole grid height.
                if (getCellAtPos(newCell) == TILE_NO_FISH && ny != boundsMinY && ny != boundsMaxY) {

                    if (nx > 0) {
                        System.arraycopy(newCell, 0, cell1, 0, 3);
                        cell1[0] = (nx - 1);
                        findCursorCell(cell1, clockwise);
                        if (!(getCellAtPos(cell1) == TILE_NO_FISH)) {
                            iCount++;
                        }
                    }
                    if (nx < dimX - 1) {
                        System.arraycopy(newCell, 0, cell1, 0, 3);
                        cell1[0] = (nx + 1);
                        findCursorCell(cell1, clockwise);
                        if (!(getCellAtPos(cell1) == TILE_NO_FISH)) {
                            iCount++;
                        }
                    }
                    if (iCount == 0) {
                        newCell[1] = (ny - dir + dimY) % dimY;
                        findCursorCell(newCell, clockwise);
                    }
                }
            }

            return (newCell);

        } catch (Exception iEx) {
            iEx.printStackTrace();
            Logger.print(new StringBuffer().append("GameLogic._naviUpDown: ").append(iEx.toString()).toString());
        }
        return null;
    }

    private static void dispatchNav(int mode) {
        // Modes 0..3 run the left, right, up and down moves; any other value does nothing.
        switch (mode) {
            case 0:
                moveCursorLeft();
                break;

            case 1:
                moveCursorRight();
                break;

            case 2:
                moveCursorUp();
                break;

            case 3:
                moveCursorDown();
                break;

        }
    }

    /**
    Input and update.
    */
    public static void onKeyPressed(int keyCode) {
        // Digits give 0 here, so the number keys act only through the raw-code switch below.
        int key = getKeyAction(keyCode, false);


        switch (state) {
            // During the intro, action 15 clears introPending, and checkStateTimeout then moves on
            // to state 16.
            case 21:
                switch (key) {
                    case 15:
                        introPending = false;
                        break;
                }
                break;
        }

        if (!isInGameplay()) {
            return;
        }
        // Number keys 1 and 3 request undo and hint directly; 2, 4, 5, 6 and 8 stand in for the
        // arrow and fire actions.
        switch (keyCode) {
            case Canvas.KEY_NUM1:  // undo
                requestState(23);
                break;

            case Canvas.KEY_NUM2:
                key = Canvas.UP;
                break;

            case Canvas.KEY_NUM3:  // hint
                requestState(24);
                break;

            case Canvas.KEY_NUM4:
                key = Canvas.LEFT;
                break;

            case Canvas.KEY_NUM5:
                key = Canvas.FIRE;
                break;

            case Canvas.KEY_NUM6:
                key = Canvas.RIGHT;
                break;

            case Canvas.KEY_NUM8:
                key = Canvas.DOWN;
                break;

        }
        // Directions go through the nav table; rotation swaps navLeftDir and navRightDir, so left
        // and right follow the rotated view.
        switch (key) {
            case Canvas.UP:
                dispatchNav(navUpDir);
                break;

            case Canvas.DOWN:
                dispatchNav(navDownDir);
                break;

            case Canvas.LEFT:
                dispatchNav(navLeftDir);
                break;

            case Canvas.RIGHT:
                dispatchNav(navRightDir);
                break;

            case Canvas.FIRE:
                // Selection is attempted only when the cursor is on an open tile.
                if (cursorValid) {
                    onFishSelect();
                }
                break;

            // Starts a rotation: state 2 lasts 1 s, state 3 flips the drawn view and lasts 1 s,
            // and state 4 flips clockwise.
            case 15:
                requestState(2);
                break;
        }
        try {
            Logger.print(new StringBuffer().append("cursor fish:").append(getFishAtSlot(cursorIndex)).append(";selected fish:").append(getFishAtSlot(selectedIndex)).toString());
        } catch (Exception e) {
        }
    }

    private static void onFishSelect() {
        Logger.print("onFishSelect.Begin");
        if (!isInGameplay()) {
            return;
        }
        // Nothing happens without a slot under the cursor or on an empty cell.
        if (cursorIndex == -1) {
            return;
        }
        int iCursorFish = getFishAtSlot(cursorIndex);
        if (iCursorFish == TILE_NO_FISH) {
            return;
        }
        // With no selection yet, state 9 lasts one update and then state 10 selects the cursor
        // tile.
        if (selectedIndex == -1) {
            requestState(9);
        } else if (cursorIndex != selectedIndex) {
            int iSelectedFish = getFishAtSlot(selectedIndex);
            // Two tiles match when their types are equal, when both lie in 31–34, or when both lie
            // in 36–39. For example 31 with 34 matches, while 31 with 36 does not.
            if (iCursorFish != iSelectedFish
                    && ((iCursorFish < 31 || iCursorFish > 34)
                    || (iSelectedFish < 31 || iSelectedFish > 34))
                    && ((iCursorFish < 36 || iCursorFish > 39)
                    || (iSelectedFish < 36 || iSelectedFish > 39))) {
                // No match: first press shows a notice, a second press selects the new tile
                if (lastHoverIndex != cursorIndex) {
                    mismatchPending = true;
                    lastHoverIndex = cursorIndex;
                } else if (lastHoverIndex == cursorIndex) {
                    mismatchPending = false;
                    mismatchStartMillis = 0;
                    requestState(9);
                }
            } else {
                // A match clears any pending notice and starts removal in state 14.
                mismatchPending = false;
                mismatchStartMillis = 0;
                requestState(14);
            }
        } else {
            // Pressing the selected tile again clears the selection.
            selectedCell = null;
            selectedIndex = -1;
            selectionChanged = true;
            needsRepaint = false;
        }
        Logger.print("onFishSelect.End");
    }

    /**
     * Long.MIN_VALUE means no baseline yet.
     */
    private static long lastFrameMillis = Long.MIN_VALUE;

    public static void updateGame() {
        // Order matters. The hint clock may request states that processStateChanges applies right
        // away, and the game clock runs only in play state 1.
        updateAnimTimer();

        processStateChanges();

        if (state == 1) {
            updateTimer();
        }

        try {
            updateVisuals();
        } catch (Exception iEx) {
            iEx.printStackTrace();
            Logger.print(new StringBuffer().append("Error in GameVisual.update").append(iEx.toString()).toString());
        }

        // Visuals have read the change flags by now, so each change is seen for exactly one
        // update.
        cursorChanged = false;
        selectionChanged = false;

        updateFrameTime();
    }

    private static void updateTimer() {
        // A set timerTicking takes a fresh baseline. After 1000 ms one second is counted and
        // timerTicking is set again, so each second starts from the update that noticed the last
        // one.
        if (timerTicking == true) {
            lastTickMillis = System.currentTimeMillis();
            timerTicking = false;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTickMillis >= 1000) {
            if (timerMode == 1) {
                remainingTime--;
            } else if (timerMode == 0) {
                remainingTime++;
            }
            timerTicking = true;
        }
        // Moves the clock by 30 seconds toward the limit in countdown mode, or adds 30 elapsed
        // seconds in count-up mode.
        if (timeBonusPending == true) {

            if (timerMode == 1) {
                remainingTime = remainingTime - 30;
            } else if (timerMode == 0) {
                remainingTime = remainingTime + 30;
            }
            timeBonusPending = false;
        }
        // Example: 3725 s gives hours 1, minutes 62 and seconds 5, and minutes % 60 then gives 2,
        // shown as 1:02:05. Negative parts are shown as 0.
        hours = remainingTime / 3600;
        minutes = remainingTime / 60;
        seconds = remainingTime - minutes * 60;

        if (hours <= 0) {
            hours = 0;
        }
        if (minutes <= 0) {
            minutes = 0;
        }
        if (seconds <= 0) {
            seconds = 0;
        }

        minutes %= 60;

        // A countdown reaching zero ends the level through state 22.
        if ((timerMode == 1) && (remainingTime <= 0)) {
            if (remainingTime > MIN_TIME_LIMIT) {
                requestState(22);
            }
        }
    }

    private static void updateAnimTimer() {
        // Drives the hint in state 25. The first update after animStartPending records the start,
        // and markers show for hintDuration ms (phase 1). A split hint then turns the board (state
        // 2) and comes back through state 4 for its second half; otherwise the hint ends, moves
        // the clock, and either returns to play or turns the board back when hintRotated is set.
        if (state != 25) {
            return;
        }

        if (animStartPending) {
            animStartMillis = System.currentTimeMillis();
            animStartPending = false;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - animStartMillis <= hintDuration) {
            hintPhase = 1;
        } else {
            if (hintDuration == 1000 && hintSplitSides) {
                hintSplitSides = false;
                animStartPending = true;
                requestState(2);
            } else {
                hintPhase = 2;
                hintShowing = false;
                timeBonusPending = true;
                if (!hintRotated) {
                    requestState(1);
                } else {
                    requestState(2);
                }
            }
        }
    }

    private static void updateFrameTime() {
        // Example: updates at 1000 and 1033 ms add 33 to stateTime.
        long now = System.currentTimeMillis();
        if (lastFrameMillis != Long.MIN_VALUE) {
            int delta = (int) (now - lastFrameMillis);
            stateTime += delta;
        }
        lastFrameMillis = now;
    }

    private static void processStateChanges() {
        // Drains requests in a loop. A handler that requests another state has it run in the same
        // call, so chains such as 12 to 1 finish within one update, and stateTime restarts at 0
        // for each state.
        while (pendingState != -1) {
            int newState = pendingState;
            pendingState = -1;
            prevState = state;
            int oldState = state;
            state = newState;
            stateTime = 0;
            Logger.print(new StringBuffer().append("============= changing State=").append(newState).toString());
            onStateChanging(newState);

            onStateEnter(newState);

            onStateChanged(newState, oldState);
            Logger.print(new StringBuffer().append("============= changed State=").append(newState).toString());
        }
        // Timed moves are checked once after the loop and take effect on the next update, so
        // states 9 and 11, with their 0 ms limit, last exactly one update.
        checkStateTimeout(state, stateTime);
        prevState = 0;

    }

    private static void onStateEnter(int newState) {
        switch (newState) {
            case 1:
                // Returning to play recomputes the cursor depth and openness.
                refreshCursor();
                break;

            case 2:
                // Start of a rotation; the sound plays as the 1 s wait begins.
                Dispatcher.playSound(2);
                break;

            case 3:
                break;

            case 4:  //rotation
                // clockwise flips only here, after state 3 has already flipped mirrored; the
                // cursor depth is then recomputed for the new face.
                clockwise = !clockwise;
                refreshCursor();
                // During a hint the left/right swap is skipped and the hint goes on in state 25;
                // the swap happens on the turn back, which starts after hintShowing is cleared.
                if (!hintShowing) {
                    if (clockwise) {
                        navLeftDir = 0;
                        navRightDir = 1;
                    } else {
                        navLeftDir = 1;
                        navRightDir = 0;
                    }
                    requestState(1);
                } else {
                    hintRotated = true;
                    requestState(25);
                }
                break;

            case 10:
                // selectedCell gets its own copy of cursorCell, so later cursor moves leave the
                // selection in place.
                selectedCell = copyArray(selectedCell, cursorCell);
                selectedIndex = cursorIndex;
                savedRotation = clockwise;
                selectionChanged = true;
                requestState(1);
                break;

            case 12:
                // Clears the selection and goes back to play.
                selectedCell = null;
                selectedIndex = -1;
                selectionChanged = true;
                needsRepaint = false;
                requestState(1);
                break;

            case 14:
                // pushUndo records and clears both tiles at once; state 15 follows after 400 ms.
                pushUndo();
                selectedIndex = -1;
                selectedCell = null;
                if (!replayRequired) {
                    Dispatcher.playSound(1);
                }
                break;

            case 15:
                // The last request wins here: state 1 is replaced by 22 when the board is empty,
                // and by 29 or 30 while a replay or auto-solve is running.
                refreshCursor();
                selectionChanged = true;
                requestState(1);
                remainingFish = countRemainingFish();
                remainingTiles = countPairs();
                Logger.print(new StringBuffer().append("GameData._iRemainFishTiles = ").append(remainingFish).toString());
                if (remainingFish == 0) {
                    Logger.print("End game");
                    requestState(22);
                } else {
                    // The bounds shrink only while tiles remain.
                    computeBounds();
                }

                if (replayRequired) {
                    requestState(29);
                }
                if (autoSolvePending) {
                    requestState(30);
                }
                break;

            case 17:
                Logger.print("GameLogic.STATE_INIT_GR");
                requestState(20);
                break;

            case 18:
                requestState(19);
                break;

            case 19:
                requestState(16);

            case 16:
                requestState(1);
                break;

            case 20:
                reloadPending = false;
                // Loads and generates the current level, then waits in the intro until a key
                // clears introPending.
                loadLevel(currentLevel);
                introPending = true;
                break;

            case 21:
                // Takes a new clock baseline and clears the shown time for the intro.
                timerTicking = true;
                minutes = 0;
                seconds = 0;
                break;

            case 22:
                timerTicking = false;
                // End of level: the stopped clock and the null savedGrid keep a finished level
                // from being restored.
                savedGrid = null;

                if (timerMode == 0) {  // Increase time
                    // In count-up mode, a stored GameCanvas.slotTimes value of 0 or a smaller
                    // elapsed time sets pendingFlagA; otherwise pendingFlagB is set.
                    if (GameCanvas.slotTimes[currentLevel - 1] == 0) {
                        GameCanvas.pendingFlagA = true;
                    } else if (remainingTime < GameCanvas.slotTimes[currentLevel - 1]) {
                        GameCanvas.pendingFlagA = true;
                    } else {
                        GameCanvas.pendingFlagB = true;
                    }
                } else if (timerMode == 1) {  // Subtract time

                    if (remainingTime <= 0) { // time out

                        GameCanvas.pendingFlagD = true;
                    } else {

                        // Turns the remaining time into time used: a limit of 300 with 180 left
                        // gives 120, shown as 2:00.
                        remainingTime = levelTimes[currentLevel - 1] - remainingTime;
                        hours = remainingTime / 3600;
                        minutes = remainingTime / 60;
                        seconds = remainingTime - minutes * 60;

                        if (hours <= 0) {
                            hours = 0;
                        }
                        if (minutes <= 0) {
                            minutes = 0;
                        }
                        if (seconds <= 0) {
                            seconds = 0;
                        }
                        minutes %= 60;

                        // Levels 2–29 are marked here; level 30 is marked below, and play then
                        // wraps back to level 1.
                        if (currentLevel != 30 && currentLevel != 1) {
                            levelCompleted[currentLevel - 1] = true;
                            levelBonus[currentLevel - 1] = true;

                        }
                        if (currentLevel >= 30) {
                            levelCompleted[currentLevel - 1] = true;
                            levelBonus[currentLevel - 1] = true;
                            currentLevel = 1;
                            GameCanvas.pendingFlagB = true;
                        } else {
                            currentLevel++;
                            GameCanvas.pendingFlagC = true;
                        }

                    }
                }
                GameCanvas.audioPending = false;
                requestState(0);
                GameCanvas.nextScreen = 209;
                break;

            case 23:
                // Restores the last pair and recounts; the selection is dropped because a restored
                // tile may have been selected.
                popUndo();
                remainingFish = countRemainingFish();
                remainingTiles = countPairs();
                selectedIndex = -1;
                requestState(1);
                break;

            case 24:
                // With no removable pairs the hint key just returns to play.
                if (pairCount <= 0) {
                    requestState(1);
                    return;
                }
                hintCellA = slotToCell(hintCellA, pairs[pairIndex][0]);
                hintCellB = slotToCell(hintCellB, pairs[pairIndex][2]);

                int iDirA = pairs[pairIndex][1];
                int iDirB = pairs[pairIndex][3];

                pairDirA = (iDirA == 1);
                pairDirB = (iDirB == 1);

                // Each hint press moves on to the next pair, wrapping after pairCount.
                pairIndex = (pairIndex + 1) % pairCount;

                hintShowing = true;
                hintRotated = false;
                hintSplitSides = false;
                hintDuration = 2000;

                // Both tiles on the visible face are shown at once; both on the other face turn
                // the board first and come back through state 4; tiles on different faces get 1000
                // ms per face.
                if (pairDirA == pairDirB && pairDirA == clockwise) {
                    requestState(25);
                } else if (pairDirA == pairDirB && pairDirA != clockwise) {
                    requestState(2);
                } else if (pairDirA != pairDirB) {
                    hintDuration = 1000;
                    hintSplitSides = true;
                    requestState(25);
                }
                break;

            case 28:
                Logger.print("Gema.Logic.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
                loadLevel(currentLevel);
                Logger.print("Gema.Logic.onStateChanged;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;

            case 29:
                if (!replayRequired) {
                    requestState(16);
                } else if (undoDepth < undoCount) {
                    // replayMoves[undoDepth] gives the pair, and state 14 pushes it onto undoStack
                    // and raises undoDepth, so each pass takes the next saved move.
                    cursorIndex = replayMoves[undoDepth][0];
                    selectedIndex = replayMoves[undoDepth][2];
                    requestState(14);
                } else {
                    replayRequired = false;
                    requestState(16);
                }
                break;

            case 30:
                if (pairCursor >= 0) {
                    if (pairCursor < 0) {
                        autoSolvePending = false;
                        requestState(22);
                    }
                    try {
                        // solutionPairs is read at row undoDepth, which state 14 raises after each
                        // removal; reading past the last row throws and ends the level in state
                        // 22.
                        cursorIndex = solutionPairs[undoDepth][0];
                        selectedIndex = solutionPairs[undoDepth][1];
                    } catch (Exception iEx) {
                        autoSolvePending = false;
                        requestState(22);
                        return;
                    }

                    pairCursor--;
                    requestState(14);
                } else {
                    autoSolvePending = false;
                    requestState(22);
                }
                break;
        }
    }

    private static void checkStateTimeout(int state, int time) {
        // Durations: rotation states 2 and 3 take 1000 ms each, removal state 14 takes 400 ms,
        // states 9 and 11 pass after one update, and the intro waits for introPending to clear.
        switch (state) {
            case 2:
                if (time >= 1000) {
                    requestState(3);
                }
                break;

            case 3:
                if (time >= 1000) {
                    requestState(4);
                }
                break;

            case 9:
                if (time >= 0) {
                    requestState(10);
                }
                break;

            case 11:
                if (time >= 0) {
                    requestState(12);
                }
                break;

            case 14:
                if (time >= 400) {
                    requestState(15);
                }
                break;

            case 21:
                if (introPending == false) {
                    requestState(16);
                }
                break;

        }
    }

    private static void computeBounds() {
        // Shrinks the bounds to the columns and rows that still hold a tile on any layer: lowest
        // x, then highest x, then lowest y within those columns, then highest y. The bounds are
        // written only when all four are found, so an empty board leaves them unchanged. The scan
        // starts from the current bounds, so the range can only shrink; popUndo brings back a
        // saved range.
        int iCurBoundsMinX = boundsMinX;
        int iCurBoundsMaxX = boundsMaxX;
        int iCurBoundsMinY = boundsMinY;
        int iCurBoundsMaxY = boundsMaxY;
        for (int ix = iCurBoundsMinX; ix <= iCurBoundsMaxX; ix++) {
            for (int iy = iCurBoundsMinY; iy <= iCurBoundsMaxY; iy++) {
                // Layers are scanned up to dimZ inclusive; the extra layer lies off the grid and
                // reads as empty.
                for (int iz = 0; iz <= dimZ; iz++) {
                    if (getCellAt(ix, iy, iz) != TILE_NO_FISH) {
                        iCurBoundsMinX = ix;
                        for (int iix = iCurBoundsMaxX; iix >= iCurBoundsMinX; iix--) {
                            for (int iiy = iCurBoundsMinY; iiy <= iCurBoundsMaxY; iiy++) {
                                for (int iiz = 0; iiz <= dimZ; iiz++) {
                                    if (getCellAt(iix, iiy, iiz) != TILE_NO_FISH) {
                                        iCurBoundsMaxX = iix;

                                        for (int iiiy = iCurBoundsMinY; iiiy <= iCurBoundsMaxY; iiiy++) {
                                            for (int iiix = iCurBoundsMinX; iiix <= iCurBoundsMaxX; iiix++) {
                                                for (int iiiz = 0; iiiz <= dimZ; iiiz++) {
                                                    if (getCellAt(iiix, iiiy, iiiz) != TILE_NO_FISH) {
                                                        iCurBoundsMinY = iiiy;
                                                        for (int iiiiy = iCurBoundsMaxY; iiiiy >= iCurBoundsMinY; iiiiy--) {
                                                            for (int iiiiix = iCurBoundsMinX; iiiiix <= iCurBoundsMaxX; iiiiix++) {
                                                                for (int iiiiiz = 0; iiiiiz <= dimZ; iiiiiz++) {
                                                                    if (getCellAt(iiiiix, iiiiy, iiiiiz) != TILE_NO_FISH) {
                                                                        iCurBoundsMaxY = iiiiy;
                                                                        boundsMinX = iCurBoundsMinX;
                                                                        boundsMaxX = iCurBoundsMaxX;
                                                                        boundsMinY = iCurBoundsMinY;
                                                                        boundsMaxY = iCurBoundsMaxY;
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    private static void pushUndo() {
        // Types are recorded before the cells are cleared, so popUndo can put back both tiles and
        // the bounds in force before the move. Precondition: undoDepth below fishCount and both
        // slots set.
        int idxA = cursorIndex;
        int idxB = selectedIndex;
        int colA = getFishAtSlot(idxA);
        int colB = getFishAtSlot(idxB);

        undoStack[undoDepth][0] = idxA;
        undoStack[undoDepth][1] = colA;
        undoStack[undoDepth][2] = idxB;
        undoStack[undoDepth][3] = colB;
        undoStack[undoDepth][4] = boundsMinX;
        undoStack[undoDepth][5] = boundsMaxX;
        undoStack[undoDepth][6] = boundsMinY;
        undoStack[undoDepth][7] = boundsMaxY;
        undoDepth++;
        setFishAtSlot(cursorIndex, TILE_NO_FISH);
        setFishAtSlot(selectedIndex, TILE_NO_FISH);
    }

    private static void popUndo() {
        // Restores the newest row and then fills it with -1; does nothing on an empty stack.
        if (undoDepth <= 0) {
            return;
        }
        undoFrom = undoStack[undoDepth - 1][0];
        undoTo = undoStack[undoDepth - 1][2];
        int iFrom = undoStack[undoDepth - 1][1];
        int iTo = undoStack[undoDepth - 1][3];
        boundsMinX = undoStack[undoDepth - 1][4];
        boundsMaxX = undoStack[undoDepth - 1][5];
        boundsMinY = undoStack[undoDepth - 1][6];
        boundsMaxY = undoStack[undoDepth - 1][7];
        setFishAtSlot(undoFrom, iFrom);
        setFishAtSlot(undoTo, iTo);
        undoStack[undoDepth - 1][0] = -1;
        undoStack[undoDepth - 1][1] = -1;
        undoStack[undoDepth - 1][2] = -1;
        undoStack[undoDepth - 1][3] = -1;
        undoStack[undoDepth - 1][4] = -1;
        undoStack[undoDepth - 1][5] = -1;
        undoStack[undoDepth - 1][6] = -1;
        undoStack[undoDepth - 1][7] = -1;
        undoDepth--;

    }

    private static int countRemainingFish() {
        int remaining = 0;
        // Counts typed and untyped slots alike; only empty cells are skipped.
        for (int i = 0; i < getTileCount(); i++) {
            int fishType = getFishAtSlot(i);
            if (fishType != TILE_NO_FISH) {
                remaining++;
            }
        }
        return remaining;
    }

    private static int countPairs() {

        int validX = 0;

        int[][] gridCell2;
        gridCell2 = new int[(getTileCount())][2];

        for (int i = 0; i < getTileCount(); i++) { // Add all fishes that has their corner opened

            if (isCursorOpen(i, true) && getFishAtSlot(i) != TILE_NO_FISH) {
                gridCell2[validX][0] = i;
                gridCell2[validX][1] = 1;
                validX++;
            } else if (isCursorOpen(i, false) && getFishAtSlot(i) != TILE_NO_FISH) {

                gridCell2[validX][0] = i;
                gridCell2[validX][1] = 0;
                validX++;

            }

        }

        pairCount = 0;
        pairIndex = 0;
        pairs = new int[validX][4];
        boolean[][] playable = new boolean[validX][validX];

        for (int i = 0; i < validX; i++) {
            int iFish1 = getFishAtSlot(gridCell2[i][0]);
            for (int j = 0; j < validX; j++) {
                int iFish2 = getFishAtSlot(gridCell2[j][0]);

                // playable marks pairs already listed in either order, so each pair appears once;
                // matching uses the same rule as onFishSelect.
                if (i != j && playable[i][j] == false && playable[j][i] == false && (iFish1 == iFish2 || (iFish1 >= 31 && iFish1 <= 34) && (iFish2 >= 31 && iFish2 <= 34) || (iFish1 >= 36 && iFish1 <= 39) && (iFish2 >= 36 && iFish2 <= 39))) {
                    pairs[pairCount][0] = gridCell2[i][0];
                    pairs[pairCount][1] = gridCell2[i][1];
                    pairs[pairCount][2] = gridCell2[j][0];
                    pairs[pairCount][3] = gridCell2[j][1];
                    pairCount++;
                    playable[i][j] = true;
                    playable[j][i] = true;
                }
            }
        }

        return pairCount;
    }


    /**
    Visual support
    */
    private static int tileScreenX(int frameId) {
        // The sheet has 9 frames per row, each 14 x 18 pixels. Frame 44 is column 8, row 4, which
        // gives x 112 and y 72.
        int col = frameId % 9;
        return 7 * 2 * col;
    }

    private static int tileScreenY(int frameId) {
        int row = frameId / 9;
        return 9 * 2 * row;
    }

    private static void saveVisualState() {
        // The drawn view follows the logical face, and scrolling goes forward.
        mirrored = clockwise;
        scrollDir = DIR_FORWARD;
    }

    // Gets
    private static boolean isActiveState() {
        // States listed here redraw the board every frame: rotation (2, 3), selection (9), status
        // (16), intro (21), level end (22) and hint display (25).
        switch (state) {
            case 2:
            case 3:
            case 9:
            case 16:
            case 21:
            case 22:
            case 25:
                return true;
        }
        return false;

    }

    /*
     * Static HUD
     */
    private static void drawRemainingFish() {
        // Draws image 8 in both bottom corners.
        GameCanvas.drawImageAt(8, 2, 126 - GameCanvas.getImageHeight(8), 0);

        GameCanvas.drawImageAt(8, 126 - GameCanvas.getImageWidth(8), 126 - GameCanvas.getImageHeight(8), 0);

        String szCounter = new StringBuffer().append("").append(remainingFish).toString();
        int len = szCounter.length();
        int offsetX = 2;
        // Falls through to right-align the count: one digit starts at 14, two at 8, three at 2, so
        // each ends near x 20.
        switch (len) {
            case 1:
                offsetX += 6;
            case 2:
                offsetX += 6;
            case 3:
                GameCanvas.drawDecimalText(0, remainingFish, offsetX, 0, 0);
                break;
        }

        // Example: one digit puts the divider glyph at 14 + 10 = 24, and the pair count follows
        // right after it.
        offsetX += 6 * len + 4;

        int drawDivider = offsetX + GameCanvas.textWidth(0, 29);
        GameCanvas.drawText(0, 29, offsetX, 0, 0);

        GameCanvas.drawDecimalText(0, remainingTiles, drawDivider, 0, 0);

    }

    private static void drawMismatchNotice() {
        // Centred on x 64, one glyph line plus 4 px below the top.
        GameCanvas.drawText(0, 30, 64 - GameCanvas.textWidth(0, 30) / 2, GameCanvas.glyphHeight(0) + 4, 0);
    }

    public static void drawTimer(int posX, int posY, boolean keepMinutesCompact) {
        String szMinutes = new StringBuffer().append("").append(minutes).toString();
        String szSeconds = new StringBuffer().append("").append(seconds).toString();

        //
        // Minutes digit
        //
        int drawMinute = posX;
        // The compact layout pins minutes at x 51 whatever posX is.
        if (keepMinutesCompact) {
            drawMinute = 51;
        }
        int drawDivider = drawMinute + 12;
        int drawSeconds = drawDivider + 3;
        // A single digit gets a 0 drawn one glyph (6 px) to its left. Example at posX 99 with
        // 3:07: minutes move to 103 with a 0 at 97, the divider sits at 109, and seconds move to
        // 118 with a 0 at 112.
        if (szMinutes.length() == 1) {
            if (posX == 99) {
                drawMinute = 103;
            } else if (keepMinutesCompact) {
                drawMinute += 5 + 1;
            }
            drawDivider = drawMinute + 5 + 1;
            drawSeconds = drawDivider + 3;
            GameCanvas.drawDecimalText(0, 0, drawMinute - 5 - 1, posY, 0);
        }
        //
        // Seconds digit
        //
        if (szSeconds.length() == 1) {
            drawSeconds = drawDivider + 3 + 5 + 1;
            GameCanvas.drawDecimalText(0, 0, drawSeconds - (5 + 1), posY, 0);
        }

        GameCanvas.drawDecimalText(0, minutes, drawMinute, posY, 0);
        GameCanvas.drawText(0, 29, drawDivider, posY, 0);
        GameCanvas.drawDecimalText(0, seconds, drawSeconds, posY, 0);

    }

    public static void drawTimerWithHours(int posX, int posY, boolean keepHoursCompact) {
        // Same zero padding as drawTimer for three fields, with dividers as wide as glyph 29; posX
        // 84 moves a single-digit hour to 88.
        int tw = GameCanvas.textWidth(0, 29);
        String szHours = new StringBuffer().append("").append(hours).toString();
        String szMinutes = new StringBuffer().append("").append(minutes).toString();
        String szSeconds = new StringBuffer().append("").append(seconds).toString();

        //
        // Hours digit
        //
        int drawHour = posX;
        if (keepHoursCompact) {
            drawHour = 43;
        }
        int drawDivider = drawHour + 12;
        int drawMinute = drawDivider + tw;
        int drawDivider2 = drawMinute + 12;
        int drawSeconds = drawDivider2 + tw;
        if (szHours.length() == 1) {
            if (posX == 84) {
                drawHour = 88;
            } else if (keepHoursCompact) {
                drawHour += 5 + 1;
            }
            drawDivider = drawHour + 5 + 1;
            drawMinute = drawDivider + tw;
            drawDivider2 = drawMinute + 5 + 1 + 6;
            drawSeconds = drawDivider2 + tw;
            GameCanvas.drawDecimalText(0, 0, drawHour - 5 - 1, posY, 0);
        }
        //
        // Minutes digit
        //
        if (szMinutes.length() == 1) {
            drawMinute = drawDivider + tw + 5 + 1;
            drawDivider2 = drawMinute + 5 + 1;
            drawSeconds = drawDivider2 + tw;
            GameCanvas.drawDecimalText(0, 0, drawMinute - (5 + 1), posY, 0);
        }
        //
        // Seconds digit
        //
        if (szSeconds.length() == 1) {
            drawSeconds = drawDivider2 + tw + 5 + 1;

            GameCanvas.drawDecimalText(0, 0, drawSeconds - (5 + 1), posY, 0);
        }

        GameCanvas.drawDecimalText(0, hours, drawHour, posY, 0);
        GameCanvas.drawText(0, 29, drawDivider, posY, 0);
        GameCanvas.drawDecimalText(0, minutes, drawMinute, posY, 0);
        GameCanvas.drawText(0, 29, drawDivider2, posY, 0);
        GameCanvas.drawDecimalText(0, seconds, drawSeconds, posY, 0);
    }

    private static void drawHeader() {
        // Text 27 at the bottom left, drawn only during the intro.
        GameCanvas.drawText(0, 27, 2, 126 - GameCanvas.glyphHeight(0), 0);
    }

    public static void render() {

        // The board goes to the offscreen image only when needsRepaint is set or the state is
        // active. After a repaint, needsRepaint becomes visibleNow, so outside active states one
        // request gives one redraw.
        FrameClock.advance();
        needsRepaint |= isActiveState();

        if (needsRepaint) {
            needsRepaint = visibleNow;

            GameCanvas.useOffscreenGraphics();
            renderer.draw(GameCanvas.activeGraphics, GameCanvas.getImage(11 + screenOffset), GameCanvas.getImage(levelId), null, scrollStart, scrollEnd, mirrored);
        }

        // The copied board is put on screen every frame, and markers and status are drawn over it.
        GameCanvas.useScreenGraphics();
        GameCanvas.drawOffscreen(0, 0);

        if (drawCursor) {
            drawCursorMarker();
        }
        if (drawSelected) {
            drawSelectedMarker();
        }

        if (drawHint) {
            drawHintMarkers();
        }
        if (showStatus) {
            drawRemainingFish();
            if (timerMode == 0) {
                drawTimerWithHours(84, 0, false);
            } else if (timerMode == 1) {
                drawTimer(99, 0, false);
            }
        } else if (state == 21) {
            drawHeader();
        }
        if (showMismatch) {
            drawMismatchNotice();
        }

    }

    private static void drawHintMarkers() {
        // Positions use half-tile steps (7 px in x, 9 px in y) because a tile spans two cells.
        // Each layer shifts the marker diagonally by half its z, up-left when mirrored and
        // down-right otherwise; z 4 moves it 2 px.
        int imgIdx = 11 + screenOffset;

        int signA = mirrored ? 1 : -1;

        int halfSizeA = (hintMarkA[2] / 2) * signA;
        int halfSizeB = (hintMarkB[2] / 2) * signA;

        int iX = renderer.originX + hintMarkA[0] * 7;
        int iY = renderer.originY + hintMarkA[1] * 9;

        iX -= halfSizeA;
        iY -= halfSizeA;

        int iX2 = renderer.originX + hintMarkB[0] * 7;
        int iY2 = renderer.originY + hintMarkB[1] * 9;

        iX2 -= halfSizeB;
        iY2 -= halfSizeB;

        try {
            if (drawHintA) {
                GameCanvas.activeGraphics.drawRegion(GameCanvas.getImage(imgIdx), tileScreenX(44), tileScreenY(44), 7 * 2, 9 * 2, Sprite.TRANS_NONE, iX, iY, 0);
            }
            if (drawHintB) {
                GameCanvas.activeGraphics.drawRegion(GameCanvas.getImage(imgIdx), tileScreenX(44), tileScreenY(44), 7 * 2, 9 * 2, Sprite.TRANS_NONE, iX2, iY2, 0);
            }

        } catch (Exception ex) {
        }
    }

    private static void drawCursorMarker() {
        int imgIdx = 11 + screenOffset;
        int signA = mirrored ? 1 : -1;
        // Same layer offset as the hint markers, based on the cursor snapshot.
        int halfSize = (lastCursor[2] / 2) * signA;

        int iX = renderer.originX + lastCursor[0] * 7;
        int iY = renderer.originY + lastCursor[1] * 9;

        iX -= halfSize;
        iY -= halfSize;

        Image img = GameCanvas.getImage(imgIdx);
        GameCanvas.activeGraphics.drawRegion(img, tileScreenX(cursorFrame), tileScreenY(cursorFrame), 7 * 2, 9 * 2, Sprite.TRANS_NONE, iX, iY, 0);

    }

    private static void drawSelectedMarker() {
        int imgIdx = 11 + screenOffset;

        int signA = mirrored ? 1 : -1;
        int halfSize = (lastSelected[2] / 2) * signA;

        int iX = renderer.originX + lastSelected[0] * 7;
        int iY = renderer.originY + lastSelected[1] * 9;

        iX -= halfSize;
        iY -= halfSize;

        // The selection marker shows only on the face where the selection was made.
        if (savedRotation == clockwise) {
            Image img = GameCanvas.getImage(imgIdx);

            GameCanvas.activeGraphics.drawRegion(img, tileScreenX(44), tileScreenY(44), 7 * 2, 9 * 2, Sprite.TRANS_NONE, iX, iY, 0);
        }

    }

    private static void updateVisualFlags() {
        // Skipped during hint states 24 and 25, so the cursor and selection snapshots stay frozen.
        if (state == 24 || state == 25) {
            return;
        }

        if (cursorChanged) {
            System.arraycopy(cursorCell, 0, lastCursor, 0, lastCursor.length);
        }
        if (selectionChanged) {
            // Copies cursorCell, not selectedCell: when state 10 makes a selection, the cursor is
            // on the selected tile.
            System.arraycopy(cursorCell, 0, lastSelected, 0, lastSelected.length);
        }

        // The cursor is drawn only in play and in rotation states 2 and 4; those states also hide
        // the hint.
        switch (state) {
            case 1:
            case 2:
            case 4:
                drawCursor = true;
                drawHint = false;
                break;

            default:
                drawCursor = false;

        }

        cursorFrame = cursorValid ? 42 : 43;
        // The selection marker needs both a visible cursor and a selection.
        drawSelected = drawCursor && selectedIndex != -1;
    }

    private static void updateScrolling() {
        int iMaxTime;
        // Outside rotation the layer window covers the whole stack, ordered by the drawn face
        // (0..dimZ or dimZ-1..0); intro 21 and state 26 reposition the renderer instead, and state
        // 0 leaves everything alone. In state 2 the window moves one layer per update toward the
        // middle, and in states 3 and 4 it goes on to the far end, in the direction given by
        // scrollDir.
        if (state >= 2 && state <= 4) {
            switch (state) {
                case 2:
                    iMaxTime = Math.min(1000, stateTime);
                    break;
                case 3:
                    break;
                default:
                    iMaxTime = Math.min(2000, 1000 + stateTime);
                    break;
            }
        } else {
            if (state == 21) {
                needsRepaint = true;
                renderer.reposition(0, clockwise, 0, 4);
                return;
            } else if (state == 26) {
                needsRepaint = true;
                renderer.reposition(0, clockwise, 0, 0);
                return;
            } else if (state == 0) {
                return;
            } else if (mirrored) {
                scrollStart = 0;
                scrollEnd = dimZ;
            } else {
                scrollStart = dimZ - 1;
                scrollEnd = 0;
            }
            return;
        }
        int iMiddle;
        if (state >= 2 && state < 3) { // 2->3
            iMiddle = dimZ / 2;
            // Example with dimZ 6, going forward from start 0 and end 6: 1/5, 2/4, then start
            // reaches 3 and end is set to 4.
            if (scrollDir == DIR_FORWARD) {
                scrollStart++;
                scrollEnd--;
                if (scrollStart >= iMiddle) {
                    scrollStart = iMiddle;
                    scrollEnd = scrollStart + 1;
                }
            } else if (scrollDir == DIR_BACKWARD) {
                scrollStart--;
                scrollEnd++;
                if (scrollEnd >= iMiddle) {
                    scrollEnd = scrollStart = iMiddle;
                }
            }
        } else if (state >= 3 && state <= 4) { // 3->4
            if (scrollDir == DIR_FORWARD) {
                scrollStart++;
                scrollEnd--;
                if (scrollStart >= dimZ - 1) {
                    scrollStart = dimZ - 1;
                    scrollEnd = 0;
                }
            } else if (scrollDir == DIR_BACKWARD) {
                scrollStart--;
                scrollEnd++;
                if (scrollEnd >= dimZ) {
                    scrollEnd = dimZ;
                    scrollStart = 0;
                }
            }
        }
    }

    private static void updateMismatchNotice() {
        // The notice stays up for 2000 ms. A mismatchStartMillis of 0, set when a press succeeds,
        // makes the elapsed time huge and hides it at once. When it expires, lastHoverIndex
        // resets, so the next rejected press shows the notice again.
        if (mismatchPending) {
            mismatchStartMillis = System.currentTimeMillis();
            mismatchPending = false;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - mismatchStartMillis <= 2000) {
            showMismatch = true;
        } else {
            showMismatch = false;
            lastHoverIndex = -1;
        }
    }

    private static void updateHintVisuals() {
        // Phase 1 shows each marker only when its tile is open on the face now in view; phase 2
        // hides the hint and returns to idle.
        if (hintPhase == 1) {
            if (pairDirA == clockwise) {
                drawHintA = true;
            } else {
                drawHintA = false;
            }
            if (pairDirB == clockwise) {
                drawHintB = true;
            } else {
                drawHintB = false;
            }
        } else if (hintPhase == 2) {
            drawHint = false;
            hintPhase = 0;
        }
    }

    private static void updateVisuals() {
        // Runs every update; an error in one step is printed and skips the remaining steps for
        // that update.
        visibleNow = isActiveState();
        try {
            updateMismatchNotice();
            updateVisualFlags();
            updateHintVisuals();
            updateScrolling();
        } catch (Exception iEx) {
            iEx.printStackTrace();
            Logger.print("");
        }
    }

    private static void doRotation(boolean doVisualFlip) {
        // Flips the drawn view and repositions the sprites, then syncs which sprites are shown and
        // forces a redraw.
        if (doVisualFlip) {
            Logger.print("GameVisual.doRotationFixes");
            mirrored = !mirrored;

            renderer.reposition(0, mirrored, 0, 4);
        }

        refreshFishVisuals();
        needsRepaint = true;
    }

    private static void refreshFishVisuals() {
        Logger.print(" updateFishesVisualization -----------------------------------------------------");
        // Sprite i is shown exactly while slot i still holds a tile; paintGrid adds the sprites in
        // slot order.
        for (int i = 0; i < renderer.size(); i++) {
            int fishType = getFishAtSlot(i);
            if (fishType == TILE_NO_FISH) {
                renderer.disable(i);
            } else {
                renderer.enable(i);
            }
        }
        needsRepaint = true;
        Logger.print("-----------------------------------------------------");
    }

    /*
     * Setup
     */
    public static void startLevel(int level, boolean bLarge, boolean bForceRefresh) {
        // Loads the tile sheet (11), the corner icon (8) and the level background before marking
        // the view as ready.
        GameCanvas.loadImage(11);
        GameCanvas.loadImage(8);
        GameCanvas.loadImage(level);
        levelId = level;
        paintMode = 9;

        initialized = true;
    }

    private static void createRenderer() {
        // Default 128 x 128 drawing area, with one sprite per slot.
        int imgW = 128;
        int imgH = 128;

        renderer = new SpriteGrid(getTileCount(), imgW, imgH);

    }

    public static void createRendererSized(int width, int height) {
        renderer = new SpriteGrid(getTileCount(), width, height);
    }

    private static void rebuildRenderer(boolean repaint) {
        createRenderer();

        paintGrid(true);

        if (repaint) {
            saveVisualState();
        }
    }

    public static void paintGrid(boolean initDirection) {
        // Cell pitch is 14 x 18 when initDirection is set and 11 x 15 otherwise. Items go in as
        // one per slot with its type and cell, so sprite numbers match slot ids, and the layer
        // window is reset to the full stack.
        if (initDirection) {
            renderer.layout(dimX, dimY, dimZ, 7 * 2, 9 * 2, 1, 0, 4);
        } else {
            renderer.layout(dimX, dimY, dimZ, 5 + 6, 7 + 8, 1, 0, 0);
        }

        for (int i = 0; i < getTileCount(); i++) {
            int[] c = slotToCell(null, i);
            renderer.addItem(getFishAtSlot(i), c, paintMode);
        }

        renderer.buildGroups();

        if (initDirection) {
            renderer.reposition(0, clockwise, 0, 4);
        } else {
            renderer.reposition(0, clockwise, 0, 0);
        }

        scrollStart = 0;
        scrollEnd = dimZ;
    }

    private static void onStateChanging(int newState) {
        // Runs before onStateEnter. Entering state 3 flips mirrored and repositions the sprites,
        // halfway through the rotation.
        switch (newState) {
            case 3:     // rotation
                doRotation(true);
                break;

            case 14:
                break;

            case 28:
                Logger.print("Gema.Visual.onStateChanging;start STATE_LOADEDGAME------------------------------------------------------------");
                startLevel(GameCanvas.animPhase, true, false);
                Logger.print("Gema.Visual.onStateChanging;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;

        }
    }

    private static void onStateChanged(int newState, int fromState) {
        // Runs after onStateEnter. Leaving the intro (21) rebuilds the renderer from the generated
        // layout before play starts.
        switch (fromState) {
            case 21:
                rebuildRenderer(true);
                break;

        }

        switch (newState) {

            case 2:
                break;

            case 3:
                break;

            case 4:
                // The layer scroll direction for the second half of the rotation follows the drawn
                // face.
                if (mirrored) {
                    scrollDir = DIR_FORWARD;
                } else {
                    scrollDir = DIR_BACKWARD;
                }
                break;

            case 14:
                needsRepaint = true;
                break;

            case 15:
                // Hides the sprites of the tiles just removed.
                refreshFishVisuals();
                break;

            case 16:
                showStatus = true;
                break;
            case 17:
                Logger.print("GameVisual.STATE_INIT_GR");
                startLevel(GameCanvas.animPhase, true, false);

                break;

            case 18:

                startLevel(GameCanvas.animPhase, false, false);
                break;

            case 19:

                // Rebuilds the sprites without resetting the drawn view; state 20 below also
                // resets it and clears the status, notice, hint and end-of-level flags.
                rebuildRenderer(false);
                break;
            case 20:

                rebuildRenderer(true);
                showStatus = false;
                showMismatch = false;
                drawHint = false;
                GameCanvas.pendingFlagA = false;
                GameCanvas.pendingFlagB = false;
                GameCanvas.pendingFlagC = false;
                GameCanvas.pendingFlagD = false;
                break;

            case 21:
                break;

            case 22:
                showStatus = false;
                break;

            case 23:
                // Shows the restored tiles again and re-derives the bounds from the board.
                refreshFishVisuals();
                computeBounds();
                needsRepaint = true;
                break;

            case 24:
                if (pairCount <= 0) {
                    break;
                }
                // Takes the cells chosen by onStateEnter and arms the hint clock for state 25.
                System.arraycopy(hintCellA, 0, hintMarkA, 0, hintMarkA.length);
                System.arraycopy(hintCellB, 0, hintMarkB, 0, hintMarkB.length);
                animStartPending = true;
                break;

            case 25:
                // Turns on hint drawing; updateHintVisuals decides which of the two markers are
                // visible.
                drawHint = true;
                break;

            case 28:
                Logger.print("Gema.Visual.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
                // A loaded game syncs the drawn view to the restored face, clears the end-of-level
                // flags and goes on to state 16.
                saveVisualState();
                showStatus = false;
                showMismatch = false;
                GameCanvas.pendingFlagA = false;
                GameCanvas.pendingFlagB = false;
                GameCanvas.pendingFlagC = false;
                GameCanvas.pendingFlagD = false;
                requestState(16);
                Logger.print("Game.Visual.onStateChanged;end STATE_LOADEDGAME------------------------------------------------------------");
                break;

            case 29:
                break;

        }
    }

}
