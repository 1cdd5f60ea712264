/*
 * Checks the game's start menu by pressing keys through GameHost: up and down wrap around, and
 * entries 2, 3, 4 and 1 each open their own screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartMenuTest {

    private static void open(int entry, int screen) throws Exception {
        // Steps down until the wanted entry is highlighted, so this loop ends only if that entry
        // can be reached.
        while (GameHost.getInt("menuIndex") != entry) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.SELECT);
        GameHost.await("screen " + screen, () -> GameHost.getInt("screenState") == screen);
    }

    private static void back() throws Exception {
        GameHost.press(GameHost.RIGHT_SOFT);
        // The right soft key returns to screen state 2, which this test treats as the start menu.
        GameHost.await("the start menu", () -> GameHost.getInt("screenState") == 2);
    }

    @Test
    public void upAndDownWrapAndEachEntryOpensItsScreen() throws Exception {
        GameHost.toStartMenu();
        GameHost.press(GameHost.UP);
        assertEquals(5, GameHost.getInt("menuIndex"));
        // Down from 5 gives 1, so the entries wrap.
        GameHost.press(GameHost.DOWN);
        assertEquals(1, GameHost.getInt("menuIndex"));

        open(2, 16);
        back();
        open(3, 3);
        back();
        open(4, 9);
        assertTrue(GameHost.getInt("scrollMax") >= 2);
        assertEquals(3, GameHost.getInt("alignMode"));
        back();
        open(1, 4);
    }
}
