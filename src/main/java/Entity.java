/**
 * One pooled game object. Positions are fixed point with 8 fractional bits. advance() publishes
 * the hit box in world pixels through the shared statics hitX, hitY, hitWidth and hitHeight.
 */
public final class Entity {
   public static int nextId;
   public static int hitX;
   public static int hitY;
   public static int hitWidth;
   public static int hitHeight;

   public int id;
   public int flags;
   public byte type;
   public byte kind;
   public int x;
   public int y;
   public int prevX;
   public int prevY;
   public int originX;
   public int originY;
   public int age;
   public int timeout;
   public int radius;
   public int scale;
   public int width;
   public int height;
   public int animFrame;
   public int animTick;
   public int phase;
   public int size;

   public final void setFlag(int flag, boolean on) {
      if (on) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }
   }

   public final boolean isFlagSet(int flag) {
      return (this.flags & flag) != 0;
   }

   public final void advance() {
      hitX = this.x >> 8;
      hitY = this.y >> 8;
      hitWidth = this.width;
      hitHeight = this.height;
   }

   public final void reset() {
      this.id = 0;
      this.flags = 0;
      this.type = 0;
      this.kind = 0;
      this.x = this.y = this.prevX = this.prevY = this.originX = this.originY = 0;
      this.age = this.timeout = this.radius = this.scale = 0;
      this.width = this.height = this.animFrame = this.animTick = this.phase = this.size = 0;
   }
}
