/*
 * Builds animated, drawable objects from templates that loadDefinitions reads from the "/spr"
 * resource, and each instance starts as a copy of one template. Images are loaded lazily per
 * template id and cached; retainImage marks an id as in use so that clearAll keeps it, and
 * freeSlot clears that mark. Each tick, update advances the current animation, and drawAt draws
 * the current frame's region of the image. Per-frame hit boxes serve the point and overlap tests.
 * loadDefinitions must run before the other static methods or readFrom, because they all index the
 * arrays it creates.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    // Templates by sprite id; the id is also the image id (/i<id>)
    public static Sprite[] templates;
    private static Image[] images;
    private static boolean[] used;

    public int posX;
    public int posY;
    public int flags;
    public boolean visible;
    public boolean active;
    public int layer;
    public int animIndex = -1;
    public int slotId;
    public int animId = -1;
    public int frame;
    // Per frame: srcX, srcY, width, height, drawX, drawY, boxX, boxY, boxWidth, boxHeight
    public short[][] frames;
    public int ticks;
    public int loopMode;
    public int velY;
    public int gravity;
    public int bumpiness;
    public int colorIndex;
    // Per animation: the frame indices it steps through
    private short[][] anims;
    private int colorCount = 1;
    private int step;
    private int tickCount;
    private boolean bumped;

    public Sprite()
    {
    }

    public Sprite(Sprite template)
    {
        copyFrom(template);
    }

    /**
     * The frames and anims arrays are shared by reference with the template, while bumped is not
     * copied.
     */
    private void copyFrom(Sprite t)
    {
        posX = t.posX;
        posY = t.posY;
        flags = t.flags;
        visible = t.visible;
        active = t.active;
        layer = t.layer;
        animIndex = t.animIndex;
        slotId = t.slotId;
        animId = t.animId;
        frame = t.frame;
        frames = t.frames;
        ticks = t.ticks;
        loopMode = t.loopMode;
        velY = t.velY;
        gravity = t.gravity;
        bumpiness = t.bumpiness;
        colorIndex = t.colorIndex;
        anims = t.anims;
        colorCount = t.colorCount;
        step = t.step;
        tickCount = t.tickCount;
    }

    public static void loadDefinitions() throws Exception
    {
        DataInputStream dis = new DataInputStream(Sprite.class.getResourceAsStream("/spr"));
        // Each record holds flags, layer, ticks and loopMode as bytes, then gravity as a short,
        // then colorCount as a byte. Then come a frame count followed by ten shorts per frame, and
        // an animation count followed by one array per animation.
        int count = dis.readShort();
        templates = new Sprite[count];
        images = new Image[count];
        used = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            Sprite t = new Sprite();
            t.slotId = i;
            t.flags = dis.readByte();
            t.layer = dis.readByte();
            t.ticks = dis.readByte();
            t.loopMode = dis.readByte();
            t.gravity = dis.readShort();
            t.colorCount = dis.readByte();
            t.frames = new short[dis.readShort()][];
            for (int f = 0; f < t.frames.length; f++)
            {
                short[] box = new short[10];
                for (int k = 0; k < 10; k++)
                {
                    box[k] = dis.readShort();
                }
                t.frames[f] = box;
            }
            t.anims = new short[dis.readShort()][];
            for (int a = 0; a < t.anims.length; a++)
            {
                t.anims[a] = Game.readShortArray(dis);
            }
            templates[i] = t;
        }
        dis.close();
    }

    private static Image getImage(int id)
    {
        // If loading fails, the stack trace is printed and the entry stays null, so the next call
        // tries again.
        if (images[id] == null)
        {
            try
            {
                DataInputStream dis = new DataInputStream(Sprite.class.getResourceAsStream("/i" + id));
                images[id] = GMIDlet.loadImage(dis, -1);
                dis.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return images[id];
    }

    public static void retainImage(int id)
    {
        used[id] = true;
        getImage(id);
    }

    public static void freeSlot(int id)
    {
        used[id] = false;
    }

    // Drops the cached images that nothing retains any more
    public static void clearAll()
    {
        // Images not marked used are set to null, so getImage reloads them on demand.
        for (int i = 0; i < images.length; i++)
        {
            if (!used[i])
            {
                images[i] = null;
            }
        }
    }

    public void readFrom(DataInputStream dis) throws IOException
    {
        // The template id comes first, and copyFrom overwrites every copied field. The stream then
        // overrides position, flags, layer and animIndex, while visible and active keep the
        // template's values.
        copyFrom(templates[dis.readShort()]);
        posX = dis.readShort();
        posY = dis.readShort();
        flags = dis.readByte();
        layer = dis.readByte();
        animIndex = dis.readByte();
    }

    public void reset()
    {
        animId = -1;
        step = 0;
        tickCount = 0;
        frame = 0;
        posX = 0;
        posY = 0;
        velY = 0;
    }

    public void setAnim(int anim)
    {
        animId = anim;
        step = 0;
        tickCount = 0;
        // The frame is set at once, so drawing before the next update already shows the
        // animation's first frame.
        frame = anims[anim][0];
    }

    public void stop()
    {
        animId = -1;
    }

    // Per-frame tick: steps the animation; a finished one ends with animId -1 and is reported to the game
    public void update()
    {
        // While bumpiness is nonzero this flips on every call, even with no animation running. As
        // a result, drawAt shifts the sprite down by bumpiness on alternate ticks.
        bumped = bumpiness != 0 && !bumped;
        if (animId < 0)
        {
            return;
        }
        short[] anim = anims[animId];
        if (step >= anim.length)
        {
            // With loopMode 1 the animation wraps to its first step. Otherwise animId is cleared
            // before the callback, so the handler can start another animation.
            if (loopMode != 1)
            {
                int ended = animId;
                animId = -1;
                if (Game.instance != null)
                {
                    Game.instance.handleAction(this, ended);
                }
                return;
            }
            step = 0;
        }
        frame = anim[step];
        // With ticks 3, each frame shows for three updates before step advances. With ticks 0,
        // step never advances.
        if (ticks > 0 && ++tickCount >= ticks)
        {
            tickCount = 0;
            step++;
        }
    }

    public void drawAt(int x, int y)
    {
        if (!visible)
        {
            return;
        }
        short[] f = frames[frame];
        Image image = getImage(slotId);
        // The image stacks colorCount bands of equal height. For example, with height 96,
        // colorCount 3 and colorIndex 2, the band is 2 * 32 = 64 pixels added to srcY.
        int band = colorIndex * (image.getHeight() / colorCount);
        GMIDlet.graphics.drawRegion(image, f[0], f[1] + band, f[2], f[3], 0,
                x + posX + f[4], y + posY + f[5] + (bumped ? bumpiness : 0), Graphics.TOP | Graphics.LEFT);
    }

    public int getLeftEdge()
    {
        return frames[frame][4];
    }

    public int getRightEdge()
    {
        return frames[frame][4] + frames[frame][2];
    }

    public int getTopOffset()
    {
        // drawY is negated to give the distance above posY.
        return -frames[frame][5];
    }

    public int getBottomOffset()
    {
        return frames[frame][5] + frames[frame][3];
    }

    public boolean containsPoint(int x, int y)
    {
        short[] f = frames[frame];
        // The point becomes relative to the hit box's corner, and the test is half-open. With posX
        // 10, boxX 2 and boxWidth 5, x values 12 through 16 are inside.
        x -= posX + f[6];
        y -= posY + f[7];
        return x >= 0 && x < f[8] && y >= 0 && y < f[9];
    }

    public boolean intersects(Sprite other)
    {
        short[] a = frames[frame];
        short[] b = other.frames[other.frame];
        int ax = posX + a[6];
        int ay = posY + a[7];
        int bx = other.posX + b[6];
        int by = other.posY + b[7];
        // Edges that only touch do not count as an overlap, because both comparisons are strict.
        return ax < bx + b[8] && bx < ax + a[8] && ay < by + b[9] && by < ay + a[9];
    }
}
