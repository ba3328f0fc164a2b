// настройки проекта
public class qCfg
{
    // основные возможности
    public static final int MASK_ENGINE_3D          = 1 << 15;
    /**
     * Engine masks sit in bits 15 and 14; each engine constant combines its mask with a low
     * variant number.
     */
    public static final int MASK_ENGINE_2D          = 1 << 14;

    // движки
    public static final int ENGINE_M3G              = MASK_ENGINE_3D;
    public static final int ENGINE_MASCOT_V3        = MASK_ENGINE_3D | 1;
    public static final int ENGINE_MIDP2            = MASK_ENGINE_2D;


    /**
     * Selects the MIDP 2D engine.
     */
    public static final int ENGINE                  = ENGINE_MIDP2;

};
