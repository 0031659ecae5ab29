/*
 * Builds a grid of step counts over 16-pixel cells and uses it to steer a mover toward a target,
 * one key direction at a time. prepare must run first: it stores the target and map and calls
 * floodFill. floodFill spreads values outward from the target cell until the mover's cell is
 * reached, then returns the shared scratch grid, or null. nextDirection reads the distances around
 * the mover's cell and heads to a neighbour with a smaller value, steering straight by pixels when
 * no field applies. cellValue gives 0 for cells off the grid, so 0 means off-grid, blocked or not
 * reached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class DistanceField {


    /**
     * Holds the last result of floodFill. It is the same array as scratch, so the next prepare
     * clears and overwrites it; it is null when no path was found within the fill's reach.
     */
    byte[][] distances; // 距离场

    /** 缓存变量
     */
    private byte[][] scratch;
    private int lastDirection;
    private int targetX;
    private int targetY;
    private byte[][] walls;
    private byte[] passable;
    /**
     * The window of the last fill pass, so that the next fill on a same-sized map zeroes only that
     * region instead of the whole buffer.
     */
    private int dirtyRowStart;
    private int dirtyRowEnd;
    private int dirtyColStart;
    private int dirtyColEnd;

    /**
     * 初始化并准备 AI 到指定位置
     */
    public final void prepare(int startX, int startY, int targetX, int targetY, byte[][] wallGrid, byte[] passableTiles) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.walls = wallGrid;
        this.passable = passableTiles;
        // Pixel coordinates become cell indices through a shift by 4, which divides by 16: a mover
        // at 40, 70 is in cell 2, 4.
        this.distances = floodFill(
                startX >> 4,
                startY >> 4,
                targetX >> 4,
                targetY >> 4,
                this.walls, this.passable);
    }
    /**
     * 计算下一步的移动方向
     */
    public final int nextDirection(int x, int y) {
        boolean follow = false;
        byte[][] distField = this.distances;
        int startCellX = x >> 4;
        int startCellY = y >> 4;
        // 0 means the cell is off the field or was not reached; 1 means the mover already stands
        // in the target cell.
        byte currentVal = DistanceField.cellValue(startCellX, startCellY, distField);

        if (currentVal == 1 || currentVal == 0) {
            // Steers straight at the target along the axis with the larger gap, and stops within 4
            // pixels. Example: delta (-10, 3) gives LEFT; delta (2, -3) gives 0, since -3 lies
            // inside the dead zone.
            int deltaX = this.targetX - x;
            int deltaY = this.targetY - y;

            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (deltaX <= -4) {
                    this.lastDirection = Canvas.LEFT;
                } else if (deltaX >= 4) {
                    this.lastDirection = Canvas.RIGHT;
                } else {
                    this.lastDirection = 0;
                }
            } else if (deltaY <= -4) {
                this.lastDirection = Canvas.UP;
            } else if (deltaY >= 4) {
                this.lastDirection = Canvas.DOWN;
            } else {
                this.lastDirection = 0;
            }
        } else if (distField != null) {
            // Any neighbour with a positive but smaller value is one step closer to the target.
            byte leftVal = DistanceField.cellValue(startCellX - 1, startCellY, distField);
            byte rightVal = DistanceField.cellValue(startCellX + 1, startCellY, distField);
            byte upVal = DistanceField.cellValue(startCellX, startCellY - 1, distField);
            byte downVal = DistanceField.cellValue(startCellX, startCellY + 1, distField);
            // Candidates are packed one per byte in the order they are found, which works because
            // the Canvas game action codes fit in 8 bits; count is the number of bytes used.
            // Example: if only right and down are closer, RIGHT goes in byte 0, DOWN in byte 1 and
            // count is 2.
            int directionBits = 0;
            int count = 0;

            if (leftVal > 0 && leftVal < currentVal) {
                count++;
                directionBits = Canvas.LEFT;
            }
            if (rightVal > 0 && rightVal < currentVal) {
                directionBits |= Canvas.RIGHT << (count++ << 3);
            }
            if (upVal > 0 && upVal < currentVal) {
                directionBits |= Canvas.UP << (count++ << 3);
            }
            if (downVal > 0 && downVal < currentVal) {
                directionBits |= Canvas.DOWN << (count++ << 3);
            }

            // Keeping the previous direction while it is still a candidate avoids switching
            // between equal routes on every step.
            if (this.lastDirection != 0) {
                follow = ((directionBits & 0xFF) == this.lastDirection)
                        || ((directionBits >> 8 & 0xFF) == this.lastDirection)
                        || ((directionBits >> 16 & 0xFF) == this.lastDirection)
                        || ((directionBits >>> 24) == this.lastDirection);
            }

            // Otherwise one candidate byte is picked at random; with no candidates, lastDirection
            // stays as it was.
            if (!follow && count > 0) {
                this.lastDirection = directionBits >> (GameScreen.randomInt(0, count - 1) << 3) & 0xFF;
            }

            // 纵向移动时先对齐格子的水平中心，横向移动时先对齐垂直中心
            if (this.lastDirection == Canvas.UP
                    || this.lastDirection == Canvas.DOWN) {
                // x & 15 is the pixel offset inside the cell. Offsets below 5 or above 11 return a
                // sideways correction without changing lastDirection, so vertical travel starts
                // only once the mover is 5..11 pixels from the cell's left edge.
                if ((x & 15) < 5) {
                    return Canvas.RIGHT;
                }
                if ((x & 15) > 11) {
                    return Canvas.LEFT;
                }
            } else if (this.lastDirection == Canvas.LEFT || this.lastDirection == Canvas.RIGHT) {
                if ((y & 15) < 5) {
                    return Canvas.DOWN;
                }
                if ((y & 15) > 11) {
                    return Canvas.UP;
                }
            }
        }

        return this.lastDirection;
    }

    /**
     * Flood Fill算法生成距离场，从终点格向起点格扩散
     */
    private synchronized byte[][] floodFill(int startX, int startY, int endX, int endY, byte[][] blockedCells, byte[] passableTiles) {

        // A null wall grid gives no field, and nextDirection then steers straight at the target.
        if (blockedCells == null) {
            return null;
        }

        int h = blockedCells.length;
        int w = blockedCells[0].length;

        // 初始化或重用距离场缓冲区
        if (this.scratch == null || this.scratch.length != h || this.scratch[0].length != w) {
            this.scratch = new byte[h][w];
        } else {
            for (int i = this.dirtyRowStart; i < this.dirtyRowEnd; i++) {
                for (int j = this.dirtyColStart; j < this.dirtyColEnd; j++) {
                    this.scratch[i][j] = 0;
                }
            }
        }

        byte[][] dist = this.scratch;
        // Only the target cell is clamped into the grid. The start cell is compared as given, so a
        // start outside the grid is never matched, and the fill runs to its limit and returns
        // null.
        int cx = endX >= 0 ? (endX >= w ? w - 1 : endX) : 0;
        int cy = endY >= 0 ? (endY >= h ? h - 1 : endY) : 0;

        // The target cell is seeded with 1, so a value v means v - 1 steps to the target.
        dist[cy][cx] = 1;

        // The loop test runs before the increment, so the body sees d from 2 to 30. Each pass can
        // only set cells to d, which caps the reach at 29 steps.
        for (int d = 1, lim = 30; d++ < lim; ) {
            // The pass window spans rows from cy-d up to but not including cy+d, clamped to the
            // grid; columns follow the same rule.
            int rStart = cy - d;
            int rEnd = cy + d;
            rStart = rStart < 0 ? 0 : rStart;
            rEnd = rEnd > h ? h : rEnd;
            this.dirtyRowStart = rStart;
            this.dirtyRowEnd = rEnd;

            for (int yIter = rStart; yIter < rEnd; yIter++) {
                int cStart = cx - d;
                int cEnd = cx + d;
                cStart = cStart < 0 ? 0 : cStart;
                cEnd = cEnd > w ? w : cEnd;
                this.dirtyColStart = cStart;
                this.dirtyColEnd = cEnd;

                for (int xIter = cStart; xIter < cEnd; xIter++) {
                    // Cells that already hold a value keep it, so each cell is set once, in the
                    // first pass where a neighbour holds d - 1.
                    if (dist[yIter][xIter] == 0) {
                        byte[] passTiles = passableTiles;
                        // Stored tile bytes are 1-based. Ids at or past tileCount fold down: with
                        // tileCount 40, a stored 53 gives id 52, then (52-40)/5 = 2, then 3.
                        int tileId = (blockedCells[yIter][xIter] & 0xff) - 1;

                        // 处理特殊瓦片ID
                        if (tileId >= GameScreen.instance.gameMap.tileCount) {
                            tileId -= GameScreen.instance.gameMap.tileCount;
                            tileId = tileId / 5;
                        }
                        tileId++;

                        boolean walkable = false;
                        // Entry 0 of passableTiles is not compared; ids are matched from entry 1
                        // on.
                        for (int t = 1, tl = passTiles.length; t < tl; t++) {
                            if (tileId == passTiles[t]) {
                                walkable = true;
                                break;
                            }
                        }

                        // 检查动画物体占位
                        if (walkable) {
                            // A walkable cell still counts as blocked when a map object's
                            // bottom-centre pixel falls inside it.
                            Vector obstacles = GameScreen.instance.mapObjects;
                            for (int k = obstacles.size() - 1; k > 0; k--) {
                                AnimatedSprite sprite = (AnimatedSprite) obstacles.elementAt(k);
                                int obsCol = (sprite.worldX + sprite.frameWidth / 2) / 16;
                                int obsRow = (sprite.worldY + sprite.frameHeight) / 16;
                                if (obsCol == xIter && obsRow == yIter) {
                                    walkable = false;
                                    break;
                                }
                            }
                        }

                        // The start cell is filled even when its tile is blocked or occupied,
                        // since the mover itself stands there.
                        if (walkable || (xIter == startX && yIter == startY)) {
                            // 获取周围节点最小距离
                            byte left = DistanceField.cellValue(xIter - 1, yIter, dist);
                            byte right = DistanceField.cellValue(xIter + 1, yIter, dist);
                            byte up = DistanceField.cellValue(xIter, yIter - 1, dist);
                            byte down = DistanceField.cellValue(xIter, yIter + 1, dist);

                            // 255 stands for no filled neighbour; since 255 + 1 never equals d,
                            // the cell stays 0 in this pass.
                            int minDist = 255;
                            if (left > 0) {
                                minDist = Math.min(255, left);
                            }
                            if (right > 0) {
                                minDist = Math.min(minDist, right);
                            }
                            if (up > 0) {
                                minDist = Math.min(minDist, up);
                            }
                            if (down > 0) {
                                minDist = Math.min(minDist, down);
                            }

                            // Only a neighbour holding exactly d - 1 qualifies. Neighbours set to
                            // d earlier in the same pass give d + 1 and are ignored, so each value
                            // is one more than its best neighbour's from earlier passes.
                            if (minDist + 1 == d) {
                                dist[yIter][xIter] = (byte) d;
                            }

                            // Returning as soon as the start cell is set ends the fill early, so
                            // cells beyond the start may stay unfilled.
                            if (xIter == startX && yIter == startY && dist[yIter][xIter] != 0) {
                                return dist; // 找到起点
                            }
                        }
                    }
                }
            }
        }

        // 未找到路径
        return null;
    }

    /**  安全获取距离场值
     */
    private static byte cellValue(int x, int y, byte[][] field) {
        // Collapses a null field, out-of-range cells and unset cells to 0, so callers can probe
        // the neighbours of edge cells without bounds checks.
        return field == null || y < 0 || y >= field.length || x < 0 || x >= field[0].length || field[y][x] == 0 ? 0 : field[y][x];
    }
}
