import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrickTest {
    // on track 4 the first stage ends at the big jump; a trick is picked with a direction key and landed by keeping
    // the balance, its name and score show, and the race goes on with the second stage to its finish line
    @Test
    public void trickLandedAtTheBigJumpAndTheRaceGoesOn() {
        Phone.toMainMenu(0, false);
        // Track index 3 is track 4, with four tracks unlocked; the race is held at the start
        // prompt.
        Game game = Phone.track(3, 4);
        // Fire starts the race.
        Phone.key(Phone.FIRE);
        // Game.state 2 is the jump at the end of stage 0.
        Phone.drive(game, () -> Game.state == 2, 20000);
        assertEquals(0, game.stageIndex);
        int trick = Phone.trick(game);
        assertTrue(trick >= 0 && MapScreen.unlocked[trick] == 1);
        assertEquals(MapScreen.trickNames[trick], game.trickNames[0]);
        assertNotEquals(2, game.trickStates[0]);
        assertTrue(game.bonusValue > 0);
        Phone.drive(game, () -> Game.state == 1 && game.stageIndex == 1, 15000);
        assertTrue(game.trickScored && game.showResult && game.resultTimer > 0);
        assertTrue(game.totalScore > 0);
        // cameraLocked marks the finish line of stage 1.
        Phone.drive(game, () -> game.cameraLocked, 20000);
        assertEquals(1, game.stageIndex);
    }
}
