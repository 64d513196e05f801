/*
 * Checks what a restart of the MIDlet keeps (language, sound, music and records), that a reset of
 * the records is saved, that a sound player is made only with sound on, and how the MIDlet reacts
 * to the phone's pause, resume and destroy calls. Tests run in name order in one emulator: a_ and
 * b_ restart the MIDlet on the same record stores, and d_ destroys it last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndPhoneTest extends MidletHarness {


    @BeforeClass
    public static void startMidlet() throws Exception {
        startToMainMenu();
    }

    static void options() throws Exception {
        // Slot 2 of the main menu is Options.
        MenuPanel.selectedIndex[0] = 2;
        press(FIRE);
        assertEquals(90, GameCanvas.getState());
    }

    static void playAndCrash() throws Exception {
        MenuPanel.selectedIndex[0] = 1;
        press(FIRE, FIRE);
        // Setting the score to 4 just before the crash makes 4 the round's result, which the later
        // record checks look for.
        GameCanvas.battlefield.score = 4;
        crash();
        press(RIGHT, FIRE);
        assertEquals(80, GameCanvas.getState());
    }

    @Test
    public void a_settingsAndRecordsSurviveARestart() throws Exception {
        options();
        // LEFT turns sound on, DOWN RIGHT turns music off, and the two DOWN FIRE steps open the
        // language list and choose German.
        press(LEFT, DOWN, RIGHT, DOWN, FIRE, DOWN, FIRE);
        assertEquals("Optionen", GameCanvas.itemText(34));
        press(RIGHT_SOFT);
        playAndCrash();
        // The restart clears the static canvas, so any value that is right after this point came
        // back from the record stores.
        restart();
        // a later start asks about sound first; the language list came only at the first start
        assertEquals(3, MenuPanel.currentIndex);
        assertEquals("Mit Ton spielen?", GameCanvas.itemText(130));
        // FIRE answers yes, so sound stays on, as the Options texts below confirm.
        press(FIRE);
        assertEquals(false, GameCanvas.musicOn);
        assertEquals(4, GameCanvas.bestScores[1]);
        assertEquals(1, GameCanvas.playCounts[1]);
        assertEquals(2, GameCanvas.killTotals[1][1]);
        options();
        assertEquals("Musik: aus", GameCanvas.itemText(MenuPanel.itemCodes[5][MenuPanel.selectedIndex[5]]));
        assertEquals("Ton: an", GameCanvas.itemText(MenuPanel.itemCodes[4][MenuPanel.selectedIndex[4]]));
        press(RIGHT_SOFT);
    }

    @Test
    public void b_resettingTheRecordsKeepsThemAtZero() throws Exception {
        options();
        // The second FIRE answers the reset question in a way that keeps the records, since the
        // best score is still 4.
        press(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(90, GameCanvas.getState());
        assertEquals(4, GameCanvas.bestScores[1]);
        // FIRE, LEFT, FIRE asks again and confirms. The reset is then reported as message state
        // 102, which key 5 closes.
        press(FIRE, LEFT, FIRE);
        assertEquals(102, GameCanvas.getState());
        assertEquals(0, GameCanvas.bestScores[1]);
        press(Canvas.KEY_NUM5);
        assertEquals(80, GameCanvas.getState());
        restart();
        press(FIRE);
        assertEquals(0, GameCanvas.bestScores[1]);
        assertEquals(0, GameCanvas.playCounts[1]);
    }

    @Test
    public void c_withSoundOnEffectsGetAPlayerAndWithSoundOffNone() throws Exception {
        Field players = GameCanvas.class.getDeclaredField("players");
        players.setAccessible(true);
        Object[] made = (Object[]) players.get(null);
        // Clearing slot 1 makes any non-null value afterwards a player created by playWarning.
        made[1] = null;
        GameCanvas.setSound(false);
        GameCanvas.playWarning();
        assertEquals(null, made[1]);
        GameCanvas.setSound(true);
        GameCanvas.playWarning();
        assertNotNull(made[1]);
        // Sound is turned off again so the test ends as it began.
        GameCanvas.setSound(false);
        assertEquals(80, GameCanvas.getState());
    }

    @Test
    public void d_thePhonePausesTheRoundAndResumesWithoutASecondThread() throws Exception {
        flightct midlet = (flightct) MIDletBridge.getCurrentMIDlet();
        GameCanvas canvas = canvas();
        MenuPanel.selectedIndex[0] = 1;
        press(FIRE, FIRE);
        assertEquals(70, GameCanvas.getState());
        // A second pauseApp must not stack: the pause count stays 1.
        midlet.pauseApp();
        midlet.pauseApp();
        assertEquals(104, GameCanvas.getState());
        assertEquals(1, GameCanvas.pauseCount);
        int threads = Thread.activeCount();
        midlet.startApp();
        assertSame(canvas, canvas());
        // Resuming must keep the same canvas and start no extra thread.
        assertEquals(threads, Thread.activeCount());
        press(FIRE);
        assertEquals(70, GameCanvas.getState());
        assertEquals(0, GameCanvas.pauseCount);
        Thread loop = loop();
        // After destroyApp the frame loop must end, which the join allows up to 60 seconds for.
        midlet.destroyApp(true);
        loop.join(60000);
        assertFalse(loop.isAlive());
    }
}
