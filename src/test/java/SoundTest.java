import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(0, false);
    }

    // J9: with sound off no player exists; switched on, menu music plays in the menus and race music in a race until the pause
    @Test
    public void menuMusicPlaysOnlyWhileSoundIsOn() {
        assertEquals(-1, SoundManager.currentSoundId);
        assertTrue(SoundManager.sounds[0] instanceof byte[]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 7, 5000);
        Phone.key(Phone.RIGHT);
        Phone.waitFor(() -> SoundManager.currentSoundId == 0, 5000);
        assertEquals(Player.STARTED, ((Player) SoundManager.sounds[0]).getState());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.game.isRunning, 10000);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.canvas().state == 1 && SoundManager.currentSoundId == 1, 5000);
        assertEquals(Player.STARTED, ((Player) SoundManager.sounds[1]).getState());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 9 && SoundManager.currentSoundId == -1, 5000);
    }

    // Sound off: the race music starts no player
    @Test
    public void raceMusicNeedsSoundOn() {
        GameCanvas.setSetting(0, 0);
        SoundManager.playSound2(1);
        assertEquals(-1, SoundManager.currentSoundId);
    }
}
