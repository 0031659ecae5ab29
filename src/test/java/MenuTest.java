/*
 * Drives the game menu that the right soft key opens, through Phone.gameMenu row paths: {0} items,
 * {1, member, slot} equipment, {2, member, 0} troop type, {3, member} stratagems and {4, member}
 * the status panel. Each test starts a new game, adds its items with addItem and sets stats
 * directly. It then checks stat values, inventory counts and the refusal texts in GameScreen's
 * message field. A refusal shows a message and uses nothing up, so tests call quiet before the
 * next key.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game menu that the right soft key opens on the map. */
public class MenuTest {
   private static final String MEDICINE = "\u4f24\u836f";

   private static void give(String item, int count) {
      GameScreen.instance.addItem(item, count, false);
   }

   private static String message() {
      return (String)Phone.game("message");
   }

   @Test
   public void itemsHealOneMemberOrTheWholePartyAndRevivingComesFirst() {
      Phone.newGame();
      give(MEDICINE, 2);
      give("\u5175\u7cae\u4e38", 1);
      give("\u590d\u6d3b\u4e39", 1);
      give("\u706b\u836f", 1);
      BattleUnit guan = Phone.member(0);
      BattleUnit zhang = Phone.member(1);
      guan.setStat(9, 0, (short)250);
      zhang.setStat(9, 0, (short)0);
      Phone.gameMenu(new int[]{0});
      Phone.chooseLabel(MEDICINE);
      // Row 0 heals one member: Guan from 250 to 350, one of the two items used.
      Phone.choose(0);
      assertEquals(350, guan.getStat(9, 2));
      assertEquals(1, Phone.count(MEDICINE));
      Phone.chooseLabel(MEDICINE);
      // Zhang is at 0, so the item is refused and the count stays at 1.
      Phone.choose(1);
      assertTrue(message().endsWith("\u8bf7\u5148\u590d\u6d3b."));
      assertEquals(1, Phone.count(MEDICINE));
      Phone.quiet();
      Phone.press(-6);
      Phone.chooseLabel("\u590d\u6d3b\u4e39");
      Phone.choose(1);
      // The revive item brings Zhang back up to 210.
      assertEquals(210, zhang.getStat(9, 2));
      // Tag 27: the whole party at once.
      Phone.chooseLabel("\u5175\u7cae\u4e38");
      // The party-wide item adds 80 to Zhang, 210 to 290, with no member row to pick.
      assertEquals(290, zhang.getStat(9, 2));
      assertEquals(0, Phone.count("\u5175\u7cae\u4e38"));
      Phone.quiet();
      Phone.chooseLabel("\u706b\u836f");
      // An item for enemies only is refused on the map.
      assertEquals("<PD>.\u53ea\u80fd\u5bf9\u654c\u4eba\u4f7f\u7528.", message());
   }

   @Test
   public void equipmentGoesOnePerCategoryAndNoneTakesItOff() {
      Phone.newGame();
      give("\u94c1\u7532", 1);
      give("\u76ae\u7532", 1);
      give("\u62a4\u8eab\u7b26", 1);
      BattleUnit guan = Phone.member(0);
      int troops = guan.getStat(5, 2);
      Phone.gameMenu(new int[]{1, 0, 1});
      Phone.chooseLabel("\u94c1\u7532");
      assertEquals("\u94c1\u7532", guan.items[1]);
      // The armour in slot 1 adds 120 to stat 5 and leaves the inventory.
      assertEquals(troops + 120, guan.getStat(5, 2));
      assertEquals(0, Phone.count("\u94c1\u7532"));
      // Slot 2 offers the charm but no second armour.
      Phone.choose(2);
      // currentRow holds the slot menu's labels, read straight from the menu.
      String labels = Arrays.asList((String[])Phone.field(Phone.activeMenu(), "currentRow")).toString();
      assertTrue(labels.indexOf("\u62a4\u8eab\u7b26") != -1);
      assertFalse(labels.indexOf("\u76ae\u7532") != -1);
      Phone.press(-6);
      Phone.choose(1);
      Phone.chooseLabel("\u65e0");
      assertEquals("\u65e0", guan.items[1]);
      assertEquals(1, Phone.count("\u94c1\u7532"));
      // Choosing none empties slot 1, returns the armour and takes the 120 back off.
      assertEquals(troops, guan.getStat(5, 2));
   }

   @Test
   public void aGuestGeneralKeepsHisEquipmentAndTroops() {
      Phone.newGame();
      // After the stone, member 3 is the guest general, who joined with his own troop.
      Phone.touchTheStone();
      give("\u9a91\u5175", 1);
      Phone.gameMenu(new int[]{2, 3, 0});
      Phone.chooseLabel("\u9a91\u5175");
      // His troop type is refused: slot 3 keeps its troop and the new one stays in the inventory.
      assertTrue(message().endsWith("\u5175\u79cd\u4e0d\u80fd\u66f4\u6539."));
      assertEquals("\u6b65\u5175", Phone.member(3).items[3]);
      assertEquals(1, Phone.count("\u9a91\u5175"));
   }

   @Test
   public void aTroopTypeChangesAndTheOldOneReturns() {
      Phone.newGame();
      give("\u9a91\u5175", 1);
      BattleUnit guan = Phone.member(0);
      Phone.gameMenu(new int[]{2, 0, 0});
      Phone.chooseLabel("\u9a91\u5175");
      assertEquals("\u9a91\u5175", guan.items[3]);
      // Cavalry attack 15, and 3 more from the blade.
      assertEquals(15 + 3, guan.getStat(11, 2));
      // The old troop goes back to the inventory.
      assertEquals(1, Phone.count("\u6b65\u5175"));
   }

   @Test
   public void stratagemsHealOneOrAllAndRefuseWhatOnlyWorksInBattle() {
      Phone.newGame();
      BattleUnit liu = Phone.member(2);
      BattleUnit guan = Phone.member(0);
      guan.setStat(9, 0, (short)100);
      Phone.gameMenu(new int[]{3, 2});
      Phone.chooseLabel("\u6cbb\u7597");
      // Row 0 is a single target and the next row 0 picks Guan; each cast takes 8 from Liu's stat
      // 10.
      Phone.choose(0);
      Phone.choose(0);
      assertTrue(guan.getStat(9, 2) > 100);
      assertEquals(liu.getStat(6, 2) - 8, liu.getStat(10, 2));
      BattleUnit zhang = Phone.member(1);
      zhang.setStat(9, 0, (short)100);
      Phone.chooseLabel("\u6cbb\u7597");
      // Row 1 casts on the whole party, taking another 8: 16 in all.
      Phone.choose(1);
      assertTrue(zhang.getStat(9, 2) > 100);
      assertEquals(liu.getStat(6, 2) - 16, liu.getStat(10, 2));
      // A single-target stratagem refuses the whole party.
      Phone.chooseLabel("\u56de\u751f");
      Phone.choose(1);
      assertEquals("<PD>.\u53ea\u80fd\u5bf9\u5355\u4e2a\u4f7f\u7528.", message());
      Phone.quiet();
      Phone.press(-6);
      liu.setStat(10, 0, (short)0);
      Phone.chooseLabel("\u6cbb\u7597");
      // With stat 10 at 0 the heal is refused.
      assertTrue(message().endsWith("\u8ba1\u8c0b\u503c\u4e0d\u591f."));
      Phone.quiet();
      Phone.closeMenus();
      Phone.gameMenu(new int[]{3, 0});
      Phone.chooseLabel("\u706b\u8ba1");
      // A stratagem for battle only is refused on the map.
      assertEquals("<PD>.\u53ea\u80fd\u6218\u6597\u4e2d\u4f7f\u7528.", message());
   }

   @Test
   public void theStatusPanelPagesItsTabsAndAnyOtherKeyClosesIt() {
      Phone.newGame();
      Phone.gameMenu(new int[]{4, 1});
      // The status panel shows member 1, held in infoUnit.
      assertSame(Phone.member(1), GameScreen.instance.infoUnit);
      Phone.press(-4);
      assertEquals(1, ((Integer)Phone.game("selectedLabel")).intValue());
      Phone.press(-3);
      Phone.press(-3);
      // Right moves to tab 1; two lefts go to 0 and then wrap to the last tab, 3.
      assertEquals(3, ((Integer)Phone.game("selectedLabel")).intValue());
      Phone.press(-5);
      // Any other key, select here, closes the panel and clears infoUnit.
      assertNull(GameScreen.instance.infoUnit);
   }
}
