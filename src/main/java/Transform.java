/*
 * Node backed by a micro3d AffineTrans. Each translate or rotate builds a fresh scratch matrix,
 * multiplies it into matrix and sets dirty, which PolygonBatch.render checks before rebuilding its
 * affine.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Transform extends Node {
  private AffineTrans scratch;

  public AffineTrans matrix;

  public final void reset() {
    this.matrix.setIdentity();
    this.dirty = true;
  }

  public final void copyFrom(final Node node) {
    // Throws ClassCastException unless node is a Transform.
    this.matrix.set(((Transform) node).matrix);
    this.dirty = true;
  }

  public final void translate(final int x, final int y, final int z) {
    this.scratch.setIdentity();
    // Offsets arrive in 12-bit fixed point and are floored to integers, so 6144 becomes 1.
    this.scratch.m03 = Engine.fixedToInt(x);
    this.scratch.m13 = Engine.fixedToInt(y);
    this.scratch.m23 = Engine.fixedToInt(z);
    this.matrix.multiply(this.scratch);
    this.dirty = true;
  }

  public final void rotateX(final int n) {
    this.scratch.setIdentity();
    this.scratch.rotationX(Renderer3D.toTurns(n));
    this.matrix.multiply(this.scratch);
    this.dirty = true;
  }

  public final void rotateZ(final int n) {
    this.scratch.setIdentity();
    this.scratch.rotationZ(Renderer3D.toTurns(n));
    this.matrix.multiply(this.scratch);
    this.dirty = true;
  }

  public Transform() {
    this.matrix = new AffineTrans();
    this.scratch = new AffineTrans();
    new Vector3D();
    // reset starts from identity and marks dirty, so the first render builds the affine.
    this.reset();
  }
}
