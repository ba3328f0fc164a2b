public class Size extends Holder {
    
    public int near;
    public int far;

    /**
     * Assigns both clip distances together; values are stored as given, unchecked.
     */
    public final void setDepthRange(int near, int far) {
        this.near = near;
        this.far = far;
    }
}
