/*
 * Plays fights on the second map, reached by stepping down from (13, 21) on the first map until
 * the map named cxg is loaded. toTheSecondMap and meetTheScout are the shared ways in, each
 * starting from newGame. The tests read refusals from the message field and the menu state from
 * GameScreen's flags. The party's side is listed in rightUnits and the enemies in leftUnits. Each
 * fight is finished with winBattle, except the lost one, which ends at the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Fights on the second map: the general, the scout and Lü Bu. */
public class CommandTest {
   private static void toTheSecondMap() {
      Phone.newGame();
      Phone.walkTo(13, 21);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            if ("cxg".equals(GameScreen.instance.gameMap.name))
               return true;
            // Steps are sent only while idle, so a fade or script in between is waited out instead
            // of losing keys.
            if (Phone.idle())
               Phone.step(-2);
            return false;
         }
      });
      // Entering the map may still run a fade or script; waiting keeps the next walk from being
      // dropped.
      Phone.waitIdle();
   }

   /** The scout's fight: one round against a Taoist, then "cancelFight". */
   private static void meetTheScout() {
      toTheSecondMap();
      Phone.walkTo(14, 9);
      Phone.fightBelow(12, 9);
      // Fight on the main battle menu, so each test starts at the first member's command menu.
      Phone.battleChoose(0);
   }

   @Test
   public void theGeneralsFightRefusesRetreatRunsAutoAndSendsTheMemberBackAfterTwoRounds() {
      toTheSecondMap();
      Phone.fightBelow(4, 8);
      BattleUnit zhang = Phone.member(1);
      // Zhang is kept out of this fight: marked busy and not listed in rightUnits.
      assertTrue(zhang.busy);
      assertEquals(-1, GameScreen.instance.rightUnits.indexOf(zhang));
      assertTrue(((BattleUnit)GameScreen.instance.leftUnits.elementAt(1)).boss);
      // Retreat, tile 2, is refused with a message instead of ending the fight.
      Phone.battleChoose(2);
      assertEquals("<PD>.\u4e0d\u80fd\u64a4\u9000.", Phone.game("message"));
      Phone.battleChoose(1);
      assertTrue(Phone.flagged("autoBattle"));
      // The left soft key turns auto off again.
      Phone.press(-6);
      assertFalse(Phone.flagged("autoBattle"));
      // A fallen member leaves the field; a revive item lists him again as a target.
      final BattleUnit zhou = Phone.member(3);
      // Zhou at 0 in stat 9 falls; the wait ends once rightUnits no longer lists him.
      zhou.setStat(9, 0, (short)0);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.instance.rightUnits.indexOf(zhou) == -1;
         }
      });
      GameScreen.instance.addItem("\u590d\u6d3b\u4e39", 1, false);
      Phone.battleChoose(0);
      // Item is tile 3 of the command menu.
      Phone.battleChoose(3);
      chooseItem("\u590d\u6d3b\u4e39");
      // targetIndex counts into rightUnits, so this shows the revive item put Zhou back in that
      // list and marked him.
      assertSame(zhou, GameScreen.instance.rightUnits.elementAt(((Integer)Phone.game("targetIndex")).intValue()));
      Phone.press(-5);
      // The other members wait, so the round can run and the item take effect.
      while (Phone.activeUnit() != null)
         Phone.battleChoose(2);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return zhou.getStat(9, 2) > 0;
         }
      });
      Phone.winBattle();
      assertTrue(Phone.flag(5));
      // Zhang is free for later fights once this one is won.
      assertFalse(zhang.busy);
   }

   @Test
   public void aStratagemNeedsItsCostAndTargetsBySide() {
      meetTheScout();
      BattleUnit unit = Phone.activeUnit();
      // With stat 10 at 0 the first stratagem listed is refused; its label is kept to look up its
      // tags below.
      unit.setStat(10, 0, (short)0);
      Phone.battleChoose(1);
      String skill = Phone.activeMenu().getSelectedValue();
      Phone.choose(0);
      assertTrue(((String)Phone.game("message")).endsWith("\u8ba1\u8c0b\u503c\u4e0d\u591f."));
      Phone.quiet();
      // Refilling stat 10 to the stat 6 value lets the same choice go through.
      unit.setStat(10, 0, unit.getStat(6, 2));
      Phone.choose(0);
      // Tag 29 on the stratagem decides the side: when present the pick runs under
      // selectingFriend, when absent under selectingTarget.
      boolean offensive = BattleUnit.getTag(GameCanvas2.lookupName(skill), 29) != null;
      assertEquals(offensive, Phone.flagged("selectingFriend"));
      assertEquals(!offensive, Phone.flagged("selectingTarget"));
      Phone.press(-5);
      assertTrue(unit.acted);
      Phone.winBattle();
   }

   @Test
   public void itemsAreTakenWhenQueuedGivenBackOnUndoAndFollowTheirTags() {
      meetTheScout();
      GameScreen game = GameScreen.instance;
      game.addItem("\u4f24\u836f", 1, false);
      game.addItem("\u907f\u517d\u9999", 1, false);
      game.addItem("\u5175\u7cae\u4e38", 1, false);
      game.addItem("\u706b\u836f", 1, false);
      // Lets any message from the additions pass before the item menu is opened.
      Phone.quiet();
      BattleUnit first = Phone.activeUnit();
      Phone.battleChoose(3);
      chooseItem("\u907f\u517d\u9999");
      // This item is refused in battle with a message.
      assertEquals("<PD>.\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528.", Phone.game("message"));
      Phone.quiet();
      chooseItem("\u5175\u7cae\u4e38");
      // This item goes to several targets at once; the left soft key backs out to the command
      // menu.
      assertTrue(Phone.flagged("multiTarget"));
      Phone.press(-6);
      Phone.battleChoose(3);
      chooseItem("\u706b\u836f");
      assertTrue(Phone.flagged("selectingFriend"));
      Phone.press(-6);
      Phone.battleChoose(3);
      chooseItem("\u4f24\u836f");
      assertTrue(Phone.flagged("selectingTarget"));
      Phone.press(-5);
      // On select the item leaves the inventory at once, 1 to 0, before the round runs.
      assertEquals(0, Phone.count("\u4f24\u836f"));
      assertTrue(first.acted);
      // The second member waits: the turn ends with nothing queued.
      BattleUnit second = Phone.activeUnit();
      Phone.battleChoose(2);
      // Waiting marks the second member both as acted and as having ended his turn.
      assertTrue(second.acted);
      assertTrue(second.turnOver);
      // Undo goes back past the wait to the first member's item, and returns it.
      Phone.press(-6);
      assertSame(first, Phone.activeUnit());
      // Undo makes the first member active again and puts the item back, 0 to 1.
      assertEquals(1, Phone.count("\u4f24\u836f"));
      Phone.winBattle();
      assertTrue(Phone.flag(6));
   }

   /**
    * Presses down until the selected row starts with name, then selects; after 20 presses it stops
    * moving and selects whatever row is current, so a missing item fails a later assertion instead
    * of hanging.
    */
   private static void chooseItem(String name) {
      int row = 0;
      while (!Phone.activeMenu().getSelectedValue().startsWith(name) && row++ < 20)
         Phone.press(-2);
      Phone.press(-5);
   }

   @Test
   public void losingEveryMemberEndsTheGameAtTheTitle() {
      toTheSecondMap();
      Phone.fightBelow(12, 3);
      // Auto, tile 1, plays out a fight the party cannot win.
      Phone.battleChoose(1);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.instance.gameMap == null && Phone.hero() == null;
         }
      });
      // After the loss the game is back at the title: no map, no hero, an empty party and gameOver
      // cleared.
      assertEquals(0, Phone.party().size());
      assertFalse(Phone.flagged("gameOver"));
   }
}
