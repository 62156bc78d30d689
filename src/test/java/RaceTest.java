/*
 * Plays track 1 to its end through the real menus: the main menu, the track choice (screen 10),
 * two prompt screens, then the race itself. Afterwards it checks that the race was won in first
 * place, the profile's first progress byte is now 2, the level is unloaded, and the next list
 * entry offers track 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    // Play -> track 1 -> tutorial prompts -> a race at full throttle reaches the finish, is won, unlocks track 2, back in the menus
    @Test
    public void trackOneRacedToTheEndIsWonAndUnlocksTrackTwo() {
        Phone.toMainMenu(0, false);
        Phone.key(Phone.FIRE);
        assertEquals(10, Phone.screen());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.game.isRunning, 10000);
        Game game = GameCanvas.game;
        assertEquals(8, Phone.screen());
        Phone.key(Phone.FIRE);
        assertEquals(6611, Phone.screen());
        Phone.key(Phone.FIRE);
        MapScreen canvas = (MapScreen) Phone.canvas();
        // Right is pressed again on every poll, but only in canvas state 1, so the throttle stays
        // held and no prompt is skipped by it.
        Phone.waitFor(() -> {
            if (canvas.state == 1) {
                canvas.keyPressed(Phone.RIGHT);
            }
            return game.isFinished();
        }, 60000);
        Phone.waitFor(() -> canvas.state == 2 && !game.loaded, 5000);
        assertTrue(canvas.lastWon);
        assertEquals(1, canvas.lastPlace);
        assertEquals(2, canvas.playerProgress[canvas.savedPlayerIndex][0]);
        assertNull(game.currentLevel);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(10, Phone.screen());
        Phone.key(Phone.DOWN);
        // Track 2 is now a selectable entry, with action 4.
        assertEquals(2, canvas.currentScreen.getFocused().extra);
        assertEquals(4, canvas.currentScreen.getFocused().action);
        assertFalse(game.isRunning);
    }
}
