/*
 * Extends GameCanvas with this game's start-up, extra text arrays, a track list unlocked one track
 * at a time, the result screen after a race, and screens 6, 8, 10, 15, 20, 21, 22, 28 and 6611;
 * other screens come from the superclass. onStart loads images, languages, saved state, texts,
 * fonts, sounds and sprites in that order before startSession. Progress per profile is one byte in
 * playerProgress: onRoundEnd raises it and saves, unlockedTracks reads it, and createScreen(10)
 * and beforeLoading use it to gate tracks and tricks. handleItemAction intercepts track choice and
 * the leave-race actions before passing the rest on.
 */
import java.io.DataInputStream;

// The game's canvas: start-up, the screens GameCanvas leaves to its subclass, track choice and results.
public class MapScreen extends GameCanvas {
    public static int[] playerColors = {0, 1, 2, 3, 4, 5};
    public static int playerColorIndex;
    public static String[] labels;
    public static String[] notes;
    public static String[] trickNames;
    // Per trick: offered id (1-based), base speed, top speed, -, -, damping (4 digits 1-9), follow-up trick, score, car anim
    public static short[] trickData = {
        1, 70, 110, 0, 0, 3333, 4, 100, 36,   2, 75, 120, 0, 0, 3434, 5, 150, 35,
        3, 80, 130, 0, 0, 4343, 6, 200, 13,   4, 85, 140, 0, 0, 4444, 7, 250, 34,
        5, 90, 150, 0, 0, 5454, 4, 300, 41,   6, 95, 160, 0, 0, 5555, 5, 350, 46,
        7, 100, 170, 0, 0, 6565, 6, 400, 40,  8, 105, 180, 0, 0, 6666, 7, 450, 45};
    public static byte[] progress;
    public static byte[] unlocked;
    public static int positionSpriteId;
    public static boolean blinkOn;
    public static int blinkCounter;
    public static boolean promptVisible;
    public int bonusChance = 64;
    public int doubleBonusChance = 128;

    public MapScreen(GMIDlet m) {
        super(m);
    }

    public void onStart() {
        long start = System.currentTimeMillis();
        // Images load first so the splash can be painted while the rest loads.
        GMIDlet.loadImages(this.getClass());
        this.splashImage = GMIDlet.images[0];
        this.backgroundColor = 0x000000;
        this.requestRepaint();
        boolean multiLang = this.loadLanguages();
        exitUrl = portalUrl;
        if (UrlSigner.communityUrl != null) {
            communityGid = UrlSigner.parseGid(UrlSigner.communityUrl);
        }
        boolean firstRun = this.loadState();
        GameCanvas.loadTexts();
        // Fonts are built only once languages and texts are in place.
        ClassUtil.reload(this.getClass());
        // Missing or broken sound and sprite data is skipped, so start-up still reaches
        // startSession.
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/snd"));
            SoundManager.readSounds(dis);
            dis.close();
        } catch (Exception e) {
        }
        try {
            Sprite.loadDefinitions();
        } catch (Exception e) {
        }
        // The sleep is whatever remains of the 1.5 s since start; max avoids a negative argument
        // when loading took longer.
        try {
            // the splash stays up at least 1.5 s
            Thread.sleep(Math.max(0L, 1500L - (System.currentTimeMillis() - start)));
        } catch (InterruptedException e) {
        }
        this.startSession(multiLang, firstRun);
    }

    public void readTexts(DataInputStream dis) {
        // The four arrays are read in this order, ahead of what super.readTexts reads; a failure
        // leaves the later arrays unset, but super.readTexts still runs.
        try {
            labels = GameCanvas.readStringArray(dis);
            notes = GameCanvas.readStringArray(dis);
            trickNames = GameCanvas.readStringArray(dis);
            Messages.errorMessages = GameCanvas.readStringArray(dis);
        } catch (Exception e) {
        }
        super.readTexts(dis);
    }

    public void onScreenChanged(Canvas2 screen) {
        this.currentScreen = screen;
        // No screen means back to the race: the game resumes and state becomes 1; any screen gets
        // state 2 and is marked for repaint.
        if (screen == null) {
            game.resume();
            this.state = 1;
        } else {
            screen.dirty = true;
            this.state = 2;
        }
    }

    // Track numbers (GameCanvas.selectedTrack) in the order a profile unlocks them; 16 is the demo race
    public static final int[] TRACKS = {1, 2, 3, 4, 5, 15};
    public int lastPlace;
    public boolean lastWon;

    // Save data of a profile: [0] how many of TRACKS are unlocked
    public int unlockedTracks() {
        byte[] data = this.playerProgress[this.savedPlayerIndex];
        // A missing, empty or zero entry counts as one unlocked track.
        return data == null || data.length < 1 || data[0] < 1 ? 1 : data[0];
    }

    public void recordResult(int time, int place) {
        this.lastPlace = place;
    }

    public void onRoundEnd(boolean won) {
        this.lastWon = won;
        int unlocked = this.unlockedTracks();
        // Only a win on the last unlocked track unlocks the next: with 2 unlocked, TRACKS[1] is
        // track 2, so winning it saves 3. Once all six are unlocked, the count stays at six.
        if (won && unlocked < TRACKS.length && TRACKS[unlocked - 1] == selectedTrack) {
            // Replaces the profile's data with a single byte holding the new count.
            this.playerProgress[this.savedPlayerIndex] = new byte[] {(byte) (unlocked + 1)};
            this.saveState();
        }
    }

    public void returnToMenu(boolean fromError) {
        SoundManager.stopSound();
        game.clearLevel();
        game.loaded = false;
        SoundManager.playSound(0);
        super.returnToMenu(fromError);
    }

    // After a race: the result, then the track choice
    public void restart(int rating) {
        // Read before returnToMenu and super.restart run, and used to skip the result screen after
        // a demo race.
        boolean demoRace = demoMode;
        this.returnToMenu(false);
        super.restart(rating);
        if (!demoRace) {
            // The track list is built first so both soft keys of the result screen can lead to it.
            Canvas2 tracks = this.createScreen(10, this.mainMenu);
            Canvas2 c = this.createScreen(0, tracks);
            c.addText(3, texts[this.lastWon ? 9 : 10], true);
            // a timed race records the collected count in place of the place
            c.addItem(2, -1, (game.timedStart > 0 ? labels[22] : texts[16]) + ": " + this.lastPlace);
            c.confirmItem = new UiElement(10, 0, tracks);
            c.backItem = new UiElement(10, 14, tracks);
            c.layout();
            this.onScreenChanged(c);
        }
    }

    public void beforeLoading() {
        game = new Game(this);
        // the four basic tricks, and one more for each further track the profile has unlocked
        unlocked = new byte[trickData.length / 9];
        // With one track unlocked, tricks 0 to 3 are on, and each further track adds one; e.g.
        // three tracks give 6 of the 8.
        for (int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = (byte) (i < 3 + this.unlockedTracks() ? 1 : 0);
        }
        // Tracks 1 and 2 open on screen 8, which adds a text paragraph; the others open on 28, the
        // bare prompt.
        this.currentScreen = this.createScreen(selectedTrack == 1 || selectedTrack == 2 ? 8 : 28, null);
    }

    public void drawTransition() {
        this.clearScreen();
        if (game.isRunning && this.currentScreen != null) {
            // The blink state flips every 10 frames while the race screen is up.
            if (--blinkCounter <= 0) {
                blinkOn = !blinkOn;
                blinkCounter = 10;
            }
            this.currentScreen.paint(GMIDlet.graphics);
        } else {
            // 17 is TOP | HCENTER: texts[28] is centred horizontally with its top at the screen's
            // middle.
            ClassUtil.drawText(0, texts[28], screenWidth >> 1, screenHeight >> 1, 17);
        }
    }

    public void handleItemAction(UiElement item, Canvas2 currentCanvas) {
        switch (item.action) {
            // Stores the chosen track, then falls through to the superclass.
            case 4: {
                selectedTrack = item.extra;
                break;
            }
            case 12: {
                // Opens the track list on top of the current screen without calling the
                // superclass.
                this.onScreenChanged(this.createScreen(10, currentCanvas));
                return;
            }
            case 17: {
                this.returnToMenu(false);
                // After leaving the race, onStartSelected sets the canvas's state to -1 and
                // loopState to 4.
                midlet.onStartSelected();
                return;
            }
            case 18: {
                this.returnToMenu(false);
                break;
            }
        }
        super.handleItemAction(item, currentCanvas);
    }

    public Canvas2 createScreen(int screenId, Canvas2 prev) {
        Canvas2 screen;
        switch (screenId) {
            case 6:
            case 20:
            case 21:
            case 22: {
                // confirm screens: quit the race, open the site, open the community page, leave the game
                screen = super.createScreen(0, prev);
                screen.addText(3, texts[screenId == 6 ? 31 : screenId == 20 ? 34 : screenId == 21 ? 33 : 32], true);
                screen.confirmItem = new UiElement(0, 23);
                // Screen 6 gets action 18, which handleItemAction here turns into returnToMenu
                // before the superclass sees it; 20, 21 and 22 get 81, 78 and 83.
                screen.confirmItem.action = screenId == 6 ? 18 : screenId == 20 ? 81 : screenId == 21 ? 78 : 83;
                screen.backItem = new UiElement(10, 24, prev);
                break;
            }
            case 8:
            case 6611:
            case 28: {
                // the start prompt: the tutorial's two pages on tracks 1 and 2, else "press 5"
                screen = super.createScreen(0, prev);
                // Screens 8 and 6611 show texts[35] and texts[36] above the prompt item; 28 shows
                // only the prompt.
                if (screenId != 28) {
                    screen.addText(3, texts[screenId == 8 ? 35 : 36], true);
                }
                screen.addItem(2, 29, null);
                break;
            }
            case 10: {
                screen = super.createScreen(0, prev);
                int unlocked = this.unlockedTracks();
                for (int j = 0; j < TRACKS.length; ++j) {
                    // Locked tracks get texts[37] appended and action -1, so Canvas2 skips them
                    // when moving focus.
                    UiElement track = new UiElement(0, -1, j < unlocked ? labels[3 + TRACKS[j]] : labels[3 + TRACKS[j]] + " - " + texts[37]);
                    track.extra = TRACKS[j];
                    screen.addElement(track, j < unlocked ? 4 : -1);
                }
                UiElement demo = new UiElement(0, 39);
                // 16 marks the demo race, which is always offered.
                demo.extra = 16;
                screen.addElement(demo, 4);
                screen.addElement(new UiElement(0, 2), 57);
                screen.backItem = new UiElement(10, 14, this.mainMenu);
                break;
            }
            case 15: {
                screen = super.createScreen(0, prev);
                screen.addElement(new UiElement(0, 19), 19);
                screen.addElement(new UiElement(0, 26), 77);
                screen.addElement(new UiElement(0, 20), 80);
                screen.addElement(new UiElement(0, 27), 82);
                screen.backItem = new UiElement(10, 14, prev);
                break;
            }
            default:
                return super.createScreen(screenId, prev);
        }
        // Only screens built here are laid out and given their id; the default branch returns the
        // superclass's screen as it is.
        screen.layout();
        screen.id = screenId;
        return screen;
    }
}
