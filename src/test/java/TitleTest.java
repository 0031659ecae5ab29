/*
 * Boots the game once for the class and waits for the title picture, keeping the value of the
 * game's bgImage field so the first test can check it. Each test then opens the title menu and
 * checks one thing through the Phone helper: the first menu entry, the help pages, or the about
 * text. The help and about tests both end back in the menu titled Login.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TitleTest {
   private static Object titlePicture;

   @BeforeClass
   public static void waitForTheTitlePicture() {
      Phone.boot();
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // The assignment inside the condition captures bgImage as soon as loading is over.
            return !Phone.flagged("loading") && (titlePicture = Phone.game("bgImage")) != null;
         }
      });
   }

   @Test
   public void anyKeyOnTheTitlePictureOpensTheTitleMenu() {
      assertNotNull(titlePicture);
      Phone.titleMenu();
      OptionMenu menu = Phone.topMenu();
      assertEquals(" \u65b0\u6e38\u620f ", menu.getSelectedValue());
      assertEquals(387389207, menu.closeKey);
   }

   @Test
   public void helpPagesTurnWithTheLeftSoftKeyAndTheRightOneCloses() {
      Phone.titleMenu();
      // Choice 2 opens the help pages.
      Phone.choose(2);
      String first = (String)Phone.game("message");
      assertTrue(first.startsWith("<C=00aa00>\u3010\u63cf\u8ff0\u3011"));
      // Key -5 must leave the page as it is; key -6 turns to a shorter second page.
      Phone.press(-5);
      assertEquals(first, Phone.game("message"));
      Phone.press(-6);
      String second = (String)Phone.game("message");
      assertTrue(second.length() < first.length());
      // The last page wraps to the first.
      while (Phone.game("message") != first)
         Phone.press(-6);
      // Key -7 closes the text and returns to the Login menu.
      Phone.press(-7);
      assertNull(Phone.game("message"));
      assertEquals("Login", Phone.topMenu().title);
   }

   @Test
   public void aboutShowsTheServiceTextAndCloses() {
      Phone.titleMenu();
      Phone.choose(3);
      assertTrue(((String)Phone.game("message")).indexOf("service@game-support.example") != -1);
      Phone.press(-7);
      assertNull(Phone.game("message"));
      assertEquals("Login", Phone.topMenu().title);
   }
}
