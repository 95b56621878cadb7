import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the MIDlet starts, passes its splash and loading screens and shows the main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.start();
        // Screen 6 is the main menu, and its five items are painted as texts.
        assertEquals(6, MemEngine.screen);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Play", "High scores", "Settings", "Help", "About")));
    }
}
