/*
 * Draws a level with GameCore.render into an offscreen image for every boss phase and game state,
 * then checks that entity colours appear and that the score gains a digit. Emulator.start sets the
 * engine up; its result is not kept.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RenderTest {
   private static int[] render(Image image) {
      GameCore.render(image.getGraphics(), 30);
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   @Test
   public void drawsEveryEntityTypeInEveryGameAndPlayerState() throws Exception {
      Emulator.start(null);
      GameView.paletteIndex = 1;
      GameCore.levelIndex = 12;
      GameCore.reloadLevel();
      int x = GameCore.playerX >> 8;
      int y = GameCore.playerY >> 8;
      int[] types = {9, 36, 65, 66, 69, 100, 101, 102, 103, 104};
      for (int i = 0; i < types.length; i++) {
         // Ten entities in two rows of five, 60 px apart, from 40 px right of and 150 px above the
         // player; the type at index 7 lands at x + 160, y - 90.
         Entity e = EntityPool.spawn((byte) types[i], x + 40 + i % 5 * 60, y - 150 + i / 5 * 60);
         e.width = e.height = 64;
      }
      GameCore.hasPlatform = GameCore.bossActive = GameCore.bossMode = true;
      for (int step = 17; step <= 19; step++) {
         GameView.loadStateSprites(step);
      }
      GameCore.pickupCount = 2;
      GameCore.collectableCount = 1;
      GameCore.collectedCount = 2;
      GameCore.objectiveFlags = 3;
      Image image = Image.createImage(GameView.screenWidth, GameView.screenHeight);
      // 4 boss phases by 7 game states make 28 renders with no checks, which fail only by
      // throwing.
      for (int phase = 0; phase < 4; phase++) {
         GameCore.bossPhase = phase;
         for (int state = 0; state <= 6; state++) {
            GameCore.gameState = state;
            GameCore.stateTime = 2000;
            GameCore.playerState = state % 5;
            GameCore.targetObject = GameCore.exitObject;
            render(image);
         }
      }
      GameCore.gameState = 0;
      GameCore.playerState = 1;
      int[] pixels = render(image);
      assertTrue("targets drawn", Emulator.count(pixels, 0xE03030) > 0);
      assertTrue("fruit drawn", Emulator.count(pixels, 0xFF1493) > 0);
      assertTrue("smoke drawn", Emulator.count(pixels, 0x999999) > 0);
      GameCore.hasPlatform = GameCore.bossActive = GameCore.bossMode = false;
      GameCore.campaignMode = true;
      GameCore.score = 9;
      // Black pixels are counted for scores 9 and 10; the second count must be larger.
      int nine = Emulator.count(render(image), 0);
      GameCore.score = 10;
      assertTrue("a score of 10 has two digits", Emulator.count(render(image), 0) > nine);
   }
}
