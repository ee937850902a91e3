/*
 * Checks EntityPool.interact and GameCore.handleCollision on a pool filled by hand, without the
 * emulator: box and circle hits counted in GameCore.killedEnemies, a hit target coming back by
 * another anchor in the campaign, and side zones that set gameState to 2. Each test starts from an
 * empty pool with its counters set back, so entities sit in the pool in spawn order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CollisionTest {
   /**
    * GameCore fields are static and shared by every test in the run, so each one is set back here
    * before a test.
    */
   @Before
   public void emptyPool() {
      Config.prepare();
      EntityPool.resetPool();
      GameCore.gameState = 0;
      GameCore.playerDir = -1;
      GameCore.killedEnemies = 0;
      GameCore.campaignMode = false;
   }

   /**
    * Fields not set here keep what EntityPool.spawn gives them; kind picks the hit shape as the
    * tests use it: 0 box, 1 circle, 3 and 4 side zones.
    */
   private static Entity spawn(int type, int kind, int x, int y, int w, int h, int radius) {
      Entity e = EntityPool.spawn((byte) type, x, y);
      e.kind = (byte) kind;
      e.width = w;
      e.height = h;
      e.radius = radius;
      return e;
   }

   @Test
   public void aBoxHitsOnOverlapOnce() {
      Entity target = spawn(100, 0, 300, 300, 16, 16, 0);
      EntityPool.interact(280, 280, 24, 24);
      assertEquals(1, GameCore.killedEnemies);
      assertEquals(8, target.flags & 8);
      // Clearing flag 8 alone does not allow a second hit while the boxes still overlap; the touch
      // has to end first, as the interact at 100,100 does.
      target.setFlag(8, false);
      EntityPool.interact(280, 280, 24, 24);
      assertEquals("the same touch counts once", 1, GameCore.killedEnemies);
      EntityPool.interact(100, 100, 24, 24);
      EntityPool.interact(280, 280, 24, 24);
      assertEquals("a new touch counts again", 2, GameCore.killedEnemies);
   }

   /**
    * The timeout fails the test rather than letting it hang if handleCollision does not return.
    */
   @Test(timeout = 5000)
   public void aTargetHitInTheCampaignComesBackByAnAnchorOtherThanHome() {
      GameCore.campaignMode = true;
      GameCore.exitObject = spawn(1, 0, 100, 100, 0, 0, 5);
      Entity target = spawn(100, 0, 300, 300, 16, 16, 0);
      GameCore.handleCollision(target);
      assertEquals("with home the only anchor none comes back", 2, EntityPool.getCount());
      Entity anchor = spawn(1, 0, 500, 100, 0, 0, 5);
      GameCore.playerDir = -1;
      GameCore.handleCollision(target);
      // Pool slots run home 0, target 1, anchor 2, so the first entity spawned by the second hit
      // lands at index 3.
      Entity back = EntityPool.getPool()[3];
      assertEquals(100, back.type);
      // 60 << 8 is 60 px in the 1/256 px units that positions use.
      assertTrue("by the other anchor", Math.abs(back.x - anchor.x) < 60 << 8);
   }

   @Test
   public void aCircleAlsoNeedsTheCentreWithinItsRadius() {
      spawn(100, 1, 300, 300, 16, 16, 16);
      EntityPool.interact(310, 310, 24, 24);
      assertEquals("boxes overlap but the centre is 31 px away", 0, GameCore.killedEnemies);
      EntityPool.interact(290, 290, 24, 24);
      assertEquals(1, GameCore.killedEnemies);
   }

   @Test
   public void sideZonesBurnTheirSideWithinTheMiddleOfTheirHeight() {
      spawn(70, 3, 500, 100, 24, 60, 12);
      spawn(70, 4, 40, 300, 24, 60, 12);
      EntityPool.interact(100, 20, 24, 24);
      EntityPool.interact(700, 200, 24, 24);
      EntityPool.interact(600, 110, 24, 24);
      assertEquals("above, below and behind the zones", 0, GameCore.gameState);
      EntityPool.interact(100, 110, 24, 24);
      assertEquals("left of the kind 3 zone", 2, GameCore.gameState);
      GameCore.gameState = 0;
      EntityPool.interact(200, 310, 24, 24);
      assertEquals("right of the kind 4 zone", 2, GameCore.gameState);
   }
}
