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
    public int insertIndex;
    public int highlightColor;
    public int maxEntries;
    public String[] names;
    public String[] scores;
    public Command okCommand;
    public Command cancelCommand;
    public Form inputForm;
    public int action;
    public int keyCode;
    public int rowsPerPage;
    public int selected;
    public int page;
    public int tick;
    public int state;
    public Font font;

    public HighScoreCanvas(Display display, Displayable next) {
        rowHeight = 40;
        running = true;
        highlightColor = 0xcbd8f2;
        maxEntries = 5;
        names = new String[maxEntries];
        scores = new String[maxEntries];
        okCommand = new Command("OK", 2, 1);
        cancelCommand = new Command("Cancel", 2, 1);
        rowsPerPage = 0;
        selected = 0;
        page = 0;
        tick = 0;
        font = Font.getDefaultFont();
        
        this.display = display;
        previous = next;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Rows that fit below a 40 pixel margin; at least one so page arithmetic never divides by
        // zero.
        rowsPerPage = (screenHeight - 40) / rowHeight;
        if (rowsPerPage == 0) {
            rowsPerPage = 1;
        }
        // Records: 1 = name, 2 = password, then name/score pairs, then a table of their lengths
        RecordStore store = null;
        try {
            // Opening with create=true makes an empty store on first run, so the record count is
            // what tells first run from later runs.
            store = RecordStore.openRecordStore("score_send", true);
            int numRecords = store.getNumRecords();
            // First run writes all records in order so their ids come out as 1 = name, 2 =
            // password, 3..12 = five name/score pairs, 13 = length table.
            if (numRecords <= 0) {
                playerName = "YourName";
                byte dataByte[] = playerName.getBytes();
                store.addRecord(dataByte, 0, dataByte.length);
                byte dataByte3[] = password.getBytes();
                store.addRecord(dataByte3, 0, dataByte3.length);
                for (int i2 = 0; i2 < names.length; i2++) {
                    names[i2] = "empty";
                }
                for (int j2 = 0; j2 < scores.length; j2++) {
                    scores[j2] = "0";
                }
                for (int k2 = 0; k2 < names.length; k2++) {
                    byte dataByte5[] = names[k2].getBytes();
                    store.addRecord(dataByte5, 0, dataByte5.length);
                    byte dataByte6[] = scores[k2].getBytes();
                    store.addRecord(dataByte6, 0, dataByte6.length);
                }

                // Length table: byte 0 name length, byte 1 password length, then a name length and
                // a score length for each entry; 5 entries give 12 bytes.
                byte dataByte2[] = new byte[(names.length * 2 + 2)];
                // Lengths are cast to byte, so a string longer than 127 chars would read back as a
                // negative length.
                dataByte2[0] = (byte) playerName.length();
                dataByte2[1] = (byte) password.length();
                for (int l2 = 0; l2 < names.length; l2++) {
                    dataByte2[2 + l2 * 2] = (byte) names[l2].length();
                    dataByte2[2 + l2 * 2 + 1] = (byte) scores[l2].length();
                }
                store.addRecord(dataByte2, 0, dataByte2.length);
            } else {
                // Record id of the length table is names.length * 2 + 3, which is 13 for five
                // entries.
                byte dataByte2[] = store.getRecord(names.length * 2 + 3);
                int i1 = dataByte2[0];
                byte dataByte[] = store.getRecord(1);
                playerName = new String(dataByte);
                // Stored bytes are cut to the length saved in the table, so only that many
                // characters of each record are kept.
                playerName = playerName.substring(0, i1);
                store.getRecord(2);
                for (int k1 = 0; k1 < names.length; k1++) {
                    byte dataByte4[] = store.getRecord(3 + k1 * 2);
                    names[k1] = new String(dataByte4);
                    names[k1] = names[k1].substring(0, dataByte2[k1 * 2 + 2]);
                    byte dataByte5[] = store.getRecord(3 + k1 * 2 + 1);
                    scores[k1] = new String(dataByte5);
                    scores[k1] = scores[k1].substring(0, dataByte2[k1 * 2 + 2 + 1]);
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
            return;
        } finally {
            closeStore(store);
        }
    }

    public final void startEntry(int i, int newScore) {
        selected = 0;
        page = 0;
        tick = 0;
        state = 0;
        score = newScore;
        running = true;
        // The run loop thread starts before state is settled here; it resets selected and page
        // when it sees state change.
        new Thread(this).start();
        // names.length + 1 marks "no place"; otherwise insertIndex is the 1-based rank the new
        // score takes.
        insertIndex = names.length + 1;
        // Scanning from the bottom up keeps overwriting, so the smallest rank whose score is
        // beaten wins. With scores 90,70,50,30,10 and 60, rank 3 is chosen.
        for (int i3 = names.length; i3 > 0; i3--) {
            // Ties do not beat an entry, so an equal score ranks below it.
            if (newScore > Integer.parseInt(scores[i3 - 1])) {
                insertIndex = i3;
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
                // The bound of 5 matches maxEntries so a partial last page stops at the fifth
                // entry.
                for (int i = page * rowsPerPage; i < 5 && i < page * rowsPerPage + rowsPerPage; i++) {
                    g.setColor(highlightColor);
                    g.fillRect(5, 12 + (i - page * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    g.setColor(0x122c71);
                    g.drawRect(5, 12 + (i - page * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append(i + 1).toString(), 8, 19 + (i - page * rowsPerPage) * rowHeight, 20);
                    g.setColor(0);
                    g.drawString(names[i], screenWidth / 2 + 7, 14 + (i - page * rowsPerPage) * rowHeight, 17);
                    g.drawString(scores[i], screenWidth / 2 + 7, 12 + rowHeight / 2 + (i - page * rowsPerPage) * rowHeight, 17);
                }

                if (page > 0) {
                    drawArrow(screenWidth / 2, 3 + tick % 3, g, true);
                }
                // 4 / rowsPerPage is the last page index for five entries, e.g. 2 rows per page
                // gives pages 0..2.
                if (page < 4 / rowsPerPage) {
                    drawArrow(screenWidth / 2, rowsPerPage * 40 + 16 - tick % 3, g, false);
                }
                drawSoftKey(1, "Cancel", g);
                break;

            case 1:
                g.drawString("High score", 20, 10, 20);
                g.drawString("Input name:", 20, 30, 20);
                if (selected == 0) {
                    g.setColor(0xf8f8f8);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                } else {
                    g.setColor(0xcbd8f2);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                }
                drawSoftKey(0, "OK", g);
                drawSoftKey(1, "Cancel", g);
                g.setColor(0);
                g.drawString(playerName, screenWidth / 2, 50, 17);
                break;

            default:
                break;
        }
        g.setColor(0x122c71);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    }

    private void drawSoftKey(int softKey, String str, Graphics g) {
        int textWidth = font.stringWidth(str) + 4;
        int textHeight = font.getHeight() + 2;
        g.setColor(0x122c71);
        switch (softKey) {
            case 0:
                g.fillRect(2, screenHeight - textHeight - 2, textWidth, textHeight);
                g.setColor(0xffffff);
                g.drawRect(2, (screenHeight - textHeight - 1) - 2, textWidth, textHeight);
                g.drawString(str, 4, (screenHeight - textHeight + 1) - 2, 20);
                break;

            case 1:
                g.fillRect((screenWidth - textWidth - 2) - 1, screenHeight - textHeight - 2, textWidth, textHeight);
                g.setColor(0xffffff);
                g.drawRect((screenWidth - textWidth - 2) - 1, (screenHeight - textHeight - 1) - 2, textWidth, textHeight);
                g.drawString(str, ((screenWidth - textWidth) + 2) - 2 - 1, (screenHeight - textHeight + 1) - 2, 20);
                break;
        }
    }

    /**
     * Keys are only recorded here; the run loop consumes them once per tick and then clears them.
     */
    public final void keyPressed(int i) {
        action = getGameAction(i);
        keyCode = i;
    }

    public final void run() {
        int i = 0;
        while (running) {
            tick++;
            // A state change since the last tick resets the selection and page.
            if (i != state) {
                selected = 0;
                page = 0;
            }
            repaint();
            serviceRepaints();
            i = state;
            switch (state) {
                case 0:
                    if (action == 1 && page > 0) {
                        page--;
                    }

                    if (action == 6 && page < 4 / rowsPerPage) {
                        page++;
                    }

                    // -7 is checked as the right soft key, matching the "Cancel" label drawn at
                    // softKey 1.
                    if (keyCode == -7) {
                        running = false;
                        display.setCurrent(previous);
                    }
                    break;

                case 1:
                    if (action == 5) {
                        selected = (selected + 1) % 2;
                    }
                    if (action == 2) {
                        selected = (selected + 1) % 2;
                    }
                    if (keyCode == -7) {
                        state = 0;
                    }

                    // -6 is checked as the left soft key, matching the "OK" label; it saves the
                    // entry and returns to the table.
                    if (keyCode == -6) {
                        // Entries from insertIndex down are shifted one slot down, dropping the
                        // last one, before the new entry fills slot insertIndex - 1.
                        for (int j = names.length - 1; j >= insertIndex; j--) {
                            names[j] = names[j - 1];
                            scores[j] = scores[j - 1];
                        }

                        names[insertIndex - 1] = playerName;
                        scores[insertIndex - 1] = new StringBuffer().append(score).toString();
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore("score_send", true);
                            store.getNumRecords();
                            byte dataByte[] = playerName.getBytes();
                            store.setRecord(1, dataByte, 0, dataByte.length);
                            byte dataByte3[] = password.getBytes();
                            store.setRecord(2, dataByte3, 0, dataByte3.length);
                            for (int n = 0; n < names.length; n++) {
                                byte dataByte5[] = names[n].getBytes();
                                store.setRecord(3 + n * 2, dataByte5, 0, dataByte5.length);
                                byte dataByte6[] = scores[n].getBytes();
                                store.setRecord(4 + n * 2, dataByte6, 0, dataByte6.length);
                            }

                            byte dataByte2[] = new byte[(names.length * 2 + 2)];
                            dataByte2[0] = (byte) playerName.length();
                            dataByte2[1] = (byte) password.length();
                            for (int k = 0; k < names.length; k++) {
                                dataByte2[2 + k * 2] = (byte) names[k].length();
                                dataByte2[2 + k * 2 + 1] = (byte) scores[k].length();
                            }
                            // 2 + names.length * 2 + 1 is the same id as on load, 13 for five
                            // entries.
                            store.setRecord(2 + names.length * 2 + 1, dataByte2, 0, dataByte2.length);
                        } catch (Exception _ex) {
                            // The table keeps the new entry, but the player is told it was not
                            // saved.
                            Alert alert = new Alert("Error!", "The score could not be saved.", null, null);
                            alert.setTimeout(2000);
                            display.setCurrent(alert);
                        } finally {
                            closeStore(store);
                        }
                        state = 0;
                    }
                    // Fire opens a form to edit the name; the result comes back through
                    // commandAction.
                    if (action == 8) {
                        nameField = new TextField("Name:", playerName, 8, 0);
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
            action = 0;
            keyCode = 0;
            try {
                Thread.sleep(100L);
            } catch (Exception _ex) {
            }
        }
        // Running is set true again when the loop ends, so a later startEntry starts with the flag
        // already true.
        running = true;
    }

    /**
     * Accepts only non-empty names of ASCII letters and digits; on failure an alert is shown and
     * the form stays.
     */
    private boolean isValidName() {
        String name = nameField.getString();
        boolean flag = true;
        if (name.length() == 0) {
            flag = false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                if (c < 'a' || c > 'z') {
                    if (c < 'A' || c > 'Z') {
                        flag = false;
                    }
                }
            }
        }

        if (!flag) {
            Alert alert = new Alert("Error!", "USER NAME should only consist of English letters or numbers. Please input your user name and password again.", null, null);
            alert.setTimeout(2000);
            display.setCurrent(alert);
        }
        return flag;
    }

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

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Draws a 4-row triangle of 1, 3, 3 and 5 pixels, pointing up from baseY or down to it.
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
