/*
 * Holds the tile meshes of one pyramid level, centres the level's bounding area on the screen and
 * draws the tiles layer by layer. A constructor that takes a count allocates the tile arrays,
 * initVolume sets the tile sizes and the logical volume, addMesh fills the slots one after
 * another, and initZFields must then run so that Render can walk the per-layer index lists. Every
 * constructor stores the new object in the static _instance. Rotate passes the new angle to each
 * mesh and then recomputes the centring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level extends Object {

//***********************************************************************
//*    STATIC
//***********************************************************************
    
    
    public static final int GS_TILE_W = 1;
    public static final int GS_TILE_H = 2;

    /**
     * Every constructor overwrites this field, so it always refers to the most recently created
     * Level.
     */
    public static Level _instance;

    public static final int BIND_POINT_LEFT = 1;
    public static final int BIND_POINT_TOP = 2;
        
//***********************************************************************
//*    DYNAMIC
//***********************************************************************
        
    /** Ширина тайла, т.е. лицевой стороны куба. */
    private int iTileW = 0;
    /** Высота тайла, т.е. лицевой стороны куба. */
    private int iTileH = 0;
    /** Высота (вглубь) тайла. */
    private int iTileZH = 0;
    /** Отступ уровня слева. */
    public int iLeft = 0;
    /** Отступ уровня сверху. */
    public int iTop = 0;
    /** Общая ширина уровня. */
    private int iWidth = 0;
    /** Общая высота уровня. */
    private int iHeight = 0;
    /**
     * These stay 0 unless the three-argument constructor is used. With a zero screen size, iLeft
     * becomes -iWidth / 2.
     */
    private int iScreenW = 0;
    private int iScreenH = 0;
    public Mesh[] _Tiles = null;
    public Mesh[] _TilesDraw = null;
    /**
     * The number of filled slots in _Tiles, which is also the index of the next slot addMesh will
     * fill.
     */
    public int iMeshCount = 0;
    /** Длина уровня по X  */
    private int iVolumeX = 0;
    /** Длина уровня по Y  */
    private int iVolumeY = 0;
    /** Длина уровня по Z  */
    private int iVolumeZ = 0;
    /**
     * iZTiles[z][k] is the _Tiles index of the k-th tile on layer z; only the first
     * iZTilesCount[z] entries of each row are valid.
     */
    public int[][] iZTiles = null;
    public int[] iZTilesCount = null;

    
/***********************************************************************
 */    
    public Level()
    {
        _instance = this;
        iMeshCount = 0;
    }

    public Level(int iMeshCount)
    {
        _instance = this;
        _Tiles = new Mesh[iMeshCount];
        _TilesDraw = new Mesh[iMeshCount];
        this.iMeshCount = 0;
    }        
    
    public Level(int iMeshCount, int iScreenW, int iScreenH)
    {
        _instance = this;
        _Tiles = new Mesh[iMeshCount];
        _TilesDraw = new Mesh[iMeshCount];
        this.iMeshCount = 0;
        this.iScreenW = iScreenW;
        this.iScreenH = iScreenH;
    }
            
/***********************************************************************
 */   
    public int getTilesCount() {
        // Returns the capacity of the array, not iMeshCount, so slots that have not been filled
        // yet are counted too.
        if (_Tiles != null)
            return _Tiles.length;
        else
            return 0;
    }
    
/***********************************************************************
 */ 
    public void initVolume(int X, int Y, int Z, int TileW, int TileH, int TileZH)
    {
        iTileW = TileW;
        iTileH = TileH;
        iTileZH = TileZH;

        // Logical cells step in half tiles, so the volume is halved when converted to pixels. For
        // example, X = 17 and TileW = 28 give iVolumeX = 18 and a width of 9 * 28 = 252. Y = 11
        // and TileH = 38 give a height of 6 * 38 = 228.
        iVolumeX = X + 1;
        iVolumeY = Y + 1;
        iVolumeZ = Z;
        
        iHeight = iVolumeY/2 * iTileH;
        iWidth = iVolumeX/2 * iTileW;
        
        iLeft = iScreenW / 2 - iWidth / 2;
        iTop = iScreenH / 2 - iHeight / 2;
    }    

/***********************************************************************
 */ 
    public void initZFields() {
        // Every slot of _Tiles must be filled, since Layer is read from each one. Each row is
        // sized to the full tile count so that a layer holding all tiles still fits. The arrays
        // are reallocated on each call, so counts do not pile up between calls. Tiles whose Layer
        // is outside 0 to iVolumeZ - 1 are left out of every list.
        iZTiles = new int[iVolumeZ][_Tiles.length];
        iZTilesCount = new int[iVolumeZ];

        for (int i_Z = 0; i_Z < iVolumeZ; i_Z ++) {
            int k = 0;
            for (int i_Tile = 0; i_Tile < _Tiles.length; i_Tile++) {
                if (_Tiles[i_Tile].Layer == i_Z) {
                    iZTiles[i_Z][k] = i_Tile;
                    iZTilesCount[i_Z] ++;
                    k++;
                }
            }
        }
        
        
    }
    
    /***********************************************************************
     */ 
    public void addMesh(int tileIndex, int HX, int HY, int HZ)  {
        // A slot that is already filled is skipped without advancing the count. HX, HY and HZ are
        // not read. Adding past the capacity throws ArrayIndexOutOfBoundsException.
        if (_Tiles[iMeshCount] != null) {
            return;
        }
        _Tiles[iMeshCount] = new Mesh(tileIndex);
        iMeshCount++;
        return;
        
    } 
    
    /***********************************************************************
     */ 
    public void addMesh(int tileIndex, int[] rcLogicalCell, int tilesCountX)  {
        if (_Tiles[iMeshCount] != null) {
            return;
        }

        // A null cell returns before the slot is used, so the count does not advance.
        if (rcLogicalCell == null) {
            return;
        }
        
        _Tiles[iMeshCount] = new Mesh(tileIndex, iTileW, iTileH, rcLogicalCell);
        
        // Y moves in half-tile steps: with iTileH = 38, a cell y of 3 gives 3 * 19 = 57. Z and
        // Layer both come from the cell's third entry.
        _Tiles[iMeshCount].Y = rcLogicalCell[1] * (iTileH / 2);
        _Tiles[iMeshCount].Z = rcLogicalCell[2] * (iTileZH);
        _Tiles[iMeshCount].Layer = rcLogicalCell[2];
        // TILES_COUNT_X is static and shared by all meshes, so the value passed with the most
        // recent add is the one every mesh sees.
        Mesh.TILES_COUNT_X = tilesCountX;
        _Tiles[iMeshCount].setDrawSides(true);
        iMeshCount++;
        return;
        
    } 
    
    public void hideTile(int index) {
        
        // Missing arrays or empty slots are ignored, but an index outside the array still throws.
        if (_Tiles == null || _Tiles[index] == null) return;
        _Tiles[index].setVisible(false);
        
    }
    
    public void showTile(int index) {
        
        if (_Tiles == null || _Tiles[index] == null) return;
        _Tiles[index].setVisible(true);
        
    }
    
/***********************************************************************
 */
    public void Render(Graphics g, Image imgTiles, Image imgBackground, Image imgSides, 
                       int layerStart, int layerEnd, boolean bBackgroundRowsFirst) {

        // Ascending mode draws layers layerStart up to layerEnd - 1. Descending mode draws from
        // layerStart down to layerEnd inclusive. For example, 0 and 4 ascending give layers 0, 1,
        // 2, 3, and 3 and 0 descending give 3, 2, 1, 0. Layers drawn later cover earlier ones.
        int iDiff = +1;
        if (!bBackgroundRowsFirst) {
            iDiff = -1;
        }
        
        // The background is drawn centred before the null check, so it appears even when there are
        // no tiles.
        g.drawImage(imgBackground, iScreenW / 2 - imgBackground.getWidth() / 2, iScreenH / 2 - imgBackground.getHeight() / 2, 0);
                            
        if (_Tiles == null) return;

        int i_Tile = 0;
        
        for (int i_row = layerStart; 
         (bBackgroundRowsFirst && (i_row < layerEnd)) || (!bBackgroundRowsFirst && (i_row >= layerEnd)); 
         i_row += iDiff) {
            
            // Needs initZFields to have run after the meshes were added; within a layer, tiles are
            // drawn in ascending _Tiles index order.
            for (int j = 0; j < iZTilesCount[i_row]; j++) {
                i_Tile = iZTiles[i_row][j];
                _Tiles[i_Tile].Draw(g, imgTiles, imgSides,bBackgroundRowsFirst,iLeft,iTop);
            }
        }
    }
/***********************************************************************
 */
    public void Rotate(int iNewAngleState, boolean bTileDirection) {
        if (_Tiles == null) return;
    
        for (int i_Tile = 0; i_Tile < _Tiles.length; i_Tile++) {
            if (_Tiles[i_Tile] != null) {
                _Tiles[i_Tile].Rotate(iNewAngleState, bTileDirection);
            }
        }

        // Uses the same formulas as initVolume on the stored volume, so the centring is recomputed
        // after the meshes rotate.
        iWidth = iVolumeX/2 * iTileW;
        iHeight = iVolumeY/2 * iTileH;

        iLeft = iScreenW / 2 - iWidth / 2;
        iTop = iScreenH / 2 - iHeight / 2;

    }

    private void View(int iDX, int iDY) {
    }    
/***********************************************************************
 */
    private void Invert()
    {
        int tX;
        
        for (int i_Tile = 0; i_Tile < _Tiles.length; i_Tile++)
        {
          // For z this works out to iVolumeZ - z: with iVolumeZ = 5, layer 1 becomes 4 and layer 4
          // becomes 1.
          tX = _Tiles[i_Tile].rcLogicalCell[2] - 1;
          tX = iVolumeZ - tX - 1;
          
          _Tiles[i_Tile].rcLogicalCell[2] = tX; 

          tX = _Tiles[i_Tile].rcLogicalCell[0] - 1;
          // This simplifies to iVolumeX - x - 2: with iVolumeX = 18, x = 0 becomes 16 and x = 16
          // becomes 0, which mirrors x inside the volume.
          tX = iVolumeX - 1 - tX - 2;
          _Tiles[i_Tile].rcLogicalCell[0] = tX;
        }
    }
    
    private void InvertY()
    {
        int tX;
        
        for (int i_Tile = 0; i_Tile < _Tiles.length; i_Tile++)
        {
          tX = _Tiles[i_Tile].rcLogicalCell[2] - 1;
          tX = iVolumeZ - tX - 1;
          
          _Tiles[i_Tile].rcLogicalCell[2] = tX; 

          tX = _Tiles[i_Tile].rcLogicalCell[1] - 1;
          // Same mirroring as Invert, but applied to y: the new y is iVolumeY - y - 2. With
          // iVolumeY = 12, y = 0 becomes 10.
          tX = iVolumeY - 1 - tX - 2;
          _Tiles[i_Tile].rcLogicalCell[1] = tX;
        }
    }
}
