/*
 * Drives whole fights through Phone, against the thief met below tile (15, 7) on the first map and
 * against a random encounter, checking rewards, retreat, target picking and the order of actions.
 * Each test begins with newGame, so party, silver, items and flags start fresh every time. Inputs
 * are followed by waitFor on a game field rather than a fixed pause, because the game loop applies
 * keys on its own thread. Most tests end with winBattle so the game is back on the map for the
 * next one.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BattleTest {
   /** Walks to the thief and talks: "fight 0708". */
   private static void meetTheThief() {
      Phone.newGame();
      // fightBelow returns only once inBattle is set, so callers can read leftUnits straight away.
      Phone.fightBelow(15, 7);
   }

   @Test
   public void theThiefIsBeatenForExperienceSilverADropAndALevelUpThenTheWaitPartRuns() {
      meetTheThief();
      // Enemies sit in leftUnits with negative indices, in the order the fight lists them.
      assertEquals(-7, ((BattleUnit)GameScreen.instance.leftUnits.elementAt(0)).index);
      assertEquals(-8, ((BattleUnit)GameScreen.instance.leftUnits.elementAt(1)).index);
      // Sampled before the fight so that only this battle's gain is compared below.
      int experience = Phone.hero().experience;
      Phone.winBattle();
      assertFalse(GameScreen.instance.inBattle);
      // 15 and 30 silver, 1.3 times; the thief drops medicine every time.
      assertEquals((15 * 13 / 10) + (30 * 13 / 10), Phone.silver());
      assertTrue(Phone.count("\u4f24\u836f") >= 1);
      // A troop worn from the start (chance 0) never drops.
      assertEquals(0, Phone.count("\u6b65\u5175"));
      // 30 + 600 experience, 1.3 times, shared by four: level 7 at least.
      assertEquals((30 * 13 / 10 + 600 * 13 / 10 + 3) / 4, Phone.hero().experience - experience);
      // The share above is (39 + 780 + 3) / 4 = 205 per member, the + 3 rounding 819 / 4 up.
      assertTrue(Phone.hero().getStat(0, 0) >= 7);
      // Flag 2 is also set after a retreat, as the retreat test shows, so it marks the part that
      // runs after the fight rather than the win.
      assertTrue(Phone.flag(2));
      assertNull(Phone.npc("\u8d3c"));
   }

   @Test
   public void aTapStillPicksAnEnemyAfterTheMarkedOneFalls() {
      meetTheThief();
      // The first choice is fight on the main battle menu, the second is attack on the active
      // member's command menu, which opens the target pick.
      Phone.battleChoose(0);
      Phone.battleChoose(0);
      final GameScreen game = GameScreen.instance;
      assertEquals(1, ((Integer)Phone.game("targetIndex")).intValue());
      ((BattleUnit)game.leftUnits.elementAt(1)).setStat(9, 0, (short)0);
      // The second enemy, the one marked, is set to 0 in stat 9; the wait ends once the game loop
      // has removed it from leftUnits.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return game.leftUnits.size() == 1;
         }
      });
      AnimatedSprite standing = ((BattleUnit)game.leftUnits.elementAt(0)).sprite;
      // The tap lands 10 pixels above the remaining enemy's sprite position.
      Phone.display().pointerPressed(standing.worldX, standing.worldY - 10);
      Phone.display().pointerReleased(standing.worldX, standing.worldY - 10);
      // The attack's pick runs under selectingFriend, so its clearing shows the tap was taken as a
      // target although the marked enemy is gone.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return !Phone.flagged("selectingFriend");
         }
      });
      Phone.winBattle();
   }

   @Test
   public void encountersComeOnlyInTheZonesThatHaveEnemies() {
      Phone.newGame();
      Phone.walkTo(7, 7);
      Phone.walkTo(3, 20);
      // The first zone, around (2..4, 20..23), has none: a hundred steps meet nobody.
      for (int i = 0; i < 50; ++i) {
         // Each pass steps 4 pixels down and back up, keeping the hero inside the empty zone for
         // all hundred steps.
         Phone.step(-2);
         Phone.step(-1);
      }
      assertFalse(GameScreen.instance.inBattle);
      Phone.walkTo(6, 20);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // Steps only while the map is idle and turns at world y 288 (row 18 << 4), so the hero
            // paces until an encounter starts.
            if (!GameScreen.instance.inBattle && Phone.idle())
               Phone.step(Phone.hero().worldY > (18 << 4) ? -1 : -2);
            return GameScreen.instance.inBattle;
         }
      });
      // The zone's range is 1..1, so every enemy is unit 1 + 6.
      for (int i = 0; i < GameScreen.instance.leftUnits.size(); ++i)
         assertEquals(-7, ((BattleUnit)GameScreen.instance.leftUnits.elementAt(i)).index);
      Phone.winBattle();
   }

   @Test
   public void aRetreatEndsTheFightWithoutRewardsAndStillRunsTheWaitPart() {
      meetTheThief();
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // The choice is repeated whenever the battle waits for a command again, so the loop
            // ends however many tries the retreat takes.
            if (GameScreen.instance.inBattle && Phone.commandable())
               Phone.battleChoose(2);
            return !GameScreen.instance.inBattle;
         }
      });
      Phone.waitIdle();
      // A retreat pays nothing; a new game starts with no silver, as the exact total in the first
      // test also shows.
      assertEquals(0, Phone.silver());
      assertTrue(Phone.flag(2));
   }

   @Test
   public void aFirstStrikeActsFirst() {
      meetTheThief();
      Phone.battleChoose(0);
      BattleUnit guan = Phone.member(0);
      BattleUnit zhang = Phone.member(1);
      // The round can be over before the last key press returns, so a watcher notes the first
      // action.
      final SkillAction[] firstAction = new SkillAction[1];
      // Polls currentAction every 5 ms and keeps the first one that is not null; it stops by
      // itself when the battle ends.
      new Thread() {
         public void run() {
            while (firstAction[0] == null && GameScreen.instance.inBattle) {
               firstAction[0] = (SkillAction)Phone.game("currentAction");
               Phone.pause(5);
            }
         }
      }.start();
      // Commands each active unit until none is left: the first member uses the first-strike
      // stratagem, the second attacks, any other member waits; -5 confirms the target.
      while (Phone.activeUnit() != null) {
         if (Phone.activeUnit() == guan) {
            Phone.battleChoose(1);
            Phone.chooseLabel("\u5148\u53d1");
            Phone.press(-5);
         } else if (Phone.activeUnit() == zhang) {
            Phone.battleChoose(0);
            Phone.press(-5);
         } else {
            Phone.battleChoose(2);
         }
      }
      // Zhang Fei is the fastest and attacks, so Guan Yu goes first only by his first strike.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return firstAction[0] != null;
         }
      });
      assertSame(guan, firstAction[0].owner);
      Phone.winBattle();
   }
}
