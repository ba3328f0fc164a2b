/**
 * Static front end for sound. play and stop forward straight to C, and reverse sends the music or
 * effects type to its matching C call while ignoring any other type.
 */
public class Media {

    public static final int TYPE_MUSIC = 0;         // фоновая музыка
    public static final int TYPE_EFFECTS = 1;       // звуковые эффекты
   
/******************************************************************************
 */
    public static void load(int type) {
    }
    
/******************************************************************************
 */    
    public static void play(int parameter) {
        C.Snd_sndPlay(parameter);
    }


/******************************************************************************
 */

    public static void stop() {
        C.Snd_sndStop();
    }
    
/******************************************************************************
 */
    public static void reverse(int type) {
        if (type == TYPE_MUSIC) {
            C.Snd_reverseMusic();
        }
        else if (type == TYPE_EFFECTS) {
            C.Snd_reverseEffect();
        }
    }
}
