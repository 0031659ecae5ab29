/*
 * Draws one frame of a horizontal strip image at posX, posY through DirectGraphics, applying a
 * rotation or mirror and clipping to the frame, and skips drawing when bounds puts it outside the
 * 128 by 128 view. A large sprite instead reads packed part codes from the GameMidlet tables and
 * draws each part through one reused child sprite. setImageRegion fixes the frame size and resets
 * the sequence through setFrames; nextFrame and setFrameCode then pick the frame and rotation that
 * paint uses. Static word helpers split space-separated text, which the constructor uses to build
 * the key and argument that commit passes to the owner.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * Transform values for DirectGraphics.drawImage: no change, the three rotations, then the
     * FLIP_HORIZONTAL and FLIP_VERTICAL flags.
     */
    static final int[] ROTATIONS;
    boolean animated;
    private String key;
    private Sprite child;
    public boolean visible;
    private int frameCount;
    Image image;
    private int imageHeight;
    private int imageWidth;
    private int srcWidth;
    private int srcHeight;
    int offsetX;
    int offsetY;
    /**
     * When set, its view origin is used both for culling and for turning world positions into
     * screen positions.
     */
    MapView bounds;
    int[][] cells;
    int cellIndex;
    public String argument;
    int posX;
    int posY;
    private Fighter owner;
    /**
     * Marks a sprite drawn from part codes by paintChain rather than from image; it is culled as a
     * 32 by 32 box whose bottom centre is posX, posY.
     */
    boolean large;
    int frame;
    int sequenceIndex;
    private int rotationIndex;
    String label;
    int frameWidth;
    int frameHeight;
    int[] sequence;
    String text;
    
    /**
     * The first word of s becomes key, and the text after it and one space becomes argument, but
     * only when an owner is given: for buy 3 apples, key is buy and argument is 3 apples.
     */
    public Sprite(final Fighter owner, final String s) {
        this.frameCount = 1;
        this.key = word(s, 0, 1);
        if (owner != null && this.key != null && this.key.length() + 1 < s.length()) {
            this.argument = s.substring(this.key.length() + 1);
        }
        this.owner = owner;
    }
    
    public Sprite() {
        this.frameCount = 1;
    }
    
    public final void paint(final Graphics graphics) {
        if (this.bounds != null) {
            int x = this.posX;
            int y = this.posY;
            int width = this.frameWidth;
            int height = this.frameHeight;
            if (this.large) {
                width = 32;
                x -= 16;
                height = 32;
                y -= 32;
            }
            if (!intersects(x, y, width, height, this.bounds.viewX, this.bounds.viewY, 128, 128)) {
                return;
            }
        }
        if (this.large) {
            this.paintChain(graphics, this.sequence, this.posX, this.posY);
            if (this.animated) {
                this.nextFrame();
            }
            return;
        }
        if (this.image == null) {
            return;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Frames sit side by side, so frame 2 of 16-pixel frames starts 32 pixels right of
        // offsetX.
        int srcX = this.offsetX + this.frame * this.frameWidth;
        int srcY = this.offsetY;
        int clipWidth = this.frameWidth;
        int clipHeight = this.frameHeight;
        final int trans;
        // the source rectangle is mapped into the transformed image's coordinates
        switch (trans = Sprite.ROTATIONS[this.rotationIndex]) {
            case 90: {
                clipWidth = this.frameHeight;
                clipHeight = this.frameWidth;
                final int oldX = srcX;
                srcX = srcY;
                srcY = this.imageWidth - (oldX + this.frameWidth);
                break;
            }
            case 180:
                // With a 64 by 16 image and the 16-pixel frame at x 16, rotating by 180 moves the
                // source to x 32, y 0.
                srcX = this.imageWidth - (srcX + this.frameWidth);
                srcY = this.imageHeight - (srcY + this.frameHeight);
                break;
            case 270: {
                clipWidth = this.frameHeight;
                clipHeight = this.frameWidth;
                final int oldY = srcY;
                srcY = srcX;
                srcX = this.imageHeight - (oldY + this.frameHeight);
                break;
            }
            case 8192:
                srcX = this.imageWidth - (srcX + this.frameWidth);
                break;
            case 16384:
                srcY = this.imageHeight - (srcY + this.frameHeight);
                break;
            default:
                break;
        }
        // The whole transformed image is shifted so the chosen frame lands at posX, posY, and the
        // clip hides every other frame.
        final int drawX = this.posX - srcX;
        final int drawY = this.posY - srcY;
        int x;
        int y;
        if (this.bounds != null) {
            x = -this.bounds.viewX;
            y = -this.bounds.viewY;
        }
        else {
            x = (y = 0);
        }
        graphics.setClip(this.posX + x, this.posY + y, clipWidth, clipHeight);
        directGraphics.drawImage(this.image, drawX + x, drawY + y, 20, trans);
        graphics.setClip(0, 0, 128, 128);
    }
    
    /**
     * Draws the parts of the current sequence entry, each centred on x plus dx, y plus dy. The
     * child is created once, takes this sprite's bounds only then, and is reset for each part and
     * painted through the normal path.
     */
    private void paintChain(final Graphics graphics, final int[] codes, final int x, final int y) {
        if (this.child == null) {
            (this.child = new Sprite()).bounds = this.bounds;
        }
        int[] parts;
        // a set high bit refers to a list of parts in spriteRefs
        if (((parts = new int[] { codes[this.sequenceIndex / 1] })[0] & Integer.MIN_VALUE) != 0x0) {
            parts = GameMidlet.spriteRefs[parts[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < parts.length; ++i) {
            // A part packs an 11-bit id in bits 20 to 30 and two 10-bit offsets biased by 512, so
            // a field of 520 gives +8 and one of 500 gives -12.
            final int partId = parts[i] >> 20 & 0x7FF;
            final int dx = (parts[i] >> 10 & 0x3FF) - 512;
            final int dy = (parts[i] & 0x3FF) - 512;
            final int entry = partId << 1;
            // spriteIndex holds two ints per part: image index and source offsets biased by 2048,
            // then rotation index, width and height.
            final int imageIndex = GameMidlet.spriteIndex[entry] >> 24 & 0xFF;
            this.child.image = GameMidlet.images[imageIndex];
            if (this.child.image == null) {
                // A missing image ends the whole chain, so later parts are not drawn either.
                return;
            }
            this.child.offsetX = (GameMidlet.spriteIndex[entry] >> 12 & 0xFFF) - 2048;
            this.child.offsetY = (GameMidlet.spriteIndex[entry] & 0xFFF) - 2048;
            this.child.srcWidth = GameMidlet.spriteIndex[entry + 1] >> 12 & 0xFFF;
            this.child.srcHeight = GameMidlet.spriteIndex[entry + 1] & 0xFFF;
            this.child.frameWidth = this.child.srcWidth;
            this.child.frameHeight = this.child.srcHeight;
            this.child.imageWidth = this.child.image.getWidth();
            this.child.imageHeight = this.child.image.getHeight();
            this.child.rotationIndex = GameMidlet.spriteIndex[entry + 1] >> 24 & 0xFF;
            this.child.setPosition(x + dx - (this.child.srcWidth >> 1), y + dy - (this.child.srcHeight >> 1));
            this.child.paint(graphics);
        }
    }
    
    /**
     * Returns s after its first count spaces, so a b c with count 1 gives b c, or null when s is
     * null or has too few spaces.
     */
    public static String skipWords(final String s, final int count) {
        if (s == null) {
            return null;
        }
        int i = 0;
        int start = 0;
        while (i < count) {
            if ((start = s.indexOf(" ", start)) == -1) {
                return null;
            }
            ++start;
            ++i;
        }
        return s.substring(start);
    }
    
    /**
     * Returns count consecutive words from word index on, without outer separators: a b c with
     * index 1 and count 2 gives b c. It gives null for bad arguments, too few separators, or when
     * words run out before count.
     */
    public static String wordRange(final String s, final int index, final int count, final String separator) {
        if (index >= 0 && count > 0 && s != null) {
            int start = 0;
            for (int i = 0; i < index; ++i) {
                if ((start = s.indexOf(separator, start + 1) + 1) == 0) {
                    return null;
                }
            }
            int end = start;
            for (int j = 0; j < count; ++j) {
                final int next;
                if ((next = s.indexOf(separator, end + 1)) == -1) {
                    if (end == s.length()) {
                        return null;
                    }
                    end = s.length();
                }
                else {
                    end = next;
                }
            }
            return s.substring(start, end);
        }
        return null;
    }
    
    public static String word(final String s, final int index, final int count) {
        return wordRange(s, index, count, " ");
    }
    
    /**
     * Only a sprite built with an owner can commit, since owner is otherwise null.
     */
    public void commit() {
        this.owner.handleMessage(this, this.key, this.argument);
    }
    
    public final void setImage(final Image image, final int frameCount) {
        this.setImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), frameCount);
    }
    
    public final void setImageRegion(final Image image, final int offsetX, final int offsetY, final int srcWidth, final int srcHeight, final int frameCount) {
        if ((this.image = image) == null) {
            return;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.frameCount = frameCount;
        // A 64-pixel strip with 4 frames gives 16-pixel frames; frameCount must not be zero.
        this.frameWidth = this.srcWidth / this.frameCount;
        this.frameHeight = this.srcHeight;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        // Resets to the default sequence 0..frameCount-1.
        this.setFrames(null);
    }
    
    public final int nextFrame() {
        final Sprite sprite = this;
        // Wraps after the last entry, so a three-entry sequence plays 0, 1, 2, 0; a sequence must
        // already be set.
        final int next = (this.sequenceIndex + 1 < this.sequence.length * 1) ? (this.sequenceIndex + 1) : 0;
        sprite.sequenceIndex = next;
        this.setFrameCode(this.sequence[this.sequenceIndex / 1]);
        return this.frame;
    }
    
    // low byte is the frame, bits 16-23 index ROTATIONS
    public final void setFrameCode(final int code) {
        this.frame = (code & 0xFF);
        this.rotationIndex = (code >> 16 & 0xFF);
    }
    
    public final void setFrames(int[] sequence) {
        // Passing the current array again keeps the position, so calling this every tick does not
        // restart the animation.
        if (sequence != null && this.sequence == sequence) {
            return;
        }
        if (sequence == null) {
            sequence = new int[this.frameCount];
            for (int i = 0; i < sequence.length; ++i) {
                sequence[i] = i;
            }
        }
        this.sequenceIndex = 0;
        this.sequence = (sequence);
        this.setFrameCode(this.sequence[this.sequenceIndex]);
    }
    
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    public static boolean intersects(final int x, final int y, final int width, final int height, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        // Edges that only touch do not count, since all four tests are strict: a box at x 128
        // misses a view that ends at 128.
        return x + width > areaX && y + height > areaY && x < areaX + areaWidth && y < areaY + areaHeight;
    }
    
    static {
        ROTATIONS = new int[] { 0, 90, 180, 270, 8192, 16384 };
    }
}
