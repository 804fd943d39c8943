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
    final Field field = Sound.class.getDeclaredField("playing");
    field.setAccessible(true);
    return field.getInt(get("sound"));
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

  private static Object taskField(final String name) throws Exception {
    final Field field = Task.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(Missions.task);
  }

  /** Pages through dialogs until the state is no longer a dialog. */
  public static void pageDialogs() throws Exception {
    waitFor("a dialog or play", () -> GameScreen.screenState != 's' && GameScreen.screenState != 'l');
    while (GameScreen.screenState == 'd') {
      press(DOWN);
      waitFor("the next step", () -> GameScreen.screenState != 's' && GameScreen.screenState != 'l');
    }
  }

  /** Pages through every dialog that comes until the check holds. */
  public static void pageUntil(final String what, final Check check) throws Exception {
    final long end = System.currentTimeMillis() + 30000;
    while (!check.done()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out paging to " + what);
      }
      if (GameScreen.screenState == 'd') {
        press(DOWN);
      }
      Thread.sleep(20);
    }
  }

  /** Drives to the mission's place, fires and pages through its dialogs to the task. */
  public static void startMission(final int mission) throws Exception {
    final byte place = (byte)Missions.lookup((short)mission, 3);
    GameScreen.player.place(GameScreen.spawnX(place, 0), GameScreen.spawnY(place, 0), 0);
    waitFor("the place", () -> GameScreen.player.controller.mode == 3);
    press(FIRE);
    waitFor("the mission", () -> Missions.current == mission);
    pageUntil("the task", () -> Missions.task != null && Missions.task.running);
  }

  /** Puts the car where the running task's next goal is, step by step, until it ends. */
  public static void completeTask() throws Exception {
    final Task task = Missions.task;
    final int[] points = (int[])taskField("points");
    final Player car = GameScreen.player;
    final long end = System.currentTimeMillis() + 60000;
    while (task.running && Missions.task == task && System.currentTimeMillis() < end) {
      final Player rival = (Player)taskField("rival");
      if (task.kind == 0) {
        car.place(points[task.step * 2], points[task.step * 2 + 1], 0);
      }
      else if (task.kind == 1) {
        final boolean[] taken = (boolean[])taskField("taken");
        for (int i = 0; i < taken.length; ++i) {
          if (!taken[i]) {
            car.place(points[i * 2], points[i * 2 + 1], 0);
            break;
          }
        }
      }
      else if (task.kind == 3) {
        car.place(points[points.length - 2], points[points.length - 1], 0);
      }
      else if (rival != null) {
        car.place(rival.getX(), rival.getY(), 0);
      }
      Thread.sleep(100);
    }
  }

  /** After the task: celebration, closing scene, results confirmed. */
  public static void finishMission() throws Exception {
    waitFor("celebration", () -> GameScreen.screenState == 'b');
    waitFor("letters", () -> GameScreen.anim == 24);
    press(FIRE);
    pageDialogs();
    waitFor("results", () -> GameScreen.screenState == 'a');
    press(FIRE);
    press(FIRE);
  }

  /** From the start menu to the main menu, music on. */
  public static void toMainMenu() throws Exception {
    start();
    press(FIRE);
    waitFor("main menu", () -> GameScreen.currentKind == 'M');
  }
}
