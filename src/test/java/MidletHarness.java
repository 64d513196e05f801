import org.microemu.app.Headless;

/** Starts the MIDlet in-process in MicroEmulator's headless host and drives its canvas with keys. */
class MidletHarness {

    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void start() throws InterruptedException {
        Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "flightct"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.screenState != 0);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n + 20);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int code : keyCodes) {
            GameCanvas.canvas.keyPressed(code);
            frames(2);
            GameCanvas.canvas.keyReleased(code);
            frames(6);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the current menu's selectable entries, hidden ones left out. */
    static String entries() {
        int item = MenuPanel.currentIndex;
        StringBuilder sb = new StringBuilder();
        for (int slot = 1; slot <= MenuPanel.itemTargets[item][0] - 3; slot++) {
            if ((MenuPanel.itemFlags[item] & 1 << slot) == 0) {
                sb.append(sb.length() == 0 ? "" : ", ").append(GameCanvas.itemText(MenuPanel.itemCodes[item][slot]));
            }
        }
        return sb.toString();
    }
}
