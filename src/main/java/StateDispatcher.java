public final class StateDispatcher {
    public static void applyState(final int state) {
        // The state value is passed on unchanged as the sound number.
        GameCanvas.playSound(state);
    }

    public static void refresh() {
        GameCanvas.stopSound();
    }

    /**
     * Events other than 0 and 1 are ignored.
     */
    public static void handleEvent(final int event) {
        if (event == 0) GameCanvas.toggleSound();
        else if (event == 1) GameCanvas.toggleVibration();
    }
}
