import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Rules of the trick jump and of the timed race; the jump on track 4 is started by its trigger's script (2)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrickRulesTest {
    /**
     * Tests run in name order: c_ goes on from the game that b_ left in the air.
     */
    static MapScreen canvas;
    static Game game;

    @BeforeClass
    public static void start() {
        Phone.toMainMenu(0, false);
        canvas = (MapScreen) Phone.canvas();
    }

    // Game.exitLevel: a timed race is won when enough is collected, whatever the place
    @Test
    public void a_timedRaceIsWonByCollectingEnough() {
        Game g = GameCanvas.game;
        GameCanvas.selectedTrack = 5;
        // A timed race: with 1 collected even first place loses; with 2 collected, ninth place
        // wins.
        g.timedStart = 2;
        g.timerMax = 2;
        g.resultPlace = 1;
        g.collectedCount = 1;
        g.exitLevel(true);
        assertFalse(canvas.lastWon);
        g.resultPlace = 9;
        g.collectedCount = 2;
        g.exitLevel(true);
        assertTrue(canvas.lastWon);
    }

    // Game.pickSlotTricks: slot k offers trick k or, once unlocked, its alternate k+4; a locked trick leaves the slot empty
    @Test
    public void b_slotsOfferOnlyUnlockedTricks() {
        game = Phone.track(3, 4);
        // Tricks 0, 2 and 6 are unlocked: slot 0 gets 0, slot 2 gets 2 or 6, and slots 1 and 3
        // (1/5 and 3/7 locked) stay -1.
        MapScreen.unlocked = new byte[] {1, 0, 1, 0, 0, 0, 1, 0};
        game.player.speed = game.player.speedTable[0];
        Game.startScript(2, (short) 0, (short) 0);
        game.runScript(2);
        assertEquals(2, Game.state);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.slotsVisible && canvas.state == 1, 3000);
        assertEquals(0, game.slotTypes[0]);
        assertEquals(-1, game.slotTypes[1]);
        assertTrue(game.slotTypes[2] == 2 || game.slotTypes[2] == 6);
        assertEquals(-1, game.slotTypes[3]);
    }

    // Game.updateSlots: pushing the balance one way tips it past Game.balanceLimit: the trick falls and scores nothing
    @Test
    public void c_losingTheBalanceFailsTheTrick() {
        // Up picks slot 0's trick.
        Phone.hold(Phone.UP);
        Phone.waitFor(() -> game.balancing, 3000);
        Phone.waitFor(() -> {
            // Pushed the same way on every poll until the balance tips.
            Phone.canvas().keyPressed(game.verticalBalance ? Phone.DOWN : Phone.RIGHT);
            return !game.balancing;
        }, 3000);
        // Trick state 2 is the failed trick.
        assertEquals(2, game.trickStates[0]);
        assertTrue(Math.abs(game.balance) > game.balanceLimit);
        assertEquals(37, game.player.animId);
        Phone.waitFor(() -> Game.state == 4, 5000);
        assertEquals(0, game.bonusValue);
        assertFalse(game.trickScored);
    }
}
