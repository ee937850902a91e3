/**
 * Keeps 150 preallocated Entity objects, with the active ones at indices 0 to count-1 and flag 1
 * marking an entity alive. spawn resets the next free slot, update runs per-type movement and
 * timers and then swap-removes entities whose alive flag is clear, and every query scans only the
 * active range. Positions are stored in 8.8 fixed point, and several queries take pixel
 * coordinates and shift entity positions right by 8 before comparing. resetPool or initialize must
 * run before spawning, since clear leaves every slot null.
 */
public final class EntityPool {
   private static Entity[] pool = new Entity[150];
   private static short count;
   /**
    * Incremented by spawn for type 1 and zeroed only by resetPool and clear, so it can exceed the
    * number of type-1 entities still active.
    */
   private static short typeOneCount;
   public static boolean dirty;

   public static final void initialize() {
      resetPool();
   }

   /**
    * Allocates fresh objects for all 150 slots and restarts ids at 1, so entity references held
    * from before are no longer part of the pool.
    */
   public static final void resetPool() {
      Entity.nextId = 1;
      count = 0;
      typeOneCount = 0;

      for (short idx = 0; idx < 150; idx++) {
         pool[idx] = new Entity();
      }
   }

   public static final void update(int tick) {
      boolean needsCompact = false;

      // Compaction is triggered only by entities found with flag 1 already clear. An entity
      // cleared during this pass, such as a falling type 69, is removed on the next call.
      for (short idx = 0; idx < count; idx++) {
         if ((pool[idx].flags & 1) == 0) {
            needsCompact = true;
         } else {
            Entity entity1 = pool[idx];
            int stepAge = 33;

            entity1.prevX = entity1.x;
            entity1.prevY = entity1.y;
            switch (entity1.type) {
               case 65:
                  GameCore.updatePlatform(entity1);
                  break;
               case 66:
                  GameCore.updateBoss(entity1);
                  break;
               case 67:
                  GameCore.updateRingSprites(entity1);
                  break;
               case 69:
                  // Type 69 moves by Verlet steps: 40 is added to y as gravity, then the position
                  // advances by its difference from the previous position held in originX and
                  // originY. Downward speed is capped at 800 units, about 3 pixels per step.
                  entity1.y += 40;
                  int newX = entity1.x + (entity1.x - entity1.originX);
                  int newY = entity1.y + (entity1.y - entity1.originY);
                  entity1.originX = entity1.x;
                  entity1.originY = entity1.y;
                  entity1.x = newX;
                  entity1.y = newY;
                  if (entity1.y - entity1.originY > 800) {
                     entity1.originY = entity1.y - 800;
                  }

                  // The shift binds after the addition, so the entity dies 50 pixels below the
                  // bottom, at (pixelHeight + 50) << 8.
                  if (entity1.y > GameCore.pixelHeight + 50 << 8) {
                     entity1.setFlag(1, false);
                  }
                  break;
               case 100:
               case 101:
               case 102:
               case 103:
               case 104:
                  // Clearing flag 8 exposes the entity to interact and the other queries that skip
                  // flag 8.
                  if (entity1.timeout != 0 && entity1.age >= entity1.timeout) {
                     entity1.setFlag(8, false);
                     entity1.timeout = 0;
                  }

                  // Age grows by 33 per update after this check. After placeGroup sets age to 0,
                  // the check sees 858 on the 27th update and first passes at 891 on the 28th.
                  if (entity1.isFlagSet(2048) && entity1.age >= 867) {
                     entity1.setFlag(2048, false);
                     entity1.setFlag(8, false);
                  }
                  break;
               default:
                  break;
            }

            entity1.age += stepAge;
         }
      }

      if (needsCompact) {
         // move inactive entities past the end of the active range
         for (int idx = 0; idx < count; idx++) {
            if ((pool[idx].flags & 1) == 0) {
               // Swap-remove: the last active entity moves into this slot and idx-- rechecks it.
               // This changes the pool order, and dead objects stay allocated beyond count for
               // reuse.
               count--;
               Entity temp = pool[idx];
               pool[idx] = pool[count];
               pool[count] = temp;
               idx--;
            }
         }
      }
   }

   /**
    * Returns null once all 150 slots are active. x and y become 8.8 fixed point, while originX and
    * originY keep the pixel values passed in.
    */
   public static final Entity spawn(byte type, int x, int y) {
      if (count >= 150) {
         return null;
      } else {
         if (type == 1) {
            typeOneCount++;
         }

         Entity entity;
         (entity = EntityPool.pool[count++]).reset();
         entity.id = Entity.nextId++;
         entity.flags = 0;
         entity.type = type;
         entity.x = x << 8;
         entity.y = y << 8;
         entity.prevX = entity.x;
         entity.prevY = entity.y;
         entity.originX = x;
         entity.originY = y;
         entity.age = 0;
         entity.radius = 5;
         entity.scale = 256;
         entity.kind = 0;
         entity.timeout = 0;
         entity.animFrame = 0;
         entity.animTick = 0;
         entity.setFlag(1, true);
         return EntityPool.pool[count - 1];
      }
   }

   public static final int getCount() {
      return count;
   }

   public static final Entity[] getPool() {
      return pool;
   }

   /**
    * Uses a 24 by 24 player box at x, y. For each entity without flag 8, advance() fills the
    * static Entity hit box that the tests below read, so it must run first.
    */
   public static final void interact(int x, int y, int w, int h) {
      Entity entity;
      for (int idx = 0; idx < count; idx++) {
         if (!(entity = EntityPool.pool[idx]).isFlagSet(8)) {
            entity.advance();
            switch (entity.kind) {
               case 0:
                  if (MathUtil.rectsOverlap(x, y, 24, 24, Entity.hitX, Entity.hitY, Entity.hitWidth, Entity.hitHeight)) {
                     GameCore.handleCollision(entity);
                  } else if (GameCore.playerDir == entity.id) {
                     GameCore.playerDir = -1;
                  }
               default:
                  break;
               case 1:
                  if (MathUtil.rectsOverlap(x, y, 24, 24, Entity.hitX, Entity.hitY, Entity.hitWidth, Entity.hitHeight)) {
                     // After the box test, the centre distance must also be below radius plus 12
                     // (half the player box); the default radius of 5 gives 17 pixels.
                     if (MathUtil.approxMagnitude((entity.x >> 8) - (x + 12), (entity.y >> 8) - (y + 12)) < entity.radius + 12) {
                        GameCore.handleCollision(entity);
                     }
                  } else if (GameCore.playerDir == entity.id) {
                     GameCore.playerDir = -1;
                  }
                  break;
               case 3:
               case 4:
                  if (MathUtil.rectsOverlap(x, y, 24, 24, Entity.hitX, Entity.hitY, Entity.hitWidth, Entity.hitHeight)) {
                     if (MathUtil.approxMagnitude((entity.x >> 8) - (x + 12), (entity.y >> 8) - (y + 12)) < entity.radius + 12) {
                        GameCore.handleCollision(entity);
                     }
                  } else if (y < Entity.hitY + Entity.hitHeight * 3 / 4 && y + 24 > Entity.hitY + Entity.hitHeight / 4) {
                     if (entity.kind == 3) {
                        if (x < Entity.hitX) {
                           GameCore.handleCollision(entity);
                        }
                     } else if (entity.kind == 4 && x > Entity.hitX + Entity.hitWidth) {
                        GameCore.handleCollision(entity);
                     }
                  }
            }
         }
      }
   }

   /**
    * x, y and the direction fromX, fromY are in fixed point. Returns the nearest active type 1, 12
    * or 13 entity ahead of the direction within 175 pixels, since 30625 is 175 squared.
    */
   public static Entity findTarget(int x, int y, int fromX, int fromY, int range) {
      int dirX = fromX >> 8;
      int dirY = fromY >> 8;
      int bestDist = Integer.MAX_VALUE;
      Entity best = null;

      for (int idx = 0; idx < count; idx++) {
         Entity candidate;
         if (((candidate = pool[idx]).type == 1 || candidate.type == 13 || candidate.type == 12) && !candidate.isFlagSet(8)) {
            int dx = x - candidate.x >> 8;
            int dy = y - candidate.y >> 8;
            int dot;
            // only candidates lying ahead of the direction vector
            if ((dot = dx * dirX + dy * dirY) < 0) {
               int dist2;
               if ((dist2 = dx * dx + dy * dy) < 30625 && dist2 < bestDist) {
                  best = candidate;
                  bestDist = dist2;
               }
            }
         }
      }

      return best;
   }

   /**
    * x and y are in fixed point, and the horizon is compared in pixels. Skipping except lets a
    * second call find the runner-up.
    */
   public static Entity findNearestExcept(int x, int y, Entity except) {
      int horizon = GameCore.computeHorizon();
      int minDist = Integer.MAX_VALUE;
      Entity nearest = null;

      for (int idx = 0; idx < count; idx++) {
         Entity candidate;
         int dist;
         if ((candidate = pool[idx]) != except
            && (candidate.type == 1 || candidate.type == 12)
            && !candidate.isFlagSet(8)
            && candidate.y >> 8 < horizon
            && (dist = MathUtil.approxMagnitude(x - candidate.x, y - candidate.y)) < minDist) {
            nearest = candidate;
            minDist = dist;
         }
      }

      return nearest;
   }

   /**
    * Clears flag 256 on every type-12 entity and always returns true.
    */
   public static final boolean triggerAll() {
      for (int idx = 0; idx < count; idx++) {
         Entity entity;
         if ((entity = pool[idx]).type == 12) {
            entity.setFlag(256, false);
         }
      }

      return true;
   }

   /**
    * Returns the first match in pool order, an order that update's swaps can change. The test uses
    * the entity's pixel point inside a 60 by 60 box at x, y.
    */
   public static final Entity findOverlapping(int x, int y, int w, int h) {
      for (int idx = 0; idx < count; idx++) {
         Entity entity;
         if (((entity = pool[idx]).type == 1 || entity.type == 12 || entity.type == 13)
            && MathUtil.rectsOverlap(x, y, 60, 60, entity.x >> 8, entity.y >> 8, 1, 1)) {
            return entity;
         }
      }

      return null;
   }

   /**
    * In boss mode, type-1 entities with flag 32768 become waypoints; otherwise those with flag
    * 4096 do. Each one is marked with flag 65536. Platforms, bosses, rings and items (types 65, 66,
    * 67 and 36) follow them. If none are found, the waypoints are reset.
    */
   public static final void collectVisible() {
      boolean found = false;
      GameView.startIntro(false);

      int idx;
      for (idx = 0; idx < count; idx++) {
         Entity entity = pool[idx];
         if (GameCore.bossMode) {
            if (entity.type == 1 && entity.isFlagSet(32768)) {
               found = true;
               GameView.addWaypoint(entity);
               entity.setFlag(65536, true);
            }
         } else if (entity.type == 1 && entity.isFlagSet(4096)) {
            found = true;
            GameView.addWaypoint(entity);
            entity.setFlag(65536, true);
         }
      }

      // Followers are added after all waypoints and are not marked with flag 65536.
      idx = 0;
      while (idx < count) {
         Entity entity;
         if ((entity = pool[idx]).type == 65 || entity.type == 66 || entity.type == 67 || entity.type == 36) {
            found = true;
            GameView.addWaypoint(entity);
         }

         idx++;
      }

      if (!found) {
         GameView.resetWaypoints();
      }
   }

   /**
    * Only mode 0 adds entities; any other mode just starts the intro.
    */
   public static final void collectAll(int mode) {
      GameView.startIntro(true);

      for (int idx = 0; idx < count; idx++) {
         Entity entity = pool[idx];
         if (0 == mode) {
            GameView.addWaypoint(entity);
         }
      }
   }

   /**
    * Counts down through active type-1 entities, so a pick of 2 returns the third. Returns null
    * when fewer are active than the pick needs.
    */
   private static Entity pickRandom() {
      int pick = MathUtil.nextRandomScaled(typeOneCount);

      for (int i = 0; i < count; i++) {
         Entity entity;
         if ((entity = pool[i]).type == 1 && --pick < 0) {
            return entity;
         }
      }

      return null;
   }

   /**
    * Bounds are strict and in fixed point. Each call adds to guardDelay again for entities that
    * were already flagged.
    */
   public static final void markInRect(int x, int y, int w, int h) {
      for (int idx = 0; idx < count; idx++) {
         Entity entity;
         if ((entity = pool[idx]).type == 1 && x < entity.x && x + w > entity.x && y < entity.y && y + h > entity.y) {
            entity.setFlag(8192, true);
            GameCore.guardDelay++;
         }
      }
   }

   /**
    * True when every type-1 entity flagged 8192 also has 16384, which includes the case where none
    * is flagged or the pool is empty.
    */
   public static final boolean allDone() {
      for (int idx = 0; idx < count; idx++) {
         Entity entity;
         if ((entity = pool[idx]).type == 1 && entity.isFlagSet(8192) && !entity.isFlagSet(16384)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Update drops these entities from the active range on its next call.
    */
   public static final void releaseHooks(int param) {
      for (int idx = 0; idx < count; idx++) {
         Entity entity;
         if ((entity = pool[idx]).type == 69) {
            entity.setFlag(1, false);
         }
      }
   }

   /**
    * Takes x, y in pixels and includes type-1 entities that have flag 8.
    */
   public static final Entity findNearest(int x, int y) {
      int bestDist = Integer.MAX_VALUE;
      Entity nearest = null;

      for (int idx = 0; idx < count; idx++) {
         Entity candidate;
         int dist;
         if ((candidate = EntityPool.pool[idx]).type == 1
            && (dist = MathUtil.approxMagnitude((candidate.x >> 8) - x, (candidate.y >> 8) - y)) < bestDist) {
            bestDist = dist;
            nearest = candidate;
         }
      }

      return nearest;
   }

   public static final void spawnEnemy() {
      Entity anchor;
      // Draws again while the pick is the exit object and typeOneCount is above 1. With only one,
      // the exit object can return, and then no enemy is spawned.
      while ((anchor = pickRandom()) == GameCore.exitObject && typeOneCount > 1) {
      }

      Entity spawned;
      if (anchor != null && anchor != GameCore.exitObject && (spawned = spawn((byte)100, 0, 0)) != null) {
         int angle = MathUtil.nextRandom() & 1023;
         spawned.width = 32;
         spawned.height = 32;
         // width << 7 is half the width in fixed point (32 << 7 = 4096, or 16 pixels), so the 32
         // by 32 enemy is centred at a random angle out of 1024 around the anchor.
         spawned.x = anchor.x + (MathUtil.sinAt(angle) * 40 >> 4) - (spawned.width << 7);
         spawned.y = anchor.y + (MathUtil.cosAt(angle) * 40 >> 4) - (spawned.height << 7);
         // Clearing flag 8 makes the enemy active at once, unlike members placed by placeGroup.
         spawned.setFlag(8, false);
         GameCore.enemyCount++;
      }
   }

   /**
    * The parameter count shadows the pool size, which is read as EntityPool.count. Only hidden
    * members of types 100 to 104 that lack flag 2048 are moved, and only when two distinct nearest
    * entities exist.
    */
   public static final void placeGroup(int count, int x, int y) {
      Entity anchor = findNearestExcept(x, y, null);
      Entity second = findNearestExcept(x, y, anchor);
      int spawnedCount = 0;
      // step is a random multiple of 128, one eighth of a 1024-unit turn, and rotates the whole
      // group.
      int step = (MathUtil.nextRandomScaled(8) << 10) / 8;
      int placed = 0;
      int slot = 0;
      if (anchor != null && second != null) {
         while (slot < EntityPool.count) {
            Entity member;
            if ((member = pool[slot]).isFlagSet(8)
               && !member.isFlagSet(2048)
               && (member.type == 104 || member.type == 100 || member.type == 102 || member.type == 103 || member.type == 101)) {
               // The first three members sit at 0, 341 and 682 plus step around the anchor. Later
               // members use count - 3 divisions around the second entity.
               int position = placed % 3;
               int offsetX = 0;
               int offsetY = 0;
               int spacing;
               Entity actual;
               // the first three go around the nearest anchor, the rest around the second one
               if (placed > 2) {
                  actual = second;
                  if ((spacing = count - 3) == 0) {
                     spacing = 1;
                  }
               } else {
                  actual = anchor;
                  spacing = 3;
               }

               int angle;
               offsetX = MathUtil.sinAt(angle = position * 1024 / spacing + step) * 30 >> 4;
               offsetY = MathUtil.cosAt(angle) * 30 >> 4;
               member.x = actual.x + offsetX - (member.width >> 1 << 8);
               member.y = actual.y + offsetY - (member.height >> 1 << 8);
               // With age 0 and flag 2048, update clears flag 8 on the 28th update after this.
               member.setFlag(2048, true);
               member.age = 0;
               placed++;
               spawnedCount++;
               if (placed >= count) {
                  break;
               }
            }

            slot++;
         }
      }

      GameCore.killedEnemies -= spawnedCount;
   }

   /**
    * Uses a 44 by 10 pixel box. If its bottom passes pixelHeight, the overshoot is returned (y 315
    * with pixelHeight 320 gives 5). Otherwise returns the depth into the first overlapping active
    * kind-0 type-3 entity, or -1 if there is none.
    */
   public static final int checkBarrier(int x, int y, int w, int h) {
      if (y + 10 > GameCore.pixelHeight) {
         return y + 10 - GameCore.pixelHeight;
      } else {
         for (int idx = 0; idx < count; idx++) {
            if (!(EntityPool.pool[idx]).isFlagSet(8)) {
               Entity entity;
               switch ((entity = EntityPool.pool[idx]).kind) {
                  case 0:
                     if (entity.type == 3) {
                        entity.advance();
                        if (MathUtil.rectsOverlap(x, y, 44, 10, Entity.hitX, Entity.hitY, Entity.hitWidth, Entity.hitHeight)) {
                           return y + 10 - Entity.hitY;
                        }
                     }
                     break;
                  default:
                     break;
               }
            }
         }

         return -1;
      }
   }

   /**
    * spawn fails on the null slots until resetPool refills them.
    */
   public static void clear() {
      count = 0;
      typeOneCount = 0;

      for (short idx = 0; idx < 150; idx++) {
         pool[idx] = null;
      }
   }
}
