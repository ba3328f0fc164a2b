/**
 * Requests garbage collection over and over, with either a sleep or a thread yield between
 * requests.
 */
public final class MemoryUtil {
    // Never returns: the chosen action is repeated forever.
    public static void collectGarbage(final int mode) {
        final long safeWaitMs = 10L;

        while (true) {
            // Any mode other than 0 or 2 matches no case, so the loop spins without collecting.
            switch (mode) {
                case 0:
                    System.gc();
                    try {
                        Thread.sleep(safeWaitMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    System.gc();
                    Thread.yield();
                    break;
            }
        }
    }
}
