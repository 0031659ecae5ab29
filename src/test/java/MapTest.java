/*
 * Checks the first map right after a new game: the party, the sprites placed on it, how arrow keys
 * turn and move the hero, walking by tap, the chest and the merchant. Positions are world pixels
 * with 16 to a tile, and walkTo's 1-based tile (x, y) maps to its centre at (x << 4) - 8. Each
 * test starts from newGame, so the chest and the merchant start fresh.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MapTest {
   @Test
   public void newGameEntersTheFirstMapWithThePartyAndItsNpcs() {
      Phone.newGame();
      Vector party = Phone.party();
      assertEquals(4, party.size());
      // The starting party is units 0, 1, 2 and 5, in that order.
      int[] ids = {0, 1, 2, 5};
      for (int i = 0; i < ids.length; ++i)
         assertEquals(ids[i], Phone.member(i).index);
      assertTrue(Phone.count("\u65e0") > 0);
      BattleUnit hero = Phone.hero();
      // Spawn tile (13, 7): 13 * 16 - 8 = 200 and 7 * 16 - 8 = 104.
      assertEquals((13 << 4) - 8, hero.worldX);
      assertEquals((7 << 4) - 8, hero.worldY);
      assertEquals(0, hero.facing);
      // The three kinds of addNPC: ynpc1.png, ynpc0.png ("T") and a frame group ("E").
      assertEquals(24, Phone.npc("\u5546\u4eba").frameWidth);
      assertEquals(24, Phone.npc("\u5b9d\u7bb1").frameWidth);
      assertTrue(Phone.npc("\u9053\u58eb").centered);
      assertNotNull(Phone.npc("\u8d3c"));
   }

   @Test
   public void arrowsTurnFirstThenStepUntilAWallAndTheCameraFollows() {
      Phone.newGame();
      BattleUnit hero = Phone.hero();
      // The first left press only turns the hero to facing 2, x staying at 200; the second moves
      // him 4 pixels to 196.
      assertTrue(Phone.step(-3));
      assertEquals(2, hero.facing);
      assertEquals(200, hero.worldX);
      assertTrue(Phone.step(-3));
      assertEquals(196, hero.worldX);
      // Up presses repeat until step reports that nothing changed within a second.
      while (Phone.step(-1))
         ;
      // The wall row and the top 16 pixels stop the hero.
      assertEquals(24, hero.worldY);
      // The camera stays at the top until the walk down to (13, 16) scrolls it.
      assertEquals(0, GameScreen.instance.gameMap.cameraY);
      Phone.walkTo(13, 16);
      assertTrue(GameScreen.instance.gameMap.cameraY > 0);
   }

   @Test
   public void aTapWalksTheHeroAlongThePath() {
      Phone.newGame();
      TileMap map = GameScreen.instance.gameMap;
      int targetX = (8 << 4) - 8;
      int targetY = (10 << 4) - 8;
      // The tap is given in screen coordinates, world position minus the camera offset, at the
      // centre of tile (8, 10).
      Phone.display().pointerPressed(targetX - map.cameraX, targetY - map.cameraY);
      Phone.display().pointerReleased(targetX - map.cameraX, targetY - map.cameraY);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // worldX >> 4 gives the 0-based tile, so 7 and 9 are the tapped tile (8, 10).
            return Phone.hero().worldX >> 4 == 7 && Phone.hero().worldY >> 4 == 9 && !Phone.flagged("pointerHeld");
         }
      });
   }

   @Test
   public void theChestGivesSilverAndMedicineOnce() {
      Phone.newGame();
      Phone.walkTo(5, 8);
      Phone.bump(-2);
      Phone.waitIdle();
      assertEquals(500, Phone.silver());
      assertEquals(2, Phone.count("\u4f24\u836f"));
      assertTrue(Phone.flag(1));
      // The chest sprite is removed, so it cannot be opened a second time.
      assertNull(Phone.npc("\u5b9d\u7bb1"));
   }

   @Test
   public void theMerchantSellsBuysAndLodges() {
      Phone.newGame();
      Phone.walkTo(10, 7);
      Phone.bump(-1);
      assertEquals("selMenu#", Phone.topMenu().title);
      // The choice menu cannot be cancelled.
      Phone.press(-6);
      assertEquals("selMenu#", Phone.topMenu().title);
      Phone.choose(0);
      assertTrue(Phone.topMenu().title.startsWith("\u8d2d\u4e70"));
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // Paging waits until the list has been painted, lineHeight > 0.
            return Phone.topMenu().lineHeight > 0;
         }
      });
      // The page keys move five rows.
      Phone.press(-4);
      assertEquals(5, Phone.topMenu().selectedIndex);
      Phone.press(-3);
      assertEquals(0, Phone.topMenu().selectedIndex);
      Phone.press(-5);
      assertEquals("<PD>.\u94f6\u5b50\u4e0d\u591f.", Phone.game("message"));
      assertEquals(0, Phone.count("\u4f24\u836f"));
      GameScreen.instance.addItem("\u767d\u94f6", 100, false);
      Phone.quiet();
      Phone.press(-5);
      // With 100 silver the first row costs 20, leaving 80.
      assertEquals(80, Phone.silver());
      assertEquals(1, Phone.count("\u4f24\u836f"));
      Phone.quiet();
      Phone.press(-6);
      Phone.bump(-1);
      Phone.choose(1);
      assertTrue(Phone.topMenu().title.startsWith("\u51fa\u552e"));
      Phone.choose(0);
      // Selling it back pays 10: 80 to 90.
      assertEquals(90, Phone.silver());
      assertEquals(0, Phone.count("\u4f24\u836f"));
      Phone.quiet();
      Phone.press(-6);
      Phone.bump(-1);
      Phone.hero().setStat(9, 0, (short)1);
      // Lodging, row 2, costs 20 (90 to 70) and refills each member's stat 9 to his stat 5, here
      // from 1 for the hero.
      Phone.choose(2);
      assertEquals(70, Phone.silver());
      for (int i = 0; i < Phone.party().size(); ++i)
         assertEquals(Phone.member(i).getStat(5, 2), Phone.member(i).getStat(9, 2));
   }
}
