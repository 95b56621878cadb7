import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The phone for the tests: starts the MIDlet in MicroEmulator's headless mode, presses its keys, reads its state. */
class Phone {
    /**
     * The negative codes are the emulator's keys. ZERO is the code of '0', and digits are also
     * pressed as chars such as '8'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, ZERO = 48;
    static MemEngine game;

    /** Starts the MIDlet, skips the splash screens with a key and waits for the main menu. */
    static MemEngine start() throws Exception {
        boot(null);
        waitFor(() -> MemEngine.screen == 1);
        press(SELECT);
        waitScreen(6);
        return game;
    }

    /** Starts the MIDlet as Headless.main does, with record 1 (the settings) written first where given. */
    static void boot(byte[] settings) throws Exception {
        // Headless keeps its Common in a private field, which is read here to start the MIDlet
        // without Headless.main.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        // The 208 by 208 device matches the image size texts() draws into.
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "208", "208", "MemEngine", "--propertiesjad", System.getProperty("jad.file"))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Written before initMIDlet, so the MIDlet reads these settings when it starts.
        if (settings != null) {
            RecordStore rs = RecordStore.openRecordStore("BS1", true);
            rs.addRecord(settings, 0, settings.length);
            rs.closeRecordStore();
        }
        common.initMIDlet(true);
        game = (MemEngine) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the screen is shown and its items are built. */
    static void waitScreen(final int id) throws Exception {
        // The screen id is set before its items are built, so loading and ready are waited for as
        // well.
        waitFor(() -> MemEngine.screen == id && !MemEngine.loading && Phone.<Boolean>get("ready"));
    }

    /** Presses each key as the phone does, and waits until the display has handled it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(key);
            final CountDownLatch done = new CountDownLatch(1);
            // callSerially runs after the key event already queued, so the released latch means
            // the key was handled.
            Display.getDisplay(game).callSerially(done::countDown);
            // After Exit the old MIDlet is no longer current and its display may never run the
            // latch, which is let pass.
            assertTrue(done.await(5, TimeUnit.SECONDS) || MIDletBridge.getCurrentMIDlet() != game);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after 20 s, reporting the screen and stage.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; screen " + MemEngine.screen + ", stage " + game.stage);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) throws Exception {
        Field f = MemEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(game);
    }

    static int selected() throws Exception {
        return Phone.<Integer>get("selectedIndex");
    }

    /** Moves the highlight of the list on screen to the item at index and runs it. */
    static void choose(int index) throws Exception {
        // Up to 10 presses, so a list that does not move fails rather than looping.
        for (int i = 0; selected() != index; i++) {
            assertTrue("screen " + MemEngine.screen + " item " + selected() + " of " + index, i < 10);
            press(selected() > index ? UP : DOWN);
        }
        press(SELECT);
    }

    /** From the main menu: Play, 1 or 2 players, New game (past the warning on a save), a size. */
    static void newGame(int players, int size) throws Exception {
        choose(0);
        choose(players - 1);
        choose(0);
        // Any screen but the size list, 28, is the warning about a save, which the left soft key
        // accepts.
        if (MemEngine.screen != 28) press(SOFT_LEFT);
        choose(size);
        waitScreen(13);
        // Stage 201 is the game waiting for a card to be turned.
        waitFor(() -> game.stage == 201);
    }

    /** In a game: the game menu's left soft key saves it and goes to the main menu. */
    static void saveAndLeave() throws Exception {
        press(SOFT_RIGHT, SOFT_LEFT);
        waitScreen(6);
    }

    /** From the main menu: Play, 1 or 2 players, Continue. */
    static void continueGame(int players) throws Exception {
        choose(0);
        choose(players - 1);
        choose(1);
        waitScreen(13);
    }

    static int[][] board() throws Exception {
        return get("board");
    }

    static int pairTypes() throws Exception {
        return Phone.<Short>get("pairTypes");
    }

    static void moveTo(int[] card) throws Exception {
        while (Phone.<Integer>get("cursorRow") < card[0]) press(DOWN);
        while (Phone.<Integer>get("cursorRow") > card[0]) press(UP);
        while (Phone.<Integer>get("cursorCol") < card[1]) press(RIGHT);
        while (Phone.<Integer>get("cursorCol") > card[1]) press(LEFT);
    }

    /** Moves the cursor to a card and turns it: select turns it over, select again after its large view. */
    static void turn(int[] card) throws Exception {
        moveTo(card);
        press(SELECT);
        // The first SELECT turns the card and shows its large view, marked by flipPending. The
        // second SELECT closes it.
        waitFor(() -> game.flipPending);
        press(SELECT);
    }

    /** Turns two cards, then presses the key that removes a pair or turns a miss back, and waits for the next turn. */
    static void attempt(int[] first, int[] second) throws Exception {
        turn(first);
        turn(second);
        press(SELECT);
        // Either the game ended (205) or play is back at 201 with no flip running.
        waitFor(() -> game.stage == 205 || game.stage == 201 && Phone.<Byte>get("flipState") == 0);
    }

    /** Where the cards lie: for each pair value, its two places; null for a value not on the board. */
    static int[][][] pairs() throws Exception {
        int[][] b = board();
        // Face-up cards hold value plus pairTypes, so the modulo gives the pair, as 13 with 10
        // pair types gives pair 3. Removed cards are -1 and are skipped.
        int[][][] places = new int[pairTypes()][2][];
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[r].length; c++) {
                if (b[r][c] > -1) {
                    int[][] p = places[b[r][c] % pairTypes()];
                    p[p[0] == null ? 0 : 1] = new int[] {r, c};
                }
            }
        }
        List<int[][]> found = new ArrayList<int[][]>();
        for (int[][] p : places) {
            if (p[0] != null) found.add(p);
        }
        // Values with no cards left are dropped, so the length is the number of pairs still on the
        // board.
        return found.toArray(new int[0][][]);
    }

    /** Finds every remaining pair at the first try. */
    static void clearBoard() throws Exception {
        for (int[][] p : pairs()) attempt(p[0], p[1]);
    }

    /** Two cards of different pairs. */
    static int[][] miss() throws Exception {
        int[][][] p = pairs();
        // The first cards of two different pairs never match. At least two pairs must be left.
        return new int[][] {p[0][0], p[1][0]};
    }

    /** The texts the game paints on its screen now. */
    static List<String> texts() {
        final List<String> texts = new ArrayList<String>();
        // Setters go to a real Graphics so font and colour calls work. Other drawing is dropped,
        // and each string is kept once, in the order it was painted.
        final Graphics g = Image.createImage(208, 208).getGraphics();
        Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                if (!texts.contains(s)) texts.add(s);
            }
            public void setColor(int rgb) { g.setColor(rgb); }
            public void setFont(Font font) { g.setFont(font); }
            public Font getFont() { return g.getFont(); }
            public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
        };
        Object canvas = Display.getDisplay(game).getCurrent();
        // Paints on the test thread while holding the current Displayable's lock.
        synchronized (canvas) {
            game.paint(recorder);
        }
        return texts;
    }

    static void writeRecord(int n, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("BS" + n, true);
        // Record ids start at 1: an empty store gets record 1 added, and otherwise record 1 is
        // overwritten.
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Record 2 as the game writes it, with one best game: its size, attempts, time and the date 1.2.2000. */
    static byte[] bestRecord(int size, int attempts, long time) {
        // 72 bytes: times as 8-byte little-endian longs at 8 * size, attempts as 4-byte ints at 24
        // + 4 * size, and day, month, year as 4-byte ints from 36 + 12 * size. For size 1, the
        // year starts at byte 56.
        byte[] r = new byte[72];
        for (int i = 0; i < 8; i++) r[8 * size + i] = (byte) (time >>> 8 * i);
        for (int i = 0; i < 4; i++) r[24 + 4 * size + i] = (byte) (attempts >>> 8 * i);
        r[36 + 12 * size] = 1;
        r[40 + 12 * size] = 2;
        r[44 + 12 * size] = (byte) 2000;
        r[45 + 12 * size] = (byte) (2000 >> 8);
        return r;
    }

    /** The best game of a size kept in record 2: attempts, time, day, month, year. */
    static long[] best(int size) throws Exception {
        byte[] r = record(2);
        int[] at = {24 + 4 * size, 8 * size, 36 + 12 * size, 40 + 12 * size, 44 + 12 * size};
        long[] v = new long[5];
        for (int k = 0; k < 5; k++) {
            // Reads little-endian from the highest byte down, 8 bytes for the time and 4 for the
            // rest. The & 0xff keeps each byte unsigned.
            for (int i = k == 1 ? 7 : 3; i >= 0; i--) v[k] = v[k] << 8 | r[at[k] + i] & 0xff;
        }
        return v;
    }

    /** Record n of the game's RMS store ("BS" + n), or null where there is none. */
    static byte[] record(int n) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals("BS" + n)) {
                RecordStore rs = RecordStore.openRecordStore(names[i], false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }
}
