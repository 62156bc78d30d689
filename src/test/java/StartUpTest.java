/*
 * Starts the MIDlet fresh and follows the first-run path: the language list (screen 3), the sound
 * question (12), then the main menu (4) in French. It also checks the list layout: the second
 * entry sits below the first by its spacing, plus its flag image's height, plus 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartUpTest {
    // first run shows the language choice, then the sound question, then the main menu in that language
    @Test
    public void firstRunAsksLanguageAndSoundThenShowsMainMenu() {
        Phone.start();
        assertEquals(3, Phone.screen());
        UiElement english = (UiElement) Phone.canvas().currentScreen.items.elementAt(0);
        int flagHeight = ((Image[]) english.content)[0].getHeight();
        assertEquals(english.y + english.spacing + flagHeight + 4, ((UiElement) Phone.canvas().currentScreen.items.elementAt(1)).y);
        // Down moves to the second language, whose code is checked to be fr.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 12, 5000);
        assertEquals("fr", GameCanvas.languages[GameCanvas.languageIndex]);
        // Left soft key answers the sound question, after which setting 0 reads 2.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        assertSame(Phone.canvas().mainMenu, Phone.canvas().currentScreen);
        assertEquals("Jouer", GameCanvas.texts[4]);
        assertEquals(2, GameCanvas.getSetting(0));
    }
}
