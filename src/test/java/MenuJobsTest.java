/*
 * Walks the main menu's screens in one running MIDlet that the class starts once. Each test opens
 * an entry by key presses and checks the game state, menu index and item texts it reaches. Each
 * test then returns to the main menu, because the next test's setup asserts state 80 on menu 0.
 * Settings and records changed in one test stay in the game's static fields for the tests after
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs aLanguage, exitAsksFirst, helpPages, optionsSwitch, recordsShow and zInfo in
 * that order, so the test that restarts the MIDlet comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends MidletHarness {


    @BeforeClass
    public static void startMidlet() throws Exception {
        startToMainMenu();
    }

    @Before
    public void inTheMainMenu() throws Exception {
        // State 80 with menu 0 is where startToMainMenu ends; setting slot 1 puts the cursor back
        // on the first entry, whatever the last test left there.
        assertEquals(80, GameCanvas.getState());
        assertEquals(0, MenuPanel.currentIndex);
        MenuPanel.selectedIndex[0] = 1;
    }

    /**
     * With downs 0 this only fires the entry the cursor already holds.
     */
    static void open(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void optionsSwitchSoundAndMusicAtOnce() throws Exception {
        // One step down from slot 1 is Options, which opens as state 90.
        open(1);
        assertEquals(90, GameCanvas.getState());
        assertEquals("Sound: off", GameCanvas.itemText(MenuPanel.itemCodes[4][MenuPanel.selectedIndex[4]]));
        press(LEFT);
        assertTrue(GameCanvas.soundOn);
        press(DOWN, RIGHT);
        assertEquals(false, GameCanvas.musicOn);
        // The right soft key leaves Options for the main menu, and the flags are read back only
        // after leaving, so each change has to outlast that step.
        press(RIGHT_SOFT);
        assertEquals(80, GameCanvas.getState());
        // open(0) reopens Options because the main-menu cursor is still on that entry.
        open(0);
        assertEquals("Music: off", GameCanvas.itemText(MenuPanel.itemCodes[5][MenuPanel.selectedIndex[5]]));
        press(LEFT, DOWN, LEFT, RIGHT_SOFT);
        assertTrue(GameCanvas.musicOn);
        assertEquals(false, GameCanvas.soundOn);
    }

    @Test
    public void aLanguageLoadsAllItsTexts() throws Exception {
        open(1);
        press(DOWN, DOWN, FIRE);
        assertEquals(107, GameCanvas.getState());
        // Choosing the next language returns to Options (90), whose texts are then German and
        // whose language index is 2.
        press(DOWN, FIRE);
        assertEquals(90, GameCanvas.getState());
        assertEquals("Optionen", GameCanvas.itemText(MenuPanel.itemCodes[6][0]));
        assertEquals(2, GameCanvas.language);
        // Reopening the list and picking one entry up restores English, so the tests after this
        // one see English texts again.
        press(DOWN, DOWN, FIRE, UP, FIRE, RIGHT_SOFT);
        assertEquals("Options", GameCanvas.itemText(34));
    }

    @Test
    public void helpPagesScrollAndTheGalleryStepsThroughPictures() throws Exception {
        open(2);
        assertEquals(2, MenuPanel.currentIndex);
        press(FIRE);
        // Firing on the first help entry opens menu 14, a page long enough to scroll, so one DOWN
        // moves the slider to 1.
        assertEquals(14, MenuPanel.currentIndex);
        assertTrue(MenuPanel.scrollRange > 0);
        press(DOWN);
        assertEquals(1, MenuPanel.sliderValue);
        // Back in the help menu, four DOWNs reach the entry that opens the picture gallery as
        // state 106.
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(106, GameCanvas.getState());
        press(RIGHT);
        assertEquals(2, MenuPanel.selectedIndex[15]);
        press(RIGHT_SOFT);
        assertEquals(2, MenuPanel.currentIndex);
        // Two right soft key presses are needed: the first leaves the gallery for the help menu,
        // the second leaves that for the main menu.
        press(RIGHT_SOFT);
    }

    @Test
    public void recordsShowEachAirfieldAndScroll() throws Exception {
        // Airfield 2 gets a best score before the screen opens, so the page has a record to show
        // and to scroll.
        GameCanvas.bestScores[2] = 7;
        open(3);
        assertEquals(103, GameCanvas.getState());
        press(RIGHT);
        assertEquals(2, GameCanvas.airfield);
        press(DOWN);
        assertEquals(1, MenuPanel.scrollOffset);
        press(RIGHT_SOFT);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        // Four DOWNs from slot 1 end on Exit. As the check below shows, that is slot 6, because
        // the hidden Info entry at slot 5 is passed over.
        open(4);
        assertEquals(100, GameCanvas.getState());
        // FIRE on the question keeps the MIDlet running and returns to the main menu with the
        // cursor still on Exit.
        press(FIRE);
        assertEquals(80, GameCanvas.getState());
        assertEquals(6, MenuPanel.selectedIndex[0]);
    }

    @Test
    public void zInfoShowsAMessageThatKey5Closes() throws Exception {
        // After a restart the later start asks about sound first, and FIRE answers it; the entry
        // list then holds Info, which the first start left out.
        restart();
        press(FIRE);
        assertEquals("Play, Options, Help, Records, Info, Exit", entries());
        // Info is now shown, so four DOWNs from slot 1 stop on it instead of on Exit, and it opens
        // the message state 102.
        open(4);
        assertEquals(102, GameCanvas.getState());
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertEquals(80, GameCanvas.getState());
    }
}
