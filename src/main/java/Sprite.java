import javax.microedition.lcdui.Graphics;

/**
 * An animated thing on screen: frame angle of sheet sheetIndex at a position. An aircraft sheet
 * holds two sets of 16 headings, and the sheet's frame picks the set. Each update moves the
 * animation on; an animated sprite blinks, four ticks shown and four hidden.
 */
final class Sprite {

    int sheetIndex;
    int angle;
    int altFrame = -1;
    boolean initialized;
    private int x;
    private int y;
    private int tick;

    Sprite(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    final void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void draw(Graphics g) {
        draw(g, sheetIndex);
    }

    final void draw(Graphics g, int sheet) {
        // Ticks 0 to 3 draw and ticks 4 to 7 do not, so a sprite that is never updated always
        // shows.
        if (tick / 4 % 2 == 0) {
            SpriteSheet s = GameCanvas.sheets[sheet];
            // The sheet's frame picks the set for every sprite on it.
            s.draw(g, s.frame * 16 + angle, x, y, 0);
        }
    }

    final void reset() {
        tick = 0;
    }

    final void update() {
        tick++;
    }
}
