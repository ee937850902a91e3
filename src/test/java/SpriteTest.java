import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
   @Test
   public void readsTheShippedPopupWithItsFramesDurationsAndColourTrack() {
      Animation popup = Config.loadFrames(new int[] {262154})[0];
      assertEquals(3, popup.getFrameCount());
      assertFalse(popup.isLooping());
      assertEquals(600, popup.getFrameStart(1));
      assertEquals(1800, popup.getTotalLength());
      assertEquals(120, popup.getBoxWidth());
      assertTrue(popup.hasActiveLayers());
      // the colour track blends blue to red byte by byte, and holds its last key
      assertEquals(0xFF7F4D80, popup.getLayerValue(0, 450, false));
      assertEquals(0xFFCC3333, popup.getLayerValue(0, 1000, false));
      assertEquals(1024, popup.getLayerValue(3, 0, false));
   }

   @Test
   public void frameItemsComeThroughTheDialog() {
      Dialog hull = new Dialog(Config.loadFrames(new int[] {262171}), true);
      assertEquals(-18, MathUtil.getTrackValue(hull, 0, 1));
      assertEquals(18, MathUtil.getTrackValue(hull, 1, 1));
      assertEquals(2, MathUtil.getTrackValue(hull, 0, 5));
      assertNull(hull.getLayer(2));
   }

   @Test
   public void aDialogEndsAPlayByItsDurationLoopsWhenRepeatedAndClosesBelowZero() {
      Dialog popup = new Dialog(Config.loadFrames(new int[] {262154}), false);
      popup.animate(1799);
      assertFalse(popup.isClosed());
      popup.animate(1);
      assertTrue(popup.isClosed());

      Dialog body = new Dialog(Config.loadFrames(new int[] {262191, 262204}), true);
      body.setSequence(1, 0, false);
      assertEquals(8, body.getFrameCount());
      body.animate(100000);
      assertFalse(body.isClosed());
      body.setSequence(1, 2, false);
      body.animate(1599);
      assertFalse(body.isClosed());
      body.animate(1);
      assertTrue(body.isClosed());
      body.setSelection(-1);
      assertTrue(body.isClosed());
   }
}
