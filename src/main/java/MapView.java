/*
 * Scrolls and draws a tile map on a 128-pixel-square screen. loadMap picks and slices a 16-pixel
 * tile sheet, reads the map grid from /map.lib, then runs the map's commands from /msg.lib.
 * moveView and setViewPosition keep the view origin inside the map. paint either draws tiles
 * straight to the screen or keeps a buffer that it shifts and patches at the edges as the view
 * moves. loadMap, paint and setViewPosition are synchronized, so a view change made through
 * setViewPosition cannot land in the middle of a paint.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

    int pixelHeight;
    /**
     * Tiles cut from the sheet in row-major order; a nonzero map byte b, read unsigned, draws
     * tiles[b - 1].
     */
    Image[] tiles;
    private int lastViewX;
    private int lastViewY;
    private int maxViewX;
    byte[][] tileFlags;
    String mapName;
    private int tilesWide;
    private int tilesHigh;
    private int scrollMarginX = 53;
    private int scrollMarginY = 53;
    /**
     * Pairs of one-based tile numbers: [0] is matched against each drawn tile, and [1] replaces it
     * in the normal pass.
     */
    byte[][] tileRules;
    /**
     * Map pixel at the screen's top-left corner; negative when the map is smaller than the screen.
     */
    int viewX;
    int viewY;
    /**
     * Scrolls by dx or dy when the point, with y moved up 12 pixels, lies within 53 pixels of a
     * screen edge and the step stays within 0..maxView. For example, with viewX 100, x 120 and dx
     * 4, 120 is less than 153, so the view moves to 96.
     */
    public final void moveView(int x, int y, int dx, int dy) {
        y -= 12;
        int nx = viewX;
        int ny = viewY;
        if (nx - dx >= 0 && x < nx + scrollMarginX) {
            nx -= dx;
        } else if (nx + dx <= maxViewX && x > 128 - scrollMarginX + nx) {
            nx += dx;
        }
        if (ny - dy >= 0 && y < ny + scrollMarginY) {
            ny -= dy;
        } else if (ny + dy <= maxViewY && y > 128 - scrollMarginY + ny) {
            ny += dy;
        }
        setViewPosition(nx, ny);
    }
    // DirectGraphics transforms for the flipped and rotated variants of a tile
    static final int[] TILE_TRANSFORMS = {8192, 16384, 90, 180, 270};
    /**
     * Draws th rows by tw columns of screen tile cells, starting at cell (sx, sy); cell (0, 0) is
     * the tile under the view's top-left corner, and cells that fall off the map are skipped.
     */
    private void drawTiles(Graphics g, boolean overlay, int sx, int sy, int tw, int th) {
        Image[] tls = tiles;
        byte[][] map = tileMap;
        if (map == null || tls == null) {
            return;
        }
        // Counts the whole tiles scrolled past and the pixel offset into the first tile: viewX 37
        // gives column 2 and a 5-pixel shift left.
        int startCol = viewX / 16;
        int startRow = viewY / 16;
        int x = viewX % 16;
        int y = viewY % 16;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int yMax = sy + th;
        int xMax = sx + tw;
        for (int row = sy; row < yMax; row++) {
            for (int col = sx; col < xMax; col++) {
                int mapCol = col + startCol;
                int mapRow = row + startRow;
                if (mapCol >= 0 && mapCol < map[0].length && mapRow >= 0 && mapRow < map.length) {
                    int tileIndex = (map[mapRow][mapCol] & 0xFF) - 1;
                    if (map[mapRow][mapCol] != 0) {
                        int transform = 0;
                        // Tile numbers from specialTileStart on reuse a base image with a
                        // transform, five numbers per image. With specialTileStart 40 and byte 48,
                        // tileIndex 47 becomes 7, which gives image 1 and variant 2, a 90-degree
                        // rotation.
                        if (tileIndex >= specialTileStart) {
                            tileIndex -= specialTileStart;
                            int group = tileIndex / 5;
                            int variant = tileIndex % 5;
                            transform = TILE_TRANSFORMS[variant];
                            tileIndex = group;
                        }
                        // With overlay set, only tiles matching a rule are drawn; otherwise every tile
                        // is drawn, and a matching rule swaps it for the rule's second tile.
                        boolean draw = !overlay;
                        for (int i = 0; i < tileRules.length; i++) {
                            if (tileIndex != tileRules[i][0] - 1) {
                                continue;
                            }
                            if (overlay) {
                                draw = true;
                            } else {
                                tileIndex = tileRules[i][1] - 1;
                            }
                            break;
                        }
                        if (draw && tileIndex >= 0) {
                            dg.drawImage(tls[tileIndex], col * 16 - x, row * 16 - y, 20, transform);
                        }
                    }
                }
            }
        }
    }
    boolean bufferReady;
    Image mapBuffer;
    /**
     * With vue set, the overlay tiles go straight onto g. Otherwise mapBuffer is rebuilt in full
     * while bufferReady is false, or else shifted by the view change, and then copied to g.
     */
    public final synchronized void paint(Graphics g, boolean vue) {
        if (tileMap == null || tiles == null) {
            return;
        }
        if (vue) {
            this.drawTiles(g, vue, 0, 0, 9, 9);
            return;
        }
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(136, 136);
        }
        if (!bufferReady) {
            lastViewX = viewX;
            lastViewY = viewY;
            Graphics bg = mapBuffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
            drawTiles(bg, vue, 0, 0, 9, 9);
            bufferReady = true;
        } else if (lastViewX != viewX || lastViewY != viewY) {
            int dx = viewX - lastViewX;
            int dy = viewY - lastViewY;
            // Tile columns or rows that the exposed strip can touch, rounded up: a 4-pixel move
            // gives 1 and a 20-pixel move gives 2.
            int tileShiftX = (Math.abs(dx) + 16 - 1) / 16;
            int tileShiftY = (Math.abs(dy) + 16 - 1) / 16;
            lastViewX = viewX;
            lastViewY = viewY;
            Graphics bg = mapBuffer.getGraphics();
            // Moves the old pixels by the opposite of the view change; the strip left uncovered is
            // cleared, then redrawn below.
            bg.copyArea(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), -dx, -dy, 20);
            bg.setColor(0);
            bg.fillRect(dx < 0 ? 0 : 136 - dx, 0, Math.abs(dx), 136);
            bg.fillRect(0, dy < 0 ? 0 : 136 - dy, 136, Math.abs(dy));
            if (dx < 0) {
                drawTiles(bg, vue, 0, 0, tileShiftX, 9);
            } else if (dx > 0) {
                drawTiles(bg, vue, 9 - tileShiftX, 0, tileShiftX, 9);
            }
            if (dy < 0) {
                drawTiles(bg, vue, 0, 0, 9, tileShiftY);
            } else if (dy > 0) {
                drawTiles(bg, vue, 0, 9 - tileShiftY, 9, tileShiftY);
            }
        }
        g.drawImage(mapBuffer, 0, 0, 20);
    }

    /**
     * Returns the unsigned tile byte at column x, row y (0 for an empty cell), or -1 outside the
     * grid; a map must be loaded first.
     */
    public final int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < tileMap[0].length && y < tileMap.length) {
            return tileMap[y][x] & 0xFF;
        }
        return -1;
    }
    static String tileSetName;
    // Bumped on every message load so that an older load stops early
    private static int loadCounter;

    /**
     * Reloads the sheet only when none is loaded or when the new name's first character differs
     * from the previous map's in being a digit. Going from 'a1' to '3x' switches to ychip1.png,
     * while '3x' to '7b' keeps the sheet. The loading screen shows progress after each row of
     * tiles.
     */
    private void loadTileset(String name) {
        int i = -1;
        if (mapName != null) {
            i = mapName.charAt(0) - 48;
        }
        int newKind = name.charAt(0) - 48;
        boolean loadOld = i >= 0 && i <= 9;
        boolean loadNew = newKind >= 0 && newKind <= 9;
        if (tiles == null || loadOld != loadNew) {
            int index = loadNew ? 1 : 0;
            String path = "ychip" + index + ".png";
            tiles = null;
            Image img = GameMidlet.loadImage(path);
            int cols = img.getWidth() / 16;
            int rows = img.getHeight() / 16;
            Image[] loadedChips = new Image[cols * rows];
            int idx = 0;
            GameCanvas.loadingText = "载入地图....";
            GameCanvas.instance.flushDisplay();
            System.gc();
            GameMidlet.maxSteps = loadedChips.length;
            GameMidlet.loaded = true;
            for (int z = 0; z < rows; ++z) {
                for (int x = 0; x < cols; ++x) {
                    loadedChips[idx] = Image.createImage(img, x * 16, z * 16, 16, 16, 0);
                    ++idx;
                }
                GameMidlet.loadedCount = idx;
                GameCanvas.instance.flushDisplay();
            }
            tiles = loadedChips;
            GameMidlet.loaded = false;
            GameCanvas.loadingText = null;
            tileRules = GameMidlet.tiles[index];
            tileFlags = GameMidlet.frames[index];
        }
    }
    private int maxViewY;

    /**
     * loadTileset must run before mapName changes, because it compares against the previous name.
     * Messages run only after the map grid was read.
     */
    public final synchronized void loadMap(GameCanvas lf, String mapPath) {
        loadTileset(mapPath);
        mapName = mapPath;
        if (readMapData(mapPath)) {
            loadMessages(lf, "/msg.lib", mapPath);
        }
    }

    private boolean readMapData(String mapData) {
        int[] actualLength = new int[1];
        InputStream is = GameMidlet.openResource("/map.lib", mapData + ".map", actualLength);
        if (is == null) {
            is = GameMidlet.openResource("/map.lib", mapData.substring(0, mapData.length() - 1) + ".map", actualLength);
        }
        try {
            // The header is three little-endian 16-bit values: the first special tile number, then
            // the width and height in tiles.
            specialTileStart = is.read() | is.read() << 8;
            tilesWide = is.read() | is.read() << 8;
            tilesHigh = is.read() | is.read() << 8;
            pixelWidth = tilesWide * 16;
            pixelHeight = tilesHigh * 16;
            // A map narrower than 128 pixels gets a negative limit that is halved. For 6 tiles, 96
            // - 128 = -32, halved to -16; setViewPosition pins the view there, so the map sits 16
            // pixels in from each side.
            maxViewX = pixelWidth - 128;
            maxViewY = pixelHeight - 128;
            if (maxViewX < 0) {
                maxViewX /= 2;
            }
            if (maxViewY < 0) {
                maxViewY /= 2;
            }
            tileMap = new byte[tilesHigh][tilesWide];
            for (int y = 0; y < tilesHigh; y++) {
                new DataInputStream(is).readFully(tileMap[y]);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }
    int pixelWidth;
    private byte[][] tileMap;
    int specialTileStart;

    /**
     * Runs the map's commands from lib. Its UTF index puts a two-character block number before
     * each ' name.msg'. That many blocks are skipped, each a short record count followed by
     * records of a short length and bytes, and the next block's short count gives the number of
     * UTF commands.
     */
    private static void loadMessages(GameCanvas lf, String lib, String mapName) {
        ++loadCounter;
        int token = loadCounter;
        InputStream is = new Object().getClass().getResourceAsStream(lib);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readShort();
            String index = dis.readUTF();
            int pos = index.indexOf(" " + mapName + ".msg");
            if (pos != -1) {
                String numStr = index.substring(pos - 2, pos).trim();
                int skipCount = Integer.parseInt(numStr);
                dis.readShort();
                for (int i = 0; i < skipCount; ++i) {
                    int records = dis.readShort();
                    for (int j = 0; j < records; ++j) {
                        int len = dis.readShort();
                        dis.skip(len);
                    }
                }
            }
            // A map with no entry in the index runs no commands.
            int n = pos != -1 ? dis.readShort() : 0;
            while (n-- > 0 && token == loadCounter) {
                String cmd = dis.readUTF();
                lf.runCommand(cmd);
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rounds each coordinate toward zero to a multiple of 4, then clamps it to 0..maxView. The
     * upper bound is applied last, so a negative limit wins. For example, (37, 130) with maxViewY
     * 112 becomes (36, 112).
     */
    public final synchronized void setViewPosition(int newx, int newy) {
        newx = newx / 4 * 4;
        newy = newy / 4 * 4;
        if (newx < 0) {
            newx = 0;
        }
        if (newy < 0) {
            newy = 0;
        }
        if (newx > maxViewX) {
            newx = maxViewX;
        }
        if (newy > maxViewY) {
            newy = maxViewY;
        }
        viewX = newx;
        viewY = newy;
    }
}
