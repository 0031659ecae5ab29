/**
 * Splits a script line at its first space into a command token and the text after it, and dispatch
 * passes both, with this line, to the owner's handleCommand. The static helpers pick fields by
 * separator or drop leading words, and return null when the line runs out.
 */
public final class TextLine
{
    private String token;
    private String rest;
    private BattleUnit owner;
    public boolean onTile;

    public TextLine(BattleUnit owner, String line)
    {
        token = getField(line, 0, 1);
        // rest stays null without an owner or when nothing follows the token and its space; "say
        // hi" gives token "say" and rest "hi".
        if (owner != null && token != null && token.length() + 1 < line.length())
            this.rest = line.substring(token.length() + 1);
        this.owner = owner;
    }

    public final void dispatch()
    {
        owner.handleCommand(this, token, rest);
    }

    public static String getField(String line, int start, int count)
    {
        return getFieldWithSeparator(line, start, count, " ");
    }

    public static String getFieldWithSeparator(String line, int start, int count, String separator)
    {
        if (start < 0 || count <= 0 || line == null)
            return null;

        int i = 0;
        int end = 0;

        for (int j = 0; j < start; ++j)
        {
            if ((i = line.indexOf(separator, i + 1) + 1) == 0)
                return null;
        }
        // For "a b c" with start 1, i is now 2, and the loop below ends at 3, giving "b".
        end = i;

        for (int k = 0; k < count; ++k)
        {
            int next;
            if ((next = line.indexOf(separator, end + 1)) == -1)
            {
                // Asking past the last field gives null; "a b" with start 1 and count 2 fails on
                // the second field.
                if (end == line.length())
                    return null;

                end = line.length();
            }
            else
                end = next;
        }

        return line.substring(i, end);
    }

    public static String skipWords(String line, int words)
    {
        if (line == null)
            return null;

        int i = 0;
        int j = 0;

        // For "a b c" and 2 words this leaves "c"; too few spaces give null, and 0 words returns
        // the whole line.
        for (int k = 0; k < words; ++k)
        {
            if ((j = line.indexOf(" ", i)) == -1)
                return null;
            i = j + 1;
        }

        return line.substring(i);
    }
}
