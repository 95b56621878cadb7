/*
 * Plays one-player games on one MIDlet started once. It checks the result screen, the best score
 * stored in record 2 with today's date, and that finishing removes the save in record 3. It also
 * checks how cards already face up or removed ignore Select, and how a miss turns its cards back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3, a one-player game, and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnePlayerTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * A best entry holds day, month and year; Calendar months count from 0, hence the + 1.
     */
    static void assertToday(long[] best) {
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_MONTH), best[2]);
        assertEquals(now.get(Calendar.MONTH) + 1, best[3]);
        assertEquals(now.get(Calendar.YEAR), best[4]);
    }

    @Test
    public void aWholeGameShowsItsResultAndKeepsTheBest() throws Exception {
        Phone.newGame(1, 0);
        // A save is made first so that finishing the next game can be shown to delete it.
        Phone.saveAndLeave();
        assertNotNull(Phone.record(3));
        Phone.newGame(1, 0);
        int pairs = Phone.pairs().length;
        int[][] miss = Phone.miss();
        // One miss and then every pair at the first try make pairs + 1 attempts; the 1 s sleep
        // keeps the time at 1000 ms or more.
        Phone.attempt(miss[0], miss[1]);
        Thread.sleep(1000);
        Phone.clearBoard();

        assertEquals(205, Phone.game.stage);
        assertFalse(MemEngine.timerRunning);
        long time = MemEngine.elapsedTime;
        assertTrue(time >= 1000 && time < 60000);
        List<String> texts = Phone.texts();
        assertTrue(texts.contains("Well done!"));
        assertTrue(texts.contains("Attempts " + (pairs + 1)));
        // Seconds are shown as two digits, for example 12345 ms as "Time 00 : 12"; under 60000 ms
        // the minutes are always 00.
        assertTrue(texts.contains("Time 00 : " + (time / 10000) + (time / 1000 % 10)));
        long[] best = Phone.best(0);
        assertEquals(pairs + 1, best[0]);
        assertEquals(time, best[1]);
        assertToday(best);
        assertNull(Phone.record(3));

        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void bestScoreComparison() throws Exception {
        // kept attempts, kept time, whether a game without a miss beats it
        long[][] kept = {{99, 1000, 1}, {4, 3599000, 1}, {4, 1, 0}, {3, 5000, 0}};
        for (long[] k : kept) {
            Phone.writeRecord(2, Phone.bestRecord(0, (int) k[0], k[1]));
            Phone.newGame(1, 0);
            assertEquals(4, Phone.pairs().length);
            Phone.clearBoard();
            long[] best = Phone.best(0);
            if (k[2] == 1) {
                assertEquals(4, best[0]);
                assertEquals(MemEngine.elapsedTime, best[1]);
                assertToday(best);
            } else {
                assertEquals(k[0], best[0]);
                assertEquals(k[1], best[1]);
                assertEquals(2000, best[4]);
            }
            Phone.press(Phone.SELECT);
            Phone.waitScreen(6);
        }
    }

    @Test
    public void turnsOfCardsFaceUpOrRemovedAreIgnoredAndAMissTurnsBack() throws Exception {
        Phone.newGame(1, 0);
        int[][][] p = Phone.pairs();
        Phone.attempt(p[0][0], p[0][1]);
        assertEquals(-1, Phone.board()[p[0][0][0]][p[0][0][1]]);
        // Select on a removed card changes nothing, and the stage stays 201.
        Phone.moveTo(p[0][0]);
        Phone.press(Phone.SELECT);
        assertEquals(201, Phone.game.stage);

        Phone.turn(p[1][0]);
        assertEquals(203, Phone.game.stage);
        // Select on the card already face up is ignored, and flipPending stays false.
        Phone.press(Phone.SELECT);
        assertEquals(203, Phone.game.stage);
        assertFalse(Phone.game.flipPending);

        Phone.turn(p[2][0]);
        Phone.press(Phone.SELECT);
        // After a miss both cards return to face-down values, below pairTypes, once flipState is
        // back at 0.
        Phone.waitFor(() -> Phone.game.stage == 201 && Phone.<Byte>get("flipState") == 0);
        int[][] board = Phone.board();
        assertTrue(board[p[1][0][0]][p[1][0][1]] >= 0 && board[p[1][0][0]][p[1][0][1]] < Phone.pairTypes());
        assertTrue(board[p[2][0][0]][p[2][0][1]] >= 0 && board[p[2][0][0]][p[2][0][1]] < Phone.pairTypes());
        assertEquals(2, Phone.<Integer>get("attempts").intValue());

        Phone.clearBoard();
        // A pair and a miss make 2, and the three remaining pairs bring the total to 5.
        assertEquals(5, Phone.<Integer>get("attempts").intValue());
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }
}
