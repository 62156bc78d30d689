/*
 * Tests profile handling in two ways. The first test goes through the menus from the track choice
 * to the profile list (screen 16), a profile's menu (19), renaming (18) and the delete
 * confirmation (17). It then reloads the record store to show that Back saved the new name. The
 * second test calls NameEntry's static methods directly on a standalone Canvas2 and checks the
 * text it builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilesTest {
    /**
     * The cast assumes that each item in the profile list holds its name as String content.
     */
    private static String listed(int profile) {
        return (String) ((UiElement) Phone.canvas().currentScreen.items.elementAt(profile)).content;
    }

    // from the track choice to the profile list; rename with the number keys, delete progress, Back saves
    @Test
    public void renameAndDeleteProgressOfAProfile() {
        Phone.toMainMenu(0, false);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 10, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 16, 5000);
        assertEquals("RACER1", listed(0));
        // Progress is given to the profile before the delete, so the -1 checked later shows that
        // the delete cleared it.
        Phone.canvas().playerProgress[0] = new byte[] {3};
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 19, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 18, 5000);
        // Six right soft key presses, one for each letter of RACER1, empty the name before typing
        // begins.
        for (int i = 0; i < 6; ++i) {
            Phone.key(Phone.SOFT_RIGHT);
        }
        // Two presses of 2 cycle to its second letter, B; the press of 3 starts a new letter, D,
        // which gives BD.
        Phone.key('2');
        Phone.key('2');
        Phone.key('3');
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen() == 16, 5000);
        assertEquals("BD", listed(0));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 19, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 17, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen() == 19, 5000);
        assertEquals(-1, Phone.canvas().playerProgress[0][0]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 16, 5000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        // Clearing the name in memory before loadState shows that BD comes back from the record
        // store.
        Phone.canvas().playerNames[0] = null;
        Phone.canvas().loadState();
        assertEquals("BD", Phone.canvas().playerNames[0]);
    }

    // Multi-tap: a repeated key cycles its letters, another key starts a new one; clear deletes back to empty
    @Test
    public void nameEntryMultiTapAndDelete() {
        Canvas2 screen = new Canvas2(176, 176, null, null);
        NameEntry.init(null, 0, 40, "", screen, false, 1);
        // Three presses of 7 cycle to its third letter, R, and 9 starts W; code 21 comes before
        // each getResult.
        NameEntry.handleKey('7', screen);
        NameEntry.handleKey('7', screen);
        NameEntry.handleKey('7', screen);
        NameEntry.handleKey('9', screen);
        NameEntry.handleKey(21, screen);
        assertEquals("RW", NameEntry.getResult());
        NameEntry.init(null, 0, 40, "RW", screen, false, 1);
        // Code 22 deletes: from RW one press leaves R and a second empties the text. A third press
        // on empty text returns false.
        NameEntry.handleKey(22, screen);
        NameEntry.handleKey(21, screen);
        assertEquals("R", NameEntry.getResult());
        NameEntry.handleKey(22, screen);
        assertFalse(NameEntry.handleKey(22, screen));
        NameEntry.handleKey(21, screen);
        assertEquals("", NameEntry.getResult());
        // delete takes the letter still cycling, and the first one too
        NameEntry.handleKey('2', screen);
        NameEntry.handleKey('3', screen);
        NameEntry.handleKey(22, screen);
        NameEntry.handleKey(21, screen);
        assertEquals("A", NameEntry.getResult());
        NameEntry.init(null, 0, 40, "", screen, false, 1);
        // Here the only letter is still cycling; the delete returns true and leaves the text
        // empty.
        NameEntry.handleKey('2', screen);
        assertTrue(NameEntry.handleKey(22, screen));
        NameEntry.handleKey(21, screen);
        assertEquals("", NameEntry.getResult());
    }
}
