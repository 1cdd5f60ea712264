/*
 * Turns sound off from the start menu's sound screen and checks that a shot in battle leaves the
 * shot sound not playing. It then turns sound back on from the pause menu's sound screen and
 * checks that a shot now plays it. toggle waits for state 16, flips the switch with select and
 * goes back with right soft to the given state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    /**
     * The state value of the shot sound object while it plays.
     */
    private static final int PLAYING = 0;

    private static void toggle(int back) throws Exception {
        GameHost.await("the sound screen", () -> GameHost.getInt("screenState") == 16);
        GameHost.press(GameHost.SELECT);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the way back", () -> GameHost.getInt("screenState") == back);
    }

    /**
     * Reads the state field of the object held in sfxSound.
     */
    private static int shotSound() throws Exception {
        return GameHost.getInt(GameHost.get("sfxSound"), "state");
    }

    @Test
    public void theSwitchDecidesWhetherTheShotSoundPlays() throws Exception {
        GameHost.toStartMenu();
        assertTrue((Boolean) GameHost.get("soundOn"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        toggle(2);
        assertFalse((Boolean) GameHost.get("soundOn"));

        GameHost.press(GameHost.UP);
        GameHost.startMatch(0);
        GameHost.toBattle();
        GameHost.press(GameHost.SELECT);
        assertFalse(shotSound() == PLAYING);

        GameHost.pause();
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        toggle(6);
        assertTrue((Boolean) GameHost.get("soundOn"));
        // Two up presses return the pause cursor to its first entry, so resume's select goes back
        // to battle.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        GameHost.resume();
        GameHost.press(GameHost.SELECT);
        assertEquals(PLAYING, shotSound());
    }
}
