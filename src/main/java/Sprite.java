import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    // Sprite position relative to grid
    public int posY, posZ, width, height, frame, group;
    public static int columns;
    public int[] cell;
    private int left, sideX;
    public int sideWidth;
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
        this.cell = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            this.cell[i] = indexes[i];
        }

        // Active by default
        enabled = true;
    }

    public Sprite() {
        visible = true;
        enabled = true;
    }

    /**
     * Angles 0 to 5 set the side width, the edges and visibility; any other value leaves the
     * previous layout in place. Only case 0 changes posY, shifting it by half of posZ in the
     * direction of the turn.
     */
    public final void applyLayout(int angle, boolean rotateClockwise) {
        // Position array items
        switch (angle) {

            case 0:
                sideWidth = 3;

                if (rotateClockwise) {
                    left = cell[0] * (width / 2) - posZ / 2;
                    posY = cell[1] * (height / 2) - posZ / 2;
                }
                else {
                    left = (cell[0] * (width / 2) + posZ / 2);
                    posY = cell[1] * (height / 2) + posZ / 2;
                }

                sideX = left + width;
                visible = true;
                break;

            case 1:
                sideWidth = 2;

                left = cell[0] * (width / 2) - posZ / 2;
                sideX = left + width;
                visible = true;
                break;

            case 2:
                sideWidth = 4;

                left = cell[0] * (width / 2) - posZ / 2;
                sideX = left + width;

                visible = true;
                break;

            // Here the sideWidth value of 6 takes the place of the width, so left is cell[0] * 3 -
            // posZ / 2, and the sprite is hidden with zero width.
            case 3:
                sideWidth = 6;
                left = cell[0] * (sideWidth / 2) - posZ / 2;
                sideX = left;
                visible = false;
                break;

            case 4:
                sideWidth = 4;

                // These cases find sideX first and then put left past it by sideWidth, so
                // with width 20, cell[0] 2 and posZ 0, sideX is 20 and left is 24.
                sideX = cell[0] * (width / 2) + posZ / 2;
                left = sideX + sideWidth;

                visible = true;
                break;

            case 5:
                sideWidth = 2;

                sideX = cell[0] * (width / 2) + posZ / 2;
                left = sideX + sideWidth;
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
