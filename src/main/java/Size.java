public class Size extends Holder {
    
    public int width;
    public int height;

    /**
     * Assigns both dimensions together; values are stored as given, unchecked.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
