/*
 * Runs a full-screen squad shooter on an isometric tile map. A background thread started by the
 * constructor repaints with at least 80 ms between frame starts, and paint works out the newly
 * pressed keys and calls the screen method chosen by screenState. The screens lead from the logo
 * through step-by-step loading, the start menu, the side choice and the shop to startRound, which
 * spawns both teams and hands over to updateGame. Each game frame resolves projectiles, steps
 * every unit by copying it into static working fields and back, then draws the floor from a
 * wrap-around buffer with walls, units and impacts interleaved in depth order. All state is static
 * and the draw helpers use the graphics field, so they only work during paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one state, and each call of the constructor starts
 * one more game thread on it.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * Loop condition of run. The start menu's exit entry clears it, after which run leaves its
     * loop and calls destroyApp on the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by markDisplayLost. The next refreshDisplay makes this canvas current again before it
     * repaints.
     */
    private static boolean displayLost;
    /**
     * Starts true, so paint does nothing until run calls clearPaintFlag. paint holds it true for
     * the length of a frame and rejects nested calls, and the exit entry sets it again so no frame
     * is drawn while the loop ends.
     */
    public static boolean painting = true;
    /**
     * While true, updateGame still draws every frame but skips updateUnitsTurn, so units,
     * projectiles and the round timer stand still.
     */
    public static boolean frozen;
    /**
     * Bit mask of the keys currently held, using the codes from keyMask. Only one key is
     * stored at a time.
     */
    private static int keysDown;
    /**
     * Keys released before any paint had seen them in keysPrev. Such a key is left in keysDown so
     * the next paint reports it as pressed once, and that paint then clears keysDown. keyReleased
     * removes keys that paint has already seen at once.
     */
    private static int keysReleased;
    /**
     * keysDown as it stood at the previous paint. updateUnit reads it as the held state, so
     * holding a direction keeps walking and holding select keeps firing the automatic weapon.
     */
    private static int keysPrev;
    /**
     * Keys that are down now but were not down at the previous paint, so a held key shows here for
     * one frame only. The menus act only on this value.
     */
    private static int keysPressed;
    /**
     * Frames of input lock. run lowers it by one per loop pass, and while it is above zero
     * keyPressed and keyRepeated drop their keys; keyReleased still runs.
     */
    private static long inputLockFrames;
    /**
     * Selects the case in paint: 8 logo, 0 loading, 2 start menu, 3 options, 4 side choice, 5
     * shop, 15 round loading, 1 play, 6 pause, 7 result, 16 sound, and 9 to 14 the text pages.
     */
    private static int screenState = 8;
    /**
     * Graphics of the paint call in progress. paint sets it first and nulls it last, and every
     * draw helper that takes no Graphics argument writes through it.
     */
    public static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    /**
     * Frame count of the logo screen. Frame 0 loads the images, and the screen hands over after
     * frame 17.
     */
    private static int logoFrame;
    /**
     * One-based cursor shared by the start, pause and side choice menus. Screens reset it to 1
     * when they hand over.
     */
    private static int menuIndex = 1;
    /**
     * One-based cursor of the options and sound menus and of the shop, where it also names the
     * slot to buy.
     */
    private static int subMenuIndex = 1;
    /**
     * Current page of the loaded text. updateScrollPos keeps it between 1 and scrollMax, which
     * holds the page count from layoutText.
     */
    private static int scrollPos = 1;
    private static int scrollMax;
    /**
     * Logo images. They are held only while the logo screen runs and are dropped before loading
     * starts.
     */
    private static Image[] titleImages;
    /**
     * Images loaded in the order of resourceNames. Image i comes from the resource named i + 1 for
     * the map tiles, and indices 37 to 42 hold the six named sheets.
     */
    public static Image[] images;
    /**
     * hashString of each resource name, stored at the same index as its image. indexOfImage
     * searches it so that the hashes stored in the unit data file can be turned back into image
     * indices.
     */
    private static int[] imageIds;
    private static int isoOffset;
    /**
     * True after the camera has moved. While it is false, drawTileWrapped draws nothing and
     * drawMap skips the floor layer. drawMap clears it after the buffer has been copied to the
     * screen.
     */
    private static boolean viewDirty;
    /**
     * Scratch output shared by the clip helpers. Entries 0 to 2 hold source x, buffer x and width
     * from computeClipX, and entries 3 to 5 hold source y, buffer y and height from computeClipY.
     */
    private static int[] clipBuffer = new int[6];
    /**
     * Camera offset added to map positions to get screen positions. The pan methods keep cameraX
     * between 176 - mapPixelWidth and 0, and cameraY between 208 - mapPixelHeight and 0.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Pixel size of the whole map diamond, 24 pixels per cell across and 12 down, as set by
     * loadResources.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int mapCols;
    private static int mapRows;
    /**
     * Direction of the last camera pan, 0 to 3. It picks the case in drawTileWrapped, and loading
     * sets it to 2.
     */
    private static int scrollDir;
    /**
     * Map-space position of the cell at row 0, column 0. toScreenX and toScreenY add it to the
     * isometric offsets.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Four layers indexed [row][col]. Layer 0 holds floor tile numbers and layer 1 wall tile
     * numbers, where n draws images[n - 1] and 0 draws nothing. Layer 2 holds a tile kind used for
     * walking, shooting and wall placement. Layer 3 holds cell flags: the low six bits give the
     * zone number and bit 0x40 hides the wall tile.
     */
    public static byte[][][] mapLayers;
    /**
     * Waypoint table. Bytes 0 and 1 are the row and column. For each direction d, the bytes at 2 +
     * 2d and 3 + 2d give a one-based neighbour waypoint and its axis bits, with 0 meaning no
     * neighbour.
     */
    public static byte[][] waypoints;
    /**
     * Zone table rows as read by hideZone and markZone: one-based first row and first column, then
     * the column count and the row count.
     */
    public static byte[][] zoneRects;
    /**
     * One-based zone whose wall tiles are hidden by the 0x40 cell flag, or -1 when none is hidden.
     */
    public static int hiddenZone = -1;
    /**
     * Number of neutral units, taken from the length of the extraSpawns table.
     */
    public static int extraUnitCount;
    public static int teamSize = 5;
    /**
     * Length of the units array. The fighters take indices 0 to teamSize * 2 - 1 and the neutral
     * units follow them.
     */
    public static int unitCount;
    /**
     * Index of the unit driven by the keys. It starts at 0, the same unit that fireWeapon, drawMap
     * and updateGame address as units[0].
     */
    public static int playerIndex;
    /**
     * Living fighters on each side. startRound counts them when spawning, onUnitRemoved lowers
     * them, and checkRoundEnd ends the round when one of them reaches zero.
     */
    public static int sideACount;
    public static int sideBCount;
    /**
     * Side picked on the side choice screen, 0 or 1. It decides which spawn list the first
     * teamSize units use and which of shop slots 1 and 2 the cursor skips.
     */
    public static byte selectedSide;
    /**
     * Counter that blinks the marker above the player. updateGame halves it whenever bit 3 becomes
     * set.
     */
    public static int frameCounter;
    /**
     * Smallest x and y a unit may reach. The move methods clamp to these and to the map pixel
     * size.
     */
    private static int boundsMinX = 7;
    private static int boundsMinY = 31;
    /**
     * posX through canMove are working copies of one unit, filled by readUnitFields and written
     * back at the end of updateUnit. The action helpers, such as setWalkAction, startAttack and
     * cycleWeapon, change only these copies.
     */
    private static int posX;
    private static int posY;
    /**
     * Screen position of the unit being updated. The pan methods compare it with the screen centre
     * 88, 104 to decide whether the camera follows.
     */
    private static int focusX;
    private static int focusY;
    private static int currentAnimation;
    private static byte currentDirection;
    private static int actionFlags;
    private static int behaviorFlags;
    private static int actionTimer;
    private static boolean actionActive;
    private static byte weaponIndex;
    private static byte weaponMask;
    private static int cooldown;
    private static int turnCounter;
    private static byte[] ammo;
    private static int shotCount;
    private static int tactic;
    private static boolean canMove;
    /**
     * All units. Index 0 is the player, the fighters of both sides follow it, and the neutral
     * units come after index teamSize * 2 - 1.
     */
    public static Sprite[] units;
    /**
     * Route state per unit. Byte 0 is nonzero once a route search has run, byte 1 is the one-based
     * nearest waypoint, byte 2 is the one-based waypoint being walked to, and byte 3 holds the
     * axis bits used by followWaypoint.
     */
    public static byte[][] unitStates;
    /**
     * Cell positions of the neutral units, one row per unit, with byte 0 used as the row and byte
     * 1 as the column.
     */
    public static byte[][] extraSpawns;
    /**
     * Spawn box of each side. Bytes 0 and 1 are the origin, byte 3 is the random range added to
     * byte 0, and byte 2 is the range added to byte 1, as passed to pickSpawnPoints.
     */
    public static byte[][] spawnPoints;
    /**
     * Depth-sorted draw list. Column 0 holds a unit or projectile index, and column 1 the kind, 1
     * for a unit and 2 for a projectile. An index of -1 ends the list early.
     */
    public static short[][] drawOrder;
    /**
     * Next drawOrder entry to draw. rebuildDrawOrder sets it to 0 and drawEntitiesUpTo only moves
     * it forward, so each entity is drawn once per frame.
     */
    public static int drawIndex;
    /**
     * Slots in use in orders and in projectiles. The add methods grow the arrays by 20 when these
     * counts reach the array length.
     */
    public static int orderCount;
    public static int projectileCount;
    /**
     * Weapon table read from the map file and indexed by the row from statsRowFor. The code reads
     * column 1 as the ammo given on purchase and the clip size in the status bar, column 2 as a
     * full ammo load, column 3 as the range in cells, column 5 as damage, and column 6 as the
     * percent of armour used up and taken off the damage per hit.
     */
    private static byte[][] weaponStats;
    /**
     * Fire orders of seven bytes each: 1, state bits, weapon stats row, direction, shooter, then
     * the shooter's row and column. State bit 0 marks a slot that issueOrder frees when its scan
     * passes it.
     */
    private static byte[][] orders;
    /**
     * Projectile slots of 13 shorts each: state, target x and y, animation frame and frame target,
     * weapon stats row, shooter, start x and y, direction, blocked flag, target row and target
     * column. State 0 is free, 4 is a new shot, 1 is an impact being drawn, and bit 2 marks a slot
     * to reuse.
     */
    private static short[][] projectiles;
    /**
     * One sprite reused to draw every projectile impact with animation 108. drawProjectile loads
     * each slot's frame into it and stores the frame back afterwards.
     */
    private static Sprite scratchUnit;
    /**
     * When true, projectiles skip units on the shooter's side, except neutral units.
     */
    public static boolean friendlyCheck = true;
    /**
     * Number of rounds in a game. endRound opens the result screen after the round with this
     * number.
     */
    public static int totalRounds = 12;
    public static int currentRound;
    /**
     * Points per kill, recomputed by computeScore from teamSize, extraUnitCount and totalRounds.
     */
    public static int pointsPerKill;
    public static int score;
    public static int winsA;
    public static int winsB;
    /**
     * roundOver, roundEndTimer and roundResult drive the end-of-round banner. roundResult is 1 or
     * 2 once the round is decided and -1 between rounds.
     */
    public static boolean roundOver;
    public static int roundEndTimer;
    public static boolean playerDied;
    public static int roundResult;
    /**
     * Shop message shown at the bottom. Value 3 draws the hint sprite, and 0 to 2 draw the shop
     * text at that index.
     */
    public static int messageIndex = 3;
    /**
     * Frames left to show the first-round tips.
     */
    public static int tipTimer;
    /**
     * Round time in frames. The status bar shows it divided by 12, so 3600 frames display as 300.
     */
    public static int roundTimer;
    /**
     * Kill feed rows. Byte 0 holds the victim's flags shifted right by 12, with 0 marking a
     * cleared row. Byte 1 counts the age of the first live row, and byte 2 counts frames for the
     * overlay.
     */
    public static byte[][] killFeed;
    public static int killFeedCount;
    /**
     * Shop slot s uses entry s - 1 of menuIconIds for its icon frame and of menuPrices for its
     * price.
     */
    public static byte[] menuIconIds;
    public static int[] menuPrices;
    /**
     * Frames left in the blinking phase of a shop message.
     */
    public static int shopMessageTimer;
    /**
     * Tells the options and sound screens whether the back key returns to the start menu or to the
     * pause menu.
     */
    public static boolean fromStartMenu;
    /**
     * Tells the pause menu to resume into the shop rather than into play.
     */
    public static boolean pausedFromShop;
    /**
     * Menu backdrop, built once by buildBackgroundImage and copied to the screen by every menu.
     */
    public static Image backgroundImage;
    /**
     * flashing, flashTimer and flashHeight slide the status bar up from the bottom edge. drawHud
     * grows the height to 19, holds it while flashTimer counts down, then lowers it one pixel per
     * frame.
     */
    public static int flashTimer;
    public static boolean flashing;
    public static int flashHeight;
    /**
     * Text rows by screen: round winner, shop messages, round loading labels, first-round tips and
     * the loading prompt.
     */
    private static String[][] messages;
    /**
     * Frame numbers in sprite table 3 for each menu's entries. A menu's length is the length of
     * its row.
     */
    private static byte[][] menuSprites;
    /**
     * Four sprite tables from resources 0.sid to 3.sid, each entry holding srcX, srcY, width and
     * height. The callers pair table t with images[38 + t].
     */
    private static short[][][] spriteRects;
    /**
     * Source rectangles x, y, width and height inside images[42], drawn by drawEffect.
     */
    public static final byte[][] effectRects;
    /**
     * Unlock flags. saveUnlocks and loadUnlocks store them as one byte each in record 1.
     */
    public static boolean[] unlocked;
    public static String[] resourceNames;
    public static Sound bgmSound;
    public static Sound sfxSound;
    public static boolean soundOn;
    /**
     * Tone data arrays passed whole to the Sound constructor. Index 0 plays on the logo screen,
     * and 2 and 3 are loaded when a round starts.
     */
    public static byte[][] soundData;
    /**
     * Seeded with the current time in loadResources. All AI and spawn rolls come from it.
     */
    public static Random random;
    /**
     * Absolute value of one random int, drawn once per unit per turn by updateUnit. The AI helpers
     * share it, so their choices in one turn depend on the same roll.
     */
    public static int randomRoll;
    /**
     * loadStep counts the frames of a loading screen, and loadTarget is the step at which the
     * progress bar stops being drawn.
     */
    private static int loadTarget;
    private static int loadStep;
    public static Image logoImage;
    /**
     * Off-screen 176 by 208 floor buffer used as a wrap-around image. viewOffset gives the buffer
     * pixel shown at the screen's top left corner.
     */
    public static Image mapBuffer;
    public static Graphics mapGraphics;
    /**
     * Entries 0 and 1 are the current x and y offsets into mapBuffer, and entries 2 and 3 are the
     * offsets before the last pan.
     */
    public static int[] viewOffset;
    /**
     * Half the map pixel size minus 80 on each axis, set once during loading.
     */
    public static int[] startOffset;
    /**
     * Counts floor strip draws in drawTileWrapped. drawMap resets it every frame.
     */
    private static int drawCalls;
    /**
     * One-letter tag names. readTextResource takes the section of the text file enclosed by the
     * tag at the given index.
     */
    public static final char[][] tagChars;
    public static final char[] escapeChars;
    /**
     * Layout of the loaded text: the characters, the start and end offset of each line, the first
     * line of each page, page and line counts, text area sizes, alignment, line spacing, scroll
     * position and wrap mode. readTextResource and layoutText fill them.
     */
    private static char[] textChars;
    private static int textLength;
    private static int textPageCount;
    private static int lastLine;
    private static int textHeight;
    private static int textWidth;
    private static int textAreaHeight;
    private static int[] lineStart;
    private static int[] lineEnd;
    private static int[] pageFirstLine;
    private static int[] pageStarts;
    private static int lineSpacing;
    private static int alignMode;
    private static int textScroll;
    private static int wrapMode;

    static {
        // Icon frames in sprite table 2 for the six shop slots, in slot order.
        menuIconIds = new byte[] { 4, 1, 0, 7, 8, 5 };
        // Prices of the six shop slots, in the same order as the icons.
        menuPrices = new int[] { 3200, 3200, 5000, 1000, 200, 6000 };
        messages = new String[][] { { "Brigand Win", "Police Win" },
                { "Purchased OK", "Not enough money", "You've got it", "Purchase weapon", "Purchase weapon" },
                { "sets:", "", "total:", "Kill all enemies!" }, { "1 for change weapon", "9 for status bar" },
                { "Press any key" }, { "" } };
        // Frames for the start menu, the options, the pause menu, the result rows, the text page
        // title and the sound on and off labels.
        menuSprites = new byte[][] { { 0, 2, 3, 4, 5 }, { 6, 7, 8, 10 }, { 12, 3, 2, 11 }, { 23, 13, 14, 15 }, { 4 },
                { 19, 20 } };
        effectRects = new byte[][] { { 1, 1, 12, 12 }, { 18, 2, 12, 11 }, { 32, 1, 7, 8 }, { 1, 14, 15, 15 },
                { 17, 14, 15, 15 }, { 33, 10, 8, 9 }, { 33, 20, 6, 9 } };
        // Images 0 to 36 come from resources named "1" to "37", so map tile number n uses images[n
        // - 1]. The six named resources fill indices 37 to 42.
        resourceNames = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
                "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32",
                "33", "34", "35", "36", "37", "renwu", "ui", "ui2", "ui3", "zi", "tishi" };
        // Four tone data arrays, used only as whole arrays by loadBgm and loadSfx.
        soundData = new byte[][] {
                { 2, 74, 58, 64, 4, 0, -25, 36, -78, 77,
                  33, 3, -112, 33, 2, 77, 33, 3, -112, 33,
                  2, 77, 33, 3, -115, 33, 2, 109, 33, 2,
                  77, 33, 3, -112, 33, 2, 109, 33, 3, -112,
                  33, 2, 77, 33, 2, 109, 33, 2, -83, 33,
                  2, -19, 33, 2, -80, 33, 2, -19, 33, 2,
                  -80, 33, 2, -19, 33, 2, -83, 33, 3, 13,
                  33, 2, -19, 33, 2, -80, 33, 3, 13, 33,
                  2, -80, 33, 2, -19, 33, 3, 13, 33, 3,
                  77, 33, 2, -19, 33, 2, -80, 33, 2, -19,
                  33, 2, -80, 33, 2, -19, 33, 2, -83, 33,
                  3, 13, 33, 2, -19, 33, 2, -80, 33, 3,
                  13, 33, 2, -80, 33, 2, -19, 33, 2, -80,
                  33, 3, 13, 33, 2, -80, 33, 2, -19, 33,
                  3, -112, 33, 3, 16, 32, -62, 16, 57, 2,
                  16, 37, 2, 12, 33, 3, 48, 33, 3, 48,
                  33, 3, -112, 37, 2, 112, 43, 2, -16, 43,
                  2, 112, 47, 3, 48, 33, 2, -80, 0 },
                { 2, 74, 58, 64, 4, 0, 75, 28, -125, 16,
                  73, 56, 24, -127, -56, 17, -127, -120, 40, -116,
                  9, -64, -60, 22, 70, 10, 35, 2, 112, 49,
                  5, -111, -126, -120, -64, -100, 12, 65, 100, 96,
                  -94, 48, 39, 3, 16, 89, 24, 16, -127, 24,
                  16, -127, 24, 0, 0 },
                { 2, 74, 58, 64, 4, 0, 7, 18, -126, 116, 0 },
                { 2, 74, 58, 64, 4, 0, 11, 18, -126, -44, 45, 66, -44, 0 } };
        viewOffset = new int[4];
        // Index 1 selects the start menu's text, and 2, 6, 7 and 8 select the option pages.
        // readTextResource appends a suffix only for index 5.
        tagChars = new char[][] { { 'H' }, { 'A' }, { 'S' }, { 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'G' }, { 'C' }, { 'U' } };
        escapeChars = new char[] { 'n', 'p' };
    }

    /**
     * Each frame works out the key edge, runs the screen method for screenState, then settles
     * released keys.
     */
    public final void paint(Graphics g) {
        // Rejects calls made before run has cleared the flag, calls made while a frame is still
        // running, and calls made after exit was chosen.
        if (painting) {
            return;
        }
        painting = true;
        // Edge detection: with keysPrev 0 and keysDown 0x20 this gives 0x20. On the next frame
        // keysPrev is 0x20, so a held select key gives 0.
        keysPressed = ~keysPrev & keysDown;
        keysPrev = keysDown;
        graphics = g;
        switch (screenState) {
            case 0:
                loadResources();
                break;
            case 1:
                updateGame();
                break;
            case 2:
                updateStartMenu();
                break;
            case 3:
                updateOptionsMenu();
                break;
            case 4:
                updateSideChoice();
                break;
            case 5:
                updateShop();
                break;
            case 6:
                updatePauseMenu();
                break;
            case 7:
                drawResultScreen();
                break;
            case 8:
                updateLogo();
                break;
            case 9:
                updateTextPage();
                break;
            case 10:
                updateOptionPage();
                break;
            case 11:
                updateHelpPage();
                break;
            case 12:
                updateAboutPage();
                break;
            case 13:
                updateScorePage();
                break;
            case 14:
                updateStatsPage();
                break;
            case 15:
                startRound();
                break;
            case 16:
                updateSoundScreen();
                break;
            default:
                break;
        }
        // A key released before a paint saw it stays in keysDown for this one frame, so a quick
        // tap still reaches the screen once. It is cleared here afterwards.
        if (keysReleased != 0) {
            keysDown = 0;
        }
        keysReleased = 0;
        // Dropping the Graphics keeps the draw helpers from being used outside paint.
        graphics = null;
        painting = false;
    }

    /**
     * Sound toggle screen with a single entry that shows the on or off label. Select or the left
     * soft key flips soundOn.
     */
    private static void updateSoundScreen() {
        clearScreen(false);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 160;
        // Five floor rows cover the strip from y 160 to 210, painting over the wall row that
        // buildBackgroundImage drew into the backdrop.
        for (int i = 0; i < 5; i++) {
            drawFloorRow(graphics, 0, y);
            y += 10;
        }
        graphics.setClip(0, 0, 176, 208);
        int buttonY = 30;
        // With one entry, the up and down keys both leave the cursor at 1.
        for (int i = 0; i < 1; i++) {
            int sprite;
            if (soundOn) {
                sprite = 0;
            } else {
                sprite = 1;
            }
            drawButton(39, buttonY, subMenuIndex - 1 == i);
            drawCenteredSprite(39, buttonY, 98, 13, menuSprites[5][sprite]);
            buttonY += 23;
        }
        if ((keysPressed & 4) != 0) {
            subMenuIndex = --subMenuIndex <= 0 ? 1 : subMenuIndex;
            return;
        }
        if ((keysPressed & 0x100) != 0) {
            subMenuIndex = ++subMenuIndex > 1 ? 1 : subMenuIndex;
            return;
        }
        // Select (0x20) or left soft key (0x1000) toggles the sound. The right soft key (0x2000)
        // goes back, either to the start menu or to the in-game menu depending on fromStartMenu.
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x1000) == 0) {
            if ((keysPressed & 0x2000) != 0) {
                if (fromStartMenu) {
                    screenState = 2;
                    return;
                }
                screenState = 6;
            }
        } else if (subMenuIndex == 1) {
            soundOn = !soundOn;
        }
    }

    /**
     * Shows the paged text loaded by start menu entry 4 under a title sprite. Up and down change
     * the page, and the right soft key clears the text and returns to the start menu.
     */
    private static void updateTextPage() {
        clearScreen(false);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 160;
        for (int i = 0; i < 5; i++) {
            drawFloorRow(graphics, 0, y);
            y += 10;
        }
        graphics.setClip(0, 0, 176, 208);
        drawCenteredSprite(39, 5, 98, 13, menuSprites[4][0]);
        graphics.setClip(0, 0, 176, 208);
        updateScrollPos();
        drawText(graphics, scrollPos, 6, 32);
        if ((keysPressed & 0x2000) != 0) {
            resetTextState();
            screenState = 2;
        }
    }

    /**
     * Resets the clip, the font and a white draw colour. With keepContent false it first paints
     * the whole screen black.
     */
    private static void clearScreen(boolean keepContent) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        if (!keepContent) {
            graphics.fillRect(0, 0, 176, 208);
        }
        graphics.setColor(0xffffff);
        graphics.setFont(font);
    }

    /**
     * Moves one page per press and clamps instead of wrapping: on page 3 of 3 the down key stays
     * on 3, and on page 1 the up key stays on 1.
     */
    private static void updateScrollPos() {
        if ((keysPressed & 4) != 0) {
            scrollPos = --scrollPos < 1 ? 1 : scrollPos;
            return;
        }
        if ((keysPressed & 0x100) != 0) {
            scrollPos = ++scrollPos > scrollMax ? scrollMax : scrollPos;
        }
    }

    /**
     * Logo screen lasting 18 frames. It loads the logo images on frame 0, draws the first one
     * centred, then starts the loading screen and the music.
     */
    private static void updateLogo() {
        clearFrame();
        try {
            // logoFrame is 0 on the first call, so the array is created before frame 0 loads into
            // it.
            if (logoFrame % 18 == 0 && titleImages == null) {
                titleImages = new Image[3];
            }
            if (logoFrame == 0) {
                titleImages[0] = loadImage("d");
                logoImage = loadImage("gamelogo");
            }
        } catch (Exception e) {}
        if (logoFrame < 18) {
            drawCenteredImage(titleImages[0]);
        }
        // The post-increment compares the old value, so the handover runs on the 18th call, after
        // frame 17 has been drawn.
        if (logoFrame++ == 17) {
            // The loading screen keeps its progress bar until step 25, though the loading work
            // ends at step 9.
            loadTarget = 25;
            titleImages = null;
            System.gc();
            logoFrame = 0;
            screenState = 0;
            // Music index 0 is loaded and sound is switched on, so playBgm starts playing it.
            loadBgm(0);
            soundOn = true;
            playBgm(true);
        }
    }

    /**
     * Spreads loading over frames, one step per paint, so the progress bar is redrawn between the
     * slow parts. The steps depend on their order: images and hashes come before the unit data,
     * the map before the unit count, and the sprite tables before the backdrop.
     */
    private static void loadResources() {
        // Steps 1 and 2 only draw the screen.
        loadStep++;
        if (loadStep == 3) {
            images = new Image[resourceNames.length];
            imageIds = new int[resourceNames.length];
        } else if (loadStep == 4) {
            // Each name's hash is stored next to its image so that loadUnitData can resolve image
            // references by hash.
            for (int i = 0; i < resourceNames.length; i++) {
                images[i] = loadImage(resourceNames[i]);
                setImageId(hashString(resourceNames[i]), i);
            }
            random = new Random(System.currentTimeMillis());
        } else if (loadStep == 5) {
            loadMapData("tc");
            cameraX = 0;
            cameraY = 0;
            mapCols = mapLayers[0].length;
            mapRows = mapLayers[0].length;
            // For an 80-row map this gives a width of 1920 and a height of 960, so mapOffsetX is
            // 948 and isoOffset is 474.
            mapPixelWidth = mapCols * 24;
            mapPixelHeight = mapRows * 12;
            mapOffsetX = (mapPixelWidth - 24) / 2;
            mapOffsetY = 0;
            // isoOffset is used by rawRowDistance and rawColDistance to turn screen positions
            // into row and column distances.
            isoOffset = mapPixelHeight / 2 - 6;
        } else if (loadStep == 6) {
            startOffset = new int[2];
            startOffset[0] = mapPixelWidth / 2 - 80;
            startOffset[1] = mapPixelHeight / 2 - 80;
            // Together with viewDirty these values make the first drawMap redraw floor tiles into
            // the buffer through drawTileWrapped with scroll direction 2.
            viewOffset[0] = 176;
            scrollDir = 2;
            viewDirty = true;
            viewOffset[1] = 160;
        } else if (loadStep == 7) {
            extraUnitCount = extraSpawns.length;
            // Shift binds looser than addition, so this is (extraUnitCount + teamSize) * 2: with 3
            // extras and teamSize 5 the array holds 16 sprites.
            unitCount = extraUnitCount + teamSize << 1;
            // The sprites and the unit animation tables are built only while units is still null.
            if (units == null) {
                loadUnitData(resourceNames[37]);
                units = new Sprite[unitCount];
                for (int i = 0; i < unitCount; i++) {
                    units[i] = new Sprite();
                }
                scratchUnit = new Sprite();
            }
        } else if (loadStep == 8) {
            // orders starts with 10 slots and projectiles with 50, and issueOrder and
            // addProjectile grow them by 20 when full. The kill feed has one row per fighter.
            unitStates = new byte[unitCount][4];
            orders = new byte[10][7];
            projectiles = new short[50][13];
            killFeed = new byte[teamSize << 1][3];
            spriteRects = new short[4][][];
            for (int i = 0; i < spriteRects.length; i++) {
                spriteRects[i] = loadSpriteData(i);
            }
        } else if (loadStep == 9) {
            setLineHeight(font.getHeight());
            // One draw slot per unit and per projectile slot. rebuildDrawOrder enlarges the array
            // if projectiles grows.
            drawOrder = new short[unitCount + projectiles.length][2];
            mapBuffer = Image.createImage(176, 208);
            mapGraphics = mapBuffer.getGraphics();
            mapGraphics.setColor(0);
            mapGraphics.setClip(0, 0, 176, 208);
            mapGraphics.fillRect(0, 0, 176, 208);
            buildBackgroundImage();
            // Without a saved record all six unlock flags start false. Otherwise they are read
            // from the record store.
            if (!hasSavedUnlocks()) {
                unlocked = new boolean[6];
                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = false;
                }
            } else {
                loadUnlocks();
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Until loadTarget the progress bar is shown. After that the prompt appears, and any newly
        // pressed key opens the start menu, dropping the logo image and the music.
        if (loadStep < loadTarget) {
            drawProgressBar(loadTarget, loadStep);
            return;
        }
        graphics.setColor(0xefffb6);
        graphics.drawString(messages[4][0], (176 - font.stringWidth(messages[4][0])) / 2, 168,
                Graphics.TOP | Graphics.LEFT);
        if (keysPressed != 0) {
            screenState = 2;
            menuIndex = 1;
            logoImage = null;
            stopSounds();
        }
    }

    /**
     * Writes the unlock flags into record 1 of the record store as one byte each, 1 for true. On
     * an empty store it first adds four two-byte records so that record 1 exists for setRecord.
     * Errors are printed and otherwise ignored.
     */
    private static void saveUnlocks() {
        try {
            RecordStore store = RecordStore.openRecordStore("SicAlert", true);
            if (store.getNumRecords() <= 0) {
                byte[] placeholder = new byte[2];
                placeholder[0] = 1;
                placeholder[1] = 2;
                for (int i = 0; i < 4; i++) {
                    store.addRecord(placeholder, 0, placeholder.length);
                }
            }
            byte[] data = new byte[unlocked.length];
            for (int i = 0; i < data.length; i++) {
                if (unlocked[i]) {
                    data[i] = 1;
                } else {
                    data[i] = 0;
                }
            }
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds unlocked from record 1, where any nonzero byte means true, and the array takes the
     * record's length. On an error unlocked keeps its previous value.
     */
    private static void loadUnlocks() {
        try {
            RecordStore store = RecordStore.openRecordStore("SicAlert", true);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            unlocked = new boolean[data.length];
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0) {
                    unlocked[i] = false;
                } else {
                    unlocked[i] = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the store holds any record. Opening with create set to true makes an empty store
     * on first run, and an error leaves the size at 0, so both cases give false.
     */
    private static boolean hasSavedUnlocks() {
        int size = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("SicAlert", true);
            size = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a 58-pixel bar frame with a fill proportional to value / max, with value clamped to
     * max: step 9 of 25 fills 9 * 58 / 25 = 20 pixels.
     */
    private static void drawProgressBar(int max, int value) {
        if (value > max) {
            value = max;
        }
        int fill = value * 58 / max;
        int frameColor = 0x00ff00;
        int fillColor = 0xffffff;
        graphics.setColor(frameColor);
        graphics.drawRect(59, 166, 58, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(60, 167, fill, 3);
    }

    /**
     * Centres the image on the 176 by 208 screen.
     */
    private static void drawCenteredImage(Image image) {
        graphics.drawImage(image, (176 - image.getWidth()) / 2, (208 - image.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
    }

    private static void clearFrame() {
        fillScreenWhite();
    }

    /**
     * Fills the screen with white.
     */
    private static void fillScreenWhite() {
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Points per kill shrink as games grow: teamSize 5, 3 extras and 12 rounds give 2000 / 96 =
     * 20. A player with 10 kills, 2 neutral kills and 4 deaths then scores 12 * 20 - 8 = 232, and
     * a negative result is raised to 0.
     */
    private static final void computeScore() {
        pointsPerKill = 2000 / ((teamSize + extraUnitCount) * totalRounds);
        // These are the same fields shown on the result screen rows.
        score = (units[playerIndex].kills + units[playerIndex].extrasKilled) * pointsPerKill
                - units[playerIndex].deaths * 2;
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Result screen listing the player's kills, deaths and neutral kills and the score. Select or
     * the left soft key opens high score entry with the score, the right soft key returns without
     * it, and both lead to the start menu.
     */
    private static final void drawResultScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 160;
        for (int i = 0; i < 3; i++) {
            drawFloorRow(graphics, 0, y);
            y += 10;
        }
        // Three rows, 21 pixels apart from y 50, each with a stripe, a label and a right-aligned
        // number.
        int rowY = 50;
        for (int i = 0; i < 3; i++) {
            drawStripe(0, rowY);
            drawCenteredSprite(10, rowY, 88, 13, menuSprites[3][i]);
            short value;
            if (i == 0) {
                value = units[playerIndex].kills;
            } else if (i == 1) {
                value = units[playerIndex].deaths;
            } else {
                value = units[playerIndex].extrasKilled;
            }
            drawNumber(value, 126, rowY + 3, 2, 40, 2, true);
            rowY += 21;
        }
        drawStripe(0, 165);
        drawCenteredSprite(10, 165, 88, 13, menuSprites[3][3]);
        computeScore();
        drawNumber(score, 126, 168, 3, 40, 2, true);
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x1000) == 0) {
            if ((keysPressed & 0x2000) != 0) {
                menuIndex = 1;
                screenState = 2;
            }
            return;
        }
        // A new HighScoreCanvas is built on the MIDlet's display and engine and given the score.
        new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine).startEntry(108, score);
        menuIndex = 1;
        screenState = 2;
    }

    /**
     * Tiles sprite 86 across the screen, with one extra copy to cover the remainder: a 20-pixel
     * sprite gives 176 / 20 + 1 = 9 copies, reaching x 180.
     */
    private static final void drawStripe(int x, int y) {
        int count = 176 / spriteRects[2][86][2] + 1;
        for (int i = 0; i < count; i++) {
            drawTableSprite(40, 2, 86, x, y);
            x += spriteRects[2][86][2];
        }
    }

    /**
     * In-game pause menu. Entry 1 and the right soft key resume, going to the shop if
     * pausedFromShop is set and otherwise straight back to play.
     */
    private static final void updatePauseMenu() {
        int length = menuSprites[2].length;
        int offsetY = 20;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < length; i++) {
            drawButton(39, offsetY, menuIndex - 1 == i);
            drawCenteredSprite(39, offsetY, 98, 13, menuSprites[2][i]);
            offsetY += 23;
        }
        // Up and down wrap around the four entries, so up from entry 1 goes to entry 4.
        if ((keysPressed & 4) != 0) {
            menuIndex = --menuIndex <= 0 ? length : menuIndex;
            return;
        }
        if ((keysPressed & 0x100) != 0) {
            menuIndex = ++menuIndex > length ? 1 : menuIndex;
            return;
        }
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x1000) == 0) {
            if ((keysPressed & 0x2000) != 0) {
                if (pausedFromShop) {
                    screenState = 5;
                    return;
                }
                menuIndex = 1;
                screenState = 1;
            }
        } else {
            if (menuIndex == 1) {
                if (pausedFromShop) {
                    screenState = 5;
                    return;
                }
                menuIndex = 1;
                screenState = 1;
                return;
            }
            if (menuIndex == 2) {
                screenState = 3;
                subMenuIndex = 1;
                // fromStartMenu false tells the shared sub-menus to return here rather than to the
                // start menu.
                fromStartMenu = false;
                return;
            }
            if (menuIndex == 3) {
                screenState = 16;
                setInputLock(2L);
                subMenuIndex = 1;
                fromStartMenu = false;
                return;
            }
            // Entry 4 ends the game early by opening the result screen with the current stats.
            if (menuIndex == 4) {
                menuIndex = 1;
                screenState = 7;
                stopSounds();
            }
        }
    }

    /**
     * Draws a prefix glyph, frame 107 when selected and 47 otherwise, with the number 9 pixels to
     * its right. The digits use the same selection style.
     */
    private static final void drawIconLabel(boolean selected, int value, int x, int y) {
        int frame;
        if (selected) {
            frame = 107;
        } else {
            frame = 47;
        }
        drawImageRect(images[40], spriteRects[2][frame][0], spriteRects[2][frame][1], spriteRects[2][frame][2],
                spriteRects[2][frame][3], x, y - 1);
        drawNumber(value, x + 9, y - 1, 1, 40, 2, selected);
    }

    /**
     * Shop between rounds. Six slots sit in two rows of three. Left and right step through them,
     * skipping one slot per side, up and down switch rows, select buys the slot under the cursor,
     * the left soft key starts the next round, and the right soft key opens the pause menu.
     */
    private static final void updateShop() {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButton(39, 208 - spriteRects[2][81][3], true);
        // The label is centred by counting 8 pixels per digit plus one for the glyph, so 5000
        // gives x = (176 - 40) / 2 = 68.
        drawIconLabel(true, units[playerIndex].money,
                (176 - (Integer.toString(units[playerIndex].money).length() + 1) * 8) / 2,
                208 - spriteRects[2][81][3] + 4);
        int x = 9;
        int y = 20;
        // Each slot frame is drawn with its icon centred inside it and its price label 45 pixels
        // lower. After slot 3, x resets and y moves down one frame height plus 5.
        for (int slot = 1; slot < 7; slot++) {
            int frame;
            if (subMenuIndex == slot) {
                frame = 7;
            } else {
                frame = 6;
            }
            drawTableSprite(38, 0, frame, x, y);
            drawTableSprite(40, 2, menuIconIds[slot - 1],
                    x + (spriteRects[0][frame][2] - spriteRects[2][menuIconIds[slot - 1]][2]) / 2,
                    y + (spriteRects[0][frame][3] - spriteRects[2][menuIconIds[slot - 1]][3]) / 2);
            drawIconLabel(subMenuIndex == slot, menuPrices[slot - 1],
                    x + (spriteRects[0][frame][2] - (Integer.toString(menuPrices[slot - 1]).length() + 1) * 8) / 2,
                    y + 45);
            x += 2 + spriteRects[0][frame][2];
            if (slot == 3) {
                x = 9;
                y += 5 + spriteRects[0][frame][3];
            }
        }
        int message = -1;
        if ((keysPressed & 0x10) != 0) {
            // Left wraps from slot 1 to 6. Side 0 skips slot 2: from 3 the extra decrement lands
            // on 2 and the normal step on 1. Side 1 skips slot 1: from 2 the two steps give 0,
            // which wraps to 6.
            if (subMenuIndex == 3 && selectedSide == 0) {
                subMenuIndex--;
            }
            if (subMenuIndex == 2 && selectedSide == 1) {
                subMenuIndex--;
            }
            subMenuIndex = --subMenuIndex <= 0 ? 6 : subMenuIndex;
            if (subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
                message = 3;
            } else {
                message = 3;
            }
        } else if ((keysPressed & 0x40) != 0) {
            // Right mirrors this: side 0 passes from 1 straight to 3, and side 1 is moved from 1
            // to 2 after wrapping from 6.
            if (subMenuIndex == 1 && selectedSide == 0) {
                subMenuIndex++;
            }
            subMenuIndex = ++subMenuIndex > 6 ? 1 : subMenuIndex;
            if (subMenuIndex == 1 && selectedSide == 1) {
                subMenuIndex = 2;
            }
            if (subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
                message = 3;
            } else {
                message = 3;
            }
        } else if ((keysPressed & 0x100) == 0 && (keysPressed & 4) == 0) {
            if ((keysPressed & 0x20) != 0) {
                if (subMenuIndex == 1) {
                    // Slots 1 and 2 both set weaponMask bit 2, so only one of the two weapons can
                    // be owned. Buying either fills ammo slot 1 from column 1 of that weapon's
                    // stats row.
                    if (units[playerIndex].money >= menuPrices[0] && (units[playerIndex].weaponMask & 2) == 0) {
                        units[playerIndex].money -= menuPrices[0];
                        units[playerIndex].weaponMask |= 2;
                        units[playerIndex].ammo[1] = weaponStats[1][1];
                        message = 0;
                    } else {
                        if (units[playerIndex].money < menuPrices[0]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                } else if (subMenuIndex == 2) {
                    if (units[playerIndex].money >= menuPrices[1] && (units[playerIndex].weaponMask & 2) == 0) {
                        units[playerIndex].money -= menuPrices[1];
                        units[playerIndex].weaponMask |= 2;
                        units[playerIndex].ammo[1] = weaponStats[2][1];
                        message = 0;
                    } else {
                        if (units[playerIndex].money < menuPrices[1]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                } else if (subMenuIndex == 3) {
                    // Slot 3 sets weaponMask bit 8 and fills ammo slot 3 from stats row 4, the
                    // same slot-to-row mapping statsRowFor uses for weapon 3.
                    if (units[playerIndex].money >= menuPrices[2] && (units[playerIndex].weaponMask & 8) == 0) {
                        units[playerIndex].money -= menuPrices[2];
                        units[playerIndex].weaponMask |= 8;
                        units[playerIndex].ammo[3] = weaponStats[4][3];
                        message = 0;
                    } else {
                        if (units[playerIndex].money < menuPrices[2]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                } else if (subMenuIndex == 4) {
                    // Slot 4 sets armour to 100 and is refused while armour is already 100.
                    if (units[playerIndex].money >= menuPrices[3] && units[playerIndex].armour != 100) {
                        units[playerIndex].money -= menuPrices[3];
                        units[playerIndex].armour = 100;
                        message = 0;
                    } else {
                        if (units[playerIndex].money < menuPrices[3]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                } else if (subMenuIndex == 5) {
                    // Slot 5 refills every ammo slot to the full load of its stats row, where
                    // slots 0, 1, 2 and 3 use rows 0, 1, 3 and 4. The price is charged once, and
                    // only if at least one slot was below full.
                    if (units[playerIndex].money >= menuPrices[4]) {
                        boolean charged = false;
                        for (int j = 0; j < units[playerIndex].ammo.length; j++) {
                            if (units[playerIndex].ammo[j] != weaponStats[j >= 2 ? j + 1 : j][2] && !charged) {
                                units[playerIndex].money -= menuPrices[4];
                                charged = true;
                            }
                            units[playerIndex].ammo[j] = weaponStats[j >= 2 ? j + 1 : j][2];
                        }
                        if (!charged) {
                            shopMessageTimer = 10;
                            message = 2;
                        } else {
                            message = 0;
                        }
                    } else {
                        if (units[playerIndex].money < menuPrices[0]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                } else if (subMenuIndex == 6) {
                    // Slot 6 sets weaponMask bit 4 and fills ammo slot 2 from stats row 3.
                    if (units[playerIndex].money >= menuPrices[5] && (units[playerIndex].weaponMask & 4) == 0) {
                        units[playerIndex].money -= menuPrices[5];
                        units[playerIndex].weaponMask |= 4;
                        units[playerIndex].ammo[2] = weaponStats[3][2];
                        message = 0;
                    } else {
                        if (units[playerIndex].money < menuPrices[5]) {
                            message = 1;
                        } else {
                            message = 2;
                        }
                        shopMessageTimer = 10;
                    }
                }
            } else if ((keysPressed & 0x1000) != 0) {
                // Starting the next round: state 15 runs startRound for 15 loading frames. The
                // round number is raised first, so the first round played is round 1.
                shopMessageTimer = 0;
                messageIndex = 3;
                screenState = 15;
                loadTarget = 15;
                loadStep = 0;
                currentRound++;
            } else if ((keysPressed & 0x2000) != 0) {
                screenState = 6;
                menuIndex = 1;
                pausedFromShop = true;
            }
        } else {
            // Up or down: (i + 2) % 6 + 1 moves three slots, so slots 1 and 4, 2 and 5, 3 and 6
            // swap. The move is skipped where it would land on the other side's weapon slot, which
            // means slot 5 for side 0 (it would go to 2) and slot 4 for side 1 (it would go to 1).
            if ((subMenuIndex != 5 || selectedSide != 0) && (subMenuIndex != 4 || selectedSide != 1)) {
                subMenuIndex = (subMenuIndex + 2) % 6 + 1;
            }
            if (subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
                message = 3;
            } else {
                message = 3;
            }
        }
        // A key handled this frame replaces the shown message; otherwise the last one stays.
        if (message >= 0) {
            messageIndex = message;
        }
        // A refusal sets shopMessageTimer to 10. While it counts down, the message is drawn only
        // on odd values, so it blinks. Once the timer reaches 0 the first test is true every frame
        // and the message stays on screen.
        if (shopMessageTimer-- <= 0 || shopMessageTimer > 0 && (shopMessageTimer & 1) != 0) {
            // Message 3 is shown as the hint sprite instead of text.
            if (messageIndex == 3) {
                drawTableSprite(41, 3, 17, (176 - spriteRects[3][17][2]) / 2, 167);
                return;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xeeffb6);
            graphics.setFont(font);
            graphics.drawString(messages[1][messageIndex], (176 - font.stringWidth(messages[1][messageIndex])) / 2,
                    165 + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Round loading screen, one step per frame up to loadTarget, which the shop sets to 15. Steps
     * 1 to 5 spawn the fighters and the neutral units, clear orders and projectiles, reset cells
     * and the kill feed, and force a floor redraw. The other frames only draw the round number,
     * the round total and the goal over a progress bar.
     */
    private static final void startRound() {
        loadStep++;
        // Spawn cells are drawn without repeats inside each side's box from spawnPoints.
        if (loadStep == 1) {
            byte[][] sideASpawns = pickSpawnPoints(spawnPoints[0][0], spawnPoints[0][1], spawnPoints[0][3],
                    spawnPoints[0][2], teamSize);
            byte[][] sideBSpawns = pickSpawnPoints(spawnPoints[1][0], spawnPoints[1][1], spawnPoints[1][3],
                    spawnPoints[1][2], teamSize);
            byte cellX = 0;
            byte cellY = 0;
            int nextA = 0;
            int nextB = 0;
            sideACount = 0;
            sideBCount = 0;
            for (int i = 0; i < teamSize * 2; i++) {
                units[i].animIndex = 0;
                units[i].behaviorFlags = 0;
                units[i].flags = 0;
                byte unitFlags;
                // Unit 0 is the player. It always starts with weapon 0, and its starting
                // ammo is filled only in round 1.
                if (i == 0) {
                    units[i].addFlags(0x8000);
                    units[i].weapon = 0;
                    unitFlags = 0x10;
                    units[i].addFlags(0x10);
                    if (currentRound == 1) {
                        units[i].ammo[0] = weaponStats[0][2];
                    }
                } else if (currentRound > 1) {
                    // After round 1, each AI unit has a 5% chance to start with weapon 1 to 3
                    // and a 30% chance of full armour.
                    if (absVal((int) (random.nextLong() % 100L)) < 5) {
                        // The modulo happens on the int cast, so the remainder can be negative.
                        // absVal keeps the weapon between 1 and 3.
                        units[i].weapon = (byte) (absVal((int) random.nextLong() % 3) + 1);
                    } else {
                        units[i].weapon = 0;
                    }
                    units[i].weaponMask = 0;
                    // 16 << weapon picks the weapon flag 0x10, 0x20, 0x40 or 0x80. 0x10 is also
                    // always added to the flags passed to reset.
                    unitFlags = (byte) (16 << units[i].weapon | 0x10);
                    units[i].addFlags(16 << units[i].weapon);
                    if (absVal((int) random.nextLong() % 10) < 3) {
                        units[i].armour = 100;
                    }
                } else {
                    units[i].weapon = 0;
                    unitFlags = 0x10;
                    units[i].addFlags(0x10);
                }
                // With side 0, the first teamSize units, the player included, take side A cells
                // and the rest take side B cells with the 0x1000 flag. Side 1 reverses this, so
                // the player always starts on the chosen side.
                if (selectedSide == 0) {
                    if (nextA < teamSize) {
                        cellX = sideASpawns[nextA][0];
                        cellY = sideASpawns[nextA][1];
                        incrementSideA();
                        nextA++;
                    } else {
                        cellX = sideBSpawns[nextB][0];
                        cellY = sideBSpawns[nextB][1];
                        registerSideBUnit(i);
                        nextB++;
                    }
                } else if (selectedSide == 1) {
                    if (nextB < teamSize) {
                        cellX = sideBSpawns[nextB][0];
                        cellY = sideBSpawns[nextB][1];
                        registerSideBUnit(i);
                        nextB++;
                    } else {
                        cellX = sideASpawns[nextA][0];
                        cellY = sideASpawns[nextA][1];
                        incrementSideA();
                        nextA++;
                    }
                }
                // The spawn byte pair is used as row, then column, for the screen position.
                short screenX = toScreenX(cellX, cellY);
                short screenY = toScreenY(cellX, cellY);
                // Only the player's spawn moves the camera, centring it within the map bounds.
                if (i == 0) {
                    cameraX = clampScroll(mapPixelWidth, 176, cameraX, screenX);
                    cameraY = clampScroll(mapPixelHeight, 208, cameraY, screenY);
                }
                // Each unit faces one of four random directions, and unitFlags carries its weapon
                // flag into reset.
                units[i].reset(screenX, screenY, (byte) (random.nextLong() & 3L), true, unitFlags);
                focusX = screenX + cameraX;
                focusY = screenY + cameraY;
            }
        } else if (loadStep == 2) {
            // Neutral units follow the fighters in the array, get flag 0x2000, and start on one of
            // animations 104 to 107, picked at random.
            for (int i = 0; i < extraUnitCount; i++) {
                byte cellX = extraSpawns[i][0];
                byte cellY = extraSpawns[i][1];
                int unit = teamSize * 2 + i;
                units[unit].animIndex = 0;
                units[unit].behaviorFlags = 0;
                units[unit].flags = 0;
                units[unit].addFlags(0x2000);
                units[unit].reset(toScreenX(cellX, cellY), toScreenY(cellX, cellY),
                        (byte) (random.nextLong() & 3L), true, 0);
                units[unit].animIndex = 104 + (int) (random.nextLong() & 3L);
            }
            // The impact sprite is reset to animation 108 for drawProjectile.
            scratchUnit.reset(0, 0, (byte) 0, true, 0);
            scratchUnit.animIndex = 108;
        } else if (loadStep == 3) {
            // Clearing byte 0 makes every unit's next route search start fresh. Orders and
            // projectiles return to their starting sizes with no slots in use.
            for (int i = 0; i < unitCount; i++) {
                unitStates[i][0] = 0;
            }
            orders = new byte[10][7];
            projectiles = null;
            projectiles = new short[50][13];
            orderCount = 0;
            projectileCount = 0;
        } else if (loadStep == 4) {
            updateUnitCells();
            for (int i = 0; i < killFeed.length; i++) {
                for (int j = 0; j < killFeed[0].length; j++) {
                    killFeed[i][j] = 0;
                }
            }
            killFeedCount = 0;
            playerDied = false;
            // A zone still hidden from the previous round is shown again.
            if (hiddenZone >= 0) {
                hideZone(hiddenZone, true);
                hiddenZone = -1;
            }
        } else if (loadStep == 5) {
            // Same view offsets as after loading. Zeroing the previous offsets and the clip
            // scratch lets the first frame repaint the floor buffer.
            viewOffset[0] = 176;
            scrollDir = 2;
            viewDirty = true;
            viewOffset[1] = 160;
            viewOffset[2] = 0;
            viewOffset[3] = 0;
            for (int i = 0; i < clipBuffer.length; i++) {
                clipBuffer[i] = 0;
            }
        }
        if (loadStep < loadTarget) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int y = 160;
            for (int i = 0; i < 5; i++) {
                drawFloorRow(graphics, 0, y);
                y += 10;
            }
            int textY = 40;
            graphics.setColor(0xeeffb6);
            graphics.setFont(font);
            for (int line = 0; line < 3; line++) {
                graphics.setClip(0, 0, 176, 208);
                if (line == 0) {
                    // Centres the label, the number and the trailing string, counting 25 pixels
                    // for the number and its gaps. The number starts 7 pixels after the label, and
                    // the trailing string starts 18 pixels after the number.
                    int textX = (176 - font.stringWidth(messages[2][0]) - font.stringWidth(messages[2][1]) - 25) / 2;
                    graphics.drawString(messages[2][0], textX, textY, Graphics.TOP | Graphics.LEFT);
                    int numberX = textX + (font.stringWidth(messages[2][0]) + 7);
                    drawNumber(currentRound, numberX, textY + 3, 3, 40, 2, true);
                    graphics.setClip(0, 0, 176, 208);
                    numberX += 18;
                    graphics.drawString(messages[2][1], numberX, textY, Graphics.TOP | Graphics.LEFT);
                } else if (line == 1) {
                    int textX = (176 - font.stringWidth(messages[2][2]) - font.stringWidth(messages[2][1]) - 25) / 2;
                    graphics.drawString(messages[2][2], textX, textY, Graphics.TOP | Graphics.LEFT);
                    int numberX = textX + (font.stringWidth(messages[2][2]) + 7);
                    drawNumber(totalRounds, numberX, textY + 3, 3, 40, 2, true);
                    graphics.setClip(0, 0, 176, 208);
                    numberX += 18;
                    graphics.drawString(messages[2][1], numberX, textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(messages[2][3], (176 - font.stringWidth(messages[2][3])) / 2, textY,
                            Graphics.TOP | Graphics.LEFT);
                }
                textY += 25;
            }
            graphics.setClip(0, 0, 176, 208);
            drawProgressBar(loadTarget, loadStep);
            return;
        }
        // Loading is done. Play starts with a two-frame input lock, and the sounds at index 2 and
        // 3 are loaded as music and shot effect.
        screenState = 1;
        setInputLock(2L);
        menuIndex = 1;
        subMenuIndex = 1;
        stopSounds();
        loadBgm(2);
        loadSfx(3);
    }

    /**
     * Side choice between two role cards. Left and right toggle the cursor. Select stores the
     * side, puts the shop cursor on the first slot that side may buy and resets all fighters for a
     * new game, and the right soft key returns to the start menu.
     */
    private static final void updateSideChoice() {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTableSprite(41, 3, 18, (176 - spriteRects[3][18][2]) / 2, 167);
        drawLeftRoleCard(menuIndex == 1, 10, 30);
        drawRightRoleCard(menuIndex == 2, 10, 30);
        if ((keysPressed & 0x10) != 0) {
            menuIndex = --menuIndex <= 0 ? 2 : menuIndex;
            return;
        }
        if ((keysPressed & 0x40) != 0) {
            menuIndex = ++menuIndex > 2 ? 1 : menuIndex;
            return;
        }
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x1000) == 0) {
            if ((keysPressed & 0x2000) != 0) {
                screenState = 2;
                menuIndex = 1;
            }
            return;
        }
        screenState = 5;
        setInputLock(2L);
        shopMessageTimer = 0;
        if (menuIndex == 1) {
            selectedSide = 0;
            subMenuIndex = 1;
        } else if (menuIndex == 2) {
            selectedSide = 1;
            subMenuIndex = 2;
        }
        resetUnits();
    }

    /**
     * New game state: every fighter gets 5000 money, no armour, no ammo and no bought weapons, and
     * the counters, wins and round number start over. The shop raises the round number to 1 before
     * the first round.
     */
    private static final void resetUnits() {
        for (int i = 0; i < teamSize * 2; i++) {
            units[i].animIndex = 0;
            units[i].behaviorFlags = 0;
            units[i].weaponMask = 0;
            // addFlags only adds the weapon-0 flag. startRound clears the flags when it spawns the
            // units.
            units[i].addFlags(0x10);
            units[i].weapon = 0;
            units[i].money = 5000;
            units[i].kills = 0;
            units[i].deaths = 0;
            units[i].extrasKilled = 0;
            units[i].armour = 0;
            for (int j = 0; j < units[i].ammo.length; j++) {
                units[i].ammo[j] = 0;
            }
        }
        winsA = 0;
        winsB = 0;
        roundResult = -1;
        currentRound = 0;
        tipTimer = 60;
        // 3600 frames of at least 80 ms each, shown as 300 on the status bar.
        roundTimer = 3600;
    }

    /**
     * Draws a role card that ends offsetX pixels left of the screen centre x 88. It draws the card
     * frame, a label centred under it at y plus the card width plus 20, the portrait 8 pixels
     * further left, and two letters on the label. Selected cards use frame 5, portrait 0 and label
     * 75; other cards use frame 4, portrait 2 and label 76.
     */
    private static final void drawLeftRoleCard(boolean selected, int offsetX, int y) {
        int frame;
        int portrait;
        int labelFrame;
        if (selected) {
            frame = 5;
            portrait = 0;
            labelFrame = 75;
        } else {
            frame = 4;
            portrait = 2;
            labelFrame = 76;
        }
        drawTableSprite(38, 0, frame, 88 - spriteRects[0][frame][2] - offsetX, y);
        drawTableSprite(40, 2, labelFrame,
                88 - spriteRects[0][frame][2] - offsetX + (spriteRects[0][frame][2] - spriteRects[2][labelFrame][2]) / 2,
                y + spriteRects[0][frame][2] + 20);
        drawImageRect(images[38], spriteRects[0][portrait][0], spriteRects[0][portrait][1],
                spriteRects[0][portrait][2], spriteRects[0][portrait][3],
                88 - spriteRects[0][portrait][2] - offsetX - 8, y + 11);
        drawLetter(selected, "c",
                88 - spriteRects[0][frame][2] - offsetX + (spriteRects[0][frame][2] - spriteRects[2][labelFrame][2]) / 2 + 15,
                y + spriteRects[0][frame][2] + 25);
        drawLetter(selected, "t",
                88 - spriteRects[0][frame][2] - offsetX + (spriteRects[0][frame][2] - spriteRects[2][labelFrame][2]) / 2 + 23,
                y + spriteRects[0][frame][2] + 25);
    }

    /**
     * Right-hand role card. It mirrors drawLeftRoleCard to the right of x = 88, with portrait
     * frames 1 and 3.
     */
    private static final void drawRightRoleCard(boolean selected, int offsetX, int y) {
        int frame;
        int portrait;
        int labelFrame;
        if (selected) {
            frame = 5;
            portrait = 1;
            labelFrame = 75;
        } else {
            frame = 4;
            portrait = 3;
            labelFrame = 76;
        }
        drawTableSprite(38, 0, frame, 88 + offsetX, y);
        drawTableSprite(40, 2, labelFrame,
                88 + offsetX + (spriteRects[0][frame][2] - spriteRects[2][labelFrame][2]) / 2,
                y + spriteRects[0][frame][2] + 20);
        drawImageRect(images[38], spriteRects[0][portrait][0], spriteRects[0][portrait][1],
                spriteRects[0][portrait][2], spriteRects[0][portrait][3], 88 + offsetX + 8, y + 11);
        // This card's label carries one letter only.
        drawLetter(selected, "t",
                88 + offsetX + (spriteRects[0][frame][2] - spriteRects[2][labelFrame][2]) / 2 + 17,
                y + spriteRects[0][frame][2] + 25);
    }

    /**
     * Draws entry frame of sprite table table, cut from images[image], with its top left corner at
     * x, y.
     */
    private static final void drawTableSprite(int image, int table, int frame, int x, int y) {
        drawImageRect(images[image], spriteRects[table][frame][0], spriteRects[table][frame][1],
                spriteRects[table][frame][2], spriteRects[table][frame][3], x, y);
    }

    /**
     * Letters map to frames counted from 'a' = 1. Selected letters add 47 and others add 8, so a
     * selected 'c' uses frame 50 of table 2.
     */
    private static final void drawLetter(boolean selected, String letter, int x, int y) {
        int frame = letter.charAt(0) - 96;
        if (selected) {
            frame += 47;
        } else {
            frame += 8;
        }
        drawImageRect(images[40], spriteRects[2][frame][0], spriteRects[2][frame][1], spriteRects[2][frame][2],
                spriteRects[2][frame][3], x, y);
    }

    /**
     * Picks count random cells in a rangeX by rangeY box at the origin. A draw equal to an earlier
     * point repeats the current index. If the box holds fewer cells than count, the loop does not
     * end.
     */
    private static final byte[][] pickSpawnPoints(int originX, int originY, int rangeX, int rangeY, int count) {
        byte[][] points = new byte[count][2];
        for (int i = 0; i < count; i++) {
            int roll;
            // dx is the roll modulo rangeX, and dy is the roll shifted right by four modulo
            // rangeY: roll 83 with ranges 4 and 3 gives dx 3 and dy 5 % 3 = 2.
            byte dx = (byte) ((roll = absVal((int) random.nextLong())) % rangeX);
            byte dy = (byte) ((roll >> 4) % rangeY);
            points[i][0] = (byte) (dx + originX);
            points[i][1] = (byte) (dy + originY);
            for (int j = 0; j < i; j++) {
                if (points[i][0] == points[j][0] && points[i][1] == points[j][1]) {
                    // Decrementing i draws this point again.
                    i--;
                    break;
                }
            }
        }
        return points;
    }

    /**
     * Builds the menu backdrop once: floor rows every 10 pixels down the screen, corner pieces 83
     * and 84 and inner pieces 90 and 91 along the bottom, and a wall row at y 160.
     */
    private static final void buildBackgroundImage() {
        backgroundImage = Image.createImage(176, 208);
        Graphics bg = backgroundImage.getGraphics();
        bg.setColor(0);
        bg.fillRect(0, 0, 176, 208);
        int y = 0;
        do {
            drawFloorRow(bg, 0, y);
            y += 10;
        } while (y < 208);
        drawImagePart(bg, images[40], spriteRects[2][83][0], spriteRects[2][83][1], spriteRects[2][83][2],
                spriteRects[2][83][3], 0, 208 - spriteRects[2][83][3]);
        drawImagePart(bg, images[40], spriteRects[2][84][0], spriteRects[2][84][1], spriteRects[2][84][2],
                spriteRects[2][84][3], 176 - spriteRects[2][84][2], 208 - spriteRects[2][84][3]);
        drawImagePart(bg, images[40], spriteRects[2][90][0], spriteRects[2][90][1], spriteRects[2][90][2],
                spriteRects[2][90][3], 5, 208 - spriteRects[2][90][3] - 1);
        drawImagePart(bg, images[40], spriteRects[2][91][0], spriteRects[2][91][1], spriteRects[2][91][2],
                spriteRects[2][91][3], 176 - spriteRects[2][91][2] - 5, 208 - spriteRects[2][91][3] - 1);
        drawWallRow(bg, 0, 160);
    }

    /**
     * Three pieces from left to right, frames 85, 89 and 95, each placed after the previous
     * piece's width.
     */
    private static final void drawWallRow(Graphics g, int x, int y) {
        for (int i = 0; i < 3; i++) {
            int frame;
            if (i != 2 && i != 0) {
                frame = 89;
            } else {
                frame = 85;
                if (i == 2) {
                    frame = 95;
                }
            }
            drawImagePart(g, images[40], spriteRects[2][frame][0], spriteRects[2][frame][1],
                    spriteRects[2][frame][2], spriteRects[2][frame][3], x, y);
            x += spriteRects[2][frame][2];
        }
    }

    /**
     * Seven pieces across the row, with edge frames 78 and 79 at the ends and frame 77 between
     * them, each placed after the previous piece's width.
     */
    private static final void drawFloorRow(Graphics g, int x, int y) {
        for (int i = 0; i < 7; i++) {
            int frame;
            if (i == 0) {
                frame = 78;
            } else if (i == 6) {
                frame = 79;
            } else {
                frame = 77;
            }
            drawImagePart(g, images[40], spriteRects[2][frame][0], spriteRects[2][frame][1],
                    spriteRects[2][frame][2], spriteRects[2][frame][3], x, y);
            x += spriteRects[2][frame][2];
        }
    }

    private static final void incrementSideA() {
        sideACount++;
    }

    /**
     * Flag 0x1000 marks side B. onUnitRemoved, animationFor, statsRowFor and drawWeaponIcon read
     * it.
     */
    private static final void registerSideBUnit(int index) {
        sideBCount++;
        units[index].addFlags(0x1000);
    }

    /**
     * Start menu with five entries: 1 opens the side choice, 2 the sound screen, 3 the options, 4
     * a text page, and 5 saves the unlocks and ends the game loop.
     */
    private static final void updateStartMenu() {
        int length = menuSprites[0].length;
        int offsetY = 20;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < length; i++) {
            drawButton(39, offsetY, menuIndex - 1 == i);
            drawCenteredSprite(39, offsetY, 98, 13, menuSprites[0][i]);
            offsetY += 23;
        }
        if ((keysPressed & 4) != 0) {
            menuIndex = --menuIndex <= 0 ? length : menuIndex;
            return;
        }
        if ((keysPressed & 0x100) != 0) {
            menuIndex = ++menuIndex > length ? 1 : menuIndex;
            return;
        }
        if ((keysPressed & 0x20) != 0 || (keysPressed & 0x1000) != 0) {
            if (menuIndex == 1) {
                screenState = 4;
                setInputLock(2L);
                menuIndex = 1;
                return;
            }
            if (menuIndex == 2) {
                screenState = 16;
                setInputLock(2L);
                subMenuIndex = 1;
                // fromStartMenu true makes the shared sub-menus return to this menu rather than the
                // in-game menu.
                fromStartMenu = true;
                return;
            }
            if (menuIndex == 3) {
                subMenuIndex = 1;
                screenState = 3;
                fromStartMenu = true;
                return;
            }
            if (menuIndex == 4) {
                // Loads section 1 of the text file, centred, in a 164 by 155 area below the title.
                loadTextPage("/word.txt", 1, font, 3, 164, 155);
                scrollMax = getPageCount();
                scrollPos = 1;
                screenState = 9;
                return;
            }
            if (menuIndex == 5) {
                saveUnlocks();
                // Stopping paint and the loop lets run finish and destroy the MIDlet.
                painting = true;
                running = false;
            }
        }
    }

    /**
     * Options menu with four text pages. Select loads the page's section and sets its screen
     * state, and the page count becomes the scroll range.
     */
    private static void updateOptionsMenu() {
        int length = menuSprites[1].length;
        int offsetY = 20;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < length; i++) {
            drawButton(39, offsetY, subMenuIndex - 1 == i);
            drawCenteredSprite(39, offsetY, 98, 13, menuSprites[1][i]);
            offsetY += 23;
        }
        if ((keysPressed & 4) != 0) {
            subMenuIndex = --subMenuIndex <= 0 ? length : subMenuIndex;
            return;
        }
        if ((keysPressed & 0x100) != 0) {
            subMenuIndex = ++subMenuIndex > length ? 1 : subMenuIndex;
            return;
        }
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x1000) == 0) {
            if ((keysPressed & 0x2000) != 0) {
                if (fromStartMenu) {
                    returnToMenu();
                    return;
                }
                screenState = 6;
            }
            return;
        }
        if (subMenuIndex == 1) {
            // Entries 1 to 3 load sections 6 to 8 left aligned, and entry 4 loads section 2
            // centred. All four use a 164 by 196 area.
            screenState = 10;
            loadTextPage("/word.txt", 6, font, 1, 164, 196);
        } else if (subMenuIndex == 2) {
            screenState = 11;
            loadTextPage("/word.txt", 7, font, 1, 164, 196);
        } else if (subMenuIndex == 3) {
            screenState = 12;
            loadTextPage("/word.txt", 8, font, 1, 164, 196);
        } else if (subMenuIndex == 4) {
            screenState = 14;
            loadTextPage("/word.txt", 2, font, 3, 164, 196);
        }
        // Reached only after a select, since the other keys return earlier.
        scrollMax = getPageCount();
        scrollPos = 1;
    }

    /**
     * Shared page screen for the option entries. It draws text from 6, 6 with up and down paging,
     * and the right soft key clears the text and returns to the options menu.
     */
    private static void updateOptionPage() {
        clearScreen(false);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 160;
        for (int i = 0; i < 5; i++) {
            drawFloorRow(graphics, 0, y);
            y += 10;
        }
        graphics.setClip(0, 0, 176, 208);
        updateScrollPos();
        drawText(graphics, scrollPos, 6, 6);
        if ((keysPressed & 0x2000) != 0) {
            screenState = 3;
            resetTextState();
        }
    }

    /**
     * Same screen as updateOptionPage; the four page states differ only in the text loaded before
     * entering.
     */
    private static void updateHelpPage() {
        updateOptionPage();
    }

    private static void updateAboutPage() {
        updateOptionPage();
    }

    private static void updateScorePage() {
        updateOptionPage();
    }

    private static void updateStatsPage() {
        updateOptionPage();
    }

    private static void returnToMenu() {
        screenState = 2;
    }

    /**
     * Centres frame of table 3 inside the width by height box at x, y: a 60-pixel sprite in a
     * 98-pixel box starts 19 pixels in.
     */
    private static final void drawCenteredSprite(int x, int y, int width, int height, int frame) {
        drawImageRect(images[41], spriteRects[3][frame][0], spriteRects[3][frame][1], spriteRects[3][frame][2],
                spriteRects[3][frame][3], x + (width - spriteRects[3][frame][2] >> 1),
                y + (height - spriteRects[3][frame][3] >> 1));
    }

    /**
     * A button of four pieces placed side by side: left cap 81 or 82, two middle pieces 86 or 87,
     * and right cap 92 or 93, taking the first of each pair when selected.
     */
    private static final void drawButton(int x, int y, boolean selected) {
        for (int i = 0; i < 4; i++) {
            int frame;
            if (i != 3 && i != 0) {
                if (selected) {
                    frame = 86;
                } else {
                    frame = 87;
                }
            } else {
                if (selected) {
                    frame = 81;
                } else {
                    frame = 82;
                }
                if (i == 3) {
                    if (selected) {
                        frame = 92;
                    } else {
                        frame = 93;
                    }
                }
            }
            drawImageRect(images[40], spriteRects[2][frame][0], spriteRects[2][frame][1], spriteRects[2][frame][2],
                    spriteRects[2][frame][3], x, y);
            x += spriteRects[2][frame][2];
        }
    }

    /**
     * One game frame. AI and combat update only while frozen is false. The map, HUD and
     * overlays are drawn every frame. The left soft key or # opens the pause menu.
     */
    private static final void updateGame() {
        if (!frozen) {
            updateUnitsTurn();
        }
        Sprite.setOffset(cameraX, cameraY);
        drawMap();
        drawHud();
        drawKillFeed();
        frameCounter++;
        // frameCounter counts up to 8, is halved to 4 and counts up again, so after the first 8
        // frames the marker above the player appears every fourth frame.
        if ((frameCounter & 8) != 0) {
            frameCounter >>= 1;
            drawEffect(units[0].x + cameraX - 3, units[0].y + cameraY - 50, 2);
        }
        drawTipText();
        // While the banner runs, checkRoundEnd and the pause keys are skipped.
        if (roundOver) {
            drawRoundEnd();
            return;
        }
        checkRoundEnd();
        if ((keysPressed & 0x1000) != 0 || (keysPressed & 0x800) != 0) {
            screenState = 6;
            pausedFromShop = false;
        }
    }

    /**
     * Tips show only in round 1, for the first 60 frames counted by tipTimer.
     */
    private static final void drawTipText() {
        if (currentRound == 1 && tipTimer-- > 0) {
            int y = 30;
            graphics.setColor(0xb02420);
            graphics.setFont(font);
            graphics.setClip(0, 0, 176, 208);
            for (int i = 0; i < 2; i++) {
                graphics.drawString(messages[3][i], 6, y, Graphics.TOP | Graphics.LEFT);
                y += 25;
            }
        }
    }

    /**
     * Stacks live kill entries 18 pixels apart at the top right, with a side icon picked by bit 0
     * of the stored flags, which came from the 0x1000 side flag. Only the first live entry ages,
     * and it is cleared after 31 frames, so entries leave one at a time in order. Each entry gets
     * an extra overlay after 11 frames.
     */
    private static final void drawKillFeed() {
        int y = 5;
        boolean newest = true;
        for (int i = 0; i < killFeedCount; i++) {
            if (killFeed[i][0] != 0) {
                if ((killFeed[i][0] & 1) != 0) {
                    drawEffect(160, y + 4, 1);
                } else {
                    drawEffect(158, y + 3, 0);
                }
                drawEffect(158, y, 3);
                if (killFeed[i][2]++ > 10) {
                    drawEffect(158, y, 4);
                }
                if (newest && killFeed[i][1]++ > 30) {
                    killFeed[i][0] = 0;
                }
                newest = false;
                y += 18;
            }
        }
    }

    private static final void drawEffect(int x, int y, int index) {
        drawImageRect(images[42], effectRects[index][0], effectRects[index][1], effectRects[index][2],
                effectRects[index][3], x, y);
    }

    private static final void addKillFeedEntry(int flags) {
        // Stores the victim's flags shifted right by 12, so the 0x1000 side bit becomes bit 0.
        // killFeedCount only grows within a round, and startRound resets it.
        killFeed[killFeedCount++][0] = (byte) (flags >> 12);
    }

    /**
     * Shows the winner for roundEndTimer frames, using the first message when roundResult is 1 and
     * the second otherwise, then settles the round.
     */
    private static final void drawRoundEnd() {
        if (roundEndTimer-- > 0) {
            int message;
            if (roundResult == 1) {
                message = 0;
            } else {
                message = 1;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xb02420);
            graphics.setFont(font);
            graphics.drawString(messages[0][message], (176 - font.stringWidth(messages[0][message])) / 2,
                    92 + (23 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        roundOver = false;
        endRound();
    }

    /**
     * Two fixed rectangles from images[37]: a 16 by 9 piece 21 pixels above the unit's anchor and
     * a 16 by 12 piece just below it.
     */
    private static final void drawUnitMarker(int index) {
        drawImageRect(images[37], 47, 114, 16, 9, units[index].x + cameraX - 8, units[index].y + cameraY - 21);
        drawImageRect(images[37], 64, 112, 16, 12, units[index].x + cameraX - 8, units[index].y + cameraY - 12);
    }

    /**
     * Draws the living fighter counts of side A and side B at the top left, then the sliding
     * status bar. With flashing set the bar rises 3 pixels per frame and reaches 19 after 7
     * frames. It waits there until flashTimer drops below 0, and sinks one pixel per frame once
     * flashing is cleared.
     */
    private static final void drawHud() {
        drawEffect(3, 3, 0);
        drawNumber(sideACount, 17, 9, 1, 39, 1, true);
        drawEffect(26, 5, 5);
        drawEffect(35, 5, 6);
        drawEffect(53, 3, 1);
        drawNumber(sideBCount, 45, 9, 1, 39, 1, true);
        if (flashing) {
            flashHeight = flashHeight + 3 >= 19 ? 19 : flashHeight + 3;
            if (flashHeight >= 19 && flashTimer-- < 0) {
                flashing = false;
            }
        } else if (flashHeight > 0) {
            flashHeight--;
        }
        if (flashHeight > 0) {
            drawStatusBar(0, 208 - flashHeight);
        }
    }

    /**
     * Bar image with health, armour, time, kills, the clip and total ammo of the current weapon,
     * and the weapon icon.
     */
    private static final void drawStatusBar(int x, int y) {
        drawImageRect(images[39], spriteRects[1][19][0], spriteRects[1][19][1], spriteRects[1][19][2],
                spriteRects[1][19][3], x, y);
        Sprite player = units[playerIndex];
        drawNumber(player.health, x + 36, y + 11, 2, 39, 1, true);
        drawNumber(player.armour, x + 66, y + 11, 2, 39, 1, true);
        drawNumberLabel(roundTimer, x + 97, y + 11);
        drawNumber(player.kills, x + 126, y + 11, 2, 39, 1, true);
        byte weapon;
        // Weapons above 1 skip a stats row, so weapon 2 reads row 3.
        int statsRow = (weapon = player.weapon) > 1 ? weapon + 1 : weapon;
        int clip;
        if (player.ammo[player.weapon] == 0) {
            clip = 0;
        } else {
            // Clip count from total ammo: with a clip size of 10, 25 rounds show 5 and 20 rounds
            // show 10, a full clip rather than 0.
            clip = (player.ammo[player.weapon] - 1) % weaponStats[statsRow][1] + 1;
        }
        drawNumber(clip, x + 157, y + 3, 2, 39, 1, true);
        drawNumber(player.ammo[player.weapon], x + 175, y + 3, 2, 39, 1, true);
        drawWeaponIcon(131, y + 11);
    }

    /**
     * Shows frames as twelfths, so 3600 displays as 300.
     */
    private static void drawNumberLabel(int value, int x, int y) {
        drawNumber(value / 12, x, y, 2, 39, 1, true);
    }

    /**
     * Picks the icon from the player's weapon flag, with a separate icon per side for weapons 0x10
     * and 0x20, and centres it in a 40 by 7 box.
     */
    private static final void drawWeaponIcon(int x, int y) {
        int flags;
        int frame;
        if (((flags = units[playerIndex].flags) & 0x10) != 0) {
            if ((flags & 0x1000) != 0) {
                frame = 4;
            } else {
                frame = 5;
            }
        } else if ((flags & 0x20) != 0) {
            if ((flags & 0x1000) != 0) {
                frame = 3;
            } else {
                frame = 2;
            }
        } else if ((flags & 0x40) != 0) {
            frame = 6;
        } else {
            frame = 1;
        }
        drawImageRect(images[39], spriteRects[1][frame][0], spriteRects[1][frame][1], spriteRects[1][frame][2],
                spriteRects[1][frame][3], x + (40 - spriteRects[1][frame][2]) / 2,
                y + (7 - spriteRects[1][frame][3]) / 2);
    }

    // align: 1 draws left to right from x, 2 right to left ending at x, above 2 centres on x
    private static void drawNumber(int value, int x, int y, int align, int image, int table, boolean highlighted) {
        // Negative values are drawn as 0.
        if (value < 0) {
            value = 0;
        }
        String digits = Integer.toString(value);
        int length = digits.length();
        int firstFrame;
        // Digit frames are consecutive from firstFrame: frame 96 or 36 in table 2 for image 40,
        // and frame 7 for the others.
        if (image == 40) {
            if (highlighted) {
                firstFrame = 96;
            } else {
                firstFrame = 36;
            }
        } else {
            firstFrame = 7;
        }
        // Centring shifts x left by about half of 7 pixels per digit and then draws left to right:
        // 3 digits move x by 10 - 1 = 9.
        if (align > 2) {
            x -= (7 * length >> 1) - 1;
            align = 1;
        }
        if (align == 1) {
            for (int i = 0; i < length; i++) {
                int frame = digits.charAt(i) - '0' + firstFrame;
                short width = spriteRects[table][frame][2];
                short height = spriteRects[table][frame][3];
                // Each digit advances by its own width plus 2 pixels.
                drawImageRect(images[image], spriteRects[table][frame][0], spriteRects[table][frame][1], width, height,
                        x + i * (width + 1 + 1), y);
            }
            return;
        }
        if (align == 2) {
            for (int i = 0; i < length; i++) {
                // Right alignment draws the last digit first, so the number ends at x.
                int frame = digits.charAt(length - 1 - i) - '0' + firstFrame;
                short width = spriteRects[table][frame][2];
                short height = spriteRects[table][frame][3];
                drawImageRect(images[image], spriteRects[table][frame][0], spriteRects[table][frame][1], width, height,
                        x - (i + 1) * (width + 1 + 1), y);
            }
        }
    }

    /**
     * The round ends when either side has no living fighters, when the player's death has already
     * set a result, or when the timer runs out. An undecided round gives result 1 and a point to
     * winsA when sideBCount exceeds sideACount, and otherwise result 2 and a point to winsB, ties
     * included.
     */
    private static final void checkRoundEnd() {
        if (sideBCount <= 0 || sideACount <= 0 || roundResult > 0 || roundTimer <= 0) {
            if (roundResult <= 0) {
                if (sideBCount > sideACount) {
                    roundResult = 1;
                    winsA++;
                } else {
                    roundResult = 2;
                    winsB++;
                }
            }
            roundOver = true;
            // The banner runs for 48 frames before endRound.
            roundEndTimer = 48;
        }
    }

    /**
     * Settles a finished round. Losing in battle clears the player's armour and bought weapons.
     * Both sides receive money, 2750 for the winners and 1400 for the losers, identified by
     * isSideB and isSideA. Then it goes to the shop or the result screen.
     */
    private static final void endRound() {
        if (playerDied) {
            units[playerIndex].armour = 0;
            units[playerIndex].weaponMask = 0;
        }
        if (roundResult == 1) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i].isSideB()) {
                    units[i].addMoney(2750);
                } else if (units[i].isSideA()) {
                    units[i].addMoney(1400);
                }
            }
        } else {
            for (int i = 0; i < unitCount; i++) {
                if (units[i].isSideB()) {
                    units[i].addMoney(1400);
                } else if (units[i].isSideA()) {
                    units[i].addMoney(2750);
                }
            }
        }
        roundResult = -1;
        roundTimer = 3600;
        // The shop cursor starts on the first slot the player's side may buy.
        if (units[playerIndex].isSideA()) {
            subMenuIndex = 1;
        } else {
            subMenuIndex = 2;
        }
        sideBCount = 0;
        sideACount = 0;
        // After the last round the result screen replaces the shop.
        if (currentRound == totalRounds) {
            menuIndex = 1;
            screenState = 7;
            return;
        }
        screenState = 5;
    }

    /**
     * rowAt with the -1 for points before row 0 raised to 0, used for the visible row range.
     */
    private static final int clampedRowAt(int originX, int originY, int x, int y) {
        int cell;
        if ((cell = rowAt(originX, originY, x, y)) <= 0) {
            return 0;
        }
        return cell;
    }

    private static final int rowAhead(int direction, int x, int y) {
        return frontCell(direction, x, y, true);
    }

    // cell one step ahead of a screen position, along the row axis or the column axis
    private static final int frontCell(int direction, int x, int y, boolean rowAxis) {
        // The steps match the move methods: direction 0 is x - 6, y + 3 as in moveRight, 1 is x +
        // 6, y - 3, 2 is x - 6, y - 3, and 3 is x + 6, y + 3.
        if (direction == 0) {
            x -= 6;
            y += 3;
        } else if (direction == 1) {
            x += 6;
            y -= 3;
        } else if (direction == 2) {
            x -= 6;
            y -= 3;
        } else {
            x += 6;
            y += 3;
        }
        // x and y are screen positions here; passing the camera as the origin turns them back into
        // map positions.
        if (rowAxis) {
            return rowAt(cameraX, cameraY, x, y);
        }
        return colAt(cameraX, cameraY, x, y);
    }

    /**
     * Returns -1 for points before row 0, and otherwise the distance divided by 12 and truncated.
     * With isoOffset 474 and the camera at 0, the point 948, 30 gives 474 - 474 + 12 - 30 = -18
     * and row 1.
     */
    private static final int rowAt(int originX, int originY, int x, int y) {
        int distance;
        if ((distance = rawRowDistance(originX, originY, x, y)) > 0) {
            return -1;
        }
        return -distance / 12;
    }

    /**
     * Zero or negative inside the map, dropping by 12 for each row further on. The x difference is
     * halved with an arithmetic shift, which rounds down for negative values.
     */
    private static final int rawRowDistance(int originX, int originY, int x, int y) {
        return isoOffset - (x - originX >> 1) + 12 - y + originY;
    }

    private static final int colAhead(int direction, int x, int y) {
        return frontCell(direction, x, y, false);
    }

    /**
     * Same as rowAt on the column axis: the point 948, 30 gives 474 - 474 - 30 = -30 and column 2.
     */
    private static final int colAt(int originX, int originY, int x, int y) {
        int distance;
        if ((distance = rawColDistance(originX, originY, x, y)) > 0) {
            return -1;
        }
        return -distance / 12;
    }

    /**
     * Signed distance along the column axis, the counterpart of rawRowDistance.
     */
    private static final int rawColDistance(int originX, int originY, int x, int y) {
        return (x - originX >> 1) - isoOffset - y + originY;
    }

    /**
     * Draws the play area. Visible floor tiles go into the wrap-around buffer after the camera
     * moves, and border tiles fill the space beyond the map edges near the player. The buffer is
     * then copied to the screen, and the wall layer is drawn cell by cell with units and impacts
     * slotted in by depth.
     */
    private static final void drawMap() {
        drawCalls = 0;
        // Visible rows come from the screen corners, with 5 extra rows at the bottom for tall
        // tiles that reach up into view. Both limits are capped at mapCols.
        int firstRow = clampedRowAt(cameraX, cameraY, 0, 0);
        int lastRow = clampedRowAt(cameraX, cameraY, 176, 208) + 5;
        int startRow = firstRow > mapCols ? mapCols : firstRow;
        int endRow = lastRow > mapCols ? mapCols : lastRow;
        // The floor layer is redrawn only while viewDirty is set. drawTileWrapped then writes only
        // the strips the last pan exposed.
        for (int layer = 0; layer < 1 && viewDirty; layer++) {
            int originX = cameraX + mapOffsetX;
            int originY = cameraY + mapOffsetY;
            int rowX;
            // Rows advance 12 pixels right and 6 down, and columns advance 12 left and 6 down,
            // matching toScreenX and toScreenY.
            int cellX = rowX = originX + startRow * 12;
            int rowY;
            int cellY = rowY = originY + startRow * 6;
            for (int row = startRow; row < endRow; row++) {
                int length = mapLayers[layer][row].length;
                int state = -1;
                for (int col = 0; col < length; col++) {
                    int tile;
                    if ((tile = mapLayers[layer][row][col] - 1) >= 0) {
                        int width = images[tile].getWidth();
                        int height = images[tile].getHeight();
                        // state turns 1 at the first visible tile of a row. The first off-screen
                        // tile after that ends the row, since the rest of the row lies further
                        // off.
                        if (cellX < 176 && cellY < 208 && cellX + width > 0 && cellY + height > 0) {
                            drawTileWrapped(mapGraphics, tile, scrollDir, width, height, cellX, cellY, 0);
                            state = 1;
                        } else if (state == 1) {
                            break;
                        }
                    }
                    cellX -= 12;
                    cellY += 6;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
            }
        }
        // border tiles drawn outside the map edges
        if (units[0].cellRow < 14) {
            // Near an edge the view reaches past the map, so fixed tile 36 fills the band outside
            // it. This band is 5 rows, starting 4 row steps before row 0.
            int rowX = cameraX + mapOffsetX - 48;
            int rowY = cameraY + mapOffsetY - 24;
            int cellX = rowX;
            int cellY = rowY;
            for (int row = 0; row < 5; row++) {
                int state = -1;
                int length = mapLayers[0][row].length;
                for (int col = 0; col < length; col++) {
                    if (cellX < 176 && cellY < 208 && cellX + 24 > 0 && cellY + 11 > 0) {
                        drawTileWrapped(mapGraphics, 36, scrollDir, 24, 11, cellX, cellY, 0);
                        state = 1;
                    } else if (state == 1) {
                        break;
                    }
                    cellX -= 12;
                    cellY += 6;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
            }
        }
        // The band before column 0: 60 and -30 are five column steps back, and each row gets 5
        // border tiles.
        if (units[0].cellCol < 14) {
            int originX = cameraX + mapOffsetX;
            int originY = cameraY + mapOffsetY;
            int rowX;
            int cellX = rowX = originX + (startRow * 12 + 60);
            int rowY;
            int cellY = rowY = originY + (startRow * 6 - 30);
            for (int row = startRow; row < endRow; row++) {
                int state = -1;
                for (int col = 0; col < 5; col++) {
                    if (cellX < 176 && cellY < 208 && cellX + 24 > 0 && cellY + 11 > 0) {
                        drawTileWrapped(mapGraphics, 36, scrollDir, 24, 11, cellX, cellY, 0);
                        state = 1;
                    } else if (state == 1) {
                        break;
                    }
                    cellX -= 12;
                    cellY += 6;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
            }
        }
        // The band past the last row: 960 and 480 are 80 row steps of 12 and 6 pixels.
        if (units[0].cellRow > 67) {
            int rowX = cameraX + mapOffsetX + 960;
            int rowY = cameraY + mapOffsetY + 480;
            int cellX = rowX;
            int cellY = rowY;
            for (int row = 0; row < 5; row++) {
                int state = -1;
                int length = mapLayers[0][row].length;
                for (int col = 0; col < length; col++) {
                    if (cellX < 176 && cellY < 208 && cellX + 24 > 0 && cellY + 11 > 0) {
                        drawTileWrapped(mapGraphics, 36, scrollDir, 24, 11, cellX, cellY, 0);
                        state = 1;
                    } else if (state == 1) {
                        break;
                    }
                    cellX -= 12;
                    cellY += 6;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
            }
        }
        // The band past the last column, 80 column steps along.
        if (units[0].cellCol > 67) {
            int originX = cameraX + mapOffsetX;
            int originY = cameraY + mapOffsetY;
            int rowX;
            int cellX = rowX = originX + (startRow * 12 - 960);
            int rowY;
            int cellY = rowY = originY + (startRow * 6 + 480);
            for (int row = startRow; row < endRow; row++) {
                int state = -1;
                for (int col = 0; col < 5; col++) {
                    if (cellX < 176 && cellY < 208 && cellX + 24 > 0 && cellY + 11 > 0) {
                        drawTileWrapped(mapGraphics, 36, scrollDir, 24, 11, cellX, cellY, 0);
                        state = 1;
                    } else if (state == 1) {
                        break;
                    }
                    cellX -= 12;
                    cellY += 6;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
            }
        }
        // the floor buffer is a wrap-around image, blitted in four quadrants
        int xOffset = viewOffset[0];
        // Buffer pixel xOffset, yOffset lands at the screen's top left. With offsets 6 and 3, the
        // first copy fills the 170 by 205 top left area, and the other three fill the 6-pixel
        // right strip and the 3-pixel bottom strip from the buffer's wrapped start.
        int yOffset = viewOffset[1];
        int rightW = 176 - xOffset;
        int bottomH = 208 - yOffset;
        graphics.setClip(0, 0, rightW, bottomH);
        graphics.drawImage(mapBuffer, -xOffset, -yOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, bottomH, rightW, yOffset);
        graphics.drawImage(mapBuffer, -xOffset, bottomH, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(rightW, 0, xOffset, bottomH);
        graphics.drawImage(mapBuffer, rightW, -yOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(rightW, bottomH, xOffset, yOffset);
        graphics.drawImage(mapBuffer, rightW, bottomH, Graphics.TOP | Graphics.LEFT);
        viewDirty = false;
        // Units and active impacts are sorted before the walls are drawn so that drawEntitiesUpTo
        // can emit them in step with the cells.
        rebuildDrawOrder();
        for (int layer = 1; layer < 2; layer++) {
            int originX = cameraX + mapOffsetX;
            int originY = cameraY + mapOffsetY;
            int rowX;
            int cellX = rowX = originX + startRow * 12;
            int rowY;
            int cellY = rowY = originY + startRow * 6;
            int drawX = cellX;
            int drawY = cellY;
            for (int row = startRow; row < endRow; row++) {
                int length = mapLayers[layer][row].length;
                for (int col = 0; col < length; col++) {
                    int tile;
                    // Wall tiles of the zone hidden by the player's position are skipped.
                    if ((tile = mapLayers[layer][row][col] - 1) >= 0
                            && ((mapLayers[3][row][col] & 0x40) == 0 && layer == 1 || layer == 0)) {
                        int width = images[tile].getWidth();
                        int height;
                        int rightHeight = height = images[tile].getHeight();
                        boolean split = false;
                        if (layer == 1) {
                            byte kind;
                            // Tiles are bottom-aligned on the cell, 11 pixels below the cell's
                            // top. Kinds 5 and 6 are placed as if 47 pixels tall, whatever their
                            // real size.
                            if ((kind = mapLayers[2][row][col]) != 5 && kind != 6) {
                                drawY = cellY - height + 11;
                            } else {
                                drawY = cellY - 47 + 11;
                            }
                            // Kinds 1 and 2 are drawn as two halves, each preceded by
                            // drawEntitiesUpTo. Kind 1 keeps its right half only 12 pixels tall,
                            // and kind 2 cuts its left half to 12.
                            if (kind == 1) {
                                split = true;
                                width >>= 1;
                                rightHeight = 12;
                                drawX += width;
                            } else if (kind == 2) {
                                split = true;
                                width >>= 1;
                                height = 12;
                                drawX += width;
                            }
                            if (drawX < 176 && drawY < 208 && drawX + width > 0 && drawY + rightHeight > 0 && split) {
                                drawEntitiesUpTo(row, col);
                                drawImageRect(images[tile], width, 0, width, rightHeight, drawX, drawY);
                            }
                        }
                        if (cellX < 176 && drawY < 208 && cellX + width > 0 && drawY + height > 0) {
                            drawEntitiesUpTo(row, col);
                            drawImageRect(images[tile], 0, 0, width, height, cellX, drawY);
                        }
                    }
                    cellX -= 12;
                    cellY += 6;
                    drawX = cellX;
                    drawY = cellY;
                }
                rowX += 12;
                cellX = rowX;
                rowY += 6;
                cellY = rowY;
                drawX = cellX;
                drawY = cellY;
            }
        }
        // Whatever remains in the sorted list, such as entities past the last cell, is drawn on
        // top.
        drawEntitiesUpTo(mapCols, mapRows);
    }

    /**
     * Lists every unit, then each projectile in state 1, then -1, and sorts the list. Units that
     * are not present are listed too, and drawUnit skips them. projectileIndex starts at
     * -unitCount so it reaches 0 when the units are done: with 16 units, entry 16 gets the first
     * state-1 projectile. When every entry is used no -1 is written, and the readers stop at the
     * array end.
     */
    private static void rebuildDrawOrder() {
        int projectileSlots = projectiles.length;
        int totalEntries = unitCount + projectileSlots;
        if (drawOrder.length < totalEntries) {
            short[][] expanded = new short[totalEntries][2];
            System.arraycopy(drawOrder, 0, expanded, 0, drawOrder.length);
            drawOrder = expanded;
        }
        int orderIndex = 0;
        int projectileIndex = -unitCount;
        while (orderIndex < totalEntries) {
            if (orderIndex >= unitCount) {
                for (; projectileIndex < projectileSlots && projectiles[projectileIndex][0] != 1; projectileIndex++) {}
                if (projectileIndex >= projectileSlots) {
                    drawOrder[orderIndex][0] = -1;
                    break;
                }
                drawOrder[orderIndex][0] = (short) projectileIndex;
                drawOrder[orderIndex][1] = 2;
            } else {
                drawOrder[orderIndex][0] = (short) orderIndex;
                drawOrder[orderIndex][1] = 1;
            }
            orderIndex++;
            projectileIndex++;
        }
        sortDrawOrder();
        drawIndex = 0;
    }

    /**
     * Selection sort up to the -1 entry, ordering by cell row, then cell column, then y, then x,
     * all ascending. Units supply cellRow, cellCol, x and y, and projectiles supply columns 11,
     * 12, 1 and 2. Both columns of an entry move together.
     */
    private static void sortDrawOrder() {
        int length = drawOrder.length;
        short minRow = 0;
        short minCol = 0;
        short testRow = 0;
        short testCol = 0;
        short minX = 0;
        short minY = 0;
        short testX = 0;
        short testY = 0;
        for (int i = 0; i < length - 1; i++) {
            if (drawOrder[i][0] == -1) {
                return;
            }
            int sortIndex = i;
            if (drawOrder[sortIndex][1] == 1) {
                minRow = units[drawOrder[sortIndex][0]].cellRow;
                minCol = units[drawOrder[sortIndex][0]].cellCol;
                minX = units[drawOrder[sortIndex][0]].x;
                minY = units[drawOrder[sortIndex][0]].y;
            } else if (drawOrder[sortIndex][1] == 2) {
                minRow = projectiles[drawOrder[sortIndex][0]][11];
                minCol = projectiles[drawOrder[sortIndex][0]][12];
                minX = projectiles[drawOrder[sortIndex][0]][1];
                minY = projectiles[drawOrder[sortIndex][0]][2];
            }
            for (int j = i + 1; j < length && drawOrder[j][0] != -1; j++) {
                if (drawOrder[j][1] == 1) {
                    testRow = units[drawOrder[j][0]].cellRow;
                    testCol = units[drawOrder[j][0]].cellCol;
                    testX = units[drawOrder[j][0]].x;
                    testY = units[drawOrder[j][0]].y;
                } else if (drawOrder[j][1] == 2) {
                    testRow = projectiles[drawOrder[j][0]][11];
                    testCol = projectiles[drawOrder[j][0]][12];
                    testX = projectiles[drawOrder[j][0]][1];
                    testY = projectiles[drawOrder[j][0]][2];
                }
                if (testRow < minRow) {
                    sortIndex = j;
                    minRow = testRow;
                    minCol = testCol;
                    minX = testX;
                    minY = testY;
                } else if (testRow == minRow) {
                    if (testCol < minCol) {
                        sortIndex = j;
                        minRow = testRow;
                        minCol = testCol;
                        minX = testX;
                        minY = testY;
                    } else if (testCol == minCol) {
                        if (testY < minY) {
                            sortIndex = j;
                            minRow = testRow;
                            minCol = testCol;
                            minX = testX;
                            minY = testY;
                        } else if (testY == minY && testX < minX) {
                            sortIndex = j;
                            minRow = testRow;
                            minCol = testCol;
                            minX = testX;
                            minY = testY;
                        }
                    }
                }
            }
            short entry = drawOrder[i][0];
            drawOrder[i][0] = drawOrder[sortIndex][0];
            drawOrder[sortIndex][0] = entry;
            short kind = drawOrder[i][1];
            drawOrder[i][1] = drawOrder[sortIndex][1];
            drawOrder[sortIndex][1] = kind;
        }
    }

    // draws every sorted unit and projectile that lies before the given map cell
    private static void drawEntitiesUpTo(int row, int col) {
        int start = drawIndex;
        int length = drawOrder.length;
        for (int i = start; i < length; i++) {
            if (drawOrder[i][0] == -1) {
                return;
            }
            if (drawOrder[i][1] == 1) {
                short unit = drawOrder[i][0];
                // An entity is drawn once the walk reaches a later row, or the same row at its
                // column or beyond. The first entity that lies further on stops the walk, which
                // relies on the sorted order.
                if (row > units[unit].cellRow) {
                    drawUnit(unit);
                    drawIndex++;
                } else {
                    if (row != units[unit].cellRow) {
                        return;
                    }
                    if (col < units[unit].cellCol) {
                        return;
                    }
                    drawUnit(unit);
                    drawIndex++;
                }
            } else if (drawOrder[i][1] == 2) {
                short projectile = drawOrder[i][0];
                if (row > projectiles[projectile][11]) {
                    drawProjectile(projectile);
                    drawIndex++;
                } else {
                    if (row != projectiles[projectile][11]) {
                        return;
                    }
                    if (col < projectiles[projectile][12]) {
                        return;
                    }
                    drawProjectile(projectile);
                    drawIndex++;
                }
            }
        }
    }

    /**
     * Draws an impact in state 1 with the shared sprite and keeps its animation position in
     * columns 3 and 4. On the last frame bit 2 is set so addProjectile can reuse the slot.
     */
    private static void drawProjectile(int index) {
        if (projectiles[index][0] == 1) {
            scratchUnit.setFrame(108, projectiles[index][3], projectiles[index][4]);
            scratchUnit.setPosition(projectiles[index][1], projectiles[index][2]);
            if (scratchUnit.isLastFrame(108)) {
                projectiles[index][0] |= 2;
            }
            scratchUnit.draw();
            projectiles[index][3] = scratchUnit.getFrameIndex(108);
            projectiles[index][4] = scratchUnit.getFrameTarget(108);
        }
    }

    /**
     * Only present units are drawn. Flag 0x200 shows the hit marker on alternate frames until
     * timer reaches 0.
     */
    private static void drawUnit(int index) {
        if (units[index].isPresent()) {
            units[index].draw();
            if ((units[index].flags & 0x200) != 0) {
                // The marker shows on odd timer values, so it blinks through the 8 frames set on a
                // hit.
                if ((units[index].timer-- & 1) != 0) {
                    drawUnitMarker(index);
                }
                if (units[index].timer <= 0) {
                    units[index].clearFlags(0x200);
                }
            }
        }
    }

    // draws a tile into the wrap-around floor buffer along the edges uncovered by the last scroll
    private static void drawTileWrapped(Graphics g, int image, int direction, int width, int height, int x, int y,
            int unused) {
        if (!viewDirty) {
            return;
        }
        // Offsets 0 and 1 give where the buffer starts now, and 2 and 3 where it started before
        // the pan. splitX and splitY are the screen x and y that fall on the buffer's right and
        // bottom edges.
        int offsetX = viewOffset[0];
        int prevOffsetX = viewOffset[2];
        int offsetY = viewOffset[1];
        int prevOffsetY = viewOffset[3];
        int splitX = 176 - offsetX;
        int splitY = 208 - offsetY;
        // Each pan direction exposes one horizontal strip and one vertical strip. Case 2 follows
        // panEast, where the offsets grow by 6 and 3, so the bottom 3 screen rows and the right 6
        // columns are new. With a previous y offset of 100, a tile reaching below y 205 is copied
        // to buffer rows from 100, which is where screen row 205 lands once the offset is 103.
        switch (direction) {
            case 0: {
                int edgeY;
                int limitY;
                // The two branches cover whether the offset wrapped around the buffer edge during
                // the pan.
                if (offsetY > prevOffsetY) {
                    edgeY = splitY + prevOffsetY;
                    limitY = 208;
                } else {
                    edgeY = prevOffsetY - offsetY;
                    limitY = prevOffsetY;
                }
                if (y < edgeY) {
                    drawCalls++;
                    int overflow = y;
                    int destY = y > 0 ? offsetY + overflow : offsetY;
                    int srcY = overflow > 0 ? 0 : -overflow;
                    int excess;
                    // srcHeight trims the part of the tile above the strip, srcY, and any part
                    // that would run past limitY.
                    int srcHeight = height - ((excess = destY + height - srcY - limitY) > 0 ? srcY + excess : srcY);
                    // The final flag asks clipRow to also draw the part that crosses the buffer's
                    // bottom edge.
                    clipRow(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow, excess,
                            destY, srcY, srcHeight, offsetY > prevOffsetY && y + height > splitY);
                }
                int edgeX;
                int limitX;
                if (offsetX < prevOffsetX) {
                    edgeX = 176 - prevOffsetX + offsetX;
                    limitX = 176;
                } else {
                    edgeX = offsetX - prevOffsetX;
                    limitX = offsetX;
                }
                if (x + width > 176 - edgeX) {
                    int overflow;
                    int destX = (overflow = x - (176 - edgeX)) > 0 ? prevOffsetX + overflow : prevOffsetX;
                    int srcX = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcWidth = width - ((excess = destX + width - srcX - limitX) > 0 ? srcX + excess : srcX);
                    clipColumn(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow,
                            excess, destX, srcX, srcWidth, offsetX < prevOffsetX && x + width > splitX);
                    return;
                }
                break;
            }
            case 1: {
                int edgeY;
                int limitY;
                if (offsetY < prevOffsetY) {
                    edgeY = 208 - prevOffsetY + offsetY;
                    limitY = 208;
                } else {
                    edgeY = offsetY - prevOffsetY;
                    limitY = offsetY;
                }
                if (y + height > 208 - edgeY) {
                    drawCalls++;
                    int overflow;
                    int destY = (overflow = y - (208 - edgeY)) > 0 ? prevOffsetY + overflow : prevOffsetY;
                    int srcY = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcHeight = height - ((excess = destY + height - srcY - limitY) > 0 ? srcY + excess : srcY);
                    clipRow(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow, excess,
                            destY, srcY, srcHeight, offsetY < prevOffsetY && y + height > splitY);
                }
                int edgeX;
                int limitX;
                if (offsetX > prevOffsetX) {
                    edgeX = splitX + prevOffsetX;
                    limitX = 176;
                } else {
                    edgeX = prevOffsetX - offsetX;
                    limitX = prevOffsetX;
                }
                if (x < edgeX) {
                    int overflow = x;
                    int destX = x > 0 ? offsetX + overflow : offsetX;
                    int srcX = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcWidth = width - ((excess = destX + width - srcX - limitX) > 0 ? srcX + excess : srcX);
                    clipColumn(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow,
                            excess, destX, srcX, srcWidth, offsetX > prevOffsetX && x + width > splitX);
                    return;
                }
                break;
            }
            case 2: {
                int edgeY;
                int limitY;
                if (offsetY < prevOffsetY) {
                    edgeY = 208 - prevOffsetY + offsetY;
                    limitY = 208;
                } else {
                    edgeY = offsetY - prevOffsetY;
                    limitY = offsetY;
                }
                if (y + height > 208 - edgeY) {
                    drawCalls++;
                    int overflow;
                    int destY = (overflow = y - (208 - edgeY)) > 0 ? prevOffsetY + overflow : prevOffsetY;
                    int srcY = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcHeight = height - ((excess = destY + height - srcY - limitY) > 0 ? srcY + excess : srcY);
                    clipRow(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow, excess,
                            destY, srcY, srcHeight, offsetY < prevOffsetY && y + height > splitY);
                }
                int edgeX;
                int limitX;
                if (offsetX < prevOffsetX) {
                    edgeX = 176 - prevOffsetX + offsetX;
                    limitX = 176;
                } else {
                    edgeX = offsetX - prevOffsetX;
                    limitX = offsetX;
                }
                if (x + width > 176 - edgeX) {
                    int overflow;
                    int destX = (overflow = x - (176 - edgeX)) > 0 ? prevOffsetX + overflow : prevOffsetX;
                    int srcX = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcWidth = width - ((excess = destX + width - srcX - limitX) > 0 ? srcX + excess : srcX);
                    clipColumn(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow,
                            excess, destX, srcX, srcWidth, offsetX < prevOffsetX && x + width > splitX);
                    return;
                }
                break;
            }
            case 3: {
                int edgeY;
                int limitY;
                if (offsetY > prevOffsetY) {
                    edgeY = splitY + prevOffsetY;
                    limitY = 208;
                } else {
                    edgeY = prevOffsetY - offsetY;
                    limitY = prevOffsetY;
                }
                if (y < edgeY) {
                    drawCalls++;
                    int overflow = y;
                    int destY = y > 0 ? offsetY + overflow : offsetY;
                    int srcY = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcHeight = height - ((excess = destY + height - srcY - limitY) > 0 ? srcY + excess : srcY);
                    clipRow(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow, excess,
                            destY, srcY, srcHeight, offsetY > prevOffsetY && y + height > splitY);
                }
                int edgeX;
                int limitX;
                if (offsetX > prevOffsetX) {
                    edgeX = splitX + prevOffsetX;
                    limitX = 176;
                } else {
                    edgeX = prevOffsetX - offsetX;
                    limitX = prevOffsetX;
                }
                if (x < edgeX) {
                    int overflow = x;
                    int destX = x > 0 ? offsetX + overflow : offsetX;
                    int srcX = overflow > 0 ? 0 : -overflow;
                    int excess;
                    int srcWidth = width - ((excess = destX + width - srcX - limitX) > 0 ? srcX + excess : srcX);
                    clipColumn(g, image, width, height, x, y, unused, offsetX, offsetY, splitX, splitY, overflow,
                            excess, destX, srcX, srcWidth, offsetX > prevOffsetX && x + width > splitX);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies rows src to src + srcSize - 1 of one tile into buffer row dest, placing the tile's x
     * range with computeClipX. A tile crossing the buffer's right edge is drawn in two pieces, the
     * second at buffer x 0. When wrapped is set, the part of the tile below splitY is drawn again
     * at the top of the buffer.
     */
    private static void clipRow(Graphics g, int image, int width, int height, int x, int y, int unused, int offsetX,
            int offsetY, int splitX, int splitY, int overflow, int excess, int dest, int src, int srcSize,
            boolean wrapped) {
        boolean split = computeClipX(x, offsetX, splitX, 0, 0, width);
        drawImagePart(g, images[image], clipBuffer[0], src, clipBuffer[2], srcSize, clipBuffer[1], dest);
        if (split) {
            clipBuffer[0] = clipBuffer[2];
            // The second piece continues where the first ended and is at most offsetX wide, the
            // width of the wrapped part.
            clipBuffer[2] = width - clipBuffer[2] > offsetX ? offsetX : width - clipBuffer[2];
            clipBuffer[1] = 0;
            drawImagePart(g, images[image], clipBuffer[0], src, clipBuffer[2], srcSize, clipBuffer[1], dest);
        }
        if (wrapped) {
            int shift;
            int wrapDest = (shift = y - splitY) > 0 ? shift : 0;
            int wrapSrc = shift > 0 ? 0 : -shift;
            int wrapExcess;
            int wrapSize = height - ((wrapExcess = wrapDest + height - wrapSrc - offsetY) > 0 ? wrapSrc + wrapExcess : wrapSrc);
            computeClipX(x, offsetX, splitX, 0, 0, width);
            drawImagePart(g, images[image], clipBuffer[0], wrapSrc, clipBuffer[2], wrapSize, clipBuffer[1], wrapDest);
            if (split) {
                clipBuffer[0] = clipBuffer[2];
                clipBuffer[2] = width - clipBuffer[2] > offsetX ? offsetX : width - clipBuffer[2];
                clipBuffer[1] = 0;
                drawImagePart(g, images[image], clipBuffer[0], wrapSrc, clipBuffer[2], wrapSize, clipBuffer[1], wrapDest);
            }
        }
    }

    /**
     * Column counterpart of clipRow. It copies a vertical strip of the tile into buffer column
     * dest, splits it at the buffer's bottom edge with computeClipY, and when wrapped is set also
     * draws the part right of splitX at the buffer's left edge.
     */
    private static void clipColumn(Graphics g, int image, int width, int height, int x, int y, int unused, int offsetX,
            int offsetY, int splitX, int splitY, int overflow, int excess, int dest, int src, int srcSize,
            boolean wrapped) {
        boolean split = computeClipY(y, offsetY, splitY, 0, 0, height);
        drawImagePart(g, images[image], src, clipBuffer[3], srcSize, clipBuffer[5], dest, clipBuffer[4]);
        if (split) {
            clipBuffer[3] = clipBuffer[5];
            clipBuffer[5] = height - clipBuffer[5] > offsetY ? offsetY : height - clipBuffer[5];
            clipBuffer[4] = 0;
            drawImagePart(g, images[image], src, clipBuffer[3], srcSize, clipBuffer[5], dest, clipBuffer[4]);
        }
        if (wrapped) {
            int shift;
            int wrapDest = (shift = x - splitX) > 0 ? shift : 0;
            int wrapSrc = shift > 0 ? 0 : -shift;
            int wrapExcess;
            int wrapSize = width - ((wrapExcess = wrapDest + width - wrapSrc - offsetX) > 0 ? wrapSrc + wrapExcess : wrapSrc);
            computeClipY(y, offsetY, splitY, 0, 0, height);
            drawImagePart(g, images[image], wrapSrc, clipBuffer[3], wrapSize, clipBuffer[5], wrapDest, clipBuffer[4]);
            if (split) {
                clipBuffer[3] = clipBuffer[5];
                clipBuffer[5] = height - clipBuffer[5] > offsetY ? offsetY : height - clipBuffer[5];
                clipBuffer[4] = 0;
                drawImagePart(g, images[image], wrapSrc, clipBuffer[3], wrapSize, clipBuffer[5], wrapDest, clipBuffer[4]);
            }
        }
    }

    private static boolean computeClipX(int pos, int offset, int split, int srcStart, int unused, int size) {
        int length = size;
        boolean wraps = false;
        int dest;
        if (pos + size <= split) {
            dest = pos < 0 ? offset : offset + pos;
            srcStart = pos < 0 ? -pos : 0;
        } else if (pos > split) {
            dest = pos - split;
            int overflow;
            length = (overflow = pos + size - 176) > 0 ? size - overflow : size;
        } else {
            dest = pos + offset;
            length = split - pos;
            if (offset != 0) {
                wraps = true;
            }
        }
        clipBuffer[0] = srcStart;
        clipBuffer[1] = dest;
        clipBuffer[2] = length;
        return wraps;
    }

    private static boolean computeClipY(int pos, int offset, int split, int srcStart, int unused, int size) {
        int length = size;
        boolean wraps = false;
        int dest;
        if (pos + size <= split) {
            dest = pos < 0 ? offset : offset + pos;
            srcStart = pos < 0 ? -pos : 0;
        } else if (pos > split) {
            dest = pos - split;
            int overflow;
            length = (overflow = pos + size - 208) > 0 ? size - overflow : size;
        } else {
            dest = pos + offset;
            length = split - pos;
            if (offset != 0) {
                wraps = true;
            }
        }
        clipBuffer[3] = srcStart;
        clipBuffer[4] = dest;
        clipBuffer[5] = length;
        return wraps;
    }

    /**
     * One AI and combat turn: the timer is decreased, projectiles are resolved, every present
     * unit is stepped, and then the cells are recomputed for depth sorting.
     */
    private static final void updateUnitsTurn() {
        roundTimer--;
        resolveCombat();
        for (int i = 0; i < unitCount; i++) {
            if (units[i].isPresent()) {
                updateUnit(units[i], i);
            }
        }
        updateUnitCells();
    }

    private static final void updateUnitCells() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].isPresent()) {
                units[i].rowOffset = rawRowDistance(cameraX, cameraY, units[i].x + cameraX, units[i].y + cameraY);
                units[i].colOffset = rawColDistance(cameraX, cameraY, units[i].x + cameraX, units[i].y + cameraY);
                if (units[i].rowOffset > 0) {
                    units[i].cellRow = -1;
                } else {
                    units[i].cellRow = (short) (-units[i].rowOffset / 12);
                }
                if (units[i].colOffset > 0) {
                    units[i].cellCol = -1;
                } else {
                    units[i].cellCol = (short) (-units[i].colOffset / 12);
                }
            }
        }
    }

    /**
     * Every projectile in state 4 (just fired) picks at most one unit inside its travel box. Units
     * must be alive and not the shooter, and must be on the other side unless friendlyCheck is off
     * or the unit is an extra. It applies damage, and the projectile is then marked for reuse or
     * turned into a visible impact.
     */
    private static final void resolveCombat() {
        for (int p = 0; p < projectiles.length; p++) {
            if (projectiles[p][0] == 4) {
                int hit = -1;
                for (int u = 0; u < unitCount; u++) {
                    Sprite unit;
                    if ((units[u].flags & 0x30000) == 0 && projectiles[p][6] != u
                            && (!(unit = units[u]).sameSide(units[projectiles[p][6]].flags) || !friendlyCheck
                                    || unit.isExtra())) {
                        byte direction = (byte) projectiles[p][9];
                        short unitX = unit.x;
                        short unitY = unit.y;
                        short minX;
                        short minY;
                        short maxX;
                        short maxY;
                        if (direction == 0) {
                            minX = projectiles[p][1];
                            minY = projectiles[p][8];
                            maxX = projectiles[p][7];
                            maxY = projectiles[p][2];
                        } else if (direction == 1) {
                            minX = projectiles[p][7];
                            minY = projectiles[p][2];
                            maxX = projectiles[p][1];
                            maxY = projectiles[p][8];
                        } else if (direction == 2) {
                            minX = projectiles[p][1];
                            minY = projectiles[p][2];
                            maxX = projectiles[p][7];
                            maxY = projectiles[p][8];
                        } else {
                            minX = projectiles[p][7];
                            minY = projectiles[p][8];
                            maxX = projectiles[p][1];
                            maxY = projectiles[p][2];
                        }
                        if (unitX >= minX && unitX <= maxX && unitY >= minY && unitY <= maxY) {
                            byte axis;
                            if ((axis = (byte) projectiles[p][9]) <= 1) {
                                if (absVal(-units[u].rowOffset % 12 - -rawRowDistance(cameraX, cameraY,
                                        projectiles[p][1] + cameraX, projectiles[p][2] + cameraY) % 12) <= 6) {
                                    if (hit >= 0) {
                                        if (axis == 0) {
                                            if (unitX == units[hit].x) {
                                                if (unitY < units[hit].y) {
                                                    hit = u;
                                                }
                                            } else if (unitX > units[hit].x) {
                                                hit = u;
                                            }
                                        } else if (unitX == units[hit].x) {
                                            if (unitY > units[hit].y) {
                                                hit = u;
                                            }
                                        } else if (unitX < units[hit].x) {
                                            hit = u;
                                        }
                                    } else {
                                        hit = u;
                                    }
                                }
                            } else if (absVal(-units[u].colOffset % 12 - -rawColDistance(cameraX, cameraY,
                                    projectiles[p][1] + cameraX, projectiles[p][2] + cameraY) % 12) <= 6) {
                                if (hit >= 0) {
                                    if (axis == 2) {
                                        if (unitX == units[hit].x) {
                                            if (unitY > units[hit].y) {
                                                hit = u;
                                            }
                                        } else if (unitX > units[hit].x) {
                                            hit = u;
                                        }
                                    } else if (unitX == units[hit].x) {
                                        if (unitY < units[hit].y) {
                                            hit = u;
                                        }
                                    } else if (unitX < units[hit].x) {
                                        hit = u;
                                    }
                                } else {
                                    hit = u;
                                }
                            }
                        }
                    }
                }
                if (hit >= 0) {
                    int absorbed = units[hit].armour * (weaponStats[projectiles[p][5]][6] * 10000) / 1000000;
                    units[hit].health -= weaponStats[projectiles[p][5]][5] - absorbed;
                    units[hit].armour -= absorbed;
                    if (units[hit].armour < 0) {
                        units[hit].armour = 0;
                    }
                    // Weapon 4 knocks the target back one cell. The knockedBack flag limits this to
                    // once per unit per turn when several pellets hit.
                    if (projectiles[p][5] == 4 && !units[hit].knockedBack) {
                        int pushX = 0;
                        int pushY = 0;
                        switch (projectiles[p][9]) {
                            case 0:
                                pushX = units[hit].x - 12;
                                pushY = units[hit].y + 6;
                                break;
                            case 1:
                                pushX = units[hit].x + 12;
                                pushY = units[hit].y - 6;
                                break;
                            case 2:
                                pushX = units[hit].x - 12;
                                pushY = units[hit].y - 6;
                                break;
                            case 3:
                                pushX = units[hit].x + 12;
                                pushY = units[hit].y + 6;
                                break;
                            default:
                                break;
                        }
                        if (canPlaceUnit(projectiles[p][9], pushX + cameraX, pushY + cameraY, hit)) {
                            units[hit].setPosition(pushX, pushY);
                        }
                        units[hit].knockedBack = true;
                    }
                    if (units[hit].health <= 0) {
                        killUnit(hit);
                        if (hit == 0) {
                            playerDied = true;
                            if (units[hit].isSideA()) {
                                roundResult = 1;
                                winsA++;
                            } else {
                                roundResult = 2;
                                winsB++;
                            }
                        }
                        // Killing a neutral extra counts under extrasKilled. A team kill adds to
                        // kills, gives 300 money and adds a kill-feed entry.
                        if ((units[hit].flags & 0x2000) != 0) {
                            units[projectiles[p][6]].extrasKilled++;
                        } else {
                            units[projectiles[p][6]].kills++;
                            units[projectiles[p][6]].addMoney(300);
                            addKillFeedEntry(units[hit].flags);
                        }
                    } else {
                        if ((units[hit].flags & 0x200) == 0) {
                            units[hit].timer = 8;
                        }
                        units[hit].addFlags(0x200);
                    }
                    projectiles[p][0] |= 2;
                } else {
                    if (projectiles[p][10] == 0) {
                        projectiles[p][0] = 1;
                        continue;
                    }
                    projectiles[p][0] |= 2;
                }
            }
        }
        for (int u = 0; u < unitCount; u++) {
            units[u].knockedBack = false;
        }
    }

    /**
     * Copies a unit into the static working fields used by the action methods. updateUnit
     * writes them back afterwards.
     */
    private static final void readUnitFields(Sprite unit) {
        posX = unit.x;
        posY = unit.y;
        focusX = posX + cameraX;
        focusY = posY + cameraY;
        currentAnimation = unit.animIndex;
        currentDirection = unit.direction;
        actionTimer = unit.actionTimer;
        actionActive = unit.actionActive;
        weaponIndex = unit.weapon;
        weaponMask = unit.weaponMask;
        cooldown = unit.cooldown;
        turnCounter = unit.turnCounter;
        actionFlags = unit.flags;
        behaviorFlags = unit.behaviorFlags;
        ammo = unit.ammo;
        shotCount = unit.shotCount;
        tactic = unit.tactic;
        canMove = unit.canMove;
    }

    private static final void killUnit(int index) {
        // Sets 0x10000 (dying) and 0x100 (death pose). The cooldown of 20 delays removal, and the
        // unit's deaths are counted.
        units[index].addFlags(0x10100);
        units[index].cooldown = 20;
        units[index].deaths++;
    }

    private static final void onUnitRemoved(int flags) {
        if ((flags & 0x2000) == 0) {
            if ((flags & 0x1000) != 0) {
                sideBCount--;
            } else {
                sideACount--;
            }
        }
        clearActionFlags(0x10000);
        addActionFlags(0x20000);
    }

    private static final void updateUnit(Sprite unit, int index) {
        readUnitFields(unit);
        boolean animate = true;
        byte direction = currentDirection;
        randomRoll = absVal((int) random.nextLong());
        if (playerIndex == index) {
            if ((keysPrev & 0x10) != 0) {
                direction = 2;
                setWalkAction();
            } else if ((keysPrev & 0x40) != 0) {
                direction = 3;
                setWalkAction();
            } else if ((keysPrev & 4) != 0) {
                direction = 1;
                setWalkAction();
            } else if ((keysPrev & 0x100) != 0) {
                direction = 0;
                setWalkAction();
            } else if ((actionFlags & 3) == 0) {
                setStandAction();
            }
            if ((actionFlags & 0x10) != 0) {
                if ((keysPressed & 0x20) != 0) {
                    fireWeapon();
                }
            } else if ((actionFlags & 0x20) != 0) {
                if ((keysPrev & 0x20) != 0) {
                    fireWeapon();
                }
            } else if ((actionFlags & 0x40) != 0) {
                if ((keysPressed & 0x20) != 0) {
                    fireWeapon();
                }
            } else if ((actionFlags & 0x80) != 0 && (keysPressed & 0x20) != 0) {
                fireWeapon();
            }
            if ((keysPressed & 2) != 0) {
                cycleWeapon();
            } else if ((keysPressed & 0x200) != 0) {
                flashing = true;
                flashTimer = 30;
            }
        } else if ((actionFlags & 0x30000) == 0) {
            direction = decideAction(index);
        }
        currentDirection = direction;
        currentAnimation = animationFor(currentDirection, actionFlags);
        if ((actionFlags & 0x10000) != 0) {
            cooldown--;
            if (cooldown <= 0 && unit.isOnTargetFrame(currentAnimation)) {
                onUnitRemoved(actionFlags);
            }
        } else if ((actionFlags & 8) == 0) {
            if ((actionFlags & 4) != 0) {
                currentDirection = unit.direction;
                if (turnOrWalk(direction) && (canMove = canPlaceUnit(currentDirection, focusX, focusY, index))) {
                    moveUnit(index, currentDirection);
                }
            } else if ((actionFlags & 3) != 0) {
                actionTimer--;
                if (actionTimer <= 0) {
                    if ((actionFlags & 1) != 0) {
                        setWalkAction();
                    } else {
                        setStandAction();
                    }
                } else if (actionActive) {
                    animate = false;
                } else if (unit.isLastFrame(currentAnimation)) {
                    actionActive = true;
                    issueOrder(currentDirection, statsRowFor(weaponIndex, actionFlags), (short) posX, (short) posY, index);
                }
            }
        }
        currentAnimation = animationFor(currentDirection, actionFlags);
        unit.flags = actionFlags;
        unit.behaviorFlags = behaviorFlags;
        unit.setAnimation(currentAnimation, animate);
        unit.setPosition(posX, posY);
        unit.direction = currentDirection;
        unit.actionTimer = actionTimer;
        unit.actionActive = actionActive;
        unit.weapon = weaponIndex;
        unit.weaponMask = weaponMask;
        unit.cooldown = cooldown;
        unit.turnCounter = turnCounter;
        unit.shotCount = shotCount;
        unit.tactic = tactic;
        unit.canMove = canMove;
    }

    private static final byte statsRowFor(byte weapon, int flags) {
        if ((flags & 0x1000) == 0) {
            if (weapon >= 2) {
                weapon++;
            }
        } else if ((flags & 0x1000) != 0 && weapon >= 1) {
            weapon++;
        }
        return weapon;
    }

    private static final byte decideAction(int index) {
        byte direction = currentDirection;
        if (units[index].isExtra()) {
            return direction;
        }
        boolean retargeted = false;
        if (tactic <= 5 && randomRoll % 100 >= 5) {
            if (units[index].targetIndex < 0 && units[index].retargetTimer-- < 0) {
                direction = pickTarget(index, direction);
                units[index].retargetTimer = (randomRoll & 8) << 1;
                retargeted = true;
            }
        } else {
            clearBehaviorFlags(0xfff);
            if (randomRoll % 10 < 5) {
                addBehaviorFlags(0x200);
            }
            tactic = 0;
            units[index].targetIndex = -1;
        }
        if ((behaviorFlags & 0x200) != 0) {
            if (!canMove) {
                direction = (byte) rotateDir(direction);
            }
            setWalkAction();
            if (randomRoll % 100 < 30) {
                clearBehaviorFlags(0x200);
            }
        } else if ((behaviorFlags & 0x100) != 0) {
            direction = chaseTarget(index, direction);
        } else if ((behaviorFlags & 0x80) != 0) {
            if (!retargeted) {
                direction = pickTarget(index, direction);
            }
        } else if ((behaviorFlags & 0x40) != 0) {
            direction = wander(direction);
        } else if ((behaviorFlags & 0x20) == 0 && (behaviorFlags & 0x10) == 0) {
            if ((behaviorFlags & 8) != 0) {
                if (!canMove) {
                    clearBehaviorFlags(8);
                    addBehaviorFlags(0x200);
                    unitStates[index][0] = 0;
                } else {
                    direction = followWaypoint(index, direction);
                }
            } else if ((behaviorFlags & 4) == 0 && (behaviorFlags & 2) == 0 && (behaviorFlags & 1) == 0) {
                int roll = randomRoll;
                if (roll % 10 == 0) {
                    addBehaviorFlags(0x40);
                    cooldown = 30;
                } else {
                    boolean onRoute = findRoute(index);
                    if ((behaviorFlags & 0x200) == 0) {
                        direction = planRoute(index, roll, onRoute);
                    }
                    setWalkAction();
                }
            }
        }
        return direction;
    }

    private static final byte chaseTarget(int index, byte direction) {
        Sprite unit = units[index];
        Sprite target;
        if (!(target = units[unit.targetIndex]).isAlive()) {
            clearBehaviorFlags(0x1ff);
            unit.targetIndex = -1;
            unitStates[index][0] = 0;
            addBehaviorFlags(0x40);
            cooldown = 30;
            return direction;
        }
        int colGap = -unit.colOffset - -target.colOffset;
        int rowGap = -unit.rowOffset - -target.rowOffset;
        if (absVal(colGap) <= 6 && absVal(unit.cellRow - target.cellRow) < weaponStats[unit.weapon][3]) {
            if (unit.cellRow > target.cellRow) {
                direction = 2;
            } else {
                direction = 3;
            }
            startAttack(index);
        } else if (absVal(rowGap) <= 6 && absVal(unit.cellCol - target.cellCol) < weaponStats[unit.weapon][3]) {
            if (unit.cellCol > target.cellCol) {
                direction = 1;
            } else {
                direction = 0;
            }
            startAttack(index);
        } else {
            int dx = absVal(unit.x - target.x);
            int dy = absVal(unit.y - target.y);
            if (dx <= 120 && dy <= 120) {
                if (absVal(unit.cellCol - target.cellCol) > absVal(unit.cellRow - target.cellRow)) {
                    if (absVal(rowGap) <= 6) {
                        if (unit.cellCol > target.cellCol) {
                            direction = 1;
                        } else {
                            direction = 0;
                        }
                    } else if (unit.cellRow > target.cellRow) {
                        direction = 2;
                        setWalkAction();
                    } else {
                        direction = 3;
                        setWalkAction();
                    }
                } else if (absVal(colGap) <= 6) {
                    if (unit.cellRow > target.cellRow) {
                        direction = 2;
                        setWalkAction();
                    } else {
                        direction = 3;
                        setWalkAction();
                    }
                } else if (unit.cellCol > target.cellCol) {
                    direction = 1;
                    setWalkAction();
                } else {
                    direction = 0;
                    setWalkAction();
                }
            } else {
                clearBehaviorFlags(0x1ff);
                unit.targetIndex = -1;
                unitStates[index][0] = 0;
            }
        }
        return direction;
    }

    private static final byte pickTarget(int index, byte direction) {
        int bestDx = 120;
        int bestDy = 120;
        int best = -1;
        for (int i = 0; i < unitCount; i++) {
            Sprite other;
            if (!(other = units[i]).sameSide(units[index].flags) && other.isPresent() && !other.isExtra()) {
                int dx = absVal(other.x - units[index].x);
                int dy = absVal(other.y - units[index].y);
                if (dx <= 120 && dy <= 120 && hasLineOfSight(units[index], other)) {
                    if (best >= 0) {
                        if (dx + dy < bestDx + bestDy) {
                            best = i;
                            bestDx = dx;
                            bestDy = dy;
                        }
                    } else {
                        best = i;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        if (best >= 0) {
            clearBehaviorFlags(8);
            addBehaviorFlags(0x80);
            if (absVal(units[index].colOffset - units[best].colOffset) <= 6
                    && absVal(units[index].cellRow - units[best].cellRow) < weaponStats[units[index].weapon][3]) {
                startAttack(index);
                if (units[index].cellRow < units[best].cellRow) {
                    direction = 3;
                } else if (units[index].cellRow > units[best].cellRow) {
                    direction = 2;
                } else if (units[index].colOffset < units[best].colOffset) {
                    direction = 0;
                } else if (units[index].colOffset > units[best].colOffset) {
                    direction = 1;
                } else if (units[index].y < units[best].y) {
                    direction = 3;
                } else if (units[index].y > units[best].y) {
                    direction = 2;
                }
            } else if (absVal(units[index].rowOffset - units[best].rowOffset) <= 6
                    && absVal(units[index].cellCol - units[best].cellCol) < weaponStats[units[index].weapon][3]) {
                clearBehaviorFlags(8);
                addBehaviorFlags(0x80);
                startAttack(index);
                if (units[index].cellCol < units[best].cellCol) {
                    direction = 0;
                } else if (units[index].cellCol > units[best].cellCol) {
                    direction = 1;
                } else if (units[index].rowOffset < units[best].rowOffset) {
                    direction = 3;
                } else if (units[index].rowOffset > units[best].rowOffset) {
                    direction = 2;
                } else if (units[index].x < units[best].x) {
                    direction = 1;
                } else if (units[index].x > units[best].x) {
                    direction = 0;
                }
            } else if (units[best].zone == units[index].zone) {
                units[index].targetIndex = (byte) best;
                clearBehaviorFlags(0x80);
                addBehaviorFlags(0x100);
            }
        } else {
            clearBehaviorFlags(0x80);
        }
        return direction;
    }

    private static final int rotateDir(int direction) {
        return direction + (randomRoll & 3) & 3;
    }

    private static final int directionBetween(int fromRow, int fromCol, int toRow, int toCol) {
        if (fromRow == toRow) {
            if (fromCol < toCol) {
                return 7;
            }
            return 6;
        }
        if (fromRow < toRow) {
            if (fromCol == toCol) {
                return 5;
            }
            if (fromCol < toCol) {
                return 1;
            }
            return 2;
        }
        if (fromCol == toCol) {
            return 4;
        }
        if (fromCol < toCol) {
            return 3;
        }
        return 0;
    }

    private static final int oppositeDir(int direction) {
        if ((direction & 1) == 0) {
            return direction + 1;
        }
        return direction - 1;
    }

    private static final int compareValues(int first, int second) {
        if (first > second) {
            return 2;
        }
        if (first < second) {
            return 0;
        }
        return 1;
    }

    private static final boolean isLineClear(Sprite from, Sprite to) {
        return isPathClear(from.cellRow, from.cellCol, to.cellRow, to.cellCol);
    }

    // walks from both ends towards each other and fails on the first blocked cell
    private static final boolean isPathClear(int fromRow, int fromCol, int toRow, int toCol) {
        int forward;
        int backward = oppositeDir(forward = directionBetween(fromRow, fromCol, toRow, toCol));
        int gapRow = absVal(fromRow - toRow) - 1;
        int gapCol = absVal(fromCol - toCol) - 1;
        int steps = gapRow < gapCol ? gapCol : gapRow;
        int axis = compareValues(gapRow, gapCol);
        int sideRow = 0;
        int sideCol = 0;
        int stepCount = 0;
        int blocked;
        do {
            blocked = 0;
            int error = 0;
            int diagonal = 0;
            for (int end = 0; end < 2; end++) {
                int row;
                int col;
                int dir;
                if (end == 0) {
                    row = fromRow;
                    col = fromCol;
                    dir = forward;
                    if (gapRow != 0) {
                        error++;
                        if (error * gapCol / gapRow >= 1) {
                            error -= gapRow;
                            diagonal = 1;
                        } else {
                            diagonal = 0;
                        }
                    }
                } else {
                    row = toRow;
                    col = toCol;
                    dir = backward;
                }
                if (dir == 0) {
                    if (stepCount != 0 && axis != 1) {
                        if (axis < 1) {
                            col--;
                            if (diagonal != 0) {
                                row--;
                            }
                        } else {
                            row--;
                            if (diagonal != 0) {
                                col--;
                            }
                        }
                    } else {
                        row--;
                        col--;
                    }
                    if (axis < 1) {
                        sideRow = 1;
                        sideCol = 0;
                    } else {
                        sideRow = 0;
                        sideCol = 1;
                    }
                } else if (dir == 1) {
                    if (stepCount != 0 && axis != 1) {
                        if (axis < 1) {
                            col++;
                            if (diagonal != 0) {
                                row++;
                            }
                        } else {
                            row++;
                            if (diagonal != 0) {
                                col++;
                            }
                        }
                    } else {
                        row++;
                        col++;
                    }
                    if (axis < 1) {
                        sideRow = -1;
                        sideCol = 0;
                    } else {
                        sideRow = 0;
                        sideCol = -1;
                    }
                } else if (dir == 2) {
                    if (stepCount != 0 && axis != 1) {
                        if (axis < 1) {
                            col--;
                            if (diagonal != 0) {
                                row++;
                            }
                        } else {
                            row++;
                            if (diagonal != 0) {
                                col--;
                            }
                        }
                    } else {
                        row++;
                        col--;
                    }
                    if (axis < 1) {
                        sideRow = -1;
                        sideCol = 0;
                    } else {
                        sideRow = 0;
                        sideCol = 1;
                    }
                } else if (dir == 3) {
                    if (stepCount != 0 && axis != 1) {
                        if (axis < 1) {
                            col++;
                            if (diagonal != 0) {
                                row--;
                            }
                        } else {
                            row--;
                            if (diagonal != 0) {
                                col++;
                            }
                        }
                    } else {
                        row--;
                        col++;
                    }
                    if (axis < 1) {
                        sideRow = 1;
                        sideCol = 0;
                    } else {
                        sideRow = 0;
                        sideCol = 1;
                    }
                } else if (dir == 4) {
                    row--;
                } else if (dir == 5) {
                    row++;
                } else if (dir == 6) {
                    col--;
                } else if (dir == 7) {
                    col++;
                }
                blocked = tileWalkable(row, col) && (axis == 1 || dir >= 4 || tileWalkable(row + sideRow, col + sideCol)) ? 0 : 1;
                if (end == 0) {
                    fromRow = row;
                    fromCol = col;
                } else {
                    toRow = row;
                    toCol = col;
                }
            }
            stepCount++;
        } while (--steps > 0 && blocked == 0);
        if (blocked != 0) {
            return false;
        }
        return true;
    }

    private static final boolean hasLineOfSight(Sprite from, Sprite to) {
        if (from.cellRow == to.cellRow && from.cellCol == to.cellCol) {
            return true;
        }
        return isLineClear(from, to);
    }

    private static final byte wander(byte direction) {
        cooldown--;
        if (cooldown <= 0) {
            clearBehaviorFlags(0x40);
        } else {
            int roll;
            if (((roll = randomRoll) & 3) == 0 && --turnCounter < 0) {
                int turn;
                if ((turn = roll >> 4 & 3) == direction) {
                    turn = turn + 1 & 3;
                }
                direction = (byte) turn;
                turnCounter = 5;
                setStandAction();
            }
        }
        return direction;
    }

    private static final byte followWaypoint(int index, byte direction) {
        if ((unitStates[index][3] & 0xc) == 0) {
            unitStates[index][0] = 0;
            clearBehaviorFlags(8);
        } else if ((unitStates[index][3] & 1) != 0) {
            byte targetRow = waypoints[unitStates[index][2] - 1][0];
            int delta;
            if ((delta = units[index].cellRow - targetRow) == 0) {
                unitStates[index][3] ^= 3;
                unitStates[index][3] &= ~4;
                setStandAction();
            } else if (delta < 0) {
                direction = 3;
                setWalkAction();
            } else {
                direction = 2;
                setWalkAction();
            }
        } else if ((unitStates[index][3] & 2) != 0) {
            byte targetCol = waypoints[unitStates[index][2] - 1][1];
            int delta;
            if ((delta = units[index].cellCol - targetCol) == 0) {
                unitStates[index][3] ^= 3;
                unitStates[index][3] &= ~8;
                setStandAction();
            } else if (delta < 0) {
                direction = 0;
                setWalkAction();
            } else {
                direction = 1;
                setWalkAction();
            }
        }
        return direction;
    }

    private static final byte planRoute(int index, int roll, boolean onRoute) {
        short row = units[index].cellRow;
        short col = units[index].cellCol;
        if (onRoute) {
            byte direction = (byte) (roll & 3);
            for (int i = 0; i < 4; i++) {
                int column = (direction << 1) + 2;
                unitStates[index][2] = waypoints[unitStates[index][1] - 1][column];
                if (unitStates[index][2] > 0) {
                    unitStates[index][3] = waypoints[unitStates[index][1] - 1][column + 1];
                    unitStates[index][3] |= 0xc;
                    break;
                }
                direction = (byte) (direction + 1 & 3);
            }
            addBehaviorFlags(8);
            return direction;
        }
        unitStates[index][2] = unitStates[index][1];
        byte targetRow = waypoints[unitStates[index][2] - 1][0];
        byte targetCol = waypoints[unitStates[index][2] - 1][1];
        int direction;
        if (absVal(row - targetRow) < absVal(col - targetCol)) {
            if (row < targetRow) {
                direction = 3;
            } else {
                direction = 2;
            }
            unitStates[index][3] = 1;
        } else {
            if (col < targetCol) {
                direction = 0;
            } else {
                direction = 1;
            }
            unitStates[index][3] = 2;
        }
        unitStates[index][3] |= 0xc;
        addBehaviorFlags(8);
        return (byte) direction;
    }

    private static final boolean findRoute(int index) {
        if (unitStates[index][0] != 0 && unitStates[index][1] >= 1) {
            return true;
        }
        unitStates[index][0] = 1;
        int bestDistance = 100;
        int best = 0;
        int secondBest = 0;
        int i = 0;
        while (i < waypoints.length) {
            int dRow = absVal(units[index].cellRow - waypoints[i][0]);
            int dCol = absVal(units[index].cellCol - waypoints[i][1]);
            int distance;
            if ((distance = dRow + dCol) < bestDistance) {
                bestDistance = distance;
                secondBest = best;
                best = i + 1;
            }
            if (dRow >= 1 || dCol >= 1) {
                i++;
                continue;
            }
            unitStates[index][1] = (byte) (i + 1);
            if (dRow == 0 && dCol == 0) {
                return true;
            }
            break;
        }
        if (isPathClear(units[index].cellRow, units[index].cellCol, waypoints[best - 1][0], waypoints[best - 1][1])) {
            unitStates[index][1] = (byte) best;
        } else if (secondBest != 0) {
            if (isPathClear(units[index].cellRow, units[index].cellCol, waypoints[secondBest - 1][0],
                    waypoints[secondBest - 1][1])) {
                unitStates[index][1] = (byte) secondBest;
            } else {
                addBehaviorFlags(0x200);
            }
        } else {
            addBehaviorFlags(0x200);
        }
        return false;
    }

    private static final int absVal(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static final void issueOrder(byte direction, byte weapon, short originX, short originY, int index) {
        if (orderCount == orders.length) {
            byte[][] grown = new byte[orderCount + 20][7];
            System.arraycopy(orders, 0, grown, 0, orderCount);
            orders = grown;
        }
        short row = units[index].cellRow;
        short col = units[index].cellCol;
        for (int i = 0; i < orders.length; i++) {
            if ((orders[i][1] & 1) != 0) {
                orderCount--;
                orders[i][1] = 0;
            }
            if (orders[i][1] == 0) {
                orders[i][0] = 1;
                orders[i][1] |= 8;
                orders[i][2] = weapon;
                orders[i][3] = direction;
                orders[i][4] = (byte) index;
                orders[i][5] = (byte) row;
                orders[i][6] = (byte) col;
                orderCount++;
                int hitRow = row;
                int hitCol = col;
                short startX = originX;
                short startY = originY;
                boolean blocked = false;
                if (direction == 0) {
                    for (int step = 0; step < weaponStats[weapon][3]; step++) {
                        hitCol++;
                        if (!inBoundsWalkable(hitRow, hitCol)) {
                            blocked = true;
                            break;
                        }
                    }
                } else if (direction == 1) {
                    for (int step = 0; step < weaponStats[weapon][3]; step++) {
                        hitCol--;
                        if (!inBoundsWalkable(hitRow, hitCol)) {
                            hitCol++;
                            blocked = true;
                            break;
                        }
                    }
                } else if (direction == 2) {
                    for (int step = 0; step < weaponStats[weapon][3]; step++) {
                        hitRow--;
                        if (!inBoundsWalkable(hitRow, hitCol)) {
                            hitRow++;
                            blocked = true;
                            break;
                        }
                    }
                } else if (direction == 3) {
                    for (int step = 0; step < weaponStats[weapon][3]; step++) {
                        hitRow++;
                        if (!inBoundsWalkable(hitRow, hitCol)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                short targetX;
                short targetY;
                if (direction <= 1) {
                    if (blocked) {
                        int remainder = -units[index].rowOffset % 12;
                        int shiftX = 18;
                        int shiftY = 3;
                        if (remainder != 0) {
                            shiftX += 6;
                            shiftY += 3;
                        }
                        targetX = (short) (toScreenX(hitRow, hitCol) + shiftX);
                        targetY = (short) (toScreenY(hitRow, hitCol) + shiftY);
                    } else {
                        int steps = hitCol - col;
                        targetX = (short) (originX - 12 * steps);
                        targetY = (short) (originY + 6 * steps);
                    }
                } else if (blocked) {
                    int remainder = -units[index].colOffset % 12;
                    int shiftX = 6;
                    int shiftY = 3;
                    if (remainder != 0) {
                        shiftX -= 6;
                        shiftY += 3;
                    }
                    targetX = (short) (toScreenX(hitRow, hitCol) + shiftX);
                    targetY = (short) (toScreenY(hitRow, hitCol) + shiftY);
                } else {
                    int steps = hitRow - row;
                    targetX = (short) (originX + 12 * steps);
                    targetY = (short) (originY + 6 * steps);
                }
                if (weapon == 4) {
                    // five pellets scattered around the target point
                    long bits = random.nextLong();
                    for (int pellet = 0; pellet < 5; pellet++) {
                        long spreadX;
                        long offsetX = ((spreadX = bits & 7L) & 1L) == 0L ? spreadX : -spreadX;
                        long spreadY;
                        long offsetY = ((spreadY = bits >> 8 & 7L) & 1L) != 0L ? spreadY : -spreadY;
                        long pelletX;
                        long pelletY;
                        if (direction == 0) {
                            if ((pelletX = offsetX + targetX) < 0L && offsetY > 0L) {
                                offsetY = -offsetY;
                            }
                            pelletY = offsetY + targetY;
                        } else if (direction == 1) {
                            if ((pelletX = offsetX + targetX) > 0L && offsetY < 0L) {
                                offsetY = -offsetY;
                            }
                            pelletY = offsetY + targetY;
                        } else if (direction == 2) {
                            if ((pelletX = offsetX + targetX) < 0L && offsetY < 0L) {
                                offsetY = -offsetY;
                            }
                            pelletY = offsetY + targetY;
                        } else {
                            if ((pelletX = offsetX + targetX) > 0L && offsetY > 0L) {
                                offsetY = -offsetY;
                            }
                            pelletY = offsetY + targetY;
                        }
                        addProjectile((short) pelletX, (short) pelletY, orders[i][2], orders[i][4], startX,
                                startY, direction, blocked, hitRow, hitCol);
                        bits >>>= 3;
                    }
                } else {
                    addProjectile(targetX, targetY, orders[i][2], orders[i][4], startX, startY, direction, blocked,
                            hitRow, hitCol);
                }
                orders[0][1] |= 1;
                return;
            }
        }
    }

    private static short toScreenX(int row, int col) {
        return (short) ((row - col) * 12 + mapOffsetX);
    }

    private static short toScreenY(int row, int col) {
        return (short) ((row + col) * 6 + mapOffsetY);
    }

    private static final void addProjectile(short x, short y, byte weapon, byte owner, short startX, short startY,
            byte direction, boolean blocked, int row, int col) {
        if (projectileCount == projectiles.length) {
            short[][] grown = new short[projectileCount + 20][13];
            System.arraycopy(projectiles, 0, grown, 0, projectileCount);
            projectiles = grown;
        }
        for (int i = 0; i < projectiles.length; i++) {
            if ((projectiles[i][0] & 2) != 0) {
                projectileCount--;
                projectiles[i][0] = 0;
            }
            if (projectiles[i][0] == 0) {
                projectiles[i][0] |= 4;
                projectiles[i][1] = x;
                projectiles[i][2] = y;
                projectiles[i][3] = 0;
                projectiles[i][4] = 0;
                projectiles[i][5] = weapon;
                projectiles[i][6] = owner;
                projectiles[i][7] = startX;
                projectiles[i][8] = startY;
                projectiles[i][9] = direction;
                projectiles[i][10] = (short) (blocked ? 1 : 0);
                projectiles[i][11] = (short) row;
                projectiles[i][12] = (short) col;
                projectileCount++;
                return;
            }
        }
    }

    private static final int animationFor(int direction, int flags) {
        int teamShift = 0;
        int pose = 0;
        int weaponRow = 0;
        int base;
        if ((flags & 0x2000) != 0) {
            base = 104;
        } else if ((flags & 0x1000) != 0) {
            base = 52;
            teamShift = 16;
        } else {
            base = 0;
        }
        int facing;
        if (direction == 0) {
            facing = 0;
        } else if (direction == 1) {
            facing = 3;
        } else if (direction == 2) {
            facing = 1;
        } else {
            facing = 2;
        }
        if ((flags & 0x100) != 0) {
            facing++;
            pose--;
        } else {
            if ((flags & 0x10) != 0) {
                weaponRow = 0;
            } else if ((flags & 0x20) != 0) {
                weaponRow = 3;
            } else if ((flags & 0x40) != 0) {
                weaponRow = 6;
            } else if ((flags & 0x80) != 0) {
                weaponRow = 9;
            }
            if ((flags & 1) != 0) {
                pose = 2;
            } else {
                if ((flags & 2) != 0) {
                    return facing * 4 + weaponRow / 3 + (109 + teamShift);
                }
                if ((flags & 4) != 0) {
                    pose = 1;
                } else if ((flags & 8) != 0) {
                    pose = 0;
                }
            }
        }
        if ((flags & 0x2000) != 0) {
            return base + facing;
        }
        return base + facing * 13 + weaponRow + pose;
    }

    private static final boolean canPlaceUnit(int direction, int x, int y, int index) {
        int row = rowAhead(direction, x, y);
        int col;
        if ((col = colAhead(direction, x, y)) >= 0 && col < mapRows && row >= 0 && row < mapCols) {
            return placeOnTile(row, col, index);
        }
        return false;
    }

    private static final boolean placeOnTile(int row, int col, int index) {
        byte kind;
        if ((kind = mapLayers[2][row][col]) != 0 && kind != 5 && kind != 3) {
            return false;
        }
        markZone(mapLayers[3][row][col], index, row, col);
        return true;
    }

    private static final boolean inBoundsWalkable(int row, int col) {
        if (col >= 0 && col < mapRows && row >= 0 && row < mapCols) {
            return tileWalkable(row, col);
        }
        return false;
    }

    private static final boolean tileWalkable(int row, int col) {
        byte kind;
        if ((kind = mapLayers[2][row][col]) != 0 && kind != 7 && kind != 3 && kind != 5) {
            return false;
        }
        return true;
    }

    private static final void markZone(int cellFlags, int index, int row, int col) {
        int zone = cellFlags & 0x3f;
        if (playerIndex == index) {
            if (zone == 0) {
                if (hiddenZone >= 0) {
                    hideZone(hiddenZone, true);
                    hiddenZone = -1;
                }
            } else {
                if (hiddenZone > 0) {
                    hideZone(hiddenZone, true);
                    hiddenZone = -1;
                }
                if (hiddenZone != zone) {
                    hiddenZone = zone;
                    hideZone(zone, false);
                }
            }
        }
        if (zone > 0 && row > zoneRects[zone - 1][0] - 1 && col > zoneRects[zone - 1][1] - 1) {
            units[index].zone = (byte) (zone - 1);
            return;
        }
        units[index].zone = -1;
    }

    private static final void hideZone(int zone, boolean restore) {
        zone--;
        int row = zoneRects[zone][0] - 1;
        int col = zoneRects[zone][1] - 1;
        byte rows = zoneRects[zone][3];
        byte cols = zoneRects[zone][2];
        int firstCol = col;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (restore) {
                    mapLayers[3][row][col] &= ~0x40;
                } else {
                    mapLayers[3][row][col] |= 0x40;
                }
                col++;
            }
            col = firstCol;
            row++;
        }
    }

    private static final void moveUnit(int index, int direction) {
        switch (direction) {
            case 0:
                moveRight(index);
                return;
            case 1:
                moveLeft(index);
                return;
            case 2:
                moveUp(index);
                return;
            default:
                moveDown(index);
                return;
        }
    }

    private static final void moveUp(int index) {
        if (playerIndex == index) {
            panWest(false);
        }
        posX = posX - 6 < boundsMinX ? boundsMinX : posX - 6;
        posY = posY - 3 < boundsMinY ? boundsMinY : posY - 3;
    }

    private static final void moveDown(int index) {
        if (playerIndex == index) {
            panEast(false);
        }
        posX = posX + 6 > mapPixelWidth - boundsMinX ? mapPixelWidth - boundsMinX : posX + 6;
        posY = posY + 3 > mapPixelHeight ? mapPixelHeight : posY + 3;
    }

    private static final void moveLeft(int index) {
        if (playerIndex == index) {
            panNorth(false);
        }
        posX = posX + 6 > mapPixelWidth - boundsMinX ? mapPixelWidth - boundsMinX : posX + 6;
        posY = posY - 3 < boundsMinY ? boundsMinY : posY - 3;
    }

    private static final void moveRight(int index) {
        if (playerIndex == index) {
            panSouth(false);
        }
        posX = posX - 6 < boundsMinX ? boundsMinX : posX - 6;
        posY = posY + 3 > mapPixelHeight ? mapPixelHeight : posY + 3;
    }

    private static final boolean turnOrWalk(byte direction) {
        if (currentDirection != direction) {
            currentDirection = direction;
            setStandAction();
            return false;
        }
        setWalkAction();
        return true;
    }

    private static final void setStandAction() {
        clearActionFlags(0xf);
        addActionFlags(8);
    }

    private static final void setWalkAction() {
        clearActionFlags(0xf);
        addActionFlags(4);
    }

    private static void addActionFlags(int flags) {
        actionFlags |= flags;
    }

    private static void clearActionFlags(int flags) {
        actionFlags &= ~flags;
    }

    private static void addBehaviorFlags(int flags) {
        behaviorFlags |= flags;
    }

    private static void clearBehaviorFlags(int flags) {
        behaviorFlags &= ~flags;
    }

    /**
     * The player's shot takes ammo through startAttack. The sound is the same for every weapon.
     */
    private static final void fireWeapon() {
        if (units[0].ammo[units[0].weapon] > 0) {
            startAttack(0);
            if (units[0].weapon == 1) {
                playSfx(true);
                return;
            }
            playSfx(true);
        }
    }

    private static final void startAttack(int index) {
        if (shotCount-- < 0 || index == 0) {
            shotCount = 3;
            if ((actionFlags & 4) != 0) {
                clearActionFlags(0xf);
                addActionFlags(1);
            } else {
                clearActionFlags(0xf);
                addActionFlags(2);
            }
            actionTimer = 20;
            actionActive = false;
            ammo[weaponIndex]--;
        }
    }

    private static final void cycleWeapon() {
        for (int i = 0; i < 4; i++) {
            weaponIndex++;
            weaponIndex &= 3;
            if ((weaponMask >> weaponIndex & 1) != 0) {
                clearActionFlags(0xf0);
                addActionFlags(16 << (weaponIndex &= 3));
                return;
            }
        }
    }

    private static final void panWest(boolean force) {
        int previousX = cameraX;
        if (focusX <= 88 || focusY <= 104 || force) {
            cameraX = cameraX + 6 > 0 ? 0 : cameraX + 6;
            cameraY = cameraY + 3 > 0 ? 0 : cameraY + 3;
        }
        if (previousX != cameraX) {
            viewOffset[2] = viewOffset[0];
            viewOffset[0] = (viewOffset[0] -= 6) < 0 ? 176 + viewOffset[0] : viewOffset[0];
            viewOffset[3] = viewOffset[1];
            viewOffset[1] = (viewOffset[1] -= 3) < 0 ? 208 + viewOffset[1] : viewOffset[1];
            viewDirty = true;
        }
        scrollDir = 3;
    }

    private static final void panEast(boolean force) {
        if (mapPixelWidth < 176) {
            return;
        }
        int previousX = cameraX;
        if (focusX >= 88 || focusY >= 104 || force) {
            cameraX = cameraX - 6 < 176 - mapPixelWidth ? 176 - mapPixelWidth : cameraX - 6;
            cameraY = cameraY - 3 < 208 - mapPixelHeight ? 208 - mapPixelHeight : cameraY - 3;
        }
        if (previousX != cameraX) {
            viewOffset[2] = viewOffset[0];
            viewOffset[0] = (viewOffset[0] + 6) % 176;
            viewOffset[3] = viewOffset[1];
            viewOffset[1] = (viewOffset[1] + 3) % 208;
            viewDirty = true;
        }
        scrollDir = 2;
    }

    private static final void panNorth(boolean force) {
        int previousY = cameraY;
        if (focusX <= 88 || focusY <= 104 || force) {
            cameraX = cameraX - 6 < 176 - mapPixelWidth ? 176 - mapPixelWidth : cameraX - 6;
            cameraY = cameraY + 3 > 0 ? 0 : cameraY + 3;
        }
        if (previousY != cameraY) {
            viewOffset[2] = viewOffset[0];
            viewOffset[0] = (viewOffset[0] + 6) % 176;
            viewOffset[3] = viewOffset[1];
            viewOffset[1] = (viewOffset[1] -= 3) < 0 ? 208 + viewOffset[1] : viewOffset[1];
            viewDirty = true;
        }
        scrollDir = 0;
    }

    private static final void panSouth(boolean force) {
        if (mapPixelHeight < 208) {
            return;
        }
        int previousY = cameraY;
        if (focusX >= 88 || focusY >= 104 || force) {
            cameraX = cameraX + 6 > 0 ? 0 : cameraX + 6;
            cameraY = cameraY - 3 < 208 - mapPixelHeight ? 208 - mapPixelHeight : cameraY - 3;
        }
        if (previousY != cameraY) {
            viewOffset[2] = viewOffset[0];
            viewOffset[0] = (viewOffset[0] -= 6) < 0 ? 176 + viewOffset[0] : viewOffset[0];
            viewOffset[3] = viewOffset[1];
            viewOffset[1] = (viewOffset[1] + 3) % 208;
            viewDirty = true;
        }
        scrollDir = 1;
    }

    // centres the camera on a target along one axis, kept inside the map
    private static int clampScroll(int mapSize, int screenSize, int current, int target) {
        if (mapSize > screenSize) {
            int centered;
            if ((centered = screenSize / 2 - target) > 0) {
                current = 0;
            } else {
                current = centered < screenSize - mapSize ? screenSize - mapSize : centered;
            }
        }
        return current;
    }

    private static void setImageId(int id, int index) {
        imageIds[index] = id;
    }

    private static final int indexOfImage(int id) {
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == id) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    private static Sprite loadUnitData(String name) {
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream("/" + name + ".sfb"));
            stream.skip(9L);
            short originX = readShort(stream);
            short originY = readShort(stream);
            readShort(stream);
            readShort(stream);
            short imageCount;
            int[][] imageRefs = new int[imageCount = readShort(stream)][2];
            for (int i = 0; i < imageCount; i++) {
                imageRefs[i][0] = stream.readByte();
                imageRefs[i][1] = readInt(stream);
            }
            short clipCount;
            short[][] clips = new short[clipCount = readShort(stream)][4];
            for (int i = 0; i < clipCount; i++) {
                for (int j = 0; j < 4; j++) {
                    clips[i][j] = readShort(stream);
                }
            }
            short frameCount;
            short[][][] frames = new short[frameCount = readShort(stream)][][];
            short[][] frameInfo = new short[frameCount][3];
            for (int i = 0; i < frameCount; i++) {
                short partCount = readShort(stream);
                short frameWidth = readShort(stream);
                short frameHeight = readShort(stream);
                short[][] parts = new short[partCount][6];
                for (int j = 0; j < partCount; j++) {
                    parts[j][0] = stream.readByte();
                    byte imageRef = stream.readByte();
                    for (int k = 0; k < imageCount; k++) {
                        if (imageRefs[k][0] == imageRef) {
                            parts[j][1] = (short) indexOfImage(imageRefs[k][1]);
                        }
                    }
                    parts[j][2] = readShort(stream);
                    parts[j][3] = (short) (readShort(stream) & 3);
                    parts[j][4] = readShort(stream);
                    parts[j][5] = readShort(stream);
                }
                frames[i] = parts;
                frameInfo[i][0] = partCount;
                frameInfo[i][1] = frameWidth;
                frameInfo[i][2] = frameHeight;
            }
            short animationCount;
            short[][][] animations = new short[animationCount = readShort(stream)][][];
            short[][] animationInfo = new short[animationCount][2];
            for (int i = 0; i < animationCount; i++) {
                short stepCount = readShort(stream);
                short loopMode = (short) (readShort(stream) & 3);
                short[][] steps = new short[stepCount][5];
                for (int j = 0; j < stepCount; j++) {
                    steps[j][0] = (short) (readShort(stream) - originX);
                    steps[j][1] = (short) (readShort(stream) - originY);
                    steps[j][2] = readShort(stream);
                    steps[j][3] = (short) (readShort(stream) & 3);
                    steps[j][4] = readShort(stream);
                }
                animations[i] = steps;
                animationInfo[i][0] = stepCount;
                animationInfo[i][1] = loopMode;
            }
            stream.close();
            Sprite.loadTables(animations, animationInfo, frames, frameInfo, clips);
            System.gc();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int hashString(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            hash = (hash << 5) + hash + (s.charAt(i) & 0xffff);
        }
        return hash;
    }

    public final void run() {
        Thread.yield();
        clearPaintFlag();
        while (running) {
            long currentTimeMillis = System.currentTimeMillis();
            if (inputLockFrames > 0L) {
                inputLockFrames -= 1L;
            }
            repaintNow();
            while (System.currentTimeMillis() - currentTimeMillis < 80L) {
                Thread.yield();
            }
        }
        GTSMIDlet.instance.destroyApp(true);
    }

    private static void clearPaintFlag() {
        painting = false;
    }

    public BattleCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void refreshDisplay() {
        if (displayLost) {
            displayLost = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public static void releaseDisplay() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
    }

    public static void markDisplayLost() {
        displayLost = true;
    }

    public final void hideNotify() {
        keysPrev = 0;
        keysDown = 0;
        keysPressed = 0;
        if (screenState == 1) {
            screenState = 6;
            pausedFromShop = false;
        }
    }

    public final void showNotify() {}

    private static void loadBgm(int index) {
        try {
            bgmSound = new Sound(soundData[index], 1);
            bgmSound.setGain(150);
        } catch (Exception e) {}
    }

    private static void loadSfx(int index) {
        try {
            sfxSound = new Sound(soundData[index], 1);
            sfxSound.setGain(150);
        } catch (Exception e) {}
    }

    /**
     * Releases the music and the effect, whichever are loaded.
     */
    private static void stopSounds() {
        if (bgmSound != null) {
            try {
                bgmSound.release();
                bgmSound = null;
            } catch (Exception e) {}
        }
        if (sfxSound != null) {
            try {
                sfxSound.release();
                sfxSound = null;
            } catch (Exception e) {}
        }
    }

    private static void playBgm(boolean play) {
        if (bgmSound != null) {
            try {
                if (play && soundOn) {
                    bgmSound.play(1);
                    return;
                }
                bgmSound.stop();
                return;
            } catch (Exception e) {}
        }
    }

    private static void playSfx(boolean play) {
        if (sfxSound != null) {
            try {
                if (play && soundOn) {
                    sfxSound.play(1);
                    return;
                }
                sfxSound.stop();
                return;
            } catch (Exception e) {}
        }
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private static final int keyMask(int keyCode) {
        int key = 0;
        switch (keyCode) {
            case -7:
            case 7:
                key = 0x2000;
                break;
            case -6:
            case 6:
                key = 0x1000;
                break;
            case -5:
            case 5:
            case KEY_NUM5:
                key = 0x20;
                break;
            case -4:
            case 4:
            case KEY_NUM6:
                key = 0x40;
                break;
            case -3:
            case 3:
            case KEY_NUM4:
                key = 0x10;
                break;
            case -2:
            case 2:
            case KEY_NUM8:
                key = 0x100;
                break;
            case -1:
            case 1:
            case KEY_NUM2:
                key = 4;
                break;
            case KEY_POUND:
                key = 0x800;
                break;
            case KEY_STAR:
                key = 0x400;
                break;
            case KEY_NUM0:
                key = 1;
                break;
            case KEY_NUM1:
                key = 2;
                break;
            case KEY_NUM3:
                key = 8;
                break;
            case KEY_NUM7:
                key = 0x80;
                break;
            case KEY_NUM9:
                key = 0x200;
                break;
            default:
                break;
        }
        return key;
    }

    public final void keyPressed(int keyCode) {
        if (inputLockFrames > 0L) {
            return;
        }
        keysDown = keyMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0L) {
            return;
        }
        keysDown = keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int key = keyMask(keyCode);
        if ((keysPrev & key) != 0) {
            keysDown &= ~key;
            return;
        }
        keysReleased |= key;
    }

    private static void setInputLock(long frames) {
        inputLockFrames = frames;
        keysPrev = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    private static void drawImagePart(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawImageRect(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    private static final short[][] loadSpriteData(int index) {
        short[][] rects = null;
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream("/" + index + ".sid"));
            byte count = stream.readByte();
            rects = new short[count][4];
            for (int i = 0; i < count; i++) {
                stream.readByte();
                for (int j = 0; j < 4; j++) {
                    rects[i][j] = readShort(stream);
                }
            }
            stream.close();
            return rects;
        } catch (Exception e) {}
        return rects;
    }

    private static final void loadMapData(String name) {
        try {
            System.gc();
            InputStream resourceAsStream;
            if ((resourceAsStream = "a".getClass().getResourceAsStream("/" + name)) == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int rows = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int cols = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            mapLayers = new byte[4][rows][cols];
            for (int i = 0; i < mapLayers.length; i++) {
                for (int j = 0; j < rows; j++) {
                    for (int k = 0; k < cols; k++) {
                        mapLayers[i][j][k] = (byte) (stream.read() & 0xff);
                    }
                }
            }
            int waypointCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int waypointSize = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            waypoints = new byte[waypointCount][waypointSize];
            for (int i = 0; i < waypointCount; i++) {
                for (int j = 0; j < waypointSize; j++) {
                    waypoints[i][j] = (byte) (stream.read() & 0xff);
                }
            }
            int zoneCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int zoneSize = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            zoneRects = new byte[zoneCount][zoneSize];
            for (int i = 0; i < zoneCount; i++) {
                for (int j = 0; j < zoneSize; j++) {
                    zoneRects[i][j] = (byte) (stream.read() & 0xff);
                }
            }
            int weaponCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int weaponSize = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            weaponStats = new byte[weaponCount][weaponSize];
            for (int i = 0; i < weaponCount; i++) {
                for (int j = 0; j < weaponSize; j++) {
                    weaponStats[i][j] = (byte) (stream.read() & 0xff);
                }
            }
            int spawnCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int spawnSize = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            spawnPoints = new byte[spawnCount][spawnSize];
            for (int i = 0; i < spawnCount; i++) {
                for (int j = 0; j < spawnSize; j++) {
                    spawnPoints[i][j] = (byte) (stream.read() & 0xff);
                }
            }
            int extraCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int extraSize = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            extraSpawns = new byte[extraCount][extraSize];
            for (int i = 0; i < extraCount; i++) {
                for (int j = 0; j < extraSize; j++) {
                    extraSpawns[i][j] = (byte) (stream.read() & 0xff);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception e) {}
    }

    private static short readShort(DataInputStream stream) throws IOException {
        int read = stream.read();
        int read2 = stream.read();
        if ((read | read2) < 0) {
            throw new EOFException();
        }
        return (short) ((read2 << 8) + (read << 0));
    }

    private static int readInt(DataInputStream stream) throws IOException {
        int read = stream.read();
        int read2 = stream.read();
        int read3 = stream.read();
        int read4 = stream.read();
        if ((read | read2 | read3 | read4) < 0) {
            throw new EOFException();
        }
        return (read4 << 24) + (read3 << 16) + (read2 << 8) + (read << 0);
    }

    private static char readChar(DataInputStream stream) throws IOException {
        int read = stream.read();
        int read2 = stream.read();
        if ((read | read2) < 0) {
            throw new EOFException();
        }
        return (char) ((read2 << 8) + (read << 0));
    }

    private static void setLineHeight(int fontHeight) {
        setTextLayout(fontHeight, 1);
    }

    private static void setTextLayout(int height, int wrap) {
        lineSpacing = height + 3;
        wrapMode = wrap;
    }

    private static void resetTextState() {
        textLength = 0;
        textChars = null;
        lineStart = null;
        pageFirstLine = null;
        textScroll = -1;
    }

    private static int getPageCount() {
        return textPageCount;
    }

    private static void drawText(Graphics g, int page, int x, int y) {
        int lineY = y;
        char[] chars = textChars;
        int line = pageFirstLine[page - 1];
        int lastLineOfPage = page < textPageCount ? pageFirstLine[page] - 1 : lastLine;
        Font currentFont = g.getFont();
        switch (alignMode) {
            case 3:
                do {
                    int start = lineStart[line - 1];
                    int count;
                    if ((count = lineEnd[line - 1] - start) != 0) {
                        g.drawChars(chars, start, count, x + (textWidth - currentFont.charsWidth(chars, start, count)) / 2,
                                lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += lineSpacing;
                } while (line++ < lastLineOfPage);
                return;
            case 4: {
                // scrolls the whole text upwards through the text area
                int first = pageFirstLine[0];
                int last = lastLine;
                int bottom = y + textAreaHeight;
                textScroll = textScroll >= 0 && textScroll <= textHeight + textAreaHeight ? ++textScroll : lineSpacing;
                int drawY = bottom - textScroll;
                g.setClip(x, y, textWidth, textAreaHeight);
                do {
                    int start = lineStart[first - 1];
                    int count;
                    if ((count = lineEnd[first - 1] - start) != 0 && drawY > y - lineSpacing && drawY < bottom) {
                        g.drawChars(chars, start, count, x + (textWidth - currentFont.charsWidth(chars, start, count)) / 2,
                                drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    drawY += lineSpacing;
                } while (first++ < last);
                return;
            }
            default:
                do {
                    int start = lineStart[line - 1];
                    int count;
                    if ((count = lineEnd[line - 1] - start) != 0) {
                        g.drawChars(chars, start, count, x, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += lineSpacing;
                } while (line++ < lastLineOfPage);
                return;
        }
    }

    // splits the loaded text into lines and pages; "\n" ends a line, "\p" starts a new page
    private static void layoutText(Font font, int align, int width, int height) {
        if (textChars == null) {
            throw new NullPointerException();
        }
        textWidth = width;
        textAreaHeight = height;
        char[] chars = textChars;
        alignMode = align;
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pages = new int[30];
        int[] sections = new int[100];
        int lines = 0;
        int pageCount = 0;
        int pos = 0;
        int sectionCount = 0;
        int lineWidth = 0;
        int usedHeight = textAreaHeight;
        int length = textLength;
        boolean escaped = false;
        boolean newSection = true;
        if (wrapMode == 0) {
            while (pos < length) {
                starts[lines++] = pos;
                if (usedHeight >= textAreaHeight) {
                    pages[pageCount++] = lines;
                    usedHeight = lineSpacing - 3;
                    if (newSection) {
                        sections[sectionCount++] = pageCount;
                        newSection = false;
                    }
                }
                for (int charWidth = font.charWidth(chars[pos]); charWidth < textWidth && pos < length;
                        charWidth += font.charWidth(chars[pos < length ? pos : length - 1])) {
                    if (chars[pos++] == '\\') {
                        char next;
                        if ((next = chars[pos]) == escapeChars[0]) {
                            pos++;
                            escaped = true;
                            break;
                        }
                        if (next == escapeChars[1]) {
                            pos++;
                            escaped = true;
                            usedHeight = textAreaHeight;
                            newSection = true;
                            break;
                        }
                    }
                }
                ends[lines - 1] = escaped ? pos - 2 : pos;
                escaped = false;
                usedHeight += lineSpacing;
            }
        } else {
            int lineBegin = 0;
            int lineFinish = 0;
            int wordWidth = 0;
            while (pos < length) {
                starts[lines++] = lineBegin;
                if (usedHeight >= textAreaHeight) {
                    pages[pageCount++] = lines;
                    usedHeight = lineSpacing - 3;
                    if (newSection) {
                        sections[sectionCount++] = pageCount;
                        newSection = false;
                    }
                }
                while (pos < length) {
                    char c;
                    if ((c = chars[pos++]) == '\\') {
                        char next;
                        if ((next = chars[pos]) == escapeChars[0]) {
                            pos++;
                            escaped = true;
                            lineBegin = pos;
                            lineFinish = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (next == escapeChars[1]) {
                            pos++;
                            usedHeight = textAreaHeight;
                            escaped = true;
                            newSection = true;
                            lineBegin = pos;
                            lineFinish = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= length) {
                        if (lineWidth + wordWidth > textWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        lineBegin = pos;
                        lineFinish = pos - 1;
                    }
                    wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                }
                if (pos >= length && !escaped) {
                    lineFinish = length;
                }
                escaped = false;
                ends[lines - 1] = lineFinish;
                usedHeight += lineSpacing;
            }
        }
        lineStart = new int[lines];
        System.arraycopy(starts, 0, lineStart, 0, lines);
        lineEnd = new int[lines];
        System.arraycopy(ends, 0, lineEnd, 0, lines);
        pageFirstLine = new int[pageCount];
        System.arraycopy(pages, 0, pageFirstLine, 0, pageCount);
        pageStarts = new int[sectionCount];
        System.arraycopy(sections, 0, pageStarts, 0, sectionCount);
        lastLine = lines;
        textPageCount = pageCount;
        textHeight = lineSpacing * lines + 10;
    }

    private static void loadTextPage(String path, int tag, Font font, int align, int width, int height) {
        readTextResource(path, tag, null);
        layoutText(font, align, width, height);
    }

    // reads the text between the first and the second closing tag named by tagChars[tag]
    private static void readTextResource(String path, int tag, String suffix) {
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int tagLength = tagChars[tag].length;
            char[] tagName;
            if (tag == 5) {
                int baseLength = tagLength;
                tagName = new char[tagLength += suffix.length()];
                System.arraycopy(tagChars[tag], 0, tagName, 0, baseLength);
                char[] extra;
                System.arraycopy(extra = suffix.toCharArray(), 0, tagName, baseLength, extra.length);
            } else {
                tagName = new char[tagLength];
                System.arraycopy(tagChars[tag], 0, tagName, 0, tagLength);
            }
            char[] closingTag = new char[10];
            char[] buffer = new char[1024];
            int tagPos = 0;
            int count = 0;
            boolean inside = false;
            boolean finished = false;
            boolean started = false;
            readChar(stream);
            try {
                while (true) {
                    char c;
                    if ((c = readChar(stream)) != '\n' && c != '\r') {
                        if (c == '<') {
                            if ((c = readChar(stream)) == '/') {
                                do {
                                    closingTag[tagPos++] = readChar(stream);
                                } while (closingTag[tagPos - 1] != '>');
                                if (--tagPos == tagLength) {
                                    for (int i = 0; i < tagPos; i++) {
                                        if (closingTag[i] != tagName[i]) {
                                            tagPos = 0;
                                            break;
                                        }
                                    }
                                    if (tagPos != 0) {
                                        if (inside) {
                                            finished = true;
                                        } else {
                                            inside = true;
                                        }
                                    }
                                }
                                tagPos = 0;
                            }
                        } else if (inside) {
                            started = true;
                        }
                        if (inside && started) {
                            if (finished) {
                                break;
                            }
                            buffer[count++] = c;
                        }
                    }
                }
            } catch (EOFException e) {}
            stream.close();
            textChars = null;
            textLength = count;
            textChars = new char[textLength];
            System.arraycopy(buffer, 0, textChars, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }
}
