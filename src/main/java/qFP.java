/*
 * Fixed-point arithmetic with 12 fractional bits (ONE = 4096), plus a cosine table. init must run
 * before fp_cos or fp_sin: it reads 91 ints from the "/cos" resource through GameVisual's stream
 * and shifts each right by 4. fp_cos folds the absolute angle modulo 2·PI and rounds the folded
 * value to a table index; fp_cos(0) folds to 12867 and uses index 3.
 */
import java.io.IOException;

public class qFP
{
    public static final int SHIFT      = 12;
    public static final int SHIFT2     = SHIFT >> 1;
    public static final int ONE        = 1 << SHIFT;
    public static final int HALF       = ONE >> 1;

    public static final int PI         = 12867;                             // 3.14159f * ( 1 << SHIFT )

    public static final int[]  _cos   = new int[ 91 ];


    public static final void init()
    {
        try
        {
            GameVisual.Utils_setFileStream( "/cos" );

            for ( int i = 0; i <= 90; i++ )
            {
                _cos[ i ] = GameVisual.Utils__dis.readInt() >> 4;
            }
        }
        catch ( IOException e )
        {
            // On a read failure the trace is printed and the entries not yet read stay 0.
            e.printStackTrace();
        }
    }

    public static final float toFloat( int iFp )
    {
        return (float)iFp / ONE;
    }

    public static final int toInt( int iFp )
    {
        return iFp >> SHIFT;
    }

    public static final int toRoundInt( int iFp )
    {
        // Adding HALF rounds to the nearest integer: 6144 (1.5) becomes 8192 >> 12 = 2.
        return ( iFp + HALF ) >> SHIFT;
    }

    public static final int toFP( int i )
    {
        return i << SHIFT;
    }

    public static final int fp_add( int a, int b )
    {
        return a + b;
    }

    public static final int fp_sub( int a, int b )
    {
        return a - b;
    }

    public static final int fp_mulK( int x, int k )
    {
        return x * k;
    }

    public static final int fp_divK( int x, int k )
    {
        return x / k;
    }
    
    // каждый множитель сдвигается на половину SHIFT, чтобы произведение не переполнилось
    public static final int fp_mul( int a, int b )
    {
          // Each factor loses its low 6 bits. Example: 1.5·2 gives 6144>>6=96 times 8192>>6=128,
          // which is 12288 = 3.0.
          return ( a >> SHIFT2 ) * ( b >> SHIFT2 );     
    }

    public static final int fp_div( int a, int b )
    {
        // Widening to long keeps a << 12 from overflowing; b = 0 throws ArithmeticException.
        return (int) ( ( ((long) a) << SHIFT ) / b );
    }

    public static final int fp_mod( int a, int b )
    {
        return a % b;
    }
  
    public static final int int_div( int a, int b )
    {
        return a / b;
    }
    
    
    public static final int fp_cos( int i )
    {
        int iT = PI;
        if ( i < 0 )
        {
            i = -i;
        }
        i = i % ( iT * 2 );
        if ( i > 19300 )
        {
            i = iT * 2 - i;
        }
        else
        {
            i = iT - i < 0 ? -( iT - i ) : iT - i;
        }
        return _cos[ ( i + HALF ) >> SHIFT ];
    }

    public static final int fp_sin( int i )
    {
        // 6433 is PI/2 rounded down, which shifts the angle so that the cosine table yields the
        // sine.
        return fp_cos( i + 6433 );
    }

    public static final int fp_cosR( int i, int iR )
    {
        return fp_mul( iR, fp_cos( i ) );
    }

    public static final int fp_sinR( int i, int iR )
    {
        return fp_mul( iR, fp_sin( i ) );
    }

};
