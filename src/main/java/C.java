/*
 * Runs a full-screen MIDP game shell on one Canvas. It unpacks fonts, texts, sprite frames and
 * images from a packed resource, shows logo screens and a sound question, and drives skinned
 * menus, a level-preview carousel and a name-entry grid. It keeps settings, per-level records and
 * a saved game in record stores, and plays MIDI sounds. The constructor starts two threads: one
 * loads resources and then repaints forever, the other starts queued sounds. Each paint runs
 * Man_paint, which runs a pending long action, applies a requested scene change, or paints the
 * current scene; key handlers mostly set Man_iNextScene. All state is static, and every Dev_* draw
 * call targets Dev_grActive.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class C extends Canvas implements Runnable {

    /**
     * Logical screen size in pixels. The off-screen buffer, the full-screen clip and most skin
     * coordinates below are derived from these two values, so changing them moves the whole
     * layout.
     */
    public static final int W = 240;
    public static final int H = 320;

    /**
     * Raw key codes as delivered to keyPressed. Keys_getAction maps the two soft keys and fire
     * directly and leaves other codes to getGameAction. The first soft key's code also serves as
     * the erase key of the name-entry screen.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_CLEAR = -8;

    /**
     * Only one font slot exists, so every font selector here and every Skin_FONT_* value is 0.
     * Fonts_FONT_CHAR_W is a fixed width of 12 pixels that number layouts assume per digit instead
     * of measuring glyphs.
     */
    public static final int Fonts_FONT_STANDARD = 0;
    public static final int Fonts_FONT_NUMBERS = 0;
    public static final int Fonts_FONT_COUNT = 1;
    public static final int Fonts_FONT_CHAR_W = 12;

    /**
     * Aliases of the screen size, with their halves 120 and 160, used to centre images and text.
     */
    public static final int Dev_W = W;
    public static final int Dev_H = H;
    public static final int Dev_W2 = Dev_W / 2;
    public static final int Dev_H2 = Dev_H / 2;
    /**
     * Anchor codes for this code's own text and subimage calls. The low two bits select horizontal
     * placement (0 left, 1 centre, 2 right) and the next two bits select vertical placement (0
     * top, 1 centre, 2 bottom); for example Dev_AA_BOTTOMRIGHT is 2 + 2 * 4 = 10. Dev_drawText
     * splits these fields, and Dev_drawSubimage uses the code as an index into Dev_arrAkim2Midp.
     */
    public static final int Dev_AA_TOPLEFT = 0;
    public static final int Dev_AA_LEFT = 4;
    public static final int Dev_AA_BOTTOMLEFT = 8;
    public static final int Dev_AA_TOP = 1;
    public static final int Dev_AA_CENTER = 5;
    public static final int Dev_AA_BOTTOM = 9;
    public static final int Dev_AA_TOPRIGHT = 2;
    public static final int Dev_AA_RIGHT = 6;
    public static final int Dev_AA_BOTTOMRIGHT = 10;
    /**
     * Ready-made MIDP anchor sums built from the Graphics constants HCENTER 1, VCENTER 2, LEFT 4,
     * RIGHT 8, TOP 16 and BOTTOM 32. For example top-left is 16 + 4 = 20, bottom-right is 32 + 8 =
     * 40 and centre is 1 + 2 = 3.
     */
    public static final int Dev_ANC_TOPLEFT = 20;
    public static final int Dev_ANC_TOP = 17;
    public static final int Dev_ANC_TOPRIGHT = 24;
    public static final int Dev_ANC_LEFT = 6;
    public static final int Dev_ANC_CENTER = 3;
    public static final int Dev_ANC_RIGHT = 10;
    public static final int Dev_ANC_BOTTOMLEFT = 36;
    public static final int Dev_ANC_BOTTOM = 33;
    public static final int Dev_ANC_BOTTOMRIGHT = 40;
    /**
     * Dev_grScreen is the Graphics passed to the current paint call and is replaced on every
     * paint, so it may only be drawn on while paint runs. Dev_grActive is the target of every
     * Dev_* draw call; callers point it at the screen, the buffer, the plug or the preview buffer
     * before drawing.
     */
    public static Graphics Dev_grScreen;
    public static Graphics Dev_grActive;
    public static final int Dev_BUFW = W;
    public static final int Dev_BUFH = H;
    /**
     * Off-screen buffer as large as the screen, created once when the class loads. Menu
     * backgrounds and other static content are composed into it and copied to the screen each
     * frame with Dev_drawBuffer, so a frame only redraws the parts that change.
     */
    public static final Image Dev_imgBuffer = Image.createImage(Dev_BUFW, Dev_BUFH);
    public static final Graphics Dev_grBuffer = Dev_imgBuffer.getGraphics();
    public static Graphics Dev_grPlug;
    /**
     * Graphics of the newest level-preview image; both level-selection render methods replace it
     * each time they create a preview.
     */
    public static Graphics Dev_grPyramideBuffer;
    /**
     * Parallel arrays indexed by subimage number and filled by Dev_loadFrames: the image slot, the
     * source rectangle in that image and the drawRegion transform. The byte arrays hold signed
     * values, so each rectangle field read this way lies between -128 and 127.
     */
    public static byte[] Dev_subimage_image;
    public static byte[] Dev_subimage_x;
    public static byte[] Dev_subimage_y;
    public static byte[] Dev_subimage_w;
    public static byte[] Dev_subimage_h;
    public static short[] Dev_subimage_flip;
    /**
     * Dev_frame_start gives, for each frame, the first index into the part arrays. A frame's parts
     * run on consecutively until a part whose subimage number is negative. Dev_part_x and
     * Dev_part_y are signed byte offsets of each part from the frame's drawing position.
     */
    public static short[] Dev_frame_start;
    public static byte[] Dev_part_x;
    public static byte[] Dev_part_y;
    public static short[] Dev_part_sub;
    /**
     * Image cache indexed by resource number. Dev_getImage and Dev_loadImage fill a slot from the
     * resource named after its index, and Dev_unloadImage clears it. Dev_drawImage draws whatever
     * the slot holds without loading it.
     */
    public static Image[] Dev_images = new Image[D.IMG_COUNT];
    // Maps the Dev_AA_* anchors to MIDP anchors
    private static final int[] Dev_arrAkim2Midp = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT, 0,
                Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.HCENTER, Graphics.VCENTER | Graphics.RIGHT, 0,
                Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.RIGHT};
    /**
     * Right-shift amounts per anchor field value, applied by Dev___anchorOffset with an unsigned
     * shift. Value 1 (centre) shifts a size by 1 to halve it, value 2 (right or bottom) shifts by
     * 0 to keep it whole, and value 0 shifts by 31, which turns any non-negative size into 0.
     */
    private static final int[] Dev___anchorShift = {31, 1, 0};
    /**
     * Text table loaded by Dev_loadTexts. Text i occupies Dev__Texts from Dev__TextIndexes[i] up
     * to but not including Dev__TextIndexes[i + 1], so the index table holds one more entry than
     * there are texts. Text bytes are glyph indices of the bitmap font, not character codes.
     */
    public static short[] Dev__TextIndexes;
    public static byte[] Dev__Texts;
    /**
     * Negative text bytes that act as codes rather than glyphs. Dev_charWidthAdvance and
     * Dev_drawChar mask any value at or below Dev_CHAR_LAST with 0xFF, so bytes -128 to -13 become
     * glyphs 128 to 243, while -12 to -1 draw nothing and advance by the font's space width.
     * Menus_wrapText also treats Dev_CHAR_CR as a line break and Dev_CHAR_USER_1 as a picture
     * marker.
     */
    public static final int Dev_CHAR_SPACE = -1;
    public static final int Dev_CHAR_CR = -2;
    public static final int Dev_CHAR_TAB = -3;
    public static final int Dev_CHAR_USER_0 = -4;
    public static final int Dev_CHAR_USER_1 = -5;
    public static final int Dev_CHAR_USER_2 = -6;
    public static final int Dev_CHAR_USER_3 = -7;
    public static final int Dev_CHAR_USER_4 = -8;
    public static final int Dev_CHAR_USER_5 = -9;
    public static final int Dev_CHAR_USER_6 = -10;
    public static final int Dev_CHAR_USER_7 = -11;
    public static final int Dev_CHAR_USER_8 = -12;
    public static final int Dev_CHAR_USER_9 = -13;
    public static final int Dev_CHAR_LAST = Dev_CHAR_USER_9;
    /**
     * Per-font glyph tables filled by Dev_loadFont: each glyph's x, y and width in the font image,
     * one shared height, the space advance, the spacing added after every glyph, and the font
     * image itself.
     */
    private static final byte[][] Dev__FontX = new byte[Fonts_FONT_COUNT][];
    private static final byte[][] Dev__FontY = new byte[Fonts_FONT_COUNT][];
    private static final byte[][] Dev__FontW = new byte[Fonts_FONT_COUNT][];
    private static final byte[] Dev__FontH = new byte[Fonts_FONT_COUNT];
    private static final byte[] Dev__FontSpace = new byte[Fonts_FONT_COUNT];
    private static final byte[] Dev__FontInterChar = new byte[Fonts_FONT_COUNT];
    private static final Image[] Dev__FontImage = new Image[Fonts_FONT_COUNT];
    /**
     * Dev__iPlatform holds the string bytes read at the head of the data file, which Dev_protect
     * compares. Dev_sUrl is the address property read by Dev_itemMoreGames and handed to
     * platformRequest.
     */
    public static byte[] Dev__iPlatform;
    public static String Dev_sUrl;
    /**
     * Action codes produced by Keys_getAction. Directions and fire reuse MIDP game action values.
     * The codes 20 and 21 lie above every MIDP game action, so they never collide with one. OK is
     * the same code as fire, and BACK the same as menu.
     */
    public static final int Keys_ACT_UP = UP;
    public static final int Keys_ACT_DOWN = DOWN;
    public static final int Keys_ACT_LEFT = LEFT;
    public static final int Keys_ACT_RIGHT = RIGHT;
    public static final int Keys_ACT_FIRE = FIRE;
    public static final int Keys_ACT_SPECIAL = 20;
    public static final int Keys_ACT_MENU = 21;
    public static final int Keys_ACT_OK = FIRE;
    public static final int Keys_ACT_BACK = Keys_ACT_MENU;
    /**
     * Bit masks for Man_iPressCommand, where keyPressed sets bit (1 << action); action 21
     * therefore still fits in an int.
     */
    public static final int Keys_BIT_UP = 1 << UP;
    public static final int Keys_BIT_DOWN = 1 << DOWN;
    public static final int Keys_BIT_LEFT = 1 << LEFT;
    public static final int Keys_BIT_RIGHT = 1 << RIGHT;
    public static final int Keys_BIT_FIRE = 1 << FIRE;
    /**
     * The erase key of the name-entry screen is the first soft key's code. Keys_ENTER_TEXT_SOFT1
     * is a text index used as that screen's first soft-key label.
     */
    public static final int Keys_ENTER_KEY_ERASE = KEY_SOFTKEY1;
    public static final int Keys_ENTER_TEXT_SOFT1 = 22;
    /**
     * Loading-screen state. Load_iLoadPhase counts finished loading steps. Load_lLogoTime is the
     * time before which the current logo must stay up; it is set 3000 ms ahead once the first logo
     * is painted.
     */
    public static int Load_iPhase = 0;
    public static long Load_lLogoTime;
    public static long Load_LOGO_TIME = 3000;
    /**
     * States of the logo sequence. Load_paint draws a state and moves it to a WAIT state, so each
     * screen is drawn once. Load_nextLoadPhase and Load_finishLoad move between the states as the
     * deadline passes.
     */
    public static final int Load_LOGOSTATE_LOGO1 = 0;
    public static final int Load_LOGOSTATE_LOGO1_WAIT = 1;
    public static final int Load_LOGOSTATE_LOGO2 = 2;
    public static final int Load_LOGOSTATE_LOGO2_WAIT = 3;
    public static final int Load_LOGOSTATE_GAME_TITLE = 4;
    public static final int Load_LOGOSTATE_GAME_TILE_WAIT = 5;
    public static final int Load_LOGOSTATE_SOUND = 6;
    public static final int Load_LOGOSTATE_SOUND_WAIT = 7;
    public static final int Load_LOGOSTATE_WHITE = 8;
    /**
     * Starts in the white state, so any paint that arrives before loading begins clears the screen
     * to white.
     */
    private static int Load_iLogoState = Load_LOGOSTATE_WHITE;
    public static int Load_iLoadPhase = 0;
    public static int Load_iFirstLogo2Phase = 0;
    public static int Game_iScore;
    public static int Game_iSkill;
    /**
     * While Game_bPaused is set, Game_update does nothing and Game_keyPress accepts only the menu
     * action, which clears it. Game_bGameInProgress decides whether Game_saveGame writes anything
     * and whether Continue resumes the game in memory.
     */
    public static boolean Game_bPaused;
    public static boolean Game_bGameInProgress;
    /**
     * Levels are numbered 1 to 30 and stored zero-based in the open-level and record arrays. Level
     * selection wraps from 30 to 1 and from 1 to 30.
     */
    public static final int Game_LEVEL_COUNT = 30;

    /**
     * Game__imgPyramideNext is the preview of the current level and Game__imgPyramide the one
     * shown before it; both are drawn while a slide runs. Game__bShowPyramide asks the next render
     * to rebuild the preview, and Game__bSlidePyramide makes the change animate.
     */
    public static Image Game__imgPyramide;
    public static Image Game__imgPyramideNext;
    public static boolean Game__bShowPyramide;
    public static boolean Game__bSlidePyramide;
    /**
     * Level previews are 164 by 200 pixels; the half sizes centre them on the screen's middle
     * column.
     */
    public static final int Game_IMG_PYRAMIDE_W2 = 82;
    public static final int Game_IMG_PYRAMIDE_H2 = 100;
    public static final int Game_IMG_PYRAMIDE_W = Game_IMG_PYRAMIDE_W2 * 2;
    public static final int Game_IMG_PYRAMIDE_H = Game_IMG_PYRAMIDE_H2 * 2;
    public static final int Game_API_MIDP2 = 0;
    public static final int Game_API_NOKIAUI = 1;

    /**
     * Image sets selected by Game_loadMenu, from none of the menu images to all of them.
     */
    public static final int Game_TYPE_IMG_MENU_NONE = 0;
    public static final int Game_TYPE_IMG_MENU_MAIN = 1;
    public static final int Game_TYPE_IMG_MENU_TEXT = 2;
    public static final int Game_TYPE_IMG_MENU_PUZZLE = 3;
    public static final int Game_TYPE_IMG_MENU_INFO = 4;
    public static final int Game_TYPE_IMG_MENU_ALL = 5;

    public static final int Game_TYPE_GAMEV_LOAD = 0;
    public static final int Game_TYPE_GAMEV_UNLOAD = 1;
    /**
     * When Game__bUpdateSystemTime is set, the next Game_paintScreenNewLevel stores the current
     * time in Game__iSystemTimeForScreenNewLevel and starts its 2000 ms display.
     */
    public static boolean Game__bUpdateSystemTime;
    public static long Game__iSystemTimeForScreenNewLevel;
    /**
     * Hours, minutes and seconds of a level record, split from its time in seconds by the
     * record-time drawing methods.
     */
    public static int Game__iHiscTimeHours;
    public static int Game__iHiscTimeMinutes;
    public static int Game__iHiscTimeSeconds;
    /**
     * Rows of {x, y, width, height} in the menu skin image. Game_loadFramesMenu reads them, and
     * Game_drawFrame, Game_getFrameWidth and Game_getFrameHeight look them up by frame id.
     */
    public static int Game__iFramesMenuCount;
    public static int[][] Game__arrFramesMenu;
    /**
     * Vertical positions of the menu skin parts and the preview texts, computed once by
     * Game_initSkinCoords from frame heights.
     */
    public static int Game__iDownShadowY;
    public static int Game__iUpSeparatorY;
    public static int Game__iDownSeparatorY;
    public static int Game__iUpCornerY;
    public static int Game__iDownCornerY;
    public static int Game__iScrollY;
    public static int Game__iTextX1;
    public static int Game__iTextX2;
    public static int Game__iTextY;
    public static int Game__iLevelNumberX;
    public static int Game__iLevelNumberY;
    public static DirectGraphics Game__dgNokia;
    /**
     * These flags choose which message box Menus_constructMenu builds for Man_SC_MSGBOX and how
     * Menus_operateMenu answers its keys. They are cleared when the box is left and when an
     * adventure level begins.
     */
    public static boolean Game__bDrawCongratulation1 = false;
    public static boolean Game__bDrawCongratulation2 = false;
    public static boolean Game__bDrawCongratulation3 = false;
    public static boolean Game__bDrawDefeat = false;
    /**
     * Background number written to and read from the saved game. Man_switchScene sets it before
     * level selection and before adventure levels, and each of those paths leaves it equal to
     * D.IMG_BACKGROUND.
     */
    public static int Game__iBackGroundNum;
    /**
     * Game_render draws the game only while this is set; leaving the game through the menu key
     * clears it.
     */
    public static boolean Game__bRenderGameProcess;
    // Digit key sequences, one hex digit per key
    private static final int[] Game_cheatPattern = {0x634448, 0x336262};
    /**
     * Shift register of the most recent digit keys, four bits per key; any other key resets it to
     * -1.
     */
    public static int Game_cheat_data = -1;
    /**
     * Skin colours as 0xRRGGBB values.
     */
    public static final int Skin_COLOR_MENU_BACK = 0x160808;
    public static final int Skin_COLOR_MENU_BOX = 0x6a0105;
    public static final int Skin_COLOR_MENU_LINES = 0xc40d1e;
    public static final int Skin_COLOR_MENU_SELECTED = 0xb36b01;
    public static final int Skin_COLOR_MENU_SCROLLBAR = 0x009933;
    public static final int Skin_COLOR_MENU_SCROLLBAR_THUMB = 0x00ed76;
    public static final int Skin_COLOR_PROGRESS_DARK = 0x000000;
    public static final int Skin_COLOR_PROGRESS_LIGHT = 0x009933;
    public static final int Skin_COLOR_MENU_LINE_TOP = Skin_COLOR_MENU_LINES;
    public static final int Skin_COLOR_MENU_LINE_BOTTOM = Skin_COLOR_MENU_LINES;
    public static final int Skin_COLOR_MENU_LINE_LEFT = Skin_COLOR_MENU_LINES;
    public static final int Skin_COLOR_MENU_LINE_RIGHT = Skin_COLOR_MENU_LINES;
    public static final int Skin_FONT_HEADER = 0;
    public static final int Skin_FONT_SOFTKEYS = 0;
    public static final int Skin_FONT_MENU = 0;
    public static final int Skin_FONT_HELP = 0;
    public static final int Skin_FONT_GAME = 0;
    public static final int Skin_FONT_ENTER = 0;
    /**
     * Progress bar geometry: x 5, y 320 - 15 - 2 = 303, width 240 - 10 = 230 and height 15.
     */
    public static final int Skin_PROGRESS_X0 = 5;
    public static final int Skin_PROGRESS_HEIGHT = 15;
    public static final int Skin_PROGRESS_Y0 = H - Skin_PROGRESS_HEIGHT - 2;
    public static final int Skin_PROGRESS_WIDTH = W - 10;
    /**
     * List-menu layout. The header sits at y 2 and the soft-key labels 8 pixels in from the sides
     * at y 318. The menu box runs from y 29 (13 without a header) to 291 and from x 43 to 197.
     */
    public static final int Skin_MENU_HEADER_Y = 2;
    public static final int Skin_MENU_SOFTKEY_X1 = 8;
    public static final int Skin_MENU_SOFTKEY_X2 = W - 8;
    public static final int Skin_MENU_SOFTKEY_Y = H - 2;
    public static final int Skin_MENU_BOX_Y1 = 29;
    public static final int Skin_MENU_BOX_Y1_NOHEADER = 13;
    public static final int Skin_MENU_BOX_Y2 = H - 29;
    public static final int Skin_MENU_BOX_X1 = 43;
    public static final int Skin_MENU_BOX_X2 = W - Skin_MENU_BOX_X1;
    /**
     * Total vertical margin that Skin_getNumFitting subtracts from the box height before dividing
     * by the item height.
     */
    public static final int Skin_MENU_Y_MARGIN_DOUBLE = 3*2;
    public static final int Skin_MENU_BAR_X1 = 43;
    public static final int Skin_MENU_SELECT_ITEM_X1 = Skin_MENU_BAR_X1 - 1;
    public static final int Skin_MENU_BAR_WIDTH = 154;
    public static final int Skin_MENU_SELECT_ITEM_WIDTH = Skin_MENU_BAR_WIDTH + 1;
    public static final int Skin_MENU_BAR_HEIGHT = 15;
    public static final int Skin_MENU_CONTENT_X1 = 44;
    public static final int Skin_MENU_CONTENT_X2 = W - Skin_MENU_CONTENT_X1;
    /**
     * The scrollbar width and box shrink are 0, so the scrolling adjustments in
     * Menus_constructMenu leave all widths unchanged and Skin_MENU_SCROLLBAR_X equals W.
     */
    public static final int Skin_MENU_SCROLLBAR_WIDTH = 0;
    public static final int Skin_MENU_SCROLLBAR_BOXSHRINK = 0;
    public static final int Skin_MENU_SCROLLBAR_X = W - Skin_MENU_SCROLLBAR_WIDTH;
    public static final int Skin_MENU_BAR_WIDTH_SCROLLBAR = Skin_MENU_SELECT_ITEM_WIDTH - Skin_MENU_SCROLLBAR_WIDTH;
    public static final int Skin_MENU_ITEM_HEIGHT_SPARSE = 15;
    public static final int Skin_MENU_TEXTOFFSET_SPARSE = 1;
    public static final int Skin_MENU_ITEM_HEIGHT_DENSE = 15;
    public static final int Skin_MENU_TEXTOFFSET_DENSE = 0;
    public static final int Skin_MENU_VIEWER_WIDTH = 154;
    public static final int Skin_HISC_BOX_Y1 = 29;
    public static final int Skin_HISC_ITEM_HEIGHT = 15;
    public static final int Skin_HISC_TEXTOFFSET = 1;
    public static final int Skin_HISC_COUNT = 30;
    public static final int Skin_HISC_LASTENTRY = Skin_HISC_COUNT - 1;
    /**
     * Carousel menu geometry. The arrows sit at x 15 and 225 on row 308, and item text is clipped
     * to x 18 to 222, a width of 204 that is also the slide distance. An arrow stays pressed for
     * 300 ms and a slide takes 400 ms.
     */
    public static final int Skin_GRAPHIC_Y = 308;
    public static final int Skin_GRAPHIC_ARROW_X1 = 15;
    public static final int Skin_GRAPHIC_ARROW_X2 = W - Skin_GRAPHIC_ARROW_X1;
    public static final int Skin_GRAPHIC_TEXT_X1 = Skin_GRAPHIC_ARROW_X1 + 3;
    public static final int Skin_GRAPHIC_TEXT_X2 = W - Skin_GRAPHIC_TEXT_X1;
    public static final int Skin_GRAPHIC_TEXT_WIDTH = Skin_GRAPHIC_TEXT_X2 - Skin_GRAPHIC_TEXT_X1;
    public static final int Skin_GRAPHIC_PRESSTIME = 300;
    public static final int Skin_GRAPHIC_SCROLLTIME = 400;
    public static final int Skin_GRAPHIC_SCROLLTIME_PYRAMIDE = Skin_GRAPHIC_SCROLLTIME;
    public static final int Skin_GRAPHIC_FONT = 0;
    public static final int Skin_CORRECTING_TRAIL_ENTER_CONTENT_Y1 = 0;
    /**
     * Name-entry layout. Skin_ENTER_CONTENT_X1 and X2 are plain fields; the rest are constants
     * derived below.
     */
    public static final int Skin_ENTER_HEADER_TEXT = 24;
    public static int Skin_ENTER_CONTENT_X1 = 43;
    public static int Skin_ENTER_CONTENT_X2 = 154;
    public static final int Skin_ENTER_CONTENT_Y1 = Skin_MENU_BOX_Y1 - Skin_CORRECTING_TRAIL_ENTER_CONTENT_Y1;
    public static final int Skin_ENTER_CONTENT_Y2 = Skin_MENU_BOX_Y2;
    public static final int Skin_ENTER_LINE_HEIGHT = 21;
    public static final int Skin_ENTER_BOX_SPACING = 4;
    public static final int Skin_ENTER_BAR_HEIGHT = 15;
    public static final int Skin_ENTER_BAR_TEXTOFFSET = 1;
    public static final int Skin_ENTER_MATRIX_REQUEST_ROWS = 6;
    public static final int Skin_ENTER_MATRIX_REQUEST_ROWHEIGHT = 23;
    public static final int Skin_ENTER_ABC_WIDTH = 154;
    public static final int Skin_ENTER_MAXWIDTH = 68;
    public static final int Skin_ENTER_CONTENT_HEIGHT = Skin_ENTER_CONTENT_Y2 - Skin_ENTER_CONTENT_Y1;
    public static final int Skin_ENTER_MATRIX_REQUEST_HEIGHT = 144;
    
    /**
     * Room left for the character grid once the input line and spacing are taken: 262 - 21 - 4 =
     * 237.
     */
    public static final int Skin_ENTER_MATRIX_GIVEN_HEIGHT = Skin_ENTER_CONTENT_HEIGHT - Skin_ENTER_LINE_HEIGHT - Skin_ENTER_BOX_SPACING;
    
    /**
     * The grid height is the smaller of the room left and the requested 144, so here it is 144.
     */
    public static final int Skin_ENTER_MATRIX_HEIGHT = Skin_ENTER_MATRIX_GIVEN_HEIGHT < Skin_ENTER_MATRIX_REQUEST_HEIGHT ? Skin_ENTER_MATRIX_GIVEN_HEIGHT : Skin_ENTER_MATRIX_REQUEST_HEIGHT;
    /**
     * Centres the input line plus the grid inside the content area: 29 + (262 - 21 - 4 - 144) / 2
     * = 75. The line therefore spans 75 to 96, the grid 100 to 244, and the line's text centre
     * sits at 85.
     */
    public static final int Skin_ENTER_LINE_Y1 = Skin_ENTER_CONTENT_Y1 + (Skin_ENTER_CONTENT_HEIGHT - Skin_ENTER_LINE_HEIGHT - Skin_ENTER_BOX_SPACING - Skin_ENTER_MATRIX_HEIGHT) / 2;
    public static final int Skin_ENTER_LINE_Y2 = Skin_ENTER_LINE_Y1 + Skin_ENTER_LINE_HEIGHT;
    public static final int Skin_ENTER_MATRIX_Y1 = Skin_ENTER_LINE_Y2 + Skin_ENTER_BOX_SPACING;
    public static final int Skin_ENTER_MATRIX_Y2 = Skin_ENTER_MATRIX_Y1 + Skin_ENTER_MATRIX_HEIGHT;
    public static final int Skin_ENTER_LINE_TEXT_Y = Skin_ENTER_LINE_Y1 + Skin_ENTER_LINE_HEIGHT / 2;
    /**
     * Menu types index the Skin_MENU_TYPEINFO_* tables below, each of which holds six entries for
     * the five types.
     */
    public static final byte Skin_MENUTYPE_MENU = 0;
    public static final byte Skin_MENUTYPE_MENU_SETTINGS = 1;
    public static final byte Skin_MENUTYPE_TEXT = 2;
    public static final byte Skin_MENUTYPE_MESSAGE = 3;
    public static final byte Skin_MENUTYPE_MENU_NEWGAME = 4;
    /**
     * Where menu content comes from. Menus_constructMenu turns ARRAY_CONTROLLABLE into ARRAY with
     * Menus_bControllable set, so only ARRAY and TEXT reach the drawing code.
     */
    public static final byte Skin_DATASOURCE_ARRAY = 0;
    public static final byte Skin_DATASOURCE_ARRAY_CONTROLLABLE = 1;
    public static final byte Skin_DATASOURCE_TEXT = 2;
    public static final byte[] Skin_MENU_TYPEINFO_DATASOURCE = {Skin_DATASOURCE_ARRAY_CONTROLLABLE,  //Skin_MENUTYPE_MENU
                                                                Skin_DATASOURCE_ARRAY_CONTROLLABLE,  //Skin_MENUTYPE_MENU_SETTINGS
                                                                Skin_DATASOURCE_TEXT,                //Skin_MENUTYPE_TEXT
                                                                Skin_DATASOURCE_TEXT,                //Skin_MENUTYPE_MESSAGE
                                                                Skin_DATASOURCE_ARRAY_CONTROLLABLE,  //Skin_MENUTYPE_MENU_NEWGAME
                                                                Skin_DATASOURCE_TEXT};
    public static final byte[] Skin_MENU_TYPEINFO_ALIGNMENT_X = {Dev_AA_TOP,  //Skin_MENUTYPE_MENU
                                                                Dev_AA_TOPLEFT,        //Skin_MENUTYPE_MENU_SETTINGS
                                                                Dev_AA_TOPLEFT,        //Skin_MENUTYPE_TEXT
                                                                Dev_AA_TOP,            //Skin_MENUTYPE_MESSAGE
                                                                Dev_AA_TOP,            //Skin_MENUTYPE_MENU_NEWGAME
                                                                Dev_AA_TOP};
    public static final byte[] Skin_MENU_TYPEINFO_FONT = {Skin_FONT_MENU,   //Skin_MENUTYPE_MENU
                                                          Skin_FONT_MENU,   //Skin_MENUTYPE_MENU_SETTINGS
                                                          Skin_FONT_HELP,   //Skin_MENUTYPE_TEXT
                                                          Skin_FONT_MENU,   //Skin_MENUTYPE_MESSAGE
                                                          Skin_FONT_MENU,   //Skin_MENUTYPE_MENU_NEWGAME
                                                          Skin_FONT_MENU};
    public static final byte[] Skin_MENU_TYPEINFO_ITEM_HEIGHT = {Skin_MENU_ITEM_HEIGHT_SPARSE,   //Skin_MENUTYPE_MENU
                                                                  Skin_MENU_ITEM_HEIGHT_DENSE,   //Skin_MENUTYPE_MENU_SETTINGS
                                                                  Skin_MENU_ITEM_HEIGHT_SPARSE,   //Skin_MENUTYPE_TEXT
                                                                  Skin_MENU_ITEM_HEIGHT_SPARSE,   //Skin_MENUTYPE_MESSAGE
                                                                  Skin_MENU_ITEM_HEIGHT_SPARSE,   //Skin_MENUTYPE_MENU_NEWGAME
                                                                  Skin_MENU_ITEM_HEIGHT_SPARSE};
    public static final byte[] Skin_MENU_TYPEINFO_TEXTOFFSET_Y = {Skin_MENU_TEXTOFFSET_SPARSE,   //Skin_MENUTYPE_MENU
                                                                   Skin_MENU_TEXTOFFSET_SPARSE,   //Skin_MENUTYPE_MENU_SETTINGS
                                                                   Skin_MENU_TEXTOFFSET_DENSE,   //Skin_MENUTYPE_TEXT
                                                                   Skin_MENU_TEXTOFFSET_SPARSE,   //Skin_MENUTYPE_MESSAGE
                                                                   Skin_MENU_TEXTOFFSET_SPARSE,   //Skin_MENUTYPE_MENU_NEWGAME
                                                                   Skin_MENU_TEXTOFFSET_SPARSE};
    /**
     * Level-selection geometry: arrows at x 4 and 236, and text from x 15 + 27 = 42 to 198, a
     * width of 156. The selection row sits at half the screen height, 160.
     */
    public static final int Skin_GRAPHIC_PYRAMIDE_ARROW_X1 = 4;
    public static final int Skin_GRAPHIC_PYRAMIDE_ARROW_X2 = W - Skin_GRAPHIC_PYRAMIDE_ARROW_X1;
    public static final int Skin_GRAPHIC_PYRAMIDE_TEXT_X1 = Skin_GRAPHIC_ARROW_X1 + 27;
    public static final int Skin_GRAPHIC_PYRAMIDE_TEXT_X2 = W - Skin_GRAPHIC_PYRAMIDE_TEXT_X1;
    public static final int Skin_GRAPHIC_PYRAMIDE_TEXT_WIDTH = Skin_GRAPHIC_PYRAMIDE_TEXT_X2 - Skin_GRAPHIC_PYRAMIDE_TEXT_X1;
    public static final int Skin_SELECT_PYRAMIDE_Y = H / 2;
    /**
     * Layout of a menu data array. Entry 0 is the type, 1 the header text, 2 and 3 the soft-key
     * texts, 4 the current item (or the first soft-key scene in viewers) and 5 the second soft-key
     * scene. From entry 6 come either the N item texts followed by the N item actions, or one
     * viewer text index.
     */
    public static final int Menus_INDEX_MENUTYPE = 0;
    public static final int Menus_INDEX_TEXT_HEADER = Menus_INDEX_MENUTYPE + 1;
    public static final int Menus_INDEX_TEXT_SOFT1 = Menus_INDEX_TEXT_HEADER + 1;
    public static final int Menus_INDEX_TEXT_SOFT2 = Menus_INDEX_TEXT_SOFT1 + 1;
    public static final int Menus_INDEX_CONTROL_CURRENTITEM = Menus_INDEX_TEXT_SOFT2 + 1;
    public static final int Menus_INDEX_UNCONTR_SOFT1SCENE = Menus_INDEX_CONTROL_CURRENTITEM;
    public static final int Menus_INDEX_SOFT2SCENE = Menus_INDEX_UNCONTR_SOFT1SCENE + 1;
    public static final int Menus_INDEX_MENU_FIRSTITEM = Menus_INDEX_SOFT2SCENE + 1;
    public static final int Menus_INDEX_VIEWER_TEXT = Menus_INDEX_MENU_FIRSTITEM;
    /**
     * State of the menu on screen. Menus_constructMenu fills it (Menus_constructInput for the name
     * grid), and the paint and key methods read it.
     */
    public static int Menus_iMenuType;
    public static boolean Menus_bScrolling;
    public static boolean Menus_bControllable;
    public static int Menus_iDataSource;
    public static int Menus_iItemHeight;
    public static int Menus_iTextOffset;
    public static int Menus_iContentX1;
    public static int Menus_iContentX2;
    public static int Menus_iBarWidth;
    public static int Menus_iAnchorX;
    public static int Menus_iAnchorConstant;
    public static int Menus_iTopY;
    public static int Menus_iFont;
    /**
     * Points at one of the static menu arrays, not a copy, so writing its current-item entry keeps
     * the selection for the next visit to that menu.
     */
    public static short[] Menus_arrMenuData;
    /**
     * Bit i hides item i and makes navigation skip it; Man_switchScene clears it before every
     * scene change.
     */
    public static int Menus_iDisableBits;
    public static int Menus_iDisableBits2;
    public static int Menus_iNumItems;
    /**
     * Menus_iTopItem is the first visible line, or the selected cell in the name grid.
     * Menus_iNumFitting is the number of visible lines; carousel menus reuse it for the previous
     * item and the name grid for its column count.
     */
    public static int Menus_iTopItem;
    public static int Menus_iNumFitting;
    /**
     * One-shot current item for the next Menus_constructMenu, which applies it and resets it to
     * -1.
     */
    public static int Menus_iRequestedCurrentItem = -1;
    /**
     * In text viewers, held up or down keys repeat first after 400 ms and then every 160 ms.
     */
    private static final int Menus_TYPEMATIC_DELAY = 400;
    private static final int Menus_TYPEMATIC_REPEAT = 160;
    private static long Menus_lTypematic;
    /**
     * Start time of the current slide or arrow-press animation. A value of 0 makes the elapsed
     * time so large that every animation shows its end state.
     */
    public static long Menus_graphic_lStart;
    /**
     * Name being typed on the entry screen, up to 30 glyph bytes, with its length; both are kept
     * in the settings record.
     */
    public static final int Menus_ENTER_MAXLENGTH = 30;
    public static final byte[] Menus_enter_arrText = new byte[Menus_ENTER_MAXLENGTH];
    public static int Menus_enter_iLength;
    /**
     * Records, one per level: name glyphs, name length and time in seconds.
     */
    public static final int Menus_HISC_LASTENTRY = Skin_HISC_LASTENTRY;
    public static int Menus_hisc_iCurrent = -1;
    public static final byte[][] Menus_hisc_arrName = new byte[Skin_HISC_COUNT][Menus_ENTER_MAXLENGTH];
    public static final byte[] Menus_hisc_arrLength = new byte[Skin_HISC_COUNT];
    public static final int[] Menus_hisc_arrScore = new int[Skin_HISC_COUNT];
    /**
     * Line-wrapping state: the source bytes, the range to wrap, and Menus_wrap_arrBreaks[k], the
     * start offset of line k. The break table has 100 entries and the picture table 10, which
     * bounds the lines and pictures of one text.
     */
    public static byte[] Menus_wrap_arrText;
    public static int Menus_wrap_iStartIndex;
    public static int Menus_wrap_iEndIndex;
    private static final int[] Menus_wrap_arrBreaks = new int[100];
    private static final int[] Menus_wrap_arrPicLine = new int[10];
    private static int Menus_wrap_iPicCount;
    /**
     * Scene ids start at 100 so that Menus_doAction can tell them from immediate actions. Menu
     * scenes start at 120; subtracting Man_SC_MENU_MIN from main, new game, settings, about and
     * help gives 0 to 4, their positions in Man_arrMenuData.
     */
    public static final int Man_SC_MIN = 100;
    public static final int Man_SC_LOAD = Man_SC_MIN;
    public static final int Man_SC_GAME = Man_SC_LOAD + 1;
    public static final int Man_SC_ENTER = Man_SC_GAME + 1;
    public static final int Man_SC_MENU_MIN = 120;
    public static final int Man_SC_MENU_MAIN = Man_SC_MENU_MIN;
    public static final int Man_SC_MENU_NEWGAME = Man_SC_MENU_MAIN + 1;
    public static final int Man_SC_MENU_SETTINGS = Man_SC_MENU_NEWGAME + 1;
    public static final int Man_SC_MENU_ABOUT = Man_SC_MENU_SETTINGS + 1;
    public static final int Man_SC_MENU_HELP = Man_SC_MENU_ABOUT + 1;
    public static final int Man_SC_MENU_PUZZLE = Man_SC_MENU_HELP + 1;
    public static final int Man_SC_ADVENTURE_NEW_LEVEL = Man_SC_MENU_PUZZLE + 1;
    public static final int Man_SC_ADVENTURE_CONTINUE = Man_SC_ADVENTURE_NEW_LEVEL + 1;
    public static final int Man_SC_MSGBOX = Man_SC_ADVENTURE_CONTINUE + 1;
    public static final int Man_SC_WITE = Man_SC_MSGBOX + 1;
    public static final int Man_SC_EXIT = Man_SC_WITE + 1;
    /**
     * Long actions start at 200. Man_paint shows the waiting screen for any requested value of 200
     * or more and runs the action on the following paint. Man_LAC_MAIN_MENU skips 207 and is 208.
     */
    public static final int Man_LAC_MIN = 200;
    public static final int Man_LAC_EXIT2 = Man_LAC_MIN;
    public static final int Man_LAC_SAVESETTINGS = Man_LAC_EXIT2 + 1;
    public static final int Man_LAC_SAVEHISCORES = Man_LAC_SAVESETTINGS + 1;
    public static final int Man_LAC_LOADGAME = Man_LAC_SAVEHISCORES + 1;
    public static final int Man_LAC_GAMEOVER = Man_LAC_LOADGAME + 1;
    public static final int Man_LAC_CONTINUE = Man_LAC_GAMEOVER + 1;
    public static final int Man_LAC_PUZZLE = Man_LAC_CONTINUE + 1;
    public static final int Man_LAC_MAIN_MENU = Man_LAC_PUZZLE + 2;
    public static final int Man_LAC_MSGBOX = Man_LAC_MAIN_MENU + 1;
    public static final int Man_LAC_CLEAN = Man_LAC_MSGBOX + 1;
    public static final int Man_LAC_MORE_GAMES = Man_LAC_CLEAN + 1;
    /**
     * Immediate actions stay below 100, so Menus_doAction passes them straight to Man_onAction.
     */
    public static final int Man_UAC_NONE = 0;
    public static final int Man_UAC_VIBRA = Man_UAC_NONE + 1;
    public static final int Man_UAC_SOUND = Man_UAC_VIBRA + 1;
    public static final int Man_UAC_SKILL = Man_UAC_SOUND + 1;
    public static final int Man_UAC_SAVESETTINGS = Man_UAC_SKILL + 1;
    public static final int Man_UAC_NEWGAME = Man_UAC_SAVESETTINGS + 1;
    public static final int Man_UAC_PUZZLE = Man_UAC_NEWGAME + 1;
    public static final int Man_UAC_SAVERESULT = Man_UAC_PUZZLE + 1;
    public static final int Man_UAC_EXIT = Man_UAC_SAVERESULT + 1;
    public static final int Man_UAC_ADVENTURE = Man_UAC_EXIT + 1;
    public static final int Man_UAC_CONTINUE_ADV = Man_UAC_ADVENTURE + 1;
    public static final int Man_UAC_CLEAN_HISC = Man_UAC_CONTINUE_ADV + 1;
    public static final int Man_UAC_MENU_SETTINGS = Man_UAC_CLEAN_HISC + 1;
    /**
     * Man_iScene is the scene being shown. A nonzero Man_iNextScene requests a change that
     * Man_paint applies on its next call. Man_iLongAction holds a long action for the paint after
     * the waiting screen.
     */
    public static int Man_iScene = Man_SC_LOAD;
    public static int Man_iNextScene = 0;
    public static int Man_iLongAction = 0;
    /**
     * Item positions inside the menu arrays; More games is the sixth item of the main menu.
     */
    private static final int Man_ITEM_MAIN_CONTINUE = 0;
    private static final int Man_ITEM_MAIN_MORE_GAMES = Man_ITEM_MAIN_CONTINUE + 5;
    public static final int Man_ITEM_SETTINGS_CLEAN = Man_ITEM_MAIN_CONTINUE;
    public static final int Man_ITEM_SETTINGS_SOUND = Man_ITEM_SETTINGS_CLEAN + 1;
    public static final int Man_ITEM_SETTINGS_VIBRA = Man_ITEM_SETTINGS_SOUND + 1;
    public static final int Man_ITEM_NEWGAME_PUZZLE = Man_ITEM_MAIN_CONTINUE;
    public static final int Man_ITEM_NEWGAME_ADVENTURE = Man_ITEM_NEWGAME_PUZZLE + 1;
    public static final int Man_MENU_STANDART = 0;
    public static final int Man_MENU_WITH_CONTINUE_LEVEL = Man_MENU_STANDART + 1;
    /**
     * Main menu: seven item texts followed by seven actions, so Menus_constructMenu counts (20 -
     * 6) / 2 = 7 items.
     */
    private static final short[] Man_arrMainMenu = {Skin_MENUTYPE_MENU,   // menu type
                                                    1,                     // header text
                                                    15,                    // soft1 text
                                                    0,                     // soft2 text
                                                    Man_ITEM_MAIN_CONTINUE, // current item
                                                    0,                     // soft2 scene
                                                    2, 3, 4, 5, 6, 44, 7,  // item texts
                                                    Man_LAC_CONTINUE,      // item actions
                                                    Man_SC_MENU_NEWGAME,
                                                    Man_SC_MENU_SETTINGS,
                                                    Man_SC_MENU_HELP,
                                                    Man_SC_MENU_ABOUT,
                                                    Man_LAC_MORE_GAMES,
                                                    Man_UAC_EXIT};
    /**
     * New-game menu with four items. Its second soft-key scene is 0, which Man_onAction ignores,
     * so the last item is the way back to the main menu.
     */
    private static final short[] Man_arrNewGame = {Skin_MENUTYPE_MENU_NEWGAME, // menu type
                                                   3,                          // header text
                                                   15,                         // soft1 text
                                                   16,                         // soft2 text
                                                   Man_ITEM_NEWGAME_PUZZLE,    // current item
                                                   0,                          // soft2 scene
                                                   31, 9, 8, 10,               // item texts
                                                   Man_UAC_CONTINUE_ADV,       // item actions
                                                   Man_UAC_ADVENTURE,
                                                   Man_LAC_PUZZLE,
                                                   Man_SC_MENU_MAIN};
    /**
     * Settings menu with three items. The second soft key runs Man_UAC_SAVESETTINGS, and the first
     * item opens the message box, which, with no result flags set, is the record-clearing
     * question.
     */
    private static final short[] Man_arrMenuSettings = {Skin_MENUTYPE_MENU_SETTINGS,   // menu type
                                                        4,                     // header text
                                                        15,                    // soft1 text
                                                        16,                    // soft2 text
                                                        Man_ITEM_SETTINGS_CLEAN, // current item
                                                        Man_UAC_SAVESETTINGS,  // soft2 scene
                                                        41, 11, 12,            // item texts
                                                        Man_SC_MSGBOX,         // item actions
                                                        Man_UAC_SOUND,
                                                        Man_UAC_VIBRA};
    /**
     * Text-viewer arrays hold the soft-key scenes at entries 4 and 5 and a single text index at
     * entry 6.
     */
    private static final short[] Man_arrAbout = {Skin_MENUTYPE_MESSAGE, // menu type
                                                 6,                     // header text
                                                 0,                     // soft1 text
                                                 16,                    // soft2 text
                                                 0,                     // soft1 scene
                                                 Man_SC_MENU_MAIN,      // soft2 scene
                                                 17};                   // viewer text
    private static final short[] Man_arrHelp = {Skin_MENUTYPE_TEXT,    // menu type
                                                5,                     // header text
                                                0,                     // soft1 text
                                                16,                    // soft2 text
                                                0,                     // soft1 scene
                                                Man_SC_MENU_MAIN,      // soft2 scene
                                                19};                   // viewer text
    /**
     * Message boxes shown for Man_SC_MSGBOX. Menus_constructMenu picks one from the Game__bDraw*
     * flags, and Menus_operateMenu resolves their keys from the same flags.
     */
    public static final short[] Man_arrMsgBoxCongratulation1 = {Skin_MENUTYPE_MESSAGE, // menu type
                                                                36,                   // header text
                                                                28,                   // soft1 text
                                                                16,                   // soft2 text
                                                                Man_UAC_SAVERESULT,   // soft1 scene
                                                                Man_LAC_PUZZLE,       // soft2 scene
                                                                32};                  // viewer text
    public static final short[] Man_arrMsgBoxCongratulation2 = {Skin_MENUTYPE_MESSAGE, // menu type
                                                                36,                   // header text
                                                                0,                    // soft1 text
                                                                16,                   // soft2 text
                                                                0,                    // soft1 scene
                                                                Man_LAC_PUZZLE,       // soft2 scene
                                                                33};                  // viewer text
    public static final short[] Man_arrMsgBoxCongratulation3 = {Skin_MENUTYPE_MESSAGE, // menu type
                                                                36,                   // header text
                                                                0,                    // soft1 text
                                                                42,                   // soft2 text
                                                                0,                    // soft1 scene
                                                                Man_UAC_ADVENTURE,    // soft2 scene
                                                                33};                  // viewer text
    public static final short[] Man_arrMsgBoxDefeat = {Skin_MENUTYPE_MESSAGE,         // menu type
                                                       36,                            // header text
                                                       0,                             // soft1 text
                                                       16,                            // soft2 text
                                                       0,                             // soft1 scene
                                                       Man_LAC_MAIN_MENU,             // soft2 scene
                                                       34};                           // viewer text
    public static final short[] Man_arrMsgBoxCleanHisc = {Skin_MENUTYPE_MESSAGE,      // menu type
                                                          36,                         // header text
                                                          39,                         // soft1 text
                                                          40,                         // soft2 text
                                                          Man_UAC_CLEAN_HISC,         // soft1 scene
                                                          Man_SC_MENU_SETTINGS,       // soft2 scene
                                                          43};                        // viewer text
    /**
     * Menu arrays in scene order, indexed by scene id minus Man_SC_MENU_MIN; the order must match
     * the Man_SC_MENU_* values.
     */
    public static short[][] Man_arrMenuData = {Man_arrMainMenu, Man_arrNewGame, Man_arrMenuSettings, Man_arrAbout, Man_arrHelp};
    /**
     * Man_bSettingsModified decides whether leaving settings saves them. Man_bIntroPlayed keeps
     * the intro music from restarting in the menus until a game begins. Man_bSavePresent tells
     * whether the saved-game record exists.
     */
    private static boolean Man_bSettingsModified;
    private static boolean Man_bIntroPlayed;
    public static boolean Man_bSavePresent;
    public static boolean Man_dMenuNewGameContinue = false;
    /**
     * Man_iPressCommand is the bit set of actions held down, built by keyPressed and cleared by
     * paint after a release. Man_iLastLevel is the adventure level that Continue starts from.
     */
    public static int Man_iPressCommand;
    public static int Man_iLastLevel;
    public static boolean Man__bFirstPyramideCheat = true;
    /**
     * Sound and vibration switches, kept in the settings record.
     */
    public static boolean Snd_bSoundOn = true;
    public static boolean Snd_bVibraOn = true;
    /**
     * Per-sound tables. When Snd_snd_Synchro is true the sound plays in the caller's thread; when
     * false it is handed to the sound thread. Snd_arrVibraLength gives the vibration length in
     * milliseconds, 0 for none.
     */
    private static final boolean[] Snd_snd_Synchro = {false, true, true};
    private static final int Snd_MIDI = 0;
    private static final int[] Snd_arrSoundType = {Snd_MIDI, Snd_MIDI, Snd_MIDI};
    private static final int[] Snd_arrVibraLength = {0, 250, 250};
    /**
     * One realized MIDI player per sound, loaded from /s/<index>.mid by Snd_load; a slot stays
     * null when its file fails to load.
     */
    private static final Player[] Snd_players = new Player[D.SND_COUNT];
    private static long Snd_sndtime;
    private static int Snd__iLastSnd;
    /**
     * Sound waiting for the sound thread, or -1 when there is none; a newer request overwrites an
     * older one.
     */
    private static int Snd_pendingsound = -1;
    public static C _instance;
    public static boolean _bUrlTrue = false;
    /**
     * Set at the end of every paint; Dev_Load_Repaint clears it and waits for it.
     */
    public static boolean bPaintOk;
    /**
     * Task ids handed to the next started thread through iTaskId, which run() reads and resets to
     * 0.
     */
    private static final int TASK_REPAINT = 1;
    private static final int TASK_SOUND = 2;
    private static boolean bAutoRepaint = false;
    public static int iTaskId = 0;
    public static boolean _bSelectSound = false;
    public static int iReleaseKeys;
    /**
     * Set by keyReleased and cleared by keyPressed. When it is still set at the end of a paint,
     * all held-action bits are dropped, so a short press stays visible to at least one painted
     * frame.
     */
    private static boolean bReleasePending;

    /**
     * Points drawing at the screen and resets its clip to the whole screen. Dev_grScreen comes
     * from the current paint, so this is only meaningful during paint.
     */
    public static final void Dev_switchToCanvas() {
        Dev_grActive = Dev_grScreen;
        Dev_setClip(0, 0, Dev_W, Dev_H);
    }

    /**
     * Resetting the clip here drops any clip that earlier drawing left on the buffer, such as the
     * one Menus_scrollUp sets.
     */
    public static final void Dev_switchToBuffer() {
        Dev_grActive = Dev_grBuffer;
        Dev_setClip(0, 0, Dev_W, Dev_H);
    }

    /**
     * Unlike the two methods above, this one and the next leave the target's clip as it was.
     */
    public static void Dev_switchToPlug() {
        Dev_grActive = Dev_grPlug;
    }

    public static void Dev_switchToPyramideBuffer() {
        Dev_grActive = Dev_grPyramideBuffer;
    }

    public static final void Dev_drawBuffer(final int x, final int y, final int anchor) {
        Dev_grActive.drawImage(Dev_imgBuffer, x, y, anchor);
    }

    public static final void Dev_drawBuffer(final int x, final int y) {
        Dev_grActive.drawImage(Dev_imgBuffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shifts the whole buffer so that its point (srcX, srcY) lands at (x, y); only the current
     * clip limits how much of it appears.
     */
    public static final void Dev_drawBuffer(final int x, final int y, final int srcX, final int srcY, final int w, final int h) {
        Dev_grActive.drawImage(Dev_imgBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the frame tables in this fixed order: subimage count and six subimage arrays, frame
     * count and frame starts, then part count and three part arrays. A failure is logged and
     * leaves the arrays not yet read unchanged.
     */
    public static final void Dev_loadFrames(final DataInputStream iStream) {
        try {
            final short subCount = iStream.readShort();
            System.out.println(subCount + " subs.");
            Dev_subimage_image = Dev_readByteArray(iStream, subCount);
            Dev_subimage_x = Dev_readByteArray(iStream, subCount);
            Dev_subimage_y = Dev_readByteArray(iStream, subCount);
            Dev_subimage_w = Dev_readByteArray(iStream, subCount);
            Dev_subimage_h = Dev_readByteArray(iStream, subCount);
            Dev_subimage_flip = Dev_readShortArray(iStream, subCount);
            final short frameCount = iStream.readShort();
            System.out.println(frameCount + " frames.");
            Dev_frame_start = Dev_readShortArray(iStream, frameCount);
            final short partCount = iStream.readShort();
            System.out.println(partCount + " parts.");
            Dev_part_sub = Dev_readShortArray(iStream, partCount);
            Dev_part_x = Dev_readByteArray(iStream, partCount);
            Dev_part_y = Dev_readByteArray(iStream, partCount);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Dev.loadFrames: " + e.toString());
            qDebug.toScreen("Dev.loadFrames: " + e.toString());
        }
    }

    /**
     * Loads the resource "/i" followed by the index into the cache unless the slot is already
     * filled. On failure the slot stays null and the error is shown on screen.
     */
    public static final void Dev_loadImage(final int iIndex) {
        try {
            if (Dev_images[iIndex] != null) return;
            Dev_images[iIndex] = Image.createImage("/i" + iIndex);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Dev.loadImage: " + e.toString());
            qDebug.toScreen("ldImg1:inx:" + iIndex + ";" + e.toString());
        }
    }

    /**
     * Decodes an image from the data stream and stores it, replacing whatever the slot held.
     */
    public static final void Dev_loadImage(final DataInputStream iStream, final int iIndex) {
        try {
            Dev_images[iIndex] = Dev_loadImage(iStream);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Dev.loadImage: " + e.toString());
            qDebug.toScreen("ldImg2:inx:" + iIndex + ";" + e.toString());
        }
    }

    /**
     * Copies one chunk into the rebuilt PNG. A stored length of -1 means the chunk is absent and
     * nothing is written. Otherwise the data bytes and the 4-byte CRC that PNG places after them
     * are read together and written after the length and the given type. For example, a length of
     * 13 reads 17 bytes and writes 25. The length is a signed short, so one chunk holds at most
     * 32767 data bytes.
     */
    private static final void Dev_readChunk(final DataInputStream iStream, final DataOutputStream oStream, int type) throws Exception {
        int length = iStream.readShort();
        if (length == -1) return;
        byte[] data = new byte[length + 4];
        iStream.readFully(data);
        oStream.writeInt(length);
        oStream.writeInt(type);
        oStream.write(data);
    }

    // Rebuilds a PNG file from the stripped chunks stored in the resource
    private static final Image Dev_loadImage(final DataInputStream iStream) throws Exception {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(array);
        // The eight-byte PNG signature, which the stored data leaves out.
        stream.writeInt(0x89504E47);
        stream.writeInt(0x0D0A1A0A);
        // Chunks must appear in the stream in this order, each preceded by its length or by -1.
        Dev_readChunk(iStream, stream, 0x49484452);
        Dev_readChunk(iStream, stream, 0x504C5445);
        Dev_readChunk(iStream, stream, 0x74524E53);
        Dev_readChunk(iStream, stream, 0x49444154);
        // Closes the file with a zero-length end chunk and its fixed CRC, neither of which is
        // stored in the stream.
        stream.writeInt(0);
        stream.writeInt(0x49454E44);
        stream.writeInt(0xAE426082);
        System.gc();
        return Image.createImage(array.toByteArray(), 0, array.size());
    }

    /**
     * Drops the cached image so it can be collected. Dev_getImage reloads it on demand but
     * Dev_drawImage does not, so the slot must be loaded again before that method draws it.
     */
    public static final void Dev_unloadImage(final int iIndex) {
        Dev_images[iIndex] = null;
        System.gc();
    }

    public static final void Dev_drawImage(final int iIndex, final int iKX, final int iKY, final int anchor) {
        Dev_grActive.drawImage(Dev_images[iIndex], iKX, iKY, anchor);
    }

    public static final void Dev_drawImage(final int iIndex) {
        Dev_grActive.drawImage(Dev_images[iIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one subimage through drawRegion with its stored transform, loading the source image on
     * demand. nAnchor must be a Dev_AA_* value from 0 to 10; codes 3 and 7 have no placement and
     * map to 0.
     */
    public static final void Dev_drawSubimage(final int iIndex, final int iKX, final int iKY, final int nAnchor) {
        Dev_grActive.drawRegion(Dev_getImage(Dev_subimage_image[iIndex]), Dev_subimage_x[iIndex], Dev_subimage_y[iIndex], Dev_subimage_w[iIndex], Dev_subimage_h[iIndex], Dev_subimage_flip[iIndex], iKX, iKY, Dev_arrAkim2Midp[nAnchor]);
    }

    /**
     * Returns the negative shift that moves a box of the given size to honour one anchor field.
     * For a width of 50, field 1 gives -25 and field 2 gives -50.
     */
    public static final int Dev___anchorOffset(final int shift, final int size) {
        return -(size >>> Dev___anchorShift[shift]);
    }

    /**
     * Draws every part of a frame, each as a subimage at the frame position plus the part's
     * offset, and stops at the first part with a negative subimage number; a frame's part list
     * must end with such a terminator.
     */
    public static final void Dev_drawFrame(final int iIndex, final int iKX, final int iKY) {
        for (int piece = Dev_frame_start[iIndex];; ++piece) {
            final int sub = Dev_part_sub[piece];
            if (sub < 0) break;
            Dev_grActive.drawRegion(Dev_getImage(Dev_subimage_image[sub]), Dev_subimage_x[sub], Dev_subimage_y[sub], Dev_subimage_w[sub], Dev_subimage_h[sub], Dev_subimage_flip[sub], iKX + Dev_part_x[piece], iKY + Dev_part_y[piece], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Mirrored drawing flips each part's transform but keeps its offset, so every piece is
     * mirrored in place while the arrangement of the pieces stays as it is.
     */
    public static final void Dev_drawFrameFlip(final int iIndex, final int iKX, final int iKY, final boolean to) {
        if (!to) {
            Dev_drawFrame(iIndex, iKX, iKY);
            return;
        }
        for (int piece = Dev_frame_start[iIndex];; ++piece) {
            final int sub = Dev_part_sub[piece];
            if (sub < 0) break;
            // toggle the mirror bit of the transform
            Dev_grActive.drawRegion(Dev_getImage(Dev_subimage_image[sub]), Dev_subimage_x[sub], Dev_subimage_y[sub], Dev_subimage_w[sub], Dev_subimage_h[sub], Dev_subimage_flip[sub] ^ D.TRANS_MIRROR, iKX + Dev_part_x[piece], iKY + Dev_part_y[piece], Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void Dev_setClip(final int x, final int y, final int width, final int height) {
        Dev_grActive.setClip(x, y, width, height);
    }

    public static final void Dev_setColor(final int color) {
        Dev_grActive.setColor(color);
    }

    public static final void Dev_fillRect(final int x, final int y, final int width, final int height) {
        Dev_grActive.fillRect(x, y, width, height);
    }

    public static void Dev_drawRect(final int x, final int y, final int width, final int height) {
        Dev_grActive.drawRect(x, y, width, height);
    }

    /**
     * Reads the index table and then the text bytes, each preceded by an unsigned 16-bit count;
     * the index count is one more than the number of texts.
     */
    public static final void Dev_loadTexts(final DataInputStream iStream) throws Exception {
        Dev__TextIndexes = Dev_readShortArray(iStream, iStream.readUnsignedShort());
        Dev__Texts = Dev_readByteArray(iStream, iStream.readUnsignedShort());
        qDebug.trace("numtexts=" + Dev__TextIndexes.length);
    }

    /**
     * Length in bytes of text iText, taken from the difference of two neighbouring index entries.
     */
    public static final int Dev_textLength(final int iText) {
        return Dev__TextIndexes[iText + 1] - Dev__TextIndexes[iText];
    }

    /**
     * Copies the raw glyph bytes of a text to the start of dst, which must be at least as long as
     * the text, and returns that length.
     */
    public static final int Dev_copyText(final int text, final byte[] dst) {
        final int len = Dev_textLength(text);
        System.arraycopy(Dev__Texts, Dev__TextIndexes[text], dst, 0, len);
        return len;
    }

    /**
     * Writes the decimal digits of n as the values 0 to 9, most significant first, and returns the
     * digit count. The first loop counts digits by repeated division, so 0 still yields one digit;
     * the second loop fills the digits from the last position backwards. For 407 the count is 3
     * and dst starts with 4, 0, 7. When drawn, the digit values act as glyph indices.
     */
    public static final int Dev_copyNumber(final byte[] dst, final int n) {
        int num = 0;
        int digits = n;
        do {
            ++num;
        } while ((digits /= 10) != 0);
        digits = num;
        for (int d = n; --digits >= 0; d /= 10) {
            dst[digits] = (byte)(d % 10);
        }
        return num;
    }

    /**
     * Replaces the first byte equal to ch in dst[0, len) with txtLen bytes of src and returns the
     * new length; later occurrences stay. The tail is moved first so it is not overwritten, and
     * System.arraycopy handles the overlap. For len 5, ch at 2 and txtLen 3, bytes 3 and 4 move to
     * 5 and 6, the text fills 2 to 4, and 7 is returned. dst needs room for len + txtLen - 1
     * bytes; with no match, len comes back unchanged.
     */
    public static final int Dev_replaceWithText(final byte[] dst, final int len, final byte ch, final byte[] src, final int txtStart, final int txtLen) {
        for (int i = 0; i < len; ++i) {
            if (dst[i] == ch) {
                System.arraycopy(dst, i + 1 /*1 for ch to be replaced*/, dst, i + txtLen, len - (i + 1));
                System.arraycopy(src, txtStart, dst, i, txtLen);
                return len + txtLen - 1;
            }
        }
        return len;
    }

    /**
     * Same replacement, using text num from the text table.
     */
    public static final int Dev_replaceWithText(final byte[] dst, final int len, final byte ch, final int num) {
        final int txtStart = Dev__TextIndexes[num];
        return Dev_replaceWithText(dst, len, ch, Dev__Texts, txtStart, Dev__TextIndexes[num + 1] - txtStart);
    }

    /**
     * Same replacement with the digits of n; ten bytes hold any non-negative int.
     */
    public static final int Dev_replaceWithNumber(final byte[] dst, final int len, final byte ch, final int n) {
        final byte[] numberText = new byte[10];
        return Dev_replaceWithText(dst, len, ch, numberText, 0, Dev_copyNumber(numberText, n));
    }

    /**
     * Reads one font from the data stream: glyph count, the x, y and width arrays, height, space
     * width, a spacing byte and the font image. When the font is already loaded it returns before
     * reading anything.
     */
    public static final void Dev_loadFont(final DataInputStream iStream, final int font) throws Exception {
        if (Dev__FontImage[font] != null) return;
        final int i = iStream.readUnsignedByte();
        Dev__FontX[font] = Dev_readByteArray(iStream, i);
        Dev__FontY[font] = Dev_readByteArray(iStream, i);
        Dev__FontW[font] = Dev_readByteArray(iStream, i);
        Dev__FontH[font] = iStream.readByte();
        Dev__FontSpace[font] = iStream.readByte();
        // Stored as 1 minus the file value; a file value of 0 puts a 1-pixel gap after every
        // glyph.
        Dev__FontInterChar[font] = (byte)(1 - iStream.readByte());
        Dev__FontImage[font] = Dev_loadImage(iStream);
    }

    /**
     * Only the arrays and the image are released. Height, space and spacing stay, and Dev_loadFont
     * checks only the image, so the font can be loaded again.
     */
    public static final void Dev_unloadFont(final int font) {
        Dev__FontX[font] = null;
        Dev__FontY[font] = null;
        Dev__FontW[font] = null;
        Dev__FontImage[font] = null;
        System.gc();
    }

    /**
     * Pixel advance of one text byte, including the spacing after it. Bytes -128 to -13 are masked
     * into glyphs 128 to 243; bytes -12 to -1 advance by the space width.
     */
    public static final int Dev_charWidthAdvance(final int font, int c) {
        if (c <= Dev_CHAR_LAST) c &= 0xFF;
        return (c < 0 ? Dev__FontSpace[font] : Dev__FontW[font][c]) + Dev__FontInterChar[font];
    }

    /**
     * Draws glyph c with its top-left at the given point and returns the advance. Control codes
     * draw nothing but still advance, which is how spaces are laid out.
     */
    private static final int Dev_drawChar(final int font, int c, final int iKX, final int iKY) {
        if (c <= Dev_CHAR_LAST) c &= 0xFF;
        if (c >= 0) Dev_grActive.drawRegion(Dev__FontImage[font], Dev__FontX[font][c], Dev__FontY[font][c], Dev__FontW[font][c], Dev__FontH[font], 0, iKX, iKY, Graphics.TOP | Graphics.LEFT);
        return Dev_charWidthAdvance(font, c);
    }

    /**
     * Advance width of stored text iText, including the spacing after the last glyph.
     */
    public static final int Dev_textWidthAdvance(final int font, final int iText) {
        return Dev_textWidthAdvance(font, Dev__Texts, Dev__TextIndexes[iText], Dev__TextIndexes[iText + 1]);
    }

    /**
     * Sums the advances of bytes start to end - 1.
     */
    public static final int Dev_textWidthAdvance(final int font, final byte[] text, final int start, final int end) {
        int w = 0;
        for (int i = start; i < end; ++i) {
            w += Dev_charWidthAdvance(font, text[i]);
        }
        return w;
    }

    /**
     * Visible width: the advance minus the spacing after the last glyph. With three glyphs 5 wide
     * and spacing 1, the advance is 18 and the total 17; an empty range gives minus the spacing.
     */
    public static final int Dev_textWidthTotal(final int font, final byte[] text, final int start, final int end) {
        return Dev_textWidthAdvance(font, text, start, end) - Dev__FontInterChar[font];
    }

    public static final int Dev_textWidthTotal(final int font, final int iText) {
        return Dev_textWidthTotal(font, Dev__Texts, Dev__TextIndexes[iText], Dev__TextIndexes[iText + 1]);
    }

    /**
     * Glyph height, which is the same for every glyph of a font.
     */
    public static final int Dev_textHeight(final int font) {
        return Dev__FontH[font];
    }

    public static final void Dev_drawText(final int font, final int iText, int iKX, final int iKY, final int nAnchor) {
        Dev_drawText(font, Dev__Texts, Dev__TextIndexes[iText], Dev__TextIndexes[iText + 1], iKX, iKY, nAnchor);
    }

    /**
     * Ignores iText and builds the same fixed string from a byte array each time; Load_doLoad only
     * prints it to the console.
     */
    public static String Dev_getText(int iText) {
        byte buffer[] = {77, 54, 48, 48, 105};
        String textk = new String(buffer);
        return textk;
    }

    /**
     * Draws bytes iStart to iEnd - 1 of text using the Dev_AA_* anchor nAnchor. The horizontal
     * field moves x back by half or all of the visible width, and any anchor above 3 moves y up by
     * half or all of the font height. For Dev_AA_CENTER (5) on text 60 wide and 14 high, x moves
     * by -30 and y by -7. Glyphs are then drawn left to right, each one advancing x.
     */
    public static final void Dev_drawText(final int font, final byte[] text, final int iStart, final int iEnd, int iKX, int iKY, final int nAnchor) {
        if ((nAnchor & 3) != 0) iKX += Dev___anchorOffset(nAnchor & 3, Dev_textWidthTotal(font, text, iStart, iEnd));
        if (nAnchor > 3) iKY += Dev___anchorOffset(nAnchor >>> 2, Dev_textHeight(font));
        for (int i = iStart; i < iEnd; ++i) {
            iKX += Dev_drawChar(font, text[i], iKX, iKY);
        }
    }

    /**
     * Draws a non-negative int through a 10-byte scratch array, with the same anchoring as text.
     */
    public static final void Dev_drawNumber(final int font, final int value, final int iKX, final int iKY, final int nAnchor) {
        final byte[] numberText = new byte[10];
        Dev_drawText(font, numberText, 0, Dev_copyNumber(numberText, value), iKX, iKY, nAnchor);
    }

    /**
     * Opens a resource through App.instance's class. getResourceAsStream gives null for a missing
     * resource, so that failure shows up at the first read.
     */
    public static final DataInputStream Dev_getFile(final String strFile) {
        return new DataInputStream(App.instance.getClass().getResourceAsStream(strFile));
    }

    /**
     * readFully either fills the whole array or throws, so a short stream never yields a partial
     * array.
     */
    public static final byte[] Dev_readByteArray(final DataInputStream iStream, final int size) throws Exception {
        final byte[] res = new byte[size];
        iStream.readFully(res);
        return res;
    }

    /**
     * Reads size unsigned bytes, 0 to 255, widened to shorts.
     */
    public static final short[] Dev_readByteArrayAsShort(final DataInputStream iStream, final int size) throws Exception {
        final short[] res = new short[size];
        for (int i = 0; i < size; ++i) {
            res[i] = (short)iStream.readUnsignedByte();
        }
        return res;
    }

    /**
     * Reads size big-endian shorts.
     */
    public static final short[] Dev_readShortArray(final DataInputStream iStream, final int size) throws Exception {
        final short[] res = new short[size];
        for (int i = 0; i < size; ++i) {
            res[i] = iStream.readShort();
        }
        return res;
    }

    public static final boolean[] Dev_readBoolArray(final DataInputStream iStream, final int size) throws Exception {
        final boolean[] res = new boolean[size];
        for (int i = 0; i < size; ++i) {
            res[i] = iStream.readBoolean();
        }
        return res;
    }

    /**
     * Returns the first record of the named store as a stream, or null when the store or record
     * cannot be read; callers treat null as no data. The store is opened without being created and
     * is closed in finally after the record is copied into memory. Record id 1 is used because
     * Dev_storeSet always writes into a newly created store, and under MIDP rules the first record
     * of a store gets id 1.
     */
    public static final DataInputStream Dev_storeGet(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                final ByteArrayInputStream array_stream = new ByteArrayInputStream(store.getRecord(1));
                return new DataInputStream(array_stream);
            } finally {
                store.closeRecordStore();
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Replaces the named store with one holding a single record. Deleting first makes this record
     * the first of a new store, so it gets the id 1 that Dev_storeGet reads. Every exception is
     * swallowed.
     */
    public static void Dev_storeSet(final String name, final ByteArrayOutputStream oStream) {
        try {
            Dev_storeDelete(name);
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final byte[] data = oStream.toByteArray();
            try {
                store.addRecord(data, 0, oStream.size());
            } finally {
                store.closeRecordStore();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Deletes the store; when no store exists the exception is caught and ignored.
     */
    public static void Dev_storeDelete(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (final Exception e) {
        }
    }

    /**
     * Forces one paint from a non-paint thread. It clears bPaintOk, requests a repaint, asks for
     * it to be serviced and then yields until paint has set the flag again. The loading code
     * relies on this so that each logo is on screen before loading goes on.
     */
    public static final void Dev_Load_Repaint() {
        bPaintOk = false;
        _instance.repaint();
        _instance.serviceRepaints();
        while (!bPaintOk) {
            Thread.yield();
        }
    }

    /**
     * Starts a thread on this canvas's run() with the given task. It first waits until the
     * previous thread has taken its id, because run() reads iTaskId and resets it to 0; without
     * the wait, the second id could overwrite the first before it is read.
     */
    public static final void Dev_newTask(final int taskId) {
        while (C.iTaskId != 0) {
            Thread.yield();
        }
        C.iTaskId = taskId;
        new Thread(_instance).start();
    }

    /**
     * Stops media and destroys the MIDlet; any failure is logged.
     */
    public static final void Dev_terminate() {
        Media.stop();
        try {
            App.instance.destroyApp(true);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Dev.terminate: " + e.toString());
            qDebug.toScreen("Dev.terminate: " + e.toString());
        }
    }

    /**
     * Returns the cached image, loading it first when the slot is empty.
     */
    public static Image Dev_getImage(final int iIndex) {
        if (Dev_images[iIndex] == null) Dev_loadImage(iIndex);
        return Dev_images[iIndex];
    }

    /**
     * Both size methods require the image to be loaded already.
     */
    public static int Dev_getImgWidth(final int resource) {
        return Dev_images[resource].getWidth();
    }

    public static int Dev_getImgHeight(final int resource) {
        return Dev_images[resource].getHeight();
    }

    /**
     * Reads a string's bytes preceded by a signed length byte. An I/O failure is logged, and null
     * or a partly filled array is returned.
     */
    public static byte[] Dev_getPlatform(final DataInputStream iStream) {
        byte platform[] = null;
        try {
            int len = iStream.readByte();
            platform = new byte[len];
            for (int i = 0; i < len; i++) {
                platform[i] = iStream.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
            qDebug.trace("");
        }
        return platform;
    }

    /**
     * Compares the bytes read from the data file with an application property, both lower-cased,
     * and destroys the MIDlet when they differ. The property name is built from the dc2
     * characters. It runs during Load_doLoad, right after the platform bytes are read.
     */
    public static void Dev_protect() {
        byte dc1[] = {'m', 'i', 'c', 'r', 'o', 'e', 'd', 'i', 't', 'i',
                      'o', 'n', '.', 'p', 'l', 'a', 't', 'f', 'o', 'r', 'm'
        };
        byte dc2[] = {'P', 'l', 'a', 't', 'f', 'o', 'r', 'm'};
        String decodedPlatformString = new String(dc1);
        String propertyValue = new String(dc2);
        boolean hold = true;
        String sProtection = ((MIDlet)App.instance).getAppProperty(propertyValue);
        String temp1 = sProtection.toLowerCase();
        if (0 == new String(Dev__iPlatform).toLowerCase().compareTo(temp1)) hold = true;
        else hold = false;
        if (!hold) try {
            App.instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
            qDebug.trace("");
        }
    }

    /**
     * Decides whether the More games item is offered. The MIDP profile property must report
     * version 2 in its sixth character, and the application must define the address property named
     * by dc2, which is kept in Dev_sUrl. For a profile value of "MIDP-2.0", the character at index
     * 5 is '2'.
     */
    public static boolean Dev_itemMoreGames() {
        int i = 0;
        byte dc1[] = {'m', 'i', 'c', 'r', 'o', 'e', 'd', 'i', 't', 'i',
                      'o', 'n', '.', 'p', 'r', 'o', 'f', 'i', 'l', 'e', 's'
        };
        byte dc2[] = {'S', 'i', 't', 'e', 'U', 'R', 'L'};
        String decodedPlatformString1 = new String(dc1);
        String decodedPlatformString2 = new String(dc2);
        String temp1 = System.getProperty(decodedPlatformString1);
        String temp2 = temp1.substring(5, 6);
        int platformInterpreterVersion = Integer.parseInt(temp2);
        if (2 == platformInterpreterVersion) i = 1;
        boolean hname = false;
        Dev_sUrl = ((MIDlet)App.instance).getAppProperty(decodedPlatformString2);
        if ((null != Dev_sUrl) && (0 != i)) hname = true;
        return hname;
    }

    /**
     * Turns a key code into an action. The first soft key means the special action during the game
     * and OK, the same as fire, everywhere else; the second soft key always means menu. Other
     * codes go to getGameAction, whose exception for an unknown code is caught and turned into 0.
     */
    public static final int Keys_getAction(final int key) {
        switch (key) {
            case KEY_SOFTKEY1:
                return (Man_iScene == Man_SC_GAME) ? Keys_ACT_SPECIAL : Keys_ACT_OK;
            case KEY_SOFTKEY2:
                return Keys_ACT_MENU;
            case KEY_FIRE:
                return Keys_ACT_FIRE;
        }
        ;
        try {
            return _instance.getGameAction(key);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Keys.getAction: " + e.toString());
            qDebug.toScreen("Keys.getAction: " + e.toString());
            return 0;
        }
    }

    /**
     * Loading sequence, run by the repaint thread before its paint loop. Platform bytes, font,
     * texts, frame tables and menu frames all come from one stream, so the read order must match
     * the file layout. Each Load_nextLoadPhase call also advances the logo screens once their time
     * is up.
     */
    public static final void Load_doLoad() {
        final DataInputStream dataStream = Dev_getFile("/d");
        Load_startLoad();
        Dev__iPlatform = Dev_getPlatform(dataStream);
        Dev_protect();
        try {
            Dev_loadFont(dataStream, Fonts_FONT_STANDARD);
            Load_nextLoadPhase();
            Dev_loadTexts(dataStream);
            Load_nextLoadPhase();
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Load.doLoad: " + e.toString());
            qDebug.toScreen("Load.doLoad: " + e.toString());
        }
        // Settings come from the record store, not the data file. Their fallback copies a default
        // name from the texts, which are loaded just above.
        Man_loadSettings();
        Load_nextLoadPhase();
        Dev_loadFrames(dataStream);
        Load_nextLoadPhase();
        Game_loadFramesMenu(dataStream);
        try {
            dataStream.close();
        } catch (final Exception e) {
        }
        Load_nextLoadPhase();
        // The skin coordinates need the menu frame sizes read just above.
        Game_initSkinCoords();
        // A saved game exists when its record store can be opened.
        Man_bSavePresent = Dev_storeGet(D.FILE_SAVEGAME) != null;
        Load_finishLoad();
        System.out.println(Dev_getText(0));
        // With sound off, the sound question is skipped and the main menu is requested at once.
        if (!Snd_bSoundOn) Man_iNextScene = Man_SC_MENU_MAIN;
    }

    /**
     * Answers the sound question: soft key 1 turns sound on, soft key 2 turns it off, and other
     * keys are ignored. The answer is saved and the main menu requested. It does nothing while
     * sound is off or before the question is showing.
     */
    public static void Load_keyPress(final int key, final int action) {
        if (!Snd_bSoundOn) return;
        if (Load_iLogoState == Load_LOGOSTATE_SOUND_WAIT) {
            if (key == KEY_SOFTKEY1) Snd_bSoundOn = true;
            else if (key == KEY_SOFTKEY2) Snd_bSoundOn = false;
            else return;
            Man_saveSettings();
            Man_iNextScene = Man_SC_MENU_MAIN;
        }
    }

    /**
     * Shows the first logo. It loads the image, sets the logo state, forces a paint so the logo is
     * drawn, frees the image, and sets the deadline 3000 ms ahead.
     */
    private static final void Load_startLoad() {
        Dev_loadImage(D.IMG_LOGO1);
        Load_iLogoState = Load_LOGOSTATE_LOGO1;
        Dev_Load_Repaint();
        Dev_unloadImage(D.IMG_LOGO1);
        Load_lLogoTime = System.currentTimeMillis() + Load_LOGO_TIME;
    }

    /**
     * Called after each loading step. It counts the step and, once the deadline has passed, acts
     * on the state: in the first logo's wait state it moves to the second logo and repaints, in
     * the second logo's wait state it records the step number, and in the sound and title wait
     * states it repaints.
     */
    public static final void Load_nextLoadPhase() {
        ++Load_iLoadPhase;
        if ((Load_iLogoState == Load_LOGOSTATE_LOGO1_WAIT) && (System.currentTimeMillis() > Load_lLogoTime)) {
            Load_iLogoState = Load_LOGOSTATE_LOGO2;
            Dev_Load_Repaint();
        }
        if ((Load_iLogoState == Load_LOGOSTATE_LOGO2_WAIT) && (System.currentTimeMillis() > Load_lLogoTime)) Load_iFirstLogo2Phase = Load_iLoadPhase;
        if (Load_iLogoState == Load_LOGOSTATE_SOUND_WAIT && (System.currentTimeMillis() > Load_lLogoTime)) Dev_Load_Repaint();
        if (Load_iLogoState == Load_LOGOSTATE_GAME_TILE_WAIT && (System.currentTimeMillis() > Load_lLogoTime)) Dev_Load_Repaint();
    }

    /**
     * Draws the loading screen for the current state. Each drawing state moves to a WAIT state as
     * it draws, so later paints in that state draw nothing. The white state fills the screen on
     * every paint, and the title states draw nothing.
     */
    public static final void Load_paint() {
        if (Load_iLogoState == Load_LOGOSTATE_GAME_TILE_WAIT || Load_iLogoState == Load_LOGOSTATE_GAME_TITLE) return;
        switch (Load_iLogoState) {
            case Load_LOGOSTATE_LOGO1:
                // The first logo moves straight to the second logo's wait state.
                Load_iLogoState = Load_LOGOSTATE_LOGO2_WAIT;
                Dev_drawImage(D.IMG_LOGO1);
                break;
            case Load_LOGOSTATE_LOGO2:
                Load_iLogoState = Load_LOGOSTATE_LOGO2_WAIT;
                Dev_drawImage(D.IMG_LOGO2);
                break;
            case Load_LOGOSTATE_GAME_TITLE:
                Load_iLogoState = Load_LOGOSTATE_GAME_TILE_WAIT;
                Dev_drawImage(D.IMG_GAME_TITLE);
                break;
            case Load_LOGOSTATE_SOUND:
                Load_iLogoState = Load_LOGOSTATE_SOUND_WAIT;
                Dev_drawImage(D.IMG_GAME_TITLE);
                // Aligns the shadowed title to the bottom edge.
                final int in_y = H - Dev_getImgHeight(D.IMG_GAME_TITLE_SHADOWED);
                Dev_drawImage(D.IMG_GAME_TITLE_SHADOWED, 0, in_y, 0);
                Dev_drawText(0, D.T_ENABLE_SOUND, W / 2, H / 2, Dev_AA_CENTER);
                final int _textY = H - Dev_textHeight(0) - 2;
                // Right-aligns the right label by its advance width and a 2-pixel margin.
                final int _textX2 = W - Dev_textWidthAdvance(0, D.T_NO) - 2;
                Dev_drawText(0, D.T_YES, 2, _textY, Dev_AA_TOPLEFT);
                Dev_drawText(0, D.T_NO, _textX2, _textY, Dev_AA_TOPLEFT);
                break;
            case Load_LOGOSTATE_WHITE:
                Dev_setColor(0xFFFFFF);
                Dev_fillRect(0, 0, W, H);
                break;
        }
    }

    /**
     * Ends loading. It busy-waits until the logo deadline passes, runs one more step if the state
     * is still at or before the first logo's wait, and loads every menu image. It then shows the
     * sound question when sound is on and the title otherwise. The recursive call finds the
     * deadline already passed, so it does not wait again.
     */
    private static final void Load_finishLoad() {
        while (System.currentTimeMillis() <= Load_lLogoTime) {
            Thread.yield();
        }
        if (Load_iLogoState <= Load_LOGOSTATE_LOGO1_WAIT) {
            Load_nextLoadPhase();
            Load_finishLoad();
        }
        Game_loadMenu(Game_TYPE_IMG_MENU_ALL);
        if (Snd_bSoundOn) Load_iLogoState = Load_LOGOSTATE_SOUND;
        else Load_iLogoState = Load_LOGOSTATE_GAME_TITLE;
    }

    /**
     * Derives skin rows from frame heights, so Game_loadFramesMenu must have run first. With a
     * 40-pixel bottom shadow frame, the shadow starts at 280, the upper separator at 40 - 24 + 5 =
     * 21, the upper corners at 61 and the preview texts at 45.
     */
    public static void Game_initSkinCoords() {
        Game__iDownShadowY = H - Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT);
        Game__iUpSeparatorY = Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT) - 24 + 5;
        Game__iDownSeparatorY = Game__iDownShadowY - Game_getFrameHeight(D.FR2_MENU_SEP_UPLEFT) + 24 - 10;
        Game__iUpCornerY = Game__iUpSeparatorY + 40;
        Game__iDownCornerY = Game__iDownSeparatorY - (Game_getFrameHeight(D.FR2_MENU_CORN_HALF_UPRIGHT) - 20);
        Game__iScrollY = Dev_H2 - Game_getFrameHeight(D.FR2_MENU_SCROLL_LEFT) / 2;
        Game__iTextX1 = Skin_GRAPHIC_PYRAMIDE_TEXT_X1;
        Game__iTextX2 = Game_IMG_PYRAMIDE_W - Game__iTextX1 + 6;
        Game__iTextY = Game__iUpSeparatorY + 24;
        // Places the level number as far above the bottom as the text row sits below the top, less
        // 4 pixels.
        Game__iLevelNumberY = H - (Game__iTextY + Dev_textHeight(0)) - 4;
    }

    /**
     * Draws the waiting screen into the active target and requests a repaint, then builds the
     * level preview with the 2D or 3D code that qCfg.ENGINE selects.
     */
    public static void Game_initSceneSelectPyramides() {
        Game_paintScreenWite();
        _instance.repaint();
        // rendering back end selector
        switch (qCfg.ENGINE) {
            case qCfg.ENGINE_MIDP2:
                Game2D_initSceneSelectPyramides();
                break;
            case qCfg.ENGINE_M3G:
            case qCfg.ENGINE_MASCOT_V3:
                Game3D_initSceneSelectPyramides();
                break;
        }
        ;
    }

    public static void Game_renderSelectPyramides() {
        switch (qCfg.ENGINE) {
            case qCfg.ENGINE_MIDP2:
                Game2D_renderSelectPyramides();
                break;
            case qCfg.ENGINE_M3G:
            case qCfg.ENGINE_MASCOT_V3:
                Game3D_renderSelectPyramides();
                break;
        }
        ;
    }

    public static void Game_operateSelectPyramides(final int iAction) {
        switch (qCfg.ENGINE) {
            case qCfg.ENGINE_MIDP2:
                Game2D_operateSelectPyramides(iAction);
                break;
            case qCfg.ENGINE_M3G:
            case qCfg.ENGINE_MASCOT_V3:
                Game3D_operateSelectPyramides(iAction);
                break;
        }
        ;
    }

    /**
     * Shows "level N" over the title for 2000 ms, counted from the first call after
     * Game__bUpdateSystemTime is set. It then requests the game scene and asks the game logic to
     * set up its graphics. The label plus two character widths is centred: with a 60-pixel label,
     * x = 120 - (60 + 24) / 2 = 78, and the number starts at 78 + 60 + 12 = 150.
     */
    public static void Game_paintScreenNewLevel() {
        if (Game__bUpdateSystemTime) {
            Game__iSystemTimeForScreenNewLevel = System.currentTimeMillis();
            Game__bUpdateSystemTime = false;
        }
        if (System.currentTimeMillis() - Game__iSystemTimeForScreenNewLevel <= 2000) {
            Dev_drawImage(D.IMG_GAME_TITLE, 0, 0, 0);
            Dev_drawImage(D.IMG_GAME_TITLE_SHADOWED, 0, H - Dev_getImgHeight(D.IMG_GAME_TITLE_SHADOWED), 0);
            int x = Dev_W / 2 - (Dev_textWidthTotal(0, D.T_LEVEL) + Fonts_FONT_CHAR_W * 2) / 2;
            int x2 = x + Dev_textWidthTotal(0, D.T_LEVEL) + Fonts_FONT_CHAR_W;
            int y = Dev_H / 2 - Dev_textHeight(0) / 2;
            Dev_drawText(0, D.T_LEVEL, x, y, Dev_AA_TOPLEFT);
            Dev_drawNumber(0, GameVisual.GameData__iLevelCurrent, x2, y, Dev_AA_TOPLEFT);
        } else {
            Man_iNextScene = Man_SC_GAME;
            GameVisual.GameLogic_queryState(D.STATE_INIT_GR);
            qDebug.trace("paintScreenNewLevel.end");
        }
    }

    /**
     * Draws the title, the bottom shadow and a centred wait message into the active target.
     */
    public static void Game_paintScreenWite() {
        Dev_drawImage(D.IMG_GAME_TITLE, 0, 0, 0);
        Dev_drawImage(D.IMG_GAME_TITLE_SHADOWED, 0, H - Dev_getImgHeight(D.IMG_GAME_TITLE_SHADOWED), 0);
        Dev_drawText(0, D.T_WAIT, W / 2, H / 2, Dev_AA_CENTER);
    }

    /**
     * Keeps exactly the images a screen type needs and frees the others so they can be collected.
     * Loads skip slots that are already filled. IMG_TILE_SIDES is loaded by the puzzle case and
     * released by none of the cases.
     */
    public static void Game_loadMenu(final int iGameMenuType) {
        switch (iGameMenuType) {
            case Game_TYPE_IMG_MENU_NONE:
                Dev_unloadImage(D.IMG_GAME_TITLE);
                Dev_unloadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS2);
                Dev_unloadImage(D.IMG_SCROLL_FON2);
                Dev_unloadImage(D.IMG_LOCK);
                break;
            case Game_TYPE_IMG_MENU_MAIN:
                Dev_loadImage(D.IMG_GAME_TITLE);
                Dev_unloadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_loadImage(D.IMG_MENU_ELEMENTS);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS2);
                Dev_unloadImage(D.IMG_SCROLL_FON2);
                Dev_unloadImage(D.IMG_LOCK);
                break;
            case Game_TYPE_IMG_MENU_TEXT:
                Dev_unloadImage(D.IMG_GAME_TITLE);
                Dev_unloadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS);
                Dev_loadImage(D.IMG_MENU_ELEMENTS2);
                Dev_loadImage(D.IMG_SCROLL_FON2);
                Dev_unloadImage(D.IMG_LOCK);
                break;
            case Game_TYPE_IMG_MENU_PUZZLE:
                Dev_unloadImage(D.IMG_GAME_TITLE);
                Dev_unloadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS);
                Dev_loadImage(D.IMG_MENU_ELEMENTS2);
                Dev_loadImage(D.IMG_SCROLL_FON2);
                Dev_loadImage(D.IMG_LOCK);
                Dev_loadImage(D.IMG_TILE_SIDES);
                break;
            case Game_TYPE_IMG_MENU_INFO:
                Dev_loadImage(D.IMG_GAME_TITLE);
                Dev_loadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS);
                Dev_unloadImage(D.IMG_MENU_ELEMENTS2);
                Dev_unloadImage(D.IMG_SCROLL_FON2);
                Dev_unloadImage(D.IMG_LOCK);
                break;
            case Game_TYPE_IMG_MENU_ALL:
                Dev_loadImage(D.IMG_GAME_TITLE);
                Dev_loadImage(D.IMG_GAME_TITLE_SHADOWED);
                Dev_loadImage(D.IMG_MENU_ELEMENTS);
                Dev_loadImage(D.IMG_MENU_ELEMENTS2);
                Dev_loadImage(D.IMG_SCROLL_FON2);
                Dev_loadImage(D.IMG_LOCK);
                break;
        }
        ;
    }

    public static void Game_loadGameVisual(final int iTypeLoad) {
        switch (iTypeLoad) {
            case Game_TYPE_GAMEV_LOAD:
                break;
            case Game_TYPE_GAMEV_UNLOAD:
                break;
        }
    }

    /**
     * Reads the row count as high byte * 256 plus low byte, both read as signed bytes, then four
     * shorts per row; for bytes 0 and 25 it reads 25 rows. Errors are swallowed, so a failed read
     * can leave the table null or partly filled.
     */
    public static void Game_loadFramesMenu(final DataInputStream iStream) {
        try {
            Game__iFramesMenuCount = iStream.readByte() << 8;
            Game__iFramesMenuCount += iStream.readByte();
            qDebug.trace("_iFramesMenuCount = " + Game__iFramesMenuCount);
            Game__arrFramesMenu = new int[Game__iFramesMenuCount][4];
            for (int i = 0; i < Game__iFramesMenuCount; i++) {
                for (int j = 0; j < 4; j++) {
                    Game__arrFramesMenu[i][j] = iStream.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    // Draws a region of the menu skin image; only the anchor value 0 is drawn
    public static void Game_drawFrame(final int nFrameId, final int iKX, final int iKY, final int nAnchor) {
        int iSrcX = 0;
        int iSrcY = 0;
        int iSrcWidth = 0;
        int iSrcHeight = 0;
        int iTransform = 0;
        // Three frame ids are read from the fixed rows 0, 1 and 18; every other id is its own row
        // number.
        switch (nFrameId) {
            case D.FR2_MENU_SHADOW_UPRIGHT:
                iSrcX = Game__arrFramesMenu[0][0];
                iSrcY = Game__arrFramesMenu[0][1];
                iSrcWidth = Game__arrFramesMenu[0][2];
                iSrcHeight = Game__arrFramesMenu[0][3];
                break;
            case D.FR2_MENU_SHADOW_DOWNRIGHT:
                iSrcX = Game__arrFramesMenu[1][0];
                iSrcY = Game__arrFramesMenu[1][1];
                iSrcWidth = Game__arrFramesMenu[1][2];
                iSrcHeight = Game__arrFramesMenu[1][3];
                break;
            case D.FR2_MENU_SCREEN_RIGHT:
                iSrcX = Game__arrFramesMenu[18][0];
                iSrcY = Game__arrFramesMenu[18][1];
                iSrcWidth = Game__arrFramesMenu[18][2];
                iSrcHeight = Game__arrFramesMenu[18][3];
                break;
            default:
                iSrcX = Game__arrFramesMenu[nFrameId][0];
                iSrcY = Game__arrFramesMenu[nFrameId][1];
                iSrcWidth = Game__arrFramesMenu[nFrameId][2];
                iSrcHeight = Game__arrFramesMenu[nFrameId][3];
                break;
        }
        // Only anchor 0 draws, and drawRegion treats 0 as top-left. The skin image is loaded on
        // demand.
        if (nAnchor == 0) Dev_grActive.drawRegion(Dev_getImage(D.IMG_MENU_ELEMENTS2), iSrcX, iSrcY, iSrcWidth, iSrcHeight, iTransform, iKX, iKY, 0);
    }

    /**
     * Frame width from the table, or 0 for a negative id. The two right shadow frames are measured
     * from rows 19 and 20.
     */
    public static int Game_getFrameWidth(final int nFrameId) {
        if (nFrameId < 0) return 0;
        switch (nFrameId) {
            case D.FR2_MENU_SHADOW_UPRIGHT:
                return Game__arrFramesMenu[19][2];
            case D.FR2_MENU_SHADOW_DOWNRIGHT:
                return Game__arrFramesMenu[20][2];
            case D.FR2_MENU_SCREEN_RIGHT:
                return Game__arrFramesMenu[18][2];
            default:
                return Game__arrFramesMenu[nFrameId][2];
        }
    }

    public static int Game_getFrameHeight(final int nFrameId) {
        if (nFrameId < 0) return 0;
        switch (nFrameId) {
            case D.FR2_MENU_SHADOW_UPRIGHT:
                return Game__arrFramesMenu[19][3];
            case D.FR2_MENU_SHADOW_DOWNRIGHT:
                return Game__arrFramesMenu[20][3];
            case D.FR2_MENU_SCREEN_RIGHT:
                return Game__arrFramesMenu[18][3];
            default:
                return Game__arrFramesMenu[nFrameId][3];
        }
    }

    /**
     * Draws the current level's record as minutes and seconds. A one-digit part gets a 0 drawn one
     * character width to its left, and the parts after it shift right. For 125 seconds this gives
     * 2 minutes and 5 seconds, shown as 02:05.
     */
    public static void Game_drawHiscTime(final int iX, final int iY) {
        Game__iHiscTimeMinutes = Menus_hisc_arrScore[GameVisual.GameData__iLevelCurrent - 1] / 60;
        Game__iHiscTimeSeconds = Menus_hisc_arrScore[GameVisual.GameData__iLevelCurrent - 1] - Game__iHiscTimeMinutes * 60;
        if (Game__iHiscTimeMinutes <= 0) Game__iHiscTimeMinutes = 0;
        if (Game__iHiscTimeSeconds <= 0) Game__iHiscTimeSeconds = 0;
        String minutes = String.valueOf(Game__iHiscTimeMinutes);
        String seconds = String.valueOf(Game__iHiscTimeSeconds);
        int minutesX = iX;
        int separatorX = minutesX + Fonts_FONT_CHAR_W * 2 + 2;
        int secondsX = separatorX + 5;
        // single digits get a leading zero
        if (minutes.length() == 1) {
            minutesX = iX;
            separatorX = minutesX + Fonts_FONT_CHAR_W + 2;
            secondsX = separatorX + 5;
            Dev_drawNumber(0, 0, minutesX - Fonts_FONT_CHAR_W, iY, Dev_AA_TOPLEFT);
        }
        if (seconds.length() == 1) {
            secondsX = separatorX + 5 + Fonts_FONT_CHAR_W;
            Dev_drawNumber(0, 0, secondsX - Fonts_FONT_CHAR_W, iY, Dev_AA_TOPLEFT);
        }
        Dev_drawNumber(0, Game__iHiscTimeMinutes, minutesX, iY, Dev_AA_TOPLEFT);
        Dev_drawText(0, D.T_SEPARATOR1, separatorX, iY, Dev_AA_TOPLEFT);
        Dev_drawNumber(0, Game__iHiscTimeSeconds, secondsX, iY, Dev_AA_TOPLEFT);
    }

    /**
     * Draws the current level's record as hours, minutes and seconds. Seconds come from the total
     * minutes before minutes are reduced modulo 60: for 3725 seconds, hours are 1, minutes 62 and
     * then 2, and seconds 3725 - 62 * 60 = 5, shown as 01:02:05. Each field is laid out two
     * character widths wide, and a one-digit field gets a 0 drawn one character width before it.
     */
    public static void Game_drawHiscTimeNew(final int iX, final int iY) {
        Game__iHiscTimeHours = Menus_hisc_arrScore[GameVisual.GameData__iLevelCurrent - 1] / 3600;
        Game__iHiscTimeMinutes = Menus_hisc_arrScore[GameVisual.GameData__iLevelCurrent - 1] / 60;
        Game__iHiscTimeSeconds = Menus_hisc_arrScore[GameVisual.GameData__iLevelCurrent - 1] - Game__iHiscTimeMinutes * 60;
        if (Game__iHiscTimeHours <= 0) Game__iHiscTimeHours = 0;
        if (Game__iHiscTimeMinutes <= 0) Game__iHiscTimeMinutes = 0;
        if (Game__iHiscTimeSeconds <= 0) Game__iHiscTimeSeconds = 0;
        Game__iHiscTimeMinutes = Game__iHiscTimeMinutes % 60;
        final int textWidth = Dev_textWidthTotal(0, D.T_SEPARATOR1);
        String hours = String.valueOf(Game__iHiscTimeHours);
        String minutes = String.valueOf(Game__iHiscTimeMinutes);
        String seconds = String.valueOf(Game__iHiscTimeSeconds);
        int hoursX = iX;
        int separator1X = hoursX + Fonts_FONT_CHAR_W * 2;
        int minutesX = separator1X + textWidth;
        int separator2X = minutesX + Fonts_FONT_CHAR_W * 2;
        int secondsX = separator2X + textWidth;
        // single digits get a leading zero
        if (hours.length() == 1) {
            hoursX = iX;
            separator1X = hoursX + Fonts_FONT_CHAR_W;
            minutesX = separator1X + textWidth;
            separator2X = minutesX + Fonts_FONT_CHAR_W * 2;
            secondsX = separator2X + textWidth;
            Dev_drawNumber(0, 0, hoursX - Fonts_FONT_CHAR_W, iY, Dev_AA_TOPLEFT);
        }
        if (minutes.length() == 1) {
            minutesX = separator1X + textWidth + Fonts_FONT_CHAR_W;
            separator2X = minutesX + Fonts_FONT_CHAR_W;
            secondsX = separator2X + textWidth;
            Dev_drawNumber(0, 0, minutesX - Fonts_FONT_CHAR_W, iY, Dev_AA_TOPLEFT);
        }
        if (seconds.length() == 1) {
            secondsX = separator2X + textWidth + Fonts_FONT_CHAR_W;
            Dev_drawNumber(0, 0, secondsX - Fonts_FONT_CHAR_W, iY, Dev_AA_TOPLEFT);
        }
        Dev_drawNumber(0, Game__iHiscTimeHours, hoursX, iY, Dev_AA_TOPLEFT);
        Dev_drawText(0, D.T_SEPARATOR1, separator1X, iY, Dev_AA_TOPLEFT);
        Dev_drawNumber(0, Game__iHiscTimeMinutes, minutesX, iY, Dev_AA_TOPLEFT);
        Dev_drawText(0, D.T_SEPARATOR1, separator2X, iY, Dev_AA_TOPLEFT);
        Dev_drawNumber(0, Game__iHiscTimeSeconds, secondsX, iY, Dev_AA_TOPLEFT);
    }

    /**
     * Offsets the background base by Utils_rnd(1) - 1, clamping negative results to 0.
     */
    public static int Game_getBackGroundNumber() {
        int num = GameVisual.Utils_rnd(1) - 1;
        if (num < 0) num = 0;
        return D.IMG_BACKGROUND + num;
    }

    /**
     * Advances the game logic once per paint unless paused; errors are shown on screen.
     */
    public static final void Game_update() {
        if (Game_bPaused) return;
        try {
            GameVisual.GameLogic_update();
            qDebug._iDebugTime = System.currentTimeMillis();
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.toScreen("G.u: GL.u: " + e.toString());
        }
    }

    public static final void Game_render() {
        try {
            if (Game__bRenderGameProcess) GameVisual.Render();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Game key handling. Digit keys have codes 48 to 57, so key >> 4 is 3 and key & 0xF is the
     * digit; pressing 4 (code 52) shifts in the nibble 4. The last six digits are compared with
     * the stored patterns: the first sets the strip-tiles flag and requests the strip state, the
     * second sets the game time to 5. Any other key resets the register to -1.
     */
    public static final void Game_keyPress(final int key, final int action) {

        if ((key >> 4) == 3) {
            Game_cheat_data <<= 4;
            Game_cheat_data += key & 0xF;
            for (int i = 0; i < Game_cheatPattern.length; ++i)
                if ((Game_cheat_data & 0xFFFFFF) == Game_cheatPattern[i]) switch (i) {
                        case 0:
                            GameVisual.GameData__bStripTiles = true;
                            GameVisual.GameLogic_queryState(D.STATE_STRIP_PYRAMIDE);
                            break;
                        case 1:
                            GameVisual.GameData__iGameTime = 5;
                            break;
                    }
        } else Game_cheat_data = -1;

        // While paused, only the menu action counts; it resumes the game without reaching the game
        // logic.
        if (Game_bPaused) {
            if (action == Keys_ACT_MENU) Game_bPaused = false;
            return;
        }
        // The menu key during cursor navigation stops game rendering and requests the main menu as
        // a long action. The title is loaded because the waiting screen draws it with
        // Dev_drawImage, which does not load on demand. The key still goes to the game logic
        // afterwards.
        if (action == Keys_ACT_MENU && GameVisual.GameData__iState == D.STATE_CURSOR_NAVIGATION) {
            Game__bRenderGameProcess = false;
            Dev_loadImage(D.IMG_GAME_TITLE);
            Man_iNextScene = Man_LAC_MAIN_MENU;
        }
        GameVisual.GameLogic_onKeyPressed(key);
    }

    /**
     * Reads the saved game into the _Temp fields, in the order Game_saveGame writes it, and also
     * copies the cells into _Orig. A missing record gives a null stream whose first read throws,
     * and any exception clears GameData__bLoadGame. Level 1 is opened either way.
     */
    public static final void Game_loadGame() {
        final DataInputStream dis = Dev_storeGet(D.FILE_SAVEGAME);
        try {
            GameVisual.GameData__iLevel_Temp = dis.readInt();
            GameVisual.GameData__iGameTime_Temp = dis.readInt();
            GameVisual.GameData__iGameType_Temp = dis.readInt();
            GameVisual.GameData__bViewUp_Temp = dis.readBoolean();
            GameVisual.GameData__iNaviBoundsX1_Temp = dis.readInt();
            GameVisual.GameData__iNaviBoundsX2_Temp = dis.readInt();
            GameVisual.GameData__iNaviBoundsY1_Temp = dis.readInt();
            GameVisual.GameData__iNaviBoundsY2_Temp = dis.readInt();
            Game__iBackGroundNum = dis.readInt();
            int cellsLength1 = dis.readInt();
            GameVisual.GameData__cells_Temp = new byte[cellsLength1];
            GameVisual.GameData__cells_Orig = new byte[cellsLength1];
            for (int i = 0; i < cellsLength1; i++) {
                GameVisual.GameData__cells_Temp[i] = dis.readByte();
                GameVisual.GameData__cells_Orig[i] = GameVisual.GameData__cells_Temp[i];
            }
            GameVisual.GameData__iMoveCount_Temp = dis.readInt();
            if (GameVisual.GameData__iMoveCount_Temp > 0) {
                GameVisual.GameData__arrMove_Temp = new int[GameVisual.GameData__iMoveCount_Temp][8];
                for (int i = 0; i < GameVisual.GameData__iMoveCount_Temp; i++) {
                    for (int j = 0; j < 8; j++) {
                        GameVisual.GameData__arrMove_Temp[i][j] = dis.readInt();
                    }
                }
            }
            GameVisual.GameData__bLoadGame = true;
        } catch (final Exception e) {
            GameVisual.GameData__bLoadGame = false;
            e.printStackTrace();
            qDebug.trace("Game.loadGame: " + e.toString());
        }
        GameVisual.GameData__arrOpenLevel[0] = true;
    }

    /**
     * Writes the game in progress: level, time, type, view flag, the four navigation bounds,
     * background, the original cells with their count, and the move count with eight ints per
     * move. Nothing is written when no game is in progress. The field order must stay in step with
     * Game_loadGame.
     */
    public static final void Game_saveGame() {
        if (!Game_bGameInProgress) return;
        final ByteArrayOutputStream array = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(array);
        try {
            dos.writeInt(GameVisual.GameData__iLevelCurrent);
            dos.writeInt(GameVisual.GameData__iGameTime);
            dos.writeInt(GameVisual.GameData__iGameType);
            dos.writeBoolean(GameVisual.GameData__bViewUp);
            dos.writeInt(GameVisual.GameData__iNaviBoundsX1);
            dos.writeInt(GameVisual.GameData__iNaviBoundsX2);
            dos.writeInt(GameVisual.GameData__iNaviBoundsY1);
            dos.writeInt(GameVisual.GameData__iNaviBoundsY2);
            dos.writeInt(Game__iBackGroundNum);
            int length = GameVisual.GameData__cells_Orig.length;
            dos.writeInt(length);
            for (int i = 0; i < length; i++) {
                dos.writeByte(GameVisual.GameData__cells_Orig[i]);
            }
            dos.writeInt(GameVisual.GameData__iMoveCount);
            if (GameVisual.GameData__iMoveCount > 0) {
                for (int i = 0; i < GameVisual.GameData__iMoveCount; i++) {
                    for (int j = 0; j < 8; j++) {
                        dos.writeInt(GameVisual.GameData__arrMove[i][j]);
                    }
                }
            }
            Dev_storeSet(D.FILE_SAVEGAME, array);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("Game.saveGame: " + e.toString());
        }
    }

    /**
     * Level-selection frame for the 2D engine. When a rebuild is requested, the last preview
     * becomes the previous one, a new 164 by 200 image is created and the level is rendered into
     * it on black. Each frame then copies the background, clears the text band and draws the
     * preview sliding in beside the previous one. Once the slide ends it adds the record holder,
     * the record time, the level number and a lock for closed levels.
     */
    public static void Game2D_renderSelectPyramides() {
        if (Game__bShowPyramide) {
            qDebug.trace("\n-------------");
            qDebug.trace("init pyramide");
            qDebug.trace("-------------\n");
            GameVisual.GameData__bGenerateTileFreePyramide = true;
            // On the first build there is no previous preview, so both fields end up pointing at
            // the new image.
            if (Game__imgPyramide != null) Game__imgPyramide = Game__imgPyramideNext;
            Game__imgPyramideNext = Image.createImage(Game_IMG_PYRAMIDE_W, Game_IMG_PYRAMIDE_H);
            Dev_grPyramideBuffer = Game__imgPyramideNext.getGraphics();
            if (Game__imgPyramide == null) Game__imgPyramide = Game__imgPyramideNext;
            Dev_switchToPyramideBuffer();
            GameVisual.GameLogic_levelLoad(GameVisual.GameData__iLevelCurrent);
            GameVisual._bViewUp = true;
            GameVisual.initMeshLevel(Game_IMG_PYRAMIDE_W, Game_IMG_PYRAMIDE_H);
            GameVisual.TILE_COUNT_X = 2;
            GameVisual.construct(false);
            Dev_grActive.setColor(0);
            Dev_grActive.fillRect(0, 0, Game_IMG_PYRAMIDE_W, Game_IMG_PYRAMIDE_H);
            GameVisual._meshLevel.Render(Dev_grActive, Dev_getImage(D.IMG_TILES_EMTYP), Dev_getImage(D.IMG_SCROLL_FON2), Dev_getImage(D.IMG_TILE_SIDES), 0, GameVisual.GameData__iDimZ, true);
            Dev_switchToCanvas();
            Menus_graphic_lStart = System.currentTimeMillis();
            Game__bShowPyramide = false;
        }
        long time = System.currentTimeMillis() - Menus_graphic_lStart;
        int iXmeshOffset = 0;
        Dev_drawBuffer(0, 0);
        // Clips to the band between the arrows, 156 pixels wide from x 42, so the sliding previews
        // do not cover the arrows.
        Dev_setClip(Skin_GRAPHIC_PYRAMIDE_TEXT_X1, Game__iTextY, Skin_GRAPHIC_PYRAMIDE_TEXT_WIDTH, 260);
        Dev_grActive.setColor(Skin_COLOR_MENU_BACK);
        Dev_fillRect(0, 0, W, H);
        // The slide offset moves from ±204 to 0 over 400 ms. After a right press, at 200 ms the
        // offset is 102, the new preview sits at 120 + 102 - 82 = 140, and the previous one sits
        // 204 pixels to its left at -64.
        if (Game__bSlidePyramide) iXmeshOffset = Menus_getAnimation(Menus_iAnchorX, 0, Skin_GRAPHIC_SCROLLTIME_PYRAMIDE, time);
        Dev_grActive.drawImage(Game__imgPyramideNext, Dev_W2 + iXmeshOffset - Game_IMG_PYRAMIDE_W2, 60, 0);
        if (iXmeshOffset != 0) Dev_grActive.drawImage(Game__imgPyramide, Dev_W2 + iXmeshOffset - Menus_iAnchorX - Game_IMG_PYRAMIDE_W2, 60, 0);
        Dev_setClip(0, 0, W, H);
        if (iXmeshOffset == 0) {
            Dev_drawText(Skin_FONT_ENTER, Menus_hisc_arrName[GameVisual.GameData__iLevelCurrent - 1], 0, Menus_hisc_arrLength[GameVisual.GameData__iLevelCurrent - 1], Game__iTextX1, Game__iTextY, Dev_AA_TOPLEFT);
            Game_drawHiscTimeNew(Game__iTextX2, Game__iTextY);
            // Centres the level number using the fixed digit width: level 12 starts at 120 - 2 *
            // 12 / 2 = 108.
            Game__iLevelNumberX = Dev_W2 - String.valueOf(GameVisual.GameData__iLevelCurrent).length() * Fonts_FONT_CHAR_W / 2;
            Dev_drawNumber(0, GameVisual.GameData__iLevelCurrent, Game__iLevelNumberX, Game__iLevelNumberY, Dev_AA_TOPLEFT);
            Dev_switchToPyramideBuffer();
            GameVisual.GameData__iState = D.STATE_SELECT_PYRAMIDE_START;
            Dev_switchToCanvas();
            // Levels not yet opened get a lock drawn over the preview's centre.
            if (!GameVisual.GameData__arrOpenLevel[GameVisual.GameData__iLevelCurrent - 1]) Dev_drawImage(D.IMG_LOCK, Dev_W2, Dev_H2, Graphics.VCENTER | Graphics.HCENTER);
            GameVisual.GameData__iState = D.STATE_NONE;
        }
        try {
            // For 300 ms after a press, the arrow on the pressed side is drawn 2 pixels further
            // out.
            boolean picturePressed = (time < Skin_GRAPHIC_PRESSTIME);
            Game_drawFrame(D.FR2_MENU_SCROLL_LEFT, picturePressed && (Menus_iAnchorX < 0) ? Skin_GRAPHIC_PYRAMIDE_ARROW_X1 : Skin_GRAPHIC_PYRAMIDE_ARROW_X1 + 2, Game__iScrollY, 0);
            Game_drawFrame(D.FR2_MENU_SCROLL_RIGHT, picturePressed && (Menus_iAnchorX > 0) ? (Skin_GRAPHIC_PYRAMIDE_ARROW_X2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_RIGHT)) : (Skin_GRAPHIC_PYRAMIDE_ARROW_X2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_RIGHT)) - 2, Game__iScrollY, 0);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("");
        }
    }

    /**
     * Prepares level selection for the 2D engine. It requests a preview build without sliding,
     * initialises the game visuals with the scroll background and composes the static screen into
     * the buffer.
     */
    public static void Game2D_initSceneSelectPyramides() {
        qDebug.trace("initSceneSelectPyramides");
        Game__bShowPyramide = true;
        Game__bSlidePyramide = false;
        GameVisual.init(D.IMG_SCROLL_FON2, false, false);
        GameVisual.TILE_COUNT_X = 2;
        Skin_drawBackground(D.T_EMPTY, D.T_SELECT, D.T_MENU);
    }

    /**
     * Level-selection keys for the 2D engine. Fire starts the shown level only if it is open: it
     * drops the previews, sets puzzle type 0, draws the waiting screen and requests the game
     * scene. Left and right step the level with wrapping and ask for a sliding rebuild. Menu
     * returns to the new-game menu, and other actions end the current animation.
     */
    public static void Game2D_operateSelectPyramides(final int iSubAction) {
        switch (iSubAction) {
            case Keys_ACT_FIRE:
                if (!GameVisual.GameData__arrOpenLevel[GameVisual.GameData__iLevelCurrent - 1]) {
                    break;
                }
                //level successful open for playing
                Game__imgPyramide = null;
                Game__imgPyramideNext = null;
                GameVisual.GameData__iGameType = 0;
                Game_paintScreenWite();
                Man_iNextScene = Man_SC_GAME;
                GameVisual.GameLogic_queryState(D.STATE_INIT_GR);
                break;
            case Keys_ACT_LEFT:
                // The slide starts on the side the new level comes from: left starts at -204,
                // right at +204.
                Menus_iAnchorX = -Skin_GRAPHIC_TEXT_WIDTH;
                GameVisual.GameData__iLevelNext = GameVisual.GameData__iLevelCurrent;
                --GameVisual.GameData__iLevelCurrent;
                if (GameVisual.GameData__iLevelCurrent <= 0) GameVisual.GameData__iLevelCurrent = Game_LEVEL_COUNT;
                Game__bShowPyramide = true;
                Game__bSlidePyramide = true;
                break;
            case Keys_ACT_RIGHT:
                Menus_iAnchorX = +Skin_GRAPHIC_TEXT_WIDTH;
                GameVisual.GameData__iLevelNext = GameVisual.GameData__iLevelCurrent;
                ++GameVisual.GameData__iLevelCurrent;
                if (GameVisual.GameData__iLevelCurrent > Game_LEVEL_COUNT) GameVisual.GameData__iLevelCurrent = 1;
                Game__bShowPyramide = true;
                Game__bSlidePyramide = true;
                break;
            case Keys_ACT_UP:
            case Keys_ACT_DOWN:
                break;
            case Keys_ACT_MENU:
                Man_iNextScene = Man_SC_MENU_NEWGAME;
                break;
            default:
                Menus_graphic_lStart = 0;
                break;
        }
    }

    /**
     * Level-selection frame for the 3D engine. It works like the 2D version, but a rebuild only
     * loads the level while the new preview buffer is the target, and the clip band is 270 pixels
     * high.
     */
    public static void Game3D_renderSelectPyramides() {
        if (Game__bShowPyramide) {
            qDebug.trace("\n-------------");
            qDebug.trace("init pyramide");
            qDebug.trace("-------------\n");
            GameVisual.GameData__bGenerateTileFreePyramide = true;
            if (Game__imgPyramide != null) Game__imgPyramide = Game__imgPyramideNext;
            Game__imgPyramideNext = Image.createImage(Game_IMG_PYRAMIDE_W, Game_IMG_PYRAMIDE_H);
            Dev_grPyramideBuffer = Game__imgPyramideNext.getGraphics();
            if (Game__imgPyramide == null) Game__imgPyramide = Game__imgPyramideNext;
            Dev_switchToPyramideBuffer();
            GameVisual.GameLogic_levelLoad(GameVisual.GameData__iLevelCurrent);
            Dev_switchToCanvas();
            Menus_graphic_lStart = System.currentTimeMillis();
            Game__bShowPyramide = false;
        }
        long time = System.currentTimeMillis() - Menus_graphic_lStart;
        int iXmeshOffset = 0;
        Dev_drawBuffer(0, 0);
        Dev_setClip(Skin_GRAPHIC_PYRAMIDE_TEXT_X1, Game__iTextY, Skin_GRAPHIC_PYRAMIDE_TEXT_WIDTH, 270);
        Dev_grActive.setColor(Skin_COLOR_MENU_BACK);
        Dev_fillRect(0, 0, W, H);
        if (Game__bSlidePyramide) iXmeshOffset = Menus_getAnimation(Menus_iAnchorX, 0, Skin_GRAPHIC_SCROLLTIME_PYRAMIDE, time);
        Dev_grActive.drawImage(Game__imgPyramideNext, Dev_W2 + iXmeshOffset - Game_IMG_PYRAMIDE_W2, 60, 0);
        if (iXmeshOffset != 0) Dev_grActive.drawImage(Game__imgPyramide, Dev_W2 + iXmeshOffset - Menus_iAnchorX - Game_IMG_PYRAMIDE_W2, 60, 0);
        Dev_setClip(0, 0, W, H);
        if (iXmeshOffset == 0) {
            Dev_drawText(Skin_FONT_ENTER, Menus_hisc_arrName[GameVisual.GameData__iLevelCurrent - 1], 0, Menus_hisc_arrLength[GameVisual.GameData__iLevelCurrent - 1], Game__iTextX1, Game__iTextY, Dev_AA_TOPLEFT);
            Game_drawHiscTimeNew(Game__iTextX2, Game__iTextY);
            Game__iLevelNumberX = Dev_W2 - String.valueOf(GameVisual.GameData__iLevelCurrent).length() * Fonts_FONT_CHAR_W / 2;
            Dev_drawNumber(0, GameVisual.GameData__iLevelCurrent, Game__iLevelNumberX, Game__iLevelNumberY, Dev_AA_TOPLEFT);
            Dev_switchToPyramideBuffer();
            GameVisual.GameData__iState = D.STATE_SELECT_PYRAMIDE_START;
            Dev_switchToCanvas();
            if (!GameVisual.GameData__arrOpenLevel[GameVisual.GameData__iLevelCurrent - 1]) Dev_drawImage(D.IMG_LOCK, Dev_W2, Dev_H2, Graphics.VCENTER | Graphics.HCENTER);
            GameVisual.GameData__iState = D.STATE_NONE;
        }
        try {
            boolean picturePressed = (time < Skin_GRAPHIC_PRESSTIME);
            Game_drawFrame(D.FR2_MENU_SCROLL_LEFT, picturePressed && (Menus_iAnchorX < 0) ? Skin_GRAPHIC_PYRAMIDE_ARROW_X1 : Skin_GRAPHIC_PYRAMIDE_ARROW_X1 + 2, Game__iScrollY, 0);
            Game_drawFrame(D.FR2_MENU_SCROLL_RIGHT, picturePressed && (Menus_iAnchorX > 0) ? Skin_GRAPHIC_PYRAMIDE_ARROW_X2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_RIGHT) : Skin_GRAPHIC_PYRAMIDE_ARROW_X2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_RIGHT) - 2, Game__iScrollY, 0);
        } catch (final Exception e) {
            e.printStackTrace();
            qDebug.trace("");
        }
    }

    /**
     * Prepares level selection for the 3D engine, loading the puzzle image set instead of
     * initialising the game visuals.
     */
    public static void Game3D_initSceneSelectPyramides() {
        qDebug.trace("initSceneSelectPyramides");
        Game__bShowPyramide = true;
        Game__bSlidePyramide = false;
        Game_loadMenu(Game_TYPE_IMG_MENU_PUZZLE);
        Skin_drawBackground(D.T_EMPTY, D.T_SELECT, D.T_MENU);
    }

    /**
     * Level-selection keys for the 3D engine; they differ from the 2D version only in swapping
     * image sets.
     */
    public static void Game3D_operateSelectPyramides(final int iSubAction) {
        switch (iSubAction) {
            case Keys_ACT_FIRE:
                if (!GameVisual.GameData__arrOpenLevel[GameVisual.GameData__iLevelCurrent - 1]) {
                    break;
                }
                Game__imgPyramide = null;
                Game__imgPyramideNext = null;
                GameVisual.GameData__iGameType = 0;
                // The title images are loaded because the waiting screen draws them with
                // Dev_drawImage; every menu image is then freed before the game starts.
                Game_loadMenu(Game_TYPE_IMG_MENU_INFO);
                Game_paintScreenWite();
                Game_loadMenu(Game_TYPE_IMG_MENU_NONE);
                Man_iNextScene = Man_SC_GAME;
                GameVisual.GameLogic_queryState(D.STATE_INIT_GR);
                break;
            case Keys_ACT_LEFT:
                Menus_iAnchorX = -Skin_GRAPHIC_TEXT_WIDTH;
                GameVisual.GameData__iLevelNext = GameVisual.GameData__iLevelCurrent;
                --GameVisual.GameData__iLevelCurrent;
                if (GameVisual.GameData__iLevelCurrent <= 0) GameVisual.GameData__iLevelCurrent = Game_LEVEL_COUNT;
                Game__bShowPyramide = true;
                Game__bSlidePyramide = true;
                break;
            case Keys_ACT_RIGHT:
                Menus_iAnchorX = +Skin_GRAPHIC_TEXT_WIDTH;
                GameVisual.GameData__iLevelNext = GameVisual.GameData__iLevelCurrent;
                ++GameVisual.GameData__iLevelCurrent;
                if (GameVisual.GameData__iLevelCurrent > Game_LEVEL_COUNT) GameVisual.GameData__iLevelCurrent = 1;
                Game__bShowPyramide = true;
                Game__bSlidePyramide = true;
                break;
            case Keys_ACT_UP:
            case Keys_ACT_DOWN:
                break;
            case Keys_ACT_MENU:
                // Goes back to the new-game menu with the main menu images loaded.
                Game_loadMenu(Game_TYPE_IMG_MENU_MAIN);
                Man_iNextScene = Man_SC_MENU_NEWGAME;
                break;
            default:
                Menus_graphic_lStart = 0;
                break;
        }
    }

    /**
     * Number of items that fit between y1 and y2 after the margins: for 29 to 291 and 15-pixel
     * items, (262 - 6) / 15 = 17.
     */
    public static final int Skin_getNumFitting(final int y1, final int y2, final int iItemHeight) {
        return (y2 - y1 - Skin_MENU_Y_MARGIN_DOUBLE) / iItemHeight;
    }

    /**
     * Composes a menu background into the buffer and leaves Dev_grActive on the buffer. It draws
     * the fill, the centred scroll image, the side frames, shadows and separators in halves at x 0
     * and 120, and the half corners, then the header text centred on top and the soft-key labels
     * in the bottom corners. The scroll image is loaded and freed here, which also frees a copy
     * kept by Game_loadMenu.
     */
    public static final void Skin_drawBackground(final int iHeader, final int iSoft1, final int iSoft2) {
        Dev_switchToBuffer();
        Dev_setColor(Skin_COLOR_MENU_BACK);
        Dev_fillRect(0, 0, W, H);
        Dev_loadImage(D.IMG_SCROLL_FON2);
        Dev_drawImage(D.IMG_SCROLL_FON2, Dev_W2, Dev_H2, Graphics.VCENTER | Graphics.HCENTER);
        Dev_unloadImage(D.IMG_SCROLL_FON2);
        Game_drawFrame(D.FR2_MENU_SCREEN_LEFT, 0, 0, 0);
        Game_drawFrame(D.FR2_MENU_SCREEN_RIGHT, W - Game_getFrameWidth(D.FR2_MENU_SCREEN_LEFT), 0, 0);
        Game_drawFrame(D.FR2_MENU_SHADOW_UPLEFT, 0, 0, 0);
        Game_drawFrame(D.FR2_MENU_SHADOW_UPLEFT, Dev_W2, 0, 0);
        Game_drawFrame(D.FR2_MENU_SHADOW_DOWNLEFT, 0, H - Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT), 0);
        Game_drawFrame(D.FR2_MENU_SHADOW_DOWNLEFT, Dev_W2, H - Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT), 0);
        Game_drawFrame(D.FR2_MENU_SEP_UPLEFT, 0, Game__iUpSeparatorY, 0);
        Game_drawFrame(D.FR2_MENU_SEP_UPRIGHT, Dev_W2, Game__iUpSeparatorY, 0);
        Game_drawFrame(D.FR2_MENU_SEP_DOWNLEFT, 0, Game__iDownSeparatorY, 0);
        Game_drawFrame(D.FR2_MENU_SEP_DOWNRIGHT, Dev_W2, Game__iDownSeparatorY, 0);
        Game_drawFrame(D.FR2_MENU_CORN_HALF_UPLEFT, 0, Game__iUpCornerY, 0);
        Game_drawFrame(D.FR2_MENU_CORN_HALF_UPRIGHT, W - Game_getFrameWidth(D.FR2_MENU_CORN_HALF_UPLEFT), Game__iUpCornerY, 0);
        Game_drawFrame(D.FR2_MENU_CORN_HALF_DOWNLEFT, 0, Game__iDownCornerY, 0);
        Game_drawFrame(D.FR2_MENU_CORN_HALF_DOWNRIGHT, W - Game_getFrameWidth(D.FR2_MENU_CORN_HALF_UPLEFT), Game__iDownCornerY, 0);
        Dev_drawText(Skin_FONT_HEADER, iHeader, Dev_W2, Skin_MENU_HEADER_Y, Dev_AA_TOP);
        Dev_drawText(Skin_FONT_SOFTKEYS, iSoft1, Skin_MENU_SOFTKEY_X1, Skin_MENU_SOFTKEY_Y, Dev_AA_BOTTOMLEFT);
        Dev_drawText(Skin_FONT_SOFTKEYS, iSoft2, Skin_MENU_SOFTKEY_X2, Skin_MENU_SOFTKEY_Y, Dev_AA_BOTTOMRIGHT);
    }

    /**
     * Draws the four outer half corners at the screen edges and four inner corners at fixed
     * offsets from them, using the rows set by Game_initSkinCoords.
     */
    public static void Skin_drawBox() {
        int iX2 = W - Game_getFrameWidth(D.FR2_MENU_CORN_HALF_UPLEFT);
        int iX2a = W - Game_getFrameWidth(D.FR2_MENU_CORN_HALF_UPLEFT);
        int iY1 = Game__iUpCornerY;
        int iY1a = Game__iUpCornerY;
        int iY2 = Game__iDownCornerY;
        int iY2a = Game__iDownCornerY;
        // Draw inner part X value
        int iX2Inner = iX2 - (Game_getFrameWidth(D.FR2_MENU_CORN_UPLEFT) - 13);
        int iX2aInner = iX2 - (Game_getFrameWidth(D.FR2_MENU_CORN_UPLEFT) - 13);
        // Draw inner part Y value
        int iY1Inner = iY1 - 11;
        int iY1aInner = iY1a - 11;
        int iY2Inner = iY2 + Game_getFrameHeight(D.FR2_MENU_CORN_HALF_UPLEFT) - (Game_getFrameHeight(D.FR2_MENU_CORN_UPLEFT) - 11);
        int iY2aInner = iY2 + Game_getFrameHeight(D.FR2_MENU_CORN_HALF_UPLEFT) - (Game_getFrameHeight(D.FR2_MENU_CORN_UPLEFT) - 11);
        Game_drawFrame(D.FR2_MENU_CORN_HALF_UPLEFT, 0, iY1, 0); // Top-left corner
        Game_drawFrame(D.FR2_MENU_CORN_HALF_UPRIGHT, iX2, iY1a, 0); // Top-right corner
        Game_drawFrame(D.FR2_MENU_CORN_HALF_DOWNLEFT, 0, iY2, 0); // Bottom-left
        Game_drawFrame(D.FR2_MENU_CORN_HALF_DOWNRIGHT, iX2a, iY2a, 0); // Bottom-right
        Game_drawFrame(D.FR2_MENU_CORN_UPLEFT, 19, iY1Inner, 0); // Top-left INNER corner
        Game_drawFrame(D.FR2_MENU_CORN_UPRIGHT, iX2Inner, iY1aInner, 0); // Top-right INNER corner
        Game_drawFrame(D.FR2_MENU_CORN_DOWNLEFT, 19, iY2Inner, 0); // Bottom-left INNER
        Game_drawFrame(D.FR2_MENU_CORN_DOWNRIGHT, iX2aInner, iY2aInner, 0); // Bottom-right INNER
    }

    public static final void Skin_drawBox(final int x1, final int y1, final int x2, final int y2) {
    }

    /**
     * Builds the menu for Man_iNextScene. The data array comes from the scene number, or, for the
     * message box, from the result flags in the priority order congratulation 1, 2, 3, defeat,
     * then the record-clearing question. Item count, wrapping, current item and layout are derived
     * from the array. List menus are painted into the buffer, while the main and new-game
     * carousels only get their fixed background there.
     */
    public static final void Menus_constructMenu() {
        if (Man_iNextScene != Man_SC_MSGBOX) {
            Menus_arrMenuData = Man_arrMenuData[Man_iNextScene - Man_SC_MENU_MIN];
        } else {
            if (Game__bDrawCongratulation1) {
                Menus_arrMenuData = Man_arrMsgBoxCongratulation1;
            } else if (Game__bDrawCongratulation2) {
                Menus_arrMenuData = Man_arrMsgBoxCongratulation2;
            } else if (Game__bDrawCongratulation3) {
                Menus_arrMenuData = Man_arrMsgBoxCongratulation3;
            } else if (Game__bDrawDefeat) {
                Menus_arrMenuData = Man_arrMsgBoxDefeat;
            } else {
                Menus_arrMenuData = Man_arrMsgBoxCleanHisc;
            }
        }
        int iMenuType = Menus_arrMenuData[Menus_INDEX_MENUTYPE];
        Menus_bControllable = false;
        Menus_iContentX1 = Skin_MENU_CONTENT_X1;
        Menus_iDataSource = Skin_MENU_TYPEINFO_DATASOURCE[iMenuType];
        switch (Menus_iDataSource) {
            // Falls through, so a controllable array is also counted as an array.
            case Skin_DATASOURCE_ARRAY_CONTROLLABLE:
                Menus_bControllable = true;
                Menus_iDataSource = Skin_DATASOURCE_ARRAY;
            case Skin_DATASOURCE_ARRAY:
                // Items come as text and action pairs after the six header entries; the main
                // menu's 20 entries give 7 items.
                Menus_iNumItems = (Menus_arrMenuData.length - 6) >> 1;
                break;
            case Skin_DATASOURCE_TEXT:
                final int iText = Menus_arrMenuData[Menus_INDEX_VIEWER_TEXT];
                // Viewers wrap their text, and the resulting line count becomes the item count.
                Menus_wrap_arrText = Dev__Texts;
                Menus_wrap_iStartIndex = Dev__TextIndexes[iText];
                Menus_wrap_iEndIndex = Dev__TextIndexes[iText + 1];
                Menus_iContentX1 = Skin_MENU_BAR_X1;
                Menus_wrapText();
                System.out.println("Data source is text");
                break;
        }
        ;
        // A requested item replaces the stored current item once.
        if (Menus_iRequestedCurrentItem >= 0) {
            Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] = (short)Menus_iRequestedCurrentItem;
            Menus_iRequestedCurrentItem = -1;
        }
        // Moves the current item past disabled items, wrapping around; at least one item must be
        // enabled, or this loop never ends.
        while ((Menus_iDisableBits & (1 << Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM])) != 0) {
            if (++Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] >= Menus_iNumItems) Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] = 0;
        }
        if (Man_iNextScene != Man_SC_MENU_MAIN && Man_iNextScene != Man_SC_MENU_NEWGAME) {
            Menus_iFont = Skin_MENU_TYPEINFO_FONT[iMenuType];
            final int y1 = (Menus_arrMenuData[Menus_INDEX_TEXT_HEADER] == 0) ? Skin_MENU_BOX_Y1_NOHEADER : Skin_MENU_BOX_Y1;
            Menus_iItemHeight = Skin_MENU_TYPEINFO_ITEM_HEIGHT[iMenuType];
            Menus_iNumFitting = Skin_getNumFitting(y1, Skin_MENU_BOX_Y2, Menus_iItemHeight);
            Menus_iTopItem = Menus_bControllable ? Math.max(0, Math.min(Menus_iNumItems - Menus_iNumFitting, Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] - (Menus_iNumFitting >> 1))) : 0;
            // Scrolling is needed only when there are more items than fit.
            Menus_bScrolling = (Menus_iNumItems > Menus_iNumFitting);
            final int iContentHeight = Math.min(Menus_iNumItems, Menus_iNumFitting) * Menus_iItemHeight;
            // The shift binds after the additions, so this is (y1 + 291 - height) / 2, which
            // centres the content; seven 15-pixel items under a header give (29 + 291 - 105) >> 1
            // = 107.
            Menus_iTopY = y1 + Skin_MENU_BOX_Y2 - iContentHeight >> 1;
            Menus_iAnchorConstant = Skin_MENU_TYPEINFO_ALIGNMENT_X[iMenuType];
            Menus_iTextOffset = Skin_MENU_TYPEINFO_TEXTOFFSET_Y[iMenuType];
            Menus_iContentX2 = W - Menus_iContentX1;
            Menus_iBarWidth = Skin_MENU_BAR_WIDTH;
            int scrollX2 = Skin_MENU_BOX_X2;
            if (Menus_bScrolling) {
                Menus_iBarWidth -= Skin_MENU_SCROLLBAR_BOXSHRINK;
                scrollX2 += Skin_MENU_SCROLLBAR_BOXSHRINK;
                Menus_iContentX2 -= Skin_MENU_SCROLLBAR_WIDTH;
            }
            // Left-aligned menus anchor text at the content's left edge; the others anchor it at
            // the middle of the content.
            Menus_iAnchorX = (Menus_iAnchorConstant == Dev_AA_TOPLEFT) ? Menus_iContentX1 : ((Menus_iContentX1 + Menus_iContentX2) >> 1);
            Skin_drawBackground(Menus_arrMenuData[Menus_INDEX_TEXT_HEADER], Menus_arrMenuData[Menus_INDEX_TEXT_SOFT1], Menus_arrMenuData[Menus_INDEX_TEXT_SOFT2]);
            Skin_drawBox(Skin_MENU_BOX_X1, y1, scrollX2, Skin_MENU_BOX_Y2);
            int i;
            final int iLastFittingItem = Menus_iTopItem + Math.min(Menus_iNumItems, Menus_iNumFitting);
            // Draws the visible items without the cursor; i ends just past the last one.
            for (i = Menus_iTopItem; i < iLastFittingItem; ++i) {
                Menus_drawMenuItem(i, true, false, false);
            }
            // the game time is drawn below the message lines
            if (Game__bDrawCongratulation1 || Game__bDrawCongratulation2 || Game__bDrawCongratulation3) if (GameVisual.GameData__iGameType == 0) {
                // The row below the last item is found using the text height plus 1 per line, not
                // the item height.
                GameVisual.drawGameTime_HHMMSS(0, Menus_iTopY + (Dev_textHeight(0) + 1) * i, true);
            } else if (GameVisual.GameData__iGameType == 1) {
                GameVisual.drawGameTime_MMSS(0, Menus_iTopY + (Dev_textHeight(0) + 1) * i, true);
            }
            // Menus_scrollUp and Menus_scrollDown redraw the scroll image with Dev_drawImage,
            // which does not load on demand, and Skin_drawBackground has just freed it.
            Dev_loadImage(D.IMG_SCROLL_FON2);
        } else {
            // For carousel menus, the title fills the buffer, a black 24-pixel strip at y 296
            // backs the item text, and the bottom shadows and separators are drawn over it.
            Dev_switchToBuffer();
            try {
                Dev_drawImage(D.IMG_GAME_TITLE);
                Dev_grActive.setColor(0);
                Dev_grActive.fillRect(0, 296, W, 24);
                Game_drawFrame(D.FR2_MENU_SHADOW_DOWNLEFT, 0, H - Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT), 0);
                Game_drawFrame(D.FR2_MENU_SHADOW_DOWNLEFT, Dev_W2, H - Game_getFrameHeight(D.FR2_MENU_SHADOW_DOWNLEFT), 0);
                Game_drawFrame(D.FR2_MENU_SEP_DOWNLEFT, 0, Game__iDownSeparatorY, 0);
                Game_drawFrame(D.FR2_MENU_SEP_DOWNRIGHT, Dev_W2, Game__iDownSeparatorY, 0);
            } catch (final Exception e) {
                e.printStackTrace();
                qDebug.trace("Menus.paint: " + e.toString());
                qDebug.toScreen("Menus.paint: " + e.toString());
            }
            Dev_switchToCanvas();
            // Setting the previous item and the animation clock to 0 makes the first paint show
            // the current item without sliding.
            Menus_iNumFitting = 0;
            Menus_graphic_lStart = 0;
        }
    }

    /**
     * Scrolls a viewer or list one line up by redrawing the visible lines into the buffer. Drawing
     * is clipped to the area inside the screen frames, from the top row down to the same distance
     * from the bottom. The clip stays on the buffer until the next Dev_switchToBuffer.
     */
    private static final void Menus_scrollUp() {
        if (Menus_iTopItem > 0) {
            Dev_switchToBuffer();
            int scrollX = Game_getFrameWidth(D.FR2_MENU_SCREEN_LEFT);
            Dev_setClip(scrollX, Menus_iTopY, W - scrollX * 2, H - Menus_iTopY * 2);
            Dev_setColor(Skin_COLOR_MENU_BACK);
            Dev_fillRect(0, 0, W, H);
            Dev_drawImage(D.IMG_SCROLL_FON2, Dev_W2, Dev_H2, Graphics.VCENTER | Graphics.HCENTER);
            --Menus_iTopItem;
            final int iLastFittingItem = Menus_iTopItem + Math.min(Menus_iNumItems, Menus_iNumFitting);
            for (int i = Menus_iTopItem; i < iLastFittingItem; ++i) {
                Menus_drawMenuItem(i, false, true, false);
            }
        }
    }

    /**
     * Mirror of Menus_scrollUp, which acts only while lines remain below the window.
     */
    private static final void Menus_scrollDown() {
        if (Menus_iTopItem + Menus_iNumFitting < Menus_iNumItems) {
            Dev_switchToBuffer();
            int scrollX = Game_getFrameWidth(D.FR2_MENU_SCREEN_LEFT);
            Dev_setClip(scrollX, Menus_iTopY, W - scrollX * 2, H - Menus_iTopY * 2);
            Dev_setColor(Skin_COLOR_MENU_BACK);
            Dev_fillRect(0, 0, W, H);
            Dev_drawImage(D.IMG_SCROLL_FON2, Dev_W2, Dev_H2, Graphics.VCENTER | Graphics.HCENTER);
            ++Menus_iTopItem;
            final int iLastFittingItem = Menus_iTopItem + Math.min(Menus_iNumItems, Menus_iNumFitting);
            for (int i = Menus_iTopItem; i < iLastFittingItem; ++i) {
                Menus_drawMenuItem(i, false, true, false);
            }
        }
    }

    /**
     * Key repeat for held keys. The first call after a reset passes and arms the timer 400 ms
     * ahead; later calls pass each time the timer is reached and move it 160 ms on. A key held
     * from t = 1000 passes at 1000, 1400, 1560 and 1720. Menus_paint resets the timer to 0 when no
     * direction is held.
     */
    private static final boolean Menus_checkTypematic() {
        final long t = System.currentTimeMillis();
        if (t < Menus_lTypematic) return false;
        Menus_lTypematic = (Menus_lTypematic == 0) ? (t + Menus_TYPEMATIC_DELAY) : Menus_lTypematic + Menus_TYPEMATIC_REPEAT;
        return true;
    }

    /**
     * Paints the current menu. Carousels copy the buffer, draw the arrows, and slide the current
     * item's text in from the side while the previous item, remembered in Menus_iNumFitting,
     * slides out one text width behind it. List menus scroll as needed, copy the buffer, and add
     * the cursor, the setting values, the scroll arrows and the help pictures.
     */
    public static final void Menus_paint() {
        if (Man_iScene == Man_SC_MENU_MAIN || Man_iScene == Man_SC_MENU_NEWGAME) {
            final long time = System.currentTimeMillis() - Menus_graphic_lStart;
            Dev_drawBuffer(0, 0);
            final boolean picturePressed = (time < Skin_GRAPHIC_PRESSTIME);
            // These arrows come from the packed frame tables, not from the menu skin rows.
            Dev_drawFrame(picturePressed && (Menus_iAnchorX < 0) ? D.FR_MENU_LEFT_1 : D.FR_MENU_LEFT_0, Skin_GRAPHIC_ARROW_X1, Skin_GRAPHIC_Y);
            Dev_drawFrame(picturePressed && (Menus_iAnchorX > 0) ? D.FR_MENU_RIGHT_1 : D.FR_MENU_RIGHT_0, Skin_GRAPHIC_ARROW_X2, Skin_GRAPHIC_Y);
            Dev_setClip(Skin_GRAPHIC_TEXT_X1, 0, Skin_GRAPHIC_TEXT_WIDTH, Dev_H);
            // Uses the same slide interpolation as level selection, from ±204 to 0 over 400 ms.
            final int iXmeshOffset = Menus_getAnimation(Menus_iAnchorX, 0, Skin_GRAPHIC_SCROLLTIME, time);
            Dev_drawText(Skin_GRAPHIC_FONT, Menus_arrMenuData[Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] + Menus_INDEX_MENU_FIRSTITEM], Dev_W2 + iXmeshOffset, Skin_GRAPHIC_Y, Dev_AA_CENTER);
            if (Menus_arrMenuData[Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] + Menus_INDEX_MENU_FIRSTITEM] == D.T_LEVEL) {
                // A level item gets the last adventure level number to the right of its centred
                // text, placed half the text width plus one character width from the centre.
                Dev_drawNumber(0, Man_iLastLevel, Dev_W2 + iXmeshOffset + Dev_textWidthAdvance(0, D.T_LEVEL) / 2 + Fonts_FONT_CHAR_W, Skin_GRAPHIC_Y, Dev_AA_CENTER);
            }
            if (iXmeshOffset != 0) {
                Dev_drawText(Skin_GRAPHIC_FONT, Menus_arrMenuData[Menus_iNumFitting + Menus_INDEX_MENU_FIRSTITEM], Dev_W2 + iXmeshOffset - Menus_iAnchorX, Skin_GRAPHIC_Y, Dev_AA_CENTER);
                if (Menus_arrMenuData[Menus_iNumFitting + Menus_INDEX_MENU_FIRSTITEM] == D.T_LEVEL) Dev_drawNumber(0, Man_iLastLevel, Dev_W2 + iXmeshOffset - Menus_iAnchorX + Dev_textWidthAdvance(0, D.T_LEVEL) / 2 + Fonts_FONT_CHAR_W, Skin_GRAPHIC_Y, Dev_AA_CENTER);
            }
            Dev_setClip(0, 0, Dev_W, Dev_H);
        } else {
            // Viewers scroll with held up or down keys and key repeat. Controllable menus instead
            // scroll one line at a time until the cursor item is inside the window, redrawing the
            // buffer each step.
            if (!Menus_bControllable) {
                if ((Man_iPressCommand & Keys_BIT_UP) != 0) {
                    // When the repeat time has not yet come, the method returns before anything is
                    // drawn in this paint.
                    if (!Menus_checkTypematic()) return;
                    Menus_scrollUp();
                } else if ((Man_iPressCommand & Keys_BIT_DOWN) != 0) {
                    if (!Menus_checkTypematic()) return;
                    Menus_scrollDown();
                } else Menus_lTypematic = 0;
            } else {
                while (Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] < Menus_iTopItem) Menus_scrollUp();
                while (Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] >= Menus_iTopItem + Menus_iNumFitting) Menus_scrollDown();
            }

            Dev_switchToCanvas();
            Dev_drawBuffer(0, 0);
            if (Menus_bControllable) Menus_drawMenuItem(Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM], false, false, true);
            Man_onDrawValues();
            if (Menus_bScrolling) {
                // Scroll arrows sit one pixel above and below the content and appear only when
                // lines are hidden on that side; both are centred using the up arrow's width.
                final int iContentHeight = Menus_iNumFitting * Menus_iItemHeight;
                if (Menus_iTopItem > 0) {
                    Game_drawFrame(D.FR2_MENU_SCROLL_UP, Dev_W2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_UP) / 2, Menus_iTopY - Game_getFrameHeight(D.FR2_MENU_SCROLL_UP) - 1, 0);
                }
                if (Menus_iTopItem + Menus_iNumFitting < Menus_iNumItems) {
                    Game_drawFrame(D.FR2_MENU_SCROLL_DOWN, Dev_W2 - Game_getFrameWidth(D.FR2_MENU_SCROLL_UP) / 2, Menus_iTopY + iContentHeight + 1, 0);
                }
            }
            if (Menus_iDataSource == Skin_DATASOURCE_TEXT) {
                // Help pictures are clipped to the visible lines and placed at the line where
                // their marker ended, relative to the top line; picture i is
                // HELP_ILLUSTRATIONS[i].
                Dev_setClip(0, Menus_iTopY, W, Menus_iNumFitting * Menus_iItemHeight);
                for (int i = 0; i < Menus_wrap_iPicCount; ++i) {
                    Dev_drawFrame(D.HELP_ILLUSTRATIONS[i], Skin_MENU_CONTENT_X1, Menus_iTopY + (Menus_wrap_arrPicLine[i] - Menus_iTopItem) * Menus_iItemHeight);
                }
            }
        }
    }

    /**
     * Handles a menu action. Level selection has its own handler, and carousels turn right into
     * down and left into up and start a slide. The menu key then leaves through the message-box
     * flags or the second soft-key scene, and fire in a message box saves a result or clears
     * records. In controllable menus, up and down move the cursor and fire runs the item's action.
     */
    public static final void Menus_operateMenu(int iAction) {
        if (Man_iScene == Man_SC_MENU_PUZZLE) {
            Game_operateSelectPyramides(iAction);
            return;
        }
        if (Man_iScene == Man_SC_MENU_MAIN || Man_iScene == Man_SC_MENU_NEWGAME) {
            // remembers the previous item for the slide animation
            Menus_iNumFitting = Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM];
            Menus_graphic_lStart = System.currentTimeMillis();
            switch (iAction) {
                case Keys_ACT_RIGHT:
                    // Right is MIDP 5 and down is 6, so incrementing makes right act as down and
                    // advance the item; left is replaced by up just below.
                    ++iAction;
                case Keys_ACT_DOWN:
                    Menus_iAnchorX = Skin_GRAPHIC_TEXT_WIDTH;
                    break;
                case Keys_ACT_LEFT:
                    iAction = Keys_ACT_UP;
                case Keys_ACT_UP:
                    Menus_iAnchorX = -Skin_GRAPHIC_TEXT_WIDTH;
                    break;
                default:
                    Menus_graphic_lStart = 0;
                    break;
            }
        }
        if (iAction == Keys_ACT_MENU) {
            if (Man_iScene == Man_SC_MSGBOX) {
                // Message boxes choose the menu key's target from the result flags, not from their
                // soft-key entries. Puzzle results return to level selection. In adventure mode,
                // congratulation 3 goes on to the next level and congratulation 2 to the main
                // menu, after saving progress. Defeat goes to the main menu, and the record
                // question goes back to settings.
                int iItem = Man_UAC_NONE;
                if (Game__bDrawCongratulation1 || Game__bDrawCongratulation2 || Game__bDrawCongratulation3) {
                    if (GameVisual.GameData__iGameType == 0) {
                        iItem = Man_LAC_PUZZLE;
                    } else if (GameVisual.GameData__iGameType == 1) {
                        if (Game__bDrawCongratulation3) {
                            iItem = Man_UAC_ADVENTURE;
                        } else if (Game__bDrawCongratulation2) {
                            iItem = Man_LAC_MAIN_MENU;
                        }
                        Man_saveSettings();
                    }
                } else if (Game__bDrawDefeat) {
                    iItem = Man_LAC_MAIN_MENU;
                } else {
                    iItem = Man_UAC_MENU_SETTINGS;
                }
                Game__bDrawCongratulation1 = false;
                Game__bDrawCongratulation2 = false;
                Game__bDrawCongratulation3 = false;
                Game__bDrawDefeat = false;
                Menus_doAction(iItem);
            } else {
                Menus_doAction(Menus_arrMenuData[Menus_INDEX_SOFT2SCENE]);
            }
        } else if (iAction == Keys_ACT_FIRE && Man_iScene == Man_SC_MSGBOX && Game__bDrawCongratulation1) {
            if (Man_iScene == Man_SC_MSGBOX) {
                Game__bDrawCongratulation1 = false;
                Game__bDrawCongratulation2 = false;
                Game__bDrawCongratulation3 = false;
                Game__bDrawDefeat = false;
            }
            Menus_doAction(Man_UAC_SAVERESULT);
        } else if (iAction == Keys_ACT_FIRE && Man_iScene == Man_SC_MSGBOX && !Game__bDrawCongratulation1 && !Game__bDrawCongratulation2 && !Game__bDrawCongratulation3 && !Game__bDrawDefeat) {
            Menus_doAction(Man_UAC_CLEAN_HISC);
        }
        if (Menus_bControllable) switch (iAction) {
                case Keys_ACT_UP:
                    // Up and down wrap around the list and skip disabled items, so at least one
                    // item must be enabled.
                    do {
                        if (0 > --Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM]) Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] = (short)(Menus_iNumItems - 1);
                    } while ((Menus_iDisableBits & (1 << Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM])) != 0);
                    break;
                case Keys_ACT_DOWN:
                    do {
                        if (++Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] >= Menus_iNumItems) Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM] = 0;
                    } while ((Menus_iDisableBits & (1 << Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM])) != 0);
                    break;
                case Keys_ACT_FIRE:
                    // Runs the action paired with the current item, stored N entries after its
                    // text. In the main menu, item 2 reads entry 6 + 7 + 2 = 15,
                    // Man_SC_MENU_SETTINGS.
                    Menus_doAction(Menus_arrMenuData[Menus_INDEX_MENU_FIRSTITEM + Menus_iNumItems + Menus_arrMenuData[Menus_INDEX_CONTROL_CURRENTITEM]]);
                    break;
            }
        ;
    }

    /**
     * Draws one menu line. With bAbsolute the row is the item number modulo the fitting count;
     * otherwise it is relative to the top item. Disabled items draw nothing, and bSelect adds the
     * cursor outline except in message boxes. Array menus draw the item's text; viewers draw the
     * wrapped line up to the byte before the next break, which drops the space or line break that
     * ended it.
     */
    private static final void Menus_drawMenuItem(final int iItem, final boolean bAbsolute, final boolean bLastBox, final boolean bSelect) {
        final int iY = Menus_iTopY + ((bAbsolute ? iItem % Menus_iNumFitting : iItem - Menus_iTopItem) * Menus_iItemHeight);
        if (bLastBox) Dev_setColor(Skin_COLOR_MENU_BOX);
        if ((Menus_iDisableBits & (1 << iItem)) != 0) return;
        if (bSelect && Man_iScene != Man_SC_MSGBOX) {
            Dev_setColor(Skin_COLOR_MENU_SELECTED);
            Dev_drawRect(Skin_MENU_SELECT_ITEM_X1, iY, Skin_MENU_SELECT_ITEM_WIDTH, Skin_MENU_BAR_HEIGHT);
        }
        final int iTextY = iY + Menus_iTextOffset;
        switch (Menus_iDataSource) {
            case Skin_DATASOURCE_ARRAY:
                Dev_drawText(Menus_iFont, Menus_arrMenuData[Menus_INDEX_MENU_FIRSTITEM + iItem], Menus_iAnchorX, iTextY, Menus_iAnchorConstant);
                break;
            case Skin_DATASOURCE_TEXT:
                Dev_drawText(Menus_iFont, Dev__Texts, Menus_wrap_arrBreaks[iItem], Menus_wrap_arrBreaks[iItem + 1] - 1, Menus_iAnchorX, iTextY, Menus_iAnchorConstant);
                break;
        }
        ;
    }

    public static final void Menus_drawOnOff(final int iItem, final boolean bOn) {
        Menus_drawValue(iItem, bOn ? D.T_ON : D.T_OFF);
    }

    /**
     * Draws a value right-aligned at the content's right edge on an item's row, but only for an
     * enabled item that is on screen.
     */
    public static final void Menus_drawValue(int iItem, final int iText) {
        if ((Menus_iDisableBits & (1 << iItem)) != 0) return;
        if (iItem < Menus_iTopItem || iItem >= Menus_iTopItem + Menus_iNumFitting) return;
        final int textY = Menus_iTopY + ((iItem - Menus_iTopItem) % Menus_iNumFitting) * Menus_iItemHeight + Menus_iTextOffset;
        Dev_drawText(Menus_iFont, iText, Menus_iContentX2, textY, Dev_AA_TOPRIGHT);
    }

    /**
     * Values from 100 up are scenes or long actions and are requested through Man_iNextScene;
     * smaller values run at once in Man_onAction. A pending level-selection long action draws the
     * waiting screen immediately.
     */
    public static final void Menus_doAction(final int iItem) {
        if (iItem >= Man_SC_MIN) Man_iNextScene = iItem;
        else Man_onAction(iItem);
        if (Man_iNextScene == Man_LAC_PUZZLE) Game_paintScreenWite();
    }

    public static void Menus_constructSelectPyramide() {
        Game_initSceneSelectPyramides();
    }

    public static void Menus_paintSelectPyramide() {
        Game_renderSelectPyramides();
    }

    /**
     * A message box ends any game in progress before it is built.
     */
    public static void Menus_constructMsgBox() {
        Game_bGameInProgress = false;
        Menus_constructMenu();
    }

    public static void Menus_paintMsgBox() {
        Dev_drawBuffer(0, 0);
    }

    public static void Menus_constructExit() {
    }

    /**
     * Quit question over the title, with yes and no labels in the bottom corners.
     */
    public static void Menus_paintExit() {
        Dev_drawImage(D.IMG_GAME_TITLE);
        final int imgH = H - Dev_getImgHeight(D.IMG_GAME_TITLE_SHADOWED);
        Dev_drawImage(D.IMG_GAME_TITLE_SHADOWED, 0, imgH, 0);
        Dev_drawText(Skin_FONT_ENTER, D.T_QUIT, Dev_W2, Dev_H2, Dev_AA_CENTER);
        final int _textY = H - Dev_textHeight(0) - 2;
        final int _textX2 = W - Dev_textWidthAdvance(0, D.T_NO) - 2;
        Dev_drawText(0, D.T_YES, 2, _textY, Dev_AA_TOPLEFT);
        Dev_drawText(0, D.T_NO, _textX2, _textY, Dev_AA_TOPLEFT);
    }

    /**
     * Fire confirms and requests the exit long action; menu returns to the main menu.
     */
    public static void Menus_keypressExit(final int iKey, final int iAction) {
        if (iAction == Keys_ACT_FIRE) Man_iNextScene = Man_LAC_EXIT2;
        else if (iAction == Keys_ACT_MENU) Man_iNextScene = Man_SC_MENU_MAIN;
    }

    /**
     * Lays out the character grid and paints it into the buffer; the last cell, index
     * Menus_iNumItems, is the delete cell. Cells are 154 / columns wide and 144 / (rows + 1) high,
     * and the grid is centred. For 10 columns and 5 rows, cells are 15 by 24, the first column is
     * at (240 - 135) >> 1 = 52 and the first row at (329 - 96) >> 1 = 116.
     */
    public static final void Menus_constructInput() {
        // the first two characters of text 20 hold the column and row counts
        final int iText = Dev__TextIndexes[D.T_ABC_DIMENSIONS];
        Menus_iNumFitting = Dev__Texts[iText];
        final int iNumRows = Dev__Texts[iText + 1];
        Menus_iNumItems = Dev_textLength(D.T_ABC) - 1;
        Menus_iAnchorX = Skin_ENTER_ABC_WIDTH / Menus_iNumFitting;
        Menus_iItemHeight = Skin_ENTER_MATRIX_HEIGHT / (iNumRows + 1);
        Menus_iContentX1 = Dev_W - (Menus_iNumFitting - 1) * Menus_iAnchorX >> 1;
        Menus_iTopY = 329 - (iNumRows - 1) * Menus_iItemHeight >> 1;
        Menus_iTopItem = 0;
        Dev_switchToBuffer();
        Skin_drawBackground(Skin_ENTER_HEADER_TEXT, Keys_ENTER_TEXT_SOFT1, D.T_OK);
        Dev_setColor(Skin_COLOR_MENU_SELECTED);
        // Outlines the input line between the inner corner frames.
        Dev_drawRect(Game_getFrameWidth(D.FR2_MENU_CORN_UPRIGHT), Skin_ENTER_LINE_Y1, Dev_W - Game_getFrameWidth(D.FR2_MENU_CORN_UPRIGHT) * 2, Skin_ENTER_LINE_HEIGHT);
        Skin_drawBox();
        Skin_drawBox();
        final int iTextABC = Dev__TextIndexes[D.T_ABC];
        // Draws every cell's glyph top-centred in its cell, row by row.
        for (int i = 0; i <= Menus_iNumItems; ++i) {
            final int row = i / Menus_iNumFitting;
            final int column = i % Menus_iNumFitting;
            final int iKXSymbol = Menus_iContentX1 + column * Menus_iAnchorX;
            final int iKYSymbol = Menus_iTopY + row * Menus_iItemHeight + Skin_ENTER_BAR_TEXTOFFSET;
            Dev_drawText(0, Dev__Texts, iTextABC + i, iTextABC + i + 1, iKXSymbol, iKYSymbol, Dev_AA_TOP);
        }
    }

    /**
     * Name-entry keys. The erase key deletes the last glyph and the 3 key toggles a debug drawing
     * flag. Up and down move a whole row and left and right one cell, clamped to the grid. Fire
     * appends the selected glyph, or deletes on the last cell, and drops a glyph that would make
     * the name wider than 68 pixels. Menu stores the name, its length and the game time as the
     * current level's record and requests saving.
     */
    public static final void Menus_keypressInput(final int key, final int action) {
        if (key == Keys_ENTER_KEY_ERASE) {
            if (Menus_enter_iLength > 0) --Menus_enter_iLength;
        } else if (key == '3') {
            if (!GameVisual.GameData__bDrawDebug) GameVisual.GameData__bDrawDebug = true;
            else GameVisual.GameData__bDrawDebug = false;
        } else {
            switch (action) {
                case Keys_ACT_UP:
                    Menus_iTopItem = Math.max(Menus_iTopItem - Menus_iNumFitting, 0);
                    break;
                case Keys_ACT_DOWN:
                    Menus_iTopItem = Math.min(Menus_iTopItem + Menus_iNumFitting, Menus_iNumItems);
                    break;
                case Keys_ACT_LEFT:
                    Menus_iTopItem = Math.max(Menus_iTopItem - 1, 0);
                    break;
                case Keys_ACT_RIGHT:
                    Menus_iTopItem = Math.min(Menus_iTopItem + 1, Menus_iNumItems);
                    break;
                case Keys_ACT_FIRE:
                    if (Menus_iTopItem == Menus_iNumItems) { // DEL
                        if (Menus_enter_iLength > 0) --Menus_enter_iLength;
                    } else {
                        Menus_enter_arrText[Menus_enter_iLength++] = Dev__Texts[Dev__TextIndexes[D.T_ABC] + Menus_iTopItem];
                        if (Dev_textWidthTotal(0, Menus_enter_arrText, 0, Menus_enter_iLength) > (Skin_ENTER_MAXWIDTH)) {
                            --Menus_enter_iLength;
                        }
                    }
                    break;
                case Keys_ACT_MENU:
                    qDebug.trace("keypressInput. done. begin");
                    Menus_hisc_iCurrent = GameVisual.GameData__iLevelCurrent - 1;
                    try {
                        Menus_hisc_arrLength[Menus_hisc_iCurrent] = (byte) Menus_enter_iLength;
                        System.arraycopy(Menus_enter_arrText, 0, Menus_hisc_arrName[Menus_hisc_iCurrent], 0, Menus_enter_iLength);
                        Menus_hisc_arrScore[Menus_hisc_iCurrent] = GameVisual.GameData__iGameTime;
                    } catch (final Exception e) {
                        e.printStackTrace();
                        qDebug.trace("Menus.keypressInput");
                        qDebug.toScreen("keypressInput");
                    }
                    qDebug.trace("keypressInput. done. end");
                    Man_iNextScene = Man_LAC_SAVEHISCORES;
                    break;
            }
        }
    }

    /**
     * Copies the grid from the buffer, outlines the selected cell centred on its x, redraws its
     * glyph, and draws the name centred on the input line.
     */
    public static final void Menus_paintInput() {
        Dev_drawBuffer(0, 0);
        final int column = Menus_iTopItem % Menus_iNumFitting;
        final int row = Menus_iTopItem / Menus_iNumFitting;
        final int iKXSymbol = Menus_iContentX1 + column * Menus_iAnchorX;
        final int iKYSymbol = Menus_iTopY + row * Menus_iItemHeight;
        Dev_setColor(Skin_COLOR_MENU_SELECTED);
        Dev_drawRect(iKXSymbol - (Menus_iAnchorX >> 1), iKYSymbol, Menus_iAnchorX, Skin_ENTER_BAR_HEIGHT);
        int iCurrentChar = Dev__TextIndexes[D.T_ABC] + Menus_iTopItem;
        Dev_drawText(0, Dev__Texts, iCurrentChar, iCurrentChar + 1, iKXSymbol, iKYSymbol + Skin_ENTER_BAR_TEXTOFFSET, Dev_AA_TOP);
        Dev_drawText(0, Menus_enter_arrText, 0, Menus_enter_iLength, Dev_W2, Skin_ENTER_LINE_TEXT_Y, Dev_AA_CENTER);
    }

    /**
     * Splits the source range into lines no wider than 154 pixels. A line break ends a line, and a
     * picture marker records the next line number and ends the line too. Spaces remember the
     * latest break point; when a glyph pushes the width past 154 after a space, the line breaks
     * after that space and the width after it carries over. After a 145-pixel run ending in a
     * space, a 10-pixel glyph starts the new line at width 10. The last break is end + 1, so the
     * final line ends at end.
     */
    public static final void Menus_wrapText() {
        int iStart = -1;
        int iLength = 0;
        int lastSpaceLength = 0;
        Menus_iNumItems = 0;
        Menus_wrap_iPicCount = 0;
        Menus_wrap_arrBreaks[0] = Menus_wrap_iStartIndex;
        for (int i = Menus_wrap_iStartIndex; i < Menus_wrap_iEndIndex; ++i) {
            final int iSymbol = Menus_wrap_arrText[i];
            switch (iSymbol) {
                case Dev_CHAR_USER_1:
                    Menus_wrap_arrPicLine[Menus_wrap_iPicCount++] = Menus_iNumItems + 1;
                case Dev_CHAR_CR:
                    Menus_wrap_arrBreaks[++Menus_iNumItems] = i + 1;
                    iStart = -1;
                    iLength = 0;
                    lastSpaceLength = 0;
                    break;
                case Dev_CHAR_SPACE:
                    iStart = i;
                    iLength += Dev_charWidthAdvance(Menus_iFont, iSymbol);
                    lastSpaceLength = iLength;
                    break;
                default:
                    iLength += Dev_charWidthAdvance(Menus_iFont, iSymbol);
                    if (iLength > Skin_MENU_VIEWER_WIDTH && iStart >= 0) {
                        Menus_wrap_arrBreaks[++Menus_iNumItems] = iStart + 1;
                        iStart = -1;
                        iLength -= lastSpaceLength;
                    }
                    break;
            }
        }
        Menus_wrap_arrBreaks[++Menus_iNumItems] = Menus_wrap_iEndIndex + 1;
    }

    /**
     * Linear interpolation from from to to over duration ms, returning to once the time is up;
     * from 204 to 0 over 400 ms gives 153 at 100 ms. time is a long, so the product cannot
     * overflow.
     */
    public static final int Menus_getAnimation(final int from, final int to, final int duration, final long time) {
        if (time >= duration) return to;
        return (int)(from + (to - from) * time / duration);
    }

    /**
     * Prepares the new-game menu. It counts the adventure levels open from level 1 without a gap
     * and disables item 0, whose action continues the adventure, when that count is 0, 1 or all
     * 30. The level after the last open one becomes Man_iLastLevel; with levels 1 to 4 open it is
     * 5.
     */
    public static void Man_setMainMenuArray() {
        int iCount = 0;
        GameVisual.GameData__arrOpenLevel[0] = true;
        qDebug.trace("setMainMenuArray()");
        try {
            // Calculate number of levels, open in Adventure
            for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                if (!GameVisual.GameData__arrOpenLevelAdventure[i]) break;
                ++iCount;
            }
            qDebug.trace("first iCount = " + iCount);
            if (iCount <= 1 || iCount >= Game_LEVEL_COUNT) {
                Menus_iDisableBits = 1 << Man_ITEM_MAIN_CONTINUE;
                qDebug.trace("iCount = " + iCount);
            }
            Man_iLastLevel = iCount + 1;
            qDebug.trace("GameData._iLevelCurrent = " + GameVisual.GameData__iLevelCurrent);
        } catch (Exception e) {
            e.printStackTrace();
            qDebug.trace("Error in  setMainMenuArray()");
        }
    }

    /**
     * Runs an immediate or long action. Most cases only request the next scene; the others toggle
     * sound or vibration, save or load settings and games, clear records, exit, or leave for the
     * More games address.
     */
    public static final void Man_onAction(int iAction) {
        switch (iAction) {
            case Man_UAC_VIBRA:
                Man_bSettingsModified = true;
                Media.reverse(Media.TYPE_EFFECTS);
                break;
            case Man_UAC_SOUND:
                Man_bSettingsModified = true;
                Media.reverse(Media.TYPE_MUSIC);
                break;
            case Man_UAC_SAVESETTINGS:
                // Leaving settings saves them as a long action only when something changed.
                Menus_doAction(Man_bSettingsModified ? Man_LAC_SAVESETTINGS : Man_SC_MENU_MAIN);
                break;
            case Man_UAC_NEWGAME:
                Man_iNextScene = Man_SC_GAME;
                // Starts the game scene, initialising the game graphics the first time and loading
                // the level afterwards.
                if (!GameVisual._bInit) {
                    GameVisual.GameLogic_queryState(D.STATE_INIT_GR);
                } else {
                    GameVisual.GameLogic_queryState(D.STATE_LOAD_LEVEL);
                }
                break;
            case Man_UAC_SAVERESULT:
                Man_iNextScene = Man_SC_ENTER;
                break;
            case Man_UAC_EXIT:
                // Exiting saves the game in progress and the settings before showing the quit
                // question.
                Game_saveGame();
                Man_saveSettings();
                Man_iNextScene = Man_SC_EXIT;
                break;
            case Man_UAC_ADVENTURE:
                Man_iNextScene = Man_SC_ADVENTURE_NEW_LEVEL;
                break;
            case Man_UAC_CONTINUE_ADV:
                Man_iNextScene = Man_SC_ADVENTURE_CONTINUE;
                break;
            case Man_UAC_CLEAN_HISC:
                // Resets all 30 records to the default name and time 0; they reach storage with
                // the next settings save.
                for (int i = 0; i < Skin_HISC_COUNT; ++i) {
                    Menus_hisc_arrLength[i] = (byte) Dev_copyText(D.T_DEFAULTNAME, Menus_hisc_arrName[i]);
                    Menus_hisc_arrScore[i] = 0;
                }
                Man_iNextScene = Man_SC_MENU_SETTINGS;
                break;
            case Man_UAC_MENU_SETTINGS:
                Man_iNextScene = Man_SC_MENU_SETTINGS;
                break;
            case Man_LAC_EXIT2:
                Dev_terminate();
                break;
            case Man_LAC_SAVESETTINGS:

                Man_saveSettings();
                Man_iNextScene = Man_SC_MENU_MAIN;
                break;
            case Man_LAC_SAVEHISCORES:
                qDebug.trace("LAC_SAVEHISCORES. Begin");
                Man_saveSettings();
                qDebug.trace("LAC_SAVEHISCORES. End");
                Man_iNextScene = Man_LAC_PUZZLE;
                break;
            case Man_LAC_LOADGAME:
                Game_loadGame();
                GameVisual.GameData__iLevelCurrent = GameVisual.GameData__iLevel_Temp;
                Man_iNextScene = Man_SC_GAME;
                break;
            case Man_LAC_GAMEOVER:
                Game_bGameInProgress = false;
                Dev_storeDelete(D.FILE_SAVEGAME);
                break;
            case Man_LAC_CONTINUE:
                // A game in memory resumes with a redraw. Otherwise the saved game is loaded
                // through the Man_LAC_LOADGAME long action, which then requests the game scene.
                Man_iNextScene = Game_bGameInProgress ? Man_SC_GAME : Man_LAC_LOADGAME;
                if (Man_iNextScene == Man_SC_GAME) {
                    GameVisual.GameLogic_queryState(D.STATE_REDRAW);
                } else {
                    GameVisual.GameLogic_queryState(D.STATE_INIT_GR);
                }
                break;
            case Man_LAC_PUZZLE:
                Man_iNextScene = Man_SC_MENU_PUZZLE;
                break;
            case Man_LAC_MAIN_MENU:
                Man_iNextScene = Man_SC_MENU_MAIN;
                break;
            case Man_LAC_MSGBOX:
                Man_iNextScene = Man_SC_MSGBOX;
                break;
            case Man_LAC_MORE_GAMES:
                //код перехода на сайт
                Media.stop();
                try {
                    // Frees the menu images, destroys the MIDlet and then asks the platform to
                    // open Dev_sUrl.
                    Game_loadMenu(Game_TYPE_IMG_MENU_NONE);

                    Thread.yield();
                    App.instance.destroyApp(true);
                    App.instance.platformRequest(Dev_sUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        ;
    }

    /**
     * Draws per-item values: text 0 for both new-game items, and on or off for sound and vibration
     * in settings.
     */
    public static final void Man_onDrawValues() {
        switch (Man_iScene) {
            case Man_SC_MENU_NEWGAME:
                Menus_drawValue(Man_ITEM_NEWGAME_PUZZLE, 0);
                Menus_drawValue(Man_ITEM_NEWGAME_ADVENTURE, 0);
                break;
            case Man_SC_MENU_SETTINGS:
                Menus_drawOnOff(Man_ITEM_SETTINGS_SOUND, Snd_bSoundOn);
                Menus_drawOnOff(Man_ITEM_SETTINGS_VIBRA, Snd_bVibraOn);
                break;
        }
        ;
    }

    /**
     * Applies a requested scene. While it runs, Man_iScene still holds the previous scene, which
     * several branches check; it is updated only at the end. Disabled items are cleared,
     * scene-specific state is set, the scene's screen is constructed, and memory use is logged.
     */
    public static final void Man_switchScene() {
        Menus_iDisableBits = 0;
        switch (Man_iNextScene) {
            // Entering the game deletes the saved-game record, because the game in memory is now
            // the current one; Game_saveGame writes it again on exit.
            case Man_SC_GAME:
                Game_bGameInProgress = true;
                Game__bRenderGameProcess = true;
                GameVisual.GameLogic__bHasVisualChanges = true;
                Man_bSavePresent = false;
                Dev_storeDelete(D.FILE_SAVEGAME);
                Snd_sndStop();
                Man_bIntroPlayed = false;
                break;
            case Man_SC_ENTER:
                Menus_constructInput();
                break;
            case Man_SC_MENU_MAIN:
                // Continue is offered only when there is a saved or running game, and More games
                // only when Dev_itemMoreGames allowed it.
                if (!Man_bSavePresent && !Game_bGameInProgress) {
                    Menus_iDisableBits = 1 << Man_ITEM_MAIN_CONTINUE;
                }
                if (!_bUrlTrue) {
                    Menus_iDisableBits |= 1 << Man_ITEM_MAIN_MORE_GAMES;
                }
                // Coming back from the game preselects Continue.
                if (Man_iScene == Man_SC_GAME) {
                    Menus_iRequestedCurrentItem = Man_ITEM_MAIN_CONTINUE;
                }
                if (!Man_bIntroPlayed && Snd_bSoundOn) {
                    Snd_sndPlay(D.SND_INTRO);
                    Man_bIntroPlayed = true;
                }
                break;
            case Man_SC_MENU_NEWGAME:
                Man_setMainMenuArray();
                if (Man_iScene == Man_SC_MENU_PUZZLE) {
                }
                if (!Man_bIntroPlayed && Snd_bSoundOn) {
                    Snd_sndPlay(D.SND_INTRO);
                    Man_bIntroPlayed = true;
                }
                // Entering the new-game menu abandons any running game and deletes a saved one.
                Game_bGameInProgress = false;
                if (Man_bSavePresent) {
                    Man_bSavePresent = false;
                    Dev_storeDelete(D.FILE_SAVEGAME);
                }
                break;
            case Man_SC_MENU_SETTINGS:
                Man_bSettingsModified = false;
                break;
        }
        ;
        if (Man_iNextScene == Man_SC_MENU_PUZZLE) {
            // Whatever its old value, the background number ends up equal to D.IMG_BACKGROUND; the
            // two adventure branches below do the same.
            if (Game__iBackGroundNum < D.IMG_BACKGROUND) {
                Game__iBackGroundNum = D.IMG_BACKGROUND;
            } else {
                ++Game__iBackGroundNum;
                if (Game__iBackGroundNum > D.IMG_BACKGROUND) {
                    Game__iBackGroundNum = D.IMG_BACKGROUND;
                }
            }
            Snd_sndStop();
            Man_bIntroPlayed = false;
            Menus_constructSelectPyramide();
        } else if (Man_iNextScene == Man_SC_ADVENTURE_NEW_LEVEL) {
            if (Game__iBackGroundNum < D.IMG_BACKGROUND) {
                Game__iBackGroundNum = D.IMG_BACKGROUND;
            } else {
                ++Game__iBackGroundNum;
                if (Game__iBackGroundNum > D.IMG_BACKGROUND) {
                    Game__iBackGroundNum = D.IMG_BACKGROUND;
                }
            }
            Dev_switchToCanvas();
            Game__bUpdateSystemTime = true;
            GameVisual.GameData__iGameType = 1;
            // A new adventure chosen from the new-game menu restarts at level 1 with only the
            // first adventure level open; arriving from any other scene keeps the current level
            // and progress.
            if (Man_iScene == Man_SC_MENU_NEWGAME) {
                GameVisual.GameData__iLevelCurrent = 1;
                for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                    GameVisual.GameData__arrOpenLevelAdventure[i] = false;
                }
                GameVisual.GameData__arrOpenLevelAdventure[0] = true;
            }
            Game__bDrawCongratulation1 = false;
            Game__bDrawCongratulation2 = false;
            Game__bDrawCongratulation3 = false;
            Game__bDrawDefeat = false;
        } else if (Man_iNextScene == Man_SC_ADVENTURE_CONTINUE) {
            if (Game__iBackGroundNum < D.IMG_BACKGROUND) {
                Game__iBackGroundNum = D.IMG_BACKGROUND;
            } else {
                ++Game__iBackGroundNum;
                if (Game__iBackGroundNum > D.IMG_BACKGROUND) {
                    Game__iBackGroundNum = D.IMG_BACKGROUND;
                }
            }
            // Continue starts at the level that Man_setMainMenuArray computed.
            GameVisual.GameData__iLevelCurrent = Man_iLastLevel;
            Dev_switchToCanvas();
            Game__bUpdateSystemTime = true;
            GameVisual.GameData__iGameType = 1;
            Game__bDrawCongratulation1 = false;
            Game__bDrawCongratulation2 = false;
            Game__bDrawCongratulation3 = false;
            Game__bDrawDefeat = false;
        } else if (Man_iNextScene == Man_SC_MSGBOX) {
            Menus_constructMsgBox();
        } else if (Man_iNextScene == Man_SC_EXIT) {
            Menus_constructExit();
        } else if (Man_iNextScene >= Man_SC_MENU_MIN) {
            Menus_constructMenu();
        }
        Man_iScene = Man_iNextScene;
        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        long totMem = Runtime.getRuntime().totalMemory();
        qDebug.trace("Memory taken: " + (totMem - freeMem));
        qDebug.trace("Memory remaining for life: " + freeMem);
    }

    /**
     * Routes a key to the current scene; menu scenes receive only the action.
     */
    public static final void Man_keyPress(final int key, final int action) {
        switch (Man_iScene) {
            case Man_SC_LOAD:
                Load_keyPress(key, action);
                break;
            case Man_SC_GAME:
                Game_keyPress(key, action);
                break;
            case Man_SC_ENTER:
                Menus_keypressInput(key, action);
                break;
            case Man_SC_EXIT:
                Menus_keypressExit(key, action);
                break;
            default:
                if (Man_iScene >= Man_SC_MENU_MIN) Menus_operateMenu(action);
                break;
        }
        ;
    }

    /**
     * Each paint does one of three things. If a long action was stored on the previous paint, it
     * runs now, after its waiting screen was shown. Otherwise, if a change was requested, a long
     * action is stored and the waiting screen drawn, or the scene is switched. Otherwise the
     * current scene is painted, with the game scene updating its logic first. Continue, for
     * example, shows the waiting screen, runs Man_LAC_CONTINUE on the next paint and switches
     * scene on the one after.
     */
    public static final void Man_paint() {
        if (Man_iLongAction != 0) {
            Man_onAction(Man_iLongAction);
            Man_iLongAction = 0;
            return;
        }
        if (Man_iNextScene != 0) {
            // long actions run on the next paint, after the waiting screen
            if (Man_iNextScene >= Man_LAC_MIN) {
                Man_iLongAction = Man_iNextScene;
                Game_paintScreenWite();
            } else Man_switchScene();
            Man_iNextScene = 0;
            // Held keys are forgotten after a change so they do not act on the new screen.
            Man_iPressCommand = 0;
            return;
        }
        switch (Man_iScene) {
            case Man_SC_LOAD:
                Load_paint();
                break;
            case Man_SC_GAME:
                qDebug._iDebugTime = System.currentTimeMillis();
                Game_update();
                Game_render();
                break;
            case Man_SC_ENTER:
                Menus_paintInput();
                break;
            case Man_SC_MENU_PUZZLE:
                Menus_paintSelectPyramide();
                break;
            case Man_SC_ADVENTURE_NEW_LEVEL:
            case Man_SC_ADVENTURE_CONTINUE:
                Game_paintScreenNewLevel();
                break;
            case Man_SC_MSGBOX:
                Menus_paintMsgBox();
                break;
            case Man_SC_EXIT:
                Menus_paintExit();
                break;
            default:
                Menus_paint();
                break;
        }
        ;
    }

    /**
     * Writes the settings record: sound and vibration, the 30 name lengths, each name's 30 bytes
     * with its time, the typed name's length byte and bytes, then the open flags of the 30 puzzle
     * and 30 adventure levels. Man_loadSettings reads the same order. Errors are ignored.
     */
    public static final void Man_saveSettings() {
        final ByteArrayOutputStream array = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(array);
        try {
            dos.writeBoolean(Snd_bSoundOn);
            dos.writeBoolean(Snd_bVibraOn);
            dos.write(Menus_hisc_arrLength);
            for (int i = 0; i < Skin_HISC_COUNT; ++i) {
                dos.write(Menus_hisc_arrName[i]);
                dos.writeInt(Menus_hisc_arrScore[i]);
            }
            // write(int) stores only the low byte, which holds lengths up to 30.
            dos.write(Menus_enter_iLength);
            dos.write(Menus_enter_arrText, 0, Menus_enter_iLength);
            for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                dos.writeBoolean(GameVisual.GameData__arrOpenLevel[i]);
            }
            for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                dos.writeBoolean(GameVisual.GameData__arrOpenLevelAdventure[i]);
            }
            Dev_storeSet(D.FILE_SETTINGS, array);
        } catch (final Exception e) {
        }
    }

    /**
     * Reads the settings record in the order Man_saveSettings writes it. With no record the stream
     * is null and the first read throws; the fallback then sets default names, zero times and both
     * switches on.
     */
    public static final void Man_loadSettings() {
        try {
            final DataInputStream dis = Dev_storeGet(D.FILE_SETTINGS);
            Snd_bSoundOn = dis.readBoolean();
            Snd_bVibraOn = dis.readBoolean();
            dis.read(Menus_hisc_arrLength);
            for (int i = 0; i < Skin_HISC_COUNT; ++i) {
                dis.read(Menus_hisc_arrName[i]);
                Menus_hisc_arrScore[i] = dis.readInt();
            }
            Menus_enter_iLength = dis.read();
            dis.read(Menus_enter_arrText, 0, Menus_enter_iLength);
            GameVisual.GameData__arrOpenLevel = new boolean[Game_LEVEL_COUNT];
            GameVisual.GameData__arrOpenLevelAdventure = new boolean[Game_LEVEL_COUNT];
            for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                GameVisual.GameData__arrOpenLevel[i] = dis.readBoolean();
            }
            for (int i = 0; i < Game_LEVEL_COUNT; i++) {
                GameVisual.GameData__arrOpenLevelAdventure[i] = dis.readBoolean();
            }
            // The first level of both lists is always open, whatever was stored.
            GameVisual.GameData__arrOpenLevel[0] = true;
            GameVisual.GameData__arrOpenLevelAdventure[0] = true;
        } catch (final Exception e) {
            for (int i = 0; i < Skin_HISC_COUNT; ++i) {
                Menus_hisc_arrLength[i] = (byte) Dev_copyText(D.T_DEFAULTNAME, Menus_hisc_arrName[i]);
                Menus_hisc_arrScore[i] = 0;
            }
            Snd_bSoundOn = true;
            Snd_bVibraOn = true;
        }
    }

    /**
     * Called when the canvas is hidden. Held keys are dropped, and a running game goes to the main
     * menu as a long action.
     */
    public static final void Man_incomingCall() {
        Man_iPressCommand = 0;
        if (Man_iScene == Man_SC_GAME) {
            Man_iNextScene = Man_LAC_MAIN_MENU;
        }
    }

    public static final void Snd_constructor() {
    }

    /**
     * Creates and realizes one MIDI player per sound slot, advancing the load phase after each; a
     * slot whose file fails to load stays null.
     */
    public static final void Snd_load() {
        for (int j = 0; j < Snd_players.length; j++) {
            try {
                final DataInputStream src = Dev_getFile("/s/" + j + ".mid");
                Snd_players[j] = Manager.createPlayer(src, "audio/midi");
                Snd_players[j].realize();
                Load_nextLoadPhase();
            } catch (Exception e) {
                Snd_players[j] = null;
            }
        }
    }

    /**
     * Toggles music and stops all players.
     */
    public static final void Snd_reverseMusic() {
        Snd_bSoundOn = !Snd_bSoundOn;
        Snd_sndStop();
    }

    /**
     * Toggles vibration and stops all players.
     */
    public static final void Snd_reverseEffect() {
        Snd_bVibraOn = !Snd_bVibraOn;
        Snd_sndStop();
    }

    /**
     * Starts one sound after releasing all other players. If the requested player is already
     * playing, it is released as well and then started again. Null players throw inside the loop
     * and are skipped.
     */
    private static final void Snd_sndPlayImmediate(final int iSound) {
        final Player snd = Snd_players[iSound];
        if (snd == null) return;
        final Player[] players = Snd_players;
        final int nSavePlayer = (snd.getState() != Player.STARTED) ? iSound : -1;
        for (int i = 0; i < players.length; ++i) {
            if (i != nSavePlayer) {
                try {
                    players[i].deallocate();
                } catch (final Exception e) {
                }
            }
        }
        Thread.yield();
        try {
            snd.start();
        } catch (final Exception e) {
        }
    }

    /**
     * Plays a sound and its vibration. With sound on, synchronous sounds start at once and the
     * others are left for the sound thread. With vibration on, the device vibrates for the table's
     * length in ms, or not at all for 0. Negative ids are ignored.
     */
    public static final void Snd_sndPlay(final int iSound) {
        if (iSound < 0) return;
        if (Snd_bSoundOn) try {
                if (Snd_snd_Synchro[iSound]) Snd_sndPlayImmediate(iSound);
                else Snd_pendingsound = iSound;
            } catch (final Exception e) {
            }
        if (Snd_bVibraOn) try {
                final int length = Snd_arrVibraLength[iSound];
                if (length == 0) return;
                App.display.vibrate(length);
            } catch (final Exception e) {
            }
    }

    /**
     * Sound thread body: polls forever, starts any pending sound, and yields between checks.
     */
    public static final void Snd_sndRun() {
        for (;;) {
            if (Snd_pendingsound >= 0) {
                Snd_sndPlayImmediate(Snd_pendingsound);
                Snd_pendingsound = -1;
            }
            Thread.yield();
        }
    }

    /**
     * Releases every player; empty slots throw and are ignored.
     */
    public static final void Snd_sndStop() {
        for (int i = 0; i < Snd_players.length; ++i) {
            try {
                Snd_players[i].deallocate();
            } catch (final Exception e) {
            }
        }
    }

    // Constructor
    public C() {
        // Dev_newTask starts the threads on _instance, so it must be set first. The repaint thread
        // then loads resources, and the sound thread starts once Dev_newTask sees that the first
        // thread has taken its id.
        _instance = this;
        setFullScreenMode(true);
        _bUrlTrue = Dev_itemMoreGames();
        Snd_load();
        Dev_newTask(TASK_REPAINT);
        Dev_newTask(TASK_SOUND);
    }

    /**
     * Makes the paint Graphics the active target with a full clip and runs Man_paint, swallowing
     * its exceptions. bPaintOk is set afterwards in every case. A release seen since the last key
     * press then clears all held actions.
     */
    protected void paint(final Graphics g) {
        Dev_grScreen = g;
        Dev_switchToCanvas();
        try {
            Man_paint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bPaintOk = true;
        if (bReleasePending) {
            Man_iPressCommand = 0;
            bReleasePending = false;
        }
        Man_iPressCommand &= ~iReleaseKeys;
        iReleaseKeys = 0;
    }

    /**
     * Thread body chosen by the task id, which is reset to 0 at once so Dev_newTask can start the
     * next thread. The repaint task loads everything and then repaints forever under the canvas
     * lock; the sound task polls for sounds.
     */
    public void run() {
        final int taskId = C.iTaskId;
        C.iTaskId = 0;
        switch (taskId) {
            case TASK_REPAINT:
                Load_doLoad();
                while (true) {
                    synchronized (this) {
                        System.gc();
                        repaint();
                        serviceRepaints();
                    }
                }
            // The repaint loop never exits, so this case is reached only by the sound task.
            case TASK_SOUND:
                Snd_sndRun();
                break;
        }
    }

    /**
     * Maps the key and records the action as held, except while loading. It cancels a pending
     * release so the key counts as held in the next paint, then routes the key to the scene.
     */
    protected void keyPressed(final int key) {
        final int action = Keys_getAction(key);
        if (Man_iScene != Man_SC_LOAD) {
            Man_iPressCommand |= (1 << action);
        }
        bReleasePending = false;
        Man_keyPress(key, action);
    }

    /**
     * The release takes effect in paint, so an action pressed and released between two paints is
     * still seen once.
     */
    protected void keyReleased(final int key) {
        bReleasePending = true;
    }

    protected void hideNotify() {
        Man_incomingCall();
    }
}
