import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void answeringTheSoundQuestionLeadsToTheMainMenu() throws Exception {
        MidletHarness.start();
        // first start: the language list, then the sound question
        assertEquals(108, GameCanvas.lastKey());
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(3, MenuPanel.currentIndex);
        assertEquals("Play with sound?", GameCanvas.itemText(MenuPanel.itemCodes[3][0]));
        MidletHarness.press(MidletHarness.RIGHT, MidletHarness.FIRE);
        assertEquals(false, GameCanvas.altFlag);
        assertEquals(80, GameCanvas.lastKey());
        assertEquals(0, MenuPanel.currentIndex);
        assertEquals("Play, Options, Help, Records, Exit", MidletHarness.entries());
        MidletHarness.press(MidletHarness.DOWN, MidletHarness.DOWN);
        assertEquals(3, MenuPanel.selectedIndex[0]);
    }
}
