/*
 * Draws one animation frame of a sprite sheet. Normally that frame is one cell cut from one image;
 * when centered is set, it is a group of parts looked up in GameCanvas2's tables and drawn through
 * a reusable child sprite. setFrameGrid or setImage must run first to fix the cell size and build
 * the default frame list. frames then holds packed frame codes that nextFrame steps through and
 * setFrameCode unpacks into currentFrame and transform. paint culls against the camera's 240x320
 * view, then clips to one cell and draws the whole image offset so the chosen cell lands at
 * worldX, worldY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    /**
     * When non-null, paint culls the sprite against this camera and draws it shifted by cameraX
     * and cameraY; when null, the sprite is drawn at its world coordinates unchanged.
     */
    TileMap camera;
    private Image image;
    private int srcX;        // source of xy
    int srcY;        // source of xy
    private int totalWidth;  // total image width
    private int cellHeight;  // total image height

    private int imageWidth;  // 实际图片宽度
    private int imageHeight; // 实际图片高度
    private int currentFrame;   // 当前帧
    int frameWidth;    // 每帧的宽
    int frameHeight;   // 每帧的长

    /**
     * Counts half-frame steps: the entry shown is frames[frameCursor / FRAME_STRIDE], so each
     * frame code stays for two nextFrame calls.
     */
    int frameCursor;         // 帧进度光标 位移(2)幅度

    private int[] frames;       // 所有帧数组
    private int defaultFrameCount = 1; // 默认帧数

    boolean animate;         //  动画标记
    int worldX;        // 精灵位置
    int worldY;        // 精灵位置

    /**
     * When set, worldX, worldY is the anchor for composite drawing. Culling treats the sprite as a
     * 32x32 box whose bottom centre sits there, and each frames entry describes parts rather than
     * a single cell.
     */
    boolean centered;        // 组合精灵标记
    private AnimatedSprite subSprite; //  子精灵
    int[][] frameTable;
    String tag;
    String label;            // 精灵标签
    int facing;
    private int transform;           //  精灵变换标记

    private static int FRAME_STRIDE = 2;       // 每帧的步幅
    /**
     * Maps the transform byte of a frame code to the mode used by the switch in paint and passed
     * to the renderer. Index 0 gives 0, which matches no case, so the source rectangle is left as
     * is. Transform values must stay within 0..5, the table's range.
     */
    private static int[] TRANSFORM_TABLE;

    static {
        int[] array = new int[6];
        array[1] = 6;
        array[2] = 3;
        array[3] = 5;
        array[4] = 2;
        array[5] = 1;
        TRANSFORM_TABLE = array;
    }

    /**
     * A null image returns right after being stored, leaving the old grid and frames in place. The
     * frame width is totalWidth / defaultFrameCount, so 96 and 6 give 16-pixel frames;
     * defaultFrameCount must be non-zero since it divides the width.
     */
    public final void setFrameGrid(Image image, int srcX, int srcY, int totalWidth, int cellHeight, int defaultFrameCount) {
        this.image = image;
        if (this.image == null)
            return;
        this.srcX = 0;
        this.srcY = 0;
        this.totalWidth = totalWidth;
        this.cellHeight = cellHeight;
        this.defaultFrameCount = defaultFrameCount;
        this.frameWidth = this.totalWidth / this.defaultFrameCount;
        this.frameHeight = this.cellHeight;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        // Restarts the animation at the first default frame, so a new grid never keeps a cursor
        // from the old one.
        setFrames(null);
    }

    public final void setImage(Image image, int defaultFrameCount) {
        setFrameGrid(image, 0, 0, image.getWidth(), image.getHeight(), defaultFrameCount);
    }

    /**
     * The low 8 bits pick the cell column and bits 16 to 23 pick the TRANSFORM_TABLE index.
     * Example: 0x20003 gives cell 3 with transform 2.
     */
    public final void setFrameCode(int frameCode) {
        this.currentFrame = frameCode & 255;
        this.transform = frameCode >> 16 & 255;
    }

    /**
     * 精灵下一帧
     * @return : 当前帧
     */
    public final int nextFrame() {
        // With 3 frames the cursor runs 0..5 and wraps from 5 back to 0, showing entries
        // 0,0,1,1,2,2.
        if (frameCursor + 1 < frames.length * FRAME_STRIDE) {
            ++frameCursor;
        } else {
            frameCursor = 0;
        }
        setFrameCode(frames[frameCursor / FRAME_STRIDE]);
        return currentFrame;
    }
    /**
     * 设置帧数组
     * @param frames :帧数组
     */
    public final void setFrames(int[] frames) {
        // Passing the same array keeps the cursor, so the animation does not restart. A null list
        // always builds the default frames.
        if (frames != null && this.frames == frames) return;

        if (frames == null) {
            frames = new int[defaultFrameCount];
            for (int i = 0; i < frames.length; i++) frames[i] = i;
        }
        // Resetting the cursor before applying the first code keeps frameCursor within the new
        // array's length.
        frameCursor = 0;
        this.frames = frames;
        setFrameCode(this.frames[frameCursor]);
    }
    /**
     * 设置位置
     * @param x : x
     * @param y : y
     */
    public final void setPosition(int x, int y) {
        worldX = x;
        worldY = y;
    }

    /**
     * 是否相交
     * @param x1 : x1
     * @param y1 : y1
     * @param w1 : 宽1
     * @param h1 : 长1
     * @param x2 : x2
     * @param y2 : y2
     * @param w2 : 宽2
     * @param h2 : 长2
     * @return : isIntersect
     */
    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // Edges are exclusive: boxes that only touch, such as x1=0, w1=16 and x2=16, do not
        // intersect.
        if ((x1 + w1 > x2) && (y1 + h1 > y2)
                && (x1 < x2 + w2) && (y1 < y2 + h2))
            return true;

        return false;
    }

    /**
     * Culling comes first, so a sprite outside the view returns before any drawing; for a
     * composite sprite this also means its animation does not advance while culled.
     */
    public void paint(Graphics graphics) {
        if (this.camera != null) {
            int spriteX = this.worldX;
            int spriteY = this.worldY;
            int spriteWidth = this.frameWidth;
            int spriteHeight = this.frameHeight;
            int cameraX;
            int cameraY;

            if (this.centered) {
                cameraX = 32;
                cameraY = 32;
                spriteX -= 16;
                spriteY -= 32;
                spriteWidth = cameraX;
                spriteHeight = cameraY;
            }

            cameraX = this.camera.cameraX;
            cameraY = this.camera.cameraY;
            // The view is taken as a 240x320 rectangle at the camera's position.
            if(!intersects(spriteX, spriteY, spriteWidth, spriteHeight, cameraX, cameraY, 240, 320)) {
                return;
            }
        }

        if (this.centered) {
            int baseX = this.worldX;
            int baseY = this.worldY;
            // The child sprite is created once and reused for every part; it takes this camera, so
            // each part is culled and shifted on its own.
            if (this.subSprite == null) {
                this.subSprite = new AnimatedSprite();
                this.subSprite.camera = this.camera;
            }

            // Without the top bit, the frame entry is itself the only part of the frame.
            int[] parts = new int[]{frames[this.frameCursor / FRAME_STRIDE]};
            // 最高位为 1 时引用共享的部件列表
            if (parts[0] >> 31 != 0) {
                parts = GameCanvas2.sharedIndices[parts[0] & 2147483647];
            }

            for (int p = 0; p < parts.length; ++p) {
                // Each part packs an 11-bit index in bits 20 to 30, doubled because indexTable
                // stores two ints per entry, and x, y offsets of 10 bits each, biased by 512.
                // Example: index 3, x field 520 and y field 500 give entry 6, partX 8 and partY
                // -12.
                int entry = ((parts[p] >> 20) & 2047) << 1;
                int partX = ((parts[p] >> 10) & 1023) - 512;
                int partY = (parts[p] & 1023) - 512;
                // The top byte of the first word selects the image; a missing image stops drawing
                // the remaining parts of this frame.
                this.subSprite.image = GameCanvas2.images[GameCanvas2.indexTable[entry] >>> 24];
                if(this.subSprite.image == null) {
                    break;
                }

                // Source x and y are 12-bit fields biased by 2048. The second word holds the width
                // in bits 12 to 23, the height in bits 0 to 11 and the transform index in its top
                // byte.
                this.subSprite.srcX = (GameCanvas2.indexTable[entry] >> 12 & 4095) - 2048;
                this.subSprite.srcY = (GameCanvas2.indexTable[entry] & 4095) - 2048;
                this.subSprite.totalWidth = GameCanvas2.indexTable[entry + 1] >> 12 & 4095;
                this.subSprite.cellHeight = GameCanvas2.indexTable[entry + 1] & 4095;
                this.subSprite.frameWidth = this.subSprite.totalWidth;
                this.subSprite.frameHeight = this.subSprite.cellHeight;
                this.subSprite.imageWidth = this.subSprite.image.getWidth();
                this.subSprite.imageHeight = this.subSprite.image.getHeight();
                this.subSprite.transform = GameCanvas2.indexTable[entry + 1] >>> 24;
                // Centres the part on the anchor plus its offset: a 16x24 part at offset 8, -12
                // from anchor 100, 200 is placed at 100, 176.
                this.subSprite.setPosition(baseX + partX - (this.subSprite.totalWidth >> 1), baseY + partY - (this.subSprite.cellHeight >> 1));
                this.subSprite.paint(graphics);
            }
            // Advances once per paint, after all parts are drawn.
            if (this.animate) nextFrame();

            return;
        }

        if (this.image == null) return;

        Renderer renderer = RenderHelper.getRenderer(graphics);
        int rotatedWidth = this.frameWidth;
        int rotatedHeight = this.frameHeight;
        int rotatedX = this.currentFrame;
        // Cells lie side by side, so column 2 of 16-wide frames starts at srcX + 32.
        int frameX = this.srcX + rotatedX * frameWidth;
        int rotatedY = this.srcY;
        int transformMode = TRANSFORM_TABLE[this.transform];

        // 需要旋转 或水平镜像
        switch (transformMode) {
            // Each case recomputes the cell's source rectangle in the transformed image. Mirrored
            // axes are measured from the opposite edge, and cases 5 and 6 swap width and height
            // and exchange the axes.
            case 1:
                rotatedY = this.imageHeight - (rotatedY + this.frameHeight);
                break;
            case 2:
                frameX = this.imageWidth - (frameX + this.frameWidth);
                break;
            case 3:
                frameX = this.imageWidth - (frameX + this.frameWidth);
                rotatedY = this.imageHeight - (rotatedY + this.frameHeight);
                break;
            case 5:
                rotatedWidth = this.frameHeight;
                rotatedHeight = this.frameWidth;
                int oldY = rotatedY;
                rotatedY = frameX;
                frameX = this.imageHeight - (oldY + this.frameHeight);
                break;
            case 6:
                rotatedWidth = this.frameHeight;
                rotatedHeight = this.frameWidth;
                int oldX = frameX;
                frameX = rotatedY;
                rotatedY = this.imageWidth - (oldX + this.frameWidth);
                break;
        }
        // Placing the whole image at worldX - frameX puts the chosen cell's top-left exactly on
        // worldX, worldY; the clip set below hides the rest of the image.
        int xOffset = this.worldX - frameX;
        int yOffset = this.worldY - rotatedY;
        rotatedX = 0;
        rotatedY = 0;

        // rotatedX and rotatedY are reused here as the camera shift.
        if (this.camera != null) {
            rotatedX = -this.camera.cameraX;
            rotatedY = -this.camera.cameraY;
        }

        // The clip uses the rotated cell size. It is reset to the full 240x320 area afterwards so
        // that later drawing is not cut.
        graphics.setClip(this.worldX + rotatedX, this.worldY + rotatedY, rotatedWidth, rotatedHeight);
        renderer.drawImage(this.image, xOffset + rotatedX, yOffset + rotatedY, Graphics.LEFT | Graphics.TOP, transformMode);
        graphics.setClip(0, 0, 240, 320);
    }
}
