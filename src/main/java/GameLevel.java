/*
 * Runs one level of a layered tile-matching puzzle from static state. parseLevel reads a layout
 * resource into the cellTypes volume and the tileIndices map. It then restores saved cells, fills
 * placeholder faces or deals a solvable set. State changes are requested with queueState, and
 * update() drains that single slot through onStateChanging, onStateEnter and onStateChanged in
 * that order, checks timed transitions, then repositions camera and markers. Freedom tests, pair
 * search and sprite masks all read cells through cellTypeAt, where out-of-grid cells read as
 * EMPTY_CELL, and draw() paints the HUD over the engine frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Holds one level of the tile-matching game as static state. The grid is a dimX by dimY by dimZ
 * cell volume, and tiles are referenced by their index in tileIndices. All logic runs from
 * update(), and all drawing runs from draw().
 */
public final class GameLevel {

	/**
	 * One whole unit in the engine's fixed-point format; camera angles and offsets below are built
	 * as multiples of it.
	 */
	public static final int scale = Engine.intToFixed(1);

	/**
	 * Smallest camera distance; computeScale raises any smaller viewSize to this value.
	 */
	public static final int minZoom = Engine.intToFixed(160);

	/**
	 * Fixed-point horizontal cell pitch of 15 units, used by updateCamera to scale the tilt that
	 * follows the cursor.
	 */
	public static final int cellWidth = 15 * scale;

	/**
	 * Fixed-point X rotation applied to the camera during the flip states and during normal play.
	 */
	public static final int rotationOffset = -90 * scale;

	/**
	 * Layer with one frame per tile slot; each frame's value packs the four visibility masks that
	 * flips and undo read back.
	 */
	public static Node3D tileSprites;

	/**
	 * Created hidden (flags 0) and filled by layoutPairSprites with two frames.
	 */
	public static Node3D pairSprites;

	/**
	 * Shown while the cursor tile can be taken (canSelect), per updateSpriteTransforms.
	 */
	public static Node3D cursorSpriteA;

	/**
	 * Shown while the cursor sits on a tile that cannot be taken; entering state 19 also turns it
	 * on.
	 */
	public static Node3D cursorSpriteB;

	/**
	 * Marks the selected tile, and during a hint delay the first tile of the hinted pair.
	 */
	public static Node3D selectedSprite;

	/**
	 * Marks the second tile of the hinted pair during a hint delay.
	 */
	public static Node3D highlightSprite;

	/**
	 * Six-int pixel box from cellBoundsAt: x min, x max, y min, y max, z min, z max.
	 */
	private static int[] cursorBounds = new int[6];

	private static int[] selectedBounds = new int[6];

	/**
	 * Box of the first hinted cell, computed on entering state 22 and used by
	 * updateSelectionFlags.
	 */
	private static int[] pendingBoundsA = new int[6];

	private static int[] pendingBoundsB = new int[6];

	/**
	 * Fixed-point camera distance set by computeScale; never below minZoom.
	 */
	public static int viewSize;

	/**
	 * Fixed-point camera pan that centres the navigation bounds; toggleTileVisibility negates it
	 * on each flip.
	 */
	public static int offsetX = 0;

	public static int offsetY = 0;

	/**
	 * Which side the tile sprites are laid out for; resetLevelFlags copies it from forward and
	 * toggleTileVisibility inverts it.
	 */
	public static boolean flipped;

	/**
	 * Sign of the X sweep step in states 19 and 24; reversed when scrollX reaches 290 or 250 whole
	 * units.
	 */
	public static int scrollDirX = 1;

	public static int scrollDirY = 1;

	/**
	 * Fixed-point X rotation of the idle camera sweep, bouncing between 250 and 290 whole units.
	 */
	public static int scrollX = 250 * scale;

	/**
	 * Fixed-point Z rotation of the idle sweep, bouncing between -20 and 20 whole units at two
	 * units per frame.
	 */
	public static int scrollY;

	public static int cameraX;

	public static int cameraY;

	public static int cameraZ;

	/**
	 * Source for cameraX, cameraY and cameraZ in states 19 and 24; it is shifted by 4096 whenever
	 * it reaches 20 or -20.
	 */
	public static int cameraAngle;

	/**
	 * Latest needsRedraw result; draw keeps visualDirty set while it is true, so animated states
	 * render every frame.
	 */
	public static boolean inTransition = false;

	public static boolean firstFrame = true;

	/**
	 * When true, draw paints the tile counts and the clock; set on entering state 14.
	 */
	public static boolean showResults = false;

	/**
	 * True for two seconds after a mismatched selection; draw then shows the hint text.
	 */
	public static boolean showHint = false;

	/**
	 * Set by computeScale and cleared again on entering states 18 and 26.
	 */
	public static boolean hudReady;

	/**
	 * Seeded from the clock, so each deal differs between runs.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Stream read by readBytes, readSignedBytes, readShorts and skipBytes; openFileStream sets it
	 * to null when the resource is missing.
	 */
	public static DataInputStream resourceStream = null;

	/**
	 * Seconds shown on the clock, counted down in timer mode 1 and up in mode 0; updateTimer only
	 * treats values above -100000 as a possible timeout.
	 */
	public static int remainingTime = -100000;

	public static int savedTime;

	/**
	 * When set, the next updateTimer call restarts the one-second period from the current time.
	 */
	public static boolean tickPending;

	/**
	 * hours, minutes and seconds are derived from remainingTime by updateTimer and by the results
	 * step in state 20.
	 */
	public static int hours;

	public static int minutes;

	public static int seconds;

	public static long lastTickMillis;

	public static long selectMillis;

	public static long delayStartMillis;

	/**
	 * Current state code, set by processStateChanges from the queue; parseLevel also resets it to
	 * 0.
	 */
	public static int state;

	/**
	 * processStateChanges sets it to 0 after draining the queue, so between updates it reads 0 and
	 * isFirstPlayFrame then depends only on state being 1.
	 */
	public static int previousState;

	/**
	 * Milliseconds since the last state change; reset on each change and grown by updateFrameTime,
	 * read by timed transitions and the flip animation.
	 */
	public static int stateElapsed;

	/**
	 * Cleared by action 15 in state 19; checkAutoTransition then moves on to state 14.
	 */
	public static boolean inputAllowed = true;

	public static int dimX;

	public static int dimY;

	public static int dimZ;

	/**
	 * Flat grid indexed x + strideY*y + strideZ*z; codes follow the rules documented on NO_FACE.
	 */
	public static byte[] cellTypes;

	/**
	 * Copy of the freshly dealt layout, taken right after generatePyramid.
	 */
	public static byte[] cellTypesBackup;

	/**
	 * Cells copied back into cellTypes when restoreState is set; cleared on reaching state 20.
	 */
	public static byte[] savedLevelData;

	public static int tileCount;

	/**
	 * Maps tile number to its cell index; a removed tile keeps its index while its cell becomes
	 * EMPTY_CELL.
	 */
	public static short[] tileIndices;

	/**
	 * Cursor cell as x, y, z; updateCursor picks the z layer for the current side.
	 */
	public static int[] cursorPos;

	/**
	 * Tile under the cursor, or -1 when the cursor cell holds no tile.
	 */
	public static int cursorIdx;

	/**
	 * Tile of the last mismatched press; pressing the same tile again within the hint window
	 * selects it instead. Reset to -1 when the window ends.
	 */
	public static int lastCursorIdx;

	/**
	 * Whether the cursor tile is free from the current side; FIRE only acts when this is true.
	 */
	public static boolean canSelect;

	public static int undoTileA;

	public static int undoTileB;

	/**
	 * Null when nothing is selected; otherwise a copy of cursorPos taken on entering state 8.
	 */
	public static int[] selectedPos;

	public static int selectedIdx;

	/**
	 * Side being viewed: true searches layers from dimZ-1 downward and keeps the camera unrotated;
	 * false searches upward and rotates the view by 180.
	 */
	public static boolean forward;

	public static boolean savedForward;

	/**
	 * The four navi fields map direction keys to moveCursorByKey actions 0 left, 1 right, 2 up, 3
	 * down; parseLevel sets them on each load.
	 */
	public static int naviLeftKey;

	public static int naviRightKey;

	public static int naviUpKey;

	public static int naviDownKey;

	/**
	 * Rows used in moveHistory; during replay and auto-solve it also indexes savedMoves and
	 * solutionPairs, since each removal increments it.
	 */
	public static int moveCount;

	/**
	 * One row per move: tile A, face A, tile B, face B, then navMinX, navMaxX, navMinY, navMaxY
	 * before the move; returnTiles restores them.
	 */
	public static int[][] moveHistory;

	public static int savedMoveCount;

	/**
	 * Saved moves replayed in state 27; columns 0 and 2 hold the two tiles.
	 */
	public static int[][] savedMoves;

	public static int remainingTiles;

	/**
	 * Number of takeable matching pairs, equal to pairCount after findAvailablePairs.
	 */
	public static int availablePairs;

	/**
	 * Inclusive column and row range the cursor wraps within; updateNavBounds only shrinks it, and
	 * each move records it for undo.
	 */
	public static int navMinX;

	public static int navMaxX;

	public static int navMinY;

	public static int navMaxY;

	public static int savedNavMinX;

	public static int savedNavMaxX;

	public static int savedNavMinY;

	public static int savedNavMaxY;

	/**
	 * Set on a mismatched press; updateSelectTimeout turns it into a two-second hint window.
	 */
	public static boolean selectionPending;

	/**
	 * When set, updateDelay stamps the start of the next state 23 wait.
	 */
	public static boolean delayPending;

	public static boolean generateEmpty;

	/**
	 * Per-level time limits in seconds, read from each level header; index is level number minus
	 * one for 30 levels.
	 */
	public static int[] levelTimes = new int[30];

	/**
	 * 1 counts down from the level limit and can time out; 0 counts up and compares with the best
	 * score.
	 */
	public static int timerMode;

	public static int savedTimerMode;

	public static boolean debugFlag = false;

	/**
	 * Rows of tile A, side A, tile B, side B; side 1 means free in the top-down search, 0 free
	 * only from the other side.
	 */
	public static int[][] pairTable;

	public static int pairCount;

	/**
	 * Next row of pairTable the hint shows; wraps modulo pairCount.
	 */
	public static int pairIndex;

	public static int[] pairCellA;

	public static int[] pairCellB;

	public static boolean pairForwardA;

	public static boolean pairForwardB;

	/**
	 * Set when the hinted tiles are free from different sides, so the hint shows one side for 1000
	 * ms, flips, then shows the other.
	 */
	public static boolean pairSplit;

	/**
	 * While set, finishing a flip in state 6 goes to the state 23 wait instead of back to play.
	 */
	public static boolean pairHintActive;

	/**
	 * Set when the hint flipped the view, so updateDelay flips back afterwards.
	 */
	public static boolean pairFlipBack;

	/**
	 * Length of the state 23 wait: 2000 ms normally, 1000 ms for the first half of a split hint.
	 */
	public static int delayMillis;

	/**
	 * 1 while the hint wait runs and its markers show, 2 once it ends; updateSelectionFlags hides
	 * the markers and sets it back to 0.
	 */
	public static int delayPhase;

	/**
	 * Set when a hint ends; updateTimer then moves the clock 30 seconds against the player in
	 * either timer mode.
	 */
	public static boolean timeBonusPending;

	/**
	 * One-based level number used to index levelTimes, levelCleared and the saved scores.
	 */
	public static int currentLevel = 1;

	public static int savedLevel;

	public static boolean[] levelCleared = new boolean[30];

	public static boolean[] levelPassed = new boolean[30];

	/**
	 * Makes parseLevel copy savedLevelData back and refreshBounds restore saved timer, side and
	 * bounds; refreshBounds clears it.
	 */
	public static boolean restoreState = false;

	/**
	 * While set, state 13 returns to state 27 so the next saved move is replayed.
	 */
	public static boolean replayPending = false;

	/**
	 * While set, state 13 goes on to state 28, which feeds the next pair from solutionPairs.
	 */
	public static boolean autoSolvePending = false;

	public static int solutionCount;

	/**
	 * Tile pairs in the order generatePyramid dealt them, which is a valid removal order.
	 */
	public static int[][] solutionPairs;

	public static boolean newBestTime = false;

	public static boolean levelWon = false;

	public static boolean levelNext = false;

	public static boolean timeOut = false;

	/**
	 * 1 if the selection was made from the forward side, 2 otherwise.
	 */
	public static int selectedSide;

	public static int strideY;

	public static int strideZ;

	/**
	 * Single pending state, -1 when empty; a later queueState call before processing replaces the
	 * earlier one.
	 */
	public static int pendingState = -1;

	/**
	 * boundsDirty and selectDirty ask updateSpriteTransforms to recompute marker boxes; update
	 * clears both after every frame.
	 */
	public static boolean boundsDirty;

	public static boolean selectDirty;

	public static boolean visualDirty = true;

	/**
	 * Long.MIN_VALUE means no previous frame, so updateFrameTime skips the first delta after a
	 * reset.
	 */
	private static long lastFrameMillis = Long.MIN_VALUE;

	/**
	 * Any nonzero busy counter makes needsRedraw report true outside the animated states.
	 */
	public static int busyA = 0;

	public static int busyB = 0;

	public static int busyC = 0;

	public static int busyD = 0;

	/**
	 * Cell type codes: EMPTY_CELL is a free or removed cell, and NO_FACE is an occupied slot
	 * that has no face yet. During generation a placed face t is stored as t - 50 (always below
	 * -2). Afterwards faces are 0..41, and the empty layout uses 49 or 50.
	 */
	public static final byte NO_FACE = -2;

	public static final byte EMPTY_CELL = -1;

	/**
	 * The remainder lies strictly between -bound and bound before Math.abs, so the result is in
	 * 0..bound-1; bound must be positive.
	 */
	private static int nextRandomIndex(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	private static boolean isInRange(int value, int limit) {
		return value >= 0 && value < limit;
	}

	/**
	 * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root.
	 */
	private static DataInputStream openResource(String resName) {
		return new DataInputStream(App.instance.getClass()
				.getResourceAsStream("/" + resName));
	}

	/**
	 * Without a prefix, Class.getResourceAsStream resolves a name not starting with '/' relative
	 * to the class's package. Stores the result in resourceStream for the read helpers.
	 */
	public static final DataInputStream openFileStream(String resName) {
		resourceStream = null;
		Engine.printLine("setFileStream:" + resName + " : M._instance="
				+ App.instance);
		InputStream is = App.instance.getClass().getResourceAsStream(resName);
		Engine.printLine("is:" + is);
		return resourceStream = is == null ? null : new DataInputStream(is);
	}

	/**
	 * readFully throws EOFException if fewer than iCount bytes remain.
	 */
	public static final byte[] readBytes(int iCount) throws Exception {
		byte[] t_out = new byte[iCount];
		resourceStream.readFully(t_out);
		return t_out;
	}

	/**
	 * Each byte is sign-extended, so values lie in -128..127.
	 */
	public static short[] readSignedBytes(int iCount) throws Exception {
		short[] t_out = new short[iCount];
		for (int i = 0; i < iCount; i++)
			t_out[i] = resourceStream.readByte();
		return t_out;
	}

	/**
	 * A count of zero returns null, not an empty array.
	 */
	public static short[] readShorts(int iCount) throws Exception {
		short[] t_out = iCount == 0 ? null : new short[iCount];
		for (int i = 0; i < iCount; i++)
			t_out[i] = resourceStream.readShort();
		return t_out;
	}

	/**
	 * Advances resourceStream by up to iCount bytes through InputStream.skip.
	 */
	public static final void skipBytes(int iCount) throws Exception {
		resourceStream.skip(iCount);
	}

	/**
	 * Digit codes give their character code only when asNumber is set, else 0. Codes 6 and 7,
	 * either sign, map to actions 15 and 16. Other codes go to getGameAction with their original
	 * sign, and any exception there yields 0.
	 */
	private static int getKeyAction(int code, boolean asNumber) {
		int originalCode = code;
		if (code < 0)
			code = -code;
		if (code >= '0' && code <= '9')
			return asNumber ? code : 0;
		try {
			switch (code) {
			case 6:
				return 15;
			case 7:
				return 16;
			default:
				return GameCanvas.instance.getGameAction(originalCode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Engine.printLine("Utils.getKeyAction: " + ex.toString());
			return 0;
		}
	}

	/**
	 * A non-null dst is reused and must be at least src.length long; a null src returns null
	 * without touching dst.
	 */
	private static int[] copyIntArray(int[] dst, int[] src) {
		if (src == null)
			return null;
		if (dst == null)
			dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	private static byte[] copyByteArray(byte[] dst, byte[] src) {
		if (src == null)
			return null;
		if (dst == null)
			dst = new byte[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	/**
	 * Builds the floor square root one bit at a time from 2^15 down. Each trial (2*root+bit)*bit
	 * equals (root+bit)^2 - root^2, so subtracting it keeps lArg as the remainder. Example: 100
	 * takes bit 8 (remainder 36), skips 4 (80 > 36), takes 2 (36 <= 36) and skips 1, giving 10.
	 */
	public static final int integerSqrt(long lArg) {
		int t_iSqrt = 0;
		int t_iBit = 32768;
		int t_iBitPos = 15;
		do {
			int t_iShift = t_iBitPos;
			t_iBitPos = t_iShift - 1;
			int t_iTry = (t_iSqrt << 1) + t_iBit << t_iShift;
			if (lArg >= t_iTry) {
				t_iSqrt += t_iBit;
				lArg -= t_iTry;
			}
		} while ((t_iBit >>= 1) > 0);
		return t_iSqrt;
	}

	/**
	 * Writes into the existing cellTypes array; a null source leaves the cells unchanged.
	 */
	private static void restoreCells(byte[] src) {
		copyByteArray(cellTypes, src);
	}

	/**
	 * Only one state can wait; when a handler queues several, the last call wins.
	 */
	public static void queueState(int nState) {
		pendingState = nState;
	}

	private static boolean isFirstPlayFrame() {
		return state == 1 && previousState == 0;
	}

	private static int getTileCount() {
		return tileCount;
	}

	private static int[] cellBounds(int[] dst, int[] src) {
		return cellBoundsAt(dst, src[0], src[1], src[2]);
	}

	/**
	 * The box is 30 by 40 by 7 pixels while cells step 15, 20 and 7, so a tile spans two columns
	 * and two rows. Example: cell (2,1,0) gives x 30..60, y 20..60, z 0..7.
	 */
	private static int[] cellBoundsAt(int[] dst, int tx, int ty, int tz) {
		if (dst == null)
			dst = new int[6];
		int x = cellToPixelX(tx);
		int y = cellToPixelY(ty);
		int z = cellToPixelZ(tz);
		dst[0] = x;
		dst[1] = x + 30;
		dst[2] = y;
		dst[3] = y + 40;
		dst[4] = z;
		dst[5] = z + 7;
		return dst;
	}

	private static int cellToPixelX(int gridX) {
		return gridX * 15;
	}

	private static int cellToPixelY(int gridY) {
		return gridY * 20;
	}

	private static int cellToPixelZ(int gridZ) {
		return gridZ * 7;
	}

	private static int cellIndexOf(int[] cell) {
		return cellIndex(cell[0], cell[1], cell[2]);
	}

	/**
	 * Any coordinate outside the grid gives -1, which cellTypeByIndex reads as EMPTY_CELL. Example
	 * with dimX 10 and dimY 8: (3,2,1) gives 3 + 20 + 80 = 103.
	 */
	private static int cellIndex(int x, int y, int z) {
		if (!isInRange(x, dimX))
			return -1;
		if (!isInRange(y, dimY))
			return -1;
		if (!isInRange(z, dimZ))
			return -1;
		return x + strideY * y + strideZ * z;
	}

	/**
	 * Inverse of cellIndex: 103 with strides 10 and 80 gives z 1, remainder 23, y 2, x 3. An index
	 * outside cellTypes is logged and returns null.
	 */
	private static int[] indexToCell(int[] dst, int idx) {
		if (!isInRange(idx, cellTypes.length)) {
			Engine.error("getCell: " + idx + "; " + cellTypes.length);
			return null;
		}
		if (dst == null)
			dst = new int[3];
		dst[2] = idx / strideZ;
		int rem = idx - dst[2] * strideZ;
		dst[1] = rem / strideY;
		dst[0] = rem - dst[1] * strideY;
		return dst;
	}

	private static int tileIndex(int tile) {
		return tileIndices[tile];
	}

	private static void setTileIndex(int tile, int index) {
		tileIndices[tile] = (short) index;
	}

	private static int[] cellOfTile(int[] dst, int tile) {
		return indexToCell(dst, tileIndex(tile));
	}

	/**
	 * Out-of-range indices read as -1, the EMPTY_CELL code, so the grid edge behaves like empty
	 * neighbours.
	 */
	private static byte cellTypeByIndex(int idx) {
		if (isInRange(idx, cellTypes.length))
			return cellTypes[idx];
		return -1;
	}

	private static byte cellTypeAt(int x, int y, int z) {
		return cellTypeByIndex(cellIndex(x, y, z));
	}

	/**
	 * A negative layer, which findTopCell can return, reads as empty without indexing.
	 */
	private static byte cellTypeAtCell(int[] cell) {
		if (cell[2] >= 0)
			return cellTypeByIndex(cellIndex(cell[0], cell[1], cell[2]));
		return -1;
	}

	/**
	 * Writes outside the grid are silently ignored.
	 */
	private static void setCellType(int cellIndex, int value) {
		if (isInRange(cellIndex, cellTypes.length))
			cellTypes[cellIndex] = (byte) value;
	}

	/**
	 * The index -1 (no tile) reports NO_FACE instead of reading the array.
	 */
	private static int tileType(int tile) {
		if (tile == -1)
			return -2;
		return cellTypeByIndex(tileIndex(tile));
	}

	private static void setTileType(int tile, int value) {
		setCellType(tileIndex(tile), value);
	}

	/**
	 * Linear scan returning the first tile whose cell index equals value, or -1.
	 */
	private static int findTileIndex(int value) {
		for (int i = 0; i < tileIndices.length; i++) {
			if (tileIndices[i] == value)
				return i;
		}
		return -1;
	}

	/**
	 * A cell outside the grid produces index -1 before the search.
	 */
	private static int findTileOf(int[] cell) {
		if (cell == null)
			return -1;
		return findTileIndex(cellIndexOf(cell));
	}

	/**
	 * Builds the layout resource name from the level number; errors while closing are ignored.
	 */
	public static void loadLevel(int levelNum) {
		DataInputStream pin = openResource("p/lm" + levelNum);
		parseLevel(levelNum, pin);
		try {
			pin.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a short time limit, then unsigned bytes for tile count, segment count, dimX, dimY and
	 * dimZ, then per segment a count and a start x, y, z. Read errors are printed and setup
	 * continues with what was read.
	 */
	private static void parseLevel(final int t_iLvl,
			final DataInputStream t_isLvl) {
		try {
			state = 0;
			levelTimes[t_iLvl - 1] = t_isLvl.readShort();
			// Timer mode 1 starts from the level limit and mode 0 from zero; any other mode leaves
			// remainingTime as it was.
			if (timerMode == 1)
				remainingTime = levelTimes[currentLevel - 1];
			else if (timerMode == 0)
				remainingTime = 0;
			Engine.printLine("\n--------------------------");
			Engine.printLine("GameData._arrTimesForLevel[" + t_iLvl + "] = "
					+ levelTimes[t_iLvl - 1]);
			Engine.printLine("--------------------------\n");
			tileCount = t_isLvl.readUnsignedByte();
			int t_iSegmentCount = t_isLvl.readUnsignedByte();
			dimX = t_isLvl.readUnsignedByte();
			dimY = t_isLvl.readUnsignedByte();
			dimZ = t_isLvl.readUnsignedByte();
			strideY = dimX;
			strideZ = dimX * dimY;
			cellTypes = new byte[strideZ * dimZ];
			// Every cell starts empty; only segment cells become NO_FACE slots.
			for (int i = 0; i < cellTypes.length; i++)
				cellTypes[i] = EMPTY_CELL;
			tileIndices = new short[getTileCount()];
			for (int i = 0; i < getTileCount(); i++)
				tileIndices[i] = -1;
			int idx = 0;
			for (int i = 0; i < t_iSegmentCount; i++) {
				int count = t_isLvl.readUnsignedByte();
				int x = t_isLvl.readUnsignedByte();
				int y = t_isLvl.readUnsignedByte();
				int z = t_isLvl.readUnsignedByte();
				// Each segment is a horizontal run of tiles two cells apart. Example: count 3
				// starting at (1,0,0) fills cells 1, 3 and 5 with consecutive tile numbers.
				short index = (short) cellIndex(x, y, z);
				for (int j = 0; j < count; j++) {
					setTileIndex(idx++, index);
					setCellType(index, NO_FACE);
					index += 2;
				}
			}
			forward = true;
			Engine.printLine("");
			Engine.printLine("iFishCount: " + tileCount);
			Engine.printLine("DimX: " + dimX);
			Engine.printLine("DimY: " + dimY);
			Engine.printLine("DimZ: " + dimZ);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		// The cursor starts on the cell of the last tile read.
		cursorPos = cellOfTile(cursorPos, getTileCount() - 1);
		selectedPos = null;
		// Up maps to action 3, whose naviUpDown(1) decreases y, and Down to action 2, which
		// increases y.
		naviDownKey = 2;
		naviUpKey = 3;
		naviLeftKey = 0;
		naviRightKey = 1;
		// One row per tile, more than the tileCount/2 moves a level can hold.
		moveHistory = new int[getTileCount()][8];
		moveCount = 0;
		// Restoring replays saved moves through state 27; an empty layout queues no state and
		// computes no counts; a fresh deal backs up the cells and starts state 19.
		if (restoreState) {
			solutionCount = getTileCount() / 2;
			restoreCells(savedLevelData);
			if (savedMoveCount > 0)
				replayPending = true;
			remainingTiles = countRemainingTiles();
			availablePairs = findAvailablePairs();
			queueState(27);
		} else if (generateEmpty) {
			generateEmptyPyramid();
			generateEmpty = false;
		} else {
			generatePyramid();
			cellTypesBackup = new byte[strideZ * dimZ];
			copyByteArray(cellTypesBackup, cellTypes);
			remainingTiles = countRemainingTiles();
			availablePairs = findAvailablePairs();
			queueState(19);
		}
		refreshBounds();
	}

	/**
	 * Resets frame timing so load time does not count toward stateElapsed, then recomputes cursor
	 * and selection tiles. Saved bounds and timer are applied after the defaults so they win.
	 */
	private static void refreshBounds() {
		lastFrameMillis = Long.MIN_VALUE;
		boundsDirty = true;
		selectDirty = true;
		cursorIdx = findTileOf(cursorPos);
		canSelect = isTileFree(cursorIdx, forward);
		selectedIdx = findTileOf(selectedPos);
		navMinX = 0;
		navMaxX = dimX - 1;
		navMinY = 0;
		navMaxY = dimY - 1;
		selectionPending = false;
		if (restoreState) {
			remainingTime = savedTime;
			timerMode = savedTimerMode;
			forward = savedForward;
			navMinX = savedNavMinX;
			navMaxX = savedNavMaxX;
			navMinY = savedNavMinY;
			navMaxY = savedNavMaxY;
			restoreState = false;
		}
	}

	/**
	 * Gives every tile face 49 if the current level was cleared before, 50 otherwise.
	 */
	private static void generateEmptyPyramid() {
		Engine.printLine("generatedEmptyPyramide");
		for (int i = 0; i < getTileCount(); i++)
			setTileType(i, levelCleared[currentLevel - 1] ? 49 : 50);
		Engine.printLine("end generatedEmptyPyramide");
	}

	private static void clearPyramid() {
		for (int i = 0; i < getTileCount(); i++)
			setTileType(i, NO_FACE);
	}

	/**
	 * Deals faces so the layout is always solvable. Tiles are picked in pairs among those free
	 * with respect to still-unfaced tiles, and the picking order is recorded in solutionPairs as a
	 * valid removal order.
	 */
	private static void generatePyramid() {
		Engine.printLine("generatedPyramide");
		boolean bLayerA = false;
		boolean bLayerB = false;
		boolean bCounting = true;
		int t_iTileCount = getTileCount();
		int t_iSlots = 0;
		int t_iCycles = 0;
		// count how many full tile sets are needed for this layout
		while (bCounting) {
			// Each cycle adds 140 slots, and the two 4-slot additions happen once overall.
			// Example: 144 tiles need one cycle (140 then 144); 150 tiles exceed 148 and need a
			// second cycle.
			t_iCycles++;
			t_iSlots += 36;
			if (t_iTileCount > t_iSlots)
				t_iSlots += 36;
			if (t_iTileCount > t_iSlots)
				t_iSlots += 36;
			if (t_iTileCount > t_iSlots)
				t_iSlots += 16;
			if (t_iTileCount > t_iSlots)
				t_iSlots += 16;
			if (t_iTileCount > t_iSlots && !bLayerA) {
				t_iSlots += 4;
				bLayerA = true;
			}
			if (t_iTileCount > t_iSlots && !bLayerB) {
				t_iSlots += 4;
				bLayerB = true;
			}
			if (t_iTileCount <= t_iSlots)
				bCounting = false;
		}
		Engine.printLine("iTileCycles = " + t_iCycles);
		// Rows are faces 0..41 and columns count uses; one use deals a pair of that face, so a
		// plain face can be dealt 2*cycles times.
		boolean[][] bTilesUsed = new boolean[42 * t_iCycles][2 * t_iCycles];
		int[] arrFreeTiles = new int[getTileCount()];
		boolean bInGeneration = true;
		boolean bNotZeroLayers = true;
		Engine.printLine("------------------------------");
		Engine.printLine("Generation tiles");
		Engine.printLine("------------------------------");
		solutionPairs = new int[getTileCount() / 2][2];
		solutionCount = 0;
		try {
			while (bInGeneration) {
				int t_iFreeTileCount = 0;
				for (int i = 0; i < tileCount; i++) {
					// Collects tiles still without a face whose sides and layer above are clear of
					// other unfaced tiles.
					if (isTileSelectable(i)) {
						arrFreeTiles[t_iFreeTileCount] = i;
						t_iFreeTileCount++;
					}
				}
				Engine.printLine("iFreeFishCount = " + t_iFreeTileCount);
				Engine.printLine("------------------------------");
				// A single free tile cannot be paired, so the whole deal restarts; bNotZeroLayers
				// stops this call from shifting faces the nested call already shifted.
				if (t_iFreeTileCount == 1) {
					clearPyramid();
					generatePyramid();
					bNotZeroLayers = false;
					break;
				}
				// With no free tiles the loop ends after this pass; the pair step below is skipped
				// because 0/2 is below 1.
				if (t_iFreeTileCount == 0)
					bInGeneration = false;
				int t_iSelectedA = -3;
				int t_iSelectedB = -4;
				// Needs at least two free tiles.
				if (1 <= t_iFreeTileCount / 2) {
					int t_iRandom;
					boolean bSelA = false;
					boolean bSelB = false;
					// Taken entries are overwritten with -1, so A and B are always different
					// tiles; with only two free tiles the loop redraws until both hit distinct
					// entries.
					while (bSelA == false || bSelB == false) {
						if (!bSelA) {
							t_iRandom = nextRandomIndex(t_iFreeTileCount);
							Engine.printLine("Select A. iRnd = " + t_iRandom);
							if ((t_iSelectedA = arrFreeTiles[t_iRandom]) != -1) {
								arrFreeTiles[t_iRandom] = -1;
								bSelA = true;
							}
						}
						if (!bSelB) {
							t_iRandom = nextRandomIndex(t_iFreeTileCount);
							Engine.printLine("Select B. iRnd = " + t_iRandom);
							if ((t_iSelectedB = arrFreeTiles[t_iRandom]) != -1) {
								arrFreeTiles[t_iRandom] = -1;
								bSelB = true;
							}
						}
						if (bSelA && bSelB)
							break;
					}
					Engine.printLine("SelectedAB");
					boolean bTileSelected = false;
					int t_iTileA = 0;
					int t_iTileB = 0;
					// Draws faces until one has an unused slot; faces 0..30, 35, 40 and 41 pair
					// with themselves.
					while (!bTileSelected) {
						int iRnd = nextRandomIndex(42);
						Engine.printLine("iRnd from TILE_COUNT = " + iRnd);
						if (iRnd >= 0 && iRnd <= 30 || iRnd == 35
								|| iRnd == 40 || iRnd == 41) {
							for (int iTile = 0; iTile < 2 * t_iCycles; iTile++)
								if (!bTilesUsed[iRnd][iTile]) {
									t_iTileA = iRnd;
									t_iTileB = iRnd;
									bTilesUsed[iRnd][iTile] = true;
									bTileSelected = true;
									Engine.printLine("iRnd = " + iRnd
											+ "; iTile = " + iTile);
									break;
								}
						} else if (iRnd >= 31 && iRnd <= 34) {
							// tiles 31..34 match each other in pairs
							if (iRnd == 31
									&& (!bTilesUsed[31][0] || !bTilesUsed[31][1])
									|| iRnd == 32
									&& (!bTilesUsed[32][0] || !bTilesUsed[32][1])) {
								// Drawing 31 or 32 yields the fixed pair 31 with 32 and marks
								// columns 0 and 1 of both, so the same happens for 33 with 34.
								t_iTileA = 31;
								t_iTileB = 32;
								bTilesUsed[31][0] = true;
								bTilesUsed[32][0] = true;
								bTilesUsed[31][1] = true;
								bTilesUsed[32][1] = true;
								bTileSelected = true;
							} else if (iRnd == 33
									&& (!bTilesUsed[33][0] || !bTilesUsed[33][1])
									|| iRnd == 34
									&& (!bTilesUsed[34][0] || !bTilesUsed[34][1])) {
								t_iTileA = 33;
								t_iTileB = 34;
								bTilesUsed[33][0] = true;
								bTilesUsed[34][0] = true;
								bTilesUsed[33][1] = true;
								bTilesUsed[34][1] = true;
								bTileSelected = true;
							}
						} else if (iRnd >= 36 && iRnd <= 39) {
							// tiles 36..39 match each other in pairs
							if (iRnd == 36
									&& (!bTilesUsed[36][0] || !bTilesUsed[36][1])
									|| iRnd == 38
									&& (!bTilesUsed[38][0] || !bTilesUsed[38][1])) {
								// Faces 36 and 38 form one pair and 37 and 39 the other, each
								// marked used in columns 0 and 1.
								t_iTileA = 36;
								t_iTileB = 38;
								bTilesUsed[36][0] = true;
								bTilesUsed[38][0] = true;
								bTilesUsed[36][1] = true;
								bTilesUsed[38][1] = true;
								bTileSelected = true;
							} else if (iRnd == 37
									&& (!bTilesUsed[37][0] || !bTilesUsed[37][1])
									|| iRnd == 39
									&& (!bTilesUsed[39][0] || !bTilesUsed[39][1])) {
								t_iTileA = 37;
								t_iTileB = 39;
								bTilesUsed[37][0] = true;
								bTilesUsed[39][0] = true;
								bTilesUsed[37][1] = true;
								bTilesUsed[39][1] = true;
								bTileSelected = true;
							}
						}
					}
					// store with an offset so placed tiles no longer count as free
					if (t_iSelectedA >= 0)
						setTileType(t_iSelectedA, t_iTileA - 50);
					if (t_iSelectedB >= 0)
						setTileType(t_iSelectedB, t_iTileB - 50);
					// Example: face 7 is stored as -43, which isSelectable rejects and isCellFree
					// does not count as blocking.
					if (t_iSelectedA >= 0 && t_iSelectedB >= 0) {
						solutionPairs[solutionCount][0] = t_iSelectedA;
						solutionPairs[solutionCount][1] = t_iSelectedB;
						solutionCount++;
					}
				}
			}
		} catch (final Exception ex) {
			// A failure is printed and the face shift below still runs.
			ex.printStackTrace();
			Engine.printLine("GameLogic.generatePyramide: " + ex.toString());
		}
		// Shifts stored faces back from t - 50 to 0..41. Slots still NO_FACE are left as they
		// are.
		if (bNotZeroLayers)
			for (int i = 0; i < getTileCount(); i++) {
				int t_iTypeX = tileType(i);
				if (t_iTypeX != NO_FACE)
					setTileType(i, t_iTypeX + 50);
			}
		Engine.printLine("End generatedPyramide");
	}

	private static boolean isNonZero(int value) {
		return value != 0;
	}

	/**
	 * Example: clearBit(1, 15) gives 13.
	 */
	private static int clearBit(int bit, int mask) {
		return mask & ~(1 << bit);
	}

	/**
	 * Mask bits are the four quarters of the column: 0 (-x,-y), 1 (+x,-y), 2 (-x,+y), 3 (+x,+y).
	 * Occupied neighbours on this layer clear the quarters they overlap. It recurses away from the
	 * viewer until the column's own cell is occupied or every quarter is covered, returning that
	 * layer, or -1 past the grid.
	 */
	private static int findTopCell(int x, int y, int z, int mask) {
		if (z < 0 || z >= dimZ)
			return -1;
		if (cellTypeAt(x, y, z) != EMPTY_CELL)
			return z;
		if (cellTypeAt(x - 1, y - 1, z) != EMPTY_CELL)
			mask = clearBit(0, mask);
		if (cellTypeAt(x, y - 1, z) != EMPTY_CELL)
			mask = clearBit(1, clearBit(0, mask));
		if (cellTypeAt(x + 1, y - 1, z) != EMPTY_CELL)
			mask = clearBit(1, mask);
		if (cellTypeAt(x - 1, y, z) != EMPTY_CELL)
			mask = clearBit(2, clearBit(0, mask));
		if (cellTypeAt(x + 1, y, z) != EMPTY_CELL)
			mask = clearBit(3, clearBit(1, mask));
		if (cellTypeAt(x - 1, y + 1, z) != EMPTY_CELL)
			mask = clearBit(2, mask);
		if (cellTypeAt(x, y + 1, z) != EMPTY_CELL)
			mask = clearBit(3, clearBit(2, mask));
		if (cellTypeAt(x + 1, y + 1, z) != EMPTY_CELL)
			mask = clearBit(3, mask);
		if (!isNonZero(mask))
			return z;
		if (forward)
			return findTopCell(x, y, z - 1, mask);
		else
			return findTopCell(x, y, z + 1, mask);
	}

	/**
	 * Checks only the eight same-layer neighbours, not the cell itself.
	 */
	private static boolean neighboursEmpty(int x, int y, int z) {
		return cellTypeAt(x - 1, y, z) == EMPTY_CELL
				&& cellTypeAt(x - 1, y - 1, z) == EMPTY_CELL
				&& cellTypeAt(x - 1, y + 1, z) == EMPTY_CELL
				&& cellTypeAt(x, y - 1, z) == EMPTY_CELL
				&& cellTypeAt(x, y + 1, z) == EMPTY_CELL
				&& cellTypeAt(x + 1, y - 1, z) == EMPTY_CELL
				&& cellTypeAt(x + 1, y, z) == EMPTY_CELL
				&& cellTypeAt(x + 1, y + 1, z) == EMPTY_CELL;
	}

	/**
	 * Sets dst[2] to the first occupied layer from the viewer's side. At the first layer with
	 * occupied neighbours it defers to findTopCell and returns null when no tile lies there. If
	 * every layer is empty around the column, dst[2] keeps its old value.
	 */
	private static int[] findCursorCell(int[] dst, boolean bTopDown) {
		int x = dst[0], y = dst[1];
		Engine.warnUnless(isInRange(x, dimX), "findCursorCellByXY: " + x
				+ "; " + dimX);
		Engine.warnUnless(isInRange(y, dimY), "findCursorCellByXY: " + y
				+ "; " + dimY);
		if (bTopDown) {
			for (int z = dimZ - 1; z >= 0; z--) {
				if (cellTypeAt(x, y, z) != EMPTY_CELL) {
					dst[2] = z;
					return dst;
				}
				if (neighboursEmpty(x, y, z))
					continue;
				dst[2] = findTopCell(x, y, z, 15);
				if (findTileOf(dst) == -1)
					dst = null;
				return dst;
			}
			return dst;
		}
		for (int z = 0; z < dimZ; z++) {
			if (cellTypeAt(x, y, z) != EMPTY_CELL) {
				dst[2] = z;
				break;
			}
			if (neighboursEmpty(x, y, z))
				continue;
			dst[2] = findTopCell(x, y, z, 15);
			if (findTileOf(dst) == -1)
				dst = null;
			break;
		}
		return dst;
	}

	/**
	 * Same search as findCursorCell, but writes cursorPos, cursorIdx and canSelect. canSelect
	 * becomes true only when the column's own cell is occupied; refreshCursor then replaces it
	 * with the real freedom test.
	 */
	private static void updateCursor() {
		canSelect = false;
		cursorIdx = -1;
		int x = cursorPos[0], y = cursorPos[1];
		Engine.errorUnless(isInRange(x, dimX), "findCursorCellByXY: " + x
				+ "; " + dimX);
		Engine.errorUnless(isInRange(y, dimY), "findCursorCellByXY: " + y
				+ "; " + dimY);
		if (forward) {
			for (int z = dimZ - 1; z >= 0; z--) {
				if (cellTypeAt(x, y, z) != EMPTY_CELL) {
					cursorPos[2] = z;
					canSelect = true;
					cursorIdx = findTileOf(cursorPos);
					return;
				}
				if (neighboursEmpty(x, y, z))
					continue;
				cursorPos[2] = findTopCell(x, y, z, 15);
				cursorIdx = findTileOf(cursorPos);
				// When nothing lies under the cursor and the search reached layer 0, the cursor
				// keeps the layer where the column first had neighbours.
				if (cursorIdx == -1 && cursorPos[2] == 0)
					cursorPos[2] = z;
				return;
			}
			return;
		}
		for (int z = 0; z < dimZ; z++) {
			if (cellTypeAt(x, y, z) != EMPTY_CELL) {
				cursorPos[2] = z;
				canSelect = true;
				cursorIdx = findTileOf(cursorPos);
				return;
			}
			if (neighboursEmpty(x, y, z))
				continue;
			cursorPos[2] = findTopCell(x, y, z, 15);
			cursorIdx = findTileOf(cursorPos);
			if (cursorIdx == -1 && cursorPos[2] == dimZ - 1)
				cursorPos[2] = z;
			return;
		}
	}

	/**
	 * A tile can be taken when at least one side (cells at x-2 or x+2 over three rows) is empty.
	 * Nothing with a face or NO_FACE may lie in the 3x3 area on any layer between it and the
	 * viewer. Generation placeholders below -2 do not block.
	 */
	private static boolean isCellFree(int[] cellPos, boolean bTopDown) {
		int x = cellPos[0];
		int y = cellPos[1];
		int z = cellPos[2];
		int t_iLL = 0;
		int t_iLR = 0;
		// The side test counts any non-empty code, so generation placeholders block sides here.
		// Example: a tile at x 4 with neighbours at x 2 and x 6 on its layer is blocked.
		t_iLL |= cellTypeAt(x - 2, y - 1, z) == EMPTY_CELL ? 0 : 1;
		t_iLL |= cellTypeAt(x - 2, y, z) == EMPTY_CELL ? 0 : 1;
		t_iLL |= cellTypeAt(x - 2, y + 1, z) == EMPTY_CELL ? 0 : 1;
		t_iLR |= cellTypeAt(x + 2, y - 1, z) == EMPTY_CELL ? 0 : 1;
		t_iLR |= cellTypeAt(x + 2, y, z) == EMPTY_CELL ? 0 : 1;
		t_iLR |= cellTypeAt(x + 2, y + 1, z) == EMPTY_CELL ? 0 : 1;
		if (t_iLL != 0 && t_iLR != 0)
			return false;
		byte t_iCell;
		// Top-down checks layers above z, the other side checks layers below, each over the 3 by 3
		// cells around x, y.
		if (bTopDown) {
			for (int iz = dimZ - 1; iz > z; iz--) {
				for (int iy = y - 1; iy <= y + 1; iy++)
					for (int ix = x - 1; ix <= x + 1; ix++) {
						t_iCell = cellTypeAt(ix, iy, iz);
						if (t_iCell == NO_FACE || t_iCell >= 0)
							return false;
					}
			}
		} else
			for (int iz = 0; iz < z; iz++) {
				for (int iy = y - 1; iy <= y + 1; iy++)
					for (int ix = x - 1; ix <= x + 1; ix++) {
						t_iCell = cellTypeAt(ix, iy, iz);
						if (t_iCell >= 0 || t_iCell == NO_FACE)
							return false;
					}
			}
		return true;
	}

	/**
	 * Used only while dealing, so only unfaced NO_FACE cells block, and only the layer directly
	 * above is checked. A cell already given a face in this deal (below -2) is rejected.
	 */
	private static boolean isSelectable(final int[] t_iaCell) {
		int x = t_iaCell[0];
		int y = t_iaCell[1];
		int z = t_iaCell[2];
		int t_iLL = 0;
		int t_iLR = 0;
		// Only unfaced NO_FACE neighbours block, so tiles dealt earlier in this pass count as
		// already removed.
		t_iLL |= cellTypeAt(x - 2, y - 1, z) == NO_FACE ? 1 : 0;
		t_iLL |= cellTypeAt(x - 2, y, z) == NO_FACE ? 1 : 0;
		t_iLL |= cellTypeAt(x - 2, y + 1, z) == NO_FACE ? 1 : 0;
		t_iLR |= cellTypeAt(x + 2, y - 1, z) == NO_FACE ? 1 : 0;
		t_iLR |= cellTypeAt(x + 2, y, z) == NO_FACE ? 1 : 0;
		t_iLR |= cellTypeAt(x + 2, y + 1, z) == NO_FACE ? 1 : 0;
		if (t_iLL != 0 && t_iLR != 0)
			return false;
		// Only the layer directly above is checked, over the 3 by 3 area.
		for (int iy = y - 1; iy <= y + 1; iy++)
			for (int ix = x - 1; ix <= x + 1; ix++)
				if (cellTypeAt(ix, iy, z + 1) == NO_FACE)
					return false;
		if (cellTypeAt(x, y, z) < -2)
			return false;
		return true;
	}

	private static boolean isTileFree(int tile, boolean bTopDown) {
		return isCellFree(indexToCell(null, tileIndex(tile)), bTopDown);
	}

	private static boolean isTileSelectable(int tile) {
		return isSelectable(indexToCell(null, tileIndex(tile)));
	}

	/**
	 * Marks bounds and visuals dirty so the next update moves the cursor markers.
	 */
	private static void refreshCursor() {
		updateCursor();
		if (cursorIdx != -1)
			canSelect = isTileFree(cursorIdx, forward);
		boundsDirty = true;
		visualDirty = true;
	}

	private static void moveCursorUp() {
		System.arraycopy(naviUpDown(-1, cursorPos), 0, cursorPos, 0, 3);
		refreshCursor();
	}

	private static void moveCursorDown() {
		System.arraycopy(naviUpDown(1, cursorPos), 0, cursorPos, 0, 3);
		refreshCursor();
	}

	private static void moveCursorLeft() {
		System.arraycopy(naviLeftRight(-1, cursorPos), 0, cursorPos, 0, 3);
		refreshCursor();
	}

	private static void moveCursorRight() {
		System.arraycopy(naviLeftRight(1, cursorPos), 0, cursorPos, 0, 3);
		refreshCursor();
	}

	/**
	 * Steps x by direction, mirrored when viewing the back, wrapping inside navMinX..navMaxX.
	 * Example: bounds 2..7, x 7, step +1: 2 + (-2 + 7 + 1 + 6) % 6 = 2. Landing on an empty
	 * interior column with nothing visible in the rows above and below skips one more column.
	 */
	private static int[] naviLeftRight(int direction, int[] cellPos) {
		try {
			int t_iDirForward = forward ? 1 : -1;
			int[] tmp = new int[3];
			int t_iX = cellPos[0];
			int[] t_iaNext = new int[3];
			System.arraycopy(cellPos, 0, t_iaNext, 0, 3);
			int t_iStep = direction * t_iDirForward;
			int t_iMinX = navMinX;
			int t_iMaxX = navMaxX;
			int t_iRange = t_iMaxX - t_iMinX + 1;
			t_iaNext[0] = t_iMinX + (-t_iMinX + t_iX + t_iStep + t_iRange)
					% t_iRange;
			// With a range of one column x cannot change and the cell is returned as is.
			if (t_iaNext[0] != t_iX) {
				int t_iNX = t_iaNext[0];
				int t_iNY = t_iaNext[1];
				findCursorCell(t_iaNext, forward);
				if (cellTypeAtCell(t_iaNext) == EMPTY_CELL
						&& t_iNX != t_iMinX && t_iNX != t_iMaxX) {
					int t_iNeighbours = 0;
					if (t_iNY > 0) {
						copyIntArray(tmp, t_iaNext);
						tmp[1] = t_iNY - 1;
						findCursorCell(tmp, forward);
						if (cellTypeAtCell(tmp) != EMPTY_CELL)
							++t_iNeighbours;
					}
					if (t_iNY < dimY - 1) {
						copyIntArray(tmp, t_iaNext);
						tmp[1] = t_iNY + 1;
						findCursorCell(tmp, forward);
						if (cellTypeAtCell(tmp) != EMPTY_CELL)
							++t_iNeighbours;
					}
					// nothing above or below: skip over the gap
					if (t_iNeighbours == 0) {
						// This extra step wraps over the full grid width rather than the
						// navigation bounds.
						t_iaNext[0] = (t_iNX + t_iStep + dimX) % dimX;
						findCursorCell(t_iaNext, forward);
					}
				}
			}
			return t_iaNext;
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("GameLogic._naviLeftRight: " + ex.toString());
			return null;
		}
	}

	/**
	 * Moves y by minus direction within navMinY..navMaxY. Example: bounds 0..5, y 0, direction 1:
	 * 0 + (0 + 0 - 1 + 6) % 6 = 5. An empty interior row with nothing in the columns left and
	 * right is skipped once more.
	 */
	private static int[] naviUpDown(int direction, int[] cellPos) {
		try {
			int[] tmp = new int[3];
			int t_iY = cellPos[1];
			int[] t_iaNext = new int[3];
			System.arraycopy(cellPos, 0, t_iaNext, 0, 3);
			int t_iNegative = direction * -1;
			int t_iMinY = navMinY;
			int t_iMaxY = navMaxY;
			int t_iRange = t_iMaxY - t_iMinY + 1;
			t_iaNext[1] = t_iMinY + (-t_iMinY + t_iY + t_iNegative + t_iRange)
					% t_iRange;
			if (t_iaNext[1] != t_iY) {
				int t_iNX = t_iaNext[0];
				int t_iNY = t_iaNext[1];
				findCursorCell(t_iaNext, forward);
				if (cellTypeAtCell(t_iaNext) == EMPTY_CELL
						&& t_iNY != t_iMinY && t_iNY != t_iMaxY) {
					int t_iNeighbours = 0;
					if (t_iNX > 0) {
						copyIntArray(tmp, t_iaNext);
						tmp[0] = t_iNX - 1;
						findCursorCell(tmp, forward);
						if (cellTypeAtCell(tmp) != EMPTY_CELL)
							++t_iNeighbours;
					}
					if (t_iNX < dimX - 1) {
						copyIntArray(tmp, t_iaNext);
						tmp[0] = t_iNX + 1;
						findCursorCell(tmp, forward);
						if (cellTypeAtCell(tmp) != EMPTY_CELL)
							++t_iNeighbours;
					}
					if (t_iNeighbours == 0) {
						// Subtracting direction repeats the first step's sign; this wrap uses the
						// full grid height.
						t_iaNext[1] = (t_iNY - direction + dimY) % dimY;
						findCursorCell(t_iaNext, forward);
					}
				}
			}
			return t_iaNext;
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("GameLogic._naviUpDown: " + ex.toString());
			return null;
		}
	}

	/**
	 * Actions 0..3 move the cursor; any other value is ignored.
	 */
	private static void moveCursorByKey(int action) {
		switch (action) {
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
	 * Action 15 in state 19 only clears inputAllowed; every other key is ignored outside play
	 * state 1. Digit keys map to 0 in getKeyAction and are re-mapped from the raw code here.
	 */
	public static void onKeyPressed(int keyCode) {
		int action = getKeyAction(keyCode, false);
		if (state == 19 && action == 15)
			inputAllowed = false;
		if (!isFirstPlayFrame())
			return;
		// number keys act as a direction pad
		switch (keyCode) {
		// Key 1 undoes the last move through state 21, and key 3 starts the pair hint through
		// state 22.
		case '1':
			queueState(21);
			break;
		case '2':
			action = Canvas.UP;
			break;
		case '3':
			queueState(22);
			break;
		case '4':
			action = Canvas.LEFT;
			break;
		case '5':
			action = Canvas.FIRE;
			break;
		case '6':
			action = Canvas.RIGHT;
			break;
		case '8':
			action = Canvas.DOWN;
			break;
		}
		// Directions go through the navi key mapping rather than straight to the moves.
		switch (action) {
		case Canvas.UP:
			moveCursorByKey(naviUpKey);
			break;
		case Canvas.LEFT:
			moveCursorByKey(naviLeftKey);
			break;
		case Canvas.RIGHT:
			moveCursorByKey(naviRightKey);
			break;
		case Canvas.DOWN:
			moveCursorByKey(naviDownKey);
			break;
		case Canvas.FIRE:
			if (canSelect)
				onTileSelect();
			break;
		// Action 15 starts the flip sequence: 3 and 5 each last 250 ms, and state 6 changes side.
		case 15:
			queueState(3);
			break;
		}
		// Debug output only; tileType reports NO_FACE for -1, and any exception here is ignored.
		try {
			Engine.printLine("cursor fish:" + tileType(cursorIdx)
					+ ";selected fish:" + tileType(selectedIdx));
		} catch (final Exception ex) {
		}
	}

	/**
	 * With nothing selected it selects via states 7 and 8; pressing the selected tile deselects
	 * it. Matching faces (equal, both in 31..34 or both in 36..39) go to removal in state 12. A
	 * mismatch first starts the hint window, and a second press on the same tile within it moves
	 * the selection there.
	 */
	private static void onTileSelect() {
		Engine.printLine("onTileSelect.Begin");
		if (!isFirstPlayFrame())
			return;
		if (cursorIdx == -1)
			return;
		int t_iTypeA;
		// -1 means the tile's cell was already cleared.
		if ((t_iTypeA = tileType(cursorIdx)) == -1)
			return;
		if (selectedIdx == -1)
			queueState(7);
		else if (cursorIdx != selectedIdx) {
			int t_iTypeB = tileType(selectedIdx);
			if (t_iTypeA == t_iTypeB
					|| (t_iTypeA >= 31 && t_iTypeA <= 34 && t_iTypeB >= 31 && t_iTypeB <= 34)
					|| (t_iTypeA >= 36 && t_iTypeA <= 39 && t_iTypeB >= 36 && t_iTypeB <= 39)) {
				selectionPending = false;
				selectMillis = 0;
				queueState(12);
			} else {
				if (lastCursorIdx != cursorIdx) {
					selectionPending = true;
					lastCursorIdx = cursorIdx;
				} else if (lastCursorIdx == cursorIdx) {
					selectionPending = false;
					selectMillis = 0;
					queueState(7);
				}
			}
		} else {
			selectedPos = null;
			selectedIdx = -1;
			selectDirty = true;
			visualDirty = true;
		}
		Engine.printLine("onTileSelect.End");
	}

	/**
	 * Dirty flags are cleared only after updateFrame consumed them, and the frame time is added
	 * last, so timed transitions see it on the next update.
	 */
	public static void update() {
		updateDelay();
		processStateChanges();
		if (state == 1)
			updateTimer();
		try {
			updateFrame();
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("Error in GameVisual.update" + ex.toString());
		}
		boundsDirty = false;
		selectDirty = false;
		updateFrameTime();
	}

	/**
	 * After a full second it counts once and sets tickPending so the following call restarts the
	 * period; milliseconds past 1000 are dropped. Example: 3725 gives hours 1, minutes 62 then 2,
	 * seconds 5.
	 */
	private static void updateTimer() {
		if (tickPending) {
			lastTickMillis = System.currentTimeMillis();
			tickPending = false;
		}
		if (System.currentTimeMillis() - lastTickMillis >= 1000L) {
			if (timerMode == 1)
				--remainingTime;
			else if (timerMode == 0)
				++remainingTime;
			tickPending = true;
		}
		if (timeBonusPending) {
			if (timerMode == 1)
				remainingTime -= 30;
			else if (timerMode == 0)
				remainingTime += 30;
			timeBonusPending = false;
		}
		hours = remainingTime / 3600;
		minutes = remainingTime / 60;
		seconds = remainingTime - minutes * 60;
		if (hours <= 0)
			hours = 0;
		if (minutes <= 0)
			minutes = 0;
		if (seconds <= 0)
			seconds = 0;
		minutes %= 60;
		// Only timer mode 1 times out, and only once remainingTime has been set above -100000.
		if (timerMode == 1 && remainingTime <= 0 && remainingTime > -100000)
			queueState(20);
	}

	/**
	 * Waits in state 23 for delayMillis while the hint markers show. A split hint's 1000 ms first
	 * half re-arms the wait and flips; state 6 then returns here because pairHintActive is still
	 * set. The final end clears the hint, applies the time penalty, and flips back if the hint had
	 * flipped.
	 */
	private static void updateDelay() {
		if (state != 23)
			return;
		if (delayPending) {
			delayStartMillis = System.currentTimeMillis();
			delayPending = false;
		}
		if (System.currentTimeMillis() - delayStartMillis <= delayMillis) {
			delayPhase = 1;
			return;
		}
		if (delayMillis == 1000 && pairSplit) {
			pairSplit = false;
			delayPending = true;
			queueState(3);
			return;
		}
		delayPhase = 2;
		pairHintActive = false;
		timeBonusPending = true;
		// If the pair hint flipped the view first (pairFlipBack), flip back. Otherwise return to
		// play.
		if (!pairFlipBack) {
			queueState(1);
			return;
		}
		queueState(3);
	}

	/**
	 * The int cast holds any realistic frame gap; the sentinel skips the gap after a reset.
	 */
	private static void updateFrameTime() {
		long t_lCur = System.currentTimeMillis();
		if (lastFrameMillis != Long.MIN_VALUE) {
			int t_iDelta = (int) (t_lCur - lastFrameMillis);
			stateElapsed += t_iDelta;
		}
		lastFrameMillis = t_lCur;
	}

	/**
	 * Drains chains queued by the handlers within one call; for example entering 17 queues 14,
	 * which queues 1. Timed transitions are then checked once with elapsed 0, so states 7 and 9
	 * move on at the next update.
	 */
	private static void processStateChanges() {
		while (pendingState != -1) {
			int t_iNext = pendingState;
			pendingState = -1;
			int t_iOld;
			previousState = t_iOld = state;
			state = t_iNext;
			stateElapsed = 0;
			Engine.printLine("============= changing State=" + t_iNext);
			onStateChanging(t_iNext);
			onStateEnter(t_iNext);
			onStateChanged(t_iNext, t_iOld);
			Engine.printLine("============= changed State=" + t_iNext);
		}
		checkAutoTransition(state, stateElapsed);
		previousState = 0;
	}

	private static void onStateEnter(int newState) {
		switch (newState) {
		// Entering play re-runs the cursor search for the current side.
		case 1:
			refreshCursor();
			return;
		case 3:
			Playback.playSound(2);
			return;
		// The sprite layout was already swapped in onStateChanging for state 4.
		case 4:
			queueState(5);
			return;
		// The logical side flips only after the camera finishes its half-turns.
		case 6:
			forward = !forward;
			refreshCursor();
			if (!pairHintActive) {
				queueState(1);
				return;
			}
			pairFlipBack = true;
			queueState(23);
			return;
		case 8:
			// selectedSide records which side the selection was made from, so the marker is
			// shown only on that side.
			selectedPos = copyIntArray(selectedPos, cursorPos);
			selectedIdx = cursorIdx;
			selectedSide = forward ? 1 : 2;
			selectDirty = true;
			queueState(1);
			return;
		// State 10 clears the selection and returns to play.
		case 10:
			selectedPos = null;
			selectedIdx = -1;
			selectDirty = true;
			visualDirty = true;
			queueState(1);
			return;
		// Sprites were hidden in onStateChanging while both tile indices were still set. No state
		// is queued here; state 12 moves to 13 after 400 ms, and replays skip the sound.
		case 12:
			removeTiles();
			selectedIdx = -1;
			selectedPos = null;
			if (!replayPending) {
				Playback.playSound(1);
				return;
			}
			break;
		// Later queueState calls replace earlier ones: 20 replaces 1 when the grid is empty, and
		// 27 or 28 replace either while replay or auto-solve is active.
		case 13:
			refreshCursor();
			selectDirty = true;
			queueState(1);
			remainingTiles = countRemainingTiles();
			availablePairs = findAvailablePairs();
			Engine.printLine("GameData._iRemainFishTiles = " + remainingTiles);
			if (remainingTiles == 0) {
				Engine.printLine("End game");
				queueState(20);
			} else {
				updateNavBounds();
			}
			if (replayPending)
				queueState(27);
			if (autoSolvePending) {
				queueState(28);
				return;
			}
			break;
		case 17:
			queueState(14);
			return;
		case 14:
			queueState(1);
			return;
		case 15:
			Engine.printLine("GameLogic.STATE_INIT_GR");
			queueState(18);
			return;
		case 16:
			queueState(17);
			return;
		// loadLevel itself queues 19, or 27 when restoring; the empty layout queues nothing.
		case 18:
			generateEmpty = false;
			loadLevel(currentLevel);
			inputAllowed = true;
			return;
		case 19:
			tickPending = true;
			minutes = 0;
			seconds = 0;
			return;
		// Mode 0 reports a new best when no score exists or the time beats it. Mode 1 reports a
		// timeout or converts the remaining time to time used. Example: limit 300, 120 left gives
		// 180, shown as 3:00.
		case 20:
			tickPending = false;
			savedLevelData = null;
			if (timerMode == 0) {
				if (GameCanvas.savedScores[currentLevel - 1] == 0)
					newBestTime = true;
				else if (remainingTime < GameCanvas.savedScores[currentLevel - 1])
					newBestTime = true;
				else
					levelWon = true;
			} else if (timerMode == 1) {
				if (remainingTime <= 0)
					timeOut = true;
				else {
					remainingTime = levelTimes[currentLevel - 1]
							- remainingTime;
					hours = remainingTime / 3600;
					minutes = remainingTime / 60;
					seconds = remainingTime - minutes * 60;
					if (hours <= 0)
						hours = 0;
					if (minutes <= 0)
						minutes = 0;
					if (seconds <= 0)
						seconds = 0;
					minutes %= 60;
					// Levels 2..29 are marked here and level 30 in the branch below; level 1 is
					// marked in neither.
					if (currentLevel != 30 && currentLevel != 1) {
						levelCleared[currentLevel - 1] = true;
						levelPassed[currentLevel - 1] = true;
					}
					if (currentLevel >= 30) {
						levelCleared[currentLevel - 1] = true;
						levelPassed[currentLevel - 1] = true;
						currentLevel = 1;
						levelWon = true;
					} else {
						++currentLevel;
						levelNext = true;
					}
				}
			}
			// Hands control back to the canvas, returns to state 0 and selects the next screen.
			GameCanvas.gameRunning = false;
			GameCanvas.releaseSceneImages(4);
			queueState(0);
			GameCanvas.nextScreen = 209;
			return;
		// Undo restores the last pair and its bounds, then recounts tiles and pairs.
		case 21:
			returnTiles();
			remainingTiles = countRemainingTiles();
			availablePairs = findAvailablePairs();
			selectedIdx = -1;
			queueState(1);
			return;
		// Shows the next pair from pairTable. Both tiles on the current side wait 2000 ms; both on
		// the other side flip first, and state 6 then enters the wait. A split pair shows 1000 ms,
		// then flips.
		case 22: {
			if (pairCount <= 0) {
				queueState(1);
				return;
			}
			pairCellA = cellOfTile(pairCellA, pairTable[pairIndex][0]);
			pairCellB = cellOfTile(pairCellB, pairTable[pairIndex][2]);
			int t_iSideA = pairTable[pairIndex][1];
			int t_iSideB = pairTable[pairIndex][3];
			pairForwardA = t_iSideA == 1;
			pairForwardB = t_iSideB == 1;
			pairIndex = (pairIndex + 1) % pairCount;
			pairHintActive = true;
			pairFlipBack = false;
			pairSplit = false;
			delayMillis = 2000;
			if (pairForwardA == pairForwardB && pairForwardA == forward) {
				queueState(23);
				return;
			}
			if (pairForwardA == pairForwardB && pairForwardA != forward) {
				queueState(3);
				return;
			}
			if (pairForwardA != pairForwardB) {
				delayMillis = 1000;
				pairSplit = true;
				queueState(23);
				return;
			}
			break;
		}
		// onStateChanging already loaded the scene resources; onStateChanged builds the sprites
		// and queues state 14.
		case 26:
			Engine.printLine("Gema.Logic.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
			loadLevel(currentLevel);
			Engine.printLine("Gema.Logic.onStateChanged;end STATE_LOADEDGAME--------------------------------------------------------------");
			return;
		// Replays one saved move per visit; state 13 returns here until moveCount reaches
		// savedMoveCount.
		case 27:
			if (!replayPending) {
				queueState(14);
				return;
			}
			if (moveCount < savedMoveCount) {
				cursorIdx = savedMoves[moveCount][0];
				selectedIdx = savedMoves[moveCount][2];
				queueState(12);
				return;
			}
			replayPending = false;
			queueState(14);
			return;
		// Each visit removes solutionPairs[moveCount] through state 12. It stops at state 20 when
		// solutionCount drops below zero or the table runs out.
		case 28:
			if (solutionCount >= 0) {
				if (solutionCount < 0) {
					autoSolvePending = false;
					queueState(20);
				}
				try {
					cursorIdx = solutionPairs[moveCount][0];
					selectedIdx = solutionPairs[moveCount][1];
				} catch (Exception ex) {
					autoSolvePending = false;
					queueState(20);
					return;
				}
				solutionCount--;
				queueState(12);
				return;
			}
			autoSolvePending = false;
			queueState(20);
			break;
		default:
			break;
		}
	}

	/**
	 * States 3 and 5 each last 250 ms, 7 and 9 advance on the next update, 12 waits 400 ms, and 19
	 * waits for inputAllowed to clear.
	 */
	private static void checkAutoTransition(int current, int elapsed) {
		switch (current) {
		case 3:
			if (elapsed >= 250) {
				queueState(4);
				return;
			}
			break;
		case 5:
			if (elapsed >= 250) {
				queueState(6);
				return;
			}
			break;
		case 7:
			if (elapsed >= 0) {
				queueState(8);
				return;
			}
			break;
		case 9:
			if (elapsed >= 0) {
				queueState(10);
				return;
			}
			break;
		case 12:
			if (elapsed >= 400) {
				queueState(13);
				return;
			}
			break;
		case 19:
			if (!inputAllowed)
				queueState(14);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the leftmost occupied column, then the rightmost, then the top and bottom rows within
	 * that span. The scan starts from the current bounds, so they only shrink. z runs to dimZ
	 * inclusive, which reads as empty.
	 */
	private static void updateNavBounds() {
		int minX = navMinX;
		int maxX = navMaxX;
		int minY = navMinY;
		int maxY = navMaxY;
		// shrink the bounds side by side to the outermost occupied column or row
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = 0; z <= dimZ; z++) {
					if (cellTypeAt(x, y, z) != EMPTY_CELL) {
						int left = x;
						for (int x2 = maxX; x2 >= left; x2--) {
							for (int y2 = minY; y2 <= maxY; y2++) {
								for (int z2 = 0; z2 <= dimZ; z2++) {
									if (cellTypeAt(x2, y2, z2) != EMPTY_CELL) {
										int right = x2;
										for (int y3 = minY; y3 <= maxY; y3++) {
											for (int x3 = left; x3 <= right; x3++) {
												for (int z3 = 0; z3 <= dimZ; z3++) {
													if (cellTypeAt(x3, y3, z3) != EMPTY_CELL) {
														int top = y3;
														for (int y4 = maxY; y4 >= top; y4--) {
															for (int x4 = left; x4 <= right; x4++) {
																for (int z4 = 0; z4 <= dimZ; z4++) {
																	if (cellTypeAt(x4, y4, z4) != EMPTY_CELL) {
																		int bottom = y4;
																		navMinX = left;
																		navMaxX = right;
																		navMinY = top;
																		navMaxY = bottom;
																		return;
																	}
																}
															}
														}
														Engine.error("updateNavBounds: no tiles.");
														return;
													}
												}
											}
										}
										Engine.error("updateNavBounds: no tiles.");
										return;
									}
								}
							}
						}
						Engine.error("updateNavBounds: no tiles.");
						return;
					}
				}
			}
		}
		Engine.error("updateNavBounds: no tiles.");
	}

	/**
	 * Records tiles, faces and bounds before clearing both cells, so returnTiles can restore them;
	 * both indices must be valid tiles.
	 */
	private static void removeTiles() {
		Engine.printLine("removeTiles");
		int t_iTileA = cursorIdx;
		int t_iTileB = selectedIdx;
		int t_iTypeA = tileType(t_iTileA);
		int t_iTypeB = tileType(t_iTileB);
		Engine.printLine("Fish 1 = " + t_iTileA + "\nFish 2 = " + t_iTileB);
		moveHistory[moveCount][0] = t_iTileA;
		moveHistory[moveCount][1] = t_iTypeA;
		moveHistory[moveCount][2] = t_iTileB;
		moveHistory[moveCount][3] = t_iTypeB;
		moveHistory[moveCount][4] = navMinX;
		moveHistory[moveCount][5] = navMaxX;
		moveHistory[moveCount][6] = navMinY;
		moveHistory[moveCount][7] = navMaxY;
		moveCount++;
		Engine.printLine("end write arrMove");
		setTileType(cursorIdx, EMPTY_CELL);
		setTileType(selectedIdx, EMPTY_CELL);
	}

	/**
	 * Does nothing when no moves exist; otherwise it pops the last row and marks it with -1.
	 */
	private static void returnTiles() {
		if (moveCount <= 0)
			return;
		Engine.printLine("returnTiles");
		undoTileA = moveHistory[moveCount - 1][0];
		undoTileB = moveHistory[moveCount - 1][2];
		int t_iTypeA = moveHistory[moveCount - 1][1];
		int t_iTypeB = moveHistory[moveCount - 1][3];
		navMinX = moveHistory[moveCount - 1][4];
		navMaxX = moveHistory[moveCount - 1][5];
		navMinY = moveHistory[moveCount - 1][6];
		navMaxY = moveHistory[moveCount - 1][7];
		setTileType(undoTileA, t_iTypeA);
		setTileType(undoTileB, t_iTypeB);
		moveHistory[moveCount - 1][0] = -1;
		moveHistory[moveCount - 1][1] = -1;
		moveHistory[moveCount - 1][2] = -1;
		moveHistory[moveCount - 1][3] = -1;
		moveHistory[moveCount - 1][4] = -1;
		moveHistory[moveCount - 1][5] = -1;
		moveHistory[moveCount - 1][6] = -1;
		moveHistory[moveCount - 1][7] = -1;
		moveCount--;
	}

	/**
	 * A tile counts as remaining while its cell is not EMPTY_CELL, including unfaced slots.
	 */
	private static int countRemainingTiles() {
		int t_iResult = 0;
		for (int i = 0; i < getTileCount(); i++)
			if (tileType(i) != EMPTY_CELL)
				t_iResult++;
		return t_iResult;
	}

	/**
	 * A free tile is recorded with side 1 if free top-down, else side 0. Each unordered matching
	 * pair is then stored once, and pairIndex restarts. Example: free faces 5, 5, 33, 31 give two
	 * pairs in a table sized 4*3/2 = 6.
	 */
	private static int findAvailablePairs() {
		int t_iResult = 0;
		int[][] t_iaArr = new int[getTileCount()][2];
		int i, j;
		for (i = 0; i < getTileCount(); i++) {
			if (isTileFree(i, true) && tileType(i) != -1) {
				t_iaArr[t_iResult][0] = i;
				t_iaArr[t_iResult][1] = 1;
			} else if (isTileFree(i, false) && tileType(i) != -1) {
				t_iaArr[t_iResult][0] = i;
				t_iaArr[t_iResult][1] = 0;
			} else
				continue;
			t_iResult++;
		}
		pairCount = 0;
		pairIndex = 0;
		pairTable = new int[t_iResult * (t_iResult - 1) / 2][4];
		boolean[][] t_bPaired = new boolean[t_iResult][t_iResult];
		for (i = 0; i < t_iResult; ++i) {
			int t_iTypeOfA = tileType(t_iaArr[i][0]);
			for (j = 0; j < t_iResult; ++j) {
				int t_iTypeOfB = tileType(t_iaArr[j][0]);
				if (i == j || t_bPaired[i][j] || t_bPaired[j][i])
					continue;
				if (t_iTypeOfA == t_iTypeOfB
						|| (t_iTypeOfA >= 31
								&& t_iTypeOfA <= 34
								&& t_iTypeOfB >= 31 && t_iTypeOfB <= 34)
						|| (t_iTypeOfA >= 36
								&& t_iTypeOfA <= 39
								&& t_iTypeOfB >= 36 && t_iTypeOfB <= 39)) {
					pairTable[pairCount][0] = t_iaArr[i][0];
					pairTable[pairCount][1] = t_iaArr[i][1];
					pairTable[pairCount][2] = t_iaArr[j][0];
					pairTable[pairCount][3] = t_iaArr[j][1];
					pairCount++;
					t_bPaired[i][j] = true;
					t_bPaired[j][i] = true;
				}
			}
		}
		return pairCount;
	}

	/**
	 * Restarts the idle sweep at 250 and 0 whole units and recentres the camera position.
	 */
	public static void resetScroll() {
		scrollX = 250 * scale;
		scrollY = 0 * scale;
		cameraX = 0;
		cameraY = 0;
		cameraZ = 0;
	}

	/**
	 * Always recreates the cursor layers; the scene reset and tile layers run only when requested.
	 */
	private static void loadLevelResources(int gamePhase, boolean reloadScene,
			boolean reloadTiles, boolean reloadSelection) {
		Engine.beginStage(gamePhase);
		if (reloadScene) {
			GameCanvas.releaseSceneImages(5);
			Engine.resetScene(1, "m");
			Engine.getRoot().setAmbientIntensity(Engine.intToFixed(8));
			Engine.getRoot().setDirIntensity(0);
		}
		if (reloadTiles) {
			createMainSprites();
			Engine.resetTicks();
			rebuildTileSprites();
		}
		if (reloadSelection)
			createSelectionSprite();
		createCursorSprites();
	}

	public static void createMainSprites() {
		tileSprites = Engine.createLayer(0);
		updateCameraSprite(tileSprites);
	}

	private static void createSelectionSprite() {
		pairSprites = Engine.createLayer(0);
		pairSprites.flags = 0;
	}

	/**
	 * Every layer except cursorSpriteA starts hidden.
	 */
	private static void createCursorSprites() {
		cursorBounds = new int[6];
		cursorSpriteA = Engine.createLayer(0);
		cursorSpriteB = Engine.createLayer(0);
		selectedSprite = Engine.createLayer(0);
		highlightSprite = Engine.createLayer(0);
		selectedSprite.flags = 0;
		highlightSprite.flags = 0;
		cursorSpriteB.flags = 0;
	}

	// texture atlas: 9 tiles of 28x38 per row
	private static int spriteOffsetX(int face) {
		return 28 * (face % 9);
	}

	/**
	 * Example: face 20 sits at column 2, row 2 of the atlas, giving offsets 56 and 76.
	 */
	private static int spriteOffsetY(int face) {
		return 38 * (face / 9);
	}

	/**
	 * Each marker layer gets two meshes from atlas faces 42, 43 or 44, offset from the tile
	 * layer's centre, with mesh 0 placed six pixels lower in y than mesh 1.
	 */
	private static void positionCursorSprites() {
		int sx = -tileSprites.sizeX() / 2 + 15;
		int sy = -tileSprites.sizeY() / 2;
		int sz = -tileSprites.sizeZ() / 2 + 20;
		cursorSpriteA.addMesh(0, spriteOffsetX(42), spriteOffsetY(42), sx,
				sy + 1 + 5, sz);
		cursorSpriteA.addMesh(1, spriteOffsetX(42), spriteOffsetY(42), sx,
				sy - 1, sz);
		cursorSpriteB.addMesh(0, spriteOffsetX(43), spriteOffsetY(43), sx,
				sy + 1 + 5, sz);
		cursorSpriteB.addMesh(1, spriteOffsetX(43), spriteOffsetY(43), sx,
				sy - 1, sz);
		selectedSprite.addMesh(0, spriteOffsetX(44), spriteOffsetY(44), sx,
				sy + 1 + 5, sz);
		selectedSprite.addMesh(1, spriteOffsetX(44), spriteOffsetY(44), sx,
				sy - 1, sz);
		highlightSprite.addMesh(0, spriteOffsetX(44), spriteOffsetY(44), sx,
				sy + 1 + 5, sz);
		highlightSprite.addMesh(1, spriteOffsetX(44), spriteOffsetY(44), sx,
				sy - 1, sz);
	}

	/**
	 * Uses the restart, lay out, rebuild, lay out again, attach sequence shared by every sprite
	 * builder here.
	 */
	private static void updateCursorSprites() {
		cursorSpriteA.restart();
		cursorSpriteB.restart();
		selectedSprite.restart();
		highlightSprite.restart();
		positionCursorSprites();
		cursorSpriteA.rebuild();
		cursorSpriteB.rebuild();
		selectedSprite.rebuild();
		highlightSprite.rebuild();
		positionCursorSprites();
		cursorSpriteA.attach();
		cursorSpriteB.attach();
		selectedSprite.attach();
		highlightSprite.attach();
	}

	private static void updateSelectionSprites() {
		pairSprites.restart();
		layoutPairSprites();
		pairSprites.rebuild();
		layoutPairSprites();
		pairSprites.attach();
	}

	/**
	 * Grid y maps to engine z and grid layer to engine y, so x uses 15, y uses 7 and z uses 20 per
	 * cell.
	 */
	private static void layoutPairSprites() {
		int sx = -tileSprites.sizeX() / 2 + 15;
		int sy = -tileSprites.sizeY() / 2;
		int sz = -tileSprites.sizeZ() / 2 + 20;
		int[] vCord = cellOfTile(null, 0);
		int x = sx + vCord[0] * 15;
		int y = sy + vCord[2] * 7;
		int z = sz + vCord[1] * 20;
		int ox = spriteOffsetX(tileType(0));
		int oy = spriteOffsetY(tileType(0));
		pairSprites.addMesh(0, ox, oy, x, y, z);
		pairSprites.addMesh(1, ox, oy, x, y, z);
		pairSprites.addMesh(2, ox, oy, x, y, z);
		pairSprites.addMesh(3, ox, oy, x, y, z);
		pairSprites.addMesh(5, ox, oy, x, y, z);
		pairSprites.addMesh(4, ox, oy, x, y, z);
		pairSprites.nextFrame();
		vCord = cellOfTile(null, 0);
		x = sx + vCord[0] * 15;
		y = sy + vCord[2] * 7;
		z = sz + vCord[1] * 20;
		ox = spriteOffsetX(tileType(0));
		oy = spriteOffsetY(tileType(0));
		pairSprites.addMesh(0, ox, oy, x, y, z);
		pairSprites.addMesh(1, ox, oy, x, y, z);
		pairSprites.addMesh(2, ox, oy, x, y, z);
		pairSprites.addMesh(3, ox, oy, x, y, z);
		pairSprites.addMesh(5, ox, oy, x, y, z);
		pairSprites.addMesh(4, ox, oy, x, y, z);
		pairSprites.nextFrame();
	}

	/**
	 * Bits 0x1, 0x2, 0x4 and 0x8 mark the -y, +y, -x and +x edges as covered. An edge is covered
	 * by a tile two cells away on its layer, or on layer z+d by a tile there, next to it, or a
	 * pair straddling it. && binds tighter than ||, so each straddling pair is one term.
	 */
	private static int faceMask(int x, int y, int z, boolean dirUp) {
		int dz = 0;
		if (z < 0 || z >= dimZ)
			return dz;
		int d = dirUp ? 1 : -1;
		if (cellTypeAt(x, y - 2, z) != -1
				|| cellTypeAt(x, y - 2, z + d) != -1
				|| cellTypeAt(x, y - 1, z + d) != -1
				|| cellTypeAt(x - 1, y - 1, z + d) != -1
				&& cellTypeAt(x + 1, y - 1, z + d) != -1
				|| cellTypeAt(x - 1, y - 2, z + d) != -1
				&& cellTypeAt(x + 1, y - 2, z + d) != -1)
			dz = 0x1;
		if (cellTypeAt(x, y + 2, z) != -1
				|| cellTypeAt(x, y + 2, z + d) != -1
				|| cellTypeAt(x, y + 1, z + d) != -1
				|| cellTypeAt(x - 1, y + 1, z + d) != -1
				&& cellTypeAt(x + 1, y + 1, z + d) != -1
				|| cellTypeAt(x - 1, y + 2, z + d) != -1
				&& cellTypeAt(x + 1, y + 2, z + d) != -1)
			dz |= 0x2;
		if (cellTypeAt(x - 2, y, z) != -1
				|| cellTypeAt(x - 2, y, z + d) != -1
				|| cellTypeAt(x - 1, y, z + d) != -1
				|| cellTypeAt(x - 1, y - 1, z + d) != -1
				&& cellTypeAt(x - 1, y + 1, z + d) != -1
				|| cellTypeAt(x - 2, y - 1, z + d) != -1
				&& cellTypeAt(x - 2, y + 1, z + d) != -1)
			dz |= 0x4;
		if (cellTypeAt(x + 2, y, z) != -1
				|| cellTypeAt(x + 2, y, z + d) != -1
				|| cellTypeAt(x + 1, y, z + d) != -1
				|| cellTypeAt(x + 1, y - 1, z + d) != -1
				&& cellTypeAt(x + 1, y + 1, z + d) != -1
				|| cellTypeAt(x + 2, y - 1, z + d) != -1
				&& cellTypeAt(x + 2, y + 1, z + d) != -1)
			dz |= 0x8;
		return dz;
	}

	/**
	 * Returns 0xf when the cell on layer z is occupied; otherwise each occupied neighbour covers
	 * the quarters it overlaps. The x and y guards keep h-1 and h+1 from wrapping rows. Example:
	 * only (x+1,y) and (x,y+1) give 0xA | 0xC = 0xE, which does not hide the face.
	 */
	private static int neighborMask(int x, int y, int z) {
		int h = cellIndex(x, y, z);
		int sy = strideY;
		int div = 0;
		if (z < 0 || z >= dimZ)
			return div;
		if (cellTypeByIndex(h) != -1)
			return 0xf;
		if (x > 0 && cellTypeByIndex(h - 1) != -1)
			div = 0x1 | 0x4;
		if (x + 1 < dimX && cellTypeByIndex(h + 1) != -1)
			div |= 0x2 | 0x8;
		if (y > 0 && cellTypeByIndex(h - sy) != -1)
			div |= 0x1 | 0x2;
		if (y + 1 < dimY && cellTypeByIndex(h + sy) != -1)
			div |= 0x4 | 0x8;
		if (x > 0 && y > 0 && cellTypeByIndex(h - sy - 1) != -1)
			div |= 0x1;
		if (x > 0 && y + 1 < dimY && cellTypeByIndex(h + sy - 1) != -1)
			div |= 0x4;
		if (x + 1 < dimX && y > 0 && cellTypeByIndex(h - sy + 1) != -1)
			div |= 0x2;
		if (x + 1 < dimX && y + 1 < dimY && cellTypeByIndex(h + sy + 1) != -1)
			div |= 0x8;
		return div;
	}

	/**
	 * Each tile's value packs four 4-bit masks: positive layer, negative layer << 4, positive
	 * edges << 8, negative edges << 12. A value of 65535 marks a hidden slot. Side faces use group
	 * iZ*2+1, the front uses iZ*2+2, and the back uses iZ*2. That is why setGroupCount reserves dimZ*2+1
	 * groups.
	 */
	public static void buildTileSprites(int sides) {
		try {
			int t_iVZ = 0;
			int t_iIndex = -1;
			int t_iCubeIndex = -1;
			for (int iZ = 0; iZ < dimZ; iZ++) {
				int t_iVY = 0;
				for (int iY = 0; iY < dimY; iY++) {
					int t_iVX = 0;
					for (int iX = 0; iX < dimX; iX++) {
						// Frames are numbered by occupied cells in x, then y, then z order.
						t_iCubeIndex++;
						if (cellTypeByIndex(t_iCubeIndex) != -1) {
							t_iIndex++;
							int posVis = neighborMask(iX, iY, iZ + 1);
							int negVis = neighborMask(iX, iY, iZ - 1);
							int posCov = faceMask(iX, iY, iZ, true);
							int negCov = faceMask(iX, iY, iZ, false);
							tileSprites.setGroup(iZ * 2 + 1);
							tileSprites.placeMesh(t_iIndex, 0, 4, t_iVX, t_iVZ, t_iVY);
							tileSprites.placeMesh(t_iIndex, 1, 5, t_iVX, t_iVZ, t_iVY);
							tileSprites.placeMesh(t_iIndex, 2, 2, t_iVX, t_iVZ, t_iVY);
							tileSprites.placeMesh(t_iIndex, 3, 3, t_iVX, t_iVZ, t_iVY);
							tileSprites.setGroup(iZ * 2 + 2);
							tileSprites.placeMesh(t_iIndex, 4, 0, t_iVX, t_iVZ, t_iVY);
							if (sides == 2) {
								tileSprites.setGroup(iZ * 2);
								tileSprites.placeMesh(t_iIndex, 5, 1, t_iVX, t_iVZ, t_iVY);
							}
							// Pivot at the cell centre: half of 30 and 40 in x and engine z, 3 in
							// engine y.
							tileSprites.setVertex(t_iIndex, t_iVX + 15,
									t_iVZ + 3, t_iVY + 20);
							tileSprites.setValue(t_iIndex, posVis | negVis << 4
									| posCov << 8 | negCov << 12);
							Engine.printLine("iFish: " + t_iIndex + "Visibility: "
									+ Integer.toHexString(posVis) + ","
									+ Integer.toHexString(negVis) + ";" + ","
									+ Integer.toHexString(posCov) + ";" + ","
									+ Integer.toHexString(negCov) + ";" + "; X:"
									+ t_iVX + "; Y:" + t_iVY + "; Z:" + t_iVZ);
							// A layer mask of 0xf means the face is fully covered, so its mesh is
							// hidden.
							switch (posVis) {
							case 0xf:
								tileSprites.hideItemAt(t_iIndex, 4);
								break;
							default:
								break;
							}
							if (sides == 2) {
								switch (negVis) {
								case 0xf:
									tileSprites.hideItemAt(t_iIndex, 5);
									break;
								default:
									break;
								}
							}
							// With two sides, an edge mesh is hidden only when covered from both
							// layers.
							int activeCov = sides == 2 ? posCov & negCov : posCov;
							if ((activeCov & 1) != 0)
								tileSprites.hideItemAt(t_iIndex, 0);
							if ((activeCov & 2) != 0)
								tileSprites.hideItemAt(t_iIndex, 1);
							if ((activeCov & 4) != 0)
								tileSprites.hideItemAt(t_iIndex, 2);
							if ((activeCov & 8) != 0)
								tileSprites.hideItemAt(t_iIndex, 3);
						}
						t_iVX += 15;
					}
					t_iVY += 20;
				}
				t_iVZ += 7;
			}
			// hide the remaining unused slots
			while (++t_iIndex < 172) {
				tileSprites.setValue(t_iIndex, 65535);
				tileSprites.hideFrame(t_iIndex);
			}
			tileSprites.sortByGroup(false);
			tileSprites.onAttach();
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("GameVisual.updateLevelByVolume: " + ex.toString());
		}
	}

	/**
	 * Fills all 172 frames with six meshes of atlas face 49 at the origin and marks each hidden.
	 */
	private static void clearTileSprites() {
		int ox = spriteOffsetX(49);
		int oy = spriteOffsetY(49);
		for (int i = 0; i < 172; i++) {
			tileSprites.addMesh(4, ox, oy, 0, 0, 0);
			tileSprites.addMesh(5, ox, oy, 0, 0, 0);
			tileSprites.addMesh(2, ox, oy, 0, 0, 0);
			tileSprites.addMesh(3, ox, oy, 0, 0, 0);
			tileSprites.addMesh(0, ox, oy, 0, 0, 0);
			tileSprites.addMesh(1, ox, oy, 0, 0, 0);
			tileSprites.nextFrame();
			tileSprites.setValue(i, 65535);
		}
	}

	/**
	 * Like buildTileSprites but adds textured meshes: edges use atlas face 48 - |dimZ/2 - layer| %
	 * 4, fronts use the cell's face. Example: dimZ 5 gives 46 on layers 0 and 4, 48 on layer 2.
	 */
	private static void buildVolumeSprites(int sides) {
		try {
			int t_iVZ = 0;
			int t_iIndex = -1;
			int t_iCubeIndex = -1;
			for (int iZ = 0; iZ < dimZ; iZ++) {
				int t_iVY = 0;
				for (int iY = 0; iY < dimY; iY++) {
					int t_iVX = 0;
					for (int iX = 0; iX < dimX; iX++) {
						t_iCubeIndex++;
						byte t_iCellType;
						if ((t_iCellType = cellTypeByIndex(t_iCubeIndex)) != -1) {
							t_iIndex++;
							int posVis = neighborMask(iX, iY, iZ + 1);
							int negVis = neighborMask(iX, iY, iZ - 1);
							int posCov = faceMask(iX, iY, iZ, true);
							int negCov = faceMask(iX, iY, iZ, false);
							int t_iNTC = 48 - Math.abs(dimZ / 2 - t_iVZ / 7) % 4;
							tileSprites.setGroup(iZ * 2 + 1);
							tileSprites.addMesh(4, spriteOffsetX(t_iNTC), spriteOffsetY(t_iNTC), t_iVX, t_iVZ, t_iVY);
							tileSprites.addMesh(5, spriteOffsetX(t_iNTC), spriteOffsetY(t_iNTC), t_iVX, t_iVZ, t_iVY);
							tileSprites.addMesh(2, spriteOffsetX(t_iNTC), spriteOffsetY(t_iNTC), t_iVX, t_iVZ, t_iVY);
							tileSprites.addMesh(3, spriteOffsetX(t_iNTC), spriteOffsetY(t_iNTC), t_iVX, t_iVZ, t_iVY);
							tileSprites.setGroup(iZ * 2 + 2);
							tileSprites.addMesh(0, spriteOffsetX(t_iCellType), spriteOffsetY(t_iCellType), t_iVX, t_iVZ, t_iVY);
							if (sides == 2) {
								tileSprites.setGroup(iZ * 2);
								tileSprites.addMesh(1, spriteOffsetX(t_iCellType), spriteOffsetY(t_iCellType), t_iVX, t_iVZ, t_iVY);
							}
							tileSprites.nextFrame();
							tileSprites.setValue(t_iIndex, posVis | negVis << 4 | posCov << 8 | negCov << 12);
							switch (posVis) {
							case 0xf:
								tileSprites.hideItemAt(t_iIndex, 4);
								break;
							default:
								break;
							}
							if (sides == 2) {
								switch (negVis) {
								case 0xf:
									tileSprites.hideItemAt(t_iIndex, 5);
									break;
								default:
									break;
								}
							}
							int activeCov = sides == 2 ? posCov & negCov : posCov;
							if ((activeCov & 1) != 0)
								tileSprites.hideItemAt(t_iIndex, 0);
							if ((activeCov & 2) != 0)
								tileSprites.hideItemAt(t_iIndex, 1);
							if ((activeCov & 4) != 0)
								tileSprites.hideItemAt(t_iIndex, 2);
							if ((activeCov & 8) != 0)
								tileSprites.hideItemAt(t_iIndex, 3);
						}
						t_iVX += 15;
					}
					t_iVY += 20;
				}
				t_iVZ += 7;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("GameVisual.genLevelByVolume: " + ex.toString());
		}
	}

	/**
	 * firstFrame is set and cleared at once; flipped is re-synced to forward.
	 */
	private static void resetLevelFlags() {
		firstFrame = true;
		clearFirstFrame();
		resetScroll();
		flipped = forward;
	}

	public static void rebuildTileSprites() {
		tileSprites.setGroupCount(dimZ * 2 + 1);
		tileSprites.restart();
		clearTileSprites();
		tileSprites.rebuild();
		clearTileSprites();
		tileSprites.attach();
	}

	/**
	 * Frames are built on both passes and then spread with the first choice.
	 */
	private static void buildAllSprites(int sides) {
		tileSprites.setGroupCount(dimZ * 2 + 1);
		tileSprites.restart();
		buildVolumeSprites(sides);
		tileSprites.rebuild();
		buildVolumeSprites(sides);
		tileSprites.attach();
		for (int i = 0; i < tileSprites.numFrames; i++)
			tileSprites.spreadFrame(i, false, 0, 0);
	}

	/**
	 * sides is 2 when entering state 18 and 1 when leaving state 19 or entering 17.
	 */
	private static void reloadLevel(int sides, boolean rebuildSprites,
			boolean showSelection) {
		Engine.printLine("$$$$$$$$$$$$ levelLoad: a_bTwoSides=" + sides);
		Engine.resetTicks();
		if (rebuildSprites)
			buildAllSprites(sides);
		if (showSelection)
			updateSelectionSprites();
		updateCursorSprites();
		clearFirstFrame();
		if (rebuildSprites)
			resetLevelFlags();
	}

	/**
	 * Animated states always redraw; other states only while a busy counter is nonzero.
	 */
	private static boolean needsRedraw() {
		switch (state) {
		case 3:
		case 4:
		case 5:
		case 7:
		case 14:
		case 19:
		case 20:
		case 23:
			return true;
		default:
			return busyB != 0 || busyA != 0 || busyD != 0 || busyC != 0;
		}
	}

	/**
	 * Marks each frame with the same hidden value as unused slots.
	 */
	private static void hideSprites(int[] t_iaTiles) {
		for (int i = 0; i < t_iaTiles.length; i++) {
			Engine.printLine("hideFiles.trace 1");
			Engine.printLine("a_fishes.length = " + t_iaTiles.length);
			Engine.printLine("i = " + i + "; a_fishes[i] = " + t_iaTiles[i]);
			tileSprites.hideFrame(t_iaTiles[i]);
			Engine.printLine("hideFiles.trace 2");
			tileSprites.setValue(t_iaTiles[i], 65535);
			Engine.printLine("hideFiles.trace 3");
		}
	}

	private static void drawRemainingCount() {
		GameCanvas.drawText(0, 25, 2, 318 - GameCanvas.fontHeight(0), 0);
		GameCanvas.drawText(0, 16, 238 - GameCanvas.measureString(0, 16),
				318 - GameCanvas.fontHeight(0), 0);
		String t_sR = "" + remainingTiles;
		int t_iX = 2;
		// right-align the count in a three-digit field
		switch (t_sR.length()) {
		// Cases fall through: one digit starts at 26, two at 14, three at 2; longer counts are not
		// drawn.
		case 1:
			t_iX += 12;
		case 2:
			t_iX += 12;
		case 3:
			GameCanvas.drawNumber(0, remainingTiles, t_iX, 0, 0);
			break;
		default:
			break;
		}
		// The label follows the digits plus 12 pixels. Example: a two-digit count at 14 puts it at
		// 50.
		int t_iLabelX = t_iX + 12 * t_sR.length() + 12;
		int t_iCountX = t_iLabelX + GameCanvas.measureString(0, 26) + 2;
		GameCanvas.drawText(0, 26, t_iLabelX, 0, 0);
		GameCanvas.drawNumber(0, availablePairs, t_iCountX, 0, 0);
	}

	/**
	 * Centres the hint on x 120, the middle of the 240-pixel width used by draw.
	 */
	private static void drawHint() {
		GameCanvas.drawText(0, 30, 120 - GameCanvas.measureString(0, 30) / 2,
				GameCanvas.fontHeight(0) + 4, 0);
	}

	/**
	 * A single digit gets a separate leading 0 drawn 12 pixels left. At x 178, minutes 5 put the
	 * zero at 178, the 5 at 190, the separator at 202 and seconds at 206.
	 */
	public static void drawTimer(int x, int y) {
		String t_sM = "" + minutes;
		String t_sS = "" + seconds;
		int t_iX = x;
		int t_iSepX = x + 24;
		int t_iSecX = t_iSepX + 4;
		if (t_sM.length() == 1) {
			t_iX = x == 178 ? 190 : x;
			t_iSepX = t_iX + 12;
			t_iSecX = t_iSepX + 4;
			GameCanvas.drawNumber(0, 0, t_iX - 12, y, 0);
		}
		if (t_sS.length() == 1) {
			t_iSecX = t_iSepX + 4 + 12;
			GameCanvas.drawNumber(0, 0, t_iSecX - 12, y, 0);
		}
		GameCanvas.drawNumber(0, minutes, t_iX, y, 0);
		GameCanvas.drawText(0, 29, t_iSepX, y, 0);
		GameCanvas.drawNumber(0, seconds, t_iSecX, y, 0);
	}

	/**
	 * Same layout as drawTimer with hours added; at x 148 a one-digit hour shifts to 160.
	 */
	public static void drawClock(int x, int y) {
		int t_iSepW = GameCanvas.measureString(0, 29);
		String t_sH = "" + hours;
		String t_sM = "" + minutes;
		String t_sS = "" + seconds;
		int t_iX = x;
		int t_iHSepX = x + 24;
		int t_iMX = t_iHSepX + t_iSepW;
		int t_iMSepX = t_iMX + 24;
		int t_iSecX = t_iMSepX + t_iSepW;
		if (t_sH.length() == 1) {
			t_iX = x == 148 ? 160 : x;
			t_iHSepX = t_iX + 12;
			t_iMX = t_iHSepX + t_iSepW;
			t_iMSepX = t_iMX + 24;
			t_iSecX = t_iMSepX + t_iSepW;
			GameCanvas.drawNumber(0, 0, t_iX - 12, y, 0);
		}
		if (t_sM.length() == 1) {
			t_iMX = t_iHSepX + t_iSepW + 12;
			t_iMSepX = t_iMX + 12;
			t_iSecX = t_iMSepX + t_iSepW;
			GameCanvas.drawNumber(0, 0, t_iMX - 12, y, 0);
		}
		if (t_sS.length() == 1) {
			t_iSecX = t_iMSepX + t_iSepW + 12;
			GameCanvas.drawNumber(0, 0, t_iSecX - 12, y, 0);
		}
		GameCanvas.drawNumber(0, hours, t_iX, y, 0);
		GameCanvas.drawText(0, 29, t_iHSepX, y, 0);
		GameCanvas.drawNumber(0, minutes, t_iMX, y, 0);
		GameCanvas.drawText(0, 29, t_iMSepX, y, 0);
		GameCanvas.drawNumber(0, seconds, t_iSecX, y, 0);
	}

	private static void drawStatus() {
		GameCanvas.drawText(0, 27, 2, 318 - GameCanvas.fontHeight(0), 0);
	}

	/**
	 * The 3D frame renders only when visualDirty or needsRedraw; the HUD is drawn on every call.
	 * The clock strip is clipped to x 148..234 so its background is redrawn before the time, then
	 * the clip is reset.
	 */
	public static void draw() {
		FpsCounter.tick();
		visualDirty |= needsRedraw();
		if (visualDirty) {
			visualDirty = inTransition;
			GameCanvas.beginScreenPaint();
			Engine.updateFrame(1);
		}
		GameCanvas.beginScreenPaint();
		if (showResults) {
			drawRemainingCount();
			GameCanvas.setClipRect(148, 0, 86, GameCanvas.fontHeight(0));
			Engine.drawBackground();
			if (timerMode == 0)
				drawClock(148, 0);
			else if (timerMode == 1)
				drawTimer(178, 0);
			GameCanvas.setClipRect(0, 0, 240, 320);
		} else if (state == 19)
			drawStatus();
		if (showHint)
			drawHint();
	}

	/**
	 * Moves the layer so its centre sits at the origin.
	 */
	private static void updateCameraSprite(final Node3D sprite) {
		Node gNode = sprite.getNode();
		gNode.reset();
		gNode.translate(Engine.intToFixed(-tileSprites.centerX()),
				Engine.intToFixed(-tileSprites.centerY()),
				Engine.intToFixed(-tileSprites.centerZ()));
	}

	/**
	 * Places the marker at its box minus half a tile (15 and 20), with engine axes ordered x,
	 * layer, y.
	 */
	private static void positionCursorSprite(final Node3D sprite) {
		int[] vpos = cursorBounds;
		sprite.getNode().reset();
		sprite.getNode().translate(Engine.intToFixed(vpos[0] - 15),
				Engine.intToFixed(vpos[4]), Engine.intToFixed(vpos[2] - 20));
	}

	private static void positionSelectionSprite(final Node3D sprite) {
		int[] vpos = selectedBounds;
		sprite.getNode().reset();
		sprite.getNode().translate(Engine.intToFixed(vpos[0] - 15),
				Engine.intToFixed(vpos[4]), Engine.intToFixed(vpos[2] - 20));
	}

	private static void positionSprite(Node3D sprite, int[] bounds) {
		int[] vpos = bounds;
		sprite.getNode().reset();
		sprite.getNode().translate(Engine.intToFixed(vpos[0] - 15),
				Engine.intToFixed(vpos[4]), Engine.intToFixed(vpos[2] - 20));
	}

	/**
	 * Skipped during hint states 22 and 23 so the hint markers keep their places. Markers show
	 * only in states 1, 2 and 6, and the selection marker only on the side it was picked from.
	 */
	private static void updateSpriteTransforms() {
		if (state != 22 && state != 23) {
			if (boundsDirty)
				cursorBounds = cellBounds(cursorBounds, cursorPos);
			if (selectDirty)
				selectedBounds = cellBounds(selectedBounds, cursorPos);
			positionCursorSprite(cursorSpriteA);
			positionCursorSprite(cursorSpriteB);
			positionSelectionSprite(selectedSprite);
			int t_iShowMarkers;
			switch (state) {
			case 1:
			case 2:
			case 6:
				t_iShowMarkers = 1;
				break;
			default:
				t_iShowMarkers = 0;
				break;
			}
			cursorSpriteA.flags = t_iShowMarkers != 0 && canSelect ? 1 : 0;
			cursorSpriteB.flags = t_iShowMarkers != 0 && !canSelect ? 1 : 0;
			selectedSprite.flags = t_iShowMarkers != 0 && selectedIdx != -1 ? 1 : 0;
			// the selection marker is shown only on the side it was picked from
			if ((forward && selectedSide == 1 || !forward
					&& selectedSide == 2)
					&& t_iShowMarkers != 0 && selectedIdx != -1) {
				selectedSprite.flags = 1;
				return;
			}
			if ((forward && selectedSide != 1 || !forward
					&& selectedSide == 1)
					&& t_iShowMarkers != 0 && selectedIdx != -1) {
				selectedSprite.flags = 0;
			}
		}
	}

	/**
	 * Flip states turn 180 over 500 ms: 250 ms in state 3, held at halfway in 4, the rest in 5.
	 * States 19 and 24 sweep, state 0 is fixed, and play tilts toward the cursor. Example tilt:
	 * dimX 10, cursor x 8 gives 3*15/10 = 4.5 units.
	 */
	public static void updateCamera() {
		updateCameraSprite(tileSprites);
		Node camera_node = Engine.getCamera().getNode();
		camera_node.reset();
		if (state >= 3 && state <= 5) {
			camera_node.translate(0, 0, viewSize);
			camera_node.rotateX(rotationOffset);
			int r1;
			int r2;
			if (forward) {
				r1 = 0;
				r2 = 180;
			} else {
				r1 = 180 * scale;
				r2 = 360;
			}
			int r2Fixed = r2 * scale;
			int t;
			switch (state) {
			case 3:
				t = Math.min(250, stateElapsed);
				break;
			case 4:
				t = 250;
				break;
			default:
				t = Math.min(500, 250 + stateElapsed);
				break;
			}
			// Forward goes 0 to 180 units and back goes 180 to 360, each interpolated by t/500.
			int ang = r1 + (r2Fixed - r1) * t / 500;
			if (ang != 0)
				camera_node.rotateZ(ang);
		} else if (state == 19) {
			cameraX = cameraAngle;
			cameraY = cameraAngle;
			cameraZ = viewSize + cameraAngle;
			if (cameraAngle >= 20) {
				cameraAngle -= 4096;
			} else if (cameraAngle <= -20) {
				cameraAngle += 4096;
			}
			camera_node.translate(cameraX, cameraY, cameraZ);
			if (scrollX / scale >= 290)
				scrollDirX = -1;
			else if (scrollX / scale <= 250)
				scrollDirX = 1;
			if (scrollY / scale >= 20)
				scrollDirY = -1;
			else if (scrollY / scale <= -20)
				scrollDirY = 1;
			scrollX += 1 * scale * scrollDirX;
			scrollY += 2 * scale * scrollDirY;
			camera_node.rotateX(scrollX);
			camera_node.rotateZ(scrollY);
		} else if (state == 24) {
			cameraX = cameraAngle;
			cameraY = cameraAngle;
			cameraZ = viewSize + cameraAngle;
			if (cameraAngle >= 20) {
				cameraAngle -= 4096;
			} else if (cameraAngle <= -20) {
				cameraAngle += 4096;
			}
			camera_node.translate(cameraX, cameraY, cameraZ);
			if (scrollX / scale >= 290)
				scrollDirX = -1;
			else if (scrollX / scale <= 250)
				scrollDirX = 1;
			if (scrollY / scale >= 20)
				scrollDirY = -1;
			else if (scrollY / scale <= -20)
				scrollDirY = 1;
			scrollX += 1 * scale * scrollDirX;
			scrollY += 2 * scale * scrollDirY;
			camera_node.rotateX(scrollX);
			camera_node.rotateZ(scrollY);
		} else if (state == 0) {
			camera_node.translate(0, 0, viewSize);
			camera_node.rotateX(250 * scale);
			camera_node.rotateZ(0 * scale);
		} else {
			camera_node.translate(offsetX, offsetY, viewSize);
			camera_node.rotateX(rotationOffset);
			int t_iDF = forward ? 1 : -1;
			// tilt the view slightly toward the cursor
			camera_node.rotateX(t_iDF
					* -(t_iDF * (cursorPos[1] - dimY / 2) * (cellWidth * 40 / 30) / dimY));
			camera_node.rotateZ((forward ? 0 : 180 * scale) + t_iDF
					* (cursorPos[0] - dimX / 2) * cellWidth / dimX);
		}
	}

	/**
	 * Copies the camera node's transform onto the scene root node.
	 */
	public static void applyCamera() {
		Engine.getRoot().getNode().copyFrom(Engine.getCamera().getNode());
	}

	private static void clearFirstFrame() {
		if (firstFrame)
			firstFrame = false;
	}

	/**
	 * The two-second window starts when selectionPending is consumed; afterwards lastCursorIdx
	 * resets so the next mismatch counts as new.
	 */
	private static void updateSelectTimeout() {
		if (selectionPending) {
			selectMillis = System.currentTimeMillis();
			selectionPending = false;
		}
		if (System.currentTimeMillis() - selectMillis <= 2000L) {
			showHint = true;
			return;
		}
		showHint = false;
		lastCursorIdx = -1;
	}

	/**
	 * Runs after updateSpriteTransforms so hint markers override the normal marker flags; each
	 * hint marker shows only if its tile is free from the current side.
	 */
	private static void updateSelectionFlags() {
		if (delayPhase == 1) {
			cursorSpriteB.flags = 0;
			cursorSpriteA.flags = 0;
			positionSprite(selectedSprite, pendingBoundsA);
			positionSprite(highlightSprite, pendingBoundsB);
			selectedSprite.flags = pairForwardA == forward ? 1 : 0;
			highlightSprite.flags = pairForwardB == forward ? 1 : 0;
			return;
		}
		if (delayPhase == 2) {
			selectedSprite.flags = 0;
			highlightSprite.flags = 0;
			delayPhase = 0;
		}
	}

	/**
	 * Hint flags are applied after marker placement so they win, and the camera copy follows its
	 * update.
	 */
	private static void updateFrame() {
		inTransition = needsRedraw();
		try {
			updateSelectTimeout();
			updateSpriteTransforms();
			updateSelectionFlags();
			updateCamera();
			applyCamera();
			clearFirstFrame();
		} catch (final Exception ex) {
			ex.printStackTrace();
			Engine.printLine("");
		}
	}

	/**
	 * Runs on entering state 4, halfway through the flip, treating frame i as tile i. Each frame
	 * is relaid for the other side from the masks stored in its value. flipped is then inverted,
	 * groups resorted and the pan mirrored.
	 */
	private static void toggleTileVisibility() {
		int[] t_iVPos = null;
		boolean t_bPickBackup = flipped;
		int t_iBackSide = flipped ? 1 : 0;
		for (int i = 0; i < tileSprites.numFrames; i++) {
			if (tileType(i) == -1) {
				tileSprites.hideFrame(i);
			} else {
				t_iVPos = cellOfTile(t_iVPos, i);
				int t_iVX = t_iVPos[0] * 15;
				int t_iVY = t_iVPos[1] * 20;
				int t_iVZ = t_iVPos[2] * 7;
				int t_iVisBS = tileSprites.valueAt(i);
				int t_iVisP = t_iVisBS & 0xf;
				int t_iVisN = (t_iVisBS & 0xf0) >> 4;
				int t_iVisS = (t_iVisBS & 0xf00) >> 8;
				int t_iVisO = (t_iVisBS & 0xf000) >> 12;
				int t_iLayerVis = flipped ? t_iVisN : t_iVisP;
				int t_iEdgeCov = flipped ? t_iVisO : t_iVisS;
				tileSprites.spreadFrame(i, !t_bPickBackup, 0, 0);
				if ((t_iEdgeCov & 1) != 0)
					tileSprites.hideItemAt(i, 0);
				else {
					tileSprites.placeMesh(i, 0, 4, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 0, t_bPickBackup, 0, 0);
				}
				if ((t_iEdgeCov & 2) != 0)
					tileSprites.hideItemAt(i, 1);
				else {
					tileSprites.placeMesh(i, 1, 5, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 1, t_bPickBackup, 0, 0);
				}
				if ((t_iEdgeCov & 4) != 0)
					tileSprites.hideItemAt(i, 2);
				else {
					tileSprites.placeMesh(i, 2, 2, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 2, t_bPickBackup, 0, 0);
				}
				if ((t_iEdgeCov & 8) != 0)
					tileSprites.hideItemAt(i, 3);
				else {
					tileSprites.placeMesh(i, 3, 3, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 3, t_bPickBackup, 0, 0);
				}
				switch (t_iLayerVis) {
				case 0xf:
					tileSprites.hideItemAt(i, 4);
					break;
				default:
					tileSprites.placeMesh(i, 4, t_iBackSide, t_iVX, t_iVZ, t_iVY);
					break;
				}
			}
		}
		flipped = !flipped;
		visualDirty = true;
		tileSprites.sortByGroup(!flipped);
		offsetX *= -1;
	}

	/**
	 * Recomputes and stores all masks from the current cells, so removals and undo show correctly.
	 * With flipped false it draws the negative side with face item 1, otherwise the positive side
	 * with item 0; bothSides hides an edge only when covered from both layers.
	 */
	private static void updateTileVisualization(boolean bothSides) {
		Engine.printLine(" updateTileVisualization -----------------------------------------------------");
		int[] t_iVPos = null;
		for (int i = 0; i < tileSprites.numFrames; i++) {
			if (tileType(i) == -1) {
				tileSprites.setValue(i, 65535);
				tileSprites.hideFrame(i);
			} else {
				t_iVPos = indexToCell(t_iVPos, tileIndex(i));
				int t_iNPosVis = neighborMask(t_iVPos[0], t_iVPos[1],
						t_iVPos[2] + 1);
				int t_iNNegVis = neighborMask(t_iVPos[0], t_iVPos[1],
						t_iVPos[2] - 1);
				int t_iNPosCov = faceMask(t_iVPos[0], t_iVPos[1], t_iVPos[2], true);
				int t_iNNegCov = faceMask(t_iVPos[0], t_iVPos[1], t_iVPos[2], false);
				tileSprites.setValue(i, t_iNPosVis | t_iNNegVis << 4
						| t_iNPosCov << 8 | t_iNNegCov << 12);
				int t_iVX = t_iVPos[0] * 15;
				int t_iVY = t_iVPos[1] * 20;
				int t_iVZ = t_iVPos[2] * 7;
				int t_iSide = !flipped ? 1 : 0;
				int t_iLayerVis = !flipped ? t_iNNegVis : t_iNPosVis;
				int t_iEdgeCov = bothSides ? t_iNNegCov & t_iNPosCov
						: !flipped ? t_iNNegCov : t_iNPosCov;
				boolean t_bPickA = !flipped;
				if ((t_iEdgeCov & 1) != 0)
					tileSprites.hideItemAt(i, 0);
				else {
					tileSprites.placeMesh(i, 0, 4, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 0, t_bPickA, 0, 0);
				}
				if ((t_iEdgeCov & 2) != 0)
					tileSprites.hideItemAt(i, 1);
				else {
					tileSprites.placeMesh(i, 1, 5, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 1, t_bPickA, 0, 0);
				}
				if ((t_iEdgeCov & 4) != 0)
					tileSprites.hideItemAt(i, 2);
				else {
					tileSprites.placeMesh(i, 2, 2, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 2, t_bPickA, 0, 0);
				}
				if ((t_iEdgeCov & 8) != 0)
					tileSprites.hideItemAt(i, 3);
				else {
					tileSprites.placeMesh(i, 3, 3, t_iVX, t_iVZ, t_iVY);
					tileSprites.spreadItem(i, 3, t_bPickA, 0, 0);
				}
				switch (t_iLayerVis) {
				case 0xf:
					tileSprites.hideItemAt(i, 4);
					break;
				default:
					tileSprites.placeMesh(i, 4, t_iSide, t_iVX, t_iVZ, t_iVY);
					break;
				}
			}
		}
		visualDirty = true;
		Engine.printLine("-----------------------------------------------------");
	}

	/**
	 * Interpolates between 43 and 230 units by each span over 9 and keeps the larger. Example:
	 * spans 4 and 6 give about 126 and 168, so viewSize is 168. The pan centres the bounds: dimX
	 * 10 with bounds 2..5 gives (9-5-2)*15/2 = 15 units.
	 */
	public static void computeScale() {
		int t_iNearSize = Engine.intToFixed(43);
		int t_iFarSize = Engine.intToFixed(230);
		int t_iSpanX = navMaxX - navMinX;
		int t_iSizeX = (t_iNearSize * (9 - t_iSpanX) + t_iFarSize * t_iSpanX) / 9;
		int t_iSpanY = navMaxY - navMinY;
		int t_iSizeY = (t_iNearSize * (9 - t_iSpanY) + t_iFarSize * t_iSpanY) / 9;
		viewSize = t_iSizeX >= t_iSizeY ? t_iSizeX : t_iSizeY;
		if (!hudReady) {
			hudReady = true;
		}
		if (viewSize <= minZoom)
			viewSize = minZoom;
		int t_iDF = forward ? 1 : -1;
		offsetX = Engine.intToFixed((dimX - 1 - navMaxX - navMinX) * 15) * t_iDF;
		offsetY = Engine.intToFixed((dimY - 1 - navMaxY - navMinY) * 20);
		offsetX = Engine.divToFixed(offsetX, Engine.intToFixed(2));
		offsetY = Engine.divToFixed(offsetY, Engine.intToFixed(2));
	}

	/**
	 * Runs before the enter handler: state 12 hides the tile frames while both indices are still
	 * set, and state 26 loads resources before the level is read.
	 */
	private static void onStateChanging(int newState) {
		switch (newState) {
		case 4:
			toggleTileVisibility();
			return;
		case 12:
			Engine.printLine("hideFishes ------------------------------------------");
			Engine.printLine("GameData._iCursorFish = " + cursorIdx);
			Engine.printLine("GameData._iSelectedFish = " + selectedIdx);
			hideSprites(new int[] { cursorIdx, selectedIdx });
			Engine.printLine("-----------------------------------------------------");
			return;
		case 26:
			Engine.printLine("Gema.Visual.onStateChanging;start STATE_LOADEDGAME------------------------------------------------------------");
			loadLevelResources(GameCanvas.gamePhase, true, true, false);
			Engine.printLine("Gema.Visual.onStateChanging;end STATE_LOADEDGAME--------------------------------------------------------------");
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after the enter handler, so it sees cells and bounds already updated. Leaving state 5
	 * relays the sprites for the new side, and leaving 19 rebuilds them one-sided.
	 */
	private static void onStateChanged(int newState, int oldState) {
		switch (oldState) {
		case 5:
			updateTileVisualization(false);
			break;
		case 19:
			reloadLevel(1, true, false);
			break;
		default:
			break;
		}
		switch (newState) {
		case 3:
			updateTileVisualization(true);
			return;
		case 12:
			updateTileVisualization(true);
			visualDirty = true;
			return;
		// computeScale reads the bounds that onStateEnter just shrank.
		case 13:
			computeScale();
			updateTileVisualization(true);
			return;
		case 14:
			showResults = true;
			return;
		case 15:
			Engine.printLine("GameVisual.STATE_INIT_GR");
			loadLevelResources(GameCanvas.gamePhase, true, true, false);
			return;
		case 16:
			loadLevelResources(GameCanvas.gamePhase, false, true, false);
			return;
		case 17:
			reloadLevel(1, false, false);
			return;
		case 18:
			reloadLevel(2, true, false);
			showResults = false;
			cursorSpriteB.flags = 0;
			hudReady = false;
			showHint = false;
			newBestTime = false;
			levelWon = false;
			levelNext = false;
			timeOut = false;
			computeScale();
			return;
		case 19:
			GameCanvas.releaseSceneImages(5);
			cursorSpriteB.flags = 1;
			return;
		case 20:
			cursorSpriteB.flags = 0;
			showResults = false;
			return;
		case 21:
			updateTileVisualization(true);
			updateNavBounds();
			computeScale();
			selectedSprite.flags = 0;
			visualDirty = true;
			return;
		// The pair cells were set by onStateEnter for state 22; delayPending lets updateDelay
		// stamp the wait's start.
		case 22:
			if (pairCount <= 0)
				break;
			cursorSpriteB.flags = 0;
			cursorSpriteA.flags = 0;
			pendingBoundsA = cellBounds(pendingBoundsA, pairCellA);
			pendingBoundsB = cellBounds(pendingBoundsB, pairCellB);
			delayPending = true;
			cursorSpriteB.flags = 0;
			cursorSpriteA.flags = 0;
			break;
		case 26:
			Engine.printLine("Gema.Visual.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
			buildTileSprites(2);
			updateCursorSprites();
			resetLevelFlags();
			showResults = false;
			cursorSpriteB.flags = 0;
			hudReady = false;
			showHint = false;
			newBestTime = false;
			levelWon = false;
			levelNext = false;
			timeOut = false;
			computeScale();
			queueState(14);
			Engine.printLine("Gema.Visual.onStateChanged;end STATE_LOADEDGAME------------------------------------------------------------");
			return;
		case 27:
			return;
		default:
			break;
		}
	}
}
