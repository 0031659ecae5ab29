/*
 * Keeps items in a Vector, with a short count at the same position in a parallel array, and
 * renders them as a titled list of strings. adjustCount adds to an entry or creates it, and drops
 * it once its count reaches zero or below. getEntries passes each item through formatEntry, which
 * filters by prefix, can append the count and can leave out the special entry.
 */
import java.util.Vector;

public final class CounterList
{
    /**
     * counts[i] belongs to items.elementAt(i); the array starts with 128 slots and grows by 32
     * when full.
     */
    short[] counts;
    final Vector items;
    private final String title;
    
    public CounterList(final String title) {
        this.counts = new short[128];
        this.items = new Vector();
        this.title = title;
    }
    
    /**
     * Returns the count after the change, even when that count removed the item: an item at 2
     * adjusted by -2 gives 0 and is deleted.
     */
    public final int adjustCount(final Object item, final int delta) {
        int index;
        if ((index = this.items.indexOf(item)) >= 0) {
            this.counts[index] += (short)delta;
        }
        else {
            if (this.items.size() >= this.counts.length) {
                final short[] counts = new short[this.counts.length + 32];
                System.arraycopy(this.counts, 0, counts, 0, this.counts.length);
                this.counts = counts;
            }
            this.items.addElement(item);
            index = this.items.size() - 1;
            // a new entry starts from the low byte of the delta
            this.counts[index] = (short)(byte)delta;
        }
        final short count;
        // A new item with a zero or negative delta is therefore dropped at once.
        if ((count = this.counts[index]) <= 0) {
            this.items.removeElementAt(index);
            // Shifts the later counts left so they stay aligned with the Vector.
            System.arraycopy(this.counts, index + 1, this.counts, index, this.counts.length - index - 1);
        }
        return count;
    }
    
    private String formatEntry(final String[][] filters, final int index, final boolean withCount, final boolean includeNone) {
        if (index < 0 || index >= this.items.size()) {
            return null;
        }
        String value;
        if ((value = (String) this.items.elementAt(index)).equals("\u65e0")) {
            value = "\u65e0";
        }
        else {
            // The added space makes filters match whole words: sword matches a filter that starts
            // with sword and a space, but not swordfish.
            value += " ";
        }
        boolean found = false;
        if (filters != null) {
            for (int i = filters.length - 1; i >= 0; --i) {
                if (filters[i] != null) {
                    for (int j = filters[i].length - 1; j >= 0; --j) {
                        if (filters[i][j].startsWith(value)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        else {
            found = true;
        }
        String s;
        if (found) {
            if (withCount && !value.equals("\u65e0")) {
                s = new StringBuffer().append(value).append(" X ").append(this.counts[index]).toString();
            }
            else {
                s = value;
            }
        }
        else {
            s = null;
        }
        if (!includeNone && s != null && value.equals("\u65e0")) {
            return null;
        }
        return s;
    }
    
    /**
     * Null filters keep every item; the result holds the title, then the kept entries in list
     * order, trimmed to fit.
     */
    public final String[] getEntries(final String[][] filters, final boolean withCount, final boolean includeNone) {
        final int size;
        final String[] entries = new String[(size = this.items.size()) + 1];
        entries[0] = this.title;
        int count = 1;
        for (int i = 0; i < size; ++i) {
            final String s;
            if ((s = this.formatEntry(filters, i, withCount, includeNone)) != null) {
                entries[count++] = s;
            }
        }
        final String[] result = new String[count];
        System.arraycopy(entries, 0, result, 0, result.length);
        return result;
    }
}
