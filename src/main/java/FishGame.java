/*
 * Runs a tile-pairing puzzle on a three-dimensional cell grid. parseLevel reads a level resource
 * into cellGrid and tileCellIndex, generatePyramid deals tile kinds in removable pairs, and key
 * input moves a cursor and picks pairs that selectFish matches. State changes are queued with
 * requestState, and updateGame drains the queue once per frame: for each change it calls
 * onEnterStateActions, enterState and onStateTransition in that order, then arms timed follow-up
 * states. The board has two viewing sides held in rightToLeft; a flip rotates the camera through
 * states 3 to 6 while flipSides and updateTileVisuals re-skin fishLayer, addressing its node i as
 * tile i.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class FishGame {
   /**
    * Fixed-point 1 as produced by Engine.toFixed; the angle code below scales whole units by it,
    * so 180 * unitScale is the half turn used by the board flip and 360 * unitScale a full turn.
    */
   public static final int unitScale = Engine.toFixed(1);
   /**
    * Lower limit for cameraDistance; updateFishCameraOffset raises any smaller computed distance
    * to this value.
    */
   public static final int minZoom = Engine.toFixed(160);
   /**
    * Range of the cursor-following camera tilt in updateCamera: tileSpan across the board width,
    * and tileSpan * 40 / 30 (20 units) across its height.
    */
   public static final int tileSpan = 15 * unitScale;
   public static final int zeroOffset = 0 * unitScale;
   /**
    * Base camera pitch applied before the flip rotation and before the cursor tilt of normal play.
    */
   public static final int tiltAngle = -90 * unitScale;
   /**
    * Scene node with one node of six faces per tile; built by buildSimpleFishLayer or
    * buildFishLayer and re-skinned by flipSides and updateTileVisuals.
    */
   public static Model fishLayer;
   public static Model selectionLayer;
   /**
    * Cursor overlays: updateVisualState shows cursorGlowA while the tile under the cursor can be
    * picked and cursorGlowB while it cannot.
    */
   public static Model cursorGlowA;
   public static Model cursorGlowB;
   /**
    * Hint overlays; during play hintGlowA also marks the selected tile, and while a hint runs both
    * mark the suggested pair.
    */
   public static Model hintGlowA;
   public static Model hintGlowB;
   /**
    * Six-int boxes from layoutBox: x start and end, y start and end, z start and end in pixels;
    * the overlay transforms read only the start values at [0], [2] and [4].
    */
   private static int[] cursorPosition = new int[6];
   private static int[] selectedPosition = new int[6];
   private static int[] hintPositionA = new int[6];
   private static int[] hintPositionB = new int[6];
   /**
    * Camera distance and offsets recomputed from the remaining board bounds by
    * updateFishCameraOffset; cameraOffsetX changes sign on each flip.
    */
   public static int cameraDistance;
   public static int cameraOffsetX = 0;
   public static int cameraOffsetY = 0;
   /**
    * Side the faces of fishLayer are currently drawn for; markDirty copies rightToLeft into it and
    * flipSides toggles it.
    */
   public static boolean sidesSwapped;
   /**
    * Intro spin angles, advanced every frame in states 19 and 24 and zeroed by resetCounters.
    */
   public static int spinAngleA;
   public static int spinAngleB;
   public static int spinAngleC;
   public static int wobbleX;
   public static int wobbleY;
   public static int wobbleZ;
   public static int wobbleOffset;
   /**
    * Value of isActiveState from the last logic step; renderFrame leaves visualsDirty at this
    * value after drawing, so an animating state keeps the scene rendering.
    */
   public static boolean prevNeedsRedraw = false;
   public static boolean sceneNeedsInit = true;
   public static boolean levelReady = false;
   public static boolean hudVisible = false;
   public static boolean flashVisible = false;
   public static boolean levelFinishedFlag;
   public static int selectionTopY;
   public static int selectionBottomY;
   private static final Random random = new Random(System.currentTimeMillis());
   public static DataInputStream resourceStream = null;
   /**
    * Seconds on the level clock: counts down in game mode 1 and up in mode 0. The start value
    * -100000 lies outside the range that updateTimer treats as time up.
    */
   public static int levelTimerSeconds = -100000;
   public static int savedTimerSeconds;
   public static boolean timerTickPending;
   public static int hours;
   public static int minutes;
   public static int seconds;
   /**
    * Millisecond timestamps from System.currentTimeMillis; each is restarted by setting its
    * matching pending or started flag, which the owning update method consumes on its next call.
    */
   public static long lastTickMillis;
   public static long mismatchStartMillis;
   public static long uiStartMillis;
   /**
    * Current state number. previousState holds the state being left only while processStateChanges
    * runs and is reset to 0 afterwards, which isPlaying relies on.
    */
   public static int gameState;
   public static int previousState;
   /**
    * Milliseconds spent in gameState, reset on each transition and advanced by updateElapsed;
    * checkStateTimeout and the flip rotation read it.
    */
   public static int stateElapsedMs;
   public static boolean introVisible = true;
   /**
    * Grid size in cells. A tile covers two cells in x and two in y starting at its origin cell, so
    * tiles in a row have origins two cells apart.
    */
   public static int levelWidth;
   public static int levelHeight;
   public static int levelDepth;
   /**
    * One byte per cell, indexed by cellIndex: -1 empty, -2 a tile whose kind is not dealt yet,
    * below -2 a kind dealt during generatePyramid (stored as kind - 50), and 0 or more a dealt
    * kind used for matching and as its texture cell.
    */
   public static byte[] cellGrid;
   /**
    * Copy of cellGrid made right after a fresh deal; initialCellGrid is the layout copied back in
    * when a saved game loads, and is dropped when a level ends.
    */
   public static byte[] savedCellGrid;
   public static byte[] initialCellGrid;
   public static int fishCount;
   /**
    * Origin cell index of each tile, indexed by tile number; length fishCount, -1 for a tile no
    * run placed.
    */
   public static short[] tileCellIndex;
   /**
    * Cursor cell as {x, y, z}, with z chosen by updateCursorCell for the side being viewed;
    * cursorFishIndex is the tile at that cell or -1.
    */
   public static int[] cursorCell;
   public static int cursorFishIndex;
   public static int lastHoveredFish;
   /**
    * True when the cursor rests on a tile that isFishAccessible accepts from the current side;
    * only then does the select key reach selectFish.
    */
   public static boolean cursorValid;
   public static int undoFishA;
   public static int undoFishB;
   public static int[] selectedCell;
   public static int selectedFish;
   /**
    * Side being viewed: true looks from the top layer down, false from the bottom layer up. It
    * changes in state 6 and is passed as the direction to the accessibility and layer searches.
    */
   public static boolean rightToLeft;
   public static boolean savedRightToLeft;
   /**
    * Move codes for dispatchNavigation (0 left, 1 right, 2 up, 3 down). parseLevel sets navUpDir
    * to 3 and navDownDir to 2, so the up key runs moveCursorDown and the down key moveCursorUp.
    */
   public static int navLeftDir;
   public static int navRightDir;
   public static int navUpDir;
   public static int navDownDir;
   /**
    * Undo records, one row per removed pair: {tile, kind, tile, kind, minCellX, maxCellX,
    * minCellY, maxCellY}. undoStackSize also serves as the move index for replay and auto-solve.
    */
   public static int undoStackSize;
   public static int[][] undoStack;
   /**
    * Saved pair removals redone through state 27; each row uses the undo layout, with the two
    * tiles at [0] and [2].
    */
   public static int replayMoveCount;
   public static int[][] replayMoves;
   /**
    * Tiles not yet removed and matching pairs currently open, shown in the HUD and recounted after
    * every removal and undo.
    */
   public static int remainingFishTiles;
   public static int remainingPairs;
   /**
    * Inclusive cell bounds of the part of the board that still holds tiles; cursor wrap-around and
    * camera framing use them.
    */
   public static int minCellX;
   public static int maxCellX;
   public static int minCellY;
   public static int maxCellY;
   public static int savedMinCellX;
   public static int savedMaxCellX;
   public static int savedMinCellY;
   public static int savedMaxCellY;
   public static int gameMode;
   public static int savedGameMode;
   public static boolean mismatchPending;
   public static boolean uiTimerStarted;
   public static boolean reloadLevel;
   public static boolean freshStart = false;
   /**
    * Open pairs from countPairs, rows {tile, side, tile, side} with side 1 meaning reachable from
    * the top and 0 from the bottom; pairCursor picks the next hint and wraps at pairCount.
    */
   public static int[][] pairList;
   public static int pairCount;
   public static int pairCursor;
   /**
    * Cell coordinates of the hinted pair, and below the side each tile is reachable from, set when
    * a hint starts in state 22.
    */
   public static int[] pairFishA;
   public static int[] pairFishB;
   public static boolean pairADirection;
   public static boolean pairBDirection;
   /**
    * Hint sequencing: pairActive while a hint runs, pairReady once the board has been flipped to
    * show it, pairDelayed when the two tiles lie on different sides and a flip is needed halfway.
    */
   public static boolean pairDelayed;
   public static boolean pairActive;
   public static boolean pairReady;
   /**
    * Hint display time in ms for state 23; uiPhase tells updateCursorVisibility to show (1) or
    * clear (2) the hint overlays.
    */
   public static int uiDelayMillis;
   public static int uiPhase;
   /**
    * Set when a hint finishes; the next updateTimer call moves the clock 30 seconds against the
    * player in either mode.
    */
   public static boolean timeBonusPending;
   public static int currentLevel = 1;
   public static int spareCounter;
   /**
    * Per-level results and level times for levels 1 to 30, indexed by level - 1.
    */
   public static boolean[] levelCompleted = new boolean[30];
   public static boolean[] levelPerfect = new boolean[30];
   public static boolean loadingSavedGame = false;
   public static boolean replayActive = false;
   /**
    * Set to play the dealt solution: state 28 removes solutionPairs one row at a time, using
    * undoStackSize as the row index.
    */
   public static boolean autoSolvePending = false;
   public static int pairsFound;
   /**
    * Pairs in the order generatePyramid dealt them, rows {tile, tile}; pairsFound counts the rows
    * filled.
    */
   public static int[][] solutionPairs;
   /**
    * Index steps: one cell in y adds rowStride (levelWidth), one layer in z adds layerStride
    * (width * height).
    */
   public static int rowStride;
   public static int layerStride;
   /**
    * Single pending request slot, -1 when empty; when several requestState calls happen before the
    * next drain, only the last one survives.
    */
   public static int pendingState = -1;
   /**
    * One-frame change flags, cleared at the end of updateGame after updateVisualState has
    * recomputed the overlay boxes.
    */
   public static boolean cursorChanged;
   public static boolean selectionChanged;
   /**
    * Makes renderFrame run the 3D render on the next frame.
    */
   public static boolean visualsDirty = true;
   /**
    * Time of the previous updateElapsed call; Long.MIN_VALUE means none yet, so the first frame
    * after a level reset adds no elapsed time.
    */
   private static long lastUpdateMillis = Long.MIN_VALUE;
   /**
    * Counters that keep isActiveState true while any is non-zero.
    */
   public static int touchCountA = 0;
   public static int touchCountB = 0;
   public static int touchCountC = 0;
   public static int touchCountD = 0;
   public static int[] levelTimes = new int[30];

   /**
    * Returns 0..bound-1: the remainder of a random int has magnitude below bound and Math.abs
    * makes it non-negative. bound must be positive.
    */
   private static int randomBelow(final int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * True for 0 <= value < limit; the cell accessors use it so that every lookup outside the grid
    * yields -1.
    */
   private static boolean isInRange(final int value, final int limit) {
      if (value < 0 || value >= limit) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Opens a packaged resource by absolute path, prefixing '/' to the name.
    */
   private static DataInputStream openResourceStream(final String name) {
      return new DataInputStream(App.instance.getClass().getResourceAsStream("/" + name));
   }

   /**
    * Opens a resource into the shared resourceStream that readBytes and the other readers consume
    * in sequence; returns null and leaves the field null when the resource is absent.
    */
   public static final DataInputStream openFileStream(final String filename) {
      resourceStream = null;
      final InputStream is = App.instance.getClass().getResourceAsStream(filename);
      resourceStream = is == null ? null : new DataInputStream(is);
      return resourceStream;
   }

   /**
    * Reads exactly count bytes from resourceStream; readFully throws if the stream ends first.
    */
   public static final byte[] readBytes(final int count) throws Exception {
      final byte[] data = new byte[count];
      resourceStream.readFully(data);
      return data;
   }

   /**
    * Reads count signed bytes, each widened to a short with its sign kept, so values range
    * -128..127.
    */
   public static short[] readSignedBytes(final int count) throws Exception {
      final short[] data = new short[count];
      for (int i = 0; i < count; ++i) {
         data[i] = (short) resourceStream.readByte();
      }

      return data;
   }

   /**
    * Reads count bytes as values 0..255; a count of 0 yields null rather than an empty array.
    */
   public static int[] readUnsignedBytes(final int count) throws Exception {
      if (count == 0) {
         return null;
      } else {
         final int[] data = new int[count];
         for (int i = 0; i < count; ++i) {
            data[i] = resourceStream.readUnsignedByte();
         }

         return data;
      }
   }

   /**
    * Reads count big-endian shorts as DataInputStream defines them; a count of 0 yields null.
    */
   public static short[] readShorts(final int count) throws Exception {
      if (count == 0) {
         return null;
      } else {
         final short[] data = new short[count];
         for (int i = 0; i < count; ++i) {
            data[i] = resourceStream.readShort();
         }

         return data;
      }
   }

   /**
    * Turns a key code into an action. Negative codes are taken by magnitude; digit codes 48-57
    * give the code itself only when scanCode is set and 0 otherwise; magnitudes 6 and 7 give 15
    * and 16; anything else goes to the canvas's getGameAction with the original signed code, and
    * an exception from it gives 0.
    */
   private static int keyToAction(final int key, final boolean scanCode) {
      int action = key;
      if (action < 0) {
         action = -action;
      }

      if (action >= 48 && action <= 57) {
         return scanCode ? action : 0;
      } else {
         try {
            switch (action) {
               case 6:
                  return 15;
               case 7:
                  return 16;
               default:
                  return ((Canvas) Screen.canvas).getGameAction(key);
            }
         } catch (final Exception e) {
            e.printStackTrace();
            return 0;
         }
      }
   }

   /**
    * Copies source into destination, allocating one of source's length when destination is null,
    * and returns the array written; a null source copies nothing and returns null.
    */
   private static int[] copyInts(int[] destination, final int[] source) {
      if (source == null) {
         return null;
      } else {
         if (destination == null) {
            destination = new int[source.length];
         }

         System.arraycopy(source, 0, destination, 0, source.length);
         return destination;
      }
   }

   /**
    * Byte version of copyInts with the same null and allocation rules.
    */
   private static byte[] copyBytes(byte[] destination, final byte[] source) {
      if (source == null) {
         return null;
      } else {
         if (destination == null) {
            destination = new byte[source.length];
         }

         System.arraycopy(source, 0, destination, 0, source.length);
         return destination;
      }
   }

   /**
    * Overwrites cellGrid in place with a layout of the same size; any array copyBytes would
    * allocate is discarded, so cellGrid must already exist, as parseLevel ensures.
    */
   private static void loadCells(final byte[] source) {
      copyBytes(cellGrid, source);
   }

   /**
    * Queues a state change for the next processStateChanges pass; a later call before that pass
    * replaces this one.
    */
   public static void requestState(final int state) {
      pendingState = state;
   }

   /**
    * True in state 1 with no transition running; since previousState is reset to 0 at the end of
    * every processStateChanges, calls made between frames reduce to gameState == 1.
    */
   private static boolean isPlaying() {
      if (gameState == 1 && previousState == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static int getFishCount() {
      return fishCount;
   }

   /**
    * Builds the pixel box of the tile whose origin cell is fishPos {x, y, z}.
    */
   private static int[] computeLayout(final int[] out, final int[] fishPos) {
      return layoutBox(out, fishPos[0], fishPos[1], fishPos[2]);
   }

   /**
    * Fills dst, or a new six-int array, with the box of a tile at cell (x, y, z): x spans 30
    * pixels (two cells of 15), y spans 40 (two rows of 20) and z spans 7 (one layer). Example:
    * cell (3, 2, 1) gives {45, 75, 40, 80, 7, 14}.
    */
   private static int[] layoutBox(int[] dst, final int x, final int y, final int z) {
      if (dst == null) {
         dst = new int[6];
      }

      final int posX = toPixelX(x);
      final int posY = toPixelY(y);
      final int posZ = toPixelZ(z);
      dst[0] = posX;
      dst[1] = posX + 30;
      dst[2] = posY;
      dst[3] = posY + 40;
      dst[4] = posZ;
      dst[5] = posZ + 7;
      return dst;
   }

   private static int toPixelX(final int x) {
      return x * 15;
   }

   private static int toPixelY(final int y) {
      return y * 20;
   }

   private static int toPixelZ(final int z) {
      return z * 7;
   }

   /**
    * Linear index of an {x, y, z} cell, or -1 when any coordinate is outside the grid.
    */
   private static int cellIndexOf(final int[] pos) {
      return cellIndex(pos[0], pos[1], pos[2]);
   }

   /**
    * Range-checks each coordinate separately, so an out-of-range x cannot wrap into the next row,
    * then computes x + width * y + width * height * z. Example: on a 10 x 8 grid, cell (3, 2, 1)
    * gives 3 + 20 + 80 = 103.
    */
   private static int cellIndex(final int x, final int y, final int z) {
      if (!isInRange(x, levelWidth)) {
         return -1;
      } else if (!isInRange(y, levelHeight)) {
         return -1;
      } else if (!isInRange(z, levelDepth)) {
         return -1;
      } else {
         return x + rowStride * y + layerStride * z;
      }
   }

   /**
    * Inverse of cellIndex: z is the quotient by layerStride, y the quotient of the remainder by
    * rowStride, x what is left. Example: index 103 on a 10 x 8 grid gives z 1, remainder 23, y 2,
    * x 3. An index outside cellGrid, such as the -1 of an unplaced tile, returns null.
    */
   private static int[] cellCoords(int[] dst, final int index) {
      if (!isInRange(index, cellGrid.length)) {
         return null;
      } else {
         if (dst == null) {
            dst = new int[3];
         }

         final int iZ = index / layerStride;
         dst[2] = iZ;
         final int iXY = index - iZ * layerStride;
         final int iY = iXY / rowStride;
         dst[1] = iY;
         final int iX = iXY - iY * rowStride;
         dst[0] = iX;
         return dst;
      }
   }

   /**
    * Origin cell index of tile tileNo; tileNo must be a valid tile number.
    */
   private static int getTileIndex(final int tileNo) {
      return tileCellIndex[tileNo];
   }

   private static void setTileIndex(final int tileNo, final int index) {
      tileCellIndex[tileNo] = (short) index;
   }

   /**
    * Coordinates of a tile's origin cell, or null when the tile has none.
    */
   private static int[] cellCoordsOfTile(final int[] dst, final int tileNo) {
      return cellCoords(dst, getTileIndex(tileNo));
   }

   /**
    * Cell byte at index, or -1 (empty) for any index outside the grid, so every neighbour probe
    * past the board edge reads as empty.
    */
   private static byte getCellValue(final int index) {
      if (isInRange(index, cellGrid.length)) {
         return cellGrid[index];
      } else {
         return -1;
      }
   }

   private static byte getCellValueAt(final int x, final int y, final int z) {
      return getCellValue(cellIndex(x, y, z));
   }

   /**
    * Cell value at pos, treating a negative z, as left by a failed layer search, as empty.
    */
   private static byte getCellValueOf(final int[] pos) {
      return pos[2] >= 0 ? getCellValue(cellIndex(pos[0], pos[1], pos[2])) : -1;
   }

   /**
    * Writes outside the grid are ignored, so a tile whose index is -1 changes no cell.
    */
   private static void setCellValue(final int index, final int value) {
      if (isInRange(index, cellGrid.length)) {
         cellGrid[index] = (byte) value;
      }
   }

   /**
    * Kind of tile tileNo; tile number -1 maps to -2, which differs from the -1 returned for a
    * removed tile.
    */
   private static int getTileValue(final int tileNo) {
      if (tileNo == -1) {
         return -2;
      } else {
         return getCellValue(getTileIndex(tileNo));
      }
   }

   /**
    * Writes a value into the origin cell of tile tileNo.
    */
   private static void setTileValue(final int tileNo, final int value) {
      setCellValue(getTileIndex(tileNo), value);
   }

   /**
    * Linear search over all tiles for the one whose origin is the given cell; -1 when the cell is
    * no tile origin, for example the second cell covered by a tile.
    */
   private static int findTileIndex(final int index) {
      for (int n = 0; n < tileCellIndex.length; ++n) {
         if (tileCellIndex[n] == index) {
            return n;
         }
      }

      return -1;
   }

   /**
    * Tile number at pos, or -1 for a null pos or a cell that is no tile origin.
    */
   private static int findTileOfCell(final int[] pos) {
      return pos == null ? -1 : findTileIndex(cellIndexOf(pos));
   }

   /**
    * Loads resource p/lm followed by the level number, parses it into the grid and closes the
    * stream, ignoring close errors.
    */
   public static void loadLevelData(final int levelNo) {
      final DataInputStream stream = openResourceStream("p/lm" + levelNo);
      parseLevel(levelNo, stream);
      try {
         stream.close();
      } catch (final Exception e) {
      }
   }

   /**
    * Reads in order: the level time (short), then tile count, run count, width, height and depth
    * (unsigned bytes), then per run a tile count and a start x, y, z. It then puts the cursor on
    * the last tile, resets navigation and undo, and either restores a saved layout, re-marks tiles
    * for a reload, or deals a new layout, before resetLevelState. A read error is printed and the
    * setup still runs on what was read.
    */
   private static void parseLevel(final int levelNo, final DataInputStream in) {
      try {
         // Set directly rather than through requestState, so no hooks run for state 0; the running
         // transition's hooks still receive their own state argument.
         gameState = 0;
         // Game mode 1 counts down from the stored level time; mode 0 counts up from 0.
         levelTimes[levelNo - 1] = in.readShort();
         if (gameMode == 1) {
            levelTimerSeconds = levelTimes[currentLevel - 1];
         } else if (gameMode == 0) {
            levelTimerSeconds = 0;
         }

         fishCount = in.readUnsignedByte();
         final int tileCount = in.readUnsignedByte();
         levelWidth = in.readUnsignedByte();
         levelHeight = in.readUnsignedByte();
         levelDepth = in.readUnsignedByte();
         rowStride = levelWidth;
         layerStride = levelWidth * levelHeight;
         cellGrid = new byte[layerStride * levelDepth];
         // Every cell starts empty (-1) before the runs mark the tile cells.
         for (int i = 0; i < cellGrid.length; ++i) {
            cellGrid[i] = -1;
         }

         tileCellIndex = new short[getFishCount()];

         for (int i = 0; i < getFishCount(); ++i) {
            tileCellIndex[i] = -1;
         }

         int tileIndex = 0;

         // each run places tiles two cells apart along x, starting at the given cell
         for (int i = 0; i < tileCount; ++i) {
            // A run record: number of tiles, then the start cell as x, y and z bytes.
            final int tileTotal = in.readUnsignedByte();
            final int nextIndex = cellIndex(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            short tileStart = (short) nextIndex;

            for (int j = 0; j < tileTotal; ++j) {
               // Each tile takes the next tile number and its origin is marked -2, an undealt
               // tile; the next one starts two cells further along x. Example: a run of 3 starting
               // at cell index 40 places tiles at 40, 42 and 44.
               setTileIndex(tileIndex++, tileStart);
               setCellValue(tileStart, -2);
               tileStart += 2;
            }
         }

         // A newly loaded level is viewed from the top side.
         rightToLeft = true;

      } catch (final Exception e) {
         e.printStackTrace();
      }

      // The cursor starts on the last tile read.
      cursorCell = cellCoordsOfTile(cursorCell, getFishCount() - 1);
      selectedCell = null;
      navDownDir = 2;
      navUpDir = 3;
      navLeftDir = 0;
      navRightDir = 1;
      // Each undo record removes two tiles, so fishCount rows leave room for every pair.
      undoStack = new int[getFishCount()][8];
      undoStackSize = 0;

      if (loadingSavedGame) {
         // Every pair is counted as available, so auto-solve through solutionPairs can start from
         // the full layout.
         pairsFound = getFishCount() / 2;
         // The saved layout replaces the placeholders; replay then redoes the saved moves through
         // state 27, starting from undoStackSize 0.
         loadCells(initialCellGrid);
         if (replayMoveCount > 0) {
            replayActive = true;
         }

         remainingFishTiles = countFishTiles();
         remainingPairs = countPairs();
         requestState(27);
      } else if (reloadLevel) {
         // A reload writes 49 or 50 into every tile, chosen by whether the current level is marked
         // completed.
         markCompletedTiles();
         reloadLevel = false;
      } else {
         // Fresh deal: the dealt grid is also copied into savedCellGrid before the counts and
         // state 19 are set up.
         generatePyramid();
         savedCellGrid = new byte[layerStride * levelDepth];
         copyBytes(savedCellGrid, cellGrid);
         remainingFishTiles = countFishTiles();
         remainingPairs = countPairs();
         requestState(19);
      }

      // Runs last so the cursor and selection lookups see the final grid and a saved game's timer,
      // mode, side and bounds override the defaults set above.
      resetLevelState();
   }

   /**
    * Resets per-level runtime state; when loadingSavedGame is set it also restores the saved
    * fields and clears the flag, so the restore happens once.
    */
   private static void resetLevelState() {
      lastUpdateMillis = Long.MIN_VALUE;
      cursorChanged = true;
      selectionChanged = true;
      cursorFishIndex = findTileOfCell(cursorCell);
      cursorValid = isFishAccessible(cursorFishIndex, rightToLeft);
      selectedFish = findTileOfCell(selectedCell);
      minCellX = 0;
      maxCellX = levelWidth - 1;
      minCellY = 0;
      maxCellY = levelHeight - 1;
      mismatchPending = false;
      if (loadingSavedGame) {
         levelTimerSeconds = savedTimerSeconds;
         gameMode = savedGameMode;
         rightToLeft = savedRightToLeft;
         minCellX = savedMinCellX;
         maxCellX = savedMaxCellX;
         minCellY = savedMinCellY;
         maxCellY = savedMaxCellY;
         loadingSavedGame = false;
      }

   }

   /**
    * Writes kind 49 into every tile when the current level is completed, and 50 otherwise.
    */
   private static void markCompletedTiles() {
      for (int tileNo = 0; tileNo < getFishCount(); ++tileNo) {
         if (levelCompleted[currentLevel - 1]) {
            setTileValue(tileNo, 49);
         } else {
            setTileValue(tileNo, 50);
         }
      }
   }

   /**
    * Returns every tile to the undealt value -2, discarding a partial deal.
    */
   private static void clearTileMarks() {
      for (int tileNo = 0; tileNo < getFishCount(); ++tileNo) {
         setTileValue(tileNo, -2);
      }
   }

   /**
    * Deals kinds in pairs. Each round collects the tiles isCellFree accepts, takes two at random,
    * gives them one kind or two kinds from the same matching group, stores them as kind - 50 and
    * records the pair in solutionPairs. Dealt tiles stop counting as blockers, so later rounds
    * reach inner tiles. When exactly one free tile is left, the layout is cleared and dealt again;
    * at the end 50 is added back to every dealt tile.
    */
   private static void generatePyramid() {
      boolean addedA = false;
      boolean addedB = false;
      boolean needLargerTopology = true;
      int tileCount = getFishCount();
      int capacity = 0;
      int cycles = 0;

      // Each cycle adds capacity 36, 36, 36, 16 and 16, plus two extra 4s granted once overall,
      // stopping as soon as the tile count fits. Example: 144 tiles stop in the first cycle at 36,
      // 72, 108, 124, 140 and then 144.
      while (needLargerTopology) {
         ++cycles;
         capacity += 36;
         if (tileCount > capacity) {
            capacity += 36;
         }

         if (tileCount > capacity) {
            capacity += 36;
         }

         if (tileCount > capacity) {
            capacity += 16;
         }

         if (tileCount > capacity) {
            capacity += 16;
         }

         if (tileCount > capacity && !addedA) {
            capacity += 4;
            addedA = true;
         }

         if (tileCount > capacity && !addedB) {
            capacity += 4;
            addedB = true;
         }

         if (tileCount <= capacity) {
            needLargerTopology = false;
         }
      }

      // Usage slots per kind: each kind can be dealt 2 * cycles times, one slot per dealt pair;
      // only rows 0..41 are reached by the kind draw.
      boolean[][] cycleCounts = new boolean[42 * cycles][2 * cycles];
      int[] freeFishes = new int[getFishCount()];
      boolean running = true;
      boolean generate = true;
      // One row per pair; pairsFound counts the rows filled in this deal.
      solutionPairs = new int[getFishCount() / 2][2];
      pairsFound = 0;

      try {
         while (running) {
            int freeCount = 0;

            // Collects tiles that are free right now: not yet dealt, not hemmed in on both sides
            // by undealt tiles, and not covered by an undealt tile in the layer above.
            for (int i = 0; i < fishCount; ++i) {
               if (isFishFree(i)) {
                  freeFishes[freeCount] = i;
                  ++freeCount;
               }
            }

            if (freeCount == 1) {
               // a single free tile cannot be paired, so the layout is generated again
               clearTileMarks();
               // The recursive call deals the whole layout and already adds 50 back, so this call
               // skips its own final pass.
               generatePyramid();
               generate = false;
               break;
            }

            // No free tile left ends the loop; this last round deals nothing because freeCount / 2
            // is 0.
            if (freeCount == 0) {
               running = false;
            }

            int fishA = -3;
            int fishB = -4;

            // A pair needs at least two free tiles.
            if (1 <= freeCount / 2) {
               boolean removedA = false;
               boolean removedB = false;

               // Slots are drawn at random until two distinct free tiles are taken; a taken slot
               // holds -1 and is drawn again, and when both draws hit the same free slot only the
               // first takes it.
               while (!removedA || !removedB) {
                  if (!removedA) {
                     final int rnd0 = randomBelow(freeCount);

                     fishA = freeFishes[rnd0];
                     if (fishA != -1) {
                        freeFishes[rnd0] = -1;
                        removedA = true;
                     }
                  }

                  if (!removedB) {
                     final int rnd1 = randomBelow(freeCount);

                     fishB = freeFishes[rnd1];
                     if (fishB != -1) {
                        freeFishes[rnd1] = -1;
                        removedB = true;
                     }
                  }
               }

               boolean placed = false;
               int tileA = 0;
               int tileB = 0;

               while (!placed) {
                  // Draws kinds until one with an unused slot turns up. Kinds 0-30, 35, 40 and 41
                  // pair with themselves; 31-34 and 36-39 form groups whose members match each
                  // other.
                  final int rnd = randomBelow(42);

                  if (rnd >= 0 && rnd <= 30 || rnd == 35 || rnd == 40 || rnd == 41) {
                     for (int cycle = 0; cycle < 2 * cycles; ++cycle) {
                        if (!cycleCounts[rnd][cycle]) {
                           tileA = rnd;
                           tileB = rnd;
                           cycleCounts[rnd][cycle] = true;
                           placed = true;

                           break;
                        }
                     }
                  } else if (rnd >= 31 && rnd <= 34) {
                     // A draw in 31-34 deals 31 with 32 or 33 with 34 and uses slots 0 and 1 of
                     // both kinds at once, so each of these couples is dealt at most once whatever
                     // the cycle count.
                     if (rnd == 31 && (!cycleCounts[31][0] || !cycleCounts[31][1]) || rnd == 32 && (!cycleCounts[32][0] || !cycleCounts[32][1])) {
                        tileA = 31;
                        tileB = 32;
                        cycleCounts[31][0] = true;
                        cycleCounts[32][0] = true;
                        cycleCounts[31][1] = true;
                        cycleCounts[32][1] = true;
                        placed = true;
                     } else if (rnd == 33 && (!cycleCounts[33][0] || !cycleCounts[33][1]) || rnd == 34 && (!cycleCounts[34][0] || !cycleCounts[34][1])) {
                        tileA = 33;
                        tileB = 34;
                        cycleCounts[33][0] = true;
                        cycleCounts[34][0] = true;
                        cycleCounts[33][1] = true;
                        cycleCounts[34][1] = true;
                        placed = true;
                     }
                  } else if (rnd >= 36 && rnd <= 39) {
                     // Same rule for 36-39, coupled as 36 with 38 and 37 with 39.
                     if (rnd == 36 && (!cycleCounts[36][0] || !cycleCounts[36][1]) || rnd == 38 && (!cycleCounts[38][0] || !cycleCounts[38][1])) {
                        tileA = 36;
                        tileB = 38;
                        cycleCounts[36][0] = true;
                        cycleCounts[38][0] = true;
                        cycleCounts[36][1] = true;
                        cycleCounts[38][1] = true;
                        placed = true;
                     } else if (rnd == 37 && (!cycleCounts[37][0] || !cycleCounts[37][1]) || rnd == 39 && (!cycleCounts[39][0] || !cycleCounts[39][1])) {
                        tileA = 37;
                        tileB = 39;
                        cycleCounts[37][0] = true;
                        cycleCounts[39][0] = true;
                        cycleCounts[37][1] = true;
                        cycleCounts[39][1] = true;
                        placed = true;
                     }
                  }
               }

               // Kinds 0-41 are stored as -50..-9, below -2, so isCellFree treats these tiles as
               // dealt for the rest of the deal.
               if (fishA >= 0) {
                  setTileValue(fishA, tileA - 50);
               }

               if (fishB >= 0) {
                  setTileValue(fishB, tileB - 50);
               }

               if (fishA >= 0 && fishB >= 0) {
                  solutionPairs[pairsFound][0] = fishA;
                  solutionPairs[pairsFound][1] = fishB;
                  ++pairsFound;
               }
            }
         }
      } catch (final Exception e) {
         e.printStackTrace();
      }

      // Restores the real kinds by adding 50; undealt tiles (-2) are left unchanged.
      if (generate) {
         for (int i = 0; i < getFishCount(); ++i) {
            final int value;
            if ((value = getTileValue(i)) != -2) {
               setTileValue(i, value + 50);
            }
         }
      }

   }

   private static boolean isNonZero(final int value) {
      if (value != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears one bit; resolveCell uses it to mark quarters of a tile footprint as covered.
    */
   private static int clearBit(final int bitIndex, final int value) {
      return value & ~(1 << bitIndex);
   }

   /**
    * Finds the layer the view stops at over cell (x, y). Bits 0-3 are the top-left, top-right,
    * bottom-left and bottom-right cells of a tile footprint at (x, y); each occupied neighbour in
    * layer z clears the quarters it overlaps. An occupied cell, or all quarters covered, returns
    * z; otherwise the search moves one layer away from the viewer, and leaving the grid returns
    * -1. Example: tiles at (x, y - 1) and (x, y + 1) clear bits 0, 1 and 2, 3, stopping at z.
    */
   private static int resolveCell(final int x, final int y, final int z, int nAvailBits) {
      if (z >= 0 && z < levelDepth) {
         if (getCellValueAt(x, y, z) != -1) {
            return z;
         }

         if (getCellValueAt(x - 1, y - 1, z) != -1) {
            nAvailBits = clearBit(0, nAvailBits);
         }

         if (getCellValueAt(x, y - 1, z) != -1) {
            nAvailBits = clearBit(1, clearBit(0, nAvailBits));
         }

         if (getCellValueAt(x + 1, y - 1, z) != -1) {
            nAvailBits = clearBit(1, nAvailBits);
         }

         if (getCellValueAt(x - 1, y, z) != -1) {
            nAvailBits = clearBit(2, clearBit(0, nAvailBits));
         }

         if (getCellValueAt(x + 1, y, z) != -1) {
            nAvailBits = clearBit(3, clearBit(1, nAvailBits));
         }

         if (getCellValueAt(x - 1, y + 1, z) != -1) {
            nAvailBits = clearBit(2, nAvailBits);
         }

         if (getCellValueAt(x, y + 1, z) != -1) {
            nAvailBits = clearBit(3, clearBit(2, nAvailBits));
         }

         if (getCellValueAt(x + 1, y + 1, z) != -1) {
            nAvailBits = clearBit(3, nAvailBits);
         }

         if (isNonZero(nAvailBits)) {
            return rightToLeft ? resolveCell(x, y, z - 1, nAvailBits) : resolveCell(x, y, z + 1, nAvailBits);
         } else {
            return z;
         }
      } else {
         return -1;
      }
   }

   /**
    * Writes into pos[2] the layer a cursor at (pos[0], pos[1]) lands on from the side given by
    * oDirectionSensitive (true starts at the top layer). Layers whose cell and eight neighbours
    * are all empty are skipped; an occupied cell is taken directly, otherwise resolveCell decides.
    * The returned reference becomes null when the resolved cell is no tile origin, while the array
    * itself keeps the layer written into it.
    */
   private static int[] findCursorCellByXY(int[] pos, final boolean oDirectionSensitive) {
      final int posX = pos[0];
      final int posY = pos[1];

      if (oDirectionSensitive) {
         int z = levelDepth - 1;

         while (z >= 0) {
            if (getCellValueAt(posX, posY, z) != -1) {
               pos[2] = z;
               return pos;
            }

            if (getCellValueAt(posX - 1, posY, z) == -1 && getCellValueAt(posX - 1, posY - 1, z) == -1 && getCellValueAt(posX - 1, posY + 1, z) == -1
                  && getCellValueAt(posX, posY - 1, z) == -1 && getCellValueAt(posX, posY + 1, z) == -1 && getCellValueAt(posX + 1, posY - 1, z) == -1
                  && getCellValueAt(posX + 1, posY, z) == -1 && getCellValueAt(posX + 1, posY + 1, z) == -1) {
               --z;
            } else {
               pos[2] = resolveCell(posX, posY, z, 15);
               if (findTileOfCell(pos) == -1) {
                  pos = null;
               }
               return pos;
            }
         }

         // No layer had anything near (x, y), so pos[2] keeps its previous value.
         return pos;
      }

      int z = 0;

      while (z < levelDepth) {
         if (getCellValueAt(posX, posY, z) != -1) {
            pos[2] = z;
            break;
         }

         if (getCellValueAt(posX - 1, posY, z) == -1 && getCellValueAt(posX - 1, posY - 1, z) == -1 && getCellValueAt(posX - 1, posY + 1, z) == -1
               && getCellValueAt(posX, posY - 1, z) == -1 && getCellValueAt(posX, posY + 1, z) == -1 && getCellValueAt(posX + 1, posY - 1, z) == -1
               && getCellValueAt(posX + 1, posY, z) == -1 && getCellValueAt(posX + 1, posY + 1, z) == -1) {
            ++z;
         } else {
            pos[2] = resolveCell(posX, posY, z, 15);
            if (findTileOfCell(pos) == -1) {
               pos = null;
            }
            break;
         }
      }

      return pos;
   }

   /**
    * Same layer search as findCursorCellByXY, applied to cursorCell, also setting cursorFishIndex
    * and cursorValid; cursorValid here is true only when the cursor cell itself holds a tile, and
    * refreshCursor then replaces it with the accessibility test.
    */
   private static void updateCursorCell() {
      cursorValid = false;
      cursorFishIndex = -1;
      final int posX = cursorCell[0];
      final int posY = cursorCell[1];

      int z;
      if (rightToLeft) {
         z = levelDepth - 1;

         while (z >= 0) {
            if (getCellValueAt(posX, posY, z) != -1) {
               cursorCell[2] = z;
               cursorValid = true;
               cursorFishIndex = findTileOfCell(cursorCell);
               break;
            }

            if (getCellValueAt(posX - 1, posY, z) == -1 && getCellValueAt(posX - 1, posY - 1, z) == -1 && getCellValueAt(posX - 1, posY + 1, z) == -1
                  && getCellValueAt(posX, posY - 1, z) == -1 && getCellValueAt(posX, posY + 1, z) == -1 && getCellValueAt(posX + 1, posY - 1, z) == -1
                  && getCellValueAt(posX + 1, posY, z) == -1 && getCellValueAt(posX + 1, posY + 1, z) == -1) {
               --z;
            } else {
               cursorCell[2] = resolveCell(posX, posY, z, 15);
               cursorFishIndex = findTileOfCell(cursorCell);
               // When resolveCell reaches the bottom layer without a tile origin, the cursor keeps
               // the layer where the first neighbouring tile appeared.
               if (cursorFishIndex == -1 && cursorCell[2] == 0) {
                  cursorCell[2] = z;
                  break;
               }
               break;
            }
         }
      } else {
         z = 0;

         while (z < levelDepth) {
            if (getCellValueAt(posX, posY, z) != -1) {
               cursorCell[2] = z;
               cursorValid = true;
               cursorFishIndex = findTileOfCell(cursorCell);
               break;
            }

            if (getCellValueAt(posX - 1, posY, z) == -1 && getCellValueAt(posX - 1, posY - 1, z) == -1 && getCellValueAt(posX - 1, posY + 1, z) == -1
                  && getCellValueAt(posX, posY - 1, z) == -1 && getCellValueAt(posX, posY + 1, z) == -1 && getCellValueAt(posX + 1, posY - 1, z) == -1
                  && getCellValueAt(posX + 1, posY, z) == -1 && getCellValueAt(posX + 1, posY + 1, z) == -1) {
               ++z;
            } else {
               cursorCell[2] = resolveCell(posX, posY, z, 15);
               cursorFishIndex = findTileOfCell(cursorCell);
               // Mirror of the top-side case: reaching the top layer without a tile origin falls
               // back to the layer of the first neighbouring tile.
               if (cursorFishIndex == -1 && cursorCell[2] == levelDepth - 1) {
                  cursorCell[2] = z;
               }
               break;
            }
         }
      }

   }

   /**
    * Tests removability from one side: false when occupied cells lie two columns away on both the
    * left and the right (rows y - 1 to y + 1), or when a tile occupies the 3 x 3 neighbourhood in
    * any layer between the tile and the viewer (all layers above for topToBottom, all below
    * otherwise). Dealt kinds and undealt tiles (-2) block there; empty cells do not.
    */
   private static boolean isCellReachable(final int[] pos, final boolean topToBottom) {
      final int cellX = pos[0];
      final int cellY = pos[1];
      final int cellZ = pos[2];
      int leftBlocked = 0;
      int rightBlocked = 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY - 1, cellZ) != -1 ? 1 : 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY, cellZ) != -1 ? 1 : 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY + 1, cellZ) != -1 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY - 1, cellZ) != -1 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY, cellZ) != -1 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY + 1, cellZ) != -1 ? 1 : 0;
      if (leftBlocked != 0 && rightBlocked != 0) {
         return false;
      } else {
         int z;
         int y;
         int x;
         if (topToBottom) {
            for(z = levelDepth - 1; z > cellZ; --z) {
               for(y = cellY - 1; y <= cellY + 1; ++y) {
                  for(x = cellX - 1; x <= cellX + 1; ++x) {
                     byte value;
                     if ((value = getCellValueAt(x, y, z)) == -2 || value >= 0) {
                        return false;
                     }
                  }
               }
            }
         } else {
            for(z = 0; z < cellZ; ++z) {
               for(y = cellY - 1; y <= cellY + 1; ++y) {
                  for(x = cellX - 1; x <= cellX + 1; ++x) {
                     byte value;
                     if ((value = getCellValueAt(x, y, z)) >= 0 || value == -2) {
                        return false;
                     }
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Deal-time freedom used by generatePyramid: sides count as blocked only by undealt (-2) tiles,
    * cover only by an undealt tile in the layer directly above, and a tile already dealt (value
    * below -2) is never free.
    */
   private static boolean isCellFree(final int[] pos) {
      final int cellX = pos[0];
      final int cellY = pos[1];
      final int cellZ = pos[2];
      int leftBlocked = 0;
      int rightBlocked = 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY - 1, cellZ) == -2 ? 1 : 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY, cellZ) == -2 ? 1 : 0;
      leftBlocked |= getCellValueAt(cellX - 2, cellY + 1, cellZ) == -2 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY - 1, cellZ) == -2 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY, cellZ) == -2 ? 1 : 0;
      rightBlocked |= getCellValueAt(cellX + 2, cellY + 1, cellZ) == -2 ? 1 : 0;
      if (leftBlocked != 0 && rightBlocked != 0) {
         return false;
      } else {
         for(int y = cellY - 1; y <= cellY + 1; ++y) {
            for(int x = cellX - 1; x <= cellX + 1; ++x) {
               if (getCellValueAt(x, y, cellZ + 1) == -2) {
                  return false;
               }
            }
         }

         if (getCellValueAt(cellX, cellY, cellZ) < -2) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Looks up the tile's origin cell and runs isCellReachable on it; oTopToBottom picks the side.
    */
   private static boolean isFishAccessible(final int fishIndex, final boolean oTopToBottom) {
      final int[] pos = cellCoords(null, getTileIndex(fishIndex));
      return isCellReachable(pos, oTopToBottom);
   }

   private static boolean isFishFree(final int fishIndex) {
      final int[] pos = cellCoords(null, getTileIndex(fishIndex));
      return isCellFree(pos);
   }

   /**
    * Re-finds the cursor layer, makes cursorValid the accessibility of the tile under the cursor
    * from the current side, and flags the overlays and scene for refresh.
    */
   private static void refreshCursor() {
      updateCursorCell();
      if (cursorFishIndex != -1) {
         cursorValid = isFishAccessible(cursorFishIndex, rightToLeft);
      }

      cursorChanged = true;
      visualsDirty = true;
   }

   /**
    * Up passes -1 to naviUpDown, which moves to y + 1 with wrap-around; the new cell is copied
    * into cursorCell before the refresh.
    */
   private static void moveCursorUp() {
      final int[] pos = naviUpDown(-1, cursorCell);
      System.arraycopy(pos, 0, cursorCell, 0, 3);
      refreshCursor();
   }

   private static void moveCursorDown() {
      final int[] pos = naviUpDown(1, cursorCell);
      System.arraycopy(pos, 0, cursorCell, 0, 3);
      refreshCursor();
   }

   private static void moveCursorLeft() {
      final int[] pos = naviLeftRight(-1, cursorCell);
      System.arraycopy(pos, 0, cursorCell, 0, 3);
      refreshCursor();
   }

   private static void moveCursorRight() {
      final int[] pos = naviLeftRight(1, cursorCell);
      System.arraycopy(pos, 0, cursorCell, 0, 3);
      refreshCursor();
   }

   /**
    * Moves a_iSteps columns, mirrored by side (+1 per step viewed from the top, -1 from the
    * bottom), wrapping within minCellX..maxCellX, then finds the layer there. Example: bounds 2..7
    * and x 7 moving +1 give 2 + (-2 + 8 + 6) % 6 = 2.
    */
   private static int[] naviLeftRight(final int a_iSteps, final int[] a_iPos) {
      try {
         final int iSignPos = rightToLeft ? 1 : -1;
         final int[] cell = new int[3];
         final int nInitialX = a_iPos[0];
         final int[] nextPos = new int[3];
         System.arraycopy(a_iPos, 0, nextPos, 0, 3);
         int posX = a_iPos[0];
         posX += a_iSteps * iSignPos;
         final int wrapCount = maxCellX - minCellX + 1;
         nextPos[0] = minCellX + (-minCellX + posX + wrapCount) % wrapCount;
         if (nextPos[0] != nInitialX) {
            posX = nextPos[0];
            final int posY = nextPos[1];
            findCursorCellByXY(nextPos, rightToLeft);
            // skip empty columns unless a neighbouring row has a tile there
            if (getCellValueOf(nextPos) == -1 && posX != minCellX && posX != maxCellX) {
               int iCount = 0;
               if (posY > 0) {
                  copyInts(cell, nextPos);
                  cell[1] = posY - 1;
                  findCursorCellByXY(cell, rightToLeft);
                  if (getCellValueOf(cell) != -1) {
                     ++iCount;
                  }
               }

               if (posY < levelHeight - 1) {
                  copyInts(cell, nextPos);
                  cell[1] = posY + 1;
                  findCursorCellByXY(cell, rightToLeft);
                  if (getCellValueOf(cell) != -1) {
                     ++iCount;
                  }
               }

               // Neither neighbouring row has a tile in the new column, so the cursor steps once
               // more the same way, this time wrapping over the whole levelWidth rather than the
               // bounds.
               if (iCount == 0) {
                  nextPos[0] = (posX + a_iSteps * iSignPos + levelWidth) % levelWidth;
                  findCursorCellByXY(nextPos, rightToLeft);
               }
            }
         }

         return nextPos;
      } catch (final Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Vertical counterpart of naviLeftRight, not mirrored by side: a_iSteps -1 moves to y + 1 and
    * +1 to y - 1, wrapping within minCellY..maxCellY. Example: bounds 0..7, y 7 and a_iSteps -1
    * give (7 + 1 + 8) % 8 = 0.
    */
   private static int[] naviUpDown(final int a_iSteps, final int[] a_iPos) {
      try {
         final int iSignPos = -1;
         final int[] cell = new int[3];
         final int sy = a_iPos[1];
         final int[] nextPos = new int[3];
         System.arraycopy(a_iPos, 0, nextPos, 0, 3);
         final int nInitialY = a_iPos[1];
         final int wrapCount = maxCellY - minCellY + 1;
         nextPos[1] = minCellY + (-minCellY + nInitialY + a_iSteps * iSignPos + wrapCount) % wrapCount;
         if (nextPos[1] != sy) {
            final int posX = nextPos[0];
            final int posY = nextPos[1];
            findCursorCellByXY(nextPos, rightToLeft);
            // skip empty rows unless a neighbouring column has a tile there
            if (getCellValueOf(nextPos) == -1 && posY != minCellY && posY != maxCellY) {
               int iCount = 0;
               if (posX > 0) {
                  copyInts(cell, nextPos);
                  cell[0] = posX - 1;
                  findCursorCellByXY(cell, rightToLeft);
                  if (getCellValueOf(cell) != -1) {
                     ++iCount;
                  }
               }

               if (posX < levelWidth - 1) {
                  copyInts(cell, nextPos);
                  cell[0] = posX + 1;
                  findCursorCellByXY(cell, rightToLeft);
                  if (getCellValueOf(cell) != -1) {
                     ++iCount;
                  }
               }

               // No tile in the neighbouring columns either, so step one more row the same way,
               // wrapping over levelHeight.
               if (iCount == 0) {
                  nextPos[1] = (posY - a_iSteps + levelHeight) % levelHeight;
                  findCursorCellByXY(nextPos, rightToLeft);
               }
            }
         }

         return nextPos;
      } catch (final Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Codes 0 to 3 call the left, right, up and down move methods; any other code does nothing.
    */
   private static void dispatchNavigation(final int direction) {
      switch (direction) {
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
      }

   }

   /**
    * The select action of state 19 dismisses the intro; everything else works only while
    * isPlaying. Digit keys are mapped by code because keyToAction returns 0 for them here: '1'
    * requests undo (state 21), '3' a hint (state 22), and '2', '4', '5', '6', '8' take the
    * getGameAction numbers for up, left, fire, right and down. Action 15 starts a board flip
    * through state 3.
    */
   public static void onKeyPressed(final int keyCode) {
      int action = keyToAction(keyCode, false);
      if (gameState == 19 && action == 15) {
         introVisible = false;
      }

      if (!isPlaying()) {
         return;
      } else {
         switch (keyCode) {
            case 49:
               requestState(21);
               break;
            case 50:
               action = 1;
               break;
            case 51:
               requestState(22);
               break;
            case 52:
               action = 2;
               break;
            case 53:
               action = 8;
               break;
            case 54:
               action = 5;
               break;
            case 56:
               action = 6;
         }

         switch (action) {
            case 1:
               // Direction keys go through the nav fields, which decide which move method runs.
               dispatchNavigation(navUpDir);
               break;
            case 2:
               dispatchNavigation(navLeftDir);
               break;
            case 5:
               dispatchNavigation(navRightDir);
               break;
            case 6:
               dispatchNavigation(navDownDir);
               break;
            case 8:
               // Only a tile accessible from the current side can be picked.
               if (cursorValid) {
                  selectFish();
               }
               break;
            case 15:
               requestState(3);
         }
      }
   }

   /**
    * The first pick selects. Picking the selected tile again deselects it. A matching second tile
    * removes the pair through state 12. A non-matching tile starts the mismatch notice on the first
    * press and becomes the new selection if pressed again while still hovered.
    */
   private static void selectFish() {
      // Works only in play with a tile under the cursor; a removed tile (value -1) is ignored.
      if (!isPlaying()) {
         return;
      } else if (cursorFishIndex == -1) {
         return;
      } else {
         int value = getTileValue(cursorFishIndex);
         if (value == -1) {
            return;
         } else {
            if (selectedFish == -1) {
               requestState(7);
            } else if (cursorFishIndex != selectedFish) {
               int iVal2 = getTileValue(selectedFish);
               // Kinds match when equal, or both in 31-34, or both in 36-39; example: 32 and 34
               // match, 35 matches only 35. countPairs uses the same rule.
               if (value == iVal2
                     || value >= 31 && value <= 34 && iVal2 >= 31 && iVal2 <= 34
                     || value >= 36 && value <= 39 && iVal2 >= 36 && iVal2 <= 39) {
                  mismatchPending = false;
                  mismatchStartMillis = 0L;
                  requestState(12);
               } else if (lastHoveredFish != cursorFishIndex) {
                  mismatchPending = true;
                  lastHoveredFish = cursorFishIndex;
               } else if (lastHoveredFish == cursorFishIndex) {
                  mismatchPending = false;
                  mismatchStartMillis = 0L;
                  requestState(7);
               }
            } else {
               selectedCell = null;
               selectedFish = -1;
               selectionChanged = true;
               visualsDirty = true;
            }

            return;
         }
      }
   }

   /**
    * One frame: advance the hint delay, drain state requests, run the level clock in state 1,
    * update overlays and camera, clear the one-frame flags, then add the frame time to
    * stateElapsedMs. An exception from updateLogic is printed and the frame still completes.
    */
   public static void updateGame() {
      updateDelayTimer();
      processStateChanges();
      if (gameState == 1) {
         updateTimer();
      }

      try {
         updateLogic();
      } catch (final Exception e) {
         e.printStackTrace();
      }

      // Cleared only after updateLogic so that updateVisualState sees the changes made by this
      // frame's transitions.
      cursorChanged = false;
      selectionChanged = false;
      updateElapsed();
   }

   /**
    * Advances the clock one second once 1000 ms have passed since lastTickMillis; the following
    * call restarts the interval at its own time, so ticks are at least a second apart. It then
    * applies a pending 30-second hint cost and splits the clock into hours, minutes and seconds.
    */
   private static void updateTimer() {
      if (timerTickPending) {
         lastTickMillis = System.currentTimeMillis();
         timerTickPending = false;
      }

      final long now = System.currentTimeMillis();
      if (now - lastTickMillis >= 1000L) {
         if (gameMode == 1) {
            --levelTimerSeconds;
         } else if (gameMode == 0) {
            ++levelTimerSeconds;
         }

         timerTickPending = true;
      }

      if (timeBonusPending) {
         if (gameMode == 1) {
            levelTimerSeconds -= 30;
         } else if (gameMode == 0) {
            levelTimerSeconds += 30;
         }

         timeBonusPending = false;
      }

      // Example: 3725 s gives hours 1, minutes 62 and seconds 3725 - 3720 = 5; the % 60 below
      // makes minutes 2. Negative parts are shown as zero.
      hours = levelTimerSeconds / 3600;
      minutes = levelTimerSeconds / 60;
      seconds = levelTimerSeconds - minutes * 60;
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
      // The countdown has run out; the -100000 start value of a clock not yet loaded is excluded.
      if (gameMode == 1 && levelTimerSeconds <= 0 && levelTimerSeconds > -100000) {
         requestState(20);
      }

   }

   /**
    * Drives state 23. uiTimerStarted restarts the delay; within uiDelayMillis the overlays stay
    * up. A 1000 ms hint with tiles on both sides then flips the board and runs a second 1000 ms
    * round. Otherwise the hint ends, the clock is charged, and the board stays (state 1) or, if
    * flipped for the hint, flips back (state 3), after which state 6 sees pairActive cleared and
    * returns to state 1.
    */
   private static void updateDelayTimer() {
      if (gameState != 23) {
         return;
      } else {
         if (uiTimerStarted) {
            uiStartMillis = System.currentTimeMillis();
            uiTimerStarted = false;
         }

         final long now = System.currentTimeMillis();
         if (now - uiStartMillis <= uiDelayMillis) {
            uiPhase = 1;
            return;
         } else if (uiDelayMillis == 1000 && pairDelayed) {
            pairDelayed = false;
            uiTimerStarted = true;
            requestState(3);
         } else {
            uiPhase = 2;
            pairActive = false;
            timeBonusPending = true;
            if (!pairReady) {
               requestState(1);
            } else {
               requestState(3);
            }
         }
      }
   }

   /**
    * Adds the real time since the previous call to stateElapsedMs; skipped on the first call after
    * lastUpdateMillis is reset.
    */
   private static void updateElapsed() {
      final long now = System.currentTimeMillis();
      if (lastUpdateMillis != Long.MIN_VALUE) {
         final int deltaMs = (int) (now - lastUpdateMillis);
         stateElapsedMs += deltaMs;
      }

      lastUpdateMillis = now;
   }

   /**
    * Drains requests within one frame, so chains such as 4 -> 5 or 8 -> 1 run without waiting; a
    * hook that requests a state keeps the loop going. Each step restarts the elapsed time and runs
    * onEnterStateActions, then enterState, then onStateTransition with the state left. Requests
    * from checkStateTimeout are handled on the next frame.
    */
   private static void processStateChanges() {
      while (pendingState != -1) {
         final int nextState = pendingState;
         pendingState = -1;
         final int prevState = previousState = gameState;
         gameState = nextState;
         stateElapsedMs = 0;

         onEnterStateActions(nextState);
         enterState(nextState);
         onStateTransition(nextState, prevState);

      }

      checkStateTimeout(gameState, stateElapsedMs);
      previousState = 0;
   }

   /**
    * Main per-state action, run between onEnterStateActions and onStateTransition; where a case
    * requests more than one state, the last request wins.
    */
   private static void enterState(final int state) {
      switch (state) {
         case 1:
            refreshCursor();
            break;
         case 3:
            Sound.play(2);
            break;
         case 4:
            requestState(5);
            break;
         case 6:
            // State 6 ends a flip: the side changes only here, after the rotation, and a running
            // hint continues in state 23 with pairReady set.
            rightToLeft = !rightToLeft;
            refreshCursor();
            if (!pairActive) {
               requestState(1);
            } else {
               pairReady = true;
               requestState(23);
            }
            break;
         case 8:
            // State 8 makes the cursor tile the selection.
            selectedCell = copyInts(selectedCell, cursorCell);
            selectedFish = cursorFishIndex;
            selectionChanged = true;
            requestState(1);
            break;
         case 10:
            selectedCell = null;
            selectedFish = -1;
            selectionChanged = true;
            visualsDirty = true;
            requestState(1);
            break;
         case 12:
            // State 12 removes the pair (cursorFishIndex, selectedFish): pushUndo records and
            // clears both tiles. Their nodes were already hidden by onEnterStateActions, which
            // runs first while selectedFish is still set.
            pushUndo();
            selectedFish = -1;
            selectedCell = null;
            if (!replayActive) {
               Sound.play(1);
            }
            break;
         case 13:
            // State 13 follows 400 ms after a removal. Its requests override one another in order,
            // so the final one is 28 when auto-solving, else 27 when replaying, else 20 when no
            // tiles remain, else 1.
            refreshCursor();
            selectionChanged = true;
            requestState(1);
            remainingFishTiles = countFishTiles();
            remainingPairs = countPairs();

            if (remainingFishTiles == 0) {
               requestState(20);
            } else {
               computeBounds();
            }

            if (replayActive) {
               requestState(27);
            }

            if (autoSolvePending) {
               requestState(28);
            }
            break;
         case 17:
            requestState(14);
         case 14:
            requestState(1);
            break;
         case 15:
            requestState(18);
            break;
         case 16:
            requestState(17);
            break;
         case 18:
            reloadLevel = false;
            // State 18, reached from 15, loads the current level's data; parseLevel queues state
            // 19 or 27.
            loadLevelData(currentLevel);
            introVisible = true;
            break;
         case 19:
            // Intro start: the next updateTimer call in state 1 restarts the tick interval.
            timerTickPending = true;
            minutes = 0;
            seconds = 0;
            break;
         case 20:
            // State 20 ends the level. Mode 0 compares the clock with Screen.bestTimes, where 0
            // means no record yet; mode 1 either reports time up or converts the remaining time
            // into time used and advances the level, wrapping from 30 back to 1. The scene is then
            // cleared and menu 4 shown.
            timerTickPending = false;
            initialCellGrid = null;
            if (gameMode == 0) {
               if (Screen.bestTimes[currentLevel - 1] == 0) {
                  Screen.showNewRecord = true;
               } else if (levelTimerSeconds < Screen.bestTimes[currentLevel - 1]) {
                  Screen.showNewRecord = true;
               } else {
                  Screen.showFinished = true;
               }
            } else if (gameMode == 1) {
               if (levelTimerSeconds <= 0) {
                  Screen.showTimeUp = true;
               } else {
                  // Example: a 300 s level finished with 120 s left shows 180 s, that is 3 minutes
                  // 0 seconds.
                  levelTimerSeconds = levelTimes[currentLevel - 1] - levelTimerSeconds;
                  hours = levelTimerSeconds / 3600;
                  minutes = levelTimerSeconds / 60;
                  seconds = levelTimerSeconds - minutes * 60;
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
                  if (currentLevel != 30 && currentLevel != 1) {
                     levelCompleted[currentLevel - 1] = true;
                     levelPerfect[currentLevel - 1] = true;
                  }

                  if (currentLevel >= 30) {
                     levelCompleted[currentLevel - 1] = true;
                     levelPerfect[currentLevel - 1] = true;
                     currentLevel = 1;
                     Screen.showFinished = true;
                  } else {
                     ++currentLevel;
                     Screen.showNextLevel = true;
                  }
               }
            }

            Screen.gameRunning = false;
            Engine.clearScene();
            Screen.setMenu(4);
            requestState(0);
            Screen.menuIndex = 209;
            break;
         case 21:
            // State 21 undoes the last removal, including the bounds stored with it.
            popUndo();
            remainingFishTiles = countFishTiles();
            remainingPairs = countPairs();
            selectedFish = -1;
            requestState(1);
            break;
         case 22:
            // State 22 shows the next open pair, cycling with pairCursor. Both tiles on the viewed
            // side: shown 2000 ms. Both on the other side: flip first, and pairActive makes state
            // 6 continue to 23. One on each side: 1000 ms, flip, 1000 ms more.
            if (pairCount <= 0) {
               requestState(1);
               break;
            }

            pairFishA = cellCoordsOfTile(pairFishA, pairList[pairCursor][0]);
            pairFishB = cellCoordsOfTile(pairFishB, pairList[pairCursor][2]);
            final int dirA = pairList[pairCursor][1];
            final int dirB = pairList[pairCursor][3];
            pairADirection = dirA == 1;
            pairBDirection = dirB == 1;
            pairCursor = (pairCursor + 1) % pairCount;
            pairActive = true;
            pairReady = false;
            pairDelayed = false;
            uiDelayMillis = 2000;
            if (pairADirection == pairBDirection && pairADirection == rightToLeft) {
               requestState(23);
            } else if (pairADirection == pairBDirection && pairADirection != rightToLeft) {
               requestState(3);
            } else if (pairADirection != pairBDirection) {
               uiDelayMillis = 1000;
               pairDelayed = true;
               requestState(23);
            }
            break;
         case 26:
            // State 26 reloads the current level's data; onStateTransition runs afterwards and
            // requests state 14, overriding the request parseLevel made.
            loadLevelData(currentLevel);
            break;
         case 27:
            if (!replayActive) {
               requestState(14);
            } else if (undoStackSize < replayMoveCount) {
               // Replay: undoStackSize equals the moves already redone, so it indexes the next
               // move; state 13 after the removal brings control back here.
               cursorFishIndex = replayMoves[undoStackSize][0];
               selectedFish = replayMoves[undoStackSize][2];
               requestState(12);
            } else {
               replayActive = false;
               requestState(14);
            }
            break;
         case 28:
            // Auto-solve takes solutionPairs rows in dealing order, indexed by undoStackSize; an
            // index past the end throws and ends the level through state 20.
            if (pairsFound >= 0) {
               if (pairsFound < 0) {
                  autoSolvePending = false;
                  requestState(20);
               }

               try {
                  cursorFishIndex = solutionPairs[undoStackSize][0];
                  selectedFish = solutionPairs[undoStackSize][1];
               } catch (final Exception e) {
                  autoSolvePending = false;
                  requestState(20);
                  break;
               }

               --pairsFound;
               requestState(12);
               break;
            }

            autoSolvePending = false;
            requestState(20);
            break;
         default:
            break;
      }

   }

   /**
    * Arms timed follow-ups, checked after the requests are drained: flip halves of 250 ms (3 -> 4,
    * 5 -> 6), selection and deselection on the next frame (7 -> 8, 9 -> 10), 400 ms after a
    * removal (12 -> 13), and leaving the intro once introVisible is cleared.
    */
   private static void checkStateTimeout(final int state, final int elapsedMs) {
      switch (state) {
         case 3:
            if (elapsedMs >= 250) {
               requestState(4);
            }
            break;
         case 5:
            if (elapsedMs >= 250) {
               requestState(6);
            }
            break;
         case 7:
            if (elapsedMs >= 0) {
               requestState(8);
            }
            break;
         case 9:
            if (elapsedMs >= 0) {
               requestState(10);
            }
            break;
         case 12:
            if (elapsedMs >= 400) {
               requestState(13);
            }
            break;
         case 19:
            if (!introVisible) {
               requestState(14);
            }
      }

   }

   // Shrinks the navigation bounds to the columns and rows that still hold tiles;
   // the bounds stay unchanged if no occupied cell is found.
   private static void computeBounds() {
      // Example: if tiles remain only in columns 3..8 and rows 1..5, the bounds become 3..8 and
      // 1..5. Only cells inside the current bounds are scanned, so the bounds never grow here;
      // popUndo restores larger ones.
      final int fromX = minCellX;
      final int toX = maxCellX;
      final int fromY = minCellY;
      final int toY = maxCellY;

      for (int x = fromX; x <= toX; ++x) {
         for (int y = fromY; y <= toY; ++y) {
            for (int z = 0; z <= levelDepth; ++z) {
               if (getCellValueAt(x, y, z) != -1) {
                  final int newMinX = x;
                  for (int x2 = toX; x2 >= newMinX; --x2) {
                     for (int y2 = fromY; y2 <= toY; ++y2) {
                        for (int z2 = 0; z2 <= levelDepth; ++z2) {
                           if (getCellValueAt(x2, y2, z2) != -1) {
                              final int newMaxX = x2;
                              for (int y3 = fromY; y3 <= toY; ++y3) {
                                 for (int x3 = newMinX; x3 <= newMaxX; ++x3) {
                                    for (int z3 = 0; z3 <= levelDepth; ++z3) {
                                       if (getCellValueAt(x3, y3, z3) != -1) {
                                          final int newMinY = y3;
                                          for (int y4 = toY; y4 >= newMinY; --y4) {
                                             for (int x4 = newMinX; x4 <= newMaxX; ++x4) {
                                                for (int z4 = 0; z4 <= levelDepth; ++z4) {
                                                   if (getCellValueAt(x4, y4, z4) != -1) {
                                                      final int newMaxY = y4;
                                                      minCellX = newMinX;
                                                      maxCellX = newMaxX;
                                                      minCellY = newMinY;
                                                      maxCellY = newMaxY;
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

   /**
    * Pushes the pair being removed with both kinds and the current bounds, then marks both tiles
    * removed (-1); cursorFishIndex and selectedFish must name the pair first.
    */
   private static void pushUndo() {
      final int fish1 = cursorFishIndex;
      final int fish2 = selectedFish;
      final int fish1type = getTileValue(fish1);
      final int fish2type = getTileValue(fish2);

      undoStack[undoStackSize][0] = fish1;
      undoStack[undoStackSize][1] = fish1type;
      undoStack[undoStackSize][2] = fish2;
      undoStack[undoStackSize][3] = fish2type;
      undoStack[undoStackSize][4] = minCellX;
      undoStack[undoStackSize][5] = maxCellX;
      undoStack[undoStackSize][6] = minCellY;
      undoStack[undoStackSize][7] = maxCellY;
      ++undoStackSize;
      setTileValue(cursorFishIndex, -1);
      setTileValue(selectedFish, -1);
   }

   /**
    * Restores the top record: both kinds go back into their cells, the bounds are restored and the
    * record is filled with -1. An empty stack does nothing.
    */
   private static void popUndo() {
      if (undoStackSize <= 0) {
         return;
      }

      undoFishA = undoStack[undoStackSize - 1][0];
      undoFishB = undoStack[undoStackSize - 1][2];
      final int typeA = undoStack[undoStackSize - 1][1];
      final int typeB = undoStack[undoStackSize - 1][3];
      minCellX = undoStack[undoStackSize - 1][4];
      maxCellX = undoStack[undoStackSize - 1][5];
      minCellY = undoStack[undoStackSize - 1][6];
      maxCellY = undoStack[undoStackSize - 1][7];
      setTileValue(undoFishA, typeA);
      setTileValue(undoFishB, typeB);
      undoStack[undoStackSize - 1][0] = -1;
      undoStack[undoStackSize - 1][1] = -1;
      undoStack[undoStackSize - 1][2] = -1;
      undoStack[undoStackSize - 1][3] = -1;
      undoStack[undoStackSize - 1][4] = -1;
      undoStack[undoStackSize - 1][5] = -1;
      undoStack[undoStackSize - 1][6] = -1;
      undoStack[undoStackSize - 1][7] = -1;
      --undoStackSize;
   }

   /**
    * Counts tiles not yet removed; undealt tiles count too.
    */
   private static int countFishTiles() {
      int count = 0;

      for (int i = 0; i < getFishCount(); ++i) {
         if (getTileValue(i) != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Lists open pairs: first every remaining tile reachable from the top (side 1) or, failing
    * that, from the bottom (side 0), then every unordered pair of those whose kinds match. Resets
    * pairCursor so hints restart from the first pair. Example: three reachable tiles of kind 5
    * give the pairs (a, b), (a, c) and (b, c).
    */
   private static int countPairs() {
      int fishCountLimit = 0;
      final int[][] mapfish = new int[getFishCount()][2];

      for (int i = 0; i < getFishCount(); ++i) {
         if (isFishAccessible(i, true) && getTileValue(i) != -1) {
            mapfish[fishCountLimit][0] = i;
            mapfish[fishCountLimit][1] = 1;
            ++fishCountLimit;
         } else if (isFishAccessible(i, false) && getTileValue(i) != -1) {
            mapfish[fishCountLimit][0] = i;
            mapfish[fishCountLimit][1] = 0;
            ++fishCountLimit;
         }
      }

      pairCount = 0;
      pairCursor = 0;
      pairList = new int[fishCountLimit][4];
      // scanned keeps each unordered pair from being listed twice as (i, j) and (j, i).
      final boolean[][] scanned = new boolean[fishCountLimit][fishCountLimit];

      for (int i = 0; i < fishCountLimit; ++i) {
         final int iVal1 = getTileValue(mapfish[i][0]);

         for (int j = 0; j < fishCountLimit; ++j) {
            final int iVal2 = getTileValue(mapfish[j][0]);
            if (i != j && !scanned[i][j] && !scanned[j][i]
                  && (iVal1 == iVal2 || iVal1 >= 31 && iVal1 <= 34 && iVal2 >= 31 && iVal2 <= 34 || iVal1 >= 36 && iVal1 <= 39 && iVal2 >= 36 && iVal2 <= 39)) {
               pairList[pairCount][0] = mapfish[i][0];
               pairList[pairCount][1] = mapfish[i][1];
               pairList[pairCount][2] = mapfish[j][0];
               pairList[pairCount][3] = mapfish[j][1];
               ++pairCount;
               scanned[i][j] = true;
               scanned[j][i] = true;
            }
         }
      }

      return pairCount;
   }

   /**
    * Zeroes the intro spin angles and their offsets.
    */
   public static void resetCounters() {
      spinAngleA = 0;
      spinAngleB = 0;
      spinAngleC = 0;
      wobbleX = 0;
      wobbleY = 0;
      wobbleZ = 0;
   }

   /**
    * Prepares the engine scene for levelNo at scale 8; reset also creates fishLayer and fills it
    * with the placeholder backdrop. The overlay nodes are recreated on every call, and levelReady
    * is set at the end.
    */
   private static void loadLevel(final int levelNo, final boolean reset, final boolean withSelection) {
      Screen.setMenu(0);
      Engine.loadResources(1, "m");
      Engine.selectLevel(levelNo);
      Engine.scene().setScale(Engine.toFixed(8));
      Engine.scene().setBackground(0);
      if (reset) {
         initSceneGraph();
         Engine.prepareScene();
         renderBackdropLayer();
      }

      if (withSelection) {
         initSelectionNode();
      }

      initCursorNodes();
      levelReady = true;
   }

   /**
    * Creates the tile layer and translates it so its centre sits at the origin.
    */
   public static void initSceneGraph() {
      fishLayer = Engine.createModel(0);
      setCameraMatrix(fishLayer);
   }

   private static void initSelectionNode() {
      selectionLayer = Engine.createModel(0);
      selectionLayer.mode = 0;
   }

   /**
    * Recreates the four overlay nodes and gives cursorPosition a fresh box.
    */
   private static void initCursorNodes() {
      cursorPosition = new int[6];
      cursorGlowA = Engine.createModel(0);
      cursorGlowB = Engine.createModel(0);
      hintGlowA = Engine.createModel(0);
      hintGlowB = Engine.createModel(0);
      hintGlowA.mode = 0;
      hintGlowB.mode = 0;
      cursorGlowB.mode = 0;
   }

   /**
    * Texture cell of a kind in a nine-column atlas of 28 x 38 pixel cells. Example: kind 42 is
    * column 6, row 4, so x 168 and y 152.
    */
   private static int tileX(final int cell) {
      return 28 * (cell % 9);
   }

   private static int tileY(final int cell) {
      return 38 * (cell / 9);
   }

   /**
    * Places each overlay's two quads at the layer's corner offset, using texture cells 42, 43 and
    * 44: the first quad at baseY + 6, the second at baseY - 1.
    */
   private static void placeCursorGlows() {
      final int baseX = -fishLayer.sizeX() / 2 + 15;
      final int baseY = -fishLayer.sizeY() / 2;
      final int baseZ = -fishLayer.sizeZ() / 2 + 20;
      cursorGlowA.onAnimate(0, tileX(42), tileY(42), baseX, baseY + 1 + 5, baseZ);
      cursorGlowA.onAnimate(1, tileX(42), tileY(42), baseX, baseY - 1, baseZ);
      cursorGlowB.onAnimate(0, tileX(43), tileY(43), baseX, baseY + 1 + 5, baseZ);
      cursorGlowB.onAnimate(1, tileX(43), tileY(43), baseX, baseY - 1, baseZ);
      hintGlowA.onAnimate(0, tileX(44), tileY(44), baseX, baseY + 1 + 5, baseZ);
      hintGlowA.onAnimate(1, tileX(44), tileY(44), baseX, baseY - 1, baseZ);
      hintGlowB.onAnimate(0, tileX(44), tileY(44), baseX, baseY + 1 + 5, baseZ);
      hintGlowB.onAnimate(1, tileX(44), tileY(44), baseX, baseY - 1, baseZ);
   }

   /**
    * Rebuilds the overlays in the order every node rebuild in this class uses: clear, place,
    * restart, place again, attach.
    */
   private static void renderCursors() {
      cursorGlowA.clear();
      cursorGlowB.clear();
      hintGlowA.clear();
      hintGlowB.clear();
      placeCursorGlows();
      cursorGlowA.restart();
      cursorGlowB.restart();
      hintGlowA.restart();
      hintGlowB.restart();
      placeCursorGlows();
      cursorGlowA.attach();
      cursorGlowB.attach();
      hintGlowA.attach();
      hintGlowB.attach();
   }

   /**
    * Same rebuild order for the selection node.
    */
   private static void renderSelection() {
      selectionLayer.clear();
      placeSelectionTiles();
      selectionLayer.restart();
      placeSelectionTiles();
      selectionLayer.attach();
   }

   /**
    * Places two nodes of six faces each and records the y position of each in selectionTopY and
    * selectionBottomY.
    */
   private static void placeSelectionTiles() {
      final int baseX = -fishLayer.sizeX() / 2 + 15;
      final int baseY = -fishLayer.sizeY() / 2;
      final int baseZ = -fishLayer.sizeZ() / 2 + 20;
      int[] intPos = cellCoordsOfTile(null, 0);
      final int posX1 = baseX + intPos[0] * 15;
      final int posY1 = baseY + intPos[2] * 7;
      final int posZ1 = baseZ + intPos[1] * 20;
      final int tx1 = tileX(getTileValue(0));
      final int ty1 = tileY(getTileValue(0));
      selectionLayer.onAnimate(0, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.onAnimate(1, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.onAnimate(2, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.onAnimate(3, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.onAnimate(5, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.onAnimate(4, tx1, ty1, posX1, posY1, posZ1);
      selectionLayer.addNode();
      selectionTopY = posY1;
      intPos = cellCoordsOfTile(null, 0);
      final int posX2 = baseX + intPos[0] * 15;
      final int posY2 = baseY + intPos[2] * 7;
      final int posZ2 = baseZ + intPos[1] * 20;
      final int tx2 = tileX(getTileValue(0));
      final int ty2 = tileY(getTileValue(0));
      selectionLayer.onAnimate(0, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.onAnimate(1, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.onAnimate(2, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.onAnimate(3, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.onAnimate(5, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.onAnimate(4, tx2, ty2, posX2, posY2, posZ2);
      selectionLayer.addNode();
      selectionBottomY = posY2;
   }

   /**
    * Flags which sides of a tile at (x, y, z) are covered: 1 top (y - 2), 2 bottom (y + 2), 4 left
    * (x - 2), 8 right (x + 2). A side counts as covered by an adjacent tile in the same layer, or
    * by tiles in the next layer (above when top is set, below otherwise) reaching over that edge
    * with one overlapping cell or two cells spanning it. Outside 0..levelDepth-1 the mask is 0.
    */
   private static int computeEdgeMask(final int x, final int y, final int z, final boolean top) {
      int iEdges = 0;
      if (z >= 0 && z < levelDepth) {
         int dz = top ? 1 : -1;
         if (getCellValueAt(x, y - 2, z) != -1) {
            iEdges = 1;
         } else if (getCellValueAt(x, y - 2, z + dz) != -1) {
            iEdges = 1;
         } else if (getCellValueAt(x, y - 1, z + dz) != -1) {
            iEdges = 1;
         } else if (getCellValueAt(x - 1, y - 1, z + dz) != -1 && getCellValueAt(x + 1, y - 1, z + dz) != -1) {
            iEdges = 1;
         } else if (getCellValueAt(x - 1, y - 2, z + dz) != -1 && getCellValueAt(x + 1, y - 2, z + dz) != -1) {
            iEdges = 1;
         }

         if (getCellValueAt(x, y + 2, z) != -1) {
            iEdges |= 2;
         } else if (getCellValueAt(x, y + 2, z + dz) != -1) {
            iEdges |= 2;
         } else if (getCellValueAt(x, y + 1, z + dz) != -1) {
            iEdges |= 2;
         } else if (getCellValueAt(x - 1, y + 1, z + dz) != -1 && getCellValueAt(x + 1, y + 1, z + dz) != -1) {
            iEdges |= 2;
         } else if (getCellValueAt(x - 1, y + 2, z + dz) != -1 && getCellValueAt(x + 1, y + 2, z + dz) != -1) {
            iEdges |= 2;
         }

         if (getCellValueAt(x - 2, y, z) != -1) {
            iEdges |= 4;
         } else if (getCellValueAt(x - 2, y, z + dz) != -1) {
            iEdges |= 4;
         } else if (getCellValueAt(x - 1, y, z + dz) != -1) {
            iEdges |= 4;
         } else if (getCellValueAt(x - 1, y - 1, z + dz) != -1 && getCellValueAt(x - 1, y + 1, z + dz) != -1) {
            iEdges |= 4;
         } else if (getCellValueAt(x - 2, y - 1, z + dz) != -1 && getCellValueAt(x - 2, y + 1, z + dz) != -1) {
            iEdges |= 4;
         }

         if (getCellValueAt(x + 2, y, z) != -1) {
            iEdges |= 8;
         } else if (getCellValueAt(x + 2, y, z + dz) != -1) {
            iEdges |= 8;
         } else if (getCellValueAt(x + 1, y, z + dz) != -1) {
            iEdges |= 8;
         } else if (getCellValueAt(x + 1, y - 1, z + dz) != -1 && getCellValueAt(x + 1, y + 1, z + dz) != -1) {
            iEdges |= 8;
         } else if (getCellValueAt(x + 2, y - 1, z + dz) != -1 && getCellValueAt(x + 2, y + 1, z + dz) != -1) {
            iEdges |= 8;
         }
      }

      return iEdges;
   }

   /**
    * Which quarters of a tile footprint at (x, y) are covered by tiles in layer z, with
    * resolveCell's quarter bits: a tile at (x, y) gives 15, one to the left 5, right 10, above 3,
    * below 12, diagonal ones single bits. The x and y tests keep index - 1 and index + 1 from
    * reading the neighbouring row; out-of-range z gives 0.
    */
   private static int computeNeighborMask(final int x, final int y, final int z) {
      int mask = 0;
      int index = cellIndex(x, y, z);
      final int stride = rowStride;
      if (z >= 0 && z < levelDepth) {
         if (getCellValue(index) != -1) {
            mask = 15;
         } else {
            if (x > 0 && getCellValue(index - 1) != -1) {
               mask |= 5;
            }

            if (x + 1 < levelWidth && getCellValue(index + 1) != -1) {
               mask |= 10;
            }

            if (y > 0 && getCellValue(index - stride) != -1) {
               mask |= 3;
            }

            if (y + 1 < levelHeight && getCellValue(index + stride) != -1) {
               mask |= 12;
            }

            if (x > 0 && y > 0 && getCellValue(index - stride - 1) != -1) {
               mask |= 1;
            }

            if (x > 0 && y + 1 < levelHeight && getCellValue(index + stride - 1) != -1) {
               mask |= 4;
            }

            if (x + 1 < levelWidth && y > 0 && getCellValue(index - stride + 1) != -1) {
               mask |= 2;
            }

            if (x + 1 < levelWidth && y + 1 < levelHeight && getCellValue(index + stride + 1) != -1) {
               mask |= 8;
            }
         }
      }

      return mask;
   }

   /**
    * Builds one node per occupied cell in cell order, x fastest. Each node gets four side faces
    * textured by layer, a top face with the tile's kind, in mode 1 a bottom face, and the packed
    * masks (up 0-3, down 4-7, top edges 8-11, bottom edges 12-15) that flipSides reads back.
    * Covered faces go to triggerAt. Remaining slots up to 252 get 65535 and onEnter.
    */
   public static void buildFishLayer(final int mode) {
      try {
         int zPix = 0;
         int fish = -1;
         int cell = -1;

         for (int z = 0; z < levelDepth; ++z) {
            int yPix = 0;

            for (int y = 0; y < levelHeight; ++y) {
               int xPix = 0;

               for (int x = 0; x < levelWidth; ++x) {
                  ++cell;
                  byte val;
                  if ((val = getCellValue(cell)) == -1) {
                     xPix += 15;
                  } else {
                     ++fish;
                     int upMask = computeNeighborMask(x, y, z + 1);
                     int downMask = computeNeighborMask(x, y, z - 1);
                     int edgeTop = computeEdgeMask(x, y, z, true);
                     int edgeBottom = computeEdgeMask(x, y, z, false);
                     // The side texture depends on the distance from the middle layer, mod 4.
                     // Example: depth 5 gives layers 0..4 the cells 46, 47, 48, 47 and 46.
                     int texOffset = 48 - Math.abs(levelDepth / 2 - zPix / 7) % 4;
                     // Depth order per layer: bottom face 2z, sides 2z + 1, top 2z + 2, so faces
                     // of higher layers come later.
                     fishLayer.onDepthChange(z * 2 + 1);
                     fishLayer.onTransform(fish, 0, 4, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onTransform(fish, 1, 5, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onTransform(fish, 2, 2, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onTransform(fish, 3, 3, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onDepthChange(z * 2 + 2);
                     fishLayer.onTransform(fish, 4, 0, tileX(val), tileY(val), xPix, zPix, yPix);
                     if (mode == 1) {
                        fishLayer.onDepthChange(z * 2);
                        fishLayer.onTransform(fish, 5, 1, tileX(val), tileY(val), xPix, zPix, yPix);
                     }

                     fishLayer.setVertex(fish, xPix + 15, zPix + 3, yPix + 20);
                     // the four masks are packed into one value per tile, 4 bits each
                     fishLayer.setValue(fish, upMask | downMask << 4 | edgeTop << 8 | edgeBottom << 12);

                     switch (upMask) {
                        case 15:
                           fishLayer.triggerAt(fish, 4);
                           break;
                        default:
                           break;
                     }

                     if (mode == 1) {
                        switch (downMask) {
                           case 15:
                              fishLayer.triggerAt(fish, 5);
                              break;
                           default:
                              break;
                        }
                     }

                     // With bottom faces present, a side goes to triggerAt only when both the
                     // upper and the lower edge masks flag it.
                     int edge = mode == 1 ? edgeTop & edgeBottom : edgeTop;
                     if ((edge & 1) != 0) {
                        fishLayer.triggerAt(fish, 0);
                     }

                     if ((edge & 2) != 0) {
                        fishLayer.triggerAt(fish, 1);
                     }

                     if ((edge & 4) != 0) {
                        fishLayer.triggerAt(fish, 2);
                     }

                     if ((edge & 8) != 0) {
                        fishLayer.triggerAt(fish, 3);
                     }

                     xPix += 15;
                  }
               }

               yPix += 20;
            }

            zPix += 7;
         }

         ++fish;

         // Slots past the last tile get the value 65535 and onEnter, the same treatment
         // updateFishes gives removed tiles.
         while (fish < 252) {
            fishLayer.setValue(fish, 65535);
            fishLayer.onEnter(fish);
            ++fish;
         }

         fishLayer.setDirty(false);
         fishLayer.onUpdate();
         fishLayer.onAttach();
      } catch (final Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills all 252 node slots with six faces of texture cell 49 at the origin, each valued 65535;
    * fishLayer shows this until the level's tiles are built.
    */
   private static void renderBackdrop() {
      final int tx = tileX(49);
      final int ty = tileY(49);
      final int posX = 0;
      final int posY = 0;
      final int posZ = 0;

      for (int i = 0; i < 252; ++i) {
         fishLayer.onAnimate(4, tx, ty, posX, posY, posZ);
         fishLayer.onAnimate(5, tx, ty, posX, posY, posZ);
         fishLayer.onAnimate(2, tx, ty, posX, posY, posZ);
         fishLayer.onAnimate(3, tx, ty, posX, posY, posZ);
         fishLayer.onAnimate(0, tx, ty, posX, posY, posZ);
         fishLayer.onAnimate(1, tx, ty, posX, posY, posZ);
         fishLayer.addNode();
         fishLayer.setValue(i, 65535);
      }

   }

   /**
    * Same faces, packed masks and covered-face handling as buildFishLayer, but each face is added
    * through onAnimate and closed by addNode, with no fill of unused slots.
    */
   private static void buildSimpleFishLayer(final int layerStage) {
      try {
         int zPix = 0;
         int fish = -1;
         int cell = -1;

         for (int z = 0; z < levelDepth; ++z) {
            int yPix = 0;

            for (int y = 0; y < levelHeight; ++y) {
               int xPix = 0;

               for (int x = 0; x < levelWidth; ++x) {
                  ++cell;
                  byte val;
                  if ((val = getCellValue(cell)) == -1) {
                     xPix += 15;
                  } else {
                     ++fish;
                     int upMask = computeNeighborMask(x, y, z + 1);
                     int downMask = computeNeighborMask(x, y, z - 1);
                     int edgeTop = computeEdgeMask(x, y, z, true);
                     int edgeBottom = computeEdgeMask(x, y, z, false);
                     int texOffset = 48 - Math.abs(levelDepth / 2 - zPix / 7) % 4;
                     fishLayer.onDepthChange(z * 2 + 1);
                     fishLayer.onAnimate(4, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onAnimate(5, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onAnimate(2, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onAnimate(3, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
                     fishLayer.onDepthChange(z * 2 + 2);
                     fishLayer.onAnimate(0, tileX(val), tileY(val), xPix, zPix, yPix);
                     if (layerStage == 1) {
                        fishLayer.onDepthChange(z * 2);
                        fishLayer.onAnimate(1, tileX(val), tileY(val), xPix, zPix, yPix);
                     }

                     fishLayer.addNode();
                     fishLayer.setValue(fish, upMask | downMask << 4 | edgeTop << 8 | edgeBottom << 12);

                     switch (upMask) {
                        case 15:
                           fishLayer.triggerAt(fish, 4);
                           break;
                        default:
                           break;
                     }

                     if (layerStage == 1) {
                        switch (downMask) {
                           case 15:
                              fishLayer.triggerAt(fish, 5);
                              break;
                           default:
                              break;
                        }
                     }

                     int edge = layerStage == 1 ? edgeTop & edgeBottom : edgeTop;
                     if ((edge & 1) != 0) {
                        fishLayer.triggerAt(fish, 0);
                     }

                     if ((edge & 2) != 0) {
                        fishLayer.triggerAt(fish, 1);
                     }

                     if ((edge & 4) != 0) {
                        fishLayer.triggerAt(fish, 2);
                     }

                     if ((edge & 8) != 0) {
                        fishLayer.triggerAt(fish, 3);
                     }

                     xPix += 15;
                  }
               }

               yPix += 20;
            }

            zPix += 7;
         }

      } catch (final Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Records the side the rebuilt faces were drawn for, which flipSides reads as its starting
    * side.
    */
   private static void markDirty() {
      sceneNeedsInit = true;
      clearRedrawFlags();
      sidesSwapped = rightToLeft;
   }

   /**
    * Fills fishLayer with placeholder nodes in the clear, place, restart, place, attach order.
    */
   public static void renderBackdropLayer() {
      fishLayer.onLevelChange(levelDepth * 2 + 1);
      fishLayer.clear();
      renderBackdrop();
      fishLayer.restart();
      renderBackdrop();
      fishLayer.attach();
   }

   /**
    * Rebuilds every tile node for the current grid in that order, then calls onCollide(i, false,
    * 0, 0) on each node before onUpdate.
    */
   private static void rebuildLevelVisuals(final int layerStage) {
      fishLayer.onLevelChange(levelDepth * 2 + 1);
      fishLayer.clear();
      buildSimpleFishLayer(layerStage);
      fishLayer.restart();
      buildSimpleFishLayer(layerStage);
      fishLayer.attach();

      for (int i = 0; i < fishLayer.size; ++i) {
         fishLayer.onCollide(i, false, 0, 0);
      }

      fishLayer.onUpdate();
   }

   /**
    * Rebuilds the scene for a level: tile nodes only when reset, the selection when asked, the
    * cursors always, then markDirty on reset so sidesSwapped matches the rebuilt faces.
    */
   private static void loadLevelVisuals(final int levelNo, final int layerStage, final boolean reset, final boolean withSelection) {
      Engine.prepareScene();
      if (reset) {
         rebuildLevelVisuals(layerStage);
      }

      if (withSelection) {
         renderSelection();
      }

      renderCursors();
      clearRedrawFlags();
      if (reset) {
         markDirty();
      }

   }

   /**
    * States with running animations (flip 3-5, 7, 14, intro 19, end 20, hint 23), or any non-zero
    * touch counter, keep the scene redrawing.
    */
   private static boolean isActiveState() {
      switch (gameState) {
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
            return touchCountB != 0 || touchCountA != 0 || touchCountD != 0 || touchCountC != 0;
      }
   }

   /**
    * Hides each listed tile node with onEnter and gives it the value 65535 used for empty slots.
    */
   private static void updateFishes(final int[] fishes) {
      for (int i = 0; i < fishes.length;) {

         fishLayer.onEnter(fishes[i]);
         fishLayer.setValue(fishes[i], 65535);
         ++i;
      }

      fishLayer.onUpdate();
   }

   /**
    * Draws texts 25 and 16 on the bottom line, the remaining tile count right-aligned to three
    * digit widths at the top, then text 26 and the open pair count.
    */
   private static void drawLevelHud() {
      Screen.drawTextAt(0, 25, 2, 206 - Screen.glyphHeight(0), 0);
      Screen.drawTextAt(0, 16, 174 - Screen.textWidth(0, 16), 206 - Screen.glyphHeight(0), 0);
      final String tilesText = "" + remainingFishTiles;
      int startX = 2;
      // shorter numbers are shifted right so that they end at the same place
      switch (tilesText.length()) {
         // Each missing digit adds 8 through the fall-through: 1 digit starts at 18, 2 at 10, 3 at
         // 2; counts of four or more digits are not drawn.
         case 1:
            startX += 8;
         case 2:
            startX += 8;
         case 3:
            Screen.drawNumber(0, remainingFishTiles, startX, 0, 0);
            break;
         default:
            break;
      }

      // The label sits 32 pixels after the start of the count, so it moves with the count's
      // alignment.
      final int labelX = startX + 24 + 8;
      final int pairsX = labelX + Screen.textWidth(0, 26) + 2;
      Screen.drawTextAt(0, 26, labelX, 0, 0);
      Screen.drawNumber(0, remainingPairs, pairsX, 0, 0);
   }

   /**
    * Centres text 30 on x 88 just below the top line.
    */
   private static void drawMismatchNotice() {
      int hintWidth = Screen.textWidth(0, 30);
      Screen.drawTextAt(0, 30, 88 - hintWidth / 2, Screen.glyphHeight(0) + 4, 0);
   }

   // Single-digit values get a leading zero drawn in front of them.
   public static void drawMinutesSeconds(final int anchorX, final int anchorY, final boolean shiftLeft) {
      // Example at anchorX 136: minutes 12 draw at 136 with the colon at 152 and seconds at 156;
      // minutes 5 draw a 0 at 136 and the 5 at 144, putting the colon at 152 again. Single-digit
      // seconds get a 0 at 156 and the digit at 164.
      String mins = "" + minutes;
      String secs = "" + seconds;
      int startX = anchorX;
      if (shiftLeft) {
         startX = 70;
      }

      int colonX = startX + 16;
      int secondsX = colonX + 4;
      if (mins.length() == 1) {
         if (anchorX == 136) {
            startX = 144;
         } else if (shiftLeft) {
            startX += 8;
         }

         colonX = startX + 8;
         secondsX = colonX + 4;
         Screen.drawNumber(0, 0, startX - 8, anchorY, 0);
      }

      if (secs.length() == 1) {
         secondsX = colonX + 4 + 8;
         Screen.drawNumber(0, 0, secondsX - 8, anchorY, 0);
      }

      Screen.drawNumber(0, minutes, startX, anchorY, 0);
      Screen.drawTextAt(0, 29, colonX, anchorY, 0);
      Screen.drawNumber(0, seconds, secondsX, anchorY, 0);
   }

   // Single-digit values get a leading zero drawn in front of them.
   public static void drawHoursMinutesSeconds(final int anchorX, final int anchorY, final boolean shiftLeft) {
      // Same scheme with hours: at anchorX 116 a single-digit hour draws a 0 at 116 and the digit
      // at 124, and minutes and seconds each get a leading 0 below 10. Digits are taken as 8
      // pixels wide and colons as wide as text 29.
      final int colonWidth = Screen.textWidth(0, 29);
      String hoursText = "" + hours;
      String mins = "" + minutes;
      String secs = "" + seconds;
      int startX = anchorX;
      if (shiftLeft) {
         startX = 60;
      }

      int colonX = startX + 16;
      int centerX = colonX + colonWidth;
      int rightX = centerX + 16;
      int secondsX = rightX + colonWidth;
      if (hoursText.length() == 1) {
         if (anchorX == 116) {
            startX = 124;
         } else if (shiftLeft) {
            startX += 8;
         }

         colonX = startX + 8;
         centerX = colonX + colonWidth;
         rightX = centerX + 16;
         secondsX = rightX + colonWidth;
         Screen.drawNumber(0, 0, startX - 8, anchorY, 0);
      }

      if (mins.length() == 1) {
         centerX = colonX + colonWidth + 8;
         rightX = centerX + 8;
         secondsX = rightX + colonWidth;
         Screen.drawNumber(0, 0, centerX - 8, anchorY, 0);
      }

      if (secs.length() == 1) {
         secondsX = rightX + colonWidth + 8;
         Screen.drawNumber(0, 0, secondsX - 8, anchorY, 0);
      }

      Screen.drawNumber(0, hours, startX, anchorY, 0);
      Screen.drawTextAt(0, 29, colonX, anchorY, 0);
      Screen.drawNumber(0, minutes, centerX, anchorY, 0);
      Screen.drawTextAt(0, 29, rightX, anchorY, 0);
      Screen.drawNumber(0, seconds, secondsX, anchorY, 0);
   }

   private static void drawWaitingHint() {
      Screen.drawTextAt(0, 27, 2, 206 - Screen.glyphHeight(0), 0);
   }

   /**
    * Renders the 3D scene into the back buffer only when something changed or a state is
    * animating; every frame then copies the buffer to the screen and draws the HUD or the intro
    * hint, and the mismatch notice, on top.
    */
   public static void renderFrame() {
      FrameCounter.tick();
      visualsDirty |= isActiveState();

      if (visualsDirty) {
         // Leaves the flag set for the next frame while the last logic step saw an animating
         // state.
         visualsDirty = prevNeedsRedraw;
         Screen.useBackBuffer();
         Engine.render(1, true);
      }

      Screen.resetScreen();
      Screen.drawBackBuffer(0, 0);
      if (hudVisible) {
         drawLevelHud();
         if (gameMode == 0) {
            drawHoursMinutesSeconds(116, 0, false);
         } else if (gameMode == 1) {
            drawMinutesSeconds(136, 0, false);
         }
      } else if (gameState == 19) {
         drawWaitingHint();
      }

      if (flashVisible) {
         drawMismatchNotice();
      }

   }

   /**
    * Resets node's transform to a translation that puts the tile layer's centre at the origin.
    */
   private static void setCameraMatrix(final Model node) {
      final Transform transform = node.getTransform();
      transform.setIdentity();
      transform.translate(Engine.toFixed(-fishLayer.centerX()), Engine.toFixed(-fishLayer.centerY()), Engine.toFixed(-fishLayer.centerZ()));
   }

   /**
    * Moves an overlay to the cursor box, raised 7 units toward the viewed side (negative when
    * viewing from the bottom). The box's z start feeds the second axis and its y start the third,
    * matching the (x, z, y) order of the tile vertices.
    */
   private static void setCursorTransform(final Model overlay) {
      final int[] cursor = cursorPosition;
      final Transform transform = overlay.getTransform();
      transform.setIdentity();
      int dirSign = 1;

      if (!rightToLeft) {
         dirSign = -1;
      }

      transform.translate(Engine.toFixed(cursor[0]), Engine.toFixed(cursor[4] + 7 * dirSign), Engine.toFixed(cursor[2]));
   }

   /**
    * Places an overlay at the selection box, with the same axis order.
    */
   private static void setGlowTransform(final Model overlay) {
      final int[] selected = selectedPosition;
      final Transform transform = overlay.getTransform();
      transform.setIdentity();
      transform.translate(Engine.toFixed(selected[0]), Engine.toFixed(selected[4]), Engine.toFixed(selected[2]));
   }

   private static void setPositionTransform(final Model overlay, final int[] values) {
      final Transform transform = overlay.getTransform();
      transform.setIdentity();
      transform.translate(Engine.toFixed(values[0]), Engine.toFixed(values[4]), Engine.toFixed(values[2]));
   }

   /**
    * Sets the camera per state: flip states rotate half a turn over 500 ms, intro states 19 and 24
    * spin, state 0 uses a fixed tilt of 40 units, and every other state tilts toward the cursor.
    */
   public static void updateCamera() {
      setCameraMatrix(fishLayer);
      final Transform transform = Engine.camera().getTransform();
      transform.setIdentity();
      if (gameState >= 3 && gameState <= 5) {
         // board flip: rotate half a turn over 500 ms
         transform.rotateX(tiltAngle);
         int startAngle;
         int targetAngle;
         if (rightToLeft) {
            startAngle = 0;
            targetAngle = 180 * unitScale;
         } else {
            startAngle = 180 * unitScale;
            targetAngle = 360 * unitScale;
         }

         int clampedDuration;
         switch (gameState) {
            case 3:
               // Timeline: state 3 covers 0-250 ms, state 4 holds at 250, state 5 covers 250-500.
               // Example: 125 ms into state 3 from the top side rotates 180 * 125 / 500 = 45
               // units.
               clampedDuration = Math.min(250, stateElapsedMs);
               break;
            case 4:
               clampedDuration = 250;
               break;
            default:
               clampedDuration = Math.min(500, 250 + stateElapsedMs);
         }

         int angle = startAngle + (targetAngle - startAngle) * clampedDuration / 500;
         if (angle != 0) {
            transform.rotateY(angle);
         }

         transform.translate(cameraOffsetX, cameraOffsetY, cameraDistance);
      } else {
         if (gameState == 19) {
            // Adds 5, 3 and 1 units per frame to the three spin angles, each wrapped to a full
            // turn.
            spinAngleA = (spinAngleA + 5 * unitScale) % (360 * unitScale);
            wobbleX = wobbleOffset;
            spinAngleB = (spinAngleB + 3 * unitScale) % (360 * unitScale);
            wobbleY = wobbleOffset;
            spinAngleC = (spinAngleC + 1 * unitScale) % (360 * unitScale);
            wobbleZ = cameraDistance + wobbleOffset;
            if (wobbleOffset >= 20) {
               wobbleOffset -= 4096;
            } else if (wobbleOffset <= -20) {
               wobbleOffset += 4096;
            }

            transform.rotateY(spinAngleB);
            transform.rotateZ(spinAngleC);
            transform.rotateX(spinAngleA);
            transform.translate(wobbleX, wobbleY, wobbleZ);
         } else if (gameState == 24) {
            spinAngleA = (spinAngleA + 5 * unitScale) % (360 * unitScale);
            wobbleX = wobbleOffset;
            spinAngleB = (spinAngleB + 3 * unitScale) % (360 * unitScale);
            wobbleY = wobbleOffset;
            spinAngleC = (spinAngleC + 1 * unitScale) % (360 * unitScale);
            wobbleZ = cameraDistance + wobbleOffset;
            if (wobbleOffset >= 20) {
               wobbleOffset -= 4096;
            } else if (wobbleOffset <= -20) {
               wobbleOffset += 4096;
            }

            transform.rotateY(spinAngleB);
            transform.rotateX(spinAngleA);
            transform.translate(wobbleX, wobbleY, wobbleZ);
         } else if (gameState == 0) {
            transform.rotateX(-40 * unitScale);
            transform.translate(0, 0, cameraDistance);
         } else {
            transform.rotateX(tiltAngle);
            // Rows off-centre tilt by up to 10 units over half the height and columns turn by up
            // to 7.5 units over half the width; the sign flips with the side, and the bottom side
            // adds a half turn.
            int signedValue = rightToLeft ? 1 : -1;
            int angle = signedValue * (cursorCell[1] - levelHeight / 2) * (tileSpan * 40 / 30) / levelHeight;
            transform.rotateX(angle);
            angle = (rightToLeft ? 0 : 180 * unitScale) + signedValue * (cursorCell[0] - levelWidth / 2) * tileSpan / levelWidth;
            transform.rotateY(angle);
            transform.translate(cameraOffsetX, cameraOffsetY, cameraDistance);
         }

      }
   }

   /**
    * Copies the camera transform into the scene root; updateCamera must have set it first.
    */
   public static void flushGraphics() {
      Engine.scene().getTransform().set(Engine.camera().getTransform());
   }

   private static void clearRedrawFlags() {
      if (sceneNeedsInit) {
         sceneNeedsInit = false;
      }

   }

   /**
    * mismatchPending restarts the two-second notice; once it lapses the notice hides and
    * lastHoveredFish is forgotten.
    */
   private static void updateMismatchNotice() {
      if (mismatchPending) {
         mismatchStartMillis = System.currentTimeMillis();
         mismatchPending = false;
      }

      final long now = System.currentTimeMillis();
      if (now - mismatchStartMillis <= 2000L) {
         flashVisible = true;
      } else {
         flashVisible = false;
         lastHoveredFish = -1;
      }

   }

   /**
    * uiPhase 1 hides the cursor overlays and places both hint overlays on the pair; uiPhase 2
    * hides them once and returns to 0.
    */
   private static void updateCursorVisibility() {
      if (uiPhase == 1) {
         cursorGlowB.mode = 0;
         cursorGlowA.mode = 0;
         hintGlowA.mode = 1;
         hintGlowB.mode = 1;
         setPositionTransform(hintGlowA, hintPositionA);
         setPositionTransform(hintGlowB, hintPositionB);
      } else if (uiPhase == 2) {
         hintGlowA.mode = 0;
         hintGlowB.mode = 0;
         uiPhase = 0;
      }

   }

   /**
    * The notice and overlay state are updated first, then the camera, and the scene root copies
    * the finished camera last.
    */
   private static void updateLogic() {
      prevNeedsRedraw = isActiveState();

      try {
         updateMismatchNotice();
         updateVisualState();
         updateCursorVisibility();
         updateCamera();
         flushGraphics();
         clearRedrawFlags();
      } catch (final Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Outside the hint states, recomputes the overlay boxes that changed, moves the overlays and
    * shows them only in states 1, 2 and 6. The selection box is taken from cursorCell, which
    * equals the selected cell when state 8 sets the selection.
    */
   private static void updateVisualState() {
      if (gameState != 22 && gameState != 23) {
         if (cursorChanged) {
            cursorPosition = computeLayout(cursorPosition, cursorCell);
         }

         if (selectionChanged) {
            selectedPosition = computeLayout(selectedPosition, cursorCell);
         }

         setCursorTransform(cursorGlowA);
         setCursorTransform(cursorGlowB);
         setGlowTransform(hintGlowA);
         boolean altVisibility;
         switch (gameState) {
            case 1:
            case 2:
            case 6:
               altVisibility = true;
               break;
            default:
               altVisibility = false;
               break;
         }

         cursorGlowA.mode = altVisibility && cursorValid ? 1 : 0;
         cursorGlowB.mode = altVisibility && !cursorValid ? 1 : 0;
         hintGlowA.mode = altVisibility && selectedFish != -1 ? 1 : 0;
      }

   }

   /**
    * Runs in state 4, when the flip rotation stands at 90 units. It unpacks the masks stored by
    * setValue, using the down and bottom-edge halves when sidesSwapped is set and the up and
    * top-edge halves otherwise, then toggles sidesSwapped and negates cameraOffsetX so the framing
    * mirrors with the view.
    */
   private static void flipSides() {
      int[] pos = null;
      boolean oldSidesSwapped = sidesSwapped;
      int iSide = sidesSwapped ? 1 : 0;

      // Re-renders every tile for the opposite side using the masks stored by setValue. Removed
      // tiles (-1) are hidden.
      for (int i = 0; i < fishLayer.size; ++i) {
         int val;
         if ((val = getTileValue(i)) == -1) {
            fishLayer.onEnter(i);
         } else {
            pos = cellCoordsOfTile(pos, i);
            int xPix = pos[0] * 15;
            int yPix = pos[1] * 20;
            int zPix = pos[2] * 7;
            int texOffset = 48 - Math.abs(levelDepth / 2 - zPix / 7) % 4;
            int m = fishLayer.getValue(i);
            int m0 = m & 0xf;
            int m1 = (m & 0xf0) >> 4;
            int m2 = (m & 0xf00) >> 8;
            int m3 = (m & 0xf000) >> 12;
            int mask0;
            int mask1;
            if (sidesSwapped) {
               mask0 = m1;
               mask1 = m3;
            } else {
               mask0 = m0;
               mask1 = m2;
            }

            fishLayer.onCollide(i, !oldSidesSwapped, 0, 0);

            if ((mask1 & 1) != 0) {
               fishLayer.triggerAt(i, 0);
            } else {
               fishLayer.onTransform(i, 0, 4, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 0, oldSidesSwapped, 0, 0);
            }

            if ((mask1 & 2) != 0) {
               fishLayer.triggerAt(i, 1);
            } else {
               fishLayer.onTransform(i, 1, 5, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 1, oldSidesSwapped, 0, 0);
            }

            if ((mask1 & 4) != 0) {
               fishLayer.triggerAt(i, 2);
            } else {
               fishLayer.onTransform(i, 2, 2, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 2, oldSidesSwapped, 0, 0);
            }

            if ((mask1 & 8) != 0) {
               fishLayer.triggerAt(i, 3);
            } else {
               fishLayer.onTransform(i, 3, 3, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 3, oldSidesSwapped, 0, 0);
            }

            switch (mask0) {
               case 15:
                  fishLayer.triggerAt(i, 4);
                  break;
               default:
                  fishLayer.onTransform(i, 4, iSide, tileX(val), tileY(val), xPix, zPix, yPix);
                  break;
            }
         }
      }

      sidesSwapped = !sidesSwapped;
      visualsDirty = true;
      fishLayer.setDirty(!sidesSwapped);
      fishLayer.onUpdate();
      cameraOffsetX *= -1;
   }

   /**
    * Recomputes and stores the masks of every remaining tile from the current grid and re-skins it
    * for the current side; removed tiles are hidden. topToBottom flags a side face only when both
    * edge masks agree; otherwise the viewed side's mask is used. Runs before and after a flip and
    * after every removal or undo.
    */
   private static void updateTileVisuals(final boolean topToBottom) {
      int[] pos = null;

      for (int i = 0; i < fishLayer.size; ++i) {
         int val = getTileValue(i);
         if (val == -1) {
            fishLayer.setValue(i, 65535);
            fishLayer.onEnter(i);
         } else {
            pos = cellCoords(pos, getTileIndex(i));
            int upMask = computeNeighborMask(pos[0], pos[1], pos[2] + 1);
            int downMask = computeNeighborMask(pos[0], pos[1], pos[2] - 1);
            int edgeTop = computeEdgeMask(pos[0], pos[1], pos[2], true);
            int edgeBottom = computeEdgeMask(pos[0], pos[1], pos[2], false);
            fishLayer.setValue(i, upMask | downMask << 4 | edgeTop << 8 | edgeBottom << 12);
            int xPix = pos[0] * 15;
            int yPix = pos[1] * 20;
            int zPix = pos[2] * 7;
            int texOffset = 48 - Math.abs(levelDepth / 2 - zPix / 7) % 4;
            int iSide = sidesSwapped ? 0 : 1;
            int mask0 = sidesSwapped ? upMask : downMask;
            int mask1;
            if (topToBottom) {
               mask1 = edgeBottom & edgeTop;
            } else {
               mask1 = sidesSwapped ? edgeTop : edgeBottom;
            }

            boolean oSide = sidesSwapped ? false : true;

            if ((mask1 & 1) != 0) {
               fishLayer.triggerAt(i, 0);
            } else {
               fishLayer.onTransform(i, 0, 4, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 0, oSide, 0, 0);
            }

            if ((mask1 & 2) != 0) {
               fishLayer.triggerAt(i, 1);
            } else {
               fishLayer.onTransform(i, 1, 5, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 1, oSide, 0, 0);
            }

            if ((mask1 & 4) != 0) {
               fishLayer.triggerAt(i, 2);
            } else {
               fishLayer.onTransform(i, 2, 2, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 2, oSide, 0, 0);
            }

            if ((mask1 & 8) != 0) {
               fishLayer.triggerAt(i, 3);
            } else {
               fishLayer.onTransform(i, 3, 3, tileX(texOffset), tileY(texOffset), xPix, zPix, yPix);
               fishLayer.onTouch(i, 3, oSide, 0, 0);
            }

            switch (mask0) {
               case 15:
                  fishLayer.triggerAt(i, 4);
                  break;
               default:
                  fishLayer.onTransform(i, 4, iSide, tileX(val), tileY(val), xPix, zPix, yPix);
                  break;
            }
         }
      }

      fishLayer.onUpdate();
      visualsDirty = true;
   }

   /**
    * Frames the remaining bounds: the distance runs linearly from 43 at a range of 0 cells to 230
    * at 8, the larger of the x and y results is used, and it never stays below minZoom. Example: a
    * range of 4 gives (43 * 4 + 230 * 4) / 8 = 136.5, raised to 160.
    */
   public static void updateFishCameraOffset() {
      int xDistZoomedOut = Engine.toFixed(43);
      int xDistZoomedIn = Engine.toFixed(230);
      int xRange = maxCellX - minCellX;
      int xZoomDist = (xDistZoomedOut * (8 - xRange) + xDistZoomedIn * xRange) / 8;
      int yRange = maxCellY - minCellY;
      int yZoomDist = (xDistZoomedOut * (8 - yRange) + xDistZoomedIn * yRange) / 8;
      cameraDistance = xZoomDist >= yZoomDist ? xZoomDist : yZoomDist;
      if (!levelFinishedFlag) {
         levelFinishedFlag = true;
      }

      if (cameraDistance <= minZoom) {
         cameraDistance = minZoom;
      }

      int iSignPos = rightToLeft ? -1 : 1;
      // The offsets move the view to the centre of the bounds: ((width - 1) - (min + max)) * 15 /
      // 2 pixels in x, mirrored by side. Example: width 10 and bounds 2..5 give (9 - 7) * 15 / 2 =
      // 15.
      cameraOffsetX = Engine.toFixed((levelWidth - 1 - maxCellX - minCellX) * 15) * iSignPos;
      cameraOffsetY = Engine.toFixed((levelHeight - 1 - maxCellY - minCellY) * 20);
      cameraOffsetX = Engine.fixedDiv(cameraOffsetX, Engine.toFixed(2));
      cameraOffsetY = Engine.fixedDiv(cameraOffsetY, Engine.toFixed(2));
   }

   /**
    * Hooks that must run before enterState: the flip re-skin at 4, hiding the two removed tiles at
    * 12 while their numbers are still set, and scene preparation for 26.
    */
   private static void onEnterStateActions(final int state) {
      switch (state) {
         case 4:
            flipSides();
            break;
         case 12:
            updateFishes(new int[]{cursorFishIndex, selectedFish});
            break;
         case 26:
            loadLevel(Screen.selectedLevel, true, false);
      }

   }

   /**
    * Runs after enterState, first for the state left (after a flip the tiles are re-skinned for
    * the new side, and leaving the intro builds the level visuals without bottom faces), then for
    * the state entered.
    */
   private static void onStateTransition(final int state, final int prevState) {
      switch (prevState) {
         case 5:
            updateTileVisuals(false);
            break;
         case 19:
            loadLevelVisuals(currentLevel, 0, true, false);
      }

      switch (state) {
         case 3:
            updateTileVisuals(true);
            break;
         case 12:
            updateTileVisuals(true);
            visualsDirty = true;
            break;
         case 13:
            updateFishCameraOffset();
            updateTileVisuals(true);
            break;
         case 14:
            hudVisible = true;
            break;
         case 15:
            // States 15 and 16 prepare the engine scene for the selected level; 15 also recreates
            // the tile layer.
            loadLevel(Screen.selectedLevel, true, false);
            break;
         case 16:
            loadLevel(Screen.selectedLevel, false, false);
            break;
         case 17:
            loadLevelVisuals(currentLevel, 0, false, false);
            break;
         case 18:
            // State 18 builds the tiles with bottom faces for the intro, hides the HUD and result
            // banners, and frames the whole board.
            loadLevelVisuals(currentLevel, 1, true, false);
            hudVisible = false;
            cursorGlowB.mode = 0;
            levelFinishedFlag = false;
            flashVisible = false;
            Screen.showNewRecord = false;
            Screen.showFinished = false;
            Screen.showNextLevel = false;
            Screen.showTimeUp = false;
            updateFishCameraOffset();
            break;
         case 19:
            Screen.setMenu(0);
            cursorGlowB.mode = 1;
            break;
         case 20:
            cursorGlowB.mode = 0;
            hudVisible = false;
            break;
         case 21:
            updateTileVisuals(true);
            computeBounds();
            updateFishCameraOffset();
            hintGlowA.mode = 0;
            visualsDirty = true;
            break;
         case 22:
            // Hint start: the hint overlays move to the pair's boxes and the hint timer restarts.
            if (pairCount <= 0) {
               break;
            }
            cursorGlowB.mode = 0;
            cursorGlowA.mode = 0;
            hintPositionA = computeLayout(hintPositionA, pairFishA);
            hintPositionB = computeLayout(hintPositionB, pairFishB);
            uiTimerStarted = true;
            cursorGlowB.mode = 0;
            cursorGlowA.mode = 0;
            hintGlowA.mode = 1;
            hintGlowB.mode = 1;
            break;
         case 26:
            // State 26 builds the tiles with buildFishLayer, resets the HUD and banners, frames
            // the board and goes straight to play through state 14.
            buildFishLayer(1);
            renderCursors();
            markDirty();
            hudVisible = false;
            cursorGlowB.mode = 0;
            levelFinishedFlag = false;
            flashVisible = false;
            Screen.showNewRecord = false;
            Screen.showFinished = false;
            Screen.showNextLevel = false;
            Screen.showTimeUp = false;
            updateFishCameraOffset();
            requestState(14);
            break;
         default:
            break;
      }

   }
}
