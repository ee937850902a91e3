/*
 * Starts the game without a descriptor and checks that it opens in state 23, then reaches state 0
 * with the menu form's index at 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsOnTheNoticeAndReachesTheMainMenu() throws Exception {
      DCApe midlet = Emulator.start(null);
      assertEquals(23, midlet.state);
      int[] notice = Emulator.screenshot(midlet);
      // More than half of the pixels must be white and over 20 black.
      assertTrue("white notice", Emulator.count(notice, 0xFFFFFF) > notice.length / 2);
      assertTrue("notice text", Emulator.count(notice, 0x000000) > 20);
      Emulator.run(midlet, 5200);
      assertEquals(0, midlet.state);
      assertEquals(2, midlet.form.getIndex());
   }
}
