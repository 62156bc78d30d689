import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game's canvas (MapScreen) with its Game and sets it going; shared drawing helpers.
public class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Graphics graphics;
    // /g<n>: 0 splash, 2 logo, 3 up/down arrows, 4 left/right arrows, 5 tileset, 6 digits
    public static Image[] images = new Image[7];
    public static int[] bgSizes = new int[7];
    private MapScreen canvas;

    public GMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Only the first start builds the canvas and Game; a start after pauseApp reuses them.
        if (this.canvas == null) {
            this.canvas = new MapScreen(this);
            GameCanvas.game = new Game(this.canvas);
            this.canvas.startGame();
        }
    }

    protected void pauseApp() {
        SoundManager.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stopSound();
        this.canvas.loopState = -1;
    }

    public void onStartSelected() {
        this.canvas.state = -1;
        this.canvas.loopState = 4;
    }

    // Image layout: short length, then that many bytes of PNG
    public static Image loadImage(DataInputStream dis, int palette) throws IOException {
        // Masking reads the length as 0..65535, never negative.
        byte[] data = new byte[dis.readShort() & 0xFFFF];
        dis.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public static Image loadImage(DataInputStream dis, Image[] dst, int[] sizes, int slot, int palette, boolean keep) throws IOException {
        dst[slot] = loadImage(dis, palette);
        // Records the pixel count of the image.
        sizes[slot] = dst[slot].getWidth() * dst[slot].getHeight();
        return dst[slot];
    }

    public static void loadImages(Class cls) {
        for (int i = 0; i < images.length; ++i) {
            try {
                // A missing or unreadable /g<i> leaves its slot null. drawImage, drawIcon and
                // drawNumber skip null images.
                DataInputStream dis = new DataInputStream(cls.getResourceAsStream("/g" + i));
                images[i] = loadImage(dis, -1);
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            // An anchor of 0 means TOP|LEFT.
            graphics.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public static void drawSprite(int id, int x, int y, int anchor) {
        drawImage(images[id], x, y, anchor);
    }

    // Cell (col,row) of images[img] cut into cols x rows cells
    public static void drawIcon(int img, int x, int y, int cols, int rows, int col, int row) {
        Image image = images[img];
        if (image != null) {
            // A 64x32 image with 4 columns and 2 rows has 16x16 cells; cell (2,1) starts at
            // (32,16).
            int w = image.getWidth() / cols;
            int h = image.getHeight() / rows;
            graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A number from a strip of glyphs, at least minDigits digits, spaced by gap; right-aligned at x when right is set
    public static void drawNumber(Image digits, int value, int minDigits, int x, int y, int gap, int glyphs, boolean right) {
        if (digits == null) {
            return;
        }
        // The sign is dropped; leading zeros pad the number to minDigits.
        String s = Integer.toString(Math.abs(value));
        while (s.length() < minDigits) {
            s = "0" + s;
        }
        // Digit d sits at d * w in the strip. Width 100 with 10 glyphs gives w 10; with gap 2,
        // step is 12. Value 7 with 3 digits, right-aligned at x 100, draws "007" from x 64.
        int w = digits.getWidth() / glyphs;
        int step = w + gap;
        if (right) {
            x -= s.length() * step;
        }
        for (int i = 0; i < s.length(); ++i) {
            graphics.drawRegion(digits, (s.charAt(i) - '0') * w, 0, w, digits.getHeight(), 0, x + i * step, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int getGlyphSize(byte id) {
        return images[id].getHeight();
    }

    // Frame of a strip of square cells
    public static void drawGlyph(byte id, int x, int y, byte frame) {
        Image image = images[id];
        int h = image.getHeight();
        // Frames run left to right, each as wide as the strip is high.
        graphics.drawRegion(image, frame * h, 0, h, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Frame `frame` of images[id] stacked in `frames` rows
    public static void drawGlyph(byte id, int x, int y, byte frame, byte frames, byte b3, byte b4) {
        Image image = images[id];
        // Frames run top to bottom, each the full width.
        int h = image.getHeight() / frames;
        graphics.drawRegion(image, 0, frame * h, image.getWidth(), h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
