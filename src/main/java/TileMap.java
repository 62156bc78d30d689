/*
 * Keeps a repeating grid of tile indices read from a stream and draws it either straight to the
 * screen or through one shared off-screen image used as a ring buffer. load fills the grid and
 * tile tables, and setBounds then derives the scroll limits and visible window from cols and rows,
 * so it has to run after load and before any scrolling. In buffered mode scrollTo redraws only the
 * row or column that a one-tile step exposes, and paint copies the buffer to the screen in up to
 * two pieces. Unbuffered, paint draws every visible tile directly each frame. getCollision answers
 * per-pixel queries from the same grid, using per-tile collision and attribute bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Set by load from the first stream byte; picks ring-buffer drawing over direct drawing in
     * ensureBuffer, scrollTo and paint.
     */
    public boolean buffered = true;
    public static int tileSize = 18;
    public int mapWidth;
    public int mapHeight;
    /**
     * Row-major, cols entries per row, read unsigned; index 0 draws nothing.
     */
    private byte[] tiles;
    public int cols;
    public int rows;
    public byte tilesetId;
    /**
     * Per tile index: the top two bits pick the drawRegion transform, and the low six bits are the
     * fallback collision value.
     */
    private byte[] tileAttrs;
    /**
     * Per tile index: four 2-bit quadrant codes, left at 0 for any index load does not list.
     */
    private byte[] tileCollision;
    public int offsetX;
    /**
     * Scroll limits in tiles, set by setBounds; viewCol and viewRow are clamped to them.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Indexed by tile index minus 3; each value plus 2 gives the source tile in tileImage.
     */
    private int[] tileOffsets;
    public static Image tileImage;
    /**
     * Shared by every TileMap instance.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int tilesPerRow;
    private int viewWidth;
    public int viewHeight;
    private int viewCol;
    private int viewRow;
    /**
     * Ring-buffer origin: the buffer column and row that currently hold viewCol and viewRow.
     */
    private int subX;
    private int subY;
    public int visibleCols;
    public int visibleRows;
    /**
     * 8.8 fixed-point scroll factor: 256 moves the map one pixel per camera pixel, and 128 moves
     * it half as far.
     */
    public int parallax;
    public int originX;
    public int originY;

    public final void ensureBuffer(int width, int height)
    {
        if (this.buffered)
        {
            // One spare tile for partial scroll, one more for a remainder, and one fewer for sizes
            // under the screen; for example, width 176 on a 176-pixel screen gives 9 + 1 + 1 = 11
            // columns, or 198 px.
            int bufferCols = width / tileSize + 1 + ((width % tileSize) != 0 ? 1 : 0) - (width >= GameCanvas.screenWidth ? 0 : 1);
            int bufferRows = height / tileSize + 1 + ((height % tileSize) != 0 ? 1 : 0) - (height >= GameCanvas.screenHeight ? 0 : 1);

            // Only the first call allocates, so later calls asking for a larger size keep the
            // existing image.
            if (buffer == null)
            {
                buffer = Image.createImage(bufferCols * tileSize, bufferRows * tileSize);
                bufferGraphics = buffer.getGraphics();
            }
        }
    }

    /**
     * Maps value into 0..max-1 from either side, for example wrap(-20, 11) = 2 and wrap(25, 11) =
     * 3; max has to be positive.
     */
    public static final int wrap(int value, int max)
    {
        while (value < 0)
        {
            value += max;
        }

        if (value >= max)
        {
            value %= max;
        }

        return value;
    }

    public TileMap(int width, int height)
    {
        this.viewWidth = width;
        this.viewHeight = height;
        this.parallax = 256;
    }

    public final boolean scrollTo(int x, int y)
    {
        int pixelX = x * this.parallax;
        x = pixelX >> 8;
        pixelX = x;

        if (this.buffered)
        {
            // x now holds the previous viewCol, so the step can be measured after the new window
            // is clamped.
            x = this.viewCol;
            int oldRow = this.viewRow;
            pixelX += this.offsetX;
            this.viewCol = pixelX / tileSize;
            this.viewRow = y / tileSize;

            if (this.viewCol < this.minX)
            {
                this.viewCol = this.minX;
            }

            if (this.viewRow < this.minY)
            {
                this.viewRow = this.minY;
            }

            if (this.viewCol > this.maxX)
            {
                this.viewCol = this.maxX;
            }

            if (this.viewRow > this.maxY)
            {
                this.viewRow = this.maxY;
            }

            // Deltas are taken after clamping, so pushing past a map edge gives zero and no
            // redraw.
            int colDelta = this.viewCol - x;
            int rowDelta = this.viewRow - oldRow;

            if (colDelta == 0 && rowDelta == 0)
            {
                return false;
            }

            int endCol = this.viewCol + this.visibleCols;
            int endRow = this.viewRow + this.visibleRows;

            // A step of at most one tile each way rotates the ring origin and repaints only the
            // exposed edge; for example, moving right advances subX and redraws column endCol - 1.
            // The origin has to move first because drawTile places tiles relative to subX and
            // subY.
            if (Math.abs(colDelta) < 2 && Math.abs(rowDelta) < 2)
            {
                this.subX = wrap(this.subX + colDelta, this.visibleCols);
                this.subY = wrap(this.subY + rowDelta, this.visibleRows);

                if (rowDelta > 0)
                {
                    for (int i = this.viewCol; i < endCol; ++i)
                    {
                        this.drawTile(i, endRow - 1);
                    }
                }

                if (rowDelta < 0)
                {
                    for (int i = this.viewCol; i < endCol; ++i)
                    {
                        this.drawTile(i, this.viewRow);
                    }
                }

                if (colDelta > 0)
                {
                    for (int i = this.viewRow; i < endRow; ++i)
                    {
                        this.drawTile(endCol - 1, i);
                    }
                }

                if (colDelta < 0)
                {
                    for (int i = this.viewRow; i < endRow; ++i)
                    {
                        this.drawTile(this.viewCol, i);
                    }
                }
            }
            else
            {
                // Larger jumps, including the first scroll after setBounds, refill the whole
                // buffer from a reset origin.
                this.subX = 0;
                this.subY = 0;

                for (int i = this.viewCol; i < endCol; ++i)
                {
                    for (int j = this.viewRow; j < endRow; ++j)
                    {
                        this.drawTile(i, j);
                    }
                }
            }

            return true;
        }
        else
        {
            // Unbuffered maps raise their horizontal repeat count instead; for example, cols 20,
            // pixelX 300 and a 176-pixel screen give 476 / 360 + 1 = 2 repeats, so mapWidth
            // becomes 720.
            if (pixelX + GameCanvas.screenWidth > this.mapWidth)
            {
                this.setBounds(0, 0, (pixelX + GameCanvas.screenWidth) / (this.cols * tileSize) + 1, 1);
            }

            return false;
        }
    }

    public final void paint(int x, int y)
    {
        Graphics g = GMIDlet.graphics;
        int pixelX = x * this.parallax;
        int x3 = pixelX >> 8;
        pixelX = x3;
        pixelX += this.offsetX;

        if (this.buffered)
        {
            // What remains is the scroll finer than one tile, in pixels, inside the top-left tile.
            pixelX -= this.viewCol * tileSize;
            x3 = y - this.viewRow * tileSize;
            // The buffer from ring column subX to its right end is shown first; leftWidth is how
            // much of the view it covers.
            int leftWidth = Math.min(this.viewWidth, (this.visibleCols - this.subX) * tileSize - pixelX);
            int clipHeight = Math.min(this.viewHeight, (this.visibleRows - this.subY) * tileSize - x3);
            int rightWidth = this.viewWidth - leftWidth;

            if (leftWidth > 0 && clipHeight > 0)
            {
                g.setClip(0, -y, leftWidth, clipHeight);
                // Anchor 20 is TOP | LEFT; the shift puts ring column subX, less the in-tile
                // offset, at screen x 0.
                g.drawImage(buffer, -(pixelX + this.subX * tileSize), -(x3 + this.subY * tileSize), 20);
            }

            // Any width the first piece leaves uncovered comes from the wrapped part of the
            // buffer, starting at column 0.
            if (rightWidth > 0 && clipHeight > 0)
            {
                g.setClip(leftWidth, -y, rightWidth, clipHeight);
                g.drawImage(buffer, leftWidth, -(x3 + this.subY * tileSize), 20);
            }
        }
        else
        {
            // Same window and clamping as scrollTo, recomputed on every paint.
            this.viewCol = pixelX / tileSize;
            this.viewRow = y / tileSize;

            if (this.viewCol < this.minX)
            {
                this.viewCol = this.minX;
            }

            if (this.viewRow < this.minY)
            {
                this.viewRow = this.minY;
            }

            if (this.viewCol > this.maxX)
            {
                this.viewCol = this.maxX;
            }

            if (this.viewRow > this.maxY)
            {
                this.viewRow = this.maxY;
            }

            x3 = this.viewCol + this.visibleCols;
            int endRow = this.viewRow + this.visibleRows;
            // drawTile always targets bufferGraphics, so it points at the screen for this pass and
            // is restored afterwards; otherwise later buffered drawing would land on the screen.
            Graphics savedGraphics = bufferGraphics;
            bufferGraphics = GMIDlet.graphics;
            // A zero origin makes drawTile place tile viewCol at x 0, and the translate then
            // applies the in-tile offset.
            this.subX = 0;
            this.subY = 0;
            pixelX -= this.viewCol * tileSize;
            int offsetY = y - this.viewRow * tileSize;
            g.translate(-pixelX, -offsetY);

            for (x = this.viewCol; x < x3; ++x)
            {
                for (y = this.viewRow; y < endRow; ++y)
                {
                    this.drawTile(x, y);
                }
            }

            g.translate(pixelX, offsetY);
            bufferGraphics = savedGraphics;
        }
    }

    /**
     * Draws map tile (x, y), wrapped so the map repeats, into its ring-buffer cell.
     */
    private void drawTile(int x, int y)
    {
        int index = this.tiles[wrap(x, this.cols) + wrap(y, this.rows) * this.cols] & 255;
        int txform = this.tileAttrs[index] & 192;
        x = wrap(x - this.viewCol + this.subX, this.visibleCols) * tileSize;
        y = wrap(y - this.viewRow + this.subY, this.visibleRows) * tileSize;
        // Indices 1 and 2 map straight to source tiles 0 and 1; higher indices go through
        // tileOffsets.
        int srcTile = index - 1;

        if (index != 0)
        {
            if (index > 2)
            {
                srcTile = this.tileOffsets[index - 3] + 2;
            }

            // Turns the flag bits into a Sprite transform: 64 gives TRANS_MIRROR (2), 128 gives
            // TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3); index is reused to hold it.
            switch (txform)
            {
            default:
                index = 0;
                break;

            case 64:
                index = 2;
                break;

            case 128:
                index = 1;
                break;

            case 192:
                index = 3;
                break;
            }

            // Clipping to the cell keeps the draw off neighbouring buffer cells.
            bufferGraphics.setClip(x, y, tileSize, tileSize);
            // Source tiles run row by row, tilesPerRow wide; for example, srcTile 23 with 10 per
            // row reads column 3, row 2, at pixel (54, 36).
            bufferGraphics.drawRegion(tileImage, srcTile % tilesPerRow * tileSize, srcTile / tilesPerRow * tileSize, tileSize, tileSize, index, x, y, 20);
        }
    }

    /**
     * Replaces the grid and tile tables but not the scroll limits, so setBounds has to follow.
     */
    public final void load(DataInputStream dis) throws IOException
    {
        this.buffered = dis.readByte() != 0;
        this.originX = dis.readShort();
        this.originY = dis.readShort();
        this.parallax = dis.readShort();
        this.tilesetId = dis.readByte();
        dis.readByte();
        dis.readByte();
        this.cols = dis.readShort();
        this.rows = dis.readShort();
        this.tiles = new byte[this.cols * this.rows];
        dis.readFully(this.tiles);
        int count = dis.readByte() & 255;
        // Sizes tileOffsets for tile indices 3 through tileCount + 2.
        int tileCount = (dis.readByte() & 255) + 1;
        this.tileOffsets = new int[tileCount];

        while (count > 0)
        {
            // Both values are shifted down by 3; together with the + 2 in drawTile, an entry
            // stored as 40 ends up as source tile 39.
            int val = dis.readShort() - 3;
            int key = (dis.readByte() & 255) - 3;
            this.tileOffsets[key] = val;
            count--;
        }

        byte defaultAttr = dis.readByte();
        // Three extra slots cover indices 0 to 2, which have no offset entry and keep zero
        // attributes.
        this.tileAttrs = new byte[tileCount + 3];
        this.tileCollision = new byte[tileCount + 3];

        for (int i = this.tileAttrs.length - 1; i >= 0; i--)
        {
            this.tileAttrs[i] = defaultAttr;
        }

        this.tileAttrs[0] = 0;
        this.tileAttrs[1] = 0;
        this.tileAttrs[2] = 0;

        // Sparse overrides: a short count, then pairs of unsigned tile index and value.
        for (count = dis.readShort(); count > 0; --count)
        {
            int key = dis.readByte() & 255;
            this.tileAttrs[key] = dis.readByte();
        }

        for (count = dis.readShort(); count > 0; count--)
        {
            int key = dis.readByte() & 255;
            this.tileCollision[key] = dis.readByte();
        }

        dis.readShort();
    }

    /**
     * x, y, width and height count whole map repeats, not tiles; for example, cols 20, (0, 0, 1,
     * 1) and viewWidth 176 give visibleCols 11, minX 0 and maxX 9.
     */
    public final void setBounds(int x, int y, int width, int height)
    {
        int tilesWide = (width - x) * this.cols;
        int tilesHigh = (height - y) * this.rows;
        this.mapWidth = tilesWide * tileSize;
        this.mapHeight = tilesHigh * tileSize;
        this.visibleCols = this.viewWidth / tileSize + 1 + ((this.viewWidth % tileSize) != 0 ? 1 : 0);
        this.visibleRows = this.viewHeight / tileSize + 1 + ((this.viewHeight % tileSize) != 0 ? 1 : 0);

        if (this.visibleCols > tilesWide)
        {
            this.visibleCols = tilesWide;
        }

        if (this.visibleRows > tilesHigh)
        {
            this.visibleRows = tilesHigh;
        }

        this.minX = x * this.cols;
        this.minY = y * this.rows;
        // Largest starting tile that keeps the whole window inside the bounded map.
        this.maxX = width * this.cols - this.visibleCols;
        this.maxY = height * this.rows - this.visibleRows;
        // Far-off sentinel: the next scrollTo sees a huge column change and refills the whole
        // buffer.
        this.viewCol = -1073741824;
    }

    private boolean inBounds(int x, int y)
    {
        // maxX + visibleCols equals width * cols, so this tests the whole bounded area.
        return x >= this.minX && x < this.maxX + this.visibleCols && y >= this.minY && y < this.maxY + this.visibleRows;
    }

    /**
     * Returns the collision code at a map pixel, or 1 outside the bounded area.
     */
    public final int getCollision(int x, int y)
    {
        int result = 0;
        int tileX = (x + this.offsetX) / tileSize;
        int tileY = y / tileSize;

        if (this.inBounds(tileX, tileY))
        {
            int mapX = wrap(tileX, this.cols);
            int mapY = wrap(tileY, this.rows);
            int index = 255 & this.tiles[mapX + mapY * this.cols];
            byte collision = this.tileCollision[index];

            if (collision != 0)
            {
                // A tile é dividida em 4 células virtuais, cada uma com 2 bits de colisão

                int localX = wrap(x + this.offsetX - mapX * tileSize, tileSize);
                int localY = wrap(y - mapY * tileSize, tileSize);
                // Bits 0-1 cover the top left, 2-3 the top right, 4-5 the bottom left and 6-7 the
                // bottom right, and exactly one test passes; for example, 0x1B at local (12, 3)
                // gives (0x1B >> 2) & 3 = 2. Sign extension of the byte is harmless because each
                // field is masked with 3.
                int bits = collision;

                // Verifica a virtual célula superior esquerda
                if (localX < (tileSize >> 1) && localY < (tileSize >> 1))
                {
                    result = 0 | bits & 3;
                }

                bits >>= 2;

                // Verifica a virtual célula superior direita
                if (localX >= (tileSize >> 1) && localY < (tileSize >> 1))
                {
                    result |= bits & 3;
                }

                bits >>= 2;

                // Verifica a virtual célula inferior esquerda
                if (localX < (tileSize >> 1) && localY >= (tileSize >> 1))
                {
                    result |= bits & 3;
                }

                bits >>= 2;

                // Verifica a virtual célula inferior direita
                if (localX >= (tileSize >> 1) && localY >= (tileSize >> 1))
                {
                    result |= bits & 3;
                }
            }
            else
            {
                // Without quadrant data the low six attribute bits serve as the code, dropping the
                // transform flags.
                result = this.tileAttrs[index] & 63;
            }
        }
        else
        {
            result = 1;
        }

        return result;
    }
}
