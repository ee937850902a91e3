/**
 * Scripted fire presses for a level: swing toward the next target or item, or home once the
 * objectives are done, let go on the upswing and reach for the anchor ahead.
 */
final class Bot {
   static Entity goal() {
      Entity[] pool = EntityPool.getPool();
      Entity best = null;
      boolean home = GameCore.collectedCount >= 4;
      for (int i = 0; i < EntityPool.getCount() && !home; i++) {
         Entity e = pool[i];
         boolean wanted = (e.type >= 100 && e.type <= 104 || e.type == 36 && GameCore.collectedCount < 4) && !e.isFlagSet(8)
            || e.type == 1 && e.isFlagSet(8192) && !e.isFlagSet(16384)
            || e.type == 66 && GameCore.bossPhase < 4;
         if (wanted && (best == null || Math.abs(e.x - GameCore.playerX) < Math.abs(best.x - GameCore.playerX))) {
            best = e;
         }
      }
      return best == null ? GameCore.exitObject : best;
   }

   /** The anchor whose swing passes the goal. */
   static Entity goalAnchor(Entity goal) {
      if (goal.type == 1) {
         return goal;
      }
      Entity[] pool = EntityPool.getPool();
      Entity best = null;
      for (int i = 0; i < EntityPool.getCount(); i++) {
         Entity e = pool[i];
         if (e.type == 1 && !e.isFlagSet(8) && e.y <= goal.y && (best == null || Math.abs(e.x - goal.x) < Math.abs(best.x - goal.x))) {
            best = e;
         }
      }
      return best;
   }

   static boolean wantsFire() {
      if (GameCore.gameState == 1 || GameCore.gameState == 2) {
         return GameCore.stateTime >= 1500 && GameCore.stateTime < 1540;
      }
      Entity anchor = goalAnchor(goal());
      int dir = anchor.x > GameCore.playerX ? 1 : -1;
      switch (GameCore.playerState) {
         case 1:
            if (GameCore.playerObject == anchor) {
               return false;
            }
            dir = anchor.x > GameCore.playerObject.x ? 1 : -1;
            return GameCore.velocityX * dir > 700 && GameCore.velocityY < 0 && (GameCore.playerX - GameCore.playerObject.x) * dir > 0;
         case 0:
            return GameCore.targetObject != null && ((GameCore.targetObject.x - GameCore.playerObject.x) * dir > 0
               || GameCore.playerY - GameCore.playerObject.y > 150 << 8);
         case 4:
            return true;
         default:
            return false;
      }
   }

   /** Plays until the engine leaves state 30 or ms run out; returns the state reached. */
   static int play(DCApe midlet, int ms) {
      for (int t = 0; t < ms && midlet.state == 30; t += 33) {
         if (wantsFire()) {
            midlet.view.keyPressed(-5);
            midlet.view.keyReleased(-5);
         }
         midlet.frame(33);
      }
      return midlet.state;
   }
}
