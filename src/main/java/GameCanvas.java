/*
 * Builds the game in run() and then drives it frame by frame through static fields shared with
 * MenuPanel and Battlefield. Setup runs in a fixed order: layout numbers, sprite sheets, sprites,
 * the off-screen buffer, saved settings and records, the texts for the saved language, the empty
 * menu arrays, and last the battlefield. Each frame, update() moves the keys tapped since the last
 * frame into the pressed bits and acts on screenState, renderTask is run, and paint() copies the
 * buffer to the display. Text calls need setTextColor or setTextStyle first, because those create
 * the font that drawing, measuring and wrapping all use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas that joins the menus and the round: it loads the layout, texts and sheets, runs the
 * frame loop (one frame about every 65 ms), turns keys into key bits, draws text and boxes, plays
 * sounds and keeps the settings and records in record stores.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * Numbers read from /layout.txt. Index 0 and 1 are the screen width and height, 2 and 3 size
     * the round background (less 10 each), 21 is half the ground strip, 24 is the font size, and
     * 53 is half a panel's width.
     */
    static int[] layout;
    /**
     * Indexed by the sheet number given in /sheets.txt, with 49 slots; a number that is never
     * listed stays null.
     */
    static SpriteSheet[] sheets;
    /**
     * Slot 0 stays empty so that sprite i can use sheet 10 + i.
     */
    static Sprite[] sprites;
    static Sprite cursor;
    static Sprite pointer;
    static Sprite explosion;
    static Sprite textBox;
    static Sprite overlay;
    static Battlefield battlefield;
    static Random random = new Random();
    static Image background;

    /**
     * The states used here are 20, 30, 70 (the round), 80, 102, 103, 104, 105 and 108.
     */
    static int screenState;
    /**
     * Set by setState just before each change; renderFrame uses it to choose the message for state
     * 102.
     */
    private static int previousState;
    /**
     * When set, the battlefield is painted behind the menus instead of the plain background.
     */
    static boolean inRound;
    static boolean menuOpen;
    static boolean lowMemory;
    static boolean mirrored;
    static boolean victory;
    static int pendingScreen;
    /**
     * Raised by pauseGame and cleared by resumeRound.
     */
    static int pauseCount;
    static int pressCount;
    static int lastSelection;

    // the airfield of a round and its stage sheet, lanes and look, set by MenuPanel.configureScreen
    static int level;
    static int airfield;
    static int stageIndex;
    /**
     * Four frame indices into the stage sheet; newRound paints one grey block per lane from each
     * frame's size and offset.
     */
    static int[] laneAngles = new int[4];
    static int modeFlag;
    static int modeCode;
    static int rowA;
    static int colA;
    static int colB;
    static int wA;
    static int backgroundSheet;
    static int wC;
    static final int iconLeft = 14;
    static final int iconRight = 15;

    // records per airfield, written by Battlefield.finishRound
    static int[] bestScores;
    static int[] averageScores;
    static int[] playCounts;
    static int[] totalScores;
    static int[] peakUnits;
    static int[] lastScores;
    static int[][] killTotals;

    // settings: sound, music and the language (1..7)
    static boolean soundOn;
    static boolean musicOn = true;
    static int language = 1;

    // text drawing
    static int lineHeight;
    static int clipWidth;
    static int clipHeight;
    static int offsetX;
    static int cursorY;
    static int backLabel = 38;
    private static String[] texts;
    private static Font font;
    private static int fontSize;
    private static int textStyle;
    /**
     * Text ids drawn in the bottom corners by drawHud; prepareFrame sets both back to 53.
     */
    private static int softLeft = 53;
    private static int softRight = 53;

    // key bits: held down, pressed since the last frame, and pressed in this frame
    private static long held;
    /**
     * Collected by keyPressed, so a key pressed and released between two frames is still seen
     * once.
     */
    private static long tapped;
    /**
     * Refreshed only in syncInput; isPressed reads it for the rest of the frame.
     */
    private static long pressed;

    private static MIDlet midlet;
    private static Image screen;
    private static boolean running;
    /**
     * Run on the frame thread before repaint, so the buffer is complete when paint copies it.
     */
    private static final RenderTask renderTask = new RenderTask();
    /**
     * The index in this array is the sound number given to play; number 0 is the music and loops.
     */
    private static final String[] SOUNDS = {"/music.mid", "/warning.mid", "/deploy.mid", "/select.mid", "/hit.mid", "/alert.mid", "/bonus.mid", "/launch.mid"};
    /**
     * Each player is made on the first play of its sound and set back to null after any failure,
     * so the next play tries again.
     */
    private static final Player[] players = new Player[SOUNDS.length];
    // box fills: 0 a panel, 1 a row, 2 the selected row, 3 a slider or picture frame
    private static final int[] FILLS = {0xd0dce8, 0x2c4c7c, 0xe07820, 0x808890};

    /**
     * Setup waits for run(), which the caller has to start on its own thread; until the buffer
     * exists, paint draws nothing.
     */
    GameCanvas(MIDlet m, Display display) {
        midlet = m;
        setFullScreenMode(true);
    }

    public final void run() {
        // tokens() skips '#' comments, so the file can annotate its numbers; any other non-number
        // word throws in parseInt.
        layout = numbers(readText("/layout.txt"));
        clipWidth = layout[0];
        clipHeight = layout[1];
        cursorY = layout[37] - layout[38];
        loadSheets();
        // Eleven slots so that indices 1..10 line up with sheets 11..20; for example, sprites[3]
        // uses sheet 13.
        sprites = new Sprite[11];
        for (int i = 1; i <= 10; i++) {
            sprites[i] = new Sprite(10 + i);
        }
        cursor = new Sprite(5);
        pointer = new Sprite(30);
        explosion = new Sprite(8);
        textBox = new Sprite(48);
        overlay = new Sprite(44);
        // The overlay is centred, e.g. at (120, 160) on a 240 by 320 layout.
        overlay.setPos(layout[0] / 2, layout[1] / 2);
        screen = Image.createImage(layout[0], layout[1]);
        // Settings load first because language picks the text file below.
        loadState();
        loadScores();
        // The 227 slots must exist before loadTexts fills them; language is counted from 1 and
        // files from 0, so language 1 reads /lang0.txt.
        newTexts();
        loadTexts(language - 1);
        // Nineteen menus, each an index into these parallel arrays; they must all exist before
        // buildMenu fills them.
        MenuPanel.itemCodes = new int[19][];
        MenuPanel.itemTargets = new int[19][];
        MenuPanel.itemWidths = new int[19][];
        MenuPanel.itemParams = new int[19][];
        MenuPanel.itemTypes = new int[19];
        MenuPanel.maxWidths = new int[19];
        MenuPanel.selectedIndex = new int[19];
        MenuPanel.itemFlags = new int[19];
        MenuPanel.firstVisible = new int[19];
        MenuPanel.visibleCount = new int[19];
        MenuPanel.buildMenu(true);
        battlefield = new Battlefield();
        // A "settings" store means an earlier run has saved, so menu 3 opens in state 20;
        // otherwise the game starts in state 108 on menu 17.
        if (hasSave()) {
            startGame();
        } else {
            setState(108);
            MenuPanel.selectItem(17, -1);
        }
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            update();
            renderTask.run();
            repaint();
            serviceRepaints();
            // The time left of the 65 ms frame: a frame taking 40 ms sleeps 25, and one taking 80
            // ms gets -15 and sleeps 1 ms so other threads still run.
            long wait = 65 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop after this frame.
                running = false;
            }
        }
    }

    private static void update() {
        // In state 70 this step is skipped, so the pressed bits are not refreshed here while a
        // round runs.
        if (screenState != 70) {
            syncInput();
        }
        switch (screenState) {
            case 30:
                // State 30 lasts one frame: it opens menu 0 in state 80 and starts the music.
                menuOpen = true;
                setState(80);
                MenuPanel.selectItem(0, -1);
                startMusic();
                break;
            case 70:
                battlefield.update();
                break;
            case 102:
                MenuPanel.handleSoftKey();
                break;
            case 103:
                MenuPanel.focusItem(13);
                MenuPanel.reselect();
                break;
            case 105:
                MenuPanel.reselectPanel();
                break;
            default:
                MenuPanel.reselect();
                break;
        }
    }

    static void renderFrame() {
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, clipWidth, clipHeight);
        int cur = MenuPanel.currentIndex;
        if (screenState == 70) {
            battlefield.render(g);
            battlefield.drawIdleUnits(g);
            battlefield.drawLabels(g);
            // With no lives left the round has ended, and the wave figures are drawn over the
            // final board.
            if (battlefield.lives == 0) {
                battlefield.drawWaveInfo(g);
            }
        } else {
            if (inRound) {
                battlefield.render(g);
            } else {
                // The ground strip shows only in state 80; the frame outline is never drawn from
                // here.
                drawBackground(g, screenState == 80, false);
            }
            if (screenState == 102) {
                // the message after a records reset (from state 101), or the information text
                MenuPanel.drawMessage(g, previousState == 101 ? 145 : 47, true);
            } else if (screenState == 103) {
                MenuPanel.paintRecords(g);
            } else {
                // Menus of type 1002 have no title, and type 1005 paints a single item chosen by
                // its second parameter.
                if (MenuPanel.itemTypes[cur] != 1002) {
                    drawTitle(g, MenuPanel.itemCodes[cur][0], -1);
                }
                if (MenuPanel.itemTypes[cur] == 1005) {
                    MenuPanel.paintItem(g, cur, MenuPanel.itemParams[cur][1]);
                } else {
                    MenuPanel.paint(g);
                }
            }
        }
        // Drawn last so the soft key labels lie on top of everything.
        drawHud(g);
    }

    protected final void paint(Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- states ----

    static int getState() {
        return screenState;
    }

    static int getPreviousState() {
        return previousState;
    }

    static void setState(int state) {
        // Entering the round from state 105 builds a new round first; entering from any other
        // state continues the current one.
        if (state == 70 && screenState == 105) {
            newRound();
        }
        // The old state is kept before it is replaced, so getPreviousState returns the state just
        // left.
        previousState = screenState;
        screenState = state;
    }

    static void startGame() {
        setState(20);
        MenuPanel.selectItem(3, -1);
    }

    private static void newRound() {
        level = airfield;
        // The background is 10 pixels smaller than the area in layout[2] by layout[3] and is drawn
        // once here, not every frame.
        int w = layout[2] - 10;
        int h = layout[3] - 10;
        background = Image.createImage(w, h);
        Graphics bg = background.getGraphics();
        // Frame 0 of the chosen background sheet, placed at the image centre so that its offsets
        // can centre it.
        sheets[backgroundSheet].draw(bg, 0, w >> 1, h >> 1, 0);
        // the lanes of the airfield, drawn plain where the art would show them
        SpriteSheet stage = sheets[stageIndex];
        bg.setColor(0x707070);
        for (int ln = 0; ln < 4; ln++) {
            int f = laneAngles[ln];
            // Each lane sits relative to the centre; with w = 170 and an offset of -20, the block
            // starts at x = 65.
            bg.fillRect((w >> 1) + stage.offsetX(f), (h >> 1) + stage.offsetY(f), stage.frameWidth(f), stage.frameHeight(f));
        }
        // The board is rebuilt after the background, because the background it draws on must
        // already exist.
        battlefield.reset(true);
    }

    /** Back to the paused round. */
    static void resumeRound() {
        pauseCount = 0;
        clearSelection();
    }

    /** Into the round: a new one on the same airfield when the last one has ended. */
    static void enterRound() {
        // A finished round (no lives) is replaced by a new one on the same airfield; a paused
        // round keeps its state.
        if (battlefield.lives == 0) {
            newRound();
        }
        setState(70);
    }

    static void resetProgress() {
        battlefield.reset(false);
    }

    static void pauseGame() {
        // Pausing takes effect only in a running round with lives left, but the music stops in
        // every case.
        if (screenState == 70 && battlefield.lives != 0) {
            pauseCount++;
            // Keys held at the moment of pausing are dropped, so they do not act in the pause
            // menu.
            clearSelection();
            // The pause menu opens with the item of code 146 selected.
            MenuPanel.selectedIndex[7] = MenuPanel.findIndexOfCode(7, 146);
            setState(104);
            MenuPanel.selectItem(7, -1);
        }
        stopSound(0);
    }

    static void stopGame() {
        // The loop in run() ends after the frame in progress.
        running = false;
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    static void exitGame() {
        stopGame();
        // Sounds stop first, then the MIDlet tells the platform it has ended.
        midlet.notifyDestroyed();
    }

    static void showInfo() {
        setState(102);
    }

    /** The HUD reads the score every frame, so nothing is cached to refresh. */
    static void refreshHud() {
    }

    /** A round's figures go into the records in Battlefield.finishRound, not per landing. */
    static void updateStats() {
    }

    // ---- input ----

    protected final void keyPressed(int keyCode) {
        // Both sets get the bit: held until release, tapped until the next syncInput.
        held |= keyBit(keyCode);
        tapped |= keyBit(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Only held is cleared, so a quick tap is still in tapped for the next frame.
        held &= ~keyBit(keyCode);
    }

    /**
     * Digit keys use bits 0..9; for example, KEY_NUM5 (53) gives 1 << 5 = 32. Star and pound take
     * bits 10 and 11, the negative codes bits 12..18, and any other code 0, so it changes nothing.
     */
    private static long keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1L << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 1024L;
            case Canvas.KEY_POUND:
                return 2048L;
            case -6:
                return 4096L;
            case -7:
                return 8192L;
            case -5:
                return 16384L;
            case -3:
                return 32768L;
            case -4:
                return 65536L;
            case -1:
                return 131072L;
            case -2:
                return 262144L;
            default:
                return 0L;
        }
    }

    static void syncInput() {
        // Takes a snapshot of this frame's taps and starts collecting again, so each tap is
        // pressed for exactly one frame.
        pressed = tapped;
        tapped = 0;
    }

    static void clearSelection() {
        // Forgets every key, including keys still held, until they are pressed again.
        held = 0;
        tapped = 0;
        pressed = 0;
    }

    static boolean isHeld(long mask) {
        return (held & mask) != 0;
    }

    static boolean isPressed(long mask) {
        return (pressed & mask) != 0;
    }

    // ---- maths ----

    /** Takes r in 0..89 and gives 100 times its cosine. */
    static int cos(int r) {
        // Adding 0.5 before the cast rounds correctly, as the values are never negative for 0..89:
        // cos(0) = 100 and cos(60) = 50.
        return (int) (Math.cos(Math.toRadians(r)) * 100 + 0.5);
    }

    /** Takes r in 0..89 and gives 100 times its sine. */
    static int sin(int r) {
        // sin(30) is just below 0.5; times 100 plus 0.5 gives 50.49..., which becomes 50.
        return (int) (Math.sin(Math.toRadians(r)) * 100 + 0.5);
    }

    /** The direction of (dx, dy) in degrees, 0..359: (1, 0) is 0 and (0, 1) is 90. */
    static int direction(int dx, int dy) {
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // atan of the smaller over the larger side, within a quarter of a degree
        double t = ax > ay ? ay / ax : ax / ay;
        double deg = Math.toDegrees(t * (Math.PI / 4 + 0.273 * (1 - t)));
        // Steep vectors measure from the y axis; (3, 4) has t = 0.75, about 36.7 degrees, and so
        // 53.3 after this step, against an exact 53.13.
        if (ay > ax) {
            deg = 90 - deg;
        }
        // Reflecting left and then up covers the other quadrants: (-10, 0) gives 180 and (0, -5)
        // gives 90 and then 270.
        if (dx < 0) {
            deg = 180 - deg;
        }
        if (dy < 0) {
            deg = 360 - deg;
        }
        // The modulo folds a rounded 360 back to 0; for example, (1000, -1) comes to about 359.94,
        // rounds to 360 and returns 0.
        return (int) (deg + 0.5) % 360;
    }

    // ---- soft keys and frame ----

    static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    static void prepareFrame() {
        // Text id 53 is the default label for both soft keys.
        setSoftKeys(53, 53);
    }

    static void drawHud(Graphics g) {
        g.setClip(0, 0, clipWidth, clipHeight);
        setTextColor(0, layout[24]);
        // Each label sits 2 pixels in from its bottom corner and uses font size layout[24].
        drawText(g, itemText(softLeft), 2, layout[1] - 2, Graphics.LEFT | Graphics.BOTTOM);
        drawText(g, itemText(softRight), layout[0] - 2, layout[1] - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    static void drawBackground(Graphics g, boolean ground, boolean frame) {
        g.setColor(0x10305c);
        g.fillRect(0, 0, layout[0], layout[1]);
        if (ground) {
            g.setColor(0x3c6c3c);
            // A ground strip layout[21] * 2 high along the bottom edge.
            g.fillRect(0, layout[1] - layout[21] * 2, layout[0], layout[21] * 2);
        }
        if (frame) {
            g.setColor(0x5090d0);
            // drawRect covers width + 1 pixels, so layout[0] - 3 starting at 1 leaves a one-pixel
            // margin on each side.
            g.drawRect(1, 1, layout[0] - 3, layout[1] - 3);
        }
    }

    /** A title at the top of the screen, or at y when y is not negative. */
    static void drawTitle(Graphics g, int textId, int y) {
        setTextColor(1, layout[24]);
        // A negative y puts the title 4 pixels below the top.
        drawText(g, itemText(textId), layout[0] / 2, y < 0 ? 4 : y, Graphics.HCENTER | Graphics.TOP);
    }

    static void drawScreenImage(Graphics g, int textId) {
        drawTitle(g, textId, -1);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, int sheet, int f0, int f1, int f2, int f3, int fill, boolean button) {
        g.setColor(FILLS[fill]);
        g.fillRect(x, y, w, h);
        if (!button) {
            g.setColor(0x203040);
            // A button has no outline; w - 1 keeps drawRect inside the filled area.
            g.drawRect(x, y, w - 1, h - 1);
        }
        SpriteSheet s = sheets[sheet];
        // Corner frames f0..f3 go at the four corners, each moved by its own offset in the sheet.
        s.draw(g, f0, x, y, 0);
        s.draw(g, f1, x + w, y, 0);
        s.draw(g, f2, x, y + h, 0);
        s.draw(g, f3, x + w, y + h, 0);
    }

    static int iconSize(int sheet, int frame) {
        return sheets[sheet].frameWidth(frame);
    }

    static void drawStat(Graphics g, int style, int stage, int value, int x, int y, boolean boxed, int anchor) {
        setTextStyle(style);
        String s = String.valueOf(value);
        if (boxed) {
            // The box reaches 2 pixels past the text on each side and is one line high in the
            // style just set.
            drawBox(g, x - 2, y, textWidth(s) + 4, lineHeight, 3, 0, 1, 2, 3, 1, true);
        }
        drawText(g, s, x, y, anchor);
    }

    static void drawPanel(Graphics g, int x, int y, int textId, int value, boolean button) {
        setTextColor(256, layout[24]);
        // A panel is layout[53] * 2 wide, with the label and value joined as one string and
        // centred at x + layout[53].
        drawBox(g, x, y, layout[53] * 2, lineHeight + 4, 3, 0, 1, 2, 3, 0, button);
        drawText(g, itemText(textId) + value, x + layout[53], y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    // ---- text ----

    static void setTextColor(int style, int size) {
        // The size has to be stored first, since setTextStyle builds the font from it.
        fontSize = size;
        setTextStyle(style);
    }

    /** Style 0 is white, 1 yellow and bold, 2 and 256 black (256 bold). */
    static void setTextStyle(int style) {
        textStyle = style;
        // setTextStyle alone keeps the last size; lineHeight changes with every new font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, style == 1 || style == 256 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
        lineHeight = font.getHeight();
    }

    static String itemText(int textId) {
        // An id out of range, or one the language file did not set, draws as an empty string.
        return textId >= 0 && textId < texts.length && texts[textId] != null ? texts[textId] : "";
    }

    static int textWidth(String s) {
        return font.stringWidth(s);
    }

    static void drawText(Graphics g, int textId, int x, int y, int anchor) {
        drawText(g, itemText(textId), x, y, anchor);
    }

    /** Draws one line; a vertical centre anchor (2) is turned into a top anchor half a line up. */
    static void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Bit 2 is Graphics.VCENTER, which drawString does not accept for text, so it is replaced
        // by a top anchor moved up half a line.
        if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }
        int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        g.setFont(font);
        g.setColor(textStyle == 1 ? 0xffe040 : textStyle == 2 || textStyle == 256 ? 0 : 0xffffff);
        // With no horizontal or vertical bit, LEFT and TOP are used, so drawString always gets a
        // full anchor.
        g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
    }

    /** The rows of a text wrapped to a width; '|' starts a new row. */
    private static Vector wrap(String s, int width) {
        Vector rows = new Vector();
        int start = 0;
        // Using <= means an empty text gives one empty row, and a trailing '|' gives a final empty
        // row.
        while (start <= s.length()) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            String row = "";
            int i = start;
            while (i < end) {
                int space = s.indexOf(' ', i);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = s.substring(i, space);
                String longer = row.length() == 0 ? word : row + " " + word;
                // A word is moved to a new row only when the row already has text, so a word wider
                // than width gets a row to itself and is never split.
                if (row.length() > 0 && font.stringWidth(longer) > width) {
                    rows.addElement(row);
                    row = word;
                } else {
                    row = longer;
                }
                // When the word ends at the segment end, i passes end and the inner loop stops.
                i = space + 1;
            }
            rows.addElement(row);
            start = end + 1;
        }
        return rows;
    }

    static int measureRows(int textId, int width) {
        // The count depends on the current font, so the style must be set as it will be for
        // drawing.
        return wrap(itemText(textId), width).size();
    }

    /** Draws the wrapped text from row first on, centred in the block for anchors with 1 or 2. */
    static void drawTextBlock(Graphics g, int textId, int x, int y, int w, int h, int first, int anchor) {
        Vector rows = wrap(itemText(textId), w);
        // Only the rows from first on count; the offset below centres just those rows.
        int height = (rows.size() - first) * lineHeight;
        if ((anchor & 2) != 0 && height < h) {
            // For example, h = 100 with three rows of 20 gives height 60, and y moves down 20.
            y += (h - height) >> 1;
        }
        for (int i = first; i < rows.size(); i++) {
            // Bit 1 is Graphics.HCENTER: centred rows are drawn at the block's middle, x + w/2.
            drawText(g, (String) rows.elementAt(i), (anchor & 1) != 0 ? x + (w >> 1) : x, y, anchor & 1 | Graphics.TOP);
            y += lineHeight;
        }
    }

    // ---- languages: drop the texts, make room, load language n, rebuild the menus ----

    static void clearTexts() {
        // Until newTexts runs again, itemText fails on the null array, so anything that draws text
        // must wait.
        texts = null;
    }

    static void newTexts() {
        // Ids 0..226; an id of 227 or more in a language file throws in loadTexts.
        texts = new String[227];
    }

    static void loadTexts(int n) {
        Vector lines = lines(readText("/lang" + n + ".txt"));
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int space = line.indexOf(' ');
            // Each line is "id text". Lines starting with '#', and lines with no space after the
            // id, are skipped.
            if (space > 0 && line.charAt(0) != '#') {
                texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
    }

    static void rebuildMenus() {
        MenuPanel.buildMenu(false);
    }

    // ---- resources ----

    private static String readText(String name) {
        try {
            InputStreamReader in = new InputStreamReader(GameCanvas.class.getResourceAsStream(name), "UTF-8");
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[1024];
            int n;
            // Reads in 1024-char chunks until read returns no more characters.
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, n);
            }
            in.close();
            return sb.toString();
        } catch (IOException e) {
            // A resource that cannot be read stops setup with its name in the message.
            throw new RuntimeException(name + ": " + e);
        }
    }

    private static Vector lines(String text) {
        Vector found = new Vector();
        int start = 0;
        // A final newline adds no empty line, but "a\n\nb" gives "a", "", "b".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            found.addElement(text.substring(start, end));
            start = end + 1;
        }
        return found;
    }

    /** The words of a text, split at white space; '#' starts a comment to the end of its line. */
    private static Vector tokens(String text) {
        Vector found = new Vector();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c > ' ') {
                int j = i + 1;
                while (j < text.length() && text.charAt(j) > ' ') {
                    j++;
                }
                found.addElement(text.substring(i, j));
                i = j;
            } else {
                i++;
            }
        }
        return found;
    }

    private static int[] numbers(String text) {
        Vector found = tokens(text);
        int[] result = new int[found.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = Integer.parseInt((String) found.elementAt(k));
        }
        return result;
    }

    /**
     * Reads /sheets.txt: "sheet N colour" starts sheet N (colour in hex), then one line a frame:
     * width, height, x and y offset, an optional colour, and an optional *count to repeat it.
     */
    private static void loadSheets() {
        sheets = new SpriteSheet[49];
        // The extra "sheet" line closes the last sheet; it has fewer than three words, so it
        // changes no index.
        Vector lines = lines(readText("/sheets.txt") + "\nsheet");
        Vector frames = new Vector();
        int index = -1;
        int colour = 0;
        for (int l = 0; l < lines.size(); l++) {
            Vector t = tokens((String) lines.elementAt(l));
            if (t.size() > 0 && t.elementAt(0).equals("sheet")) {
                // The first header has no earlier sheet to store.
                if (index >= 0) {
                    int n = frames.size();
                    short[] widths = new short[n];
                    short[] heights = new short[n];
                    int[][] frameStart = new int[n][];
                    int[] colours = new int[n];
                    for (int f = 0; f < n; f++) {
                        int[] v = (int[]) frames.elementAt(f);
                        widths[f] = (short) v[0];
                        heights[f] = (short) v[1];
                        // The module of frame f is f itself, so size, colour and frame share one
                        // index.
                        frameStart[f] = new int[]{f, v[2], v[3]};
                        colours[f] = v[4];
                    }
                    sheets[index] = new SpriteSheet(widths, heights, frameStart, colours);
                    // The buffer is emptied so the next sheet starts from its own frame 0.
                    frames.removeAllElements();
                }
                if (t.size() > 2) {
                    index = Integer.parseInt((String) t.elementAt(1));
                    // The colour is hex, e.g. "ff0000"; frames of this sheet get it unless they
                    // give their own.
                    colour = Integer.parseInt((String) t.elementAt(2), 16);
                }
            } else if (t.size() > 0) {
                int[] frame = new int[5];
                for (int k = 0; k < 4; k++) {
                    frame[k] = Integer.parseInt((String) t.elementAt(k));
                }
                frame[4] = colour;
                int count = 1;
                for (int k = 4; k < t.size(); k++) {
                    String word = (String) t.elementAt(k);
                    // "*3" adds the same frame three times, so, for example, "8 8 -4 -4 *3" makes
                    // three equal frames.
                    if (word.charAt(0) == '*') {
                        count = Integer.parseInt(word.substring(1));
                    } else {
                        // A frame's own hex colour; a leading minus such as "-ffffff" makes
                        // SpriteSheet.draw draw only the outline.
                        frame[4] = Integer.parseInt(word, 16);
                    }
                }
                for (int k = 0; k < count; k++) {
                    frames.addElement(frame);
                }
            }
        }
    }

    // ---- sound ----

    private static void play(int sound) {
        // && binds tighter than ||, so nothing plays with sound off, and the music needs both
        // sound and music on.
        if (!soundOn || sound == 0 && !musicOn) {
            return;
        }
        try {
            if (players[sound] == null) {
                players[sound] = Manager.createPlayer(GameCanvas.class.getResourceAsStream(SOUNDS[sound]), "audio/midi");
                players[sound].realize();
                if (sound == 0) {
                    // A loop count of -1 repeats the music until it is stopped.
                    players[sound].setLoopCount(-1);
                }
            }
            // Stopping and rewinding first lets a sound that is still playing restart from its
            // beginning.
            players[sound].stop();
            players[sound].setMediaTime(0);
            players[sound].start();
        } catch (Exception e) {
            // a device without sound plays nothing and the game goes on
            players[sound] = null;
        }
    }

    private static void stopSound(int sound) {
        try {
            // Players that were never made are skipped.
            if (players[sound] != null) {
                players[sound].stop();
            }
        } catch (Exception e) {
            players[sound] = null;
        }
    }

    static void setSound(boolean on) {
        soundOn = on;
        // Turning sound off silences every player; either way the setting is saved.
        if (!on) {
            for (int i = 0; i < players.length; i++) {
                stopSound(i);
            }
        }
        saveState();
    }

    static void setMusic(boolean on) {
        musicOn = on;
        if (on) {
            // The music starts only when sound is on as well, because play checks both.
            startMusic();
        } else {
            stopSound(0);
        }
    }

    static void startMusic() {
        play(0);
    }

    static void refreshSoundUi() {
        startMusic();
    }

    static void playWarning() {
        play(1);
    }

    static void playDeploy() {
        play(2);
    }

    static void playSelect() {
        play(3);
    }

    static void playHitSound() {
        play(4);
    }

    static void playAlert() {
        play(5);
    }

    static void playBonus() {
        play(6);
    }

    static void notifyLaunch() {
        play(7);
    }

    // ---- saving: "settings" holds sound, music and language; "scores" the records ----

    static boolean hasSave() {
        // listRecordStores returns null when the MIDlet has no stores, and the loop condition
        // allows for that.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("settings")) {
                return true;
            }
        }
        return false;
    }

    private static void write(String store, ByteArrayOutputStream bytes) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = bytes.toByteArray();
            // The first write into a new store adds record 1, and later writes overwrite it, so
            // each store holds a single record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // nothing is kept where the phone has no room; the game goes on
        }
    }

    private static DataInputStream read(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // A missing store throws a RecordStoreException, so read returns null and the caller
            // keeps its defaults.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Six bytes: two booleans and an int, read back in the same order by loadState.
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeInt(language);
            write("settings", bytes);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void loadState() {
        DataInputStream in = read("settings");
        try {
            // With no saved settings, the field defaults stay: sound off, music on, language 1.
            if (in != null) {
                soundOn = in.readBoolean();
                musicOn = in.readBoolean();
                language = in.readInt();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Seventeen ints for each of the 4 airfields (six figures and 11 kill totals), 272
            // bytes in all, in the order loadScores reads them.
            for (int l = 0; l < 4; l++) {
                out.writeInt(bestScores[l]);
                out.writeInt(averageScores[l]);
                out.writeInt(playCounts[l]);
                out.writeInt(totalScores[l]);
                out.writeInt(peakUnits[l]);
                out.writeInt(lastScores[l]);
                for (int k = 0; k < 11; k++) {
                    out.writeInt(killTotals[l][k]);
                }
            }
            write("scores", bytes);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A new best score is saved with the round's other figures, at the end of finishRound. */
    static void recordBest() {
    }

    /** Reads the records; with none saved they are all zero. */
    static void loadScores() {
        bestScores = new int[4];
        averageScores = new int[4];
        playCounts = new int[4];
        totalScores = new int[4];
        peakUnits = new int[4];
        lastScores = new int[4];
        killTotals = new int[4][11];
        DataInputStream in = read("scores");
        try {
            // With no store, in is null, the loop does nothing and every record stays 0.
            for (int l = 0; in != null && l < 4; l++) {
                bestScores[l] = in.readInt();
                averageScores[l] = in.readInt();
                playCounts[l] = in.readInt();
                totalScores[l] = in.readInt();
                peakUnits[l] = in.readInt();
                lastScores[l] = in.readInt();
                for (int k = 0; k < 11; k++) {
                    killTotals[l][k] = in.readInt();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void deleteScores() {
        try {
            // Only the store is removed; the arrays in memory keep their values until loadScores
            // runs again.
            RecordStore.deleteRecordStore("scores");
        } catch (RecordStoreException e) {
            // no records were saved
        }
    }
}
