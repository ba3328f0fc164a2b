/*
 * Runs a MIDP game canvas as a static state machine. A loader thread started from the constructor
 * reads the packed resource "/d" (config bytes, bitmap font, text table, frame tables, menu
 * regions) and the stored settings, then repaints forever, so each paint call advances one frame
 * through updateFrame. setScreen and changeState write nextScreen or pendingAction; the next frame
 * either runs an action code (200 and up, one frame late) or calls enterState, which builds the
 * screen once before per-frame painting resumes. All drawing goes through the shared drawTarget,
 * switched among the real screen, a 240x320 back buffer of static menu art and a 122x130 scene
 * image. Keys become action bits in keysDown with a 450 ms expiry and are dispatched by
 * currentScreen, while settings, best times and a resumable game live in two single-record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Keeps no per-instance state beyond the Canvas itself: every field and helper is static, and
 * instance is set in the constructor so static code can call repaint, serviceRepaints and
 * getGameAction.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Graphics handed to the latest paint call; it is valid only while that paint runs, which is
     * why paint re-runs beginScreenPaint each time.
     */
    public static Graphics screenGraphics;
    /**
     * Every drawing helper here draws through this one target, so callers must pick the surface
     * first with beginScreenPaint, beginBackBufferPaint or beginSceneBufferPaint; a helper that
     * switches it, such as drawMenuBackground, leaves it switched.
     */
    public static Graphics drawTarget;
    /**
     * Off-screen copy of static art (menu frames, list rows, name grid); screens paint it once on
     * entry and blit it at 0,0 every frame, so only moving parts are redrawn per frame.
     */
    public static final Image backBuffer = Image.createImage(240, 320);
    public static final Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * Graphics of the current sceneImage; replaced whenever paintPyramide creates a new scene
     * image.
     */
    public static Graphics sceneGraphics;

    /**
     * Resets the clip to the full 240x320 screen because scrolling, carousel and scene code narrow
     * it.
     */
    public static final void beginScreenPaint() {
        drawTarget = screenGraphics;
        setClipRect(0, 0, 240, 320);
    }

    private static void beginBackBufferPaint() {
        drawTarget = backBufferGraphics;
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Unlike the other two selectors this keeps whatever clip the scene Graphics already has.
     */
    private static void beginSceneBufferPaint() {
        drawTarget = sceneGraphics;
    }

    private static void drawBackBuffer(int x, int y) {
        drawTarget.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sprite tables filled by loadFrames. The first six arrays describe sub-images (source image
     * id, rectangle, transform) and share one index; frameStartIndex gives each frame its first
     * entry in framePartIndex, and framePartIndex with the two offset arrays lists, per placed
     * part, which sub-image to draw and at what offset.
     */
    public static byte images_partImageIds[];
    public static byte images_partSrcX[];
    public static byte images_partSrcY[];
    public static byte images_partWidths[];
    public static byte images_partHeights[];
    public static short images_partTransforms[];
    public static short images_frameStartIndex[];
    public static byte images_partOffsetX[];
    public static byte images_partOffsetY[];
    public static short images_framePartIndex[];
    /**
     * Cache of images loaded by index from resources "/i<n>"; slots are filled by loadImage and
     * emptied by unloadImage and releaseSceneImages.
     */
    public static Image images[] = new Image[100];

    /**
     * Reads three count-prefixed blocks in a fixed order: sub-images, frame start indexes, then
     * placed parts; the third count sizes framePartIndex and both offset arrays. A read failure is
     * logged and leaves the tables not yet read unchanged.
     */
    private static void loadFrames(DataInputStream dataInputStream) {
        try {
            short primitiveCount = dataInputStream.readShort();
            System.out.println(primitiveCount + " subs.");
            images_partImageIds = readByteArray(dataInputStream, primitiveCount);
            images_partSrcX = readByteArray(dataInputStream, primitiveCount);
            images_partSrcY = readByteArray(dataInputStream, primitiveCount);
            images_partWidths = readByteArray(dataInputStream, primitiveCount);
            images_partHeights = readByteArray(dataInputStream, primitiveCount);
            images_partTransforms = readShortArray(dataInputStream, primitiveCount);
            primitiveCount = dataInputStream.readShort();
            System.out.println(primitiveCount + " frames.");
            images_frameStartIndex = readShortArray(dataInputStream, primitiveCount);
            primitiveCount = dataInputStream.readShort();
            System.out.println(primitiveCount + " parts.");
            images_framePartIndex = readShortArray(dataInputStream, primitiveCount);
            images_partOffsetX = readByteArray(dataInputStream, primitiveCount);
            images_partOffsetY = readByteArray(dataInputStream, primitiveCount);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Dev.loadFrames: " + exception.toString());
        }
    }

    // shift used by shiftValue: index 1 centres, index 2 aligns right/bottom
    private static final int shiftAmounts[] = {
            31, 1, 0
    };
    /**
     * Set by loadSiteUrlFlag from an application property and opened by changeState action 211.
     */
    public static String siteUrl;
    /**
     * Loading-screen state driven by initLoading, updateTimers, paintState and waitForTimeout; it
     * starts at 8 so a paint before loading begins fills the screen white.
     */
    private static int loadState = 8;

    /**
     * Loads a slot only when it is empty, so repeated calls cost nothing; a missing or bad
     * resource is logged and the slot stays null.
     */
    private static void loadImage(int imageIndex) {
        try {
            if (images[imageIndex] == null) {
                images[imageIndex] = Image.createImage("/i" + imageIndex);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Dev.loadImage: " + exception.toString());
        }
    }

    /**
     * Copies one stored chunk into PNG layout: the stream holds a signed 16-bit body length, the
     * body and four more bytes, and the output gets the length as a 32-bit int, the given type
     * code, then those bytes. A length of -1 marks an absent chunk and writes nothing; because the
     * length is a short, a body cannot exceed 32767 bytes.
     */
    private static final void copyChunk(DataInputStream dataInputStream, DataOutputStream dataOutputStream, int chunkType) throws Exception {
        short length = dataInputStream.readShort();
        if (length == -1) {
            return;
        } else {
            byte data[] = new byte[length + 4];
            dataInputStream.readFully(data);
            dataOutputStream.writeInt(length);
            dataOutputStream.writeInt(chunkType);
            dataOutputStream.write(data);
            return;
        }
    }

    // rebuilds a PNG file from the stored chunk bodies
    private static final Image readImageBlock(DataInputStream dataInputStream) throws Exception {
        // Writes a fixed eight-byte header, then four optional chunks in a fixed order, each typed
        // by the constant passed to copyChunk, then a fixed twelve-byte closing block, and decodes
        // the assembled bytes with Image.createImage. The stream must sit exactly at the first
        // chunk length, and it is left just after the fourth chunk.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(-1991225785);
        dataOutputStream.writeInt(218765834);
        copyChunk(dataInputStream, dataOutputStream, 1229472850);
        copyChunk(dataInputStream, dataOutputStream, 1347179589);
        copyChunk(dataInputStream, dataOutputStream, 1951551059);
        copyChunk(dataInputStream, dataOutputStream, 1229209940);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(1229278788);
        dataOutputStream.writeInt(-1371381630);
        // Requests a collection before decoding, when the byte copy and the new image must both
        // fit in memory.
        System.gc();
        return Image.createImage(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
    }

    /**
     * Dropping the reference lets the image be collected; later draws of this slot need loadImage
     * first.
     */
    private static void unloadImage(int imageIndex) {
        images[imageIndex] = null;
        System.gc();
    }

    private static void drawImageAt(int imageIndex, int x, int y, int flags) {
        drawTarget.drawImage(images[imageIndex], x, y, flags);
    }

    private static void drawImageFull(int imageIndex) {
        drawTarget.drawImage(images[imageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the offset that aligns a box of the given size: index 0 shifts by 31, giving 0 for
     * any non-negative width, index 1 gives -width/2 and index 2 gives -width. For width 80 that
     * is 0, -40 and -80.
     */
    private static int shiftValue(int index, int width) {
        return -(width >>> shiftAmounts[index]);
    }

    /**
     * Draws a frame by walking framePartIndex from the frame's start entry; each entry names a
     * sub-image whose rectangle and transform are drawn at x,y plus that entry's own offsets. The
     * source image of every part must already be loaded, since getImage only reads the cache.
     */
    private static void drawFrame(int frameIndex, int x, int y) {
        int partIndex = images_frameStartIndex[frameIndex];
        int currentImageIndex = 0;
        do {
            // A negative entry ends the frame's part list, so the tables must place one after
            // every frame.
            if ((currentImageIndex = images_framePartIndex[partIndex]) < 0) {
                return;
            }
            drawTarget.drawRegion(getImage(images_partImageIds[currentImageIndex]), images_partSrcX[currentImageIndex], images_partSrcY[currentImageIndex], images_partWidths[currentImageIndex], images_partHeights[currentImageIndex], images_partTransforms[currentImageIndex], x + images_partOffsetX[partIndex], y + images_partOffsetY[partIndex], Graphics.TOP | Graphics.LEFT);
            partIndex++;
        } while (true);
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        drawTarget.setClip(x, y, width, height);
    }

    private static void setColor(int color) {
        drawTarget.setColor(color);
    }

    private static void fillRect(int x, int y, int width, int height) {
        drawTarget.fillRect(x, y, width, height);
    }

    private static void drawRect(int x, int y, int w, int h) {
        drawTarget.drawRect(x, y, w, h);
    }

    /**
     * Sized bytes read first from "/d"; checkPlatform compares them with an application property.
     */
    public static byte configData[];
    /**
     * Time after which the loading screens may move on; initLoading sets it to now plus
     * loadingTimeout.
     */
    public static long timeoutDeadline;
    public static long loadingTimeout = 3000L; //只是为了显示LOGO用

    /**
     * Text table: text i occupies textData from textOffsets[i] up to but not including
     * textOffsets[i+1], so there is one more offset than texts. Bytes are used as glyph indices
     * and layout markers, not decoded as characters.
     */
    public static short textOffsets[];
    public static byte textData[];

    /**
     * Both counts are read as unsigned 16-bit values; the offsets come first and the bytes second.
     */
    private static void loadText(DataInputStream dataInputStream) throws Exception {
        textOffsets = readShortArray(dataInputStream, dataInputStream.readUnsignedShort());
        textData = readByteArray(dataInputStream, dataInputStream.readUnsignedShort());
        Engine.printLine("numtexts=" + textOffsets.length);
    }

    /**
     * Relies on the extra offset entry; the last valid index is textOffsets.length - 2.
     */
    private static int textLength(int index) {
        return textOffsets[index + 1] - textOffsets[index];
    }

    /**
     * Copies text index into data from position 0 and returns its length; data must hold that many
     * bytes, as the 30-byte rows of savedNames do for text 18.
     */
    private static int copyText(int index, byte data[]) {
        int len = textLength(index);
        System.arraycopy(textData, textOffsets[index], data, 0, len);
        return len;
    }

    /**
     * Writes the decimal digits of value into buffer as the numbers 0 to 9, which serve directly
     * as glyph indices, and returns the digit count. The first loop counts digits so the second
     * can fill from the right: 305 gives 3 and [3, 0, 5], and 0 gives 1 and [0].
     */
    private static int writeDecimal(byte buffer[], int value) {
        int digits = 0;
        int rem = value;
        do {
            ++digits;
            rem /= 10;
        } while (rem != 0);
        int idx = digits;
        rem = value;
        do {
            buffer[--idx] = (byte) (rem % 10);
            rem /= 10;
        } while (idx > 0);
        return digits;
    }

    /**
     * Per-font glyph tables with a single slot, font 0, which is the only index the code passes
     * (menuFonts holds only zeros). Each glyph has a source position in the font image and a
     * width, and all glyphs share the font's height.
     */
    private static final short glyphSrcX[][] = new short[1][];
    private static final short glyphSrcY[][] = new short[1][];
    private static final byte glyphWidths[][] = new byte[1][];
    private static final byte fontHeights[] = new byte[1];
    /**
     * Advance for bytes that have no glyph (-12 to -1), before the spacing offset is added.
     */
    private static final byte fontBase[] = new byte[1];
    /**
     * Stored as 1 minus the file's value and added to every advance; measureText subtracts it once
     * so the spacing after the last glyph is not counted.
     */
    private static final byte fontAdvanceOffsets[] = new byte[1];
    private static final Image fontImages[] = new Image[1];

    /**
     * Loads a font only once: a later call for an index that already has an image returns without
     * reading, so the stream is not advanced. The glyph count is an unsigned byte, so at most 255
     * glyphs, and the font image follows the metrics as a packed PNG block.
     */
    private static void loadFont(DataInputStream dataInputStream, int fontIndex) throws Exception {
        if (fontImages[fontIndex] == null) {
            int glyphCount;
            glyphSrcX[fontIndex] = readShortArray(dataInputStream, glyphCount = dataInputStream.readUnsignedByte());
            glyphSrcY[fontIndex] = readShortArray(dataInputStream, glyphCount);
            glyphWidths[fontIndex] = readByteArray(dataInputStream, glyphCount);
            fontHeights[fontIndex] = dataInputStream.readByte();
            fontBase[fontIndex] = dataInputStream.readByte();
            fontAdvanceOffsets[fontIndex] = (byte) (1 - dataInputStream.readByte());
            System.out.println(" Available " + dataInputStream.available() + " bytes of stream");
            fontImages[fontIndex] = readImageBlock(dataInputStream);
        }
    }

    /**
     * Returns the horizontal step for one text byte. Bytes -128 to -13 are taken as unsigned glyph
     * indices 128 to 243 (-20 becomes 236); bytes -12 to -1 have no glyph and step by fontBase;
     * other bytes step by their glyph width. Every step adds the font's spacing offset.
     */
    private static int glyphAdvance(int fontIndex, int i) {
        if (i <= -13) {
            i &= 0xff;
        }
        return i >= 0 ? glyphWidths[fontIndex][i] + fontAdvanceOffsets[fontIndex] : fontBase[fontIndex] + fontAdvanceOffsets[fontIndex];
    }

    /**
     * Draws one glyph with its top-left at x,y and returns the same step as glyphAdvance, so
     * callers add the result to x. Bytes -12 to -1 draw nothing but still advance.
     */
    private static final int drawGlyph(int fontIndex, int glyphIndex, int x, int y) {
        if (glyphIndex <= -13) {
            glyphIndex &= 0xff;
        }
        if (glyphIndex >= 0) {
            drawTarget.drawRegion(fontImages[fontIndex], glyphSrcX[fontIndex][glyphIndex], glyphSrcY[fontIndex][glyphIndex], glyphWidths[fontIndex][glyphIndex], fontHeights[fontIndex], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return glyphAdvance(fontIndex, glyphIndex);
    }

    /**
     * Width including the spacing after the last glyph; measureString gives the tighter width.
     */
    private static int stringWidth(int fontIndex, int textIndex) {
        return sumAdvances(fontIndex, textData, textOffsets[textIndex], textOffsets[textIndex + 1]);
    }

    private static int sumAdvances(int fontIndex, byte data[], int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++)
            sum += glyphAdvance(fontIndex, data[i]);

        return sum;
    }

    private static int measureText(int fontIndex, byte data[], int start, int end) {
        return sumAdvances(fontIndex, data, start, end) - fontAdvanceOffsets[fontIndex];
    }

    public static final int measureString(int fontIndex, int textIndex) {
        return measureText(fontIndex, textData, textOffsets[textIndex], textOffsets[textIndex + 1]);
    }

    public static final int fontHeight(int fontIndex) {
        return fontHeights[fontIndex];
    }

    /**
     * Flags follow drawTextRun: 5 centres the text on x,y, 0 places its top-left corner there.
     */
    public static final void drawText(int fontIndex, int textIndex, int x, int y, int flags) {
        drawTextRun(fontIndex, textData, textOffsets[textIndex], textOffsets[textIndex + 1], x, y, flags);
    }

    // flags: low two bits select horizontal alignment, the bits above select vertical alignment
    private static void drawTextRun(int fontIndex, byte data[], int start, int end, int x, int y, int flags) {
        // Horizontal alignment needs the run's width, so the run is measured first; for a 60-pixel
        // run with flags 1 drawing starts at x - 30.
        if ((flags & 3) != 0) {
            x += shiftValue(flags & 3, measureText(fontIndex, data, start, end));
        }
        // Any value above 3 carries vertical bits: flags 8 gives 2, moving y up by the font height
        // so y is the text's bottom, and flags 10 also right-aligns. flags >>> 2 must stay within
        // 0 to 2, the range of shiftAmounts.
        if (flags > 3) {
            y += shiftValue(flags >>> 2, fontHeight(fontIndex));
        }
        for (int i = start; i < end; i++)
            x += drawGlyph(fontIndex, data[i], x, y);

    }

    /**
     * Formats number into a fresh 10-byte glyph buffer, enough for any int's digits, and draws it
     * as one run so alignment flags apply to the whole number.
     */
    public static final void drawNumber(int fontIndex, int number, int x, int y, int flags) {
        byte data[] = new byte[10];
        drawTextRun(fontIndex, data, 0, writeDecimal(data, number), x, y, flags);
    }

    /**
     * Opens a resource through the application instance's class and wraps it for typed big-endian
     * reads.
     */
    private static DataInputStream openResource(String fileName) {
        InputStream inputStream;
        inputStream = App.instance.getClass().getResourceAsStream(fileName);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    /**
     * readFully either fills the whole array or throws, so a truncated stream fails here instead
     * of leaving trailing zeros.
     */
    private static byte[] readByteArray(DataInputStream dataInputStream, int length) throws Exception {
        byte data[] = new byte[length];
        dataInputStream.readFully(data);
        return data;
    }

    /**
     * Reads length big-endian 16-bit values one by one.
     */
    private static short[] readShortArray(DataInputStream dataInputStream, int length) throws Exception {
        short data[] = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = dataInputStream.readShort();
        }
        return data;
    }

    /**
     * Each store keeps its data in record 1, the first record added to a freshly created store,
     * which writeRecord ensures by deleting the store before adding. Any failure, including a
     * missing store, returns null.
     */
    private static DataInputStream readRecord(String recordName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            } finally {
                // getRecord copies the bytes into the returned stream before the finally closes
                // the store.
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Replaces the whole store with a single record holding the buffer's bytes; errors are
     * ignored, and if they come after the delete no store remains.
     */
    private static void writeRecord(String recordName, ByteArrayOutputStream byteArrayOutputStream) {
        try {
            deleteRecord(recordName);
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            try {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Ignores the exception for a store that does not exist, so it can run before every write and
     * on resets.
     */
    private static void deleteRecord(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception exception) {
        }
    }

    /**
     * Called from the loader thread: clears frameReady, asks for a paint and yields until paint
     * has finished an updateFrame and set the flag, so the loading state just set is drawn before
     * loading continues.
     */
    private static void repaintAndWait() {
        frameReady = false;
        instance.repaint();
        instance.serviceRepaints();
        while (!frameReady)
            Thread.yield();
    }

    /**
     * Hand-off slot between runInThread and run: non-zero while a started thread has not yet read
     * its command.
     */
    public static int threadCommand = 0;

    /**
     * Waits until any earlier thread has taken its command, then starts a new thread on the
     * canvas; run reads and clears threadCommand as its first step.
     */
    private static void runInThread(int command) {
        while (threadCommand != 0) {
            Thread.yield();
        }
        threadCommand = command;
        Thread thread = new Thread(instance);
        thread.start();
    }

    /**
     * Stops music first, then asks the application to exit; failures are only logged.
     */
    private static void exitApp() {
        stopSound();
        try {
            App.instance.requestExitQuietly(false);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Dev.terminate: " + exception.toString());
        }
    }

    /**
     * Returns the cached image, which is null when the slot is not loaded.
     */
    private static Image getImage(int imageIndex) {
        return images[imageIndex];
    }

    /**
     * Needs the slot loaded; image 4 is anchored to the bottom edge at 320 minus this height.
     */
    private static int getImageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }


    /**
     * Set by the constructor; static painting and key code reach repaint, serviceRepaints and
     * getGameAction through it.
     */
    public static GameCanvas instance;

    /**
     * Reads a signed byte as a length, so 0 to 127, and then that many bytes. On an I/O error it
     * returns the partly filled array, or null if the length itself could not be read.
     */
    private static byte[] readSizedBytes(DataInputStream dataInputStream) {
        byte data[] = null;
        try {
            data = new byte[dataInputStream.readByte()];
            int i = 0;
            int j;
            do {
                if (i >= (j = data.length))
                    break;
                data[i] = dataInputStream.readByte();
                i++;
            } while (true);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            Engine.printLine("");
        }
        return data;
    }

    /**
     * Reads an application property whose key is built from the byte array and compares it,
     * ignoring case, with configData; if they differ the application is asked to exit. configData
     * must be read first.
     */
    private static void checkPlatform() {
        byte nameBytes[] = {
                109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116,
                102, 111, 114, 109
        };
        byte propBytes[] = {
                80, 108, 97, 116, 102, 111, 114, 109
        };
        new String(nameBytes);
        String key = new String(propBytes);
        String val = ((MIDlet) App.instance).getAppProperty(key).toLowerCase();
        String cfg = new String(configData).toLowerCase();
        if (cfg.compareTo(val) != 0) {
            App.instance.requestExitQuietly(false);
        }
    }

    /**
     * Stores the application property named by the byte array in siteUrl and reports whether it
     * exists; the constructor keeps the result in siteUrlPresent, which enables or disables
     * main-menu item 5.
     */
    private static boolean loadSiteUrlFlag() {
        byte nameBytes[] = {
                109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 114, 111, 102,
                105, 108, 101, 115
        };
        byte propBytes[] = {
                83, 105, 116, 101, 85, 82, 76
        };
        String key = new String(propBytes);
        siteUrl = ((MIDlet) App.instance).getAppProperty(key);
        if (siteUrl != null)
            return true;
        else
            return false;
    }

    /**
     * Converts a raw key code into the action number used everywhere else: -7 becomes 21, -5
     * becomes 8, and -6 becomes 20 during play (screen 101) but 8 elsewhere. Other codes go
     * through getGameAction, so MIDP values apply: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE, and 0
     * for keys with no action.
     */
    private static int mapKeyCode(int keyCode) {
        int i = 0;
        switch (keyCode) {
            default:
                try {
                    i = instance.getGameAction(keyCode);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;

            case -7:
                i = 21;
                break;

            case -6:
            {
                if (currentScreen == 101) {
                    i = 20;
                    break;
                }
                i = 8;
            }
            break;

            case -5:
                i = 8;
                break;
        }
        return i;
    }

    /**
     * Loading sequence for the loader thread, where order matters. configData is the first item in
     * "/d" and checkPlatform needs it; the font and text tables must be in place before
     * loadSettings (its fallback copies text 18) and computeLayout (which needs the font height
     * and menu regions); each block is read from wherever the previous one ended. updateTimers
     * between steps lets the loading screens advance while work continues.
     */
    private static void loadAll() {
        DataInputStream dataInputStream;
        dataInputStream = openResource("/d");
        configData = readSizedBytes(dataInputStream);
        checkPlatform();
        // Shows image 0 and starts the minimum display time before the heavier loads.
        initLoading();
        try {
            loadFont(dataInputStream, 0);
            updateTimers();
            loadText(dataInputStream);
            updateTimers();
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Load.doLoad: " + exception.toString());
        }
        loadSettings();
        updateTimers();
        loadFrames(dataInputStream);
        updateTimers();
        readMenuLayout(dataInputStream);
        try {
            dataInputStream.close();
        } catch (Exception exception) {
        }
        updateTimers();
        computeLayout();
        // Only the save record's existence is checked here; its contents are read by
        // loadGameState.
        hasSaveRecord = readRecord("MJ3D_SV_2033096") != null;
        // Blocks until the deadline and sets the loading state that shows or skips the sound
        // prompt.
        waitForTimeout();
        // With sound off the prompt is skipped and the main menu, screen 120, is entered on the
        // next frame; otherwise handleSoundPromptKey moves on.
        if (!soundOn) {
            nextScreen = 120;
        }
    }

    /**
     * Answers the prompt drawn in loading state 7: key -6 turns sound on and -7 turns it off, each
     * saved before going to screen 120. Keys are ignored while sound is off, the case in which
     * loadAll skips the prompt.
     */
    private static void handleSoundPromptKey(int keyCode) {
        if (!soundOn)
            return;
        if (loadState == 7) {
            if (keyCode == -6) {
                soundOn = true;
                saveSettings();
                nextScreen = 120;
            } else if (keyCode == -7) {
                soundOn = false;
                saveSettings();
                nextScreen = 120;
            }
        }
    }

    /**
     * Paints image 0 synchronously through repaintAndWait (paintState draws it in state 0 and
     * moves to 3), then frees it; timeoutDeadline is measured from after that paint.
     */
    private static final void initLoading() {
        loadImage(0);
        loadState = 0;
        repaintAndWait();
        unloadImage(0);
        timeoutDeadline = System.currentTimeMillis() + loadingTimeout;
    }

    public static int frameCounter = 0;

    /**
     * Called between loading steps; once the deadline has passed in states 1, 5 or 7 it forces a
     * paint so paintState can run.
     */
    private static void updateTimers() {
        frameCounter++;
        if (loadState == 1 && System.currentTimeMillis() > timeoutDeadline) {
            loadState = 2;
            repaintAndWait();
        }
        if (loadState == 7 && System.currentTimeMillis() > timeoutDeadline) {
            repaintAndWait();
        }
        if (loadState == 5 && System.currentTimeMillis() > timeoutDeadline) {
            repaintAndWait();
        }
    }

    /**
     * Runs only while currentScreen is 100. States 0 and 2 draw a splash image and switch to 3,
     * which draws nothing more; state 6 draws the sound prompt and switches to 7; state 8 fills
     * white. States 4 and 5 return before the switch.
     */
    private static void paintState() {
        if (loadState == 5 || loadState == 4) {
            return;
        }
        switch (loadState) {
            case 0:
                loadState = 3;
                drawImageFull(0);
                return;

            default:
                return;

            case 2:
                loadState = 3;
                drawImageFull(1);
                return;

            case 4:
                loadState = 5;
                drawImageFull(3);
                return;

            case 6:
                loadState = 7;
                drawImageFull(3);
                drawImageAt(4, 0, 320 - getImageHeight(4), 0);
                // Text 37 is centred on the screen (flags 5), with texts 39 and 40 in the bottom
                // corners two pixels from the edges.
                drawText(0, 37, 240 / 2, 320 / 2, 5);
                // firstCol is the top y of both corner texts and secondCol the x that puts text 40
                // against the right edge.
                int firstCol = 320 - fontHeight(0) - 2;
                int secondCol = 240 - stringWidth(0, 40) - 2;
                drawText(0, 39, 2, firstCol, 0);
                drawText(0, 40, secondCol, firstCol, 0);
                return;

            case 8:
                setColor(0xffffff);
                fillRect(0, 0, 240, 320);
                return;
        }
    }


    /**
     * Spins until the deadline; if the state is still 0 or 1 it updates and waits again. It then
     * reloads the scene images and picks state 6, the prompt, with sound on or 4 without.
     */
    private static final void waitForTimeout() {
        while (System.currentTimeMillis() <= timeoutDeadline)
            Thread.yield();
        if (loadState <= 1) {
            updateTimers();
            waitForTimeout();
        }
        releaseSceneImages(0);
        if (soundOn)
            loadState = 6;
        else
            loadState = 4;
    }

    /**
     * Positions computed once by computeLayout from menu region sizes and read by later painting.
     */
    public static int bottomBarY;
    public static int headerY;
    public static int panelTopY;
    public static int sideTopY;
    public static int sideBottomY;
    public static int arrowY;
    public static int levelNameX;
    public static int timeX;
    public static int infoY;
    public static int levelNumberX;
    public static int levelNumberY;

    /**
     * Derives screen positions from menu region heights: bottomBarY puts region 1 against the
     * bottom edge, headerY and panelTopY overlap neighbouring regions by 16 pixels, and arrowY
     * centres region 16 on y 160. readMenuLayout and loadFont must run first; a region 1 height of
     * 40 gives bottomBarY 280 and headerY 24.
     */
    private static void computeLayout() {
        bottomBarY = 320 - getMenuHeight(1);
        headerY = getMenuHeight(1) - 16;
        panelTopY = bottomBarY - getMenuHeight(4) + 16;
        sideTopY = headerY + 40;
        sideBottomY = panelTopY - (getMenuHeight(7) - 20);
        arrowY = 160 - getMenuHeight(16) / 2;
        levelNameX = 44;
        timeX = 154 - levelNameX + 19;
        infoY = headerY + 25;
        // The level number sits as far above the bottom edge, counting the font height, as the
        // info text sits below the top.
        levelNumberY = 320 - (infoY + fontHeight(0));
    }

    private static void repaintAndInitSelect() {
        instance.repaint();
        initSceneSelect();
    }

    private static void paintPyramideFrame() {
        paintPyramide();
    }

    private static void handleSceneKey(int keyCode) {
        handleSceneSelectKey(keyCode);
    }

    /**
     * Start of the two-second new-level card; newLevelInit asks paintNewLevel to take the time on
     * its next frame.
     */
    public static long newLevelStart;
    public static boolean newLevelInit;

    /**
     * Shows text 31 and the level number, centred as a group, for 2000 ms from the first frame
     * after newLevelInit was set, then switches to screen 101. The group width allows 24 pixels
     * for the number, which starts 12 pixels after the text.
     */
    private static void paintNewLevel() {
        if (newLevelInit) {
            newLevelStart = System.currentTimeMillis();
            newLevelInit = false;
        }
        if (System.currentTimeMillis() - newLevelStart <= 2000L) {
            drawImageAt(3, 0, 0, 0);
            drawImageAt(4, 0, 320 - getImageHeight(4), 0);
            int startX = 240 / 2 - (measureString(0, 31) + 24) / 2;
            int numberX = startX + measureString(0, 31) + 12;
            int textY = 320 / 2 - fontHeight(0) / 2;
            drawText(0, 31, startX, textY, 0);
            drawNumber(0, GameLevel.currentLevel, numberX, textY, 0);
        } else {
            nextScreen = 101;
            GameLevel.queueState(15);
            Engine.printLine("paintScreenNewLevel.end");
        }
    }


    /**
     * The slots are checked because images 3 and 4 may be unloaded when this runs.
     */
    private static void paintIntro() {
        if (images[3] != null)
            drawImageAt(3, 0, 0, 0);
        if (images[4] != null)
            drawImageAt(4, 0, 320 - getImageHeight(4), 0);
        drawText(0, 35, 240 / 2, 320 / 2, 5);
    }

    /**
     * Frees images 2, 3, 4, 5, 7 and 8, then reloads the set a screen needs: 0 all six, 1 images 3
     * and 2, 2 images 5 and 8, 3 images 5, 8 and 7, 4 images 3 and 4. Any other value, such as 5
     * before play, leaves all six unloaded. Freeing first lets the old set's memory be reused by
     * the new one.
     */
    public static void releaseSceneImages(int keep) {
        unloadImage(3);
        unloadImage(4);
        unloadImage(2);
        unloadImage(5);
        unloadImage(8);
        unloadImage(7);
        Runtime.getRuntime().gc();

        switch (keep) {
            case 0:
                loadImage(3);
                loadImage(4);
                loadImage(2);
                loadImage(5);
                loadImage(8);
                loadImage(7);
                break;

            case 1:
                loadImage(3);
                loadImage(2);
                break;

            case 2:
                loadImage(5);
                loadImage(8);
                break;

            case 3:
                loadImage(5);
                loadImage(8);
                loadImage(7);
                break;

            case 4:
                loadImage(3);
                loadImage(4);
                break;
        }
        System.gc();
    }

    /**
     * Action 0 starts an engine stage for gamePhase and action 1 ends the current stage; other
     * values do nothing.
     */
    private static void handleMenuAction(int keyCode) {
        switch (keyCode) {
            case 0:
                Engine.beginStage(gamePhase);
                return;

            case 1:
                Engine.endStage();
                break;
        }
    }

    /**
     * Count and rows of menu regions; each row is srcX, srcY, width and height of a rectangle in
     * image 5.
     */
    public static int _iFramesMenuCount;
    public static int _iFramesMenuArray[][];

    /**
     * The count is built from two signed bytes as high times 256 plus low, so bytes 0 and 22 give
     * 22; each region then takes four big-endian shorts. Errors are swallowed, keeping whatever
     * was read.
     */
    private static void readMenuLayout(DataInputStream dataInputStream) {
        try {
            _iFramesMenuCount = dataInputStream.readByte() << 8;
            _iFramesMenuCount += dataInputStream.readByte();
            Engine.printLine("_iFramesMenuCount = " + _iFramesMenuCount);
            _iFramesMenuArray = new int[_iFramesMenuCount][4];
            for (int i = 0; i < _iFramesMenuCount; i++) {
                for (int j = 0; j < 4; j++) {
                    _iFramesMenuArray[i][j] = dataInputStream.readShort();
                }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Draws one menu region from image 5 at x,y; ids 19, 20 and 21 read rows 0, 1 and 18, and any
     * other id reads its own row. Only flags 0 draws, and image 5 must be loaded.
     */
    private static void drawMenuItem(int itemId, int x, int y, int flags) {
        int srcX = 0, srcY = 0, srcWidth = 0, srcHeight = 0;
        switch (itemId) {
            case 19:
                srcX = _iFramesMenuArray[0][0];
                srcY = _iFramesMenuArray[0][1];
                srcWidth = _iFramesMenuArray[0][2];
                srcHeight = _iFramesMenuArray[0][3];
                break;

            case 20:
                srcX = _iFramesMenuArray[1][0];
                srcY = _iFramesMenuArray[1][1];
                srcWidth = _iFramesMenuArray[1][2];
                srcHeight = _iFramesMenuArray[1][3];
                break;

            case 21:
                srcX = _iFramesMenuArray[18][0];
                srcY = _iFramesMenuArray[18][1];
                srcWidth = _iFramesMenuArray[18][2];
                srcHeight = _iFramesMenuArray[18][3];
                break;

            default:
                srcX = _iFramesMenuArray[itemId][0];
                srcY = _iFramesMenuArray[itemId][1];
                srcWidth = _iFramesMenuArray[itemId][2];
                srcHeight = _iFramesMenuArray[itemId][3];
                break;
        }
        if (flags == 0) {
            drawTarget.drawRegion(getImage(5), srcX, srcY, srcWidth, srcHeight, 0, x, y, 0);
        }
    }

    /**
     * Region width, 0 for negative ids; here ids 19 and 20 read their own rows while 21 still
     * reads row 18.
     */
    private static int getMenuWidth(int itemId) {
        if (itemId >= 0) {
            switch (itemId) {
                case 19:
                    return _iFramesMenuArray[19][2];
                case 20:
                    return _iFramesMenuArray[20][2];
                case 21:
                    return _iFramesMenuArray[18][2];
                default:
                    return _iFramesMenuArray[itemId][2];
            }
        }
        return 0;
    }

    /**
     * Height counterpart of getMenuWidth with the same row mapping.
     */
    private static int getMenuHeight(int itemId) {
        if (itemId >= 0) {
            switch (itemId) {
                case 19:
                    return _iFramesMenuArray[19][3];
                case 20:
                    return _iFramesMenuArray[20][3];
                case 21:
                    return _iFramesMenuArray[18][3];
                default:
                    return _iFramesMenuArray[itemId][3];
            }
        }
        return 0;
    }

    public static int hours;
    public static int minutes;
    public static int seconds;

    /**
     * Draws the saved best time of the current level as hours:minutes:seconds in 12-pixel digit
     * cells, padding single digits with a drawn zero. For 3725 seconds: hours 1, minutes first 62
     * so seconds 3725 - 3720 = 5, then 62 % 60 = 2, giving 01:02:05. Negative parts are clamped to
     * 0.
     */
    private static void drawTime(int x, int y) {
        hours = savedScores[GameLevel.currentLevel - 1] / 3600;
        minutes = savedScores[GameLevel.currentLevel - 1] / 60;
        seconds = savedScores[GameLevel.currentLevel - 1] - minutes * 60;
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
        int separatorWidth = measureString(0, 29);
        String sHour = "" + hours;
        String sMinute = "" + minutes;
        String sSecond = "" + seconds;

        // single-digit values get a leading zero drawn 12 pixels to their left
        int hourX = x;
        // Default positions allow 24 pixels for each two-digit field, followed by the separator's
        // measured width.
        int firstSeparatorX = x + 24;
        int minuteX = firstSeparatorX + separatorWidth;
        int secondSeparatorX = minuteX + 24;
        int secondX = secondSeparatorX + separatorWidth;

        // A one-digit hour keeps its digit at x with the padding zero at x - 12, so the first
        // separator moves to x + 12 and the later fields follow it.
        if (sHour.length() == 1) {
            hourX = x;
            firstSeparatorX = x + 12;
            minuteX = firstSeparatorX + separatorWidth;
            secondSeparatorX = minuteX + 24;
            secondX = secondSeparatorX + separatorWidth;
            drawNumber(0, 0, hourX - 12, y, 0);
        }

        // The minute digit moves 12 pixels right so its padding zero fills the cell before it; the
        // second separator then comes 12 pixels after the digit.
        if (sMinute.length() == 1) {
            minuteX = firstSeparatorX + separatorWidth + 12;
            secondSeparatorX = minuteX + 12;
            secondX = secondSeparatorX + separatorWidth;
            drawNumber(0, 0, minuteX - 12, y, 0);
        }

        if (sSecond.length() == 1) {
            secondX = secondSeparatorX + separatorWidth + 12;
            drawNumber(0, 0, secondX - 12, y, 0);
        }

        drawNumber(0, hours, hourX, y, 0);
        drawText(0, 29, firstSeparatorX, y, 0);
        drawNumber(0, minutes, minuteX, y, 0);
        drawText(0, 29, secondSeparatorX, y, 0);
        drawNumber(0, seconds, secondX, y, 0);
    }

    /**
     * gameRunning gates drawGame; gamePaused freezes updateGameState and makes handleGameKey
     * listen only for action 21.
     */
    public static boolean gameRunning;
    public static boolean gamePaused;

    /**
     * Exceptions from the level update are printed and swallowed so the paint loop keeps running.
     */
    private static void updateGameState() {
        if (gamePaused) {
            return;
        }
        try {
            GameLevel.update();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void drawGame() {
        try {
            if (gameRunning) {
                GameLevel.draw();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * While paused only action 21 counts, and it only unpauses. Otherwise action 21 in
     * GameLevel.state 1 leaves play for the main menu through changeState 213, and every key, that
     * one included, then goes to GameLevel.onKeyPressed.
     */
    private static void handleGameKey(int keyCode, int gameAction) {
        if (gamePaused) {
            if (gameAction == 21) {
                gamePaused = false;
            }
            return;
        }
        if (gameAction == 21 && GameLevel.state == 1) {
            gameRunning = false;
            releaseSceneImages(4);
            changeState(213);
        }
        GameLevel.onKeyPressed(keyCode);
    }

    /**
     * Reads the saved game in the order saveGameState writes it: level, time, timer mode, forward
     * flag, four nav bounds, gamePhase, the cell array and moveCount rows of eight ints; the cells
     * are copied into both savedLevelData and cellTypesBackup. With no store readRecord gives
     * null, the first read throws and restoreState is cleared; level 1 is marked cleared either
     * way.
     */
    private static void loadGameState() {
        DataInputStream dataInputStream = readRecord("MJ3D_SV_2033096");
        try {
            GameLevel.savedLevel = dataInputStream.readInt();
            GameLevel.savedTime = dataInputStream.readInt();
            GameLevel.savedTimerMode = dataInputStream.readInt();
            GameLevel.savedForward = dataInputStream.readBoolean();
            GameLevel.savedNavMinX = dataInputStream.readInt();
            GameLevel.savedNavMaxX = dataInputStream.readInt();
            GameLevel.savedNavMinY = dataInputStream.readInt();
            GameLevel.savedNavMaxY = dataInputStream.readInt();
            gamePhase = dataInputStream.readInt();
            // The cell count comes from the record, so array sizes follow whatever level was
            // saved.
            int len = dataInputStream.readInt();
            GameLevel.savedLevelData = new byte[len];
            GameLevel.cellTypesBackup = new byte[len];
            for (int i = 0; i < len; i++) {
                GameLevel.savedLevelData[i] = dataInputStream.readByte();
                GameLevel.cellTypesBackup[i] = GameLevel.savedLevelData[i];
            }

            GameLevel.savedMoveCount = dataInputStream.readInt();
            if (GameLevel.savedMoveCount > 0) {
                GameLevel.savedMoves = new int[GameLevel.savedMoveCount][8];
                for (int i = 0; i < GameLevel.savedMoveCount; i++) {
                    for (int j = 0; j < 8; j++) {
                        GameLevel.savedMoves[i][j] = dataInputStream.readInt();
                    }
                }
            }
            GameLevel.restoreState = true;

        } catch (Exception exception) {
            GameLevel.restoreState = false;
            exception.printStackTrace();
            Engine.printLine("Game.loadGame: " + exception.toString());
        }
        GameLevel.levelCleared[0] = true;
    }

    /**
     * Writes only while hasSaveGame is set, which enterState does on entering play and several
     * menu paths undo. The record is built in memory and the store replaced by a single
     * writeRecord call.
     */
    private static void saveGameState() {
        if (!hasSaveGame) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(GameLevel.currentLevel);
            dataOutputStream.writeInt(GameLevel.remainingTime);
            dataOutputStream.writeInt(GameLevel.timerMode);
            dataOutputStream.writeBoolean(GameLevel.forward);
            dataOutputStream.writeInt(GameLevel.navMinX);
            dataOutputStream.writeInt(GameLevel.navMaxX);
            dataOutputStream.writeInt(GameLevel.navMinY);
            dataOutputStream.writeInt(GameLevel.navMaxY);
            dataOutputStream.writeInt(gamePhase);
            int len = GameLevel.cellTypesBackup.length;
            dataOutputStream.writeInt(len);
            for (int i = 0; i < len; i++) {
                dataOutputStream.writeByte(GameLevel.cellTypesBackup[i]);
            }
            dataOutputStream.writeInt(GameLevel.moveCount);
            if (GameLevel.moveCount > 0) {
                for (int i = 0; i < GameLevel.moveCount; i++) {
                    for (int j = 0; j < 8; j++) {
                        dataOutputStream.writeInt(GameLevel.moveHistory[i][j]);
                    }
                }
            }

            writeRecord("MJ3D_SV_2033096", byteArrayOutputStream);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Game.saveGame: " + exception.toString());
        }
    }

    /**
     * Time of the last slide or arrow press; paintPyramide and the carousel measure elapsed time
     * from it, and 0 makes any animation count as finished.
     */
    public static long animStart;

    /**
     * A slide lasts 400 ms and covers 204 pixels; CAROUSEL_Y is the y of the carousel labels and
     * arrows.
     */
    private static final int SLIDE_MILLIS = 400;
    private static final int SLIDE_WIDTH = 204;
    private static final int CAROUSEL_Y = 312;
    /**
     * Scene-select slide state: sceneNeedsRedraw requests a fresh render, previousSceneImage holds
     * the image sliding out and sceneSliding enables the slide offset.
     */
    public static boolean sceneNeedsRedraw;
    public static Image previousSceneImage;
    public static Image sceneImage;
    public static boolean sceneSliding;

    /**
     * Level-select frame. When sceneNeedsRedraw is set it renders the current level once into a
     * new 122x130 image, with drawTarget on sceneGraphics during the render. Every frame it copies
     * the back buffer, fills the panel and draws the scene images at the slide offset, then, once
     * settled, the level name, best time, number and lock image, and finally the side arrows.
     */
    private static void paintPyramide() {


        if (sceneNeedsRedraw) {
            Engine.printLine("\n-------------");
            Engine.printLine("init pyramide");
            Engine.printLine("-------------\n");

            GameLevel.generateEmpty = true;
            // On the first render both fields end up on the new image; after that the old scene
            // image becomes the previous one so both can be drawn during the slide.
            if (previousSceneImage != null) {
                previousSceneImage = sceneImage;
            }
            sceneImage = Image.createImage(122, 130);
            sceneGraphics = sceneImage.getGraphics();
            if (previousSceneImage == null) {
                previousSceneImage = sceneImage;
            }
            beginSceneBufferPaint();
            GameLevel.loadLevel(GameLevel.currentLevel);
            GameLevel.buildTileSprites(2);
            GameLevel.computeScale();
            GameLevel.updateCamera();
            GameLevel.applyCamera();
            Engine.updateFrame(1);
            beginScreenPaint();
            animStart = System.currentTimeMillis();
            sceneNeedsRedraw = false;
        }

        long delta = System.currentTimeMillis() - animStart;

        int shift = 0;

        drawBackBuffer(0, 0);


        // The clip limits the panel fill and sliding images to the area between the side frames,
        // from infoY down.
        setClipRect(42, infoY, 156, 260);
        drawTarget.setColor(1443848);

        fillRect(0, 0, 240, 320);


        // shift runs from scrollOffset to 0 over 400 ms; 100 ms after a RIGHT press (scrollOffset
        // 204) it is 204 - 204 * 100 / 400 = 153, so the new image sits at x 212 and the old one
        // at 8, moving left together.
        if (sceneSliding) {
            shift = interpolate(scrollOffset, 0, SLIDE_MILLIS, delta);
        }
        drawTarget.drawImage(sceneImage, 240 / 2 + shift - 61, 95, 0);
        if (shift != 0) {
            drawTarget.drawImage(previousSceneImage, 240 / 2 + shift - scrollOffset - 61, 95, 0);
        }


        setClipRect(0, 0, 240, 320);


        // Static details are drawn only when the slide has finished; the level number is centred
        // assuming 12 pixels per digit.
        if (shift == 0) {
            drawTextRun(0, savedNames[GameLevel.currentLevel - 1], 0, savedLengths[GameLevel.currentLevel - 1], levelNameX, infoY, 0);
            drawTime(timeX, infoY);
            levelNumberX = 240 / 2 - ("" + GameLevel.currentLevel).length() * 12 / 2;
            drawNumber(0, GameLevel.currentLevel, levelNumberX, levelNumberY, 0);


            // Renders the scene again with GameLevel.state set to 24, then resets it to 0; the
            // image was already drawn above, so this render shows on the next frame.
            beginSceneBufferPaint();
            GameLevel.state = 24;
            GameLevel.computeScale();
            GameLevel.updateCamera();
            GameLevel.applyCamera();
            Engine.updateFrame(1);
            beginScreenPaint();
            // Image 7 marks a level not yet cleared; handleSceneSelectKey refuses FIRE on such
            // levels.
            if (!GameLevel.levelCleared[GameLevel.currentLevel - 1]) {
                drawImageAt(7, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            GameLevel.state = 0;


        }
        try {
            // For 300 ms after a press the arrow on the pressed side moves 2 pixels outward: the
            // left arrow to x 4 instead of 6, the right one's edge to 236 instead of 234.
            boolean flag = delta < 300L;
            drawMenuItem(16, flag && scrollOffset < 0 ? 4 : 6, arrowY, 0);
            int mk;
            int ml;
            if (flag && scrollOffset > 0) {
                mk = 236;
                ml = getMenuWidth(17);
            } else {
                mk = 236 - getMenuWidth(17);
                ml = 2;
            }
            drawMenuItem(17, mk - ml, arrowY, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("");
        }
    }

    /**
     * Prepares screen 125: keeps images 5, 8 and 7, sets up an engine scene and a 122x130 viewport
     * matching the scene image, and paints the static frame into the back buffer. sceneNeedsRedraw
     * makes the first paint render the current level.
     */
    private static void initSceneSelect() {
        Engine.printLine("initSceneSelectPyramides");
        releaseSceneImages(3);
        Engine.resetScene(1, "m");
        Engine.setViewport(0, 0, 122, 130);
        Engine.beginStage(8);
        Engine.getRoot().setAmbientIntensity(Engine.intToFixed(8));
        Engine.getRoot().setDirIntensity(0);
        GameLevel.createMainSprites();
        Engine.resetTicks();
        GameLevel.rebuildTileSprites();
        sceneNeedsRedraw = true;
        sceneSliding = false;
        drawMenuBackground(0, 15, 16);
    }

    /**
     * LEFT and RIGHT step the level, wrapping between 1 and 30, and start a 204-pixel slide; FIRE
     * on a cleared level drops the scene images and heads for play through action 212; action 21
     * returns to screen 121. UP and DOWN do nothing, and any other action clears animStart to end
     * the arrow nudge.
     */
    private static void handleSceneSelectKey(int gameAction) {
        switch (gameAction) {
            default:
                animStart = 0L;
                break;
            case 1:
                break;
            case 2:
                scrollOffset = -SLIDE_WIDTH;
                // From level 1, LEFT wraps to 30.
                GameLevel.currentLevel--;
                if (GameLevel.currentLevel <= 0) {
                    GameLevel.currentLevel = 30;
                }
                sceneNeedsRedraw = true;
                sceneSliding = true;
                GameLevel.resetScroll();
                break;
            case 5:
                scrollOffset = SLIDE_WIDTH;
                GameLevel.currentLevel++;
                if (GameLevel.currentLevel > 30) {
                    GameLevel.currentLevel = 1;
                }
                sceneNeedsRedraw = true;
                sceneSliding = true;
                GameLevel.resetScroll();
                break;
            case 6:
                break;

            case 8:
                if (!GameLevel.levelCleared[GameLevel.currentLevel - 1]) {
                    return;
                }
                previousSceneImage = null;
                sceneImage = null;
                GameLevel.timerMode = 0;
                GameLevel.resetScroll();
                releaseSceneImages(4);
                nextScreen = 212;
                GameLevel.queueState(15);
                System.gc();
                break;
            case 21:
                previousSceneImage = null;
                sceneImage = null;
                releaseSceneImages(0);
                changeState(5);
                break;

        }
    }

    /**
     * Rows of rowHeight that fit between top and bottom after a 6-pixel margin; top 35, bottom 285
     * and height 15 give (250 - 6) / 15 = 16.
     */
    private static int rowsFitting(int top, int bottom, int rowHeight) {
        return (bottom - top - 6) / rowHeight;
    }

    /**
     * Paints the shared menu frame into the back buffer and leaves drawTarget there, so callers
     * must switch back before per-frame drawing. Image 8 is loaded, drawn centred and freed again.
     * The title goes centred at the top (flags 1), the left label bottom-left (flags 8), the right
     * label bottom-right (flags 10).
     */
    private static void drawMenuBackground(int titleText, int leftText, int rightText) {
        beginBackBufferPaint();
        setColor(1443848);
        fillRect(0, 0, 240, 320);
        loadImage(8);
        drawImageAt(8, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
        unloadImage(8);
        drawMenuItem(18, 0, 0, 0);
        drawMenuItem(21, 240 - getMenuWidth(21), 0, 0);
        drawMenuItem(0, 0, 0, 0);
        drawMenuItem(0, 120, 0, 0);
        drawMenuItem(1, 0, 320 - getMenuHeight(1), 0);
        drawMenuItem(1, 120, 320 - getMenuHeight(1), 0);
        drawMenuItem(4, 0, headerY, 0);
        drawMenuItem(5, 120, headerY, 0);
        drawMenuItem(2, 0, panelTopY, 0);
        drawMenuItem(3, 120, panelTopY, 0);
        drawMenuItem(6, 0, sideTopY, 0);
        drawMenuItem(7, 240 - getMenuWidth(6), sideTopY, 0);
        drawMenuItem(8, 0, sideBottomY, 0);
        drawMenuItem(9, 240 - getMenuWidth(6), sideBottomY, 0);
        drawText(0, titleText, 120, 2, 1);
        drawText(0, leftText, 8, 318, 8);
        drawText(0, rightText, 232, 318, 10);
    }

    /**
     * Redraws the four side frames, then four corner icons hooked 11 or 12 pixels into them at the
     * sideTopY and sideBottomY rows.
     */
    private static void drawIconRow() {
        int rightX = 240 - getMenuWidth(6);
        int topY = sideTopY;
        int bottomY = sideBottomY;
        int iconRightX = rightX - (getMenuWidth(10) - 12);
        int iconTopY = topY - 11;
        int iconBottomY = bottomY + getMenuHeight(6) - (getMenuHeight(10) - 11);
        drawMenuItem(6, 0, topY, 0);
        drawMenuItem(7, rightX, topY, 0);
        drawMenuItem(8, 0, bottomY, 0);
        drawMenuItem(9, rightX, bottomY, 0);
        drawMenuItem(10, 20, iconTopY, 0);
        drawMenuItem(11, iconRightX, iconTopY, 0);
        drawMenuItem(12, 20, iconBottomY, 0);
        drawMenuItem(13, iconRightX, iconBottomY, 0);
    }

    // per menu data type: list kind, text alignment, font, row height and row text offset
    public static final byte menuDataTypes[] = {
            1, 1, 2, 2, 1, 2
    };
    /**
     * Alignment 1 centres row text on the list centre and 0 left-aligns it at listLeft; the value
     * is also passed to drawTextRun as its flags.
     */
    public static final byte menuAlignModes[] = {
            1, 0, 0, 1, 1, 1
    };
    public static final byte menuFonts[] = {
            0, 0, 0, 0, 0, 0
    };
    public static final byte menuRowHeights[] = {
            15, 15, 15, 15, 15, 15
    };
    public static final byte menuRowOffsets[] = {
            1, 1, 0, 1, 1, 1
    };

    /**
     * List state filled by paintMenu and reused by other screens under the same names:
     * scrollOffset is the row text x for menus, the slide distance in carousels and the column
     * width on the name grid; visibleCount is the row capacity, the previous carousel selection or
     * the grid's column count. itemCount, scrollIndex, listLeft, listTop and itemSpacing change
     * meaning the same way.
     */
    public static boolean showScrollArrows;
    public static boolean selectableList;
    public static int listType;
    public static int itemSpacing;
    public static int itemYOffset;
    public static int listLeft;
    public static int listRight;
    public static int selectionWidth;
    public static int scrollOffset;
    public static int alignType;
    public static int listTop;
    public static int listFont;
    public static short currentMenu[];
    /**
     * Bit i disables item i: paintMenu and the selection loops skip set bits, and drawListItem and
     * drawRowValue draw nothing for them. enterState clears it on each screen change.
     */
    public static int disabledMask;
    public static int itemCount;
    public static int scrollIndex;
    public static int visibleCount;
    /**
     * Selection forced on the next paintMenu, then reset to -1; enterState sets 0 when returning
     * from play to the main menu.
     */
    public static int pendingSelection = -1;
    /**
     * 0 when no scroll key is held; otherwise the time before which canStepScroll refuses another
     * step.
     */
    private static long scrollCooldownUntil;

    /**
     * Name being typed, as glyph bytes; only inputLength bytes are valid, and handleNameEntryKey
     * limits growth by measured width.
     */
    public static final byte inputBuffer[] = new byte[30];
    public static int inputLength;
    public static int inputSlot = -1;
    /**
     * Per-level best entries at index level - 1: name bytes, name length and time in seconds,
     * stored by saveSettings and reset to text 18 with time 0.
     */
    public static final byte savedNames[][] = new byte[30][30];
    public static final byte savedLengths[] = new byte[30];
    public static final int savedScores[] = new int[30];
    public static byte textBuffer[];
    public static int textStart;
    public static int textEnd;
    /**
     * lineStarts[i] is where line i starts in textBuffer, and the entry after the last line is
     * textEnd + 1, so line i ends at lineStarts[i + 1] - 1; paragraphBreaks holds the line numbers
     * where paragraphs start.
     */
    private static final int lineStarts[] = new int[100];
    private static final int paragraphBreaks[] = new int[10];
    private static int paragraphCount;
    /**
     * Screen now shown: 100 loading, 101 play, 102 name entry, 120 to 124 menus, 125 level select,
     * 126 and 127 new-level card, 128 dialog, 130 end screen. nextScreen 0 means no change, and
     * codes of 200 and up are actions that updateFrame runs a frame later through pendingAction.
     */
    public static int currentScreen = 100;
    public static int nextScreen = 0;
    public static int pendingAction = 0;

    // menu layout: type, background mode, left label, right label, selection, back action, items, item actions
    private static final short mainMenuData[] = {
            0, 1, 15, 0, 0, 0, 2, 3, 4, 5, 6, 44, 7, 205, 5, 12, 13, 14, 211, 8
    };
    /**
     * Items follow the six header entries as all texts then all actions, so there are (length - 6)
     * / 2 of them: the main menu has 7, text 2 with action 205 through text 7 with action 8, and
     * this one has texts 31, 9, 8, 10 with actions 10, 9, 206, 213.
     */
    private static final short preScreenMenuData[] = {
            4, 3, 15, 16, 0, 0, 31, 9, 8, 10, 10, 9, 206, 213
    };
    /**
     * Selectable list of three items whose actions 128, 2 and 1 open the dialog screen or run
     * changeState 2 or 1; rows 1 and 2 show on/off values drawn by paintSceneOverlay.
     */
    private static final short presetsMenuData[] = {
            1, 4, 15, 16, 0, 4, 41, 11, 12, 128, 2, 1
    };
    /**
     * Text screens hold a single text index at position 6 instead of items, which paintMenu lays
     * out into lines.
     */
    private static final short helpMenuData[] = {
            3, 6, 0, 16, 0, 213, 17
    };
    private static final short aboutMenuData[] = {
            2, 5, 0, 16, 0, 213, 19
    };
    /**
     * Dialogs for screen 128, picked by paintMenu from the GameLevel result flags in the order
     * record, won, next, timed out, otherwise reset times.
     */
    public static final short recordDialogData[] = {
            3, 36, 28, 16, 7, 206, 32
    };
    public static final short levelWonDialogData[] = {
            3, 36, 0, 16, 0, 206, 33
    };
    public static final short continueDialogData[] = {
            3, 36, 0, 42, 0, 9, 33
    };
    public static final short timeOutDialogData[] = {
            3, 36, 0, 16, 0, 213, 34
    };
    public static final short resetTimesDialogData[] = {
            3, 36, 39, 40, 11, 122, 43
    };
    /**
     * Indexed by screen - 120, mapping screens 120 to 124 to these five menus.
     */
    public static short menuTable[][] = {
            mainMenuData, preScreenMenuData, presetsMenuData, helpMenuData, aboutMenuData
    };

    /**
     * Builds a menu screen once on entry: picks the data, counts items or lays out text, and fixes
     * the selection. List screens then get row capacity, scroll and position, the frame and all
     * visible rows painted into the back buffer, and image 8 loaded for scrolling. The carousel
     * screens 120 and 121 only get image 3 in the back buffer.
     */
    private static void paintMenu() {

        currentMenu = nextScreen != 128 ? menuTable[nextScreen - 120] :
                GameLevel.newBestTime ? recordDialogData :
                        GameLevel.levelWon ? levelWonDialogData :
                                GameLevel.levelNext ? continueDialogData :
                                        GameLevel.timeOut ? timeOutDialogData : resetTimesDialogData;
        short packType = currentMenu[0];
        selectableList = false;
        listLeft = 45;
        switch (listType = menuDataTypes[packType]) {
            case 1:
                selectableList = true;
                listType = 0;
                // falls through
            case 0:
                // A 20-entry menu has (20 - 6) >> 1 = 7 items.
                itemCount = currentMenu.length - 6 >> 1;
                break;

            case 2:
            {
                short tag = currentMenu[6];
                textBuffer = textData;
                textStart = textOffsets[tag];
                textEnd = textOffsets[tag + 1];
                listLeft = 44;
                layoutText();

                System.out.println("Data source is text");
                break;
            }

            default:
                break;
        }
        if (pendingSelection >= 0) {
            currentMenu[4] = (short) pendingSelection;
            pendingSelection = -1;
        }

        // Moves the selection forward past disabled items, wrapping to 0.
        while ((disabledMask & 1 << currentMenu[4]) != 0)
            if (++currentMenu[4] >= itemCount)
                currentMenu[4] = 0;
        if (nextScreen != 120 && nextScreen != 121) {
            listFont = menuFonts[packType];
            // Rows start at 35 under a title, or at 13 when the title text index is 0. Three rows
            // of 15 under a title give visibleCount 16 and listTop (35 + 285 - 45) >> 1 = 137,
            // centring the block in the band.
            int top = currentMenu[1] == 0 ? 13 : 35;
            visibleCount = rowsFitting(top, 285, itemSpacing = menuRowHeights[packType]);
            // Keeps the selection mid-window where possible, clamped so the window stays inside
            // the list.
            scrollIndex = selectableList ?
                    Math.max(0, Math.min(itemCount - visibleCount, currentMenu[4] - (visibleCount >> 1))) : 0;
            showScrollArrows = itemCount > visibleCount;
            int shown = Math.min(itemCount, visibleCount);
            listTop = top + 285 - shown * itemSpacing >> 1;
            alignType = menuAlignModes[packType];
            itemYOffset = menuRowOffsets[packType];
            listRight = 240 - listLeft;
            selectionWidth = 152;
            if (showScrollArrows) {
                selectionWidth -= 0;
                listRight -= 0;
            }
            // scrollOffset becomes the row text x: listLeft when left-aligned, otherwise the list
            // centre, (45 + 195) >> 1 = 120 with default margins.
            scrollOffset = alignType == 0 ? listLeft : listLeft + listRight >> 1;
            drawMenuBackground(currentMenu[1], currentMenu[2], currentMenu[3]);
            int i;
            // drawTarget is still the back buffer from drawMenuBackground, so the rows become part
            // of the static image.
            for (i = scrollIndex; i < scrollIndex + shown; i++) {
                drawListItem(i, true, false, false);
            }
            if (GameLevel.newBestTime || GameLevel.levelWon || GameLevel.levelNext) {
                if (GameLevel.timerMode == 0) {
                    // i ends one row past the last drawn row, so the clock or timer sits just
                    // under the dialog text.
                    GameLevel.drawClock(89, listTop + fontHeight(0) * i + 9);
                    System.out.println(" Dev.textHeight(Fonts.FONT_STANDARD) = " + fontHeight(0));
                } else if (GameLevel.timerMode == 1) {
                    GameLevel.drawTimer(102, listTop + fontHeight(0) * i + 7);
                }
            }
            // drawMenuBackground frees image 8 after use, and scrollUp and scrollDown need it
            // again.
            loadImage(8);
            return;
        }
        beginBackBufferPaint();
        try {
            drawImageFull(3);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Menus.paint: " + exception.toString());
        }
        beginScreenPaint();
        visibleCount = 0;
        animStart = 0L;
    }

    /**
     * Moves the window up one row and redraws the visible rows in the back buffer, clipped to the
     * list area inside the side frames, over the panel colour and image 8. The clip stays narrowed
     * until the next beginBackBufferPaint.
     */
    private static final void scrollUp() {
        if (scrollIndex > 0) {
            beginBackBufferPaint();
            int sideWidth = getMenuWidth(18);
            // Height 320 - 2 * listTop mirrors the top margin at the bottom, matching the centred
            // list.
            setClipRect(sideWidth, listTop, 240 - sideWidth * 2, 320 - listTop * 2);
            setColor(1443848);
            fillRect(0, 0, 240, 320);
            drawImageAt(8, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
            scrollIndex--;
            int i = Math.min(itemCount, visibleCount);
            for (int i1 = scrollIndex; i1 < scrollIndex + i; i1++) {
                drawListItem(i1, false, true, false);
            }
        }
    }

    /**
     * Mirror of scrollUp; it does nothing once the last item is visible.
     */
    private static final void scrollDown() {
        if (scrollIndex + visibleCount < itemCount) {
            beginBackBufferPaint();
            int sideWidth = getMenuWidth(18);

            setClipRect(sideWidth, listTop, 240 - sideWidth * 2, 320 - listTop * 2);

            setColor(1443848);
            fillRect(0, 0, 240, 320);
            drawImageAt(8, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);

            scrollIndex++;

            int i = Math.min(itemCount, visibleCount);
            for (int i1 = scrollIndex; i1 < scrollIndex + i; i1++) {
                drawListItem(i1, false, true, false);
            }

        }
    }

    // first step after 400 ms, following steps every 160 ms
    private static final boolean canStepScroll() {
        long now = System.currentTimeMillis();
        if (now < scrollCooldownUntil) {
            return false;
        }
        long start;
        long delay;
        // The first call after release is allowed at once and sets the next step 400 ms later;
        // later steps count from the previous deadline rather than from now, so the 160 ms rhythm
        // does not drift with frame timing.
        if (scrollCooldownUntil == 0L) {
            start = now;
            delay = 400L;
        } else {
            start = scrollCooldownUntil;
            delay = 160L;
        }
        scrollCooldownUntil = start + delay;
        return true;
    }

    /**
     * Per-frame menu update. List screens copy the back buffer and overlay the moving parts:
     * selection box, row values, scroll arrows and paragraph frames. Screens 120 and 121 instead
     * draw the carousel label sliding in from the side of the last press.
     */
    private static void updateMenu() {
        if (currentScreen != 120 && currentScreen != 121) {
            if (!selectableList) {
                // keysDown bit 1 is UP and bit 6 is DOWN; text screens scroll while the key is
                // held, paced by canStepScroll.
                if ((keysDown & 0x2) != 0) {
                    if (!canStepScroll())
                        return;
                    scrollUp();
                } else if ((keysDown & 0x40) != 0) {
                    if (!canStepScroll())
                        return;
                    scrollDown();
                } else {
                    scrollCooldownUntil = 0L;
                }
            } else {
                // Selectable lists follow the selection, scrolling one row at a time until
                // currentMenu[4] is inside the window.
                while (currentMenu[4] < scrollIndex) {
                    scrollUp();
                }
                while (currentMenu[4] >= scrollIndex + visibleCount) {
                    scrollDown();
                }
            }
            // Switches back to the screen because scrollUp and scrollDown leave drawTarget on the
            // back buffer.
            beginScreenPaint();
            drawBackBuffer(0, 0);
            if (selectableList) {
                drawListItem(currentMenu[4], false, false, true);
            }
            paintSceneOverlay();
            if (showScrollArrows) {
                int i = visibleCount * itemSpacing;
                if (scrollIndex > 0) {
                    drawMenuItem(14, 240 / 2 - getMenuWidth(14) / 2, listTop - getMenuHeight(14) - 1, 0);
                }
                if (scrollIndex + visibleCount < itemCount) {
                    drawMenuItem(15, 240 / 2 - getMenuWidth(14) / 2, listTop + i + 1, 0);
                }
            }
            // Each paragraph frame is placed at the row its paragraph starts on, shifted by
            // scrollIndex and clipped to the list area.
            if (listType == 2) {
                setClipRect(0, listTop, 240, visibleCount * itemSpacing);
                for (int j = 0; j < paragraphCount; j++) {
                    drawFrame(Constants.paragraphFrames[j], 45, listTop + (paragraphBreaks[j] - scrollIndex) * itemSpacing);
                }

            }
            return;
        }

        // carousel of the main menus; visibleCount holds the previous selection here
        long i = System.currentTimeMillis() - animStart;
        drawBackBuffer(0, 0);
        boolean recent = i < 300L;
        drawFrame(recent && scrollOffset < 0 ? 8 : 7, 15, CAROUSEL_Y);
        drawFrame(recent && scrollOffset > 0 ? 10 : 9, 225, CAROUSEL_Y);
        setClipRect(18, 0, 204, 320);
        // The new label slides from scrollOffset to the centre while the previous one,
        // scrollOffset to its side, leaves. After a DOWN press (scrollOffset 204), at 200 ms shift
        // is 102: the new label is centred at 222 and the old one at 18, both at the edges of the
        // clip from x 18 to 222.
        int shift = interpolate(scrollOffset, 0, SLIDE_MILLIS, i);
        drawText(0, currentMenu[currentMenu[4] + 6], 240 / 2 + shift, CAROUSEL_Y, 5);
        if (currentMenu[currentMenu[4] + 6] == 31) {
            // Text 31 is followed by the highest unlocked level number, placed 4 pixels inside the
            // text's full width.
            drawNumber(0, maxLevel, 240 / 2 + shift + stringWidth(0, 31) - 4, CAROUSEL_Y, 5);
        }
        if (shift != 0) {
            drawText(0, currentMenu[visibleCount + 6], 240 / 2 + shift - scrollOffset, CAROUSEL_Y, 5);
            if (currentMenu[visibleCount + 6] == 31) {
                drawNumber(0, maxLevel, 240 / 2 + shift - scrollOffset + stringWidth(0, 31) - 4, CAROUSEL_Y, 5);
            }
        }
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Routes menu keys. Screen 125 goes to the scene handler. In carousels UP or LEFT becomes
     * action 1 and RIGHT or DOWN action 6, with the slide set that way and the old selection kept
     * in visibleCount, so the shared selectable-list code below moves the selection. Action 21
     * goes back, FIRE runs the selected item's action, and dialog screen 128 has its own choices.
     */
    private static void handleMenuKeyPress(int gameAction) {
        if (currentScreen == 125) {
            handleSceneKey(gameAction);
            return;
        }
        if (currentScreen == 120 || currentScreen == 121) {
            visibleCount = currentMenu[4];
            animStart = System.currentTimeMillis();
            switch (gameAction) {
                case 1:
                    scrollOffset = -SLIDE_WIDTH;
                    break;
                case 2:
                    gameAction = 1;
                    scrollOffset = -SLIDE_WIDTH;
                    break;
                case 5:
                    gameAction = 6;
                    // falls through
                case 6:
                    scrollOffset = SLIDE_WIDTH;
                    break;
                default:
                    animStart = 0L;
                    break;
            }
        }
        // On the dialog, action 21 picks the next step from the result flags and timer mode,
        // clears all four flags and goes there; elsewhere it runs the back action at position 5.
        if (gameAction == 21) {
            int s1 = 0;


            if (currentScreen == 128) {
                if (GameLevel.newBestTime || GameLevel.levelWon || GameLevel.levelNext) {
                    if (GameLevel.timerMode == 0) {
                        s1 = 206;
                    } else if (GameLevel.timerMode == 1) {
                        if (GameLevel.levelNext) {
                            s1 = 9;
                        } else if (GameLevel.levelWon) {
                            s1 = 213;
                        }
                        saveSettings();
                    }
                } else if (GameLevel.timeOut) {
                    s1 = 213;
                } else {
                    s1 = 12;
                }


                GameLevel.newBestTime = false;
                GameLevel.levelWon = false;
                GameLevel.levelNext = false;
                GameLevel.timeOut = false;
                setScreen(s1);
                return;
            }
            setScreen(currentMenu[5]);
            return;
        }
        // FIRE on the record dialog opens name entry (action 7).
        if (gameAction == 8 && currentScreen == 128 && GameLevel.newBestTime) {
            if (currentScreen == 128) {
                GameLevel.newBestTime = false;
                GameLevel.levelWon = false;
                GameLevel.levelNext = false;
                GameLevel.timeOut = false;
            }
            setScreen(7);
            return;
        }
        // FIRE with no dialog flag set (the reset-times dialog) runs action 11.
        if (gameAction == 8 && currentScreen == 128 && !GameLevel.newBestTime && !GameLevel.levelWon && !GameLevel.levelNext && !GameLevel.timeOut) {
            setScreen(11);
            return;
        }
        if (selectableList) {
            switch (gameAction) {
                case 1:
                    // Moves up with wrap-around, skipping disabled items.
                    do
                        if (--currentMenu[4] < 0)
                            currentMenu[4] = (short) (itemCount - 1);
                    while ((disabledMask & 1 << currentMenu[4]) != 0);
                    return;
                case 6:
                    do
                        if (++currentMenu[4] >= itemCount)
                            currentMenu[4] = 0;
                    while ((disabledMask & 1 << currentMenu[4]) != 0);
                    return;
                case 8:
                    // The action of item k sits at 6 + itemCount + k; for main-menu item 0 that is
                    // position 13, action 205.
                    setScreen(currentMenu[6 + itemCount + currentMenu[4]]);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Draws the row at index. With useRow (the first draw) rows are placed by index modulo the
     * window; later draws place them relative to scrollIndex. Disabled rows are not drawn.
     */
    private static final void drawListItem(int index, boolean useRow, boolean flag1, boolean isSelected) {


        // With listTop 137 and spacing 15, row 2 starts at y 167.
        int y = listTop + ((useRow ? index % visibleCount : (index - scrollIndex)) * itemSpacing);

        int rectColor = 6947077;
        if (flag1) {
            setColor(rectColor);
        }
        if ((disabledMask & 1 << index) != 0) {
            return;
        }

        if (isSelected && currentScreen != 128) {
            int selectedColor = 11758337;

            setColor(selectedColor);
            drawRect(44, y, selectionWidth, 15);

        }


        // Text sits itemYOffset pixels below the row top, inside the 15-pixel selection box.
        y += itemYOffset;
        switch (listType) {
            case 0:
                drawText(listFont, currentMenu[6 + index], scrollOffset, y, alignType);
                return;

            case 2:
                // The line ends one byte before the next line's start, dropping the marker byte
                // that ended it; for the last line that end is textEnd.
                drawTextRun(listFont, textData, lineStarts[index], lineStarts[index + 1] - 1, scrollOffset, y, alignType);
                break;

            default:
                break;
        }
    }

    private static void drawOnOff(int index, boolean flag) {
        drawRowValue(index, flag ? 13 : 14);
    }

    /**
     * Draws textIndex right-aligned (flags 2) at listRight on row index, only when that row is
     * visible and enabled.
     */
    private static void drawRowValue(int index, int textIndex) {
        if ((disabledMask & 1 << index) != 0) {
            return;
        }

        if (index >= scrollIndex && index < scrollIndex + visibleCount) {
            int y = listTop + ((index - scrollIndex) % visibleCount) * itemSpacing + itemYOffset;
            drawText(listFont, textIndex, listRight, y, 2);
        }
    }

    /**
     * Values of 100 and up are screens that take effect next frame; smaller values are actions run
     * at once. For 206, which updateFrame defers, the intro card is drawn now with images 3 and 4.
     */
    private static void setScreen(int screen) {
        if (screen >= 100) {
            nextScreen = screen;
        } else {
            changeState(screen);
        }

        if (nextScreen == 206) {
            releaseSceneImages(4);
            paintIntro();
        }
    }

    private static void repaintSelectScreen() {
        repaintAndInitSelect();
    }

    private static void paintPyramideScreen() {
        paintPyramideFrame();
    }

    /**
     * hasSaveGame is cleared before the dialog is built, so action 8 will not save the game from
     * here.
     */
    private static void paintGameMenu() {
        hasSaveGame = false;
        paintMenu();
    }

    private static void drawBackdrop() {
        drawBackBuffer(0, 0);
    }

    /**
     * End screen with the prompt's layout, text 38 in the centre.
     */
    private static void paintEndScreen() {
        drawImageFull(3);
        drawImageAt(4, 0, 320 - getImageHeight(4), 0);
        drawText(0, 38, 240 / 2, 320 / 2, 5);
        int firstCol = 320 - fontHeight(0) - 2;
        int secondCol = 240 - stringWidth(0, 40) - 2;
        drawText(0, 39, 2, firstCol, 0);
        drawText(0, 40, secondCol, firstCol, 0);
    }

    /**
     * FIRE leads to action 200, which exits, and action 21 back to the main menu.
     */
    private static void handleEndKey(int gameAction) {
        if (gameAction == 8) {
            nextScreen = 200;
        } else if (gameAction == 21) {
            nextScreen = 120;
        }
    }

    /**
     * Sets up the name grid from two texts: text 20 starts with the column and row counts, and
     * text 21 lists the selectable glyphs, its last cell serving as delete. With 8 columns and 4
     * rows: column width 152 / 8 = 19, spacing 162 / 5 = 32, listLeft (240 - 133) >> 1 = 53,
     * listTop (347 - 96) >> 1 = 125. Frame, input box and grid go into the back buffer.
     */
    private static void initNameEntry() {

        int gridText = textOffsets[20];
        visibleCount = textData[gridText];
        int rows = textData[gridText + 1];
        itemCount = textLength(21) - 1;
        scrollOffset = 152 / visibleCount;
        itemSpacing = 162 / (rows + 1);
        listLeft = 240 - (visibleCount - 1) * scrollOffset >> 1;
        listTop = 347 - (rows - 1) * itemSpacing >> 1;
        scrollIndex = 0;
        beginBackBufferPaint();
        drawMenuBackground(24, 22, 23);


        setColor(11758337);
        drawRect(getMenuWidth(11), 75, 240 - getMenuWidth(11) * 2, 21);
        drawIconRow();
        drawIconRow();
        int charsText = textOffsets[21];
        for (int index = 0; index <= itemCount; index++) {
            int row = index / visibleCount;
            int col = index % visibleCount;
            int x = listLeft + col * scrollOffset;
            int y = listTop + row * itemSpacing + 1;
            drawTextRun(0, textData, charsText + index, charsText + index + 1, x, y, 1);
        }
    }

    /**
     * Key -6 deletes the last character and key code 51 toggles GameLevel.debugFlag. LEFT and
     * RIGHT move one cell, UP and DOWN one row, clamped to 0 and itemCount. FIRE on the last cell
     * deletes; elsewhere it appends the glyph and undoes it if the name grows wider than 68
     * pixels. Action 21 stores the name, its length and remainingTime in the current level's slot
     * and continues to action 202, which saves settings.
     */
    private static void handleNameEntryKey(int keyCode, int gameAction) {
        if (keyCode == -6) {
            if (inputLength > 0) {
                inputLength--;
            }
            return;
        }
        if (keyCode == 51) {
            if (!GameLevel.debugFlag) {
                GameLevel.debugFlag = true;
            } else {
                GameLevel.debugFlag = false;
            }
            return;
        }
        switch (gameAction) {
            case 2:
                scrollIndex = Math.max(scrollIndex - 1, 0);
                return;

            case 5:
                scrollIndex = Math.min(scrollIndex + 1, itemCount);
                return;

            case 1:
                scrollIndex = Math.max(scrollIndex - visibleCount, 0);
                return;

            case 6:
                scrollIndex = Math.min(scrollIndex + visibleCount, itemCount);
                return;

            case 8:
                if (scrollIndex == itemCount) {
                    if (inputLength > 0) {
                        inputLength--;
                    }
                    return;
                }
                inputBuffer[inputLength++] = textData[textOffsets[21] + scrollIndex];
                if (measureText(0, inputBuffer, 0, inputLength) > 110 - 42) {
                    inputLength--;
                    return;
                }
                break;

            case 21:
            {
                Engine.printLine("keypressInput. done. begin");
                inputSlot = GameLevel.currentLevel - 1;
                try {
                    savedLengths[inputSlot] = (byte) inputLength;
                    System.arraycopy(inputBuffer, 0, savedNames[inputSlot], 0, inputLength);
                    savedScores[inputSlot] = GameLevel.remainingTime;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Engine.printLine("Menus.keypressInput");
                }
                Engine.printLine("keypressInput. done. end");

                releaseSceneImages(0);
                nextScreen = 202;
                return;
            }
        }
    }

    /**
     * Copies the static grid, then draws the moving parts: a box around the cursor cell, that
     * cell's glyph on top, and the name centred in the input box at y 85.
     */
    private static void paintNameEntry() {
        drawBackBuffer(0, 0);
        int col = scrollIndex % visibleCount;
        int row = scrollIndex / visibleCount;
        int x = listLeft + col * scrollOffset;
        int y = listTop + row * itemSpacing;
        setColor(11758337);
        drawRect(x - (scrollOffset >> 1), y, scrollOffset, 15);
        int charIndex = textOffsets[21] + scrollIndex;
        drawTextRun(0, textData, charIndex, charIndex + 1, x, y + 1, 1);
        drawTextRun(0, inputBuffer, 0, inputLength, 240 / 2, 85, 5);
    }

    // splits the text into lines of at most 152 pixels; -2 ends a line, -5 also starts a paragraph, -1 marks a break point
    private static void layoutText() {
        // Greedy wrap: widths accumulate per line, and each -1 remembers its position and the
        // width up to and including it. When a glyph pushes past 152 and a break point exists, the
        // line ends after that marker and only the width after it is kept. For 100 pixels, a
        // 4-pixel marker and 60 more, at 164 a new line starts after the marker with width 60;
        // without a marker a line can exceed 152.
        int totalWidth = 0;
        int widthAtBreak = 0;
        int lineBreakPos = -1;
        itemCount = 0;
        paragraphCount = 0;
        for (int pos = lineStarts[0] = textStart; pos < textEnd; pos++) {
            byte ch;
            switch (ch = textBuffer[pos]) {
                case -5:
                    // Records the number of the line this paragraph starts before the line count
                    // is advanced.
                    paragraphBreaks[paragraphCount++] = itemCount + 1;
                    // falls through
                case -2:
                    lineStarts[++itemCount] = pos + 1;
                    lineBreakPos = -1;
                    totalWidth = 0;
                    widthAtBreak = 0;
                    break;

                case -1:
                    lineBreakPos = pos;
                    widthAtBreak = totalWidth += glyphAdvance(listFont, ch);
                    break;

                default:
                    if ((totalWidth += glyphAdvance(listFont, ch)) > 152 && lineBreakPos >= 0) {
                        lineStarts[++itemCount] = lineBreakPos + 1;
                        lineBreakPos = -1;
                        totalWidth -= widthAtBreak;
                    }
                    break;
            }
        }

        // Sentinel one past textEnd, so the end-minus-one rule also fits the last line, and
        // itemCount ends as the line count.
        lineStarts[++itemCount] = textEnd + 1;
    }

    /**
     * Linear blend over duration ms that returns to once time is up; 204 to 0 over 400 ms gives
     * 102 at 200 ms.
     */
    private static int interpolate(int from, int to, int duration, long elapsed) {
        if (elapsed >= duration) {
            return to;
        }
        return (int) (from + (to - from) * elapsed / duration);
    }

    /**
     * Counts levels passed in an unbroken run from level 1 and sets maxLevel one past it, so 5
     * passed gives 6. With at most one, or all 30, passed, the first pre-screen item, whose action
     * starts at maxLevel, is disabled.
     */
    private static void updateMainMenuCount() {
        int iCount = 0;
        GameLevel.levelCleared[0] = true;
        Engine.printLine("setMainMenuArray()");

        try {
            for (int index = 0; index < 30 && GameLevel.levelPassed[index]; index++) {
                iCount++;
            }
            Engine.printLine("first iCount = " + iCount);
            if (iCount <= 1 || iCount >= 30) {
                disabledMask = 1;
                Engine.printLine("iCount = " + iCount);
            }
            maxLevel = iCount + 1;
            Engine.printLine("GameData._iLevelCurrent = " + GameLevel.currentLevel);
        } catch (Exception exception) {
            exception.printStackTrace();
            Engine.printLine("Error in  setMainMenuArray()");
        }


    }

    /**
     * Runs action codes from menus and key handlers; most release or load images and set
     * nextScreen, so the change happens next frame. Unknown codes do nothing.
     */
    private static void changeState(int option) {
        switch (option) {
            default:
                break;

            case 1:
                soundPreference = true;
                Playback.toggle(1);
                return;

            case 2:
                soundPreference = true;
                Playback.toggle(0);
                return;

            case 4:
                // soundPreference records a change made on the options list; it picks 201, which
                // saves settings, over 213.
                setScreen(soundPreference ? 201 : 213);
                return;

            case 5:
                nextScreen = 121;
                return;

            case 7:
                nextScreen = 102;
                return;

            case 8:
                saveGameState();
                saveSettings();
                nextScreen = 130;
                return;

            case 9:
                releaseSceneImages(4);
                nextScreen = 126;
                return;

            case 10:
                releaseSceneImages(4);
                nextScreen = 127;
                return;

            case 11:
                // Resets every best entry to text 18 with time 0 and saves.
                for (int i = 0; i < 30; i++) {
                    savedLengths[i] = (byte) copyText(18, savedNames[i]);
                    savedScores[i] = 0;
                }
                saveSettings();
                releaseSceneImages(0);
                nextScreen = 122;
                return;

            case 12:
                releaseSceneImages(2);
                nextScreen = 122;
                return;

            case 13:
                releaseSceneImages(2);
                nextScreen = 124;
                return;

            case 14:
                releaseSceneImages(2);
                nextScreen = 123;
                break;

            case 200:
                exitApp();
                return;

            case 201:
                saveSettings();
                releaseSceneImages(0);
                nextScreen = 120;
                return;

            case 202:
                Engine.printLine("LAC_SAVEHISCORES. Begin");
                saveSettings();
                Engine.printLine("LAC_SAVEHISCORES. End");
                nextScreen = 206;
                return;

            // Restores the saved game and resumes play at its level.
            case 203:
                loadGameState();
                GameLevel.currentLevel = GameLevel.savedLevel;
                nextScreen = 101;
                return;

            case 204:
                hasSaveGame = false;
                deleteRecord("MJ3D_SV_2033096");
                return;

            case 205:
                // With hasSaveGame set the running game resumes in its stage; otherwise action 203
                // loads the stored record on a later frame.
                nextScreen = hasSaveGame ? 101 : 203;
                if (nextScreen == 101) {
                    Engine.beginStage(gamePhase);
                    GameLevel.queueState(14);
                    return;
                }
                GameLevel.queueState(15);
                return;

            case 206:
                releaseSceneImages(0);
                nextScreen = 125;
                return;

            case 209:
                releaseSceneImages(2);
                nextScreen = 128;
                return;

            case 211:
                try {
                    // Opens siteUrl through the platform and then exits.
                    App.instance.platformRequest(siteUrl);
                    App.instance.requestExitQuietly(false);
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }

            case 212:
                releaseSceneImages(4);
                paintIntro();
                nextScreen = 101;
                return;

            // Leaves play: ends the engine stage, reloads the scene images and returns to the main
            // menu.
            case 213:
                handleMenuAction(1);
                releaseSceneImages(0);
                nextScreen = 120;
                return;
        }
    }

    /**
     * Draws row values over the list each frame: text 0 on rows 0 and 1 of screen 121, on/off on
     * rows 1 and 2 of screen 122.
     */
    private static void paintSceneOverlay() {
        switch (currentScreen) {
            case 121:
            {
                drawRowValue(0, 0);
                drawRowValue(1, 0);
                break;
            }
            case 122:
                drawOnOff(1, soundOn);
                drawOnOff(2, vibrationOn);
                return;
            default:
                break;
        }
    }

    /**
     * Builds the screen in nextScreen; currentScreen still holds the old one during this call, and
     * several branches test it. disabledMask is cleared first and rebuilt where needed.
     */
    private static void enterState() {
        disabledMask = 0;

        switch (nextScreen) {
            case 101:
                // Entering play drops the scene images and the stored record, and sets hasSaveGame
                // so action 8 can store the game again.
                releaseSceneImages(5);
                hasSaveGame = true;
                gameRunning = true;

                hasSaveRecord = false;
                deleteRecord("MJ3D_SV_2033096");

                stopSound();
                musicStarted = false;
                break;
            case 102:
                initNameEntry();
                break;
            case 120:
                // Item 0, action 205, needs a stored record or a running game; item 5 needs
                // siteUrl.
                if (!hasSaveRecord && !hasSaveGame) {
                    disabledMask = 1;
                }
                if (!siteUrlPresent) {
                    disabledMask |= 0x20;
                }
                if (currentScreen == 101) {
                    releaseSceneImages(0);
                    pendingSelection = 0;
                }

                if (!musicStarted && soundOn) {
                    playSound(0);

                    musicStarted = true;
                }


                break;

            case 121:
                updateMainMenuCount();
                if (currentScreen == 125) {
                    Engine.endStage();
                    releaseSceneImages(0);
                }
                if (!musicStarted && soundOn) {

                    playSound(0);

                    musicStarted = true;
                }
                hasSaveGame = false;
                if (hasSaveRecord) {
                    hasSaveRecord = false;
                    deleteRecord("MJ3D_SV_2033096");
                }
                break;
            case 122:
                soundPreference = false;
                break;

        }
        if (nextScreen == 125) {
            // gamePhase cycles 9, 10, 11, 9 on each entry to screens 125 to 127, and any value
            // below 9 restarts at 9.
            if (gamePhase >= 9) {
                gamePhase++;
                if (gamePhase > 11) {
                    gamePhase = 9;
                }
            } else {
                gamePhase = 9;
            }

            stopSound();
            musicStarted = false;
            repaintSelectScreen();
        } else if (nextScreen == 126) {
            if (gamePhase >= 9) {
                gamePhase++;
                if (gamePhase > 11) {
                    gamePhase = 9;
                }
            } else {
                gamePhase = 9;
            }


            beginScreenPaint();
            newLevelInit = true;
            GameLevel.timerMode = 1;
            // From the pre-screen (121) a new game resets progress to level 1 with only level 1
            // passed.
            if (currentScreen == 121) {
                GameLevel.currentLevel = 1;
                for (int index = 0; index < 30; index++) {
                    GameLevel.levelPassed[index] = false;
                }
                GameLevel.levelPassed[0] = true;
            }
            GameLevel.newBestTime = false;
            GameLevel.levelWon = false;
            GameLevel.levelNext = false;
            GameLevel.timeOut = false;
        } else if (nextScreen == 127) {
            if (gamePhase >= 9) {
                gamePhase++;
                if (gamePhase > 11) {
                    gamePhase = 9;
                }
            } else {
                gamePhase = 9;
            }
            // Starts at maxLevel as computed by updateMainMenuCount.
            GameLevel.currentLevel = maxLevel;
            beginScreenPaint();
            newLevelInit = true;
            GameLevel.timerMode = 1;
            GameLevel.newBestTime = false;
            GameLevel.levelWon = false;
            GameLevel.levelNext = false;
            GameLevel.timeOut = false;
        } else if (nextScreen == 128) {
            releaseSceneImages(2);
            paintGameMenu();
        } else if (nextScreen != 130 && nextScreen >= 120) {
            paintMenu();
        }
        // Only now does the new screen become current, so the next paint runs its per-frame code.
        currentScreen = nextScreen;

        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        long totalMem = Runtime.getRuntime().totalMemory();
        Engine.printLine("Memory taken: " + ((totalMem - freeMem)));
        Engine.printLine("Memory remaining for life: " + freeMem);
    }


    /**
     * Routes a key by screen: the loading screen only answers the sound prompt, and screens of 120
     * and up share handleMenuKeyPress.
     */
    private static void dispatchKey(int keyCode, int gameAction) {
        switch (currentScreen) {
            case 100:
                handleSoundPromptKey(keyCode);
                break;
            default:
                if (currentScreen >= 120) {
                    handleMenuKeyPress(gameAction);
                }
                break;

            case 102:
                handleNameEntryKey(keyCode, gameAction);
                break;

            case 101:
                handleGameKey(keyCode, gameAction);
                break;

            case 130:
                handleEndKey(gameAction);
                break;
        }
    }

    /**
     * One frame of the state machine, called from paint. A pending action runs alone in its frame.
     * A screen change draws the intro card and keeps action codes (200 and up) for the next frame,
     * or calls enterState for screens; key bits are cleared so the key that caused the change does
     * not act on the new screen. Otherwise the current screen's per-frame code runs.
     */
    private static void updateFrame() {
        if (pendingAction != 0) {
            changeState(pendingAction);
            pendingAction = 0;
            return;
        }
        if (nextScreen != 0) {
            if (nextScreen >= 200) {
                pendingAction = nextScreen;
                paintIntro();
            } else {
                enterState();
            }
            nextScreen = 0;
            keysDown = 0;
            return;
        }
        switch (currentScreen) {
            case 100:
                paintState();
                break;
            default:
                updateMenu();
                break;

            case 125:
                paintPyramideScreen();
                break;

            case 101:
                updateGameState();
                drawGame();
                break;

            case 102:
                paintNameEntry();
                break;

            case 126:
            case 127:
                paintNewLevel();
                break;

            case 128:
                drawBackdrop();
                break;

            case 130:
                paintEndScreen();

                break;

        }
    }

    /**
     * Layout, read back by loadSettings in the same order: sound and vibration flags, 30 name
     * lengths, 30 pairs of a 30-byte name and an int time, the typed name's length and bytes, then
     * 30 level-cleared flags.
     */
    private static void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(soundOn);
            dataOutputStream.writeBoolean(vibrationOn);
            dataOutputStream.write(savedLengths);
            for (int index = 0; index < 30; index++) {
                dataOutputStream.write(savedNames[index]);
                dataOutputStream.writeInt(savedScores[index]);
            }
            dataOutputStream.write(inputLength);
            dataOutputStream.write(inputBuffer, 0, inputLength);
            for (int index = 0; index < 30; index++) {
                dataOutputStream.writeBoolean(GameLevel.levelCleared[index]);
            }
            writeRecord("MJ3D_ST_2033096", byteArrayOutputStream);
        } catch (Exception exception) {
        }
    }

    /**
     * Any failure, a missing store included (readRecord gives null), falls back to text 18 names,
     * zero times and sound and vibration on. On success level 1 is forced cleared and passed, and
     * levelPassed starts equal to levelCleared.
     */
    private static void loadSettings() {
        DataInputStream dataInputStream;
        try {
            dataInputStream = readRecord("MJ3D_ST_2033096");
            soundOn = dataInputStream.readBoolean();
            vibrationOn = dataInputStream.readBoolean();
            dataInputStream.read(savedLengths);
            for (int index = 0; index < 30; index++) {
                dataInputStream.read(savedNames[index]);
                savedScores[index] = dataInputStream.readInt();
            }
            inputLength = dataInputStream.read();
            dataInputStream.read(inputBuffer, 0, inputLength);
            GameLevel.levelCleared = new boolean[30];
            GameLevel.levelPassed = new boolean[30];
            for (int index = 0; index < 30; index++) {
                GameLevel.levelCleared[index] = dataInputStream.readBoolean();
                GameLevel.levelPassed[index] = GameLevel.levelCleared[index];
            }
            GameLevel.levelCleared[0] = true;
            GameLevel.levelPassed[0] = true;
        } catch (Exception exception) {
            for (int index = 0; index < 30; index++) {
                savedLengths[index] = (byte) copyText(18, savedNames[index]);
                savedScores[index] = 0;
            }
            soundOn = true;
            vibrationOn = true;
        }
    }

    /**
     * Called when the canvas is hidden: drops held keys and, during play, queues action 213, which
     * leaves the game for the main menu.
     */
    private static void resetKeyState() {
        keysDown = 0;
        if (currentScreen == 101) {
            nextScreen = 213;
        }
    }

    /**
     * keysDown holds one bit per action, set on press and cleared on release or 450 ms after the
     * press; keysReleased collects releases during a frame so they apply after it.
     */
    public static int keysDown;
    public static int gamePhase;
    public static boolean hasSaveGame;
    public static boolean hasSaveRecord;
    private static boolean musicStarted;
    public static int maxLevel;
    private static boolean soundPreference;
    public static int keysReleased;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;

    /**
     * Creates and prefetches a MIDI player for "/s/0.mid" to "/s/2.mid" at volume 75, pausing 100
     * ms between them; a failure leaves that player null, and starting it later is caught.
     */
    private static void loadSounds() {
        for (int i = 0; i < 3; i++) {
            if (soundLoaded[i] == 0) {
                try {
                    Player player = Manager.createPlayer(openResource("/s/" + i + ".mid"), "audio/midi");
                    players[i] = player;
                    player.prefetch();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(75);
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
            }
        }
    }


    /**
     * Flipping either flag also stops any current music.
     */
    public static final void toggleSound() {

        soundOn = !soundOn;


        stopSound();
    }

    public static final void toggleVibration() {

        vibrationOn = !vibrationOn;

        stopSound();
    }

    /**
     * Vibrates for vibrateDurations[soundIndex] ms when vibration is on (index 0 has 0, so none),
     * then, with sound on, stops the current player, starts this one and remembers its index.
     * Negative indexes do nothing.
     */
    public static final void playSound(int soundIndex) {
        if (soundIndex < 0) {
            return;
        }
        if (vibrationOn) {
            try {
                int duration = vibrateDurations[soundIndex];
                if (duration != 0) {
                    App.display.vibrate(duration);
                }
            } catch (Exception localException1) {
            }
        }
        if (soundOn) {
            stopSound();
            try {
                players[soundIndex].start();

            } catch (Exception localException2) {
            }
            currentPlayer = soundIndex;
        }
    }

    /**
     * With no player current the index is -1 and the access throws, which the catch absorbs.
     */
    static void stopSound() {
        try {
            players[currentPlayer].stop();
        } catch (Exception localException) {
        }
        currentPlayer = -1;
    }

    public static boolean siteUrlPresent;

    private static final int soundLoaded[] = {
            0, 0, 0
    };

    /**
     * Sets instance before anything uses it, switches to full screen, prepares sounds and starts
     * the loader thread with command 1.
     */
    public GameCanvas() {
        instance = this;
        siteUrlPresent = loadSiteUrlFlag();
        setFullScreenMode(true);
        loadSounds();
        runInThread(1);
    }

    private static final int vibrateDurations[] = {
            0, 250, 250
    };

    /**
     * Expires key bits past their 450 ms window, points the screen target at this paint's Graphics
     * and runs one updateFrame; frameReady tells repaintAndWait a frame completed. Releases apply
     * only after the frame, so a key pressed and released between frames is still seen once.
     */
    public final void paint(Graphics graphics) {
        try {
            long now = System.currentTimeMillis();
            for (int i = 1; i < 32; i++)
                if (now >= keyRepeatTimes[i])
                    keysDown &= ~(1 << i);

            screenGraphics = graphics;
            beginScreenPaint();
            updateFrame();
            frameReady = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        keysDown &= ~keysReleased;
        keysReleased = 0;
        System.gc();
    }

    private static final Player players[] = new Player[3];
    private static int currentPlayer;
    public static boolean frameReady;

    private static long keyRepeatTimes[] = new long[32];

    /**
     * Takes the command and clears the slot so runInThread can hand over another; command 1 loads
     * everything, then drives frames forever by repainting and servicing repaints under the canvas
     * lock.
     */
    public final void run() {
        int cmd = threadCommand;
        threadCommand = 0;


        switch (cmd) {
            case 1:
                loadAll();
                do {
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                    }
                } while (true);
            default:
                return;
        }
    }

    /**
     * Sets the action's bit (not on the loading screen), starts its 450 ms expiry and dispatches
     * at once, so handlers run on the calling thread while per-frame code reads keysDown.
     */
    public final void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (currentScreen != 100) {
            keysDown |= 1 << key;
        }

        keyRepeatTimes[key] = System.currentTimeMillis() + 450L;
        dispatchKey(keyCode, key);
    }

    /**
     * Marks the release for paint to apply after the next frame.
     */
    public final void keyReleased(int keyCode) {
        if (currentScreen != 100) {
            keysReleased |= 1 << mapKeyCode(keyCode);
        }
    }


    public final void hideNotify() {
        resetKeyState();

    }

}
