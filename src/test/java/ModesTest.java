import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {
    // the timed race (track 5) counts the tricks landed on each life's jump and is won by collecting enough; the boss
    // track (level file 14) and the demo race (level file 15: the title until fire) run to their end; all from the track choice
    @Test
    public void timedBossAndDemoRacesRunToTheirEnd() {
        Phone.toMainMenu(0, false);
        MapScreen canvas = (MapScreen) Phone.canvas();
        // Entry 4 of the track choice is TRACKS[4], track 5.
        Game game = Phone.track(4, 6);
        // Two lives, and the timed start counts them down.
        assertEquals(2, game.timedStart);
        Phone.key(Phone.FIRE);
        for (int life = 0; life < 2; ++life) {
            assertEquals(2 - life, game.livesLeft);
            int collected = game.collectedCount;
            Phone.drive(game, () -> Game.state == 2, 15000);
            Phone.trick(game);
            Phone.drive(game, () -> Game.state == 1, 15000);
            assertEquals(collected + 1, game.collectedCount);
        }
        Phone.drive(game, game::isFinished, 20000);
        Phone.waitFor(() -> Phone.screen() == 0 && !game.loaded, 5000);
        assertTrue(canvas.lastWon);
        // The place records the collected count: one trick on each of two lives.
        assertEquals(2, canvas.lastPlace);

        // Entry 5 is TRACKS[5], track 15.
        Game boss = Phone.track(5, 6);
        assertTrue(boss.bossMode);
        Phone.key(Phone.FIRE);
        Phone.drive(boss, boss::isFinished, 30000);
        Phone.waitFor(() -> Phone.screen() == 0 && !boss.loaded, 5000);
        assertTrue(canvas.lastWon);

        // Entry 6 is the demo race added after the tracks.
        Game demo = Phone.track(6, 6);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> canvas.state == 1, 3000);
        Phone.sleep(800);
        // In the demo the player has already finished, but the race runs on until fire.
        assertTrue(GameCanvas.demoMode && demo.player.finished && !demo.isFinished());
        assertEquals(1, Game.state);
        Phone.hold(Phone.FIRE);
        Phone.waitFor(demo::isFinished, 8000);
        // The demo returns straight to the main menu, since restart shows no result page for it.
        Phone.waitFor(() -> Phone.screen() == 4 && !demo.loaded, 5000);
    }
}
