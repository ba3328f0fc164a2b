public class Figure extends Holder {
  public int offsetY;

  public int offsetX;

  public void setOffsetY(final int offsetY) {
    this.offsetY = offsetY;
  }

  /**
   * Both offsets default to 1.0 in 12-bit fixed point, which is 4096.
   */
  public Figure() {
    this.offsetX = Engine.intToFixed(1);
    this.offsetY = Engine.intToFixed(1);
  }

  public void setOffsetX(final int offsetX) {
    this.offsetX = offsetX;
  }

  public void reset() {
  }
}
