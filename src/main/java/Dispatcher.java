/**
 * Static pass-through that forwards sound playback, stopping and setting toggles to GameCanvas.
 */
public final class Dispatcher {

    public static void playSound(int sound) {
        GameCanvas.playSound(sound);
    }

    public static void stopSound() {
        GameCanvas.stopSound();
    }

    /**
     * Index 0 selects sound, 1 vibration; other indexes do nothing.
     */
    public static void toggle(int index) {
        if (index == 0) {
            GameCanvas.toggleSound();
        } else if (index == 1) {
            GameCanvas.toggleVibration();
        }
    }

}
