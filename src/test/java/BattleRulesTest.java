import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The battle rules of BattleUnit, on units built from the game's own tables. */
public class BattleRulesTest {
   @BeforeClass
   public static void loadTheTables() {
      Phone.titleMenu();
      GameCanvas2.loadIni("/sanguo2.res");
   }

   private static void assertWithin(int low, int high, int value) {
      assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
   }

   @Test
   public void tagValuesAreNumbersOrPercentsOfAStat() {
      BattleUnit soldier = new BattleUnit(-7);
      int[] values = soldier.calcStats("<1 -3><5 50%><6 10%5>");
      assertEquals(-3, values[1]);
      // Percents round up: 50% of 150 troops, 10% of them for stat 6.
      assertEquals(75, values[5]);
      assertEquals(15, values[6]);
      assertEquals(0, values[2]);
      assertEquals("", BattleUnit.getTag("<27 >", 27));
      assertNull(BattleUnit.getTag("<27>", 27));
      assertEquals("100", BattleUnit.getTag("<19 5><9 100>", 9));
   }

   @Test
   public void attackDamageGrowsWithForceTroopsAndCommandAndShrinksWithDefence() {
      BattleUnit lu = new BattleUnit(-13);
      BattleUnit soldier = new BattleUnit(-7);
      // 15 troop attack * 200 force * 999 capped troops * 10 * (40 + 110 command lead) /
      // (6000 * 10 defence * 40) = 1873, then 90..110 %, then his trait's 20 % more; the speed
      // lead makes it always hit.
      for (int i = 0; i < 20; ++i)
         assertWithin(-2060 - 412, -1685 - 337, lu.attack(soldier, false));
      // The slow soldier mostly misses, which shows as a dodge; a hit still costs at least 1.
      for (int i = 0; i < 20; ++i) {
         int damage = soldier.attack(lu, false);
         if (damage == 0)
            assertEquals("\u8eb2\u907f", Phone.field(lu, "popText"));
         else
            assertEquals(-1, damage);
      }
   }

   @Test
   public void stratagemsHurtOrHealByWitAndLevel() {
      BattleUnit taoist = new BattleUnit(-11);
      BattleUnit soldier = new BattleUnit(-7);
      // -80 * (60 + 50 wit lead) / 60 = -146, 90..110 %, then * (40 + 1 level lead) / 40.
      for (int i = 0; i < 20; ++i)
         assertWithin(-160 * 41 / 40 - 1, -131 * 41 / 40 + 1, taoist.skillAttack(soldier, GameCanvas2.lookupName("\u706b\u8ba1")));
      // 70 * 80 wit / 70 = 80, 90..110 %, plus 2 per level.
      for (int i = 0; i < 20; ++i)
         assertWithin(72 + 10, 88 + 10, taoist.skillAttack(soldier, GameCanvas2.lookupName("\u6cbb\u7597")));
   }

   @Test
   public void statusesChangeStatsLastTheirTurnsAndBlockEachOther() {
      BattleUnit taoist = new BattleUnit(-11);
      BattleUnit soldier = new BattleUnit(-7);
      int attack = soldier.getStat(11, 2);
      taoist.skillAttack(soldier, GameCanvas2.lookupName("\u632b\u9510"));
      assertEquals("\u653b\u51fb:<11 -10>", soldier.status);
      assertEquals(attack - 10, soldier.getStat(11, 2));
      taoist.skillAttack(soldier, GameCanvas2.lookupName("\u8c23\u8a00"));
      assertEquals("\u653b\u51fb:<11 -10>", soldier.status);
      for (int i = 0; i < 4; ++i)
         soldier.update();
      assertNull(soldier.status);
      // Rumours never end and cost a tenth of the troops each turn.
      taoist.skillAttack(soldier, GameCanvas2.lookupName("\u8c23\u8a00"));
      for (int i = 0; i < 6; ++i)
         soldier.update();
      assertEquals("\u6d41\u8a00", soldier.status);
      assertTrue(soldier.getStat(9, 2) < soldier.getStat(5, 2) * 6 / 10);
      taoist.skillAttack(soldier, GameCanvas2.lookupName("\u5b89\u795e"));
      assertNull(soldier.status);
      // Sowing discord lasts one turn.
      taoist.skillAttack(soldier, GameCanvas2.lookupName("\u79bb\u95f4"));
      assertEquals("\u53cd\u95f4", soldier.status);
      soldier.update();
      assertNull(soldier.status);
   }

   @Test
   public void levelsFollowTheThresholdsAndAddTheGrowthRowsAndSkills() {
      BattleUnit guan = new BattleUnit(0);
      assertEquals(6, guan.getStat(0, 0));
      assertEquals(10 * 5 * 5, guan.experience);
      guan.gainExp(10 * 7 * 7 - guan.experience, false);
      assertEquals(8, guan.getStat(0, 0));
      assertEquals(90 + 2 * 2, guan.getStat(4, 0));
      assertEquals(400 + 2 * 20, guan.getStat(5, 0));
      assertEquals(60 + 2 * 3, guan.getStat(6, 0));
      assertEquals(guan.getStat(5, 2), guan.getStat(9, 2));
      // 落石 is learned at level 8, and listed in the order of texts[1].
      assertEquals("\u843d\u77f3", guan.learnedSkills[2]);
      // Zhang Fei's thresholds are 106 %.
      BattleUnit zhang = new BattleUnit(1);
      zhang.gainExp(10 * 7 * 7 - zhang.experience, false);
      assertEquals(7, zhang.getStat(0, 0));
   }
}
