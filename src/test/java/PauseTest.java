/*
 * Runs a race on track 1 and tests the pause menu item by item, judging each step by the screen id
 * it leads to. choose focuses the item with a given action and fires it. race clears the start
 * prompts and lets the car drive for a second. The steps must run in this order: far is measured
 * before the canvas is hidden, and the restarted race is compared against it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /**
     * Searches down and then up, at most six presses each way, so an item above the focus is still
     * reached; if neither pass finds the action, fire goes to whatever item is focused.
     */
    static void choose(int action) {
        for (int i = 0; i < 6 && Phone.canvas().currentScreen.getFocused().action != action; i++) {
            Phone.key(Phone.DOWN);
        }
        for (int i = 0; i < 6 && Phone.canvas().currentScreen.getFocused().action != action; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
    }

    static void race() {
        Phone.waitFor(() -> GameCanvas.game.isRunning, 10000);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        // Waits for canvas state 1 before the sleep, so the car has been driving for the whole
        // second.
        Phone.waitFor(() -> Phone.canvas().state == 1, 5000);
        Phone.sleep(1000);
    }

    // in a race the right soft key and hiding the canvas pause; each pause menu item does its job
    @Test
    public void pauseMenuItemsDuringARace() {
        Phone.toMainMenu(0, false);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        race();
        Game game = GameCanvas.game;
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.screen());
        // The position and frame count are read while paused; the same x after 500 ms shows the
        // race is frozen.
        int x = game.player.xFixed;
        int frames = Game.frameCount;
        Phone.sleep(500);
        assertEquals(x, game.player.xFixed);
        choose(16);
        Phone.waitFor(() -> Game.frameCount > frames + 5, 3000);
        assertEquals(1, Phone.canvas().state);
        assertTrue(game.player.xFixed > x);
        // keyPressed without a release keeps right held, so the car keeps accelerating until far
        // is read.
        Phone.canvas().keyPressed(Phone.RIGHT);
        Phone.sleep(1500);
        int far = game.player.xFixed;

        Phone.canvas().hideNotify();
        Phone.sleep(300);
        Phone.canvas().showNotify();
        Phone.waitFor(() -> Phone.screen() == 9, 3000);
        choose(7);
        assertEquals(7, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.screen());
        choose(13);
        assertEquals(2, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.screen());

        choose(17);
        Phone.waitFor(() -> GameCanvas.game.isRunning, 10000);
        Phone.canvas().hideNotify();
        Phone.sleep(300);
        Phone.canvas().showNotify();
        race();
        // x is fixed point with 8 fraction bits, so 30 << 8 is 30 whole units: the restarted car
        // must be well behind far.
        assertTrue(GameCanvas.game.player.xFixed < far - (30 << 8));
        Phone.key(Phone.SOFT_RIGHT);
        // Action 5 opens screen 6; the left soft key there leaves for the track choice and unloads
        // the level.
        choose(5);
        assertEquals(6, Phone.screen());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(10, Phone.screen());
        assertFalse(GameCanvas.game.loaded);
        assertNull(GameCanvas.game.currentLevel);
    }
}
