import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Map;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the MIDlet in-process in MicroEmulator's headless host and drives its canvas with keys. */
class MidletHarness {

    /**
     * Navigation and soft key codes, passed straight to keyPressed. Number keys use the
     * Canvas.KEY_NUM constants.
     */
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static Thread loop;

    static void start() throws Exception {
        // Runs on a daemon thread so the emulator never holds the test JVM open. The system class
        // loader lets the tests share GameCanvas statics with the MIDlet.
        Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "flightct"}));
        host.setDaemon(true);
        host.start();
        // screenState leaves 0 once the canvas is up. Two more frames let the first screen settle.
        waitFor(() -> GameCanvas.screenState != 0);
        frames(2);
    }

    /** Starts the MIDlet and passes the first start: English, sound off; ends in the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        press(FIRE, RIGHT, FIRE);
        waitFor(() -> GameCanvas.getState() == 80);
    }

    /**
     * Quits the MIDlet as the phone would and starts it again in the same emulator, on the same
     * record stores. A phone starts each run in a new VM, so the MIDlet's static canvas is cleared.
     */
    static void restart() throws Exception {
        // Find the loop thread before stopping the game, while its stack still passes through
        // GameCanvas.run.
        Thread old = loop();
        GameCanvas.stopGame();
        old.join(60000);
        // Clearing the static canvas and screenState lets initMIDlet build a new canvas, and lets
        // the wait below see it start.
        Field canvas = flightct.class.getDeclaredField("gameCanvas");
        canvas.setAccessible(true);
        canvas.set(null, null);
        GameCanvas.screenState = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> GameCanvas.screenState != 0);
        frames(2);
    }

    /** The thread of the game's frame loop. */
    static Thread loop() {
        if (loop == null || !loop.isAlive()) {
            // Takes the last thread found in GameCanvas.run. The result is cached until that
            // thread dies.
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement call : t.getValue()) {
                    loop = call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run") ? t.getKey() : loop;
                }
            }
        }
        return loop;
    }

    /** How often the frame loop has slept, while it sleeps between two frames; else -1. */
    static long sleeps() {
        // Four frames are enough to see the Thread sleep calls on top and GameCanvas.run below
        // them.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(loop().getId(), 4);
        StackTraceElement[] stack = info == null ? new StackTraceElement[0] : info.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
            i++;
        }
        // Only a sleep called straight from GameCanvas.run counts as resting between frames. A
        // wait anywhere else gives -1.
        boolean resting = i > 0 && i < stack.length && stack[0].getMethodName().startsWith("sleep")
            && stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run");
        return resting ? info.getWaitedCount() : -1;
    }

    /**
     * Waits until the game has run n whole frames from now on, however long a frame takes (the
     * first MIDI player on a machine can hold one for seconds).
     */
    static void frames(int n) throws Exception {
        long[] seen = {-1};
        // First wait until the loop rests. Each later change in its sleep count is one whole
        // frame, so n = 2 needs two new counts.
        waitFor(() -> (seen[0] = sleeps()) >= 0, 60);
        for (int i = 0; i < n; i++) {
            long last = seen[0];
            waitFor(() -> (seen[0] = sleeps()) >= 0 && seen[0] != last, 60);
        }
    }

    static void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            canvas().keyPressed(code);
            // The key is held for two frames. Six more frames after the release let transitions
            // finish before the next key.
            frames(2);
            canvas().keyReleased(code);
            frames(6);
        }
    }

    /** Presses and releases a key within one frame: the game sees it pressed exactly once. */
    static void tap(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static Snake[] units() throws Exception {
        Field units = Battlefield.class.getDeclaredField("units");
        units.setAccessible(true);
        return (Snake[]) units.get(GameCanvas.battlefield);
    }

    /** Puts two waiting aircraft on one spot and waits until the end-of-round dialog takes keys. */
    static void crash() throws Exception {
        Snake[] units = units();
        // Only units 2 and 5 (u += 3), both put waiting on the same spot (60, 60).
        for (int u = 2; u <= 5; u += 3) {
            units[u].reset();
            units[u].index = 1;
            units[u].headX = 60;
            units[u].headY = 60;
            units[u].state = 3;
        }
        waitFor(() -> GameCanvas.battlefield.lives == 0);
        // the dialog takes input once the end-of-round delay has run out
        frames(65);
        // 16 is the menu of the end-of-round dialog.
        if (MenuPanel.currentIndex != 16) {
            throw new AssertionError("no end-of-round dialog");
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 20);
    }

    static void waitFor(Condition condition, int seconds) throws Exception {
        // The timeout is in seconds, widened to long before multiplying. The condition is polled
        // every 20 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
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
        // Slots run from 1 to itemTargets[item][0] - 3. A set bit 1 << slot in itemFlags hides
        // that slot.
        for (int slot = 1; slot <= MenuPanel.itemTargets[item][0] - 3; slot++) {
            if ((MenuPanel.itemFlags[item] & 1 << slot) == 0) {
                sb.append(sb.length() == 0 ? "" : ", ").append(GameCanvas.itemText(MenuPanel.itemCodes[item][slot]));
            }
        }
        return sb.toString();
    }
}
