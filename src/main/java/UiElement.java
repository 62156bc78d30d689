/*
 * Describes one item of a vertically stacked UI, holding either direct content (string, image,
 * sprite, nested element or glyph bytes) or ids into GameCanvas.texts, and paints and measures it
 * by its kind. The constructors record kind, content and ids and set the font style, resetting the
 * Sprite for sprite items. paint draws an optional header text, then the content, then any
 * id-based text, each placed spacing pixels down. getHeight adds up the matching parts so callers
 * can stack items, but when both content and ids are present it measures only the content.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiElement
{
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT_LINES = 1;
    public static final int TYPE_STATIC_TEXT = 2;
    public static final int TYPE_SPRITE_IMAGE = 4;
    public static final int TYPE_SPRITE = 5;
    public static final int TYPE_DYNAMIC_TEXT = 6;
    public static final int TYPE_MULTI_LINE_TEXT = 7;
    public static final int TYPE_IMAGE_ITEM = 10;

    /**
     * Top padding: the y of every body draw, added once to getHeight.
     */
    public int spacing = 3;
    public int kind;

    /**
     * Its runtime type decides how TYPE_IMAGE and TYPE_SPRITE_IMAGE items paint and measure.
     */
    public Object content;

    /**
     * Ids into GameCanvas.texts; for long glyph content the first entry acts as a horizontal
     * offset instead.
     */
    public int[] indices = null;
    /**
     * Picks the entry of a String[], UiElement[] or multi-id list; TYPE_DYNAMIC_TEXT uses it as
     * the x distance to its second string.
     */
    public int index;

    /**
     * Text id of a header line drawn above the item in font 1; -1 means none.
     */
    public int imageIndex;
    public int extra  = -1;
    public boolean flag;
    public int fontStyle;
    /**
     * -789 means no limit of its own, so paint uses the width it is given.
     */
    public int clipLimit = -789;
    public int extent;
    /**
     * Selects the image of an Image[] content that is painted.
     */
    public int frame = 0;
    
    public int posX;
    public int y;
    public int action = -1;

    public UiElement(int kind, int[] indices, Object content)
    {
        // Passing -1 stops init from building a one-entry array, so the caller's array is kept.
        this.init(kind, -1, content);
        this.indices = indices;
        this.setState(kind);
    }

    public UiElement(int kind, int index, Object content)
    {
        this.init(kind, index, content);
        this.setState(kind);
    }

    public UiElement(int kind, int index)
    {
        this.init(kind, index, (Object) null);
        this.setState(kind);
    }

    /**
     * A non-negative index becomes a single-entry id list; a negative one leaves indices
     * untouched.
     */
    private void init(int kind, int index, Object content)
    {
        this.kind = kind;

        if (index >= 0)
        {
            this.indices = new int[1];
            this.indices[0] = index;
        }

        this.content = content;
        this.imageIndex = -1;
    }

    /**
     * TYPE_IMAGE items use font style 2 and all others 0; a TYPE_SPRITE item needs a Sprite as
     * content, which is reset and made visible here.
     */
    private void setState(int kind)
    {
        switch (kind)
        {
        case TYPE_IMAGE:
            this.fontStyle = 2;
            break;

        case TYPE_SPRITE:
            ((Sprite)this.content).reset();
            ((Sprite)this.content).visible = true;
            this.fontStyle = 0;
            break;

        default:
            this.fontStyle = 0;
        }
    }

    public final void paint(Graphics graphics, int clipWidth)
    {
        // An own clipLimit overrides the caller's width, and nested elements receive this value.
        int effectiveClip = this.clipLimit != -789 ? this.clipLimit : clipWidth;
        int yOffset = 0;

        if (this.imageIndex != -1)
        {
            // Header height is one font-1 line plus a 3-pixel gap; the body is translated down by
            // it and moved back at the end, so the two translates have to stay paired.
            yOffset = ClassUtil.getFontHeight(1) + 3;

            // A missing text table or entry skips the header text, but its space is still
            // reserved.
            if (GameCanvas.texts != null && GameCanvas.texts[this.imageIndex] != null)
            {
                ClassUtil.drawText(1, GameCanvas.texts[this.imageIndex], this.posX, this.spacing, effectiveClip);
            }

            graphics.translate(0, yOffset);
        }

        if (this.content != null)
        {
            switch (this.kind)
            {
            case TYPE_IMAGE:
            {
                int startX = this.posX;

                if (this.content instanceof String)
                {
                    ClassUtil.drawText(this.fontStyle, (String)this.content, startX, this.spacing, effectiveClip);
                }
                else if (this.content instanceof String[])
                {
                    // String arrays, image arrays and element arrays each show one entry, chosen
                    // by index or by frame.
                    ClassUtil.drawText(this.fontStyle, ((String[])this.content)[this.index], startX, this.spacing, effectiveClip);
                }
                else if (this.content instanceof UiElement)
                {
                    ((UiElement)this.content).paint(graphics, effectiveClip);
                }
                else if (this.content instanceof Image)
                {
                    GMIDlet.drawImage((Image)this.content, 0, this.spacing, effectiveClip);
                }
                else if (this.content instanceof Image[])
                {
                    GMIDlet.drawImage(((Image[])this.content)[this.frame], 0, this.spacing, effectiveClip);
                }
                else if (this.content instanceof UiElement[])
                {
                    ((UiElement[])this.content)[this.index].paint(graphics, effectiveClip);
                }
                break;
            }

            case TYPE_TEXT_LINES:
            {
                // Lines stack downward from spacing, each font height plus 3 apart, the same step
                // getHeight counts per line.
                int curY = this.spacing;
                int lineHeight = ClassUtil.getFontHeight(this.fontStyle) + 3;

                for (int j = 0; j < ((String[])this.content).length; j++)
                {
                    ClassUtil.drawText(this.fontStyle, ((String[])this.content)[j], this.posX, curY, effectiveClip);
                    curY += lineHeight;
                }
                break;
            }

            case TYPE_STATIC_TEXT:
                ClassUtil.drawText(this.fontStyle, (String)this.content, this.posX, this.spacing, effectiveClip);
                break;

            case TYPE_SPRITE_IMAGE:
            {
                if (this.content instanceof byte[])
                {
                    // Two bytes draw a whole glyph at posX; longer arrays pass four more bytes and
                    // draw at x = -indices[0], ignoring posX.
                    if (((byte[])this.content).length == 2)
                    {
                        GMIDlet.drawGlyph(((byte[])this.content)[0], this.posX, this.spacing, ((byte[])this.content)[1]);
                    }
                    else
                    {
                        int offset = 0;

                        if (this.indices != null)
                        {
                            offset = this.indices[0];
                        }

                        GMIDlet.drawGlyph(((byte[])this.content)[0], -offset, this.spacing, ((byte[])this.content)[1], ((byte[])this.content)[2], ((byte[])this.content)[3], ((byte[])this.content)[4]);
                    }
                }
                else if (this.content instanceof Image)
                {
                    GMIDlet.drawImage((Image)this.content, this.posX, this.spacing, effectiveClip);
                }
                break;
            }

            case TYPE_SPRITE:
            {
                // Sprites are drawn at x 0 whatever posX holds.
                int y = this.spacing;
                ((Sprite)this.content).drawAt(0, y);
                break;
            }

            case TYPE_DYNAMIC_TEXT:
            {
                // content has to be a two-string array; the second string is drawn index pixels
                // right of posX, with 24 rather than 20 as the last argument.
                String[] pair = (String[])this.content;
                ClassUtil.drawText(this.fontStyle, pair[0], this.posX, this.spacing, 20);
                ClassUtil.drawText(this.fontStyle, pair[1], this.posX + this.index, this.spacing, 24);
                break;
            }
            }
        }

        // Id-based text is painted after any direct content, so an item holding both shows both at
        // the same spot.
        if (this.indices != null)
        {
            switch (this.kind)
            {
            case TYPE_IMAGE:
            {
                // With several ids and an in-range index the chosen id is shown; otherwise the
                // first id is used.
                if (this.indices.length > 1 && this.index < this.indices.length)
                {
                    if (GameCanvas.texts != null)
                    {
                        ClassUtil.drawText(this.fontStyle, GameCanvas.texts[this.indices[this.index]], this.posX, this.spacing, effectiveClip);
                    }
                }
                else
                {
                    ClassUtil.drawText(this.fontStyle, GameCanvas.texts[this.indices[0]], this.posX, this.spacing, effectiveClip);
                }
                break;
            }

            case TYPE_TEXT_LINES:
            {
                int extraY = 0;
                int lineHeight = ClassUtil.getFontHeight(this.fontStyle) + 3;

                for (int line = 0; line < this.indices.length; line++)
                {
                    ClassUtil.drawText(this.fontStyle, GameCanvas.texts[this.indices[line]], this.posX, this.spacing + extraY, effectiveClip);
                    extraY += lineHeight;
                }
                break;
            }

            case TYPE_STATIC_TEXT:
                ClassUtil.drawText(this.fontStyle, GameCanvas.texts[this.indices[0]], this.posX, this.spacing, effectiveClip);
                break;
            }
        }

        // Undoes the header translate so the caller's Graphics ends where it started.
        if (this.imageIndex != -1)
        {
            graphics.translate(0, -yOffset);
        }
    }

    /**
     * True for kinds 0, 1, 7 and 10, TYPE_IMAGE included.
     */
    public final boolean isTextKind()
    {
        switch (this.kind)
        {
        case TYPE_IMAGE:
        case TYPE_TEXT_LINES:
        case TYPE_MULTI_LINE_TEXT:
        case TYPE_IMAGE_ITEM:
            return true;

        default:
            return false;
        }
    }

    /**
     * Total height including spacing and any header; for example, three TYPE_TEXT_LINES lines with
     * every font 12 tall give 15 + 3 × 15 + 3 = 63.
     */
    public final int getHeight()
    {
        int height = 0;

        if (this.imageIndex != -1)
        {
            height = ClassUtil.getFontHeight(1) + 3;
        }

        if (this.content != null)
        {
            switch (this.kind)
            {
            case TYPE_IMAGE:
            case TYPE_STATIC_TEXT:
            case TYPE_DYNAMIC_TEXT:
                if (this.content instanceof Image)
                {
                    height += ((Image)this.content).getHeight();
                }
                else if (this.content instanceof Image[])
                {
                    // Image arrays are measured by frame 0, whatever frame is shown.
                    height += ((Image[])this.content)[0].getHeight();
                }
                else if (this.content instanceof UiElement)
                {
                    height += ((UiElement)this.content).getHeight();
                }
                else if (this.content instanceof UiElement[])
                {
                    height += ((UiElement[])this.content)[this.index].getHeight();
                }
                else
                {
                    // Strings, string arrays and text pairs count as one line of the item's font.
                    height += ClassUtil.getFontHeight(this.fontStyle);
                }
                break;

            case TYPE_TEXT_LINES:
                height += ((String[])this.content).length * (ClassUtil.getFontHeight(this.fontStyle) + 3);
                break;

            case TYPE_SPRITE_IMAGE:
            {
                if (this.content instanceof byte[])
                {
                    if (((byte[])this.content).length == 2)
                    {
                        height += GMIDlet.getGlyphSize(((byte[])this.content)[0]);
                        break;
                    }

                    // The longer glyph form divides the glyph size by the third byte, for example
                    // 48 / 4 = 12; the two-byte form leaves the switch early with the full size.
                    height += GMIDlet.getGlyphSize(((byte[])this.content)[0]) / ((byte[])this.content)[2];
                }
                else if (this.content instanceof Image)
                {
                    height += ((Image)this.content).getHeight();
                }
                break;
            }

            case TYPE_SPRITE:
                height += ((Sprite)this.content).getTopOffset() + ((Sprite)this.content).getBottomOffset();
                break;

            case TYPE_MULTI_LINE_TEXT:
                // Multi-line text height comes from GameCanvas.instance, not from this element.
                height += GameCanvas.instance.getItemOffset(this);
                break;
            }
        }
        else if (this.indices != null)
        {
            // Reached only when content is null: ids add one line for TYPE_IMAGE and
            // TYPE_STATIC_TEXT, or one line plus a gap per id for TYPE_TEXT_LINES.
            switch (this.kind)
            {
            case TYPE_IMAGE:
            case TYPE_STATIC_TEXT:
                height += ClassUtil.getFontHeight(this.fontStyle);
                break;

            case TYPE_TEXT_LINES:
                height += this.indices.length * (ClassUtil.getFontHeight(this.fontStyle) + 3);
                break;
            }
        }

        return height + this.spacing;
    }
}
