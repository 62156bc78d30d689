/*
 * Keeps four lazily built fonts and colours indexed by style, and draws strings and characters
 * through GMIDlet.graphics after setting both. drawText and drawChars turn a VCENTER anchor into
 * TOP and lift y by half the font height. wrap splits text at newlines and breaks each line to a
 * pixel width, giving the lines Canvas2 stores for paragraphs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text drawing and word wrapping in the game's four font styles: 0 menus, 1 item headers, 2 plain text, 3 highlight.
public final class ClassUtil {
    /**
     * Indexed by style & 3, matching fonts.
     */
    private static final int[] COLORS = {0xFFFFFF, 0xA0C8FF, 0xFFFFFF, 0xFFD040};
    private static Font[] fonts;

    // Builds the fonts again; called after the language changed
    public static void reload(Class cls) {
        fonts = new Font[4];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getFont(int style) {
        if (fonts == null) {
            reload(ClassUtil.class);
        }
        // The mask maps any style onto the four fonts, so style 5 uses font 1.
        return fonts[style & 3];
    }

    public static int getFontHeight(int style) {
        return getFont(style).getHeight();
    }

    public static int charsWidth(int style, char[] chars, int offset, int length) {
        return getFont(style).charsWidth(chars, offset, length);
    }

    // Text anchors may carry VCENTER, which lcdui allows for images only
    private static Graphics prepare(int style) {
        Graphics g = GMIDlet.graphics;
        g.setFont(getFont(style));
        g.setColor(COLORS[style & 3]);
        return g;
    }

    private static int textAnchor(int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // E.g. HCENTER | VCENTER at y 100 with a 14 pixel font becomes HCENTER | TOP, drawn at
            // y 93 by textY.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // 0 is not a valid text anchor, so it becomes TOP | LEFT.
        return anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor;
    }

    private static int textY(int style, int y, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - (getFontHeight(style) >> 1) : y;
    }

    public static void drawText(int style, String text, int x, int y, int anchor) {
        if (text != null) {
            prepare(style).drawString(text, x, textY(style, y, anchor), textAnchor(anchor));
        }
    }

    public static void drawChars(int style, char[] chars, int offset, int length, int x, int y, int anchor) {
        prepare(style).drawChars(chars, offset, length, x, textY(style, y, anchor), textAnchor(anchor));
    }

    public static String[] wrap(String text, int maxWidth, int style) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes a trailing newline produce a final empty line, and an empty text a single
        // empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), maxWidth, style, lines);
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void wrapLine(String line, int maxWidth, int style, Vector lines) {
        while (getFont(style).stringWidth(line) > maxWidth) {
            int cut = line.length();
            // Shrinks the piece to the last space before cut, or by one character when no earlier
            // space exists; cut stays at least 1, so each pass emits something and the loop ends.
            while (cut > 1 && getFont(style).stringWidth(line.substring(0, cut)) > maxWidth) {
                int space = line.lastIndexOf(' ', cut - 1);
                cut = space > 0 ? space : cut - 1;
            }
            lines.addElement(line.substring(0, cut));
            // The rest is trimmed so the next line starts without the separating space.
            line = line.substring(cut).trim();
        }
        lines.addElement(line);
    }
}
