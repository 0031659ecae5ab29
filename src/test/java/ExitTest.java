/*
 * Picks the fifth title-menu row and checks that the MIDlet instance and the game-loop thread are
 * then cleared.
 */
import org.junit.Test;

import static org.junit.Assert.assertNull;

public class ExitTest {
   @Test
   public void exitEndsTheMidletAndTheGameLoop() {
      Phone.titleMenu();
      Phone.choose(4);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameMIDlet.instance == null;
         }
      });
      assertNull(Phone.game("gameThread"));
   }
}
