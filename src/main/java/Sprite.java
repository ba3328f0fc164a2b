import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    // Sprite position relative to grid
    public int posY, posX, width, height, frame, group;
    public static int columns;
    public int[] params;
    private int left, right;
    public int anchor;
    private boolean visible;
    public boolean enabled, outlined;

    /**
     * The points array is copied, so later changes by the caller do not move the sprite.
     */
    public Sprite(int frame, int width, int height, int[] indexes) {
        // Store sprite info
        this.width = width;
        this.height = height;
        this.frame = frame;

        // Default visible
        visible = true;

        // Copy index array
        this.params = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            this.params[i] = indexes[i];
        }

        // Active by default
        enabled = true;
    }

    public Sprite() {
        visible = true;
        enabled = true;
    }

    /**
     * Positions 0 to 5 set the anchor, the edges and visibility; any other value leaves the
     * previous layout in place. Only case 0 changes posY, shifting it by half of posX in the
     * direction of the turn.
     */
    public final void applyLayout(int position, boolean rotateClockwise) {
        // Position array items
        switch (position) {

            case 0:
                anchor = 3;

                if (rotateClockwise) {
                    left = params[0] * (width / 2) - posX / 2;
                    posY = params[1] * (height / 2) - posX / 2;
                }
                else {
                    left = (params[0] * (width / 2) + posX / 2);
                    posY = params[1] * (height / 2) + posX / 2;
                }

                right = left + width;
                visible = true;
                break;

            case 1:
                anchor = 2;

                left = params[0] * (width / 2) - posX / 2;
                right = left + width;
                visible = true;
                break;

            case 2:
                anchor = 4;

                left = params[0] * (width / 2) - posX / 2;
                right = left + width;

                visible = true;
                break;

            // Here the anchor value of 6 takes the place of the width, so left is params[0] * 3 -
            // posX / 2, and the sprite is hidden with zero width.
            case 3:
                anchor = 6;
                left = params[0] * (anchor / 2) - posX / 2;
                right = left;
                visible = false;
                break;

            case 4:
                anchor = 4;

                // These cases find right first and then put left past it by the anchor amount, so
                // with width 20, params[0] 2 and posX 0, right is 20 and left is 24.
                right = params[0] * (width / 2) + posX / 2;
                left = right + anchor;

                visible = true;
                break;

            case 5:
                anchor = 2;

                right = params[0] * (width / 2) + posX / 2;
                left = right + anchor;
                visible = true;
                break;
        }
    }

    /**
     * Disabled sprites draw nothing, not even their outline; hidden ones still draw the outline.
     */
    public final void draw(Graphics g, Image cellsImage, int offsetX, int offsetY) {
        if (!enabled) {
            return;
        }

        if (visible) {
            // Visible area            
            if (cellsImage != null) {
                // Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor
                g.drawRegion(cellsImage, frameX(frame), frameY(frame),
                        width, height, 0,
                        offsetX + left, offsetY + posY, 0);
            }
        }

        // Symbol outline
        if (outlined) {
            // Only the right and bottom edges are drawn, so adjacent cells share their borders.
            g.setColor(0);
            g.drawLine(offsetX + left + width, offsetY + posY, offsetX + left + width, offsetY + posY + height);
            g.drawLine(offsetX + left, offsetY + posY + height, offsetX + left + width, offsetY + posY + height);
        }
    }

    /**
     * Frames are read row by row from the sheet; with 4 columns, frame 6 sits in column 2, row 1.
     * The column count must not be zero.
     */
    private int frameX(int frame) {
        return width * (frame % columns);
    }

    private int frameY(int frame) {
        return height * (frame / columns);
    }
}
