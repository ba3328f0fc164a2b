/*
 * Holds one isometric tile and draws it. The tile has an index into a tile-strip image, a size
 * W×H, a depth Z and a logical cell (column, row) on the isometric grid. Rotate turns the cell
 * into pixel offsets for the top face and a side face, and picks a side width and an image type
 * for the angle. Draw then blits the tile region and, optionally, a side image at those offsets
 * from an absolute origin. rcLogicalCell must be set before Rotate, and Rotate must be called
 * before Draw, or the offsets stay 0. TILES_COUNT_X must be positive before a tile is drawn, since
 * tileU/tileV divide by it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mesh 
{
	/**
	 * Every constructor overwrites this, so it refers to the most recently constructed Mesh.
	 */
	public static Mesh _instance;
    
    // ТИПЫ КАРТИНОК ТАЙЛОВ В ЗАВИСИМОСТИ ОТ УГЛА ПОВОРОТА
    public static int _iTypeImgTiles;
    /**
     * Rotate stores these values in iAngleImgIndex; ANGLE_113 reuses TYPE_IMG_67, ANGLE_135 reuses
     * TYPE_IMG_45, and ANGLE_90 stores -1 instead.
     */
    public static final int TYPE_IMG_0 			= 0;
	public static final int TYPE_IMG_45 		= 1;
    public static final int TYPE_IMG_67 		= 2;   
    
    // (см. ниже "переменные состояния...".)
    // возможные значения углов поворота в изометрии.
    // (для назначения параметру "AngleState").
    public static final int ANGLE_0 			= 0;
	public static final int ANGLE_45 			= 1;
	public static final int ANGLE_67 			= 2;
	public static final int ANGLE_90			= 3;
	public static final int ANGLE_113			= 4;
	public static final int ANGLE_135			= 5;
	/**
	 * ANGLE_180 has the same value as ANGLE_0, so Rotate handles both in one case.
	 */
	public static final int ANGLE_180			= 0;

    // внутренние индексы углов
    private static final int ANGLE_INDEX_1 		= 0;
    private static final int ANGLE_INDEX_2 		= 1;
    private static final int ANGLE_INDEX_3 		= 2;
    private static final int ANGLE_INDEX_4 		= 3;
    private static final int ANGLE_INDEX_5 		= 4;
    private static final int ANGLE_INDEX_6 		= 5;
    private static final int ANGLE_INDEX_7 		= 6;
    private static final int ANGLE_INDEX_8 		= 7;
    private static final int ANGLE_INDEX_9 		= 8;
    private static final int ANGLE_INDEX_10 	= 9;
    private static final int ANGLE_INDEX_11 	= 10;
    private static final int ANGLE_INDEX_12 	= 11;
    
	// ИД ТАЙЛА НА ПОЛОСЕ ТАЙЛОВ
	public int TileIndex;
	
	// ПЕРЕМЕННЫЕ ОПИСАНИЯ ГЕОМЕТРИИ
	public int X; public int Y; public int Z;
	
	// РАЗМЕРЫ ТАЙЛА
	public int W; public int H;
	

	// КООРДИНАТЫ (СТОЛБЕЦ, СТРОКА) РОМБИКА ТАЙЛА 
	// НА ИЗОМЕТРИЧЕСКОЙ СЕТКЕ.
	public int[] rcLogicalCell;

	// ПЕРЕМЕННЫЕ СОСТОЯНИЯ ПРЕОБРАЗОВАНИЙ
    public int AngleState;							// ТЕКУЩИЙ УГОЛ ПОВОРОТА (моделируемый)	

	// СЛОЙ В ПОРЯДКЕ РЕНДЕРИНГА
	public int Layer; 
    
    // ИНДЕКС ТЕКУЩЕЙ КАРТИНКИ В СТРОКЕ ИЗОМ-ПОВОРОТОВ
    public int iAngleImgIndex;
	
	// КОЛИЧЕСТВО обычных (не поворотных) тайлов в ряду (по Х)
	public static int TILES_COUNT_X = 0;	
	
	/**
	 * Horizontal offset of the top face from iAbsX, set by Rotate; Y is the vertical offset shared
	 * by the top face and the side.
	 */
	private int iX;
	/**
	 * Horizontal offset of the side image from iAbsX, placed right of the tile for ANGLE_0 to
	 * ANGLE_67 and left of it for ANGLE_113 and ANGLE_135.
	 */
	private int iSideFaceX;
	public int iSideFaceW;
	
	/**
	 * Becomes false only through Rotate(ANGLE_90); the other cases set it back to true.
	 */
	private boolean bDrawTile;
	
	private boolean bVisible;
	/**
	 * Defaults to false, so no side is drawn until setDrawSides(true) is called.
	 */
	private boolean bDrawSides;
	
	/**
	 * The cell array is copied element by element, so later changes to the caller's array do not
	 * move the mesh; Z is left at 0 here.
	 */
	public Mesh(int tileIndex , int w , int h , int[] rcLogCell)
    {
        _instance = this;
		W = w;
		H = h;
		TileIndex = tileIndex;		
		
        AngleState = ANGLE_0;
		bDrawTile = true;
        iAngleImgIndex = TYPE_IMG_0;
        
        rcLogicalCell = new int[rcLogCell.length];
        for(int i = 0 ; i < rcLogCell.length ; i++)
        	rcLogicalCell[i] = rcLogCell[i];
        							
						
		bVisible = true;
    }
	
	/**
	 * This constructor and the one below leave rcLogicalCell null, so updateRCCell must run before
	 * Rotate indexes it.
	 */
	public Mesh(int tileIndex)
    {
        _instance = this;
		TileIndex = tileIndex;
		
        AngleState = ANGLE_0;
		bDrawTile = true;
        iAngleImgIndex = TYPE_IMG_0;
        
		bVisible = true;
    }
        
    public Mesh()
    {
        _instance = this;
        
        AngleState = ANGLE_0;
		bDrawTile = true;
        iAngleImgIndex = TYPE_IMG_0;
        
		bVisible = true;
    }
        
    public void updateRCCell(int[] rcLogCell)
    {
        rcLogicalCell = new int[rcLogCell.length];
        for(int i = 0 ; i < rcLogCell.length ; i++)
        	rcLogicalCell[i] = rcLogCell[i];
    }
    
    public void setVisible(boolean bFlag)
    {
    	bVisible = bFlag;
    }
    
    public boolean getVisible()
    {
    	return bVisible;
    }
    
    public void setDrawSides(boolean bFlag)
    {
    	bDrawSides = bFlag;
    }
    
    public boolean getDrawSides()
    {
    	return bDrawSides;
    }
        
    ////////////////////////////////////////////////////////////////////////
	// НАЗНАЧЕНИЕ И ПОВОРОТ МЕШУ
    ////////////////////////////////////////////////////////////////////////
	public void Rotate(int iNewAngleState , boolean bTileDirection)
	{
		// An angle value outside the cases reaches default and leaves all state unchanged. Only
		// the ANGLE_0 case reads bTileDirection or assigns Y; the other angles keep the Y from an
		// earlier Rotate.
		switch(iNewAngleState)
		{
		case ANGLE_0:
			iAngleImgIndex = TYPE_IMG_0;
            iSideFaceW = 3;
            if (bTileDirection)
            {
            	// W/2 and Z/2 use integer division. Example: cell (3,2), W=32, H=16, Z=8 gives
            	// iX=48-4=44, Y=16-4=12, side at 76; with bTileDirection false it gives iX=52,
            	// Y=20.
            	iX = ((rcLogicalCell[0] * (W / 2)) - (Z / 2));
                Y = ((rcLogicalCell[1] * (H / 2)) - (Z / 2));
            }
            else
            {
            	iX = ((rcLogicalCell[0] * (W / 2)) + (Z / 2));
                Y = ((rcLogicalCell[1] * (H / 2)) + (Z / 2));
            }

            // The side face starts at the tile's right edge.
            iSideFaceX = (iX + W);
            bDrawTile = true;
			break;
		case ANGLE_45:			
			iAngleImgIndex = TYPE_IMG_45;
            iSideFaceW = 2;
            iX = ((rcLogicalCell[0] * (W / 2)) - (Z / 2));
            iSideFaceX = (iX + W);
            bDrawTile = true;
			break;
		case ANGLE_67:			
			iAngleImgIndex = TYPE_IMG_67;
            iSideFaceW = 4;
            iX = ((rcLogicalCell[0] * (W / 2)) - (Z / 2));
            iSideFaceX = (iX + W);
            bDrawTile = true;
			break;
		case ANGLE_90:			
			// тайл не рисуется, только бока
			iAngleImgIndex = -1;
            iSideFaceW = 6;
            // Columns here are spaced by half the side width (3 pixels) instead of W/2; column 3
            // with Z=8 gives 9-4=5.
            iX = ((rcLogicalCell[0] * (iSideFaceW / 2)) - (Z / 2));
            iSideFaceX = iX;
            bDrawTile = false;			
			break;
        case ANGLE_113:
        	iAngleImgIndex = TYPE_IMG_67;
            iSideFaceW = 4;
            // The side face comes first and the tile starts right after it. Example for ANGLE_135:
            // column 3, W=32, Z=8 gives side 52, tile 54.
            iSideFaceX = ((rcLogicalCell[0] * (W / 2)) + (Z / 2));
            iX = iSideFaceX + iSideFaceW;
            bDrawTile = true;
			break;
		case ANGLE_135:
        	iAngleImgIndex = TYPE_IMG_45;
            iSideFaceW = 2;
            iSideFaceX = ((rcLogicalCell[0] * (W / 2)) + (Z / 2));
            iX = iSideFaceX + iSideFaceW;
            bDrawTile = true;
			break;
		default:
			break;
		}	    	
	}
    	    
	public void Draw(Graphics g , Image imgTiles , Image imgSides , boolean bFlag , int iAbsX , int iAbsY)
	{
		if (!bVisible) return;
		
		// The source region depends only on TileIndex; iAngleImgIndex is not read here. Transform
		// 0 copies the W×H region unrotated.
		if (bDrawTile && imgTiles != null)
		{	        
			// РИСУЕМ ТАЙЛ
			g.drawRegion(imgTiles , tileU(TileIndex) , tileV(TileIndex) , W , H, 0,  iAbsX + iX , iAbsY + Y , 0);
		}
		
		// The side image is anchored at the side face's corner (iSideFaceX, Y). Anchor 0 is
		// top-left in MIDP.
		if (bDrawSides && imgSides != null)
		{	
			// РИСУЕМ БОЧИНКУ
			g.drawImage(imgSides, iAbsX + iSideFaceX, iAbsY + Y, 0);
		}
	}

	/**
	 * The strip is laid out row by row with TILES_COUNT_X tiles per row. Example: TILES_COUNT_X=8,
	 * index 11, W=32, H=16 gives u=96, v=16.
	 */
	private int tileU( int index ) { return (W * (index % TILES_COUNT_X)); }
	private int tileV( int index ) { return (H * (index / TILES_COUNT_X)); }
}
