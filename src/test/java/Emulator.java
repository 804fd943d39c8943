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
    // GameScreen reads the screen size when its class is set up: not before GameCanvas knows it.
    while (GameCanvas.screenWidth == 0) {
      Thread.sleep(20);
    }
    Thread.sleep(100);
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

  /** Presses a key until the game has seen it once. */
  public static void press(final int keyCode) throws Exception {
    hold(keyCode, 0);
  }

  /** Holds a key for ms, and at least until the game has counted two frames or steps of it. */
  public static void hold(final int keyCode, final int ms) throws Exception {
    canvas.keyPressed(keyCode);
    final long start = System.currentTimeMillis();
    Thread.sleep(ms);
    while (GameCanvas.keyHold < 2 && System.currentTimeMillis() - start < 3000) {
      Thread.sleep(5);
    }
    canvas.keyReleased(keyCode);
    Thread.sleep(100);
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

  /** A private static field of GameScreen, read for the checks. */
  public static Object get(final String name) throws Exception {
    final Field field = GameScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  public static int getInt(final String name) throws Exception {
    return ((Integer)get(name)).intValue();
  }

  /** The track the game's Sound plays, or -1. */
  public static int track() throws Exception {
    return ((Sound)get("sound")).getPlaying();
  }

  /** Row of the open menu whose item is itemId, or -1. */
  public static int row(final int itemId) throws Exception {
    final int[][] items = (int[][])get("menuItems");
    for (int i = 1; i < items.length; ++i) {
      if (items[i][0] == itemId) {
        return i;
      }
    }
    return -1;
  }

  /** Moves the cursor down to the item and selects it with fire. */
  public static void choose(final int itemId) throws Exception {
    final int row = row(itemId);
    if (row == -1) {
      throw new AssertionError("no item " + itemId + " in menu " + GameScreen.currentKind);
    }
    while (getInt("cursorRow") != row) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** New game from the start menu, with the opening's dialogs paged through to free driving. */
  public static void newGameToFreeDriving() throws Exception {
    toMainMenu();
    choose(7);
    waitFor("the opening", () -> Missions.current == 0);
    final long end = System.currentTimeMillis() + 90000;
    while (Missions.isRunning() || GameScreen.screenState != 'p') {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("opening did not end");
      }
      if (GameScreen.screenState == 'd') {
        press(DOWN);
      }
      else {
        Thread.sleep(50);
      }
    }
  }

  /** From the start menu to the main menu, music on. */
  public static void toMainMenu() throws Exception {
    start();
    press(FIRE);
    waitFor("main menu", () -> GameScreen.currentKind == 'M');
  }
}
