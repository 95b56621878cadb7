/*
 * Plays two-player games and checks turn passing, the pair counts for each player, the winner or
 * draw text and the tie-break. Finishing a game must delete the two-player save in record 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4, a two-player game, and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static int player() throws Exception {
        return Phone.<Integer>get("currentPlayer");
    }

    @Test
    public void aWholeGameNamesTheWinnerAndTheTurnPassesOnAMiss() throws Exception {
        Phone.newGame(2, 0);
        Phone.saveAndLeave();
        assertNotNull(Phone.record(4));
        Phone.newGame(2, 0);
        assertEquals(1, player());
        int[][][] p = Phone.pairs();
        // A found pair keeps the turn with player 1, and a miss passes it to player 2.
        Phone.attempt(p[0][0], p[0][1]);
        assertEquals(1, player());
        int[][] miss = Phone.miss();
        Phone.attempt(miss[0], miss[1]);
        assertEquals(2, player());
        // Player 2 then finds the three remaining pairs, so the count ends 1 to 3.
        Phone.clearBoard();
        assertEquals(2, player());
        assertEquals(1, Phone.<Integer>get("matchesP1").intValue());
        assertEquals(3, Phone.<Integer>get("matchesP2").intValue());

        assertEquals(205, Phone.game.stage);
        List<String> texts = Phone.texts();
        assertTrue(texts.contains("The winner is"));
        assertTrue(texts.contains("Player 2"));
        assertNull(Phone.record(4));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void aDrawLeadsToTheTieBreak() throws Exception {
        Phone.newGame(2, 0);
        int[][][] p = Phone.pairs();
        // Player 1 finds two pairs and misses, then player 2 takes the other two, giving a 2 to 2
        // draw.
        Phone.attempt(p[0][0], p[0][1]);
        Phone.attempt(p[1][0], p[1][1]);
        Phone.attempt(p[2][0], p[3][0]);
        Phone.clearBoard();
        assertEquals(2, Phone.<Integer>get("matchesP2").intValue());
        assertTrue(Phone.texts().contains("Draw!"));

        Phone.press(Phone.SELECT);
        // Select on the draw enters the tie-break at stage 212, and Select again starts a ten-card
        // board with player 1 to move.
        assertEquals(212, Phone.game.stage);
        assertTrue(Phone.texts().contains("Tie-break"));
        Phone.press(Phone.SELECT);
        assertEquals(201, Phone.game.stage);
        assertEquals(10, Phone.board().length * Phone.board()[0].length);
        assertEquals(1, player());

        Phone.clearBoard();
        // Player 1 finds all five pairs of the tie-break board, and 5 shows the count started
        // again from zero.
        assertEquals(5, Phone.<Integer>get("matchesP1").intValue());
        assertTrue(Phone.texts().contains("Player 1"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }
}
