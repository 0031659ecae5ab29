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
