/*
 * Loads the trial descriptor and checks that unpaid play of level 0, 0 stops. gameState is still 0
 * after 2900, becomes 2 within the next 200, and stays 2 after the end screen is dismissed, entry
 * 0 chosen and fire held for 4000.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTest {
   @Test
   public void unpaidPlayStopsAfterTheTrialLength() throws Exception {
      DCApe game = Emulator.toMainMenu("target/test-classes/trial.jad");
      GameplayTest.startLevel(game, 0, 0);
      GameplayTest.startPlay(game);
      Emulator.run(game, 2900);
      assertEquals(0, GameCore.gameState);
      Emulator.run(game, 200);
      assertEquals("the level ends as failed", 2, GameCore.gameState);
      Emulator.run(game, 1600);
      Emulator.press(game, Emulator.FIRE, 100);
      Emulator.choose(game, 0);
      Emulator.run(game, 1500);
      Emulator.press(game, Emulator.FIRE, 4000);
      assertEquals("and stays stopped", 2, GameCore.gameState);
   }
}
