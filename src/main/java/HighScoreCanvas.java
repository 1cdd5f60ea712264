/*
 * Shows and edits a five-entry high-score table kept in the record store "score_send". The
 * constructor loads the table, or writes defaults on the first run. startEntry takes a new score,
 * finds its rank, shows the canvas and starts a thread whose run loop repaints every 100 ms and
 * acts on the last key that keyPressed stored. State 0 lists the table by pages. State 1 asks for
 * a name, edited in a Form opened with FIRE and accepted through commandAction. There the left
 * soft key inserts the entry and rewrites every record, and the right soft key goes back to the
 * list without saving.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends FullCanvas implements Runnable, CommandListener {
    public int rowHeight;
    public Display display;
    public Displayable previous;
    public TextField nameField;
    public String playerName;
    public String password = "123456";
    public int score;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    /**
     * One-based rank the new score earns, from 1 to maxEntries; names.length + 1 (6 for five
     * entries) means it ranks nowhere.
     */
    public int insertIndex;
    public int highlightColor;
    public int maxEntries;
    public String[] names;
    public String[] scores;
    public Command okCommand;
    public Command cancelCommand;
    public Form inputForm;
    /**
     * Game action and raw key code of the last key press. keyPressed writes them on the event
     * thread, and run reads them once per pass and then sets them back to 0.
     */
    public int action;
    public int keyCode;
    /**
     * Number of table rows that fit on one list page, at least 1.
     */
    public int rowsPerPage;
    /**
     * Either 0 or 1; it only picks the colour of the name bar in state 1.
     */
    public int selected;
    public int page;
    public int tick;
    /**
     * 0 shows the score list and 1 shows name entry; paint and run switch on it.
     */
    public int state;
    public Font font;

    public HighScoreCanvas(Display display, Displayable previous) {
        rowHeight = 40;
        running = true;
        highlightColor = 0xcbd8f2;
        maxEntries = 5;
        names = new String[maxEntries];
        scores = new String[maxEntries];
        okCommand = new Command("OK", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        rowsPerPage = 0;
        selected = 0;
        page = 0;
        tick = 0;
        font = Font.getDefaultFont();
        
        this.display = display;
        this.previous = previous;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // For a 208-pixel-high screen: (208 - 40) / 40 = 4 rows, so entries 1 to 4 go on page 0
        // and entry 5 on page 1.
        rowsPerPage = (screenHeight - 40) / rowHeight;
        if (rowsPerPage == 0) {
            rowsPerPage = 1;
        }
        // Records: 1 = name, 2 = password, then name/score pairs, then a table of their lengths
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("score_send", true);
            int numRecords = store.getNumRecords();
            if (numRecords <= 0) {
                playerName = "YourName";
                byte playerBytes[] = playerName.getBytes();
                store.addRecord(playerBytes, 0, playerBytes.length);
                byte passwordBytes[] = password.getBytes();
                store.addRecord(passwordBytes, 0, passwordBytes.length);
                for (int i = 0; i < names.length; i++) {
                    names[i] = "empty";
                }
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = "0";
                }
                for (int i = 0; i < names.length; i++) {
                    byte nameBytes[] = names[i].getBytes();
                    store.addRecord(nameBytes, 0, nameBytes.length);
                    byte scoreBytes[] = scores[i].getBytes();
                    store.addRecord(scoreBytes, 0, scoreBytes.length);
                }

                // Two bytes of header plus one byte for each name and each score: 12 bytes for
                // five entries. Each length is cast to a single byte.
                byte lengths[] = new byte[(names.length * 2 + 2)];
                lengths[0] = (byte) playerName.length();
                lengths[1] = (byte) password.length();
                for (int i = 0; i < names.length; i++) {
                    lengths[2 + i * 2] = (byte) names[i].length();
                    lengths[2 + i * 2 + 1] = (byte) scores[i].length();
                }
                store.addRecord(lengths, 0, lengths.length);
            } else {
                // The length table is the record after the header and all pairs: 5 * 2 + 3 =
                // record 13.
                byte lengths[] = store.getRecord(names.length * 2 + 3);
                int nameLength = lengths[0];
                byte playerBytes[] = store.getRecord(1);
                playerName = new String(playerBytes);
                // The stored bytes are cut back to the length saved in the table.
                playerName = playerName.substring(0, nameLength);
                store.getRecord(2);
                for (int i = 0; i < names.length; i++) {
                    byte nameBytes[] = store.getRecord(3 + i * 2);
                    names[i] = new String(nameBytes);
                    // In the length table, the name of entry i sits at index 2 + 2i and its score
                    // at the index after it, matching the record order 3 + 2i and 4 + 2i.
                    names[i] = names[i].substring(0, lengths[i * 2 + 2]);
                    byte scoreBytes[] = store.getRecord(3 + i * 2 + 1);
                    scores[i] = new String(scoreBytes);
                    scores[i] = scores[i].substring(0, lengths[i * 2 + 2 + 1]);
                }
            }
        } catch (Exception exception) {
            // A store that cannot be read, e.g. one cut short on its first run, leaves the first
            // run's defaults in whatever was not read.
            if (playerName == null) {
                playerName = "YourName";
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i] == null || scores[i] == null) {
                    names[i] = "empty";
                    scores[i] = "0";
                }
            }
            // The finally block still closes the store after this return.
            return;
        } finally {
            closeStore(store);
        }
    }

    public final void startEntry(int unused, int newScore) {
        selected = 0;
        page = 0;
        tick = 0;
        state = 0;
        score = newScore;
        running = true;
        // The thread starts before insertIndex and state are set below. run watches state on every
        // pass and resets selected and page when it changes.
        new Thread(this).start();
        insertIndex = names.length + 1;
        // Walks from the last entry up and keeps the smallest rank the score beats. Scores 900,
        // 500, 300, 0, 0 and a new score of 400 give 5, then 4, then 3, and 500 and 900 are not
        // beaten, so insertIndex ends at 3.
        for (int i = names.length; i > 0; i--) {
            if (newScore > Integer.parseInt(scores[i - 1])) {
                insertIndex = i;
            }
        }
        if (insertIndex != names.length + 1) {
            state = 1;
            page = 0;
        } else {
            state = 0;
        }
        display.setCurrent(this);
    }

    public final void paint(Graphics g) {
        g.setColor(0x8396c3);
        g.fillRect(0, 0, screenWidth, screenHeight + 20);
        g.setColor(0);
        switch (state) {
            case 0:
                // Draws only the rows of the current page. The row's position on the page, not its
                // table index, sets the y offset.
                for (int i = page * rowsPerPage; i < maxEntries && i < page * rowsPerPage + rowsPerPage; i++) {
                    g.setColor(highlightColor);
                    g.fillRect(5, 12 + (i - page * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    g.setColor(0x122c71);
                    g.drawRect(5, 12 + (i - page * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    g.setColor(0);
                    g.drawString(String.valueOf(i + 1), 8, 19 + (i - page * rowsPerPage) * rowHeight,
                            Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    g.drawString(names[i], screenWidth / 2 + 7, 14 + (i - page * rowsPerPage) * rowHeight,
                            Graphics.TOP | Graphics.HCENTER);
                    g.drawString(scores[i], screenWidth / 2 + 7, 12 + rowHeight / 2 + (i - page * rowsPerPage) * rowHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }

                if (page > 0) {
                    // tick % 3 moves the arrow by 0 to 2 pixels each frame, so it bobs.
                    drawArrow(screenWidth / 2, 3 + tick % 3, g, true);
                }
                // 4 / rowsPerPage is the last page index for five entries: 1 with four rows per
                // page, 4 with one row per page. run uses the same limit.
                if (page < 4 / rowsPerPage) {
                    drawArrow(screenWidth / 2, rowsPerPage * rowHeight + 16 - tick % 3, g, false);
                }
                drawSoftKey(1, "Cancel", g);
                break;

            case 1:
                g.drawString("High score", 20, 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("Input name:", 20, 30, Graphics.TOP | Graphics.LEFT);
                // White bar when selected is 0, highlight colour when it is 1.
                if (selected == 0) {
                    g.setColor(0xf8f8f8);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                } else {
                    g.setColor(highlightColor);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                }
                drawSoftKey(0, "OK", g);
                drawSoftKey(1, "Cancel", g);
                g.setColor(0);
                g.drawString(playerName, screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
                break;

            default:
                break;
        }
        g.setColor(0x122c71);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    }

    /**
     * softKey 0 draws a labelled box in the bottom-left corner and 1 in the bottom-right corner.
     * The box is the text width + 4 wide and the font height + 2 high.
     */
    private void drawSoftKey(int softKey, String str, Graphics g) {
        int textWidth = font.stringWidth(str) + 4;
        int textHeight = font.getHeight() + 2;
        g.setColor(0x122c71);
        switch (softKey) {
            case 0:
                g.fillRect(2, screenHeight - textHeight - 2, textWidth, textHeight);
                g.setColor(0xffffff);
                g.drawRect(2, (screenHeight - textHeight - 1) - 2, textWidth, textHeight);
                g.drawString(str, 4, (screenHeight - textHeight + 1) - 2, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                g.fillRect((screenWidth - textWidth - 2) - 1, screenHeight - textHeight - 2, textWidth, textHeight);
                g.setColor(0xffffff);
                g.drawRect((screenWidth - textWidth - 2) - 1, (screenHeight - textHeight - 1) - 2, textWidth, textHeight);
                g.drawString(str, ((screenWidth - textWidth) + 2) - 2 - 1, (screenHeight - textHeight + 1) - 2,
                        Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Only records the key here. The run loop acts on it at its next pass, and a later press
     * before that pass replaces this one.
     */
    public final void keyPressed(int key) {
        action = getGameAction(key);
        keyCode = key;
    }

    public final void run() {
        int lastState = 0;
        while (running) {
            tick++;
            // A change of state since the last pass starts the new screen at page 0 with nothing
            // selected.
            if (lastState != state) {
                selected = 0;
                page = 0;
            }
            repaint();
            serviceRepaints();
            lastState = state;
            switch (state) {
                case 0:
                    if (action == UP && page > 0) {
                        page--;
                    }

                    if (action == DOWN && page < 4 / rowsPerPage) {
                        page++;
                    }

                    // -7 is the right soft key code (FullCanvas.KEY_SOFTKEY2). It ends the loop
                    // and returns to the screen that was current before.
                    if (keyCode == -7) {
                        running = false;
                        display.setCurrent(previous);
                    }
                    break;

                case 1:
                    // With two choices, LEFT and RIGHT both just flip selected between 0 and 1.
                    if (action == RIGHT) {
                        selected = (selected + 1) % 2;
                    }
                    if (action == LEFT) {
                        selected = (selected + 1) % 2;
                    }
                    // Right soft key: back to the list, and the score is not saved.
                    if (keyCode == -7) {
                        state = 0;
                    }

                    // -6 is the left soft key code (FullCanvas.KEY_SOFTKEY1), labelled OK.
                    if (keyCode == -6) {
                        // Moves entries below the rank down by one, so the last one drops out.
                        // With insertIndex 3, j = 4 copies entry 3 and j = 3 copies entry 2, which
                        // frees index 2 for the new entry.
                        for (int j = names.length - 1; j >= insertIndex; j--) {
                            names[j] = names[j - 1];
                            scores[j] = scores[j - 1];
                        }

                        names[insertIndex - 1] = playerName;
                        scores[insertIndex - 1] = String.valueOf(score);
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore("score_send", true);
                            store.getNumRecords();
                            byte playerBytes[] = playerName.getBytes();
                            store.setRecord(1, playerBytes, 0, playerBytes.length);
                            byte passwordBytes[] = password.getBytes();
                            store.setRecord(2, passwordBytes, 0, passwordBytes.length);
                            for (int n = 0; n < names.length; n++) {
                                byte nameBytes[] = names[n].getBytes();
                                store.setRecord(3 + n * 2, nameBytes, 0, nameBytes.length);
                                byte scoreBytes[] = scores[n].getBytes();
                                store.setRecord(4 + n * 2, scoreBytes, 0, scoreBytes.length);
                            }

                            byte lengths[] = new byte[(names.length * 2 + 2)];
                            lengths[0] = (byte) playerName.length();
                            lengths[1] = (byte) password.length();
                            for (int k = 0; k < names.length; k++) {
                                lengths[2 + k * 2] = (byte) names[k].length();
                                lengths[2 + k * 2 + 1] = (byte) scores[k].length();
                            }
                            // Overwrites the length table at record 2 + 5 * 2 + 1 = 13, the same
                            // record the constructor reads.
                            store.setRecord(2 + names.length * 2 + 1, lengths, 0, lengths.length);
                        } catch (Exception _ex) {
                            // The table keeps the new entry, but the player is told it was not
                            // saved.
                            Alert alert = new Alert("Error!", "The score could not be saved.", null, null);
                            alert.setTimeout(2000);
                            display.setCurrent(alert);
                        } finally {
                            closeStore(store);
                        }
                        // After a save attempt the list is shown again, whether or not the save
                        // worked.
                        state = 0;
                    }
                    if (action == FIRE) {
                        // A new form is built on each FIRE press. Its text field starts with the
                        // current name and takes at most 8 characters.
                        nameField = new TextField("Name:", playerName, 8, TextField.ANY);
                        inputForm = new Form("Input name");
                        inputForm.append(nameField);
                        inputForm.append("NAME consists of less than 8 English letters or numbers. \n");
                        inputForm.addCommand(cancelCommand);
                        inputForm.addCommand(okCommand);
                        display.setCurrent(inputForm);
                        inputForm.setCommandListener(this);
                    }
                    break;

                default:
                    break;
            }
            // Clearing the inputs means each key press is acted on in one pass only.
            action = 0;
            keyCode = 0;
            try {
                Thread.sleep(100L);
            } catch (Exception _ex) {
            }
        }
        // running is set back to true once the loop ends.
        running = true;
    }

    /**
     * Rejects an empty name and any character outside 0-9, a-z and A-Z. On rejection it shows an
     * alert first.
     */
    private boolean isValidName() {
        String name = nameField.getString();
        boolean valid = true;
        if (name.length() == 0) {
            valid = false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                if (c < 'a' || c > 'z') {
                    if (c < 'A' || c > 'Z') {
                        valid = false;
                    }
                }
            }
        }

        if (!valid) {
            Alert alert = new Alert("Error!", "USER NAME should only consist of English letters or numbers. Please input your user name and password again.", null, null);
            alert.setTimeout(2000);
            // A timed alert set this way goes back to the displayable that was current, here the
            // input form, so the player can correct the name.
            display.setCurrent(alert);
        }
        return valid;
    }

    /**
     * OK keeps the typed name only if it passes isValidName, and otherwise leaves the form
     * showing. Both commands return to this canvas and drop the form.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (!isValidName()) {
                return;
            }
            playerName = nameField.getString();
            display.setCurrent(this);
            inputForm = null;
            return;
        }
        if (command == cancelCommand) {
            display.setCurrent(this);
            inputForm = null;
        }
    }

    /**
     * Close errors are ignored, so callers can always call this from finally, also with a null
     * store.
     */
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Draws a small arrow from rows 1, 3, 3 and 5 pixels wide, centred on x. Going up, the rows
     * grow downward from baseY so the tip is on top; going down, they grow upward so the tip is at
     * the bottom.
     */
    private static void drawArrow(int x, int baseY, Graphics gfx, boolean upward) {
        if (upward) {
            gfx.fillRect(x, baseY, 1, 1);
            gfx.fillRect(x - 1, baseY + 1, 3, 1);
            gfx.fillRect(x - 1, baseY + 2, 3, 1);
            gfx.fillRect(x - 2, baseY + 3, 5, 1);
            return;
        }

        gfx.fillRect(x, baseY, 1, 1);
        gfx.fillRect(x - 1, baseY - 1, 3, 1);
        gfx.fillRect(x - 1, baseY - 2, 3, 1);
        gfx.fillRect(x - 2, baseY - 3, 5, 1);
    }
}
