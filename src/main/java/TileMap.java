/*
 * Loads a tile map and draws it into a 240x320 view. load slices one of two 16-pixel tile sheets,
 * chosen by whether the map name starts with a digit, reads the grid from /map.lib, then runs the
 * map's scripts from /msg.lib. The camera moves in 4-pixel steps clamped to 0..maxX and 0..maxY,
 * and moveCamera scrolls it when a target nears a view edge. Without overlay, paint draws one full
 * frame. After that, each camera move shifts the previous frame, repaints only the uncovered tiles
 * and swaps two off-screen images. With overlay, paint draws only animTable tiles, straight to the
 * target.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    String name;

    /**
     * Top-left corner of the view in map pixels, a multiple of 4 whenever set through
     * setCameraPosition.
     */
    int cameraX;

    int cameraY;

    int pixelWidth;

    int pixelHeight;

    /**
     * Largest camera x; negative and halved when the map is narrower than the view.
     */
    private int maxX;

    private int maxY;

    Image[] tileImages;

    /**
     * Each row pairs a 1-based tile number with the 1-based tile drawn in its place on the base
     * layer.
     */
    private byte[][] animTable;

    byte[][] tileAttributes;

    int tileCount;

    /**
     * Unsigned tile bytes by row, then column: 0 is empty, and other values are 1-based tile
     * numbers, possibly transform-encoded.
     */
    public byte[][] tiles;

    private int rows;

    private int columns;

    private int edgeX = 100;

    private int edgeY = 133;

    /**
     * Raised by every loadMessages call; a script loop whose captured value no longer matches
     * stops.
     */
    private static int loadCount;

    static String currentName;

    /**
     * drawRegion transform codes, picked by an encoded tile index modulo 5.
     */
    private static int[] transforms = { 2, 1, 6, 3, 5 };

    /**
     * False until buffer holds a full frame; while it is false, paint redraws everything.
     */
    boolean dirty;

    Image buffer;

    /**
     * Scratch image that receives the next frame before it is swapped with buffer.
     */
    private Image backBuffer;

    /**
     * Camera position that buffer was last drawn for.
     */
    private int lastCameraX;

    private int lastCameraY;

    public final synchronized void setCameraPosition(int x, int y)
    {
        // Rounds toward zero to a multiple of 4 before clamping: 10 becomes 8, and -3 becomes 0.
        x = x / 4 << 2;
        y = y / 4 << 2;

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > maxX)
            x = maxX;
        if (y > maxY)
            y = maxY;

        cameraX = x;
        cameraY = y;
    }

    public final int getTile(int col, int row)
    {
        // Returns the unsigned byte, or -1 outside the grid.
        if (col >= 0 && row >= 0 && col < tiles[0].length && row < tiles.length)
            return 0xff & tiles[row][col];

        return -1;
    }

    public final synchronized void load(GameScreen screen, String name)
    {
        // Subtracting 48 maps a leading '0' to '9' onto 0 to 9, so only names starting with a
        // digit count as in range; "3a" uses sheet ychip1 and other names use ychip0.
        int cur = -1;
        if (this.name != null)
            cur = this.name.charAt(0) - 48;
        int need = name.charAt(0) - 48;
        boolean curIn = cur >= 0 && cur <= 9;
        boolean needIn = need >= 0 && need <= 9;

        // reload the tile set only when switching between the two map kinds
        if (tileImages == null || curIn != needIn)
        {
            int type = needIn ? 1 : 0;

            StringBuffer sb = new StringBuffer("ychip").append(type);
            sb.append(".png");

            String imgPath = sb.toString();
            tileImages = null;

            Image img = GameCanvas2.loadImage(imgPath);

            // Tiles are sliced row by row, so image m is tile row * cols + col, the 0-based number
            // paintRegion computes from the grid.
            final int cols = img.getWidth() / 16;
            final int rows = img.getHeight() / 16;
            int n = cols * rows;
            Image[] imgs = new Image[n];
            int m = 0;

            GameScreen.notice = "载入地图....";
            GameScreen.instance.refresh();

            // cursor holds the tile total and pendingCount the number sliced so far; pendingCount
            // is updated with a refresh after each sheet row.
            GameCanvas2.cursor = n;
            GameCanvas2.loading = true;

            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    imgs[m++] = Image.createImage(img, col << 4, row << 4, 16, 16, 0);
                }

                GameCanvas2.pendingCount = m;
                GameScreen.instance.refresh();
            }

            tileImages = imgs;
            GameCanvas2.loading = false;

            GameScreen.notice = null;

            // Both tables follow the same sheet-kind index as the tile images.
            animTable = GameCanvas2.animData[type];
            tileAttributes = GameCanvas2.frameData[type];
        }
        this.name = name;
        
        // Scripts run only after the grid has been read.
        if (loadMapFile(name))
        {
        	loadMessages(screen, "/msg.lib", name);
        }
    }

    private boolean loadMapFile(String name)
    {
    	InputStream is = null;
        int[] idx = new int[1];

    	// Falls back to the name without its last character, so "12b" can use "12.map"; if both
    	// are missing, is stays null, the first read throws and false is returned.
    	if ((is = GameCanvas2.openResource("/map.lib", new StringBuffer(String.valueOf(name)).append(".map").toString(), idx)) == null)
        {
        	is = GameCanvas2.openResource("/map.lib", new StringBuffer(String.valueOf(name.substring(0, name.length() - 1))).append(".map").toString(), idx);
        }

        try
        {
        	// The header is three little-endian 16-bit values for tile count, columns and rows, so
        	// bytes 0x10 0x01 give 272; rows of column bytes follow.
        	tileCount = is.read() | is.read() << 8;
        	columns = is.read() | is.read() << 8;
        	rows = is.read() | is.read() << 8;
        	pixelWidth = columns << 4;
        	pixelHeight = rows << 4;
        	maxX = pixelWidth - 240;
        	maxY = pixelHeight - 320;

            // On a map 160 pixels wide, maxX is -80 / 2 = -40, and setCameraPosition clamps x to
            // -40, which centres the map between x 40 and 200.
            if (maxX < 0)
                maxX /= 2;
            if (maxY < 0)
                maxY /= 2;

            tiles = new byte[rows][columns];

            for (int i = 0; i < rows; i++)
            {
            	// A short file makes readFully throw, and load then skips the scripts.
            	new DataInputStream(is).readFully(tiles[i]);
            }
            return true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
            	is.close();
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    private static void loadMessages(GameScreen screen, String path, String name)
    {
        // Captures this call's generation for the check in the script loop.
        int idx = ++loadCount;

        InputStream in = TileMap.class.getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(in);

        try
        {
            // Layout: a short, a UTF index string, a short, then entries that each hold a short
            // count of length-prefixed records.
            dis.readShort();
            String msg = dis.readUTF();

            int offset;

            // the index string holds the entry number in front of the file name
            if ((offset = msg.indexOf(new StringBuffer(" ").append(name).append(".msg").toString())) != -1)
            {
                // The entry number is the two characters before the matched space, trimmed: in "…
                // 7 3a.msg" they are " 7", giving 7.
                int headCount = Integer.parseInt(msg.substring(offset - 2, offset).trim());

                dis.readShort();

                // skip the entries stored before this one
                for (int i = 0; i < headCount; ++i)
                {
                    short cnt = dis.readShort();

                    for (int j = 0; j < cnt; ++j)
                    {
                        int len = dis.readShort();
                        dis.skip(len);
                    }
                }
            }

            // A map with no entry in the index runs no scripts.
            short scriptCount = offset != -1 ? dis.readShort() : 0;

            // stop early if another map load has started meanwhile
            while (scriptCount-- > 0 && idx == loadCount)
            {
                String script = dis.readUTF();
                screen.runScript(script);
            }
        }
        catch (Exception exception)
        {
        }

        // Any failure above ends reading silently, and the stream is closed either way.
        try
        {
            dis.close();
        }
        catch (Exception exception1)
        {}
    }

    public final void moveCamera(int destX, int destY, int speedX, int speedY)
    {
        // Scrolls by speedX or speedY pixels only when the target is within edgeX (100) or edgeY
        // (133) pixels of a view edge and the camera stays inside 0..maxX and 0..maxY. For
        // example, with camera x at 0, a target at x 180 is past 240 - 100 = 140, so the view
        // scrolls right.
        destY -= 12;

        int predictX = cameraX;
        int predictY = cameraY;

        // Each axis moves in at most one direction per call, with left and up tested first.
        if ((predictX - speedX) >= 0 &&
            destX < (predictX + edgeX))
        {
            predictX -= speedX;
        }
        else
        if ((predictX + speedX) <= maxX &&
            destX > (predictX + 240 - edgeX))
        {
            predictX += speedX;
        }

        // With camera y 0, a target at y 200 becomes 188, which is past 320 - 133 = 187, so the
        // view scrolls down.
        if ((predictY - speedY) >= 0 &&
            destY < (predictY + edgeY))
        {
            predictY -= speedY;
        }
        else
        if ((predictY + speedY) <= maxY &&
            destY > (predictY + 320 - edgeY))
        {
            predictY += speedY;
        }

        // The result is rounded again, so steps that aren't multiples of 4 shrink: 8 + 3 = 11
        // lands back on 8, while 8 - 3 = 5 lands on 4.
        setCameraPosition(predictX, predictY);
    }

    public final synchronized void paint(Graphics g, boolean overlay)
    {
    	// Nothing is drawn before a map is loaded.
    	if (tiles == null || tileImages == null)
            return;

        int w;
        int h;

        // With overlay set, tiles go straight to g, bypassing the cached buffers.
        if (overlay)
        {
        	// 16 by 21 tiles span 256x336 pixels, enough to cover the 240x320 view at a pixel
        	// offset of up to 12.
        	paintRegion(g, overlay, 0, 0, 16, 21);
        	return;
        }
        else
        {

            if (buffer == null)
            {
                w = 244;
                h = 328;

                buffer = Image.createImage(w, h);
                backBuffer = Image.createImage(w, h);
            }

            // Both images are cleared to black and buffer gets a full frame; after that, only
            // camera moves trigger repainting.
            if (!dirty)
            {
            	lastCameraX = cameraX;
            	lastCameraY = cameraY;

            	Graphics gg = backBuffer.getGraphics();
                gg.setColor(0);
                gg.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

                Graphics bufferGraphics = buffer.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

                paintRegion(bufferGraphics, overlay, 0, 0, 16, 21);

                dirty = true;
            }
            else
            if (lastCameraX != cameraX ||
                lastCameraY != cameraY)
            {
                int changeX = cameraX - lastCameraX;
                int changeY = cameraY - lastCameraY;

                // One tile column is repainted per started 4 pixels of movement: 4 pixels repaint
                // one column, 8 pixels repaint two.
                int newColumns = (Math.abs(changeX) + 3) / 4;
                int newRows = (Math.abs(changeY) + 3) / 4;

                lastCameraX = cameraX;
                lastCameraY = cameraY;

                // shift the old frame and repaint only the exposed edges
                Graphics bufferGraphics = backBuffer.getGraphics();
                // Drawing the old frame shifted against the camera keeps the unchanged area. The
                // strips it leaves uncovered are cleared, as empty or off-map cells draw nothing.
                // After the edges are repainted, the swap leaves the current frame in buffer.
                bufferGraphics.drawImage(buffer, -changeX, -changeY, Graphics.TOP | Graphics.LEFT);
                int width = backBuffer.getWidth();
                int height = backBuffer.getHeight();
                bufferGraphics.setColor(0);
                // For changeX 8 the cleared strip runs from x 236 to 244, and for -8 from 0 to 8.
                bufferGraphics.fillRect(changeX < 0 ? 0 : width - changeX, 0, Math.abs(changeX), height);
                bufferGraphics.fillRect(0, changeY < 0 ? 0 : height - changeY, width, Math.abs(changeY));

                if (changeX < 0)
                {
                    // A leftward move repaints the first columns and a rightward one the last;
                    // rows below work the same way.
                    paintRegion(bufferGraphics, overlay, 0, 0, newColumns, 21);
                }
                else
                if (changeX > 0)
                {
                    paintRegion(bufferGraphics, overlay, 16 - newColumns, 0, newColumns, 21);
                }

                if (changeY < 0)
                {
                    paintRegion(bufferGraphics, overlay, 0, 0, 16, newRows);
                }
                else
                if (changeY > 0)
                {
                    paintRegion(bufferGraphics, overlay, 0, 21 - newRows, 16, newRows);
                }

                Image temp = buffer;
                buffer = backBuffer;
                backBuffer = temp;
            }
        }

        // When the camera hasn't moved, buffer is reused as it stands.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void paintRegion(Graphics g, boolean overlay, int col, int row, int columns, int rows)
    {
        Image[] tileImages = this.tileImages;

        byte[][] tiles;
        if ((tiles = this.tiles) == null || tileImages == null)
        	return;

        // Splits the camera into a first tile and a pixel offset: cameraX 52 gives column 3 and
        // offset 4, so column k is drawn at 16k - 4.
        int firstCol = cameraX / 16;
        int firstRow = cameraY / 16;
        int offsetX = cameraX % 16;
        int offsetY = cameraY % 16;

        int draw = 0;

        int transform = 0;
        int idx = 0;

        Renderer renderer = RenderHelper.getRenderer(g);

        int i = 0;
        int k= 0;

        // Turns the counts into exclusive end indices.
        rows += row;
        columns += col;

        for (i = row; i < rows; ++i)
        {
            for (k = col; k < columns; ++k)
            {
                int tx;
                int ty;
                int tile;

                if ((tx = k + firstCol) >= 0 && tx < tiles[0].length &&
                    (ty = i + firstRow) >= 0 && ty < tiles.length)
                {
                    // Stored values are 1-based, so a stored 1 is image 0.
                    tile = (tiles[ty][tx] & 0xFF) - 1;

                    if (tiles[ty][tx] != 0)
                    {
                        transform = 0;

                        // indices past the tile count encode a tile plus one of five transforms
                        if (tile >= tileCount)
                        {
                            // With tileCount 100, a stored 108 gives tile 107, idx 7, transform
                            // transforms[2] and image 7 / 5 = 1.
                            transform = transforms[(idx = tile - tileCount) % 5];
                            tile = idx / 5;
                        }

                        // Without overlay every tile is drawn, with animated ones swapped for their
                        // second table entry. With overlay, only tiles found in animTable are drawn,
                        // as themselves.
                        draw = overlay ? 0 : 1;
                        for (int z = 0; z < animTable.length; ++z)
                        {
                            if (tile == animTable[z][0] - 1)
                            {
                                if (overlay)
                                    draw = 1;
                                else
                                    tile = animTable[z][1] - 1;
                                break;
                            }
                        }

                        // tile can be negative only when a table replacement holds 0, which then
                        // draws nothing.
                        if (draw != 0 && tile >= 0)
                            renderer.drawImage(tileImages[tile], (k << 4) - offsetX, (i << 4) - offsetY, Graphics.TOP | Graphics.LEFT, transform);
                    }
                }
            }
        }

        return;
    }
}
