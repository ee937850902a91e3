/**
 * Shared set-up and blending for the animation data.
 */
public final class Config {
   public static final void prepare() {
      MathUtil.initSineTable();
   }

   public static final Animation[] loadFrames(int[] ids) {
      Animation[] animations = new Animation[ids.length];
      for (int i = 0; i < ids.length; i++) {
         animations[i] = new Animation(ids[i], true);
      }
      return animations;
   }

   /**
    * Blends packed ARGB colours byte by byte, t of d of the way from a to b.
    */
   public static final int lerp(int a, int b, int t, int d) {
      if (d <= 0) {
         return a;
      }
      int result = 0;
      for (int shift = 0; shift < 32; shift += 8) {
         int from = a >>> shift & 255;
         int to = b >>> shift & 255;
         result |= (from + (to - from) * t / d & 255) << shift;
      }
      return result;
   }

   public static final int lerpSmooth(int a, int b, int t, int d) {
      return a + ((b - a) * MathUtil.easeCurve(t, 0, d) >> 10);
   }
}
