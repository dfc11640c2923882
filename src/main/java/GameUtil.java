/*
 * Static helpers for a J2ME game: key code constants, integer math and randomness, image loading,
 * tile collision steering for actors, and drawing a translucent rectangle. fillTranslucentRect
 * clips the rectangle to the graphics clip size, fills an ARGB array through fillPattern and hands
 * it to drawArgb. Randomness comes from the shared GameCanvas.random generator. steerBounce reads
 * map tiles through MapView before writing an actor's velocity.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.media.loader.ResourceLoader;
import engine.scene.Actor;
import engine.scene.MapView;
import engine.scene.Widget;

public class GameUtil extends Widget {
   public static final byte DIGIT_0 = (byte)'0';
   public static final byte DIGIT_1 = (byte)'1';
   public static final byte DIGIT_2 = (byte)'2';
   public static final byte DIGIT_3 = (byte)'3';
   public static final byte DIGIT_4 = (byte)'4';
   public static final byte DIGIT_5 = (byte)'5';
   public static final byte DIGIT_6 = (byte)'6';
   public static final byte DIGIT_7 = (byte)'7';
   public static final byte DIGIT_8 = (byte)'8';
   public static final byte DIGIT_9 = (byte)'9';

// Symbol keys
   public static final byte KEY_STAR = (byte)'*';
   public static final byte KEY_POUND = (byte)'#';

// Arrow keys
   public static final byte CODE_1 = 1;
   public static final byte CODE_6 = 6;
   public static final byte CODE_2 = 2;
   public static final byte CODE_5 = 5;
   public static final byte CODE_8 = 8;
   public static final byte CODE_3 = 3;
   public static final byte CODE_4 = 4;
   public static final byte CODE_5_ALT = 5;
   public static final byte CODE_0 = 0;
   public static final byte CODE_1_ALT = 1;
   public static final byte CODE_0_ALT = 0;

// Soft keys
   public static boolean enabled = false;
   public static final byte SOFT_KEY_LEFT = -22;
   public static final byte SOFT_KEY_RIGHT = -21;
   /**
    * The alias constants carry the same values as their primaries, so comparing against either
    * matches the same key code.
    */
   public static final byte SOFT_KEY_RIGHT_ALT = SOFT_KEY_RIGHT;
   public static final byte SOFT_KEY_LEFT_ALT = SOFT_KEY_LEFT;

// Returns the absolute value of the integer.
   public static int absValue(int value) {
      if(value >= 0) {
         return value;
      }

      return -value;
   }

// Returns a boolean indicating whether two rectangles, described by
// (x1, y1, w1, h1) and (x2, y2, w2, h2), intersect.
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
      int x2, int y2, int w2, int h2) {
      // Compares the distance between the two centres with half the summed sizes on each axis.
      // Because + binds tighter than >>, w1 + w2 >> 1 means (w1 + w2) / 2. Example: x1 0, w1 10
      // and x2 8, w2 10 give centres 5 and 13, and dx 8 < 10, so they overlap on x. At x2 10 the
      // boxes only touch, dx equals 10 and the test fails.
      final int dx = absValue(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
      final int dy = absValue(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

      if(dx < absValue(w1 + w2 >> 1) && dy < absValue(h1 + h2 >> 1)) {
         return true;
      }

      return false;
   }

// Scales value / total onto the range 0..scale; returns 0 if either is zero.
   public static int scaleByRatio(int value, int total, int scale) {
      if(total == 0 || value == 0) {
         return 0;
      }

      // Multiplying by 1000 before dividing keeps the ratio to thousandths in integer math.
      // Example: value 30, total 120, scale 28 gives 30000 / 120 = 250, then 250 * 28 / 1000 = 7.
      // value * 1000 must fit in an int.
      return value * 1000 / total * scale / 1000;
   }

// Returns value moved toward target by a random step smaller than the distance to target.
   public static int approach(int value, int target) {
      if(value == target) {
         return value;
      }

      // The absolute value of randomBelow(distance) lies between 0 and distance - 1, and is then
      // signed toward target. Example: value 10 and target 4 give a step of 0 to 5, so the result
      // is 5 to 10.
      return value + absValue(randomBelow(Math.abs(target - value))) * (target > value ? 1 : -1);
   }

// Returns the shared generator's nextInt() modulo limit, so the result
// lies between -(limit - 1) and (limit - 1).
   public static int randomBelow(int limit) {
      if(limit == 0) {
         return 0;
      }

      // Java's % keeps the sign of nextInt(), which is why the result can be negative.
      return GameCanvas.random.nextInt() % limit;
   }

// Loads the image /img/<name>.dat. Returns null if it could not be read.
   public static Image loadDataImage(String name) {
      try {
         // Only IOException is caught here; other exceptions from the loader reach the caller.
         return ResourceLoader.load(new StringBuffer("/img/")
            .append(name).append(".dat").toString());
      } catch(IOException error) {
      }

      return null;
   }

   /**
    * Loads /<name>.png from the application resources, printing the error and returning null on
    * any exception.
    */
   public static Image loadPngImage(String name) {
      try {
         return Image.createImage(new StringBuffer("/")
            .append(name).append(".png").toString());
      } catch(Exception error) {
         System.out.println(new StringBuffer("LoadImage ").append(name).
            append(" Error:").append(error.toString()).toString());
      }

      return null;
   }

// Sets the actor's velocity from (dx, dy), stopping or sliding it where the
// moved edges of its box would touch a tile equal to tileDynamic.
   public static void steerBounce(final Actor actor, final int index,
      final int left, final int bottom, final int right, final int top,
      final int dx, final int dy, final int tileDynamic) {
      // The vertical check runs first, then the horizontal one. When dx is non-zero, the
      // horizontal check always overwrites _dx, so a sideways nudge from the vertical step
      // survives only for purely vertical moves. A blocked horizontal corner replaces _dy with a
      // nudge of 2.
      int _dx = 0, _dy = 0;

/*
 * Vertical collision check
 */
      if(dy > 0) {
         // Positive dy probes both x edges at top + dy. If both are blocked, the vertical move
         // stops. If one corner is blocked, the move is cancelled and x is nudged by 2 away from
         // that corner. Example: dy 3 with only the left corner on tileDynamic gives velocity (2,
         // 0) when dx is 0.
         if(MapView.tileAt(left, top + dy) == tileDynamic && MapView.tileAt(right, top + dy) == tileDynamic) {
            _dy = 0;
         } else if(MapView.tileAt(left, top + dy) == tileDynamic) {
            _dx = 2;
            _dy = 0;
         } else if(MapView.tileAt(right, top + dy) == tileDynamic) {
            _dx = -2;
            _dy = 0;
         } else {
            _dy = dy;
         }
      } else if(dy < 0) {
         // Negative dy probes at bottom + dy with the same rules.
         if(MapView.tileAt(left, bottom + dy) == tileDynamic && MapView.tileAt(right, bottom + dy) == tileDynamic) {
            _dy = 0;
         } else if(MapView.tileAt(left, bottom + dy) == tileDynamic) {
            _dx = 2;
            _dy = 0;
         } else if(MapView.tileAt(right, bottom + dy) == tileDynamic) {
            _dx = -2;
            _dy = 0;
         } else {
            _dy = dy;
         }
      }

/*
 * Horizontal collision check
 */
      if(dx > 0) {
         // Horizontal probes use the top and bottom edges at right + dx or left + dx. A single
         // blocked corner stops x and nudges y by 2 away from that corner.
         if(MapView.tileAt(right + dx, bottom) == tileDynamic && MapView.tileAt(right + dx, top) == tileDynamic) {
            _dx = 0;
         } else if(MapView.tileAt(right + dx, bottom) == tileDynamic) {
            _dx = 0;
            _dy = 2;
         } else if(MapView.tileAt(right + dx, top) == tileDynamic) {
            _dx = 0;
            _dy = -2;
         } else {
            _dx = dx;
         }
      } else if(dx < 0) {
         if(MapView.tileAt(left + dx, bottom) == tileDynamic && MapView.tileAt(left + dx, top) == tileDynamic) {
            _dx = 0;
         } else if(MapView.tileAt(left + dx, bottom) == tileDynamic) {
            _dx = 0;
            _dy = 2;
         } else if(MapView.tileAt(left + dx, top) == tileDynamic) {
            _dx = 0;
            _dy = -2;
         } else {
            _dx = dx;
         }
      }

      // Velocities are stored as bytes, so values outside -128..127 wrap.
      actor.setVelocity(index, (byte)_dx, (byte)_dy);
   }

   /**
    * Returns a - b, but never less than 1. Example: 10 and 3 give 7; 5 and 7 give 1.
    */
   public static int remainingSpan(final int a, final int b) {
      int c = a - b;

      if(c <= 0) {
         c = 1;
      }

      return c;
   }

   public static void fillTranslucentRect(Graphics g, int x, int y, int w,
      int h, int alpha) {
      // Puts alpha in the top byte over the current 0xRRGGBB colour. alpha should be 0 to 255,
      // since higher bits shift out of the int.
      final int rgbFill = g.getColor() | alpha << 24;

      // Clamps the rectangle to the range from 0 up to the clip width and height; the clip origin
      // is not read. Example: x -5, w 20 becomes x 0, w 15.
      if(x < 0) {
         w += x;
         x = 0;
      }

      if(x + w > g.getClipWidth()) {
         w = g.getClipWidth() - x;
      }

      if(y < 0) {
         h += y;
         y = 0;
      }

      if(y + h > g.getClipHeight()) {
         h = g.getClipHeight() - y;
      }

      // A rectangle lying wholly off the clip ends up with a negative width or height, and nothing
      // is drawn.
      if(w < 0 || h < 0 || x > g.getClipWidth() || y > g.getClipHeight() ||
         x + w < 0 || y + h < 0) {
         return;
      }

      // A new w * h array is allocated on every call.
      int[] tempRGB = new int[w * h];

      GameUtil.fillPattern(tempRGB, w * h, rgbFill);
      GameUtil.drawArgb(g, tempRGB, x, y, w, h);

      tempRGB = null;
   }

   private static void drawArgb(Graphics g, int[] tempRGB, int x, int y,
      int w, int h) {
      // Passing true makes drawRGB blend using each pixel's alpha byte. The scan length equals w
      // because the array holds the rows back to back.
      g.drawRGB(tempRGB, 0, w, x, y, w, h, true);
   }

// Fills the first w entries with rgbFill, doubling the filled span each step.
   public static void fillPattern(int[] rgb, int w, int rgbFill) {
      // Each pass copies the already-filled prefix onto the next span, so only about log2(w)
      // copies run. Trace for w 5: indices 0 and 1 are set directly while the span is 1, indices
      // 2..3 are copied from 0..1, and the clamped last span of 1 sets index 4. rgb must hold at
      // least w entries; w 0 writes nothing.
      for(int count = 1, offset = 0, end = 1; offset < w;) {
         if(count == 1) {
            rgb[offset] = rgbFill;
         } else {
            System.arraycopy(rgb, 0, rgb, offset, count);
         }

         offset = end;
         count = offset;
         end = offset + count;

         if(end >= w) {
            count = w - offset;
            end = w;
         }
      }
   }
}
