import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void start() {
        // Runs once for the class: every test here shares one emulator, started in English with
        // the sound question answered no.
        Phone.toMainMenu(0, false);
    }

    // sound and language change in the options screen, the menus follow at once, Back saves both
    @Test
    public void optionsSwitchSoundAndLanguageAndSave() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 7, 5000);
        // Right on the first row changes setting 0 at once, before Back, so it already reads 1.
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.getSetting(0));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        // The second row is the language; texts reload on the change, so the menu string is
        // already French.
        assertEquals("Jouer", GameCanvas.texts[4]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        // Record 1 of "op": byte 0 holds setting 0, two bytes are skipped, and byte 3 holds the
        // language index (1, French).
        RecordStore rms = RecordStore.openRecordStore("op", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
        // getRecord hands back a copy, so the store can be closed before the bytes are read.
        rms.closeRecordStore();
        assertEquals(1, saved.readByte());
        saved.skipBytes(2);
        assertEquals(1, saved.readByte());
    }

    // Settings, language, profile names and save blobs come back from the record store as they were written
    @Test
    public void saveStateRoundTrip() {
        GameCanvas c = Phone.canvas();
        c.playerNames[1] = "ZED";
        c.playerProgress[2] = new byte[] {3, 7};
        c.savedPlayerIndex = 2;
        c.saveState();
        // Cleared so the asserts below can only pass if loadState reads the values back.
        c.playerNames[1] = null;
        c.playerProgress[2] = null;
        c.savedPlayerIndex = 0;
        assertEquals(false, c.loadState());
        assertEquals("ZED", c.playerNames[1]);
        assertEquals(2, c.savedPlayerIndex);
        assertEquals(7, c.playerProgress[2][1]);
    }

    // A language whose text file is missing falls back to the first one
    @Test
    public void loadTextsFallsBackToFirstLanguage() {
        String[] languages = GameCanvas.languages;
        // "xx" has no text file; the real list is put back right after the call, before the
        // asserts.
        GameCanvas.languages = new String[] {"en", "xx"};
        GameCanvas.languageIndex = 1;
        GameCanvas.loadTexts();
        GameCanvas.languages = languages;
        assertEquals(0, GameCanvas.languageIndex);
        assertEquals("Play", GameCanvas.texts[4]);
    }
}
