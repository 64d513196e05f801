/*
 * Starts the MIDlet for the first time and checks the language list, the sound question and the
 * main menu it leads to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness {

    @Test
    public void answeringTheSoundQuestionLeadsToTheMainMenu() throws Exception {
        start();
        // first start: the language list, then the sound question
        assertEquals(108, GameCanvas.getState());
        press(FIRE);
        assertEquals(3, MenuPanel.currentIndex);
        assertEquals("Play with sound?", GameCanvas.itemText(MenuPanel.itemCodes[3][0]));
        // RIGHT then FIRE answers no, so sound stays off.
        press(RIGHT, FIRE);
        assertEquals(false, GameCanvas.soundOn);
        assertEquals(80, GameCanvas.getState());
        assertEquals(0, MenuPanel.currentIndex);
        // On this first start Info is hidden, so two DOWNs from slot 1 reach Records at slot 3.
        assertEquals("Play, Options, Help, Records, Exit", entries());
        press(DOWN, DOWN);
        assertEquals(3, MenuPanel.selectedIndex[0]);
    }
}
