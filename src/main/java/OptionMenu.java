/*
 * Draws a nested text menu and moves a selection through it by key code. All menus in a tree share
 * one item table on the root: each row's first string is a path key such as "0" or "0.2", and the
 * remaining strings are labels. The root uses key "0", and choosing row i in a menu with key k
 * opens a submenu for key k.i when such a row exists. handleKey and paint each pass down the chain
 * of open submenus, and choices are reported to the host's onMenuResult.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字选项菜单
 */
public final class OptionMenu {

    private GameScreen host;                           // 游戏逻辑引用

    /**
     * Read once when the class loads, so all menus use GameScreen.smallFont as it was at that
     * time.
     */
    private static Font menuFont = GameScreen.smallFont;      // 字体

    private boolean hasFrame = true;           // 外框标记
    private int frameColor = 4536064;       // 框颜色
    boolean showBackground = true;                // 是否显示背景标记
    private int backgroundColor = 14399488;       // 背景颜色

    int boxWidth;                                 // 菜单宽
    int boxHeight;                                // 菜单长

    private boolean showItemFrames = true;         // 是否显示 items 的边框
    private int itemFrameColor = 4536064;       // items 组件框颜色
    private boolean showItemBackgrounds = true;     // 显示 items 的背景颜色标记
    private int itemBackgroundColor = 6966786;          // items 组件的背景颜色
    private int itemWidth;                                // items 组件宽度
    int lineHeight;                               // 菜单组件高度
    int lineSpacing = 1;                                // 菜单组件之间的间隔

    private int selectedTextColor = 16776960;        // 当前选中 items 组件的颜色
    int selectedIndex;                                // 当前选中 item 组件的索引

    private int textColor = 15658751;                 // items 组件文字颜色
    private boolean closed = false;                           // 菜单关闭标记

    int x;                                        // 菜单位置
    int y;                                        // 菜单位置

    private int maxWidth;                                 // 最长菜单组件的宽度
    private int itemPadding = 16;                         // items 组件 padding
    String title;                                      // 菜单标题

    boolean scrollable = false;               // 菜单滚动标记
    private int scrollTicks;                                // 滚动计步器
    /**
     * Either zero or a negative multiple of lineHeight + lineSpacing; -scrollOffset divided by
     * that step gives the first visible row.
     */
    int scrollOffset;                               // 滚动偏移量
    int maxVisibleItems;                     // 最大显示行数
    /**
     * Row length minus one, which is the number of labels; valid selections run from 0 to
     * lastIndex - 1.
     */
    int lastIndex;                                // 菜单组件数量

    private String prefix;
    OptionMenu submenu;                            // 当前打开的子菜单
    OptionMenu opener;
    /**
     * Every menu in a tree points to the same root, and only the root holds items.
     */
    private OptionMenu root;
    private String[][] items;
    private String[] currentRow;
    int closeKey = -6;                      // 关闭菜单的键值
    private static int KEY_LEFT = -3;
    private static int KEY_RIGHT = -4;

    /**
     * MAIN menu (not child menu)
     * @param title
     * @param host
     */
    public OptionMenu(String title, GameScreen host) {
        this.prefix = "0";
        // A very large value, so a root that is not set to scroll shows every row.
        this.maxVisibleItems = 8388607;
        this.title = title;
        this.host = host;
        root = this;
    }

    /**
     * 子菜单
     * @param key
     * @param owner
     */
    private OptionMenu(String key, OptionMenu owner) {
        // 继承父菜单属性
        hasFrame = owner.hasFrame;
        // Only these style fields are copied. The four box colours keep their defaults in every
        // submenu, and later applyStyle calls on the parent do not reach a submenu that is already
        // open.
        showBackground = owner.showBackground;
        showItemFrames = owner.showItemFrames;
        showItemBackgrounds = owner.showItemBackgrounds;
        selectedTextColor = owner.selectedTextColor;
        lineSpacing = owner.lineSpacing;
        textColor = owner.textColor;
        itemPadding = owner.itemPadding;
        root = owner.root;
        host = owner.host;

        this.prefix = key;
        // The row is looked up from the owner's key and current selection, the same string that
        // handleKey passes in as key.
        currentRow = findItems(new StringBuffer(String.valueOf(owner.prefix)).append(".").append(owner.selectedIndex).toString());
        maxWidth = maxStringWidth(currentRow, menuFont);
        lastIndex = currentRow.length - 1;
        scrollable = owner.scrollable;
        maxVisibleItems = owner.maxVisibleItems;
    }

    /**
     * 更新菜单组件的键值对
     */
    public final void setItemsAt(String[][] items, int x, int y, boolean center) {
        // Replacing the root's table lets every open submenu refresh from it; the loop walks from
        // this menu down through its submenus.
        root.items = items;

        OptionMenu menu = this;
        do {
            // 在根菜单的菜单组中找到相同 str 的 组件
            menu.currentRow = menu.findItems(menu.prefix);
            menu.maxWidth = maxStringWidth(menu.currentRow, menuFont);

            // 如果找不到则跳出
            if (menu.currentRow == null) break;

            // 设置最后一个组件索引
            menu.lastIndex = menu.currentRow.length - 1;
            // Clamps a selection left past the end of a shorter row: a row with one label gives
            // lastIndex 1 and a selection of 0.
            if (menu.selectedIndex >= menu.lastIndex) menu.selectedIndex = menu.lastIndex - 1;
        } while ((menu = menu.submenu) != null);

        // 是否居中
        if (center) x = x - maxWidth / 2 - 6;

        // With center set, x was first moved left by half this menu's widest label plus 6, using
        // the width computed in the loop above.
        this.x = x;
        this.y = y;

    }

    public final void setItems(String[][] items) {
        setItemsAt(items, x, y, false);
    }

    /** 找到某个菜单下的所有组件
     */
    private String[] findItems(String itemName) {
        String[][] allItems = root.items;

        if (allItems != null) {
            for (int i = 0; i < allItems.length; i++) {
                // A row needs a key and at least one label; the first row whose key equals
                // itemName exactly wins.
                if (allItems[i] != null && allItems[i].length > 1 && allItems[i][0] != null && allItems[i][0].compareTo(itemName) == 0)
                    return allItems[i];
            }

            return null;
        }

        return null;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
        g.setColor(color);
        if (fill)  g.fillRoundRect(x, y, w, h, 6, 6);
        else  g.drawRoundRect(x, y, w, h, 6, 6);
    }

    /** 获取键值对数组中最长的那个组件
     */
    private static int maxStringWidth(String[] row, Font font) {
        // 4 is the minimum width; index 0, which holds the key, and null labels are not measured.
        int maxWidth = 4;

        if (row != null) {
            for (int i = row.length - 1; i > 0; i--) {
                if (row[i] == null)  continue;
                int width = font.stringWidth(row[i]);
                if (width > maxWidth) maxWidth = width;
            }
            return maxWidth;
        }
        return maxWidth;
    }

    public final void handleKey(int key) {
        int dir = 0;

        // 如果有子菜单
        if (submenu != null && !submenu.closed) {
            // Keys go to the deepest open submenu. A closed submenu stays attached until this menu
            // handles a key itself, which then detaches it at the end.
            submenu.handleKey(key);

            // 否则使用当前菜单改变selectedIndex
        } else {
            int i = selectedIndex;
            String result = null;
            int steps = 1;

            // Left and right page by 5 rows through the stepping loop below. Up and down change i
            // once here, and the loop then applies scrolling and wrapping with dir 0.
            if (key == KEY_RIGHT) {
                dir = 1;
                steps = 5;
            } else if (key == KEY_LEFT) {
                dir = -1;
                steps = 5;
            } else {
                switch (key) {
                    case -2:     // KEY_DOWN
                    case Canvas.KEY_NUM8:
                        i++;
                        break;

                    case -1:     // KEY_UP
                    case Canvas.KEY_NUM2:
                        i--;
                        break;

                    case -7:
                    case -5:     // KEY_FIRE
                    case Canvas.KEY_NUM5:
                        // The path key of the chosen row: it names the submenu if one exists, and
                        // it is the result reported to the host.
                        String subKey = new StringBuffer(String.valueOf(prefix)).append(".").append(i).toString();
                        String[] subRow = findItems(subKey);
                        if (subRow != null) submenu = new OptionMenu(subKey, this);
                        // getSelectedValue follows a submenu that was just opened, so here it
                        // checks that submenu's first label rather than this row's label.
                        if (getSelectedValue() != null) result = subKey;
                        break;

                    default:
                        // Only the root reports CLOSE; a closed submenu reports nothing and is
                        // dropped by its parent.
                        if (key == closeKey) {
                            closed = true;
                            result = (this == root) ? "CLOSE" : null;
                        } break;
                }
            }

            // 如果是可移动的
            while (steps-- > 0 && lineHeight > 0) {
                // This loop is reached only after paint has set lineHeight; before that, keys do
                // not move the selection. Left and right run the loop five times and move the
                // selection by 5 rows, applying scrolling and wrapping at each step.
                i += dir;
                // Scrollable menus clamp at both ends, so the wrap below never triggers for them.
                // Reaching the bottom visible row scrolls down one step unless it is the last row,
                // and reaching the top visible row scrolls up unless it is row 0. Example: step
                // 21, 5 visible rows, offset 0; selecting row 4 sets the offset to -21, so rows 1
                // to 5 show.
                if (scrollable) {
                    if (i < 0) i = 0;
                    else if (i >= lastIndex) i = lastIndex - 1;
                    if (i != lastIndex - 1 && i == maxVisibleItems - scrollOffset / (lineHeight + lineSpacing) - 1)
                        scrollOffset -= lineHeight + lineSpacing;
                    else if (i != 0 && i == -scrollOffset / (lineHeight + lineSpacing))
                        scrollOffset += lineHeight + lineSpacing;
                    if (scrollOffset > 0) scrollOffset = 0;
                }

                // Menus that do not scroll wrap: moving up from row 0 lands on the last label, and
                // moving past the last label returns to row 0.
                if (i < 0) i = lastIndex - 1;
                if (i >= lastIndex) i = 0;

                selectedIndex = i;
            }

            // 返回结果
            if (result != null) host.onMenuResult(root, result);

            if (submenu != null && submenu.closed) submenu = null;
        }
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while GameCanvas2.checkSeedB() returns true.
        if (GameCanvas2.checkSeedB()) return;

        g.setFont(menuFont);
        paintItems(g, x, y);
    }

    /** 菜单组件绘制
     */
    private void paintItems(Graphics g, int x, int y) {

        // The edge clamp uses boxWidth and boxHeight from the previous paint, since they are
        // recomputed further down.
        if (x + boxWidth > 240) x = 240 - boxWidth;
        if (y + boxHeight > 320) y = 320 - boxHeight;

        this.x = x;
        this.y = y;

        if (!closed) {
            String[] row = currentRow;
            if (row != null && row.length >= 2) {
                int indexCount = lastIndex;

                // 每个组件的高度和宽度
                lineHeight = itemPadding + 4;
                itemWidth = maxWidth + 10;

                // 如果可移动的
                if (scrollable && indexCount > maxVisibleItems) indexCount = maxVisibleItems;

                boxWidth = itemWidth + 4;
                // Row height is itemPadding + 4, which is 20 with the default padding of 16. The
                // box adds 6 pixels, so 3 rows with spacing 1 give 20*3 + 2 + 6 = 68.
                boxHeight = lineHeight * indexCount + (indexCount - 1) * this.lineSpacing + 6;
                if (showBackground) drawBox(g, x, y, boxWidth - 1, boxHeight - 1, backgroundColor, true);
                if (hasFrame) drawBox(g, x, y, boxWidth - 1, boxHeight - 2, frameColor, false);

                // 计算可见的组件范围
                int first = -(scrollOffset / (lineHeight + lineSpacing));
                if (first < 0) first = 0;
                int end = first + maxVisibleItems;
                if (end > lastIndex) end = lastIndex;
                // Shifting y by the negative offset moves earlier rows above the box, so the row
                // at first lands at the top.
                if (scrollable) y += scrollOffset;

                for (int i = first; i < end; i++) {
                    // The vertical term centres the rows in the box; the 6 extra pixels put 3
                    // pixels above row 0.
                    if (showItemBackgrounds) drawBox(g, x + (boxWidth - itemWidth + 1) / 2 + 1, y + (boxHeight - lineHeight * indexCount - (indexCount - 1) * this.lineSpacing + 1) / 2 + 1 + i * lineHeight + i * this.lineSpacing, itemWidth - 2, lineHeight - 2, itemBackgroundColor, true);

                    String label = row[i + 1];
                    // A null label ends the drawing of this menu's rows.
                    if (label == null) break;
                    if (i == selectedIndex)
                        g.setColor(selectedTextColor);
                    else
                        g.setColor(textColor);

                    g.drawString(label, x + (boxWidth + 1) / 2, y + (boxHeight - lineHeight * indexCount - (indexCount - 1) * this.lineSpacing + 1) / 2 + i * lineHeight + i * this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                    if (showItemFrames) drawBox(g, x + (boxWidth - itemWidth + 1) / 2, y + (boxHeight - lineHeight * indexCount - (indexCount - 1) * this.lineSpacing + 1) / 2 + i * lineHeight + i * this.lineSpacing, itemWidth - 1, lineHeight - 1, itemFrameColor, false);
                }
            }
        }

        // The submenu opens beside this box, level with the selected row. y already includes the
        // scroll shift, so the submenu follows the scrolled row.
        if (submenu != null) submenu.paintItems(g, x - 1 + boxWidth, y + selectedIndex * lineHeight + selectedIndex * this.lineSpacing);
    }

    public final String getSelectedValue() {
        if (submenu != null) return submenu.getSelectedValue();
        // Returns the label of the selected row in the deepest open submenu, or null when the
        // index runs past the row.
        if (currentRow == null || selectedIndex + 1 >= currentRow.length) return null;
        return currentRow[selectedIndex + 1];
    }

    public final void applyStyle(int style) {
        // Only style -1 is recognised, a look with no frames or backgrounds; other values change
        // nothing. Submenus copy style when they are created, so this must run before they open.
        switch (style) {
            case -1:
                hasFrame = false;
                showBackground = false;
                showItemFrames = false;
                showItemBackgrounds = false;
                textColor = 15658734;
                selectedTextColor = 16776960;
                lineSpacing = 0;
                itemPadding = 13;
                break;
        }
    }

    public final void setScrollable(boolean enabled, int rows) {
        // Resets the scroll to the top; rows becomes the visible row limit used by paint and
        // handleKey.
        this.scrollable = true;
        scrollTicks = 0;
        scrollOffset = 0;
        maxVisibleItems = rows;
    }
}
