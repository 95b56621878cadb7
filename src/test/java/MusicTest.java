import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

/** Job 15 with the Sound setting on Music, its default, and then Off. */
public class MusicTest {

    @Test
    public void theJinglesEndStartsTheMenuTrackAndOffAsksForNothing() throws Exception {
        // No settings are written, so Sound is on Music.
        Phone.boot(null);
        SoundTest.jingleAtTheLastSplashScreen();
        Object jingle = MemEngine.sound.players[0];
        // the end of the track, as MicroEmulator reports it once the player's loop count is used up
        ((MetaEventListener) jingle).meta(new MetaMessage(0x2F, new byte[0], 0));
        Phone.waitFor(() -> MemEngine.sound.players[1] != null && ((Player) MemEngine.sound.players[1]).getState() == Player.STARTED);
        // When the jingle on player 0 ends, the menu track starts on player 1 as sound 8.
        assertEquals(8, SoundTest.asked());

        Phone.waitScreen(6);
        Phone.choose(2);
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(0, MemEngine.settings[2]);
        // Turning Sound Off stops the menu track.
        assertNotEquals(Player.STARTED, ((Player) MemEngine.sound.players[1]).getState());

        Phone.newGame(1, 0);
        int[][] miss = Phone.miss();
        Phone.attempt(miss[0], miss[1]);
        Phone.clearBoard();
        // With Off, the game's events ask for no sound, so sound 8 stays the last one asked for
        // and only player 1 exists.
        assertEquals(8, SoundTest.asked());
        for (int i = 0; i < MemEngine.sound.players.length; i++) {
            assertEquals(i == 1, MemEngine.sound.players[i] != null);
        }
    }
}
