public class Figure extends Holder {
  public int dirIntensity;

  public int ambientIntensity;

  public void setDirIntensity(final int dirIntensity) {
    this.dirIntensity = dirIntensity;
  }

  /**
   * Both intensities default to 1.0 in 12-bit fixed point, which is 4096.
   */
  public Figure() {
    this.ambientIntensity = Engine.intToFixed(1);
    this.dirIntensity = Engine.intToFixed(1);
  }

  public void setAmbientIntensity(final int ambientIntensity) {
    this.ambientIntensity = ambientIntensity;
  }

  public void reset() {
  }
}
