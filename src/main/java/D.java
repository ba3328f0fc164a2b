/**
 * Holds the game's shared constants as static fields: timings in milliseconds, numeric state
 * codes, resource indices for sounds, images, frames and texts, tile sizes and tile type ids, and
 * a few 3D values that are plain mutable statics rather than finals. Constants that are final are
 * compile-time values, so they are copied into the code that reads them. Related ids are grouped
 * by prefix, and within most groups they form a consecutive range that starts at 0.
 */
public final class D {
    
    public static final int MAX_FISH_COUNT = 252;
    public static final int TEX_LEVEL = 0;
    public static final int INDEX_NONE = -1;
    
    /**
     * Every TIME_ value is a multiple of this one, so all timings are in milliseconds.
     */
    public static final int TIME_ONE_SECOND = 1000;

    /**
     * The expression is evaluated left to right, 1000 * 2 = 2000 and then 2000 / 5 = 400 ms;
     * writing 2 / 5 first would truncate to 0 in integer arithmetic.
     */
    public static final int TIME_FISH_REMOVIG           = TIME_ONE_SECOND * 2 / 5;
    /**
     * Zero means selecting and unselecting a tile take no animated time.
     */
    public static final int TIME_FISH_SELECTING         = 0;
    public static final int TIME_FISH_UNSELECTING       = 0;
    public static final int TIME_ROTATING_PYRAMID       = 2 * TIME_ONE_SECOND;
    public static final int TIME_HINT_DRAW              = 2 * TIME_ONE_SECOND;
    /**
     * Exactly half of TIME_HINT_DRAW: 1000 ms against 2000 ms.
     */
    public static final int TIME_HINT_DRAW_HALF         = 1 * TIME_ONE_SECOND;
    public static final int TIME_NEWLEVEL_DRAW          = 2 * TIME_ONE_SECOND;
    
    /*** EVENT TYPES  **/
    public static final int STATE_NONE                  = 0;
    /**
     * State codes only need to be distinct from each other. Values 5 to 8 are not assigned here,
     * so a new state can take one of them without renumbering the rest.
     */
    public static final int STATE_CURSOR_NAVIGATION     = 1;
    public static final int STATE_ROTATING_PYRAMID      = 2;
    public static final int STATE_HALF_ROTATE_PYRAMID   = 3;
    public static final int STATE_ROTATE_PYRAMID        = 4;
    public static final int STATE_SELECTING_FISH        = 9;
    public static final int STATE_SELECT_FISH           = 10;
    public static final int STATE_UNSELECTING_FISH      = 11;
    public static final int STATE_UNSELECT_FISH         = 12;    
    public static final int STATE_PRE_REMOVING_FISHES   = 13;
    public static final int STATE_REMOVING_FISHES       = 14;
    public static final int STATE_REMOVE_FISHES         = 15;
    public static final int STATE_REDRAW                = 16;
    public static final int STATE_INIT_GR               = 17; // инициализация графических ресурсов приложения
    public static final int STATE_REINIT_GR             = 18; // инициализация графических ресурсов приложения
    public static final int STATE_REINIT_LEVEL          = 19; // инициализация игрового поля
    public static final int STATE_LOAD_LEVEL            = 20; // загружается уровень
    public static final int STATE_GAME_START            = 21; // начало игры
    public static final int STATE_GAME_END              = 22; // конец игры
    public static final int STATE_BACK_STEP             = 23; // возврат на шаг назад
    public static final int STATE_HINT_INIT             = 24; // подсказка - инициализация значков
    public static final int STATE_HINT                  = 25; // подсказка - отрисовка модели
    public static final int STATE_SELECT_PYRAMIDE_START= 26; // начинает искать позицию пирамиды для нового уровня 
    public static final int STATE_SELECT_PYRAMIDE_END  = 27; // закончил искать позицию пирамиды для нового уровня                                                          
    public static final int STATE_LOADEDGAME            = 28; // загрузка сохраненной игры
    public static final int STATE_LOADED_REMOVE_TILES   = 29; // удаление последних двух тайлов, которые выводились в последней игре
    public static final int STATE_STRIP_PYRAMIDE        = 30; // обрезание пирамиды по краям
	
    /**
     * Number of loading phases, as the trailing comment says; it is placed after the field, so a
     * documentation tool would not attach it to this constant.
     */
    public static final int LOAD_MAXPHASE = 10; /** количество фаз загрузки */

    /** RMS filenames */
    public static final String FILE_SETTINGS        = "MJ3D_ST_3760320";
    /**
     * The two record store names differ only in their middle part, so settings and the saved game
     * live in separate stores.
     */
    public static final String FILE_SAVEGAME        = "MJ3D_SV_3760320";

    /** Sounds and music */
    public static final int SND_INTRO = 0;
    public static final int SND_DELETE = 1;
    public static final int SND_ROTATE = 2;
    /**
     * SND_COUNT equals the number of sound ids above it (0, 1, 2). Adding a sound means giving it
     * the id 3 and raising this count to 4.
     */
    public static final int SND_COUNT = 3;

    /** IMAGES */
    public static final int IMG_COUNT    = 100;
    /**
     * A negative id lies outside the 0-based image range and marks the absence of a background.
     */
    public static final int IMG_BACKGROUND_NONE = -1;
    public static final int BACKGROUNDS_COUNT = 1;
    public static final int ANGLES_IMG_COUNT = 3;
    public static final int IMG_LOGO1 = 0;
    public static final int IMG_LOGO2 = 1;
    public static final int IMG_MENU_ELEMENTS = 2;
    public static final int IMG_GAME_TITLE = 3;
    public static final int IMG_GAME_TITLE_SHADOWED = 4;
    public static final int IMG_MENU_ELEMENTS2 = 5;
    public static final int IMG_LOCK = 6;
    public static final int IMG_SCROLL_FON2 = 7;
    
    public static final int IMG_TILE_SIDES_MINI = 8;
    public static final int IMG_TILE_SIDES = 9;
    public static final int IMG_TILES_EMTYP = 10;
    public static final int IMG_TILES = 11;
    public static final int IMG_BACKGROUND = 12;
    
    
    /** FRAMES */
    public static final int FR_MENU_TOPLEFT = 0;
    public static final int FR_MENU_TOPRIGHT = 1;
    public static final int FR_MENU_BOTTOMLEFT = 2;
    public static final int FR_MENU_BOTTOMRIGHT = 3;
    public static final int FR_MENU_WAIT = 4;    
    public static final int FR_MENU_SCROLL_UP = 5;
    public static final int FR_MENU_SCROLL_DOWN = 6;
    public static final int FR_MENU_LEFT_0 = 7;
    public static final int FR_MENU_LEFT_1 = 8;
    public static final int FR_MENU_RIGHT_0 = 9;
    public static final int FR_MENU_RIGHT_1 = 10;

    public static final int FR_ILLUSTR_TEST = 11;
    
    public static final int FR2_MENU_SHADOW_UPLEFT = 0;
    public static final int FR2_MENU_SHADOW_DOWNLEFT = 1;
    public static final int FR2_MENU_SEP_DOWNLEFT = 2;
    public static final int FR2_MENU_SEP_DOWNRIGHT = 3;
    public static final int FR2_MENU_SEP_UPLEFT = 4;
    public static final int FR2_MENU_SEP_UPRIGHT = 5;
    
    public static final int FR2_MENU_CORN_HALF_UPLEFT = 6;
    public static final int FR2_MENU_CORN_HALF_UPRIGHT = 7;
    public static final int FR2_MENU_CORN_HALF_DOWNLEFT = 8;
    public static final int FR2_MENU_CORN_HALF_DOWNRIGHT = 9;
    
    public static final int FR2_MENU_CORN_UPLEFT = 10;
    public static final int FR2_MENU_CORN_UPRIGHT = 11;
    public static final int FR2_MENU_CORN_DOWNLEFT = 12;
    public static final int FR2_MENU_CORN_DOWNRIGHT = 13;

    public static final int FR2_MENU_SCROLL_UP = 14;
    public static final int FR2_MENU_SCROLL_DOWN = 15;
    public static final int FR2_MENU_SCROLL_LEFT = 16;
    public static final int FR2_MENU_SCROLL_RIGHT = 17;

    public static final int FR2_MENU_SCREEN_LEFT = 18;
    /**
     * The FR2_ ids are not grouped by name at the end: the screen and shadow entries 18 to 21
     * alternate.
     */
    public static final int FR2_MENU_SHADOW_UPRIGHT = 19;
    public static final int FR2_MENU_SHADOW_DOWNRIGHT = 20;
    public static final int FR2_MENU_SCREEN_RIGHT = 21;
    
    public static final int FRAME_SEPARATOR_STEP_Y1 = 24;
    public static final int FRAME_SEPARATOR_STEP_Y2 = 13;
    
    public static final int FRAME_CORNER_STEP_X = 19;
    public static final int FRAME_CORNER_STEP_Y = 11;
    
    /** TEXTS/HELP */
    public static final int T_EMPTY         = 0;
    public static final int T_GAMENAME      = 1;
    public static final int T_CONTINUE      = 2;
    public static final int T_NEWGAME       = 3;
    public static final int T_SETTINGS      = 4;
    public static final int T_HELP          = 5;
    public static final int T_ABOUT         = 6;
    public static final int T_EXIT          = 7;
    public static final int T_PUZZLE        = 8;
    public static final int T_ADVENTURE     = 9;
    public static final int T_MAIN_MENU     = 10;
    public static final int T_SOUND 		= 11;
    public static final int T_VIBRA 		= 12;
    public static final int T_ON 		    = 13;
    public static final int T_OFF 		    = 14;
    public static final int T_SELECT        = 15;
    public static final int T_MENU 		    = 16;
    public static final int T_ABOUT_TEXT    = 17;
    public static final int T_DEFAULTNAME   = 18;
    public static final int T_HELP_TEXT     = 19;
    public static final int T_ABC_DIMENSIONS= 20;
    public static final int T_ABC           = 21;
    public static final int T_ERASE         = 22;
    public static final int T_OK            = 23;
    public static final int T_ENTER_HEADER  = 24;
    public static final int T_ROTATE        = 25;
    public static final int T_PAIRS         = 26;
    public static final int T_START         = 27;
    public static final int T_SAVE         = 28;
    public static final int T_SEPARATOR1         = 29;
    
    public static final int T_HINT_1         = 30;
    public static final int T_LEVEL         = 31;
    
    public static final int T_CONGRATULATION1 = 32;
    public static final int T_CONGRATULATION2 = 33;
    public static final int T_DEFEAT          = 34;
    
    public static final int T_WAIT          = 35;
    public static final int T_MESSAGE       = 36;
    public static final int T_ENABLE_SOUND  = 37;
    public static final int T_QUIT          = 38;
    
    public static final int T_YES          = 39;
    public static final int T_NO         = 40;
    
    public static final int T_CLEAN_HISC = 41;
    public static final int T_NEXT = 42;
    public static final int T_CLEAN_HISC_TEXT = 43;

    public static final int T_MORE_GAMES    = 44;
                                                          
    
    /**
     * Lists the frame ids shown as help illustrations; it currently holds the single frame
     * FR_ILLUSTR_TEST, whose id is 11.
     */
    public static final int[] HELP_ILLUSTRATIONS = { FR_ILLUSTR_TEST };
    /*** TILES POSITIONING ***/
    public static final byte                FISH_W2             = 14;
    public static final byte                FISH_H2             = 19;
    public static final byte                FISH_W              = 28;
    public static final byte                FISH_H              = 38;
    public static final byte                FISH_Z              = 3;
    
    /**
     * These sentinel values are negative, so they can never collide with a real tile type id,
     * which starts at 0.
     */
    public static final byte FISH_TYPE_EMPTY = -1;
    public static final byte FISH_TYPE_UNDEFINED = -2;
    public static final byte FISH_NONE = -100;
    public static final byte FISH_TYPE_DEFSEG = -50;
    public static final int NEG_LINE_0 = (-2);
    
    
    /**
     * Positions of x, y and z inside a cell coordinate array; Level reads rcLogicalCell[1] as y
     * and rcLogicalCell[2] as the layer, which matches these indices.
     */
    public static final byte                CELL_X              = 0;
    public static final byte                CELL_Y              = 1;
    public static final byte                CELL_Z              = 2;
    
    
    public static final int DIR_LEFT          = 0;
    public static final int DIR_RIGHT         = 1;
    public static final int DIR_UP            = 2;
    public static final int DIR_DOWN          = 3;
    
    
    
/*******************  3D **********************/    
    
    public static int                 CUBE_KX         = 3;
    public static int                 CUBE_KY         = 1;
    public static int                 CUBE_KZ         = 4;
      
    /**
     * The division is done on integers before the float is assigned: 28 / 3 = 9, so CUBE_K is 9.0,
     * not 9.33. It is computed once when the class is initialised, so a later change to CUBE_KX
     * does not update it.
     */
    public static float               CUBE_K          = FISH_W / CUBE_KX;
    
    /**
     * The tile size and the shift between neighbouring tiles are all the same 28 by 38 FISH size,
     * so neighbouring tiles sit edge to edge with no gap.
     */
    public static final int TILE_W = FISH_W;
    public static final int TILE_H = FISH_H;
    public static final int TILE_SHIFT_X = FISH_W;
    public static final int TILE_SHIFT_Y = FISH_H;
    
    /** Number of game tiles */
    public static final int TILE_COUNT = 42;
    public static final int TILE_COUNT_X = 9;
    public static final int TILE_COUNT_Y = 6;
    
    /**
     * Assigning an int constant to a byte compiles without a cast only because 42 is a
     * compile-time constant that fits in the byte range.
     */
    public static final byte _FISH_TYPE_COUNT = TILE_COUNT;
    
    /**
     * Ids for the six faces of a tile cube; each suffix names the plane that face lies in.
     */
    public static final int MESH_TOP_XZ  = 0;
    public static final int MESH_BOTTOM_XZ  = 1;
    public static final int MESH_LEFT_YZ  = 2;
    public static final int MESH_RIGHT_YZ  = 3;
    public static final int MESH_BACK_XY  = 4;
    public static final int MESH_FRONT_XY  = 5;
    
    /**
     * Single-bit flags that can be combined with OR, for example HOLE_LT | HOLE_RB = 9. The second
     * HOLE_ set reuses the same bits, so a combined value only has meaning together with the set
     * it came from.
     */
    public static final int HOLE_LT = 1;
    public static final int HOLE_RT = 2;
    public static final int HOLE_LB = 4;
    public static final int HOLE_RB = 8;
    
    public static final int HOLE_BACK = 1;
    public static final int HOLE_FRONT = 2;
    public static final int HOLE_LEFT = 4;
    public static final int HOLE_RIGHT = 8;
    
    public static final int                 Z_NONE = -1;
    
    /**
     * Same value as FISH_TYPE_DEFSEG, -50.
     */
    public static final int FISH_OFFSET             = -50;
    /** Season tiles */
    public static final int TILE_SESON_WINTER       = 31;
    public static final int TILE_SESON_AUTUMN       = 32;
    public static final int TILE_SESON_SPRING       = 33;
    public static final int TILE_SESON_SUMMER       = 34;
    /** Flower tiles */
    public static final int TILE_FLOWER_1           = 36;
    public static final int TILE_FLOWER_2           = 37;
    public static final int TILE_FLOWER_3           = 38;
    public static final int TILE_FLOWER_4           = 39;
    public static final int TILE_DRAGON_1           = 35;
    public static final int TILE_DRAGON_2           = 40;
    public static final int TILE_DRAGON_3           = 41;
    public static final int TILE_EMPTY              = 0;
    public static final int TILE_EMPTY_DARK         = 1;
        
    /**
     * Like the CUBE_ factors, these side and axis ids are mutable statics.
     */
    public static int BOUND_SIDE_1 = 0;
    public static int BOUND_SIDE_2 = 1;
    
    public static int AXIS_X = 0;
    public static int AXIS_Y = 1;
    public static int AXIS_Z = 2;
    
    /** Таймер */
    public static final int TIMER_HHMMSS_W  = 76;
    public static final int TIMER_MMSS_W  = 50;
    public static final int TIMER_HHMMSS_X  = 158;
    public static final int TIMER_MMSS_X  = TIMER_HHMMSS_X + 26;
  
    
    /**
     * These values equal the transform constants of the MIDP Sprite class, for example 5 for a
     * 90-degree rotation, so they can be passed wherever a Sprite transform is expected.
     */
    public static final int TRANS_NONE          = 0;
    public static final int TRANS_ROT90         = 5;
    public static final int TRANS_ROT180        = 3;
    public static final int TRANS_ROT270        = 6;
    public static final int TRANS_MIRROR        = 2;
    public static final int TRANS_MIRROR_ROT90  = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    

    // для инициализации клеток помимо того, каких тайлов пары, важно еще знать их части,
    // которые лежат правее/левее, и выше/ниже в пирамиде.
    public final static int PAIR_FISH_1         = 0;
    public final static int PAIR_FISH_1_SIDE    = 1;
    public final static int PAIR_FISH_2         = 2;
    public final static int PAIR_FISH_2_SIDE    = 3;
  
    public final static int PAIR_FISH    = 0;
    public final static int PAIR_FISH_SIDE  = 1;
    
    public final static int SIDE_ONE    = 0;
    public final static int SIDE_TWO    = 1;
    public final static int SIDE_SIDES  = 2;
    
    /**
     * Hint drawing phases in order: not drawing, drawing, then finished.
     */
    public final static int HINT_RENDER_NONE   = 0;
    public final static int HINT_RENDER        = 1;    
    public final static int HINT_RENDER_END    = 2;
    
    /**
     * Six vertical tiles, the same count as TILE_COUNT_Y.
     */
    public final static int PYRAMIDE_VERTICAL_TILES_COUNT = 6;
}
