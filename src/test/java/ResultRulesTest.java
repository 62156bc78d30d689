import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultRulesTest {
    static MapScreen canvas;

    @BeforeClass
    public static void start() {
        // Only started, with the first-run screens unanswered: exitLevel works on the idle Game
        // object.
        Phone.start();
        canvas = (MapScreen) Phone.canvas();
    }

    /**
     * Sets the track and place, ends the level as finished and returns whether it counted as a
     * win.
     */
    static boolean finish(int track, int place) {
        GameCanvas.selectedTrack = track;
        GameCanvas.game.resultPlace = place;
        GameCanvas.game.exitLevel(true);
        return canvas.lastWon;
    }

    // Game.exitLevel: only first place wins on tracks 1-5; from track 6 on (the boss track 15) a podium place wins
    @Test
    public void placeRuleOfExitLevel() {
        assertTrue(finish(3, 1));
        assertFalse(finish(3, 2));
        assertTrue(finish(15, 3));
        assertFalse(finish(15, 4));
    }

    // MapScreen.onRoundEnd: the next track unlocks only on a win on the last unlocked track
    @Test
    public void nextTrackUnlocksOnAWinOnly() {
        canvas.playerProgress[canvas.savedPlayerIndex] = new byte[] {1};
        // Second place unlocks nothing.
        finish(1, 2);
        assertEquals(1, canvas.unlockedTracks());
        finish(1, 1);
        assertEquals(2, canvas.unlockedTracks());
        // Track 1 is no longer the last unlocked, so a win there changes nothing.
        finish(1, 1);
        assertEquals(2, canvas.unlockedTracks());
    }

    // the profiles' save data survive a save and a load of the record store
    @Test
    public void saveDataRoundTrip() {
        canvas.playerProgress[1] = new byte[] {3};
        canvas.saveState();
        // Nulled so that only loadState can put it back.
        canvas.playerProgress[1] = null;
        assertFalse(canvas.loadState());
        assertArrayEquals(new byte[] {3}, canvas.playerProgress[1]);
    }
}
