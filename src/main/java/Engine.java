import java.util.Vector;

public final class Engine {
  private static int ticks = 0;

  public static Vector renderables;

  public static Figure root;

  public static Size camera;

  public static int viewX;

  public static int viewY;

  public static int viewWidth;

  public static int viewHeight;

  public static int usedMemory() {
    final long n =
        Runtime.getRuntime().freeMemory();
    return (int) (Runtime.getRuntime().totalMemory() - n);
  }

  public static final void printLine(final String s) {
    System.out.println(s);
  }

  public static final void warnUnless(final boolean b, final String s) {
    if (!b) {
      warn(s);
    }
  }

  private static void warn(final String s) {
    printLine(new StringBuffer().append("warning: ").append(s).toString());
  }

  /**
   * Only prints, and execution continues.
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
   * Prints n2 values per group and n groups per line, so (3, 3) prints 9 per line.
   */
  public static void printIntArray(final int[] array, final int n, final int n2) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % (n2 * n) == n2 * n - 1) {
        System.out.println("");
      } else if (i % n2 == n2 - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printShortArray(final short[] array, final int n, final int n2) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % (n2 * n) == n2 * n - 1) {
        System.out.println("");
      } else if (i % n2 == n2 - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printByteArray(final byte[] array, final int n, final int n2) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % (n2 * n) == n2 * n - 1) {
        System.out.println("");
      } else if (i % n2 == n2 - 1) {
        System.out.print("   ");
      }
    }
    System.out.println("}");
  }

  public static void printShortRows(final short[] array, final int n) {
    System.out.println("{");
    for (int i = 0; i < array.length; ++i) {
      System.out.print(new StringBuffer().append(array[i]).append(",").toString());
      if (i % n == n - 1) {
        System.out.println("");
      }
    }
    System.out.println("}");
  }

  /**
   * Uses 12 fractional bits, and the arithmetic shift floors, so -1 gives -1.
   */
  public static final int fixedToInt(final int n) {
    return n >> 12;
  }

  /**
   * Adds only 64, which is 1/64 of a unit, so 4095 gives 1 and 4000 gives 0.
   */
  public static final int fixedToIntRounded(final int n) {
    return n + 64 >> 12;
  }

  /**
   * Overflows for n outside -524288..524287.
   */
  public static final int intToFixed(final int n) {
    return n << 12;
  }

  /**
   * Shifting in long keeps any int n in range; divToFixed(1, 2) is 2048, and an n2 of 0 throws.
   */
  public static final int divToFixed(final int n, final int n2) {
    return (int) (((long) n << 12) / n2);
  }

  /**
   * Fills array when one is given, and it must be at least as long as array2; otherwise it
   * allocates. A null source returns null. Callers must keep the result.
   */
  public static int[] copyInts(final int[] array, final int[] array2) {
    final int[] array3;
    if (array2 == null) {
      array3 = null;
    } else {
      array3 = ((array == null) ? new int[array2.length] : array);
      System.arraycopy(array2, 0, array3, 0, array2.length);
    }
    return array3;
  }

  public static short[] copyShorts(final short[] array, final short[] array2) {
    final short[] array3;
    if (array2 == null) {
      array3 = null;
    } else {
      array3 = ((array == null) ? new short[array2.length] : array);
      System.arraycopy(array2, 0, array3, 0, array2.length);
    }
    return array3;
  }

  /**
   * Grows box array2 by the box at array3[n..n+5], shifted by (n2, n3, n4). array may be array2,
   * since each slot reads only its own index. Sums past the short range wrap.
   */
  public static short[] mergeBounds(final short[] array, final short[] array2, final short[] array3, final int n, final int n2,
      final int n3, final int n4) {
    final short[] array4;
    (array4 = ((array == null) ? new short[6] : array))[0] = (short) Math.min(array2[0], array3[n + 0] + n2);
    array4[1] = (short) Math.max(array2[1], array3[n + 1] + n2);
    array4[2] = (short) Math.min(array2[2], array3[n + 2] + n3);
    array4[3] = (short) Math.max(array2[3], array3[n + 3] + n3);
    array4[4] = (short) Math.min(array2[4], array3[n + 4] + n4);
    array4[5] = (short) Math.max(array2[5], array3[n + 5] + n4);
    return array4;
  }

  /**
   * Must run before resetTicks, which needs renderables.
   */
  public static void resetScene(final int n, final String s) {
    Engine.root = null;
    Engine.renderables = new Vector();
    Renderer3D.initialize(n, s);
  }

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
    Engine.renderables.removeAllElements();
  }

  public static int getRenderableCount() {
    return Engine.renderables.size();
  }

  /**
   * Every stored renderable must be a Node3D.
   */
  public static Node3D getRenderable(final int n) {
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
   * Camera dirty is cleared only after rendering, so every renderable in the frame sees it. The
   * camera's getNode must not return null.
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
