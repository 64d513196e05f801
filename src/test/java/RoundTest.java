/*
 * Plays rounds in one running MIDlet, whose random source is seeded so that spawns repeat from run
 * to run. Tests run in name order and build on each other: b_ and c_ use the round that a_ starts,
 * and d_ ends it by collisions. e_ and f_ each start a round on another airfield and leave it
 * through the pause menu or by letting the round go on. Paths are drawn with single key taps, and
 * aircraft are read and set through the battlefield's units array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends MidletHarness {

    /**
     * 750 * 80 / 100 - 1 = 599. An aircraft's tail holds this value while its path has not reached
     * a lane, and any other value means the lane has taken the aircraft.
     */
    static final int NONE = 750 * 80 / 100 - 1;
    // keys that draw one stroke: {dx, dy} -> key code
    static final int[][] STROKES = {{49, -1, 50}, {-3, 0, -4}, {55, -2, 57}};

    @BeforeClass
    public static void startMidlet() throws Exception {
        startToMainMenu();
        // The seed is set after the main menu is reached, so only the rounds started later draw
        // from this fixed sequence.
        GameCanvas.random = new Random(7);
    }

    /** From the main menu, Play and the airfield reached by steps to the right. */
    static void playOn(int steps) throws Exception {
        // Slot 1 is Play. The check at the end requires that LEFT and then steps RIGHT presses
        // leave the level equal to steps.
        MenuPanel.selectedIndex[0] = 1;
        press(FIRE, LEFT);
        for (int i = 0; i < steps; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(70, GameCanvas.getState());
        assertEquals(steps, GameCanvas.level);
    }

    /** Draws the active aircraft's path towards (x, y) until it ends there or the lane takes it. */
    static void drawTo(Snake s, int x, int y) throws Exception {
        // The loop stops after 60 strokes, when a lane takes the aircraft, or when the path end is
        // within 3 pixels of the target on both axes.
        for (int stroke = 0; stroke < 60 && s.tail == NONE; stroke++) {
            // While phase is 0 the path is measured from the aircraft's head, and after that from
            // the last drawn point.
            int ex = s.phase == 0 ? s.headX : s.xs[s.length];
            int ey = s.phase == 0 ? s.headY : s.ys[s.length];
            // The 3-pixel dead zone keeps a stroke from jumping past the target and back. For
            // example, an end at (100, 50) with target (40, 52) gives kx = -1 and ky = 0, so
            // STROKES[1][0] = -3, which is LEFT.
            int kx = Math.abs(x - ex) > 3 ? Integer.signum(x - ex) : 0;
            int ky = Math.abs(y - ey) > 3 ? Integer.signum(y - ey) : 0;
            if (kx == 0 && ky == 0) {
                return;
            }
            int key = STROKES[ky + 1][kx + 1];
            tap(key == -1 ? UP : key == -2 ? DOWN : key);
        }
    }

    static Snake active() throws Exception {
        // An aircraft counts as active once it is selected and its state is 4.
        waitFor(() -> GameCanvas.battlefield.selected != -1
            && units()[GameCanvas.battlefield.selected].state == 4);
        return units()[GameCanvas.battlefield.selected];
    }

    @Test
    public void a_theSpawnBudgetComesFromTheWaveTable() throws Exception {
        playOn(0);
        // airfield 0: wave 0 spawns at once, wave 1 waits 3000 ms at difficulty 160: 73 frames
        waitFor(() -> GameCanvas.battlefield.wave == 1);
        int budget = GameCanvas.battlefield.spawnBudget;
        // The budget may already have counted down a few frames by the time wave 1 is seen, hence
        // the range 61 to 73 rather than exactly 73.
        assertTrue(budget <= 73 && budget > 60);
    }

    @Test
    public void b_anAircraftLandsOnlyOnALaneItMayUse() throws Exception {
        Snake s = active();
        // A huge spawn budget keeps new aircraft out while this one is steered.
        GameCanvas.battlefield.spawnBudget = 100000;
        int[][] lanes = GameCanvas.battlefield.lanePoints;
        // If mask bit 0 is set the aircraft may use lane 0, so lane 1 is the one it may not use;
        // otherwise lane 0 is. Drawing into that lane must leave the tail at NONE.
        int other = (s.mask & 1) != 0 ? 1 : 0;
        drawTo(s, lanes[other][2], lanes[other][3]);
        assertEquals(NONE, s.tail);
        // The aircraft's own lane is the lowest lane whose mask bit is set, falling back to lane 2
        // when bits 0 and 1 are both clear.
        int own = (s.mask & 1) != 0 ? 0 : (s.mask & 2) != 0 ? 1 : 2;
        drawTo(s, lanes[own][2], lanes[own][3]);
        assertTrue(s.tail != NONE);
        waitFor(() -> GameCanvas.battlefield.score == 1, 60);
        waitFor(() -> s.state == 0, 30);
        assertEquals(0, GameCanvas.battlefield.unitCount);
    }

    @Test
    public void c_fireTakesTheNextWaitingAircraftAnd0ThenItsNumberPicksOne() throws Exception {
        Snake[] units = units();
        // Units 2 and 5 are put back as waiting aircraft (state 3) at x 60 and 120 so that two are
        // ready to be chosen.
        for (int u = 2; u <= 5; u += 3) {
            units[u].reset();
            units[u].index = 1;
            units[u].headX = 20 + 20 * u;
            units[u].headY = 150;
            units[u].state = 3;
        }
        waitFor(() -> units[2].state == 4);
        // tap, not press, so the game sees each key once and selection moves exactly one step.
        tap(FIRE);
        waitFor(() -> GameCanvas.battlefield.selected == 5);
        assertEquals(3, units[2].state);
        // 0 followed by 3 must pick unit 2 directly and send unit 5 back to waiting.
        tap(javax.microedition.lcdui.Canvas.KEY_NUM0);
        tap(javax.microedition.lcdui.Canvas.KEY_NUM3);
        assertEquals(2, GameCanvas.battlefield.selected);
        assertEquals(4, units[2].state);
        assertEquals(3, units[5].state);
    }

    @Test
    public void d_aCollisionEndsTheRoundWithItsRecordsAndTheDialog() throws Exception {
        int plays = GameCanvas.playCounts[0];
        // The landing in b_ is this round's only score, so the last score for airfield 0 is 1.
        crash();
        assertEquals(plays + 1, GameCanvas.playCounts[0]);
        assertEquals(1, GameCanvas.lastScores[0]);
        assertTrue(GameCanvas.bestScores[0] >= 1);
        assertEquals(2, units()[2].state == 6 ? 2 : 0);
        // FIRE on the end-of-round dialog starts the round again with score 0 and 30 lives.
        press(FIRE);
        assertEquals(70, GameCanvas.getState());
        assertEquals(0, GameCanvas.battlefield.score);
        assertEquals(30, GameCanvas.battlefield.lives);
        crash();
        // RIGHT then FIRE takes the dialog's other choice and leaves the round for the main menu.
        press(RIGHT, FIRE);
        assertEquals(80, GameCanvas.getState());
        assertEquals(false, GameCanvas.inRound);
    }

    @Test
    public void e_pauseFreezesTheRoundAndResumeGoesOn() throws Exception {
        playOn(1);
        // The right soft key pauses, giving state 104 with pause menu 7, and the tick is saved to
        // show that it does not advance while paused.
        press(RIGHT_SOFT);
        assertEquals(104, GameCanvas.getState());
        assertEquals(7, MenuPanel.currentIndex);
        int tick = GameCanvas.battlefield.tick;
        // From the pause menu the help and Options screens are visited, and the right soft key
        // returns from each one to the pause screen.
        press(DOWN, FIRE);
        assertEquals(2, MenuPanel.currentIndex);
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(90, GameCanvas.getState());
        press(RIGHT_SOFT);
        assertEquals(104, GameCanvas.getState());
        // An unchanged tick after those visits shows the round stayed frozen.
        assertEquals(tick, GameCanvas.battlefield.tick);
        press(DOWN, FIRE, FIRE);
        assertEquals(7, MenuPanel.currentIndex);
        press(DOWN, FIRE);
        assertEquals(70, GameCanvas.getState());
        // After resuming, the round runs again and its tick passes the saved value.
        assertTrue(GameCanvas.battlefield.tick > tick);
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT, FIRE);
        assertEquals(80, GameCanvas.getState());
    }

    @Test
    public void f_theSpecialAircraftFliesItsCourseLandsAndLeaves() throws Exception {
        playOn(3);
        // On airfield 3 the test waits until the special aircraft has been sent.
        waitFor(() -> GameCanvas.battlefield.sent);
        GameCanvas.battlefield.spawnBudget = 100000;
        Snake special = null;
        for (Snake s : units()) {
            // The unit whose index is 10 is taken as the special one.
            special = s.index == 10 ? s : special;
        }
        // Its tail is already past NONE although no path was drawn for it, so it follows its own
        // course to a lane.
        assertTrue(special.tail != NONE);
        waitFor(() -> GameCanvas.battlefield.score == 1, 60);
        waitFor(() -> !GameCanvas.battlefield.sent, 30);
        assertEquals(0, special.state);
    }
}
