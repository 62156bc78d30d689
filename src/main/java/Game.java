/*
 * Runs one race level. startLoading starts a thread that reads the shared script table and a level
 * resource, builds the cars, levels and sprites, calls resetLevel and then raises isRunning. After
 * a key clears isRunning, each tick() picks an updater from the static state (1 calls updateFrame,
 * 2 updateJump, 3 updateBossRun, 4 updateSlide, 6 updateBonusRoll), runs the scripts and waits out
 * the rest of a 70 ms frame. draw() paints the matching view from the same fields. Keys reach the
 * game logic only as bit masks from getKeyMask, whose meaning depends on state and on whether a
 * trick round is active, and clearLevel releases what loading allocated.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	/**
	 * Set by handleAction when a trick fails during its balance phase. While it is true, draw()
	 * skips the player, countScoredTricks scores the round as zero, and updateSlide passes it to
	 * restartLevel before clearing it.
	 */
	public static boolean skipFrame = false;
	/**
	 * Graphics target for every draw method here; most of them reset the clip to the full screen
	 * before painting.
	 */
	public static Graphics gfx;
	private GameCanvas host;
	private boolean paused;
	private boolean pendingSetup;
	/**
	 * Counts ticks outside the frozen prompt and outside state 6; tick() starts the intro sound
	 * and first script once it passes 1.
	 */
	public static int frameCount;
	public static int screenWidth;
	public static int screenHeight;
	public static Game instance;
	/**
	 * Written by the loader thread and read by tick(), hence volatile. While it is true the loaded
	 * level stays frozen: tick() only looks for key 53 or 20 to clear it, and the state updates
	 * run only after that.
	 */
	public volatile boolean isRunning;
	/**
	 * Bit set of held keys built by keyPressed and keyReleased through getKeyMask; many state
	 * changes zero it, so a key held across them must be pressed again.
	 */
	public int inputState;
	public boolean introStarted;
	private boolean finished = false;
	public boolean loaded = false;
	/**
	 * While non-null and showingMessage is false, tick() runs no scripts and getKeyMask uses its
	 * three-bit message mapping.
	 */
	public String[] messages;
	/**
	 * Slot 5 is a repeat limit (0 repeats forever) and slot 6 the value startScript returns, both
	 * read from data; commands start at index 7.
	 */
	public static short[][] scripts;
	private boolean showingMessage = false;
	public boolean startLoading;
	public int pendingInput = -1;
	private static int lastScriptA = -1;
	private static int lastScriptB = -1;
	private static int lastScriptC = -1;
	/**
	 * Static mode switch shared by tick(), draw(), getKeyMask and the updaters: 0 while loading, 1
	 * runs updateFrame, 2 and 3 follow the jump and boss curves, 4 slides into the next stage, 5
	 * is set on exit, 6 shows the bonus replay.
	 */
	public static int state;
	public Level currentLevel;
	/**
	 * Per-stage tick target for levelProgress, with at least five entries. resetLevel and
	 * restartLevel fill it from the level's baseSpeed; beginEndSlide replaces it with -1 or -2,
	 * which makes drawHud stop adding stage progress.
	 */
	public int[] levelCounters;
	public int levelProgress;
	/**
	 * Left edge of the view in level pixels, normally player.posX minus cameraScale >> 8.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * cameraScale and cameraTarget are 8.8 fixed-point distances of the player from the left edge;
	 * 11264 >> 8 places the player 44 pixels in. updateCamera eases the first toward the second.
	 */
	public int cameraScale;
	/**
	 * cameraShake eases toward cameraTargetY in 8.8 units, and its integer part is added to the
	 * road line in every car and trail draw.
	 */
	public int cameraShake;
	public int cameraTarget;
	public int cameraTargetY;
	/**
	 * Per-tick yFixed step that updateSlide uses to bring the player onto the new road line, set
	 * to a sixteenth of the gap.
	 */
	public int scrollSpeed;
	public Image levelBackground;
	/**
	 * Running sum of the player's speed; drawBackground scrolls its image by this value >> 11.
	 */
	public int distance;
	public int backgroundColor;
	public int foregroundColor;
	/**
	 * While true, the view follows the player's Y. It is set when Level.alertShown first appears,
	 * and a positive delayTicks counts down to clear it again.
	 */
	public boolean flipped;
	/**
	 * Vertical offset added to the view; updateCamera moves it 4 pixels per call toward zero.
	 */
	public int shakeOffset;
	public int delayTicks;
	public Car player;
	public Car partner;
	public Car[] enemies;
	public int enemyCount;
	public Sprite slotIcons;
	public Sprite boss;
	public Sprite placeIcon;
	public Sprite[] trailSprites;
	public Sprite startItem;
	public Sprite endItem;
	public Sprite[] gateItems;
	/**
	 * Optional pair from level option 16, passed to enemies[0].setCountdown in place of (2, 70).
	 */
	public short[] startPosition;
	public int winAnim;
	public int loseAnim;
	/**
	 * Positive when level option 18 is present. Enemies are then hidden, no boss is made, and
	 * winning depends on collectedCount reaching timerMax instead of place; livesLeft starts at
	 * the same value.
	 */
	public int timedStart;
	public int livesLeft;
	public int collectedCount;
	public int timerMax;
	public int placeAnimLimit;
	public int podiumAnim;
	public int bossX;
	public int bossY;
	public int finishRound;
	public int bonusCount;
	public Level[] levels;
	public int levelCount;
	public int stageIndex;
	public int scenarioIndex;
	public int moveSpeed;
	public int minCameraX;
	public boolean cameraLocked;
	public boolean finalStage;
	/**
	 * Zero-based finishing slot fixed by beginFinish; it stays -1 while racing, and until then the
	 * HUD compares the player with the partner instead.
	 */
	public int finishSlot;
	/**
	 * Index of the next enemy brought in after the visible pair finish; it counts down to -1.
	 */
	public int nextFinisher;
	public int finishTicks;
	/**
	 * Shown as powerMeter * 42 / powerMax pixels. endRound and one animation sequence in
	 * handleAction refill it, always clamped to powerMax.
	 */
	public int powerMeter;
	public int powerMax;
	public boolean trickScored;
	public boolean showResult;
	public int bonusValue;
	public int resultTimer;
	public Image powerBarImage;
	public Image powerFillImage;
	public Image meterImage;
	public Image meterBackImage;
	public boolean slotsVisible;
	/**
	 * Trick index offered in each direction, in the order up, right, down, left, or -1 when that
	 * direction offers nothing; pickSlotTricks refills it.
	 */
	public short[] slotTypes;
	/**
	 * Trick chosen this round, or -1; it indexes MapScreen.progress, the trick names and the
	 * nine-short rows of MapScreen.trickData.
	 */
	public byte selectedSlot;
	/**
	 * -1 when idle. A selection sets it to 4; updateSlots counts it down while the chosen icon
	 * blinks on even values, and at 0 endBossIntro starts the trick.
	 */
	public int slotCounter = 0;
	public int roundTotal;
	public int roundPlayerScore;
	public int totalScore;
	public int speedFactor;
	public int tickCount;
	public short trickUseLimit;
	public short followUpTrick;
	public short trickBaseScore;
	public boolean balancing;
	public boolean horizontalBar;
	public boolean verticalBar;
	public boolean verticalBalance;
	public byte leftLimit;
	public byte rightLimit;
	public byte upLimit;
	public byte downLimit;
	public int maxSpeed;
	/**
	 * Balance position, drawn at balance >> 6 pixels from the bar centre; the trick fails once its
	 * magnitude passes balanceLimit.
	 */
	public int balance;
	public int velocityX;
	public int acceleration;
	/**
	 * velocityY holds the trick's starting velocity from trickData and serves as the reset value
	 * for velocityX after a reversal; maxVelocityRight is the other reversal value.
	 */
	public int velocityY;
	public int maxVelocityRight;
	public int accelTicks;
	public int accelCount;
	/**
	 * Slot icon slide: mode 1 moves the icons in, mode 2 moves them out, over five draw calls
	 * counted by slotSlideTimer; the flag bits choose visibility and chaining.
	 */
	public byte slotSlideTimer;
	public byte slotSlideMode;
	public byte slotSlideFlags;
	public int enemyIndexLeft;
	public int enemyDelay;
	/**
	 * Trick phase. startTrick sets 1; updateSlots turns 1 into 8 with animation 10; handleAction
	 * turns 8 into 2 with the trick's own animation, and 2 into 0 on success or 16 on failure.
	 * endRound sets 4 if it interrupts balancing.
	 */
	public byte hitState;
	public short[] trickIds;
	public String[] trickNames;
	public short[] trickScores;
	public byte[] trickStates;
	public byte trickCount;
	private int powerBase;
	private int powerRange;
	/**
	 * Largest allowed |balance|. The loader sets 4480, which makes the bar half-width
	 * (balanceLimit >> 6) equal 70 pixels, matching the 140-pixel bar.
	 */
	public int balanceLimit = 3200;
	public boolean practiceMode;
	public byte difficulty;
	public int elapsedTicks;
	public int bestTotal;
	public short[] bestTricks;
	public byte bestScenario;
	public byte bestLevel;
	public short bestScore;
	public int slowdownTimer;
	public int meterAnimation;
	public int lastMeter;
	public int speedRatio;
	/**
	 * (x, height, unused) triples that updateCarSlide follows in state 2.
	 */
	private static final short[] jumpCurve = { 80, 126, 0, 135, 198, 0,
			183, 241, 0, 214, 256, 0 };
	/**
	 * 8.8 scale applied to curve segment lengths: 256 leaves them unchanged and 512 doubles them.
	 * It is set by level option 21.
	 */
	private short cameraScaleFactor;
	private static final short[] bossCurve = { 0, 264, 0, 309, 324, 0,
			700, 372, 0, 1110, 388, 0, 1437, 382, 0, 1738, 356, 0, 1974, 322, 0 };
	private static final short[] cameraCurve = { 0, 264, 0, 52, 262, 0,
			112, 244, 0, 154, 222, 0, 194, 184, 0, 300, 130, 0, 400, 0, 0 };
	/**
	 * Current curve segment: index of its end point, then start x, start height and height change,
	 * all in 8.8 units.
	 */
	private int segmentIndex;
	private int segmentStart;
	private int segmentStartY;
	private int segmentDeltaY;
	private int segmentLength;
	public static int hitStrengthA;
	public static int hitStrengthB;
	public static Random random = new Random();
	/**
	 * Balancing ticks since the trick animation started; it begins at -1, and tick() takes a
	 * replay snapshot when it equals 24 during certain player animations.
	 */
	private int idleTicks = -1;
	private int bonusTimer;
	private int maxTricks = 2;
	private int sleepMode;
	private int fadeMode;
	private int fadeValue;
	private int fadeStep;
	public boolean bossMode;
	public int pendingAction;
	private int stateTimer;
	private boolean slideDirection = false;
	public int resultPlace = 0;
	private int menuSelection;
	private int menuIndex;
	/**
	 * Animations the player cycles through on the demo title.
	 */
	private int[] menuChoices = { 43, 42 };
	private String[] menuLines;
	private boolean menuBlink;
	private int menuBlinkTimer;
	private boolean roundActiveFlag = false;
	private int cooldown = 0;
	/**
	 * State of the 48-bit linear congruential generator behind randomBits, seeded from the clock
	 * when the class loads.
	 */
	private static long seed = System.currentTimeMillis();
	/**
	 * The snapshot fields hold a player frame captured mid-trick for the bonus replay; the saved
	 * fields hold the live values swapped out while state 6 shows it.
	 */
	private boolean snapshotDue;
	private int savedState;
	private int scoringTrick = -1;
	private int snapshotJumpHeight;
	private int snapshotDistance;
	private int snapshotFrame;
	private int savedPlayerX;
	private int savedPlayerY;
	private int savedJumpHeight;
	private int savedDistance;
	private int savedFrame;
	/**
	 * Curtain bars. waitCurrent is the height of each black bar; it moves 4 per tick toward
	 * waitLimit while waitingFlag is true and toward waitTarget otherwise.
	 */
	private boolean waitingFlag = false;
	private int waitTarget = 0;
	private int waitCurrent = 0;
	private int waitLimit;

	/**
	 * Makes this object the static instance that handleAction and updateFrame reach through
	 * Game.instance; nothing is loaded until startLoading.
	 */
	public Game(GameCanvas host) {
		this.host = host;
		instance = this;
	}

	/**
	 * Returns the first stage to its start. It clears each script's runtime slots, places the
	 * player in lane 0, queues the enemies for a staggered release, fills the meters, resets the
	 * camera and the level, and recolours the cars. The three divisors go unchanged to every
	 * placeAt call. It needs the levels, player, enemies (at least one) and scripts that
	 * startLoading builds.
	 */
	public final void resetLevel(final int accelDivisor, final int decelDivisor, final int boostDivisor) {
		for (int i = 0; i < scripts.length; i++) {
			final short[] script = scripts[i];
			script[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}
		Car.brakeDisabled = false;
		this.levelCounters = new int[(this.levels.length < 5) ? 5
				: this.levels.length];
		state = 1;
		this.inputState = 0;
		this.paused = false;
		this.showResult = false;
		this.stageIndex = 0;
		this.currentLevel = this.levels[this.stageIndex];
		this.player.placeAt(this.currentLevel, 0, 0, accelDivisor, decelDivisor, boostDivisor);
		this.player.sfxId = this.currentLevel.tileWidth;
		this.player.attachSparks(this.currentLevel, true);
		for (int i = 0; i < this.enemyCount; ++i) {
			final Car car = this.enemies[i];
			// In timed mode each enemy stays finished and hidden, parked at the smallest possible
			// fixed-point x.
			if (this.timedStart > 0) {
				car.finished = true;
				car.visible = false;
				car.xFixed = Integer.MIN_VALUE;
			} else {
				car.placeAt(this.currentLevel, 1, i + 1, accelDivisor, decelDivisor, boostDivisor);
				car.loadSettings(this.currentLevel);
				car.setCountdown(3, 150);
				car.sfxId = this.currentLevel.tileWidth;
			}
		}
		// Release queue for updateFrame: enemyIndexLeft counts down through the enemy indexes
		// before the player is released. In timed mode only the player waits, for 21 ticks.
		if (this.timedStart > 0) {
			this.enemyIndexLeft = 0;
			this.enemyDelay = 21;
		} else {
			this.enemyIndexLeft = this.enemyCount;
			this.enemyDelay = 7;
		}
		if (this.startPosition != null) {
			this.enemies[0].setCountdown(this.startPosition[0],
					this.startPosition[1]);
		} else {
			this.enemies[0].setCountdown(2, 70);
		}
		this.powerMax = 80;
		this.powerMeter = this.powerMax;
		// A slotCount of 0 or more caps the starting meter; for example, 40 starts it at 40 of 80.
		if (this.currentLevel.slotCount > -1
				&& this.currentLevel.slotCount < this.powerMeter) {
			this.powerMeter = this.currentLevel.slotCount;
		}
		this.levelCounters[this.stageIndex] = this.currentLevel.baseSpeed;
		this.levelProgress = 0;
		// Camera Y comes from the level's road line. Screens shorter than 220 pixels shift it by
		// the difference, so a 208-pixel screen adds 12.
		this.cameraY = this.moveSpeed - 146;
		if (220 != screenHeight) {
			this.cameraY += 220 - screenHeight;
		}
		this.cameraScale = 11264;
		this.cameraTarget = 11264;
		this.cameraShake = 0;
		this.cameraTargetY = 0;
		this.flipped = false;
		this.shakeOffset = 0;
		this.minCameraX = 0;
		this.finishSlot = -1;
		this.cameraLocked = false;
		this.finalStage = false;
		this.nextFinisher = -1;
		this.finishTicks = 0;
		this.currentLevel.prepare(1);
		this.currentLevel.reset();
		if (this.bonusCount > 0) {
			if (this.currentLevel.forwardTile != null) {
				this.currentLevel.forwardTile.visibleRows = this.bonusCount;
			}
			if (this.currentLevel.altTile != null) {
				this.currentLevel.altTile.visibleRows = this.bonusCount;
			}
		}
		this.slowdownTimer = Integer.MAX_VALUE;
		if (this.boss != null) {
			this.boss.setAnim(0);
			this.boss.update();
			this.boss.stop();
			// The boss stays hidden in demo mode.
			this.boss.visible = !GameCanvas.demoMode;
		}
		if (this.endItem != null) {
			this.endItem.visible = false;
			this.endItem.stop();
		}
		Sprite.clearAll();
		this.player.colorIndex = MapScreen.playerColors[MapScreen.playerColorIndex];
		// opponents take the remaining colours in turn, skipping the player's
		int color = 0;
		// Trace with player colour 2: the enemies get 0, 1, 3, 4 and 5, and a sixth enemy wraps to
		// 0.
		for (int j = 0; j < this.enemies.length; ++j) {
			if (color == this.player.colorIndex) {
				++color;
			}
			if (color >= 6) {
				color = 0;
			}
			this.enemies[j].colorIndex = color++;
		}
	}

	/**
	 * Ends the level: state 5 and finished make tick() return true, and the host learns whether
	 * the level was won. Tracks with selectedTrack / 2 below 3 need first place and later tracks
	 * need a top-three place, so track 5 needs 1st and track 6 only 3rd. Practice difficulty 4
	 * counts any scored trick instead, timed mode overrides both with collectedCount >= timerMax,
	 * and the parameter is not read.
	 */
	public final void exitLevel(final boolean unused) {
		state = 5;
		this.finished = true;
		final int half = GameCanvas.selectedTrack / 2;
		final int place = this.resultPlace;
		boolean won;
		if (half < 3) {
			won = place == 1;
		} else {
			won = place <= 3;
		}
		if (this.practiceMode) {
			switch (this.difficulty) {
				case 4: {
					won = this.trickScored;
					break;
				}
				default:
					break;
			}
		}
		if (this.timedStart > 0) {
			won = (this.collectedCount >= this.timerMax);
		}
		this.host.onRoundEnd(won);
	}

	/**
	 * Same as the four-argument form with reset true, so the caller gets its own copy.
	 */
	public static final Sprite makeSprite(final int templateId,
			final boolean visible, final int anim) {
		return makeSprite(templateId, visible, anim, true);
	}

	/**
	 * With reset true, a new Sprite is built from the template, so the caller gets separate
	 * animation state. With false, the shared template itself is returned, with ticks raised to at
	 * least 1. A negative anim leaves the animation unset, and retainImage runs in both cases.
	 */
	public static final Sprite makeSprite(int templateId, boolean visible,
			int anim, boolean reset) {
		Sprite sprite;
		if (reset) {
			sprite = new Sprite(Sprite.templates[templateId]);
		} else {
			sprite = Sprite.templates[templateId];
			if (sprite.ticks < 1) {
				sprite.ticks = 1;
			}
		}
		sprite.reset();
		sprite.visible = visible;
		if (anim >= 0) {
			sprite.setAnim(anim);
		}
		Sprite.retainImage(templateId);
		return sprite;
	}

	public final void resume() {
		this.inputState = 0;
		this.paused = false;
	}

	public final void pause() {
		this.inputState = 0;
		this.paused = true;
	}

	/**
	 * ORs in the mapped bit; keys unused in the current mode map to 0 and change nothing.
	 */
	public final void keyPressed(final int key) {
		this.inputState |= getKeyMask(key);
	}

	/**
	 * Forces a winning finish: full meter, first place, a collected count past timerMax in timed
	 * mode, and trickScored so that practice difficulty 4 also passes. It then records the result
	 * and exits.
	 */
	public final void beginEnding() {
		this.powerMeter = this.powerMax;
		this.resultPlace = 1;
		if (this.timedStart > 0) {
			this.collectedCount = this.timerMax + 1;
		}
		((MapScreen) this.host).recordResult(20, 1);
		this.trickScored = true;
		this.exitLevel(true);
	}

	/**
	 * Releases are ignored while paused or while pendingSetup is set with no message, so a key
	 * held across those keeps its bit until inputState is next zeroed.
	 */
	public final void keyReleased(final int key) {
		if (this.paused || (this.pendingSetup && this.messages == null)) {
			return;
		}
		this.inputState &= ~getKeyMask(key);
	}

	/**
	 * Paints one frame in a fixed order: background, the state's view, trick slots during a round,
	 * rain streaks, the player, the HUD outside rounds, then the curtain. Nothing is drawn while
	 * paused. State 6 paints only the result screen, which draws its own background, followed by
	 * the title text or corner icon.
	 */
	public final void draw() {
		if (this.paused) {
			return;
		}
		if (state != 6) {
			this.drawBackground();
		}
		boolean drawPlayer = false;
		switch (state) {
			case 1: {
				this.drawStage();
				drawPlayer = false;
				break;
			}
			case 4: {
				this.drawOther();
				drawPlayer = true;
				break;
			}
			case 2: {
				this.drawIdle();
				drawPlayer = true;
				break;
			}
			case 3: {
				drawPlayer = true;
				break;
			}
			case 6: {
				this.drawResultScreen();
				drawPlayer = false;
				break;
			}
			default:
				break;
		}
		if (this.roundActiveFlag && state != 6) {
			this.drawTrickSlots();
		}
		Game.gfx.setClip(0, 0, screenWidth, screenHeight);
		if (state != 6 && this.currentLevel.raining) {
			this.drawSparkles();
		}
		if (drawPlayer && !skipFrame) {
			this.drawSprite(this.player, 0);
		}
		if (!this.roundActiveFlag && state != 6) {
			this.drawHud();
		}
		if (state != 6) {
			this.drawCurtain();
		}
		if (GameCanvas.demoMode) {
			this.updateTitleLate();
			return;
		}
		// Undoes any translation left by sprite drawing so the icon lands in screen coordinates
		// near the bottom-right corner.
		Game.gfx.translate(-Game.gfx.getTranslateX(),
				-Game.gfx.getTranslateY());
		final int iconHalfHeight = GMIDlet.images[3].getHeight() >> 1;
		GMIDlet.drawIcon(3, screenWidth - GMIDlet.images[3].getWidth() - 2, screenHeight - iconHalfHeight - 6,
				1, 2, 0, 1);
	}

	/**
	 * Draws twenty diagonal streaks at new random positions on each call. Because nextInt() % 10
	 * can be negative, lengths range from -6 to 12.
	 */
	private final void drawSparkles() {
		for (int i = 0; i < 20; ++i) {
			final int x = Math.abs(Game.random.nextInt()) % screenWidth;
			final int y = Math.abs(Game.random.nextInt()) % screenHeight;
			final int length = Game.random.nextInt() % 10 + 3;
			Game.gfx.setColor(8421504);
			Game.gfx.drawLine(x, y, x - length, y + length);
		}
	}

	/**
	 * Tests whether (x, y) lies within 10 pixels on both axes of a trail point where that point
	 * and the next newer one are both marked. It applies only when the car is past x. It walks
	 * back over at most 41 entries, stopping on an invalid or out-of-order entry, on a point more
	 * than 20 pixels behind x, or once the offset from the car drops below the level's gravity
	 * value.
	 */
	public final boolean onTrail(final Car car, final int x, final int y) {
		if (car != null && car.posX > x) {
			// the history is a ring buffer of (y, x | mark bit) pairs
			int index;
			// Each entry spans three shorts, so the 108 shorts hold 36 entries; the first
			// decrement skips the newest entry's sprite index.
			if ((index = car.historyIndex - 1) < 0) {
				index = 107;
			}
			index--;
			short prevY = car.history[index--];
			final short prevEntry = car.history[index--];
			boolean prevMarked = (prevEntry & 0x8000) != 0;
			int prevX = prevEntry & 0x7FFF;
			Game.gfx.setClip(0, 0, screenWidth, screenHeight);
			int count = 0;
			int offset;
			do {
				if (index < 0) {
					index = 107;
				}
				index--;
				final short entryY = car.history[index--];
				final short entry = car.history[index--];
				final boolean marked = (entry & 0x8000) != 0;
				final int entryX = entry & 0x7FFF;
				if (entryX < 0 || entryY < -512 || entryX > car.posX
						|| prevX - entryX < 0) {
					return false;
				}
				offset = entryX - car.posX;
				if (entryX < x - 20) {
					return false;
				}
				if (marked && prevMarked && y > prevY - 10
						&& y < prevY + 10 && x > prevX - 10 && x < prevX + 10) {
					return true;
				}
				prevX = entryX;
				prevY = entryY;
				prevMarked = marked;
				count++;
			} while (offset >= this.currentLevel.gravity && count <= 40);
			return false;
		}
		return false;
	}

	/**
	 * Draws the car's trail marks from newest to oldest, one between each pair of consecutive
	 * marked points, choosing each frame from spacing, age and slope. Cars with flag 0x20 draw
	 * relative to the camera's road line instead of mapTopY. Like onTrail, it stops on an invalid
	 * or out-of-order entry, after 41 steps, or when the offset falls below the level's gravity.
	 */
	public final void drawTrail(final Car car, final int mapTopY) {
		if (!car.visible) {
			return;
		}
		int baseY = mapTopY;
		if ((car.flags & 0x20) != 0x0) {
			baseY = -this.cameraY + this.moveSpeed - this.shakeOffset
					+ (this.cameraShake >> 8) + (car.jumpHeight >> 8);
			if (this.flipped) {
				baseY -= car.posY;
			}
		}
		// the history is a ring buffer of (sprite, y, x | mark bit) entries
		int index;
		if ((index = car.historyIndex - 1) < 0) {
			index = 107;
		}
		index--;
		short prevY = car.history[index--];
		final short prevEntry = car.history[index--];
		boolean prevMarked = (prevEntry & 0x8000) != 0;
		int prevX = prevEntry & 0x7FFF;
		Game.gfx.setClip(0, 0, screenWidth, screenHeight);
		int count = 0;
		// Shifts the age scale so that fade starts about seven tenths of the gravity distance
		// behind the car.
		final int fadeOffset = this.currentLevel.gravity * 7 / -10;
		while (true) {
			if (index < 0) {
				index = 107;
			}
			final short spriteIndex = car.history[index--];
			final short entryY = car.history[index--];
			final short entry = car.history[index--];
			final boolean marked = (entry & 0x8000) != 0;
			int entryX = entry & 0x7FFF;
			int gap = prevX - entryX;
			if (entryX < 0 || entryY < -512 || entryX > car.posX) {
				return;
			}
			if (gap < 0) {
				return;
			}
			final int rest;
			// Snaps gaps above 9 up to the next value of the form 9 plus a multiple of 3: a gap of
			// 14 gives rest 2, so x moves 1 left and the gap becomes 15.
			if ((rest = (gap - 9) % 3) > 0) {
				entryX -= 3 - rest;
				gap += 3 - rest;
			}
			final int offset = entryX - car.posX;
			if (marked && prevMarked) {
				final int slope = prevY - entryY;
				int width;
				// Frame = width (0..4) + 5 * fade (0..3), plus 20 when slope is below -1 or 40
				// when above 1. Example: a gap of 15 gives width 2, and with fade 1 and slope 3
				// the frame is 2 + 5 + 40 = 47.
				if ((width = (gap - 9) / 3) > 4) {
					width = 4;
				} else if (width < 0) {
					width = 0;
				}
				int fade;
				if ((fade = (offset + fadeOffset) / -10) < 0) {
					fade = 0;
				} else if (fade > 3) {
					fade = 3;
				}
				if (slope < -1) {
					width += 20;
				} else if (slope > 1) {
					width += 40;
				}
				final Sprite mark;
				(mark = this.trailSprites[spriteIndex]).frame = width + fade * 5;
				mark.drawAt(-this.cameraX + entryX - 14, baseY + prevY);
			}
			prevX = entryX;
			prevY = entryY;
			prevMarked = marked;
			count++;
			if (offset < this.currentLevel.gravity) {
				break;
			}
			if (count > 40) {
				return;
			}
		}
	}

	/**
	 * Draws a Car; the argument is cast, so nothing else may be passed. The attached sprite goes
	 * at the car position raised by jumpHeight >> 8, then the car at the road line plus offsetY;
	 * when flipped, the road line moves with the sprite's Y.
	 */
	public final void drawSprite(final Sprite sprite, final int offsetY) {
		int roadY = -this.cameraY + this.moveSpeed - this.shakeOffset
				+ (this.cameraShake >> 8);
		if (this.flipped) {
			roadY -= sprite.posY;
		}
		final Car car = (Car) sprite;
		car.sprite.drawAt(-this.cameraX + sprite.posX,
				roadY + sprite.posY + (car.jumpHeight >> 8));
		sprite.drawAt(-this.cameraX, roadY + offsetY);
	}

	/**
	 * Draws the level, then the boss until its x scrolls left of the view (after which it stays
	 * hidden), then the end item at a fixed screen spot while it has an animation.
	 */
	private void drawStage() {
		this.currentLevel.draw();
		if (this.boss != null && this.boss.visible) {
			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
			if (this.bossX - this.currentLevel.viewX < 0) {
				this.boss.visible = false;
			} else {
				this.boss.drawAt(this.bossX - this.cameraX,
						this.bossY - this.currentLevel.viewY);
			}
		}
		if (this.endItem != null && this.endItem.animId >= 0) {
			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.endItem.drawAt(88, 70);
		}
	}

	private void drawIdle() {
		this.currentLevel.draw();
	}

	private void drawOther() {
		this.currentLevel.draw();
	}

	/**
	 * With an image, places its top at a quarter of the player's height plus fixed offsets, so it
	 * moves more slowly than the road. It clamps the top so the image ends above the overlay or
	 * main tile map, fills above and below with the two level colours, and tiles the image across
	 * the width. Example: posY 40, moveSpeed 150 and no jump give (10 + 150 - 140 + 206) / 4 = 56.
	 * Without an image the whole screen takes backgroundColor.
	 */
	private void drawBackground() {
		if (state != 6) {
			Game.gfx.setClip(0, 0, screenWidth, screenHeight);
		}
		if (this.levelBackground != null) {
			final int jumpHeight = this.player.jumpHeight;
			// In state 4 the jump height is scaled by speedRatio thousandths for this computation
			// only and restored right after.
			if (state == 4) {
				this.player.jumpHeight *= this.speedRatio;
				this.player.jumpHeight /= 1000;
			}
			int top = ((this.player.posY >> 2) + this.moveSpeed
					+ (this.player.jumpHeight >> 8) - 140 + 206) / 4;
			this.player.jumpHeight = jumpHeight;
			final int height = this.levelBackground.getHeight();
			final TileMap tileMap;
			if ((tileMap = this.currentLevel.overlayTile) != null) {
				final int limit = tileMap.originY - this.currentLevel.viewY
						+ (tileMap.mapHeight >> 1);
				if (top + height > limit) {
					top = limit - height;
				}
			} else {
				final int limit = this.currentLevel.mainTile.originY
						- this.currentLevel.viewY;
				if (top + height > limit) {
					top = limit - height;
				}
			}
			Game.gfx.setColor(this.backgroundColor);
			Game.gfx.fillRect(0, 0, screenWidth, top + height);
			Game.gfx.setColor(this.foregroundColor);
			Game.gfx.fillRect(0, top + height, screenWidth,
					screenHeight - top - height);
			final int width = this.levelBackground.getWidth();
			// distance >> 11, so 2048 units of accumulated speed scroll the image by one pixel.
			final int scrollX = (this.distance >> 8 >> 3) % width;
			Game.gfx.drawImage(this.levelBackground, -scrollX, top, 20);
			int tile = 1;
			while (-scrollX + tile * width < screenWidth) {
				Game.gfx.drawImage(this.levelBackground, -scrollX
						+ tile++ * width, top, 20);
			}
			return;
		}
		Game.gfx.setColor(this.backgroundColor);
		Game.gfx.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the trick-round overlay around the player: the four direction icons, arrow images
	 * toward offered directions, and while balancing, the trick name, balance bars and a shrinking
	 * timer bar. It also advances the slot slide, so that animation runs per draw call rather than
	 * per tick.
	 */
	private void drawTrickSlots() {
		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
		final int roadY = -this.cameraY + this.moveSpeed - this.shakeOffset
				+ (this.cameraShake >> 8);
		final int x = this.player.posX - this.cameraX;
		final int slotY = roadY - 5 - GMIDlet.images[3].getHeight();
		int spread;
		// spread falls from 150 to 0 in mode 1 and rises from 0 to 150 in mode 2; for example,
		// timer 2 in mode 1 gives (5 - 2) * 150 / 5 = 90 extra pixels.
		switch (this.slotSlideMode) {
			case 1: {
				spread = (5 - this.slotSlideTimer) * 150 / 5;
				break;
			}
			case 2: {
				spread = this.slotSlideTimer * 150 / 5;
				break;
			}
			default: {
				spread = 0;
				this.slotSlideTimer = 0;
				break;
			}
		}
		// slot icon positions: up, right, down, left
		final int[] slotPositions = {
				x,
				slotY - 48 - spread,
				x + 48 + spread,
				slotY,
				x,
				slotY + 48 + spread,
				x - 48 - spread,
				slotY };
		if (this.slotsVisible
				|| (this.slotSlideMode != 0 && (this.slotSlideFlags & 0x1) != 0x0)) {
			for (int i = 0; i < 4; ++i) {
				// While a slot is chosen (slotCounter >= 0), only that icon shows, on even counter
				// values, using frame + 8.
				boolean show = true;
				if (this.slotCounter >= 0) {
					show = (this.selectedSlot == this.slotTypes[i]
							&& (this.slotCounter & 0x1) == 0x0);
				}
				if (this.slotTypes[i] >= 0 && show) {
					this.slotIcons.frame = this.slotTypes[i];
					if (this.slotCounter >= 0
							&& this.selectedSlot == this.slotTypes[i]) {
						this.slotIcons.frame += 8;
					}
					this.slotIcons.drawAt(slotPositions[i << 1],
							slotPositions[(i << 1) + 1]);
				}
			}
		}
		if (this.slotsVisible) {
			final Image image = GMIDlet.images[3];
			final int width = image.getWidth();
			final int height = image.getHeight();
			final int arrowTop = slotY - height / 2;
			if (this.slotTypes[0] != -1) {
				GMIDlet.graphics.setClip(x - width, arrowTop - 25,
						width << 1, height >> 1);
				GMIDlet.drawImage(image, x, arrowTop - 25, 17);
			}
			if (this.slotTypes[2] != -1) {
				GMIDlet.graphics.setClip(x - width, arrowTop
						+ (height >> 1) + 25, width << 1, height);
				GMIDlet.drawImage(image, x, arrowTop + 25, 17);
			}
			final Image sideImage = GMIDlet.images[4];
			final int sideWidth = sideImage.getWidth();
			final int sideHeight = sideImage.getHeight();
			if (this.slotTypes[3] != -1) {
				GMIDlet.graphics.setClip(x - 25 - sideWidth, arrowTop,
						sideWidth, sideHeight);
				GMIDlet.drawImage(sideImage, x - 25, arrowTop, 17);
			}
			if (this.slotTypes[1] != -1) {
				GMIDlet.graphics.setClip(x + 25, arrowTop, sideWidth,
						sideHeight);
				GMIDlet.drawImage(sideImage, x + 25, arrowTop, 17);
			}
		}
		if (this.balancing) {
			// With balanceLimit 4480 this is 70, so balance >> 6 reaches the bar ends exactly at
			// the failure limit.
			final int barHalfWidth = this.balanceLimit >> 6;
			final int slideOffset = this.slotSlideMode != 0 ? 150 - spread : 0;
			final int clipX = Game.gfx.getClipX();
			final int clipY = Game.gfx.getClipY();
			final int clipHeight = Game.gfx.getClipHeight();
			final int clipWidth = Game.gfx.getClipWidth();
			Game.gfx.setClip(0, 0, screenWidth, screenHeight);
			if (this.horizontalBar) {
				Game.gfx.setColor(0);
				Game.gfx.drawRect(x - barHalfWidth, slotY + 65 + slideOffset, 140, 6);
			}
			final int barTop = screenHeight - 140 >> 1;
			if (this.verticalBar) {
				Game.gfx.setColor(0);
				Game.gfx.drawRect(14 - slideOffset, barTop, 5, 140);
			}
			Game.gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			// Font 3 marks a trick that was swapped for its follow-up (state bit 1).
			ClassUtil.drawText((this.trickStates[this.trickCount - 1] & 1) == 1 ? 3 : 2,
					this.trickNames[this.trickCount - 1],
					this.host.getWidth() >> 1, 10 - (slideOffset >> 2), 17);
			final int balanceOffset = this.balance >> 6;
			if (this.slotSlideMode == 0) {
				if (this.horizontalBar && !this.verticalBalance) {
					Game.gfx.setColor(16711680);
					Game.gfx.setClip(x - barHalfWidth + 1, slotY + 65 + slideOffset, 139, 6);
					Game.gfx.fillRect(x + balanceOffset - 10 - 1, slotY + 65 + 1, 20, 5);
				}
				if (this.verticalBar && this.verticalBalance) {
					Game.gfx.setColor(16711680);
					Game.gfx.setClip(14 - slideOffset, barTop + 1, 5, 139);
					Game.gfx.fillRect(15, barTop + 70 + balanceOffset - 10, 4, 20);
				}
				Game.gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			// The timer bar is 2 * (42 - accelCount) wide and centred, so it loses 2 pixels per
			// balancing tick and is empty after 42.
			final int timeLeft = 42 - this.accelCount;
			if (this.horizontalBar) {
				Game.gfx.setColor(8912896);
				Game.gfx.fillRect(x - barHalfWidth + 70 - timeLeft,
						slotY + 65 + slideOffset + 5 + 0 + 3, timeLeft << 1,
						5);
			}
			if (this.verticalBar) {
				Game.gfx.setColor(8912896);
				Game.gfx.fillRect(10 - slideOffset - 2, barTop + 70 - timeLeft,
						5, timeLeft << 1);
			}
		}
		// After five draws the slide ends. Flag 0x4 chains a slide-in with flags 1; otherwise mode
		// and flags return to 0.
		if (this.slotSlideMode != 0 && ++this.slotSlideTimer > 5) {
			this.slotSlideTimer = 0;
			if ((this.slotSlideFlags & 0x4) != 0x0) {
				this.slotSlideFlags = 1;
				this.slotSlideMode = 1;
				return;
			}
			this.slotSlideMode = 0;
			this.slotSlideFlags = 0;
		}
	}

	/**
	 * Racing HUD, drawn only in state 1 outside demo mode: stage progress, power meter, place or
	 * collected count, speed meter, and the sliding bonus popup after a round.
	 */
	private void drawHud() {
		if (GameCanvas.demoMode) {
			return;
		}
		if (state == 1) {
			if (!this.finalStage && this.timedStart <= 0) {
				Game.gfx.setClip(0, 0, screenWidth, screenHeight);
				// Target = completed stages as a share of 54 pixels plus 1, plus this stage's
				// share. Example: 3 levels, scenario 1, target 100 and progress 50 give 54 / 3 + 1
				// + 50 * 54 / 300 = 19 + 9 = 28.
				int meterTarget = (this.scenarioIndex + (this.cameraLocked ? 1 : 0))
						* 54 / this.levelCount + 1;
				final int laps;
				if ((laps = this.levelCounters[this.scenarioIndex]) > 0) {
					int part;
					if ((part = this.levelProgress * 54 / (this.levelCount * laps)) > 54) {
						part = 54;
					}
					meterTarget += part;
				}
				// Once the finish locks the camera, the meter creeps up one pixel per draw instead
				// of jumping.
				if (this.cameraLocked) {
					if (this.meterAnimation < meterTarget
							&& this.meterAnimation < 54) {
						++this.meterAnimation;
					}
				} else if (meterTarget > 54) {
					this.meterAnimation = 54;
				} else {
					this.meterAnimation = meterTarget;
				}
				GMIDlet.drawImage(this.powerBarImage, screenWidth - 76, 1,
						20);
				GMIDlet.drawImage(this.powerFillImage, screenWidth - 76 + 16
						+ this.meterAnimation, 0, 20);
			}
			if (this.currentLevel.draftBonus == 0
					&& !this.currentLevel.scrollLocked) {
				Game.gfx.setClip(0, 8, this.meterBackImage
						.getWidth(), this.meterBackImage.getHeight() / 2 + 1);
				GMIDlet.drawImage(this.meterBackImage, 0,
						8 - this.meterBackImage.getHeight() / 2,
						20);
				Game.gfx.setClip(0, 9, this.powerMeter * 42
						/ this.powerMax, this.meterBackImage.getHeight() / 2);
				GMIDlet.drawImage(this.meterBackImage, 0, 9, 20);
			}
			Game.gfx.setClip(0, 0, screenWidth, screenHeight);
			if (this.timedStart > 0) {
				String text = MapScreen.labels[22] + " " + this.collectedCount;
				if (this.collectedCount <= this.timerMax) {
					text = text + "/" + this.timerMax;
				}
				ClassUtil.drawText(
						(this.collectedCount >= this.timerMax) ? 3 : 2, text,
						screenWidth - 2, 4, 24);
			} else {
				final int carCount = this.enemyCount + 1;
				int place;
				// Zero-based place frame. Example: 5 enemies, partner index 3 and the player ahead
				// give 5 - 3 - 1 = 1, second place; after the finish it is enemyCount -
				// finishSlot.
				if (this.finishSlot < 0) {
					place = this.enemyCount - this.partner.index;
					if (this.player.posX > this.partner.posX) {
						--place;
					}
				} else {
					place = this.enemyCount - this.finishSlot;
				}
				if (place >= this.placeIcon.frames.length) {
					place = this.placeIcon.frames.length - 1;
				}
				if (place < 0) {
					place = 0;
				}
				this.placeIcon.frame = place;
				this.placeIcon.drawAt(screenWidth - 34, 10);
				Game.gfx.setClip(0, 0, screenWidth, screenHeight);
				Game.gfx.setColor(0);
				Game.gfx.drawLine(screenWidth - 13, 10, screenWidth - 13, 20);
				Game.gfx.drawLine(screenWidth - 13 + 1, 10, screenWidth - 13 + 1,
						20);
				GMIDlet.drawNumber(GMIDlet.images[6], carCount, 1,
						screenWidth - 2, 10, 1, 10, true);
			}
			Game.gfx.setClip(0, 1, this.meterImage.getWidth(),
					this.meterImage.getHeight() / 2);
			GMIDlet.drawImage(this.meterImage, 0, 1 - this.meterImage.getHeight() / 2 - 1, 20);
			Game.gfx.setClip(0, 1, this.player.speed * this.meterImage.getWidth()
					/ this.player.speedCap, this.meterImage.getHeight() >> 1);
			GMIDlet.drawImage(this.meterImage, 0, 1, 20);
			Game.gfx.setClip(0, 0, screenWidth, screenHeight);
		}
		if (this.showResult && state == 1) {
			final Image image = GMIDlet.images[6];
			final int numberX = screenWidth / 2 + 7 * image.getWidth() / 20;
			// resultTimer counts down from 50. Above 37 the popup slides in from the left (45
			// gives -64), and below 12 it slides out to the right (5 gives 56).
			if (this.resultTimer-- > 0) {
				int slideX = 0;
				if (this.resultTimer < 12) {
					slideX = 12 - this.resultTimer << 3;
				} else if (this.resultTimer > 37) {
					slideX = 37 - this.resultTimer << 3;
				}
				ClassUtil.drawText(1, MapScreen.notes[1],
						(screenWidth >> 1) + slideX, 33, 3);
				GMIDlet.drawNumber(image, this.bonusValue, 7, numberX + slideX,
						43, 1, 10, true);
			}
		}
	}

	/**
	 * Reads a signed short length, then that many bytes; a negative length makes the allocation
	 * throw, and a length of 0 yields an empty array.
	 */
	public static final byte[] readBytes(final DataInputStream dataInputStream)
			throws Exception {
		final short length;
		final byte[] bytes = new byte[length = dataInputStream.readShort()];
		if (length > 0) {
			dataInputStream.readFully(bytes);
		}
		return bytes;
	}

	/**
	 * Same signed-short length prefix, followed by that many big-endian shorts.
	 */
	public static final short[] readShortArray(final DataInputStream dataInputStream) throws Exception {
		final short length;
		final short[] values = new short[length = dataInputStream.readShort()];
		for (short i = 0; i < length; ++i) {
			values[i] = dataInputStream.readShort();
		}
		return values;
	}

	/**
	 * Loads the selected track on a new thread and returns after yielding to it. The level is
	 * usable only once the thread raises isRunning at its end. In order, the thread reads the
	 * script table (once), the level header and options, the cars, the levels and tiles, the
	 * sprites and images, and finally calls resetLevel. Any exception ends the thread with
	 * isRunning left unchanged.
	 */
	public final void startLoading() {
		new Thread() {
			private final Game game;

			{
				game = Game.this;
			}

			public final void run() {
				try {
					Game.state = 0;
					SoundManager.stopSound();
					game.loaded = true;
					Game.skipFrame = false;
					if (MapScreen.progress == null) {
						MapScreen.progress = new byte[MapScreen.trickData.length / 9];
					}
					// The script table is read only once and kept; later loads just zero each read
					// position.
					if (Game.scripts == null) {
						final DataInputStream scriptStream = new DataInputStream(this.getClass().getResourceAsStream("/scpt"));
						Game.loadFromStream(game, scriptStream);
						scriptStream.close();
					}
					for (int i = 0; i < Game.scripts.length; ++i) {
						Game.scripts[i][0] = 0;
					}
					// Tracks above 7 use the number one lower, so tracks 7 and 8 both read "/l7";
					// number 14 enables bossMode and 15 demo mode.
					final int levelNumber = (GameCanvas.selectedTrack > 7) ? (GameCanvas.selectedTrack - 1) : GameCanvas.selectedTrack;
					final DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/l" + levelNumber));
					game.bossMode = (levelNumber == 14);
					GameCanvas.demoMode = (levelNumber == 15);
					if (GameCanvas.demoMode) {
						Game.getHost(game).createScreen(9, null);
					}
					// Level header fields in stream order. The three bytes stored through
					// setSleepMode, setFadeMode and setFadeValue later become resetLevel's
					// divisors.
					final byte[] tileIds = readBytes(levelStream);
					final int slotIconSpriteId = levelStream.readByte() & 0xFF;
					final int playerCarId = levelStream.readByte() & 0xFF;
					game.moveSpeed = levelStream.readShort();
					final int bossSpriteId = levelStream.readByte() & 0xFF;
					final byte backgroundId = levelStream.readByte();
					game.backgroundColor = levelStream.readInt();
					game.foregroundColor = levelStream.readInt();
					setSleepMode(game, levelStream.readByte() & 0xFF);
					setFadeMode(game, levelStream.readByte() & 0xFF);
					setFadeValue(game, levelStream.readByte() & 0xFF);
					final byte firstTile = levelStream.readByte();
					final short paletteIndex = levelStream.readShort();
					final int attachedSpriteId = levelStream.readByte() & 0xFF;
					final byte[] itemSpriteIds = readBytes(levelStream);
					Level.backColor = levelStream.readInt();
					byte tileDetail = 0;
					// Defaults that the tagged options below may override.
					Game.hitStrengthA = 60;
					Game.hitStrengthB = 70;
					game.startItem = null;
					game.endItem = null;
					game.gateItems = null;
					game.winAnim = (game.loseAnim = (game.podiumAnim = -1));
					game.placeAnimLimit = 4;
					game.bossX = (game.bossY = -1);
					game.bonusCount = 0;
					game.startPosition = null;
					game.timedStart = -1;
					game.collectedCount = (game.timerMax = 0);
					setCameraScaleFactor(game, (short) 256);
					setFadeStep(game, 14);
					setMaxTricks(game, 2);
					// A count, then per option a tag byte and its value. Tags 0, 1, 6 and 20 are
					// read and ignored; the default case reads no value, so only the listed tags
					// may appear.
					final short optionCount = levelStream.readShort();
					for (int i = 0; i < optionCount; ++i) {
						switch (levelStream.readByte()) {
							case 0: {
								levelStream.readShort();
								break;
							}
							case 1: {
								levelStream.readShort();
								break;
							}
							case 2: {
								Game.hitStrengthA = levelStream.readShort();
								break;
							}
							case 3: {
								Game.hitStrengthB = levelStream.readShort();
								break;
							}
							case 4: {
								game.enemyCount = levelStream.readByte();
								break;
							}
							case 5: {
								tileDetail = levelStream.readByte();
								break;
							}
							case 6: {
								levelStream.readByte();
								break;
							}
							case 7: {
								game.startItem = makeSprite(levelStream.readByte(), true, 0);
								break;
							}
							case 8: {
								final byte spriteId = levelStream.readByte();
								game.gateItems = new Sprite[2];
								game.gateItems[0] = makeSprite(spriteId, false, 0);
								game.gateItems[1] = makeSprite(spriteId, false, 0);
								break;
							}
							case 9: {
								game.winAnim = levelStream.readShort();
								break;
							}
							case 10: {
								game.loseAnim = levelStream.readShort();
								break;
							}
							case 11: {
								game.podiumAnim = levelStream.readShort();
								break;
							}
							case 12: {
								game.bossX = levelStream.readShort();
								break;
							}
							case 13: {
								game.bossY = levelStream.readShort();
								break;
							}
							case 14: {
								game.placeAnimLimit = levelStream.readShort();
								break;
							}
							case 15: {
								game.bonusCount = levelStream.readShort();
								break;
							}
							case 16: {
								game.startPosition = readShortArray(levelStream);
								break;
							}
							case 17: {
								game.endItem = makeSprite(levelStream.readByte(), false, 0);
								break;
							}
							case 18: {
								game.livesLeft = (game.timedStart = levelStream.readShort());
								break;
							}
							case 19: {
								game.timerMax = levelStream.readShort();
								break;
							}
							case 20: {
								levelStream.readByte();
								break;
							}
							case 21: {
								setCameraScaleFactor(game, levelStream.readShort());
								break;
							}
							case 22: {
								setFadeStep(game, levelStream.readByte());
								break;
							}
							case 23: {
								setMaxTricks(game, levelStream.readByte());
								break;
							}
							default:
								break;
						}
					}
					game.finishRound = game.bonusCount * 18;
					// Per enemy: a car id byte, an ignored byte and an ignored short. Each car
					// gets its own copy of the attached sprite. At least one enemy is required,
					// since enemies[0] becomes the partner.
					game.enemyCount = levelStream.readShort();
					game.enemies = new Car[game.enemyCount];
					for (int j = 0; j < game.enemyCount; ++j) {
						final int enemyCarId = levelStream.readByte() & 0xFF;
						levelStream.readByte();
						final Sprite sprite = makeSprite(attachedSpriteId, true, -1, true);
						final Car car;
						(car = new Car(enemyCarId, true, 0, 0, sprite)).flags = 16;
						car.index = j;
						levelStream.readShort();
						game.enemies[j] = car;
					}
					game.partner = game.enemies[0];
					final Sprite playerSprite = makeSprite(attachedSpriteId, true, -1, true);
					game.player = new Car(playerCarId, true, 0, 0, playerSprite);
					// Player flags 48 add 0x20 to the 0x10 that enemies get; drawTrail uses 0x20
					// to draw relative to the camera's road line.
					game.player.flags = 48;
					game.player.visible = true;
					game.levelCount = levelStream.readShort();
					Level.levelIds = null;
					game.levels = new Level[game.levelCount];
					for (int k = 0; k < game.levelCount; ++k) {
						final Level level;
						(level = new Level()).tintColor = game.foregroundColor;
						level.load(levelStream, tileIds, firstTile, paletteIndex);
						game.levels[k] = level;
					}
					levelStream.close();
					Level.tiles = null;
					for (int l = 0; l < game.levelCount; ++l) {
						game.levels[l].loadTiles(tileDetail);
					}
					game.slotIcons = makeSprite(slotIconSpriteId, true, -1);
					game.boss = ((game.timedStart > 0) ? null : makeSprite(bossSpriteId, false, 0));
					game.placeIcon = makeSprite(MapScreen.positionSpriteId, true, -1, true);
					if (itemSpriteIds.length > 0) {
						game.trailSprites = new Sprite[itemSpriteIds.length];
						for (int i = 0; i < game.trailSprites.length; ++i) {
							game.trailSprites[i] = makeSprite(itemSpriteIds[i] & 0xFF, true, -1, true);
							game.trailSprites[i].loopMode = 1;
						}
					}
					Sprite.clearAll();
					// The background image is optional: any failure is caught and loading
					// continues, and drawBackground then fills plain colour if no image is set.
					try {
						final DataInputStream backgroundStream = new DataInputStream(this.getClass().getResourceAsStream("/ls".concat(Integer.toString(backgroundId))));
						game.levelBackground = GMIDlet.loadImage(backgroundStream, -1);
						backgroundStream.close();
					} catch (Exception ex) {}
					Game.screenWidth = GameCanvas.screenWidth;
					Game.screenHeight = GameCanvas.screenHeight;
					// Each HUD image loads in its own try, so one failure does not stop the others
					// or the level.
					try {
						final DataInputStream meterBackStream = new DataInputStream(this.getClass().getResourceAsStream("/bb"));
						game.meterBackImage = GMIDlet.loadImage(meterBackStream, -1);
						meterBackStream.close();
					} catch (Exception ex) {
						"L: bbEXC:".concat(String.valueOf(String.valueOf(ex.toString())));
					}
					try {
						final DataInputStream powerBarStream = new DataInputStream(this.getClass().getResourceAsStream("/pb"));
						game.powerBarImage = GMIDlet.loadImage(powerBarStream, -1);
						powerBarStream.close();
					} catch (Exception ex) {
						"L: pbEXC:".concat(String.valueOf(String.valueOf(ex.toString())));
					}
					try {
						final DataInputStream powerFillStream = new DataInputStream(this.getClass().getResourceAsStream("/pb2"));
						game.powerFillImage = GMIDlet.loadImage(powerFillStream, -1);
						powerFillStream.close();
					} catch (Exception ex) {
						"L: pb2EXC:".concat(String.valueOf(String.valueOf(ex.toString())));
					}
					try {
						final DataInputStream meterStream = new DataInputStream(this.getClass().getResourceAsStream("/sb"));
						game.meterImage = GMIDlet.loadImage(meterStream, -1);
						meterStream.close();
					} catch (Exception ex) {
						"L: sbEXC:".concat(String.valueOf(String.valueOf(ex.toString())));
					}
					game.balanceLimit = 4480;
					game.resetLevel(getSleepMode(game), getFadeMode(game), getFadeValue(game));
					Game.frameCount = 0;
					game.introStarted = false;
					setRoundActive(game, false);
					// Raising isRunning shows the loaded level frozen until tick() sees the start
					// key.
					game.isRunning = true;
					getHost(game).currentScreen.dirty = true;
					setWaitingFlag(game, false);
					setWaitCurrent(game, 0);
					MapScreen.blinkOn = true;
					MapScreen.blinkCounter = 10;
					// Demo loads go on to the title setup.
					if (GameCanvas.demoMode) {
						game.startTitle();
					} else {
						GameCanvas.demoMode = false;
					}
					return;
				}
				catch (Exception ex) {
					"Game.load()EXC:".concat(String.valueOf(String.valueOf(ex.toString())));
					return;
				}
			}
		}.start();
		// Gives the loader thread a chance to start before the caller continues.
		Thread.yield();
	}

	/**
	 * Frees the sprite slots, images, tile buffers and level data held for the current level, and
	 * clears the score and trick flag; call it before another startLoading.
	 */
	public final void clearLevel() {
		if (this.player != null) {
			if (this.player.sprite != null) {
				Sprite.freeSlot(this.player.sprite.slotId);
			}
			this.player.sprite = null;
			Sprite.freeSlot(this.player.slotId);
		}
		this.totalScore = 0;
		this.enemies = null;
		this.partner = null;
		if (this.gateItems != null) {
			Sprite.freeSlot(this.gateItems[0].slotId);
			Sprite.freeSlot(this.gateItems[1].slotId);
			this.gateItems = null;
		}
		if (this.trailSprites != null) {
			for (int i = 0; i < this.trailSprites.length; ++i) {
				Sprite.freeSlot(this.trailSprites[i].slotId);
			}
			this.trailSprites = null;
		}
		if (this.startItem != null) {
			Sprite.freeSlot(this.startItem.slotId);
		}
		if (this.endItem != null) {
			Sprite.freeSlot(this.endItem.slotId);
		}
		if (this.boss != null) {
			Sprite.freeSlot(this.boss.slotId);
			this.boss = null;
		}
		if (this.placeIcon != null) {
			Sprite.freeSlot(this.placeIcon.slotId);
		}
		GMIDlet.images[5] = null;
		TileMap.tileImage = null;
		TileMap.buffer = null;
		TileMap.bufferGraphics = null;
		this.levelBackground = null;
		if (this.levels != null) {
			for (int j = 0; j < this.levels.length; ++j) {
				this.levels[j].unload();
			}
		}
		this.currentLevel = null;
		this.meterBackImage = null;
		this.powerBarImage = null;
		this.powerFillImage = null;
		this.meterImage = null;
		this.trickScored = false;
		Sprite.clearAll();
		Checkpoint.branchesUsed = 0;
	}

	/**
	 * Reads a script count, then for each script a length in bytes and that many bytes as shorts
	 * placed after five runtime slots; for example, a length of 20 gives a 15-short array filled
	 * from index 5.
	 */
	private void loadScripts(final DataInputStream dataInputStream) throws IOException {
		Game.scripts = new short[dataInputStream.readShort()][];
		for (int i = 0; i < Game.scripts.length; ++i) {
			// the first five entries hold the script's runtime state
			final short[] script = new short[dataInputStream.readShort() / 2 + 5];
			for (int j = 5; j < script.length; ++j) {
				script[j] = dataInputStream.readShort();
			}
			Game.scripts[i] = script;
		}
	}

	/**
	 * Advances one frame and returns whether the level has ended. The intro begins on the first
	 * call after more than one counted frame. While paused nothing runs, not even the frame wait.
	 */
	public final boolean tick() {
		if (!this.introStarted && Game.frameCount > 1) {
			this.introStarted = true;
			this.host.onScreenChanged(null);
			this.host.requestRepaint();
			SoundManager.playSound(1);
			if (Game.lastScriptA >= 0) {
				startScript(Game.lastScriptA, (short) 0,
						(short) 0);
			}
		}
		final long frameStart = System.currentTimeMillis();
		if (!this.paused) {
			if (this.isRunning) {
				// While frozen, key 53 or 20 unfreezes the level. On tracks 1 and 2 with screen 8
				// showing, it opens another screen through createScreen instead and stays frozen.
				if (this.host.pendingKey == 53 || this.host.pendingKey == 20) {
					if ((GameCanvas.selectedTrack != 2 && GameCanvas.selectedTrack != 1)
							|| this.host.currentScreen.id != 8) {
						this.host.pendingKey = 0;
						this.host.currentScreen.dirty = true;
						this.isRunning = false;
						MapScreen.promptVisible = false;
					} else {
						this.host.pendingKey = 0;
						this.host.resetKeyRepeat();
						this.host.onScreenChanged(this.host.createScreen(6611,
								this.host.currentScreen));
						this.host.requestRepaint();
					}
				}
			} else {
				if (state != 6) {
					++Game.frameCount;
				}
				switch (state) {
					case 1: {
						this.pendingAction = -1;
						this.updateFrame();
						this.updateEndItem();
						++this.elapsedTicks;
						break;
					}
					case 2: {
						this.updateJump();
						break;
					}
					case 3: {
						this.updateBossRun();
						break;
					}
					case 4: {
						this.updateSlide();
						break;
					}
					case 6: {
						this.updateBonusRoll();
						break;
					}
					default:
						break;
				}
				this.updateWaitTimer();
				// distance grows only outside state 6, so the background does not scroll during
				// the bonus replay.
				if (state != 6) {
					this.distance += this.player.speed;
				}
				if (this.roundActiveFlag && state != 6) {
					// During a round, a snapshot is taken 24 balancing ticks into any of the
					// listed animations; beginBonusRoll replays it.
					this.snapshotDue = ((this.player.animId == 36 && this.idleTicks == 24) || (this.player.animId == 35 && this.idleTicks == 24) || (this.player.animId == 13 && this.idleTicks == 24) || (this.player.animId == 34 && this.idleTicks == 24) || (this.player.animId == 41 && this.idleTicks == 24) || (this.player.animId == 46 && this.idleTicks == 24) || (this.player.animId == 40 && this.idleTicks == 24) || (this.player.animId == 45 && this.idleTicks == 24));
					if (this.snapshotDue) {
						this.snapshotJumpHeight = this.player.jumpHeight;
						this.snapshotDistance = this.distance;
						this.snapshotFrame = this.player.frame;
					}
					this.updateSlots();
				}
				// Scripts run in index order once per frame unless a message is waiting.
				if (this.messages == null || this.showingMessage) {
					for (int i = 0; i < Game.scripts.length; ++i) {
						runScript(i);
					}
				}
			}
			this.host.requestRepaint();
			final long sleepTime;
			// Frame pacing: waits out the rest of 70 ms from frameStart. For example, 25 ms of
			// work waits 45 ms, and an overrun only yields.
			if ((sleepTime = frameStart + 70L - System.currentTimeMillis()) > 0L) {
				synchronized (this) {
					try {
						this.wait(sleepTime);
					} catch (InterruptedException ex) {
					}
				}
			} else {
				Thread.yield();
			}
		}
		return this.finished;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	/**
	 * Maps a key code to an inputState bit for the current mode. The digit codes 50, 56, 52, 54
	 * and 53 share bits with 1, 6, 2, 5 and 20 respectively. Keys unused in the mode give 0.
	 */
	public final int getKeyMask(final int key) {
		if (this.messages == null || this.showingMessage) {
			if (state == 1) {
				switch (key) {
					case 1:
					case 50: {
						return 4;
					}
					case 6:
					case 56: {
						return 2;
					}
					case 2:
					case 52: {
						return 8;
					}
					case 5:
					case 54: {
						return 1;
					}
					case 20:
					case 53: {
						return 16;
					}
				}
			} else if (this.roundActiveFlag) {
				// Round bits follow the direction order of updateSlots: up 8, right 2, down 16,
				// left 4, fire 1. The corner digits combine two directions; 55 gives 16 | 4 and 49
				// gives 8 | 4.
				switch (key) {
					case 1:
					case 50: {
						return 8;
					}
					case 6:
					case 56: {
						return 16;
					}
					case 2:
					case 52: {
						return 4;
					}
					case 5:
					case 54: {
						return 2;
					}
					case 20:
					case 53: {
						return 1;
					}
					case 55: {
						return 20;
					}
					case 51: {
						return 10;
					}
					case 57: {
						return 18;
					}
					case 49: {
						return 12;
					}
				}
			} else if (state == 6) {
				// The bonus replay reacts only to fire, which updateBonusRoll reads as bit 1.
				switch (key) {
					case 20:
					case 53: {
						return 1;
					}
				}
			}
		} else {
			// With a message waiting, only bits 2, 1 and 4 are produced.
			switch (key) {
				case 1:
				case 50: {
					return 2;
				}
				case 6:
				case 56: {
					return 1;
				}
				case 22:
				case 20:
				case 10:
				case 53: {
					return 4;
				}
			}
		}
		return 0;
	}

	/**
	 * Called with a sprite whose animation just ended. For the player during a round it advances
	 * the trick phase; for cars outside a round it chains follow-up animations after obstacle
	 * sequences and restores the default animation.
	 */
	public final void handleAction(final Sprite sprite, final int endedAnim) {
		if (this.startItem != null && sprite.slotId == this.startItem.slotId) {
			this.currentLevel.removeEffect();
		}
		if (this.roundActiveFlag && sprite == this.player) {
			// The trick animation ended. A balance at or past the limit fails the trick; otherwise
			// the trick's use count rises, slots are offered again if more tricks fit, and the
			// bonus roll starts.
			if (this.hitState == 2) {
				if (Math.abs(this.balance) >= this.balanceLimit) {
					this.trickStates[this.trickCount - 1] = 2;
					this.hitState = 16;
					this.balancing = false;
					this.player.setAnim(37);
					return;
				}
				MapScreen.progress[this.selectedSlot]++;
				this.player.setAnim(8);
				this.selectedSlot = -1;
				this.balancing = false;
				this.hitState = 0;
				if (this.player.animId != 37) {
					this.slotsVisible = this.checkSlotsLeft();
					this.beginBonusRoll();
				}
			}
			// The lead-in animation 10 ended, so the trick's own animation from row entry 8 plays.
			if (this.hitState == 8) {
				this.hitState = 2;
				this.player.setAnim(MapScreen.trickData[this.selectedSlot * 9 + 8]);
				this.idleTicks = 0;
			}
			// Failure (16) or an interrupted balance (4) ends the round; in state 3 the boss curve
			// is first abandoned for the next stage.
			if (this.hitState == 16) {
				Game.skipFrame = true;
				this.hitState = 0;
				if (state == 3) {
					this.startCountdownFromSlot();
				}
				this.endRound();
			} else if (this.hitState == 4) {
				this.hitState = 0;
				this.slotsVisible = true;
				if (this.selectedSlot != -1) {
					if (state == 3) {
						this.startCountdownFromSlot();
					}
					this.endRound();
				}
			}
		} else if ((sprite.flags & 0x10) != 0x0) {
			// Cars (flag 0x10) outside a round; demo mode leaves their animations alone.
			if (GameCanvas.demoMode) {
				return;
			}
			boolean resetAnim = true;
			if (sprite == this.player) {
				if (endedAnim == 19 || endedAnim == 38) {
					this.slowdownTimer = -1;
				}
				resetAnim = !this.player.drifting;
				if (!this.player.slipstream
						|| !this.player.boosting) {
					Game.instance.cameraTarget = ((Game.instance.currentLevel.draftBonus != 0) ? 13824 : 11264);
				}
			}
			if ((sprite.flags & 0x40) != 0x0) {
				final Car car = (Car) sprite;
				// The default label sits before case 48 but still matches only unlisted
				// animations. Cases 47 and 49 fall through into it on purpose: they play animation
				// 32 and then also clear flags 0x40 and 0x80 and the jump height.
				switch (endedAnim) {
					case 23: {
						car.inverted = false;
						if ((sprite.flags & 0x200) != 0x0) {
							// After animation 23 with flag 0x200, one of three animations is
							// picked at random and the power meter gains fadeStep, clamped to
							// powerMax.
							final int choice = Math.abs(Game.random.nextInt()) % 3;
							sprite.setAnim(choice == 0 ? 29 : choice == 1 ? 50 : 51);
							sprite.flags &= ~0x200;
							resetAnim = false;
							this.powerMeter += this.fadeStep;
							if (this.powerMeter > this.powerMax) {
								this.powerMeter = this.powerMax;
							}
							break;
						}
						if ((sprite.flags & 0x400) != 0x0) {
							sprite.flags &= ~0x400;
							sprite.setAnim(31);
							resetAnim = false;
							break;
						}
						sprite.setAnim(30);
						resetAnim = false;
						break;
					}
					case 47:
					case 49: {
						sprite.setAnim(32);
						resetAnim = false;
					}
					default: {
						sprite.flags &= ~0xc0;
						car.jumpHeight = 0;
						break;
					}
					case 48: {
						sprite.setAnim(49);
						resetAnim = false;
						break;
					}
				}
				if (sprite == this.player) {
					this.inputState &= ~0x10;
				}
			}
			sprite.flags &= ~0x100;
			if (resetAnim) {
				sprite.setAnim(1);
				// A boost queued during the obstacle sequence is replayed as a press of bit 1.
				if (sprite == this.player && this.player.boostQueued) {
					this.player.boostQueued = false;
					this.inputState |= 1;
				}
			}
		} else if (sprite.flags == 6) {
			sprite.setAnim(1);
		}
		if (sprite == this.player && endedAnim == 15) {
			sprite.setAnim(32);
		}
	}

	/**
	 * Starts script index with the given Y and car arguments and returns -1 if the index is
	 * negative or the script is already running. Otherwise it returns slot 6 when that is 1 or
	 * less, and 0 when larger.
	 */
	public static final short startScript(final int index, final short posY,
			final short carIndex) {
		if (index < 0 || isScriptActive(scripts[index])) {
			return -1;
		}
		final short[] script;
		final short headerValue = (script = scripts[index])[6];
		script[0] = 7;
		script[2] = (script[1] = 0);
		script[3] = posY;
		script[4] = carIndex;
		if (headerValue <= 1) {
			return headerValue;
		}
		return 0;
	}

	public static final boolean isScriptActive(final short[] script) {
		return script != null && script[0] > 0;
	}

	/**
	 * Executes commands while the decremented wait counter reaches -1, so a wait of n runs the
	 * next command n ticks later and a wait of 0 runs it in the same tick. At the end of the data
	 * the loop count rises; reaching a positive repeat limit stops the script, otherwise it
	 * restarts at index 7. The script numbered pendingInput is skipped.
	 */
	public final void runScript(final int index) {
		if (index == this.pendingInput) {
			return;
		}
		boolean stepped = false;
		final short[] script;
		if ((script = Game.scripts[index]) != null && script[0] > 0) {
			// slot 0: read position, 1: wait counter, 2: loop count, 3-4: arguments
			while (--script[1] == -1) {
				stepped = true;
				if (this.showingMessage) {
					this.messages = null;
					this.showingMessage = false;
				}
				if (script[0] == script.length) {
					if (++script[2] >= script[5]
							&& script[5] > 0) {
						script[0] = 0;
						if (index == Game.lastScriptB || index == Game.lastScriptC) {
							final boolean isScriptB = index == Game.lastScriptB;
							Game.lastScriptB = -1;
							Game.lastScriptC = -1;
							this.exitLevel(isScriptB);
						}
						return;
					}
					script[0] = 7;
					script[1] = 0;
				}
				// Each command is an opcode, its wait, then its operands.
				final short command = script[script[0]++];
				script[1] = script[script[0]++];
				switch (command) {
					case 6: {
						// Command 6 has three operands; the middle one hides (0) or shows (1)
						// messages, and all three are skipped while startLoading is set.
						if (this.startLoading) {
							script[0] += 3;
							break;
						}
						script[0]++;
						switch (script[script[0]++]) {
							case 0: {
								this.showingMessage = false;
								break;
							}
							case 1: {
								this.showingMessage = true;
								break;
							}
							default:
								break;
						}
						script[0]++;
						break;
					}
					// Command 45 reads action, amount and value. Slot 4 equal to 0 targets the
					// player. Action 0 puts the target car into STATE_BIG_JUMP with jumpTimer =
					// value; 1 begins the end slide; 2 begins the finish unless it has already
					// started; 3 adds amount to the player's speed bonus, not below 0; 4 disables
					// braking.
					case 45: {
						final short action = script[script[0]++];
						final short amount = script[script[0]++];
						final short value = script[script[0]++];
						switch (action) {
							case 0: {
								final Car car;
								(car = script[4] == 0 ? this.player : this.partner).setAnim(Car.STATE_BIG_JUMP);
								car.jumpHeight = 0;
								car.velY = 0;
								car.jumpTimer = value;
								break;
							}
							case 1: {
								if (script[4] == 0) {
									this.beginEndSlide();
								}
								break;
							}
							case 2: {
								if (script[4] == 0
										&& !this.cameraLocked) {
									this.beginFinish();
								}
								break;
							}
							case 3: {
								if (script[4] == 0) {
									this.player.speedBonus += amount;
									if (this.player.speedBonus < 0) {
										this.player.speedBonus = 0;
									}
								}
								break;
							}
							case 4: {
								if (script[4] == 0) {
									Car.brakeDisabled = true;
								}
								break;
							}
							default:
								break;
						}
						break;
					}
					default:
						break;
				}
				// While startLoading is set every wait becomes 0, so the whole script runs within
				// one tick.
				if (this.startLoading) {
					script[1] = 0;
				}
			}
			if (this.startLoading && !stepped) {
				script[1] = 0;
			}
		}
	}

	/**
	 * One racing tick. It releases queued cars, moves the player, the partner and, when allCars
	 * holds, every enemy, then resolves obstacle hits, fires triggers and sorts sprites. It then
	 * swaps the partner for a nearer rival, moves the camera and runs the finish sequence. Between
	 * the collection step and sortSprites the player's Y is shifted by offsetY, and it is shifted
	 * back afterwards.
	 */
	private void updateFrame() {
		final int offsetY = this.moveSpeed - this.currentLevel.mainTile.originY;
		if (this.slowdownTimer >= 0 && !this.cameraLocked) {
			--this.slowdownTimer;
		}
		// Staggered start, 7 ticks per release, from the highest enemy index down to 0 and then
		// the player. With 3 enemies, enemies[2], [1] and [0] start at ticks 7, 14 and 21 and the
		// player at 28.
		if (this.enemyIndexLeft >= 0) {
			--this.enemyDelay;
			if (this.enemyDelay <= 0) {
				--this.enemyIndexLeft;
				Car starter;
				if (this.enemyIndexLeft < 0) {
					starter = this.player;
					this.slowdownTimer = -1;
					if (this.timedStart > 0) {
						Level.started = true;
						Level.finished = false;
					}
				} else {
					this.enemyDelay = 7;
					starter = this.enemies[this.enemyIndexLeft];
				}
				starter.setAnim(Car.STATE_IDLE);
				starter.targetSpeed = starter.topSpeed;
				starter.accel = starter.accelRate;
			} else if (this.boss != null && this.boss.visible
					&& this.enemyDelay == 4) {
				// Four ticks before each release the boss plays animation 1 if the player is
				// released next, otherwise animation 0.
				if (this.enemyIndexLeft == 0) {
					this.boss.setAnim(1);
				} else {
					this.boss.setAnim(0);
				}
			}
		}
		if (this.boss != null && this.boss.visible) {
			this.boss.update();
		}
		final int playerTerrain = this.player.updateMovement(this,
				this.currentLevel, offsetY);
		// Only the partner is simulated and drawn unless a forward tile exists or the finish has
		// begun.
		final boolean allCars = this.currentLevel.forwardTile != null || this.cameraLocked;
		final int partnerTerrain = this.partner.updateRacing(this,
				this.currentLevel, offsetY, !this.cameraLocked, this.player, true);
		if (allCars && !GameCanvas.demoMode) {
			for (int i = 0; i < this.enemyCount; ++i) {
				final Car enemy = this.enemies[i];
				if (this.partner != enemy) {
					enemy.updateRacing(this, this.currentLevel, offsetY, false,
							this.player, true);
				}
			}
		}
		this.player.posY += offsetY;
		if (!this.currentLevel.triggered || allCars) {
			this.currentLevel.collectSprites(Game.screenWidth);
			if (this.player.sparkLeft != null && this.player.sparkLeft.visible) {
				this.currentLevel.addSprite(this.player.sparkLeft);
				this.currentLevel.addSprite(this.player.sparkRight);
			}
			if (this.partner.sparkLeft != null && this.partner.sparkLeft.visible) {
				this.currentLevel.addSprite(this.partner.sparkLeft);
				this.currentLevel.addSprite(this.partner.sparkRight);
			}
		}
		// Gate sprites follow the player. Before release, bits 0x2 and 0x4 pick turn animations
		// and bit 0x1 shows both gates and then moves them to animation 1. After release they play
		// animation 2 and their slots are freed.
		if (this.gateItems != null) {
			this.gateItems[0].posX = this.player.posX - 18;
			this.gateItems[1].posX = this.player.posX - 18;
			this.gateItems[0].posY = this.player.posY + 9;
			this.gateItems[1].posY = this.player.posY - 8;
			if (this.enemyIndexLeft >= 0) {
				if ((this.inputState & 0x2) != 0x0) {
					if (this.player.animId != Car.ANIM_TURN_RIGHT) {
						this.player.setAnim(Car.ANIM_TURN_RIGHT);
					}
				} else if ((this.inputState & 0x4) != 0x0) {
					if (this.player.animId != Car.ANIM_TURN_LEFT) {
						this.player.setAnim(Car.ANIM_TURN_LEFT);
					}
				} else if ((this.inputState & 0x1) != 0x0) {
					if (!this.gateItems[0].visible) {
						this.gateItems[1].visible = true;
						this.gateItems[0].visible = true;
						this.gateItems[0].setAnim(0);
						this.gateItems[1].setAnim(0);
					} else if (this.gateItems[0].animId < 0) {
						this.gateItems[0].setAnim(1);
						this.gateItems[1].setAnim(1);
					}
				} else {
					if (this.gateItems[0].visible) {
						if (this.gateItems[0].animId == 1) {
							this.gateItems[0].setAnim(2);
							this.gateItems[1].setAnim(2);
						}
						if (this.gateItems[0].animId < 0) {
							this.gateItems[1].visible = false;
							this.gateItems[0].visible = false;
						}
					}
					this.player.setAnim(0);
				}
			} else {
				if (this.player.animId == 0 || this.player.animId == 21) {
					this.player.setAnim(1);
				}
				if (this.gateItems[0].visible) {
					if (this.gateItems[0].animId < 0) {
						this.gateItems[1].visible = false;
						this.gateItems[0].visible = false;
						this.gateItems = null;
					} else if (this.gateItems[0].animId != 2) {
						this.gateItems[0].setAnim(2);
						this.gateItems[1].setAnim(2);
					}
				} else {
					Sprite.freeSlot(this.gateItems[0].slotId);
					Sprite.freeSlot(this.gateItems[1].slotId);
					this.gateItems = null;
				}
			}
		}
		if (this.gateItems != null && this.gateItems[0].visible) {
			this.gateItems[0].update();
			this.gateItems[1].update();
			this.currentLevel.addSprite(this.gateItems[0]);
			this.currentLevel.addSprite(this.gateItems[1]);
		}
		// Obstacles are probed 10 pixels ahead while flag 0x40 is clear. Flags 0 and 1 push the
		// car by twice its speed, with the sign chosen by which side of the obstacle's Y it is on;
		// 2 sets flag 0x40 and a speed-dependent animation; 3 jumps or spins out; 6 applies the
		// level's slow force.
		if ((this.player.flags & 0x40) == 0x0) {
			final Sprite obstacle;
			if ((obstacle = this.currentLevel.findSpriteAt(
							this.player.posX + 10, this.player.posY
									+ this.currentLevel.mainTile.originY, this.player)) != null) {
				this.player.boostQueued = (this.player.boostQueued ? this.player.boostQueued
						: this.player.slipstream);
				switch (obstacle.flags) {
					case 0:
					case 1: {
						this.player.boostQueued = false;
						this.player.boosting = false;
						this.player.slipstream = false;
						if ((this.player.flags & 0x40) == 0x0
								&& this.player.animId != 6
								&& this.player.animId != 5) {
							if (this.player.posY > obstacle.posY) {
								this.player.setAnim(5);
								this.player.applyHit(this.player.speed << 1,
										Game.hitStrengthA, obstacle.flags
												* 4024, this.currentLevel.bounceForce,
										true);
							} else {
								this.player.setAnim(6);
								this.player.applyHit(-this.player.speed << 1,
										Game.hitStrengthA, obstacle.flags
												* 4024, this.currentLevel.bounceForce,
										true);
							}
							this.cameraTarget = 13824;
							this.player.hitTimer = 8;
						}
						break;
					}
					case 2: {
						if ((this.player.flags & 0x40) == 0x0) {
							this.player.flags |= 0x40;
							this.player.flags &= ~0x200;
							if (this.player.slipstream && this.player.boosting) {
								this.player.setAnim(47);
								this.cameraTarget = 22528;
								break;
							}
							// Above half the speed cap flag 0x400 is set, which makes handleAction
							// play animation 31 after 23.
							if (this.player.speed > this.player.speedCap / 2) {
								this.player.flags |= 0x400;
								this.player.setAnim(23);
							} else {
								this.player.setAnim(22);
							}
							this.cameraTarget = 13824;
							this.player.boostQueued = (this.player.boostQueued ? this.player.boostQueued
									: this.player.slipstream);
							this.player.boosting = false;
							this.player.slipstream = false;
						}
						break;
					}
					case 3: {
						if ((this.player.flags & 0x80) == 0x0) {
							if (this.player.slipstream && this.player.boosting) {
								this.player.startSpinOut();
							} else {
								this.player.boostQueued = false;
								this.player.boosting = false;
								this.player.slipstream = false;
								this.player.startJump(true);
							}
							Game.instance.inputState &= ~0x10;
						}
						break;
					}
					case 6: {
						this.pendingAction = 1;
						this.player.boostQueued = false;
						this.player.boosting = false;
						this.player.slipstream = false;
						this.player.applyHit(0, 1,
								this.currentLevel.slowForce, this.currentLevel.slowTime, false);
						break;
					}
					default:
						break;
				}
			} else if (this.player.hitTimer > 0) {
				// With no obstacle the hit timer counts down; at zero the camera target, terrain
				// effect and any queued boost return.
				--this.player.hitTimer;
				if (this.player.hitTimer == 0) {
					Game.instance.cameraTarget = ((Game.instance.currentLevel.draftBonus != 0) ? 13824 : 11264);
					this.player.applyTerrain(playerTerrain, this.currentLevel);
					if (this.player.boostQueued) {
						this.player.boostQueued = false;
						this.inputState |= 1;
					}
				}
			}
		}
		final Sprite partnerObstacle;
		if ((partnerObstacle = this.currentLevel.findSpriteAt(
						this.partner.posX + 10, this.partner.posY
								+ this.currentLevel.mainTile.originY, this.partner)) != null) {
			switch (partnerObstacle.flags) {
				case 0:
				case 1: {
					if ((this.partner.flags & 0x40) == 0x0
							&& this.partner.animId != 6
							&& this.partner.animId != 5) {
						if (this.partner.posY > partnerObstacle.posY) {
							this.partner.setAnim(5);
							this.partner.applyHit(this.partner.speed << 1,
									Game.hitStrengthA, partnerObstacle.flags
											* 4024, this.currentLevel.bounceForce,
									true);
						} else {
							this.partner.setAnim(6);
							this.partner.applyHit(-this.partner.speed << 1,
									Game.hitStrengthA, partnerObstacle.flags
											* 4024, this.currentLevel.bounceForce,
									true);
						}
						this.partner.hitTimer = 8;
					}
					break;
				}
				case 2: {
					if ((this.partner.flags & 0x40) == 0x0) {
						this.partner.flags |= 0x40;
						if (this.partner.speed > this.partner.speedCap / 2) {
							this.partner.flags |= 0x400;
							this.partner.setAnim(23);
						} else {
							this.partner.setAnim(22);
						}
						this.partner.hitTimer = 8;
					}
					break;
				}
				case 3: {
					if ((this.partner.flags & 0x80) == 0x0) {
						this.partner.startJump(false);
					}
					break;
				}
				case 6: {
					this.partner.applyHit(0, 1,
							this.currentLevel.slowForce, this.currentLevel.slowTime, false);
					this.partner.hitTimer = 8;
					break;
				}
				default:
					break;
			}
		} else if (this.partner.hitTimer > 0) {
			--this.partner.hitTimer;
			if (this.partner.hitTimer == 0
					&& (this.partner.flags & 0x40) == 0x0) {
				// The partner recovers to animation 1, or to the level's idle mode on terrain 16
				// or 1.
				if (partnerTerrain != 16 && partnerTerrain != 1) {
					this.partner.setAnim(1);
				} else {
					this.partner.setAnim(this.currentLevel.idleMode);
				}
			}
		}
		this.currentLevel.checkTriggers(this.player.posX, this.player.posY
				+ this.currentLevel.mainTile.originY, (short) 0);
		if (this.partner.visible) {
			this.currentLevel
					.checkTriggers(this.partner.posX, this.partner.posY, (short) 1);
		}
		if (!this.currentLevel.triggered || allCars) {
			this.currentLevel.addSprite(this.player);
			this.currentLevel.addSprite(this.partner);
			if (allCars && !GameCanvas.demoMode) {
				for (int j = 0; j < this.enemyCount; ++j) {
					final Car enemy = this.enemies[j];
					if (this.partner != enemy) {
						this.currentLevel.addSprite(enemy);
					}
				}
			}
		}
		this.currentLevel.sortSprites();
		this.player.posY -= offsetY;
		// levelProgress counts ticks after the player's release. When it reaches the stage target,
		// Level.started is set; the partner stops if the player is level or ahead, and otherwise
		// gets a countdown.
		if (!GameCanvas.demoMode) {
			if (this.enemyIndexLeft < 0) {
				++this.levelProgress;
			}
			final int laps = this.levelCounters[this.scenarioIndex];
			if (this.levelProgress == laps) {
				Level.started = true;
				if (this.player.posX >= this.partner.posX) {
					this.partner.targetSpeed = 0;
				} else {
					this.partner.setCountdown(2, 60);
				}
			}
		}
		// Keeps a rival near the player. A partner more than 220 pixels ahead is replaced by the
		// previous index, spawned 132 pixels behind the player. One more than 132 pixels behind is
		// replaced by the next index, spawned 220 ahead, but only while stageIndex exceeds its
		// index. After Level.started the distant partner is just hidden.
		if (!this.cameraLocked) {
			final int lead;
			if ((lead = this.partner.posX
					- this.player.posX) > 220) {
				if (Level.started) {
					this.partner.visible = false;
				} else if (this.partner.index > 0) {
					final int partnerY = this.partner.posY - offsetY;
					this.partner = this.enemies[this.partner.index - 1];
					this.partner.resetPosition(this.currentLevel,
							this.player.posX - 132, partnerY);
					this.partner.loadSettings(this.currentLevel);
					this.partner.spawnFlag = 1;
					this.partner.setCountdown(2, 7);
					this.partner.sfxId = this.currentLevel.tileWidth;
				}
			} else if (lead < -132
					&& this.stageIndex > this.partner.index) {
				if (Level.started) {
					this.partner.visible = false;
				} else {
					final int partnerY = this.partner.posY - offsetY;
					this.partner = this.enemies[this.partner.index + 1];
					this.partner.resetPosition(this.currentLevel,
							this.player.posX + 220, partnerY);
					this.partner.loadSettings(this.currentLevel);
					this.partner.spawnFlag = 1;
					this.partner.setCountdown(0, 20);
				}
			}
			this.cameraX = this.player.posX
					- (this.cameraScale >> 8);
		} else {
			// After the finish the camera follows the player until it reaches minCameraX and then
			// holds there.
			if (this.cameraX < this.minCameraX) {
				this.cameraX = this.player.posX
						- (this.cameraScale >> 8);
			} else {
				this.cameraX = this.minCameraX;
			}
			if (!this.player.finished) {
				if (this.player.posX < this.player.targetX) {
					this.player.speed = (this.player.targetSpeed = this.player.speedTable[0]);
				} else {
					int finishAnim;
					if (this.timedStart > 0) {
						finishAnim = this.collectedCount >= this.timerMax ? this.winAnim : this.loseAnim;
						this.player.setFinishAnim(finishAnim < 0 ? 0 : finishAnim);
					} else {
						// Place = enemyCount - finishSlot + 1. With 5 enemies and slot 4 that is
						// 2nd, which uses podiumAnim when placeAnimLimit is 4; winAnim is only for
						// 1st and loseAnim is for the rest. An animation of -1 becomes 0.
						final int place;
						finishAnim = (place = this.enemyCount - this.finishSlot + 1) == 1 ? this.winAnim
								: place < this.placeAnimLimit ? this.podiumAnim : this.loseAnim;
					}
					this.player.setFinishAnim(finishAnim < 0 ? 0 : finishAnim);
				}
			}
			if (!this.partner.finished) {
				if (this.partner.posX < this.partner.targetX) {
					this.partner.speed = (this.partner.targetSpeed = this.partner.speedTable[0]);
				} else {
					final int partnerFinishAnim = this.partner.index == this.enemyCount - 1
							&& this.partner.index >= this.finishSlot ? this.winAnim : -1;
					this.partner.setFinishAnim(partnerFinishAnim < 0 ? 0 : partnerFinishAnim);
				}
			}
			// Once both visible cars have finished, the next queued enemy drives in; with none
			// left, the level exits 46 ticks later, or on menu confirmation in demo mode.
			if (this.player.finished
					&& this.partner.finished) {
				if (this.nextFinisher >= 0) {
					this.partner = this.enemies[this.nextFinisher--];
					this.partner.speed = this.partner.speedTable[0];
					this.partner.targetSpeed = this.partner.speed;
					this.partner.speedMultiplier = 1;
					this.partner.visible = true;
					this.partner.finished = false;
					this.partner.setAnim(1);
				} else if (GameCanvas.demoMode) {
					if (this.tickMenu()) {
						this.exitLevel(true);
					}
				} else if (this.finishTicks++ > 45) {
					this.exitLevel(true);
				}
			}
		}
		if (!this.flipped && Level.alertShown) {
			this.flipped = true;
			this.shakeOffset = -this.player.posY;
		}
		if (this.flipped) {
			this.currentLevel.setView(this.cameraX, this.cameraY
					+ this.player.posY - (this.player.jumpHeight >> 8) + this.shakeOffset);
		} else {
			this.currentLevel.setView(this.cameraX, this.cameraY
					- (this.player.jumpHeight >> 8) + this.shakeOffset);
		}
		if (this.flipped && this.delayTicks > 0) {
			--this.delayTicks;
			if (this.delayTicks == 0) {
				this.flipped = false;
				this.shakeOffset = this.player.posY;
			}
		}
		// pendingAction 2 while slipstreaming and boosting; updateEndItem plays it on the end
		// item.
		if (this.player.slipstream
				&& this.player.boosting) {
			this.pendingAction = 2;
		}
	}

	/**
	 * Shows the end item playing pendingAction when one was set this tick, restarting only when
	 * the value changes; otherwise it stops and hides the item.
	 */
	private final void updateEndItem() {
		if (this.endItem == null) {
			return;
		}
		if (this.pendingAction > -1) {
			if (this.pendingAction != this.endItem.animId) {
				this.endItem.setAnim(this.pendingAction);
			}
			this.endItem.visible = true;
			this.endItem.update();
			return;
		}
		this.endItem.stop();
		this.endItem.visible = false;
	}

	/**
	 * Reached from script action 2. It locks the camera, silences the cars' sounds, fixes the
	 * finishing slot from the partner's index and who leads, records the place, and sends the
	 * player to a grid spot past the finish line. The grid has columns of three 50 pixels apart
	 * and rows 25 apart; with 5 enemies, slot 4 goes to finishX + 50 and startY + 0. A partner on
	 * screen is lined up too and the rest are reset; otherwise every enemy is reset.
	 */
	private final void beginFinish() {
		this.cameraLocked = true;
		final int finishX = this.player.posX + this.currentLevel.finishOffsetX;
		final int offsetY = this.moveSpeed - this.currentLevel.mainTile.originY;
		this.currentLevel.scrollLocked = false;
		final Car player = this.player;
		final Car partner = this.partner;
		final Level currentLevel = this.currentLevel;
		this.currentLevel.tileHeight = 0;
		currentLevel.tileWidth = 0;
		partner.sfxId = 0;
		player.sfxId = 0;
		Game.instance.cameraTarget = ((Game.instance.currentLevel.draftBonus != 0) ? 13824 : 11264);
		this.cameraY += 25;
		this.shakeOffset -= 25;
		this.slowdownTimer = 50;
		// The camera stops 55 pixels left of the finish point, but never to the left of where it
		// already is.
		this.minCameraX = finishX - 55;
		if (this.minCameraX < this.cameraX) {
			this.minCameraX = this.cameraX;
		}
		int behind = 0;
		this.finishSlot = this.partner.index;
		if (this.player.xFixed > this.partner.xFixed) {
			++this.finishSlot;
		} else {
			behind = 1;
		}
		this.recordPlace();
		if (this.timedStart > 0) {
			this.nextFinisher = -1;
		} else {
			this.nextFinisher = this.finishSlot - 1;
		}
		this.player.targetX = finishX + this.finishSlot / 3 * 50;
		this.player.targetY = this.currentLevel.startY
				+ (this.enemyCount - this.finishSlot) % 3 * 25 - 25 + 0;
		this.player.targetSpeed = this.player.speedTable[0];
		this.player.setAnim(1);
		this.player.boostQueued = false;
		this.player.boosting = false;
		this.player.slipstream = false;
		if (this.partner.posX + this.partner.getLeftEdge() > this.cameraX && this.partner.posX + this.partner.getLeftEdge() < this.cameraX + Game.screenWidth
				|| this.partner.posX + this.partner.getRightEdge() > this.cameraX && this.partner.posX + this.partner.getRightEdge() < this.cameraX + Game.screenWidth) {
			this.partner.visible = true;
			this.partner.finished = false;
			this.partner.targetX = finishX + (this.partner.index + behind) / 3 * 50;
			this.partner.targetY = this.currentLevel.startY
					+ (this.enemyCount - (this.partner.index + behind)) % 3
					* 25 - 25 + 0;
			this.partner.speedMultiplier = 1;
			this.partner.targetSpeed = this.partner.speedTable[0];
			this.nextFinisher = this.partner.index - 1;
			this.partner.setAnim(1);
			for (int j = 0; j < this.enemyCount; ++j) {
				if (this.enemies[j] != this.partner) {
					this.enemies[j].resetFor(this.finishSlot, finishX, this.currentLevel, offsetY);
				}
			}
			return;
		}
		for (int i = 0; i < this.enemyCount; ++i) {
			this.enemies[i].resetFor(this.finishSlot, finishX, this.currentLevel, offsetY);
		}
	}

	/**
	 * Adjusts Level.started and the partner's speed from who leads. It does nothing with a forward
	 * tile or before the partner reaches its spawn path index, and a pending Level.finished is
	 * turned into started first.
	 */
	public final void tickBattle() {
		if (this.currentLevel.forwardTile != null) {
			return;
		}
		if (this.partner.pathIndex < this.partner.spawnFlag) {
			return;
		}
		if (Level.finished) {
			Level.started = true;
			Level.finished = false;
			return;
		}
		if (this.player.posX > this.partner.posX) {
			if (!Level.started) {
				this.partner.targetSpeed = 0;
				if (this.stageIndex > this.partner.index) {
					return;
				}
				Level.started = true;
				return;
			}
		} else if (Level.started) {
			this.partner.speedMultiplier = 3;
		}
	}

	/**
	 * State 4 tick. The player moves on, yFixed reaches the new road line without overshoot, and
	 * the camera curve drives the jump height; at the curve's end restartLevel returns to racing
	 * and the player rejoins the sprite list. The round also ends when the 10-tick stateTimer
	 * expires.
	 */
	private void updateSlide() {
		final int offsetY = this.moveSpeed - this.currentLevel.mainTile.originY;
		this.player.update();
		this.player.sprite.update();
		this.player.xFixed += this.player.speed;
		this.player.posX = this.player.xFixed >> 8;
		if (--this.stateTimer == 0) {
			this.endRound();
		}
		this.player.yFixed += this.scrollSpeed;
		if (this.scrollSpeed > 0) {
			if (this.player.yFixed > this.currentLevel.roadY) {
				this.player.yFixed = this.currentLevel.roadY;
			}
		} else if (this.player.yFixed < this.currentLevel.roadY) {
			this.player.yFixed = this.currentLevel.roadY;
		}
		this.player.posY = this.player.yFixed >> 8;
		boolean landed = false;
		if (this.updateCarSlide(Game.cameraCurve)) {
			if (this.roundActiveFlag) {
				this.endRound();
			}
			this.restartLevel(Game.skipFrame);
			Game.skipFrame = false;
			landed = true;
		}
		this.updateCamera(8, 16, false);
		this.partner.updateRacing(this, this.currentLevel, offsetY, true,
				this.player, false);
		this.currentLevel.collectSprites(Game.screenWidth);
		this.currentLevel.addSprite(this.partner);
		if (landed) {
			this.currentLevel.addSprite(this.player);
		}
		this.cameraX = this.player.posX
				- (this.cameraScale >> 8);
		if (this.flipped) {
			this.currentLevel.setView(this.cameraX, this.cameraY
					+ this.player.posY - (this.player.jumpHeight >> 8) - this.shakeOffset);
			return;
		}
		this.currentLevel.setView(this.cameraX, this.cameraY
				- (this.player.jumpHeight >> 8) - this.shakeOffset);
	}

	/**
	 * Reached from script action 1. It hides the partner, enters state 2 on the jump curve from
	 * the current height, aims the camera at screen centre, and opens trick slots after 2 ticks.
	 * levelCounters becomes -1 if progress fell short of the target, otherwise -2.
	 */
	private void beginEndSlide() {
		this.slideDirection = (this.player.xFixed > this.partner.xFixed);
		this.partner.visible = false;
		state = 2;
		this.stateTimer = 2;
		this.delayTicks = 0;
		this.segmentIndex = 0;
		this.segmentStart = this.player.xFixed - 1;
		this.segmentLength = Game.jumpCurve[this.segmentIndex * 3] << 8;
		this.segmentStartY = this.player.jumpHeight;
		this.segmentDeltaY = Game.jumpCurve[this.segmentIndex * 3 + 1] << 8;
		this.cameraTarget = Game.screenWidth / 2 << 8;
		this.cameraTargetY = Game.screenHeight / 2 - (this.moveSpeed - this.cameraY) << 8;
		this.cameraShake = 0;
		this.player.boostQueued = false;
		this.player.boosting = false;
		this.player.slipstream = false;
		if (this.levelProgress < this.levelCounters[this.scenarioIndex]) {
			this.levelCounters[this.scenarioIndex] = -1;
		} else {
			this.levelCounters[this.scenarioIndex] = -2;
		}
		this.scoringTrick = -1;
	}

	/**
	 * Enters state 3 at segment 1 of the boss curve, with its height change measured from the
	 * current jump height to the curve's second point.
	 */
	private void beginBossCurve() {
		state = 3;
		this.segmentIndex = 1;
		this.segmentStart = this.player.xFixed - 1;
		this.segmentLength = Game.bossCurve[this.segmentIndex * 3] << 8;
		this.segmentStartY = Game.bossCurve[1] << 8;
		this.segmentDeltaY = (Game.bossCurve[4] << 8) - this.player.jumpHeight;
	}

	/**
	 * Runs when slotCounter expires after a selection: starts the chosen trick, hides the slots,
	 * slides them out and drops held keys.
	 */
	private void endBossIntro() {
		this.slotsVisible = false;
		this.startTrick(false);
		this.slotSlideMode = 2;
		this.slotSlideFlags |= 1;
		this.inputState = 0;
	}

	/**
	 * Reads the trick's row (9 shorts: id, base velocity, reversal velocity, two unread, limit
	 * digits, follow-up trick, base score, animation) and starts balancing. A trick used 7 or more
	 * times is replaced once by its follow-up row; it keeps the chosen trick's name and gets state
	 * 1. Even slots use the vertical bar and odd slots the horizontal one.
	 */
	private void startTrick(boolean fallback) {
		this.balancing = true;
		int dataIndex;
		String name;
		if ((dataIndex = (fallback ? this.followUpTrick : this.selectedSlot) * 9) < MapScreen.trickData.length) {
			++dataIndex;
			this.velocityY = MapScreen.trickData[dataIndex++];
			this.maxVelocityRight = MapScreen.trickData[dataIndex++];
			++dataIndex;
			this.trickUseLimit = 7;
			++dataIndex;
			name = MapScreen.trickNames[this.selectedSlot];
			// four decimal digits: left, right, up and down damping
			final short limits = MapScreen.trickData[dataIndex++];
			// Example: 3425 gives left 3, then 425 gives right 4, then 25 gives up 2 and down 5. A
			// zero digit would make a later modulo divide by zero, so every digit must be nonzero.
			this.leftLimit = (byte) (limits / 1000);
			final int lastThree = limits % (this.leftLimit * 1000);
			this.rightLimit = (byte) (lastThree / 100);
			final int lastTwo = lastThree % (this.rightLimit * 100);
			this.upLimit = (byte) (lastTwo / 10);
			this.downLimit = (byte) (lastTwo % (this.upLimit * 10));
			this.followUpTrick = MapScreen.trickData[dataIndex++];
			this.trickBaseScore = MapScreen.trickData[dataIndex];
			if ((this.selectedSlot & 0x1) == 0x0) {
				this.verticalBar = true;
				this.horizontalBar = false;
			} else {
				this.horizontalBar = true;
				this.verticalBar = false;
			}
			this.verticalBalance = this.verticalBar;
			// Example: base velocity 75 as the first trick gives powerBase 60 and powerRange 55;
			// as the second trick (75 + 20 = 95) it gives 72 and 44. The range stays at least 1
			// because updateSlots divides by it.
			final int trickSpeed = this.velocityY + 20 * this.trickCount;
			this.powerBase = 60 + (trickSpeed - 75) * 60 / 100;
			this.powerRange = 55 + (75 - trickSpeed) * 55 / 100;
			if (this.powerRange <= 0) {
				this.powerRange = 1;
			}
		} else {
			name = "";
			this.trickUseLimit = 7;
		}
		if (!fallback && MapScreen.progress[this.selectedSlot] >= this.trickUseLimit) {
			this.startTrick(true);
			return;
		}
		this.balance = 0;
		// For example, base velocity 90 allows velocityX within ±275.
		this.maxSpeed = 260 + Math.abs(this.velocityY - 75);
		this.velocityX = this.velocityY;
		this.accelTicks = 0;
		this.accelCount = 0;
		this.acceleration = 0;
		this.slotSlideMode = 2;
		this.slotSlideFlags = 10;
		this.hitState = 1;
		this.trickIds[this.trickCount] = this.selectedSlot;
		this.trickNames[this.trickCount] = name;
		this.trickScores[this.trickCount] = 0;
		this.trickStates[this.trickCount] = 0;
		if (fallback) {
			this.trickStates[this.trickCount] = 1;
		}
		++this.trickCount;
		this.pickSlotTricks();
	}

	/**
	 * Keeps the best roundTotal * scoredCount along with the ids of tricks not failed, and the
	 * best tickCount * 100 / 30 along with where it happened; 45 ticks give 150.
	 */
	private void recordHighScore(final byte scoredCount) {
		if (this.roundTotal * scoredCount > this.bestTotal) {
			this.bestTotal = this.roundTotal * scoredCount;
			this.bestTricks = new short[scoredCount];
			int count = 0;
			for (int i = 0; i < this.trickCount; ++i) {
				if (this.trickStates[i] != 2) {
					this.bestTricks[count++] = this.trickIds[i];
				}
			}
		}
		final short score;
		if ((score = (short) (this.tickCount * 100 / 30)) > this.bestScore) {
			this.bestScore = score;
			this.bestScenario = (byte) GameCanvas.selectedTrack;
			this.bestLevel = (byte) this.stageIndex;
		}
	}

	/**
	 * In timed mode the result is always 1st with the collected count. Otherwise place =
	 * enemyCount - finishSlot + 1, so 5 enemies and slot 5 give 1st.
	 */
	private void recordPlace() {
		if (this.timedStart > 0) {
			this.resultPlace = 1;
			((MapScreen) this.host).recordResult(0, this.collectedCount);
			return;
		}
		this.resultPlace = this.enemyCount - this.finishSlot + 1;
		((MapScreen) this.host).recordResult(this.elapsedTicks, this.resultPlace);
	}

	/**
	 * Advances to the next stage and enters state 4 for 10 ticks. Indexes past the last level mark
	 * finalStage; timed mode stays on stage 0, spends a life and becomes final at zero lives. The
	 * partner is parked or respawned ahead, and the player restarts on the camera curve.
	 */
	private void startCountdownFromSlot() {
		this.stateTimer = 10;
		state = 4;
		this.player.speedBonus = 0;
		final int jumpHeight = this.player.jumpHeight;
		this.shakeOffset = 0;
		this.player.jumpTimer = 0;
		++this.scenarioIndex;
		++this.stageIndex;
		if (this.stageIndex < 0) {
			this.stageIndex = 0;
		}
		this.finalStage = (this.scenarioIndex > this.levels.length - 1
						|| this.stageIndex > this.levels.length - 1);
		boolean lastLevel = this.scenarioIndex >= this.levels.length - 1;
		if (this.scenarioIndex > this.levels.length - 1) {
			this.scenarioIndex = this.levels.length - 1;
		}
		if (this.stageIndex > this.levels.length - 1) {
			this.stageIndex = this.levels.length - 1;
		}
		if (this.timedStart > 0) {
			this.scenarioIndex = 0;
			this.stageIndex = 0;
			this.currentLevel = null;
			this.slideDirection = true;
			lastLevel = this.finalStage = --this.livesLeft == 0;
		}
		// Staying on the same level object calls prepare(2); switching to a new one calls
		// prepare(1).
		if (!this.finalStage && this.currentLevel == this.levels[this.stageIndex]) {
			this.currentLevel.prepare(2);
		} else {
			this.currentLevel = this.levels[this.stageIndex];
			this.currentLevel.prepare(1);
		}
		if (lastLevel) {
			this.currentLevel.selectBaseTile();
		}
		this.currentLevel.reset();
		if (this.timedStart > 0) {
			Level.started = true;
			Level.finished = false;
		}
		if (this.finalStage) {
			Checkpoint.levelResult = Level.minOriginY;
		}
		// Covers the road-line gap in sixteenths per tick.
		this.scrollSpeed = (this.currentLevel.roadY - this.player.yFixed) / 16;
		this.player.speedTable = this.currentLevel.speedTable;
		this.player.steerSpeed = this.currentLevel.wideSteerSpeed / 3;
		this.player.roadFriction = this.currentLevel.friction;
		this.player.sfxId = this.currentLevel.tileWidth;
		this.player.attachSparks(this.currentLevel, true);
		// On the final stage the partner is parked hidden at x 0 if the player was leading,
		// otherwise at the largest x.
		if (this.finalStage) {
			if (this.slideDirection) {
				this.partner.posX = 0;
				this.partner.xFixed = 0;
			} else {
				this.partner.xFixed = Integer.MAX_VALUE;
				this.partner.posX = this.partner.xFixed >> 8;
			}
			this.partner.speed = 0;
			this.partner.targetSpeed = 0;
			this.partner.finished = true;
			this.partner.visible = false;
		} else if (this.timedStart <= 0) {
			if (this.slideDirection) {
				this.partner = this.enemies[this.partner.index + 1];
			}
			this.partner.posX = ((this.currentLevel.minX > -1000)
								? this.currentLevel.minX : 200);
			this.partner.posX += this.currentLevel.startX;
			this.partner.yFixed = ((this.currentLevel.maxX > -1000) ? this.currentLevel.maxX : 0) << 8;
			this.partner.xFixed = this.partner.posX << 8;
			this.partner.speedTable = this.currentLevel.speedTable;
			this.partner.targetSpeed = this.partner.speedTable[0];
			this.partner.speed = this.partner.targetSpeed * 7 / 10;
			this.partner.speedMultiplier = 1;
			this.partner.countdown = 0;
			this.partner.pathIndex = 0;
			this.partner.sfxId = this.currentLevel.tileWidth;
			this.partner.loadSettings(this.currentLevel);
			this.partner.visible = true;
		}
		// Starts the player the curve's final x to the left of startX + screenWidth.
		this.player.xFixed = -Game.cameraCurve[Game.cameraCurve.length - 3] + this.currentLevel.startX + Game.screenWidth << 8;
		this.segmentIndex = 0;
		this.segmentStart = this.player.xFixed - 1;
		this.segmentLength = Game.cameraCurve[this.segmentIndex * 3] << 8;
		this.segmentStartY = Game.cameraCurve[1] << 8;
		++this.segmentIndex;
		this.segmentDeltaY = Game.cameraCurve[this.segmentIndex * 3 + 1] - Game.cameraCurve[(this.segmentIndex - 1) * 3 + 1] << 8;
		this.player.jumpHeight = this.segmentStartY;
		// Old jump height in thousandths of the curve's start height; half the start gives 500.
		// drawBackground uses it in state 4.
		this.speedRatio = jumpHeight * 1000 / this.segmentStartY;
		this.cameraTarget = Game.screenWidth / 2 << 8;
		this.cameraTargetY = 0;
		this.player.posX = this.player.xFixed >> 8;
		this.cameraX = this.player.posX
				- (this.cameraScale >> 8);
		this.currentLevel.setView(this.cameraX, this.cameraY
				+ this.player.posY - (this.player.jumpHeight >> 8) - this.shakeOffset);
		this.powerMax = 80;
		if (this.finalStage) {
			Level.finished = true;
		}
	}

	/**
	 * Sets up the demo title: the player is centred and marked finished, the camera is locked, the
	 * partner hidden, and the curtains start closed at half the screen and open to 32 pixels. The
	 * wrapped title text begins blinking.
	 */
	public final void startTitle() {
		if (this.bonusCount > 0) {
			this.currentLevel.forwardTile.visibleRows = this.bonusCount;
		}
		this.minCameraX = 0;
		this.cameraX = 0;
		this.player.posX = (Game.screenWidth >> 1) - 22;
		this.player.posY = 3;
		this.menuIndex = 0;
		this.player.setAnim(this.menuChoices[0]);
		this.player.update();
		this.cameraLocked = true;
		this.player.finished = true;
		this.player.visible = true;
		this.cameraY += 25;
		this.enemyIndexLeft = -1;
		this.partner.visible = false;
		this.partner.finished = true;
		this.setWaiting(Game.screenHeight >> 1, 32, false);
		this.menuLines = ClassUtil.wrap(MapScreen.labels[3],
				Game.screenWidth - 12, 0);
		this.menuBlinkTimer = 10;
		this.menuBlink = true;
		this.menuSelection = -1;
	}

	/**
	 * Toggles the text every 10 draws. While the text is hidden, or after a selection, a black
	 * band covers its area.
	 */
	public final void updateTitleLate() {
		Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		int y = Game.screenHeight - 15;
		if (--this.menuBlinkTimer < 0) {
			this.menuBlink = !this.menuBlink;
			this.menuBlinkTimer = 10;
		}
		if (this.menuBlink && this.menuSelection < 0) {
			for (int i = 0; i < this.menuLines.length; ++i) {
				ClassUtil.drawText(0, this.menuLines[i], Game.screenWidth >> 1, y, 17);
				y += ClassUtil.getFontHeight(0);
			}
			return;
		}
		Game.gfx.setColor(0);
		Game.gfx.fillRect(0, y, Game.screenWidth, 15);
	}

	/**
	 * Returns true only in demo mode, once the selection countdown ends. A player animation that
	 * has ended moves on to the next menu choice. Fire starts a 42-tick countdown and closes the
	 * curtains.
	 */
	public final boolean tickMenu() {
		if (!GameCanvas.demoMode) {
			return false;
		}
		if (this.player.animId < 0) {
			this.menuIndex = (this.menuIndex + 1) % this.menuChoices.length;
			this.player.finished = false;
			this.player.setAnim(this.menuChoices[this.menuIndex]);
			this.player.finished = true;
		}
		if (this.menuSelection >= 0) {
			if (--this.menuSelection == 0) {
				return true;
			}
		} else if ((this.inputState & 0x10) != 0x0) {
			this.menuSelection = 42;
			this.setWaiting(Game.screenHeight >> 1, 32, true);
		}
		return false;
	}

	/**
	 * Returns to state 1 with the stage target reset. delayTicks 20 lets updateFrame unflip the
	 * view later, and handleAction clears slowdownTimer when animation 19 (after a failed trick)
	 * or 38 ends.
	 */
	private final void restartLevel(final boolean failedTrick) {
		state = 1;
		this.player.jumpHeight = 0;
		this.player.jumpTimer = 0;
		this.delayTicks = 20;
		this.levelCounters[this.scenarioIndex] = this.currentLevel.baseSpeed;
		this.levelProgress = 0;
		this.cameraTarget = 11264;
		this.player.boostQueued = false;
		this.player.boosting = false;
		this.player.slipstream = false;
		if (failedTrick) {
			this.player.setAnim(19);
		} else {
			this.player.setAnim(38);
		}
		this.slowdownTimer = 20;
	}

	private boolean updateCarSlide(final short[] curve) {
		// the curve holds (x, height, unused) triples
		if (this.player.xFixed > this.segmentStart
				+ this.segmentLength) {
			++this.segmentIndex;
			if (this.segmentIndex >= curve.length / 3) {
				return true;
			}
			this.segmentStart += this.segmentLength;
			this.segmentLength = (curve[this.segmentIndex * 3] - curve[(this.segmentIndex - 1) * 3] << 8);
			this.segmentLength = this.segmentLength * this.cameraScaleFactor >> 8;
			this.segmentStartY = this.player.jumpHeight - 1;
			this.segmentDeltaY = (curve[this.segmentIndex * 3 + 1] << 8)
					- this.player.jumpHeight;
		}
		// Progress through the segment in 256ths. A quarter of the way (64) adds a quarter of
		// segmentDeltaY to the start height.
		final int progress = (this.player.xFixed - this.segmentStart << 8) / this.segmentLength;
		this.player.jumpHeight = this.segmentStartY + (this.segmentDeltaY * progress >> 8);
		return false;
	}

	/**
	 * State 2 tick: moves the player along the jump curve, switches to the boss curve at its end,
	 * and opens the trick slots when the 2-tick stateTimer expires.
	 */
	private void updateJump() {
		this.player.update();
		this.player.xFixed += this.player.speed;
		this.player.posX = this.player.xFixed >> 8;
		if (this.updateCarSlide(Game.jumpCurve)) {
			this.beginBossCurve();
		}
		this.updateCamera(8, 16, false);
		this.cameraX = this.player.posX
				- (this.cameraScale >> 8);
		if (this.flipped) {
			this.currentLevel.setView(this.cameraX, this.cameraY
					+ this.player.posY - (this.player.jumpHeight >> 8) - this.shakeOffset);
		} else {
			this.currentLevel.setView(this.cameraX, this.cameraY
					- (this.player.jumpHeight >> 8) - this.shakeOffset);
		}
		if (--this.stateTimer == 0) {
			this.beginSlots();
		}
	}

	/**
	 * Moves cameraScale and cameraShake a 1/divisor step toward their targets on each call,
	 * snapping once within 256 units (one pixel). For example, 11264 toward 13824 with divisor 8
	 * steps by 320.
	 */
	public final void updateCamera(int scaleDivisor, int offsetDivisor, boolean speedUp) {
		if (this.cameraScale != this.cameraTarget) {
			final int scaleGap = Math.abs(this.cameraTarget - this.cameraScale) >> 8;
			this.cameraScale += (this.cameraTarget - this.cameraScale) / scaleDivisor;
			if (this.cameraScale < this.cameraTarget) {
				if (this.cameraScale > this.cameraTarget) {
					this.cameraScale = this.cameraTarget;
				}
			} else if (this.cameraScale < this.cameraTarget) {
				this.cameraScale = this.cameraTarget;
			}
			if (scaleGap == 0) {
				this.cameraScale = this.cameraTarget;
			}
		}
		if (this.cameraShake != this.cameraTargetY) {
			final int offsetGap = Math.abs(this.cameraTargetY
					- this.cameraShake) >> 8;
			// With speedUp, once the gap is small the divisor drops to a quarter so the last
			// stretch closes faster.
			if (speedUp && offsetGap >> 1 < offsetDivisor) {
				offsetDivisor /= 4;
			}
			this.cameraShake += (this.cameraTargetY
					- this.cameraShake) / offsetDivisor;
			if (this.cameraShake < this.cameraTargetY) {
				if (this.cameraShake > this.cameraTargetY) {
					this.cameraShake = this.cameraTargetY;
				}
			} else if (this.cameraShake < this.cameraTargetY) {
				this.cameraShake = this.cameraTargetY;
			}
			if (offsetGap == 0) {
				this.cameraShake = this.cameraTargetY;
			}
		}
		// shakeOffset decays 4 pixels per call toward zero from either side.
		if (this.shakeOffset != 0) {
			if (this.shakeOffset > 0) {
				this.shakeOffset -= 4;
				if (this.shakeOffset < 0) {
					this.shakeOffset = 0;
				}
			} else {
				this.shakeOffset += 4;
				if (this.shakeOffset > 0) {
					this.shakeOffset = 0;
				}
			}
		}
	}

	/**
	 * State 3 tick: follows the boss curve and moves to the next stage when it ends.
	 */
	private void updateBossRun() {
		this.player.xFixed += this.player.speed;
		if (this.updateCarSlide(Game.bossCurve)) {
			this.startCountdownFromSlot();
		}
		this.player.update();
	}

	/**
	 * For each direction i, offers trick row i or row i + 4. Row i + 4 is possible only when
	 * MapScreen.unlocked[i + 4] is 1; the row matching the last trick performed is then avoided,
	 * and otherwise one is picked at random. Row ids are one-based, so the slot stores id - 1, or
	 * -1 if that trick is locked.
	 */
	private void pickSlotTricks() {
		for (int i = 0; i < 4; ++i) {
			final short firstTrick = MapScreen.trickData[i * 9 + 0];
			final short secondTrick = MapScreen.trickData[(i + 4) * 9 + 0];
			short randomTrick;
			if ((UrlSigner.nextRandom(4) & 0x1) == 0x0) {
				randomTrick = secondTrick;
			} else {
				randomTrick = firstTrick;
			}
			short trick;
			// trickIds holds zero-based indexes, so 1 is added before comparing with the one-based
			// row ids.
			if (MapScreen.unlocked[i + 4] == 1) {
				if (this.trickCount > 0) {
					final short lastTrick = (short) (this.trickIds[this.trickCount - 1] + 1);
					if (firstTrick == lastTrick) {
						trick = secondTrick;
					} else if (secondTrick == lastTrick) {
						trick = firstTrick;
					} else {
						trick = randomTrick;
					}
				} else {
					trick = randomTrick;
				}
			} else {
				trick = firstTrick;
			}
			if (MapScreen.unlocked[trick - 1] == 1) {
				this.slotTypes[i] = (short) (trick - 1);
			} else {
				this.slotTypes[i] = -1;
			}
		}
	}

	/**
	 * Opens a trick round: fresh 16-entry trick arrays, slot icons sliding in, and the curtains
	 * opening fully.
	 */
	private void beginSlots() {
		this.slotCounter = -1;
		this.roundActiveFlag = true;
		this.slotIcons.visible = true;
		this.inputState = 0;
		this.slotsVisible = true;
		this.balancing = false;
		this.slowdownTimer = -1;
		this.selectedSlot = -1;
		this.roundTotal = 0;
		this.slotSlideMode = 1;
		this.trickIds = new short[16];
		for (int i = 0; i < 16; ++i) {
			this.trickIds[i] = -1;
		}
		this.trickNames = new String[16];
		this.trickScores = new short[16];
		this.trickStates = new byte[16];
		this.trickCount = 0;
		this.slotTypes = new short[4];
		this.pickSlotTricks();
		// speedFactor is the player's speed / 64, doubled in practice difficulty 4.
		this.speedFactor = this.player.speed / 64;
		if (this.practiceMode && this.difficulty == 4) {
			this.speedFactor <<= 1;
		}
		this.tickCount = 0;
		this.player.setAnim(8);
		this.setWaitTarget(0);
	}

	/**
	 * One trick-round tick: handles the slot cooldown and exhaustion, reads the direction
	 * selection, applies balance steering, integrates balance with random drift, and detects
	 * failure.
	 */
	private void updateSlots() {
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		// In state 3 the round passes to the next stage once checkSlotsLeft finds no room for
		// another trick.
		if (!this.balancing && state == 3) {
			final boolean slotsLeft = this.checkSlotsLeft();
			this.slotsVisible &= slotsLeft;
			if (!slotsLeft) {
				this.startCountdownFromSlot();
			}
		}
		if (this.slotsVisible) {
			final int[] keyMasks = { 8, 2, 16, 4 };
			if (this.slotCounter == 0) {
				this.endBossIntro();
				this.slotCounter = -1;
			} else {
				--this.slotCounter;
			}
			// Because inputState is zeroed on a match, the first pressed direction in the order
			// up, right, down, left wins. The cooldown of 4 after a bonus roll blocks immediate
			// reselection.
			if (this.selectedSlot < 0) {
				for (int i = 0; i < 4; ++i) {
					if (this.cooldown == 0
							&& (this.inputState & keyMasks[i]) != 0x0
							&& this.slotTypes[i] >= 0) {
						this.selectedSlot = (byte) this.slotTypes[i];
						this.slotCounter = 4;
						this.inputState = 0;
					}
				}
			}
		}
		// Up and down steer vertical balances, right and left horizontal ones. Each press adds 1 +
		// |velocityX| / limit to the acceleration, so with velocityX 120 and leftLimit 3 the step
		// is 41. Pressing against a velocity that has crossed zero snaps it to the reversal value
		// and clears the acceleration.
		if ((this.inputState & 0x8) != 0x0 && this.balancing
				&& this.verticalBalance) {
			final int previous = this.acceleration;
			this.acceleration -= 1 + Math.abs(this.velocityX) / this.leftLimit;
			if (previous > 0 && this.velocityX <= 0) {
				this.velocityX = -this.maxVelocityRight;
				this.acceleration = 0;
			} else {
				this.velocityX += this.acceleration;
			}
			this.accelTicks = 0;
		}
		if ((this.inputState & 0x2) != 0x0 && this.balancing
				&& !this.verticalBalance) {
			final int previous = this.acceleration;
			this.acceleration += 1 + Math.abs(this.velocityX) / this.rightLimit;
			if (previous < 0 && this.velocityX >= 0) {
				this.acceleration = 0;
				this.velocityX = this.velocityY;
			} else {
				this.velocityX += this.acceleration;
			}
			this.accelTicks = 0;
		}
		if ((this.inputState & 0x10) != 0x0 && this.balancing
				&& this.verticalBalance) {
			final int previous = this.acceleration;
			this.acceleration += 1 + Math.abs(this.velocityX) / this.upLimit;
			if (previous < 0 && this.velocityX >= 0) {
				this.velocityX = this.maxVelocityRight;
				this.acceleration = 0;
			} else {
				this.velocityX += this.acceleration;
			}
			this.accelTicks = 0;
		}
		if ((this.inputState & 0x4) != 0x0 && this.balancing
				&& !this.verticalBalance) {
			final int previous = this.acceleration;
			this.acceleration -= 1 + Math.abs(this.velocityX) / this.downLimit;
			if (previous > 0 && this.velocityX <= 0) {
				this.acceleration = 0;
				this.velocityX = -this.velocityY;
			} else {
				this.velocityX += this.acceleration;
			}
			this.accelTicks = 0;
		}
		if (this.balancing) {
			++this.idleTicks;
			final int randomBits = randomBits(4);
			// Failure is checked before this tick's movement, so the overshoot shows for one tick.
			if (Math.abs(this.balance) > this.balanceLimit) {
				this.balancing = false;
				this.trickStates[this.trickCount - 1] = 2;
				this.hitState = 16;
				this.player.setAnim(37);
			}
			this.velocityX += this.acceleration;
			this.balance += this.velocityX;
			if (this.accelTicks++ > 0) {
				// Drift pushes away from centre by powerBase, or, when random bit 0x4 is set, by
				// powerBase * (accelCount / powerRange): 60 with accelCount 110 and range 55 gives
				// 120, and early in the trick the quotient is 0.
				final int drift = this.powerBase * ((randomBits & 0x4) != 0x0 ? this.accelCount / this.powerRange : 1);
				if (this.velocityX > 0) {
					this.velocityX += drift;
				} else {
					this.velocityX -= drift;
				}
			}
			if (this.velocityX > this.maxSpeed) {
				this.velocityX = this.maxSpeed;
			}
			if (this.velocityX < -this.maxSpeed) {
				this.velocityX = -this.maxSpeed;
			}
			++this.accelCount;
			if (this.hitState == 1) {
				this.hitState = 8;
				this.player.setAnim(10);
			}
		}
		++this.tickCount;
	}

	/**
	 * Sums the trick scores and counts the positive ones; bonusValue is their product, so scores
	 * 30, 45 and 0 give 75 * 2 = 150. A failed trick makes it all zero.
	 */
	private final int countScoredTricks() {
		this.roundTotal = 0;
		int scored = 0;
		if (Game.skipFrame) {
			this.roundTotal = 0;
			scored = 0;
		} else {
			for (int i = 0; i < this.trickCount; ++i) {
				this.roundTotal += this.trickScores[i];
				if (this.trickScores[i] > 0) {
					++scored;
				}
			}
		}
		this.bonusValue = this.roundTotal * scored;
		return scored;
	}

	/**
	 * Closes the round: fails a balance in progress, adds the bonus to totalScore, updates the
	 * records, and on any scored trick adds to collectedCount (timed mode) or 14 to the power
	 * meter. It then starts the 50-tick result popup.
	 */
	private void endRound() {
		if (this.balancing) {
			this.balancing = false;
			this.trickStates[this.trickCount - 1] = 2;
			this.hitState = 4;
			this.player.setAnim(12);
		}
		final int scored = this.countScoredTricks();
		this.totalScore += this.bonusValue;
		this.recordHighScore((byte) scored);
		if (scored >= 1) {
			this.trickScored = true;
			if (this.timedStart > 0) {
				this.collectedCount += scored;
			} else {
				this.powerMeter += 14;
				if (this.powerMeter > this.powerMax) {
					this.powerMeter = this.powerMax;
				}
			}
		}
		// Keeps only the count of scored tricks.
		this.trickCount = (byte) scored;
		this.inputState = 0;
		Car.brakeDisabled = false;
		this.roundActiveFlag = false;
		this.showResult = true;
		this.resultTimer = 50;
	}

	/**
	 * Advances the 48-bit generator and returns its top bits: 1 gives 0 or 1, and 5 gives 0..31.
	 */
	public static final int randomBits(final int bits) {
		return (int) ((Game.seed = (Game.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL)) >>> 48 - bits);
	}

	/**
	 * Scores the last trick as its base score plus or minus 0..31. A roll of 0..255 is compared
	 * with the host's chance (its double-trick chance when more than one trick was done); a hit
	 * saves the live player state and shows the snapshot in state 6 for 25 ticks, and a miss sets
	 * a 4-tick selection cooldown.
	 */
	private final void beginBonusRoll() {
		this.scoringTrick = this.trickCount - 1;
		final int roll = UrlSigner.nextRandom(9) % 256;
		boolean showBonus;
		if (this.trickCount > 1) {
			showBonus = roll < ((MapScreen) this.host).doubleBonusChance;
		} else {
			showBonus = roll < ((MapScreen) this.host).bonusChance;
		}
		if (showBonus) {
			this.savedState = state;
			this.savedPlayerX = this.player.posX;
			this.savedPlayerY = this.player.posY;
			this.savedJumpHeight = this.player.jumpHeight;
			this.savedFrame = this.player.frame;
			this.savedDistance = this.distance;
			this.player.posX = 88;
			this.player.posY = 112;
			this.player.jumpHeight = this.snapshotJumpHeight;
			this.player.frame = this.snapshotFrame;
			this.distance = this.snapshotDistance;
			state = 6;
			this.bonusTimer = 25;
			this.roundActiveFlag = false;
		} else {
			this.cooldown = 4;
		}
		final int variation = randomBits(5);
		final int sign = randomBits(1) == 1 ? -1 : 1;
		this.trickScores[this.scoringTrick] = (short) (this.trickBaseScore + variation * sign);
		this.countScoredTricks();
	}

	/**
	 * Ends the replay after 25 ticks or on fire and restores the saved state; until then it holds
	 * the player on the snapshot frame at the replay window's centre.
	 */
	private final void updateBonusRoll() {
		if (--this.bonusTimer == 0 || (this.inputState & 0x1) == 0x1) {
			state = this.savedState;
			this.roundActiveFlag = true;
			this.inputState = 0;
			this.player.posX = this.savedPlayerX;
			this.player.posY = this.savedPlayerY;
			this.player.jumpHeight = this.savedJumpHeight;
			this.player.frame = this.savedFrame;
			this.distance = this.savedDistance;
		} else {
			this.player.posX = (Game.screenWidth - 148) / 2 + 74;
			this.player.posY = 112;
			this.player.jumpHeight = this.snapshotJumpHeight;
			this.player.frame = this.snapshotFrame;
		}
	}

	/**
	 * Draws the bonus screen: a grey frame with a 148x80 window that flashes white, black and
	 * white on timer values 25, 24 and 23 before showing the replayed frame. Below it go the last
	 * tricks, and above it, stacked upward, the bonus value and two notes.
	 */
	private void drawResultScreen() {
		final int centerX = Game.screenWidth >> 1;
		Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		Game.gfx.setColor(0);
		Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Game.gfx.setColor(13421772);
		Game.gfx.fillRect((Game.screenWidth - 152) / 2, 50, 152, 84);
		Game.gfx.setClip((Game.screenWidth - 148) / 2, 52, 148, 80);
		if (this.bonusTimer == 25 || this.bonusTimer == 23) {
			Game.gfx.setColor(16777215);
			Game.gfx.fillRect((Game.screenWidth - 148) / 2, 52, 148, 80);
		} else if (this.bonusTimer == 24) {
			Game.gfx.setColor(0);
			Game.gfx.fillRect((Game.screenWidth - 148) / 2, 52, 148, 80);
		} else {
			Game.gfx.translate(0, -20);
			this.drawBackground();
			this.player.drawAt(0, 0);
			Game.gfx.translate(0, 20);
		}
		Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		int listY = 134;
		listY += 5;
		// Lists at most five tricks ending with the one scored, which uses font 3.
		for (int i = Math.max(0, this.scoringTrick - 3 - 1); i <= this.scoringTrick; ++i) {
			int font;
			if (i == this.scoringTrick) {
				font = 3;
			} else {
				font = 2;
			}
			ClassUtil.drawText(font, this.trickNames[i], centerX, listY, 17);
			listY += ClassUtil.getFontHeight(font) + 0;
		}
		// Lines stack upward from just above y 45, each one font height higher.
		int headerY = 45 - ClassUtil.getFontHeight(2);
		ClassUtil.drawText(3, Integer.toString(this.bonusValue), centerX, headerY, 17);
		headerY -= ClassUtil.getFontHeight(3) + 0;
		ClassUtil.drawText(3, MapScreen.notes[1], centerX, headerY, 17);
		headerY -= ClassUtil.getFontHeight(3) + 0;
		ClassUtil.drawText(3, MapScreen.notes[this.scoringTrick + 2], centerX, headerY, 17);
	}

	/**
	 * Sets the curtain targets; when not waiting, the bars jump straight to waitLimit and then
	 * open toward waitTarget.
	 */
	public final void setWaiting(final int waitLimit, final int waitTarget, final boolean waitingFlag) {
		this.waitingFlag = waitingFlag;
		this.waitLimit = waitLimit;
		this.waitTarget = waitTarget;
		if (!waitingFlag) {
			this.waitCurrent = waitLimit;
		}
	}

	public final void setWaitTarget(final int waitTarget) {
		this.waitingFlag = false;
		this.waitTarget = waitTarget;
	}

	/**
	 * Moves the bars 4 pixels per tick; on a 208-pixel screen, opening from 104 to 32 takes 18
	 * ticks.
	 */
	private final void updateWaitTimer() {
		if (this.waitingFlag && this.waitCurrent < this.waitLimit) {
			this.waitCurrent += 4;
			if (this.waitCurrent > this.waitLimit) {
				this.waitCurrent = this.waitLimit;
			}
		} else if (!this.waitingFlag && this.waitCurrent > this.waitTarget) {
			this.waitCurrent -= 4;
			if (this.waitCurrent < this.waitTarget) {
				this.waitCurrent = this.waitTarget;
			}
		}
	}

	/**
	 * Draws one black bar from the top and one from the bottom, each waitCurrent tall.
	 */
	private final void drawCurtain() {
		if (this.waitCurrent > 0) {
			Game.gfx.setColor(0);
			Game.gfx.fillRect(0, 0, Game.screenWidth, this.waitCurrent);
			Game.gfx.fillRect(0, Game.screenHeight - this.waitCurrent, Game.screenWidth, Game.screenHeight);
		}
	}

	/**
	 * Another trick fits only while trickCount is below maxTricks and only in state 3, where
	 * enough of the boss curve must remain.
	 */
	private boolean checkSlotsLeft() {
		boolean slotsLeft = false;
		if (this.trickCount >= this.maxTricks) {
			slotsLeft = false;
		} else if (state == 3) {
			// enough of the jump must remain for another trick
			final int remaining = (Game.bossCurve[Game.bossCurve.length - 3] - Game.bossCurve[(this.segmentIndex - 1) * 3])
					* this.cameraScaleFactor - (this.player.xFixed - this.segmentStart);
			// remaining is in 8.8 units, so dividing by speed gives ticks: 100 pixels at scale 256
			// is 25600, which at speed 512 is 50 ticks; 50 + 10 exceeds the 42-tick trick timer.
			slotsLeft = remaining / this.player.speed + 10 > 42;
		}
		return slotsLeft;
	}

	public static final void loadFromStream(final Game game, final DataInputStream dataInputStream) throws IOException {
		game.loadScripts(dataInputStream);
	}

	public static final GameCanvas getHost(final Game game) {
		return game.host;
	}

	/**
	 * Stores the header byte that resetLevel later receives as its first divisor, and returns it.
	 */
	public static final int setSleepMode(final Game game, final int sleepMode) {
		game.sleepMode = sleepMode;
		return sleepMode;
	}

	public static final int setFadeMode(final Game game, final int fadeMode) {
		game.fadeMode = fadeMode;
		return fadeMode;
	}

	public static final int setFadeValue(final Game game, final int fadeValue) {
		game.fadeValue = fadeValue;
		return fadeValue;
	}

	public static final short setCameraScaleFactor(final Game game, final short cameraScaleFactor) {
		game.cameraScaleFactor = cameraScaleFactor;
		return cameraScaleFactor;
	}

	public static final int setFadeStep(final Game game, final int fadeStep) {
		game.fadeStep = fadeStep;
		return fadeStep;
	}

	public static final int setMaxTricks(final Game game, final int maxTricks) {
		game.maxTricks = maxTricks;
		return maxTricks;
	}

	public static final int getSleepMode(final Game game) {
		return game.sleepMode;
	}

	public static final int getFadeMode(final Game game) {
		return game.fadeMode;
	}

	public static final int getFadeValue(final Game game) {
		return game.fadeValue;
	}

	public static final boolean setRoundActive(final Game game, final boolean roundActiveFlag) {
		game.roundActiveFlag = roundActiveFlag;
		return roundActiveFlag;
	}

	public static final boolean setWaitingFlag(final Game game, final boolean waitingFlag) {
		game.waitingFlag = waitingFlag;
		return waitingFlag;
	}

	public static final int setWaitCurrent(final Game game, final int waitCurrent) {
		game.waitCurrent = waitCurrent;
		return waitCurrent;
	}
}
