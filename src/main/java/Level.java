/*
 * Holds one level's tuning values and the section data shared by all levels: tile maps, trigger
 * tables, checkpoint lists and three scenery sprite lists per section. load reads fixed header
 * values and then a tagged property list. loadTiles reads every section's map, background image
 * and section file once into static arrays, then picks the start, second, alt, overlay and bottom
 * layers by index. prepare repeats the start map and resets cursors and one-shot triggers. setView
 * takes the camera position, drops the alt layer, advances spawn points and starts the hand-off to
 * the second section; draw, checkTile and checkTriggers then use the layer that covers each x.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Level 
{
 /**
  * Shared zero-length list given to Checkpoint.checkpoints while an alt layer is active, so no
  * checkpoints apply until setView drops that layer.
  */
 public static final Checkpoint[] EMPTY_SEGMENTS = new Checkpoint[0];
 /**
  * Per-frame draw list: collectSprites refills it from index 0, addSprite appends, sortSprites
  * orders it. Only the first spriteCount entries are live; later entries are stale.
  */
 public static final Sprite[] sprites = new Sprite[32];
 public static int spriteCount;
 /**
  * Section resource ids. Index i of tiles, triggerData, segments and the sprite-list arrays always
  * refers to levelIds[i].
  */
 public static byte[] levelIds;
 public static TileMap[] tiles;
 /**
  * Per section, pairs of ints: a packed tile position and script number, then a packed area and
  * flags word whose bit 31 marks a one-shot trigger that has already fired.
  */
 public static int[][] triggerData;
 public static Checkpoint[][] segments;
 public static boolean alertShown;
 public static Sprite[][] beforeSprites;
 public static Sprite[][] afterSprites;
 public static Sprite[][] frontSprites;
 /**
  * Smallest originY among all loaded maps, starting from 1024.
  */
 public static short minOriginY;

 public byte startIndex;
 public byte secondIndex;
 public byte overlayIndex;
 public byte bottomIndex;
 public byte altIndex;
 public byte forwardIndex;
 public byte baseIndex;
 
 public short[] speedTable;
 public short spawnX;
 public short widthHint;
 public short baseSpeed;
 public short speed;
 public short pivotX;
 public short pivotY;
 public boolean cameraCentered;
 public byte steerSteps;
 public byte driftSteps;
 
 public short minX;
 public short maxX;
 public short roadY;

 public Level() {
	 // -1 means no overlay or bottom layer. -1000 is the "not set" value for the pivots, tested
	 // with > -1000 in loadTiles.
	 overlayIndex = bottomIndex = -1;
	 pivotX = pivotY = -1000;
	 titleHeight = subtitleHeight = 33;
 }

 /**
  * The header values must appear in this order. Each property is a tag byte followed by a payload
  * whose width depends on the tag. A tag not listed below has no payload read, so every tag in the
  * data must be one of these.
  */
 public final void load(DataInputStream fp, byte[] tileIds, byte firstTile, short bgIndex) throws Exception {
	 // Only the first call stores the id array; later calls keep it, because the static tables are
	 // indexed by it.
	 if (levelIds == null) levelIds = tileIds;

	 startIndex = fp.readByte();
	 secondIndex = fp.readByte();
	 speedTable = Game.readShortArray(fp);
	 // Both fields start from the same short; tag 6 can later replace only widthHint.
	 spawnX = widthHint = fp.readShort();
	 baseSpeed = fp.readShort();
	 boostDuration = fp.readShort();
	 // Read as unsigned, 0..255; slowThreshold is then negated, giving -255..0.
	 gapThreshold = fp.readByte() & 0xFF;
	 slowThreshold = -(fp.readByte() & 0xFF);
	 accelRates = Game.readShortArray(fp);
	 startX = fp.readShort();
	 startY = fp.readShort();
	 altIndex = -1;
	 baseIndex = firstTile;
	 paletteIndex = bgIndex;
	 forwardIndex = -1;
	 minX = -1000;
	 maxX = -1000;
	 roadY = 0;
	 clearColor = 14191180;
	 slotCount = -1;
	 speed = baseSpeed;
	 steerSteps = (byte)0;
	 draftBonus = 0;
	 boostLimit = 3;
	 gravity = (short)-80;
	 idleMode = (byte)2;
	 driftSteps = -1;
	 spriteSetId = -1;
	 scrollLocked = false;
	 viewDepth = 512;
	 moveSpeed = 50;
	 cameraCentered = false;
	 // Defaults to the static backColor as it stands at load time; tag 36 replaces it.
	 fillColor = backColor;
	 draftMeterMax = 120;
	 // Computed before the tags are read, so 120 >> 1 = 60 stays the minimum even if tag 37
	 // changes the maximum. Tag 39 sets it directly.
	 draftMeterMin = draftMeterMax >> 1;
	 opponentAccel = -1;

	 // Properties are optional and may come in any order; a repeated tag overwrites the earlier
	 // value.
	 int propCount = fp.readShort();
	 for (int i = 0; i < propCount; i++)
	 {
		 switch (fp.readByte())
		 {
		 case 0:
			 overlayIndex = fp.readByte();
			 break;
		 case 1:
			 bottomIndex = fp.readByte();
			 break;
		 case 2:
			 altIndex = fp.readByte();
			 break;
		 case 3:
			 startOffset = fp.readShort();
			 break;
		 case 4:
			 pivotX = fp.readShort();
			 break;
		 case 5:
			 pivotY = fp.readShort();
			 break;
		 case 6:
			 widthHint = fp.readShort();
			 break;
		 case 7:
			 minX = fp.readShort();
			 break;
		 case 8:
			 maxX = fp.readShort();
			 break;
		 case 9:
			 baseIndex = fp.readByte();
			 break;
		 case 10:
			 paletteIndex = fp.readShort();
			 break;
		 case 11:
			 clearColor = fp.readInt();
			 break;
		 case 12:
			 slotCount = fp.readShort();
			 break;
		 case 13:
			 finishOffsetX = fp.readShort();
			 break;
		 case 14:
			 exitSection = fp.readByte();
			 break;
		 case 15:
			 speed = fp.readShort();
			 break;
		 case 16:
			 steerSteps = fp.readByte();
			 break;
		 case 17:
			 titleHeight = fp.readByte() & 0xFF;
			 break;
		 case 18:
			 subtitleHeight = fp.readByte() & 0xFF;
			 break;
		 case 19:
			 minSlots = fp.readShort();
			 // Clamped so at least two slots are used, e.g. a stored 0 becomes 2.
			 if (minSlots < 2) minSlots = (short)2;
			 break;
		 case 20:
			 delayFrames = fp.readShort();
			 break;
		 case 21:
			 boostLimit = fp.readByte();
			 break;
		 case 22:
			 maxSlots = fp.readShort();
			 break;
		 case 23:
			tintColor = fp.readInt();
			 break;
		 case 24:
			 spawnSlots = Game.readShortArray(fp);
			 break;
		 case 25:
			 draftBonus = fp.readShort();
			 break;
		 case 26:
			 // The stored value is negated: a stored 80 gives -80, the same as the default.
			 gravity = (short)(-fp.readShort());
			 break;
		 case 27:
			colorSet = fp.readByte();
			 break;
		 case 28:
			 sfxId = fp.readByte();
			 break;
		 case 29:
			driftSteps = fp.readByte();
			 break;
		 case 30:
			idleMode = fp.readByte();
			 break;
		 case 31:
			 // Shifted into 8.8 fixed point: 3 becomes 768. The short cast wraps stored values of
			 // 128 and above, e.g. 128 << 8 = 32768 becomes -32768.
			 roadY = (short)(fp.readShort() << 8);
			 break;
		 case 32:
			 // Masked to 0..255, so any tag 32 enables the spark sprites below.
			 spriteSetId = (short)(fp.readByte() & 0xFF);
			 break;
		 case 33:
			 scrollLocked = fp.readBoolean();
			 break;
		 case 34:
			 viewDepth = fp.readShort();
			 break;
		 case 35:
			 moveSpeed = fp.readShort();
			 break;
		 case 36:
			 fillColor = fp.readInt();
			 break;
		 case 37:
			 draftMeterMax = fp.readShort();
			 break;
		 case 38:
			 opponentAccel = fp.readInt();
			 break;
		 case 39:
			 draftMeterMin = fp.readShort();
			 break;
		 case 40:
			 cameraCentered = fp.readBoolean();
			 break;
		 case 41:
			 wideSteerSpeed = fp.readShort();
			 break;
		 case 42:
			 steerSpeed = fp.readShort();
			 break;
		 case 43:
			 boostFactor = fp.readShort();
			 break;
		 case 44:
			 brakeFactor = fp.readShort();
			 break;
		 case 45:
			 hitPenalty = fp.readShort();
			 break;
		 case 46:
			 pushBonus = fp.readShort();
			 break;
		 case 47:
			 roadBumpiness = fp.readShort();
			 break;
		 case 48:
			 roughBumpiness = fp.readShort();
			 break;
		 case 49:
			 normalMark = fp.readShort();
			 break;
		 case 50:
			 skidMark = fp.readShort();
			 break;
		 case 51:
			 raining = fp.readBoolean();
			 break;
		 case 52:
			 bounceForce = fp.readShort();
			 break;
		 case 53:
			 slowForce = fp.readShort();
			 break;
		 case 54:
			 slowTime = fp.readShort();
			 break;
		 case 55:
			 friction = fp.readShort();
			 break;
		 }
	 }

	 // Always twelve slots, filled only when a sprite set was given; otherwise every entry stays
	 // null, and unload frees them under the same test.
	 sparkSprites = new Sprite[12];
	 if (spriteSetId > -1) {
		 for (int i = 0; i < 12; i++) {
				 sparkSprites[i] = Game.makeSprite(spriteSetId, false, -1);
		 }
	 }
	 // -1 (tag 29 absent) or any negative value falls back to the steering step count.
	 if (driftSteps < 0) driftSteps = steerSteps;
 }

 /**
  * Every scenery sprite starts active and visible. A layer of -1 becomes 1, and a sprite with an
  * animation is started and updated once. retainImage is balanced by freeSlot in releaseSprites.
  */
 private Sprite readSprite(DataInputStream fp) throws Exception
 {
	 Sprite sp = new Sprite();
	 sp.readFrom(fp);
	 sp.active = true;
	 sp.visible = true;
	 if (sp.layer == -1) {
		 sp.layer = 1;
	 }
	 if (sp.animIndex >= 0) {
		 sp.setAnim(sp.animIndex);
		 sp.update();
	 }
	 Sprite.retainImage(sp.slotId);
	 return sp;
 }

 public final void selectBaseTile()
 {
	 // Makes the base section both the forward layer and the second section. The TileMap is the
	 // shared static one, so a row limit set here also holds for later runs.
	 forwardIndex = baseIndex;
	 secondIndex = forwardIndex;
	 forwardTile = tiles[forwardIndex];
	 if (Game.instance.bonusCount > 0) forwardTile.visibleRows = Game.instance.bonusCount;
 }

 public final void loadTiles(int bgIndex) throws Exception {
	 // The static tables are built only when tiles is null (first call, or after unload); every
	 // call then rebinds this level's layers below.
	 int count = levelIds.length;

	 if (tiles == null)
	 {
		 minOriginY = 1024;
		 tiles = new TileMap[count];

		 int bestSize = 0;
		 TileMap bestTile = null;

		 for (int i = 0; i < count; i++) {
			 TileMap tile = new TileMap(GameCanvas.screenWidth, GameCanvas.screenHeight);
			 byte levelId = levelIds[i];
			 // Each section map comes from the resource "/b" followed by the decimal id.
			 DataInputStream fp = new DataInputStream(getClass().getResourceAsStream("/b" + Integer.toString(levelId)));
			 tile.load(fp);
			 fp.close();
			 // Starts as a single copy; prepare and setView widen the bounds later.
			 tile.setBounds(0,0,1,1);
			 if(tile.originY < minOriginY) minOriginY = (short)tile.originY;
			 // Only buffered maps compete. The tallest one (rows * tileSize) gets the single
			 // ensureBuffer call, sized screen width by that height.
			 if (tile.buffered) {
				 tile.viewHeight = tile.rows * TileMap.tileSize;
				 if (tile.viewHeight > bestSize) {
					 bestSize = tile.viewHeight;			
					 bestTile = tile;
				 }
			 }
			 tiles[i] = tile;
		 }

		 if (bestTile != null) {
			 bestTile.ensureBuffer(GameCanvas.screenWidth, bestSize);
		 }

		 TileMap checkTile = tiles[0];
		 // The background image in slot 5 is reloaded only when the first section's tileset or the
		 // detail value differs from the static cache; slot 5 and its size are cleared first.
		 if (checkTile.tilesetId != loadedTileId || loadedDetail != bgIndex)
		 {
			 loadedDetail = bgIndex;
			 loadedTileId = checkTile.tilesetId;
			 GMIDlet.images[5] = null;
			 GMIDlet.bgSizes[5] = 0;
			 DataInputStream fp = new DataInputStream(getClass().getResourceAsStream("/bg" + Integer.toString(loadedTileId)));
			 GMIDlet.loadImage(fp, GMIDlet.images, GMIDlet.bgSizes, 5, loadedDetail, false);
			 fp.close();
		 }

		 TileMap.tileImage = GMIDlet.images[5];
		 // e.g. a 256-pixel-wide image with a tileSize of 16 gives 16 tiles per row.
		 TileMap.tilesPerRow = TileMap.tileImage.getWidth() / TileMap.tileSize;

		 triggerData = new int[count][];
		 beforeSprites = new Sprite[count][];
		 afterSprites = new Sprite[count][];
		 frontSprites = new Sprite[count][];
		 segments = new Checkpoint[count][];

		 for (int i = 0; i < count; i++) {
			 byte levelId = levelIds[i];
			 DataInputStream fp = new DataInputStream(getClass().getResourceAsStream("/sec" + Integer.toString(levelId)));
			 // A missing "/sec" resource makes getResourceAsStream return null, so the first read
			 // throws NullPointerException, which is caught silently. That section's lists stay
			 // null, which clearFlags, shiftSprites, wrapSprites and releaseSprites all accept.
			 try {
				 fp.readByte();
				 int numTriggers = fp.readShort();
				 // Two ints per trigger. The area word is read as unsigned 16 bits, so bit 31 (the
				 // fired flag) always starts clear.
				 int[] trigs = new int[numTriggers * 2];
				 triggerData[i] = trigs;
				 for (int t = 0; t < numTriggers; t++)
				 {
					 trigs[t * 2] = fp.readInt();
					 trigs[t * 2 + 1] = fp.readShort() & 0xFFFF;
				 }

				 short spacing = fp.readShort();
				 short seglen = fp.readShort();
				 segments[i] = new Checkpoint[seglen];
				 Checkpoint[] segs = segments[i];
				 // The spacing is static in Checkpoint, so it is set just before this section's
				 // checkpoints load.
				 Checkpoint.setSpacing(spacing);
				 for (int t = 0; t < seglen; t++)
				 {
					 Checkpoint seg = new Checkpoint();
					 seg.load(fp);
					 segs[t] = seg;
				 }

				 // A short between the checkpoints and the sprite lists is skipped.
				 fp.readShort();

				 short beforeCount = fp.readShort();
				 Sprite[] beforeList = new Sprite[beforeCount];
				 for (int t = 0; t < beforeCount; t++)
				 {
					 beforeList[t] = readSprite(fp);
				 }
				 beforeSprites[i] = beforeList;

				 short afterCount = fp.readShort();
				 Sprite[] afterList = new Sprite[afterCount];
				 for (int t = 0; t < afterCount; t++)
				 {
					 afterList[t] = readSprite(fp);
				 }
				 afterSprites[i] = afterList;

				 short frontCount = fp.readShort();
				 Sprite[] frontList = new Sprite[frontCount];
				 for (int t = 0; t < frontCount; t++)
				 {
					 frontList[t] = readSprite(fp);
				 }
				 frontSprites[i] = frontList;

				 fp.close();
				 // Sprite.clearAll runs once per section, after all three lists are read.
				 Sprite.clearAll();
			 }
			 catch (NullPointerException error) { }
			 catch (Exception error) { error.printStackTrace(); }
		 }
	 }

	 // Rebinding uses the shared maps, so changes made to them here, such as the pivot origins,
	 // persist across levels.
	 mainTile = tiles[startIndex];
	 if (secondIndex >= 0)
	 {
		 secondTile = tiles[secondIndex];
		 // Pivots override the second map's origin only when set, i.e. above the -1000 sentinel.
		 if (pivotX > -1000) secondTile.originX = pivotX;
		 if (pivotY > -1000) secondTile.originY = pivotY;
	 }
	 // Without tag 24 there is one spawn slot: the second map's originX, or the main map width
	 // when there is no second section or its origin is 0. E.g. main width 2000 and no second
	 // section gives 2000.
	 if (spawnSlots == null) {
		 spawnSlots = new short[1];
		 spawnSlots[0] = (short)(secondIndex < 0 || secondTile.originX == 0 ? mainTile.mapWidth : secondTile.originX);
	 }
	 if (altIndex >= 0)
	 {
		 altTile = tiles[altIndex];
	 }
	 if (overlayIndex >= 0)
	 {
		 overlayTile = tiles[overlayIndex];
	 }
	 if (bottomIndex >= 0)
	 {
		 bottomTile = tiles[bottomIndex];
	 }

	 // Until prepare runs, one section is the whole map width.
	 tileWidth = mainTile.mapWidth;
	 scrollLimit = tileWidth;
 }

 //detail is how many times to repeat the level   
 public final void prepare(int detail) {
	 // Each layer is bounded to detail copies across, and one copy's width is recovered by
	 // dividing the widened mapWidth: width 1000 with detail 3 gives mapWidth 3000, tileWidth 1000
	 // and scrollLimit 3000.
	 if (overlayTile != null) overlayTile.setBounds(0,0,detail,1);
	 if (bottomTile != null) bottomTile.setBounds(0,0,detail,1);
	 mainTile.setBounds(0,0,detail,1);
	 tileWidth = mainTile.mapWidth / detail;
	 scrollLimit = mainTile.mapWidth;

	 finished = false;
	 started = false;
	 triggered = false;
	 latched = false;
	 // 10000000 is the "no hand-off yet" value; posX > triggerX stays false for any real position.
	 triggerX = 10000000;
	 alertShown = false;
	 sectionCursor = 0;
	 afterCursor = 0;
	 beforeCursor = 0;
	 altBeforeCursor = 0;
	 latchedBeforeCursor = 0;
	 altAfterCursor = 0;
	 latchedAfterCursor = 0;

	 // Sections to push scenery right: 1 when an alt layer fills the first section, or detail - 1
	 // for repeats, so with detail 3 scenery moves into the third copy.
	 int extra = (altTile == null ? 0 : 1);
	 if (detail > 1)
		 extra = detail-1;

	 // Clears the fired bit so one-shot triggers in both sections can fire again.
	 clearFlags(triggerData[startIndex]);
	 if (secondIndex >= 0)
		 clearFlags(triggerData[secondIndex]);

	 if (!GameCanvas.featureHidden)
	 {
		 shiftSprites(beforeSprites[startIndex], extra);
		 shiftSprites(afterSprites[startIndex], extra);
		 shiftSprites(frontSprites[startIndex], extra);
	 }

	 // The range starts after the first copy and spans the remaining detail - 1 copies.
	 Checkpoint.checkpoints = segments[startIndex];
	 Checkpoint.setRange(tileWidth, (detail - 1) * tileWidth);
	 spawnIndex = 0;
	 // The first spawn point lies one section in, e.g. slot 300 with tileWidth 1000 gives 1300.
	 nextSpawnX = spawnSlots[0] + tileWidth;
 }

 public final void reset() {
	 // With an alt layer there are no checkpoints until setView drops it. Clearing the last-tile
	 // memory makes checkTriggers evaluate the next position afresh.
	 if (altTile == null)
	 {
		 Checkpoint.checkpoints = segments[startIndex];
	 }
	 else
	 {
		 Checkpoint.checkpoints = EMPTY_SEGMENTS;
	 }
	 triggerX = 10000000;
	 spawnIndex = 0;
	 nextSpawnX = spawnSlots[0] + tileWidth;

	 lastTileX = lastTileY = lastTileX2 = lastTileY2 = -1;
 }

 private Sprite[] releaseSprites(Sprite[] list)
 {
	 // Frees every sprite's image slot and returns null, so the caller's assignment clears the
	 // array entry.
	 if (list == null) return null;
	 for (int i = 0; i < list.length; i++)
	 {
		 Sprite sp = list[i];
		 if (sp != null) Sprite.freeSlot(sp.slotId);
	 }
	 return null;
 }

 public final void unload()
 {
	 for (int i = 0; i < afterSprites.length; i++)
		 afterSprites[i] = releaseSprites(afterSprites[i]);
	 for (int i = 0; i < beforeSprites.length; i++)
		 beforeSprites[i] = releaseSprites(beforeSprites[i]);
	 for (int i = 0; i < frontSprites.length; i++)
		 frontSprites[i] = releaseSprites(frontSprites[i]);

	 // Resetting the cache ids and tiles forces the next loadTiles to reread every map, section
	 // file and the background image.
	 loadedTileId = -1;
	 loadedDetail = -1;
	 tiles = null;

	 if (spriteSetId > -1) {
		 for (int i = 0; i < sparkSprites.length; i++) Sprite.freeSlot(sparkSprites[i].slotId);
		 spriteSetId = -1;
	 }
	 sparkSprites = null;

 }

 private final void clearFlags(int[] trigs)
 {
	 // Odd indices hold the area words; masking with 0x7FFFFFFF clears only the fired bit.
	 if (trigs == null) return;
	 int end = trigs.length;
	 for (int t = 1; t < end; t+=2)
		 trigs[t] &= 0x7FFFFFFF;
 }

 private void shiftSprites(Sprite[] list, int sections)
 {
	 // Folds each x into one section, then moves it right: posX 2350, tileWidth 1000, sections 2
	 // gives 350, then 2350. Java's % keeps the sign, so negative x stays negative.
	 if (list == null) return;
	 for (Sprite sp : list)
	 {
		 sp.posX %= tileWidth;
		 sp.posX += sections * tileWidth;
	 }
 }

 public final void offsetSprites(Sprite[] list, int baseX)
 {
	 // The list must not be null; each sprite moves right by baseX.
	 int count = list.length;
	 for (int i = 0; i < count; i++)
	 {
		 list[i].posX += baseX;
	 }
 }

 private void wrapSprites(Sprite[] list, int baseX)
 {
	 // Sprites at or past baseX move back two sections: tileWidth 1000, baseX 1250, posX 1300
	 // gives -700.
	 if (list == null) return;
	 for (Sprite sp : list)
	 {
		 if (sp.posX >= baseX) sp.posX -= (tileWidth * 2);
	 }
 }

 public final void setView(int posX, int posY)
 {
	 viewX = posX;
	 viewY = posY;
	 Game state = Game.instance;

	// Once the camera passes the first section the alt layer is dropped for the rest of the run
	// and checkpoints switch to the start section.
	if (altTile != null)
	{
		 if (viewX > this.tileWidth)
		 {
			 altTile = null;
			 altIndex = -1;
			 Checkpoint.checkpoints = segments[startIndex];
			 Checkpoint.resetRange(this.tileWidth);
		 }
	 }

	 // The next spawn point is measured from the start of the player's section and must move
	 // strictly forward. With tileWidth 1000, slots {300,700}, player x 1500 and index moving to
	 // 1, it becomes 1700; if the previous point was 1700 it becomes 2700.
	 if (viewX + Game.screenWidth >= nextSpawnX)
	 {
		 int lastX = nextSpawnX;
		 int playerSection = state.player.posX / tileWidth;
		 spawnIndex++;
		 if (spawnIndex >= spawnSlots.length) spawnIndex = 0;
		 nextSpawnX = playerSection * tileWidth + spawnSlots[spawnIndex];
		 if (nextSpawnX <= lastX) nextSpawnX += tileWidth;
		 if (playerSection >= exitSection)
		 {
			state.tickBattle();
		 }

		 // On the first crossing after start, triggerX becomes the point just passed, the next
		 // spawn point moves a further section ahead, and scenery beyond a quarter screen past
		 // triggerX moves back two sections.
		 if (started)
		 {
			 if (triggerX == 10000000)
			{
				 triggerX = lastX;
				 nextSpawnX += tileWidth;

				 int limitX = triggerX + Game.screenWidth / 4;
				 wrapSprites(beforeSprites[startIndex], limitX);
				 wrapSprites(afterSprites[startIndex], limitX);
				 wrapSprites(frontSprites[startIndex], limitX);
			 }

			 // The triggered test means the second section's scenery is moved to triggerX only
			 // once. setWaiting still runs on every later crossing.
			 if (triggered == false)
			 {
				 if (secondIndex == baseIndex)
				 {
					 latched = true;
					 offsetSprites(beforeSprites[secondIndex], triggerX);
					 offsetSprites(afterSprites[secondIndex], triggerX);
					 wrapSprites(beforeSprites[startIndex], triggerX);
				 }
				 Car.brakeDisabled = true;
			 }
			 triggered = true;
			 state.setWaiting(32, 0, true);
		 }
	 }

	 // repeatCount is the current copies plus one: mapWidth 3000 and tileWidth 1000 give 4 copies
	 // before the hand-off and stay at 3 after it.
	 if (viewX + Game.screenWidth >= scrollLimit)
	 {
		 scrollLimit += tileWidth;

		 int repeatCount = (mainTile.mapWidth / tileWidth) + 1;
		 if (!triggered) mainTile.setBounds(0,0,repeatCount,1);
		 else mainTile.setBounds(0,0,repeatCount-1,1);
	 }

	 // Each layer scrolls by the camera position minus its own origin.
	 if (overlayTile != null) overlayTile.scrollTo(viewX - overlayTile.originX, viewY - overlayTile.originY);
	 if (bottomTile != null) bottomTile.scrollTo(viewX - bottomTile.originX, viewY - bottomTile.originY);
	 mainTile.scrollTo(viewX - mainTile.originX, viewY - mainTile.originY);
 }

 public final void draw()
 {
	 Graphics g = GMIDlet.graphics;
	 
	 g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	 
	 // Screen y of the main map's top, lowered by finishRound; the background fills start here.
	 int fillTop = mainTile.originY - viewY + Game.instance.finishRound;
	 if (overlayTile != null) overlayTile.paint(viewX - overlayTile.originX, viewY - overlayTile.originY);

	 g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

	 if (altTile == null)
	 {
		// The main map is painted only until triggerX reaches the screen's left edge. After the
		// hand-off, the area right of triggerX is filled and the forward or second map is drawn so
		// that its x 0 lands at triggerX.
		if (triggered == false || triggerX > viewX) {
			 g.setColor(backColor);
			 g.fillRect(0, fillTop, Game.screenWidth, 
					 mainTile.mapHeight - Game.instance.finishRound);
			 mainTile.paint(viewX - mainTile.originX, viewY - mainTile.originY);
		}

		if(triggered) {
			 g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			 g.setColor(forwardIndex >= 0 ? fillColor : backColor);
			 int trigX = triggerX - viewX;
			 // Once triggerX scrolls off the left, the fill covers the whole width.
			 if (trigX < 0) trigX = 0;
			 g.fillRect(trigX, fillTop, Game.screenWidth - trigX, 
					 mainTile.mapHeight - Game.instance.finishRound);
			 if (forwardIndex >= 0)
			 {
				forwardTile.paint(viewX - (triggerX - forwardTile.originX), viewY - forwardTile.originY);
			 } else if (secondIndex >= 0) {
				secondTile.paint(viewX - (triggerX - mainTile.originX), viewY - secondTile.originY);
			 }
		}

	 } else {
		 int scrollY = viewY - mainTile.originY;

		 // True when the screen's right edge passes the end of the first section; mainEndX is that
		 // end in screen x. Otherwise the screen lies wholly inside the first section and only the
		 // alt map is painted.
		 if (viewX > tileWidth - Game.screenWidth)
		 {
			 int mainEndX = mainTile.originX + tileWidth - viewX;
			 g.setColor(backColor);
			 g.fillRect(mainEndX, fillTop, Game.screenWidth - mainEndX, 
					 mainTile.mapHeight - Game.instance.finishRound);

			 mainTile.paint(viewX - mainTile.originX, scrollY);

			 g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			 g.setColor(backColor);
			 g.fillRect(0, fillTop, mainEndX, 
					 mainTile.mapHeight - Game.instance.finishRound);
		 } else if (viewX < tileWidth) {
			 g.setColor(backColor);
			 g.fillRect(0, fillTop, Game.screenWidth, 
					 mainTile.mapHeight - Game.instance.finishRound);
			 altTile.paint(viewX - altTile.originX, scrollY);
		 }
	 }

	 g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

	 // Paint order: "after" scenery, car trails, effects, the sorted sprite list, "before"
	 // scenery, the bottom layer, then the tint below the map. Each scenery list is drawn for the
	 // start section, for a separate alt section, and for the second section once latched.
	 afterCursor = advanceSprites(afterSprites[startIndex], afterCursor, Game.screenWidth);
	 if (altTile != null && altIndex != startIndex) altAfterCursor = advanceSprites(afterSprites[altIndex], altAfterCursor, Game.screenWidth);
	 if (latched) latchedAfterCursor = advanceSprites(afterSprites[secondIndex], latchedAfterCursor, Game.screenWidth);

	 int tileX = -viewX;
	 int tileY = mainTile.originY - viewY;

	 GMIDlet.graphics.setColor(clearColor);
	 for (int s = 0; s < spriteCount; s++)
	 {
		 Sprite sp = sprites[s];
		 // Bit 0x10 marks a Car; trails are drawn for visible ones.
		 if (sp.visible && (sp.flags & 0x10) != 0) Game.instance.drawTrail((Car)sp, tileY);
	 }

	 drawEffects();
	 for (int s = 0; s < spriteCount; s++)
	 {
		 Sprite sp = sprites[s];
		 // With both 0x30 bits set, Game draws the sprite unless the frame is skipped. With only
		 // 0x10, the car's own sprite is drawn raised by jumpHeight (8.8 fixed point), then the
		 // sprite itself.
		 if ((sp.flags & 0x30) == 0x30)
		 {
			 if (Game.skipFrame == false) Game.instance.drawSprite(sp, sp.velY >> 8);
		 } else {
			 if ((sp.flags & 0x30) == 0x10 && sp.visible && sp.active)
			 {
				 Car car = (Car)sp;
				 car.sprite.drawAt(tileX + sp.posX, tileY + sp.posY + (car.jumpHeight >> 8));
			 }
			 sp.drawAt(tileX, tileY + (sp.velY >> 8));
		 }
	 }

	 beforeCursor = advanceSprites(beforeSprites[startIndex], beforeCursor, Game.screenWidth);
	 if (altTile != null && altIndex != startIndex) altBeforeCursor = advanceSprites(beforeSprites[altIndex], altBeforeCursor, Game.screenWidth);
	 if (latched) latchedBeforeCursor = advanceSprites(beforeSprites[secondIndex], latchedBeforeCursor, Game.screenWidth);

	 if (bottomTile != null) {
		 bottomTile.paint(viewX - bottomTile.originX, viewY - bottomTile.originY);
	 }
	 
	 // Screen y of the main map's bottom edge; everything below it is filled with tintColor.
	 tileY = mainTile.originY + mainTile.mapHeight - viewY;
	 if (tileY < Game.screenHeight) {
		g.setColor(tintColor);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.fillRect(0, tileY, Game.screenWidth, Game.screenHeight - tileY);
	 }
 }

 public final int checkTile(int posX, int posY, boolean showAlert) {
	 // Returns the tile collision bits of the layer under posX, plus 2 within 12 pixels of the top
	 // (after finishRound) and 4 within 10 of the bottom. Under the alt or forward layer only the
	 // edge bits apply. Past triggerX the second map is tested at x relative to triggerX, and
	 // showAlert sets alertShown.
	 TileMap checkLayer = this.mainTile;
	 int maxHeight = this.mainTile.mapHeight;
	if (posX < tileWidth && altTile != null) {
		 checkLayer = null;
		 maxHeight = altTile.mapHeight;
	 } else if (triggered && forwardIndex >= 0 && posX > triggerX) {
		 maxHeight = this.forwardTile.mapHeight;
		 checkLayer = null;
		 posX -= triggerX;
		 alertShown = false;
	 } else if (posX > triggerX) {
		 if (showAlert) alertShown = true;
		 checkLayer = this.secondTile;
		 maxHeight = checkLayer.mapHeight;
		 posX -= triggerX;
	 }
	 
	 int flags = (checkLayer == null ? 0 : checkLayer.getCollision(posX, posY));
	 if (posY <= 12 + Game.instance.finishRound) flags |= 2;
	 if (posY >= maxHeight - 10) flags |= 4;
	 return flags;
 }

 public final Sprite findSpriteAt(int posX, int posY, Sprite ignore)
 {
	 // Searches the draw list in order, skipping ignore and any sprite whose flags equal exactly
	 // 7. y is made relative to the main map, and the first hit is returned.
	 if (posX > scrollLimit) return null;

	 int tileY = posY - mainTile.originY;
	 Sprite sp, base = null;
	 for (int i = 0; i < spriteCount; i++)
	 {
		 sp = sprites[i];
		 if (sp == ignore) continue;
		 if (sp.flags == 7) continue;

		 if (sp.containsPoint(posX, tileY))
		 {
			 return sp;
		 }
	 }
	 return null;
 }

 public final int advanceSprites(Sprite[] list, int cursor, int width) {
	 // cursor marks the first sprite not yet recycled. Sprites more than half a width left of the
	 // screen move forward one section and advance the cursor; those up to 1.5 widths are drawn
	 // and updated; the walk stops at the first sprite beyond. With width 240 the bounds are -120
	 // and 360.
	 boolean advance = true;

	 int tileX = -viewX;
	 int start = cursor;
	 int end = list.length-1;
	 // An empty list, or a cursor past its end, skips the walk and returns the cursor unchanged.
	 if (cursor > end) end = -1;
	 int index = start;
	 int sprFlags = 0;

	 int cullMin = -(width >> 1);
	 int cullMax = width + (width >> 1);

	 int offsetY = -this.viewY + mainTile.originY;
	 if (end >= 0)
	 {
		 while (advance)
		 {
			 Sprite sp = list[index];
			 int spX = sp.posX + tileX;
			 if (spX < cullMin)
			 {
				 sp.posX += tileWidth;
				 index++;
				 cursor++;
			 } else if (spX < cullMax)
			 {
				 sp.drawAt(-viewX, offsetY);
				 sp.update();
				 index++;
			 } else {
				 advance = false;
			 }
			 // At the end the walk wraps to 0; it stops there when triggered or when it began at
			 // 0, since the whole list has then been seen.
			 if (index > end)
			 {
				if (triggered || start == 0)
					 advance = false;
				index = 0;
			 }
		 }
		 // Before the hand-off, a cursor past the last sprite restarts at 0 so the scenery keeps
		 // cycling.
		 if (cursor > end && !triggered) cursor = 0;
	 }
	 return cursor;
 }

 public final void collectSprites(int width) {
	 // The same walk as advanceSprites over the start section's front list, but sprites in range
	 // are appended to the draw list instead of drawn; spriteCount is reset first.
	 spriteCount = 0;

	 Sprite[] list = this.frontSprites[this.startIndex];
	 boolean advance = true;

	 int tileX = -viewX;
	 int count = list.length;
	 int start = sectionCursor;
	 int end = list.length-1, last;
	 if (sectionCursor > end) end = -1;
	 int index = start;
	 int sprFlags = 0;

	 int cullMin = -(width >> 1);
	 int cullMax = width + (width >> 1);

	 // With exactly two sprites, the wrap stops once the draw slot at the starting cursor holds
	 // the list's first sprite; otherwise slot 0 is compared.
	 last = (count == 2 ? start : 0);

	 if (end >= 0)
	 {
		 while (advance)
		 {
			 Sprite sp = list[index];
			 int spX = sp.posX + tileX;
			 if (spX < cullMin)
			 {
				 sp.posX += tileWidth;
				 index++;
				 sectionCursor++;
			 } else if (spX < cullMax)
			 {
				 sprites[spriteCount++] = sp;
				 sp.update();
				 index++;
			 } else {
				 advance = false;
			 }
			 if (index > end)
			 {
				if (triggered || sprites[last] == list[0])
					 advance = false;
				index = 0;
			 }
		 }
		 if (sectionCursor > end && !triggered) sectionCursor = 0;
	 }
 }

 public final void addSprite(Sprite sp)
 {
	 sprites[spriteCount++] = sp;
 }

 public final void sortSprites()
 {
	 Sprite a, b;
	 boolean changed = true;
	 while (changed)
	 {
		 changed = false;
		 for (int i = 0; i < spriteCount - 1; i++)
		 {
			 a = sprites[i];
			 b = sprites[i + 1];
			 if (a.posY > b.posY)
			 {
				 changed = true;
				 sprites[i] = b;
				 sprites[i + 1] = a;
			 }
		 }
		 if (changed == false) break;

		 changed = false;
		 for (int i = spriteCount - 2; i >= 0; i--)
		 {
			 a = sprites[i];
			 b = sprites[i + 1];
			 if (a.posY > b.posY)
			 {
				 changed = true;
				 sprites[i] = b;
				 sprites[i + 1] = a;
			 }
		 }
	 }
 }

 public final void checkTriggers(int posX, int posY, short index)
 {
	Game state = Game.instance;
	 // Nothing fires while the camera is locked or an alt layer is active.
	 if (state.cameraLocked) return;

	 TileMap checkLayer = this.mainTile;
	 byte mainIndex = startIndex;

	 if (altTile != null) return;

	 // Past triggerX the second map (when there is no forward layer) or the forward map is used,
	 // with x relative to triggerX. Otherwise, with an alt index, the alt map's width is removed
	 // from x.
	 int tileIndex = mainIndex;
	 if(posX > triggerX && forwardIndex < 0) {
		 checkLayer = this.secondTile;
		 tileIndex = secondIndex;
		 posX -= triggerX;
	 } else if (triggered && forwardIndex >= 0 && posX > triggerX) {
		 checkLayer = this.forwardTile;
		 tileIndex = forwardIndex;
		 posX -= triggerX;
	 } else if(altIndex > -1) {
		 posX -= tiles[altIndex].mapWidth;
	 }
	 
	 int[] trigs = triggerData[tileIndex];
	 int trigPos, trigArea;
	 int trigFlags = 0;
	 // Folds x into one section so repeated copies share a single trigger table.
	 posX %= tileWidth;
	 if (trigs == null) {
		 System.out.println("Error! checking trigers on null trigger array! x=" + posX);
		 return;
	 }
	 // index 1 leaves y unchanged; index 0 subtracts the layer's originY, e.g. originY 40 moves y
	 // up by 40.
	 posY += ((index - 1) * checkLayer.originY);
	 int trigX = posX / TileMap.tileSize;
	 int trigY = posY / TileMap.tileSize;
	 // Index 0 and the other indices keep separate last-tile memory; a check on the same tile as
	 // last time does nothing.
	 if (index == 0)
	 {
		 if (trigX == lastTileX && trigY == lastTileY)
		 {
			 return;
		 }
		 lastTileX = trigX;
		 lastTileY = trigY;
	 } else {
		 if (trigX == lastTileX2 && trigY == lastTileY2)
		 {
			 return;
		 }
		 lastTileX2 = trigX;
		 lastTileY2 = trigY;
	 }

	 int end = trigs.length;
	 for (int t = 0; t < end;)
	 {
		 // Position word: bits 0-11 tile x, 12-23 tile y, 24-31 script. Area word: bits 0-5
		 // height, 6-11 width, 12 up flags. E.g. 0x03005014 with 0x8143 covers tiles x 20-24 and y
		 // 5-7, runs script 3, and flag 8 makes it one-shot.
		 trigPos = trigs[t++];
		 trigArea = trigs[t++];
		 if ((trigArea & 0x80000000) != 0) continue; //only trigger if flag isn't set

		 int posTX = (trigPos & 0xFFF);
		 int posTY = (trigPos & 0xFFF000) >> 12;
		 int scriptIndex = (trigPos >> 24) & 0xFF;

		 int height = (trigArea & 0x3F);
		 int width = (trigArea & 0xFC0) >> 6;

		 trigFlags = trigArea >> 12;

		 if (scriptIndex < 0) continue;

		 if (trigX >= posTX && trigY >= posTY &&
				 trigX < posTX + width && trigY < posTY + height)
		 {
			 // Flag 0x8 sets the fired bit in the area word, so the check above skips the trigger
			 // until clearFlags runs.
			 if ((trigFlags & 0x8) != 0)
			 {
				 trigs[t-1] |= 0x80000000;
			 }

			 Game.startScript(scriptIndex, (short)posY, index);
		 }
	 }
 }

 // effect sprites kept in a ring buffer of four slots
 public final void addEffect(int posX, int posY, boolean attached)
 {
	 // New effects within one tile of a live effect's x are ignored. When the tail catches the
	 // head, the oldest effect is dropped, so at most three are live; head equal to tail means
	 // empty.
	 int slot = effectHead;
	 while (slot != effectTail)
	 {
		 if (Math.abs(posX - effectSprites[slot].posX) < TileMap.tileSize) return;
		 if (++slot >= 4) slot = 0;
	 }
	 Sprite sp = new Sprite(Game.instance.startItem);
	 sp.active = true;
	 sp.setAnim(0);
	 sp.posX = posX;
	 sp.posY = posY;
	 effectSprites[effectTail] = sp;
	 effectAttached[effectTail] = attached;
	 int pos = effectTail << 1;
	 effectCoords[pos++] = posX;
	 effectCoords[pos] = posY;
	 effectTail++;
	 if (effectTail >= 4) effectTail = 0;
	 if (effectTail == effectHead) removeEffect();
 }

 public final void removeEffect()
 {
	 // Drops the oldest effect. There is no empty check, so call it only while at least one effect
	 // is live.
	 effectSprites[effectHead] = null;
	 effectHead++;
	 if (effectHead >= 4) effectHead = 0;
 }

 public final void drawEffects()
 {
	 int slot = effectHead;
	 Game state = Game.instance;
	 while (slot != effectTail)
	 {
		 int effectY;
		 // Attached effects follow the camera and shake terms plus the player's velY; the others
		 // follow the main map and the partner's velY. Both use cameraX for x.
		 if (effectAttached[slot])
		 {
			 effectY = -state.cameraY + state.moveSpeed - state.shakeOffset + (state.cameraShake >> 8) + (state.player.velY >> 8);
		 } else {
			 effectY = -viewY + mainTile.originY + (state.partner.velY >> 8);
		 }
		 effectSprites[slot].drawAt(-state.cameraX, effectY);
		 effectSprites[slot].update();
		 if (++slot >= 4) slot = 0;
	 }
 }

 public final boolean hitsEffect(Sprite sp, boolean attached)
 {
	 int slot = effectHead;
	 while (slot != effectTail)
	 {
		 // Only effects whose attached flag differs from the argument can hit the sprite.
		 if (effectAttached[slot] != attached && sp.intersects(effectSprites[slot])) return true;
		 if (++slot >= 4) slot = 0;
	 }
	 return false;
 }

 /**
  * Static, so shared by every Level; reset clears them to -1.
  */
 private static int lastTileX, lastTileY, lastTileX2, lastTileY2;

 /**
  * Scenery cursors for the start section, a separate alt section, and the latched second section.
  */
 private int beforeCursor, afterCursor, altBeforeCursor, latchedBeforeCursor, altAfterCursor, latchedAfterCursor;
 private int sectionCursor;

 private Sprite[] effectSprites = new Sprite[4];
 private boolean[] effectAttached = new boolean[4];
 private int[] effectCoords = new int[8];
 private byte effectHead = 0;
 private byte effectTail = 0;

 public int opponentAccel;
 public int draftMeterMin;
 public int draftMeterMax;
 public int fillColor;
 
 public int viewX, viewY;
 public static boolean finished, started;
 public boolean triggered, latched;
 /**
  * Cache of the background image in slot 5; -1 forces a reload.
  */
 public static int loadedTileId = -1, loadedDetail = -1;
 public int tileWidth;
 public int tileHeight;
 public int scrollLimit;
 /**
  * World x where the second section starts; 10000000 until setView sets it.
  */
 public int triggerX;
 public short[] spawnSlots;
 public int nextSpawnX;
 public int spawnIndex;
 public TileMap secondTile, mainTile, altTile, forwardTile, bottomTile, overlayTile;
 
 /**
  * Static colour for the background fills; load copies it into fillColor.
  */
 public static int backColor;
 public byte sfxId;
 public int draftBonus;
 public short finishOffsetX;
 public short startOffset;
 public short paletteIndex;
 public int clearColor;
 public short gravity;
 public short spriteSetId, delayFrames;
 public int tintColor;
 public byte exitSection;
 public short maxSlots;
 public short minSlots;
 public int titleHeight, subtitleHeight;
 public byte boostLimit;
 public short slotCount;
 
 public byte idleMode;
 public byte colorSet;
 public Sprite[] sparkSprites;
 
 public short boostDuration;
 public boolean scrollLocked;
 public short[] accelRates;
 public int startX, startY;
 public int gapThreshold, slowThreshold;
 public int wideSteerSpeed, steerSpeed;
 public int boostFactor, brakeFactor;
 public int hitPenalty, pushBonus, bounceForce;
 public int slowForce, slowTime;
 public int roadBumpiness, roughBumpiness;
 public int normalMark, skidMark;
 public int friction;
 public boolean raining;
 public int viewDepth, moveSpeed;
}
