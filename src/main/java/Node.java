/**
 * Dirty flag plus no-op transform hooks that subclasses such as Transform override.
 */
public class Node {
  public boolean dirty;

  public void reset() {
  }

  public void copyFrom(final Node node) {
  }

  public void translate(final int x, final int y, final int z) {
  }

  public void rotateX(final int n) {
  }

  public void rotateZ(final int n) {
  }
}
