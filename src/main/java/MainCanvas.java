/*
 * Runs the whole front end of the game on one full-screen canvas. The constructor starts a loader
 * thread that reads the bundled data stream (font, text table, sprite frames, icon rectangles) and
 * the stored progress while a splash is shown. It then sets ready, so each paint requests the next
 * one and paint becomes the main loop. Each paint runs tickScene once: a queued command, a mode
 * change through updateScene, or one frame of the current mode. Key presses become game actions
 * routed by currentMode. All drawing goes through targetGraphics, which points at the screen, the
 * 176×208 back buffer or a preview image.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * All state and helpers are static. The single instance, stored by the constructor, is needed only
 * for repaint, serviceRepaints, getGameAction and as the Runnable of the loader thread.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
  /**
   * screenGraphics is the Graphics handed to the latest paint. targetGraphics is what every draw
   * helper writes to, switched by resetScreen, useBackBuffer and useOffscreen.
   */
  public static Graphics screenGraphics, targetGraphics;
  /**
   * Holds a prebuilt HUD or menu frame, drawn by drawHud and the list scrollers, and copied to the
   * screen every frame by drawBackBuffer.
   */
  public static final Image backBuffer = Image.createImage(176, 208);
  public static final Graphics backBufferGraphics = backBuffer.getGraphics();
  /**
   * Graphics of curImage. drawPreview recreates it each time it renders a new level preview.
   */
  public static Graphics offGraphics;

  // sprite/frame data
  public static byte[] spriteImageIds, spriteSrcX, spriteSrcY, spriteWidths, spriteHeights;
  /**
   * frameStarts[f] is the first index into framePartIds for frame f. A frame's part list runs
   * until the first negative sprite id.
   */
  public static short[] spriteFlags, frameStarts;
  /**
   * Per-part pixel offsets, indexed like framePartIds, added to the position passed to
   * drawSprites.
   */
  public static byte[] partOffsetX, partOffsetY;
  public static short[] framePartIds;
  /**
   * Indexed by resource number. loadImage fills a slot from "/i" plus the index, and unloadImage
   * clears it so the garbage collector can free the image.
   */
  public static Image[] images = new Image[100]; // loaded sprite sheets

  /**
   * Used by negativeShift to turn 2-bit alignment codes into offsets. Index 1 halves the size
   * (centre), index 2 takes the full size (right or bottom), and index 0 shifts by 31, which gives
   * 0 for any non-negative size.
   */
  private static final int[] shiftTable = {31, 1, 0};

  /**
   * Segment i of textData spans textOffsets[i] up to textOffsets[i + 1], so the table holds one
   * more offset than there are segments.
   */
  public static short[] textOffsets;
  public static byte[] textData;

  /**
   * The glyph tables are arrays of one entry each, so only font index 0 exists. Every text call
   * here passes 0 or itemFont, and itemFonts holds only zeros.
   */
  private static final byte[][] glyphSrcX = new byte[1][];
  private static final byte[][] glyphSrcY = new byte[1][];
  private static final byte[][] glyphWidths = new byte[1][];
  private static final byte[] fontHeights = new byte[1];
  /**
   * Advance used for glyph codes that stay negative after masking (-12 to -1). Those codes are
   * never drawn.
   */
  private static final byte[] glyphBearing = new byte[1];
  /**
   * Stored as 1 minus the byte read and added after every glyph. measureRangeTrimmed subtracts it
   * once, so a measured string does not count the spacing after its last glyph.
   */
  private static final byte[] glyphSpacing = new byte[1];
  private static final Image[] fontImages = new Image[1];

  /**
   * First length-prefixed block of "/d". checkPlatform compares it with an application property.
   */
  public static byte[] textBlob;
  /**
   * Read by checkProfile and opened by command 211.
   */
  public static String siteUrl;
  /**
   * timeoutAt is the splash deadline, set by initLoad to the current time plus timeoutMs.
   */
  public static long timeoutAt, timeoutMs = 3000L;
  /**
   * Splash state machine read by updateStep, tickTimers and waitUntilDeadline. It starts at 8,
   * which only fills the screen white.
   */
  private static int sceneState = 8;
  public static int tickCount = 0;

  public static boolean gamePaused, gameActive;
  public static Image prevImage, curImage; // level preview slot images
  /**
   * needRedraw makes drawPreview render a new preview image, slideActive lets it animate the
   * change, and firstPaint makes drawTimedSplash record introStart on its first frame.
   */
  public static boolean needRedraw, slideActive, firstPaint;
  public static long introStart;
  public static int hours, minutes, seconds;

  public static int iconCount;
  /**
   * iconRects[i] holds {srcX, srcY, width, height} of icon i inside image 5. loadIcons fills it.
   */
  public static int[][] iconRects;
  /**
   * Vertical positions derived by computeLayout from icon sizes and the font height.
   */
  public static int panelTopY, panelY, panelMidY, panelLowY, panelBottomY, labelY;
  public static int nameX, timeX, infoY, numberX, bottomY;

  /**
   * Select which dialog table mode 128 shows and which scene its back and fire keys lead to.
   * Play-start modes and the dialog handlers clear all four.
   */
  public static boolean menuFlagA, menuFlagB, menuFlagC, menuFlagD;
  /**
   * Stage index passed to Engine.beginStage. It is stored in the save game and cycled through 9 to
   * 11 each time play starts.
   */
  public static int backgroundIndex;
  public static boolean gameRunning;
  /**
   * Compared with the last six digit keys pressed in game, one hex nibble per key.
   */
  private static final int[] cheatCodes = {6505544, 3367522};
  /**
   * Accumulates the low nibble of each digit key in game mode. -1 means no digits since the last
   * non-digit key.
   */
  public static int keyBuffer = -1;

  /**
   * The five arrays are indexed by a table's type, currentTable[0]. partTypes picks the list kind
   * (1 selectable items, 2 wrapped text); the others give alignment, font, row height and text y
   * offset.
   */
  public static final byte[] partTypes = {1, 1, 2, 2, 1, 2};
  public static final byte[] textAligns = {1, 0, 0, 1, 1, 1};
  public static final byte[] itemFonts = {0, 0, 0, 0, 0, 0};
  public static final byte[] rowSpans = {13, 13, 13, 13, 13, 13};
  public static final byte[] textOffsetsY = {1, 1, 0, 1, 1, 1};

  // currently selected screen's layout/scroll state
  public static boolean scrollable, selectable;
  /**
   * Value 1 from partTypes is turned into 0 with selectable set, so only 0 and 2 remain after
   * setupMenu.
   */
  public static int scrollMode; // 0 menu items, 2 wrapped text
  /**
   * slideOffset is reused by several modes: the slide start (±140) in the carousel and preview,
   * the text x anchor in lists, and the cell width in the name editor.
   */
  public static int rowSpacing, textOffsetY, listLeft, listRight, boxSpan, slideOffset;
  public static int textAlign, listTop, itemFont;
  public static short[] currentTable;
  /**
   * Bit i of hiddenMask hides item i. visibleCount is reused by several modes: rows on screen in
   * lists, the previous selection while the carousel slides, and the column count in the editor.
   * scrollPos is also the editor cursor.
   */
  public static int hiddenMask, itemCount, scrollPos, visibleCount;
  /**
   * When 0 or more, setupMenu forces this as the selection once and then resets it to -1.
   */
  public static int pendingSelect = -1;
  /**
   * Next time throttle lets a held key repeat. 0 means the key was not held on the last check.
   */
  private static long nextRepeatMillis;
  /**
   * Start of the current slide animation. 0 makes any slide already finished.
   */
  public static long frameStartMillis;

  /**
   * The name being typed in the editor, stored as glyph codes rather than characters.
   */
  public static final byte[] nameBuffer = new byte[30];
  public static int nameLength, editRow = -1;
  /**
   * One name (glyph codes, up to 30 bytes) and one time in seconds per level, saved by
   * saveProgress.
   */
  public static final byte[][] levelNames = new byte[30][30];
  public static final byte[] levelNameLengths = new byte[30];
  public static final int[] levelTimes = new int[30];

  public static byte[] textSource;
  public static int textStart, textEnd; // range in textSource being laid out
  private static final int[] segStarts = new int[100]; // segment start positions
  private static final int[] markerRows = new int[10]; // rows that get a marker frame
  private static int markerCount;

  /**
   * currentMode values used here: 100 splash and sound prompt, 101 game, 102 name editor, 120 to
   * 124 menus, 125 level preview, 126 and 127 timed level splash, 128 dialog, 130 exit prompt. A
   * nextMode of 0 means no change, and values of 200 or more are commands run one frame later
   * through queuedCommand.
   */
  public static int currentMode = 100, nextMode = 0, queuedCommand = 0;
  /**
   * Menu table layout: [0] type, [1] title text (0 means none), [2] and [3] soft-key labels, [4]
   * selected index, [5] scene for the back key, then item text ids followed by one scene or
   * command per item. Example: this table has length 20, so (20 - 6) >> 1 = 7 items, and item 0
   * runs command 205.
   */
  private static final short[] menuTable120 = {0, 1, 15, 0, 0, 0, 2, 3, 4, 5, 6, 0x2c, 7, 0xcd, 0x79, 0x7a, 0x7c, 0x7b, 0xd3, 8};
  private static final short[] menuTable121 = {4, 3, 15, 16, 0, 0, 0x1f, 9, 8, 10, 10, 9, 0xce, 0x78};
  private static final short[] menuTable122 = {1, 4, 15, 16, 0, 4, 0x29, 11, 12, 0x80, 2, 1};
  private static final short[] menuTable123 = {3, 6, 0, 16, 0, 0x78, 0x11};
  private static final short[] menuTable124 = {2, 5, 0, 16, 0, 0x78, 19};
  /**
   * Text-type dialog tables. Entry [6] is the text segment to wrap, and [5] is the back target.
   */
  public static final short[] dialogTableA = {3, 0x24, 0x1c, 16, 7, 0xce, 0x20};
  public static final short[] dialogTableB = {3, 0x24, 0, 16, 0, 0xce, 0x21};
  public static final short[] dialogTableC = {3, 0x24, 0, 0x2a, 0, 9, 0x21};
  public static final short[] dialogTableD = {3, 0x24, 0, 16, 0, 0xd0, 0x22};
  public static final short[] resetTimesTable = {3, 0x24, 0x27, 0x28, 11, 0x7a, 0x2b};
  /**
   * Indexed by mode minus 120, so modes 120 to 124 map to the five tables in order.
   */
  public static short[][] menuTables = {menuTable120, menuTable121, menuTable122, menuTable123, menuTable124};
  /**
   * settingsChanged is set by the option toggles so that leaving options saves. musicStarted keeps
   * the menu music from restarting on every menu change.
   */
  private static boolean settingsChanged, musicStarted;
  public static boolean hasSave;
  /**
   * One bit per game action (1 << action), set in keyPressed. After each paint, releasedKeys bits
   * are removed.
   */
  public static int pressedKeys;
  /**
   * One more than the number of consecutively passed levels counted from level 1.
   */
  public static int maxLevel;

  public static boolean soundOn = true, vibeOn = true;
  /**
   * All zero, so initPlayers creates every player.
   */
  private static final int[] playerStarted = {0, 0, 0};
  /**
   * Vibration length per clip. Clip 0 has none.
   */
  private static final int[] vibeMillis = {0, 250, 250};
  private static final Player[] players = new Player[3];
  /**
   * Index of the last started player, or -1 when none is playing.
   */
  private static int currentPlayer;

  public static MainCanvas instance;

  /**
   * paintDone is set at the end of every paint, and waitForRepaint spins until it sees it.
   */
  public static boolean hasProfile, paintDone;
  /**
   * Set by the loader thread once loading finishes. From then on each paint requests another.
   */
  private static boolean ready;

  public static int pendingTask = 0; // task for the loader thread
  public static int releasedKeys;

  /**
   * The clip is set on the Graphics and persists, so every target switch resets it to the full
   * 176×208 screen.
   */
  public static final void resetScreen() { // draw to screen
    targetGraphics = screenGraphics;
    setClip(0, 0, 176, 208);
  }

  /**
   * Leaves targetGraphics on the back buffer. Callers must call resetScreen before drawing the
   * frame to the screen.
   */
  public static final void useBackBuffer() {
    targetGraphics = backBufferGraphics;
    setClip(0, 0, 176, 208);
  }

  private static void useOffscreen() { // Draw to the offscreen buffer (level preview)
    targetGraphics = offGraphics;
  }

  /**
   * Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  public static final void drawBackBuffer(int x, int y) {
    targetGraphics.drawImage(backBuffer, x, y, 20);
  }

  /**
   * Sprite fields are stored as whole columns, count values each, then the frame starts, then the
   * part tables, and must be read in exactly this order. A read failure is only printed, which
   * leaves the later tables unset.
   */
  private static void loadSprites(DataInputStream stream) { // Loads the sprite/frame tables
    try {
      short count = stream.readShort();
      System.out.println(count + " subs.");
      spriteImageIds = readBytes(stream, count);
      spriteSrcX = readBytes(stream, count);
      spriteSrcY = readBytes(stream, count);
      spriteWidths = readBytes(stream, count);
      spriteHeights = readBytes(stream, count);
      spriteFlags = readShorts(stream, count); // drawRegion transforms
      short frameCount = stream.readShort();
      System.out.println(frameCount + " frames.");
      frameStarts = readShorts(stream, frameCount);
      short partCount = stream.readShort();
      System.out.println(partCount + " parts.");
      framePartIds = readShorts(stream, partCount);
      partOffsetX = readBytes(stream, partCount);
      partOffsetY = readBytes(stream, partCount);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing if the slot is already loaded. A failure is printed and the slot stays null.
   */
  public static final void loadImage(int index) {
    try {
      if (images[index] == null) {
        images[index] = Image.createImage("/i".concat(String.valueOf(index)));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A length of -1 marks an absent section, and nothing is written. Otherwise it reads length + 4
   * bytes (body plus a trailing 4-byte value) and emits length, tag, body, trailing value.
   * Example: length 13 reads 17 bytes and writes 25.
   */
  private static final void copySection(DataInputStream stream, DataOutputStream out, int tag) throws Exception {
    short length;
    if ((length = stream.readShort()) == -1) {
      return;
    }
    byte[] data = new byte[length + 4];
    stream.readFully(data);
    out.writeInt(length);
    out.writeInt(tag);
    out.write(data);
  }

  /**
   * Writes a fixed 8-byte header, copies up to four optional sections with their fixed tags, then
   * appends a zero-length section with a fixed tag and trailing value. It collects garbage before
   * decoding the assembled bytes.
   */
  private static final Image readImage(DataInputStream stream) throws Exception { // rebuilds a PNG from the stored chunks
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out;
    (out = new DataOutputStream(bytes)).writeInt(-1991225785);
    out.writeInt(218765834);
    copySection(stream, out, 1229472850);
    copySection(stream, out, 1347179589);
    copySection(stream, out, 1951551059);
    copySection(stream, out, 1229209940);
    out.writeInt(0);
    out.writeInt(1229278788);
    out.writeInt(-1371381630);
    System.gc();
    return Image.createImage(bytes.toByteArray(), 0, bytes.size());
  }

  /**
   * Collects garbage right away so the freed image memory is available for the next load.
   */
  public static final void unloadImage(int index) {
    images[index] = null;
    System.gc();
  }

  private static void drawImageAt(int index, int x, int y, int anchor) {
    targetGraphics.drawImage(images[index], x, y, anchor);
  }

  private static void drawImageAtOrigin(int index) {
    targetGraphics.drawImage(images[index], 0, 0, 20);
  }

  /**
   * Example: a width of 50 with index 1 gives -25 (centred), with index 2 gives -50 (right edge).
   */
  private static int negativeShift(int index, int value) {
    return -(value >>> shiftTable[index]);
  }

  /**
   * Draws frame start: from frameStarts[start] until a negative entry in framePartIds, each part
   * draws its sprite's region with its transform at (x, y) plus the part offset. The sprite sheets
   * must already be loaded in images.
   */
  private static void drawSprites(int start, int x, int y) {
    short spriteId;
    for (int i = frameStarts[start]; (spriteId = framePartIds[i]) >= 0; i++) {
      targetGraphics.drawRegion(getImage(spriteImageIds[spriteId]), spriteSrcX[spriteId], spriteSrcY[spriteId],
          spriteWidths[spriteId], spriteHeights[spriteId], spriteFlags[spriteId], x + partOffsetX[i], y + partOffsetY[i], 20);
    }
  }

  public static final void setClip(int x, int y, int w, int h) {
    targetGraphics.setClip(x, y, w, h);
  }

  private static void setColor(int color) {
    targetGraphics.setColor(color);
  }

  private static void fillRect(int x, int y, int w, int h) {
    targetGraphics.fillRect(x, y, w, h);
  }

  private static void drawRect(int x, int y, int w, int h) {
    targetGraphics.drawRect(x, y, w, h);
  }

  /**
   * Both counts are read as unsigned shorts: first the offset table, then the glyph bytes it
   * indexes.
   */
  private static void loadText(DataInputStream stream) throws Exception {
    textOffsets = readShorts(stream, stream.readUnsignedShort());
    textData = readBytes(stream, stream.readUnsignedShort());
  }

  private static int textLength(int index) {
    return textOffsets[index + 1] - textOffsets[index];
  }

  /**
   * buf must hold at least the segment length. The length is returned so callers can store it.
   */
  private static int copyText(int index, byte[] buf) {
    int length = textLength(index);
    System.arraycopy(textData, textOffsets[index], buf, 0, length);
    return length;
  }

  /**
   * Writes digit values 0 to 9, which are used directly as glyph codes, most significant first.
   * Example: 307 counts 3 digits, then fills buf[2] = 7, buf[1] = 0, buf[0] = 3 and returns 3.
   * Zero gives one digit.
   */
  private static int writeDecimal(byte[] buf, int v) {
    int digits = 0, t = v;
    do {
      digits++;
    } while ((t /= 10) != 0);
    int pos = digits, cur = v;
    do {
      pos--;
      buf[pos] = (byte) (cur % 10);
      cur /= 10;
    } while (pos > 0);
    return digits;
  }

  /**
   * Loads once per font index. The glyph tables, metrics and image must follow the text blob in
   * the stream in this order.
   */
  private static void loadGlyphSet(DataInputStream stream, int index) throws Exception {
    if (fontImages[index] == null) {
      int count = stream.readUnsignedByte();
      glyphSrcX[index] = readBytes(stream, count);
      glyphSrcY[index] = readBytes(stream, count);
      glyphWidths[index] = readBytes(stream, count);
      fontHeights[index] = stream.readByte();
      glyphBearing[index] = stream.readByte();
      glyphSpacing[index] = (byte) (1 - stream.readByte());
      fontImages[index] = readImage(stream);
    }
  }

  /**
   * Bytes from -13 down to -128 are masked to codes 243 down to 128, which index glyphWidths.
   * Codes -12 to -1 stay negative and advance by glyphBearing. Example: -20 becomes 236.
   */
  private static int glyphAdvance(int index, int ch) {
    if (ch <= -13) {
      ch &= 255;
    }
    return (ch < 0 ? glyphBearing[index] : glyphWidths[index][ch]) + glyphSpacing[index];
  }

  /**
   * Negative codes draw nothing but still advance. The returned advance lets callers step x glyph
   * by glyph.
   */
  private static final int drawGlyphAt(int index, int ch, int x, int y) {
    if (ch <= -13) {
      ch &= 255;
    }
    if (ch >= 0) {
      targetGraphics.drawRegion(fontImages[index], glyphSrcX[index][ch], glyphSrcY[index][ch],
          glyphWidths[index][ch], fontHeights[index], 0, x, y, 20);
    }
    return glyphAdvance(index, ch);
  }

  /**
   * Includes the spacing after the last glyph. textWidth gives the trimmed width.
   */
  private static int measureText(int index, int segment) {
    return measureRange(index, textData, textOffsets[segment], textOffsets[segment + 1]);
  }

  private static int measureRange(int index, byte[] buf, int from, int to) {
    int total = 0;
    for (int i = from; i < to; i++) {
      total += glyphAdvance(index, buf[i]);
    }
    return total;
  }

  /**
   * Example: three glyphs 5 pixels wide with spacing 1 measure 18 - 1 = 17.
   */
  private static int measureRangeTrimmed(int index, byte[] buf, int from, int to) {
    return measureRange(index, buf, from, to) - glyphSpacing[index];
  }

  public static final int textWidth(int index, int segment) {
    return measureRangeTrimmed(index, textData, textOffsets[segment], textOffsets[segment + 1]);
  }

  /**
   * fontHeights holds the cell height. It is the source height in drawGlyphAt and serves here as the
   * line height.
   */
  public static final int glyphHeight(int index) {
    return fontHeights[index];
  }

  public static final void drawTextAt(int index, int segment, int x, int y, int anchor) {
    drawTextRange(index, textData, textOffsets[segment], textOffsets[segment + 1], x, y, anchor);
  }

  /**
   * The low two flag bits give horizontal alignment (1 centre, 2 right), and the bits above,
   * shifted down by 2, give vertical alignment. Example: 5 centres on both axes, 8 aligns to the
   * bottom, 10 aligns right and bottom.
   */
  private static void drawTextRange(int index, byte[] buf, int from, int to, int x, int y, int flags) {
    if ((flags & 3) != 0) { // horizontal alignment
      x += negativeShift(flags & 3, measureRangeTrimmed(index, buf, from, to));
    }
    if (flags > 3) { // vertical alignment
      y += negativeShift(flags >>> 2, glyphHeight(index));
    }
    for (int i = from; i < to; i++) {
      x += drawGlyphAt(index, buf[i], x, y);
    }
  }

  /**
   * Ten bytes hold the decimal digits of any positive int.
   */
  public static final void drawNumber(int index, int value, int x, int y, int anchor) {
    byte[] buf = new byte[10];
    drawTextRange(index, buf, 0, writeDecimal(buf, value), x, y, anchor);
  }

  private static DataInputStream openResource(String name) {
    return new DataInputStream(App.instance.getClass().getResourceAsStream(name));
  }

  private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
    byte[] bytes = new byte[count];
    stream.readFully(bytes);
    return bytes;
  }

  private static short[] readShorts(DataInputStream stream, int count) throws Exception {
    short[] values = new short[count];
    for (int i = 0; i < count; i++) {
      values[i] = stream.readShort();
    }
    return values;
  }

  /**
   * Reads only record 1. The store is closed before returning because the bytes are already copied
   * into the stream. Any failure, including a missing store, returns null.
   */
  private static DataInputStream openRecord(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Deletes the store first, so the new data is always its only record, which openRecord then
   * reads as record 1. Failures are ignored.
   */
  private static void saveRecord(String name, ByteArrayOutputStream stream) {
    try {
      deleteRecord(name);
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
        store.addRecord(stream.toByteArray(), 0, stream.size());
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  private static void deleteRecord(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  /**
   * Blocks the calling thread until paint has run once. The loader thread uses it to get a splash
   * state drawn before it continues.
   */
  private static void waitForRepaint() {
    paintDone = false;
    instance.repaint();
    instance.serviceRepaints();
    while (!paintDone) {
      Thread.yield();
    }
  }

  /**
   * Waits until run has taken the previous task. The new thread's run reads pendingTask to choose
   * its work.
   */
  private static void startThread(int task) {
    while (pendingTask != 0) {
      Thread.yield();
    }
    pendingTask = task;
    new Thread(instance).start();
  }

  private static void quitApp() {
    stopClip();
    try {
      App.instance.destroyApp(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Image getImage(int index) {
    return images[index];
  }

  private static int imageHeight(int index) {
    return images[index].getHeight();
  }

  /**
   * The length is one signed byte, so a blob holds at most 127 bytes. On an IO error it prints and
   * returns the partly filled array or null.
   */
  private static byte[] readBlob(DataInputStream stream) { // length-prefixed bytes
    byte[] blob = null;
    try {
      byte length;
      blob = new byte[length = stream.readByte()];
      for (int i = 0; i < length; i++) {
        blob[i] = stream.readByte();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return blob;
  }

  /**
   * Builds a property key from bytes, reads that application property and compares it with
   * textBlob, ignoring case. On any mismatch it asks the application to destroy itself.
   */
  private static void checkPlatform() { // quits unless an app property matches the bundled blob
    byte[] nameBytes = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109};
    byte[] keyBytes = {80, 108, 97, 116, 102, 111, 114, 109};
    new String(nameBytes);
    String key = new String(keyBytes);
    String expected = ((MIDlet) App.instance).getAppProperty(key).toLowerCase();
    String actual;
    int same;
    if ((same = (actual = new String(textBlob).toLowerCase()).compareTo(expected) == 0 ? 1 : 0) == 0) {
      try {
        App.instance.destroyApp(true);
      } catch (MIDletStateChangeException e) {
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Scans each character of a system property for a one-character marker, and reads siteUrl from
   * an application property. Returns true only when the marker was found and the URL exists. The
   * result hides menu item bit 32 when false.
   */
  private static boolean checkProfile() { // checks a system property and reads the link used by the menu
    byte[] propBytes = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 114, 111, 102, 105, 108, 101, 115};
    byte[] urlBytes = {83, 105, 116, 101, 85, 82, 76};
    String propName = new String(propBytes);
    String urlKey = new String(urlBytes);
    int found = 0;
    String marker = new String(new byte[] {50});
    for (int i = 0; i < System.getProperty(propName).length(); i++) {
      if (System.getProperty(propName).substring(i, i + 1).compareTo(marker) == 0) {
        found = 1;
      }
    }
    siteUrl = ((MIDlet) App.instance).getAppProperty(urlKey);
    if ((siteUrl == null) || (found == 0)) {
      return false;
    }
    return true;
  }

  /**
   * -7 maps to action 21. -6 maps to 20 only in game mode; otherwise it falls through and, like
   * -5, maps to 8 (fire). Other keys use getGameAction, and any failure there gives 0.
   */
  private static int mapKeyAction(int keyCode) { // soft keys map to fixed actions
    switch (keyCode) {
      case -7:
        return 21;
      case -6:
        if (currentMode == 101) {
          return 20;
        }
      case -5:
        return 8;
      default:
        try {
          return instance.getGameAction(keyCode);
        } catch (Exception e) {
          e.printStackTrace();
          return 0;
        }
    }
  }

  /**
   * The order matters. textBlob must come first from "/d", and the glyph set and text must load
   * before loadProgress, whose fallback copies text 18. Sprites and icons must precede
   * computeLayout, which reads icon sizes and glyph height. tickTimers between steps advances the
   * splash.
   */
  private static void loadAll() {
    DataInputStream stream;
    // The same stream continues through glyphs, text, sprites and icons, so these reads must keep
    // this order.
    textBlob = readBlob(stream = openResource("/d"));
    checkPlatform();
    initLoad();
    try {
      loadGlyphSet(stream, 0);
      tickTimers();
      loadText(stream);
      tickTimers();
    } catch (Exception e) {
      e.printStackTrace();
    }
    loadProgress();
    tickTimers();
    loadSprites(stream);
    tickTimers();
    loadIcons(stream);
    tickTimers();
    computeLayout();
    // Only the presence of the save record is checked here; loadGame reads it later.
    hasSave = openRecord("MJ3D_SV_3093877") != null;
    waitUntilDeadline();
    // With the stored sound setting off, the sound prompt is skipped and the main menu opens.
    // Otherwise onKeyStart waits for a soft key.
    if (!soundOn) {
      nextMode = 120;
    }
  }

  /**
   * Acts only while the sound prompt is shown (state 7). The left soft key turns sound on, the
   * right turns it off, and other keys are ignored; the choice is saved before the main menu
   * opens.
   */
  private static void onKeyStart(int keyCode) {
    if (soundOn) {
      if (sceneState == 7) {
        if (keyCode == -6) {
          soundOn = true;
        } else if (keyCode == -7) {
          soundOn = false;
        } else {
          return;
        }
        saveProgress();
        nextMode = 120;
      }
    }
  }

  /**
   * Shows image 0 through a blocking repaint (state 0 draws it and moves to 3), frees it, then
   * starts the splash deadline.
   */
  private static final void initLoad() {
    loadImage(0);
    sceneState = 0;
    waitForRepaint();
    unloadImage(0);
    timeoutAt = System.currentTimeMillis() + timeoutMs;
  }

  /**
   * Called between loading steps. When the deadline has passed, it advances state 1 to 2, or
   * repaints states 5 and 7, each through a blocking repaint.
   */
  private static void tickTimers() {
    tickCount++;
    if (sceneState == 1) {
      if (System.currentTimeMillis() > timeoutAt) {
        sceneState = 2;
        waitForRepaint();
      }
    }
    if (sceneState == 7) {
      if (System.currentTimeMillis() > timeoutAt) {
        waitForRepaint();
      }
    }
    if (sceneState == 5) {
      if (System.currentTimeMillis() > timeoutAt) {
        waitForRepaint();
      }
    }
  }

  /**
   * Draws the splash for the current state, one step per paint. States 0 and 2 draw an image and
   * move to 3, state 6 draws the sound prompt with soft-key labels and moves to 7, and state 8
   * only clears to white.
   */
  private static void updateStep() {
    if (sceneState != 5 && sceneState != 4) {
      switch (sceneState) {
        case 8:
          setColor(16777215);
          fillRect(0, 0, 176, 208);
          break;
        case 0:
          sceneState = 3;
          drawImageAtOrigin(0);
          break;
        case 2:
          sceneState = 3;
          drawImageAtOrigin(1);
          break;
        case 4:
          sceneState = 5;
          drawImageAtOrigin(3);
          break;
        case 6: {
          sceneState = 7;
          drawImageAtOrigin(3);
          drawImageAt(4, 0, 208 - imageHeight(4), 0);
          drawTextAt(0, 37, 88, 104, 5);
          int bottom = 208 - glyphHeight(0) - 2;
          int right = 176 - measureText(0, 40) - 2;
          drawTextAt(0, 39, 2, bottom, 0);
          drawTextAt(0, 40, right, bottom, 0);
        }
      }
    }
  }

  /**
   * Spins until the deadline. While the state is still 0 or 1 it ticks and waits again by
   * recursion. It then loads every scene image and selects the sound prompt (6) when sound is on,
   * or state 4 when it is off.
   */
  private static final void waitUntilDeadline() {
    while (System.currentTimeMillis() <= timeoutAt) {
      Thread.yield();
    }
    if (sceneState <= 1) {
      tickTimers();
      waitUntilDeadline();
    }
    setScene(5);
    if (soundOn) {
      sceneState = 6;
    } else {
      sceneState = 4;
    }
  }

  /**
   * Offsets come from the icon sizes in iconRects, so loadIcons must have run first.
   */
  private static void computeLayout() {
    // Example: with icon 1 40 pixels high, panelTopY is 168, panelY is 30 and infoY is 47.
    panelTopY = 208 - iconHeight(1);
    panelY = iconHeight(1) - 10;
    panelMidY = panelTopY - iconHeight(4) + 10;
    panelLowY = panelY + 29;
    panelBottomY = panelMidY - (iconHeight(7) - 15);
    labelY = 104 - iconHeight(16) / 2;
    nameX = 32;
    // Always 95, the x of the level time in the preview.
    timeX = 120 - nameX + 7;
    infoY = panelY + 17;
    // Mirrors infoY from the bottom edge, with the font height taken off.
    bottomY = 208 - (infoY + glyphHeight(0));
  }

  /**
   * Paints the menu background, requests a repaint, then builds the 3D preview session.
   */
  private static void drawIntro() {
    drawMenuBackground();
    instance.repaint();
    startNewSession();
  }

  private static void drawPreviewFrame() {
    drawPreview();
  }

  private static void onPreviewKey(int action) {
    onSlide(action);
  }

  /**
   * For 2 seconds after the first frame it shows text 31 followed by the level number, then
   * switches to play with GameLevel state 15 queued. Example: text 31 60 pixels wide gives x = 88
   * - 38 = 50, with the number at 118.
   */
  private static void drawTimedSplash() {
    if (firstPaint) {
      introStart = System.currentTimeMillis();
      firstPaint = false;
    }
    if (System.currentTimeMillis() - introStart <= 2000L) {
      drawImageAt(3, 0, 0, 0);
      drawImageAt(4, 0, 208 - imageHeight(4), 0);
      int x;
      int textX = (x = 88 - (textWidth(0, 31) + 16) / 2) + textWidth(0, 31) + 8;
      int y = 104 - glyphHeight(0) / 2;
      drawTextAt(0, 31, x, y, 0);
      drawNumber(0, GameLevel.currentLevel, textX, y, 0);
    } else {
      nextMode = 101;
      GameLevel.queueState(15);
    }
  }

  private static void drawMenuBackground() {
    drawImageAt(3, 0, 0, 0);
    drawImageAt(4, 0, 208 - imageHeight(4), 0);
    drawTextAt(0, 35, 88, 104, 5);
  }

  /**
   * Each scene explicitly loads or frees image slots 2, 3, 4, 5, 7 and 8. Scene 0 keeps none, 1
   * keeps 3 and 2, 2 keeps 5 and 8, 3 keeps 5, 8 and 7, 4 keeps 3 and 4, and 5 keeps all. Already
   * loaded images are not reloaded.
   */
  public static void setScene(int scene) { // loads or frees the image sets a scene needs
    switch (scene) {
      case 0:
        unloadImage(3);
        unloadImage(4);
        unloadImage(2);
        unloadImage(5);
        unloadImage(8);
        unloadImage(7);
        break;
      case 1:
        loadImage(3);
        unloadImage(4);
        loadImage(2);
        unloadImage(5);
        unloadImage(8);
        unloadImage(7);
        break;
      case 2:
        unloadImage(3);
        unloadImage(4);
        unloadImage(2);
        loadImage(5);
        loadImage(8);
        unloadImage(7);
        break;
      case 3:
        unloadImage(3);
        unloadImage(4);
        unloadImage(2);
        loadImage(5);
        loadImage(8);
        loadImage(7);
        break;
      case 4:
        loadImage(3);
        loadImage(4);
        unloadImage(2);
        unloadImage(5);
        unloadImage(8);
        unloadImage(7);
        break;
      case 5:
        loadImage(3);
        loadImage(4);
        loadImage(2);
        loadImage(5);
        loadImage(8);
        loadImage(7);
        break;
    }
    System.gc();
  }

  private static void backgroundCommand(int command) {
    switch (command) {
      case 0:
        Engine.beginStage(backgroundIndex);
        break;
      case 1:
        Engine.endStage();
        break;
    }
  }

  /**
   * Stored as four planes: all source x values, then all y values, widths and heights, each read
   * as an unsigned byte (0 to 255). Errors are ignored, which can leave later entries zero.
   */
  private static void loadIcons(DataInputStream stream) {
    try {
      iconCount = stream.readByte();
      iconRects = new int[iconCount][4];
      for (int j = 0; j < 4; j++) {
        for (int i = 0; i < iconCount; i++) {
          iconRects[i][j] = stream.readByte() & 255;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Ids 19, 20 and 21 use rectangles 0, 1 and 18. The region comes from image 5, so the active
   * scene must have loaded it. Only anchor 0 draws, and every call here passes 0.
   */
  private static void drawIcon(int index, int x, int y, int anchor) {
    int sx, sy, w, h;
    switch (index) {
      case 19:
        sx = iconRects[0][0];
        sy = iconRects[0][1];
        w = iconRects[0][2];
        h = iconRects[0][3];
        break;
      case 20:
        sx = iconRects[1][0];
        sy = iconRects[1][1];
        w = iconRects[1][2];
        h = iconRects[1][3];
        break;
      case 21:
        sx = iconRects[18][0];
        sy = iconRects[18][1];
        w = iconRects[18][2];
        h = iconRects[18][3];
        break;
      default:
        sx = iconRects[index][0];
        sy = iconRects[index][1];
        w = iconRects[index][2];
        h = iconRects[index][3];
        break;
    }
    if (anchor == 0) {
      targetGraphics.drawRegion(getImage(5), sx, sy, w, h, 0, x, y, 0);
    }
  }

  /**
   * A negative index has width 0, and id 21 uses rectangle 18.
   */
  private static int iconWidth(int index) {
    if (index < 0) {
      return 0;
    }
    switch (index) {
      case 19:
        return iconRects[19][2];
      case 20:
        return iconRects[20][2];
      case 21:
        return iconRects[18][2];
      default:
        return iconRects[index][2];
    }
  }

  private static int iconHeight(int index) {
    if (index < 0) {
      return 0;
    }
    switch (index) {
      case 19:
        return iconRects[19][3];
      case 20:
        return iconRects[20][3];
      case 21:
        return iconRects[18][3];
      default:
        return iconRects[index][3];
    }
  }

  /**
   * Times are in seconds. Example: 3725 gives hours 1, minutes 62 % 60 = 2 and seconds 3725 - 62 *
   * 60 = 5. The fields are separated by text 29, and positions assume digits 8 pixels wide.
   */
  private static void drawTime(int x, int y) {
    hours = levelTimes[GameLevel.currentLevel - 1] / 3600;
    minutes = levelTimes[GameLevel.currentLevel - 1] / 60;
    seconds = levelTimes[GameLevel.currentLevel - 1] - minutes * 60;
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
    int gap = textWidth(0, 29);
    String hourText = String.valueOf(hours);
    String minuteText = String.valueOf(minutes);
    String secondText = String.valueOf(seconds);
    int px = x;
    int x2;
    int x3;
    int x4;
    int x5 = (x4 = (x3 = (x2 = x + 16) + gap) + 16) + gap;
    // A single-digit field gets a 0 drawn 8 pixels to its left, and the following fields shift to
    // match.
    if (hourText.length() == 1) { // pad single digits with a leading zero
      px = x;
      x5 = (x4 = (x3 = (x2 = x + 8) + gap) + 16) + gap;
      drawNumber(0, 0, px - 8, y, 0);
    }
    if (minuteText.length() == 1) {
      x5 = (x4 = (x3 = x2 + gap + 8) + 8) + gap;
      drawNumber(0, 0, x3 - 8, y, 0);
    }
    if (secondText.length() == 1) {
      x5 = x4 + gap + 8;
      drawNumber(0, 0, x5 - 8, y, 0);
    }
    drawNumber(0, hours, px, y, 0);
    drawTextAt(0, 29, x2, y, 0);
    drawNumber(0, minutes, x3, y, 0);
    drawTextAt(0, 29, x4, y, 0);
    drawNumber(0, seconds, x5, y, 0);
  }

  private static void updateGame() {
    if (gamePaused) {
      return;
    }
    try {
      GameLevel.update();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawGame() {
    try {
      if (gameRunning) {
        GameLevel.draw();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Key codes 48 to 63 have keyCode >> 4 == 3, which covers the digit keys. Example: pressing 1
   * (code 49) appends nibble 1, and the low 24 bits keep the last six digits for the comparison.
   * Any other key clears the buffer.
   */
  private static void onGameKey(int keyCode, int action) {
    if (keyCode >> 4 == 3) { // digit keys feed the cheat code buffer
      keyBuffer = (keyBuffer << 4) + (keyCode & 15);
      for (int i = 0; i < cheatCodes.length; i++) {
        if ((keyBuffer & 16777215) == cheatCodes[i]) {
          switch (i) {
            case 0:
              // The first code queues an automatic solve. The second sets the remaining time to 5.
              GameLevel.autoSolvePending = true;
              GameLevel.queueState(28);
              break;
            case 1:
              GameLevel.remainingTime = 5;
              break;
          }
        }
      }
    } else {
      keyBuffer = -1;
    }
    // While gamePaused is set, play is paused and only action 21 resumes it.
    if (gamePaused) {
      if (action == 21) {
        gamePaused = false;
      }
    } else {
      // The back key during GameLevel state 1 stops play, reloads the menu background images and
      // leaves through command 208.
      if (action == 21 && GameLevel.state == 1) {
        gameRunning = false;
        loadImage(3);
        loadImage(4);
        nextMode = 208;
      }
      GameLevel.onKeyPressed(keyCode);
    }
  }

  private static void loadGame() {
    // Field order must match saveGame. Any read failure, including a missing record, leaves
    // GameLevel.restoreState false.
    DataInputStream stream = openRecord("MJ3D_SV_3093877");
    try {
      GameLevel.savedLevel = stream.readInt();
      GameLevel.savedTime = stream.readInt();
      GameLevel.savedTimerMode = stream.readInt();
      GameLevel.savedForward = stream.readBoolean();
      GameLevel.savedNavMinX = stream.readInt();
      GameLevel.savedNavMaxX = stream.readInt();
      GameLevel.savedNavMinY = stream.readInt();
      GameLevel.savedNavMaxY = stream.readInt();
      backgroundIndex = stream.readInt();
      int length;
      // The level data is kept twice: as the restore copy and as cellTypesBackup, which saveGame
      // writes back out.
      GameLevel.savedLevelData = new byte[length = stream.readInt()];
      GameLevel.cellTypesBackup = new byte[length];
      for (int i = 0; i < length; i++) {
        GameLevel.savedLevelData[i] = stream.readByte();
        GameLevel.cellTypesBackup[i] = GameLevel.savedLevelData[i];
      }
      GameLevel.savedMoveCount = stream.readInt();
      if (GameLevel.savedMoveCount > 0) {
        GameLevel.savedMoves = new int[GameLevel.savedMoveCount][8];
        for (int i = 0; i < GameLevel.savedMoveCount; i++) {
          for (int j = 0; j < 8; j++) {
            GameLevel.savedMoves[i][j] = stream.readInt();
          }
        }
      }
      GameLevel.restoreState = true;
    } catch (Exception e) {
      GameLevel.restoreState = false;
      e.printStackTrace();
    }
    // Level 1 is marked cleared whether or not the load succeeded.
    GameLevel.levelCleared[0] = true;
  }

  /**
   * Writes only while a game is active. The field order is the one loadGame reads, and each
   * history move is eight ints.
   */
  private static void saveGame() {
    if (!gameActive) {
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(GameLevel.currentLevel);
      out.writeInt(GameLevel.remainingTime);
      out.writeInt(GameLevel.timerMode);
      out.writeBoolean(GameLevel.forward);
      out.writeInt(GameLevel.navMinX);
      out.writeInt(GameLevel.navMaxX);
      out.writeInt(GameLevel.navMinY);
      out.writeInt(GameLevel.navMaxY);
      out.writeInt(backgroundIndex);
      int length = GameLevel.cellTypesBackup.length;
      out.writeInt(length);
      for (int i = 0; i < length; i++) {
        out.writeByte(GameLevel.cellTypesBackup[i]);
      }
      out.writeInt(GameLevel.moveCount);
      if (GameLevel.moveCount > 0) {
        for (int i = 0; i < GameLevel.moveCount; i++) {
          for (int j = 0; j < 8; j++) {
            out.writeInt(GameLevel.moveHistory[i][j]);
          }
        }
      }
      saveRecord("MJ3D_SV_3093877", bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawPreview() { // level preview with slide animation
    if (needRedraw) {
      GameLevel.generateEmpty = true;
      // On the first render prevImage is null, so both slots end up holding the same new image.
      // Later renders keep the previous image for the slide.
      if (prevImage != null) {
        prevImage = curImage;
      }
      // Each render creates a new 122×130 image, and the Engine draws the level into it through
      // offGraphics.
      curImage = Image.createImage(122, 130);
      offGraphics = curImage.getGraphics();
      if (prevImage == null) {
        prevImage = curImage;
      }
      useOffscreen();
      GameLevel.loadLevel(GameLevel.currentLevel);
      GameLevel.buildTileSprites(1);
      GameLevel.computeScale();
      GameLevel.updateCamera();
      GameLevel.applyCamera();
      Engine.updateFrame(1);
      resetScreen();
      frameStartMillis = System.currentTimeMillis();
      needRedraw = false;
    }
    long elapsed = System.currentTimeMillis() - frameStartMillis;
    int offset = 0;
    drawBackBuffer(0, 0);
    // The clip limits the fill and the preview images to the window under the HUD.
    setClip(27, infoY, 122, 158);
    targetGraphics.setColor(1443848);
    fillRect(0, 0, 176, 208);
    if (slideActive) {
      // Slides from slideOffset to 0 over 400 ms. Example: 140 after 100 ms gives 105.
      offset = lerp(slideOffset, 0, 400, elapsed);
    }
    // The image is centred horizontally (88 - 61). During a slide the previous image sits one
    // slide width away, on the side the new one came from.
    targetGraphics.drawImage(curImage, 88 + offset - 61, 39, 0);
    if (offset != 0) {
      targetGraphics.drawImage(prevImage, 88 + offset - slideOffset - 61, 39, 0);
    }
    setClip(0, 0, 176, 208);
    // Text and the overlay are drawn only once the slide has settled.
    if (offset == 0) {
      drawTextRange(0, levelNames[GameLevel.currentLevel - 1], 0, levelNameLengths[GameLevel.currentLevel - 1], nameX, infoY, 0);
      drawTime(timeX, infoY);
      // Assumes 8-pixel digits. Example: level 12 gives 88 - 8 = 80.
      numberX = 88 - String.valueOf(GameLevel.currentLevel).length() * 8 / 2;
      drawNumber(0, GameLevel.currentLevel, numberX, bottomY, 0);
      useOffscreen();
      // Renders the level into the preview image again with GameLevel state 24 set, then restores
      // state 0.
      GameLevel.state = 24;
      GameLevel.computeScale();
      GameLevel.updateCamera();
      GameLevel.applyCamera();
      Engine.updateFrame(1);
      resetScreen();
      if (!GameLevel.levelCleared[GameLevel.currentLevel - 1]) {
        // Uncleared levels get image 7 centred on the screen. Anchor 3 is Graphics.HCENTER |
        // Graphics.VCENTER.
        drawImageAt(7, 88, 104, 3);
      }
      GameLevel.state = 0;
    }
    try {
      boolean justPressed;
      // For 300 ms after a slide, the arrow on the side of the movement is drawn 2 pixels further
      // out.
      drawIcon(16, (justPressed = elapsed < 300L) && slideOffset < 0 ? 4 : 6, labelY, 0);
      drawIcon(17, justPressed && slideOffset > 0 ? 172 - iconWidth(17) : 172 - iconWidth(17) - 2, labelY, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets up the Engine scene for the preview with a 122×130 viewport and stage 8. It then loads
   * the images for scene 3 and draws the HUD into the back buffer.
   */
  private static void startNewSession() {
    Engine.resetScene(1, "m");
    Engine.setViewport(0, 0, 122, 130);
    Engine.beginStage(8);
    Engine.getRoot().setAmbientIntensity(Engine.intToFixed(8));
    Engine.getRoot().setDirIntensity(0);
    GameLevel.createMainSprites();
    Engine.resetTicks();
    GameLevel.rebuildTileSprites();
    needRedraw = true;
    slideActive = false;
    setScene(3);
    frameStartMillis = 0L;
    pressedKeys = 0;
    drawHud(0, 15, 16);
  }

  /**
   * LEFT (2) shows the previous level, wrapping 1 to 30, and RIGHT (5) the next, wrapping 30 to 1;
   * each starts a slide from -140 or 140. Fire (8) starts only a cleared level, and back (21)
   * returns to mode 121.
   */
  private static void onSlide(int command) {
    switch (command) {
      case 1:
        break;
      case 2:
        slideOffset = -140;
        if (--GameLevel.currentLevel <= 0) {
          GameLevel.currentLevel = 30;
        }
        needRedraw = true;
        slideActive = true;
        GameLevel.resetScroll();
        break;
      case 5:
        slideOffset = 140;
        if (++GameLevel.currentLevel > 30) {
          GameLevel.currentLevel = 1;
        }
        needRedraw = true;
        slideActive = true;
        GameLevel.resetScroll();
        break;
      case 6:
        break;
      case 8:
        if (!GameLevel.levelCleared[GameLevel.currentLevel - 1]) {
          return;
        }
        prevImage = null;
        curImage = null;
        GameLevel.timerMode = 0;
        GameLevel.resetScroll();
        setScene(4);
        drawMenuBackground();
        setScene(0);
        nextMode = 101;
        GameLevel.queueState(15);
        break;
      case 21:
        setScene(1);
        nextMode = 121;
        break;
      default:
        frameStartMillis = 0L;
    }
  }

  /**
   * Example: top 29, bottom 179 and rows of 13 give (150 - 6) / 13 = 11 rows.
   */
  private static int calcRows(int top, int bottom, int rowSize) {
    return (bottom - top - 6) / rowSize;
  }

  /**
   * Leaves targetGraphics on the back buffer. Image 8 is loaded only for this draw. The title is
   * centred at the top, the left label anchored bottom-left and the right label bottom-right.
   */
  private static void drawHud(int titleText, int leftText, int rightText) {
    useBackBuffer();
    setColor(1443848);
    fillRect(0, 0, 176, 208);
    loadImage(8);
    drawImageAt(8, 88, 104, 3);
    unloadImage(8);
    drawIcon(18, 0, 0, 0);
    drawIcon(21, 176 - iconWidth(21), 0, 0);
    drawIcon(0, 0, 0, 0);
    drawIcon(0, 88, 0, 0);
    drawIcon(1, 0, 208 - iconHeight(1), 0);
    drawIcon(1, 88, 208 - iconHeight(1), 0);
    drawIcon(4, 0, panelY, 0);
    drawIcon(5, 88, panelY, 0);
    drawIcon(2, 0, panelMidY, 0);
    drawIcon(3, 88, panelMidY, 0);
    drawIcon(6, 0, panelLowY, 0);
    drawIcon(7, 176 - iconWidth(6), panelLowY, 0);
    drawIcon(8, 0, panelBottomY, 0);
    drawIcon(9, 176 - iconWidth(6), panelBottomY, 0);
    drawTextAt(0, titleText, 88, 2, 1);
    drawTextAt(0, leftText, 8, 206, 8);
    drawTextAt(0, rightText, 168, 206, 10);
  }

  private static void drawPanels() {
    int rightA = 176 - iconWidth(6);
    int rightB = 176 - iconWidth(6);
    int lowA = panelLowY;
    int lowB = panelLowY;
    int baseA = panelBottomY;
    int baseB = panelBottomY;
    int innerXA = rightA - (iconWidth(10) - 10);
    int innerXB = rightA - (iconWidth(10) - 10);
    int innerYA = lowA - 11;
    int innerYB = lowB - 11;
    int innerBottomA = baseA + iconHeight(6) - (iconHeight(10) - 11);
    int innerBottomB = baseA + iconHeight(6) - (iconHeight(10) - 11);
    drawIcon(6, 0, lowA, 0);
    drawIcon(7, rightA, lowB, 0);
    drawIcon(8, 0, baseA, 0);
    drawIcon(9, rightB, baseB, 0);
    drawIcon(10, 14, innerYA, 0);
    drawIcon(11, innerXA, innerYB, 0);
    drawIcon(12, 14, innerBottomA, 0);
    drawIcon(13, innerXB, innerBottomB, 0);
  }

  /**
   * Modes 120 to 124 take their table by index, and mode 128 takes the first dialog whose flag is
   * set, or the reset-times table.
   */
  private static void setupMenu() {
    if (nextMode != 128) {
      currentTable = menuTables[nextMode - 120];
    } else if (menuFlagA) {
      currentTable = dialogTableA;
    } else if (menuFlagB) {
      currentTable = dialogTableB;
    } else if (menuFlagC) {
      currentTable = dialogTableC;
    } else if (menuFlagD) {
      currentTable = dialogTableD;
    } else {
      currentTable = resetTimesTable;
    }
    short type = currentTable[0];
    selectable = false;
    listLeft = 29;
    switch (scrollMode = partTypes[type]) {
      case 0:
        // Example: a table of length 14 gives (14 - 6) >> 1 = 4 items.
        itemCount = currentTable.length - 6 >> 1;
        break;
      case 1:
        selectable = true;
        scrollMode = 0;
        itemCount = currentTable.length - 6 >> 1;
        break;
      case 2: {
        // For text tables, entry [6] is a text segment split into rows by buildRows, and itemCount
        // becomes the row count.
        short seg = currentTable[6];
        textSource = textData;
        textStart = textOffsets[seg];
        textEnd = textOffsets[seg + 1];
        listLeft = 29;
        buildRows();
        System.out.println("Data source is text");
      }
    }
    if (pendingSelect >= 0) {
      currentTable[4] = (short) pendingSelect;
      pendingSelect = -1;
    }
    // Moves the selection forward past hidden items, wrapping to 0.
    while ((hiddenMask & 1 << currentTable[4]) != 0) {
      if (++currentTable[4] >= itemCount) {
        currentTable[4] = 0;
      }
    }
    // The carousel modes only copy image 3 into the back buffer. Every other menu is laid out as a
    // list.
    if (nextMode != 120 && nextMode != 121) {
      itemFont = itemFonts[type];
      int areaTop;
      // The list area starts at 13 without a title or 29 with one, and ends at 179.
      visibleCount = calcRows(areaTop = currentTable[1] == 0 ? 13 : 29, 179, rowSpacing = rowSpans[type]);
      // Centres the selection in view, clamped to the list. Example: 20 items, 11 visible and
      // selection 15 give min(9, 10) = 9.
      scrollPos = selectable ? Math.max(0, Math.min(itemCount - visibleCount, currentTable[4] - (visibleCount >> 1))) : 0;
      scrollable = itemCount > visibleCount;
      int shown = Math.min(itemCount, visibleCount);
      // The shift applies to the whole sum, which centres the rows vertically. Example: top 29
      // with 11 rows of 13 gives (29 + 179 - 143) >> 1 = 32.
      listTop = areaTop + 179 - (shown * rowSpacing) >> 1;
      textAlign = textAligns[type];
      textOffsetY = textOffsetsY[type];
      listRight = 176 - listLeft;
      boxSpan = 118;
      // Text is left-aligned at listLeft when textAlign is 0, otherwise centred in the box.
      slideOffset = textAlign == 0 ? listLeft : listLeft + listRight >> 1;
      drawHud(currentTable[1], currentTable[2], currentTable[3]);
      int row;
      for (row = scrollPos; row < scrollPos + shown; row++) {
        drawItem(row, true, false, false);
      }
      if (menuFlagA || menuFlagB || menuFlagC) {
        if (GameLevel.timerMode == 0) {
          // row equals scrollPos plus the rows shown after the loop, so the clock or timer goes
          // just below the list.
          GameLevel.drawClock(0, listTop + (glyphHeight(0) + 1) * row);
        } else if (GameLevel.timerMode == 1) {
          GameLevel.drawTimer(0, listTop + (glyphHeight(0) + 1) * row);
        }
      }
      // Kept loaded because scrollLeft and scrollRight redraw the background from it.
      loadImage(8);
    } else {
      useBackBuffer();
      try {
        drawImageAtOrigin(3);
      } catch (Exception e) {
        e.printStackTrace();
      }
      resetScreen();
      visibleCount = 0;
      frameStartMillis = 0L;
    }
  }

  /**
   * Redraws the list interior in the back buffer one row earlier. The clip keeps the side strips
   * (icon 18 width) and the margins above and below the list. It leaves targetGraphics on the back
   * buffer for drawMenu to reset.
   */
  private static final void scrollLeft() {
    if (scrollPos > 0) {
      useBackBuffer();
      int w = iconWidth(18);
      setClip(w, listTop, 176 - w * 2, 208 - listTop * 2);
      setColor(1443848);
      fillRect(0, 0, 176, 208);
      drawImageAt(8, 88, 104, 3);
      scrollPos--;
      int shown = Math.min(itemCount, visibleCount);
      for (int i = scrollPos; i < scrollPos + shown; i++) {
        drawItem(i, false, true, false);
      }
    }
  }

  private static final void scrollRight() {
    if (scrollPos + visibleCount < itemCount) {
      useBackBuffer();
      int w = iconWidth(18);
      setClip(w, listTop, 176 - w * 2, 208 - listTop * 2);
      setColor(1443848);
      fillRect(0, 0, 176, 208);
      drawImageAt(8, 88, 104, 3);
      scrollPos++;
      int shown = Math.min(itemCount, visibleCount);
      for (int i = scrollPos; i < scrollPos + shown; i++) {
        drawItem(i, false, true, false);
      }
    }
  }

  /**
   * The first check passes and sets the next one 400 ms away, and later checks pass every 160 ms.
   * Example: a key held from time t scrolls at t, t + 400, t + 560 and so on. Callers reset the
   * timer on release.
   */
  private static final boolean throttle() {
    long now;
    if ((now = System.currentTimeMillis()) < nextRepeatMillis) { // Key timing
      return false;
    }
    nextRepeatMillis = nextRepeatMillis == 0L ? now + 400L : nextRepeatMillis + 160L;
    return true;
  }

  private static void drawMenu() {
    if (currentMode == 120 || currentMode == 121) {
      long elapsed = System.currentTimeMillis() - frameStartMillis;
      drawBackBuffer(0, 0);
      boolean justPressed;
      // Frames 7 and 9 are the arrows; 8 and 10 replace them for 300 ms after a slide in their
      // direction.
      drawSprites((justPressed = elapsed < 300L) && slideOffset < 0 ? 8 : 7, 15, 200);
      drawSprites(justPressed && slideOffset > 0 ? 10 : 9, 161, 200);
      setClip(18, 0, 140, 208);
      // The new item slides in from slideOffset. The previous one, whose index onMenuKey saved in
      // visibleCount, is drawn slideOffset further away. Example: 140 after 200 ms puts the new
      // item at +70 and the old at -70.
      int offset = lerp(slideOffset, 0, 400, elapsed);
      drawTextAt(0, currentTable[currentTable[4] + 6], 88 + offset, 200, 5);
      // The entry using text 31 shows maxLevel after it.
      if (currentTable[currentTable[4] + 6] == 31) {
        drawNumber(0, maxLevel, 88 + offset + (measureText(0, 31) / 2) + 8, 200, 5);
      }
      if (offset != 0) {
        drawTextAt(0, currentTable[visibleCount + 6], 88 + offset - slideOffset, 200, 5);
        if (currentTable[visibleCount + 6] == 31) {
          drawNumber(0, maxLevel, 88 + offset - slideOffset + (measureText(0, 31) / 2) + 8, 200, 5);
        }
      }
      setClip(0, 0, 176, 208);
    } else {
      if (!selectable) {
        // Bit 2 is action 1 (UP) and bit 64 is action 6 (DOWN), because pressedKeys stores 1 <<
        // action.
        if ((pressedKeys & 2) != 0) {
          if (!throttle()) {
            return;
          }
          scrollLeft();
        } else if ((pressedKeys & 64) != 0) {
          if (!throttle()) {
            return;
          }
          scrollRight();
        } else {
          nextRepeatMillis = 0L;
        }
      } else {
        // Selectable lists scroll until the selection is on screen.
        while (currentTable[4] < scrollPos) {
          scrollLeft();
        }
        while (currentTable[4] >= scrollPos + visibleCount) {
          scrollRight();
        }
      }
      resetScreen();
      drawBackBuffer(0, 0);
      if (selectable) {
        drawItem(currentTable[4], false, false, true);
      }
      drawOverlay();
      if (scrollable) {
        int span = visibleCount * rowSpacing;
        if (scrollPos > 0) {
          drawIcon(14, 88 - iconWidth(14) / 2, listTop - iconHeight(14) - 1, 0);
        }
        if (scrollPos + visibleCount < itemCount) {
          drawIcon(15, 88 - iconWidth(14) / 2, listTop + span + 1, 0);
        }
      }
      if (scrollMode == 2) {
        // Clips to the list area so markers on rows scrolled out of view are not drawn.
        setClip(0, listTop, 176, visibleCount * rowSpacing);
        for (int i = 0; i < markerCount; i++) {
          // markerRows holds row indices from buildRows, and each marker row gets one sprite frame
          // from Constants.paragraphFrames.
          drawSprites(Constants.paragraphFrames[i], 29, listTop + (markerRows[i] - scrollPos) * rowSpacing);
        }
      }
    }
  }

  /**
   * In the carousel, the old index goes into visibleCount and a slide direction is set. LEFT
   * becomes UP and RIGHT becomes DOWN, so the shared selection code below moves the item. Back
   * (21) in the dialog picks a target from the flags and timer mode; elsewhere it uses table entry
   * [5]. Fire on a selectable list runs the selected item's scene or command.
   */
  private static void onMenuKey(int action) {
    if (currentMode == 125) {
      onPreviewKey(action);
      return;
    }
    if (currentMode == 120 || currentMode == 121) {
      visibleCount = currentTable[4];
      frameStartMillis = System.currentTimeMillis();
      switch (action) {
        case 1:
          slideOffset = -140;
          break;
        case 2:
          action = 1;
          slideOffset = -140;
          break;
        case 5:
          action = 6;
          slideOffset = 140;
          break;
        case 6:
          slideOffset = 140;
          break;
        default:
          frameStartMillis = 0L;
          break;
      }
    }
    if (action == 21) {
      int slot = 0;
      if (currentMode == 128) {
        if (!menuFlagA && !menuFlagB && !menuFlagC) {
          if (menuFlagD) {
            slot = 208;
          } else {
            slot = 12;
          }
        } else if (GameLevel.timerMode == 0) {
          slot = 206;
        } else if (GameLevel.timerMode == 1) {
          if (menuFlagC) {
            slot = 9;
          } else if (menuFlagB) {
            slot = 208;
          }
          saveProgress();
        }
        menuFlagA = false;
        menuFlagB = false;
        menuFlagC = false;
        menuFlagD = false;
        changeScene(slot);
      } else {
        changeScene(currentTable[5]);
      }
    } else if (action == 8 && currentMode == 128 && menuFlagA) {
      if (currentMode == 128) {
        menuFlagA = false;
        menuFlagB = false;
        menuFlagC = false;
        menuFlagD = false;
      }
      changeScene(7);
    } else if (action == 8 && currentMode == 128 && !menuFlagA && !menuFlagB && !menuFlagC && !menuFlagD) {
      changeScene(11);
    }
    if (selectable) {
      switch (action) {
        case 1:
          // Steps the selection back with wrap-around and skips hidden items.
          do {
            if (--currentTable[4] < 0) {
              currentTable[4] = (short) (itemCount - 1);
            }
          } while ((hiddenMask & 1 << currentTable[4]) != 0);
          return;
        case 6:
          do {
            if (++currentTable[4] >= itemCount) {
              currentTable[4] = 0;
            }
          } while ((hiddenMask & 1 << currentTable[4]) != 0);
          return;
        case 8:
          // Item commands follow the item texts, so item i's target is at 6 + itemCount + i.
          changeScene(currentTable[6 + itemCount + currentTable[4]]);
          break;
      }
    }
  }

  /**
   * useRow places the row by index % visibleCount (first layout); otherwise it uses the distance
   * from scrollPos. Focus draws a highlight box, except in the dialog mode.
   */
  private static final void drawItem(int index, boolean useRow, boolean selected, boolean focus) {
    int y = listTop + (useRow ? index % visibleCount : index - scrollPos) * rowSpacing;
    if (selected) {
      setColor(6947077);
    }
    if ((hiddenMask & 1 << index) != 0) {
      return;
    }
    if (focus && currentMode != 128) {
      setColor(11758337);
      drawRect(28, y, 119, 13);
    }
    int rowY = y + textOffsetY;
    switch (scrollMode) {
      case 0:
        drawTextAt(itemFont, currentTable[6 + index], slideOffset, rowY, textAlign);
        break;
      case 2:
        // The row ends one byte before the next row's start, which leaves out the break byte that
        // ended the row.
        drawTextRange(itemFont, textData, segStarts[index], segStarts[index + 1] - 1, slideOffset, rowY, textAlign);
        break;
    }
  }

  /**
   * Text 13 reads as on and text 14 as off.
   */
  private static void drawOnOff(int index, boolean on) {
    drawCell(index, on ? 13 : 14);
  }

  /**
   * Draws right-aligned at listRight, and only for rows that are visible and not hidden.
   */
  private static void drawCell(int index, int text) {
    if ((hiddenMask & 1 << index) != 0) {
      return;
    }
    if (index >= scrollPos && index < scrollPos + visibleCount) {
      int y = listTop + (((index - scrollPos) % visibleCount) * rowSpacing) + textOffsetY;
      drawTextAt(itemFont, text, listRight, y, 2);
    }
  }

  /**
   * Values of 100 or more are modes and smaller ones run as commands right away. Mode 206 also
   * gets the main background reloaded and drawn.
   */
  private static void changeScene(int scene) {
    if (scene >= 100) {
      nextMode = scene;
    } else {
      doCommand(scene);
    }
    if (nextMode == 206) {
      setScene(4); // Back to main BG
      drawMenuBackground();
    }
  }

  private static void updateMenuEntry() {
    drawIntro();
  }

  private static void updateMenuEntry2() {
    drawPreviewFrame();
  }

  private static void enterScene128() {
    gameActive = false;
    setupMenu();
  }

  private static void drawSelectBackground() {
    drawBackBuffer(0, 0);
  }

  /**
   * Same layout as the sound prompt, with text 38 as the question.
   */
  private static void drawExitPrompt() {
    drawImageAtOrigin(3);
    drawImageAt(4, 0, 208 - imageHeight(4), 0);
    drawTextAt(0, 38, 88, 104, 5);
    int bottom = 208 - glyphHeight(0) - 2;
    int right = 176 - measureText(0, 40) - 2;
    drawTextAt(0, 39, 2, bottom, 0);
    drawTextAt(0, 40, right, bottom, 0);
  }

  /**
   * Fire requests quit command 200, which runs a frame later. Back returns to the main menu.
   */
  private static void onExitPromptKey(int action) {
    if (action == 8) {
      nextMode = 200;
    } else if (action == 21) {
      nextMode = 120;
    }
  }

  /**
   * The first two bytes of text 20 give the columns and rows of the character grid. Text 21 holds
   * the characters, and the cell after the last one, at itemCount, acts as delete. Example: 10
   * columns and 4 rows give cells 11 pixels wide, listLeft (176 - 99) >> 1 = 38, row spacing 19
   * and listTop (217 - 57) >> 1 = 80.
   */
  private static void enterEditor() {
    short seg = textOffsets[20];
    visibleCount = textData[seg];
    byte rowsPerPage = textData[seg + 1];
    itemCount = textLength(21) - 1;
    slideOffset = 118 / visibleCount;
    rowSpacing = 96 / (rowsPerPage + 1);
    listLeft = 176 - (visibleCount - 1) * slideOffset >> 1;
    listTop = 217 - (rowsPerPage - 1) * rowSpacing >> 1;
    scrollPos = 0;
    useBackBuffer();
    drawHud(24, 22, 23);
    setColor(11758337);
    drawRect(iconWidth(11) + 12, 44, 176 - iconWidth(11) * 2 - 25, 19);
    drawPanels();
    drawPanels();
    short segB = textOffsets[21];
    for (int i = 0; i <= itemCount; i++) {
      int row = i / visibleCount;
      int col = i % visibleCount;
      int px = listLeft + col * slideOffset;
      int py = listTop + row * rowSpacing + 1;
      // Each character is centred in its cell (flag 1).
      drawTextRange(0, textData, segB + i, segB + i + 1, px, py, 1);
    }
  }

  /**
   * -6 deletes the last character and key 51 toggles debugFlag. At position itemCount the cell acts
   * as delete. Appending is undone if the name would exceed 44 pixels.
   */
  private static void onEditorKey(int keyCode, int action) {
    if (keyCode == -6) {
      if (nameLength > 0) {
        nameLength--;
      }
    } else if (keyCode == 51) {
      if (!GameLevel.debugFlag) {
        GameLevel.debugFlag = true;
      } else {
        GameLevel.debugFlag = false;
      }
    } else {
      switch (action) {
        case 8:
          // Appends the character under the cursor. At the delete cell it removes the last
          // character instead.
          if (scrollPos != itemCount) {
            nameBuffer[nameLength++] = textData[textOffsets[21] + scrollPos];
            if (measureRangeTrimmed(0, nameBuffer, 0, nameLength) > 44) {
              nameLength--;
            }
          } else if (nameLength > 0) {
            nameLength--;
          }
          break;
        case 1:
          // UP and DOWN move a whole row and LEFT and RIGHT one cell, clamped to 0 through
          // itemCount.
          scrollPos = Math.max(scrollPos - visibleCount, 0);
          break;
        case 2:
          scrollPos = Math.max(scrollPos - 1, 0);
          break;
        case 5:
          scrollPos = Math.min(scrollPos + 1, itemCount);
          break;
        case 6:
          scrollPos = Math.min(scrollPos + visibleCount, itemCount);
          break;
        case 21:
          // Stores the typed name and remaining time in the current level's slot, then saves and
          // opens the preview through command 202.
          editRow = GameLevel.currentLevel - 1;
          try {
            levelNameLengths[editRow] = (byte) nameLength;
            System.arraycopy(nameBuffer, 0, levelNames[editRow], 0, nameLength);
            levelTimes[editRow] = GameLevel.remainingTime;
          } catch (Exception e) {
            e.printStackTrace();
          }
          setScene(5);
          nextMode = 202;
          break;
      }
    }
  }

  private static void drawEditorCursor() {
    drawBackBuffer(0, 0);
    int col = scrollPos % visibleCount;
    int row = scrollPos / visibleCount;
    int x = listLeft + col * slideOffset;
    int y = listTop + row * rowSpacing;
    setColor(11758337);
    // The box is centred on the cell's x. The typed name is drawn centred at (88, 53).
    drawRect(x - (slideOffset >> 1), y, slideOffset, 13);
    int seg = textOffsets[21] + scrollPos;
    drawTextRange(0, textData, seg, seg + 1, x, y + 1, 1);
    drawTextRange(0, nameBuffer, 0, nameLength, 88, 53, 5);
  }

  /**
   * A -2 byte ends a row; -5 does the same and records the next row as a marker row. A -1 byte is
   * a break point. When the width passes 118 after a break point, the row is split there and the
   * width up to the break is removed. Example: a break at position 40 starts the next row at 41.
   */
  private static void buildRows() { // splits textSource into rows that fit the box width
    int lineWidth = 0;
    int widthAtBreak = 0;
    int breakAt = -1;
    itemCount = 0;
    markerCount = 0;
    for (int pos = segStarts[0] = textStart; pos < textEnd; pos++) {
      byte ch;
      switch (ch = textSource[pos]) {
        case -5:
          markerRows[markerCount++] = itemCount + 1;
        case -2:
          segStarts[++itemCount] = pos + 1;
          lineWidth = 0;
          widthAtBreak = 0;
          breakAt = -1;
          break;
        case -1:
          widthAtBreak = lineWidth += glyphAdvance(itemFont, ch);
          breakAt = pos;
          break;
        default:
          if ((lineWidth += glyphAdvance(itemFont, ch)) > 118 && breakAt >= 0) {
            segStarts[++itemCount] = breakAt + 1;
            lineWidth -= widthAtBreak;
            breakAt = -1;
          }
      }
    }
    // The closing start is textEnd + 1, so the last row drawn by drawItem ends exactly at textEnd.
    segStarts[++itemCount] = textEnd + 1;
  }

  /**
   * Linear ramp from "from" to "to" over "duration" milliseconds, clamped at the end. Example: lerp(140,
   * 0, 400, 100) = 105.
   */
  private static int lerp(int from, int to, int duration, long elapsed) {
    if (elapsed >= duration) {
      return to;
    }
    // Multiplying before dividing keeps the integer ramp exact at each step.
    return (int) (from + ((to - from) * elapsed / duration));
  }

  /**
   * Counts the leading run of passed levels. When at most one, or all 30, are passed, item 0 of
   * the level menu (continue) is hidden. Example: levels 1 to 4 passed gives maxLevel 5.
   */
  private static void countLevels() {
    int iCount = 0;
    GameLevel.levelCleared[0] = true;
    try {
      for (int i = 0; i < 30; i++) {
        if (GameLevel.levelPassed[i]) {
          iCount++;
        } else {
          break;
        }
      }
      if (iCount <= 1 || iCount >= 30) {
        hiddenMask = 1;
      }
      maxLevel = iCount + 1;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Commands below 100 or from 200 up. Most set nextMode and load the scene images the next mode
   * needs, so the switch happens on a later paint.
   */
  private static void doCommand(int command) {
    switch (command) {
      case 1:
        settingsChanged = true;
        EventDispatcher.dispatchCommand(1);
        break;
      case 2:
        settingsChanged = true;
        EventDispatcher.dispatchCommand(0);
        break;
      case 4:
        changeScene(settingsChanged ? 201 : 120);
        break;
      case 5:
        nextMode = 101;
        // Resumes play with GameLevel state 18 when the cursor sprite already exists, otherwise
        // with 15.
        if (GameLevel.cursorSpriteA == null) {
          GameLevel.queueState(15);
        } else {
          GameLevel.queueState(18);
        }
        break;
      case 7:
        nextMode = 102;
        break;
      case 8:
        saveGame();
        saveProgress();
        nextMode = 130;
        break;
      case 9:
        setScene(4);
        nextMode = 126;
        break;
      case 10:
        setScene(4);
        nextMode = 127;
        break;
      case 11:
        // Resets every level name to text 18 and every time to 0, then opens the options.
        for (int i = 0; i < 30; i++) {
          levelNameLengths[i] = (byte) copyText(18, levelNames[i]);
          levelTimes[i] = 0;
        }
        setScene(5);
        nextMode = 122;
        break;
      case 12:
        setScene(5);
        nextMode = 122;
        break;
      case 200:
        quitApp();
        break;
      case 201:
        saveProgress();
        nextMode = 120;
        break;
      case 202:
        saveProgress();
        nextMode = 206;
        break;
      case 203:
        loadGame();
        GameLevel.currentLevel = GameLevel.savedLevel;
        nextMode = 101;
        break;
      case 204:
        gameActive = false;
        deleteRecord("MJ3D_SV_3093877");
        break;
      case 205:
        // An active game resumes its stage with GameLevel state 14. Otherwise mode 203 goes round
        // tickScene again as a command and loads the saved game.
        nextMode = gameActive ? 101 : 203;
        if (nextMode == 101) {
          Engine.beginStage(backgroundIndex);
          GameLevel.queueState(14);
        } else {
          GameLevel.queueState(15);
        }
        break;
      case 206:
        setScene(5);
        nextMode = 125;
        break;
      case 208:
        backgroundCommand(1);
        setScene(5);
        nextMode = 120;
        break;
      case 209:
        setScene(2);
        nextMode = 128;
        break;
      case 211:
        try {
          // Opens siteUrl through the platform and then shuts the application down.
          App.instance.platformRequest(siteUrl);
          App.instance.destroyApp(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }
  }

  /**
   * Mode 121 draws text 0 right-aligned on rows 0 and 1. Mode 122 shows the sound and vibration
   * settings on rows 1 and 2.
   */
  private static void drawOverlay() {
    switch (currentMode) {
      case 121:
        drawCell(0, 0);
        drawCell(1, 0);
        break;
      case 122:
        drawOnOff(1, soundOn);
        drawOnOff(2, vibeOn);
        break;
    }
  }

  /**
   * Runs once per mode change, before currentMode is updated, so branches can test the mode being
   * left. Example: 101 to 120 reloads all images and selects item 0.
   */
  private static void updateScene() {
    hiddenMask = 0;
    switch (nextMode) {
      case 101:
        setScene(0);
        gameActive = true;
        gameRunning = true;
        hasSave = false;
        // Starting play discards any stored game.
        deleteRecord("MJ3D_SV_3093877");
        stopClip();
        musicStarted = false;
        break;
      case 102:
        enterEditor();
        break;
      case 120:
        // Item 0 (continue) is hidden when there is nothing to continue, and bit 32 hides the site
        // link without a profile.
        if (!hasSave && !gameActive) {
          hiddenMask = 1;
        }
        if (!hasProfile) {
          hiddenMask |= 32;
        }
        if (currentMode == 101) {
          setScene(5);
          pendingSelect = 0;
        }
        if (!musicStarted && soundOn) {
          playClip(0);
          musicStarted = true;
        }
        break;
      case 121:
        countLevels();
        if (currentMode == 125) {
          Engine.endStage();
          setScene(5);
        }
        if (!musicStarted && soundOn) {
          playClip(0);
          musicStarted = true;
        }
        gameActive = false;
        if (hasSave) {
          hasSave = false;
          deleteRecord("MJ3D_SV_3093877");
        }
        break;
      case 122:
        settingsChanged = false;
        break;
    }
    // Modes 125..127 start play. The background cycles through 9, 10 and 11 and starts at 9 from
    // any lower value.
    if (nextMode == 125) {
      if (backgroundIndex < 9) {
        backgroundIndex = 9;
      } else {
        backgroundIndex++;
        if (backgroundIndex > 11) {
          backgroundIndex = 9;
        }
      }
      stopClip();
      musicStarted = false;
      updateMenuEntry();
    } else if (nextMode == 126) {
      if (backgroundIndex < 9) {
        backgroundIndex = 9;
      } else {
        backgroundIndex++;
        if (backgroundIndex > 11) {
          backgroundIndex = 9;
        }
      }
      resetScreen();
      firstPaint = true;
      GameLevel.timerMode = 1;
      // A new game chosen from the level menu clears all progress except level 1.
      if (currentMode == 121) {
        GameLevel.currentLevel = 1;
        for (int i = 0; i < 30; i++) {
          GameLevel.levelPassed[i] = false;
        }
        GameLevel.levelPassed[0] = true;
      }
      menuFlagA = false;
      menuFlagB = false;
      menuFlagC = false;
      menuFlagD = false;
    } else if (nextMode == 127) {
      if (backgroundIndex < 9) {
        backgroundIndex = 9;
      } else {
        backgroundIndex++;
        if (backgroundIndex > 11) {
          backgroundIndex = 9;
        }
      }
      // Continuing starts at the first level not yet passed.
      GameLevel.currentLevel = maxLevel;
      resetScreen();
      firstPaint = true;
      GameLevel.timerMode = 1;
      menuFlagA = false;
      menuFlagB = false;
      menuFlagC = false;
      menuFlagD = false;
    } else if (nextMode == 128) {
      setScene(2);
      enterScene128();
    } else {
      // Mode 130 only draws its prompt each frame. Every other mode of 120 or more builds its menu
      // here.
      if (nextMode != 130) {
        if (nextMode >= 120) {
          setupMenu();
        }
      }
    }
    currentMode = nextMode;
    System.gc();
  }

  /**
   * The splash mode gets only the raw key code. Mode 125 is passed on to onMenuKey, which hands it
   * to onPreviewKey.
   */
  private static void routeKey(int keyCode, int action) {
    switch (currentMode) {
      case 100:
        onKeyStart(keyCode);
        return;
      case 101:
        onGameKey(keyCode, action);
        return;
      case 102:
        onEditorKey(keyCode, action);
        return;
      case 130:
        onExitPromptKey(action);
        return;
      default:
        if (currentMode >= 120) {
          onMenuKey(action);
        }
    }
  }

  /**
   * Does one thing per paint: a queued command, a mode change, or one frame of the current mode. A
   * nextMode of 200 or more is deferred, so the menu background is painted on this frame and the
   * command runs on the next.
   */
  private static void tickScene() {
    if (queuedCommand != 0) {
      doCommand(queuedCommand);
      queuedCommand = 0;
    } else if (nextMode != 0) {
      if (nextMode >= 200) {
        queuedCommand = nextMode;
        drawMenuBackground();
      } else {
        updateScene();
      }
      nextMode = 0;
      // Keys held through a mode change are dropped so they do not act in the new mode.
      pressedKeys = 0;
    } else {
      switch (currentMode) {
        case 100:
          updateStep();
          break;
        case 101:
          updateGame();
          drawGame();
          break;
        case 102:
          drawEditorCursor();
          break;
        case 125:
          updateMenuEntry2();
          break;
        case 126:
        case 127:
          drawTimedSplash();
          break;
        case 128:
          drawSelectBackground();
          break;
        case 130:
          drawExitPrompt();
          break;
        default:
          drawMenu();
      }
    }
  }

  /**
   * Record layout: sound, vibration, 30 name lengths, then 30 times a 30-byte name and an int
   * time, the name length byte, the typed name, 30 cleared flags and 30 passed flags. loadProgress
   * reads them in the same order.
   */
  private static void saveProgress() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBoolean(soundOn);
      out.writeBoolean(vibeOn);
      out.write(levelNameLengths);
      for (int i = 0; i < 30; i++) {
        out.write(levelNames[i]);
        out.writeInt(levelTimes[i]);
      }
      // DataOutputStream.write(int) writes only the low byte, matching the single-byte read in
      // loadProgress.
      out.write(nameLength);
      out.write(nameBuffer, 0, nameLength);
      for (int i = 0; i < 30; i++) {
        out.writeBoolean(GameLevel.levelCleared[i]);
      }
      for (int i = 0; i < 30; i++) {
        out.writeBoolean(GameLevel.levelPassed[i]);
      }
      saveRecord("MJ3D_ST_3093877", bytes);
    } catch (Exception e) {
    }
  }

  private static void loadProgress() {
    try {
      DataInputStream stream;
      // With no record, openRecord returns null and this line throws, so the defaults in the catch
      // block apply.
      soundOn = (stream = openRecord("MJ3D_ST_3093877")).readBoolean();
      vibeOn = stream.readBoolean();
      stream.read(levelNameLengths);
      for (int i = 0; i < 30; i++) {
        stream.read(levelNames[i]);
        levelTimes[i] = stream.readInt();
      }
      nameLength = stream.read();
      stream.read(nameBuffer, 0, nameLength);
      GameLevel.levelCleared = new boolean[30];
      GameLevel.levelPassed = new boolean[30];
      for (int i = 0; i < 30; i++) {
        GameLevel.levelCleared[i] = stream.readBoolean();
      }
      for (int i = 0; i < 30; i++) {
        GameLevel.levelPassed[i] = stream.readBoolean();
      }
      // Level 1 is always cleared and passed after a successful load.
      GameLevel.levelCleared[0] = true;
      GameLevel.levelPassed[0] = true;
    } catch (Exception e) {
      // Defaults: every name becomes text 18, every time 0, and sound and vibration are on.
      for (int i = 0; i < 30; i++) {
        levelNameLengths[i] = (byte) copyText(18, levelNames[i]);
        levelTimes[i] = 0;
      }
      soundOn = true;
      vibeOn = true;
    }
  }

  /**
   * Hiding during play saves progress and the game, then returns to the main menu through command
   * 208.
   */
  private static void handleHide() {
    pressedKeys = 0;
    if (currentMode == 101) {
      saveProgress();
      saveGame();
      nextMode = 208;
    }
  }

  /**
   * Loads "/s/" plus the index plus ".mid", sets the volume to 75 and pauses 100 ms between
   * players. A failure leaves the slot null; a later start on it throws, and playClip ignores
   * that.
   */
  private static void initPlayers() { // prefetches the MIDI players
    for (int i = 0; i < 3; i++) {
      if (playerStarted[i] == 0) {
        try {
          Player player = Manager.createPlayer(openResource(new StringBuffer().append("/s/").append(i).append(".mid").toString()), "audio/midi");
          players[i] = player;
          player.prefetch();
          ((VolumeControl) player.getControl("VolumeControl")).setLevel(75);
          Thread.sleep(100L);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Stops whatever is playing so the new setting takes effect at once.
   */
  public static final void toggleSound() {
    soundOn = !soundOn;
    stopClip();
  }

  public static final void toggleVibe() {
    vibeOn = !vibeOn;
    stopClip();
  }

  /**
   * Vibrates for the clip's length when vibration is on. When sound is on it stops the previous
   * clip first and records the index for stopClip.
   */
  public static final void playClip(int index) {
    if (index < 0) {
      return;
    }
    if (vibeOn) {
      try {
        int millis;
        if ((millis = vibeMillis[index]) != 0) {
          App.display.vibrate(millis);
        }
      } catch (Exception e) {
      }
    }
    if (soundOn) {
      stopClip();
      try {
        players[index].start();
      } catch (Exception e) {
      }
      currentPlayer = index;
    }
  }

  private static void stopClip() {
    try {
      players[currentPlayer].stop();
    } catch (Exception e) {
    }
    // After this, stopClip indexes players[-1], which throws and is ignored.
    currentPlayer = -1;
  }

  /**
   * Checks the profile and prefetches audio before the loader thread starts.
   */
  public MainCanvas() {
    instance = this;
    hasProfile = checkProfile();
    initPlayers();
    startThread(1);
  }

  public final void paint(Graphics g) {
    screenGraphics = g;
    resetScreen();
    try {
      tickScene();
    } catch (Exception e) {
      e.printStackTrace();
    }
    paintDone = true;
    // A key pressed and released within one frame still counts for that frame before its bit is
    // removed.
    pressedKeys &= ~releasedKeys;
    releasedKeys = 0;
    // Once loading is done, each paint requests the next, which drives the main loop.
    if (ready) {
      repaint();
    }
  }

  /**
   * Clears pendingTask at once so startThread can hand out another task.
   */
  public final void run() {
    int task = pendingTask;
    pendingTask = 0;
    switch (task) {
      case 1:
        loadAll();
        ready = true;
        repaint();
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    int action = mapKeyAction(keyCode);
    // The splash mode records no action bits, but routeKey still receives the raw key.
    if (currentMode != 100) {
      pressedKeys |= 1 << action;
    }
    routeKey(keyCode, action);
  }

  public final void keyReleased(int keyCode) {
    // Bits are collected here and removed from pressedKeys only at the end of the next paint.
    if (currentMode != 100) {
      releasedKeys |= 1 << mapKeyAction(keyCode);
    }
  }

  public final void hideNotify() {
    handleHide();
  }
}
