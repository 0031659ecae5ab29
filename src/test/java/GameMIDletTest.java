/*
 * Boots the emulator and checks that the splash gives way to the one GameScreen instance.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class GameMIDletTest {
   @Test
   public void splashHandsOverToTheGameScreen() {
      Phone.boot();
      assertNotNull(GameScreen.instance);
      assertSame(GameScreen.instance, Phone.current());
   }
}
