public final class Playback {
  public static void playStage(final int n) {
    GameCanvas.playSound(n);
  }

  /**
   * 0 toggles sound and 1 toggles vibration; any other code does nothing.
   */
  public static void dispatch(final int n) {
    if (n == 0) {
      GameCanvas.toggleSound();
    } else {
      if (n == 1) {
        GameCanvas.toggleVibration();
      }
    }
  }
}
