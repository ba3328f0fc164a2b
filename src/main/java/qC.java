// ЭНУМЕРАТОРЫ ДЛЯ ДОСТУПА К КОМПОНЕНТАМ ВЕКТОРОВ В МАССИВАХ
public class qC
{
    // (integer) X,Y,Z - компоненты векторов и др. величин
    public static final byte        X = 0;
    /**
     * X, Y and Z index the components of a three-element vector array, for example v[qC.Y].
     */
    public static final byte        Y = 1;
    public static final byte        Z = 2;
    
    // (integer) XYZ-BOUNDS - массивы n(n=2,3, dim) координат граничных точек (boundary points)
    public static final byte       X1 = 0;
    /**
     * Bounds arrays keep min then max for each axis: X at 0/1, Y at 2/3, Z at 4/5;
     * qUtils.unionRect reads and writes boxes through these indexes.
     */
    public static final byte       X2 = 1;
    public static final byte       Y1 = 2; 
    public static final byte       Y2 = 3;
    public static final byte       Z1 = 4;
    public static final byte       Z2 = 5;
    
    // пустые, инициализированные массивы по умолчанию
    public static final int[]  INT_BND2_EMPTY = new int[]{ Integer.MAX_VALUE, Integer.MIN_VALUE,
                                                           Integer.MAX_VALUE, Integer.MIN_VALUE }; 
    /**
     * Min starts at MAX_VALUE and max at MIN_VALUE, so the first min/max union with a real box
     * gives that box unchanged. These final arrays are still mutable and are shared by every user
     * of the constant.
     */
    public static final int[]  INT_BND3_EMPTY = new int[]{ Integer.MAX_VALUE, Integer.MIN_VALUE,
                                                           Integer.MAX_VALUE, Integer.MIN_VALUE,
                                                           Integer.MAX_VALUE, Integer.MIN_VALUE }; 

    /**
     * The short variants use the same layout for short[] boxes such as those unionRect builds.
     */
    public static final short[]  SHORT_BND2_EMPTY = new short[]{ Short.MAX_VALUE, Short.MIN_VALUE,
                                                           Short.MAX_VALUE, Short.MIN_VALUE };                                
    public static final short[]  SHORT_BND3_EMPTY = new short[]{ Short.MAX_VALUE, Short.MIN_VALUE,
                                                           Short.MAX_VALUE, Short.MIN_VALUE,
                                                           Short.MAX_VALUE, Short.MIN_VALUE };                                                                                                                                                                           
};
