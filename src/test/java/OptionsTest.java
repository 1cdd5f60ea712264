/*
 * Opens four options entries from the start menu and one from the pause menu. For each it checks
 * the screen state, alignment mode, paging and the start of the text. Back from a page returns to
 * the options menu, and back from there returns to whichever menu opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * Presses down until the cursor is on the entry, opens it and checks that it starts on page 1.
     * One down more than there are pages shows the position stops at scrollMax, and one up steps
     * back but not below 1. With 3 pages it ends on 3 and then 2; with 1 page it stays on 1.
     */
    private static String page(int entry, int screen, int align) throws Exception {
        while (GameHost.getInt("subMenuIndex") != entry) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.SELECT);
        GameHost.await("text page " + entry, () -> GameHost.getInt("screenState") == screen);
        assertEquals(align, GameHost.getInt("alignMode"));
        assertEquals(1, GameHost.getInt("scrollPos"));
        int pages = GameHost.getInt("scrollMax");
        for (int i = 1; i < pages + 1; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertEquals(pages, GameHost.getInt("scrollPos"));
        GameHost.press(GameHost.UP);
        assertEquals(Math.max(1, pages - 1), GameHost.getInt("scrollPos"));
        String text = new String((char[]) GameHost.get("textChars"));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the options menu", () -> GameHost.getInt("screenState") == 3);
        return text;
    }

    @Test
    public void entriesOpenTheirSectionsInPagesAndBackReturnsWhereItCameFrom() throws Exception {
        GameHost.toStartMenu();
        // Three up presses reach the options entry of the start menu.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the options menu", () -> GameHost.getInt("screenState") == 3);

        String introduction = page(1, 10, 1);
        assertTrue(introduction, introduction.startsWith("A round ends"));
        assertTrue(page(2, 11, 1).startsWith("Each side"));
        assertTrue(page(3, 12, 1).startsWith("Arrows"));
        String score = page(4, 14, 3);
        // The score page, aligned with mode 3, must not contain any '<' character.
        assertTrue(score, score.startsWith("Score") && score.indexOf('<') < 0);

        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the start menu", () -> GameHost.getInt("screenState") == 2);
        // Three down presses return the cursor to entry 1, which startMatch expects.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.startMatch(0);
        GameHost.toBattle();
        GameHost.pause();
        // The entry below the pause menu's first opens the same options menu.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the options menu", () -> GameHost.getInt("screenState") == 3);
        page(3, 12, 1);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the pause menu", () -> GameHost.getInt("screenState") == 6);
    }
}
