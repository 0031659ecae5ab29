/*
 * Runs script lines straight through GameScreen.runScript inside one game that is started once for
 * the whole class. Each result is checked through flags, party stats, menu state or hero position.
 * Because the tests share that game, each uses its own flag numbers (40 to 47, 50 and 51). Two
 * tests need no script: one builds a bare AnimatedSprite to check frame sizing, and one builds a
 * tiny TileMap to check where each tile shape stops a walking unit.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Script parsing, the collision shapes and sprite frames, in a running game. */
public class ScriptRulesTest {
   @BeforeClass
   public static void startAGame() {
      Phone.newGame();
   }

   @Test
   public void ifRunsItsThenPartOrJumpsPastItsElse() {
      GameScreen game = GameScreen.instance;
      // Flag 40 starts clear, so !40 holds, the part up to end runs, and the part after <S>else is
      // skipped.
      game.runScript("if !40 addCtrl 41 end <S>else addCtrl 42");
      assertTrue(Phone.flag(41));
      assertFalse(Phone.flag(42));
      game.runScript("addCtrl 40");
      // With 40 now set, the same test fails and control jumps to the else part; <S> may also
      // follow the if directly.
      game.runScript("if<S> !40 addCtrl 43 end <S>else addCtrl 44");
      assertFalse(Phone.flag(43));
      assertTrue(Phone.flag(44));
      // Without an else a failed test ends the script.
      game.runScript("if 46 addCtrl 45");
      assertFalse(Phone.flag(45));
      // delCtrl clears 40 again, so the test that follows fails and the rest of the line never
      // runs.
      game.runScript("delCtrl 40 if 40 addCtrl 47");
      assertFalse(Phone.flag(47));
   }

   @Test
   public void selMenuSplitsLabelsAndScriptsAtItsMarker() {
      Phone.waitIdle();
      // The character right after selMenu, here @, is the marker: the words before its second use
      // are labels, and each later @-separated piece is one option's script, keeping its trailing
      // space.
      GameScreen.instance.runScript("selMenu@ \u7532 \u4e59 @addCtrl 50 @addCtrl 51");
      assertEquals("selMenu@", Phone.topMenu().title);
      assertArrayEquals(new String[]{"addCtrl 50 ", "addCtrl 51"}, (String[])Phone.game("menuOptions"));
      // Choice 1 runs only the second script, and the menu must close afterwards.
      Phone.choose(1);
      assertTrue(Phone.flag(51));
      assertFalse(Phone.flag(50));
      assertNull(Phone.topMenu());
   }

   @Test
   public void aTagLineGoesToThePartyMemberItNames() {
      BattleUnit member = Phone.member(1);
      int before = member.getStat(6, 0);
      // A line that opens with a tag applies it to the party member whose position follows, so
      // stat 6, level 0, of member 1 gains 15.
      GameScreen.instance.runScript("<6 15> 1");
      assertEquals(before + 15, member.getStat(6, 0));
   }

   @Test
   public void aMovePathWithNothingAfterItGivesTheMapBack() {
      Phone.waitIdle();
      final int y = Phone.hero().worldY;
      // Nothing follows the move, so the wait holds only once the hero is lower and the game is
      // idle again, that is, once control has come back to the map.
      GameScreen.instance.runScript("run move dd");
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return Phone.hero().worldY > y && Phone.idle();
         }
      });
   }

   @Test
   public void aNewSpriteGivenAnImageRunsThroughItsFrames() {
      AnimatedSprite sprite = new AnimatedSprite();
      // A 96-pixel image split into 4 frames gives frames 24 pixels wide, and the second nextFrame
      // call must return 1.
      sprite.setImage(Image.createImage(96, 32), 4);
      assertEquals(24, sprite.frameWidth);
      sprite.nextFrame();
      assertEquals(1, sprite.nextFrame());
   }

   @Test
   public void tileShapesBlockOnlyTheirSolidPart() {
      // Walking up into the tile at column 1, row 2 (y 32 to 48) from y 60.
      assertEquals(24, stopY(1, 255));
      assertEquals(48, stopY(3, 255));
      assertEquals(52, stopY(4, 255));
      assertEquals(48, stopY(5, 255));
      assertEquals(52, stopY(2, 255));
      // Tile 3 flipped upside down (variant 1) is solid in its bottom half.
      assertEquals(52, stopY(6 + 1 + 2 * 5 + 1, 6));
   }

   /** Tiles: 1 open, 2 unlisted and solid, 3 top half, 4 bottom half, 5 top-left quarter. */
   private static int stopY(int cell, int tileCount) {
      TileMap map = new TileMap();
      // Three columns by five rows of 16-pixel tiles, matching 48 by 80 pixels; only the cell at
      // column 1, row 2 changes between calls.
      map.tiles = new byte[][]{{1, 1, 1}, {1, 1, 1}, {1, (byte)cell, 1}, {1, 1, 1}, {1, 1, 1}};
      map.tileCount = tileCount;
      map.pixelWidth = 48;
      map.pixelHeight = 80;
      // Row 0 lists walkable tiles 0 and 1; each later row pairs a shape code with a tile (5 for
      // tile 3, 8 for tile 4, 1 for tile 5), and tile 2 appears nowhere, so it is solid.
      map.tileAttributes = new byte[][]{{0, 1}, {5, 3}, {8, 4}, {1, 5}};
      BattleUnit unit = new BattleUnit(0);
      unit.camera = map;
      unit.frameTable = GameCanvas2.frameGroups[0];
      unit.setFrames(unit.frameTable[0]);
      // Starts in the middle column at y 60, then makes twelve moves in direction 1.
      unit.setPosition(24, 60);
      for (int i = 0; i < 12; ++i)
         unit.move(1);
      return unit.worldY;
   }
}
