/*
 * Takes a round with seven kills through the result screen into the high score canvas. It enters a
 * name through the form after two rejected names, then checks the score_send store and a fresh
 * table read from it. New tables built directly on the display then check a tied score, a zero
 * score and a store holding only a name record. The key and submit helpers act on the table
 * itself, because GameHost's press only reaches the game canvas.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest {

    /**
     * Sends only keyPressed, never keyReleased, and then waits 300 ms for the table to act.
     */
    private static void key(Object canvas, int keyCode) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        GameHost.sleep(300);
    }

    /**
     * Fills the form's text field and fires the OK command straight into the table's listener.
     */
    private static void submit(Object scores, Form form, String name) throws Exception {
        ((TextField) GameHost.get(scores, "nameField")).setString(name);
        ((CommandListener) scores).commandAction((Command) GameHost.get(scores, "okCommand"), form);
    }

    private static Object newTable(Display display) throws Exception {
        // Each new table gets the game canvas as its screen to return to, and the later waits for
        // that canvas rely on it.
        return GameHost.gameClass("HighScoreCanvas").getConstructor(Display.class, Displayable.class)
                .newInstance(display, GameHost.canvas());
    }

    private static void startEntry(Object scores, int score) throws Exception {
        // The first argument, 108, is passed as it stands, and the second is the score to place.
        scores.getClass().getMethod("startEntry", int.class, int.class).invoke(scores, 108, score);
    }

    @Test
    public void aBeatenEntryTakesTheNewNameWhichIsSavedAndReadBack() throws Exception {
        GameHost.toShop(0);
        GameHost.toBattle();
        GameHost.pause();
        // At 20 points per kill, seven kills score 140.
        GameHost.set(GameHost.unit(0), "kills", (short) 7);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the result screen", () -> GameHost.getInt("screenState") == 7);
        Display display = Display.getDisplay(GameHost.midlet());
        GameHost.press(GameHost.SELECT);
        GameHost.await("the high scores", () -> display.getCurrent().getClass().getName().equals("HighScoreCanvas"));
        Object scores = display.getCurrent();
        // 140 ranks at index 1 of the table, and state 1 is name entry.
        assertEquals(1, GameHost.getInt(scores, "insertIndex"));
        assertEquals(1, GameHost.getInt(scores, "state"));

        key(scores, GameHost.SELECT);
        GameHost.await("the name form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        assertEquals("Input name", form.getTitle());
        // Both the empty name and a name with a space raise an error alert, which then hands the
        // display back to the same form.
        for (String bad : new String[] { "", "ab c" }) {
            submit(scores, form, bad);
            GameHost.await("the error alert", () -> display.getCurrent() instanceof Alert);
            GameHost.await("the form again", () -> display.getCurrent() == form);
        }
        submit(scores, form, "Ace7");
        GameHost.await("the name entry", () -> display.getCurrent() == scores);
        key(scores, GameHost.LEFT_SOFT);
        GameHost.await("the table", () -> GameHost.getInt(scores, "state") == 0);

        // Records 3 and 4 hold the name and score as text, and record 6 and byte 2 of record 13
        // are checked as the table writes them.
        RecordStore store = RecordStore.openRecordStore("score_send", false);
        assertEquals("Ace7", new String(store.getRecord(3)));
        assertEquals("140", new String(store.getRecord(4)));
        assertEquals("0", new String(store.getRecord(6)));
        assertEquals(4, store.getRecord(13)[2]);
        store.closeRecordStore();

        Object reread = newTable(display);
        assertEquals("Ace7", ((String[]) GameHost.get(reread, "names"))[0]);
        assertEquals("140", ((String[]) GameHost.get(reread, "scores"))[0]);
        startEntry(reread, 140);
        // A second 140 is placed after the saved one, at index 2, so an equal score does not push
        // the older entry down.
        assertEquals(2, GameHost.getInt(reread, "insertIndex"));
        // The first right soft key leaves name entry and the second leaves the table for the game
        // canvas.
        key(reread, GameHost.RIGHT_SOFT);
        key(reread, GameHost.RIGHT_SOFT);
        GameHost.await("the game", () -> display.getCurrent() == GameHost.canvas());

        Object none = newTable(display);
        startEntry(none, 0);
        // A score of 0 does not start name entry: state stays 0, and one right soft key goes
        // straight back.
        assertEquals(0, GameHost.getInt(none, "state"));
        key(none, GameHost.RIGHT_SOFT);
        GameHost.await("the game", () -> display.getCurrent() == GameHost.canvas());
        // A store cut short on its first run holds only the name: the table falls back to its
        // defaults.
        RecordStore.deleteRecordStore("score_send");
        store = RecordStore.openRecordStore("score_send", true);
        store.addRecord("Ace7".getBytes(), 0, 4);
        store.closeRecordStore();
        // The defaults rank 50 at index 1, end the list with "empty" and reset the player name, so
        // the lone name record is not used.
        Object cut = newTable(display);
        startEntry(cut, 50);
        assertEquals(1, GameHost.getInt(cut, "insertIndex"));
        assertEquals("empty", ((String[]) GameHost.get(cut, "names"))[4]);
        assertEquals("YourName", GameHost.get(cut, "playerName"));
    }
}
