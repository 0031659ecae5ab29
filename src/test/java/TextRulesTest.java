/*
 * Checks the text helpers without a running phone. It covers TextLine's word splitting,
 * GameCanvas2's lookup of a name in its three-level text table, and ItemTally's counting and label
 * building. The lookup test assigns the static GameCanvas2.texts.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The text rules scripts, menus and the inventory rest on; no phone needed. */
public class TextRulesTest {
   @Test
   public void fieldsAreSplitAtSingleSpaces() {
      // getField(text, start, count) returns count space-separated words from word start; starting
      // past the end (3) or asking for more words than remain (2 from word 2) gives null.
      assertEquals("a", TextLine.getField("a b c", 0, 1));
      assertEquals("b c", TextLine.getField("a b c", 1, 2));
      assertNull(TextLine.getField("a b c", 3, 1));
      assertNull(TextLine.getField("a b c", 2, 2));
      // The same split on a given separator instead of a space.
      assertEquals("2", TextLine.getFieldWithSeparator("0.1.2", 2, 1, "."));
      // skipWords drops the first n words, and gives null when nothing follows them.
      assertEquals("c", TextLine.skipWords("a b c", 2));
      assertNull(TextLine.skipWords("a b", 2));
   }

   @Test
   public void findIndexMatchesTheFirstWordAndPacksItsPlace() {
      // The table is indexed texts[group][list][entry], and a name matches an entry's first word.
      GameCanvas2.texts = new String[][][]{{{"\u4f24\u836f 20\u4e24 <9 100>", "\u5927\u4f24\u836f 60\u4e24"}, {"\u65e0"}}, {{"\u706b\u8ba1 <29 >", "<10 -10>"}}};
      // The result packs group << 16 | list << 8 | entry, so the second entry of list 0 in group 0
      // is 1; words after the name are ignored.
      assertEquals(0 << 16 | 0 << 8 | 1, GameCanvas2.findIndex("\u5927\u4f24\u836f X 3"));
      assertEquals(1 << 16 | 0 << 8 | 0, GameCanvas2.findIndex("\u706b\u8ba1"));
      // "无" needs no trailing space.
      assertEquals(0 << 16 | 1 << 8 | 0, GameCanvas2.findIndex("\u65e0"));
      // Part of a word matches nothing and gives -1.
      assertEquals(-1, GameCanvas2.findIndex("\u836f"));
      // lookupName returns the whole entry for a known name, and the name itself otherwise.
      assertEquals("\u4f24\u836f 20\u4e24 <9 100>", GameCanvas2.lookupName("\u4f24\u836f"));
      assertEquals("\u836f", GameCanvas2.lookupName("\u836f"));
   }

   @Test
   public void theInventoryCountsDropsEmptyEntriesAndLabelsKnownItems() {
      ItemTally tally = new ItemTally("0");
      // increment returns the new count: 2, then 2 + 3 = 5.
      assertEquals(2, tally.increment("\u4f24\u836f", 2));
      assertEquals(5, tally.increment("\u4f24\u836f", 3));
      tally.increment("\u65e0", 1);
      tally.increment("\u5947\u7269", 1);
      // Reaching zero removes the entry and reports the count it fell to.
      assertEquals(0, tally.increment("\u4f24\u836f", -5));
      // Taking from an absent entry returns -1.
      assertEquals(-1, tally.increment("\u4f24\u836f", -1));
      assertEquals(-1, tally.keys.indexOf("\u4f24\u836f"));
      // A first amount passes through a byte.
      tally.increment("\u706b\u836f", 200);
      assertEquals(-1, tally.keys.indexOf("\u706b\u836f"));
      tally.increment("\u706b\u836f", 3);
      String[][] known = {{"\u706b\u836f 40\u4e24"}, {"\u65e0"}};
      // Labels start with the tally's first string; the none entry is listed only when the last
      // argument is true; an entry not found in known is left out, and a known one shows its name,
      // two spaces, X and its count.
      assertArrayEquals(new String[]{"0", "\u65e0", "\u706b\u836f  X 3"}, tally.buildLabels(known, true, true));
      assertArrayEquals(new String[]{"0", "\u706b\u836f  X 3"}, tally.buildLabels(known, true, false));
   }
}
