public final class Dispatcher {

    public static void dispatch(int event) {
        GameCanvas.playSound(event);
    }

    public static void refresh() {
        GameCanvas.stopSound();
    }

    /**
     * Index 0 toggles sound and index 1 toggles vibration; any other index does nothing.
     */
    public static void select(int index) {
        if (index == 0) {
            GameCanvas.toggleSound();
        } else if (index == 1) {
            GameCanvas.toggleVibration();
        }
    }

}
