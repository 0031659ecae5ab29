import java.lang.reflect.Field;
import java.util.Vector;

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

   /** Presses and releases a key, then gives the game loop time to apply it. */
   static void press(int key) {
      display().keyPressed(key);
      display().keyReleased(key);
      pause(250);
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
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(target instanceof Class ? null : target);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static Object game(String name) {
      return field(GameScreen.instance, name);
   }

   static OptionMenu topMenu() {
      Vector menus = (Vector)game("menuStack");
      return menus.isEmpty() ? null : (OptionMenu)menus.lastElement();
   }

   /** Moves the top menu's selection to row index, one key at a time, and selects it. */
   static void choose(int index) {
      final OptionMenu menu = topMenu();
      while (menu.selectedIndex != index) {
         final int from = menu.selectedIndex;
         press(from < index ? -2 : -1);
         waitFor(new Condition() {
            public boolean holds() {
               return menu.selectedIndex != from;
            }
         });
      }
      press(-5);
   }

   /** From the title picture, any key opens the title menu. */
   static void titleMenu() {
      boot();
      waitFor(new Condition() {
         public boolean holds() {
            return topMenu() != null || GameScreen.instance.gameMap == null && !((Boolean)game("loading")).booleanValue() && game("message") == null;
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

   /** Polls with a generous timeout: these machines are slow and noisy. */
   static void waitFor(Condition condition) {
      long end = System.currentTimeMillis() + 60000L;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end)
            fail("timed out waiting for the game");
         pause(50);
      }
   }
}
