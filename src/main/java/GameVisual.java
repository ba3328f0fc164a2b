/*
 * Runs a tile-matching puzzle on a three-dimensional grid and draws it. Level resources are read
 * into a byte cell volume, and fish tiles get random types in matching pairs. Key presses move a
 * cursor and remove matching free pairs, and the board is shown through a Level mesh with cursor
 * and hint marks drawn over it. All state lives in static fields shared by the logic and drawing
 * halves. Each frame GameLogic_update runs the hint timer, drains the single queued state through
 * onStateChanging, GameLogic_onStateChanged and onStateChanged in that order, ticks the game clock
 * and refreshes the visual flags in Update; Render then draws from those flags. State changes are
 * requested through GameLogic_queryState, and the Utils_read helpers need Utils_setFileStream to
 * have set the shared stream first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameVisual {
    /**
     * Default for _bRenderFX, copied into it each time initLevelData runs.
     */
    public static final boolean RENDER_FX = false;
    /**
     * Image numbers in the tile atlas, turned into source rectangles by tileU and tileV. 42 and 43
     * are the cursor over a selectable or an unselectable fish, chosen in updateCursors, and 44
     * marks the selection and the hint pair. With 9 atlas columns, 44 sits at column 8, row 4.
     */
    public static final int TILE_CURSOR_SELECTABLE = 42;
    public static final int TILE_CURSOR_NOSELECTABLE = 43;
    public static final int TILE_CURSOR_SELECT = 44;
    /**
     * Width of tile.
     */
    public static final int FISH_W = 28;
    /**
     * Half width of tile.
     */
    public static final int FISH_W2 = 14;
    /**
     * Height of tile.
     */
    public static final int FISH_H = 38;
    /**
     * Half height of tile.
     */
    public static final int FISH_H2 = 19;
    /**
     * Depth of tile.
     */
    public static final int FISH_Z = 3;

    /**
     * Atlas column count handed to Level.addMesh in construct; init sets it back to 9, matching
     * the % 9 and / 9 in tileU and tileV.
     */
    public static int TILE_COUNT_X = 9;

    /**
     * Rotation direction for updateAnimation. onStateChanged picks it for state 4 from the visual
     * side, and initLevelData resets it to SIDE_ONE.
     */
    private static int SIDE_ONE = 0x01;
    private static int SIDE_TWO = 0x02;

    /**
     * Mesh built by initMeshLevel and filled by construct. Render, the draw methods for the marks
     * and updateFishesVisualization all go through it, so a level must be built before any of them
     * runs.
     */
    public static Level _meshLevel;
    public static int _iImageTilesIndex = 0;
    public static int _iImageBackGroundIndex;
    public static boolean _bViewUp;
    /**
     * Set each frame by Update from hasAnimation; Render copies it into
     * GameLogic__bHasVisualChanges so animated states keep redrawing on the next frame as well.
     */
    public static boolean _bVisualAnimation = false;
    public static boolean _bViewAttrModified = true;
    public static boolean _bInit = false;
    public static boolean _bDrawScreenInfo = false;
    public static boolean _bDrawHint = false;

    public static int _iTimeFX;
    public static int _iRemoveFish1X;
    public static int _iRemoveFish1Y;
    public static int _iRemoveFish1Z;
    public static int _iRemoveFish2X;
    public static int _iRemoveFish2Y;
    public static int _iRemoveFish2Z;
    public static int _iMaxMovingZ1;
    public static int _iMaxMovingZ2;
    public static boolean _bSaveVariableValues;
    public static boolean _bMovedRemovingFish1ByX;
    public static boolean _bMovedRemovingFish2ByX;
    public static boolean _bMovedRemovingFish1ByY;
    public static boolean _bMovedRemovingFish2ByY;
    public static boolean _bMovedRemovingFish1ByZ;
    public static boolean _bMovedRemovingFish2ByZ;
    public static boolean _bCalcMovingBound1;
    public static boolean _bCalcMovingBound2;
    public static boolean _bRenderFX;

    /**
     * Cell coordinates {x, y, layer} last copied from the logic side by updateCursors; drawCursor
     * and drawSelection turn them into pixels.
     */
    private static int[] _rcCursor = new int[3];
    private static int[] _rcSelection = new int[3];
    private static int[] _arrWidths;
    private static int[] _arrMaxWidth;
    private static int _iAngleIndex;
    private static boolean _bDrawCursor;
    private static boolean _bDrawSelection;
    private static boolean _bDrawHintPair;
    private static int _iCursorType;
    /**
     * Cells of the two hinted fish, copied in onStateChanged for state 24. The render flags below
     * say which of them lies on the side now shown.
     */
    private static int[] _rcHintFish1 = new int[3];
    private static int[] _rcHintFish2 = new int[3];
    private static boolean _bRenderHintFish1;
    private static boolean _bRenderHintFish2;
    /**
     * Layer values passed to _meshLevel.Render. construct sets the full range 0..DimZ, and
     * updateAnimation moves them step by step during a rotation.
     */
    private static int _iZLayer1;
    private static int _iZLayer2;
    private static int _iZLayer1Temp;
    private static int _iZLayer2Temp;
    private static int _iSide;
    /**
     * Shared generator behind Utils_rnd, seeded from the clock so each run gives a different
     * layout.
     */
    private static final Random Utils__rnd = new Random(System.currentTimeMillis());
    /**
     * Index constants for the int arrays used as boxes and points. A box is {x1, x2, y1, y2, z1,
     * z2}, as in Utils_moveRect and GameLogic_getCellRect, and a point or cell is {x, y, z}.
     * Utils_W and Utils_H index width and height at 2 and 3.
     */
    public static final byte Utils_X1 = 0;
    public static final byte Utils_X2 = 1;
    public static final byte Utils_Y1 = 2;
    public static final byte Utils_Y2 = 3;
    public static final byte Utils_Z1 = 4;
    public static final byte Utils_Z2 = 5;
    public static final byte Utils_X = 0;
    public static final byte Utils_Y = 1;
    public static final byte Utils_Z = 2;
    public static final byte Utils_W = 2;
    public static final byte Utils_H = 3;
    /**
     * Raw key codes that Utils_getKeyAction maps to the action codes 15 and 16.
     */
    public static final int Utils_KEY_SOFT1 = 6;
    public static final int Utils_KEY_SOFT2 = 7;
    /**
     * Action codes compared with the result of Utils_getKeyAction. The NUM values 49..57 are raw
     * key codes that GameLogic_onKeyPressed checks before its action switch.
     */
    public static final int Utils_ACT_LEFT = 2;
    public static final int Utils_ACT_RIGHT = 5;
    public static final int Utils_ACT_UP = 1;
    public static final int Utils_ACT_DOWN = 6;
    public static final int Utils_ACT_SELECT = 8;
    public static final int Utils_ACT_NUM_LU = 49;
    public static final int Utils_ACT_NUM_UP = 50;
    public static final int Utils_ACT_NUM_RU = 51;
    public static final int Utils_ACT_NUM_LEFT = 52;
    public static final int Utils_ACT_NUM_SELECT = 53;
    public static final int Utils_ACT_NUM_RIGHT = 54;
    public static final int Utils_ACT_NUM_LD = 55;
    public static final int Utils_ACT_NUM_DOWN = 56;
    public static final int Utils_ACT_NUM_RD = 57;
    public static final int Utils_ACT_SOFT1 = 15;
    public static final int Utils_ACT_SOFT2 = 16;
    /**
     * Prefix of the level resource. GameLogic_levelLoad appends the level number and Utils_getFile
     * adds the leading slash, so level 3 opens "/p/lm3".
     */
    public static final String Utils_S_FILE_LEVEL = "p/lm";
    public static final String Utils_S_FILE_MODEL = "m";
    public static final int Utils_PARAM_W = 0;
    public static final int Utils_PARAM_H = 1;
    public static final int Utils_FORMAT_NOKIAUI = 0;
    public static final int Utils_FORMAT_MIDP2 = 1;
    /**
     * Stream shared by every Utils_read and Utils_skip helper and by Utils_loadImage.
     * Utils_setFileStream sets it; it stays null until then, and also when that resource is
     * missing.
     */
    public static DataInputStream Utils__dis = null;
    /**
     * Starts at -100000 so the adventure time-out check in GameLogic_updateGameTime, which ignores
     * values at or below it, cannot fire before a level has set the time.
     */
    public static int GameData__iGameTime = -100000;
    public static int GameData__iGameTime_Temp;
    public static boolean GameData__bUpdateGameTime;
    public static boolean GameData__bUpdateDrawHintTime;
    public static int GameData__iGameTimeDrawedHours;
    public static int GameData__iGameTimeDrawedMinutes;
    public static int GameData__iGameTimeDrawedSecond;
    public static long GameData__iSystemTime;
    public static long GameData__iSystemTimeForDrawHint;
    public static long GameData__iSystemTimeForDrawHintFreePair;
    public static int GameData__iState;
    public static int GameData__iStateOld;
    public static int GameData__iStateTime;
    public static boolean GameData__bStart = true;
    public static int GameData__iDimX;
    public static int GameData__iDimY;
    public static int GameData__iDimZ;
    /**
     * Cell volume in x-fastest order (see GameLogic_getCellIndex). Values: -1 empty or removed, -2
     * occupied with no type yet, 0 and up a fish type; during GameLogic_generatedPyramide,
     * assigned types are held as type - 50. _Orig keeps the freshly generated layout. _Temp is the
     * layout restored when GameData__bLoadGame is set, and state 22 clears it.
     */
    public static byte[] GameData__cells;
    public static byte[] GameData__cells_Orig;
    public static byte[] GameData__cells_Temp;
    public static int GameData__iFishCount;
    public static int GameData__iLineCount;
    public static int[] GameData__LineFishCount;
    public static int[][] GameData__FishLineWidth;
    /**
     * Cell index of each fish, in the order GameLogic_levelLoad read them. The fish index is the
     * position here and also the mesh tile index.
     */
    public static short[] GameData__FishCellIndexes;
    /**
     * Cursor cell {x, y, layer}. Navigation keeps x and y, and GameLogic_findCursorCellByXY
     * recomputes the layer.
     */
    public static int[] GameData__cellCursor;
    /**
     * Fish under the cursor, or -1. iCursorFishOld remembers the fish of a first mismatched
     * select, so a second press on it selects it instead; updateDrawHintIncorrectPair resets it to
     * -1 when the message expires.
     */
    public static int GameData__iCursorFish;
    public static int GameData__iCursorFishOld;
    public static boolean GameData__bCursorSelectable;
    public static int GameData__iRemovedFish1;
    public static int GameData__iRemovedFish2;
    /**
     * Selected cell and fish; null and -1 when nothing is selected.
     */
    public static int[] GameData__cellSelected;
    public static int GameData__iSelectedFish;
    public static boolean GameData__bViewUp;
    public static boolean GameData__bViewUp_Temp;
    /**
     * Codes passed to GameLogic_nav for each arrow key: 0 left, 1 right, 2 row + 1, 3 row - 1.
     * Left and right swap while the board is viewed from below.
     */
    public static int GameData__iNavLeftDir;
    public static int GameData__iNavRightDir;
    public static int GameData__iNavUpDir;
    public static int GameData__iNavDownDir;
    public static int GameData__iMoveCount;
    /**
     * Undo stack with one row per removed pair: {fish1, type1, fish2, type2, boundsX1, boundsX2,
     * boundsY1, boundsY2}. iMoveCount is the next free row. The _Temp pair holds saved moves that
     * state 29 replays.
     */
    public static int[][] GameData__arrMove;
    public static int GameData__iMoveCount_Temp;
    public static int[][] GameData__arrMove_Temp;
    public static int GameData__iRemainFishTiles;
    public static int GameData__iFreePairs;
    /**
     * Inclusive cell range the cursor wraps within. GameLogic_updateNavBounds shrinks it to the
     * tiles left, and each undo row restores the range saved with it.
     */
    public static int GameData__iNaviBoundsX1;
    public static int GameData__iNaviBoundsX2;
    public static int GameData__iNaviBoundsY1;
    public static int GameData__iNaviBoundsY2;
    public static int GameData__iNaviBoundsX1_Temp;
    public static int GameData__iNaviBoundsX2_Temp;
    public static int GameData__iNaviBoundsY1_Temp;
    public static int GameData__iNaviBoundsY2_Temp;
    public static boolean GameData__bIncorrectPair;
    public static boolean GameData__bFreePair;
    public static boolean GameData__bGenerateTileFreePyramide;
    /**
     * Time per level from the level file, indexed by level - 1, for 30 levels.
     */
    public static int[] GameData__arrTimesForLevel = new int[30];
    public static int GameData__iGameType;
    public static int GameData__iGameType_Temp;
    public static final int GameData_GAME_TYPE_PUZZLE = 0;
    public static final int GameData_GAME_TYPE_ADVENTURE = 1;
    public static boolean GameData__bDrawDebug = false;
    public static boolean GameData__bSelectionSide;
    /**
     * Free matching pairs found by GameLogic_getFreePairsNew, each {fishA, sideA, fishB, sideB},
     * with side 1 when free from above and 0 from below. iPairCurrent cycles through them for
     * hints.
     */
    public static int[][] GameData__arrPair;
    public static int GameData__iPairs;
    public static int GameData__iPairCurrent;
    public static int[] GameData__cellHintFish1;
    public static int[] GameData__cellHintFish2;
    public static boolean GameData__bSideHintFish1;
    public static boolean GameData__bSideHintFish2;
    public static boolean GameData__bDrawHintFreePair_DifferentSides;
    public static boolean GameData__bDrawHintFreePair;
    public static boolean GameData__bDrawHintFreePair_Rotate;
    /**
     * Hint display window in milliseconds: 2000 normally, and 1000 for each half when the two fish
     * are on different sides.
     */
    public static int GameData__iDrawHintFreePair_Time;
    /**
     * 1 while the free-pair hint is shown, 2 once it has ended; updateDrawHintFreePair then clears
     * it to 0.
     */
    public static int GameData__iDrawHintFreePair_Render;
    /**
     * Set when a free-pair hint ends. The next GameLogic_updateGameTime applies the 30-second fine
     * and clears it.
     */
    public static boolean GameData__bDrawHintFreePair_Fine;
    public static int GameData__iLevelCurrent = 1;
    public static int GameData__iLevel_Temp;
    public static int GameData__iLevelNext = GameData__iLevelCurrent;
    /**
     * Per-level unlock flags indexed by level - 1. GameLogic_generatedEmptyPyramide reads
     * arrOpenLevel to choose the type every fish gets.
     */
    public static boolean[] GameData__arrOpenLevel = new boolean[30];
    public static boolean[] GameData__arrOpenLevelAdventure = new boolean[30];
    public static boolean GameData__bLoadGame = false;
    public static boolean GameData__bRemoveTiles = false;
    public static boolean GameData__bStripTiles = false;
    /**
     * Number of generated pairs still to strip; state 30 counts it down.
     */
    public static int GameData__iTailesPairCount;
    /**
     * Pairs in the order generation assigned them, as {fish1, fish2}. Each recorded pair is free
     * once the pairs before it are gone, which state 30 relies on when it strips the board.
     */
    public static int[][] GameData__arrGeneratedPyramide;
    /**
     * Strides of the cell volume: _VOL_Y is DimX (one row) and _VOL_Z is DimX * DimY (one layer).
     */
    public static int GameLogic___VOL_Y;
    public static int GameLogic___VOL_Z;
    /**
     * One-slot request for the next state, -1 when empty. A later GameLogic_queryState before the
     * slot is drained overwrites an earlier one.
     */
    public static int GameLogic__iQueryState = -1;
    public static boolean GameLogic__bCursorModified;
    public static boolean GameLogic__bSeletionModified;
    public static boolean GameLogic__bHasVisualChanges = true;
    /**
     * Time of the last GameLogic___processTimes call. Long.MIN_VALUE means none yet, so the first
     * frame adds no state time.
     */
    private static long GameLogic__lLastUpdate_SystemTimeMillis = Long.MIN_VALUE;
    public static int GameLogic__iAngle = 0;
    public static int GameLogic__iDistance = 0;
    public static int GameLogic__iScale = 0;
    public static int GameLogic__iPerspective = 0;
    public static int GameLogic__iTranslateX = 0;
    public static int GameLogic__iTranslateY = 0;
    public static int GameLogic__iTranslateZ = 0;
    public static int GameLogic__iRotateX = 0;
    public static int GameLogic__iRotateY = 0;
    public static int GameLogic__iRotateZ = 0;
    public static String GameLogic__iTEST;
    public static int GameLogic__iLX = 1;
    public static int GameLogic__iLY = 1;
    public static int GameLogic__iLZ = 1;
    public static int _iFrame = 0;

    /**
     * Returns a value in 0..num-1. The remainder keeps the sign of nextInt, and abs folds
     * negatives back: -7 % 5 = -2 gives 2. num must be positive; 0 throws ArithmeticException.
     */
    public static final int Utils_rnd(int num) {
        return Math.abs(Utils__rnd.nextInt() % num);
    }

    /**
     * Tests for a class-path resource by opening it. getResourceAsStream gives null when the
     * resource does not exist, and any exception is logged and read as missing.
     */
    static boolean Utils_hasFile(String name) {
        try {
            return App.instance.getClass().getResourceAsStream(name) != null;
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace((new StringBuffer("Utils.hasFile: ")).append(e.toString()).toString());
            qDebug.toScreen((new StringBuffer("Utils.hasFile: ")).append(e.toString()).toString());
            return false;
        }
    }

    /**
     * Clamps value into [min, max]. max is tested first, so ensureRange(12, 0, 10) gives 10 and
     * ensureRange(-3, 0, 10) gives 0.
     */
    public static final int Utils_ensureRange(int value, int min, int max) {
        return value >= max ? max : value <= min ? min : value;
    }

    public static boolean Utils_inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static boolean Utils_isPositivIndex(int index) {
        return index >= 0;
    }

    /**
     * True for 0..count-1. Utils_isValidIndexEx also accepts -1, the value used throughout for no
     * fish or no cell.
     */
    public static boolean Utils_isValidIndex(int index, int count) {
        return index >= 0 && index < count;
    }

    public static boolean Utils_isValidIndexEx(int index, int count) {
        return index == -1 || index >= 0 && index < count;
    }

    public static boolean Utils_getBoolean(int value) {
        return value != 0;
    }

    public static final int Utils_abs(int num) {
        return num >= 0 ? num : -num;
    }

    public static final int Utils_sgn(int num) {
        return num > 0 ? 1 : num < 0 ? -1 : 0;
    }

    /**
     * Linear interpolation from first to second at numerator / divisor. Integer division
     * truncates, so (10, 20, 1, 4) gives 10 + 10 * 1 / 4 = 12. The product is formed before
     * dividing and must fit in an int; a divisor of 0 throws.
     */
    public static final int Utils_interp_angle(int first, int second, int numerator,
            int divisor) {

        return first + (second - first) * numerator / divisor;
    }

    /**
     * Opens the resource "/" + id, so id 5 opens "/5".
     */
    public static final DataInputStream Utils_getFileStream(int id)
            throws java.lang.Exception {

        return
                new DataInputStream(App.instance.getClass().getResourceAsStream(
                        (new StringBuffer("/")).append(id).toString()));
    }

    /**
     * Reads a resource laid out as an unsigned 16-bit length followed by that many bytes, so it
     * holds at most 65535 bytes. readFully throws EOFException when the resource is shorter than
     * its header says.
     */
    public static final byte[] Utils_getFileBytes(int id) throws java.lang.Exception {
        DataInputStream dis = Utils_getFileStream(id);
        byte data[] = new byte[dis.readUnsignedShort()];
        dis.readFully(data);
        dis.close();
        return data;
    }

    /**
     * Like Utils_getFileStream but by name, again prefixing a slash. Unlike Utils_setFileStream,
     * it does not touch the shared Utils__dis.
     */
    public static final DataInputStream Utils_getFile(String name) {
        return
                new DataInputStream(App.instance.getClass().getResourceAsStream(
                        (new StringBuffer("/")).append(name).toString()));
    }

    /**
     * Opens name exactly as given, with no slash added, and makes it the shared stream for the
     * read helpers. Utils__dis is cleared first, so a missing resource leaves it null rather than
     * pointing at the previous file.
     */
    public static final DataInputStream Utils_setFileStream(String name) {
        Utils__dis = null;
        qDebug.trace((new StringBuffer("setFileStream:")).append(name).append(" : M._instance=")
                .append(App.instance).toString());

        InputStream is = App.instance.getClass().getResourceAsStream(name);
        qDebug.trace((new StringBuffer("is:")).append(is).toString());
        return Utils__dis =
                is != null ? new DataInputStream(is) : null;
    }

    /**
     * Every read helper consumes Utils__dis in sequence, so calls must follow the resource layout
     * exactly.
     */
    public static final byte[] Utils_readBytes(int count) throws java.lang.Exception {
        byte result[] = new byte[count];
        Utils__dis.readFully(result);
        return result;
    }

    /**
     * Stored bytes carry an offset of 128: a stored 130 becomes 2, and a stored 0 becomes -128.
     */
    public static final byte[] Utils_readBytesMin128(int count)
            throws java.lang.Exception {
        byte result[] = new byte[count];
        for (int i = 0; i < count; i++)
            result[i] = (byte) (Utils__dis.readUnsignedByte() - 128);
        return result;
    }

    /**
     * Sign-extends each byte, so a stored 0xFF becomes -1, not 255.
     */
    public static short[] Utils_readBytesAsShorts(int count)
            throws java.lang.Exception {
        short result[] = new short[count];
        for (int i = 0; i < count; i++)
            result[i] = (short) Utils__dis.readByte();
        return result;
    }

    /**
     * Reads unsigned bytes (0..255). Unlike Utils_readBytes, a count of 0 returns null rather than
     * an empty array; Utils_readShorts and Utils_readShortsAsInts do the same.
     */
    public static int[] Utils_readBytesAsInts(int count) throws java.lang.Exception {
        if (count == 0)
            return null;
        int result[] = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = Utils__dis.readUnsignedByte();
        return result;
    }

    public static short[] Utils_readShorts(int count) throws java.lang.Exception {
        if (count == 0)
            return null;
        short result[] = new short[count];
        for (int i = 0; i < count; i++)
            result[i] = Utils__dis.readShort();
        return result;
    }

    public static int[] Utils_readShortsAsInts(int count)
            throws java.lang.Exception {
        if (count == 0)
            return null;
        int result[] = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = Utils__dis.readShort();
        return result;
    }

    /**
     * Length-prefixed reads. Here the prefix is an unsigned 16-bit value; in Utils_readBytesD it
     * is a signed 32-bit int.
     */
    public static final byte[] Utils_readBytesW() throws java.lang.Exception {
        return Utils_readBytes(Utils__dis.readUnsignedShort());
    }

    public static final byte[] Utils_readBytesD() throws java.lang.Exception {
        return Utils_readBytes(Utils__dis.readInt());
    }

    public static final ByteArrayInputStream Utils_readBaisW()
            throws java.lang.Exception {

        return new ByteArrayInputStream(Utils_readBytesW());
    }

    /**
     * Skips a block by its unsigned 16-bit length prefix; Utils_skipBytesD does the same with a
     * 32-bit prefix.
     */
    public static final void Utils_skipBytesW() throws java.lang.Exception {
        Utils__dis.skip(Utils__dis.readUnsignedShort());
    }

    public static final void Utils_skipBytes(int count) throws java.lang.Exception {
        Utils__dis.skip(count);
    }

    public static final void Utils_skipBytesD() throws java.lang.Exception {
        Utils__dis.skip(Utils__dis.readInt());
    }

    /**
     * Copies one stored chunk into PNG chunk layout. A stored length of -1 marks the chunk as
     * absent, and nothing is written. Otherwise it writes the length as four bytes, then id as the
     * chunk type, then the data followed by the four bytes PNG puts after every chunk's data (its
     * CRC). The length is read as a signed short, so a chunk carries at most 32767 data bytes.
     */
    private static final void Utils_readChunk(DataInputStream dis, DataOutputStream dos,
            int id) throws java.lang.Exception {

        int len;
        if ((len = dis.readShort()) == -1)
            return;
        byte[] data = new byte[len + 4];
        dis.readFully(data);
        dos.writeInt(len);
        dos.writeInt(id);
        dos.write(data);
    }

    /**
     * Rebuilds a PNG image from stored chunks: writes the PNG signature, then the
     * IHDR, PLTE, tRNS and IDAT chunks from the stream, and finally the IEND chunk.
     */
    public static final Image Utils_loadImage() throws java.lang.Exception {
        // The chunks must appear in the stream in the order read below, each possibly marked
        // absent by length -1. Earlier reads must have left Utils__dis positioned at the first of
        // them.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(-1991225785);
        dos.writeInt(218765834);
        Utils_readChunk(Utils__dis, dos, 1229472850);
        Utils_readChunk(Utils__dis, dos, 1347179589);
        Utils_readChunk(Utils__dis, dos, 1951551059);
        Utils_readChunk(Utils__dis, dos, 1229209940);
        // The closing chunk has no data, so it is written whole here: a zero length, then its type
        // and its four trailing bytes, which never vary.
        dos.writeInt(0);
        dos.writeInt(1229278788);
        dos.writeInt(-1371381630);
        return Image.createImage(baos.toByteArray(), 0, baos.size());
    }

    /**
     * Boxes are {x1, x2, y1, y2}. The tests are strict, so boxes that only share an edge do not
     * intersect: {0,10,0,10} and {10,20,0,10} fail on 10 > 10.
     */
    public static final boolean Utils_hasIntersection(int rect1[], int rect2[]) {
        return rect1[0] < rect2[1] && rect1[1] > rect2[0] && rect1[2] < rect2[3]
                && rect1[3] > rect2[2];
    }

    /**
     * Strictly inside, so a point on an edge is false here. Utils_isPtOnBoundsRect accepts exactly
     * those: x on either vertical edge with y in range, or y on either horizontal edge with x in
     * range, ranges inclusive.
     */
    public static boolean Utils_isPtInsideRect(int x, int y, int rect[]) {
        return rect[0] < x && x < rect[1] && rect[2] < y && y < rect[3];
    }

    public static boolean Utils_isPtOnBoundsRect(int x, int y, int rect[]) {
        boolean rx = Utils_inRange(x, rect[0], rect[1]);
        boolean ry = Utils_inRange(y, rect[2], rect[3]);
        return x == rect[0] && ry || x == rect[1]
                && ry || y == rect[2] && rx || y == rect[3] && rx;
    }

    /**
     * Maps a key code to an action. Negative codes are folded to positive, so -6 and 6 both give
     * Utils_ACT_SOFT1. Codes 48..57 return themselves when digits is true and 0 otherwise, which
     * keeps the number keys out of the game-action mapping. Any other code is passed with its
     * original sign to C._instance.getGameAction; an exception there is logged and gives 0.
     */
    public static int Utils_getKeyAction(int key, boolean digits) {
        int oKey = key;
        if (key < 0)
            key = -key;
        if (key >= 48 && key <= 57)
            if (digits)
                return key;
            else
                return 0;
        try
        {
            switch (key)
            {
                case Utils_KEY_SOFT1 :
                    return Utils_ACT_SOFT1;

                case Utils_KEY_SOFT2 :
                    return Utils_ACT_SOFT2;

                default :
                    return C._instance.getGameAction(oKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace((new StringBuffer("Utils.getKeyAction: ")).append(e.toString()).toString());
            qDebug.toScreen((new StringBuffer("Utils.getKeyAction: ")).append(e.toString()).toString());
        }
        return 0;
    }

    /**
     * Translates a six-value box in place by (x, y, z). A null box is created as zeros, so the
     * result is {x, x, y, y, z, z}.
     */
    public static int[] Utils_moveRect(int rect[], int x, int y, int z) {
        if (rect == null)
            rect = new int[6];
        rect[0] += x;
        rect[1] += x;
        rect[2] += y;
        rect[3] += y;
        rect[4] += z;
        rect[5] += z;
        return rect;
    }

    /**
     * Writes into initial the union of base and the box stored at added[i..i+5] shifted by (x, y,
     * z). Example: base x range 0..10 and added x range 5..20 at x = 2 give min(0, 7) = 0 to
     * max(10, 22) = 22. Results are cast to short, so values outside the short range wrap.
     */
    public static short[] Utils_unionRect(short initial[], short base[], int x, int y,
            int z, short added[], int i) {

        if (initial == null)
            initial = new short[6];
        initial[0] = (short) Math.min(base[0], added[i + 0] + x);
        initial[1] = (short) Math.max(base[1], added[i + 1] + x);
        initial[2] = (short) Math.min(base[2], added[i + 2] + y);
        initial[3] = (short) Math.max(base[3], added[i + 3] + y);
        initial[4] = (short) Math.min(base[4], added[i + 4] + z);
        initial[5] = (short) Math.max(base[5], added[i + 5] + z);
        return initial;
    }

    /**
     * Copies all of src into destination from index 0 and returns destination, allocating one of
     * src's length if it is null; a destination shorter than src throws. A null src returns null
     * and leaves destination unchanged. The byte and short overloads follow the same rules.
     */
    public static int[] Utils_copy(int destination[], int src[]) {
        if (src == null)
            return null;
        if (destination == null)
            destination = new int[src.length];
        System.arraycopy(src, 0, destination, 0, src.length);
        return destination;
    }

    public static byte[] Utils_copy(byte destination[], byte src[]) {
        if (src == null)
            return null;
        if (destination == null)
            destination = new byte[src.length];
        System.arraycopy(src, 0, destination, 0, src.length);
        return destination;
    }

    public static short[] Utils_copy(short destination[], short src[]) {
        if (src == null)
            return null;
        if (destination == null)
            destination = new short[src.length];
        System.arraycopy(src, 0, destination, 0, src.length);
        return destination;
    }

    /**
     * Integer square root, computed bit by bit.
     */
    public static final int Utils_sqrt(long number) {
        // Example, number 10: the trial values stay above 10 until clr = 2, where temp = 2 << 1 =
        // 4, so c = 2 and 6 remains. At clr = 1, temp = 4 + 1 = 5, so c = 3 and 1 remains. Result:
        // 3, the floor of sqrt(10). clr starts at 1 << 15, so the result has at most 16 bits.
        int c = 0;
        int clr = 32768;
        int shiftby = 15;
        do {
            int temp = ((c << 1) + clr) << shiftby--;
            if (number >= temp) {
                c += clr;
                number -= temp;
            }
        } while ((clr >>= 1) > 0);
        return c;
    }

    /**
     * Euclidean distance rounded down, with the squares formed in long so they cannot overflow
     * int: (0,0) to (3,4) gives sqrt(25) = 5.
     */
    public static final int Utils_distance(int x1, int y1, int x2, int y2) {
        x2 -= x1;
        y2 -= y1;
        return Utils_sqrt((long) x2 * (long) x2 +
                (long) y2 * (long) y2);
    }

    /**
     * Copies a saved layout into the existing GameData__cells, which GameLogic_levelLoad has
     * already sized for the level; the source must not be longer.
     */
    private static void GameLogic_setCellsArray(byte cellsArray[]) {
        Utils_copy(GameData__cells, cellsArray);
    }

    private static void GameLogic_setIndexesArray(short indexesArray[]) {
        Utils_copy(GameData__FishCellIndexes, indexesArray);
    }

    /**
     * Only records the request; GameLogic___processGameStates applies it on the next update.
     */
    public static void GameLogic_queryState(int state) {
        GameLogic__iQueryState = state;
    }

    /**
     * GameData__iStateOld is set to 0 at the end of every state pass, so outside that pass this is
     * true exactly in state 1.
     */
    public static boolean GameLogic_isControllable() {
        return GameData__iState == 1 && GameData__iStateOld == 0;
    }

    public static int GameLogic_getFishCount() {
        return GameData__iFishCount;
    }

    public static int[] GameLogic_getCellRect(int result[], int cell[]) {
        return GameLogic_getCellRect(result, cell[0], cell[1], cell[2]);
    }

    /**
     * Pixel box of a cell, {x1, x2, y1, y2, z1, z2}. Cells step by half a tile (14 by 19) while
     * the box spans a whole tile (28 by 38), so boxes of neighbouring cells overlap. Cell (2, 3,
     * 1) gives x 28..56, y 57..95 and z 3..6.
     */
    public static int[] GameLogic_getCellRect(int result[], int cx, int cy, int cz) {
        if (result == null)
            result = new int[6];
        int x = GameLogic_toX(cx);
        int y = GameLogic_toY(cy);
        int z = GameLogic_toZ(cz);
        result[0] = x;
        result[1] = x + FISH_W;
        result[2] = y;
        result[3] = y + FISH_H;
        result[4] = z;
        result[5] = z + FISH_Z;
        return result;
    }

    /**
     * Inverse of GameLogic_toX and its siblings, truncating: pixel x 30 is cell 2 (30 / 14).
     */
    public static int GameLogic_toCellX(int x) {
        return x / FISH_W2;
    }

    public static int GameLogic_toCellY(int y) {
        return y / FISH_H2;
    }

    public static int GameLogic_toCellZ(int z) {
        return z / FISH_Z;
    }

    public static int GameLogic_toX(int cx) {
        return cx * FISH_W2;
    }

    public static int GameLogic_toY(int cy) {
        return cy * FISH_H2;
    }

    public static int GameLogic_toZ(int cz) {
        return cz * FISH_Z;
    }

    public static int GameLogic_getCellIndex(int cell[]) {
        return GameLogic_getCellIndex(cell[0], cell[1], cell[2]);
    }

    /**
     * Flattens (cx, cy, cz) to an index with x changing fastest. Any coordinate outside the grid
     * gives -1, which the get and set helpers treat as empty and ignore. In a 9 x 5 x 3 grid, (2,
     * 3, 1) maps to 2 + 9 * 3 + 45 * 1 = 74.
     */
    public static int GameLogic_getCellIndex(int cx, int cy, int cz) {
        if (!Utils_isValidIndex(cx, GameData__iDimX))
            return -1;
        if (!Utils_isValidIndex(cy, GameData__iDimY))
            return -1;
        if (!Utils_isValidIndex(cz, GameData__iDimZ))
            return -1;
        else
            return cx + GameLogic___VOL_Y * cy + GameLogic___VOL_Z * cz;
    }

    /**
     * Inverse of GameLogic_getCellIndex: index 74 in a 9 x 5 grid splits into layer 74 / 45 = 1
     * with 29 left, row 29 / 9 = 3 and column 2. An out-of-range index is logged and gives null.
     */
    public static int[] GameLogic_getCell(int result[], int index) {
        if (!Utils_isValidIndex(index, GameData__cells.length)) {
            qDebug.error((new StringBuffer("getCell: ")).append(index)
                    .append("; ").append(
                            GameData__cells.length).toString());

            return null;
        }
        if (result == null)
            result = new int[3];
        result[2] = index / GameLogic___VOL_Z;
        index -= result[2] * GameLogic___VOL_Z;
        result[1] = index / GameLogic___VOL_Y;
        index -= result[1] * GameLogic___VOL_Y;
        result[0] = index;
        return result;
    }

    /**
     * No bounds check: fishIndex must be 0..fish count - 1.
     */
    public static int GameLogic_getFishCellIndex(int fishIndex) {
        return GameData__FishCellIndexes[fishIndex];
    }

    public static void GameLogic_setFishCellIndex(int fishIndex, int cellIndex) {
        GameData__FishCellIndexes[fishIndex] = (short) cellIndex;
    }

    public static int[] GameLogic_getFishCell(int result[], int fishIndex) {
        return GameLogic_getCell(result, GameLogic_getFishCellIndex(fishIndex));
    }

    /**
     * Out-of-range indexes, including -1 from GameLogic_getCellIndex, read as -1, so cells beyond
     * the grid edges look empty to every neighbour test.
     */
    public static byte GameLogic_getCellValue(int index) {
        if (Utils_isValidIndex(index, GameData__cells.length))
            return GameData__cells[index];
        else
            return -1;
    }

    public static byte GameLogic_getCellValue_Temp(int index) {
        if (Utils_isValidIndex(index, GameData__cells_Temp.length))
            return GameData__cells_Temp[index];
        else
            return -1;
    }

    public static byte GameLogic_getCellValue(int cx, int cy, int cz) {
        return GameLogic_getCellValue(GameLogic_getCellIndex(cx, cy, cz));
    }

    /**
     * A negative layer, as GameLogic___subfindCursor returns when it runs off the grid, reads as
     * empty.
     */
    public static byte GameLogic_getCellValue(int cell[]) {
        if (cell[2] >= 0)
            return GameLogic_getCellValue(GameLogic_getCellIndex(cell[0], cell[1], cell[2]));
        else
            return -1;
    }

    /**
     * Writes outside the grid are silently dropped.
     */
    public static void GameLogic_setCellValue(int index, int value) {
        if (Utils_isValidIndex(index, GameData__cells.length))
            GameData__cells[index] = (byte) value;
    }

    public static void GameLogic_setCellValue_Temp(int index, int value) {
        if (Utils_isValidIndex(index, GameData__cells_Temp.length))
            GameData__cells_Temp[index] = (byte) value;
    }

    public static void GameLogic_setCellValue(int cx, int cy, int cz, int value) {
        GameLogic_setCellValue(GameLogic_getCellIndex(cx, cy, cz), value);
    }

    public static void GameLogic_setCellValue(int cell[], int value) {
        GameLogic_setCellValue(cell[0], cell[1], cell[2], value);
    }

    /**
     * -1 stands for no fish and gives -2, the value of an untyped cell.
     */
    public static int GameLogic_getFishType(int fishIndex) {
        if (fishIndex == -1)
            return -2;
        else
            return GameLogic_getCellValue(GameLogic_getFishCellIndex(fishIndex));
    }

    public static void GameLogic_setFishType(int fishIndex, int value) {
        GameLogic_setCellValue(GameLogic_getFishCellIndex(fishIndex), value);
    }

    /**
     * Linear search over all fish; -1 when no fish sits at that cell index.
     */
    public static int GameLogic_getFishByCellIndex(int cIndex) {
        for (int i = 0; i < GameData__FishCellIndexes.length; i++)
            if (GameData__FishCellIndexes[i] == cIndex)
                return i;
        return -1;
    }

    public static int GameLogic_getFishByCell(int cell[]) {
        if (cell == null)
            return -1;
        else
            return GameLogic_getFishByCellIndex(GameLogic_getCellIndex(cell));
    }

    /**
     * Mirrors the fish types left to right: the fish at column x swaps types with the fish at
     * column DimX - x - 1 in the same row and layer, so with DimX 9, column 2 pairs with column 6.
     * The swapped flags stop a pair from being swapped back. Every fish needs a fish at its
     * mirrored cell.
     */
    public static void GameLogic_InvertX() {
        qDebug.trace("GameLogic.InvertX -----------------------------------");
        boolean swapped[] = new boolean[GameLogic_getFishCount()];
        for (int fish = 0; fish < GameLogic_getFishCount(); fish++) {
            if (swapped[fish])
                continue;
            int tile[] = GameLogic_getCell(null, GameLogic_getFishCellIndex(fish));
            int invX = GameData__iDimX - (tile[0] - 1) - 2;
            int invXindex = GameLogic_getFishByCell(new int[]{invX,
                    tile[1], tile[2]});
            int type = GameLogic_getFishType(fish);
            int invXtype = GameLogic_getFishType(invXindex);
            GameLogic_setFishType(invXindex, type);
            GameLogic_setFishType(fish, invXtype);
            swapped[fish] = true;
            swapped[invXindex] = true;
        }

    }

    /**
     * Opens the level resource, parses it with the stream overload and closes it; a failure on
     * close is ignored.
     */
    public static void GameLogic_levelLoad(int levelNumber)
    {
        DataInputStream levelStream = Utils_getFile(Utils_S_FILE_LEVEL
                + levelNumber);
        GameLogic_levelLoad(levelNumber, levelStream);
        try {
            levelStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a level and prepares play. Layout: a signed 16-bit time, then unsigned bytes for fish
     * count, line count, DimX, DimY and DimZ, then for each line a fish count and the x, y, z of
     * its first fish. Parse errors are caught, and s names the last step reached for the on-screen
     * message. Afterwards the method either restores a saved layout or generates types, then calls
     * GameLogic_onLoadedData last, because that method reads GameData__bLoadGame and then clears
     * it.
     */
    private static void GameLogic_levelLoad(int levelNumber,
            DataInputStream dis)
    {
        String s = "";
        try
        {
            // Level info
            s = "trace 1";
            GameData__iState = 0;
            // The time limit is stored whatever the mode; adventure mode counts down from the
            // current level's limit, and puzzle mode counts up from 0.
            GameData__arrTimesForLevel[(levelNumber - 1)] = dis.readShort();
            if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE) {
                GameData__iGameTime =
                        GameData__arrTimesForLevel[(GameData__iLevelCurrent - 1)];
            }
            else if (GameData__iGameType == GameData_GAME_TYPE_PUZZLE) {
                GameData__iGameTime = 0;
            }
            s = "trace 2";
            qDebug.trace("\n--------------------------");
            qDebug.trace(
                    (new StringBuffer("GameData._arrTimesForLevel[")).append(levelNumber)
                            .append("] = ")
                            .append(GameData__arrTimesForLevel[levelNumber - 1]).toString());

            qDebug.trace("--------------------------\n");
            GameData__iFishCount = dis.readUnsignedByte();
            GameData__iLineCount = dis.readUnsignedByte();
            s = "trace 3";
            GameData__iDimX = dis.readUnsignedByte();
            GameData__iDimY = dis.readUnsignedByte();
            GameData__iDimZ = dis.readUnsignedByte();
            s = "trace 4";
            GameLogic___VOL_Y = GameData__iDimX;
            GameLogic___VOL_Z = GameData__iDimX * GameData__iDimY;

            // All cells start empty (-1); only the cells read below become -2.
            GameData__cells = new byte[GameLogic___VOL_Z * GameData__iDimZ];
            s = "trace 5";
            s = "trace 6";
            int h = 0;
            for (; h < GameData__cells.length; h++)
                GameData__cells[h] = -1;
            s = "trace 7";
            GameData__FishCellIndexes = new short[GameLogic_getFishCount()];
            for (h = 0; h < GameLogic_getFishCount(); h++)
                GameData__FishCellIndexes[h] = -1;

            s = "trace 8";
            int fish = 0;
            // each line: fish count and the cell of its first fish; fish follow every second cell
            for (int i = 0; i < GameData__iLineCount; i++) {
                int fishInLine = dis.readUnsignedByte();
                int cx = dis.readUnsignedByte();
                int cy = dis.readUnsignedByte();
                int cz = dis.readUnsignedByte();
                // Fish of one line sit on every second cell index, which steps x by 2 within a
                // row: a line of 3 starting at index 10 fills 10, 12 and 14. Tiles are two cells
                // wide, so this places them edge to edge.
                short cellIndex = (short) GameLogic_getCellIndex(cx, cy, cz);
                for (int j = 0; j < fishInLine; j++) {
                    GameLogic_setFishCellIndex(fish++, cellIndex);

                    GameLogic_setCellValue(cellIndex, -2);

                    cellIndex += 2;
                }
            }
            s = "trace 9";
            GameData__bViewUp = true;
            qDebug.trace("");
            qDebug.trace((new StringBuffer("iFishCount: ")).append(GameData__iFishCount).toString());
            qDebug.trace((new StringBuffer("DimX: ")).append(GameData__iDimX).toString());
            qDebug.trace((new StringBuffer("DimY: ")).append(GameData__iDimY).toString());
            qDebug.trace((new StringBuffer("DimZ: ")).append(GameData__iDimZ).toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            qDebug.toScreen((new StringBuffer("GL.lvlLd: ")).append(s).toString());
        }
        // The cursor starts on the last fish read.
        GameData__cellCursor = GameLogic_getFishCell(GameData__cellCursor,
                GameLogic_getFishCount() - 1);

        GameData__cellSelected = null;
        // Arrow keys map to GameLogic_nav codes: down to 2 (row + 1), up to 3 (row - 1), left to 0
        // and right to 1.
        GameData__iNavDownDir = 2;
        GameData__iNavUpDir = 3;
        GameData__iNavLeftDir = 0;
        GameData__iNavRightDir = 1;
        // Eight values per move and one row per fish, more than the at most fishCount / 2 pair
        // removals need.
        GameData__arrMove = new int[GameLogic_getFishCount()][8];
        GameData__iMoveCount = 0;
        // Loading a save sets the strip counter to fishCount / 2 without rebuilding the generated
        // pair list. Saved moves, if there are any, are replayed from state 29 through states 14
        // and 15.
        if (GameData__bLoadGame)
        {
            GameData__iTailesPairCount = GameLogic_getFishCount() / 2;
            GameLogic_setCellsArray(GameData__cells_Temp);
            if (GameData__iMoveCount_Temp > 0) {
                GameData__bRemoveTiles = true;
            }
            GameData__iRemainFishTiles = GameLogic_getRemainFishCount();
            GameData__iFreePairs = GameLogic_getFreePairsNew();
            GameLogic_queryState(29);
        }

        else
        {
            // The all-same-type layout queries no state. Normal generation also snapshots the
            // layout into cells_Orig, counts tiles and free pairs, and then waits in state 21.
            if (GameData__bGenerateTileFreePyramide)
            {
                GameLogic_generatedEmptyPyramide();
                GameData__bGenerateTileFreePyramide = false;
            }
            else
            {
                GameLogic_generatedPyramide();
                GameData__cells_Orig = new byte[GameLogic___VOL_Z * GameData__iDimZ];
                Utils_copy(GameData__cells_Orig, GameData__cells);
                GameData__iRemainFishTiles = GameLogic_getRemainFishCount();
                GameData__iFreePairs = GameLogic_getFreePairsNew();
                GameLogic_queryState(21);
            }
        }
        GameLogic_onLoadedData();
    }

    /**
     * Resets derived state after a load. The timing sentinel stops the first frame from adding the
     * time since the previous level, and both modified flags make updateCursors copy the new
     * cells. Cursor and selected fish are looked up from their cells; a null selection gives -1.
     * Navigation bounds open to the whole grid unless a save restores its own, along with its
     * time, mode and side.
     */
    public static final void GameLogic_onLoadedData() {
        GameLogic__lLastUpdate_SystemTimeMillis = Long.MIN_VALUE;
        GameLogic__bCursorModified = true;
        GameLogic__bSeletionModified = true;
        GameData__iCursorFish = GameLogic_getFishByCell(GameData__cellCursor);
        GameData__bCursorSelectable = GameLogic_isFishSelectable(
                GameData__iCursorFish, GameData__bViewUp);

        GameData__iSelectedFish = GameLogic_getFishByCell(GameData__cellSelected);
        GameData__iNaviBoundsX1 = 0;
        GameData__iNaviBoundsX2 = GameData__iDimX - 1;
        GameData__iNaviBoundsY1 = 0;
        GameData__iNaviBoundsY2 = GameData__iDimY - 1;
        GameData__bIncorrectPair = false;
        if (GameData__bLoadGame)
        {
            GameData__iGameTime = GameData__iGameTime_Temp;
            GameData__iGameType = GameData__iGameType_Temp;
            GameData__bViewUp = GameData__bViewUp_Temp;
            // Viewed from below the board is mirrored, so the left and right keys swap their
            // navigation codes.
            if (GameData__bViewUp)
            {
                GameData__iNavLeftDir = 0;
                GameData__iNavRightDir = 1;
            }
            else
            {
                GameData__iNavLeftDir = 1;
                GameData__iNavRightDir = 0;
            }
            GameData__iNaviBoundsX1 = GameData__iNaviBoundsX1_Temp;
            GameData__iNaviBoundsX2 = GameData__iNaviBoundsX2_Temp;
            GameData__iNaviBoundsY1 = GameData__iNaviBoundsY1_Temp;
            GameData__iNaviBoundsY2 = GameData__iNaviBoundsY2_Temp;
            GameData__bLoadGame = false;
        }
    }

    /**
     * Gives the fish types 0 and 1 alternately, by index parity.
     */
    public static void GameLogic_generatedPyramideQuick()
    {
        for (int k = 0; k < GameLogic_getFishCount(); k++) {
            GameLogic_setFishType(k, k & 1);
        }
    }

    /**
     * The if is the whole loop body: every fish gets the same type, 0 when the current level is
     * open and 1 otherwise.
     */
    public static void GameLogic_generatedEmptyPyramide() {
        qDebug.trace("generatedEmptyPyramide");
        for (int i = 0; i < GameLogic_getFishCount(); i++)
            if (GameData__arrOpenLevel[GameData__iLevelCurrent - 1]) {
                GameLogic_setFishType(i, 0);
            } else {
                GameLogic_setFishType(i, 1);
            }
        qDebug.trace("end generatedEmptyPyramide");
    }

    /**
     * Puts every fish back to -2 so generation can restart from an untyped board.
     */
    public static void GameLogic_setPyramideUndefined()
    {
        for (int i = 0; i < GameLogic_getFishCount(); i++)
            GameLogic_setFishType(i, -2);
    }

    /**
     * Assigns random types in matching pairs. Each pass collects the fish that
     * GameLogic_isFishSelectable(int) finds free: not covered from above, not boxed in sideways by
     * untyped (-2) fish, and not typed yet. Two of them get a matching type stored as type - 50,
     * which marks them as taken and stops them from blocking, so the next pass sees the fish under
     * them as free. Each recorded pair is therefore free once the pairs before it are gone. A pass
     * with exactly one free fish cannot be paired, so the board is reset and generation restarts.
     */
    public static void GameLogic_generatedPyramide() {
        qDebug.trace("generatedPyramide");
        int iNumberTileForExtraCase = 42;
        int iTileCycles = 0;

        // count how many times every tile image may be used
        boolean bAddRound = true;
        boolean bExtra1Added = false;
        boolean bExtra2Added = false;
        int eSize = 0;
        int fishCount = GameLogic_getFishCount();
        // Counts how many rounds of images are needed. Each round adds 36 three times and 16
        // twice, 140 in all, plus 4 and 4 once, in the first round that needs them. 144 fish fit
        // in one round (140 + 4); 150 fish need a second.
        while (bAddRound)
        {
            ++iTileCycles;
            eSize += 36;
            if (fishCount > eSize)
                eSize += 36;
            if (fishCount > eSize)
                eSize += 36;
            if (fishCount > eSize)
                eSize += 16;
            if (fishCount > eSize)
                eSize += 16;
            if (fishCount > eSize && !bExtra1Added) {
                eSize += 4;
                bExtra1Added = true;
            }
            if (fishCount > eSize && !bExtra2Added) {
                eSize += 4;
                bExtra2Added = true;
            }
            if (fishCount <= eSize)
                bAddRound = false;
        }
        qDebug.trace((new StringBuffer("iTileCycles = ")).append(iTileCycles)
                .toString());
        // Use slots per image: the row is the image number (only 0..41 are drawn), and each image
        // may be handed out iTileCycles * 2 times, once per pair.
        boolean arrTileUse[][] = new boolean[iNumberTileForExtraCase
                * iTileCycles][iTileCycles * 2];

        int iRnd = -1;
        int iFishIndex1 = -3;
        int iFishIndex2 = -4;
        int iFreeFishCount = 0;
        // Free fish for the current pass; a slot is set to -1 once drawn, so the same fish cannot
        // be drawn twice.
        int iFreeFishIndexes[] = new int[GameLogic_getFishCount()];

        // assigned types are kept negative (type - 50) while generating, then shifted back
        boolean bShiftTypes = true;
        qDebug.trace("------------------------------");
        qDebug.trace("Generation tiles");
        qDebug.trace("------------------------------");
        GameData__arrGeneratedPyramide = new int[GameLogic_getFishCount() / 2][2];
        GameData__iTailesPairCount = 0;
        boolean bTestTiles_ContinueGeneration = true;
        try
        {
            while (bTestTiles_ContinueGeneration)
            {
                iFreeFishCount = 0;
                for (int i = 0; i < GameData__iFishCount; i++) {
                    if (GameLogic_isFishSelectable(i)) {
                        iFreeFishIndexes[iFreeFishCount] = i;
                        iFreeFishCount++;
                    }
                }
                qDebug.trace("iFreeFishCount = " + iFreeFishCount);
                qDebug.trace("------------------------------");
                // One free fish can never be paired. The recursive call regenerates from scratch,
                // including its own final shift, and the return skips this call's shift.
                if (iFreeFishCount == 1)
                {
                    GameLogic_setPyramideUndefined();
                    GameLogic_generatedPyramide();
                    bShiftTypes = false;
                    return;
                }
                // No free fish means every fish is typed. The pair step below is skipped (0 / 2 <
                // 1), and the loop ends.
                if (iFreeFishCount == 0)
                {
                    bTestTiles_ContinueGeneration = false;
                }
                iFishIndex1 = -3;
                iFishIndex2 = -4;
                // Draws two distinct free fish at random; a draw that hits a used slot (-1) is
                // simply repeated.
                if (1 <= iFreeFishCount / 2) {
                    boolean bFish1Found = false;
                    boolean bFish2Found = false;
                    boolean bPairFound = false;
                    while (!bPairFound)
                    {
                        if (!bFish1Found) {
                            iRnd =
                                    Utils_rnd(iFreeFishCount);
                            qDebug.trace("Select A" + ". iRnd = " + iRnd);
                            iFishIndex1 =
                                    iFreeFishIndexes[iRnd];
                            if (iFishIndex1 != -1) {
                                iFreeFishIndexes[iRnd] =
                                        -1;
                                bFish1Found = true;
                            }
                        }
                        if (!bFish2Found) {
                            iRnd =
                                    Utils_rnd(iFreeFishCount);
                            qDebug.trace("Select B" + ". iRnd = " + iRnd);
                            iFishIndex2 =
                                    iFreeFishIndexes[iRnd];
                            if (iFishIndex2 != -1) {
                                iFreeFishIndexes[iRnd] =
                                        -1;
                                bFish2Found = true;
                            }
                        }
                        if (bFish1Found && bFish2Found) {
                            bPairFound = true;
                        }
                    }
                    qDebug.trace("SelectedAB");

                    int iRnd1 = 0;
                    int iRnd2 = 0;
                    boolean bTypesChosen = false;
                    while (!bTypesChosen)
                    {
                        // Draws image numbers 0..41 until one still has a free use slot. Plain
                        // images (0..30, 35, 40, 41) give both fish the same type. 31..34 and
                        // 36..39 form four groups: drawing 31 or 32 gives the pair types 31 and 32
                        // and uses up that group by marking both slots of both images; 33/34,
                        // 36/38 and 37/39 work the same. GameLogic_onFishSelect treats any two of
                        // 31..34, or any two of 36..39, as a match.
                        iRnd = Utils_rnd(iNumberTileForExtraCase);
                        qDebug.trace("iRnd from TILE_COUNT = " + iRnd);
                        if (iRnd >= 0 && iRnd <= 30 || iRnd == 35
                                || iRnd == 40 || iRnd == 41) {
                            for (int j = 0; j < iTileCycles * 2; j++)
                            {
                                if (!arrTileUse[iRnd][j]) {
                                    iRnd1 = iRnd;

                                    iRnd2 = iRnd;
                                    arrTileUse[iRnd][j] = true;
                                    bTypesChosen = true;

                                    qDebug.trace("iRnd = " + iRnd
                                            + "; " + "iTile = " + j);

                                    break;
                                }
                            }


                        }
                        else if (iRnd >= 31 && iRnd <= 34) {
                            if (iRnd == 31 && (!arrTileUse[31][0]
                                    || !arrTileUse[31][1]) || iRnd == 32
                                    && (!arrTileUse[32][0]
                                    || !arrTileUse[32][1])) {

                                iRnd1 = 31;
                                iRnd2 = 32;
                                arrTileUse[31][0] = true;
                                arrTileUse[32][0] = true;
                                arrTileUse[31][1] = true;
                                arrTileUse[32][1] = true;
                                bTypesChosen = true;
                            } else if (iRnd == 33
                                    && (!arrTileUse[33][0]
                                    || !arrTileUse[33][1])
                                    || iRnd == 34
                                    && (!arrTileUse[34][0]
                                    || !arrTileUse[34][1])) {

                                iRnd1 = 33;
                                iRnd2 = 34;
                                arrTileUse[33][0] = true;
                                arrTileUse[34][0] = true;
                                arrTileUse[33][1] = true;
                                arrTileUse[34][1] = true;
                                bTypesChosen = true;
                            }
                        } else if (iRnd >= 36 && iRnd <= 39) {
                            if (iRnd == 36 && (!arrTileUse[36][0]
                                    || !arrTileUse[36][1])
                                    || iRnd == 38
                                    && (!arrTileUse[38][0]
                                    || !arrTileUse[38][1])) {

                                iRnd1 = 36;
                                iRnd2 = 38;
                                arrTileUse[36][0] = true;
                                arrTileUse[38][0] = true;
                                arrTileUse[36][1] = true;
                                arrTileUse[38][1] = true;
                                bTypesChosen = true;
                            } else if (iRnd == 37
                                    && (!arrTileUse[37][0]
                                    || !arrTileUse[37][1])
                                    || iRnd == 39
                                    && (!arrTileUse[39][0]
                                    || !arrTileUse[39][1])) {

                                iRnd1 = 37;
                                iRnd2 = 39;
                                arrTileUse[37][0] = true;
                                arrTileUse[39][0] = true;
                                arrTileUse[37][1] = true;
                                arrTileUse[39][1] = true;
                                bTypesChosen = true;
                            }
                        }
                    }
                    // Stored as type - 50 (type 5 becomes -45), so the cell stays below -2 until
                    // the final shift.
                    if (iFishIndex1 >= 0) {
                        GameLogic_setFishType(iFishIndex1,
                                iRnd1 - 50);

                    }
                    if (iFishIndex2 >= 0) {
                        GameLogic_setFishType(iFishIndex2,
                                iRnd2 - 50);


                    }
                    if (iFishIndex1 >= 0 && iFishIndex2 >= 0) {
                        GameData__arrGeneratedPyramide[GameData__iTailesPairCount][0] = iFishIndex1;
                        GameData__arrGeneratedPyramide[GameData__iTailesPairCount][1] = iFishIndex2;
                        GameData__iTailesPairCount++;
                    }

                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            qDebug.trace((new StringBuffer("GameLogic.generatePyramide: "))
                    .append(e.toString())
                    .toString());
            qDebug.toScreen((new StringBuffer("GL.genPrmd:"))
                    .append(e.toString()).toString());
        }
        // Shifts every assigned type back, so -45 becomes 5. Fish still at -2, never assigned,
        // keep that value.
        if (bShiftTypes) {
            for (int i = 0; i < GameLogic_getFishCount(); i++) {
                int fishType = GameLogic_getFishType(i);
                if (fishType != -2)
                {
                    GameLogic_setFishType(i, fishType + 50);
                }
            }
        }
        qDebug.trace("End generatedPyramide");
    }

    public static void GameLogic_pyramideShuffle()
    {
    }

    /**
     * Bit helpers for the four-bit direction mask of GameLogic___subfindCursor; key is the bit
     * number.
     */
    private static boolean GameLogic_hasAnyHole(int obsCheck) {
        return obsCheck != 0;
    }

    private static boolean GameLogic_hasHole(int key, int obsCheck) {
        return (obsCheck & 1 << key) != 0;
    }

    private static int GameLogic_hideHole(int key, int obsCheck) {
        return obsCheck & ~(1 << key);
    }

    /**
     * Follows the gaps around a cell through the layers. Bits of xobscheck: 0 - north-west,
     * 1 - north-east, 2 - south-west, 3 - south-east.
     */
    private static int GameLogic___subfindCursor(int cx, int cy, int cz, int xobscheck
    ) {

        // Leaving the grid in either direction gives -1; an occupied cell ends the search at this
        // layer.
        if (cz < 0 || cz >= GameData__iDimZ)
            return -1;
        if (GameLogic_getCellValue(cx, cy, cz) != -1) {
            return cz;
        } else {
            // Each occupied neighbour closes the directions it lies in: a corner closes one bit,
            // and an edge neighbour closes the two bits on its side. A tile at cy - 1 clears bits
            // 0 and 1, leaving 12 from 15.
            int testobs = xobscheck;

            if (GameLogic_getCellValue(cx - 1, cy - 1, cz) != -1)
            {
                testobs = GameLogic_hideHole(
                        0, testobs);

            }
            if (GameLogic_getCellValue(cx, cy - 1, cz) != -1) {
                testobs = GameLogic_hideHole(
                        1, GameLogic_hideHole(
                                0, testobs));

            }
            if (GameLogic_getCellValue(cx + 1, cy - 1, cz) != -1) {
                testobs = GameLogic_hideHole(
                        1, testobs);

            }
            if (GameLogic_getCellValue(cx - 1, cy, cz) != -1) {
                testobs = GameLogic_hideHole(
                        2, GameLogic_hideHole(
                                0, testobs));

            }
            if (GameLogic_getCellValue(cx + 1, cy, cz) != -1) {
                testobs = GameLogic_hideHole(
                        3, GameLogic_hideHole(
                                1, testobs));

            }
            if (GameLogic_getCellValue(cx - 1, cy + 1, cz) != -1) {
                testobs = GameLogic_hideHole(
                        2, testobs);

            }
            if (GameLogic_getCellValue(cx, cy + 1, cz) != -1) {
                testobs = GameLogic_hideHole(
                        3, GameLogic_hideHole(
                                2, testobs));

            }
            if (GameLogic_getCellValue(cx + 1, cy + 1, cz) != -1) {
                testobs = GameLogic_hideHole(
                        3, testobs);

            }
            // While any direction is still open, the search moves one layer away from the viewer
            // (down when GameData__bViewUp is set, up otherwise) and carries the reduced mask. It
            // follows GameData__bViewUp, not a caller's viewUp argument. With every direction
            // closed, it stops at this empty layer.
            if (GameLogic_hasAnyHole(testobs))
            {
                if (GameData__bViewUp) {
                    return
                            GameLogic___subfindCursor(
                                    cx, cy, cz - 1, testobs);

                } else
                {
                    return
                            GameLogic___subfindCursor(
                                    cx, cy, cz + 1, testobs);

                }
            }
            else
            {
                return cz;


            }
        }
    }

    /**
     * Finds the layer for column cell[0], row cell[1] and writes it to cell[2]. Layers are scanned
     * from the viewer's side: an occupied cell is taken at once, and a layer whose eight
     * neighbours are all empty is passed over; otherwise GameLogic___subfindCursor settles the
     * layer. When that layer holds no fish the method returns null, although cell[2] has already
     * been written; the navigation helpers ignore the return and use the array. If no layer
     * matches, cell[2] is left as it was.
     */
    public static int[] GameLogic_findCursorCellByXY(int cell[],
            boolean viewUp) {

        int cursorX = cell[0];
        int cursorY = cell[1];
        qDebug.check_warning(
                Utils_isValidIndex(cursorX, GameData__iDimX),
                "findCursorCellByXY: " + cursorX + "; " + GameData__iDimX);

        qDebug.check_warning(
                Utils_isValidIndex(cursorY, GameData__iDimY),
                "findCursorCellByXY: " + cursorY + "; " + GameData__iDimY);
        if (viewUp) {
            for (int i = GameData__iDimZ - 1; i >= 0; i--) {
                if (GameLogic_getCellValue(cursorX, cursorY, i) != -1) {
                    cell[2] = i;
                    break;
                }
                if (GameLogic_getCellValue(cursorX - 1, cursorY, i) == -1
                        && GameLogic_getCellValue(cursorX - 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX - 1, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY + 1, i)
                        == -1) {
                    continue;
                }
                cell[2] =
                        GameLogic___subfindCursor(cursorX, cursorY, i, 15);


                if (GameLogic_getFishByCell(cell) == -1)
                    cell = null;
                break;
            }
        } else {
            for (int i = 0; i < GameData__iDimZ; i++) {
                if (GameLogic_getCellValue(cursorX, cursorY, i) != -1) {
                    cell[2] = i;
                    break;
                }
                if (GameLogic_getCellValue(cursorX - 1, cursorY, i) == -1
                        && GameLogic_getCellValue(cursorX - 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX - 1, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY + 1, i)
                        == -1) {
                    continue;
                }
                cell[2] =
                        GameLogic___subfindCursor(cursorX, cursorY, i, 15);

                if (GameLogic_getFishByCell(cell) == -1)
                    cell = null;
                break;
            }
        }
        return cell;
    }

    /**
     * Same scan, run on GameData__cellCursor, which also sets the cursor fish. Only a direct hit
     * marks the cursor selectable here; GameLogic__navModified then replaces that with the full
     * free test.
     */
    public static void GameLogic_findCursorCellByXY() {
        GameData__bCursorSelectable = false;
        GameData__iCursorFish = -1;
        int cursorX = GameData__cellCursor[0];
        int cursorY = GameData__cellCursor[1];
        qDebug.check_error(
                Utils_isValidIndex(cursorX, GameData__iDimX),
                (new StringBuffer("findCursorCellByXY: ")).append(cursorX).append("; ")
                        .append(GameData__iDimX).toString());

        qDebug.check_error(
                Utils_isValidIndex(cursorY, GameData__iDimY),
                (new StringBuffer("findCursorCellByXY: ")).append(cursorY).append("; ")
                        .append(GameData__iDimY).toString());
        if (GameData__bViewUp) {
            for (int i = GameData__iDimZ - 1; i >= 0; i--) {
                if (GameLogic_getCellValue(cursorX, cursorY, i) != -1) {
                    GameData__cellCursor[2] = i;
                    GameData__bCursorSelectable = true;
                    GameData__iCursorFish = GameLogic_getFishByCell(GameData__cellCursor);
                    break;
                }
                if (GameLogic_getCellValue(cursorX - 1, cursorY, i) == -1
                        && GameLogic_getCellValue(cursorX - 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX - 1, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY + 1, i)
                        == -1) {
                    continue;
                }
                GameData__cellCursor[2] =
                        GameLogic___subfindCursor(cursorX, cursorY, i, 15);

                GameData__iCursorFish = GameLogic_getFishByCell(GameData__cellCursor);
                // If the descent ended on layer 0 without a fish, the cursor goes back to the
                // layer where the search began.
                if (GameData__iCursorFish == -1 && GameData__cellCursor[2] == 0)
                    GameData__cellCursor[2] = i;
                break;
            }
        } else {
            for (int i = 0; i < GameData__iDimZ; i++) {
                if (GameLogic_getCellValue(cursorX, cursorY, i) != -1) {
                    GameData__cellCursor[2] = i;
                    GameData__bCursorSelectable = true;
                    GameData__iCursorFish = GameLogic_getFishByCell(GameData__cellCursor);
                    break;
                }
                if (GameLogic_getCellValue(cursorX - 1, cursorY, i) == -1
                        && GameLogic_getCellValue(cursorX - 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX - 1, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX, cursorY + 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY - 1, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY, i)
                        == -1 && GameLogic_getCellValue(cursorX + 1, cursorY + 1, i)
                        == -1) {
                    continue;
                }
                GameData__cellCursor[2] =
                        GameLogic___subfindCursor(cursorX, cursorY, i, 15);

                GameData__iCursorFish = GameLogic_getFishByCell(GameData__cellCursor);
                // Viewed from below the descent runs upward, so the matching fallback tests the
                // top layer.
                if (GameData__iCursorFish == -1 &&
                        GameData__cellCursor[2] == GameData__iDimZ - 1) {

                    GameData__cellCursor[2] = i;
                }
                break;
            }
        }
    }

    /**
     * Free test used in play. Sideways, the cell is blocked only if some cell two columns to the
     * left and some cell two columns to the right, in rows cy - 1..cy + 1 of the same layer, are
     * occupied. In one layer, tiles at (2, 3) and (6, 1) around a tile at (4, 2) block it, while
     * either one alone does not. Then any fish (type 0 or more, or -2) in the 3 x 3 area around
     * the cell, in any layer nearer the viewer, covers it.
     */
    public static boolean GameLogic_isCellSelectable(int cell[],
            boolean viewUp) {

        int cx, cy, cz;
        cx = cell[0];
        cy = cell[1];
        cz = cell[2];
        int blocked = 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy - 1, cz) != -1
                ? 1 : 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy, cz) != -1
                ? 1 : 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy + 1, cz) != -1
                ? 1 : 0;
        int blocked2 = 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy - 1, cz) != -1
                ? 1 : 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy, cz) != -1
                ? 1 : 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy + 1, cz) != -1
                ? 1 : 0;
        if (blocked != 0 && blocked2 != 0)
            return false;
        if (viewUp)
        {
            for (int i = GameData__iDimZ - 1; i > cz; i--)
                for (int y = cy - 1; y <= cy + 1; y++)
                    for (int x = cx - 1; x <= cx + 1; x++) {

                        byte cellVal = GameLogic_getCellValue(x, y, i);
                        if (cellVal == -2 || cellVal >= 0)
                            return false;
                    }
        }
        else
        {
            for (int i = 0; i < cz; i++)
                for (int y = cy - 1; y <= cy + 1; y++)
                    for (int x = cx - 1; x <= cx + 1; x++) {

                        byte cellVal = GameLogic_getCellValue(x, y, i);
                        if (cellVal >= 0 || cellVal == -2)
                            return false;
                    }
        }
        return true;
    }

    /**
     * Free test used by generation. Only untyped cells (-2) block, so fish that already hold a
     * type (stored below -2) count as removed, and the test always looks from above. The final
     * check rejects a cell that already has a type, which keeps a fish from being drawn twice.
     */
    public static boolean GameLogic_isCellSelectable(int cell[]) {
        int cx, cy, cz;
        cx = cell[0];
        cy = cell[1];
        cz = cell[2];
        int blocked = 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy - 1, cz) == -2 ? 1 : 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy, cz) == -2 ? 1 : 0;
        blocked |= GameLogic_getCellValue(cx - 2, cy + 1, cz) == -2 ? 1 : 0;
        int blocked2 = 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy - 1, cz) == -2 ? 1 : 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy, cz) == -2 ? 1 : 0;
        blocked2 |= GameLogic_getCellValue(cx + 2, cy + 1, cz) == -2 ? 1 : 0;
        if (blocked != 0 && blocked2 != 0)
            return false;
        for (int i = GameData__iDimZ - 1; i > cz; i--)
            for (int y = cy - 1; y <= cy + 1; y++)
                for (int x = cx - 1; x <= cx + 1; x++) {

                    if (GameLogic_getCellValue(x, y, i) == -2) {
                        return false;
                    }
                }

        if (GameLogic_getCellValue(cx, cy, cz) < -2) {
            return false;
        }
        else
            return true;
    }

    public static boolean GameLogic_isFishSelectable(int fishIndex,
            boolean viewUp) {
        return GameLogic_isCellSelectable(
                GameLogic_getCell(null, GameLogic_getFishCellIndex(fishIndex)),

                viewUp);
    }

    public static boolean GameLogic_isFishSelectable(int fishIndex) {
        return GameLogic_isCellSelectable(
                GameLogic_getCell(null, GameLogic_getFishCellIndex(fishIndex)));
    }

    /**
     * Runs after every cursor move and view change. It finds the layer again, then, when a fish is
     * under the cursor, sets selectability by the full free test for the current side and flags
     * the cursor for updateCursors.
     */
    public static void GameLogic__navModified() {
        GameLogic_findCursorCellByXY();
        if (GameData__iCursorFish != -1)
            GameData__bCursorSelectable = GameLogic_isFishSelectable(GameData__iCursorFish, GameData__bViewUp);

        GameLogic__bCursorModified = true;
    }

    /**
     * Each step computes the new cell on a copy and writes it back into GameData__cellCursor
     * before recomputing the cursor state.
     */
    private static void GameLogic__naviUp() {
        System.arraycopy(
                GameLogic__naviUpDown(-1,
                        GameData__cellCursor),

                0, GameData__cellCursor, 0, 3);


        GameLogic__navModified();

    }

    private static void GameLogic__naviDown() {
        System.arraycopy(
                GameLogic__naviUpDown(1,
                        GameData__cellCursor),

                0, GameData__cellCursor, 0, 3);


        GameLogic__navModified();

    }

    private static void GameLogic__naviLeft() {
        System.arraycopy(
                GameLogic__naviLeftRight(-1,
                        GameData__cellCursor),

                0, GameData__cellCursor, 0, 3);


        GameLogic__navModified();

    }

    private static void GameLogic__naviRight() {
        System.arraycopy(
                GameLogic__naviLeftRight(1,
                        GameData__cellCursor),

                0, GameData__cellCursor, 0, 3);


        GameLogic__navModified();

    }

    /**
     * Moves one column left or right. Viewed from below the board is mirrored, so dir is negated.
     */
    private static int[] GameLogic__naviLeftRight(int dir, int cell[]) {
        try {
            int symmetric = GameData__bViewUp ? 1 : -1;
            int newX, last[] = new int[3];
            int last_x = cell[0];
            int result[] = new int[3];
            System.arraycopy(cell, 0, result, 0, 3);
            int orientDir = dir * symmetric;
            int boundsX1 = GameData__iNaviBoundsX1;
            int boundsX2 = GameData__iNaviBoundsX2;
            int width = boundsX2 - boundsX1 + 1;
            // wrap around inside the navigation bounds
            newX = boundsX1 + (-boundsX1 + last_x + orientDir + width) % width;

            // Example: bounds 2..10 (width 9), x = 10, step +1 gives 2 + (8 + 1 + 9) % 9 = 2, so
            // the cursor wraps to the left bound.
            result[0] = newX;
            if (result[0] != last_x) {
                int last_gy = result[1];
                GameLogic_findCursorCellByXY(result,
                        GameData__bViewUp);
                // The new cell is empty and inside the bounds. If the rows just above and below at
                // the new column also have no tile in their found layer, the cursor takes one more
                // step, this time wrapping over the whole grid width rather than the bounds.
                if (GameLogic_getCellValue(result) == -1
                        && newX != boundsX1
                        && newX != boundsX2) {

                    int overlapCount = 0;
                    if (last_gy > 0) {
                        Utils_copy(last, result);
                        last[1] = last_gy - 1;
                        GameLogic_findCursorCellByXY(last,
                                GameData__bViewUp);

                        if (GameLogic_getCellValue(last) != -1) {

                            overlapCount++;

                        }
                    }
                    if (last_gy < GameData__iDimY - 1) {
                        Utils_copy(last, result);
                        last[1] = last_gy + 1;
                        GameLogic_findCursorCellByXY(last,
                                GameData__bViewUp);

                        if (GameLogic_getCellValue(last) != -1) {

                            overlapCount++;

                        }
                    }
                    if (overlapCount == 0) {
                        result[0] = ((newX + orientDir) + GameData__iDimX)
                                % GameData__iDimX;

                        GameLogic_findCursorCellByXY(result,
                                GameData__bViewUp);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace((new StringBuffer("GameLogic._naviLeftRight: "))
                    .append(e.toString()).toString());

            qDebug.toScreen((new StringBuffer("GameLogic._naviLeftRight: "))
                    .append(e.toString()).toString());

        }
        return null;
    }

    /**
     * Moves one row. symmetric is always -1, so dir -1 (the down key, through GameLogic__naviUp)
     * moves to row + 1, and dir 1 moves to row - 1. The wrap and the extra step mirror
     * GameLogic__naviLeftRight, checking the columns on either side instead of the rows.
     */
    private static int[] GameLogic__naviUpDown(int dir, int cell[]) {
        try {
            int symmetric = -1;
            int newY, last[] = new int[3];
            int last_x = cell[0];
            int last_y = cell[1];
            int result[] = new int[3];
            System.arraycopy(cell, 0, result, 0, 3);
            int orientDir = dir * symmetric;
            int boundsY1 = GameData__iNaviBoundsY1;
            int boundsY2 = GameData__iNaviBoundsY2;
            int height = boundsY2 - boundsY1 + 1;
            // wrap around inside the navigation bounds
            newY = boundsY1 + (-boundsY1 + last_y + orientDir + height) % height;

            result[1] = newY;
            if (result[1] != last_y) {
                GameLogic_findCursorCellByXY(result,
                        GameData__bViewUp);
                if (GameLogic_getCellValue(result) == -1
                        && newY != boundsY1
                        && newY != boundsY2) {

                    int overlapCount = 0;
                    if (last_x > 0) {
                        Utils_copy(last, result);
                        last[0] = last_x - 1;
                        GameLogic_findCursorCellByXY(last,
                                GameData__bViewUp);

                        if (GameLogic_getCellValue(last) != -1) {

                            overlapCount++;

                        }
                    }
                    if (last_x < GameData__iDimX - 1) {
                        Utils_copy(last, result);
                        last[0] = last_x + 1;
                        GameLogic_findCursorCellByXY(last,
                                GameData__bViewUp);

                        if (GameLogic_getCellValue(last) != -1) {

                            overlapCount++;

                        }
                    }
                    if (overlapCount == 0) {
                        // newY - dir steps in the same direction as orientDir and wraps over
                        // the whole grid height.
                        result[1] = ((newY - dir) + GameData__iDimY)
                                % GameData__iDimY;

                        GameLogic_findCursorCellByXY(result,
                                GameData__bViewUp);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace((new StringBuffer("GameLogic._naviUpDown: "))
                    .append(e.toString()).toString());

            qDebug.toScreen((new StringBuffer("GameLogic._naviUpDown: "))
                    .append(e.toString()).toString());

        }
        return null;
    }

    /**
     * Codes 0 and 1 move by column, 2 calls GameLogic__naviUp and 3 calls GameLogic__naviDown;
     * other values do nothing.
     */
    public static void GameLogic_nav(int dir) {
        switch (dir) {
            case 0 :
                GameLogic__naviLeft();

                break;
            case 1 :
                GameLogic__naviRight();

                break;
            case 2 :
                GameLogic__naviUp();

                break;
            case 3 :
                GameLogic__naviDown();

                break;
            default :
                break;
        }


    }

    /**
     * In state 21 the first soft key clears GameData__bStart, which GameLogic_onStateProccessing
     * turns into state 16; this check comes before the controllable check, since play has not
     * started yet. In play, raw number keys are then turned into actions, because the lookup was
     * made with digits off and gave 0 for them. Key 49 asks for an undo (state 23), and key 51 for
     * a hint (state 24).
     */
    public static void GameLogic_onKeyPressed(int keyCode) {
        int ka = Utils_getKeyAction(keyCode, false);
        if (GameData__iState == 21) {
            if (ka == Utils_ACT_SOFT1) {
                GameData__bStart = false;
            }
        }
        if (!GameLogic_isControllable()) {
            return;
        }

        switch (keyCode) {
            case Utils_ACT_NUM_UP : {
                ka = Utils_ACT_UP;
            }
                break;
            case Utils_ACT_NUM_LEFT :
            {
                ka = Utils_ACT_LEFT;
            }
                break;
            case Utils_ACT_NUM_RIGHT :
            {
                ka = Utils_ACT_RIGHT;
            }
                break;
            case Utils_ACT_NUM_DOWN :
            {
                ka = Utils_ACT_DOWN;
            }
                break;
            case Utils_ACT_NUM_SELECT :
            {
                ka = Utils_ACT_SELECT;
            }
                break;
            case Utils_ACT_NUM_LU :
            {
                GameLogic_queryState(23);

            }
                break;
            case Utils_ACT_NUM_RU :
            {
                GameLogic_queryState(24);

            }
                break;
            default :
                break;
        }

        // Arrows go through the current navigation codes, so left and right already follow the
        // side shown. Select is ignored unless the cursor fish is free, and the first soft key
        // starts a rotation (state 2).
        switch (ka) {
            case Utils_ACT_LEFT : {
                GameLogic_nav(GameData__iNavLeftDir);

            }
                break;
            case Utils_ACT_RIGHT :
            {
                GameLogic_nav(GameData__iNavRightDir);

            }
                break;
            case Utils_ACT_UP : {
                GameLogic_nav(GameData__iNavUpDir);

            }
                break;
            case Utils_ACT_DOWN :
            {
                GameLogic_nav(GameData__iNavDownDir);

            }
                break;
            case Utils_ACT_SELECT :
            {
                if (GameData__bCursorSelectable) {
                    GameLogic_onFishSelect();

                }
            }
                break;
            case Utils_ACT_SOFT1 : {
                GameLogic_queryState(2);
            }
                break;
            default :
                break;
        }
        // Debug trace only; any failure is swallowed.
        try
        {
            qDebug.trace(
                    (new StringBuffer("cursor fish:")).append(GameLogic_getFishType(GameData__iCursorFish)).append(";selected fish:").append(
                            GameLogic_getFishType(
                                    GameData__iSelectedFish)).toString());

        } catch (Exception e) {
        }
    }

    /**
     * Clears the GameLogic view values whenever a key is released.
     */
    public static void GameLogic_onKeyReleased(int keyCode) {
        GameLogic__iAngle = 0;
        GameLogic__iScale = 0;
        GameLogic__iDistance = 0;
        GameLogic__iPerspective = 0;
    }

    /**
     * Selection rules. A removed fish (type -1) is ignored. With nothing selected, the cursor fish
     * is selected through state 9, which moves to state 10 on the next update. A second fish that
     * matches (same type, both in 31..34 or both in 36..39) removes the pair through state 14. A
     * mismatch first shows the incorrect-pair message; pressing select again on that fish selects
     * it instead. Selecting the selected fish again clears the selection.
     */
    public static void GameLogic_onFishSelect() {
        qDebug.trace("onFishSelect.Begin");
        if (!GameLogic_isControllable()) {
            return;
        }

        if (GameData__iCursorFish == -1) {
            return;
        }
        int cursorType = GameLogic_getFishType(GameData__iCursorFish);
        if (cursorType == -1)
            return;
        if (GameData__iSelectedFish == -1) {
            GameLogic_queryState(9);
        } else if (GameData__iCursorFish != GameData__iSelectedFish) {
            int selectedType1 = GameLogic_getFishType(GameData__iSelectedFish);
            // equal types match; types 31..34 match each other, as do types 36..39
            if (cursorType == selectedType1 || cursorType >=
                    31 && cursorType <= 34
                    && selectedType1 >= 31
                    && selectedType1 <= 34
                    || cursorType >= 36
                    && cursorType <= 39
                    && selectedType1 >= 36
                    && selectedType1 <= 39) {

                GameData__bIncorrectPair = false;
                GameData__iSystemTimeForDrawHint = 0;
                GameLogic_queryState(14);
            }
            else {
                if (GameData__iCursorFishOld != GameData__iCursorFish) {
                    GameData__bIncorrectPair = true;
                    GameData__iCursorFishOld =
                            GameData__iCursorFish;
                } else if (GameData__iCursorFishOld ==
                        GameData__iCursorFish) {

                    GameData__bIncorrectPair = false;
                    GameData__iSystemTimeForDrawHint = 0;
                    GameLogic_queryState(9);
                }
            }

        }
        else {
            GameData__cellSelected = null;
            GameData__iSelectedFish = -1;
            GameLogic__bSeletionModified = true;
            GameLogic__bHasVisualChanges = false;
        }
        qDebug.trace("onFishSelect.End");
    }

    /**
     * One frame of logic. The free-pair hint timer may queue a state, the queue is drained, and
     * the clock ticks only in state 1. The visual Update then reads the modified flags before they
     * are cleared, and the elapsed time is added to the state time used by the next frame's timed
     * changes.
     */
    public static void GameLogic_update() {
        GameLogic_updateDrawHintFreePair();
        GameLogic___processGameStates();
        if (GameData__iState == 1) {
            GameLogic_updateGameTime();
        }
        try {
            Update();
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace(
                    (new StringBuffer("Error in GameVisual.update")).append(e.toString())
                            .toString());
            qDebug.toScreen((new StringBuffer("GV.u ")).append(e.toString()).toString());
        }
        GameLogic__bCursorModified = false;
        GameLogic__bSeletionModified = false;
        GameLogic___processTimes();
    }

    /**
     * The second's start is stamped lazily: after a tick, bUpdateGameTime makes the next call
     * restamp, so each tick counts from that call, not from exactly one second after the previous
     * tick.
     */
    public static void GameLogic_updateGameTime() {
        if (GameData__bUpdateGameTime)
        {
            GameData__iSystemTime = System.currentTimeMillis();

            GameData__bUpdateGameTime = false;
        }
        if (System.currentTimeMillis() - GameData__iSystemTime >= 1000) {
            if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE) {
                GameData__iGameTime -= 1;
            }
            else if (GameData__iGameType == GameData_GAME_TYPE_PUZZLE)
            {
                GameData__iGameTime += 1;
            }
            GameData__bUpdateGameTime = true;
        }
        // A finished free-pair hint costs 30 seconds, taken off the adventure countdown or added
        // to the puzzle time.
        if (GameData__bDrawHintFreePair_Fine) {
            if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE) {
                GameData__iGameTime -= 30;
            }
            else if (GameData__iGameType == GameData_GAME_TYPE_PUZZLE)
            {
                GameData__iGameTime += 30;
            }
            GameData__bDrawHintFreePair_Fine = false;
        }
        // Display split, with minutes taken before the % 60: 3725 s gives hours 1, minutes 62 and
        // seconds 3725 - 3720 = 5, then minutes 2, shown as 1:02:05. Negative times clamp each
        // part to 0.
        GameData__iGameTimeDrawedHours = GameData__iGameTime / 3600;
        GameData__iGameTimeDrawedMinutes = GameData__iGameTime / 60;
        GameData__iGameTimeDrawedSecond = GameData__iGameTime
                - GameData__iGameTimeDrawedMinutes * 60;

        if (GameData__iGameTimeDrawedHours <= 0) {
            GameData__iGameTimeDrawedHours = 0;
        }
        if (GameData__iGameTimeDrawedMinutes <= 0) {
            GameData__iGameTimeDrawedMinutes = 0;
        }
        if (GameData__iGameTimeDrawedSecond <= 0) {
            GameData__iGameTimeDrawedSecond = 0;
        }
        GameData__iGameTimeDrawedMinutes %= 60;
        // The > -100000 test skips the initial value, so only a real countdown reaching 0 ends an
        // adventure level (state 22).
        if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE &&
                GameData__iGameTime <= 0 &&
                GameData__iGameTime > -100000)
            GameLogic_queryState(22);

    }

    /**
     * Times the free-pair hint while in state 25; GameData__bFreePair, raised when the hint starts
     * or moves on, restamps its start. With the fish on different sides, the view rotates after
     * 1000 ms (state 2 onward); state 4 sees the hint still running, sets the rotate flag and
     * returns to 25 for another 1000 ms. Then the hint ends, the fine is set and the view rotates
     * back. With both fish on the current side, the hint ends after 2000 ms and play resumes.
     */
    public static void GameLogic_updateDrawHintFreePair() {
        if (GameData__iState != 25) {
            return;
        }
        if (GameData__bFreePair)
        {
            GameData__iSystemTimeForDrawHintFreePair = System.currentTimeMillis();
            GameData__bFreePair = false;
        }
        if (System.currentTimeMillis() - GameData__iSystemTimeForDrawHintFreePair
                <= GameData__iDrawHintFreePair_Time) {

            GameData__iDrawHintFreePair_Render = 1;
        } else {
            if (GameData__iDrawHintFreePair_Time == 1000 &&
                    GameData__bDrawHintFreePair_DifferentSides)
            {
                GameData__bDrawHintFreePair_DifferentSides = false;
                GameData__bFreePair = true;
                GameLogic_queryState(2);
            } else {
                GameData__iDrawHintFreePair_Render = 2;
                GameData__bDrawHintFreePair = false;
                GameData__bDrawHintFreePair_Fine = true;
                if (!GameData__bDrawHintFreePair_Rotate) {
                    GameLogic_queryState(1);
                } else {
                    GameLogic_queryState(2);
                }
            }
        }
    }

    /**
     * Adds the milliseconds since the previous frame to GameData__iStateTime, which every state
     * change resets to 0; GameLogic_onStateProccessing compares it with its delays.
     */
    private static void GameLogic___processTimes() {
        long timeCur = System.currentTimeMillis();
        if (GameLogic__lLastUpdate_SystemTimeMillis != Long.MIN_VALUE) {
            GameData__iStateTime += (int) (timeCur - GameLogic__lLastUpdate_SystemTimeMillis);
        }
        GameLogic__lLastUpdate_SystemTimeMillis = timeCur;
    }

    /**
     * Drains the request slot. Each pass makes the requested state current, records the old one
     * and runs the handlers in a fixed order: visual onStateChanging, logic
     * GameLogic_onStateChanged, then visual onStateChanged. The logic handler runs before the
     * visual one, so the visual side sees new data, as when state 20 loads a level before its mesh
     * is built. Handlers may queue the next state, so chains such as 19, 16, 1 finish in one
     * frame, and only the final state gets its per-frame processing.
     */
    private static void GameLogic___processGameStates() {
        while (GameLogic__iQueryState != -1) {
            int state = GameLogic__iQueryState;
            GameLogic__iQueryState = -1;
            int stateOld = GameData__iState;
            int stateTimeOld = GameData__iStateTime;
            GameData__iStateOld = stateOld;
            GameData__iState = state;
            GameData__iStateTime = 0;
            qDebug.trace(
                    (new StringBuffer("============= changing State="))
                            .append(state)
                            .toString());

            onStateChanging(state, stateOld, stateTimeOld);
            GameLogic_onStateChanged(state, stateOld, stateTimeOld);
            onStateChanged(state, stateOld, stateTimeOld);
            qDebug.trace(
                    (new StringBuffer("============= changed State="))
                            .append(state)
                            .toString());

        }
        GameLogic_onStateProccessing(GameData__iState, GameData__iStateTime);
        onStateProccessing(GameData__iState, GameData__iStateTime);
        GameData__iStateOld = 0;
    }

    /**
     * Entry actions per state. Many end by queuing the next state; since the slot holds one
     * request, a later query in the same handler replaces an earlier one, as happens in state 15.
     */
    public static void GameLogic_onStateChanged(int stateNew, int stateOld,
            int stateOldTime) {

        switch (stateNew) {
            case 1 : {
                GameLogic__navModified();
                break;
            }
            case 2 : {
                // Plays sound 2 each time a rotation begins.
                Media.play(2);
                break;
            }
            // Completes a rotation on the logic side. Without a running hint, the left and right
            // keys swap for the new side and play resumes. During a hint, the rotate flag is set
            // so the view turns back when the hint ends, and the hint carries on in state 25.
            case 4 : {
                GameData__bViewUp = !GameData__bViewUp;
                GameLogic__navModified();
                if (!GameData__bDrawHintFreePair) {
                    if (GameData__bViewUp) {
                        GameData__iNavLeftDir = 0;
                        GameData__iNavRightDir = 1;
                    } else {
                        GameData__iNavLeftDir = 1;
                        GameData__iNavRightDir = 0;
                    }
                    GameLogic_queryState(1);
                    break;
                }
                GameData__bDrawHintFreePair_Rotate = true;
                GameLogic_queryState(25);
                break;
            }
            // Selects the cursor fish and remembers the side it was selected from; drawSelection
            // shows it only while that side is in view.
            case 10 : {
                GameData__cellSelected = Utils_copy(
                        GameData__cellSelected,

                        GameData__cellCursor);


                GameData__iSelectedFish = GameData__iCursorFish;
                GameData__bSelectionSide = GameData__bViewUp;
                GameLogic__bSeletionModified = true;
                GameLogic_queryState(1);
                break;
            }
            case 12 : {
                GameData__cellSelected = null;
                GameData__iSelectedFish = -1;
                GameLogic__bSeletionModified = true;
                GameLogic__bHasVisualChanges = false;
                GameLogic_queryState(1);
                break;
            }
            // Removes the pair and records it for undo; the sound is skipped while saved moves are
            // replayed. The tiles leave the screen in state 15, 400 ms later.
            case 14 : {
                GameLogic_removeTiles();
                GameData__iSelectedFish = -1;
                GameData__cellSelected = null;

                if (!GameData__bRemoveTiles) {
                    Media.play(1);

                }
                break;
            }
            // After a removal, refreshes the cursor and the counts, then picks the next state.
            // Each query overrides the one before: play (1), end of level when no tiles remain
            // (22), replay of saved moves (29), then stripping (30).
            case 15 : {

                GameLogic__navModified();
                GameLogic__bSeletionModified = true;
                GameLogic_queryState(1);
                GameData__iRemainFishTiles = GameLogic_getRemainFishCount();
                GameData__iFreePairs = GameLogic_getFreePairsNew();

                qDebug.trace(
                        (new StringBuffer("GameData._iRemainFishTiles = "))
                                .append(GameData__iRemainFishTiles)
                                .toString());

                if (GameData__iRemainFishTiles == 0) {
                    qDebug.trace("End game");
                    GameLogic_queryState(22);

                }
                else {
                    GameLogic_updateNavBounds();
                }
                if (GameData__bRemoveTiles) {
                    GameLogic_queryState(29);

                }
                if (GameData__bStripTiles)
                {
                    GameLogic_queryState(30);
                }
                break;
            }
            // States 17, 18, 19 and 16 only pass on to the next state here; their visual work is
            // done in onStateChanged.
            case 19 : {
                GameLogic_queryState(16);
                break;
            }
            case 16 : {
                GameLogic_queryState(1);
                break;
            }
            case 17 : {
                qDebug.trace("GameLogic.STATE_INIT_GR");
                GameLogic_queryState(20);
                break;
            }
            case 18 : {
                GameLogic_queryState(19);
                break;
            }
            // Loads the current level with normal generation; GameData__bStart holds state 21
            // until the soft key clears it.
            case 20 : {
                GameData__bGenerateTileFreePyramide = false;
                GameLogic_levelLoad(GameData__iLevelCurrent);
                GameData__bStart = true;
                break;
            }
            // Starts the clock on the next update and zeroes the shown minutes and seconds.
            case 21 : {
                GameData__bUpdateGameTime = true;
                GameData__iGameTimeDrawedMinutes = 0;
                GameData__iGameTimeDrawedSecond = 0;
                break;
            }
            // Level end. Puzzle mode compares the elapsed time with the stored best for the level,
            // where 0 means no best yet and a lower time wins. In adventure mode, no time left is
            // a defeat; otherwise the remaining time becomes the time used, the level is marked
            // open and the current level advances, wrapping from 30 to 1. The state then goes to 0
            // and C.Man_iNextScene is set.
            case 22 : {
                GameData__bUpdateGameTime = false;
                GameData__cells_Temp = null;
                if (GameData__iGameType == GameData_GAME_TYPE_PUZZLE) {
                    if (C.Menus_hisc_arrScore[GameData__iLevelCurrent - 1] == 0) {
                        C.Game__bDrawCongratulation1 = true;
                    } else if (GameData__iGameTime < C.Menus_hisc_arrScore[GameData__iLevelCurrent - 1]) {
                        C.Game__bDrawCongratulation1 = true;
                    } else {
                        C.Game__bDrawCongratulation2 = true;
                    }
                } else if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE) {
                    if (GameData__iGameTime <= 0) {
                        C.Game__bDrawDefeat = true;
                    } else {
                        // Turns remaining time into time used: a limit of 300 with 120 left gives
                        // 180.
                        GameData__iGameTime = GameData__arrTimesForLevel[GameData__iLevelCurrent - 1]
                                - GameData__iGameTime;
                        GameData__iGameTimeDrawedHours = GameData__iGameTime / 3600;
                        GameData__iGameTimeDrawedMinutes = GameData__iGameTime / 60;
                        GameData__iGameTimeDrawedSecond = GameData__iGameTime
                                - GameData__iGameTimeDrawedMinutes * 60;
                        if (GameData__iGameTimeDrawedHours <= 0) {
                            GameData__iGameTimeDrawedHours = 0;
                        }
                        if (GameData__iGameTimeDrawedMinutes <= 0) {
                            GameData__iGameTimeDrawedMinutes = 0;
                        }
                        if (GameData__iGameTimeDrawedSecond <= 0) {
                            GameData__iGameTimeDrawedSecond = 0;
                        }
                        GameData__iGameTimeDrawedMinutes %= 60;
                        // Levels 2..29 are opened here, level 30 in the branch below, and level 1
                        // is left as it is.
                        if (GameData__iLevelCurrent != 30 && GameData__iLevelCurrent != 1) {
                            GameData__arrOpenLevel[GameData__iLevelCurrent - 1] = true;
                            GameData__arrOpenLevelAdventure[GameData__iLevelCurrent - 1] = true;
                        }
                        if (GameData__iLevelCurrent >= 30) {
                            GameData__arrOpenLevel[GameData__iLevelCurrent - 1] = true;
                            GameData__arrOpenLevelAdventure[GameData__iLevelCurrent - 1] = true;
                            GameData__iLevelCurrent = 1;
                            C.Game__bDrawCongratulation2 = true;
                        } else {
                            GameData__iLevelCurrent++;
                            C.Game__bDrawCongratulation3 = true;
                        }
                    }
                }
                C.Game__bRenderGameProcess = false;
                GameLogic_queryState(0);
                C.Man_iNextScene = 209;
                break;
            }
            // Undo restores the last removed pair and the bounds saved with it, recounts, clears
            // the selection and resumes play; the mesh is refreshed in the visual handler for
            // state 23.
            case 23 : {
                GameLogic_returnTiles();
                GameData__iRemainFishTiles = GameLogic_getRemainFishCount();
                GameData__iFreePairs = GameLogic_getFreePairsNew();
                GameData__iSelectedFish = -1;
                GameLogic_queryState(1);
                break;
            }
            // Shows the next free pair. If both fish are on the current side, the hint shows at
            // once (state 25). If both are on the other side, the view rotates first (state 2),
            // and state 4 then continues the hint. If they are split across sides, each side shows
            // for 1000 ms. With no free pairs, play resumes.
            case 24 : {
                if (GameData__iPairs <= 0) {
                    GameLogic_queryState(1);
                    break;
                }
                GameData__cellHintFish1 = GameLogic_getFishCell(GameData__cellHintFish1,
                        GameData__arrPair[GameData__iPairCurrent][0]);
                GameData__cellHintFish2 = GameLogic_getFishCell(GameData__cellHintFish2,
                        GameData__arrPair[GameData__iPairCurrent][2]);
                int side1 = GameData__arrPair[GameData__iPairCurrent][1];
                int side2 = GameData__arrPair[GameData__iPairCurrent][3];
                GameData__bSideHintFish1 = side1 == 1;
                GameData__bSideHintFish2 = side2 == 1;
                // Advances the hint cursor with wrapping: with 3 pairs it runs 0, 1, 2, 0.
                GameData__iPairCurrent = (GameData__iPairCurrent + 1) % GameData__iPairs;
                GameData__bDrawHintFreePair = true;
                GameData__bDrawHintFreePair_Rotate = false;
                GameData__bDrawHintFreePair_DifferentSides = false;
                GameData__iDrawHintFreePair_Time = 2000;
                if (GameData__bSideHintFish1 == GameData__bSideHintFish2
                        && GameData__bSideHintFish1 == GameData__bViewUp) {
                    GameLogic_queryState(25);
                    break;
                }
                if (GameData__bSideHintFish1 == GameData__bSideHintFish2
                        && GameData__bSideHintFish1 != GameData__bViewUp) {
                    GameLogic_queryState(2);
                    break;
                }
                if (GameData__bSideHintFish1 != GameData__bSideHintFish2) {
                    GameData__iDrawHintFreePair_Time = 1000;
                    GameData__bDrawHintFreePair_DifferentSides = true;
                    GameLogic_queryState(25);
                }
                break;
            }
            case 28 : {
                qDebug.trace("Gema.Logic.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
                GameLogic_levelLoad(GameData__iLevelCurrent);
                qDebug.trace("Gema.Logic.onStateChanged;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;
            }
            // Replays saved moves, one per cycle. The move at iMoveCount supplies the two fish,
            // state 14 removes them and advances iMoveCount, and state 15 returns here while
            // GameData__bRemoveTiles is set.
            case 29 : {
                if (!GameData__bRemoveTiles) {
                    GameLogic_queryState(16);
                    break;
                }
                if (GameData__iMoveCount < GameData__iMoveCount_Temp) {
                    GameData__iCursorFish = GameData__arrMove_Temp[GameData__iMoveCount][0];
                    GameData__iSelectedFish = GameData__arrMove_Temp[GameData__iMoveCount][2];
                    GameLogic_queryState(14);
                    break;
                }
                GameData__bRemoveTiles = false;
                GameLogic_queryState(16);
                break;
            }
            // Stripping removes the generated pairs in generation order, reading the row at
            // iMoveCount, which each removal advances. When the rows run out, the exception ends
            // the level through state 22.
            case 30 : {
                if (GameData__iTailesPairCount >= 0) {
                    if (GameData__iTailesPairCount < 0) {
                        GameData__bStripTiles = false;
                        GameLogic_queryState(22);
                    }
                    try {
                        GameData__iCursorFish = GameData__arrGeneratedPyramide[GameData__iMoveCount][0];
                        GameData__iSelectedFish = GameData__arrGeneratedPyramide[GameData__iMoveCount][1];
                    } catch (Exception e) {
                        GameData__bStripTiles = false;
                        GameLogic_queryState(22);
                        break;
                    }
                    GameData__iTailesPairCount--;
                    GameLogic_queryState(14);
                    break;
                }
                GameData__bStripTiles = false;
                GameLogic_queryState(22);
                break;
            }
            default :
                break;
        }
    }


    /**
     * Per-frame checks for the current state: rotation steps 2, 3, 4 one second apart; 9 to 10 and
     * 11 to 12 on the next frame; 14 to 15 after 400 ms; and 21 to 16 once GameData__bStart is
     * cleared.
     */
    public static void GameLogic_onStateProccessing(int state, int stateTime) {
        switch (state) {
            case 2 : {
                if (stateTime >= 1000) {
                    GameLogic_queryState(3);
                }
                break;
            }
            case 3 : {
                if (stateTime >= 1000) {
                    GameLogic_queryState(4);
                }
                break;
            }
            case 9 : {
                if (stateTime >= 0) {
                    GameLogic_queryState(10);
                }
                break;
            }
            case 11 : {
                if (stateTime >= 0) {
                    GameLogic_queryState(12);
                }
                break;
            }
            case 14 : {
                if (stateTime >= 400) {
                    GameLogic_queryState(15);
                }
                break;
            }
            case 21 : {
                if (GameData__bStart == false) {
                    GameLogic_queryState(16);
                }
                break;
            }
            default :
                break;
        }
    }

    /**
     * Shrinks the navigation box to the occupied cells inside it: the first column with any
     * non-empty cell, then the last, then, within those columns, the first and last rows. Each
     * scan starts from the current bounds, so the box only shrinks; undo restores it from the move
     * record. Removed tiles are -1 and do not count. The layer loops run to DimZ inclusive, where
     * the lookup is out of range and reads as empty. If nothing is found, the bounds stay and an
     * error is logged.
     */
    public static void GameLogic_updateNavBounds() {
        int min_x = GameData__iNaviBoundsX1;
        int max_x = GameData__iNaviBoundsX2;
        int min_y = GameData__iNaviBoundsY1;
        int max_y = GameData__iNaviBoundsY2;
        // min x scan
        for (int x = min_x; x <= max_x; x++) {
            for (int y = min_y; y <= max_y; y++) {
                for (int z = 0; z <= GameData__iDimZ; z++) {
                    if (GameLogic_getCellValue(x, y, z) != -1) {
                        min_x = x;
                        // max x scan
                        for (x = max_x; x >= min_x; x--) {
                            for (y = min_y; y <= max_y; y++) {
                                for (z = 0; z <= GameData__iDimZ; z++) {
                                    if (GameLogic_getCellValue(x, y, z) != -1) {
                                        max_x = x;
                                        // min y scan
                                        for (y = min_y; y <= max_y; y++) {
                                            for (x = min_x; x <= max_x; x++) {
                                                for (z = 0; z <= GameData__iDimZ; z++) {
                                                    if (GameLogic_getCellValue(x, y, z) != -1) {
                                                        min_y = y;
                                                        // max y scan
                                                        for (y = max_y; y >= min_y; y--) {
                                                            for (x = min_x; x <= max_x; x++) {
                                                                for (z = 0; z <= GameData__iDimZ; z++) {
                                                                    if (GameLogic_getCellValue(x, y, z) != -1) {
                                                                        max_y = y;
                                                                        GameData__iNaviBoundsX1 = min_x;
                                                                        GameData__iNaviBoundsX2 = max_x;
                                                                        GameData__iNaviBoundsY1 = min_y;
                                                                        GameData__iNaviBoundsY2 = max_y;
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        qDebug.error("updateNavBounds: no tiles.");
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        qDebug.error("updateNavBounds: no tiles.");
                                        return;
                                    }
                                }
                            }
                        }
                        qDebug.error("updateNavBounds: no tiles.");
                        return;
                    }
                }
            }
        }
        qDebug.error("updateNavBounds: no tiles.");
    }

    /**
     * Records the cursor fish and the selected fish as an undo row, with their types and the
     * current bounds, then marks both removed (-1). Both fish must be set first; states 29 and 30
     * set them from stored pairs.
     */
    public static void GameLogic_removeTiles() {
        qDebug.trace("removeTiles");
        int fish1 = GameData__iCursorFish;
        int fish2 = GameData__iSelectedFish;

        int tempType1 = GameLogic_getFishType(fish1);
        int tempType2 = GameLogic_getFishType(fish2);
        qDebug.trace(
                (new StringBuffer("Fish 1 = "))
                        .append(fish1)
                        .append("\n")

                        .append("Fish 2 = ")
                        .append(fish2)
                        .toString());


        GameData__arrMove[GameData__iMoveCount][0] = fish1;
        GameData__arrMove[GameData__iMoveCount][1] = tempType1;
        GameData__arrMove[GameData__iMoveCount][2] = fish2;
        GameData__arrMove[GameData__iMoveCount][3] = tempType2;
        GameData__arrMove[GameData__iMoveCount][4] = GameData__iNaviBoundsX1;
        GameData__arrMove[GameData__iMoveCount][5] = GameData__iNaviBoundsX2;
        GameData__arrMove[GameData__iMoveCount][6] = GameData__iNaviBoundsY1;
        GameData__arrMove[GameData__iMoveCount][7] = GameData__iNaviBoundsY2;
        GameData__iMoveCount++;


        qDebug.trace("end write arrMove");
        GameLogic_setFishType(GameData__iCursorFish, -1);
        GameLogic_setFishType(GameData__iSelectedFish, -1);

    }

    /**
     * Pops the last move: restores both types and the bounds, clears the row and lowers the count.
     * Nothing happens when the stack is empty. The two fish indexes are left in iRemovedFish1 and
     * iRemovedFish2.
     */
    public static void GameLogic_returnTiles() {
        if (GameData__iMoveCount <= 0) {
            return;
        }
        qDebug.trace("returnTiles");
        GameData__iRemovedFish1 = GameData__arrMove[GameData__iMoveCount - 1][0];
        GameData__iRemovedFish2 = GameData__arrMove[GameData__iMoveCount - 1][2];
        int restoreFishType1 = GameData__arrMove[GameData__iMoveCount - 1][1];
        int restoreFishType2 = GameData__arrMove[GameData__iMoveCount - 1][3];
        GameData__iNaviBoundsX1 = GameData__arrMove[GameData__iMoveCount - 1][4];
        GameData__iNaviBoundsX2 = GameData__arrMove[GameData__iMoveCount - 1][5];
        GameData__iNaviBoundsY1 = GameData__arrMove[GameData__iMoveCount - 1][6];
        GameData__iNaviBoundsY2 = GameData__arrMove[GameData__iMoveCount - 1][7];
        GameLogic_setFishType(GameData__iRemovedFish1, restoreFishType1);
        GameLogic_setFishType(GameData__iRemovedFish2, restoreFishType2);
        GameData__arrMove[GameData__iMoveCount - 1][0] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][1] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][2] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][3] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][4] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][5] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][6] = -1;
        GameData__arrMove[GameData__iMoveCount - 1][7] = -1;
        GameData__iMoveCount = GameData__iMoveCount - 1;
    }

    /**
     * Counts fish not removed; untyped fish (-2) count as well.
     */
    public static int GameLogic_getRemainFishCount() {
        int remainFishTiles = 0;
        for (int i = 0; i < GameLogic_getFishCount(); i++) {
            if (GameLogic_getFishType(i) != -1) {
                remainFishTiles++;
            }
        }
        return remainFishTiles;
    }

    /**
     * Counts matching pairs among fish that are free from either side and not removed. A fish can
     * belong to several pairs: three free fish of one type give 3 pairs, (0,1), (0,2) and (1,2).
     * The matches table only stops the same two fish from being counted twice.
     */
    public static int GameLogic_getFreePairs()
    {
        int freePairsIndex = 0;
        int freePairsData[] = new int[GameLogic_getFishCount()];
        for (int j = 0; j < GameLogic_getFishCount(); j++) {
            if ((GameLogic_isFishSelectable(j, GameData__bViewUp) || GameLogic_isFishSelectable(j, !GameData__bViewUp))
                    && GameLogic_getFishType(j) != -1) {
                freePairsData[freePairsIndex++] = j;

            }
        }
        int freePairs = 0;
        boolean matches[][] = new boolean[freePairsIndex][freePairsIndex];
        for (int i = 0; i < freePairsIndex; i++) {
            int type1 = GameLogic_getFishType(freePairsData[i]);
            for (int k = 0; k < freePairsIndex; k++) {
                int type2 = GameLogic_getFishType(freePairsData[k]);
                if (i == k || matches[i][k] || matches[k][i]) {
                    continue;
                }
                if (type1 == type2 || type1 >= 31
                        && type1 <= 34
                        && type2 >= 31
                        && type2 <= 34
                        || type1 >= 36
                        && type1 <= 39
                        && type2 >= 36
                        && type2 <= 39) {

                    freePairs++;
                    matches[i][k] = true;
                    matches[k][i] = true;
                }
            }
        }
        return freePairs;
    }

    /**
     * Same count as GameLogic_getFreePairs, but it also fills GameData__arrPair for hints and
     * resets the hint cursor. A fish free from both sides is recorded as free from above.
     */
    public static int GameLogic_getFreePairsNew()
    {
        int freePairsIndex = 0;
        // fish index and the side it is free from (1 - up, 0 - down)
        int freePairsData[][] = new int[GameLogic_getFishCount()][2];
        for (int j = 0; j < GameLogic_getFishCount(); j++) {
            if (GameLogic_isFishSelectable(j, true) && GameLogic_getFishType(j) != -1) {
                freePairsData[freePairsIndex][0] = j;
                freePairsData[freePairsIndex++][1] = 1;
            } else if (GameLogic_isFishSelectable(j, false)
                    && GameLogic_getFishType(j) != -1) {
                freePairsData[freePairsIndex][0] = j;
                freePairsData[freePairsIndex++][1] = 0;
            }
        }
        GameData__iPairs = 0;
        GameData__iPairCurrent = 0;
        GameData__arrPair = new int[freePairsIndex][4];
        boolean matches[][] = new boolean[freePairsIndex][freePairsIndex];
        for (int i = 0; i < freePairsIndex; i++) {
            int type1 = GameLogic_getFishType(freePairsData[i][0]);
            for (int k = 0; k < freePairsIndex; k++) {
                int type2 = GameLogic_getFishType(freePairsData[k][0]);
                if (i == k || matches[i][k] || matches[k][i]) {
                    continue;
                }
                if (type1 == type2 || type1 >= 31
                        && type1 <= 34
                        && type2 >= 31
                        && type2 <= 34
                        || type1 >= 36
                        && type1 <= 39
                        && type2 >= 36
                        && type2 <= 39) {

                    GameData__arrPair[GameData__iPairs][0] = freePairsData[i][0];
                    GameData__arrPair[GameData__iPairs][1] = freePairsData[i][1];
                    GameData__arrPair[GameData__iPairs][2] = freePairsData[k][0];
                    GameData__arrPair[GameData__iPairs][3] = freePairsData[k][1];
                    GameData__iPairs++;
                    matches[i][k] = true;
                    matches[k][i] = true;
                }
            }
        }
        return GameData__iPairs;
    }

    /**
     * Atlas cell origin with 9 images per row: image 44 sits at u = 28 * 8 = 224, v = 38 * 4 =
     * 152.
     */
    public static int tileU(int i) {
        return FISH_W * (i % 9);
    }

    public static int tileV(int i) {
        return FISH_H * (i / 9);
    }


    /**
     * Atlas rectangle {left, right, top, bottom} of image i, with both axes offset by -128.
     */
    public static int[] tileBounds(int result[], int i) {
        if (result == null) result = new int[4];
        result[0] = tileU(i) - 128;
        result[2] = tileV(i) - 128;
        result[1] = result[0] + FISH_W;
        result[3] = result[2] + FISH_H;
        return result;
    }

    /**
     * Syncs the visual side with the logic side, resets the rotation direction to SIDE_ONE and
     * raises the view flags.
     */
    public static void initLevelData() {
        _bViewAttrModified = true;
        _bSaveVariableValues = true;
        _bRenderFX = RENDER_FX;
        _bViewUp = GameData__bViewUp;
        _iSide = SIDE_ONE;
    }

    /**
     * States with motion or a timer on screen. Render forces a redraw while the game is in any of
     * them, and Update copies the answer into _bVisualAnimation.
     */
    public static boolean hasAnimation()
    {
        switch (GameData__iState) {
            case 2 :
            case 3 :
            case 9 :
            case 16 :
            case 21 :
            case 22 :
            case 25 : {
                return true;
            }
            default :
                return false;
        }
    }

    /**
     * Traces the fish about to be removed and changes no state.
     */
    public static void hideFishes(int a_fishes[])
    {
        for (int i = 0; i < a_fishes.length; i++) {
            qDebug.trace("hideFiles.trace 1");
            qDebug.trace(
                    (new StringBuffer("a_fishes.length = "))
                            .append(a_fishes.length)

                            .toString());


            qDebug.trace(
                    (new StringBuffer("i = "))
                            .append(i)
                            .append("; a_fishes[i] = ")

                            .append(a_fishes[i])

                            .toString());


            qDebug.trace("hideFiles.trace 2");
            qDebug.trace("hideFiles.trace 3");
        }
    }

    /**
     * Returns 0 for any input, as does getSideVisibility.
     */
    public static int getVisibility(int width, int side, int yaw) {
        return 0;
    }

    public static int getSideVisibility(int viewup, int side, int i, boolean asTile)
    {
        return 0;
    }

    /**
     * Draws the two bottom-corner texts, then the remaining tile count and the free-pair count
     * along the top. Positions are fixed pixel offsets, and digits advance 12 pixels each.
     */
    public static void draw2DInfo() {
        C.Dev_drawText(0, D.T_ROTATE,
                2, 318 - C.Dev_textHeight(0), 0);

        C.Dev_drawText(0, D.T_MENU,
                238 - C.Dev_textWidthTotal(0, D.T_MENU),
                318 - C.Dev_textHeight(0), 0);

        String c = "" + GameData__iRemainFishTiles;

        // right-align the remaining tile count within three digits
        int index = 2;

        // The cases fall through: one digit starts at 2 + 12 + 12 = 26, two digits at 14 and three
        // at 2, so the last digit always ends in the same place. Four or more digits draw nothing.
        // textIndex works out to 50 in all three cases, so the pair label always starts there.
        switch (c.length()) {
            case 1 : {
                index += 12;
            }
            case 2 : {
                index += 12;
            }
            case 3 : {
                C.Dev_drawNumber(0,
                        GameData__iRemainFishTiles, index, 0, 0);

            }
                break;
            default :
                break;
        }
        int textIndex = index + 12 * c.length() + 12;
        int numberIndex = textIndex
                + C.Dev_textWidthTotal(0, D.T_PAIRS) + 2;
        C.Dev_drawText(0, D.T_PAIRS, textIndex, 0, 0);
        C.Dev_drawNumber(0, GameData__iFreePairs, numberIndex, 0, 0);

    }

    public static void drawHintIncorrectPair() {
        C.Dev_drawText(0, D.T_HINT_1, 120
                - C.Dev_textWidthTotal(0, D.T_HINT_1) / 2,
                C.Dev_textHeight(0) + 4, 0);

    }

    /**
     * Draws minutes and seconds with text 29 between them and pads a single digit with a drawn 0
     * one digit-width earlier. Example, initIndex 184, 5 min 7 s: the minutes move to 196 with a 0
     * at 184, text 29 stays at 208, and the seconds move to 224 with a 0 at 212. xAxis replaces
     * the start with 91.
     */
    public static void drawGameTime_MMSS(int initIndex, int textPos, boolean xAxis)
    {
        String c1 = "" + GameData__iGameTimeDrawedMinutes;
        String c2 = "" + GameData__iGameTimeDrawedSecond;

        int textIndex = initIndex;
        if (xAxis) {
            textIndex = 91;
        }
        int index = textIndex + 12 + 12;
        int index2 = index + 4;
        if (c1.length() == 1) {
            if (initIndex == 184) {
                textIndex = 196;
            }
            else if (xAxis)
            {
                textIndex += 12;
            }
            index = textIndex + 12;
            index2 = index + 4;
            C.Dev_drawNumber(0,
                    0, textIndex - 12, textPos, 0);

        }
        if (c2.length() == 1) {
            index2 = index
                    + 4
                    + 12
            ;
            C.Dev_drawNumber(0
                    , 0, index2 - 12, textPos, 0);

        }
        C.Dev_drawNumber(0, GameData__iGameTimeDrawedMinutes,
                textIndex, textPos, 0);

        C.Dev_drawText(0, 29, index,
                textPos, 0);

        C.Dev_drawNumber(0, GameData__iGameTimeDrawedSecond, index2, textPos, 0);

    }

    /**
     * Same scheme with hours, using the width p of text 29. Example, initIndex 158 and 0:05:07:
     * the hours go to 170 with a 0 at 158, the first text 29 to 182, the minutes to 194 + p with a
     * 0 at 182 + p, the second text 29 to 206 + p, and the seconds to 218 + 2p with a 0 at 206 +
     * 2p.
     */
    public static void drawGameTime_HHMMSS(int initIndex, int textPos, boolean xAxis) {
        int pointPointWidth = C.Dev_textWidthTotal(0, 29);

        String c1 = "" + GameData__iGameTimeDrawedHours;
        String c2 = "" + GameData__iGameTimeDrawedMinutes;
        String c3 = "" + GameData__iGameTimeDrawedSecond;
        int textIndex = initIndex;
        if (xAxis)
        {
            textIndex = 78;
        }
        int index = textIndex + 12 + 12;
        int index2 = index + pointPointWidth;
        int index3 = index2 + 12 + 12;
        int index4 = index3 + pointPointWidth;
        if (c1.length() == 1) {
            if (initIndex == 158) {
                textIndex = 170;
            }
            else if (xAxis)
            {
                textIndex += 12;
            }
            index = textIndex + 12;
            index2 = index + pointPointWidth;
            index3 = index2 + 12 + 12;
            index4 = index3 + pointPointWidth;
            C.Dev_drawNumber(0, 0,
                    textIndex - 12, textPos, 0);

        }
        if (c2.length() == 1) {
            index2 = index + pointPointWidth + 12;
            index3 = index2 + 12;
            index4 = index3 + pointPointWidth;
            C.Dev_drawNumber(0, 0,
                    index2 - 12, textPos, 0);

        }
        if (c3.length() == 1) {
            index4 = index3 + pointPointWidth + 12;
            C.Dev_drawNumber(0, 0, index4 - 12, textPos, 0);

        }
        C.Dev_drawNumber(0,
                GameData__iGameTimeDrawedHours, textIndex, textPos, 0);

        C.Dev_drawText(0, 29, index,
                textPos, 0);

        C.Dev_drawNumber(0, GameData__iGameTimeDrawedMinutes, index2,
                textPos, 0);

        C.Dev_drawText(0, 29, index3,
                textPos, 0);

        C.Dev_drawNumber(0, GameData__iGameTimeDrawedSecond, index4,
                textPos, 0);

    }

    public static void drawPressFire() {
        C.Dev_drawText(0, D.T_START,
                2, 318 - C.Dev_textHeight(0), 0);

    }

    /**
     * Draws a frame. The scene is re-rendered into the off-screen buffer only when something
     * changed or the state animates, and that path also runs the garbage collector and sleeps 400
     * ms on the calling thread. Either way the buffer is copied to the screen, then the cursor,
     * selection, hint marks and text are drawn over it, so they never end up in the buffer.
     */
    public static void Render() {
        FpsCounter.tick();
        GameLogic__bHasVisualChanges |= hasAnimation();
        if (GameLogic__bHasVisualChanges) {
            System.gc();
            try {
                Thread.sleep(400);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            qDebug.trace("_bHasVisualChanges = "
                    + GameLogic__bHasVisualChanges + "; hasAnimation() = " + GameVisual.hasAnimation());

            // Keeps redrawing on the next frame only while Update reported an animated state.
            GameLogic__bHasVisualChanges = _bVisualAnimation;
            C.Dev_switchToBuffer();

            try {
                _meshLevel.Render(C.Dev_grActive,
                        C.Dev_getImage(_iImageTilesIndex + 11),
                        C.Dev_getImage(_iImageBackGroundIndex),
                        C.Dev_getImage(9), _iZLayer1, _iZLayer2,
                        _bViewUp);

            }
            catch (Exception e) {
                qDebug.toScreen((new StringBuffer(" ex rnd ")).append(e.toString())
                        .toString());
            }
        }
        try {
            C.Dev_switchToCanvas();
            C.Dev_drawBuffer(0, 0);
        }
        catch (Exception e) {
            qDebug.toScreen((new StringBuffer(" ex db ")).append(e.toString())
                    .toString());

        }
        if (_bDrawCursor) {
            drawCursor();
        }
        if (_bDrawSelection) {
            drawSelection();
        }
        if (_bDrawHintPair) {
            drawHintPair();
        }
        if (_bDrawScreenInfo) {
            draw2DInfo();
            if (GameData__iGameType == GameData_GAME_TYPE_PUZZLE) {
                drawGameTime_HHMMSS(158, 0, false);
            }
            else if (GameData__iGameType == GameData_GAME_TYPE_ADVENTURE) {
                drawGameTime_MMSS(184, 0, false);
            }

        }
        else {
            if (GameData__iState == 21) {
                drawPressFire();
            }
        }
        if (_bDrawHint) {
            drawHintIncorrectPair();
        }
    }

    /**
     * Each layer shifts a mark by z * 3 / 2 pixels up and left, or down and right when seen from
     * below; layer 3 moves 4 pixels. x and y shift by the same amount. shift1 belongs to the
     * first fish and shift2 to the second.
     */
    public static void drawHintPair() {
        // Marks come from the same atlas image as the tiles. By the shift rule, layer 2 moves 3
        // pixels and layer 1 moves 1; any drawing exception is swallowed.
        int shift1, shift2;
        int tile = _iImageTilesIndex + 11;
        int dSide = _bViewUp ? 1 : -1;
        shift1 = _rcHintFish1[2] * 3 / 2 * dSide;
        shift2 = _rcHintFish2[2] * 3 / 2 * dSide;
        int iLeft1 = _meshLevel.iLeft + _rcHintFish1[0] * FISH_W2 - shift1;


        int iTop1 = _meshLevel.iTop + _rcHintFish1[1] * FISH_H2 - shift1;


        int iLeft2 = _meshLevel.iLeft + _rcHintFish2[0] * FISH_W2 - shift2;


        int iTop2 = _meshLevel.iTop + _rcHintFish2[1] * FISH_H2 - shift2;

        try {
            if (_bRenderHintFish1) {
                C.Dev_grActive.drawRegion(
                        C.Dev_getImage(tile),
                        tileU(TILE_CURSOR_SELECT),
                        tileV(TILE_CURSOR_SELECT),
                        FISH_W, FISH_H,
                        0,
                        iLeft1,
                        iTop1,
                        0);

            }
            if (_bRenderHintFish2) {
                C.Dev_grActive.drawRegion(
                        C.Dev_getImage(tile),
                        tileU(TILE_CURSOR_SELECT),
                        tileV(TILE_CURSOR_SELECT),

                        FISH_W, FISH_H,
                        0,
                        iLeft2,
                        iTop2,
                        0);

            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Same placement rule as the hint marks; _iCursorType picks the selectable or the unselectable
     * cursor image.
     */
    public static void drawCursor() {
        int shift;
        int tile = _iImageTilesIndex + 11;
        shift = _rcCursor[2] * 3 / 2 * (_bViewUp ? 1 : -1);
        int iLeft = _meshLevel.iLeft + _rcCursor[0] * FISH_W2 - shift;
        int iTop = _meshLevel.iTop + _rcCursor[1] * FISH_H2 - shift;
        C.Dev_grActive.drawRegion(
                C.Dev_getImage(tile),

                tileU(_iCursorType),
                tileV(_iCursorType),
                FISH_W, FISH_H,
                0,
                iLeft,

                iTop,
                0);
    }

    /**
     * Drawn only while the side shown is the side the fish was selected from.
     */
    public static void drawSelection() {
        int tile = _iImageTilesIndex + 11;
        int shift;
        int dSide = (_bViewUp ? 1 : -1);
        shift = _rcSelection[2] * 3 / 2 * dSide;
        int iLeft = _meshLevel.iLeft + _rcSelection[0] * FISH_W2 - shift;


        int iTop = _meshLevel.iTop + _rcSelection[1] * FISH_H2 - shift;

        if (GameData__bSelectionSide == GameData__bViewUp) {
            C.Dev_grActive.drawRegion(
                    C.Dev_getImage(tile),
                    tileU(TILE_CURSOR_SELECT),
                    tileV(TILE_CURSOR_SELECT),
                    FISH_W, FISH_H,
                    0,
                    iLeft,
                    iTop,
                    0);

        }
    }

    /**
     * Copies the logic cursor into the visual one when flagged. The selection copies the cursor
     * cell too, since every place that raises the selection flag either selects the fish under the
     * cursor or clears the selection. Nothing updates during hints (24, 25), so the cursor stays
     * put. The cursor shows in states 1, 2 and 4, and the selection only while the cursor shows
     * and a fish is selected.
     */
    public static void updateCursors() {
        if (GameData__iState == 24 || GameData__iState == 25) {
            return;
        }
        if (GameLogic__bCursorModified) {
            System.arraycopy(GameData__cellCursor, 0, _rcCursor, 0, _rcCursor.length);
        }
        if (GameLogic__bSeletionModified) {
            System.arraycopy(GameData__cellCursor, 0, _rcSelection, 0, _rcSelection.length);
        }
        switch (GameData__iState) {
            case 1 :
            case 2 :
            case 4 :
                _bDrawCursor = true;
                _bDrawHintPair = false;

                break;
            default :
                _bDrawCursor = false;

                break;
        }
        _iCursorType = GameData__bCursorSelectable ? TILE_CURSOR_SELECTABLE
                : TILE_CURSOR_NOSELECTABLE;

        _bDrawSelection = _bDrawCursor && GameData__iSelectedFish != -1;

    }

    /**
     * Drives the rotation on the layer values, one step per frame. State 2 moves them toward the
     * middle layer, and states 3 and 4 carry them on to the far end. Example, DimZ 5 starting from
     * 0 and 5 on SIDE_ONE: state 2 steps to 1,4, then 2,3, and clamps at 2,3; state 3 steps to
     * 3,2, then 4,1, and clamps at 4,0. States 21 and 26 keep redrawing and reapply the mesh
     * rotation; every other state except 0 resets the layers for the current side.
     */
    public static void updateAnimation() {
        if (GameData__iState >= 2 &&
                GameData__iState <= 4) {
            if (GameData__iState >= 2 &&
                    GameData__iState < 3) {
                int halfZDim = GameData__iDimZ / 2;
                if (_iSide == SIDE_ONE) {
                    _iZLayer1++;
                    _iZLayer2--;
                    if (_iZLayer1 >= halfZDim) {
                        _iZLayer1 = halfZDim;
                        _iZLayer2 = _iZLayer1 + 1;
                    }
                }
                else if (_iSide == SIDE_TWO) {
                    _iZLayer1--;
                    _iZLayer2++;
                    if (_iZLayer2 >= halfZDim) {
                        _iZLayer1 = halfZDim;
                        _iZLayer2 = _iZLayer1;
                    }
                }
            }
            else if (GameData__iState >= 3 &&
                    GameData__iState <= 4) {
                if (_iSide == SIDE_ONE) {
                    _iZLayer1++;
                    _iZLayer2--;
                    if (_iZLayer1 >= GameData__iDimZ - 1) {
                        _iZLayer1 = GameData__iDimZ - 1;
                        _iZLayer2 = 0;
                    }
                }
                else if (_iSide == SIDE_TWO) {
                    _iZLayer1--;
                    _iZLayer2++;
                    if (_iZLayer2 >= GameData__iDimZ) {
                        _iZLayer2 = GameData__iDimZ;
                        _iZLayer1 = 0;
                    }
                }
            }
        }
        else if (GameData__iState == 21) {
            GameLogic__bHasVisualChanges = true;
            _meshLevel.Rotate(0, GameData__bViewUp);
        }
        else if (GameData__iState == 26) {
            GameLogic__bHasVisualChanges = true;
            _meshLevel.Rotate(0, GameData__bViewUp);
        }
        else if (GameData__iState != 0) {
            if (_bViewUp) {
                _iZLayer1 = 0;
                _iZLayer2 = GameData__iDimZ;

            }
            else {
                _iZLayer1 = GameData__iDimZ - 1;
                _iZLayer2 = 0;
            }
        }
    }

    /**
     * Shows the incorrect-pair message for 2000 ms from when the flag was raised; a stamp of 0, as
     * GameLogic_onFishSelect sets on success, hides it at once. When it expires the remembered
     * fish is cleared, so the next press on it counts as a first mismatch again.
     */
    public static void updateDrawHintIncorrectPair() {
        if (GameData__bIncorrectPair) {
            GameData__iSystemTimeForDrawHint = System.currentTimeMillis();
            GameData__bIncorrectPair = false;
        }
        if ((System.currentTimeMillis() - GameData__iSystemTimeForDrawHint) <= 2000) {

            _bDrawHint = true;
        }
        else {
            _bDrawHint = false;
            GameData__iCursorFishOld = -1;
        }
    }

    /**
     * Turns the hint state into draw flags. While the hint shows, each mark appears only on the
     * side its fish is free from; once it ends, the marks go and the state returns to 0.
     */
    public static void updateDrawHintFreePair() {
        if (GameData__iDrawHintFreePair_Render == 1) {
            if (GameData__bSideHintFish1 == GameData__bViewUp) {
                _bRenderHintFish1 = true;
            }
            else {
                _bRenderHintFish1 = false;
            }
            if (GameData__bSideHintFish2 == GameData__bViewUp) {
                _bRenderHintFish2 = true;
            }
            else {
                _bRenderHintFish2 = false;
            }
        }
        else if (GameData__iDrawHintFreePair_Render == 2) {
            _bDrawHintPair = false;
            GameData__iDrawHintFreePair_Render = 0;
        }
    }

    /**
     * Runs after the logic step each frame and before the modified flags are cleared; a failure is
     * logged and the frame continues.
     */
    public static void Update() {
        _bVisualAnimation = hasAnimation();
        try {
            updateDrawHintIncorrectPair();
            updateCursors();
            updateDrawHintFreePair();
            updateAnimation();
        }
        catch (Exception e) {
            e.printStackTrace();
            qDebug.trace("");

        }
    }

    /**
     * Flips the visual side and rotates the mesh (state 3, halfway through a rotation), then
     * reapplies the hidden tiles and forces a redraw.
     */
    public static void doRotationFixes(boolean rotFlag) {
        if (rotFlag) {
            qDebug.trace("GameVisual.doRotationFixes");

            _bViewUp = !_bViewUp;
            _meshLevel.Rotate(0, _bViewUp);
        }
        updateFishesVisualization();
        GameLogic__bHasVisualChanges = true;
    }

    /**
     * Hides the mesh tile of every removed fish (-1) and shows the rest. Tile i is the tile
     * construct added for fish i, so the two orders must match.
     */
    public static void updateFishesVisualization() {
        qDebug.trace(" updateFishesVisualization -----------------------------------------------------");
        for (int i = 0; i < _meshLevel.getTilesCount(); i++) {
            if (GameLogic_getFishType(i) == -1) {
                _meshLevel.hideTile(i);
            }
            else {
                _meshLevel.showTile(i);
            }
        }

        GameLogic__bHasVisualChanges = true;
        qDebug.trace("-----------------------------------------------------");
    }

    /**
     * Loads image 11, which holds the tiles and the marks, and image 9, which Render passes to the
     * mesh, and records the background image.
     */
    public static void init(int backImageIndex, boolean cleanScene, boolean renderTextItem) {
        C.Dev_loadImage(11);
        C.Dev_loadImage(9);
        _iImageBackGroundIndex = backImageIndex;


        TILE_COUNT_X = 9;

        _bInit = true;
    }

    /**
     * Sizes the mesh for the level's fish count within C.W by C.H.
     */
    public static void initMeshLevel() {
        _meshLevel = new Level(GameLogic_getFishCount(), C.W, C.H);

    }

    public static void initMeshLevel(int w, int h) {
        _meshLevel = new Level(GameLogic_getFishCount(), w, h);
    }

    /**
     * Rebuilds the mesh from the current cell data; when loadMesh is true, initLevelData also
     * resets the visual side and the rotation direction.
     */
    public static void levelLoad(boolean loadMesh) {


        initMeshLevel();

        construct(true);

        if (loadMesh) {
            initLevelData();
        }

    }

    /**
     * Prepare level
     */
    public static void construct(boolean showByShowFlag) {
        // Sets the grid and tile size, then adds one mesh per fish, in fish order, with its
        // current type and cell. Removed fish are hidden later by updateFishesVisualization, and
        // the layers are reset to the full range.
        _meshLevel.initVolume(GameData__iDimX,
                GameData__iDimY,
                GameData__iDimZ,
                FISH_W,
                FISH_H, FISH_Z);


        for (int k = 0; k < GameLogic_getFishCount(); k++) {
            int fishCell[] = GameLogic_getFishCell(null, k);

            _meshLevel.addMesh(
                    GameLogic_getFishType(k),
                    fishCell,

                    TILE_COUNT_X);
        }

        _meshLevel.initZFields();
        _meshLevel.Rotate(0,
                GameData__bViewUp);

        _iZLayer1 = 0;
        _iZLayer2 = GameData__iDimZ;

    }

    /**
     * Visual work before the logic handler: state 3 flips the view halfway through a rotation, and
     * state 28 loads the images before the saved level is read.
     */
    public static void onStateChanging(int state, int stateOld, int stateTimeOld)
    {
        switch (state) {
            case 3 : {
                doRotationFixes(true);
                break;
            }
            case 14 : {
                qDebug.trace("hideFishes ------------------------------------------");
                qDebug.trace(
                        (new StringBuffer("GameData._iCursorFish = "))
                                .append(GameData__iCursorFish)
                                .toString());

                qDebug.trace(
                        (new StringBuffer("GameData._iSelectedFish = "))
                                .append(GameData__iSelectedFish)
                                .toString());

                hideFishes(new int[]{
                        GameData__iCursorFish,

                                GameData__iSelectedFish
                        });


                qDebug.trace("-----------------------------------------------------");

                break;
            }
            case 28 : {
                qDebug.trace("Gema.Visual.onStateChanging;start STATE_LOADEDGAME------------------------------------------------------------");
                init(C.Game__iBackGroundNum, true, false);
                qDebug.trace("Gema.Visual.onStateChanging;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;
            }
            default : {
            }
        }
    }

    /**
     * Visual work after the logic handler. Leaving state 21 rebuilds the mesh with the generated
     * types. State 4 picks the rotation direction from the side now shown, states 15 and 23
     * refresh which tiles show, and state 24 copies the hint cells and raises GameData__bFreePair
     * so the timer starts in state 25.
     */
    public static void onStateChanged(int state, int stateOld, int stateTimeOld) {
        switch (stateOld) {
            case 21 : {
                levelLoad(true);
            }
                break;
            default :
                break;
        }
        switch (state) {
            case 2 : {
                _iZLayer1Temp = 0;

                break;
            }
            case 4 : {
                if (_bViewUp) {
                    _iSide = SIDE_ONE;

                }
                else {
                    _iSide = SIDE_TWO;

                }
                break;
            }
            case 14 : {
                GameLogic__bHasVisualChanges = true;


                _iTimeFX = 0;

                break;
            }
            case 15 : {
                updateFishesVisualization();

                break;
            }
            case 16 : {
                _bDrawScreenInfo = true;
                break;
            }
            case 17 : {
                qDebug.trace("GameVisual.STATE_INIT_GR");
                init(C.Game__iBackGroundNum, true, false);

                break;
            }
            case 18 : {
                init(C.Game__iBackGroundNum, false, false);
                break;
            }
            case 19 : {
                levelLoad(false);
                break;
            }
            case 20 : {
                // Builds the mesh for the level just loaded and clears every overlay and
                // end-of-level message.
                levelLoad(true);
                _bDrawScreenInfo = false;
                _bDrawHint = false;

                _bDrawHintPair = false;

                C.Game__bDrawCongratulation1 = false;
                C.Game__bDrawCongratulation2 = false;
                C.Game__bDrawCongratulation3 = false;

                C.Game__bDrawDefeat = false;

                break;
            }
            case 22 : {
                _bDrawScreenInfo = false;
                break;
            }
            case 23 : {

                updateFishesVisualization();
                GameLogic_updateNavBounds();

                GameLogic__bHasVisualChanges = true;

                break;
            }
            case 24 : {
                qDebug.trace("GV.STATE_HINT_INIT.start");

                System.arraycopy(GameData__cellHintFish1, 0, _rcHintFish1, 0, _rcHintFish1.length);
                System.arraycopy(GameData__cellHintFish2, 0, _rcHintFish2, 0, _rcHintFish2.length);

                qDebug.trace(
                        (new StringBuffer("_rcHintFish1: x="))
                                .append(_rcHintFish1[0])
                                .append("; y=")

                                .append(_rcHintFish1[1])
                                .append("; z=")

                                .append(_rcHintFish1[2]).toString());


                qDebug.trace(
                        (new StringBuffer("_rcHintFish2: x="))
                                .append(_rcHintFish2[0])
                                .append("; y=")

                                .append(_rcHintFish2[1])
                                .append("; z=")

                                .append(_rcHintFish2[2]).toString());


                GameData__bFreePair = true;

                qDebug.trace("GV.STATE_HINT_INIT.end");
                break;
            }
            case 25 : {
                _bDrawHintPair = true;
                break;
            }
            case 28 : {

                qDebug.trace("Gema.Visual.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");


                // Resyncs the view with the restored side and clears the overlays before moving on
                // to state 16.
                initLevelData();
                _bDrawScreenInfo = false;

                _bDrawHint = false;

                C.Game__bDrawCongratulation1 = false;
                C.Game__bDrawCongratulation2 = false;
                C.Game__bDrawCongratulation3 = false;

                C.Game__bDrawDefeat = false;

                GameLogic_queryState(16);

                qDebug.trace("Game.Visual.onStateChanged;end STATE_LOADEDGAME------------------------------------------------------------");

                break;
            }
            default : {
            }
        }
    }

    /**
     * No per-frame visual work in any state.
     */
    public static void onStateProccessing(int state, int stateTime) {
        switch (state) {
            default :
                return;
        }
    }


}
