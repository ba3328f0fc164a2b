/**
 * Helpers for copying arrays and merging boxes. copy writes all of src into dst, allocating dst
 * when it is null, and returns null for a null src; a given dst must be at least src.length long.
 * unionRect widens box a by box b, read from offset bndOfs and shifted by (dx, dy, dz), into dst.
 */
public class qUtils
{
    public static int[] copy( int[] dst, int[] src )
    {
        if ( src == null )
        {
            return null;
        }

        if ( dst == null )
        {
            dst = new int[ src.length ];
        }

        System.arraycopy( src, 0, dst, 0, src.length );
        return dst;
    }


    public static short[] copy( short[] dst, short[] src )
    {
        if ( src == null )
        {
            return null;
        }

        if ( dst == null )
        {
            dst = new short[ src.length ];
        }

        System.arraycopy( src, 0, dst, 0, src.length );
        return dst;
    }



    // объединение двух брутто-box-параллелограмов, для XYZ
    public static short[] unionRect( short[] dst, short[] a, short[] b, int bndOfs, int dx, int dy, int dz )
    {
        if ( dst == null )
        {
            dst = new short[ 6 ];
        }

        // dst may be a itself, since each slot of a is read before that slot is written; the
        // results are cast to short.
        dst[ qC.X1 ] = (short) Math.min( a[ qC.X1 ], b[ bndOfs + qC.X1 ] + dx );
        dst[ qC.X2 ] = (short) Math.max( a[ qC.X2 ], b[ bndOfs + qC.X2 ] + dx );

        dst[ qC.Y1 ] = (short) Math.min( a[ qC.Y1 ], b[ bndOfs + qC.Y1 ] + dy );
        dst[ qC.Y2 ] = (short) Math.max( a[ qC.Y2 ], b[ bndOfs + qC.Y2 ] + dy );

        dst[ qC.Z1 ] = (short) Math.min( a[ qC.Z1 ], b[ bndOfs + qC.Z1 ] + dz );
        dst[ qC.Z2 ] = (short) Math.max( a[ qC.Z2 ], b[ bndOfs + qC.Z2 ] + dz );

        return dst;
    }
};
