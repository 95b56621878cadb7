/*
 * Runs the in-game menu scenarios on one MIDlet started once in start. The methods run in name
 * order, and each begins at the main menu the one before left. Test a captures the board and clock
 * at a save, and test b checks them against the restored game. One-player saves land in record 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 to 8: the game menu, save and continue, a new game over a save, suspend and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Written by test a at the moment of saving and read by test b, so b depends on a running
     * first.
     */
    static int[][] savedBoard;
    static long savedTime;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Copies each row, because the board Phone reads is the game's own array and keeps changing as
     * play goes on; a copy of the outer array alone would still share the rows.
     */
    static int[][] copy(int[][] board) {
        int[][] c = new int[board.length][];
        for (int i = 0; i < board.length; i++) c[i] = board[i].clone();
        return c;
    }

    static boolean continueListed() throws Exception {
        return Phone.texts().contains("Continue");
    }

    @Test
    public void aGameMenuStopsTheClockAndSaves() throws Exception {
        // One found pair and one miss, so two attempts stand when the game is saved, which test b
        // checks.
        Phone.newGame(1, 0);
        int[][][] p = Phone.pairs();
        Phone.attempt(p[0][0], p[0][1]);
        Phone.attempt(p[1][0], p[2][0]);
        // The right soft key opens the game menu, screen 14, and the clock must stop there.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, MemEngine.screen);
        assertFalse(MemEngine.timerRunning);
        List<String> texts = Phone.texts();
        assertTrue(texts.contains("Leave the game?"));
        assertTrue(texts.contains("Save the game and leave?"));
        long stopped = MemEngine.elapsedTime;
        // The 300 ms wait proves that no time is counted while the menu is open, since elapsedTime
        // must be unchanged after the menu is closed again.
        Thread.sleep(300);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, MemEngine.screen);
        assertTrue(MemEngine.timerRunning);
        assertEquals(stopped, MemEngine.elapsedTime);

        // Reopens the menu; the board and time are taken before the left soft key saves, so they
        // match what was written.
        Phone.press(Phone.SOFT_RIGHT);
        savedBoard = copy(Phone.board());
        savedTime = MemEngine.elapsedTime;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(6);
        // Only the one-player save record exists; record 4 stays empty.
        assertNotNull(Phone.record(3));
        assertNull(Phone.record(4));
    }

    @Test
    public void bContinueBringsTheSavedGameBack() throws Exception {
        // Play, then one player; Continue appears as item 1 only because a save exists.
        Phone.choose(0);
        Phone.choose(0);
        assertTrue(continueListed());
        Phone.choose(1);
        Phone.waitScreen(13);
        assertEquals(201, Phone.game.stage);
        assertArrayEquals(savedBoard, Phone.board());
        assertEquals(2, Phone.<Integer>get("attempts").intValue());
        // The clock may have run on since the restore, so the sum of elapsedTime and runningDelta
        // only has to reach at least the saved time.
        assertTrue(MemEngine.elapsedTime + MemEngine.runningDelta >= savedTime);
        Phone.clearBoard();
        // The smallest board holds four pairs, and one was already found, so three more attempts
        // give 2 + 3 = 5.
        assertEquals(5, Phone.<Integer>get("attempts").intValue());
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
        Phone.choose(0);
        Phone.choose(0);
        // Finishing the game removes the save, so Continue is gone; the two right soft keys back
        // out to the main menu.
        assertFalse(continueListed());
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
    }

    @Test
    public void cNewGameOverASaveWarns() throws Exception {
        // With a save present, New game leads to warning screen 26 instead of the size list.
        Phone.newGame(1, 0);
        Phone.saveAndLeave();
        byte[] save = Phone.record(3);
        Phone.choose(0);
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(26, MemEngine.screen);
        assertTrue(Phone.texts().contains("The saved game will be lost."));
        // Declining goes to screen 24 and must leave record 3 byte for byte as it was.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(24, MemEngine.screen);
        assertArrayEquals(save, Phone.record(3));
        Phone.choose(0);
        // Accepting the warning reaches screen 28, the size list that newGame also expects.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(28, MemEngine.screen);
        Phone.choose(0);
        Phone.waitScreen(13);
        // Zero attempts show that a new game started rather than the saved one being loaded.
        assertEquals(0, Phone.<Integer>get("attempts").intValue());
        Phone.clearBoard();
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void dPauseAndResume() throws Exception {
        Phone.newGame(1, 0);
        // The 0 key pauses and stops the clock; any key, here Down, resumes.
        Phone.press(Phone.ZERO);
        assertTrue(MemEngine.paused);
        assertFalse(MemEngine.timerRunning);
        List<String> texts = Phone.texts();
        assertTrue(texts.contains("Paused"));
        assertTrue(texts.contains("Press any key"));
        Phone.press(Phone.DOWN);
        assertFalse(MemEngine.paused);
        assertTrue(MemEngine.timerRunning);

        Display display = Display.getDisplay(Phone.game);
        Displayable canvas = display.getCurrent();
        // Showing another screen hides the game canvas, as an incoming call would, and the game
        // must pause by itself.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> MemEngine.paused);
        display.setCurrent(canvas);
        Phone.waitFor(() -> canvas.isShown());
        // The game stays paused after the canvas returns, until a key is pressed.
        assertTrue(Phone.texts().contains("Paused"));
        Phone.press(Phone.DOWN);
        assertFalse(MemEngine.paused);
        Phone.clearBoard();
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void eClockCountsNoTimeInTheGameMenuOrPaused() throws Exception {
        long begun = System.currentTimeMillis();
        Phone.newGame(1, 0);
        Phone.press(Phone.SOFT_RIGHT);
        // 1.5 s in the game menu and 1.5 s paused. Both are excluded, so the clock must trail wall
        // time by more than 3000 ms; for example, 4200 ms played allows at most 1199 ms counted.
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT, Phone.ZERO);
        Thread.sleep(1500);
        Phone.press(Phone.DOWN);
        Phone.clearBoard();
        long played = System.currentTimeMillis() - begun;
        assertTrue(MemEngine.elapsedTime + " of " + played, MemEngine.elapsedTime < played - 3000);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void fASaveWithACardFaceUpPlaysOn() throws Exception {
        Phone.newGame(1, 0);
        int[][][] p = Phone.pairs();
        // After one card is turned the stage is 203, and a save made now must restore that same
        // stage.
        Phone.turn(p[0][0]);
        assertEquals(203, Phone.game.stage);
        Phone.saveAndLeave();
        Phone.continueGame(1);
        assertEquals(203, Phone.game.stage);
        // A face-up card holds its value plus pairTypes; pairs() reduces it with % pairTypes. A
        // value at or above pairTypes therefore shows the card came back face up.
        assertTrue(Phone.board()[p[0][0][0]][p[0][0][1]] >= Phone.pairTypes());
        Phone.turn(p[0][1]);
        Phone.press(Phone.SELECT);
        // Removed cards are stored as -1.
        assertEquals(-1, Phone.board()[p[0][0][0]][p[0][0][1]]);
        assertEquals(-1, Phone.board()[p[0][1][0]][p[0][1][1]]);
        Phone.clearBoard();
        assertEquals(205, Phone.game.stage);
        // One attempt for the saved pair plus three for the rest gives 4.
        assertEquals(4, Phone.<Integer>get("attempts").intValue());
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void gOneAndTwoPlayerSavesAreKeptApart() throws Exception {
        // The one- and two-player saves are kept apart: each Continue restores its own board and
        // mode, whatever the other save holds.
        Phone.newGame(1, 0);
        int[][] one = copy(Phone.board());
        Phone.saveAndLeave();
        Phone.newGame(2, 0);
        int[][] two = copy(Phone.board());
        Phone.saveAndLeave();
        Phone.continueGame(2);
        assertTrue(Phone.game.twoPlayer);
        assertArrayEquals(two, Phone.board());
        Phone.saveAndLeave();
        Phone.continueGame(1);
        assertFalse(Phone.game.twoPlayer);
        assertArrayEquals(one, Phone.board());
    }
}
