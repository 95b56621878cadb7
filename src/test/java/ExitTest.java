/*
 * Checks that choosing Exit from the main menu ends the running MIDlet and lets its game thread
 * finish, and that a fresh start reads the Sound setting back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 14, Exit, and the settings read again when the MIDlet starts anew. */
public class ExitTest {

    @Test
    public void exitEndsTheMidletAndANewStartReadsTheSettings() throws Exception {
        MemEngine first = Phone.start();
        Phone.choose(2);
        // From the default Music, Right twice goes to Off and then wraps round to Effects, which
        // is stored as 1; the left soft key keeps the choice.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, MemEngine.settings[2]);

        Phone.choose(5);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameScreen.running);
        Phone.waitFor(() -> !GameScreen.gameThread.isAlive());

        // Clearing the static field first means the 1 asserted after the restart must come from
        // the stored record, not from memory left in the same JVM.
        MemEngine.settings[2] = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.game = (MemEngine) MIDletBridge.getCurrentMIDlet();
        assertNotSame(first, Phone.game);
        assertEquals(1, MemEngine.settings[2]);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
        Phone.choose(2);
        assertTrue(Phone.texts().contains("<Effects>"));
    }
}
