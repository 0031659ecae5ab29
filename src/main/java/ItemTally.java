import java.util.Vector;

/**
 * 物品统计
 */
public final class ItemTally {
    /**
     * counts[i] belongs to keys[i]. Removals shift both together to keep them aligned.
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
     * @param object 物品名称
     * @param number 改变数量
     * @return 改变后的物品数量
     */
    public final int increment(Object object, int number) {
        int index;
        if ((index = keys.indexOf(object)) >= 0) {
            counts[index] += number;
        } else {
            // Once full, the count array grows by 32 entries.
            if (keys.size() >= counts.length) {
                short[] counts2 = new short[counts.length + 32];
                System.arraycopy(counts, 0, counts2, 0, counts.length);
                counts = counts2;
            }
            keys.addElement(object);
            // The first amount passes through a byte cast, so 200 is stored as -56.
            counts[index = keys.size() - 1] = (byte)number;
        }
        short count = counts[index];
        // A count at or below zero removes the entry. The value returned is the count from before
        // removal.
        if (count <= 0) {
            keys.removeElementAt(index);
            System.arraycopy(counts, index + 1, counts, index, counts.length - index - 1);
        }
        return count;
    }

    /**
     * Row 0 is the title. A key is kept when "name " starts some entry anywhere in items, or
     * always when items is null. Kept keys show as "name  X count". "无" gets no count and is kept
     * only when num is true.
     */
    public final String[] buildLabels(String[][] items, boolean status, boolean num) {
        int keysSize = keys.size();
        String[] arrays = new String[keysSize + 1];
        int count = 1;
        arrays[0] = this.title;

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
                boolean flag = false;
                if (items != null) {
                    for (int k = items.length - 1; k >= 0; k--) {
                        if (items[k] != null) {
                            for (int f = items[k].length - 1; f >= 0; f--) {
                                if (items[k][f].startsWith(label)) {
                                    flag = true;
                                    break;
                                }
                            }
                        }

                        if (flag) {
                            break;
                        }
                    }
                } else {
                    flag = true;
                }

                if (flag) {
                    if (!name.equals("无")) {
                        label += " X " + this.counts[i];
                    }
                } else {
                    label = null;
                }

                if (!num && label != null && name.equals("无")) {
                    label = null;
                }
            } else {
                label = null;
            }

            if (label != null) {
                arrays[count++] = label;
            }
        }

        // The result is trimmed to the title plus the kept labels.
        String[] arrays2 = new String[count];
        System.arraycopy(arrays, 0, arrays2, 0, arrays2.length);
        return arrays2;
    }


}
