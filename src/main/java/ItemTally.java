/*
 * Counts items by key: the keys sit in a Vector, and each count sits at the same index in a short
 * array. increment adds to an entry or creates it, and drops the entry once its count falls to
 * zero or below, shifting later counts down to keep both in step. buildLabels turns the entries
 * into display strings after a title row, filtered by which keys appear in a table of item
 * strings.
 */
import java.util.Vector;

/**
 * 物品统计
 */
public final class ItemTally {
    /**
     * counts[i] belongs to keys.elementAt(i); slots past keys.size() are spare.
     */
    short[] counts;
    final Vector keys;
    private final String title;

    public ItemTally(String keyName) {
        this.counts = new short[128];
        this.keys = new Vector();
        this.title = keyName;
    }

    /**
     * 计数改变
     * @param item 物品名称
     * @param amount 改变数量
     * @return 改变后的物品数量
     */
    public final int increment(Object item, int amount) {
        int index;
        if ((index = keys.indexOf(item)) >= 0) {
            counts[index] += amount;
        } else {
            // Grows the array by 32 slots once every slot is in use, copying the existing counts.
            if (keys.size() >= counts.length) {
                short[] grown = new short[counts.length + 32];
                System.arraycopy(counts, 0, grown, 0, counts.length);
                counts = grown;
            }
            keys.addElement(item);
            counts[index = keys.size() - 1] = (byte)amount;
        }
        short count = counts[index];
        // Removing the entry at zero or below keeps the Vector and the array aligned. Example: an
        // item at 2 incremented by -2 is removed, and 0 is returned.
        if (count <= 0) {
            keys.removeElementAt(index);
            System.arraycopy(counts, index + 1, counts, index, counts.length - index - 1);
        }
        return count;
    }

    /**
     * Row 0 is the title. A key is kept when "name " starts some entry anywhere in items, or
     * always when items is null. Kept keys show as "name  X count". "无" gets no count and is kept
     * only when includeNone is true.
     */
    public final String[] buildLabels(String[][] items, boolean withCount, boolean includeNone) {
        int keysSize = keys.size();
        String[] labels = new String[keysSize + 1];
        int count = 1;
        labels[0] = this.title;

        for (int i = 0; i < keysSize; i++) {
            String label = null;
            if (i >= 0 && i < keys.size()) {

                String name = (String)this.keys.elementAt(i);

                if (name.equals("无")) {
                    label = name;
                } else {
                    label = name + " ";
                }

                // 只保留在 items 中出现过的物品
                boolean listed = false;
                if (items != null) {
                    for (int k = items.length - 1; k >= 0; k--) {
                        if (items[k] != null) {
                            for (int f = items[k].length - 1; f >= 0; f--) {
                                if (items[k][f].startsWith(label)) {
                                    listed = true;
                                    break;
                                }
                            }
                        }

                        if (listed) {
                            break;
                        }
                    }
                } else {
                    listed = true;
                }

                if (listed) {
                    if (!name.equals("无")) {
                        label += " X " + this.counts[i];
                    }
                } else {
                    label = null;
                }

                if (!includeNone && label != null && name.equals("无")) {
                    label = null;
                }
            } else {
                label = null;
            }

            if (label != null) {
                labels[count++] = label;
            }
        }

        // labels was sized for the case where every key is kept; copying the first count entries
        // drops the slots left empty by filtered keys.
        String[] trimmed = new String[count];
        System.arraycopy(labels, 0, trimmed, 0, trimmed.length);
        return trimmed;
    }


}
