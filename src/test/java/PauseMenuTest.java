/*
 * Opens the pause menu in three ways during a battle: GameHost's pause key, the left soft key, and
 * another screen taking the display. From the menu, up then lands on entry 4, and select ends the
 * match on the result screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseKeysAndHidingOpenTheMenuAndItsEntriesResumeOrQuit() throws Exception {
        GameHost.toShop(0);
        GameHost.toBattle();
        GameHost.pause();
        assertFalse((Boolean) GameHost.get("pausedFromShop"));
        GameHost.resume();

        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.await("the pause menu", () -> GameHost.getInt("screenState") == 6);
        GameHost.resume();

        Display display = Display.getDisplay(GameHost.midlet());
        // Hiding the canvas alone brings up the pause menu. The canvas is then shown again so that
        // key presses reach it.
        display.setCurrent(new Form("Incoming call"));
        GameHost.await("the pause menu", () -> GameHost.getInt("screenState") == 6);
        display.setCurrent(GameHost.canvas());
        GameHost.await("the canvas", () -> GameHost.canvas().isShown());

        GameHost.press(GameHost.UP);
        assertEquals(4, GameHost.getInt("menuIndex"));
        GameHost.press(GameHost.SELECT);
        GameHost.await("the result screen", () -> GameHost.getInt("screenState") == 7);
    }
}
