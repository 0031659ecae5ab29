import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots GameMIDlet once per test run in MicroEmulator's headless host and presses the phone's
 * keys through the emulated display, as a player would.
 */
final class Phone {
   interface Condition {
      boolean holds();
   }

   private static boolean booted;

   static synchronized void boot() {
      if (!booted) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
         booted = true;
      }
      waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.instance != null && current() == GameScreen.instance;
         }
      });
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static Displayable current() {
      return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
   }

   /**
    * Presses and releases a key, then waits until the game loop has applied it, as a held key
    * would be: a menu key taken (or showing its message), a page turned. A slow frame can hold
    * both up.
    */
   static void press(int key) {
      send(key);
      for (int i = 0; i < 200 && (game("pendingMenu") != null && game("message") == null || flagged("scrollRequested")); ++i)
         pause(25);
      pause(250);
   }

   /** Presses and releases a key and returns once the phone has handed both to the game. */
   private static void send(int key) {
      final boolean[] handed = new boolean[1];
      display().keyPressed(key);
      display().keyReleased(key);
      Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
         public void run() {
            handed[0] = true;
         }
      });
      while (!handed[0])
         pause(10);
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   /** Reads a field of the game, private ones included; target is an object or a class. */
   static Object field(Object target, String name) {
      try {
         Class type = target instanceof Class ? (Class)target : target.getClass();
         while (!declares(type, name))
            type = type.getSuperclass();
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(target instanceof Class ? null : target);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   private static boolean declares(Class type, String name) {
      Field[] fields = type.getDeclaredFields();
      for (int i = 0; i < fields.length; ++i) {
         if (fields[i].getName().equals(name))
            return true;
      }
      return false;
   }

   static Object game(String name) {
      return field(GameScreen.instance, name);
   }

   static OptionMenu topMenu() {
      Vector menus = (Vector)game("menuStack");
      return menus.isEmpty() ? null : (OptionMenu)menus.lastElement();
   }

   /** The top menu, or its open submenu. */
   static OptionMenu activeMenu() {
      OptionMenu menu = topMenu();
      while (menu.submenu != null)
         menu = menu.submenu;
      return menu;
   }

   /** Moves the active menu's selection to row index, one key at a time, and selects it. */
   static void choose(int index) {
      final OptionMenu menu = activeMenu();
      // A menu moves its selection only once it has been painted.
      waitFor(new Condition() {
         public boolean holds() {
            return menu.lineHeight > 0;
         }
      });
      for (int tries = 0; menu.selectedIndex != index && tries < 100; ++tries) {
         // A popup would take the key for paging.
         quiet();
         int from = menu.selectedIndex;
         press(from < index ? -2 : -1);
         for (int i = 0; i < 40 && menu.selectedIndex == from; ++i)
            pause(25);
      }
      quiet();
      press(-5);
   }

   /**
    * From the title picture, any key opens the title menu; a running game is quit first, and a
    * fight left running is fought out.
    */
   static void titleMenu() {
      boot();
      // A test may leave a page open or a menu up, a submenu on the title: page and close them.
      for (int i = 0; i < 20 && (game("message") != null || topMenu() != null && (hero() != null || activeMenu() != topMenu())); ++i)
         press(flagged("pageTextShown") ? -7 : game("message") != null ? -5 : -6);
      if (hero() != null) {
         if (GameScreen.instance.inBattle)
            winBattle();
         waitIdle();
      }
      if (hero() != null) {
         press(-7);
         choose(5);
         choose(2);
      }
      waitFor(new Condition() {
         public boolean holds() {
            OptionMenu menu = topMenu();
            return menu != null ? "Login".equals(menu.title) : GameScreen.instance.gameMap == null && !GameScreen.instance.fadeActive && !flagged("loading") && !flagged("needsReset") && game("message") == null;
         }
      });
      if (topMenu() == null)
         press(-5);
      waitFor(new Condition() {
         public boolean holds() {
            return topMenu() != null && "Login".equals(topMenu().title);
         }
      });
   }

   static BattleUnit hero() {
      return (BattleUnit)game("hero");
   }

   /**
    * One arrow key on the map (-1 up, -2 down, -3 left, -4 right): the hero turns or steps 4
    * pixels. Returns false when nothing changed within a second. Returns once the game loop has
    * taken the key, as a held key would be, so that the next press is not cleared with it.
    */
   static boolean step(int key) {
      BattleUnit hero = hero();
      int x = hero.worldX;
      int y = hero.worldY;
      int facing = hero.facing;
      send(key);
      for (int i = 0; i < 40; ++i) {
         pause(25);
         if (hero.worldX != x || hero.worldY != y || hero.facing != facing) {
            for (int j = 0; j < 40 && ((Integer)game("pendingAction")).intValue() != 0; ++j)
               pause(25);
            return true;
         }
      }
      return false;
   }

   /** Presses an arrow key until the hero bumps into something that talks or opens a menu. */
   static void bump(final int key) {
      waitIdle();
      waitFor(new Condition() {
         public boolean holds() {
            if (!idle())
               return true;
            step(key);
            return false;
         }
      });
   }

   static Vector party() {
      return (Vector)game("party");
   }

   static BattleUnit member(int index) {
      return (BattleUnit)party().elementAt(index);
   }

   static int silver() {
      return ((Integer)game("silver")).intValue();
   }

   /** Count of an item in the inventory, 0 when absent. */
   static int count(String item) {
      ItemTally inventory = (ItemTally)game("inventory");
      int index = inventory.keys.indexOf(item);
      return index < 0 ? 0 : inventory.counts[index];
   }

   static boolean flag(int flag) {
      return (((byte[])game("storyFlags"))[flag >> 3] & 1 << flag % 8) != 0;
   }

   /** The map sprite with this label, or null. */
   static AnimatedSprite npc(String label) {
      Vector sprites = GameScreen.instance.mapObjects;
      for (int i = 1; i < sprites.size(); ++i) {
         if (label.equals(((AnimatedSprite)sprites.elementAt(i)).label))
            return (AnimatedSprite)sprites.elementAt(i);
      }
      return null;
   }

   static boolean flagged(String name) {
      return ((Boolean)game(name)).booleanValue();
   }

   /** The battle waits for a command: no round running, nothing shown, no target being picked. */
   static boolean commandable() {
      GameScreen game = GameScreen.instance;
      return game.inBattle && !flagged("battleRunning") && !flagged("sceneBusy") && !game.fadeActive && game("message") == null && topMenu() == null
            && !flagged("selectingTarget") && !flagged("selectingFriend") && !flagged("autoBattle") && game.leftUnits.size() > 0;
   }

   /**
    * Picks a tile of the main battle menu (0 fight, 1 auto, 2 retreat) or of a member's command
    * menu (0 attack, 1 stratagem, 2 wait, 3 item) with left and right, then presses select.
    */
   static void battleChoose(int index) {
      waitFor(new Condition() {
         public boolean holds() {
            return commandable();
         }
      });
      while (((Integer)game("battleSelection")).intValue() != index)
         press(((Integer)game("battleSelection")).intValue() < index ? -4 : -3);
      press(-5);
   }

   static BattleUnit activeUnit() {
      return (BattleUnit)game("activeUnit");
   }

   /**
    * Fights rounds, every member attacking, until the battle is over and the map is back. The
    * time limit starts again with each round, so only a fight that stops moving fails.
    */
   static void winBattle() {
      while (GameScreen.instance.inBattle) {
         final Object round = game("waitCounter");
         waitFor(new Condition() {
            public boolean holds() {
               if (!GameScreen.instance.inBattle || !round.equals(game("waitCounter")))
                  return true;
               if (commandable()) {
                  if (activeUnit() == null || ((Integer)game("battleState")).intValue() == 1) {
                     battleChoose(0);
                  } else {
                     battleChoose(0);
                     press(-5);
                  }
               }
               return false;
            }
         });
      }
      waitIdle();
   }

   /** Walks up to the stone at (9,12) from below and bumps it: Zhou Cang leaves, Guan Ping joins. */
   static void touchTheStone() {
      walkTo(8, 13);
      walkTo(9, 13);
      bump(-1);
      waitIdle();
   }

   /** Walks to tile (x, y) and down into the NPC below it, whose talk starts a fight. */
   static void fightBelow(int x, int y) {
      walkTo(x, y);
      bump(-2);
      waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.instance.inBattle;
         }
      });
   }

   /** Opens the game menu with the right soft key and follows the rows given. */
   static void gameMenu(int[] rows) {
      waitIdle();
      press(-7);
      for (int i = 0; i < rows.length; ++i)
         choose(rows[i]);
   }

   /** Closes the open menus and submenus with the left soft key. */
   static void closeMenus() {
      for (int i = 0; i < 10 && topMenu() != null; ++i)
         press(-6);
   }

   /** Selects the row of the active menu whose label starts with name. */
   static void chooseLabel(String name) {
      String[] labels = (String[])field(activeMenu(), "currentRow");
      for (int i = 1; i < labels.length; ++i) {
         if (labels[i] != null && labels[i].startsWith(name)) {
            choose(i - 1);
            return;
         }
      }
      fail(name + " is not listed");
   }

   /**
    * Walks the hero to the centre of tile (x, y), 1-based, first across, then up or down. A fight
    * met on the way is fought out, and the walk goes on.
    */
   static void walkTo(int x, int y) {
      int targetX = (x << 4) - 8;
      int targetY = (y << 4) - 8;
      waitIdle();
      while (hero().worldX != targetX)
         walk(hero().worldX < targetX ? -4 : -3);
      while (hero().worldY != targetY)
         walk(hero().worldY < targetY ? -2 : -1);
   }

   private static void walk(int key) {
      if (!step(key) && !GameScreen.instance.inBattle)
         fail("blocked at " + hero().worldX + "," + hero().worldY);
      if (GameScreen.instance.inBattle)
         winBattle();
   }

   /** Starts a new game from the title menu and waits until the hero stands on the first map. */
   static void newGame() {
      titleMenu();
      choose(0);
      waitFor(new Condition() {
         public boolean holds() {
            return hero() != null && GameScreen.instance.gameMap != null && "cxf".equals(GameScreen.instance.gameMap.name) && idle();
         }
      });
   }

   /** Nothing in the way of map keys: no fade, message, menu, battle or waiting script. */
   static boolean idle() {
      GameScreen game = GameScreen.instance;
      return !game.fadeActive && game("message") == null && topMenu() == null && !game.inBattle && !flagged("scriptWaiting") && game.visible;
   }

   /** Waits until no message is shown; popups page themselves. */
   static void quiet() {
      waitFor(new Condition() {
         public boolean holds() {
            return game("message") == null;
         }
      });
   }

   static void waitIdle() {
      waitFor(new Condition() {
         public boolean holds() {
            return idle();
         }
      });
   }

   static String describe() {
      GameScreen game = GameScreen.instance;
      if (game == null)
         return "no game screen";
      OptionMenu menu = topMenu();
      return "map " + (game.gameMap == null ? null : game.gameMap.name) + ", menu " + (menu == null ? null : menu.title) + ", message " + game("message")
            + ", fade " + game.fadeActive + ", battle " + game.inBattle + ", waiting " + game("scriptWaiting") + ", visible " + game.visible + ", loading " + game("loading");
   }

   /** Polls with a generous timeout: these machines are slow and noisy. */
   static void waitFor(Condition condition) {
      long end = System.currentTimeMillis() + 60000L;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end)
            fail("timed out waiting for the game: " + describe());
         pause(50);
      }
   }
}
