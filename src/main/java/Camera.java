public final class Camera extends Size {
  public Transform cameraNode = new Transform();

  public final Node getNode() {
    return this.cameraNode;
  }

  public Camera() {
    // These are fixed-point 1 and 32767, and render rounds them back to those integers.
    this.setDepthRange(Engine.intToFixed(1), Engine.intToFixed(32767));
  }
}
