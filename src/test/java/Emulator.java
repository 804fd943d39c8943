import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host, as the README's headless
 * command does, and presses keys on the game's canvas.
 */
public final class Emulator {
  private static GameCanvas canvas;

  public static synchronized void start() throws Exception {
    if (canvas != null) {
      return;
    }
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
    final Field field = GameCanvas.class.getDeclaredField("canvas");
    field.setAccessible(true);
    canvas = (GameCanvas)field.get(null);
    waitFor("start menu", new Check() {
      public boolean done() {
        return GameScreen.currentKind == 'S';
      }
    });
  }

  public interface Check {
    boolean done();
  }

  /** Waits up to 20 seconds for the check to hold. */
  public static void waitFor(final String what, final Check check) throws Exception {
    final long end = System.currentTimeMillis() + 20000;
    while (!check.done()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state '" + GameScreen.screenState + "', menu '" + GameScreen.currentKind + "')");
      }
      Thread.sleep(20);
    }
  }

  /** Presses a key for 200 ms, long enough for a frame or a few game steps to see it. */
  public static void press(final int keyCode) throws Exception {
    hold(keyCode, 400);
  }

  public static void hold(final int keyCode, final int ms) throws Exception {
    canvas.keyPressed(keyCode);
    Thread.sleep(ms);
    canvas.keyReleased(keyCode);
    Thread.sleep(150);
  }

  public static final int FIRE = -5;
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  public static final int KEY_0 = Canvas.KEY_NUM0;

  public static GameCanvas canvas() {
    return canvas;
  }
}
