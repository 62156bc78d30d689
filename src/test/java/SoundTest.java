import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    // J9: with sound off no player exists; switching it on in the options starts the menu music
    @Test
    public void menuMusicPlaysOnlyWhileSoundIsOn() {
        Phone.toMainMenu(0, false);
        assertEquals(-1, SoundManager.currentSoundId);
        assertTrue(SoundManager.sounds[0] instanceof byte[]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 7, 5000);
        Phone.key(Phone.RIGHT);
        assertEquals(0, SoundManager.currentSoundId);
        assertEquals(Player.STARTED, ((Player) SoundManager.sounds[0]).getState());
        Phone.key(Phone.LEFT);
        assertEquals(-1, SoundManager.currentSoundId);
    }
}
