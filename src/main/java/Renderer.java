/*
 * Draws through a wrapped Graphics, and each constructor call publishes the newest renderer as the
 * static instance. drawImage draws a whole image with a transform. fillArea covers a rectangle
 * with one ARGB color by tiling 16x16 drawRGB blocks, narrowing the clip to that rectangle and
 * restoring it afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    public Graphics graphics;

    public static Renderer instance;

    private int[] colorBuffer;

    public Renderer(Graphics g)
    {
        // 256 ints make one 16x16 block, matching the scanline length of 16 passed to drawRGB.
        colorBuffer = new int[256];
        graphics = g;

        instance = this;
    }

    public final void drawImage(Image img, int x, int y, int anchor, int transform)
    {
        // The anchor argument is not used; the whole image is always placed by its top-left corner.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public synchronized final void fillArea(int x, int y, int width, int height, int color)
    {
        int colorBufferSize = colorBuffer.length;

        for (int i = 0; i < colorBufferSize; ++i)
            colorBuffer[i] = color;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(x, y, width, height);

        // fill with 16x16 blocks of the (possibly translucent) color
        int wMax = (width + 16 - 1) / 16;
        // Counts round up and the clip trims the overflow: a width of 20 gives two blocks, the
        // second cut off at x + 20.
        int hMax = (height + 16 - 1) / 16;

        for (int j = 0; j < wMax; ++j)
        {
            for (int k = 0; k < hMax; ++k)
            {
                // The last argument makes drawRGB blend by each pixel's alpha byte.
                graphics.drawRGB(colorBuffer, 0, 16, x + (j << 4), y + (k << 4), 16, 16, true);
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
