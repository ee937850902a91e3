/*
 * Starts the game with a jad that sets the code property, enters the code on the main menu and
 * checks that every level, up to pack 2 level 10 (index 19), becomes playable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecretCodeTest {
   static final int[] CODE = {50, 50, 54, 50, 54, 50, 55, 50, 54, 50};

   @Test
   public void theCodeOnTheMainMenuOpensEveryLevelWhenThePropertyIsSet() throws Exception {
      DCApe game = Emulator.toMainMenu("target/test-classes/secret.jad");
      int before = Emulator.count(Emulator.screenshot(game), 0xFFFFFF);
      Emulator.keys(game, CODE);
      // The message box adds over 1000 white pixels, and after 2 s the screen is back to its
      // earlier count.
      assertTrue("the message box shows", Emulator.count(Emulator.screenshot(game), 0xFFFFFF) > before + 1000);
      Emulator.run(game, 2000);
      assertEquals(before, Emulator.count(Emulator.screenshot(game), 0xFFFFFF));
      Emulator.choose(game, 2);
      Emulator.choose(game, 1);
      assertEquals("Pack 2", Emulator.labels(game)[1]);
      Emulator.choose(game, 1);
      assertEquals(20, game.state);
      assertEquals("Level 10", Emulator.labels(game)[9]);
      Emulator.choose(game, 9);
      assertEquals(30, game.state);
      assertEquals(19, GameCore.levelIndex);
   }
}
