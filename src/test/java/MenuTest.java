/*
 * Walks the menu screens from the main menu, one test per feature, and each ends back at screen 6
 * for the next in name order. The high-score tests write record 2 directly with Phone.bestRecord,
 * so the scores shown are known in advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 and 9 to 13: menu navigation, high scores and their reset, settings, help, about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static List<String> texts(String... expected) {
        List<String> texts = Phone.texts();
        assertTrue(texts + " lacks " + Arrays.asList(expected), texts.containsAll(Arrays.asList(expected)));
        return texts;
    }

    @Test
    public void aListsAndPagesMoveAndRunTheirItems() throws Exception {
        // Digit keys move like arrows: 8 down and 2 up. Down and then 8 from the top gives index
        // 2.
        Phone.press(Phone.DOWN, '8');
        assertEquals(2, Phone.selected());
        // Up, 2 and Up from 2 end at 0, not at the bottom, so the list stops at its first item.
        Phone.press(Phone.UP, '2', Phone.UP);
        assertEquals(0, Phone.selected());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, Phone.selected());
        texts("Exit");
        // From Exit at 5, two Ups reach Help at 3, which the left soft key runs; in Help, 8, 8 and
        // then 5 select Keys, screen 20.
        Phone.press(Phone.UP, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(9, MemEngine.screen);
        Phone.press('8', '8', '5');
        assertEquals(20, MemEngine.screen);
        // Each Down scrolls the page by one line, from top 0 to 2, and Up scrolls back to 1.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.<Integer>get("scrollTop").intValue());
        Phone.press(Phone.UP);
        assertEquals(1, Phone.<Integer>get("scrollTop").intValue());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, MemEngine.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
    }

    @Test
    public void bHighScoresShowTheBestGameOfEachSize() throws Exception {
        // A medium best game of 7 attempts and 65000 ms, which the screen shows as 01:05.
        Phone.writeRecord(2, Phone.bestRecord(1, 7, 65000));
        Phone.choose(1);
        texts("Small", "Medium", "Large");
        Phone.choose(1);
        assertEquals(31, MemEngine.screen);
        texts("Attempts", " 7", "Time", " 01:05", "Date", " 1.2.2000");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(0);
        // An empty size shows zeros for all three values.
        texts(" 0", " 00:00", " 0.0.0");
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
    }

    @Test
    public void cAResetClearsOneSizeOnlyAndCanBeCancelled() throws Exception {
        byte[] kept = Phone.bestRecord(1, 7, 65000);
        byte[] large = Phone.bestRecord(2, 9, 30000);
        // bestRecord writes each size into its own bytes, at 8*size for time, 24+4*size for
        // attempts and 36+12*size for the date. ORing the two records therefore gives one record
        // holding both games.
        for (int i = 0; i < 72; i++) kept[i] |= large[i];
        Phone.writeRecord(2, kept);
        Phone.choose(1);
        Phone.choose(1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(12, MemEngine.screen);
        texts("Reset the best score of this size?");
        // The right soft key on reset screen 12 cancels and leaves record 2 untouched.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(31, MemEngine.screen);
        assertArrayEquals(kept, Phone.record(2));

        // The first left soft key asks again and the second confirms; only the medium entry
        // becomes zeros.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(31, MemEngine.screen);
        texts(" 0", " 00:00", " 0.0.0");
        assertArrayEquals(new long[5], Phone.best(1));
        assertArrayEquals(new long[] {9, 30000, 1, 2, 2000}, Phone.best(2));
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
    }

    @Test
    public void dSettingsWrapKeepOrRestoreTheSound() throws Exception {
        // Sound cycles both ways and wraps: Right from Music gives Off, Left goes back, and Left
        // again gives Effects. The left soft key stores Effects as 1 in byte 2 of record 1.
        Phone.choose(2);
        assertEquals(8, MemEngine.screen);
        texts("Sound", "<Music>");
        Phone.press(Phone.RIGHT);
        texts("<Off>");
        Phone.press(Phone.LEFT);
        texts("<Music>");
        Phone.press(Phone.LEFT);
        texts("<Effects>");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, MemEngine.screen);
        assertEquals(1, Phone.record(1)[2]);

        Phone.choose(2);
        Phone.press(Phone.LEFT);
        texts("<Off>");
        // The right soft key leaves without storing, so both the field and the record keep
        // Effects.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
        assertEquals(1, MemEngine.settings[2]);
        assertEquals(1, Phone.record(1)[2]);
    }

    @Test
    public void eHelpShowsRulesHowToPlayAndKeys() throws Exception {
        Phone.choose(3);
        texts("Rules", "How to play", "Keys");
        Phone.choose(0);
        texts("The cards lie face down in pairs. Turn");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        texts("Move the cursor over the board and");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        texts("Up, 2: move up", "Down, 8: move down", "Left, 4: move left");
        // Seven Downs scroll the keys page far enough to bring its last lines into view.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        texts("Right, 6: move right", "Select, 5: turn a card", "0: Paused", "Right soft key: Game menu");
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
    }

    @Test
    public void fAboutNamesTheGameAndItsVersion() throws Exception {
        // About, item 4, shows the credits, and the right soft key returns to the main menu.
        Phone.choose(4);
        texts("(c) 2006,", "Memory", "v.1.0.0", "Thank you for playing!");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, MemEngine.screen);
    }
}
