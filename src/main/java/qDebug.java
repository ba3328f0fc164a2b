/**
 * All flags are compile-time false constants, so code under if (qDebug.FLAG) is left out by the
 * compiler. The methods below have empty bodies. Calls do nothing, but their arguments, such as
 * concatenated strings, are still evaluated.
 */
public class qDebug
{
    // включение отладочных операторов
    public static final boolean        DEBUG        = false;

    // включать только тестовые функции
    public static final boolean        TEST         = false;

    // включение отладочных операторов - вывод сообщений
    public static final boolean        TRACE        = false;

    // включение отладочных операторов - результат "чистой" компиляции
    public static final boolean        ERROR        = false;

    // включение отладочных операторов - вывод сообщений на этапе динамики
    public static final boolean        WARNING      = false;

    // дублировать в Трассировке на экрана (консоль Трассировки на экране должна быть заранее включена)
    public static final boolean        SCREEN       = false;




    // замена для делегаты (может содержать пустую строку)
    public static String _sScreenTrace = "";
    public static long   _iDebugTime;

    public static final void toScreen( String strLog )
    {
    }

    public static final void trace( String strLog )
    {
    }

    public static final void check_warning( boolean f, String msg )
    {
    }

    public static final void warning( String strLog )
    {
    }

    public static final void check_error( boolean f, String msg )
    {
    }

    public static final void error( String strLog )
    {
    }



    public static void trace_array_u( byte[] data, int ofs, int len )
    {
    }

    public static void trace_array( int[] data, int ofs, int len )
    {
    }


    public static void trace_array( short[] data, int ofs , int len )
    {
    }

    public static void trace_array( byte[] data, int ofs , int len )
    {
    }

    public static void trace_array( short[] data, int count )
    {
    }

    public static void trace_array( int[] data, int count )
    {
    }
};
