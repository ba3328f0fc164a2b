/**
 * Forwards sound playback, stopping and the sound or vibration toggles straight to GameCanvas
 * static methods, keeping no state of its own.
 */
public final class StateDispatcher {
    public static void playSound(final int sound) {
        GameCanvas.playSound(sound);
    }

    public static void stopSound() {
        GameCanvas.stopSound();
    }

    /**
     * Indexes other than 0 and 1 are ignored.
     */
    public static void toggle(final int index) {
        if (index == 0) GameCanvas.toggleSound();
        else if (index == 1) GameCanvas.toggleVibration();
    }
}
