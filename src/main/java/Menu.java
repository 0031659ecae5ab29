/*
 * Shows a cascading popup menu on a 128-pixel-square screen and turns key presses into selections.
 * Every menu in the cascade reads rows from the root's table, where row[0] is a key and the rest
 * are the items. The root's key is '0', and the submenu under item i of menu k has key k + '.' +
 * i. paint draws each open submenu beside its parent's selected row, and handleKey routes each key
 * to the deepest open menu. Choices reach the owning GameCanvas through onMenuSelect, with the
 * root and either the chosen key or 'CLOSE'.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {

    private int rowColor = 0x6A4E02;
    private int selectedColor = 0xFFFF00;
    private int textColor = 0xEEEEFF;
    private int lineSpacing = 1;
    private String menuKey = "0";
    private String[][] menuTable;
    private String[] currentItems;
    private int itemWidth;
    private int maxTextWidth;
    private int rowHeight;
    private int rowCount;
    int selectedIndex;
    private int scrollOffsetX;
    private int scrollOffsetY;
    static final Font FONT;
    /**
     * Rows drawn at once when scrollable; the default is large enough to show every row.
     */
    private int visibleRows = 0x7FFFFF;
    private int posX;
    private int posY;
    private int boxWidth;
    private int boxHeight;
    private final Menu root;
    private boolean showBorder = true;
    private int borderColor=0x453700;
    private int shadowColor=0xDBB800;
    private int rowBorderColor=0x453700;
    boolean showShadow = true;
    private boolean showRowBorder = true;
    private boolean showRows = true;
    private boolean closed = false;
    private boolean scrollable = false;
    private int rowInset = 13;
    /**
     * Copies the parent's look as it is now, so later theme changes to the parent do not reach
     * this submenu. The items come from the parent's key and selected index, which match key when
     * handleKey creates the submenu; the caller checks that the row exists.
     */
    private Menu(String key, Menu parent) {
        this.showBorder = parent.showBorder;
        this.showShadow = parent.showShadow;
        this.showRowBorder = parent.showRowBorder;
        this.showRows = parent.showRows;
        this.selectedColor = parent.selectedColor;
        this.lineSpacing = parent.lineSpacing;
        this.textColor = parent.textColor;
        this.rowInset = parent.rowInset;
        this.root = parent.root;
        this.screen = parent.screen;
        this.menuKey = key;
        this.currentItems = parent.findItems(parent.menuKey + "." + parent.selectedIndex);
        this.maxTextWidth = measureMaxWidth(this.currentItems, FONT);
        this.rowCount = this.currentItems.length - 1;
        this.scrollable = parent.scrollable;
        this.visibleRows = parent.visibleRows;
    }

    public Menu(String name, GameCanvas owner) {
        this.name = name;
        this.screen = owner;
        this.root = this;
    }

    public final void paint(Graphics g) {
        g.setFont(FONT);
        this.paintAt(g, this.posX, this.posY);
    }

    /**
     * The clamp uses the box size from the previous paint, because paintItems recomputes it
     * afterwards. The submenu overlaps this box by one pixel, level with the selected row.
     */
    private void paintAt(Graphics g, int x, int y) {
        if (x + this.boxWidth > 128) {
            x = 128 - this.boxWidth;
        }
        if (y + this.boxHeight > 128) {
            y = 128 - this.boxHeight;
        }
        this.posX = x;
        this.posY = y;
        if (!this.closed) {
            this.paintItems(g, this.currentItems, x, y);
        }
        if (this.submenu != null) {
            int subX = x - 1 + this.boxWidth;
            int subY = y + (this.scrollable ? this.scrollOffsetY : 0) + this.selectedIndex * this.rowHeight + this.selectedIndex * this.lineSpacing;
            this.submenu.paintAt(g, subX, subY);
        }
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int color, boolean fill) {
        g.setColor(color);
        if (fill) {
            g.fillRoundRect(x, y, width, height, 6, 6);
        } else {
            g.drawRoundRect(x, y, width, height, 6, 6);
        }
    }

    /**
     * With default settings a row is 17 pixels high and rows sit 18 apart, so three rows need a
     * box 17*3 + 2 + 6 = 59 pixels high.
     */
    private void paintItems(Graphics g, String[] items, int x, int y) {
        if (items == null || items.length < 2) {
            return;
        }
        int rows = this.rowCount;
        this.rowHeight = this.rowInset + 4;
        this.itemWidth = this.maxTextWidth + 10;
        int startX = x;
        int startY = y;
        if (this.scrollable && rows > this.visibleRows) {
            rows = this.visibleRows;
        }
        this.boxWidth = this.itemWidth + 4;
        this.boxHeight = this.rowHeight * rows + (rows - 1) * this.lineSpacing + 6;
        if (this.showShadow) {
            drawBox(g, startX, startY, this.boxWidth - 1, this.boxHeight - 1, this.shadowColor, true);
        }
        if (this.showBorder) {
            drawBox(g, startX, startY, this.boxWidth - 1, this.boxHeight - 2, this.borderColor, false);
        }
        // scrollOffsetY is 0 or a negative multiple of the row step. At -36 with a step of 18,
        // drawing starts at row 2, and adding the offset to startY puts that row at the top.
        int from = -(this.scrollOffsetY / (this.rowHeight + this.lineSpacing));
        if (from < 0) {
            from = 0;
        }
        int to = from + this.visibleRows;
        if (to > this.rowCount) {
            to = this.rowCount;
        }
        if (this.scrollable) {
            startX += this.scrollOffsetX;
            startY += this.scrollOffsetY;
        }
        for (int i = from; i < to; ++i) {
            int yOff;
            String item;
            if (this.showRows) {
                yOff = (this.boxHeight - this.rowHeight * rows - (rows - 1) * this.lineSpacing + 1) / 2 + 1 + i * this.rowHeight + i * this.lineSpacing;
                drawBox(g, startX + ((this.boxWidth - this.itemWidth + 1) / 2 + 1), startY + yOff, this.itemWidth - 2, this.rowHeight - 2, this.rowColor, true);
            }
            item = items[i + 1];
            if (item == null) {
                return;
            }
            g.setColor(i == this.selectedIndex ? this.selectedColor : this.textColor);
            yOff = (this.boxHeight - this.rowHeight * rows - (rows - 1) * this.lineSpacing + 1) / 2 + i * this.rowHeight + i * this.lineSpacing;
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the text in the box.
            g.drawString(item, startX + (this.boxWidth + 1) / 2, startY + yOff + 1, 17);
            if (this.showRowBorder) {
                drawBox(g, startX + (this.boxWidth - this.itemWidth + 1) / 2, startY + yOff, this.itemWidth - 1, this.rowHeight - 1, this.rowBorderColor, false);
            }
        }
    }

    /**
     * Reports the selection of the deepest open submenu, or null when the index is past the items.
     */
    public final String getSelectedItem() {
        if (this.submenu != null) {
            return this.submenu.getSelectedItem();
        }
        if (this.currentItems != null && this.selectedIndex + 1 < this.currentItems.length) {
            return this.currentItems[this.selectedIndex + 1];
        }
        return null;
    }

    /**
     * Searches only the root's table, so every menu in a cascade shares it; rows with no items do
     * not match.
     */
    private String[] findItems(String key) {
        String[][] table;
        if ((table = this.root.menuTable) != null) {
            for (int i = 0; i < table.length; ++i) {
                if (table[i] != null && table[i].length > 1 && table[i][0] != null && table[i][0].compareTo(key) == 0) {
                    return table[i];
                }
            }
        }
        return null;
    }

    public final void show(String[][] items) {
        this.showAt(items, this.posX, this.posY, false);
    }

    /**
     * Refreshes items and widths down the open submenu chain, stopping at the first key with no
     * row. centerX shifts x left by half the widest text plus 6, about half the box, which is that
     * width plus 14.
     */
    public final void showAt(String[][] table, int x, int y, boolean centerX) {
        this.root.menuTable = table;
        Menu m = this;
        while (m != null) {
            m.currentItems = m.findItems(m.menuKey);
            m.maxTextWidth = measureMaxWidth(m.currentItems, FONT);
            if (m.currentItems == null) {
                break;
            }
            m.rowCount = m.currentItems.length - 1;
            // Each menu's selection is kept inside its row count.
            if (m.selectedIndex >= m.rowCount) {
                m.selectedIndex = m.rowCount - 1;
            }
            m = m.submenu;
        }
        if (centerX) {
            x -= this.maxTextWidth / 2 + 6;
        }
        this.posX = x;
        this.posY = y;
    }
    int closeKey = -7;
    private static int upKey = -3;
    private static int downKey = -4;

    public final void handleKey(int key) {
        if (this.submenu != null && !this.submenu.closed) {
            this.submenu.handleKey(key);
            return;
        }
        // Up and down change cursor directly and leave dir at 0, so the loop below runs once only
        // to wrap or clamp. The page keys move one row per pass, so each step gets its own scroll
        // check.
        int cursor = this.selectedIndex;
        String selectedAction = null;
        int steps = 1;
        int dir = 0;
        // the page keys move the cursor five rows at once
        if (key == downKey) {
            dir = 1;
            steps = 5;
        } else if (key == upKey) {
            dir = -1;
            steps = 5;
        } else {
            // Codes 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5.
            switch (key) {
                case -1:
                case 50:
                    --cursor;
                    break;
                case -2:
                case 56:
                    ++cursor;
                    break;
                case -6:
                case -5:
                case 53: {
                    // Opens the submenu stored under this row's key if one exists. It reports that
                    // key as the action when getSelectedItem, which now looks into any new
                    // submenu, is non-null.
                    String subKey = this.menuKey + "." + cursor;
                    String[] subItems = this.findItems(subKey);
                    if (subItems != null) {
                        this.submenu = new Menu(subKey, this);
                    }
                    if (this.getSelectedItem() == null) break;
                    selectedAction = subKey;
                    break;
                }
                default:
                    if (key != this.closeKey) break;
                    this.closed = true;
                    if (this != this.root) break;
                    selectedAction = "CLOSE";
            }
        }
        // Nothing moves until paintItems has set rowHeight, so a menu that was never painted keeps
        // its selection.
        while (steps-- > 0 && this.rowHeight > 0) {
            cursor += dir;
            if (this.scrollable) {
                // A scrollable list stops at its ends. Reaching the last visible row scrolls one
                // step down unless it is the final row, and reaching the first visible row scrolls
                // up unless it is row 0.
                if (cursor < 0) {
                    cursor = 0;
                } else if (cursor >= this.rowCount) {
                    cursor = this.rowCount - 1;
                }
                if (cursor != this.rowCount - 1 && cursor == this.visibleRows - this.scrollOffsetY / (this.rowHeight + this.lineSpacing) - 1) {
                    this.scrollOffsetY -= this.rowHeight + this.lineSpacing;
                } else if (cursor != 0 && cursor == -this.scrollOffsetY / (this.rowHeight + this.lineSpacing)) {
                    this.scrollOffsetY += this.rowHeight + this.lineSpacing;
                }
                if (this.scrollOffsetY > 0) {
                    this.scrollOffsetY = 0;
                }
            }
            // Non-scrollable lists wrap: with 4 rows, moving down from row 3 gives 4, which
            // becomes 0.
            if (cursor < 0) {
                cursor = this.rowCount - 1;
            }
            if (cursor >= this.rowCount) {
                cursor = 0;
            }
            this.selectedIndex = cursor;
        }
        if (selectedAction != null) {
            this.screen.onMenuSelect(this.root, selectedAction);
        }
        // A submenu that closed itself during this key is dropped after the action was reported,
        // so the next paint and key go to this menu.
        if (this.submenu != null && this.submenu.closed) {
            this.submenu = null;
        }
    }

    /**
     * Returns the widest non-null item in pixels, skipping entry 0, which is the key. The result
     * is at least 4, including for null.
     */
    private static int measureMaxWidth(String[] items, Font font) {
        int width = 4;
        if (items != null) {
            for (int i = items.length - 1; i > 0; --i) {
                int w;
                if (items[i] == null || !((w = font.stringWidth(items[i])) > width)) continue;
                width = w;
            }
        }
        return width;
    }
    GameCanvas screen;
    Menu parentMenu;
    Menu submenu;
    String name;

    public final void setScrollable(boolean yes, int rows) {
        this.scrollable = yes;
        this.scrollOffsetX = 0;
        this.scrollOffsetY = 0;
        this.visibleRows = rows;
    }

    /**
     * Only -1 changes anything: rows become text-only with no boxes and no spacing, and are 14
     * pixels high.
     */
    public final void applyDarkTheme(int i) {
        switch (i) {
            case -1:
                this.showShadow = false;
                this.showBorder = false;
                this.showRows = false;
                this.showRowBorder = false;
                this.textColor = 0xEEEEEE;
                this.selectedColor = 0xFFFF00;
                this.lineSpacing = 0;
                this.rowInset = 10;
        }
    }

    static {
        // FONT takes the value of GameCanvas.menuFont once, when this class is first initialized.
        FONT = GameCanvas.menuFont;
    }
}
