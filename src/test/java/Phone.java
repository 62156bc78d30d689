import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's headless host, in this JVM, and types keys into its canvas.
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static void start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "target/RACER.jad", "--device", "racer/device.xml", "GMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null, 20000);
    }

    // First run: picks the language (0 English, 1 French) and answers the sound question
    static void toMainMenu(int language, boolean sound) {
        start();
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
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        sleep(200);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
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
