import javax.microedition.lcdui.Graphics;

/**
 * The frames of one sprite sheet. Each frame has its own module: widths[f] and heights[f] are its
 * size, frameStart[f] holds {module, x offset, y offset}. The art is missing, so a module is drawn
 * as a blank placeholder in its one colour; a negative colour draws only the outline.
 */
final class SpriteSheet {

    short[] widths;
    short[] heights;
    int[][] frameStart;
    private int[] colours;
    /**
     * This is the heading set Sprite draws from, shared by every sprite on this sheet.
     */
    int frame;

    SpriteSheet(short[] widths, short[] heights, int[][] frameStart, int[] colours) {
        this.widths = widths;
        this.heights = heights;
        this.frameStart = frameStart;
        this.colours = colours;
    }

    final int frameWidth(int f) {
        return widths[frameStart[f][0]];
    }

    final int frameHeight(int f) {
        return heights[frameStart[f][0]];
    }

    final int offsetX(int f) {
        return frameStart[f][1];
    }

    final int offsetY(int f) {
        return frameStart[f][2];
    }

    final void draw(Graphics g, int f, int x, int y, int flags) {
        int colour = colours[frameStart[f][0]];
        g.setColor(colour < 0 ? -colour : colour);
        if (colour < 0) {
            // The outline spans width-1 by height-1, so it covers the same pixels as the fill, in
            // the negated colour.
            g.drawRect(x + offsetX(f), y + offsetY(f), frameWidth(f) - 1, frameHeight(f) - 1);
        } else {
            g.fillRect(x + offsetX(f), y + offsetY(f), frameWidth(f), frameHeight(f));
        }
    }
}
