import javax.microedition.lcdui.Graphics;

/**
 * One frame of an Animation: filled rectangles, then items. Record: u8 n rectangles {s32 ARGB,
 * P x, P y, S w, S h}, u8 m items {u8 kind, P x, P y, S w, S h}, where P is a signed and S an
 * unsigned value of one byte in byte form and two bytes otherwise.
 */
public final class Frame {
   private int[] rects = new int[0];
   private Channel[] items = new Channel[0];
   private int pos;
   private byte[] data;
   private boolean byteForm;

   public Frame(boolean blank) {
   }

   public final int load(byte[] data, int pos, boolean byteForm, boolean initConfig) {
      this.data = data;
      this.pos = pos;
      this.byteForm = byteForm;
      int n = data[this.pos++] & 255;
      this.rects = new int[n * 5];
      for (int i = 0; i < n * 5; i += 5) {
         this.rects[i] = (data[this.pos] & 255) << 24 | (data[this.pos + 1] & 255) << 16 | (data[this.pos + 2] & 255) << 8 | data[this.pos + 3] & 255;
         this.pos += 4;
         this.rects[i + 1] = this.read(true);
         this.rects[i + 2] = this.read(true);
         this.rects[i + 3] = this.read(false);
         this.rects[i + 4] = this.read(false);
      }
      this.items = new Channel[data[this.pos++] & 255];
      for (int i = 0; i < this.items.length; i++) {
         int kind = data[this.pos++] & 255;
         this.items[i] = new Channel(kind, this.read(true), this.read(true), this.read(false), this.read(false));
      }
      this.data = null;
      return this.pos;
   }

   private int read(boolean signed) {
      int value;
      if (this.byteForm) {
         value = signed ? this.data[this.pos] : this.data[this.pos] & 255;
         this.pos++;
      } else {
         value = this.data[this.pos] << 8 | this.data[this.pos + 1] & 255;
         if (!signed) {
            value &= 65535;
         }
         this.pos += 2;
      }
      return value;
   }

   /**
    * Rectangles whose alpha byte is 0 are left out.
    */
   public final void draw(Graphics graphics, int x, int y) {
      for (int i = 0; i < this.rects.length; i += 5) {
         if ((this.rects[i] & 0xFF000000) != 0) {
            graphics.setColor(this.rects[i] & 0xFFFFFF);
            graphics.fillRect(x + this.rects[i + 1], y + this.rects[i + 2], this.rects[i + 3], this.rects[i + 4]);
         }
      }
   }

   public final Channel[] getItems() {
      return this.items;
   }
}
