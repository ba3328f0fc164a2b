/**
 * tick counts calls, and the first call in each new wall-clock second stores that count, at least
 * 1, in fps; the very first call does this too, replacing the initial 10 with 1.
 */
public final class FpsCounter {
  private static long lastSecond;

  private static int frameCount;

  public static int fps;

  static {
    FpsCounter.frameCount = 0;
    FpsCounter.lastSecond = 0L;
    FpsCounter.fps = 10;
  }

  public static void tick() {
    ++FpsCounter.frameCount;
    final long n;
    if ((n = System.currentTimeMillis() / 1000L) != FpsCounter.lastSecond) {
      FpsCounter.fps = Math.max(1, FpsCounter.frameCount);
      FpsCounter.frameCount = 0;
      FpsCounter.lastSecond = n;
    }
  }
}
