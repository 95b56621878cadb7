/*
 * Boots with the Sound setting on Effects and checks which sound each event asks for. It reads the
 * last request from the table row at the manager's current index, the same index SoundThread takes
 * at creation.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15 with the Sound setting on Effects: the jingle at the start, then an effect for each event of a game. */
public class SoundTest {

    /** The id of the sound asked for last. */
    static int asked() {
        // Column 0 of the current table row holds the sound's id.
        return MemEngine.sound.getTable()[MemEngine.sound.getCurrentIndex()][0];
    }

    static void jingleAtTheLastSplashScreen() throws Exception {
        Phone.waitFor(() -> MemEngine.screen == 5);
        Phone.waitFor(() -> MemEngine.sound.players[0] != null && ((Player) MemEngine.sound.players[0]).getState() == Player.STARTED);
        assertEquals(0, asked());
    }

    @Test
    public void effectsAskForTheirSounds() throws Exception {
        // Byte 2 of record 1 set to 1 selects Effects, the same byte MenuTest reads after choosing
        // Effects.
        Phone.boot(new byte[] {1, 1, 1, 0, 0, 0, 0, 0});
        jingleAtTheLastSplashScreen();
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);

        Phone.newGame(1, 0);
        int[][][] p = Phone.pairs();
        Phone.turn(p[0][0]);
        assertEquals(1, asked());
        Phone.turn(p[0][1]);
        assertEquals(3, asked());
        Phone.press(Phone.SELECT);
        Phone.turn(p[1][0]);
        Phone.turn(p[2][0]);
        // A pair asks for 3; a miss asks for 2 once its second card is turned.
        assertEquals(2, asked());
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.<Byte>get("flipState") == 0);
        Phone.clearBoard();
        assertEquals(5, asked());
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);

        // A kept best of one attempt cannot be beaten, so this finish asks for 4 instead of the 5
        // of the first game, where record 2 was absent and the best was set.
        Phone.writeRecord(2, Phone.bestRecord(0, 1, 1000));
        Phone.newGame(1, 0);
        Phone.clearBoard();
        assertEquals(4, asked());
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);

        Phone.newGame(2, 0);
        Phone.clearBoard();
        assertEquals(6, asked());
    }
}
