/**
 * Forwards sound playback to GameCanvas; toggle flips sound for 0 and vibration for 1, and ignores
 * other values.
 */
public final class Playback {
  public static void playSound(final int sound) {
    GameCanvas.playSound(sound);
  }

  public static void toggle(final int setting) {
    if (setting == 0) {
      GameCanvas.toggleSound();
    } else {
      if (setting == 1) {
        GameCanvas.toggleVibration();
      }
    }
  }
}
