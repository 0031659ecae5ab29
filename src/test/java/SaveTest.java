/*
 * Drives the game through the Phone helper to check three things. A game saved from the in-game
 * menu comes back from the title menu with its map, position, silver, items, flags, party order
 * and hero stats. Loading an empty slot, from the title or from inside a game, shows the EMPTY
 * text and leaves the current state as it was. A game hidden behind another screen writes 0 to its
 * sound record, then plays on once it is shown and restarted.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

/** Saved games in the record store "rms", and a game that is hidden and shown again. */
public class SaveTest {
   /**
    * The exact text that both the title load and the in-game load must show when the chosen slot
    * holds no game.
    */
   private static final String EMPTY = "<PD>.\u7a7a\u8bb0\u5f55.";

   @Test
   public void aSavedGameLoadsBackAsItWas() {
      Phone.newGame();
      Phone.walkTo(5, 8);
      Phone.bump(-2);
      Phone.walkTo(10, 9);
      // Member 0 is the hero, as checked after loading, so the experience gained here must survive
      // the save and load.
      BattleUnit guan = Phone.member(0);
      guan.gainExp(30, false);
      int experience = guan.experience;
      // After this menu path and choice the message must report success and record 3 must exist in
      // the store.
      Phone.gameMenu(new int[]{5, 0});
      Phone.choose(1);
      assertEquals("<PD>.\u4fdd\u5b58\u6210\u529f.", Phone.game("message"));
      assertNotNull(GameMIDlet.loadRecord(3));
      Phone.quiet();
      Phone.closeMenus();
      // Moving on after saving means the position checked later must come from the save, not from
      // the live game.
      Phone.walkTo(12, 9);
      // 系统, 退出 goes back to the title.
      Phone.titleMenu();
      Phone.choose(1);
      Phone.choose(1);
      Phone.waitIdle();
      assertEquals("cxf", GameScreen.instance.gameMap.name);
      // Script cells count from 1 and are 16 pixels wide, so column 10 maps to world x (10 << 4) -
      // 8 = 152, the centre of that column.
      assertEquals((10 << 4) - 8, Phone.hero().worldX);
      assertEquals((9 << 4) - 8, Phone.hero().worldY);
      assertEquals(500, Phone.silver());
      assertEquals(2, Phone.count("\u4f24\u836f"));
      // The flag and the missing NPC both come from the script that the bump at 5,8 ran before
      // saving.
      assertTrue(Phone.flag(1));
      assertNull(Phone.npc("\u5b9d\u7bb1"));
      int[] ids = {0, 1, 2, 5};
      for (int i = 0; i < ids.length; ++i)
         assertEquals(ids[i], Phone.member(i).index);
      assertSame(Phone.hero(), Phone.member(0));
      assertEquals(experience, Phone.hero().experience);
      // These compare against guan, the unit taken before saving, with the unit the loaded game
      // now reports as its hero.
      assertArrayEquals(guan.learnedSkills, Phone.hero().learnedSkills);
      assertArrayEquals(guan.items, Phone.hero().items);
      assertEquals(guan.getStat(5, 2), Phone.hero().getStat(5, 2));
   }

   @Test
   public void anEmptySlotSaysSoAndChangesNothing() {
      Phone.titleMenu();
      Phone.choose(1);
      // Title choice 1 opens loading, and 3 picks a slot that was never saved.
      Phone.choose(3);
      assertEquals(EMPTY, Phone.game("message"));
      Phone.quiet();
      // No map may be loaded, so the failed load leaves the title state untouched.
      assertNull(GameScreen.instance.gameMap);
      Phone.newGame();
      Phone.walkTo(11, 8);
      // The same empty slot from inside a game must keep the map, the hero at column 11 and the
      // four-member party.
      Phone.gameMenu(new int[]{5, 1});
      Phone.choose(2);
      assertEquals(EMPTY, Phone.game("message"));
      Phone.waitIdle();
      assertEquals("cxf", GameScreen.instance.gameMap.name);
      assertEquals((11 << 4) - 8, Phone.hero().worldX);
      assertEquals(4, Phone.party().size());
   }

   @Test
   public void aHiddenGamePlaysOnWhenShownAgain() {
      Phone.newGame();
      // The first byte of record 1 is the sound setting; a new game starts with it at 1.
      assertEquals(1, GameMIDlet.loadRecord(1)[0]);
      // Making another Displayable current hides the game canvas.
      Display.getDisplay(GameMIDlet.instance).setCurrent(new Form("call"));
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // Sound is switched off while hidden.
            return !GameScreen.instance.visible && GameMIDlet.loadRecord(1)[0] == 0;
         }
      });
      // Pausing and then starting the app resumes it as the emulator would; startApp's checked
      // exception becomes an AssertionError, so a failure fails the test.
      MIDletBridge.getMIDletAccess().pauseApp();
      try {
         MIDletBridge.getMIDletAccess().startApp();
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // Sound is back on.
            return Phone.current() == GameScreen.instance && GameScreen.instance.visible && GameMIDlet.loadRecord(1)[0] == 1;
         }
      });
      // Two left steps must move the hero 4 pixels, which shows that input reaches the game again
      // after resuming.
      int x = Phone.hero().worldX;
      Phone.step(-3);
      Phone.step(-3);
      assertEquals(x - 4, Phone.hero().worldX);
   }
}
