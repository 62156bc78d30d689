/**
 * Simulates one racing car per frame, for both the player-driven car and the computer-driven
 * opponents. Positions and speeds are fixed point with 8 fractional bits: xFixed and yFixed
 * accumulate speed and lateral velocity, and posX and posY are derived from them by a shift.
 * updateMovement turns the shared input bits in Game into steering, braking and boost.
 * updateRacing follows Checkpoint waypoints with catch-up scaling against the player and resolves
 * collisions through applyHit and takePush. Both methods pick a target speed from speedTable by
 * terrain, ease speed toward it, and write one entry per frame into the history ring buffer.
 * placeAt or resetPosition must run before the update methods, because they supply speedTable,
 * baseSpeed and speedCap.
 */
public final class Car extends Sprite
{

static final int STATE_IDLE = 1;
/**
 * RIGHT and LEFT are the values of the local edge side, while the STATE_ and ANIM_ values are
 * animation ids, so LEFT and STATE_BIG_JUMP sharing 4 never collide.
 */
static final int RIGHT = 2;
static final int STATE_BIG_JUMP = 4;
static final int LEFT = 4;
static final int TILE_EDGE_HORIZONTAL = 5;
static final int TILE_EDGE_VERTICAL = 6;
static final int STATE_NITRO = 15;
static final int ANIM_TURN_RIGHT = 16;
static final int ANIM_TURN_LEFT = 17;
static final int STATE_BOOST = 21;
static final int STATE_JUMP = 22;
static final int STATE_JUMP_UP = 23;
static final int STATE_STEER_LEFT = 24;
static final int STATE_STEER_RIGHT = 25;
static final int STATE_BOOST_JUMP = 48;

/**
 * Static, so it turns off the brake input for every car, not just one.
 */
public static boolean brakeDisabled;

public Sprite sprite;
public int animState;
/**
 * xFixed and yFixed hold pixels shifted left by 8; posX and posY are recomputed from them after
 * each move.
 */
public int xFixed;
public int yFixed;
public int jumpHeight;
public int speed;
public int targetSpeed;
public int topSpeed;
public int accelRate;
public int baseSpeed;
public int speedCap;
/**
 * Indexed by situation: 0 normal road, 1 rough ground or a hit effect, 2 terrain 1 or the idle
 * timeout, 3 braking.
 */
public short[] speedTable;
public int steerSpeed;
public int slideCount;
/**
 * Frames of drift left after steering stops; values above 1000 mean the positive-y direction,
 * lower values the negative one.
 */
public int pendingTurn;
public boolean drifting;
public int accel;
public int decelRate;
public int boostAccel;
public boolean slipstream;
public boolean boosting;
public boolean boostQueued;
public int jumpVelocity;
public int pathIndex;
public int lateralSpeed;
public int bounceVel;
public int speedMultiplier;
public int countdown;
public int skidTimer;
public int hitTimer;
public int prevTerrain;
public byte boostCount;
public byte boostLimit;
public short boostTimer;
public short boostDuration;
public boolean boostActive;
public boolean spinning;
public int gapThreshold;
public int slowThreshold;
public int accelStep;
public short[] accelRates;
public int boostFactor;
public int brakeFactor;
// Ring buffer of 36 entries: x (with fast flag), y and mark
public short[] history;
public int historyIndex;
public short draftMeter;
public boolean finished;
public int speedBonus;
public boolean inverted;
public Sprite sparkRight;
public Sprite sparkLeft;
public int targetX;
public int targetY;
public int index;
public int sfxId;
public int spawnFlag;
public int roadFriction;
public int jumpTimer;

public Car(int frameIndex, boolean enabled, int animIndex, int zOrder, Sprite sprite)
{
super(Sprite.templates[frameIndex]);
active = true;
super.visible = enabled;
this.sprite = sprite;
if(animIndex >= 0)
{
setAnim(animIndex);
}
layer = zOrder;
Sprite.retainImage(frameIndex);
pathIndex = 0;
speedMultiplier = 1;
history = new short[108];
historyIndex = 0;
// Each slot starts at -1000 until the ring buffer wraps round and overwrites it.
for(int k = 0; k < history.length; ++k)
{
history[k] = -1000;
}
boostLimit = 3;
boostDuration = 50;
speedBonus = 0;
animState = -1;
sparkRight = null;
sparkLeft = null;
}

public final void resetPosition(Level levelData, int newX, int newY)
{
posX = newX;
xFixed = posX << 8;
posY = newY;
yFixed = posY << 8;
super.visible = true;
// Speed starts at the normal road entry, so the car is already moving at cruising speed after this
// reset.
speedTable = levelData.speedTable;
speed = speedTable[0];
targetSpeed = speed;
speedMultiplier = 1;
pathIndex = 0;
// Flag 0x20 selects a third of the wide steer speed instead of the level's normal one.
if ((flags & 0x20) != 0)
{
steerSpeed = levelData.wideSteerSpeed / 3;
}
else
{
steerSpeed = levelData.steerSpeed;
}
pendingTurn = 0;
jumpVelocity = 0;
}

public final void loadSettings(Level levelData)
{
gapThreshold = levelData.gapThreshold;
slowThreshold = levelData.slowThreshold;
accelRates = levelData.accelRates;
boostFactor = levelData.boostFactor;
brakeFactor = levelData.brakeFactor;
boostLimit = levelData.boostLimit;
boostDuration = levelData.boostDuration;
boostCount = 0;
boostTimer = 0;
boostActive = false;
// Clears both airborne bits, so neither update method treats the car as jumping.
flags &= ~0xc0;
attachSparks(levelData, false);
}

public final void setCountdown(int speedMultiplier, int countdown)
{
// In updateRacing, countdown is decremented once per frame and the multiplier drops back to 1 when
// it reaches 1; for example, (3, 4) gives two frames at three times the table speed.
this.countdown = countdown;
this.speedMultiplier = speedMultiplier;
}

public final void applyTerrain(int tile, Level level)
{
// Terrain 16 and terrain 1 both use the level's idle animation; any other tile value falls back to
// STATE_IDLE.
if (tile != 16 && tile != 1)
{
setAnim(STATE_IDLE);
return;
}
setAnim(level.idleMode);
}

@Override
public final void setAnim(int newState)
{
// A car marked finished ignores animation changes, so callers that want a final pose must set it
// before setting finished. The attached sprite is kept on the same state, and update() shows the
// new frame at once.
if (animId != newState && !finished)
{
animState = newState;
sprite.setAnim(newState);
super.setAnim(newState);
update();
}
}

public final void startJump(boolean inverted)
{
// Bit 0x80 alone means rising; updateJump later sets 0x40 as well, once the timer expires.
flags |= 0x80;
flags &= ~0x40;
setAnim(STATE_BIG_JUMP);
jumpHeight = 0;
velY = 0;
jumpVelocity = 48;
// speedCap is baseSpeed*400>>8; for example, baseSpeed 512 gives a cap of 800, so speeds above 400
// take the short 3-frame jump and record the inverted flag.
if (speed > (speedCap >> 1))
{
jumpTimer = 3;
this.inverted = inverted;
}
else
{
jumpTimer = 6;
}
}

public final void startSpinOut()
{
flags |= 0x80;
flags &= ~0x40;
// Same arc as a fast startJump, with animation 52 and inverted cleared.
setAnim(52);
jumpHeight = 0;
velY = 0;
jumpVelocity = 48;
jumpTimer = 3;
inverted = false;
}

public final void updateJump(boolean landed)
{
// The extra decrement leaves the timer at -1. Later calls therefore never hit zero again, and
// setting both flag bits stops the update methods calling this at all.
if (--jumpTimer == 0)
{
jumpTimer--;
flags |= 0xc0;
jumpVelocity = 0;
// Only the player path passes true; it chooses the landing animation and camera target from boost
// state and speed.
if (landed)
{
if (slipstream && boosting)
{
setAnim(STATE_BOOST_JUMP);
Game.instance.cameraTarget = 0x5800;
}
else if (speed > (speedCap >> 1))
{
setAnim(STATE_JUMP_UP);
Game.instance.cameraTarget = 0x3600;
}
else
{
setAnim(STATE_JUMP);
Game.instance.cameraTarget = 0x3600;
}
}
else
{
setAnim(STATE_JUMP);
}
}
}

public final int updateMovement(Game game, Level level, int mapTopY)
{
// The boost state before this frame's input; the nitro animation uses it to choose between 32 and
// STATE_NITRO.
boolean wasBoosting = boosting;
update();
sprite.update();
int terrain = 0;
// A finished car still animates but no longer moves, and it reports terrain 0.
if (finished)
{
return 0;
}
boolean isJumping = false;
short mark = (short) level.normalMark;
// While the camera is locked, none of this input handling runs; the car is steered toward targetX
// and targetY instead.
if (!game.cameraLocked)
{
int direction = game.inputState;
boolean resetTarget = true;
// The tile is looked up in map space, which adds mapTopY to the car's own y.
int tileFlags = level.checkTile(posX, (yFixed >> 8) + mapTopY, true);
boolean tileTurn = false;
Car partner = game.partner;
short turnSteps = level.steerSteps;
isJumping = (flags & 0xc0) != 0;
boolean inPitState = (flags & 0x80) != 0;
int sign = 0;
// Exactly 0x80 means rising from a jump, which is the only time the landing timer advances.
if ((flags & 0xc0) == 128)
{
updateJump(true);
}
// When both bits 0x20 and 0x04 are present, an effect is spawned and the tile counts as plain road
// for this frame.
if (Game.instance.startItem != null && (tileFlags & 0x24) == 36)
{
level.addEffect(posX, posY, true);
tileFlags = 0;
}
// Bits 2 and 4 are wall contacts; the remaining bits are the terrain type returned to the caller.
int edge = tileFlags & 6;
terrain = tileFlags & ~6;
// Bit 4 pushes from one side, bit 2 from the other
if ((edge & 4) != 0)
{
sign += 2;
}
if ((edge & 2) != 0)
{
sign++;
}
switch (sign)
{
case 1:
if (bounceVel < 0)
{
// Halves and reflects velocity heading into the wall; for example, -300 >> 1 is -150, which
// becomes +150.
bounceVel = -(bounceVel >> 1);
}
edge = RIGHT;
boostQueued = false;
break;
case 2:
if (bounceVel > 0)
{
bounceVel = -(bounceVel >> 1);
}
edge = LEFT;
boostQueued = false;
break;
case 3:
if (!isJumping)
{
if (bounceVel != 0)
{
bounceVel = -(bounceVel >> 1);
}
boostQueued = false;
// Touching both walls is resolved by where the car sits inside its tile; with tileSize 16 and y%16
// = 10, 10 > 8 picks RIGHT.
if ((posY + mapTopY) % TileMap.tileSize > (TileMap.tileSize >> 1))
{
edge = RIGHT;
if (animId != TILE_EDGE_HORIZONTAL)
{
setAnim(TILE_EDGE_HORIZONTAL);
}
break;
}
edge = LEFT;
if (animId != TILE_EDGE_VERTICAL)
{
setAnim(TILE_EDGE_VERTICAL);
}
}
break;
default:
break;
}
// A non-negative slowdownTimer disables all input; the car only coasts at half its bounce
// velocity.
if (game.slowdownTimer < 0)
{
drifting = terrain == 32;
if (edge == RIGHT)
{
boostQueued = false;
boosting = false;
slipstream = false;
if (animId == STATE_BOOST || animId == STATE_NITRO || animId == 32)
{
setAnim(STATE_IDLE);
}
Game.instance.cameraTarget = Game.instance.currentLevel.draftBonus != 0 ? 0x3600 : 0x2c00;
}
else if (edge == LEFT)
{
boostQueued = false;
boosting = false;
slipstream = false;
if (animId == STATE_BOOST || animId == STATE_NITRO || animId == 32)
{
setAnim(STATE_IDLE);
}
game.cameraTarget = 0x2c00;
}
if (!isJumping)
{
velY = 0;
if (!spinning)
{
// Input bit 4 steers toward negative y, unless the car is pressed against that wall.
if (edge != RIGHT && (direction & 4) != 0)
{
game.lastMeter = 0;
++slideCount;
if (drifting)
{
// While drifting, the first nine frames keep bounceVel from the previous frame, which is zero
// after a frame without steering. After that, bounceVel grows with slideCount up to driftSteps;
// for example, steerSpeed 200, speed 900, slideCount 10 and driftSteps 20 give 200 + 10*300/20 =
// 350.
if (slideCount > 9)
{
turnSteps = level.driftSteps;
if (slideCount > turnSteps)
{
slideCount = turnSteps;
}
bounceVel = -(steerSpeed + slideCount * (speed / 3) / turnSteps);
}
}
else
{
turnSteps = level.steerSteps;
bounceVel = -(steerSpeed + speed / 3);
}
yFixed += bounceVel;
// Remembers an active slipstream so that it resumes once steering stops, through the direction |=
// 1 further down.
boostQueued = boostQueued ? boostQueued : slipstream;
boosting = false;
slipstream = false;
// Clears the pending boost and slipstream request bits, so they are not acted on while steering.
game.inputState &= ~0x11;
pendingTurn = turnSteps;
tileTurn = true;
if (drifting)
{
if (slideCount == 1 && animState != STATE_STEER_LEFT)
{
setAnim(STATE_STEER_LEFT);
}
}
else if (animId != ANIM_TURN_LEFT)
{
setAnim(ANIM_TURN_LEFT);
}
}
if (edge != LEFT && (direction & 2) != 0)
{
game.lastMeter = 0;
++slideCount;
if (drifting)
{
if (slideCount > 9)
{
turnSteps = level.driftSteps;
if (slideCount > turnSteps)
{
slideCount = turnSteps;
}
bounceVel = steerSpeed + slideCount * (speed / 3) / turnSteps;
}
}
else
{
turnSteps = level.steerSteps;
bounceVel = steerSpeed + speed / 3;
}
yFixed += bounceVel;
boostQueued = boostQueued ? boostQueued : slipstream;
boosting = false;
slipstream = false;
game.inputState &= ~0x11;
// Values above 1000 mark a turn in the other direction
pendingTurn = turnSteps + 1000;
// When turnSteps is 0 the encoded value is exactly 1000, which would read as a zero-length turn,
// so it is stored as no turn.
if (pendingTurn == 1000)
{
pendingTurn = 0;
}
tileTurn = true;
if (drifting)
{
if (slideCount == 1 && animState != STATE_STEER_RIGHT)
{
setAnim(STATE_STEER_RIGHT);
}
}
else if (animId != ANIM_TURN_RIGHT)
{
setAnim(ANIM_TURN_RIGHT);
}
}
}
if (!tileTurn)
{
slideCount = 0;
bounceVel = 0;
// After steering is released on drift terrain, the car keeps sliding with a shrinking push.
// turnSteps here is still level.steerSteps. For example, pendingTurn 1020, steerSpeed 200,
// steerSteps 20 and speed 900 give 150 + 20*200/20 = 350 toward positive y.
if (drifting && pendingTurn > 0)
{
int offset;
int drift;
if ((offset = pendingTurn) > 1000)
{
offset -= 1000;
drift = speed / 6 + offset * steerSpeed / turnSteps;
}
else
{
drift = -(speed / 6 + offset * steerSpeed / turnSteps);
}
pendingTurn--;
if (pendingTurn == 1000)
{
pendingTurn = 0;
}
yFixed += drift;
}
Game.instance.cameraTarget = Game.instance.currentLevel.draftBonus != 0 ? 0x3600 : 0x2c00;
// Returns the car to its terrain animation only when no boost, wall or hit animation is playing.
if ((!Level.started || animState != STATE_BIG_JUMP) && terrain != 32 && animState > 2 && animState != STATE_BOOST && animState != STATE_NITRO && animState != 32
&& animState != TILE_EDGE_VERTICAL && animState != TILE_EDGE_HORIZONTAL && hitTimer <= 0)
{
applyTerrain(terrain, level);
if (boostQueued)
{
boostQueued = false;
// Re-raises the slipstream request so the branch below restarts it this same frame.
direction |= 1;
}
}
}
if (drifting)
{
mark = (short) level.skidMark;
}
}
else
{
yFixed += bounceVel / 2;
bumpiness = 0;
}
if (!brakeDisabled && (direction & 8) != 0)
{
game.lastMeter = 0;
boostQueued = false;
boosting = false;
slipstream = false;
// Stops the road branch below from overwriting the brake speed.
resetTarget = false;
game.cameraTarget = 0x2200;
targetSpeed = speedTable[3];
if (animId == STATE_BOOST || animId == STATE_NITRO || animId == 32)
{
applyTerrain(terrain, level);
}
}
else if ((direction & 0x10) != 0 && level.draftBonus == 0 && !level.scrollLocked)
{
game.lastMeter = 0;
// In the rising phase of an inverted jump, boost input sets flag 0x200 instead of starting nitro.
if (inPitState && inverted)
{
flags |= 0x200;
}
else if (game.powerMeter > 0 && (edge & 6) == 0)
{
slipstream = true;
wasBoosting = boosting;
boosting = true;
}
}
else if ((direction & 1) != 0)
{
game.lastMeter = 0;
if ((edge & 6) == 0)
{
slipstream = true;
}
boostQueued = false;
}
}
if (!isJumping)
{
boolean hit;
// Nitro during a slipstream ignores terrain and effects entirely for this frame.
if (slipstream && boosting)
{
terrain = 0;
hit = false;
}
else
{
hit = level.hitsEffect(this, false);
}
if (terrain != 16 && !hit)
{
if (terrain == 1)
{
game.pendingAction = 1;
targetSpeed = speedTable[2];
boostQueued = false;
boosting = false;
slipstream = false;
bumpiness = level.roughBumpiness;
game.inputState &= ~0x11;
mark = (short) level.skidMark;
Game.instance.cameraTarget = Game.instance.currentLevel.draftBonus != 0 ? 0x3600 : 0x2c00;
if (animId != level.idleMode && !tileTurn && !spinning)
{
setAnim(level.idleMode);
}
// The first frame the player moves from terrain 0 onto terrain 1 gives a nearby partner (within
// half a screen) a short speed burst, provided it is not spinning and its countdown has run out.
if (prevTerrain == 0 && !partner.spinning && partner.countdown < 0 && Math.abs(posX - partner.posX) < (Game.screenWidth >> 1))
{
partner.setCountdown(3, 4);
}
}
else
{
bumpiness = level.roadBumpiness;
if (animId == 2)
{
setAnim(STATE_IDLE);
}
if (resetTarget)
{
targetSpeed = speedTable[0];
}
}
}
else
{
if (hit)
{
game.pendingAction = 1;
}
short limit = speedTable[1];
// Rough ground caps the target at speedTable[1]; without brake input the target is set to that
// value outright.
if (targetSpeed > limit || resetTarget)
{
targetSpeed = limit;
}
bumpiness = level.roughBumpiness;
boostQueued = false;
boosting = false;
slipstream = false;
game.inputState &= ~0x11;
mark = (short) level.skidMark;
Game.instance.cameraTarget = Game.instance.currentLevel.draftBonus != 0 ? 0x3600 : 0x2c00;
if ((animId == 2 || animId == STATE_NITRO || animId == 32 || animId == STATE_BOOST) && animId != level.idleMode)
{
setAnim(level.idleMode);
}
}
int accelValue = accel;
// lastMeter counts frames without steering, brake or boost input, including plain slipstream
// frames. After 120 of them, the target drops to speedTable[2].
if (!slipstream)
{
game.lastMeter++;
}
if (game.lastMeter > 120)
{
targetSpeed = speedTable[2];
boostQueued = false;
boosting = false;
slipstream = false;
game.cameraTarget = 0x2200;
}
if (slipstream && jumpVelocity == 0)
{
if (game.powerMeter > 0 && boosting)
{
game.lastMeter = 0;
game.powerMeter--;
// 0x15c/256 is about 1.36; for example, a target of 1000 becomes 1359.
targetSpeed = targetSpeed * 0x15c >> 8;
if (animId != STATE_NITRO && animId != 32)
{
setAnim(wasBoosting ? 32 : STATE_NITRO);
}
Game.instance.cameraTarget = 0x5800;
}
else
{
game.lastMeter++;
// Plain slipstream scales the target by 300/256 (about 1.17) without altTile, or by 264/256 with
// it.
targetSpeed = targetSpeed * (level.altTile == null ? 300 : 264) >> 8;
if (animId != STATE_BOOST)
{
setAnim(STATE_BOOST);
}
game.cameraTarget = 0x3600;
}
// The stronger boost acceleration applies only once the car is already above baseSpeed.
if (speed > baseSpeed)
{
accelValue = boostAccel;
}
}
targetSpeed += speedBonus;
if (level.draftBonus != 0)
{
if (game.onTrail(partner, posX, posY + mapTopY))
{
// Each frame on the partner's trail adds 3, and the decrement below removes 1, so the meter gains
// a net 2, up to 150.
draftMeter += 3;
if (draftMeter >= game.currentLevel.draftMeterMax)
{
game.pendingAction = 0;
}
if (draftMeter > 150)
{
draftMeter = 150;
}
}
else if (xFixed <= partner.xFixed)
{
if (draftMeter >= game.currentLevel.draftMeterMin)
{
game.pendingAction = 0;
}
else
{
game.pendingAction = 1;
}
}
else
{
game.pendingAction = 0;
}
}
if (draftMeter > 0)
{
targetSpeed += level.draftBonus;
draftMeter--;
}
if (targetSpeed < 1)
{
targetSpeed = 1;
}
// The cap applies only after Level.started; before that, boosted targets can exceed speedCap.
if (Level.started && targetSpeed > speedCap)
{
targetSpeed = speedCap;
}
if (targetSpeed > speed)
{
if (spinning)
{
// A spinning car closes a third of the gap each frame; for example, target 900 and speed 600 adds
// 100.
speed += (targetSpeed - speed) / 3;
}
else
{
speed += accelValue;
}
if (speed > targetSpeed)
{
speed = targetSpeed;
}
}
else
{
speed -= decelRate;
if (speed < targetSpeed)
{
speed = targetSpeed;
}
}
}
if (level.scrollLocked && game.partner.xFixed < xFixed)
{
game.cameraTarget = 0x7600;
}
if (level.cameraCentered)
{
game.cameraTarget = Game.screenWidth >> 1 << 8;
}
skidTimer--;
if (skidTimer >= 0)
{
// Each frame of a knockback keeps 83% of the lateral speed: 1000, 830, 688, and so on until the
// timer ends it.
lateralSpeed *= 83;
lateralSpeed /= 100;
if (skidTimer == 0)
{
lateralSpeed = 0;
spinning = false;
}
}
}
else
{
lateralSpeed = computeSteer(targetX, targetY, posX, yFixed >> 8, false);
}
yFixed += lateralSpeed;
game.updateCamera(boosting ? 4 : 24, 12, true);
xFixed += speed;
if (game.bossMode)
{
// The airborne term is speed*jumpVelocity>>7; for example, 512*48>>7 = 192. It goes into
// jumpHeight in boss mode and into velY otherwise.
jumpHeight += speed * jumpVelocity >> 7;
}
else
{
velY -= speed * jumpVelocity >> 7;
}
posX = xFixed >> 8;
posY = yFixed >> 8;
if (!game.cameraLocked)
{
int screenY;
// Keeps the car within the map rows: at least 12+finishRound from the top and 10 from the bottom.
// For example, mapHeight 200 and screenY 195 move the car up 5 px.
if ((screenY = posY + mapTopY) < 12 + game.finishRound)
{
yFixed = 12 + game.finishRound - mapTopY << 8;
posY = yFixed >> 8;
}
else if (screenY > level.mainTile.mapHeight - 10)
{
yFixed -= screenY - level.mainTile.mapHeight + 10 << 8;
posY = yFixed >> 8;
}
}
velY += gravity << 8;
updateSparks(terrain, prevTerrain, mapTopY);
// Bit 15 of the stored x marks frames faster than half baseSpeed; airborne frames never set it.
int fastFlag = speed > (baseSpeed >> 1) ? 32768 : 0;
if (isJumping || jumpVelocity != 0)
{
fastFlag = 0;
}
history[historyIndex++] = (short)(posX | fastFlag);
history[historyIndex++] = (short)posY;
history[historyIndex++] = mark;
if (historyIndex >= 108)
{
historyIndex = 0;
}
if (game.powerMeter <= 0 && boosting)
{
boosting = false;
}
prevTerrain = terrain;
return terrain;
}

/**
 * Sparks show on terrain 16, and keep showing after leaving it while their closing animation 2
 * plays. Entering terrain 16 restarts animation 0. Both sit 18 px behind the car, 9 px below and 8
 * px above.
 */
private void updateSparks(int terrain, int previousTerrain, int offsetY)
{
if (sparkLeft != null)
{
boolean visible = terrain == 16 || previousTerrain == 16 || sparkLeft.animId == 2;
sparkLeft.visible = visible;
sparkRight.visible = visible;
if (terrain == 16 && previousTerrain != 16)
{
sparkLeft.setAnim(0);
sparkRight.setAnim(0);
}
else if (terrain != 16 && previousTerrain == 16)
{
sparkLeft.setAnim(2);
sparkRight.setAnim(2);
}
sparkLeft.update();
sparkRight.update();
sparkLeft.posX = posX - 18;
sparkRight.posX = posX - 18;
sparkLeft.posY = posY + offsetY + 9;
sparkRight.posY = posY + offsetY - 8;
}
}

public final int updateRacing(Game game, Level level, int offsetY, boolean followPath, Car player, boolean checkCollision)
{
update();
sprite.update();
int terrain = 0;
if (finished)
{
return 0;
}
boolean isJumping = false;
short mark = (short) level.normalMark;
if (!game.cameraLocked)
{
// When the countdown reaches 1, the speed burst granted by setCountdown ends.
countdown--;
if (countdown == 1)
{
speedMultiplier = 1;
}
boolean nextWaypoint = false;
Checkpoint[] waypoints = Checkpoint.checkpoints;
int pathX = posX;
// Once the car passes the current waypoint's x, it advances the lap (no branches) or picks a
// random branch. Speed is raised to 1 because computeSteer divides by it.
if (waypoints.length > 0 && followPath)
{
Checkpoint waypoint = waypoints[pathIndex];
if (level.altIndex > -1)
{
pathX -= level.tileWidth;
}
if (pathX > waypoint.x)
{
if (waypoint.branchCount == 0)
{
Checkpoint.advanceLap(level.tileWidth);
pathIndex = 0;
}
else
{
int branch = Game.randomBits(8) % waypoint.branchCount;
pathIndex = Checkpoint.branches[waypoint.firstBranch + branch];
}
nextWaypoint = true;
if (this.speed == 0)
{
this.speed = 1;
}
}
}
isJumping = (flags & 0xc0) != 0;
int tileFlags = level.checkTile(posX, (yFixed >> 8) + offsetY, this == game.partner);
if ((flags & 0xc0) == 128)
{
updateJump(false);
}
if (Game.instance.startItem != null && (tileFlags & 0x24) == 36)
{
level.addEffect(posX, posY, false);
tileFlags = 0;
}
int edge = tileFlags & 6;
terrain = tileFlags & ~6;
boolean onBoostTile = terrain == 32;
int sign = 0;
// Only the partner bounces off walls. Its reflected lateral speed is halved but kept at least 256
// (1 px per frame) away from the wall; for example, -100 becomes 50 and is then raised to 256.
if (this == game.partner)
{
if ((edge & 4) != 0)
{
sign += 2;
}
if ((edge & 2) != 0)
{
sign++;
}
switch (sign)
{
case 1:
if (lateralSpeed <= 0)
{
lateralSpeed = -(lateralSpeed >> 1);
if (lateralSpeed < 256)
{
lateralSpeed = 256;
}
}
break;
case 2:
if (lateralSpeed >= 0)
{
lateralSpeed = -(lateralSpeed >> 1);
if (lateralSpeed > -256)
{
lateralSpeed = -256;
}
}
break;
case 3:
if (!isJumping)
{
if (lateralSpeed <= 0)
{
lateralSpeed = -(lateralSpeed >> 1);
if (lateralSpeed < 256)
{
lateralSpeed = 256;
}
}
else if (lateralSpeed > 0)
{
lateralSpeed = -(lateralSpeed >> 1);
if (lateralSpeed > -256)
{
lateralSpeed = -256;
}
}
if (posY % TileMap.tileSize > (TileMap.tileSize >> 1))
{
edge = RIGHT;
if (animId != TILE_EDGE_HORIZONTAL)
{
setAnim(TILE_EDGE_HORIZONTAL);
}
}
else
{
edge = LEFT;
if (animId != TILE_EDGE_VERTICAL)
{
setAnim(TILE_EDGE_VERTICAL);
}
}
hitTimer = 8;
}
break;
default:
break;
}
}
bumpiness = 0;
// Once targetSpeed is zero (set when boostCount passes boostLimit), this block is skipped, so the
// target stays zero.
if (!isJumping && sign == 0)
{
if (targetSpeed > 0)
{
if (terrain != 16 && !level.hitsEffect(this, false))
{
if (terrain == 1)
{
targetSpeed = speedTable[2] * speedMultiplier;
accelStep = accelRates[2];
boosting = false;
slipstream = false;
bumpiness = level.roughBumpiness;
mark = (short) level.skidMark;
if (animId == STATE_IDLE && animId != level.idleMode)
{
setAnim(level.idleMode);
}
}
else
{
bumpiness = level.roadBumpiness;
targetSpeed = speedTable[0] * speedMultiplier;
accelStep = accelRates[0];
if (animId == 2)
{
setAnim(STATE_IDLE);
}
if (onBoostTile)
{
mark = (short) level.skidMark;
}
}
}
else
{
targetSpeed = speedTable[1] * speedMultiplier;
accelStep = accelRates[1];
boosting = false;
slipstream = false;
bumpiness = level.roughBumpiness;
mark = (short) level.skidMark;
if (animId == STATE_IDLE && animId != level.idleMode)
{
setAnim(level.idleMode);
}
}
if (speedMultiplier == 0)
{
targetSpeed = 1;
}
else
{
velY = 0;
// gap is the player's lead in whole pixels, positive when this car is behind.
int gap = player.xFixed - xFixed >> 8;
// Catch-up scaling in percent. A running boost uses boostFactor, or 100 during a hit. A large gap
// starts a new boost, up to boostLimit times. A small gap brakes. Otherwise the terrain's
// accelStep applies; for example, 800 * 130 / 100 = 1040.
if (boostTimer > 0)
{
boostTimer--;
if (hitTimer < 1)
{
targetSpeed *= boostFactor;
}
else
{
targetSpeed *= 100;
}
if (boostTimer == 0)
{
boostActive = false;
}
}
else if (gap > gapThreshold && boostCount <= boostLimit)
{
targetSpeed *= boostFactor;
if (!boostActive)
{
boostCount++;
boostActive = true;
boostTimer = boostDuration;
if (boostCount > boostLimit)
{
targetSpeed = 0;
speedMultiplier = 0;
if (!Level.started && game.stageIndex < game.levels.length - 1 && index >= game.stageIndex)
{
Level.finished = true;
}
}
else if (animId != STATE_BOOST)
{
setAnim(STATE_BOOST);
}
}
}
else if (gap < slowThreshold)
{
targetSpeed *= brakeFactor;
if (animId == STATE_BOOST || animId == STATE_NITRO || animId == 32)
{
applyTerrain(terrain, level);
}
}
else
{
targetSpeed *= accelStep;
if (terrain == 0 && animId != STATE_BOOST && (flags & 0x100) == 0)
{
setAnim(STATE_BOOST);
}
}
// Factors are percentages
targetSpeed /= 100;
}
}
// A partner that is ahead of the player or less than 80 px behind may not aim above twice the
// player's speed.
if (this == game.partner && level.altTile == null && posX > player.posX - 80 && targetSpeed > player.speed << 1)
{
targetSpeed = player.speed << 1;
}
int previousSpeed = this.speed;
if (targetSpeed > this.speed)
{
if (spinning && game.slowdownTimer < 1)
{
this.speed += (targetSpeed - this.speed) / 3;
}
else if (countdown > 0)
{
// A positive level.opponentAccel replaces accel. A running countdown triples the step, and a
// multiplier above 1 adds one more step.
this.speed += 3 * (level.opponentAccel <= 0 ? accel : level.opponentAccel);
}
else
{
this.speed += level.opponentAccel <= 0 ? accel : level.opponentAccel;
}
if (speedMultiplier > 1)
{
this.speed += level.opponentAccel <= 0 ? accel : level.opponentAccel;
}
if (this.speed > targetSpeed)
{
this.speed = targetSpeed;
}
}
else
{
if (spinning)
{
// A spinning car sheds a seventh of its excess speed each frame instead of a fixed decelRate.
this.speed -= (this.speed - targetSpeed) / 7;
}
else
{
this.speed -= decelRate;
}
if (this.speed < targetSpeed)
{
this.speed = targetSpeed;
}
}
skidTimer--;
if (skidTimer >= 0)
{
lateralSpeed *= 83;
lateralSpeed /= 100;
if (skidTimer == 0)
{
spinning = false;
// At the end of a knockback, the car re-aims at its waypoint instead of stopping sideways.
if (waypoints != null && waypoints.length > pathIndex)
{
nextWaypoint = true;
}
else
{
lateralSpeed = 0;
}
}
}
if (edge == RIGHT)
{
yFixed += this.speed >> 1;
boostQueued = false;
boosting = false;
slipstream = false;
}
else if (edge == LEFT)
{
yFixed -= this.speed >> 1;
boostQueued = false;
boosting = false;
slipstream = false;
}
// Re-aims at the waypoint whenever one was just passed or the speed changed, because the steer
// rate depends on speed.
if (this.speed > 0 && !spinning && !isJumping && (nextWaypoint && skidTimer < 0 || this.speed != previousSpeed && waypoints.length > 0))
{
Checkpoint waypoint = waypoints[pathIndex];
lateralSpeed = computeSteer(waypoint.x, waypoint.y, pathX, posY, true);
}
}
}
else
{
lateralSpeed = computeSteer(targetX, targetY, posX, yFixed >> 8, false);
}
yFixed += lateralSpeed;
xFixed += this.speed;
posX = xFixed >> 8;
posY = yFixed >> 8;
// Opponents store posY in screen space, including offsetY, while yFixed excludes it.
posY += offsetY;
velY += gravity << 8;
int fastFlag = this.speed > (baseSpeed >> 1) ? 32768 : 0;
if (isJumping)
{
fastFlag = 0;
}
history[historyIndex++] = (short)(posX | fastFlag);
history[historyIndex++] = (short)posY;
history[historyIndex++] = mark;
if (historyIndex >= 108)
{
historyIndex = 0;
}
if (!game.cameraLocked)
{
// The player's posY is shifted into the same space for the intersects test and restored
// afterwards.
player.posY += offsetY;
boolean grounded = (player.flags & 0x40) == 0 && (flags & 0x40) == 0;
// skidTimer below 2 prevents repeated hits during a knockback. The car behind takes applyHit
// (speed loss and spin), and the car ahead takes takePush (speed gain). A sideways offset above 2
// px also sets flag 0x100 and a side animation.
if (checkCollision && skidTimer < 2 && grounded && intersects(player))
{
if (player.xFixed < xFixed)
{
player.applyHit(player.yFixed - yFixed, Game.hitStrengthA, this.speed, level.hitPenalty, true);
player.boostQueued = false;
player.boosting = false;
player.slipstream = false;
game.inputState &= ~0x11;
player.applyTerrain(terrain, level);
int offset = yFixed - player.yFixed;
takePush(offset, Game.hitStrengthB, player.speed, level.pushBonus);
if (Math.abs(offset) >> 8 > 2)
{
flags |= 0x100;
setAnim(offset > 0 ? 27 : 28);
}
}
else
{
applyHit(yFixed - player.yFixed, Game.hitStrengthA, player.speed, level.hitPenalty, true);
int offset = player.yFixed - yFixed;
player.takePush(offset, Game.hitStrengthB, this.speed, level.pushBonus);
if (Math.abs(offset) >> 8 > 2)
{
flags |= 0x100;
player.setAnim(offset > 0 ? 27 : 28);
player.boostQueued = false;
player.boosting = false;
player.slipstream = false;
}
}
}
player.posY -= offsetY;
// posY already includes offsetY here, so the sparks need no further offset.
updateSparks(terrain, prevTerrain, 0);
}
prevTerrain = terrain;
return terrain;
}

/**
 * Estimates the frames needed to reach destX at the current speed, then spreads the y distance
 * over them. For example, dx 100 and speed 512 give 50 frames, and dy 20 gives 5120/50 = 102 per
 * frame. speed must be nonzero, since it is the divisor.
 */
private final int computeSteer(int destX, int destY, int fromX, int fromY, boolean clamp)
{
int ticks;
if ((ticks = (destX - fromX << 8) / speed) <= 0)
{
ticks = 1;
}
int velocity = (destY - fromY << 8) / ticks;
if (clamp)
{
if (velocity > steerSpeed)
{
velocity = steerSpeed;
}
else if (velocity < -steerSpeed)
{
velocity = -steerSpeed;
}
}
// Speeds past 320 switch to a turn animation, unless a drift steer animation is playing.
if (animId != STATE_STEER_LEFT && animId != STATE_STEER_RIGHT)
{
if (velocity > 320)
{
if (animId != ANIM_TURN_RIGHT)
{
setAnim(ANIM_TURN_RIGHT);
}
}
else if (velocity < -320 && animId != ANIM_TURN_LEFT)
{
setAnim(ANIM_TURN_LEFT);
}
}
return velocity;
}

public final void applyHit(int offset, int divisor, int otherSpeed, int penalty, boolean spin)
{
// skidTimer is 6 when the other car was faster than half baseSpeed, otherwise 3. The loss is
// penalty percent of the other's speed; for example, 1000 * 30 / 100 = 300. Speed never drops
// below 256.
skidTimer = otherSpeed > (baseSpeed >> 1) ? 6 : 3;
lateralSpeed = offset * 10 / divisor;
speed -= otherSpeed * penalty / 100;
if (speed < 256)
{
speed = 256;
}
boostQueued = false;
boosting = false;
slipstream = false;
if (spin)
{
spinning = true;
}
if ((flags & 0x20) != 0)
{
Game.instance.cameraTarget = Game.instance.currentLevel.draftBonus != 0 ? 0x3600 : 0x2c00;
}
}

public final void takePush(int offset, int divisor, int otherSpeed, int bonus)
{
// Mirrors applyHit, but gains bonus percent of the other's speed, has no floor and always spins.
skidTimer = otherSpeed > (baseSpeed >> 1) ? 6 : 3;
lateralSpeed = offset * 10 / divisor;
speed += otherSpeed * bonus / 100;
boosting = false;
slipstream = false;
spinning = true;
}

public final void placeAt(Level level, int speedIndex, int gridSlot, int accelDivisor, int decelDivisor, int boostDivisor)
{
speedTable = level.speedTable;
if ((flags & 0x20) != 0)
{
steerSpeed = level.wideSteerSpeed / 3;
}
else
{
steerSpeed = level.steerSpeed;
}
pendingTurn = 0;
jumpVelocity = 0;
// Three rows per column, with columns 50 px apart and rows 25 px apart around startY. For example,
// slot 4 lands at startX+50, startY+0.
xFixed = level.startX + gridSlot / 3 * 50 << 8;
yFixed = level.startY + gridSlot % 3 * 25 - 25 + 0 << 8;
posX = xFixed >> 8;
posY = yFixed >> 8;
targetX = 0;
targetY = 0;
jumpHeight = 0;
speed = 0;
targetSpeed = 0;
topSpeed = speedTable[speedIndex];
accel = 0;
// The rates are fractions of the car's own top speed; accel itself starts at zero.
accelRate = topSpeed / accelDivisor;
decelRate = topSpeed / decelDivisor;
boostAccel = topSpeed / boostDivisor;
countdown = 0;
baseSpeed = speedTable[0];
// 400/256 is about 1.56 times the base speed.
speedCap = baseSpeed * 400 >> 8;
super.visible = true;
boostCount = 0;
}

public final void resetFor(int playerIndex, int startX, Level level, int offsetY)
{
speed = 0;
targetSpeed = 0;
accel = 0;
decelRate = 0;
boostAccel = 0;
countdown = 0;
pendingTurn = 0;
jumpVelocity = 0;
flags &= ~0xc0;
attachSparks(level, false);
bumpiness = level.roadBumpiness;
boostQueued = false;
boosting = false;
slipstream = false;
finished = false;
// Cars indexed below playerIndex are hidden 110 px behind startX and aimed 110 px ahead. The rest
// take grid slot index+1, and the last slot shows winAnim.
if (index < playerIndex)
{
super.visible = false;
xFixed = startX - 110 + index / 3 * 50 << 8;
yFixed = level.startY + (Game.instance.enemyCount - index) % 3 * 25 - 25 + 0 << 8;
posX = xFixed >> 8;
targetX = posX + 110;
targetY = posY = yFixed >> 8;
posY += offsetY;
}
else
{
super.visible = true;
int slot = index + 1;
int frame = slot == Game.instance.enemyCount ? Game.instance.winAnim : -1;
xFixed = startX + slot / 3 * 50 << 8;
yFixed = level.startY + (Game.instance.enemyCount - slot) % 3 * 25 - 25 + 0 << 8;
targetX = posX = xFixed >> 8;
targetY = posY = yFixed >> 8;
posY += offsetY;
setAnim(frame < 0 ? 0 : frame);
update();
}
// Set only after setAnim, which ignores changes on finished cars. The update methods then leave
// these cars in place.
finished = true;
}

public final void setFinishAnim(int frame)
{
speedMultiplier = 0;
targetSpeed = 0;
speed = 0;
accel = 0;
decelRate = 0;
// setAnim has to run before finished is set, because it ignores finished cars.
setAnim(frame);
finished = true;
}

public final void attachSparks(Level level, boolean alternate)
{
// Each car owns a pair of spark slots at index*2; the alternate pair is slots 10 and 11.
int slot = index * 2;
if (alternate)
{
slot = 10;
}
sparkLeft = level.sparkSprites[slot];
sparkRight = level.sparkSprites[slot + 1];
if (sparkLeft == null)
{
return;
}
sparkLeft.flags = 6;
sparkRight.flags = 6;
sparkLeft.layer = 6;
sparkRight.layer = 6;
}

public final String toString()
{
return new StringBuffer().append("Car ")
.append(this == Game.instance.player ? "player" : new StringBuffer().append("opponent ").append(index).toString())
.toString();
}

}
