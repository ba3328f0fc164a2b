/*
 * Static hub for the scene: shared fields hold the root figure, camera, renderable list and
 * viewport, and scene and stage calls are forwarded to Renderer3D. It also offers 12-bit
 * fixed-point conversions, console logging, array dumps, and array copy and bounds-merge helpers.
 * updateFrame resets the root, renders, and then clears the camera node's dirty flag.
 */
import java.util.Vector;

public final class Engine {
  private static int ticks = 0;

  /**
   * Raw Vector whose elements getRenderable casts to Node3D; it stays null until resetScene runs.
   */
  public static Vector renderables;

  public static Figure root;

  public static Size camera;

  public static int viewX;

  public static int viewY;

  public static int viewWidth;

  public static int viewHeight;

  /**
   * Heap in use is total memory minus free memory, read by two separate Runtime calls; the int
   * cast wraps once usage passes Integer.MAX_VALUE bytes.
   */
  public static int usedMemory() {
    final long n =
        Runtime.getRuntime().freeMemory();
    return (int) (Runtime.getRuntime().totalMemory() - n);
  }

  public static final void printLine(final String s) {
    System.out.println(s);
  }

  /**
   * Prints a prefixed warning only when b is false, and the caller carries on either way.
   */
  public static final void warnUnless(final boolean b, final String s) {
    if (!b) {
      warn(s);
    }
  }

  private static void warn(final String s) {
    printLine(new StringBuffer().append("warning: ").append(s).toString());
  }

  /**
   * Like warnUnless, this only prints, so execution continues after a failed check.
   */
  public static final void errorUnless(final boolean b, final String s) {
    if (!b) {
      error(s);
    }
  }

  public static final void error(final String s) {
    printLine(new StringBuffer().append("error: ").append(s).toString());
  }

  /**
   * Prints groupSize values per group and groupsPerLine groups per line, so (3, 3) prints 9 per line.
   */
  public static void printIntArray(final int[] array, final int groupsPerLine, final int groupSize) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      // A full line holds groupSize * groupsPerLine values, so with (3, 3) the line breaks after
      // indices 8, 17 and so on, and three spaces follow indices 2 and 5. A zero product throws
      // ArithmeticException.
      if (i % (groupSize * groupsPerLine) == groupSize * groupsPerLine - 1) {
        System.out.println("");
      } else if (i % groupSize == groupSize - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printShortArray(final short[] array, final int groupsPerLine, final int groupSize) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % (groupSize * groupsPerLine) == groupSize * groupsPerLine - 1) {
        System.out.println("");
      } else if (i % groupSize == groupSize - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printByteArray(final byte[] array, final int groupsPerLine, final int groupSize) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % (groupSize * groupsPerLine) == groupSize * groupsPerLine - 1) {
        System.out.println("");
      } else if (i % groupSize == groupSize - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printShortRows(final short[] array, final int perLine) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      // Breaks the line after every perLine values, with no inner grouping; a perLine of 0 throws
      // ArithmeticException.
      if (i % perLine == perLine - 1) {
        System.out.println("");
      }
    }
    System.out.println("}");
  }

  /**
   * Values carry 12 fraction bits, and the arithmetic shift floors, so 6144 (1.5) gives 1 and -1
   * gives -1.
   */
  public static final int fixedToInt(final int n) {
    return n >> 12;
  }

  /**
   * Precedence makes this (n + 64) >> 12. Since 64 is 1/64 of a unit, 4032 gives 1 but 4031 gives
   * 0.
   */
  public static final int fixedToIntRounded(final int n) {
    return n + 64 >> 12;
  }

  /**
   * Multiplies by 4096, so inputs outside -524288..524287 overflow int.
   */
  public static final int intToFixed(final int n) {
    return n << 12;
  }

  public static final int divToFixed(final int n, final int n2) {
    // Widening to long keeps n << 12 from overflowing. For example, (1, 2) gives 2048, which is
    // 0.5. The quotient truncates toward zero, and an n2 of 0 throws ArithmeticException.
    return (int) (((long) n << 12) / n2);
  }

  /**
   * Fills target when one is given, and it must be at least as long as source; otherwise it
   * allocates. A null source returns null. Callers must keep the result.
   */
  public static int[] copyInts(final int[] target, final int[] source) {
    final int[] result;
    if (source == null) {
      result = null;
    } else {
      result = ((target == null) ? new int[source.length] : target);
      // A longer target keeps its slots past source.length, and a shorter one throws
      // ArrayIndexOutOfBoundsException.
      System.arraycopy(source, 0, result, 0, source.length);
    }
    return result;
  }

  public static short[] copyShorts(final short[] target, final short[] source) {
    final short[] result;
    if (source == null) {
      result = null;
    } else {
      result = ((target == null) ? new short[source.length] : target);
      System.arraycopy(source, 0, result, 0, source.length);
    }
    return result;
  }

  /**
   * Grows box by the box at boxes[offset..offset+5], shifted by (dx, dy, dz). target may be box,
   * since each slot reads only its own index. Sums past the short range wrap.
   */
  public static short[] mergeBounds(final short[] target, final short[] box, final short[] boxes, final int offset, final int dx,
      final int dy, final int dz) {
    // A null target gets a new 6-slot array. For example, a box[0] of 10, a boxes[offset] of 5 and
    // a dx of 3 give min(10, 8) = 8.
    final short[] result;
    (result = ((target == null) ? new short[6] : target))[0] = (short) Math.min(box[0], boxes[offset + 0] + dx);
    result[1] = (short) Math.max(box[1], boxes[offset + 1] + dx);
    result[2] = (short) Math.min(box[2], boxes[offset + 2] + dy);
    result[3] = (short) Math.max(box[3], boxes[offset + 3] + dy);
    result[4] = (short) Math.min(box[4], boxes[offset + 4] + dz);
    result[5] = (short) Math.max(box[5], boxes[offset + 5] + dz);
    return result;
  }

  /**
   * Must run before resetTicks, getRenderableCount or getRenderable, because each of them
   * dereferences renderables.
   */
  public static void resetScene(final int n, final String s) {
    Engine.root = null;
    Engine.renderables = new Vector();
    Renderer3D.initialize(n, s);
  }

  /**
   * PolygonBatch.render reads these values to center its layout at viewX + viewWidth / 2, viewY +
   * viewHeight / 2.
   */
  public static void setViewport(final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
    Engine.viewX = viewX;
    Engine.viewY = viewY;
    Engine.viewWidth = viewWidth;
    Engine.viewHeight = viewHeight;
  }

  public static Figure getRoot() {
    return Engine.root;
  }

  public static Size getCamera() {
    return Engine.camera;
  }

  public static void addTicks(final int n) {
    Engine.ticks += n;
  }

  public static void resetTicks() {
    Engine.ticks = 0;
    // Also empties the renderable list, which throws NullPointerException if resetScene has not
    // run.
    Engine.renderables.removeAllElements();
  }

  public static int getRenderableCount() {
    return Engine.renderables.size();
  }

  public static Node3D getRenderable(final int n) {
    // Throws ClassCastException if the element at n is not a Node3D.
    return (Node3D) Engine.renderables.elementAt(n);
  }

  public static void beginStage(final int n) {
    Renderer3D.loadBackground(n);
  }

  public static void endStage() {
    Renderer3D.unloadBackground();
  }

  public static void drawBackground() {
    Renderer3D.drawBackground();
  }

  /**
   * The flag is cleared only after rendering, so PolygonBatch.render still sees a moved camera
   * this frame and rebuilds its affine.
   */
  public static void updateFrame(final int n) {
    getRoot().reset();
    Renderer3D.renderObjects(n);
    getCamera().getNode().dirty = false;
  }

  public static Node3D createLayer(final int n) {
    return new PolygonBatch(n);
  }
}
