import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// Rules of the race, on track 1 as loaded by the game and held at its start prompt
public class RaceRulesTest {
    static Game game;
    static Level level;
    static int mapTop;

    @BeforeClass
    public static void load() {
        Phone.toMainMenu(0, false);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.game.isRunning, 10000);
        game = GameCanvas.game;
        level = game.currentLevel;
        // Offset between the player's y and the other cars' map y; place() adds it for every car
        // but the player.
        mapTop = game.moveSpeed - level.mainTile.originY;
        level.setView(800, game.cameraY);
    }

    static void place(Car car, int x, int y, int speed) {
        car.xFixed = x << 8;
        car.yFixed = y << 8;
        car.posX = x;
        car.posY = car == game.player ? y : y + mapTop;
        car.speed = speed;
        // Clears the 0xc0 flag bits, so no earlier test's state carries in.
        car.flags &= ~0xc0;
    }

    // when two cars touch, the one behind is hit (slowed, thrown aside) and the one ahead is pushed on
    @Test
    public void hitAndPushBetweenCars() {
        place(game.player, 1000, 7, 1280);
        // Partner 6 pixels ahead in the same row at the same speed, so the two cars touch.
        place(game.partner, 1006, 7, 1280);
        // Zero target speed, so the partner's own driving cannot raise its speed and only the push
        // can.
        game.partner.targetSpeed = 0;
        game.partner.updateRacing(game, level, mapTop, false, game.player, true);
        assertTrue(game.player.speed < 1280 - 300);
        assertTrue(game.player.spinning);
        assertTrue(game.partner.speed > 1280);
        assertTrue(game.partner.spinning);
    }

    // off the road (terrain 1) a car aims at the level's off-road speed and slows down
    @Test
    public void terrainSlowsACar() {
        place(game.player, 1000, 7, 1280);
        game.lastMeter = 0;
        assertEquals(0, game.player.updateMovement(game, level, mapTop));
        assertEquals(level.speedTable[0], game.player.targetSpeed);
        // This row is off the road: updateMovement returns terrain 1 and aims at speedTable[2].
        place(game.player, 1000, 120 - mapTop, 1280);
        game.lastMeter = 0;
        assertEquals(1, game.player.updateMovement(game, level, mapTop));
        assertEquals(level.speedTable[2], game.player.targetSpeed);
        assertTrue(game.player.speed < 1280);
    }

    // the map's horizontal offset moves the collision quarters along with the tiles (one tile, top left quarter solid)
    @Test
    public void collisionFollowsTheHorizontalOffset() throws Exception {
        TileMap map = new TileMap(176, 208);
        map.load(new DataInputStream(new ByteArrayInputStream(
                new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 3, 0, 0, 0, 0, 0, 0, 1, 3, 1, 0, 0})));
        map.setBounds(0, 0, 1, 1);
        assertEquals(1, map.getCollision(0, 0));
        map.offsetX = 9;
        assertEquals(0, map.getCollision(0, 0));
    }

    // a stage with neither a second tile nor spawn slots in its data gets one spawn slot a tile width on
    @Test
    public void stageWithoutSpawnSlotsGetsOne() throws Exception {
        Level stage = new Level();
        stage.startIndex = level.startIndex;
        // -1 means no second tile.
        stage.secondIndex = -1;
        stage.loadTiles(Level.loadedDetail);
        // The slot lands one tile width (mapWidth) on.
        assertEquals(level.mainTile.mapWidth, stage.spawnSlots[0]);
    }

    // the boost pad's trigger (bit 15: one-shot) starts its script once, not when passed again
    @Test
    public void oneShotTriggerFiresOnce() {
        short[] boost = Game.scripts[1];
        // 5 pixels into column 30, row 2 of the 18-pixel grid, offset by tileWidth and originY.
        int x = level.tileWidth + 30 * 18 + 5;
        int y = level.mainTile.originY + 2 * 18 + 5;
        level.checkTriggers(x, y, (short) 0);
        assertTrue(Game.isScriptActive(boost));
        // Marks the script done, so only a new start could make it active again.
        boost[0] = 0;
        level.checkTriggers(x + 18, y, (short) 0);
        // Neither the next tile nor the same spot one tile width on may restart it.
        level.checkTriggers(x + level.tileWidth, y, (short) 0);
        assertFalse(Game.isScriptActive(boost));
    }
}
