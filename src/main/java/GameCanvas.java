/*
 * Runs the game's main canvas: a game thread drives a state machine in run() that switches between
 * menu frames, loading and the race, while the UI thread's key and visibility callbacks feed it
 * through pendingKey, hideTime and showTime. Painting is pulled by the game thread: requestRepaint
 * clears framePainted, and paint then draws one frame chosen by state, either the splash, the game
 * or the current Canvas2 screen. createScreen builds menu screens from numeric ids, and
 * handleItemAction reacts to each chosen item by its action number. Settings, language, URL nonces
 * and three player slots persist as one record in the store "op" through saveState and loadState,
 * which must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor so static code such as loadTexts can reach the live canvas.
     */
    public static GameCanvas instance = null;
    public static int communityGid = -1;
    public static boolean reservedFlag = false;
    /**
     * Time after which the menu loop plays sound 0 once; Long.MAX_VALUE disarms it, and
     * waitForResume arms it one second after the canvas is shown again.
     */
    public long idleDeadline = Long.MAX_VALUE;
    public static boolean demo;
    public static boolean featureHidden = false;
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static Game game;
    public final Display display;
    public Image splashImage;
    public int backgroundColor;
    public byte colorIndex;
    public volatile boolean hidden = false;
    public static UiElement defaultItem;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Selects what paint draws: 1 the game, -3 the splash image, -1 the transition, 0 the splash
     * screen, and any other value the current menu screen.
     */
    public int state = -3;
    /**
     * State of run(): 1 start, 2 init, 3 menu loop, 4 loading, 6 waiting for the game to run, 5
     * race, 7 waiting for continueRequested, -1 leave the loop.
     */
    public int loopState = 1;
    public volatile boolean continueRequested;
    private StringBuffer codeBuffer = new StringBuffer(3);
    private boolean collectingCode;
    public static Thread gameThread;
    /**
     * Written by the UI thread in pressKey and updateKeyRepeat, read and cleared by the game
     * thread once per frame; 0 means no key.
     */
    public volatile int pendingKey;
    private int lastKey;
    private long keyPressTime = 0L;
    private boolean repeating = false;
    public long showTime;
    public long hideTime;
    /**
     * Held while painting screens whose flags have bit 2 set.
     */
    private final Object paintLock = new Object();
    /**
     * Used only for timed waits: the 70 ms frame pause and the 100 ms polls in waitForResume.
     */
    private final Object waitLock = new Object();
    public static int reservedValue;
    public static int selectedTrack;
    public static boolean demoMode;
    public Canvas2 currentScreen;
    public Canvas2 mainMenu;
    public Canvas2 pauseMenu;
    /**
     * Index 0 is the sound level, where 0 means muted; each entry is saved as a single byte.
     */
    public static int[] settings = {0, 1, 0};
    public static int defaultVolume;
    public static String[] texts;
    /**
     * -1 until a language is loaded or chosen; loadLanguages raises it to 0.
     */
    public static byte languageCount;
    public static byte languageIndex;
    public static String[] languages;
    public static String portalUrl;
    public static String visitUrl;
    public static String gameLogo;
    /**
     * Progress bytes per player slot; a one-byte array holding -1 is what writePlayerData saves
     * for an empty slot and what action 62 resets to.
     */
    public byte[][] playerProgress = new byte[3][];
    public String[] playerNames = new String[3];
    /**
     * Slot last confirmed with action 58; it is the index stored in the saved record.
     */
    public int savedPlayerIndex = 0;
    public int currentPlayerIndex = 0;
    public Canvas2 splashScreen = null;
    public long lastFrameTime = -1L;
    public static String exitUrl;
    /**
     * Starts true so paint draws nothing until the game thread first calls requestRepaint.
     */
    private static boolean framePainted;

    static {
        byte[] levels = {25, 50, 80};
        gameLogo = "RACER";
        framePainted = true;
    }

    public GameCanvas(GMIDlet gameMidlet) {
        // Seeds the high part of the URL nonce from the clock; loadState overwrites it when a
        // saved record exists.
        UrlSigner.nonceHigh = System.currentTimeMillis();
        demo = false;
        midlet = gameMidlet;
        this.display = Display.getDisplay(gameMidlet);
        instance = this;
        Canvas2.owner = this;
        // Marks the language as unchosen so loadLanguages can tell whether a saved index was
        // loaded.
        languageIndex = -1;
    }

    public final void startGame() {
        // Runs case 1 of the state machine on the caller's thread, which starts the game thread
        // and returns at once.
        this.run();
    }

    public final void paint(Graphics g) {
        // Draws at most one frame per requestRepaint, so repaints the system asks for on its own
        // draw nothing until the game thread calls for the next frame.
        if (framePainted) {
            return;
        }
        framePainted = true;
        graphics = g;
        // Shares this frame's Graphics with GMIDlet and Game, whose drawing code reads these
        // static fields.
        GMIDlet.graphics = graphics;
        Game.gfx = graphics;
        if (this.state == 1) {
            game.draw();
        } else if (this.state == -3) {
            this.drawSplash();
        } else if (this.state == -1) {
            this.drawTransition();
        } else if (this.state == 0) {
            GMIDlet.graphics.setColor(16777215);
            GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
            GMIDlet.drawSprite(2, screenWidth >> 1, 20, 17);
            this.splashScreen.paint(GMIDlet.graphics);
        } else {
            if (this.currentScreen == null) {
                return;
            }
            this.clearScreen();
            // Screens with flag bit 2 paint under paintLock; createScreen sets that bit on the
            // options screen when it holds the language chooser.
            if ((this.currentScreen.flags & 2) != 0) {
                synchronized (this.paintLock) {
                    this.currentScreen.paint(GMIDlet.graphics);
                }
            } else {
                this.currentScreen.paint(graphics);
            }
            this.afterDraw();
        }
    }

    public void drawSplash() {
        int width = this.getWidth();
        int height = this.getHeight();
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, width, height);
        int x = width / 2;
        int y = height / 2;
        if (this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(this.splashImage, x, y, 3);
        }
    }

    public void clearScreen() {
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void afterDraw() {
    }

    public void drawItemHighlight(Graphics g, int flags, Canvas2 screen, UiElement item, boolean active) {
        // Only the language screen (id 3) gets a highlight, and only for the active item.
        if (screen.id == 3 && active) {
            int xOff = 0;
            int saved = g.getColor();
            int extra = 0;
            int rowH = item.getHeight() + 2;
            // Flag bit 1 shifts the bar left by half the screen width, for screens laid out around
            // a centre x.
            if ((flags & 1) != 0) {
                xOff = 0 - (screenWidth >> 1);
            }
            g.setColor(2577467);
            // The bar starts 2 px above the item and is 2 px taller than it, with a 4 px margin on
            // each side of the screen.
            g.fillRect(xOff + 4, item.y - 2, screenWidth - 8, rowH);
            g.setColor(5085549);
            g.drawRect(xOff + 4, item.y - 2, screenWidth - 8, rowH);
            // Restores the caller's colour so the item text drawn next is unaffected.
            g.setColor(saved);
        }
    }

    public int getItemOffset(UiElement item) {
        return 0;
    }

    public void drawTransition() {
    }

    public void onStart() {
    }

    public final void showNotify() {
        // Drops any key held before the canvas was hidden, so it does not keep repeating.
        this.resetKeyRepeat();
        if (this.hidden) {
            this.hidden = false;
            new StringBuffer().append("showNotify").append(System.currentTimeMillis()).toString();
            // A non-zero showTime ends the wait loop in waitForResume on the game thread.
            this.showTime = System.currentTimeMillis();
            if (this.currentScreen != null) {
                // Makes the current screen redraw completely after being hidden.
                this.currentScreen.dirty = true;
            }
        }
    }

    public final void hideNotify() {
        if (!this.hidden) {
            this.hidden = true;
            new StringBuffer().append("hideNotify ").append(System.currentTimeMillis()).toString();
            // hideTime > 0 makes the next waitForResume block until showNotify sets showTime.
            this.hideTime = System.currentTimeMillis();
            this.showTime = 0L;
            // Disarms the delayed sound so it cannot fire while the canvas is hidden.
            this.idleDeadline = Long.MAX_VALUE;
            SoundManager.stopSound();
            if (game != null) {
                game.pause();
            }
        }
    }

    public final void pressKey(int key) {
        // The press time is the starting point for the 300 ms repeat delay in updateKeyRepeat.
        this.keyPressTime = System.currentTimeMillis();
        this.lastKey = key;
        this.pendingKey = key;
    }

    public final void resetKeyRepeat() {
        this.keyPressTime = 0L;
        this.repeating = false;
    }

    // Repeats a held key: first after 300 ms, then every 50 ms.
    public final void updateKeyRepeat() {
        if (this.keyPressTime > 0L) {
            long now = System.currentTimeMillis();
            if (!this.repeating) {
                if (this.keyPressTime + 300L < now) {
                    this.repeating = true;
                    this.pendingKey = this.lastKey;
                    this.keyPressTime = now;
                }
            } else if (this.keyPressTime + 50L < now) {
                this.pendingKey = this.lastKey;
                this.keyPressTime = now;
            }
        }
    }

    public final void run() {
        long frameTimeMs = 0L;
        // Caches the canvas size in statics that drawing and screen building read.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        while (this.loopState != -1) {
            switch (this.loopState) {
                case 1: {
                    // Case 1 runs on the caller's thread: it shows the canvas, starts the game
                    // thread with loopState already 2, and returns, so every later state runs on
                    // that thread.
                    if (this.display.getCurrent() != this) {
                        this.display.setCurrent(this);
                    }
                    this.loopState = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                }
                case 2: {
                    // Starts muted; setSetting returns right after stopping sound, before it reads
                    // game, so it works while game is still null.
                    setSetting(0, 0);
                    this.onStart();
                    this.loopState = 3;
                    this.pendingKey = 0;
                    this.resetKeyRepeat();
                    continue;
                }
                case 3: {
                    while (this.loopState == 3) {
                        this.waitForResume();
                        long frameStart = System.currentTimeMillis();
                        // Fires once after a resume from the menu: the deadline is reset before
                        // the sound starts.
                        if (frameStart > this.idleDeadline) {
                            this.idleDeadline = Long.MAX_VALUE;
                            if (!game.loaded) {
                                SoundManager.playSound(0);
                            }
                        }
                        // Takes the key and clears it in one place, so each press is handled once;
                        // a press arriving between the two lines is lost.
                        int key = this.pendingKey;
                        this.pendingKey = 0;
                        if (key != 0) {
                            this.handleKey(key);
                        }
                        // Only screens with flag 0x80, such as the help and about screens, repeat
                        // held keys.
                        if (this.currentScreen != null && (this.currentScreen.flags & 0x80) != 0) {
                            this.updateKeyRepeat();
                        } else {
                            this.resetKeyRepeat();
                        }
                        this.requestRepaint();
                        long elapsed = System.currentTimeMillis() - frameStart;
                        Thread.yield();
                        // Frame period of 70 ms
                        if (elapsed < 70L) {
                            synchronized (this.waitLock) {
                                try {
                                    this.waitLock.wait(70L - elapsed);
                                } catch (InterruptedException interruptedException) {}
                            }
                        }
                    }
                    continue;
                }
                // Loading starts here and passes to state 6, which waits until game.isRunning
                // before entering the race loop.
                case 4: {
                    this.beforeLoading();
                    game.startLoading();
                    Thread.yield();
                    this.loopState = 6;
                    continue;
                }
                case 5: {
                    while (this.loopState == 5) {
                        // True only if the canvas was hidden and has just been shown again; the
                        // game is then not ticked this pass.
                        boolean resumed = this.waitForResume();
                        if (resumed && game.isRunning) {
                            // the start prompt waits by itself: only the race needs the pause menu
                            game.resume();
                        }
                        if (!resumed) {
                            game.tick();
                        }
                        // Opens the pause menu when the game is not running and either the canvas
                        // just came back or the back key arrived, which keyPressed posts as 21
                        // during play.
                        if (!game.isRunning && (resumed || this.pendingKey == 21)) {
                            this.pendingKey = 0;
                            this.resetKeyRepeat();
                            this.loopState = 3;
                            game.pause();
                            this.pauseMenu.layout();
                            // loopState is already 3, so the next pass of the outer loop enters
                            // the menu loop with the pause menu shown.
                            this.onScreenChanged(this.pauseMenu);
                            if (!resumed) {
                                SoundManager.stopSound();
                            }
                            // Leaves the inner race loop; the outer loop then enters state 3.
                            break;
                        }
                        if (game.isFinished()) {
                            // restart sets loopState to 3, so the break returns to the menu loop.
                            this.restart(-1);
                            break;
                        }
                    }
                    continue;
                }
                case 6: {
                    if (game.isRunning) {
                        // One tick before entering state 5 starts the race loop from a running
                        // game.
                        game.tick();
                        this.loopState = 5;
                    } else {
                        Thread.yield();
                    }
                    this.requestRepaint();
                    continue;
                }
                case 7: {
                    if (this.continueRequested) {
                        this.loopState = 3;
                    } else {
                        Thread.yield();
                    }
                    this.requestRepaint();
                    continue;
                }
                default:
                    // Unlisted states, and state 4 before it is set, spin without waiting.
                    continue;
            }
        }
        // Reached only when some code sets loopState to -1; the MIDlet is then ended.
        SoundManager.stopSound();
        midlet.notifyDestroyed();
    }

    public void restart(int rating) {
        // Lets state 7 pass on to the menu loop, and marks that a round has ended.
        this.continueRequested = true;
        this.onScreenChanged(this.mainMenu);
        this.state = 2;
        this.loopState = 3;
    }

    public void handleKey(int key) {
        // Seeds the low nonce and its tail on the first key after start; a non-zero nonceLow from
        // loadState is kept as it is.
        if (UrlSigner.nonceLow == 0) {
            UrlSigner.nonceLow = (int) System.currentTimeMillis();
            UrlSigner.nonceTail = UrlSigner.nextRandom(32);
        }
        if (this.currentScreen != null) {
            // Flag 0x100000 marks the name-entry screen built by createScreen(18); NameEntry sees
            // every key there first.
            if ((this.currentScreen.flags & 0x100000) != 0) {
                NameEntry.handleKey(key, this.currentScreen);
            }
            // During active text entry only keys 21, 20 and 10, and key 22 when no characters are
            // entered, reach the screen; everything else is taken by NameEntry.
            if ((this.currentScreen.flags & 0x100000) == 0 || !this.currentScreen.textEntryActive || key == 21 || key == 20 || key == 10 || key == 22 && !NameEntry.hasChars) {
                this.currentScreen.handleKey(key);
            }
        }
    }

    public void onTextEntered(String text) {
    }

    public final void keyPressed(int key) {
        // Some devices report key codes as negative numbers; both signs are folded to one value.
        if (key < 0) {
            key = -key;
        }
        // '#' starts a four-key code that is handed to onTextEntered
        if (this.collectingCode) {
            // Digit keys report their character codes, so '#' followed by 1, 2, 3, 4 collects
            // "1234"; collected keys are still handled normally below.
            this.codeBuffer.append((char) key);
            if (this.codeBuffer.length() == 4) {
                final String typed = this.codeBuffer.toString();
                // Hands the code to onTextEntered on the UI thread through callSerially instead of
                // calling it from this key callback.
                Display.getDisplay(GMIDlet.instance).callSerially(new Runnable() {

                    public final void run() {
                        GameCanvas.this.onTextEntered(typed);
                    }
                });
                this.codeBuffer.setLength(0);
                this.collectingCode = false;
            }
        } else if (key == 35) {
            this.collectingCode = true;
        }
        // Key code 8 (backspace) is treated as key 22.
        if (key == 8) {
            key = 22;
        }
        // During play all keys except 22 go straight to the game and never reach pendingKey.
        if (this.state == 1 && key != 22) {
            game.keyPressed(key);
            return;
        }
        if (this.state == 1 && key == 22) {
            // During play key 22 is posted as 21, which the race loop in run() takes as the
            // request to pause.
            key = 21;
        }
        this.pressKey(key);
    }

    public final void keyReleased(int key) {
        if (key < 0) {
            key = -key;
        }
        if (key == 8) {
            key = 22;
        }
        if (this.state == 1) {
            game.keyReleased(key);
        }
        // Stops key repeat on every release, in every state.
        this.resetKeyRepeat();
    }

    public void readTexts(DataInputStream dis) {
        // Fixes texts 43 to 45; loadTexts writes the same values again after this call.
        GameCanvas.texts[43] = "II";
        GameCanvas.texts[44] = "IIII";
        GameCanvas.texts[45] = "IIIIII";
    }

    public final void saveState() {
        try {
            // Record layout: 3 setting bytes, language byte, nonceHigh long, nonceLow int,
            // nonceTail int, then player data; loadState reads in the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(baos);
            for (int i = 0; i < settings.length; ++i) {
                out.writeByte(settings[i]);
            }
            out.writeByte(languageIndex);
            out.writeLong(UrlSigner.nonceHigh);
            out.writeInt(UrlSigner.nonceLow);
            out.writeInt(UrlSigner.nonceTail);
            this.writePlayerData(out);
            // Any write failure is ignored, so the earlier record stays in place.
            GameCanvas.writeRecord(out, baos, true);
        }
        catch (Exception ex) {
        }
    }

    public static final int getSetting(int key) {
        return settings[key];
    }

    public static final void setSetting(int key, int value) {
        // Read before the write so that turning sound on from muted can be detected.
        boolean wasMuted = settings[0] == 0;
        settings[key] = value;
        if (key == 0) {
            // Value 0 mutes and returns at once; any non-zero value counts as sound on.
            if (value == 0) {
                SoundManager.stopSound();
                return;
            }
            // Starts sound 0 only on a change from muted to on, and only while game is not loaded.
            if (!game.loaded && wasMuted) {
                SoundManager.playSound(0);
            }
        }
    }

    public final void startSession(boolean postDemo, boolean alreadyIntro) {
        // Both flags send the player to the language screen; otherwise the menus are built and the
        // sound prompt is shown.
        if (postDemo && alreadyIntro) {
            this.onScreenChanged(this.createScreen(3, null));
            return;
        }
        this.showLoadedScreen(postDemo);
    }

    public final void showLoadedScreen(boolean postDemo) {
        // Builds mainMenu, and through case 9 also pauseMenu; the return value is not needed
        // because both are stored in fields.
        this.createScreen(4, null);
        // Screen 12 is shown with mainMenu as its previous screen, so its yes and no items lead to
        // the main menu.
        this.onScreenChanged(this.createScreen(12, this.mainMenu));
        this.mainMenu.layout();
    }

    public Canvas2 createScreen(int screenId, Canvas2 prev) {
        Canvas2 screen = null;
        // Ids with no case here return null; the onScreenChanged calls shown with such screens
        // receive null.
        switch (screenId) {
            case 0: {
                // Base layout that most other cases start from: full screen, anchor 17 (HCENTER |
                // TOP), text starting 5 px right of the centre.
                screen = new Canvas2(screenWidth, screenHeight, defaultItem, null);
                screen.anchor = 17;
                screen.textX = (screen.width >> 1) + 5;
                break;
            }
            case 2: {
                screen = new Canvas2(screenWidth, screenHeight, defaultItem, null);
                screen.flags = 1;
                screen.anchor = 20;
                // The back item leads to prev.
                screen.backItem = new UiElement(10, 14, prev);
                break;
            }
            case 3: {
                Canvas2 introScreen = this.createScreen(0, prev);
                // Each language contributes a pair of images read from "/lp__" and "/lps__" plus
                // its code, each resource a short length followed by image bytes.
                for (int j = 0; j < languages.length; ++j) {
                    try {
                        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/lp__".concat(languages[j])));
                        byte[] data = new byte[dis.readShort()];
                        dis.readFully(data);
                        dis.close();
                        Image img = Image.createImage(data, 0, data.length);
                        dis = new DataInputStream(this.getClass().getResourceAsStream("/lps__".concat(languages[j])));
                        byte[] sdata = new byte[dis.readShort()];
                        dis.readFully(sdata);
                        dis.close();
                        Image imgS = Image.createImage(sdata, 0, sdata.length);
                        UiElement item = introScreen.addImages(0, new Image[]{img, imgS}, false);
                        // Action 25 + j selects language j; handleItemAction maps it back with
                        // action - 25.
                        item.action = 25 + j;
                        item.y = 5;
                    }
                    catch (Exception ex) {
                    }
                }
                introScreen.confirmItem = new UiElement(0, 0, null);
                introScreen.layout();
                screen = introScreen;
                break;
            }
            case 4: {
                // Replaces mainMenu each time, which handleItemAction relies on after a language
                // change to rebuild menu texts.
                this.mainMenu = new Canvas2(screenWidth, screenHeight, defaultItem, null);
                this.mainMenu.anchor = 17;
                this.mainMenu.textX = (this.mainMenu.width >> 1) + 5;
                this.mainMenu.addElement(new UiElement(0, 4), 12);
                this.mainMenu.addElement(new UiElement(0, 3), 7);
                this.mainMenu.addElement(new UiElement(0, 8), 14);
                this.mainMenu.addElement(new UiElement(0, 1), 79);
                this.mainMenu.layout();
                // Rebuilds pauseMenu too, so both menus use the same language.
                this.createScreen(9, null);
                screen = this.mainMenu;
                break;
            }
            case 5: {
                screen = this.createScreen(0, prev);
                screen.addText(3, GameCanvas.texts[30], true);
                screen.confirmItem = new UiElement(0, 23);
                screen.backItem = new UiElement(10, 24, prev);
                screen.layout();
                break;
            }
            case 7: {
                screen = this.createScreen(0, prev);
                int[] soundOptions = new int[]{22, 21};
                UiElement soundItem = new UiElement(0, soundOptions, null);
                soundItem.imageIndex = 18;
                soundItem.action = 8;
                // Index 1 shows sound on whenever setting 0 is non-zero.
                soundItem.index = GameCanvas.getSetting(0) > 0 ? 1 : 0;
                screen.addElement(soundItem, soundItem.action);
                // The language chooser appears only before the game is loaded and only with more
                // than one language; its index starts at the current language.
                if (!game.loaded && languageCount > 1) {
                    int[] langOptions = new int[languageCount];
                    for (int j = 0; j < languageCount; ++j) {
                        langOptions[j] = 12;
                    }
                    UiElement langItem = new UiElement(0, langOptions, null);
                    langItem.imageIndex = 11;
                    langItem.action = 10;
                    langItem.index = languageIndex;
                    screen.addElement(langItem, langItem.action);
                    screen.flags |= 2;
                }
                UiElement nextItem = new UiElement(0, 14, prev);
                // Action 11 saves state and returns to item.content, which is prev here.
                nextItem.action = 11;
                screen.backItem = nextItem;
                screen.layout();
                break;
            }
            case 9: {
                this.pauseMenu = new Canvas2(screenWidth, screenHeight, defaultItem, null);
                this.pauseMenu.anchor = 17;
                this.pauseMenu.textX = (this.pauseMenu.width >> 1) + 5;
                this.pauseMenu.addElement(new UiElement(0, 17), 16);
                // The item with action 17 is left out when featureHidden is set.
                if (!featureHidden) {
                    this.pauseMenu.addElement(new UiElement(0, 68), 17);
                }
                this.pauseMenu.addElement(new UiElement(0, 3), 7);
                this.pauseMenu.addElement(new UiElement(0, 7), 13);
                this.pauseMenu.addElement(new UiElement(0, 13), 5);
                this.pauseMenu.layout();
                screen = this.pauseMenu;
                break;
            }
            case 12: {
                screen = this.createScreen(0, prev);
                screen.addText(3, GameCanvas.texts[46], true);
                UiElement yesItem = new UiElement(10, 23, prev);
                // Confirm (action 21) turns sound on and back (action 20) keeps it off; both lead
                // on to prev.
                yesItem.action = 21;
                screen.confirmItem = yesItem;
                screen.backItem = new UiElement(10, 24, prev);
                screen.backItem.action = 20;
                screen.layout();
                break;
            }
            case 16: {
                screen = this.createScreen(0, prev);
                for (int j = 0; j < 3; ++j) {
                    // Slots 0 to 2 carry actions 66 to 68, which handleItemAction turns into
                    // currentPlayerIndex.
                    screen.addElement(new UiElement(0, -1, this.getPlayerName(j)), 66 + j);
                }
                screen.backItem = new UiElement(10, 14, this.mainMenu);
                // Action 64 saves state when leaving the slot list.
                screen.backItem.action = 64;
                screen.layout();
                break;
            }
            case 17: {
                screen = this.createScreen(0, prev);
                screen.addItem(2, 52, null);
                screen.confirmItem = new UiElement(10, 23, prev);
                // Action 62 clears the progress of the current slot.
                screen.confirmItem.action = 62;
                screen.backItem = new UiElement(10, 24, prev);
                screen.layout();
                break;
            }
            case 18: {
                screen = this.createScreen(0, prev);
                Canvas2 nameScreen = screen;
                // Routes keys to NameEntry through handleKey.
                screen.flags |= 0x100000;
                UiElement nameLabel = new UiElement(2, 49, null);
                nameLabel.fontStyle = 3;
                nameScreen.append(nameLabel);
                nameScreen.addText(3, GameCanvas.texts[53], true);
                nameScreen.confirmItem = new UiElement(0, 0, prev);
                nameScreen.confirmItem.action = 60;
                nameScreen.backItem = new UiElement(10, 14, prev);
                // Starts name entry with the slot's current name, which getPlayerName fills with a
                // default when empty.
                NameEntry.init(null, 0, 40, this.getPlayerName(this.currentPlayerIndex), nameScreen, false, 1);
                nameScreen.layout();
                screen = nameScreen;
                break;
            }
            case 19: {
                screen = this.createScreen(0, prev);
                // Action 58 confirms the slot and moves to item.content, which is mainMenu here.
                screen.addItem(0, 15, this.mainMenu).action = 58;
                screen.addItem(0, 50, null).action = 59;
                screen.addItem(0, 51, null).action = 61;
                screen.backItem = new UiElement(0, 14, null);
                screen.backItem.action = 65;
                screen.layout();
                break;
            }
            default:
                break;
        }
        if (screen != null) {
            // The id lets later code recognise the screen: drawItemHighlight checks 3, action 11
            // checks 4.
            screen.id = screenId;
        }
        return screen;
    }

    public void handleItemAction(UiElement item, Canvas2 currentCanvas) {
        if (item == null) {
            return;
        }
        switch (item.action) {
            // Actions are the numbers set on items in createScreen; unknown ones fall to the
            // default branch and do nothing.
            case 4: {
                midlet.onStartSelected();
                return;
            }
            case 5: {
                this.onScreenChanged(this.createScreen(6, currentCanvas));
                return;
            }
            case 7: {
                this.onScreenChanged(this.createScreen(7, currentCanvas));
                return;
            }
            case 8: {
                // The toggle's index, 0 or 1, becomes the sound level.
                setSetting(0, item.index);
                return;
            }
            case 10: {
                // Reloads texts and classes for the new language, then rebuilds both menus so
                // their labels change too.
                if (languageCount > 1) {
                    languageIndex = (byte) item.index;
                    GameCanvas.loadTexts();
                    ClassUtil.reload(this.getClass());
                    this.currentScreen.refresh();
                    this.createScreen(4, null);
                    return;
                }
                // With one language the change is ignored.
                break;
            }
            case 11: {
                this.saveState();
                Canvas2 nextScreen = (Canvas2) item.content;
                // A previous screen with id 4 is a main menu, possibly an older one, so the
                // current mainMenu is shown instead.
                if (nextScreen.id == 4) {
                    this.onScreenChanged(this.mainMenu);
                } else {
                    this.onScreenChanged(nextScreen);
                }
                return;
            }
            case 13: {
                this.showTextScreen(17, currentCanvas);
                return;
            }
            case 14: {
                this.showTextScreen(18, currentCanvas);
                return;
            }
            case 16: {
                this.onScreenChanged((Canvas2) null);
                // Hides the menu and resumes the race loop in run().
                this.loopState = 5;
                SoundManager.playSound(1);
                return;
            }
            case 18: {
                this.onScreenChanged(this.createScreen(10, currentCanvas));
                return;
            }
            case 19: {
                this.openUrl(portalUrl);
                return;
            }
            case 20: {
                setSetting(0, 0);
                return;
            }
            case 21: {
                // Sound level 2 is used when defaultVolume is 0.
                setSetting(0, defaultVolume == 0 ? 2 : defaultVolume);
                return;
            }
            case 57:
            case 65: {
                this.onScreenChanged(this.createScreen(16, currentCanvas));
                return;
            }
            case 58: {
                // Remembers the chosen slot; saveState then stores it as savedPlayerIndex.
                this.savedPlayerIndex = this.currentPlayerIndex;
                this.onScreenChanged((Canvas2) item.content);
                this.saveState();
                return;
            }
            case 59: {
                this.onScreenChanged(this.createScreen(18, currentCanvas));
                return;
            }
            case 63: {
                // There is no return here, so this case continues into case 60, which stores the
                // name again and opens the slot list.
                this.playerNames[this.currentPlayerIndex] = NameEntry.getResult();
                this.saveState();
            }
            case 60: {
                this.playerNames[this.currentPlayerIndex] = NameEntry.getResult();
                this.onScreenChanged(this.createScreen(16, currentCanvas));
                return;
            }
            case 61: {
                this.onScreenChanged(this.createScreen(17, currentCanvas));
                return;
            }
            case 62: {
                // A one-byte array holding -1 is the same form writePlayerData saves for an empty
                // slot.
                this.playerProgress[this.currentPlayerIndex] = new byte[1];
                this.playerProgress[this.currentPlayerIndex][0] = -1;
                return;
            }
            case 64: {
                this.saveState();
                return;
            }
            case 77: {
                this.onScreenChanged(this.createScreen(21, currentCanvas));
                return;
            }
            case 78: {
                // Signs the community URL with communityGid and the current language code.
                this.openUrl(UrlSigner.buildSignedUrl(communityGid, languages[languageIndex]));
                return;
            }
            case 79: {
                this.onScreenChanged(this.createScreen(15, currentCanvas));
                return;
            }
            case 80: {
                this.onScreenChanged(this.createScreen(20, currentCanvas));
                return;
            }
            case 81: {
                this.openUrl(visitUrl);
                return;
            }
            case 82: {
                this.onScreenChanged(this.createScreen(22, null));
                return;
            }
            case 83: {
                // openUrl switches to the main menu, so the screen shown before is put back before
                // the app is destroyed.
                Canvas2 prev = this.currentScreen;
                this.openUrl(exitUrl);
                this.onScreenChanged(prev);
                midlet.destroyApp(true);
                return;
            }
            default: {
                // Actions 25..45 select a language, 66..76 a player slot
                if (item.action >= 25 && item.action <= 45) {
                    if (languageCount > 1) {
                        // Texts and classes are reloaded only when the language actually changes;
                        // state is saved and menus rebuilt either way.
                        byte previous = languageIndex;
                        languageIndex = (byte) (item.action - 25);
                        if (previous != languageIndex) {
                            GameCanvas.loadTexts();
                            ClassUtil.reload(this.getClass());
                        }
                        this.saveState();
                        this.showLoadedScreen(true);
                        return;
                    }
                    break;
                }
                if (item.action >= 66 && item.action <= 76) {
                    // Action 66 gives slot 0, 67 slot 1, and so on.
                    this.currentPlayerIndex = item.action - 66;
                    this.onScreenChanged(this.createScreen(19, currentCanvas));
                }
                break;
            }
        }
    }

    private void openUrl(String url) {
        SoundManager.stopSound();
        try {
            // Failures of the platform request are ignored, and the menu is shown either way.
            midlet.platformRequest(url);
        }
        catch (Exception ex) {}
        try {
            // Pauses 300 ms before switching screens.
            Thread.sleep(300L);
        }
        catch (Exception ex) {
        }
        this.onScreenChanged(this.mainMenu);
    }

    public void returnToMenu(boolean fromError) {
        this.state = 2;
    }

    public void onScreenChanged(Canvas2 screen) {
    }

    public void onRoundEnd(boolean won) {
    }

    // After the canvas was hidden, blocks until it is shown again
    public final boolean waitForResume() {
        // hideTime > 0 means hideNotify ran since the last check; clearing it makes the next call
        // return false unless another hide happens.
        if (this.hideTime > 0L) {
            this.hideTime = 0L;
            // Polls every 100 ms until showNotify sets showTime.
            while (this.showTime <= 0L) {
                synchronized (this.waitLock) {
                    try {
                        this.waitLock.wait(100L);
                    } catch (InterruptedException interruptedException) {}
                }
            }
            // Arms the delayed sound one second after showing, only on menus (state 2) before the
            // game is loaded.
            if (this.state == 2 && !game.loaded) {
                this.idleDeadline = this.showTime + 1000L;
            }
            return true;
        }
        return false;
    }

    public static final String[] readStringArray(DataInputStream is) throws IOException {
        // Format: a signed short count followed by that many writeUTF strings.
        String[] strings = new String[is.readShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = is.readUTF();
        }
        return strings;
    }

    public static final synchronized void loadTexts() {
        try {
            // Text resource for the current language: "/text__" + code + ".txt", opened from the
            // class's resources.
            DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[languageIndex]).append(".txt").toString()));
            texts = null;
            texts = GameCanvas.readStringArray(is);
            // Lets a subclass read further data from the same stream before it is closed.
            instance.readTexts(is);
            is.close();
            // These three entries are fixed after loading, so the file's values at 43 to 45 never
            // stay.
            texts[43] = "II";
            texts[44] = "IIII";
            texts[45] = "IIIIII";
        }
        catch (Exception e) {
            // On any failure, falls back to language 0 and tries once more; at index 0 the
            // recursion stops.
            if (languageIndex != 0) {
                languageIndex = 0;
                GameCanvas.loadTexts();
            }
        }
    }

    public final boolean loadLanguages() {
        // The "/lang" resource holds a string array of language codes followed by key/value UTF
        // pairs.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            languages = GameCanvas.readStringArray(stream);
            languageCount = 0;
            // Keep only languages whose text file exists
            for (int i = 0; i < languages.length; ++i) {
                try {
                    // A missing resource gives a null stream, so close throws and the code is
                    // dropped.
                    new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[i]).append(".txt").toString())).close();
                    System.gc();
                }
                catch (Exception ex) {
                    languages[i] = null;
                    continue;
                }
                // Compacts the surviving codes to the front; languageCount tells how many of them
                // are valid.
                languages[languageCount++] = languages[i];
            }
            // Key/value pairs follow until the end of the stream
            while (true) {
                // The stream end throws EOFException here, which ends the loop; the catch block is
                // the normal way out.
                String key = stream.readUTF();
                String value = stream.readUTF();
                if ("portalURL".equals(key)) {
                    GameCanvas.portalUrl = GameCanvas.resolveUrl(value);
                }
                if ("visitURL".equals(key)) {
                    GameCanvas.visitUrl = GameCanvas.resolveUrl(value);
                }
                if ("communityURL".equals(key)) {
                    UrlSigner.communityUrl = GameCanvas.resolveUrl(value);
                }
                // Any "demo" key turns demo mode on, whatever its value.
                if ("demo".equals(key)) {
                    demo = true;
                }
            }
        }
        catch (Exception ex) {
            try {
                stream.close();
            }
            catch (Exception e) {
            }
            // Keeps a language index read by loadState, otherwise uses the first language.
            if (languageIndex < 0) {
                languageIndex = 0;
            }
            // True means there is a real choice, that is, more than one usable language.
            if (languageCount > 1) {
                return true;
            }
            return false;
        }
    }

    public final void showTextScreen(int index, Canvas2 prev) {
        try {
            // Reopens the text file and walks past earlier sections, each a short count of strings
            // in writeUTF form.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[languageIndex]).append(".txt").toString()));
            Canvas2 helpScreen = this.createScreen(2, prev);
            // Flag 0x80 makes held keys repeat on this screen in the menu loop of run().
            helpScreen.flags |= 0x80;
            // Skips sections 0 to index - 1; for index 17 that is 17 sections, each string a short
            // length plus its bytes.
            for (int i = 0; i < index; ++i) {
                short skipCount = dis.readShort();
                for (int j = 0; j < skipCount; ++j) {
                    dis.skipBytes(dis.readShort());
                }
            }
            short count = dis.readShort();
            // In demo mode the screen for section 18 starts with a message from Messages.
            if (demo && index == 18) {
                helpScreen.addText(3, Messages.errorMessages[2], false);
            }
            for (int i = 0; i < count; ++i) {
                helpScreen.addText(3, dis.readUTF(), true);
            }
            // Section 18 also gets an empty line and text 25 followed by the MIDlet-Version
            // property.
            if (index == 18) {
                helpScreen.addItem(2, -1, "");
                helpScreen.addItem(2, -1, new StringBuffer().append(texts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            dis.close();
            helpScreen.layout();
            this.onScreenChanged(helpScreen);
        }
        catch (Exception ex) {
        }
    }

    public static final void writeRecord(DataOutputStream dos, ByteArrayOutputStream baos, boolean close) throws Exception {
        // Closing flushes the data stream into the byte buffer before it is copied.
        if (close) {
            baos.close();
            dos.close();
        }
        byte[] data = baos.toByteArray();
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("op", true);
            // The store keeps a single record; the first record added in an RMS store gets id 1,
            // which later saves overwrite.
            if (rms.getNumRecords() == 0) {
                rms.addRecord(data, 0, data.length);
            } else {
                rms.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {
            }
        }
    }

    public final boolean loadState() {
        boolean setDefaults = true;
        DataInputStream dis = null;
        RecordStore rms = null;
        boolean deleteOnExit = false;
        try {
            rms = RecordStore.openRecordStore("op", false);
            // The whole record is read into memory, so the store can be closed before parsing.
            dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
            setDefaults = false;
        }
        catch (Exception ex) {
            // A store that cannot be opened or read is deleted so the next save starts a fresh
            // one.
            deleteOnExit = true;
        }
        finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
            if (deleteOnExit) {
                try {
                    RecordStore.deleteRecordStore("op");
                }
                catch (RecordStoreException ex) {}
            }
        }
        // When dis is null the first read throws and is caught, so the default values stay.
        try {
            // Reads in the order saveState writes; a short or failed read keeps the values read up
            // to that point.
            for (int i = 0; i < settings.length; ++i) {
                settings[i] = dis.readByte();
            }
            languageIndex = dis.readByte();
            UrlSigner.nonceHigh = dis.readLong();
            UrlSigner.nonceLow = dis.readInt();
            UrlSigner.nonceTail = dis.readInt();
            this.readPlayerData(dis);
        }
        catch (Exception ex) {}
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ex) {}
            }
        }
        // True means no saved record was read and defaults are in use.
        return setDefaults;
    }

    private void readPlayerData(DataInputStream dis) throws IOException {
        this.savedPlayerIndex = dis.readByte();
        for (int i = 0; i < 3; ++i) {
            this.playerNames[i] = dis.readUTF();
        }
        for (int i = 0; i < 3; ++i) {
            // A length of 0 gives an empty array without reading.
            short size = dis.readShort();
            byte[] data = new byte[size];
            if (size > 0) {
                dis.readFully(data);
            }
            this.playerProgress[i] = data;
        }
    }

    private void writePlayerData(DataOutputStream dos) throws IOException {
        dos.writeByte(this.savedPlayerIndex);
        for (int i = 0; i < 3; ++i) {
            String name = this.playerNames[i];
            // Null and empty names are both saved as "", which getPlayerName replaces with a
            // default on the next read.
            if (name != null && name.length() > 0) {
                dos.writeUTF(name);
            } else {
                dos.writeUTF("");
            }
        }
        for (int i = 0; i < 3; ++i) {
            byte[] data = this.playerProgress[i];
            // An unused slot is saved as a single -1 byte.
            if (data == null) {
                data = new byte[1];
                data[0] = -1;
            }
            // Each array is saved as a short length and its bytes, the form readPlayerData
            // expects.
            dos.writeShort(data.length);
            dos.write(data);
        }
    }

    public final String getPlayerName(int index) {
        // Indexes of 3 and above return one of two fixed names without touching playerNames.
        if (index >= 3) {
            if (index == 3) {
                return "Greg";
            }
            return "Cindy";
        }
        String name = this.playerNames[index];
        if (name == null || name.length() == 0) {
            // An empty slot gets gameLogo plus its number, for example index 0 gives "RACER1", and
            // the name is stored back.
            name = new StringBuffer().append(gameLogo).append(index + 1).toString();
            this.playerNames[index] = name;
        }
        return name;
    }

    public void beforeLoading() {
    }

    public final void requestRepaint() {
        // Allows exactly one paint, and serviceRepaints blocks until it is done, so each
        // game-thread frame finishes drawing before the loop moves on.
        framePainted = false;
        this.repaint();
        this.serviceRepaints();
    }

    // "jad:KEY" reads a JAD property; "jad:KEY|TEMPLATE" appends it URL-encoded to TEMPLATE
    private static String resolveUrl(String url) {
        if (!url.startsWith("jad:")) {
            return url;
        }
        String body = url.substring(4);
        // Splits at the last '|'; a missing or blank template treats the whole body before it as
        // the property key.
        int pipe = body.lastIndexOf(124);
        if (pipe == -1 || body.substring(pipe + 1).trim().length() == 0) {
            String key = pipe == -1 ? body : body.substring(0, pipe);
            return GMIDlet.instance.getAppProperty(key);
        }
        String key = body.substring(0, pipe);
        String template = body.substring(pipe + 1);
        String value = GMIDlet.instance.getAppProperty(key);
        if (value == null) {
            // A missing property yields null.
            return null;
        }
        String attempt = new StringBuffer().append(template).append("&url=").append(GameCanvas.urlEncode(value)).toString();
        // If the combined URL is over 128 characters, the bare property value is used instead of
        // the template.
        if (attempt.length() > 128) {
            return value;
        }
        return attempt;
    }

    private static String urlEncode(String url) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < url.length(); ++i) {
            char ch = url.charAt(i);
            // Form encoding: space becomes '+', letters, digits, '-', '_' and '.' pass through,
            // and other characters become '%' and their uppercase hex code; for example "a b/c"
            // becomes "a+b%2Fc".
            if (ch == ' ') {
                out.append("+");
                continue;
            }
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                out.append(ch);
                continue;
            }
            if (ch == '-' || ch == '_' || ch == '.') {
                out.append(ch);
                continue;
            }
            out.append("%");
            out.append(Integer.toHexString(ch).toUpperCase());
        }
        return out.toString();
    }
}
