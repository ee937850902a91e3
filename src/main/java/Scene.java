import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a system font and a colour. The third argument names a bitmap font resource; the
 * game ships none, so it is -1 and the system font is used.
 */
public final class Scene {
   private final Font font;
   private final int colour;

   public Scene(Font font, int colour, int resourceId) throws IOException {
      this.font = font;
      this.colour = colour;
   }

   public final int getHeight() {
      return this.font.getHeight();
   }

   public final int stringWidth(String s) {
      return this.font.stringWidth(s);
   }

   public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
      graphics.setFont(this.font);
      graphics.setColor(this.colour);
      graphics.drawString(s, x, y, anchor);
   }
}
