/**
 * One item of a frame: its kind (A) and its box, x (B), y (C), width (D) and height (E).
 */
public final class Channel {
   private final int[] values;

   public Channel(int kind, int x, int y, int w, int h) {
      this.values = new int[] {kind, x, y, w, h};
   }

   public final int getValueA() {
      return this.values[0];
   }

   public final int getValueB() {
      return this.values[1];
   }

   public final int getValueC() {
      return this.values[2];
   }

   public final int getValueD() {
      return this.values[3];
   }

   public final int getValueE() {
      return this.values[4];
   }
}
