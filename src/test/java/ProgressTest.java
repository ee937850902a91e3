/*
 * Checks what is kept across levels and in the record store: campaign scores, the five high scores
 * and the opening of the next pack. Each test starts at the main menu with progress reset, on one
 * DCApe shared by the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
   private static DCApe game;

   @BeforeClass
   public static void start() throws Exception {
      game = Emulator.toMainMenu(null);
   }

   @Before
   public void freshProgress() {
      Emulator.backToMainMenu(game);
      GameCore.resetProgress();
   }

   @Test
   public void aCampaignRunsEpisodesUntilTheTimeIsUpAndItsScoreIsKept() throws Exception {
      Emulator.choose(game, 2);
      // Play then row 0 starts a campaign at episode 1 with 60000 ms.
      Emulator.choose(game, 0);
      assertEquals(30, game.state);
      assertTrue(GameCore.campaignMode);
      assertEquals(1, GameCore.episode);
      assertEquals(60000, GameCore.timeLeft);
      // Bot plays until state 25, the end of the campaign, or until 200 s pass.
      assertEquals(25, Bot.play(game, 200000));
      assertTrue("episodes were cleared", GameCore.episode > 1);
      int score = GameCore.score;
      assertTrue(score > 0);
      assertEquals(score, GameCore.highScores[0]);
      // Filling with -1 first proves the values come back from the record store; the four empty
      // slots read back as 0.
      Arrays.fill(GameCore.highScores, -1);
      GameCore.loadProgress();
      assertArrayEquals("the scores are read back on start", new int[] {score, 0, 0, 0, 0}, GameCore.highScores);
      Emulator.choose(game, 2);
      assertEquals(17, game.state);
      String[][] rows = Emulator.columns(game);
      assertEquals("the screen shows them, highest first", String.valueOf(score), rows[0][1]);
      assertEquals("0", rows[4][1]);
      Emulator.press(game, Emulator.LEFT_SOFT, 100);
      Emulator.choose(game, 2);
      assertEquals("the play menu offers to go on with the campaign", "Continue campaign", Emulator.labels(game)[0]);
   }

   @Test
   public void highScoresStayInOrderAndKeepFive() {
      // With 50 ms left, 100 ms of play ends the campaign on 250, which goes in third and pushes
      // 50 off the end.
      System.arraycopy(new int[] {500, 300, 200, 100, 50}, 0, GameCore.highScores, 0, 5);
      Emulator.choose(game, 2);
      Emulator.choose(game, 0);
      GameplayTest.startPlay(game);
      GameCore.score = 250;
      GameCore.timeLeft = 50;
      Emulator.run(game, 100);
      assertArrayEquals(new int[] {500, 300, 250, 200, 100}, GameCore.highScores);
   }

   @Test
   public void theLastLevelOfAPackOpensTheNextPack() throws Exception {
      // Marking levels 0 to 9 done opens the pack's last level, index 9.
      for (int i = 0; i < 10; i++) {
         GameCore.levelDone[i] = true;
      }
      GameplayTest.startLevel(game, 0, 9);
      assertEquals(24, Bot.play(game, 150000));
      // Winning it moves the selection to pack 1, level 0, and continue opens the pack menu with
      // its cursor on Pack 2.
      assertEquals(1, GameCore.currentPack);
      assertEquals(0, GameCore.selectedLevel);
      Emulator.choose(game, 0);
      assertEquals("continue goes to the pack menu", 19, game.state);
      assertEquals(1, game.form.getIndex());
      assertEquals("Pack 2", Emulator.labels(game)[1]);
      assertFalse(GameCore.isPackLocked(1));
   }
}
