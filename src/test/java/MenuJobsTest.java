import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static final int FIRE = MidletHarness.FIRE;
    static final int UP = MidletHarness.UP;
    static final int DOWN = MidletHarness.DOWN;
    static final int LEFT = MidletHarness.LEFT;
    static final int RIGHT = MidletHarness.RIGHT;
    static final int BACK = MidletHarness.RIGHT_SOFT;

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.startToMainMenu();
    }

    @Before
    public void inTheMainMenu() throws Exception {
        assertEquals(80, GameCanvas.lastKey());
        assertEquals(0, MenuPanel.currentIndex);
        MenuPanel.selectedIndex[0] = 1;
    }

    static void open(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            MidletHarness.press(DOWN);
        }
        MidletHarness.press(FIRE);
    }

    @Test
    public void optionsSwitchSoundAndMusicAtOnce() throws Exception {
        open(1);
        assertEquals(90, GameCanvas.lastKey());
        assertEquals("Sound: off", GameCanvas.itemText(MenuPanel.itemCodes[4][MenuPanel.selectedIndex[4]]));
        MidletHarness.press(LEFT);
        assertTrue(GameCanvas.altFlag);
        MidletHarness.press(DOWN, RIGHT);
        assertEquals(false, GameCanvas.altFlagB);
        MidletHarness.press(BACK);
        assertEquals(80, GameCanvas.lastKey());
        open(0);
        assertEquals("Music: off", GameCanvas.itemText(MenuPanel.itemCodes[5][MenuPanel.selectedIndex[5]]));
        MidletHarness.press(LEFT, DOWN, LEFT, BACK);
        assertTrue(GameCanvas.altFlagB);
        assertEquals(false, GameCanvas.altFlag);
    }

    @Test
    public void aLanguageLoadsAllItsTexts() throws Exception {
        open(1);
        MidletHarness.press(DOWN, DOWN, FIRE);
        assertEquals(107, GameCanvas.lastKey());
        MidletHarness.press(DOWN, FIRE);
        assertEquals(90, GameCanvas.lastKey());
        assertEquals("Optionen", GameCanvas.itemText(MenuPanel.itemCodes[6][0]));
        assertEquals(2, GameCanvas.levelIdx);
        MidletHarness.press(DOWN, DOWN, FIRE, UP, FIRE, BACK);
        assertEquals("Options", GameCanvas.itemText(34));
    }

    @Test
    public void helpPagesScrollAndTheGalleryStepsThroughPictures() throws Exception {
        open(2);
        assertEquals(2, MenuPanel.currentIndex);
        MidletHarness.press(FIRE);
        assertEquals(14, MenuPanel.currentIndex);
        assertTrue(MenuPanel.scrollRange > 0);
        MidletHarness.press(DOWN);
        assertEquals(1, MenuPanel.sliderValue);
        MidletHarness.press(BACK, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(106, GameCanvas.lastKey());
        MidletHarness.press(RIGHT);
        assertEquals(2, MenuPanel.selectedIndex[15]);
        MidletHarness.press(BACK);
        assertEquals(2, MenuPanel.currentIndex);
        MidletHarness.press(BACK);
    }

    @Test
    public void recordsShowEachAirfieldAndScroll() throws Exception {
        GameCanvas.bestScores[2] = 7;
        open(3);
        assertEquals(103, GameCanvas.lastKey());
        MidletHarness.press(RIGHT);
        assertEquals(2, GameCanvas.selectedChar);
        MidletHarness.press(DOWN);
        assertEquals(1, MenuPanel.scrollOffset);
        MidletHarness.press(BACK);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        open(4);
        assertEquals(100, GameCanvas.lastKey());
        MidletHarness.press(FIRE);
        assertEquals(80, GameCanvas.lastKey());
        assertEquals(6, MenuPanel.selectedIndex[0]);
    }

    @Test
    public void zInfoShowsAMessageThatKey5Closes() throws Exception {
        MidletHarness.restart();
        MidletHarness.press(FIRE);
        assertEquals("Play, Options, Help, Records, Info, Exit", MidletHarness.entries());
        open(4);
        assertEquals(102, GameCanvas.lastKey());
        MidletHarness.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertEquals(80, GameCanvas.lastKey());
    }
}
