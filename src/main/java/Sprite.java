import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pictures and animation frames. Images 0..34 are the resources "/i0.png".."/i34.png", loaded once
 * and kept. The frame table "/f.bin" holds one decode record per frame number: image, then x, y,
 * width and height of the rectangle in it (unsigned bytes), then the anchor offset dx, dy (signed
 * bytes) added to the point a frame is drawn at. An empty record is a frame that draws nothing.
 */
public final class Sprite {
  private static final Image[] images = new Image[35];
  private static byte[][] frames;
  /** First portrait frame; speaker i uses portraitFrame + i. */
  private static final int portraitFrame = 275;

  /** Position: screen pixels, or world units for a sprite painted in the world. */
  public int x;
  public int y;
  private final int firstFrame;
  private final int frameCount;
  private final int level;
  private int frame;

  /**
   * An animation over frameCount frames from firstFrame; level is a car's level (0 for others).
   */
  public Sprite(final int firstFrame, final int frameCount, final int level) {
    this.firstFrame = firstFrame;
    this.frameCount = frameCount;
    this.level = level;
  }

  public static Image getImage(final int id) {
    if (Sprite.images[id] == null) {
      try {
        Sprite.images[id] = Image.createImage("/i" + id + ".png");
      }
      catch (IOException ex) {
        throw new IllegalStateException("/i" + id + ".png");
      }
    }
    return Sprite.images[id];
  }

  /**
   * Draws a frame with its anchor at (x, y). Mode 2 keeps the caller's clip; other modes draw
   * over the whole screen.
   */
  public static void draw(final Graphics graphics, final int frame, final int x, final int y, final int mode) {
    if (Sprite.frames == null) {
      Sprite.frames = GameScreen.decode(GameScreen.openResource("/f.bin"));
    }
    if (frame < 0 || frame >= Sprite.frames.length || Sprite.frames[frame].length < 7) {
      return;
    }
    final byte[] f = Sprite.frames[frame];
    if (mode != 2) {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    graphics.drawRegion(getImage(f[0]), f[1] & 0xFF, f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF, 0, x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
  }

  /** The speaker's portrait, right above the dialog box; the frame's offset puts it there. */
  public static void drawPortrait(final Graphics graphics, final int speaker) {
    draw(graphics, Sprite.portraitFrame + speaker, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 70, 0);
  }

  /** Moves to the next animation frame, back to the first after the last. */
  public void update() {
    frame = (frame + 1) % frameCount;
  }

  /** Draws the current frame; with onScreen false, x and y are world units. */
  public void paint(final Graphics graphics, final boolean onScreen) {
    if (onScreen) {
      draw(graphics, firstFrame + frame, x, y, 0);
    }
    else {
      draw(graphics, firstFrame + frame, GameScreen.toScreenX(x), GameScreen.toScreenY(y), 0);
    }
  }

  public int getLevel() {
    return level;
  }
}
