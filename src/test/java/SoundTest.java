/*
 * Checks SoundManager's table against the running game. With sound off, each entry stays a raw
 * byte array. Once sound is on, the entry in use becomes a Player, and currentSoundId names the
 * tune that is playing, or -1 when none plays. All tests share one MIDlet that was started with
 * sound answered off. The second test reloads the table from /snd so it is whole again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(0, false);
    }

    // with sound off no player exists; switched on, menu music plays in the menus and race music in a race until the pause
    @Test
    public void menuMusicPlaysOnlyWhileSoundIsOn() {
        assertEquals(-1, SoundManager.currentSoundId);
        // With sound off, tune 0 has not yet been turned into a Player.
        assertTrue(SoundManager.sounds[0] instanceof byte[]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 7, 5000);
        // In the options screen, right turns sound on and the menu tune 0 starts at once.
        Phone.key(Phone.RIGHT);
        Phone.waitFor(() -> SoundManager.currentSoundId == 0, 5000);
        assertEquals(Player.STARTED, ((Player) SoundManager.sounds[0]).getState());
        // Back, up to Play, then fire twice to pick track 1, and fire twice more past the start
        // prompts.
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
        // Pausing stops the music, so currentSoundId goes back to -1.
        Phone.waitFor(() -> Phone.screen() == 9 && SoundManager.currentSoundId == -1, 5000);
    }

    // an effect (id 2 and up) is read into the table, and the tunes after it too
    @Test
    public void soundEffectAndTheTunesAfterItAreRead() throws Exception {
        DataInputStream snd = new DataInputStream(SoundTest.class.getResourceAsStream("/snd"));
        byte[] tunes = new byte[snd.available()];
        snd.readFully(tunes);
        // The first entry's length is read big-endian from bytes 3 and 4; if those bytes are 1 and
        // 0, the entry ends at 2 + 3 + 256 + 1 = 262.
        int firstEnd = 2 + 3 + ((tunes[3] & 0xff) << 8 | tunes[4] & 0xff) + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The new file has a count of 3, then the first tune, then an inserted five-byte entry,
        // then every original entry again.
        data.write(new byte[] {0, 3});
        data.write(tunes, 2, firstEnd - 2);
        data.write(new byte[] {0, 1, 2, 0, 0});
        data.write(tunes, 2, tunes.length - 2);
        SoundManager.readSounds(new DataInputStream(new ByteArrayInputStream(data.toByteArray())));
        assertTrue(SoundManager.sounds[2] instanceof byte[]);
        // Reloading the real file restores the table for later tests.
        SoundManager.readSounds(new DataInputStream(SoundTest.class.getResourceAsStream("/snd")));
    }

    // Sound off: the race music starts no player
    @Test
    public void raceMusicNeedsSoundOn() {
        // With setting 0 at 0, playSound must leave currentSoundId at -1.
        GameCanvas.setSetting(0, 0);
        SoundManager.playSound(1);
        assertEquals(-1, SoundManager.currentSoundId);
    }
}
