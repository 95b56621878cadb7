/*
 * Runs a card-matching memory game for one or two players as a MIDlet, together with its menus,
 * option screens, high-score screens and save games, all drawn on a fixed 208 by 208 pixel area.
 * The constructor loads the card count, palette, fonts and language strings from resources and
 * reads the settings from record store "BS1". startApp then creates the GameScreen canvas, shows
 * it and starts a thread on it. Screen changes go through setScreen or switchScreen, which run
 * leaveScreen, then buildScreen (which decodes the packed commandTable), then enterScreen; play on
 * screen 13 moves through numbered stages via setStage and onStageChanged. Settings, scores, the
 * one-player save and the two-player save are single-record stores named "BS" followed by 1, 2, 3
 * and 4.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MemEngine extends MIDlet
    implements CommandListener
{
    /**
     * Ten scroll-state records for drawTimedText, handed out in call order within one paint: [0]
     * is set once the record is initialised, [1] counts pause frames left, [2] counts frames until
     * the next 4-pixel step, [3] is the current scroll offset, [4] the measured text width, [5]
     * the caller's duration that expireSlots compares, and [6] the direction (0 forward, 1 back).
     */
    private static int slots[][] = new int[10][7];
    /**
     * Index of the next record to hand out in the current paint. paint resets it to 0, so the n-th
     * drawTimedText call of each frame reuses the same record; this only works while the draw
     * order stays the same from frame to frame.
     */
    private static int slotIndex = 0;
    // Pairs of (packed item definition, flags | target screen id)
    private int commandTable[] = {
        49152032, 1025, 49152048, 1026, 49152064, 1027, 49152080, 1028, 49152096, 1029,
        0, 14, 18, 6, -16399116, 1030, -16662172, 1030, -16465036, 6,
        -16629420, 1030, -16613372, 1030, -16760588, 6, 41746451, 6, 354, 7,
        16875555, 1031, 41746451, 7, 353, 30, 16891939, 1054, 33751091, 1054,
        353, 31, 16891939, 1055, 33751091, 1055, 353, 32, 16891939, 1056,
        33751091, 1056, 81, 12, -16776844, 12, 114707, 12, 50905091, 12,
        885, 8, 33703092, 8, 6534, 8, 3078, 8, 518, 8,
        196627, 8, 50544643, 8, 306, 23, 328548, 23, 345380, 23,
        16875555, 1047, 41746451, 23, 866, 24, 361236, 24, 17154083, 1048,
        41746451, 24, 1314, 25, 361236, 25, 17154083, 1049, 41746451, 25,
        865, 26, 900, 26, 17170435, 1050, 34013203, 1050, 1313, 27,
        900, 27, 17186819, 1051, 34013203, 1051, 1314, 28, 17334307, 28,
        41746451, 28, 338, 9, -16481900, 1033, -16465644, 1033, -16449404, 1033,
        16875555, 1033, 41746451, 9, 401, 18, 16924707, 1042, 273, 19,
        16924707, 1043, 129, 20, 16924707, 1044, 1, 10, 16875555, 1034};
    /**
     * Id of the screen on show. 13 is the game board, 1 to 5 are timed splash screens, 14 is shown
     * when leaving the board, and 15 is the loading screen that enterScreen substitutes while a
     * LoaderThread runs.
     */
    public static int screen;
    public static int nextScreen;
    /**
     * Kind entry of the current screen taken from commandTable. Its low 4 bits (0 none, 1
     * scrolling text, 2 menu list, 5 option list) decide how drawMenus, handleMenuKey and
     * leaveScreen treat the screen.
     */
    private static int currentCommand;
    /**
     * When true, enterScreen starts a LoaderThread and shows screen 15 instead of building the
     * requested screen.
     */
    public static boolean loading;
    public int stage;
    /**
     * Horizontal nudge of the selection arrows in menu lists; wobbleStep bounces it between -1 and
     * 1 each time the selected row is drawn.
     */
    public static int wobble = 0;
    public static int wobbleStep = 1;
    /**
     * Set by suspendGame. While true, drawBoard shows the screen-29 panel instead of the board,
     * and the next board key only resumes play.
     */
    public static boolean paused;
    private static GameScreen canvas;
    private static Vector itemStates;
    private static Image background = null;
    private static int softLeftIndex;
    private static int softRightIndex;
    /**
     * Cleared at the start of buildScreen and set at the end of enterScreen; the list drawers draw
     * nothing until the item vectors are complete.
     */
    private static boolean ready = false;
    /**
     * Number of selectable entries, either menu items or wrapped text lines. The title stored at
     * index 0 of the item vectors is not counted.
     */
    private static int itemCount = 0;
    private static int visibleRows = 0;
    /**
     * Every label and wrapped line shown in menus is stored once here; itemLabels and wrappedLines
     * hold Integer indexes into it, filled through internText.
     */
    private static Vector textTable;
    /**
     * Labels for option choices on option screens; type-0 entries in optionValues hold byte
     * indexes into this vector.
     */
    private static Vector optionTexts;
    /**
     * Index of the highlighted item on list screens, or of the first shown line on text screens;
     * scrollTop is the first item drawn.
     */
    private static int selectedIndex = 0;
    private static int scrollTop = 0;
    private static Random random = new Random();
    /**
     * RGB colours read from resource "/c" by loadPalette; every drawing call picks its colours by
     * index into this array.
     */
    private static int palette[] = null;
    private static Font fonts[] = null;
    /**
     * Time the current splash screen appeared; updateSplash moves on once 3000 ms have passed.
     */
    private static long screenStartTime = 0L;
    /**
     * Scroll records to reset on the next paint. 0 resets every record, 1 or 2 reset only records
     * whose duration is at least that value, and -1 means nothing is pending. paint applies the
     * value once and then sets -1. With the durations 0 and 2 used in this class, a value of 1 or
     * 2 restarts the list-item texts while the title texts keep scrolling.
     */
    private static int redrawMode = 0;
    /**
     * Range and progress of the bar on loading screen 15, set through the static setters at the
     * end of the class; leaveScreen zeroes barMax when screen 15 closes.
     */
    private static int barMax = 0;
    private static int barValue = 0;
    /**
     * Which of the three high-score slots (0 to 2) score screens 30 to 32 show and command 7
     * clears.
     */
    private static int selectedSlot = 0;
    private Vector itemValues;
    private Vector softKeys;
    private Vector itemLabels;
    private Vector wrappedLines;
    /**
     * Language file contents after its 2-byte size header. Byte 0 is the encoding flag, followed
     * by a table of 16-bit little-endian offsets that getString reads.
     */
    static byte stringData[];
    /**
     * Mode byte from "/ldf": 0 no strings, 1 always the default language, 2 a file named after the
     * locale, 3 the locale looked up in langTable.
     */
    static byte langMode = 0;
    static String language = "";
    /**
     * For mode 3, pairs of locale key and language file name read from "/ldf".
     */
    static String langTable[][] = null;
    /**
     * Ids of screens to return to. handleCommand pushes the current screen before opening one
     * flagged 0x400 and pops on command 6; entering screen 6 empties the stack.
     */
    private static Vector screenStack;
    /**
     * Eight persisted option bytes, indexed by option number. Index 2 controls sound: 0 plays
     * nothing, 1 plays the event sounds in onStageChanged, and 2 plays a random track from 8 to 10
     * while the board is active. Any non-zero value also plays track 0 on splash screen 5.
     */
    public static byte settings[];
    /**
     * Copy of settings taken on entering screen 8, so command 13 can undo any changes made there.
     */
    public static byte settingsBackup[];
    /**
     * One array per option index. Element 0 is the type: 0 for a cycle of labels, 1 for a 0-100
     * value changed in steps of 10. The choices follow from index 1; a new array starts with
     * length 2, so the first choice lands at index 1.
     */
    public static byte optionValues[][];
    /**
     * Outcome of the last record-store operation: 0 success, -1 failure, -2 not enough space or
     * store missing.
     */
    int resultCode;
    protected static SoundManager sound = new SoundManager();
    /**
     * Characters that end a token in wrapText; each token keeps the separator that ended it.
     */
    private static char separators[] = {
        '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', 
        '!'
    };
    /**
     * Key marker that onSpecialKey compares against; handleBoardKey sets it to 0 after any key
     * handled while not paused.
     */
    private static int pendingKey = 888;
    /**
     * While true, handleBoardKey ignores movement and selection. It is set around board rebuilds
     * and card picks and cleared when the stage change has been applied.
     */
    private static boolean busy = false;
    public static Random rng = new Random();
    /**
     * Width [0] and height [1] of sprite frames. Entry 0 is the cell and entry i + 3 is misc image
     * i; loadMiscImages divides strip widths by their frame counts.
     */
    public short sizes[][];
    /**
     * Card counts that pickGridLayout tries in order when laying out a rematch board.
     */
    public short gridCounts[] = {
        18, 10, 6, 4
    };
    /**
     * Number of cell image variants; newGame picks one at random.
     */
    public int cellVariants;
    /**
     * Number of distinct card faces, read from "/m" together with totalPairs. Board values at or
     * above it are face-up cards.
     */
    public short pairTypes;
    public short totalPairs;
    public short bgCount;
    public short cellTotal;
    public short visibleCells;
    public short cellPitchX;
    public short cellPitchY;
    public short imageWidth;
    public short imageHeight;
    public short gridX;
    public short gridY;
    // A card value >= pairTypes means the card is face up, -1 means removed
    private int board[][];
    private int rows;
    private int cols;
    private Image cellImage;
    private Image previewImage;
    private Image bgImage;
    private Image cardImages[];
    private Image iconImages[];
    /**
     * Card counts for up to three difficulty levels, from computeLevelSizes; the level and score
     * menus offer one entry per element.
     */
    private int levelSizes[];
    /**
     * Chosen level. It indexes the score arrays and is saved with the game.
     */
    private int sizeIndex;
    private int cellVariant;
    private int cardValue;
    private int bgIndex;
    /**
     * Board positions of the first and second card picked in a turn; -1 while no card is picked.
     */
    private int firstRow = -1;
    private int firstCol = -1;
    private int secondRow = -1;
    private int secondCol = -1;
    private int bgWidth;
    private int bgHeight;
    private int bgRows;
    private int bgCols;
    private int cursorRow;
    private int cursorCol;
    /**
     * In one-player games attempts counts every pair tried and serves as the score. In two-player
     * games each player's tries are counted separately, and matchesP1 and matchesP2 count the
     * pairs each player found.
     */
    private int attempts;
    private int attemptsP2;
    private int matchesP1;
    private int matchesP2;
    private int currentPlayer;
    private boolean boardCleared;
    /**
     * Frame of the cell strip drawn during a flip, from 1 to 3. onTick counts it up while
     * flipState is 1 and down while flipState is -1.
     */
    private int flipStage;
    /**
     * 1 while a card turns face up, -1 while the picked pair turns back, 0 otherwise.
     */
    private byte flipState;
    private int flipTimer;
    /**
     * Result of checkPair: 1 for a match, -1 otherwise. It is read when the player confirms the
     * pair in stage 209.
     */
    private int lastResult;
    private short topBarHeight = 0;
    /**
     * Counts from 4 down to 0, one step per tick, while a panel blinks. Panels show the lit frame
     * while blinkTimer / 2 is above 0, that is, on values 4, 3 and 2.
     */
    private short blinkTimer = 4;
    /**
     * Animation counter: while animating is set, drawRepeatedCell shows at most tickCount cells of
     * each score stack.
     */
    private int tickCount = 1;
    private boolean animating = false;
    /**
     * Layout values from computeLayout. infoY is the y of the cleared-board banner, maxStack the
     * most cells a score stack may hold, boxY the stack base, and scoreX the stack's x offset
     * within a panel.
     */
    private int infoY = 0;
    private int maxStack = 0;
    private int boxY = 0;
    private int scoreX = 0;
    /**
     * String id of the end-of-game title that drawTitle shows in two-player games.
     */
    private int messageId = 0;
    /**
     * Best result per level: time in milliseconds, attempts, and day, month and year. Stored in
     * store 2.
     */
    private long times[];
    private int scores[];
    private int dates[][];
    /**
     * Set when the flip-up animation finishes; while it is set, only select keys reach the stage
     * logic.
     */
    public boolean flipPending;
    public boolean twoPlayer;
    public boolean assetsLoaded;
    /**
     * Stage restored from a saved game, with 200 meaning none. onStageChanged resets it to 200
     * once the restored stage has been handled.
     */
    public int nextStage;
    public boolean blinking;
    /**
     * Game clock. elapsedTime holds finished intervals and runningDelta the current one since
     * startTime. Code that stops the clock adds runningDelta to elapsedTime first, because
     * stopTimer zeroes it.
     */
    public static long elapsedTime;
    public static long startTime;
    public static long runningDelta;
    public static boolean timerRunning = true;

    /**
     * Draws text clipped to a box and scrolls it when scroll is set and the text is wider than the
     * box. The first call on a record only stores the width and a 5-frame pause. Later calls wait
     * out the pause, then move 4 pixels every third call until the end shows, pause again, and
     * move back. For 150-pixel text in a 100-pixel box the offset rises 4, 8, ... 52, turns
     * because 52 >= 50, then falls back to 0.
     */
    private static void drawTimedText(Graphics g, String text, Font font, int x, int y, int anchor, 
            int color, int clipX, int clipY, int clipW, int clipH, boolean scroll, int duration, int align)
    {
        // Only ten records exist, so any further call in the same paint returns without drawing.
        if(slotIndex >= 10)
            return;
        int slot[] = slots[slotIndex];
        // A new record starts with a 5-frame pause and offset 0, moving forward.
        if(slot[0] == 0)
        {
            slot[0] = 1;
            slot[1] = 5;
            slot[4] = font.stringWidth(text);
            slot[5] = duration;
            slot[6] = 0;
        } else
        if(scroll && slot[4] > clipW)
            if(slot[1] == 0)
            {
                // slot[2] throttles the motion: after each 4-pixel step it is reset to 2, so a
                // step happens on every third frame.
                if(slot[2] == 0)
                {
                    if(slot[6] == 0)
                    {
                        slot[3] += 4;
                        if(slot[3] >= slot[4] - clipW)
                        {
                            slot[6] = 1;
                            slot[1] = 5;
                        }
                    } else
                    {
                        slot[3] -= 4;
                        if(slot[3] <= 0)
                        {
                            slot[6] = 0;
                            slot[1] = 5;
                        }
                    }
                    slot[2] = 2;
                } else
                {
                    slot[2]--;
                }
            } else
            {
                slot[1]--;
            }
        // The anchor bits are applied here by hand because the final drawString always uses
        // TOP|LEFT (20); this lets the scroll offset be subtracted from x.
        if((anchor & Graphics.HCENTER) != 0)
            x -= font.stringWidth(text) / 2;
        if((anchor & Graphics.RIGHT) != 0)
            x -= font.stringWidth(text);
        if((anchor & Graphics.VCENTER) != 0)
            y -= font.getHeight() / 2;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= font.getHeight();
        // Text too wide for its box is left-aligned to the box so that scrolling starts at its
        // first character.
        if(slot[4] > clipW && ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0))
            x = clipX;
        g.setFont(font);
        g.setColor(color);
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawString(text, x - slot[3], y, 20);
        // Restores the full 208 by 208 clip for later drawing.
        g.setClip(0, 0, 208, 208);
        slotIndex++;
    }

    /**
     * Resets every record whose stored duration is at least keepFrames, so those texts restart at
     * offset 0 with a fresh width; keepFrames 0 resets all ten.
     */
    private static void expireSlots(int keepFrames)
    {
        for(int i = 0; i < slots.length; i++)
            if(slots[i][5] >= keepFrames)
                slots[i] = new int[7];

    }

    /**
     * Draws a black outline and fills value/max of the width; for example, value 50, max 100 and w
     * 112 fill 56 pixels. On return the clip is set to the filled part and the colour is white.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max)
    {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x, y, (w * value) / max, h);
        g.setClip(x + (w * value) / max, y, w - (w * value) / max, h);
        g.setColor(0xffffff);
        g.setClip(x, y, (w * value) / max, h);
    }

    public void pushScreen(int id)
    {
        screenStack.addElement(new Integer(id));
    }

    /**
     * Returns the top screen id of the stack; Vector.lastElement throws if the stack is empty.
     */
    private int popScreen()
    {
        int id = ((Integer)screenStack.lastElement()).intValue();
        screenStack.removeElement(screenStack.lastElement());
        return id;
    }

    public void resetHook()
    {
    }

    /**
     * Reads store "BS1" into settings. On failure settings becomes null and -1 is returned, which
     * the constructor answers by creating defaults.
     */
    public int loadSettings()
    {
        settings = readRecord(1);
        return resultCode;
    }

    /**
     * Writes settings to store "BS1" and returns saveRecord's status code.
     */
    public int saveSettings()
    {
        saveRecord(1, settings);
        return resultCode;
    }

    /**
     * A store counts as existing when it opens without being created; the handle is closed
     * straight away.
     */
    private boolean recordExists(int storeN)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore((new StringBuffer()).append("BS").append(storeN).toString(), false);
        }
        catch(Exception e)
        {
            return false;
        }
        if(rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception ee) { }
        return true;
    }

    /**
     * Removes record 1 and then the whole store, ignoring any errors; a store that does not exist
     * is left alone.
     */
    private void deleteRecord(int storeN)
    {
        if(!recordExists(storeN))
            return;
        try
        {
            RecordStore rs = RecordStore.openRecordStore((new StringBuffer()).append("BS").append(storeN).toString(), false);
            if(rs.getNumRecords() == 1)
                rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore((new StringBuffer()).append("BS").append(storeN).toString());
        }
        catch(Exception ee) { }
    }

    /**
     * Returns record 1 of store "BS" + storeN, or null with resultCode -1 when the store is
     * missing or unreadable.
     */
    private byte[] readRecord(int storeN)
    {
        byte data[] = null;
        resultCode = -1;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore((new StringBuffer()).append("BS").append(storeN).toString(), false);
            data = rs.getRecord(1);
            resultCode = 0;
        }
        catch(Exception e)
        {
            data = null;
            resultCode = -1;
        }
        if(rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception ee) { }
        return data;
    }

    /**
     * Saves data as record 1, creating the store when needed. A new store first gets a 1-byte
     * record so setRecord(1) has a target. If the store then has less than twice data.length bytes
     * free, resultCode becomes -2 and the new store is deleted again after closing. Returns 0 on
     * success, -2 for lack of space or a missing store, and -1 on other errors.
     */
    private int saveRecord(int storeN, byte data[])
    {
        resultCode = 0;
        RecordStore rs = null;
        boolean needDelete = false;
        try
        {
            rs = RecordStore.openRecordStore((new StringBuffer()).append("BS").append(storeN).toString(), true);
            if(rs.getNumRecords() < 1)
            {
                rs.addRecord(data, 0, 1);
                needDelete = true;
            }
            // Free space of at least twice the data size is required before the record is
            // overwritten.
            if(rs.getSizeAvailable() < data.length * 2)
                resultCode = -2;
            else
            {
                rs.setRecord(1, data, 0, data.length);
                needDelete = false;
            }
        }
        catch(RecordStoreNotFoundException e)
        {
            resultCode = -2;
        }
        catch(Exception e)
        {
            resultCode = -1;
        }
        if(rs != null)
            try
            {
                rs.closeRecordStore();
                if(needDelete)
                {
                    deleteRecord(storeN);
                    return resultCode;
                }
            }
            catch(Exception ee) { }
        return resultCode;
    }

    /**
     * Splits text into lines that fit width pixels, less the width of indent spaces. A token runs
     * up to and including the first separator. Tokens join the current line while they fit and the
     * line holds no newline; otherwise the line is flushed into out. Tokens wider than a whole
     * line are cut by character. With width 60, "Hello " (30 pixels plus a 5-pixel space) and
     * "world" (40), 35 + 40 is not below 60, so the result is {"Hello", "world"}.
     */
    public static String[] wrapText(String text, Font font, int width, int indent)
    {
        int lineWidth = 0;
        int lines = 0;
        String lineText = "";
        String out = "";
        if(indent > 0)
            width -= indent * font.charWidth(' ');
        while(text.length() > 0) 
        {
            int end = text.length();
            // Finds the earliest separator of any kind; if none occurs, end stays at text.length()
            // and the rest of the text becomes one token.
            for(int c = 0; c < separators.length; c++)
            {
                int idx = text.indexOf(separators[c]);
                if(idx < end && idx != -1)
                    end = idx;
            }

            String token;
            if(end == text.length())
            {
                token = text.substring(0, end);
                text = "";
            } else
            {
                token = text.substring(0, end + 1);
                text = text.substring(end + 1, text.length());
            }
            int tokenW;
            // Width is measured without surrounding spaces; a trailing space is counted separately
            // in spacing and added to the line width only after the token is placed.
            if(token.length() <= 1)
                tokenW = font.charsWidth(token.toCharArray(), 0, token.length());
            else
                tokenW = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
            int spacing = 0;
            if(token.trim().length() != token.length())
                spacing = font.charWidth(' ');
            // A line that already holds a newline is closed even if there is room, so explicit
            // line breaks in the text are kept.
            if(lineWidth + tokenW < width && lineText.indexOf('\n') == -1)
            {
                lineText = (new StringBuffer()).append(lineText).append(token).toString();
                lineWidth += tokenW + spacing;
            } else
            {
                int ci = 0;
                // For a token wider than a full line, the loop counts the characters that fit on
                // the current line, moves all but the last of them onto it, and then starts new
                // lines with the rest until the remainder fits.
                if(tokenW > width)
                {
                    do
                    {
                        if(ci >= token.length())
                            break;
                        if(lineWidth + font.charWidth(token.charAt(ci)) < width)
                        {
                            lineWidth += font.charWidth(token.charAt(ci));
                            ci++;
                            continue;
                        }
                        if(ci > 1)
                        {
                            lineText = (new StringBuffer()).append(lineText).append(token.substring(0, ci - 1)).toString();
                            token = token.substring(ci - 1, token.length());
                            tokenW = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
                        }
                        if(tokenW < width)
                        {
                            // A line starting with a newline counts an extra line, because that
                            // newline itself marks a break.
                            if(lineText.indexOf('\n') == 0)
                                lines++;
                            out = (new StringBuffer()).append(out).append(lineText).toString();
                            if(lineText.indexOf('\n') == -1 || lineText.indexOf('\n') == 0)
                                out = (new StringBuffer()).append(out).append('\n').toString();
                            lineText = token;
                            lineWidth = tokenW + spacing;
                            lines++;
                            break;
                        }
                        if(lineText.indexOf('\n') == 0)
                            lines++;
                        out = (new StringBuffer()).append(out).append(lineText).toString();
                        if(lineText.indexOf("\n") == -1 || lineText.indexOf('\n') == 0)
                            out = (new StringBuffer()).append(out).append('\n').toString();
                        lineText = "";
                        lines++;
                        lineWidth = 0;
                        ci = 0;
                    } while(true);
                } else
                {
                    if(lineText.length() > 0)
                    {
                        out = (new StringBuffer()).append(out).append(lineText).toString();
                        if(lineText.indexOf("\n") == -1)
                            out = (new StringBuffer()).append(out).append('\n').toString();
                        lines++;
                    }
                    lineText = token;
                    lineWidth = tokenW + spacing;
                }
            }
            // On the last token, whatever is still in lineText is appended so the final line is
            // not lost.
            if(text.length() == 0 && token.length() > 0)
                out = (new StringBuffer()).append(out).append(lineText).toString();
        }
        // lines counts the newlines written, so there are lines + 1 result slots. Each piece
        // between newlines is trimmed and given the indent prefix.
        String result[] = new String[lines + 1];
        String spaces = "";
        int idx = 0;
        if(indent > 0)
        {
            for(int i = 0; i < indent; i++)
                spaces = (new StringBuffer()).append(spaces).append(' ').toString();

        }
        idx = 0;
        int i;
        for(i = 0; idx != -1 && lines + 1 != i; i++)
        {
            idx = out.indexOf("\n");
            String line;
            if(idx == -1)
                line = out.substring(0, out.length());
            else
                line = out.substring(0, idx);
            result[i] = line.trim();
            if(indent > 0)
                result[i] = (new StringBuffer()).append(spaces).append(result[i]).toString();
            if(idx < out.length() && idx != -1)
            {
                out = out.substring(idx + 1, out.length());
                continue;
            }
            out = "";
            break;
        }

        // Text left over after the splitting loop goes into the slot after the last one filled.
        if(lines > 0 && out.length() > 0)
        {
            if(indent > 0)
                result[i] = (new StringBuffer()).append(spaces).append(out).toString();
            else
                result[i] = out;
        }
        return result;
    }

    /**
     * Reads "/ldf": one skipped byte, the mode byte, then a length byte and the default language
     * name. Mode 3 adds a count followed by that many length-prefixed pairs of key and file name.
     * Lengths are read as signed bytes, so each must be at most 127. Returns 0 on success and -1
     * if the resource is missing or ends early; the constructor exits on -1.
     */
    public int loadLangTable()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/ldf");
            if(is == null)
                return -1;
            DataInputStream dis = new DataInputStream(is);
            is.read();
            langMode = (byte)is.read();
            byte buf[] = new byte[(byte)is.read()];
            dis.readFully(buf);
            language = new String(buf);
            if(langMode == 3)
            {
                byte langTableSize = (byte)is.read();
                langTable = new String[langTableSize][2];
                for(int i = 0; i < langTableSize; i++)
                {
                    byte kbuf[] = new byte[(byte)is.read()];
                    dis.readFully(kbuf);
                    langTable[i][0] = new String(kbuf);
                    byte vbuf[] = new byte[(byte)is.read()];
                    dis.readFully(vbuf);
                    langTable[i][1] = new String(vbuf);
                }

            }
        }
        catch(Exception e)
        {
            return -1;
        }
        try
        {
            is.close();
            return 0;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    /**
     * Chooses a language file name according to langMode, falls back to the default language when
     * that file is missing, and loads "/<name>.lng". The file's first two bytes give its total
     * size, little-endian and including themselves, and the remaining size - 2 bytes go into
     * stringData. Returns -1 for mode 0 or when no file is found.
     */
    private int loadLanguage(String key)
    {
        int result = 0;
        try
        {
            String lng = null;
            switch(langMode)
            {
            case 1:
                lng = language;
                break;

            case 2:
                lng = key;
                break;

            case 3:
                boolean notmatch = true;
                int i = 0;
                do
                {
                    // Stops at the first key equal to the locale; with no match lng stays null and
                    // the default language is used below.
                    if(i >= langTable.length || !notmatch)
                        break;
                    if(langTable[i][0].compareTo(key) == 0)
                    {
                        lng = langTable[i][1];
                        notmatch = false;
                    }
                    i++;
                } while(true);
                break;

            case 0:
                result = -1;
                break;
            }
            if(result == -1)
                return result;
            if(lng == null)
                lng = language;
            InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/").append(lng).append(".").append("lng").toString());
            if(is == null && lng.compareTo(language) != 0)
                is = getClass().getResourceAsStream((new StringBuffer()).append("/").append(language).append(".").append("lng").toString());
            if(is == null)
                return -1;
            byte sizeArr[] = new byte[2];
            is.read(sizeArr, 0, 2);
            // Example: header bytes 0x10 then 0x02 give 0x0210 = 528, so 526 bytes are read.
            int size = (sizeArr[1] & 0xff) << 8 | sizeArr[0] & 0xff;
            size -= 2;
            if(size < 0)
                return -1;
            byte tmp[] = new byte[size];
            new DataInputStream(is).readFully(tmp);
            stringData = tmp;
            try
            {
                is.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e) { }
        return result;
    }

    public void exitOnError(int result)
    {
        if(result < 0)
            destroyApp(true);
    }

    /**
     * Looks up a string by id in stringData. After id++ the index is 2 * id; the entry's start
     * offset is the little-endian word at index + 1 and its end offset the word at index + 3, both
     * absolute positions in stringData. Id 0 therefore reads bytes 3-4 for the start and bytes 5-6
     * for the end. Byte 0 selects the decoding: 0 default-charset bytes, 1 UTF-16 little-endian
     * pairs, 2 modified UTF-8. Carriage returns become newlines.
     */
    public static String getString(int id)
    {
        String result = "";
        // Mode 0 never loads stringData, so a fixed constant string is returned instead.
        if(langMode == 0)
            return "BAADFOOD";
        id++;
        int index = id * 2;
        if(index >= 0 && index < stringData.length)
        {
            int offset_end = (stringData[index + 4] & 0xff) << 8 | stringData[index + 3] & 0xff;
            int offset_start = (stringData[index + 2] & 0xff) << 8 | stringData[index + 1] & 0xff;
            byte tmp[] = new byte[offset_end - offset_start];
            System.arraycopy(stringData, offset_start, tmp, 0, tmp.length);
            switch(stringData[0])
            {
            case 1:
                StringBuffer buf = new StringBuffer(tmp.length / 2);
                for(int i = 0; i < tmp.length - 1; i += 2)
                    buf.append((char)((tmp[i + 1] & 0xff) << 8 | tmp[i] & 0xff));

                result = buf.toString().replace('\r', '\n');
                break;

            case 0:
                result = (new String(tmp, 0, tmp.length)).replace('\r', '\n');
                break;

            case 2:
                // readUTF expects a 2-byte big-endian length before the bytes, so one is prepended
                // here.
                byte utf8[] = new byte[tmp.length + 2];
                utf8[0] = (byte)(tmp.length >>> 8);
                utf8[1] = (byte)tmp.length;
                System.arraycopy(tmp, 0, utf8, 2, tmp.length);
                try
                {
                    result = (new DataInputStream(new ByteArrayInputStream(utf8))).readUTF();
                    result = result.replace('\r', '\n');
                }
                catch(Exception e) { }
                break;
            }
            return result;
        }
        return "";
    }

    /**
     * Only the first start creates the canvas and its thread; it is detected by screen still
     * holding the constructor's -1, so a resume after pauseApp changes nothing.
     */
    protected void startApp()
    {
        if(screen == -1)
        {
            canvas = new GameScreen(this);
            // setScreen(1) runs after canvas is set, so enterScreen also restores the stored list
            // position, and it runs before the canvas is shown.
            setScreen(1);
            if(canvas != null)
            {
                Display.getDisplay(this).setCurrent(canvas);
                GameScreen.gameThread = new Thread(canvas);
                GameScreen.gameThread.start();
            }
        }
    }

    protected void pauseApp()
    {
    }

    /**
     * Clears the canvas and GameScreen.running, then tells the platform that the MIDlet has ended.
     */
    protected void destroyApp(boolean unconditional)
    {
        canvas = null;
        GameScreen.running = false;
        notifyDestroyed();
    }

    /**
     * The command priority carries the command id and flag bits in its low 14 bits, the same
     * encoding handleCommand receives from softKeys and itemValues.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        int priority = command.getPriority() & 0x3fff;
        boolean isSoftKey = command.getCommandType() == Command.BACK;
        handleCommand(priority, isSoftKey);
    }

    /**
     * Builds the current screen's menus from commandTable. Every pair whose flags name this screen
     * is applied in table order, so a title entry (kind 1, 2 or 5) must come before the items
     * (kind 4) and option values (kind 6) that belong to it. Items are added after the title,
     * which sits at index 0 of itemLabels or wrappedLines; that is why the drawing code reads
     * element i + 1 for item i. It then counts visibleRows from the free height and returns null.
     */
    private Displayable buildScreen(int id)
    {
        ready = false;
        textTable = new Vector();
        selectedIndex = 0;
        itemCount = 0;
        softLeftIndex = -1;
        softRightIndex = -1;
        softKeys = new Vector();
        // 255 marks "no current option"; option-value entries before any item are skipped because
        // 255 is beyond optionValues.length.
        int optIndex = 255;
        for(int i = 0; i < commandTable.length; i += 2)
        {
            int value = commandTable[i];
            int flags = commandTable[i + 1];
            int targetScreen = flags & 0x3ff;
            if(id != targetScreen)
                continue;
            switch(value & 0xf)
            {
            // Option screens are lists that also collect option labels and values; after that
            // setup the case falls through to create the list title.
            case 5:
                optionTexts = new Vector();
                optionValues = new byte[8][];
                // falls through

            case 2:
                itemLabels = new Vector();
                itemLabels.insertElementAt(new Integer(internText(getString(value >> 4 & 0x3ff), textTable)), 0);
                itemValues = new Vector();
                currentCommand = value;
                break;

            case 1:
                wrappedLines = new Vector();
                wrappedLines.insertElementAt(new Integer(internText(getString(value >> 4 & 0x3ff), textTable)), 0);
                currentCommand = value;
                break;

            case 0:
                currentCommand = value;
                break;

            case 3:
                // A stored soft key holds the command id in bits 0-9, the flag bits 10-13, and the
                // sprite frame (bits 4-13 of the entry) moved up to bit 14. Bit 24 chooses left
                // (0) or right (1), and a later entry for the same side replaces the earlier one.
                softKeys.addElement(new Integer((value >> 14 & 0x3ff) | (flags & 0x3c00) | ((value >> 4 & 0x3ff) << 14)));
                if((value >> 24 & 1) == 0)
                    softLeftIndex = softKeys.size() - 1;
                else
                if((value >> 24 & 1) == 1)
                    softRightIndex = softKeys.size() - 1;
                break;

            // An item adds wrapped text on text screens. On list screens it adds a label plus a
            // value holding its command, its flag bits and its option index (bits 24-31) moved up
            // to bit 14.
            case 4:
                if(wrappedLines != null)
                    addTextItems(getString(value >> 4 & 0x3ff), -1, 0);
                if(itemLabels != null)
                {
                    optIndex = value >> 24 & 0xff;
                    itemLabels.addElement(new Integer(internText(getString(value >> 4 & 0x3ff), textTable)));
                    itemValues.addElement(new Integer((value >> 14 & 0x3ff) | (flags & 0x3c00) | (optIndex << 14)));
                    itemCount++;
                }
                break;

            case 6:
                // Option values attach to the option of the most recent item, and each entry grows
                // that option's array by one element.
                if(itemCount <= 0 || optIndex >= optionValues.length)
                    break;
                byte values[] = optionValues[optIndex];
                byte valuesNew[];
                if(values == null)
                    valuesNew = new byte[2];
                else
                {
                    valuesNew = new byte[values.length + 1];
                    System.arraycopy(values, 0, valuesNew, 0, values.length);
                }
                // Sub-kind 0 appends a label index into optionTexts and marks the option as a
                // label cycle; sub-kind 1 appends the number itself and marks the option as a
                // 0-100 value.
                if((value >> 4 & 7) == 0)
                {
                    valuesNew[0] = 0;
                    valuesNew[valuesNew.length - 1] = (byte)internText(getString(value >> 7 & 0x3ff), optionTexts);
                    optionValues[optIndex] = valuesNew;
                    break;
                }
                if((value >> 4 & 7) == 1)
                {
                    valuesNew[0] = 1;
                    valuesNew[valuesNew.length - 1] = (byte)(value >> 7 & 0x3ff);
                    optionValues[optIndex] = valuesNew;
                }
                break;
            }
        }

        // Rows that fit. The free height is 208 minus the soft-key bar (sizes[12] height + 8), 12
        // pixels of border, the title band (sizes[11] height + 4), and half the corner sprite's
        // height less 4. With heights 10, 16 and 20 and a 12-pixel font, a text screen gets 152
        // pixels and 17-pixel rows, which gives 8 rows.
        visibleRows = 0;
        switch(currentCommand & 0xf)
        {
        case 1:
            if(wrappedLines != null)
            {
                int listH = 208;
                listH -= sizes[12][1] + 8;
                listH -= 12;
                listH -= sizes[11][1] + 4;
                listH -= sizes[15][1] / 2 + 2 - 6;
                int rowH = fonts[5].getHeight() + 5;
                for(int listTop = 0; listTop + rowH <= listH;)
                {
                    listTop += rowH;
                    visibleRows++;
                }

            }
            break;

        // List rows are the font height + 9 pixels high with a 5-pixel gap between them, the same
        // pitch drawMenus uses.
        case 2:
            if(itemLabels != null)
            {
                int listH = 208;
                listH -= sizes[12][1] + 8;
                listH -= 12;
                listH -= sizes[11][1] + 4;
                listH -= sizes[15][1] / 2 + 2 - 6;
                int rowH = fonts[1].getHeight() + 2 + 4 + 3;
                for(int listTop = 0; listTop + rowH <= listH;)
                {
                    listTop += rowH + 5;
                    visibleRows++;
                }

            }
            break;

        // Each option takes a label row and a value row, and one counted row covers both.
        case 5:
            if(itemLabels != null)
            {
                int listH = 208;
                listH -= sizes[12][1] + 8;
                listH -= 12;
                listH -= sizes[11][1] + 4;
                listH -= sizes[15][1] / 2 + 2 - 6;
                int rowH = fonts[5].getHeight() + 5;
                rowH += fonts[1].getHeight() + 2 + 4 + 3 + 6;
                for(int listTop = 0; listTop + rowH <= listH;)
                {
                    listTop += rowH;
                    visibleRows++;
                }

            }
            break;
        }
        return null;
    }

    /**
     * itemStates entries pack the screen id in bits 0-9, the selection in bits 10-17 and the
     * scroll top from bit 18. Returns the index of the entry for itemId, or -1 if there is none.
     */
    private int findItemIndex(int itemId)
    {
        for(int i = 0; i < itemStates.size(); i++)
            if((((Integer)itemStates.elementAt(i)).intValue() & 0x3ff) == itemId)
                return i;

        return -1;
    }

    /**
     * Example: screen 7 with selection 3 and top 1 stores 7 | 3 << 10 | 1 << 18 = 265223. A
     * selection above 255 would spill into the scroll bits.
     */
    private void storeItem(int itemId, int selection, int top)
    {
        int value = itemId | selection << 10 | top << 18;
        int index = findItemIndex(itemId);
        if(index == -1)
            itemStates.addElement(new Integer(value));
        else
            itemStates.setElementAt(new Integer(value), index);
    }

    /**
     * A screen with no stored entry reads as selection 0.
     */
    private int getItemSelection(int itemId)
    {
        int value = 0;
        int index = findItemIndex(itemId);
        if(index == -1)
            value = 0;
        else
            value = (((Integer)itemStates.elementAt(index)).intValue() >> 10) & 0xff;
        return value;
    }

    private int getItemScrollTop(int itemId)
    {
        int value = 0;
        int index = findItemIndex(itemId);
        if(index == -1)
            value = 0;
        else
            value = ((Integer)itemStates.elementAt(index)).intValue() >> 18;
        return value;
    }

    /**
     * leaveScreen acts on the old screen id and currentCommand, so it must run before they change;
     * enterScreen then builds the new screen.
     */
    public void setScreen(int id)
    {
        leaveScreen();
        currentCommand = 0;
        screen = id;
        enterScreen();
    }

    /**
     * Works like setScreen but also sets loading from isLoader; when it is true, enterScreen shows
     * screen 15 while a LoaderThread runs.
     */
    public void switchScreen(int id, boolean isLoader)
    {
        leaveScreen();
        currentCommand = 0;
        loading = isLoader;
        nextScreen = id;
        screen = id;
        enterScreen();
    }

    /**
     * Wraps str to the width of the text area and appends each line to wrappedLines, counting it
     * in itemCount. It does nothing unless a text screen is being built. With a 20-pixel-wide
     * corner sprite the width is 196 - 6 - 8 = 182 pixels.
     */
    private void addTextItems(String str, int insertAt, int indent)
    {
        if(wrappedLines == null)
            return;
        String lines[] = wrapText(str, fonts[5], 196 - (sizes[15][0] / 2 + 2 - 6) - 2 - 3 - 3, indent);
        int i = -1;
        if(insertAt < 0)
        {
            while(++i < lines.length) 
            {
                wrappedLines.addElement(new Integer(internText(lines[i], textTable)));
                itemCount++;
            }
        } else
        {
            while(++i < lines.length) 
            {
                wrappedLines.insertElementAt(new Integer(internText(lines[i], textTable)), insertAt);
                itemCount++;
            }
        }
    }

    /**
     * Runs updateStage for the old stage, then onStageChanged for the new one. onStageChanged may
     * call setStage again; stage 207, for example, moves on to 205 or 209 within the same call.
     */
    public void setStage(int newStage)
    {
        updateStage();
        stage = newStage;
        onStageChanged();
    }

    /**
     * Splash screens 1 to 5 stay up for 3 seconds each. The fifth then starts loading toward
     * screen 6; the others step to the next splash screen.
     */
    private void updateSplash()
    {
        switch(screen)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            long elapsed = System.currentTimeMillis() - screenStartTime;
            if(elapsed > 3000L)
                if(screen == 5)
                    switchScreen(6, true);
                else
                    setScreen(screen + 1);
            break;
        }
    }

    /**
     * Draws every screen except the board. A screen with a command kind gets a background, the
     * soft-key bar, a title sprite, a body drawn according to its kind, a border, scroll arrows
     * and soft-key sprites. Any other screen is either a splash image or one of the full-screen
     * panels for screens 14 and 15. Exceptions thrown while drawing a body are caught, and the
     * rest of the frame is still drawn.
     */
    private void drawMenus(Graphics g)
    {
        if((currentCommand & 0xf) != 0)
        {
            boolean bottom = false;
            boolean top = false;
            g.setClip(0, 0, 208, 208);
            g.setColor(palette[2]);
            g.fillRect(0, 0, 208, 208);
            g.setColor(palette[4]);
            g.fillRect(0, 208 - (sizes[12][1] + 8), 208, sizes[12][1] + 8);
            if(iconImages[8] != null)
                drawSprite(g, iconImages[8], 0, sizes[11][0], sizes[11][1], 104 - sizes[11][0] / 2, 6 + (sizes[11][1] + 4) / 2 - sizes[11][1] / 2, 20);
            switch(currentCommand & 0xf)
            {
            default:
                break;

            case 1:
              try
              {
                if(ready && wrappedLines != null)
                {
                    // The text box is drawn as a shadow offset by 3 pixels, an outline, and an
                    // inner fill 1 pixel smaller on every side.
                    int dispY = 6 + (sizes[11][1] + 4);
                    g.setClip(0, 0, 208, 208);
                    g.setColor(palette[16]);
                    g.fillRect(6, 6 + (sizes[11][1] + 4) + 3, 196 - (sizes[15][0] / 2 + 2 - 6) + 3, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6));
                    g.setColor(palette[11]);
                    g.fillRect(6, 6 + (sizes[11][1] + 4), 196 - (sizes[15][0] / 2 + 2 - 6), 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6));
                    g.setColor(palette[13]);
                    g.fillRect(7, 6 + (sizes[11][1] + 4) + 1, 196 - (sizes[15][0] / 2 + 2 - 6) - 2, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6) - 2);
                    g.setFont(fonts[5]);
                    g.setColor(palette[19]);
                    // The loop pre-increments i from scrollTop - 1, so the first line shown is
                    // scrollTop; it reads element i + 1 because element 0 is the title.
                    int i = scrollTop - 1;
                    int drawnRows = 0;
                    dispY += 3;
                    while(++i + 1 < wrappedLines.size() && drawnRows < visibleRows) 
                    {
                        String item = wrappedLines != null && i + 1 < wrappedLines.size() ? (String)textTable.elementAt(((Integer)wrappedLines.elementAt(i + 1)).intValue()) : "null";
                        g.drawString(item, 9, dispY + 1, 20);
                        dispY += fonts[5].getHeight() + 5;
                        drawnRows++;
                    }
                    // Shows the down arrow when lines remain after the last one drawn, and the up
                    // arrow once the text has scrolled.
                    if(i < wrappedLines.size() - 1)
                        bottom = true;
                    if(selectedIndex > 0)
                        top = true;
                }
              }
              catch(Exception e) { }
              break;

            case 2:
              try
              {
                if(!ready || itemLabels == null)
                    break;
                g.setColor(palette[3]);
                // A 30-pixel strip on the left sits behind the selection arrows.
                g.fillRect(6, 6 + (sizes[11][1] + 4), 30, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4));
                int dispY = 6 + (sizes[11][1] + 4);
                int i = scrollTop - 1;
                if(itemLabels == null)
                    return;
                for(int drawnRows = 0; drawnRows < visibleRows; drawnRows++)
                {
                    i++;
                    if(i + 1 >= itemLabels.size())
                        break;
                    g.setColor(palette[16]);
                    g.fillRect(36, dispY + 3, (196 - (sizes[15][0] / 2 + 2) - 6) + 3 - 30, fonts[1].getHeight() + 2 + 4 + 3);
                    g.setColor(palette[17]);
                    g.fillRect(6, dispY + 3, 30, fonts[1].getHeight() + 2 + 4 + 3);
                    String item = itemLabels != null && i + 1 < itemLabels.size() ? (String)textTable.elementAt(((Integer)itemLabels.elementAt(i + 1)).intValue()) : "null";
                    // The selected row gets an outline, a highlight, an inner fill, three arrow
                    // sprites and a scrolling label; other rows get a plain frame and a label that
                    // does not scroll.
                    if(i == selectedIndex)
                    {
                        g.setColor(palette[11]);
                        g.fillRect(6, dispY, 196 - (sizes[15][0] / 2 + 2) - 6, fonts[1].getHeight() + 2 + 4 + 3);
                        g.setColor(palette[12]);
                        g.fillRect(6, dispY + 1, 196 - (sizes[15][0] / 2 + 2) - 6 - 1, fonts[1].getHeight() + 2 + 4 + 3 - 2);
                        g.setColor(palette[9]);
                        g.fillRect(8, dispY + 1 + 2, 196 - (sizes[15][0] / 2 + 2) - 6 - 1 - 4, fonts[1].getHeight() + 2 + 4 + 3 - 2 - 4);
                        if(iconImages[11] != null)
                        {
                            Image arrow = iconImages[11];
                            int arrowsX = 6 + (196 - (sizes[15][0] / 2 + 2) - 6) - (sizes[14][0] * 3) / 4;
                            int arrowsY = dispY + (fonts[1].getHeight() + 2 + 4 + 3) / 2 - sizes[14][1] / 2;
                            // Each arrow is placed half a sprite width after the previous one; the
                            // first is shifted by wobble, the second by twice wobble and the third
                            // by three times wobble, so the group spreads and closes as wobble
                            // swings.
                            int arrowsX2 = arrowsX - wobble;
                            drawSprite(g, arrow, 0, sizes[14][0], sizes[14][1], arrowsX2, arrowsY, 20);
                            arrowsX2 += sizes[14][0] / 2 - wobble;
                            drawSprite(g, arrow, 0, sizes[14][0], sizes[14][1], arrowsX2, arrowsY, 20);
                            arrowsX2 += sizes[14][0] / 2 - wobble;
                            drawSprite(g, arrow, 0, sizes[14][0], sizes[14][1], arrowsX2, arrowsY, 20);
                            wobble += wobbleStep;
                            if(wobble > 1)
                            {
                                wobble = 1;
                                wobbleStep *= -1;
                            } else
                            if(wobble < -1)
                            {
                                wobble = -1;
                                wobbleStep *= -1;
                            }
                        }
                        // The clip width reduces to W - 27, where W is 188 minus half the corner
                        // sprite width; with a 20-pixel sprite W is 178 and the label box is 151
                        // pixels wide starting at x 27.
                        drawTimedText(g, item, fonts[1], 27, dispY + 1 + (fonts[1].getHeight() + 2 + 4 + 3 - fonts[1].getHeight()) / 2 - 3, 20, palette[10], 27, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - (27 + (196 - (sizes[15][0] / 2 + 2) - 6) - (6 + (196 - (sizes[15][0] / 2 + 2) - 6))), fonts[1].getHeight() + 2 + 4 + 3, true, 2, 0);
                    } else
                    {
                        g.setColor(palette[15]);
                        g.fillRect(6, dispY, 196 - (sizes[15][0] / 2 + 2) - 6, fonts[1].getHeight() + 2 + 4 + 3);
                        g.setColor(palette[13]);
                        g.fillRect(6, dispY + 1, 196 - (sizes[15][0] / 2 + 2) - 6 - 1, fonts[1].getHeight() + 2 + 4 + 3 - 2);
                        drawTimedText(g, item, fonts[1], 27, dispY + 1 + (fonts[1].getHeight() + 2 + 4 + 3 - fonts[1].getHeight()) / 2 - 3, 20, palette[14], 27, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - (27 + (196 - (sizes[15][0] / 2 + 2) - 6) - (6 + (196 - (sizes[15][0] / 2 + 2) - 6))), fonts[1].getHeight() + 2 + 4 + 3, false, 2, 0);
                    }
                    dispY += fonts[1].getHeight() + 2 + 4 + 3 + 5;
                }

                // More items lie below while selectedIndex is before the last item, which is at
                // itemLabels.size() - 2 because the size includes the title.
                if(selectedIndex < itemLabels.size() - 2)
                    bottom = true;
                if(selectedIndex > 0)
                    top = true;
              }
              catch(Exception e) { }
              break;

            case 5:
              try
              {
                Vector list = itemLabels;
                if(!ready || list == null || optionTexts == null)
                    break;
                g.setClip(0, 0, 208, 208);
                g.setColor(palette[16]);
                g.fillRect(6, 6 + (sizes[11][1] + 4) + 3, 196 - (sizes[15][0] / 2 + 2) - 6 + 3, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6));
                g.setColor(palette[11]);
                g.fillRect(6, 6 + (sizes[11][1] + 4), 196 - (sizes[15][0] / 2 + 2) - 6, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6));
                g.setColor(palette[13]);
                g.fillRect(7, 6 + (sizes[11][1] + 4) + 1, 196 - (sizes[15][0] / 2 + 2) - 6 - 2, 208 - (sizes[12][1] + 8) - 12 - (sizes[11][1] + 4) - (sizes[15][1] / 2 + 2 - 6) - 2);
                int dispY = 6 + (sizes[11][1] + 4);
                int i = scrollTop - 1;
                int drawnRows = 0;
                dispY += 3;
                // Each option draws its label row, then below it a value box (type 0) or a bar
                // showing settings[option] out of 100 (type 1). The option index taken from
                // itemValues also indexes settings.
                while(++i + 1 < list.size() && drawnRows < visibleRows) 
                {
                    int option = ((Integer)itemValues.elementAt(i)).intValue() >> 14 & 0xff;
                    String item = list != null && i + 1 < list.size() ? (String)textTable.elementAt(((Integer)list.elementAt(i + 1)).intValue()) : "null";
                    drawTimedText(g, item, fonts[1], 27, dispY + (fonts[5].getHeight() + 5 - fonts[1].getHeight()) / 2, 20, palette[20], 27, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - (27 + (196 - (sizes[15][0] / 2 + 2) - 6) - (6 + (196 - (sizes[15][0] / 2 + 2) - 6))), fonts[1].getHeight() + 2 + 4 + 3, true, 2, 0);
                    dispY += fonts[1].getHeight() + 3;
                    drawnRows++;
                    if(i == selectedIndex)
                    {
                        if(optionValues[option][0] == 0)
                        {
                            g.setColor(palette[23]);
                            g.fillRect(6, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6, fonts[1].getHeight() + 2 + 4 + 3);
                            g.setColor(palette[21]);
                            g.fillRect(7, dispY + 1, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - 2, fonts[1].getHeight() + 2 + 4 + 3 - 2);
                        } else
                        if(optionValues[option][0] == 1)
                            drawProgressBar(g, 42, dispY - 1, 112, g.getFont().getHeight(), settings[option], 100);
                    } else
                    if(optionValues[option][0] == 0)
                    {
                        g.setColor(palette[26]);
                        g.fillRect(6, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6, fonts[1].getHeight() + 2 + 4 + 3);
                        g.setColor(palette[24]);
                        g.fillRect(7, dispY + 1, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - 2, fonts[1].getHeight() + 2 + 4 + 3 - 2);
                    } else
                    if(optionValues[option][0] == 1)
                        drawProgressBar(g, 42, dispY - 1, 112, g.getFont().getHeight(), settings[option], 100);
                    // The value label is skipped when the stored setting has no matching choice;
                    // since choices start at index 1, setting s shows choice 1 + s.
                    if(settings[option] + 1 >= optionValues[option].length)
                        continue;
                    if(optionValues[option][0] == 0)
                    {
                        String current = (new StringBuffer()).append("<").append((String)optionTexts.elementAt(optionValues[option][1 + settings[option]])).append(">").toString();
                        if(i == selectedIndex)
                            drawTimedText(g, current, fonts[2], 27, dispY + (fonts[1].getHeight() + 2 + 4 + 3 - fonts[1].getHeight()) / 2, 20, palette[22], 27, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - (27 + (196 - (sizes[15][0] / 2 + 2) - 6) - (6 + (196 - (sizes[15][0] / 2 + 2) - 6))), fonts[1].getHeight() + 2 + 4 + 3, true, 2, 0);
                        else
                            drawTimedText(g, current, fonts[2], 27, dispY + (fonts[1].getHeight() + 2 + 4 + 3 - fonts[1].getHeight()) / 2, 20, palette[25], 27, dispY, 196 - (sizes[15][0] / 2 + 2) - 6 - 6 - (27 + (196 - (sizes[15][0] / 2 + 2) - 6) - (6 + (196 - (sizes[15][0] / 2 + 2) - 6))), fonts[1].getHeight() + 2 + 4 + 3, false, 2, 0);
                    }
                    dispY += fonts[1].getHeight() + 2 + 4 + 3 + 5;
                }
                if(selectedIndex < list.size() - 2)
                    bottom = true;
                if(selectedIndex > 0)
                    top = true;
              }
              catch(Exception e) { }
              break;
            }
            // The frame is a 6-pixel border in palette[5] around the content area above the
            // soft-key bar, plus a 1-pixel inner line in palette[6] set 2 pixels in.
            g.setColor(palette[5]);
            g.fillRect(0, 0, 208, 6);
            g.fillRect(0, 208 - (sizes[12][1] + 8) - 6, 208, 6);
            g.fillRect(0, 0, 6, 208 - (sizes[12][1] + 8));
            g.fillRect(208 - 6, 0, 6, 208 - (sizes[12][1] + 8));
            g.setColor(palette[6]);
            g.fillRect(2, 2, 208 - 4, 1);
            g.fillRect(2, 208 - (sizes[12][1] + 8) - 3, 208 - 4, 1);
            g.fillRect(2, 2, 1, 208 - (sizes[12][1] + 8) - 4);
            g.fillRect(205, 2, 1, 208 - (sizes[12][1] + 8) - 4);
            // The corner sprite sits at the bottom right of the content area; its size also shapes
            // the list widths above.
            if(iconImages[12] != null)
                drawSprite(g, iconImages[12], 0, sizes[15][0], sizes[15][1], 208 - sizes[15][0], 208 - (sizes[12][1] + 8) - sizes[15][1], 20);
            if(iconImages[10] != null)
            {
                Image arrow = iconImages[10];
                if(bottom)
                {
                    int arrowX = 6 + (98 - sizes[13][0]);
                    int arrowY = 6 + (208 - (sizes[12][1] + 8) - 12) - sizes[13][1] / 2 - 6;
                    drawSprite(g, arrow, 0, sizes[13][0], sizes[13][1], arrowX, arrowY, 20);
                }
                if(top)
                {
                    int arrowY = 6 + (208 - (sizes[12][1] + 8) - 12) - sizes[13][1] / 2 - 6;
                    drawSprite(g, arrow, 1, sizes[13][0], sizes[13][1], 104, arrowY, 20);
                }
            }
            // Soft-key sprite frames are read from bit 14 upward of the stored soft-key value.
            if(softKeys != null && iconImages[9] != null)
            {
                Image arrow = iconImages[9];
                if(softLeftIndex > -1)
                    drawSprite(g, arrow, ((Integer)softKeys.elementAt(softLeftIndex)).intValue() >> 14, sizes[12][0], sizes[12][1], 6, 208 - (sizes[12][1] + 8) + (sizes[12][1] + 8) / 2 - sizes[12][1] / 2, 20);
                if(softRightIndex > -1)
                    drawSprite(g, arrow, ((Integer)softKeys.elementAt(softRightIndex)).intValue() >> 14, sizes[12][0], sizes[12][1], (208 - sizes[12][0]) - 6, 208 - (sizes[12][1] + 8) + (sizes[12][1] + 8) / 2 - sizes[12][1] / 2, 20);
            }
        } else
        {
            switch(screen)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Splash screens are filled with palette[1] for screen 5 and palette[0] for the
                // others, with the loaded image centred (anchor 3 = HCENTER | VCENTER).
                if(screen == 5)
                    g.setColor(palette[1]);
                else
                    g.setColor(palette[0]);
                g.fillRect(0, 0, 208, 208);
                if(background != null)
                    g.drawImage(background, 208 / 2, 208 / 2, 3);
                break;

            case 14:
            case 15:
                drawMenuScreen(g, screen);
                break;
            }
        }
    }

    /**
     * On the board screen, only stages 201-205, 208, 209 and 212 draw here.
     */
    private void drawGameScreen(Graphics g)
    {
        switch(screen)
        {
        case 13:
            switch(stage)
            {
            case 201: 
            case 202: 
            case 203: 
            case 204: 
            case 205: 
            case 208: 
            case 209: 
            case 212: 
                drawBoard(g);
                break;
            }
            break;
        }
    }

    /**
     * Sends keys to the board handler on screen 13 and to the menu handler everywhere else.
     */
    public void dispatchKey(int code)
    {
        if(screen == 13)
            handleBoardKey(code);
        else
            handleMenuKey(code);
    }

    public void onSpecialKey(int code)
    {
        if(screen == 13 && pendingKey == code)
        {
        }
    }

    public void onNonBoardKey(int code)
    {
        if(screen != 13)
            handleMenuKey(code);
    }

    /**
     * On splash screens any key skips straight to loading. Screen 14 handles its two soft keys
     * itself. Other screens run the command of the left (-6) or right (-7) soft key unless that
     * command id is 100. Remaining keys move the selection or change options according to the
     * screen kind.
     */
    private void handleMenuKey(int code)
    {
        switch(screen)
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            switchScreen(6, true);
            return;

        case 14:
            switch(code)
            {
            case -6: 
                // The left key saves the game to store 4 (two players) or 3 (one player) and
                // returns to screen 6. A finished game (stage 205) deletes its save instead,
                // except a two-player tie, which is saved.
                if(twoPlayer)
                {
                    if(stage == 205 && matchesP1 != matchesP2)
                        deleteRecord(4);
                    else
                        saveGame(4);
                } else
                if(stage == 205)
                    deleteRecord(3);
                else
                {
                    elapsedTime += runningDelta;
                    saveGame(3);
                }
                setScreen(6);
                return;

            // The right key returns to the board, restarts the clock unless the game is over, and
            // in sound mode 2 restarts a random track.
            case -7: 
                redrawMode = 0;
                if(stage != 205)
                    startTimer();
                setScreen(13);
                if(settings[2] == 2 && !paused)
                {
                    sound.stopAll();
                    sound.play(randomRange(8, 10));
                }
                return;
            }
            break;
        }
        switch(code)
        {
        case -7: 
            // A soft key whose command id is 100 does nothing here.
            if(softRightIndex > -1 && softKeys != null && (((Integer)softKeys.elementAt(softRightIndex)).intValue() & 0x3ff) != 100)
            {
                handleCommand(((Integer)softKeys.elementAt(softRightIndex)).intValue() & 0x3fff, false);
                return;
            }
            break;

        case -6: 
            if(softLeftIndex > -1 && softKeys != null && (((Integer)softKeys.elementAt(softLeftIndex)).intValue() & 0x3ff) != 100)
            {
                handleCommand(((Integer)softKeys.elementAt(softLeftIndex)).intValue() & 0x3fff, false);
                return;
            }
            break;
        }
        int option;
        switch(currentCommand & 0xf)
        {
        case 1:
            // Text screens scroll one line per key, and selectedIndex is also the first line
            // shown. Scrolling down stops once the last line is at the bottom: with 20 lines and 8
            // rows, at selectedIndex 12.
            switch(code)
            {
            case -1:
            case Canvas.KEY_NUM2:
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    scrollTop = selectedIndex;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if(selectedIndex < itemCount - visibleRows)
                {
                    selectedIndex++;
                    scrollTop = selectedIndex;
                }
                break;
            }
            break;

        case 2:
            switch(code)
            {
            case -1:
            case Canvas.KEY_NUM2:
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    redrawMode = 2;
                    if(selectedIndex < scrollTop)
                        scrollTop = selectedIndex;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if(selectedIndex < itemCount - 1)
                {
                    selectedIndex++;
                    redrawMode = 2;
                    // Keeps the selection visible: with 4 visible rows and top 0, moving from item
                    // 3 to item 4 sets top to 1.
                    if(selectedIndex - scrollTop >= visibleRows)
                        scrollTop = (selectedIndex - visibleRows) + 1;
                }
                break;

            case -5:
            case Canvas.KEY_NUM5:
                if(itemValues != null)
                    handleCommand(((Integer)itemValues.elementAt(selectedIndex)).intValue() & 0x3fff, false);
                break;
            }
            break;

        case 5:
            switch(code)
            {
            case -2:
            case Canvas.KEY_NUM8:
                if(selectedIndex < itemCount - 1)
                {
                    redrawMode = 1;
                    selectedIndex++;
                    if(selectedIndex - scrollTop >= visibleRows)
                        scrollTop = (selectedIndex - visibleRows) + 1;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if(selectedIndex > 0)
                {
                    redrawMode = 1;
                    selectedIndex--;
                    if(selectedIndex < scrollTop)
                        scrollTop = selectedIndex;
                }
                break;

            // Left steps an option back. Label cycles wrap to the last choice (array length - 2,
            // because element 0 is the type); values drop by 10 and stop at 0. With three labels
            // the array has length 4, so a setting of 0 wraps to 2.
            case -3:
            case Canvas.KEY_NUM4:
                option = ((Integer)itemValues.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
                if(optionValues != null)
                    if(option < optionValues.length)
                        if(optionValues[option] != null)
                        {
                            redrawMode = 2;
                            if(optionValues[option][0] == 0)
                            {
                                if(settings[option] - 1 < 0)
                                    settings[option] = (byte)((optionValues[option].length - 1) - 1);
                                else
                                    settings[option]--;
                            } else
                            if(optionValues[option][0] == 1)
                                if(settings[option] - 10 > 0)
                                    settings[option] = (byte)(settings[option] - 10);
                                else
                                    settings[option] = 0;
                        }
                break;

            // Right and select step an option forward. Label cycles wrap to 0 after the last
            // choice; values rise by 10 and stop at 100.
            case -4:
            case Canvas.KEY_NUM6:
            case -5:
            case Canvas.KEY_NUM5:
                option = ((Integer)itemValues.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
                if(optionValues != null)
                    if(option < optionValues.length)
                        if(optionValues[option] != null)
                        {
                            redrawMode = 2;
                            if(optionValues[option][0] == 0)
                            {
                                if(settings[option] + 1 + 1 >= optionValues[option].length)
                                    settings[option] = 0;
                                else
                                    settings[option]++;
                            } else
                            if(optionValues[option][0] == 1)
                                if(settings[option] + 10 < 100)
                                    settings[option] = (byte)(settings[option] + 10);
                                else
                                    settings[option] = 100;
                        }
                break;
            }
            break;
        }
    }

    /**
     * Handles keys on the board. The right soft key (-7) leaves for screen 14 and key 0 pauses;
     * both act before the busy check. Other keys are dropped while busy or during a flip, resume
     * play when paused, confirm a shown pair in stage 209, or else move the cursor and drive a
     * turn through stages 201, 202, 203, 204 and 207.
     */
    private void handleBoardKey(int key)
    {
        switch(key)
        {
        case -7: 
            // In one-player games the running interval is added to elapsedTime before stopTimer
            // zeroes it.
            if(!twoPlayer)
            {
                elapsedTime += runningDelta;
                stopTimer();
            }
            sound.stopAll();
            redrawMode = 0;
            setScreen(14);
            return;

        case Canvas.KEY_NUM0:
            if(!paused)
            {
                suspendGame(true);
                return;
            }
            break;
        }
        // Keys are ignored while busy, and while a card is flipping unless the flip-up has already
        // finished (flipPending).
        if(busy || flipState != 0 && !flipPending)
            return;
        // While paused, any key only resumes play: sound mode 2 restarts a random track, and the
        // clock restarts unless the game is over.
        if(screen == 13 && paused)
        {
            paused = false;
            if(settings[2] == 2)
            {
                sound.stopAll();
                sound.play(randomRange(8, 10));
            }
            if(stage != 205)
            {
                timerRunning = true;
                startTime = System.currentTimeMillis();
            }
            redrawMode = 0;
            return;
        }
        // Stage 209 shows the picked pair until a key is pressed. A match removes both cards (-1)
        // and ends the game when none remain. A mismatch starts the flip-back from frame 3, which
        // onTick finishes by turning both cards face down.
        if(stage == 209 && !paused)
        {
            blinking = false;
            if(lastResult == 1)
            {
                board[firstRow][firstCol] = -1;
                board[secondRow][secondCol] = -1;
                int remaining = 0;
                for(int row = 0; row < rows; row++)
                    for(int col = 0; col < cols; col++)
                        if(board[row][col] > -1)
                            remaining++;

                if(remaining == 0)
                {
                    boardCleared = true;
                    flipState = 0;
                    elapsedTime += runningDelta;
                    stopTimer();
                    setStage(205);
                    return;
                }
                setStage(201);
            } else
            {
                flipStage = 3;
                flipState = -1;
                setStage(201);
            }
            return;
        }
        if(stage == 214)
            setStage(209);
        // After a flip, on the result screen, or before a rematch, only select keys continue.
        if(flipPending || stage == 212 || stage == 205)
            switch(key)
            {
            default:
                return;

            case -5: 
            case Canvas.KEY_NUM5:
                break;
            }
        switch(key)
        {
        default:
            break;

        case -2:
        case Canvas.KEY_NUM8:
            if(cursorRow < rows - 1)
                cursorRow++;
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if(cursorRow > 0)
                cursorRow--;
            break;

        case -4:
        case Canvas.KEY_NUM6:
            if(cursorCol < cols - 1)
                cursorCol++;
            break;

        case -3:
        case Canvas.KEY_NUM4:
            if(cursorCol > 0)
                cursorCol--;
            break;

        case -5:
        case Canvas.KEY_NUM5:
            if(stage == 201)
            {
                // A card can be picked only when it is face down and still present. markCard has
                // raised the first pick above pairTypes, so the same card cannot also be the
                // second pick.
                if(board[cursorRow][cursorCol] >= pairTypes || board[cursorRow][cursorCol] == -1)
                    return;
                flipState = 1;
                firstRow = cursorRow;
                firstCol = cursorCol;
                busy = true;
                setStage(202);
                break;
            }
            // Stages 202 and 204 wait for a confirming select after a card has turned up.
            if(stage == 202)
            {
                setStage(203);
                break;
            }
            if(stage == 203)
            {
                if(board[cursorRow][cursorCol] >= pairTypes || board[cursorRow][cursorCol] == -1)
                    return;
                flipState = 1;
                secondRow = cursorRow;
                secondCol = cursorCol;
                busy = true;
                setStage(204);
                break;
            }
            if(stage == 204)
            {
                setStage(207);
                break;
            }
            if(stage == 205)
            {
                flipPending = false;
                // A two-player tie resets the match counts and moves to stage 212; the next select
                // there deals a new board through resetBoard.
                if(twoPlayer && matchesP1 == matchesP2)
                {
                    matchesP1 = 0;
                    matchesP2 = 0;
                    setStage(212);
                    break;
                }
                sound.stopAll();
                setScreen(6);
                break;
            }
            if(stage == 212)
            {
                resetBoard();
                setStage(201);
            }
            break;
        }
        if(!paused)
            pendingKey = 0;
    }

    private void tickIdle()
    {
    }

    /**
     * Stops the sound and the clock, keeping the time played so far, and sets paused, which
     * drawBoard and handleBoardKey check.
     */
    private void suspendGame(boolean flag)
    {
        sound.stopAll();
        elapsedTime += runningDelta;
        stopTimer();
        paused = true;
    }

    /**
     * Reduces a random int modulo n; n must be positive.
     */
    public static int randomBelow(int n)
    {
        return Math.abs(rng.nextInt()) % n;
    }

    /**
     * Returns a value in the inclusive range between a and b, accepted in either order;
     * randomRange(8, 10) has span 3 and yields 8, 9 or 10.
     */
    public static int randomRange(int a, int b)
    {
        if(b < a)
        {
            int t = a;
            a = b;
            b = t;
        }
        int span = Math.abs(b - a + 1);
        if(span == 0)
            return 0;
        return a + Math.abs(rng.nextInt()) % span;
    }

    /**
     * Stack heights for the two-player result, with each pair found worth 2 cells. If both totals
     * fit in maxStack they are used as they are. Otherwise the leader gets maxStack and the other
     * total is reduced by itself divided by gain. With maxStack 10 and 8 pairs against 4, gain is
     * 16 / 6 = 2, so the leader gets 10 and the other gets 8 - 8 / 2 = 4.
     */
    public int computeBarPos(int who)
    {
        int result;
        if(maxStack >= matchesP1 * 2 && maxStack >= matchesP2 * 2)
        {
            result = who != 1 ? matchesP2 * 2 : matchesP1 * 2;
        } else
        {
            if(matchesP1 > matchesP2)
            {
                int gain = (matchesP1 * 2) / (matchesP1 * 2 - maxStack);
                result = who != 1 ? matchesP2 * 2 - (matchesP2 * 2) / gain : maxStack;
            } else
            {
                int gain = (matchesP2 * 2) / (matchesP2 * 2 - maxStack);
                result = who != 1 ? maxStack : matchesP1 * 2 - (matchesP1 * 2) / gain;
            }
        }
        return result;
    }

    /**
     * Cells are stacked 2 pixels apart, so a column of height h holds (h - imageHeight / 2) / 2
     * cells; h of 100 with 20-pixel cells gives 45.
     */
    public int stackCapacity(int height)
    {
        return (height - imageHeight / 2) / 2;
    }

    /**
     * Starts a fresh interval; elapsedTime is left untouched, so earlier intervals still count.
     */
    public void startTimer()
    {
        startTime = System.currentTimeMillis();
        runningDelta = 0L;
        timerRunning = true;
    }

    /**
     * Discards the running interval; callers add runningDelta to elapsedTime first.
     */
    public void stopTimer()
    {
        startTime = 0L;
        runningDelta = 0L;
        timerRunning = false;
    }

    /**
     * Derives the panel and stack layout from sprite sizes. The panel height is the player icon
     * height + 2. infoY is 5 pixels for every full 100 pixels of the height above the panel, so
     * 178 gives 5. maxStack is what fits between the panel, the banner and the gaps.
     */
    public void computeLayout()
    {
        topBarHeight = (short)(sizes[5][1] + 2);
        boxY = (208 - topBarHeight - imageHeight) - 5;
        infoY = ((208 - topBarHeight) / 100) * 5;
        maxStack = stackCapacity(208 - (topBarHeight + 5 + infoY + sizes[8][1]));
        scoreX = (((sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2) + 1) - imageWidth) / 2;
    }

    /**
     * Prepares a level from the continue screens: screen 24 loads the one-player save and screen
     * 25 the two-player save. Flip state and boardCleared are then set from the restored
     * nextStage, and the grid is centred and the layout recomputed.
     */
    public void startLevel()
    {
        blinking = false;
        busy = true;
        if(screen == 24)
            loadSavedGame(3);
        else
        if(screen == 25)
            loadSavedGame(4);
        // A game saved mid-flip (stage 202 or 204) keeps its flip frames; any other saved stage
        // restarts the flip animation state.
        if(nextStage != 202 && nextStage != 204)
        {
            flipTimer = 1;
            flipStage = 1;
        }
        if(!twoPlayer)
        {
            boardCleared = false;
        } else
        {
            // A restored two-player game at the rematch (212) or result (205) stage starts with
            // the board treated as cleared; stage 205 also restarts the stack animation.
            if(nextStage == 212)
                boardCleared = true;
            else
            if(nextStage == 205)
            {
                boardCleared = true;
                flipState = 0;
                animating = true;
                tickCount = 1;
            } else
            {
                boardCleared = false;
            }
        }
        gridX = 0;
        gridY = topBarHeight;
        centerBoard();
        computeLayout();
        busy = false;
    }

    /**
     * Per-game setup: picks a random cell variant and loads "/cell_NN.png" (two digits for values
     * below 10), then picks a background and reads the cell sizes. Finally it computes the level
     * sizes from the cells that fit on screen and the layout.
     */
    public void newGame()
    {
        busy = true;
        flipTimer = 1;
        lastResult = -1;
        flipState = 0;
        flipStage = 1;
        cardValue = 0;
        cellVariant = randomBelow(cellVariants);
        try
        {
            cellImage = Image.createImage((new StringBuffer()).append("/cell_").append(cellVariant >= 10 ? "" : "0").append(cellVariant).append(".png").toString());
        }
        catch(Exception e) { }
        firstRow = -1;
        firstCol = -1;
        secondRow = -1;
        secondCol = -1;
        gridX = 0;
        gridY = topBarHeight;
        loadBackground();
        loadCellImage(cellVariants);
        computeLevelSizes(computeVisibleCells());
        computeLayout();
        busy = false;
    }

    /**
     * Deals a new board for the chosen level. Counts, turn and cursor are reset; a rematch (stage
     * 212) lays out with pickGridLayout, while any other stage fits cellTotal cards with fitGrid.
     * The cards are then shuffled and the grid centred.
     */
    public void resetBoard()
    {
        busy = true;
        flipPending = false;
        attempts = 0;
        attemptsP2 = 0;
        blinking = false;
        currentPlayer = 1;
        cursorRow = 0;
        cursorCol = 0;
        boardCleared = false;
        matchesP1 = 0;
        matchesP2 = 0;
        if(stage == 212)
            pickGridLayout(cellPitchX, cellPitchY);
        else
            fitGrid(cellTotal, cellPitchX, cellPitchY);
        shuffleCards(rows, cols, totalPairs);
        centerBoard();
        busy = false;
    }

    /**
     * Splits the cells that fit on screen into up to three levels. The count is first made even.
     * Level 1 has at most 10 cards, level 2 lies halfway between level 1 and the total (made
     * even), and level 3 is the total. For 36 cells: 10, then 10 + 13 = 23 made 22, then 36. For
     * 16 cells the result is 10 and 16. If every entry is 0, one level is kept.
     */
    public void computeLevelSizes(short totalCells)
    {
        short offsets[] = {
            0, 0, 0
        };
        if(totalCells % 2 != 0)
            totalCells--;
        if(totalCells > 10)
            offsets[0] = 10;
        else
            offsets[0] = totalCells;
        if(totalCells > offsets[0] && totalCells > 20)
        {
            short half = (short)((totalCells - offsets[0]) / 2);
            offsets[1] = (short)(offsets[0] + half);
            if(offsets[1] % 2 != 0)
                offsets[1]--;
            if(totalCells > offsets[1])
                offsets[2] = totalCells;
        } else
        if(totalCells <= 20)
            offsets[1] = totalCells;
        int levelCount = 0;
        for(int i = 0; i < offsets.length; i++)
            if(offsets[i] != 0)
                levelCount++;

        if(levelCount == 0)
        {
            levelCount = 1;
            offsets[0] = totalCells;
        }
        levelSizes = new int[levelCount];
        for(int i = 0; i < levelSizes.length; i++)
            levelSizes[i] = offsets[i];

    }

    /**
     * Turns a card face up by adding pairTypes; the flip-back in onTick undoes this.
     */
    public void markCard(int row, int col)
    {
        board[row][col] += pairTypes;
    }

    /**
     * Compares the two face-up picks by face id. A match scores for the current player, or for
     * player 1 in one-player games. A two-player miss passes the turn and starts the panel blink.
     * Returns 1 for a match and -1 otherwise.
     */
    public int checkPair()
    {
        int result = -1;
        busy = true;
        if(board[firstRow][firstCol] - pairTypes == board[secondRow][secondCol] - pairTypes)
        {
            if(twoPlayer)
            {
                if(currentPlayer == 1)
                    matchesP1++;
                else
                if(currentPlayer == 2)
                    matchesP2++;
            } else
            {
                matchesP1++;
            }
            result = 1;
        } else
        if(twoPlayer)
        {
            if(currentPlayer == 1)
                currentPlayer = 2;
            else
            if(currentPlayer == 2)
                currentPlayer = 1;
            blinking = true;
        }
        if(twoPlayer)
        {
            if(currentPlayer == 1)
                attempts++;
            else
            if(currentPlayer == 2)
                attemptsP2++;
        } else
        {
            attempts++;
        }
        int remaining = 0;
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
                if(board[row][col] > -1)
                    remaining++;

        if(remaining == 0)
            boardCleared = true;
        busy = false;
        return result;
    }

    /**
     * Loads the large image of the card under the cursor, first reducing a face-up value back to
     * its face id.
     */
    public void loadCardImage()
    {
        cardValue = board[cursorRow][cursorCol];
        if(cardValue >= pairTypes)
            cardValue -= pairTypes;
        try
        {
            previewImage = Image.createImage((new StringBuffer()).append("/b_card_").append(cardValue >= 10 ? "" : "0").append(cardValue).append(".png").toString());
        }
        catch(Exception e) { }
    }

    /**
     * Picks background (random + 1) mod bgCount and counts the tiles needed to cover 208 pixels,
     * rounding up; a 50-pixel tile needs 208 / 50 + 1 = 5 rows. Without an image bgWidth stays 0
     * and drawBackground fills a colour instead.
     */
    public void loadBackground()
    {
        bgIndex = (randomBelow(bgCount) + 1) % bgCount;
        try
        {
            bgImage = Image.createImage((new StringBuffer()).append("/bg_").append(bgIndex >= 10 ? "" : "0").append(bgIndex).append(".png").toString());
        }
        catch(Exception e) { }
        bgWidth = 0;
        bgHeight = 0;
        if(bgImage != null)
        {
            bgWidth = bgImage.getWidth();
            bgHeight = bgImage.getHeight();
            bgRows = 208 % bgHeight <= 0 ? 208 / bgHeight : 208 / bgHeight + 1;
            bgCols = 208 % bgWidth <= 0 ? 208 / bgWidth : 208 / bgWidth + 1;
        }
    }

    /**
     * Runs once per session: loads misc_00 to misc_15 and records their sizes at sizes[i + 3].
     * Strips that hold frames side by side have their width divided by the frame count; for
     * example, the digit strip misc_01 is divided by 10 and the player strip misc_02 by 4.
     */
    public void loadMiscImages()
    {
        if(assetsLoaded)
            return;
        cardImages = new Image[totalPairs];
        iconImages = loadImages("misc_", 16);
        for(int i = 0; i < iconImages.length; i++)
        {
            if(iconImages[i] == null)
                continue;
            sizes[i + 3][0] = (short)iconImages[i].getWidth();
            sizes[i + 3][1] = (short)iconImages[i].getHeight();
        }

        sizes[4][0] /= 10;
        sizes[5][0] /= 4;
        sizes[10][0] /= 11;
        sizes[12][0] /= 5;
        sizes[13][0] /= 2;
        sizes[18][0] /= 2;
        assetsLoaded = true;
    }

    /**
     * Loads "/<prefix>NN.png" for indexes 0 to count - 1; an image that cannot be loaded stays
     * null.
     */
    public Image[] loadImages(String prefix, int count)
    {
        Image images[] = new Image[count];
        for(int i = 0; i < count; i++)
            try
            {
                images[i] = Image.createImage((new StringBuffer()).append("/").append(prefix).append(i >= 10 ? "" : "0").append(i).append(".png").toString());
            }
            catch(Exception e) { }

        return images;
    }

    /**
     * Centres the grid. Pitches include a 1-pixel gap, so the last gap is dropped: four columns
     * with pitch 41 span 163 pixels and start at x 22.
     */
    public void centerBoard()
    {
        short totalW = (short)(cols * cellPitchX - 1);
        short totalH = (short)(rows * cellPitchY - 1);
        short startX = (short)((208 - totalW) / 2);
        short startY = (short)((208 - totalH - topBarHeight) / 2);
        gridX = startX;
        gridY = startY;
    }

    /**
     * Grows a grid one row or column at a time, toward whichever direction has more room, until it
     * holds totalCells or nothing more fits. An overshoot drops one line, and an odd product drops
     * one more. The usable height is 208 minus the player icon height minus 2. With 41-pixel
     * pitches, 178 pixels of height and 10 cards, the grid grows to 3 by 4 (12), drops to 3 by 3,
     * then to 3 by 2 for an even 6.
     */
    public void fitGrid(short totalCells, short cellPitchX, short cellPitchY)
    {
        if(totalCells < 1)
            return;
        short nRows = 1;
        short nCols = 1;
        short freeH = (short)(208 - sizes[5][1] - 2);
        boolean fin = false;
        short total;
        for(total = 1; total < totalCells && !fin; total = (short)(nRows * nCols))
        {
            short usedW = (short)(cellPitchX * nCols);
            short usedH = (short)(cellPitchY * nRows);
            short colsLeft = (short)((208 - usedW) / cellPitchX);
            if((short)((freeH - usedH) / cellPitchY) > colsLeft)
            {
                if(freeH - usedH >= cellPitchY)
                    nRows++;
                else
                    fin = true;
            } else
            if(208 - usedW >= cellPitchX)
                nCols++;
            else
                fin = true;
        }

        short usedW = (short)(cellPitchX * nCols);
        short usedH = (short)(cellPitchY * nRows);
        short colsLeft = (short)((208 - usedW) / cellPitchX);
        short rowsLeft = (short)((freeH - usedH) / cellPitchY);
        if(total > totalCells)
        {
            if(rowsLeft > colsLeft)
                nRows--;
            else
                nCols--;
        }
        usedW = (short)(cellPitchX * nCols);
        usedH = (short)(cellPitchY * nRows);
        colsLeft = (short)((208 - usedW) / cellPitchX);
        rowsLeft = (short)((freeH - usedH) / cellPitchY);
        // The grid must hold an even number of cells
        if((short)(nRows * nCols) % 2 != 0)
            if(rowsLeft >= colsLeft)
                nRows--;
            else
                nCols--;
        rows = nRows;
        cols = nCols;
        cellTotal = (short)(nRows * nCols);
    }

    /**
     * Picks a two-row layout for the rematch board from gridCounts: 18 cards as 2 by 9 first, then
     * 10, 6 and 4 cards, keeping the first that fits either way round on screen. 2 by 2 is the
     * fallback. Only two rows are tried, and each count except the last must give an odd number of
     * pairs (count mod 4 equal to 2).
     */
    public void pickGridLayout(short cellPitchX, short cellPitchY)
    {
        short yMax = (short)((208 - sizes[5][1] - 2) / cellPitchY);
        short xMax = (short)(208 / cellPitchX);
        boolean found = false;
        int level = 0;
        do
        {
            int nRows;
            for(nRows = 2; nRows <= 2 && !found; nRows++)
            {
                int nCols = gridCounts[level] / nRows;
                if(gridCounts[0] % nRows == 0 && (nRows * nCols % 4 == 2 || level == 3))
                    if(nRows <= yMax && nCols <= xMax)
                    {
                        rows = nRows;
                        cols = nCols;
                        found = true;
                    } else
                    if(nCols <= yMax && nRows <= xMax)
                    {
                        rows = nCols;
                        cols = nRows;
                        found = true;
                    }
            }

            level++;
        } while(level < gridCounts.length && !found);
        if(!found)
        {
            rows = 2;
            cols = 2;
        }
        cellTotal = (short)(rows * cols);
    }

    /**
     * Reads the cell strip "/cell_00.png", five equal frames side by side, and sets the cell size
     * and a pitch 1 pixel larger. Frame 0 is drawn for face-down cards, frames 1 to 3 during
     * flips, and frame 4 in score stacks.
     */
    public void loadCellImage(int cellStyle)
    {
        try
        {
            Image image = Image.createImage("/cell_00.png");
            imageWidth = 1;
            imageHeight = 1;
            cellPitchX = 1;
            cellPitchY = 1;
            if(image != null)
            {
                sizes[0][0] = (short)(image.getWidth() / 5);
                sizes[0][1] = (short)image.getHeight();
                imageWidth = sizes[0][0];
                imageHeight = sizes[0][1];
                cellPitchX = (short)(imageWidth + 1);
                cellPitchY = (short)(imageHeight + 1);
            }
        }
        catch(Exception e) { }
    }

    /**
     * Counts the cells that fit: rows above the panel times columns across, made even and capped
     * at two per face. With pitch 41 and a 30-pixel panel this gives 4 × 5 = 20.
     */
    public short computeVisibleCells()
    {
        visibleCells = (short)((short)((208 - topBarHeight) / cellPitchY) * (short)(208 / cellPitchX));
        if(visibleCells % 2 != 0)
            visibleCells--;
        if(visibleCells > pairTypes * 2)
            visibleCells = (short)(pairTypes * 2);
        return visibleCells;
    }

    /**
     * Counts images "/<prefix>00.png", "/<prefix>01.png" and so on, up to the first one not found.
     */
    public short countImages(String prefix)
    {
        boolean exists = true;
        short count = 0;
        try
        {
            do
            {
                if(!exists)
                    break;
                InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/").append(prefix).append(count >= 10 ? "" : "0").append(count).append(".png").toString());
                if(is == null)
                    exists = false;
                else
                    count++;
                try
                {
                    is.close();
                }
                catch(Exception e) { }
            } while(true);
            return count;
        }
        catch(Exception e)
        {
            destroyApp(true);
        }
        return 0;
    }

    /**
     * Places cardTotal distinct faces twice each on random empty cells. Faces are drawn again
     * until an unused one comes up, so cardPairs must be at least rows × cols / 2 or the loop
     * cannot end. An odd cell count leaves one cell at -1.
     */
    private void shuffleCards(int rows, int cols, int cardPairs)
    {
        int cardTotal = (rows * cols) / 2;
        board = new int[rows][cols];
        boolean used[] = new boolean[cardPairs];
        for(int col = 0; col < cols; col++)
            for(int row = 0; row < rows; row++)
                board[row][col] = -1;

        for(int i = 0; i < cardTotal; i++)
        {
            int pair;
            do
                pair = randomBelow(cardPairs);
            while(used[pair]);
            used[pair] = true;
            for(int j = 0; j < 2; j++)
            {
                int row;
                int col;
                do
                {
                    row = randomBelow(rows);
                    col = randomBelow(cols);
                } while(board[row][col] != -1);
                board[row][col] = pair;
            }

        }

    }

    /**
     * Draws the cursor sprite 1 pixel outside the cell, or two nested rectangles when that sprite
     * is absent.
     */
    private void drawCursor(Graphics g)
    {
        if(iconImages[6] != null)
        {
            drawSprite(g, iconImages[6], 0, sizes[9][0], sizes[9][1], gridX + cursorCol * cellPitchX - 1, gridY + cursorRow * cellPitchY - 1, 20);
        } else
        {
            g.setColor(palette[50]);
            g.drawRect(gridX + cursorCol * cellPitchX, gridY + cursorRow * cellPitchY, imageWidth - 1, imageHeight - 1);
            g.setColor(palette[53]);
            g.drawRect(gridX + cursorCol * cellPitchX + 1, gridY + cursorRow * cellPitchY + 1, imageWidth - 3, imageHeight - 3);
        }
    }

    /**
     * Tiles the background from the top left, or fills a solid colour when there is no background.
     * Once the board is cleared, the banner sprite is centred at infoY.
     */
    private void drawBackground(Graphics g)
    {
        if(bgWidth != 0)
        {
            for(int row = 0; row < bgRows; row++)
            {
                for(int col = 0; col < bgCols; col++)
                    g.drawImage(bgImage, bgWidth * col, bgHeight * row, 20);

            }

        } else
        {
            g.setColor(palette[44]);
            g.fillRect(0, 0, 208, 208);
        }
        if(boardCleared && iconImages[5] != null)
        {
            int x = (208 - sizes[8][0]) / 2;
            drawSprite(g, iconImages[5], 0, sizes[8][0], sizes[8][1], x, infoY, 20);
        }
    }

    /**
     * Centres the large card preview above the panel and frames it with a 5-pixel border; a
     * negative y is mirrored so the image stays on screen.
     */
    private void drawPreview(Graphics g)
    {
        int w = previewImage.getWidth();
        int h = previewImage.getHeight();
        int x = (208 - w) / 2;
        int y = (208 - h - topBarHeight) / 2;
        if(y < 0)
            y *= -1;
        g.drawImage(previewImage, x, y, 20);
        drawFrameBorder(g, palette[42], x, y, w, h, 5);
    }

    /**
     * Message 12 is centred on its own; messages 58 and 59 get string 87 on the line above, both
     * centred on x 104.
     */
    private void drawTitle(Graphics g, int msgId)
    {
        g.setFont(fonts[3]);
        int y = 0;
        if(msgId == 12)
            y = (208 - fonts[3].getHeight()) / 2;
        else
        if(msgId == 58 || msgId == 59)
        {
            y = 103 - fonts[3].getHeight();
            drawOutlinedText(g, getString(87), 104, y, palette[46], palette[45], 17);
            y += fonts[3].getHeight() + 2;
        }
        drawOutlinedText(g, getString(msgId), 104, y, palette[46], palette[45], 17);
    }

    /**
     * One-player result: attempts and time. The time wraps at an hour and shows as two-digit
     * minutes and seconds, so 125000 ms gives "02 : 05".
     */
    private void drawStats(Graphics g)
    {
        int minutes = (int)(elapsedTime % 3600000L / 60000L);
        int seconds = (int)((elapsedTime % 3600000L) % 60000L / 1000L);
        int minSplit[] = splitDigits(minutes);
        String minStr = (new StringBuffer()).append("").append(minSplit[0]).append(minSplit[1]).toString();
        int secSplit[] = splitDigits(seconds);
        String elapsed = (new StringBuffer()).append(minStr).append(" : ").append(secSplit[0]).append(secSplit[1]).toString();
        g.setFont(fonts[3]);
        int y = (208 - fonts[3].getHeight() * 3 - 4) / 2;
        drawOutlinedText(g, getString(20), 104, y, palette[46], palette[45], 17);
        y += fonts[3].getHeight() + 2;
        drawOutlinedText(g, (new StringBuffer()).append(getString(81)).append(" ").append(attempts).toString(), 104, y, palette[46], palette[45], 17);
        y += fonts[3].getHeight() + 2;
        drawOutlinedText(g, (new StringBuffer()).append(getString(80)).append(" ").append(elapsed).toString(), 104, y, palette[46], palette[45], 17);
    }

    /**
     * Full-screen panels: 14 is the leave prompt with soft keys, 15 the loading screen with its
     * bar, 29 the paused screen. A horizontal band, at least 104 pixels or five font heights tall,
     * is centred in the area with 1-pixel lines along its edges.
     */
    private void drawMenuScreen(Graphics g, int screenId)
    {
        int bgColor = 0;
        int bandColor = 0;
        int lineColor = 0;
        int bandH = 104;
        int areaH = 208;
        switch(screenId)
        {
        case 14:
            bgColor = palette[35];
            bandColor = palette[36];
            lineColor = palette[37];
            areaH = 208 - (sizes[12][1] + 8);
            break;

        case 15:
            bgColor = palette[28];
            bandColor = palette[29];
            lineColor = palette[30];
            break;

        case 29:
            bgColor = palette[39];
            bandColor = palette[40];
            lineColor = palette[41];
            break;
        }
        g.setColor(bgColor);
        g.fillRect(0, 0, 208, 208);
        g.setColor(bandColor);
        if(fonts[6].getHeight() * 5 > 104)
            bandH = fonts[6].getHeight() * 5;
        g.fillRect(0, (areaH - bandH) / 2, 208, bandH);
        g.setColor(lineColor);
        g.fillRect(0, (areaH - bandH) / 2, 208, 1);
        g.fillRect(0, (areaH + bandH) / 2, 208, 1);
        switch(screenId)
        {
        case 14:
            drawTimedText(g, getString(68), fonts[7], 104, areaH / 2 - fonts[7].getHeight(), 33, palette[34], 7, 0, 194, areaH, true, 0, 1);
            drawTimedText(g, getString(2), fonts[7], 104, areaH / 2 + fonts[7].getHeight() * 2, 33, palette[34], 7, 0, 194, areaH, true, 0, 1);
            g.setColor(palette[4]);
            g.fillRect(0, 208 - (sizes[12][1] + 8), 208, sizes[12][1] + 8);
            if(iconImages[9] != null)
            {
                Image arrow = iconImages[9];
                drawSprite(g, arrow, 1, sizes[12][0], sizes[12][1], 6, 208 - (sizes[12][1] + 8) + (sizes[12][1] + 8) / 2 - sizes[12][1] / 2, 20);
                drawSprite(g, arrow, 0, sizes[12][0], sizes[12][1], 208 - sizes[12][0] - 6, 208 - (sizes[12][1] + 8) + (sizes[12][1] + 8) / 2 - sizes[12][1] / 2, 20);
            }
            break;

        case 15:
            drawTimedText(g, getString(60), fonts[6], 104, 104 - fonts[6].getHeight(), 33, palette[27], 7, 0, 194, 208, true, 0, 1);
            g.setColor(palette[31]);
            g.fillRect(52, 104 + fonts[6].getHeight(), 104, fonts[6].getHeight());
            g.setColor(palette[32]);
            g.fillRect(53, 104 + fonts[6].getHeight() + 1, 102, fonts[6].getHeight() - 2);
            g.setColor(palette[33]);
            // The bar is 100 pixels wide, so the percentage is also the fill width: barValue 3 of
            // barMax 4 fills 75 pixels, and values above barMax are capped.
            int barProgress = 0;
            if(barMax > 0)
            {
                int value = barValue;
                if(value > barMax)
                    value = barMax;
                barProgress = (100 * value) / barMax;
            }
            g.fillRect(54, 104 + fonts[6].getHeight() + 1 + 1, barProgress, fonts[6].getHeight() - 2 - 2);
            break;

        case 29:
            drawTimedText(g, getString(57), fonts[8], 104, 104 - fonts[8].getHeight(), 33, palette[38], 7, 0, 194, 208, true, 0, 1);
            drawTimedText(g, getString(66), fonts[8], 104, 104 + fonts[8].getHeight() * 2, 33, palette[38], 7, 0, 194, 208, true, 0, 1);
            break;
        }
    }

    /**
     * Splits a number into tens and units: 47 gives {4, 7}. Callers cap scores at 99 so both parts
     * are single digits.
     */
    private int[] splitDigits(int n)
    {
        int result[] = new int[2];
        result[0] = n / 10;
        result[1] = n % 10;
        return result;
    }

    /**
     * Draws the bottom panel for one player: icon, label, score digits and, in one-player games,
     * the timer. Free width is split into quarter gaps, and player 2's panel starts after three
     * gaps, player 1's panel and the remainder. The active player's icon uses frame 0 or 1 and the
     * other player's frame 2 or 3; blinking alternates between the two.
     */
    private void drawPlayerPanel(Graphics g, int who)
    {
        int panelX;
        int gap;
        if(twoPlayer)
        {
            panelX = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) * 2 - sizes[3][0] - 2) / 4;
            gap = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) * 2 - sizes[3][0] - 2) % 4;
        } else
        {
            panelX = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) - (sizes[10][0] * 5) - sizes[17][0] - 1 - sizes[3][0] - 2) / 4;
            gap = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) - (sizes[10][0] * 5) - sizes[17][0] - 1 - sizes[3][0] - 2) % 4;
        }
        int panelY = 208 - topBarHeight;
        int numY = 208 - sizes[4][1] - 2;
        int points[] = {
            0, 0
        };
        if(who == 1)
        {
            int score;
            if(twoPlayer)
                score = matchesP1;
            else
            {
                // One-player games show the attempts count and draw the timer to the right of the
                // panel.
                drawTimer(g, panelX * 3 + sizes[5][0] + 1 + sizes[6][0] + sizes[4][0] * 2 + 2 + 1 + gap);
                score = attempts;
            }
            if(score > 99)
                score = 99;
            points = splitDigits(score);
            if(stage != 212)
            {
                if(currentPlayer == 1)
                {
                    if(blinking)
                    {
                        if(blinkTimer / 2 > 0)
                            drawSprite(g, iconImages[2], 0, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                        else
                            drawSprite(g, iconImages[2], 2, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                    } else
                    {
                        drawSprite(g, iconImages[2], 0, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                    }
                } else
                if(currentPlayer == 2)
                    drawSprite(g, iconImages[2], 2, sizes[5][0], sizes[5][1], panelX, panelY, 20);
            } else
            {
                drawSprite(g, iconImages[2], 0, sizes[5][0], sizes[5][1], panelX, panelY, 20);
            }
        } else
        if(who == 2)
        {
            panelX = panelX * 3 + sizes[5][0] + 1 + sizes[6][0] + sizes[4][0] * 2 + 2 + 1 + gap;
            int score = matchesP2;
            if(score > 99)
                score = 99;
            points = splitDigits(score);
            if(stage != 212)
            {
                if(currentPlayer == 1)
                    drawSprite(g, iconImages[2], 3, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                else
                if(currentPlayer == 2)
                    if(blinking)
                    {
                        if(blinkTimer / 2 > 0)
                            drawSprite(g, iconImages[2], 1, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                        else
                            drawSprite(g, iconImages[2], 3, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                    } else
                    {
                        drawSprite(g, iconImages[2], 1, sizes[5][0], sizes[5][1], panelX, panelY, 20);
                    }
            } else
            {
                drawSprite(g, iconImages[2], 1, sizes[5][0], sizes[5][1], panelX, panelY, 20);
            }
        }
        if(twoPlayer)
            drawSprite(g, iconImages[3], 0, sizes[6][0], sizes[6][1], panelX + sizes[5][0] + 1, panelY, 20);
        else
            drawSprite(g, iconImages[13], 0, sizes[16][0], sizes[16][1], panelX + sizes[5][0] + 1, panelY, 20);
        drawSprite(g, iconImages[4], 0, sizes[7][0], sizes[7][1], panelX + sizes[5][0] + 1, panelY + sizes[6][1] + 1, 20);
        drawSprite(g, iconImages[1], points[0], sizes[4][0], sizes[4][1], panelX + sizes[5][0] + sizes[6][0] + 2, numY, 20);
        drawSprite(g, iconImages[1], points[1], sizes[4][0], sizes[4][1], panelX + sizes[5][0] + sizes[6][0] + 2 + sizes[4][0] + 1, numY, 20);
        // The corner sprite is hidden once the game is over.
        if(stage != 205)
            drawSprite(g, iconImages[0], 0, sizes[3][0], sizes[3][1], 208 - sizes[3][0] - 2, 208 - sizes[3][1] - 2, 20);
    }

    /**
     * Two-player result: the leader's icon blinks and each side gets a stack of cells sized by
     * computeBarPos. The stack animation ends once tickCount exceeds both heights together.
     */
    private void drawTwoPlayerPanel(Graphics g)
    {
        int panelX = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) * 2) / 4;
        int gap = (208 - (sizes[5][0] + 1 + sizes[6][0] + 2 + sizes[4][0] * 2 + 1) * 2) % 4;
        int panelY = 208 - topBarHeight;
        int stackY = boxY;
        int numY = 208 - sizes[4][1] - 2;
        int score = matchesP1;
        if(score > 99)
            score = 99;
        int points1[] = splitDigits(score);
        if(matchesP1 > matchesP2)
        {
            if(blinkTimer / 2 > 0)
                drawSprite(g, iconImages[2], 0, sizes[5][0], sizes[5][1], panelX, panelY, 20);
            else
                drawSprite(g, iconImages[2], 2, sizes[5][0], sizes[5][1], panelX, panelY, 20);
        } else
        {
            drawSprite(g, iconImages[2], 0, sizes[5][0], sizes[5][1], panelX, panelY, 20);
        }
        drawSprite(g, iconImages[3], 0, sizes[6][0], sizes[6][1], panelX + sizes[5][0] + 1, panelY, 20);
        drawSprite(g, iconImages[4], 0, sizes[7][0], sizes[7][1], panelX + sizes[5][0] + 1, panelY + sizes[6][1] + 1, 20);
        drawSprite(g, iconImages[1], points1[0], sizes[4][0], sizes[4][1], panelX + sizes[5][0] + sizes[6][0] + 2, numY, 20);
        drawSprite(g, iconImages[1], points1[1], sizes[4][0], sizes[4][1], panelX + sizes[5][0] + sizes[6][0] + 2 + sizes[4][0] + 1, numY, 20);
        int p1 = computeBarPos(1);
        drawRepeatedCell(g, p1, panelX + scoreX, stackY);
        int panelX2 = panelX * 3 + sizes[5][0] + 1 + sizes[6][0] + sizes[4][0] * 2 + 2 + 1 + gap;
        score = matchesP2;
        if(score > 99)
            score = 99;
        int points2[] = splitDigits(score);
        if(matchesP2 > matchesP1)
        {
            if(blinkTimer / 2 > 0)
                drawSprite(g, iconImages[2], 1, sizes[5][0], sizes[5][1], panelX2, panelY, 20);
            else
                drawSprite(g, iconImages[2], 3, sizes[5][0], sizes[5][1], panelX2, panelY, 20);
        } else
        {
            drawSprite(g, iconImages[2], 1, sizes[5][0], sizes[5][1], panelX2, panelY, 20);
        }
        drawSprite(g, iconImages[3], 0, sizes[6][0], sizes[6][1], panelX2 + sizes[5][0] + 1, panelY, 20);
        drawSprite(g, iconImages[4], 0, sizes[7][0], sizes[7][1], panelX2 + sizes[5][0] + 1, panelY + sizes[6][1] + 1, 20);
        drawSprite(g, iconImages[1], points2[0], sizes[4][0], sizes[4][1], panelX2 + sizes[5][0] + sizes[6][0] + 2, numY, 20);
        drawSprite(g, iconImages[1], points2[1], sizes[4][0], sizes[4][1], panelX2 + sizes[5][0] + sizes[6][0] + 2 + sizes[4][0] + 1, numY, 20);
        int p2 = computeBarPos(2);
        drawRepeatedCell(g, p2, panelX2 + scoreX, stackY);
        if(tickCount > p2 + p1)
            animating = false;
    }

    /**
     * While animating is set, stacks grow by one cell per tick; cells use frame 4 of the cell
     * strip and are drawn 2 pixels apart going up from baseY.
     */
    private void drawRepeatedCell(Graphics g, int count, int baseX, int baseY)
    {
        int reps;
        if(animating)
        {
            reps = tickCount;
            if(reps > count)
                reps = count;
        } else
        {
            reps = count;
        }
        for(int i = 0; i < reps; i++)
            drawSprite(g, cellImage, 4, imageWidth, imageHeight, baseX, baseY - 2 * i, 20);

    }

    /**
     * Draws the clock as mm:ss digit sprites, with frame 10 of the digit strip between minutes and
     * seconds. A running clock stops at 3599000 ms (59:59).
     */
    private void drawTimer(Graphics g, int x)
    {
        long millis;
        if(timerRunning)
        {
            millis = elapsedTime + runningDelta;
            if(millis > 3599000L)
            {
                elapsedTime = 3599000L;
                timerRunning = false;
                runningDelta = 0L;
            }
        } else
        {
            millis = elapsedTime;
        }
        int totalMin = (int)(millis % 3600000L / 60000L);
        int remSec = (int)((millis % 3600000L) % 60000L / 1000L);
        drawSprite(g, iconImages[14], 0, sizes[17][0], sizes[17][1], x, 206 - sizes[17][1], 20);
        int baseY = 208 - sizes[10][1] - 2;
        int baseX = x + sizes[17][0] + 1;
        int minUnits[] = splitDigits(totalMin);
        drawSprite(g, iconImages[7], minUnits[0], sizes[10][0], sizes[10][1], baseX, baseY, 20);
        baseX += sizes[10][0];
        drawSprite(g, iconImages[7], minUnits[1], sizes[10][0], sizes[10][1], baseX, baseY, 20);
        baseX += sizes[10][0];
        drawSprite(g, iconImages[7], 10, sizes[10][0], sizes[10][1], baseX, baseY, 20);
        int secUnits[] = splitDigits(remSec);
        baseX += sizes[10][0];
        drawSprite(g, iconImages[7], secUnits[0], sizes[10][0], sizes[10][1], baseX, baseY, 20);
        baseX += sizes[10][0];
        drawSprite(g, iconImages[7], secUnits[1], sizes[10][0], sizes[10][1], baseX, baseY, 20);
    }

    /**
     * Draws thickness rectangles, each 1 pixel further out, starting just outside the given box.
     */
    private void drawFrameBorder(Graphics g, int color, int x, int y, int w, int h, int thickness)
    {
        g.setColor(color);
        for(int t = 0; t < thickness; t++)
            g.drawRect((x - t) - 1, (y - t) - 1, w + 1 + t * 2, h + 1 + t * 2);

    }

    /**
     * Draws the board screen while not paused: background, cells, panel strip, cursor and panels,
     * then the preview after a flip and the result overlays once cleared. Face-down cells use
     * frame 0, and a card turning up under the cursor uses flipStage. During a flip-back both
     * picked cells use flipStage. Other face-up cards load their small image, draw it inside the
     * cell with a 1-pixel frame, and release it.
     */
    private void drawBoard(Graphics g)
    {
        if(!paused)
        {
            drawBackground(g);
            if(!boardCleared)
            {
                for(int row = 0; row < rows; row++)
                    for(int col = 0; col < cols; col++)
                        if(board[row][col] < pairTypes && board[row][col] > -1)
                            drawSprite(g, cellImage, 0, imageWidth, imageHeight, gridX + cellPitchX * col, gridY + cellPitchY * row, 20);
                        else
                        if(board[row][col] >= pairTypes || flipState == -1)
                            if(cursorRow == row && cursorCol == col && flipState == 1)
                                drawSprite(g, cellImage, flipStage, imageWidth, imageHeight, gridX + cursorCol * cellPitchX, gridY + cursorRow * cellPitchY, 20);
                            else
                            if(flipState == -1)
                            {
                                drawSprite(g, cellImage, flipStage, imageWidth, imageHeight, gridX + cursorCol * cellPitchX, gridY + cursorRow * cellPitchY, 20);
                                drawSprite(g, cellImage, flipStage, imageWidth, imageHeight, gridX + firstCol * cellPitchX, gridY + firstRow * cellPitchY, 20);
                            } else
                            {
                                // The small image is loaded on every draw and dropped afterwards,
                                // so at most one is held at a time.
                                int cardImg = board[row][col] - pairTypes;
                                try
                                {
                                    String path = (new StringBuffer()).append("/s_card_").append(cardImg < 10 ? "0" : "").append(cardImg).append(".png").toString();
                                    cardImages[cardImg] = Image.createImage(path);
                                }
                                catch(Exception e) { }
                                g.drawImage(cardImages[cardImg], gridX + cellPitchX * col + 1, gridY + cellPitchY * row + 1, 20);
                                cardImages[cardImg] = null;
                                drawFrameBorder(g, palette[43], gridX + cellPitchX * col + 1, gridY + cellPitchY * row + 1, imageWidth - 2, imageHeight - 2, 1);
                            }

            }
            g.setColor(palette[47]);
            g.fillRect(0, 208 - (sizes[5][1] - 5 - 2), 208, sizes[5][1] - 5 - 2);
            g.setColor(palette[49]);
            g.drawLine(0, 208 - (sizes[5][1] - 5 - 2), 208, 208 - (sizes[5][1] - 5 - 2));
            g.setColor(palette[48]);
            g.fillRect(0, 202, 208, 4);
            if(!boardCleared)
            {
                drawCursor(g);
                if(twoPlayer)
                {
                    drawPlayerPanel(g, 1);
                    drawPlayerPanel(g, 2);
                } else
                {
                    drawPlayerPanel(g, 1);
                }
            }
            // The large preview is shown once the flip-up has ended and flipTimer has run out.
            if(flipPending && flipTimer < 1)
                drawPreview(g);
            if(boardCleared && twoPlayer)
                if(stage == 212)
                {
                    drawPlayerPanel(g, 1);
                    drawPlayerPanel(g, 2);
                    g.setFont(fonts[3]);
                    drawOutlinedText(g, getString(16), 104, (208 - fonts[3].getHeight()) / 2, palette[46], palette[45], 17);
                } else
                {
                    drawTwoPlayerPanel(g);
                    drawTitle(g, messageId);
                }
            if(boardCleared && !twoPlayer)
            {
                drawPlayerPanel(g, 1);
                drawStats(g);
            }
        } else
        {
            drawMenuScreen(g, 29);
        }
    }

    /**
     * The first byte of resource "/m" gives the number of card faces, stored as both totalPairs
     * and pairTypes.
     */
    private void loadPairCount()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/m");
            totalPairs = (short)is.read();
            pairTypes = totalPairs;
        }
        catch(Exception e) { }
        if(is != null)
            try
            {
                is.close();
            }
            catch(Exception e) { }
    }

    /**
     * Draws the text at the eight surrounding 1-pixel offsets in outlineColor, then once on top in
     * textColor.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Sprites are horizontal strips of equal frames. The clip limits drawing to w × h at (x, y),
     * and the image is shifted left by frame × w, so frame 2 of 10-pixel frames shows image pixels
     * 20 to 29.
     */
    void drawSprite(Graphics g, Image image, int frame, int w, int h, int x, int y, int anchor)
    {
        if(image != null)
        {
            g.setClip(x, y, w, h);
            g.drawImage(image, x - frame * w, y, anchor);
            g.setClip(0, 0, 208, 208);
        }
    }

    /**
     * Restores a saved game from store 3 (one player) or store 4 (two players): the state first,
     * then the board sized by the restored rows and cols. A read error keeps whatever was read up
     * to that point.
     */
    private int loadSavedGame(int stateId)
    {
        byte data[] = readRecord(stateId);
        if(data != null)
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if(stateId == 3)
                {
                    readState(dis);
                    readBoard(dis);
                } else
                if(stateId == 4)
                {
                    readState(dis);
                    readBoard(dis);
                }
            }
            catch(Exception e) { }
        return 0;
    }

    /**
     * Writes the state, then the board, into store 3 or 4 through saveRecord.
     */
    public int saveGame(int stateId)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            if(stateId == 3)
            {
                writeState(dos);
                writeBoard(dos);
            } else
            if(stateId == 4)
            {
                writeState(dos);
                writeBoard(dos);
            }
            saveRecord(stateId, baos.toByteArray());
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                baos.close();
                dos.close();
            }
            catch(Exception ee) { }
        }
        return 0;
    }

    /**
     * Writes twenty ints in a fixed order that readState mirrors. flipPending is stored as 1 or
     * -1, and elapsedTime is stored as an int of milliseconds.
     */
    public void writeState(DataOutputStream dos)
        throws Exception
    {
        dos.writeInt(currentPlayer);
        dos.writeInt(stage);
        dos.writeInt(rows);
        dos.writeInt(cols);
        dos.writeInt(firstRow);
        dos.writeInt(firstCol);
        dos.writeInt(secondRow);
        dos.writeInt(secondCol);
        dos.writeInt(cursorRow);
        dos.writeInt(cursorCol);
        dos.writeInt(attempts);
        dos.writeInt(attemptsP2);
        dos.writeInt(matchesP1);
        dos.writeInt(matchesP2);
        dos.writeInt(flipState);
        dos.writeInt(lastResult);
        dos.writeInt(cellVariant);
        dos.writeInt(sizeIndex);
        if(flipPending)
            dos.writeInt(1);
        else
            dos.writeInt(-1);
        dos.writeInt((int)elapsedTime);
    }

    /**
     * Reads the fields in writeState's order. The saved stage goes into nextStage, which
     * handleCommand case 5 copies into stage after startLevel.
     */
    public void readState(DataInputStream dis)
        throws Exception
    {
        try
        {
            currentPlayer = dis.readInt();
            nextStage = dis.readInt();
            rows = dis.readInt();
            cols = dis.readInt();
            firstRow = dis.readInt();
            firstCol = dis.readInt();
            secondRow = dis.readInt();
            secondCol = dis.readInt();
            cursorRow = dis.readInt();
            cursorCol = dis.readInt();
            attempts = dis.readInt();
            attemptsP2 = dis.readInt();
            matchesP1 = dis.readInt();
            matchesP2 = dis.readInt();
            flipState = (byte)dis.readInt();
            lastResult = dis.readInt();
            cellVariant = dis.readInt();
            sizeIndex = dis.readInt();
            int value = dis.readInt();
            if(value == 1)
                flipPending = true;
            else
                flipPending = false;
            elapsedTime = dis.readInt();
        }
        catch(Exception e) { }
    }

    /**
     * Writes the board values row by row, including -1 for removed cards and raised values for
     * face-up ones.
     */
    public void writeBoard(DataOutputStream dos)
        throws Exception
    {
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
                dos.writeInt(board[row][col]);

    }

    /**
     * The board is rebuilt at the size readState restored, so readState must run first.
     */
    public void readBoard(DataInputStream dis)
        throws Exception
    {
        try
        {
            board = new int[rows][cols];
            for(int row = 0; row < rows; row++)
                for(int col = 0; col < cols; col++)
                    board[row][col] = dis.readInt();

            cellTotal = (short)(rows * cols);
        }
        catch(Exception e) { }
    }

    /**
     * Store 2 layout, little-endian: three 8-byte times, three 4-byte scores, then day, month and
     * year as 4-byte ints for each of the three levels, 72 bytes in all. When the store cannot be
     * read, the arrays stay zero.
     */
    private void loadScores()
    {
        times = new long[3];
        scores = new int[3];
        dates = new int[3][3];
        byte raw[] = readRecord(2);
        try
        {
            if(resultCode == 0)
            {
                int offset = 0;
                for(int i = 0; i < times.length; i++)
                {
                    long high = (raw[offset + 7] & 0xff) << 56 | (raw[offset + 6] & 0xff) << 48 | (raw[offset + 5] & 0xff) << 40 | (raw[offset + 4] & 0xff) << 32;
                    long low = (raw[offset + 3] & 0xff) << 24 | (raw[offset + 2] & 0xff) << 16 | (raw[offset + 1] & 0xff) << 8 | raw[offset + 0] & 0xff;
                    times[i] = high | low;
                    offset += 8;
                }

                for(int i = 0; i < scores.length; i++)
                {
                    scores[i] = (raw[offset + 3] & 0xff) << 24 | (raw[offset + 2] & 0xff) << 16 | (raw[offset + 1] & 0xff) << 8 | raw[offset + 0] & 0xff;
                    offset += 4;
                }

                for(int i = 0; i < dates.length; i++)
                {
                    dates[i][0] = (raw[offset + 3] & 0xff) << 24 | (raw[offset + 2] & 0xff) << 16 | (raw[offset + 1] & 0xff) << 8 | raw[offset + 0] & 0xff;
                    offset += 4;
                    dates[i][1] = (raw[offset + 3] & 0xff) << 24 | (raw[offset + 2] & 0xff) << 16 | (raw[offset + 1] & 0xff) << 8 | raw[offset + 0] & 0xff;
                    offset += 4;
                    dates[i][2] = (raw[offset + 3] & 0xff) << 24 | (raw[offset + 2] & 0xff) << 16 | (raw[offset + 1] & 0xff) << 8 | raw[offset + 0] & 0xff;
                    offset += 4;
                }

            }
        }
        catch(Exception e) { }
    }

    /**
     * Writes the same 72-byte layout that loadScores reads.
     */
    private void saveScores()
    {
        if(times == null || scores == null)
        {
            times = new long[3];
            scores = new int[3];
        }
        byte raw[] = new byte[times.length * 8 + scores.length * 4 + dates.length * 4 * 3];
        int offset = 0;
        for(int i = 0; i < times.length; i++)
        {
            raw[offset + 0] = (byte)(times[i] & 255L);
            raw[offset + 1] = (byte)(times[i] >>> 8 & 255L);
            raw[offset + 2] = (byte)(times[i] >>> 16 & 255L);
            raw[offset + 3] = (byte)(times[i] >>> 24 & 255L);
            raw[offset + 4] = (byte)(times[i] >>> 32 & 255L);
            raw[offset + 5] = (byte)(times[i] >>> 40 & 255L);
            raw[offset + 6] = (byte)(times[i] >>> 48 & 255L);
            raw[offset + 7] = (byte)(times[i] >>> 56 & 255L);
            offset += 8;
        }

        for(int i = 0; i < scores.length; i++)
        {
            raw[offset + 0] = (byte)(scores[i] & 0xff);
            raw[offset + 1] = (byte)(scores[i] >>> 8 & 0xff);
            raw[offset + 2] = (byte)(scores[i] >>> 16 & 0xff);
            raw[offset + 3] = (byte)(scores[i] >>> 24 & 0xff);
            offset += 4;
        }

        for(int i = 0; i < dates.length; i++)
        {
            raw[offset + 0] = (byte)(dates[i][0] & 0xff);
            raw[offset + 1] = (byte)(dates[i][0] >>> 8 & 0xff);
            raw[offset + 2] = (byte)(dates[i][0] >>> 16 & 0xff);
            raw[offset + 3] = (byte)(dates[i][0] >>> 24 & 0xff);
            offset += 4;
            raw[offset + 0] = (byte)(dates[i][1] & 0xff);
            raw[offset + 1] = (byte)(dates[i][1] >>> 8 & 0xff);
            raw[offset + 2] = (byte)(dates[i][1] >>> 16 & 0xff);
            raw[offset + 3] = (byte)(dates[i][1] >>> 24 & 0xff);
            offset += 4;
            raw[offset + 0] = (byte)(dates[i][2] & 0xff);
            raw[offset + 1] = (byte)(dates[i][2] >>> 8 & 0xff);
            raw[offset + 2] = (byte)(dates[i][2] >>> 16 & 0xff);
            raw[offset + 3] = (byte)(dates[i][2] >>> 24 & 0xff);
            offset += 4;
        }

        saveRecord(2, raw);
    }

    /**
     * Resource "/c" holds a count byte, then 3 bytes per colour with the low byte first; bytes b0
     * b1 b2 become 0xb2b1b0, the RGB form Graphics.setColor takes.
     */
    private void loadPalette()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/c");
            palette = new int[is.read()];
            byte data[] = new byte[3];
            DataInputStream dis = new DataInputStream(is);
            for(int i = 0; i < palette.length; i++)
            {
                dis.readFully(data);
                palette[i] = 0;
                palette[i] |= (data[2] & 0xff) << 16;
                palette[i] |= (data[1] & 0xff) << 8;
                palette[i] |= data[0] & 0xff;
            }

        }
        catch(Exception e) { }
        if(is != null)
            try
            {
                is.close();
            }
            catch(Exception e) { }
    }

    /**
     * Resource "/f" holds a count byte, then face, style and size bytes for each font, passed to
     * Font.getFont.
     */
    private void loadFonts()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/f");
            fonts = new Font[is.read()];
            for(int i = 0; i < fonts.length; i++)
                fonts[i] = Font.getFont(is.read(), is.read(), is.read());

        }
        catch(Exception e) { }
        if(is != null)
            try
            {
                is.close();
            }
            catch(Exception e) { }
    }

    /**
     * Loads resources in this order: card count, palette, fonts, language table, then the strings
     * for the upper-cased platform locale, exiting if either language step fails. Then it reads
     * the settings, creating and saving defaults when store 1 cannot be read. screen is set to -1
     * so startApp knows this is the first start.
     */
    public MemEngine()
    {
        resultCode = 0;
        times = null;
        scores = null;
        dates = null;
        flipPending = false;
        twoPlayer = false;
        assetsLoaded = false;
        nextStage = 200;
        blinking = false;
        screen = -1;
        stage = 200;
        loadPairCount();
        loadPalette();
        loadFonts();
        random.setSeed(System.currentTimeMillis());
        exitOnError(loadLangTable());
        String locale = System.getProperty("microedition.locale");
        if(locale != null)
            locale = locale.toUpperCase();
        exitOnError(loadLanguage(locale));
        screenStack = new Vector();
        itemStates = new Vector();
        resetHook();
        if(loadSettings() != 0)
        {
            settings = new byte[8];
            optionValues = new byte[8][];
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 2;
            settings[3] = 0;
            settings[4] = 0;
            settings[5] = 0;
            settings[6] = 0;
            settings[7] = 0;
            saveSettings();
        }
    }

    /**
     * Returns the index of a string equal to input in vector, appending input if it is absent, so
     * repeated labels share one entry.
     */
    private int internText(String input, Vector vector)
    {
        if(vector == null)
            vector = new Vector();
        int idx = 0;
        do
        {
            int searchIndex = vector.indexOf(input, idx);
            if(searchIndex == -1)
            {
                vector.addElement(input);
                return vector.size() - 1;
            }
            int oldlen = ((String)vector.elementAt(searchIndex)).length();
            int newlen = input.length();
            if(oldlen == newlen)
                return searchIndex;
            idx = searchIndex;
        } while(true);
    }

    /**
     * Finishes a screen change. It resets scroll records, builds menus from commandTable (except
     * for the board), and adds content computed at run time for certain screens. It then restores
     * the stored selection and scroll position, starts the loader when loading is set, and finally
     * sets ready.
     */
    private void enterScreen()
    {
        redrawMode = 0;
        Thread loader = null;
        // When loading, screen 15 is shown instead; its thread is started only at the end, once
        // this method has set up the screen.
        if(loading)
        {
            loader = new LoaderThread(this);
            screen = 15;
        } else
        if(screen != 13)
            buildScreen(screen);
        switch(screen)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            boolean error = false;
            try
            {
                // Splash images are "/65001.png" to "/65005.png"; one that cannot be loaded skips
                // straight on to the next screen.
                background = Image.createImage((new StringBuffer()).append("/").append(65000 + screen).append(".png").toString());
            }
            catch(Exception e)
            {
                error = true;
            }
            if(error)
            {
                if(screen == 5)
                    switchScreen(6, true);
                else
                    setScreen(screen + 1);
            } else
            {
                screenStartTime = System.currentTimeMillis();
            }
            if(screen == 5 && settings[2] != 0)
            {
                sound.stopAll();
                sound.play(0);
            }
            break;

        // The main menu clears the back stack.
        case 6:
            background = null;
            if(screenStack != null)
                screenStack.removeAllElements();
            break;

        case 8:
            if(settingsBackup == null)
                settingsBackup = new byte[8];
            System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
            break;

        // The continue entry is added, with command 5, only when a save exists.
        case 24:
            if(recordExists(3))
            {
                itemLabels.addElement(new Integer(internText(getString(7), textTable)));
                itemValues.addElement(new Integer(5));
                itemCount++;
            }
            break;

        case 25:
            if(recordExists(4))
            {
                itemLabels.addElement(new Integer(internText(getString(7), textTable)));
                itemValues.addElement(new Integer(5));
                itemCount++;
            }
            break;

        // Adds one entry per level to the score menu, with commands 30 to 32 that select the slot.
        case 7:
            loadScores();
            if(levelSizes.length >= 1)
            {
                itemLabels.addElement(new Integer(internText(getString(13), textTable)));
                itemValues.addElement(new Integer(30));
                itemCount++;
            }
            if(levelSizes.length >= 2)
            {
                itemLabels.addElement(new Integer(internText(getString(47), textTable)));
                itemValues.addElement(new Integer(31));
                itemCount++;
            }
            if(levelSizes.length >= 3)
            {
                itemLabels.addElement(new Integer(internText(getString(11), textTable)));
                itemValues.addElement(new Integer(32));
                itemCount++;
            }
            break;

        // Level choice: one entry per level, each with command 2, which takes the selected row as
        // the level.
        case 28:
            for(int i = 0; i < levelSizes.length; i++)
            {
                if(i == 0)
                {
                    itemLabels.addElement(new Integer(internText(getString(13), textTable)));
                    itemValues.addElement(new Integer(2));
                    itemCount++;
                }
                if(i == 1)
                {
                    itemLabels.addElement(new Integer(internText(getString(47), textTable)));
                    itemValues.addElement(new Integer(2));
                    itemCount++;
                }
                if(i == 2)
                {
                    itemLabels.addElement(new Integer(internText(getString(11), textTable)));
                    itemValues.addElement(new Integer(2));
                    itemCount++;
                }
            }

            break;

        case 10:
            char dateBuf[] = "22-05-2006".toCharArray();
            String prefix = (new StringBuffer()).append("(c) 20").append(dateBuf[8]).append(dateBuf[9]).append(", \n").append(getString(83)).toString();
            String lines[] = wrapText(prefix, fonts[5], 196 - (sizes[15][0] / 2 + 2 - 6) - 2 - 3 - 3, 0);
            for(int i = 0; i < lines.length; i++)
                addTextItems(lines[i], -1, 0);

            addTextItems(getString(1), -1, 0);
            addTextItems((new StringBuffer()).append("v.").append(getAppProperty("MIDlet-Version")).toString(), -1, 0);
            lines = wrapText(getString(9), fonts[5], 196 - (sizes[15][0] / 2 + 2 - 6), 0);
            for(int i = 0; i < lines.length; i++)
                addTextItems(lines[i], -1, 0);

            break;

        case 20:
            String keysText = (new StringBuffer()).append(getString(31)).append(", ").append(getString(34)).append(": ").append(getString(74)).append("\n").append("\n").append(getString(29)).append(", ").append(getString(36)).append(": ").append(getString(72)).append("\n").append("\n").append(getString(30)).append(", ").append(getString(38)).append(": ").append(getString(73)).append("\n").append("\n").append(getString(28)).append(", ").append(getString(40)).append(": ").append(getString(71)).append("\n").append("\n").append(getString(27)).append(", ").append(getString(37)).append(": ").append(getString(70)).append("\n").append("\n").append(getString(32)).append(": ").append(getString(57)).append("\n").append("\n").append(getString(45)).append(": ").append(getString(6)).toString();
            addTextItems(keysText, -1, 0);
            break;

        case 19:
            addTextItems(getString(18), -1, 0);
            break;

        case 18:
            addTextItems(getString(26), -1, 0);
            break;

        // Score details for selectedSlot: attempts, time as mm:ss (125000 ms gives 02:05), and the
        // date as day.month.year, with the values indented by one space.
        case 30:
        case 31:
        case 32:
            addTextItems(getString(81), -1, 0);
            addTextItems((new StringBuffer()).append("").append(scores[selectedSlot]).toString(), -1, 1);
            addTextItems(getString(80), -1, 0);
            long timeSecs = times[selectedSlot] / 1000L;
            int sec = (int)(timeSecs % 60L);
            int min = (int)((timeSecs - sec) / 60L);
            addTextItems((new StringBuffer()).append("").append(min >= 10 ? "" : "0").append(min).append(":").append(sec >= 10 ? "" : "0").append(sec).toString(), -1, 1);
            addTextItems(getString(10), -1, 0);
            addTextItems((new StringBuffer()).append("").append(dates[selectedSlot][0]).append(".").append(dates[selectedSlot][1]).append(".").append(dates[selectedSlot][2]).toString(), -1, 1);
            break;
        }
        // When a canvas exists, restores this screen's stored selection and top; a stored
        // selection beyond the item count falls back to 0.
        if(canvas != null)
        {
            selectedIndex = getItemSelection(screen);
            if(itemCount <= selectedIndex)
                selectedIndex = 0;
            scrollTop = getItemScrollTop(screen);
        }
        if(loader != null)
            loader.start();
        ready = true;
    }

    /**
     * Runs before the screen id changes. It stops sound when leaving settings in mode 0 and drops
     * splash images and the loading bar range. List screens store their selection and scroll top
     * in itemStates before their vectors are dropped; text screens keep no position.
     */
    private void leaveScreen()
    {
        switch(screen)
        {
        case 8:
            if(settings[2] == 0)
                sound.stopAll();
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            background = null;
            break;

        case 15:
            barMax = 0;
            break;
        }
        switch(currentCommand & 0xf)
        {
        case 1:
            wrappedLines = null;
            break;

        case 5:
            storeItem(screen, selectedIndex, scrollTop);
            itemLabels = null;
            optionTexts = null;
            itemValues = null;
            break;

        case 2:
            storeItem(screen, selectedIndex, scrollTop);
            itemValues = null;
            itemLabels = null;
            break;
        }
        softKeys = null;
    }

    /**
     * Runs a menu command. Bit 0x400 opens the screen in the low 10 bits and pushes the current
     * one; id 6 goes back and forgets this screen's position. Other ids start or resume games,
     * pick the player mode, clear scores, save settings or choose screens. For example, 0x400 | 8
     * pushes the current screen and opens screen 8.
     */
    public void handleCommand(int id, boolean isSoftKey)
    {
        if((id & 0x400) != 0)
        {
            pushScreen(screen);
            setScreen(id & 0x3ff);
            return;
        }
        if((id & 0x3ff) == 6)
        {
            storeItem(screen, 0, 0);
            currentCommand &= ~0xf0;
            setScreen(popScreen());
            return;
        }
        switch(id & 0x3ff)
        {
        default:
            break;

        case 1:
            destroyApp(true);
            return;

        case 2:
            {
                // The selected row is the level index into levelSizes.
                short level = (short)selectedIndex;
                cellTotal = (short)levelSizes[level];
                sizeIndex = level;
                resetBoard();
                stage = 200;
                switchScreen(13, true);
                break;
            }

        // Continue: startLevel restores the save, play resumes at the saved stage, and the board
        // is shown after loading.
        case 5:
            startLevel();
            stage = nextStage;
            if(settings[2] == 2)
            {
                sound.stopAll();
                sound.play(randomRange(8, 10));
            }
            switchScreen(13, true);
            break;

        // Clears the selected score slot, saves the scores, and reopens that slot's screen so it
        // shows zeros.
        case 7:
            scores[selectedSlot] = 0;
            times[selectedSlot] = 0L;
            dates[selectedSlot][0] = 0;
            dates[selectedSlot][1] = 0;
            dates[selectedSlot][2] = 0;
            saveScores();
            switch(selectedSlot)
            {
            case 0:
                setScreen(30);
                break;

            case 1:
                setScreen(31);
                break;

            case 2:
                setScreen(32);
                break;
            }
            break;

        // Cancel restores the copy taken on entering screen 8; both paths then save the settings
        // and return to the main menu.
        case 13:
            System.arraycopy(settingsBackup, 0, settings, 0, settings.length);
            // falls through

        case 12:
            saveRecord(1, settings);
            setScreen(6);
            break;

        case 19:
            setScreen(8);
            break;

        case 20:
            twoPlayer = false;
            setScreen(24);
            break;

        case 21:
            twoPlayer = true;
            setScreen(25);
            break;

        // Screens 24 and 25 are the one- and two-player menus: with a save present they go to the
        // continue screen, otherwise to level choice.
        case 22:
            if(screen == 24)
            {
                if(recordExists(3))
                    setScreen(26);
                else
                    setScreen(28);
            } else
            if(screen == 25)
            {
                if(recordExists(4))
                    setScreen(27);
                else
                    setScreen(28);
            }
            break;

        case 30:
            selectedSlot = 0;
            setScreen(30);
            break;

        case 31:
            selectedSlot = 1;
            setScreen(31);
            break;

        case 32:
            selectedSlot = 2;
            setScreen(32);
            break;

        case 34:
            if(twoPlayer)
                setScreen(25);
            else
                setScreen(24);
            break;

        case 35:
            switch(selectedSlot)
            {
            case 0:
                setScreen(30);
                break;

            case 1:
                setScreen(31);
                break;

            case 2:
                setScreen(32);
                break;
            }
            break;

        // Command 500 activates the highlighted list item.
        case 500: 
            if(itemValues != null && itemValues.size() > 0)
                handleCommand(((Integer)itemValues.elementAt(selectedIndex)).intValue() & 0x3fff, false);
            break;
        }
    }

    /**
     * Applies the entry actions of a new stage. 201 and 203 wait for a pick, 202 and 204 start a
     * card flip, 207 scores the pair and moves on, 205 ends the game, and 209 shows a pair. For a
     * restored game (nextStage not 200) the flip start skips markCard once, so the restored
     * face-up card is not raised twice, and nextStage is cleared.
     */
    private void onStageChanged()
    {
        switch(stage)
        {
        case 201: 
        case 203: 
            flipPending = false;
            if(nextStage != 200)
                nextStage = 200;
            break;

        case 202: 
        case 204: 
            flipStage = 1;
            loadCardImage();
            if(nextStage == 200)
            {
                flipState = 1;
                flipTimer = 1;
                markCard(cursorRow, cursorCol);
            } else
            {
                nextStage = 200;
            }
            if(stage == 202 && settings[2] == 1)
            {
                sound.stopAll();
                sound.play(1);
            }
            // In sound mode 1, the second pick plays sound 3 when the faces match and sound 2
            // otherwise.
            if(stage == 204)
                if(board[firstRow][firstCol] - pairTypes == board[secondRow][secondCol] - pairTypes)
                {
                    if(settings[2] == 1)
                    {
                        sound.stopAll();
                        sound.play(3);
                    }
                } else
                {
                    if(settings[2] == 1)
                    {
                        sound.stopAll();
                        sound.play(2);
                    }
                }
            busy = false;
            break;

        // Scores the pair. If checkPair set boardCleared the game moves to 205; otherwise the pair
        // stays shown in 209 until a key is pressed.
        case 207: 
            flipPending = false;
            lastResult = checkPair();
            if(boardCleared)
            {
                flipState = 0;
                setStage(205);
            } else
            {
                setStage(209);
            }
            break;

        // End of game. For one player, a record is kept when the slot is empty, the attempts are
        // fewer, or the attempts are equal and the time shorter; the time is capped at 3599000 ms
        // and dated today, then the save is deleted and the scores are written. For two players,
        // the title is picked by result, a winner blinks, the stack animation starts, and the save
        // is deleted.
        case 205: 
            if(nextStage != 200 && matchesP1 != matchesP2)
                nextStage = 200;
            if(!twoPlayer)
            {
                loadScores();
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                // An empty slot (0 attempts) always takes the new result.
                if(scores[sizeIndex] == 0)
                {
                    scores[sizeIndex] = attempts;
                    times[sizeIndex] = elapsedTime;
                    if(times[sizeIndex] > 3599000L)
                        times[sizeIndex] = 3599000L;
                    dates[sizeIndex][0] = day;
                    dates[sizeIndex][1] = month;
                    dates[sizeIndex][2] = year;
                    if(settings[2] == 1)
                    {
                        sound.stopAll();
                        sound.play(5);
                    }
                } else
                if(scores[sizeIndex] == attempts)
                {
                    if(times[sizeIndex] > elapsedTime)
                    {
                        times[sizeIndex] = elapsedTime;
                        if(times[sizeIndex] > 3599000L)
                            times[sizeIndex] = 3599000L;
                        dates[sizeIndex][0] = day;
                        dates[sizeIndex][1] = month;
                        dates[sizeIndex][2] = year;
                        if(settings[2] == 1)
                        {
                            sound.stopAll();
                            sound.play(5);
                        }
                    }
                } else
                if(scores[sizeIndex] > attempts)
                {
                    scores[sizeIndex] = attempts;
                    times[sizeIndex] = elapsedTime;
                    if(times[sizeIndex] > 3599000L)
                        times[sizeIndex] = 3599000L;
                    dates[sizeIndex][0] = day;
                    dates[sizeIndex][1] = month;
                    dates[sizeIndex][2] = year;
                    if(settings[2] == 1)
                    {
                        sound.stopAll();
                        sound.play(5);
                    }
                } else
                if(settings[2] == 1)
                {
                    sound.stopAll();
                    sound.play(4);
                }
                if(recordExists(3))
                    deleteRecord(3);
                saveScores();
                break;
            }
            // Equal pair counts give message 12; otherwise 58 or 59 depending on the winner.
            if(matchesP1 == matchesP2)
                messageId = 12;
            else
            if(matchesP1 > matchesP2)
            {
                messageId = 58;
                blinkTimer = 4;
                blinking = true;
            } else
            {
                messageId = 59;
                blinkTimer = 4;
                blinking = true;
            }
            animating = true;
            tickCount = 1;
            if(settings[2] == 1)
            {
                sound.stopAll();
                sound.play(6);
            }
            if(recordExists(4))
                deleteRecord(4);
            break;

        // Restarts the blink countdown for the pair display.
        case 209: 
            if(nextStage != 200)
                nextStage = 200;
            blinkTimer = 4;
            break;
        }
    }

    private void updateStage()
    {
        switch(stage)
        {
        default:
            return;
        }
    }

    /**
     * Advances one tick. On the board it updates the running clock, the stack animation and the
     * blink countdown, then steps any flip. Turning up runs frames 1 to 3 and then sets
     * flipPending; turning back runs 3 down to 1, then lowers both picks to face down, clears them
     * and returns to stage 201. On other screens it times the splash screens.
     */
    public void onTick()
    {
        if(screen == 13)
        {
            if(timerRunning)
                runningDelta = System.currentTimeMillis() - startTime;
            if(animating)
                tickCount++;
            if(stage == 209 && blinking || stage == 205 && blinking)
                if(blinkTimer > 0)
                    blinkTimer--;
                else
                    blinkTimer = 4;
            if(stage == 214)
                if(blinkTimer > 0)
                    blinkTimer--;
                else
                    blinkTimer = 4;
            // flipTimer is run down to 0 within this one tick.
            for(; flipTimer > 0; flipTimer--);
            if(flipState == 1)
            {
                if(flipStage < 3)
                    flipStage++;
                else
                {
                    flipState = 0;
                    flipPending = true;
                }
                flipTimer = 1;
            } else
            if(flipState == -1)
            {
                if(flipStage > 1)
                {
                    flipStage--;
                } else
                {
                    flipState = 0;
                    // Only cards still face up are lowered, so removed cards stay at -1.
                    if(board[firstRow][firstCol] >= pairTypes && board[firstRow][firstCol] > -1)
                        board[firstRow][firstCol] -= pairTypes;
                    if(board[secondRow][secondCol] >= pairTypes && board[secondRow][secondCol] > -1)
                        board[secondRow][secondCol] -= pairTypes;
                    firstRow = -1;
                    firstCol = -1;
                    secondRow = -1;
                    secondCol = -1;
                    setStage(201);
                }
                flipTimer = 1;
            } else
            {
                tickIdle();
            }
        } else
        {
            updateSplash();
        }
    }

    /**
     * Starts each frame at record 0 so scroll records follow the draw order, and applies any
     * pending redrawMode once.
     */
    public void paint(Graphics g)
    {
        slotIndex = 0;
        if(redrawMode != -1)
        {
            expireSlots(redrawMode);
            redrawMode = -1;
        }
        if(screen == 13)
            drawGameScreen(g);
        else
            drawMenus(g);
    }

    /**
     * Static setters for busy and the loading bar values; each returns the value it set.
     */
    static boolean setBusy(boolean flag)
    {
      busy = flag;
      return flag;
    }

    static int setBarValue(int v)
    {
      barValue = v;
      return v;
    }

    static int setBarMax(int max)
    {
      barMax = max;
      return max;
    }

    static int incBarValue()
    {
      return ++barValue;
    }

}
