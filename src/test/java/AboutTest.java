import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    // About shows its paragraphs and the JAD's version, scrolls with down, and Back returns to the menu
    @Test
    public void aboutShowsVersionScrollsAndReturns() {
        Phone.toMainMenu(0, false);
        // The About entry is the third item of the main menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 2, 5000);
        Canvas2 page = Phone.canvas().currentScreen;
        assertEquals("RACER", ((String[]) ((UiElement) page.items.elementAt(0)).content)[0]);
        assertEquals("Version: 1.0.0", ((UiElement) page.items.lastElement()).content);
        Phone.key(Phone.DOWN);
        // About is a scrolling page, so down scrolls instead of moving focus, and its text is
        // taller than the room.
        assertTrue(page.scrollY > 0);
        Phone.key(Phone.SOFT_RIGHT);
        // Screen 4 is the main menu.
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        // a text list given by text indices paints them
        new UiElement(UiElement.TYPE_TEXT_LINES, new int[] {4, 8}, null).paint(GMIDlet.graphics, 176);
    }
}
