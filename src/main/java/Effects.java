import javax.microedition.lcdui.Graphics;

/**
 * Short-lived animations in the world (dust where a car hits a wall, sparks of a pickup or a
 * bonus). Each plays its frames once, a frame a step, and is then dropped.
 */
public final class Effects {
  private static final Sprite[] sprites = new Sprite[8];
  private static final int[] life = new int[8];

  /** Starts an animation of count frames from frame at a point in world units. */
  public static void spawn(final int frame, final int count, final int x, final int y) {
    int slot = 0;
    for (int i = 0; i < Effects.sprites.length; ++i) {
      if (Effects.life[i] < Effects.life[slot]) {
        slot = i;
      }
    }
    Effects.sprites[slot] = new Sprite(frame, count, 0);
    // Scattered within a quarter tile, so that effects in a row do not stack.
    Effects.sprites[slot].x = x + GameScreen.randomInt(-4096, 4096);
    Effects.sprites[slot].y = y + GameScreen.randomInt(-4096, 4096);
    Effects.life[slot] = count;
  }

  /** Ages every animation by one step. */
  public static void update() {
    for (int i = 0; i < Effects.sprites.length; ++i) {
      if (Effects.life[i] > 0 && --Effects.life[i] > 0) {
        Effects.sprites[i].update();
      }
    }
  }

  public static void paint(final Graphics graphics) {
    for (int i = 0; i < Effects.sprites.length; ++i) {
      if (Effects.life[i] > 0) {
        Effects.sprites[i].paint(graphics, false);
      }
    }
  }

  /** Drops every animation, as when a world is entered. */
  public static void clear() {
    for (int i = 0; i < Effects.life.length; ++i) {
      Effects.life[i] = 0;
    }
  }
}
