import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's headless host, in this JVM, and types keys into its canvas.
final class Phone {
    /**
     * Device key codes; digit keys are sent as their characters, such as '2'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static void start() {
        // Runs in this JVM with the system class loader, so tests read the MIDlet's statics
        // directly; the record store lives in memory only.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "target/RACER.jad", "--device", "racer/device.xml", "GMIDlet"}));
        // Daemon, so the JVM can exit when the tests end while the host still runs.
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null, 20000);
    }

    // First run: picks the language (0 English, 1 French) and answers the sound question
    static void toMainMenu(int language, boolean sound) {
        start();
        // Screen 3 is the language list, 12 the sound question (Soft left yes, Soft right no), 4
        // the main menu.
        waitFor(() -> screen() == 3, 5000);
        for (int i = 0; i < language; ++i) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(() -> screen() == 12, 5000);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor(() -> screen() == 4, 5000);
    }

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    static int screen() {
        Canvas2 c = GameCanvas.instance.currentScreen;
        return c == null ? -1 : c.id;
    }

    static void key(int code) {
        // Press and release, then 200 ms for the MIDlet to react before the next key.
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        sleep(200);
    }

    // From the main menu (Play) or a race's result (OK) to the track choice, then the track at that index of
    // MapScreen.TRACKS (the demo race after them), with `unlocked` tracks unlocked; held at the start prompt
    static Game track(int index, int unlocked) {
        MapScreen c = (MapScreen) canvas();
        // Set before the track list opens, so the list shows `unlocked` tracks.
        c.playerProgress[c.savedPlayerIndex] = new byte[] {(byte) unlocked};
        key(screen() == 4 ? FIRE : SOFT_LEFT);
        waitFor(() -> screen() == 10, 3000);
        // No bound: the wanted item must be in the list, or this loops forever.
        while (c.currentScreen.getFocused().extra != (index < MapScreen.TRACKS.length ? MapScreen.TRACKS[index] : 16)) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(() -> GameCanvas.game.loaded && GameCanvas.game.isRunning, 10000);
        return GameCanvas.game;
    }

    // Holds right (speeding up) while the race is in Game.state 1 and skips bonus replays with fire, until done
    static void drive(Game game, BooleanSupplier done, long ms) {
        waitFor(() -> {
            // Right is pressed again on every 50 ms poll while racing, and released at the end so
            // it is not left held.
            if (Game.state == 1 && canvas().state == 1) {
                canvas().keyPressed(RIGHT);
            }
            if (Game.state == 6) {
                hold(FIRE);
            }
            return done.getAsBoolean();
        }, ms);
        canvas().keyReleased(RIGHT);
    }

    // In the air: picks the trick of the first offered slot with its direction key (unless one is picked), then keeps
    // the balance with the opposite direction keys until the trick is over; returns the trick
    static int trick(Game game) {
        // Index matches the slot: slot 0 is Up, 1 Right, 2 Down, 3 Left.
        int[] keys = {UP, RIGHT, DOWN, LEFT};
        waitFor(() -> game.slotsVisible || game.balancing, 5000);
        if (game.selectedSlot < 0 && !game.balancing) {
            int i = 0;
            while (game.slotTypes[i] < 0) {
                ++i;
            }
            hold(keys[i]);
        }
        waitFor(() -> game.balancing, 3000);
        int trick = game.trickIds[game.trickCount - 1];
        while (game.balancing) {
            // Looks ahead with speed and acceleration: balance 100, velocityX 30 and acceleration
            // 10 give 100 + 120 + 80 = 300, just short of a push.
            int lean = game.balance + 4 * game.velocityX + 8 * game.acceleration;
            int less = game.verticalBalance ? UP : LEFT, more = game.verticalBalance ? DOWN : RIGHT;
            // Releases the key leaning the same way, and pushes back only past 300.
            canvas().keyReleased(lean > 0 ? more : less);
            if (Math.abs(lean) > 300) {
                canvas().keyPressed(lean > 0 ? less : more);
            }
            sleep(20);
        }
        // Nothing stays held into the rest of the race.
        for (int k : keys) {
            canvas().keyReleased(k);
        }
        return trick;
    }

    static void hold(int code) {
        GameCanvas.instance.keyPressed(code);
        sleep(150);
        GameCanvas.instance.keyReleased(code);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms; the AssertionError fails the test with "timed out".
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
