/*
 * Checks that the game's resources load through the game's own loaders and fit together the way
 * its screens rely on. The emulated phone is started once and the test waits until it reaches the
 * portal list. Then the test calls GameCanvas, GameLevel and MeshData loaders by name through
 * Game.call and Game.get. It asserts on the static tables those loaders fill: text and glyph
 * ranges, frame parts, menu pieces, layout rows, level deals, mesh groups, and the texture and
 * MIDI headers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each resource read by the program's own reader, checked for what its screens then use. */
public class ResourcesTest {
    /**
     * Runs once for the class, so all four tests share one started phone and one loaded MIDlet.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitFor(List.class, "GamePortal");
        // Stores the running MIDlet in App.instance, so game statics that read it during the tests
        // see the live instance.
        App.instance = (App) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Loads one image into the shared GameCanvas.images table and returns it. The test fails at
     * once if the slot is still null afterwards.
     */
    static Image image(int id) throws Exception {
        Game.call(GameCanvas.class, "loadImage", id);
        assertNotNull("/i" + id, GameCanvas.images[id]);
        return GameCanvas.images[id];
    }

    /**
     * Requires a rectangle of positive size that lies wholly inside the image. For example, a
     * 10-wide piece at x=230 fits a 240-wide image, and one at x=231 does not.
     */
    static void inside(String what, Image img, int x, int y, int w, int h) {
        assertTrue(what, x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= img.getWidth()
                && y + h <= img.getHeight());
    }

    /** /d: empty config block, font, texts 0..44, frames 7..11, menu pieces and the bars. */
    @Test
    public void dataFile() throws Exception {
        // The loaders below must run in this order, since each one reads the next block of the
        // same stream.
        DataInputStream d = (DataInputStream) Game.call(GameCanvas.class, "openResource", "/d");
        // The first block is length-prefixed and must be empty here.
        assertEquals(0, ((byte[]) Game.call(GameCanvas.class, "readSizedBytes", d)).length);
        Game.call(GameCanvas.class, "loadFont", d, 0);
        Game.call(GameCanvas.class, "loadText", d);
        Game.call(GameCanvas.class, "loadFrames", d);
        Game.call(GameCanvas.class, "readMenuLayout", d);
        // A read of -1 shows the loaders used up the file exactly, with no bytes left and no read
        // past the end.
        assertEquals("nothing left over", -1, d.read());

        Image font = ((Image[]) Game.get(GameCanvas.class, "fontImages"))[0];
        short[] gx = ((short[][]) Game.get(GameCanvas.class, "glyphSrcX"))[0];
        short[] gy = ((short[][]) Game.get(GameCanvas.class, "glyphSrcY"))[0];
        byte[] gw = ((byte[][]) Game.get(GameCanvas.class, "glyphWidths"))[0];
        for (int i = 0; i < gx.length; i++) {
            // Every glyph is checked at the font's one shared height, so each glyph's full cell
            // must lie inside the font image.
            inside("glyph " + i, font, gx[i], gy[i], gw[i], GameCanvas.fontHeight(0));
        }
        // 46 offsets bound 45 texts: text t spans textOffsets[t] up to textOffsets[t+1], so text
        // 44 ends at textOffsets[45].
        assertEquals(46, GameCanvas.textOffsets.length);
        for (int t = 0; t <= 44; t++) {
            // Text 20 is skipped because its bytes are read below as the name grid's two
            // dimensions, not as glyphs.
            for (int i = GameCanvas.textOffsets[t]; t != 20 && i < GameCanvas.textOffsets[t + 1]; i++) {
                int b = GameCanvas.textData[i];
                // Each text byte is either a negative value from -12 to -1, or, read unsigned, the
                // index of a glyph that exists.
                assertTrue("text " + t, b >= -12 && b < 0 || (b & 0xff) < gx.length);
            }
        }
        int grid = GameCanvas.textOffsets[20];
        // The grid's two sizes multiplied must equal the length of text 21. For example, a 6 by 5
        // grid needs a text 21 of exactly 30 bytes.
        assertEquals("name grid", GameCanvas.textData[grid] * GameCanvas.textData[grid + 1],
                GameCanvas.textOffsets[22] - GameCanvas.textOffsets[21]);
        assertTrue("default name", GameCanvas.textOffsets[19] - GameCanvas.textOffsets[18] <= 30);
        for (int t : new int[] {17, 19}) {
            // layoutText takes no arguments, so the buffer and range it lays out are set in these
            // statics before each call.
            GameCanvas.textBuffer = GameCanvas.textData;
            GameCanvas.textStart = GameCanvas.textOffsets[t];
            GameCanvas.textEnd = GameCanvas.textOffsets[t + 1];
            Game.call(GameCanvas.class, "layoutText");
            assertTrue("lines of " + t, GameCanvas.itemCount > 3 && GameCanvas.itemCount < 98);
            assertTrue((Integer) Game.get(GameCanvas.class, "paragraphCount") <= Constants.paragraphFrames.length);
        }

        for (int f = 7; f <= 11; f++) {
            // textStart's part list begins at images_frameStartIndex[f] in images_framePartIndex
            // and ends at the first negative entry. Each entry indexes the parallel images_part*
            // arrays.
            int p = GameCanvas.images_frameStartIndex[f], s;
            for (; (s = GameCanvas.images_framePartIndex[p]) >= 0; p++) {
                inside("frame " + f, image(GameCanvas.images_partImageIds[s]),
                        GameCanvas.images_partSrcX[s], GameCanvas.images_partSrcY[s],
                        GameCanvas.images_partWidths[s], GameCanvas.images_partHeights[s]);
            }
            // Requires that the first entry is not already the terminator, so every frame has at
            // least one part to draw.
            assertTrue("frame " + f + " draws", p > GameCanvas.images_frameStartIndex[f]);
        }
        assertEquals(19, GameCanvas._iFramesMenuCount);
        for (int[] r : GameCanvas._iFramesMenuArray) {
            // Each menu piece is {x, y, width, height} inside image 5.
            inside("menu piece", image(5), r[0], r[1], r[2], r[3]);
        }
        // Uses the menu layout just read, so it has to run after readMenuLayout. The rows it sets
        // must run top to bottom inside the 320-pixel screen.
        Game.call(GameCanvas.class, "computeLayout");
        assertTrue(0 < GameCanvas.headerY && GameCanvas.headerY < GameCanvas.infoY
                && GameCanvas.infoY < GameCanvas.sideTopY && GameCanvas.sideTopY <= GameCanvas.sideBottomY
                && GameCanvas.sideBottomY < GameCanvas.panelTopY && GameCanvas.panelTopY < GameCanvas.bottomBarY
                && GameCanvas.bottomBarY < 320 && GameCanvas.levelNumberY >= GameCanvas.panelTopY);
        assertTrue(GameCanvas.sideTopY < GameCanvas.arrowY && GameCanvas.arrowY < GameCanvas.sideBottomY + 20);
    }

    /** The PNGs decode; the full-screen ones (logo, backdrop, menu, game backgrounds) are 240x320. */
    @Test
    public void images() throws Exception {
        for (int id : new int[] {0, 2, 3, 4, 5, 7, 8, 9, 10, 11}) {
            Image img = image(id);
            // IDs 0, 3 and 8 to 11 are the full-screen images. The other listed IDs only have to
            // decode.
            if (id == 0 || id == 3 || id >= 8) {
                assertEquals(240, img.getWidth());
                assertEquals(320, img.getHeight());
            }
        }
        assertEquals(240, image(4).getWidth());
    }

    /** Every level deals a face to each tile, and the deal's pairs, taken in order, are free. */
    @Test(timeout = 120000)
    public void levels() throws Exception {
        for (int n = 1; n <= 30; n++) {
            ((Random) Game.get(GameLevel.class, "random")).setSeed(n);   // the same deals each run
            GameLevel.loadLevel(n);
            int tiles = GameLevel.tileCount;
            // The tile count must be even because tiles are removed two at a time.
            assertTrue("level " + n, tiles % 2 == 0 && tiles <= 172 && GameLevel.levelTimes[n - 1] > 0);
            for (int i = 0; i < tiles; i++) {
                int face = (Integer) Game.call(GameLevel.class, "tileType", i);
                assertTrue("level " + n + " tile " + i, face >= 0 && face <= 41);
            }
            // Each pair is checked against the board as it stands after all earlier pairs were
            // removed. Both tiles must be free before either one is cleared.
            for (int[] pair : GameLevel.solutionPairs) {
                for (int tile : pair) {
                    assertTrue("level " + n + ": dealt pair free in its turn",
                            (Boolean) Game.call(GameLevel.class, "isTileFree", tile, true));
                }
                for (int tile : pair) {
                    // Setting the type to -1 takes the tile off the board for the freedom checks
                    // of the later pairs.
                    Game.call(GameLevel.class, "setTileType", tile, -1);
                }
            }
            // Zero left means the dealt pairs, taken in order, cover every tile of the level.
            assertEquals("level " + n + " cleared", 0, Game.call(GameLevel.class, "countRemainingTiles"));
        }
    }

    /** Mesh: front, back and four sides of the 30x7x40 tile box; 8-bit 256x256 BMP; MIDI files. */
    @Test
    public void meshTextureAndSounds() throws Exception {
        MeshData.load("m");
        assertEquals(6, MeshData.groupCount);
        // Each group lies flat in one plane. For example, group 0 uses axis 1 at 7, so bounds[2]
        // and bounds[3] must both be 7, and group 5 uses axis 2 at 40, so bounds[32] and
        // bounds[33] must both be 40.
        int[][] plane = {{1, 7}, {1, 0}, {0, 0}, {0, 30}, {2, 0}, {2, 40}};   // axis, value
        for (int g = 0; g < 6; g++) {
            assertTrue(MeshData.groupStarts[g] < MeshData.groupStarts[g + 1]);
            assertEquals(plane[g][1], MeshData.bounds[g * 6 + 2 * plane[g][0]]);
            assertEquals(plane[g][1], MeshData.bounds[g * 6 + 2 * plane[g][0] + 1]);
        }
        // The seventh start must equal the vertex count, three coordinates per vertex, so the six
        // groups use up the vertex array with none left over.
        assertEquals(MeshData.vertices.length / 3, MeshData.groupStarts[6]);

        byte[] bmp = new byte[54];
        try (InputStream in = App.class.getResourceAsStream("/t0.bmp")) {
            // Reads the 54-byte BMP file and info headers. readFully throws if the file is shorter
            // than that.
            new DataInputStream(in).readFully(bmp);
        }
        // Width and height are little-endian at offsets 18 and 22, of which only the low two bytes
        // are read, and the bit depth is at offset 28. For example, 256 is stored as 0x00 0x01,
        // which gives 0 | 1<<8 = 256.
        assertEquals("256x256, 8 bits", "256 256 8", (bmp[18] & 0xff | (bmp[19] & 0xff) << 8) + " "
                + (bmp[22] & 0xff | (bmp[23] & 0xff) << 8) + " " + bmp[28]);
        for (int i = 0; i < 3; i++) {
            try (InputStream in = App.class.getResourceAsStream("/s/" + i + ".mid")) {
                // getSequence throws on data it cannot parse as MIDI, and a positive tick length
                // means the file has content.
                assertTrue(MidiSystem.getSequence(in).getTickLength() > 0);
            }
        }
    }
}
