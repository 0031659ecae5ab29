/*
 * Plays the scripted story of the two maps that MakeResources writes, through the Phone helper.
 * The old man walks the hero and tells the story under a tint. The Taoist's menu offers training,
 * a paid teleport and a refill of the chest. The stone swaps a party member only once, the exits
 * switch between maps both ways, and the king's talk ends the game. Every test starts a new game
 * and checks hero position, stats, flags, silver, items, messages or the cover colour.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StoryTest {
   @Test
   public void theOldManWalksTheHeroThenTellsTheStoryUnderATintThatLiftsAfterwards() {
      Phone.newGame();
      Phone.walkTo(3, 3);
      Phone.bump(-1);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return Phone.game("message") != null;
         }
      });
      // "move dd" turned the hero down from where he bumped into the old man at y 32, then stepped.
      assertEquals(36, Phone.hero().worldY);
      assertTrue(((String)Phone.game("message")).startsWith("\u5f88\u4e45\u4ee5\u524d"));
      // The script's CoverColor 60000000 is read as hex, giving the ARGB value 0x60000000.
      assertEquals(0x60000000, ((Integer)Phone.game("coverColor")).intValue());
      // setFrame 1 must put frameTable[1] into the hero's private frames field.
      assertSame(Phone.hero().frameTable[1], Phone.field(Phone.hero(), "frames"));
      // Once the text is dismissed, "wait rest 10" lifts the tint and the hero walks again.
      Phone.press(-5);
      Phone.waitIdle();
      assertEquals(0, ((Integer)Phone.game("coverColor")).intValue());
      // Two downward steps from y 36 reach 44 only if the hero can move again after the tint
      // lifts.
      Phone.step(-2);
      Phone.step(-2);
      assertEquals(36 + 8, Phone.hero().worldY);
   }

   @Test
   public void theTaoistTrainsOnlyWithMedicineTeleportsForSilverAndRefillsTheChest() {
      Phone.newGame();
      BattleUnit zhou = Phone.member(3);
      Phone.walkTo(17, 7);
      Phone.bump(-1);
      // Choice 0 trains, but with no medicine testGetThing fails, so the rest of that option is
      // skipped and stat 0 stays at its starting 6.
      Phone.choose(0);
      Phone.waitIdle();
      assertEquals(6, zhou.getStat(0, 0));
      Phone.bump(-1);
      // The teleport costs 10 silver; with none, the message reports it and the hero stays at
      // column 17.
      Phone.choose(1);
      assertEquals("<PD>.\u94f6\u5b50\u4e0d\u591f.", Phone.game("message"));
      Phone.waitIdle();
      assertEquals((17 << 4) - 8, Phone.hero().worldX);
      Phone.walkTo(5, 8);
      // The chest script gives 500 silver and 2 medicine and sets flag 1.
      Phone.bump(-2);
      assertTrue(Phone.flag(1));
      Phone.walkTo(17, 7);
      Phone.bump(-1);
      Phone.choose(0);
      Phone.waitIdle();
      assertEquals(1, Phone.count("\u4f24\u836f"));
      // Training now spends one medicine, and setLVL 5 9 takes unit 5, which is member 3, from
      // level 6 to 9.
      assertEquals(9, zhou.getStat(0, 0));
      // setLVL added three growth rows of 20 troops, then "<5 50> 3" another 50.
      assertEquals(350 + 3 * 20 + 50, zhou.getStat(5, 0));
      Phone.walkTo(17, 7);
      Phone.bump(-1);
      Phone.choose(1);
      Phone.waitIdle();
      // 500 - 10 = 490 after paying, and moveTo 13 7 puts the hero at the centre of column 13, row
      // 7.
      assertEquals(490, Phone.silver());
      assertEquals((13 << 4) - 8, Phone.hero().worldX);
      assertEquals((7 << 4) - 8, Phone.hero().worldY);
      Phone.walkTo(17, 7);
      Phone.bump(-1);
      // Choice 2 runs delCtrl 1, which clears the chest flag so that the chest's if !1 line adds
      // it again.
      Phone.choose(2);
      Phone.waitIdle();
      assertFalse(Phone.flag(1));
   }

   @Test
   public void theStoneSwapsAMemberOnceThenHasNothingMore() {
      Phone.newGame();
      // The stone script runs delFriend 5 and addFriend 6, so unit 6 takes member slot 3 and gains
      // the skill named in the script, and flag 3 is set.
      Phone.touchTheStone();
      assertEquals(4, Phone.party().size());
      assertEquals(6, Phone.member(3).index);
      String[] skills = Phone.member(3).learnedSkills;
      assertEquals("\u843d\u77f3", skills[skills.length - 1]);
      assertTrue(Phone.flag(3));
      // With flag 3 set, only the then part runs: the message, with the party unchanged.
      Phone.bump(-1);
      assertEquals("<PD>.\u77f3\u7891\u4e0a\u4ec0\u4e48\u4e5f\u6ca1\u6709.", Phone.game("message"));
      assertEquals(6, Phone.member(3).index);
   }

   @Test
   public void theExitsSwitchMapsBothWaysAndTheKingEndsTheGame() {
      Phone.newGame();
      // The cxf exit is on 13 22, so walking down from 13,21 switches to cxg at 8,3.
      Phone.walkTo(13, 21);
      walkUntilMap(-2, "cxg");
      assertEquals((8 << 4) - 8, Phone.hero().worldX);
      assertEquals((3 << 4) - 8, Phone.hero().worldY);
      // Walking up reaches cxg's exit on 8 2, which returns to cxf at column 13, row 21.
      walkUntilMap(-1, "cxf");
      assertEquals((21 << 4) - 8, Phone.hero().worldY);
      walkUntilMap(-2, "cxg");
      Phone.walkTo(6, 5);
      // The king's script ends with addCtrl 255, and the test then waits for the map and the hero
      // to be gone and the party to be empty.
      Phone.bump(-2);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.instance.gameMap == null && Phone.hero() == null;
         }
      });
      assertEquals(0, Phone.party().size());
   }

   /**
    * Polls until the named map is loaded, stepping again with key whenever the game is idle so the
    * hero keeps walking; the closing waitIdle lets the map switch finish.
    */
   private static void walkUntilMap(final int key, final String name) {
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            if (name.equals(GameScreen.instance.gameMap.name))
               return true;
            if (Phone.idle())
               Phone.step(key);
            return false;
         }
      });
      Phone.waitIdle();
   }
}
