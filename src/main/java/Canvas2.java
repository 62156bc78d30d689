/*
 * Holds one screen's list of UiElement items, stacks them vertically in layout, and paints them
 * clipped above a bottom bar that shows the labels of confirmItem and of menu or backItem. Keys
 * arrive at handleKey, which either scrolls a text page (flags bit 1) or moves focus between items
 * whose action is non-negative, cycles multi-choice items, and hands chosen items to select.
 * select passes the item to the shared static owner, which runs its action and may switch screens.
 * layout must run after items are added and before paint or handleKey, since it sets each item's
 * y, contentHeight and a valid focus; dirty tells the owner a repaint is due.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu or text page drawn on the GameCanvas: items, focus, scrolling and the two soft keys.
public class Canvas2 {
    /**
     * Shared by every screen: it runs item actions, draws the focus highlight and tells which
     * screen is current.
     */
    public static GameCanvas owner;
    public int id;
    /**
     * Bit 1 makes the page scroll by lines instead of moving focus and keeps it from being
     * centred; bit 0x100000 sets textEntryActive in layout.
     */
    public int flags;
    /**
     * Set by every change and by every handleKey call; cleared only at the end of paint.
     */
    public boolean dirty;
    public boolean textEntryActive;
    public boolean showTime;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT, passed to every item's paint and highlight.
     */
    public int anchor = 20;
    /**
     * Horizontal offset applied to all items while painting.
     */
    public int textX = 4;
    public int width;
    public int height;
    public UiElement confirmItem;
    public UiElement backItem;
    public UiElement menu;
    Vector items = new Vector();
    /**
     * Index into items of the focused item, or -1 when no item can take focus.
     */
    private int focus = -1;
    /**
     * Pixels the content is shifted up while painting; layout resets it to 0.
     */
    int scrollY;
    /**
     * Total stacked height from layout, which bounds scrolling on a text page.
     */
    private int contentHeight;

    public Canvas2(int width, int height, UiElement header, Object title) {
        this.width = width;
        this.height = height;
    }

    /**
     * Items added here with action >= 0 can take focus; -1 makes one a plain, skipped line.
     */
    public final void addElement(UiElement item, int action) {
        item.action = action;
        this.items.addElement(item);
    }

    public final void append(UiElement item) {
        this.items.addElement(item);
    }

    public final UiElement addItem(int kind, int textIndex, Object content) {
        UiElement item = new UiElement(kind, textIndex, content);
        this.items.addElement(item);
        return item;
    }

    // A paragraph wrapped to the page width, with spacing above it
    public final void addText(int spacing, String text, boolean b) {
        // Wrapped 12 pixels narrower than the page.
        UiElement item = new UiElement(UiElement.TYPE_TEXT_LINES, -1, ClassUtil.wrap(text, this.width - 12, 0));
        item.spacing = spacing;
        this.items.addElement(item);
    }

    public final UiElement addImages(int kind, Image[] frames, boolean b) {
        UiElement item = new UiElement(kind, -1, frames);
        this.items.addElement(item);
        return item;
    }

    public final void updateMenu() {
        this.dirty = true;
    }

    public final void refresh() {
        this.layout();
        this.dirty = true;
    }

    /**
     * Height of the bottom bar that holds the soft-key labels: menu font height plus 4.
     */
    private int softKeyHeight() {
        return ClassUtil.getFontHeight(0) + 4;
    }

    public final void layout() {
        this.textEntryActive = (this.flags & 0x100000) != 0;
        int y = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            UiElement item = (UiElement) this.items.elementAt(i);
            item.y = y;
            // Items are stacked with a 4 pixel gap; with showTime the first item is followed by
            // room for the time that paint draws through NameEntry.render.
            y += item.getHeight() + 4;
            if (this.showTime && i == 0) {
                y += ClassUtil.getFontHeight(1) + 8;
            }
        }
        this.contentHeight = y;
        // Content that fits is centred in the space above the soft-key bar: with height 200 and a
        // bar of 18, room is 176, so 100 pixels of items get top = 6 + 38 = 44.
        int top = 6;
        int room = this.height - this.softKeyHeight() - top;
        if ((this.flags & 1) == 0 && !this.showTime && y < room) {
            top += (room - y) >> 1;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            ((UiElement) this.items.elementAt(i)).y += top;
        }
        // A stale or unfocusable focus moves to the first focusable item, or to -1 if there is
        // none.
        if (this.focus < 0 || this.focus >= this.items.size() || !this.isFocusable(this.focus)) {
            this.focus = this.next(-1, 1);
        }
        this.scrollY = 0;
        this.dirty = true;
    }

    private boolean isFocusable(int i) {
        return ((UiElement) this.items.elementAt(i)).action >= 0;
    }

    /**
     * Scans from the item after from in the direction of step and returns from when nothing
     * focusable lies that way, so focus stops at either end instead of wrapping.
     */
    private int next(int from, int step) {
        for (int i = from + step; i >= 0 && i < this.items.size(); i += step) {
            if (this.isFocusable(i)) {
                return i;
            }
        }
        return from;
    }

    public final UiElement getFocused() {
        return this.focus >= 0 && this.focus < this.items.size() ? (UiElement) this.items.elementAt(this.focus) : null;
    }

    public final void handleKey(int key) {
        // room is the visible height below the 6 pixel top margin; line is one scroll step.
        int room = this.height - this.softKeyHeight() - 6;
        int line = ClassUtil.getFontHeight(0) + 3;
        UiElement item = this.getFocused();
        switch (key) {
            case 1:
            case 6: {
                int step = key == 1 ? -1 : 1;
                if ((this.flags & 1) != 0) {
                    this.scrollY = Math.max(0, Math.min(this.contentHeight - room, this.scrollY + step * line));
                } else {
                    this.focus = this.next(this.focus, step);
                    item = this.getFocused();
                    if (item != null) {
                        // Scrolls just far enough to keep the newly focused item whole: down by
                        // the amount its bottom passes room, or up so its top sits 6 pixels from
                        // the top.
                        int bottom = item.y + item.getHeight() - this.scrollY;
                        if (bottom > room) {
                            this.scrollY += bottom - room;
                        } else if (item.y - this.scrollY < 6) {
                            this.scrollY = Math.max(0, item.y - 6);
                        }
                    }
                }
                break;
            }
            case 2:
            case 5: {
                if (item != null && item.indices != null && item.indices.length > 1) {
                    // Left adds length-1 instead of subtracting 1 so the remainder never goes
                    // negative: with 3 choices at index 0 it gives 2.
                    item.index = (item.index + (key == 2 ? item.indices.length - 1 : 1)) % item.indices.length;
                    this.select(item);
                }
                break;
            }
            // Fire advances a multi-choice item one step before selecting it; a null focus is
            // ignored by select.
            case 20: {
                if (item != null && item.indices != null && item.indices.length > 1) {
                    item.index = (item.index + 1) % item.indices.length;
                }
                this.select(item);
                break;
            }
            case 21: {
                // The left soft key uses confirmItem only if it has an action or opens a screen;
                // otherwise it acts on the focused item.
                if (this.confirmItem != null && (this.confirmItem.action >= 0 || this.confirmItem.content instanceof Canvas2)) {
                    this.select(this.confirmItem);
                } else {
                    this.select(item);
                }
                break;
            }
            case 22: {
                this.select(this.backItem);
                break;
            }
        }
        this.dirty = true;
    }

    // Runs the item's action, then opens the screen it carries unless the action changed screen
    private void select(UiElement item) {
        if (item == null) {
            return;
        }
        owner.handleItemAction(item, this);
        if (owner.currentScreen == this && item.content instanceof Canvas2) {
            owner.onScreenChanged((Canvas2) item.content);
        }
    }

    public final void paint(Graphics g) {
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int bar = this.softKeyHeight();
        // Items are clipped to the area above the soft-key bar; the saved clip Y and height are
        // restored before the labels are drawn.
        g.setClip(0, 0, this.width, this.height - bar);
        UiElement focused = this.getFocused();
        g.translate(this.textX, -this.scrollY);
        for (int i = 0; i < this.items.size(); ++i) {
            UiElement item = (UiElement) this.items.elementAt(i);
            boolean active = item == focused;
            // Image items show frame 1 when focused and frame 0 otherwise.
            if (item.content instanceof Image[]) {
                item.frame = active ? 1 : 0;
            }
            owner.drawItemHighlight(g, this.anchor, this, item, active);
            int style = item.fontStyle;
            if (active) {
                // The focus style is set only for this paint and restored below, so it never
                // sticks to the item.
                item.fontStyle = 3;
            }
            // Items paint at their own origin, so each is translated by its y and back again.
            g.translate(0, item.y);
            item.paint(g, this.anchor);
            g.translate(0, -item.y);
            item.fontStyle = style;
        }
        g.translate(-this.textX, this.scrollY);
        if (this.showTime) {
            g.translate(8, 0);
            NameEntry.render();
            g.translate(-8, 0);
        }
        g.setClip(0, clipY, this.width, clipH);
        String left = label(this.confirmItem);
        if (left != null) {
            // 36 is BOTTOM | LEFT; 40 below is BOTTOM | RIGHT.
            ClassUtil.drawText(0, left, 2, this.height - 2, 36);
        }
        // The right label comes from menu when one is set, otherwise from backItem.
        String right = label(this.menu != null ? this.menu : this.backItem);
        if (right != null) {
            ClassUtil.drawText(0, right, this.width - 2, this.height - 2, 40);
        }
        this.dirty = false;
    }

    private static String label(UiElement item) {
        if (item == null) {
            return null;
        }
        // Items with choices show the text at their current index, falling back to the first
        // choice if index is out of range; otherwise only String content gives a label, and null
        // means no label is drawn.
        if (item.indices != null) {
            return GameCanvas.texts[item.indices[item.index < item.indices.length ? item.index : 0]];
        }
        return item.content instanceof String ? (String) item.content : null;
    }
}
