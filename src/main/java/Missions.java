import javax.microedition.lcdui.Graphics;

/**
 * The mission engine. data holds one row of stride bytes a mission 0..31, from /ms.bin: 0 status
 * (0 closed, 1 open, 6 done), 1 area, 2 world, 3 the spawn point where it starts, 4 and 5 the
 * kinds of its first and second task (-1 none), 6 time limit and 7 par time in seconds, 8
 * speaker, 9 target world, 10..15 points (marker kind << 5 | spawn point, -1 none). Mission 0 is
 * the opening; finishing mission m opens m + 3, and mission 31 opens once 1..30 are done and
 * starts on arrival in its world. Scenes run step by step: a step that shows a dialog waits for
 * resume, one that fades, shows a picture or changes the world waits for refresh, and one that
 * drives the player's car waits for its arrival.
 */
public final class Missions {
  public static byte[] data;
  public static int stride;
  public static int current = -1;
  public static int state;
  public static int score;
  public static int rank;
  /** Places of the open missions of the current world: x, y and kind for each. */
  public static int[] targets = new int[0];
  public static Task task;
  /** Mission of each world object, in World.findObject's numbering. */
  private static int[] objectMissions = new int[0];
  private static int scene;
  private static int sceneStep;
  private static int waiting;
  private static boolean advancing;
  private static boolean woken;
  private static boolean skipFirst;
  private static int taskIndex;
  private static final int RESUME = 1;
  private static final int REFRESH = 2;
  private static final int ARRIVE = 3;
  private static final int CONFIRM = 4;
  private static final int OPENING = 100;
  private static final int START = 101;
  private static final int FAIL = 102;
  /** Speaker of each opening dialog and the dialog ids, in order. */
  private static final int[] openingSpeakers = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
  private static final int[] openingDialogs = { 0, 1, 12, 13, 14, 15, 16, 17, 40, 41, 42, 43, 44 };
  /** Where the opening drives the car in world 4, tile x, y pairs. */
  private static final int[] openingRoute = { 4, 28, 16, 28, 16, 4 };

  /** Fresh rows from /ms.bin; with saved (record 4), the statuses come from it. */
  public static void load(final byte[][] saved) {
    final byte[][] rows = GameScreen.decode(GameScreen.openResource("/ms.bin"));
    Missions.stride = rows[0].length;
    Missions.data = new byte[rows.length * Missions.stride];
    for (int i = 0; i < rows.length; ++i) {
      System.arraycopy(rows[i], 0, Missions.data, i * Missions.stride, Missions.stride);
      if (saved != null && saved.length > 0 && i < saved[0].length) {
        Missions.data[i * Missions.stride] = saved[0][i];
      }
    }
  }

  /** Record 4: the status of each mission. */
  public static byte[][] save() {
    final byte[] statuses = new byte[Missions.data.length / Missions.stride];
    for (int i = 0; i < statuses.length; ++i) {
      statuses[i] = Missions.data[i * Missions.stride];
    }
    return new byte[][] { statuses };
  }

  public static void reset() {
    Missions.current = -1;
    Missions.state = 0;
    Missions.task = null;
    Missions.scene = 0;
    Missions.waiting = 0;
    Player.markers = null;
  }

  public static int lookup(final short mission, final int field) {
    return Missions.data[mission * Missions.stride + field];
  }

  public static int titleIndex(final int mission) {
    return mission;
  }

  /** Kind of the current mission's task n, or -1. */
  public static int taskType(final int n) {
    return lookup((short)Missions.current, 4 + n);
  }

  /** The first dialog of mission m; the closing and the hint follow it. */
  private static int dialog(final int mission) {
    return (mission <= 26) ? (100 + 20 * mission) : (1000 + 3 * (mission - 27));
  }

  private static int speaker() {
    return lookup((short)Missions.current, 8);
  }

  /** kind -1: story events (0 a new game, 31 arrival in world 3); kind 6: replay mission arg. */
  public static void trigger(final int kind, final int arg) {
    if (kind == 6) {
      Missions.state = 6;
      Missions.current = arg;
      play(Missions.START);
    }
    else if (arg == 0) {
      for (int m = 1; m <= 3; ++m) {
        Missions.data[m * Missions.stride] = 1;
      }
      Missions.current = 0;
      Missions.task = new Task(0, 0);
      GameScreen.playMusic(2);
      play(Missions.OPENING);
    }
    else if (arg == 31 && Missions.data[31 * Missions.stride] == 1 && Missions.scene == 0 && !isRunning()) {
      Missions.current = 31;
      play(Missions.START);
    }
  }

  public static void startScene(final int id) {
    Missions.skipFirst = GameScreen.currentKind == 'Q';
    if ((id == 22 || id == 23 || id == 34) && Missions.current <= 0) {
      // No mission to restart: play goes on, with the music the game menu stopped.
      GameScreen.playMusic(-1);
      GameScreen.playMusic(1);
      return;
    }
    play(id);
  }

  private static void play(final int id) {
    Missions.scene = id;
    Missions.sceneStep = 0;
    Missions.waiting = 0;
    advance();
  }

  /** Runs scene steps until one waits; a wait met at once goes straight on. */
  private static void advance() {
    if (Missions.advancing) {
      Missions.woken = true;
      return;
    }
    Missions.advancing = true;
    while (Missions.scene != 0) {
      Missions.woken = false;
      Missions.waiting = 0;
      step(Missions.sceneStep++);
      if (Missions.waiting != 0 && !Missions.woken) {
        break;
      }
    }
    Missions.advancing = false;
  }

  private static void say(final int id, final int speaker) {
    Missions.waiting = Missions.RESUME;
    GameScreen.showDialog(id, speaker, false, false, true);
  }

  private static void waitFor(final int what) {
    Missions.waiting = what;
  }

  private static void step(final int n) {
    final int m = Missions.current;
    switch (Missions.scene) {
      case OPENING: {
        if (n == 0) {
          waitFor(Missions.REFRESH);
          GameScreen.setFade(1);
        }
        else if (n == 1) {
          waitFor(Missions.REFRESH);
          GameScreen.changeWorld(4);
        }
        else if (n == 2) {
          final int[] route = new int[Missions.openingRoute.length];
          for (int i = 0; i < route.length; ++i) {
            route[i] = (Missions.openingRoute[i] << 14) + 8192;
          }
          GameScreen.player.controller.follow(route, false, 7);
          waitFor(Missions.ARRIVE);
        }
        else if (n < 10) {
          say(Missions.openingDialogs[n - 3], Missions.openingSpeakers[n - 3]);
        }
        else if (n == 10) {
          GameScreen.player.controller.reset();
          waitFor(Missions.REFRESH);
          GameScreen.changeWorld(0);
        }
        else if (n == 11) {
          waitFor(Missions.REFRESH);
          GameScreen.setFade(0);
        }
        else if (n < 18) {
          say(Missions.openingDialogs[n - 5], Missions.openingSpeakers[n - 5]);
        }
        else {
          Missions.data[0] = 6;
          Missions.current = -1;
          Missions.task = null;
          Missions.scene = 0;
          setWorld(GameScreen.worldIndex);
          GameScreen.playMusic(1);
        }
        return;
      }
      case START: {
        if (n == 0) {
          final int world = lookup((short)m, 2);
          if (world != GameScreen.worldIndex) {
            waitFor(Missions.REFRESH);
            GameScreen.changeWorld(world);
          }
          else if (GameScreen.screenState == 'l') {
            waitFor(Missions.REFRESH);
          }
        }
        else if (n == 1) {
          placePlayer();
          waitFor(Missions.REFRESH);
          GameScreen.setFade(0);
        }
        else if (n == 2) {
          say(dialog(m), speaker());
        }
        else if (n == 3) {
          // Every third mission shows a hint for three seconds, every fifth else a picture.
          if (m % 3 == 0) {
            waitFor(Missions.REFRESH);
            GameScreen.showMessage(1, 10, dialog(m) + 2, 3);
          }
          else if (m % 5 == 0) {
            waitFor(Missions.REFRESH);
            GameScreen.showImage(31 + m % 4, 2);
          }
        }
        else {
          Missions.scene = 0;
          GameScreen.resetScore();
          GameScreen.pickupsAvailable = 0;
          beginTask((Missions.skipFirst && taskType(1) != -1) ? 1 : 0);
          Missions.skipFirst = false;
        }
        return;
      }
      case FAIL: {
        if (n == 0) {
          // Silence until the game menu, which opens next, lets play go on.
          GameScreen.stopMusic();
          say(46, speaker());
        }
        else {
          Missions.scene = 0;
          giveUp();
          GameScreen.openMenu('G');
        }
        return;
      }
      case 18:
      case 30:
      case 31:
      case 32:
      case 33: {
        // 18 is the closing dialog alone; 30..33 show picture 31..34 before it.
        final int k = (Missions.scene == 18) ? (n + 1) : n;
        if (k == 0) {
          waitFor(Missions.REFRESH);
          GameScreen.showImage(31 + Missions.scene - 30, 3);
        }
        else if (k == 1) {
          say(dialog(m) + 1, speaker());
        }
        else {
          Missions.scene = 0;
          GameScreen.playMusic(1);
          GameScreen.setScreenState('a');
        }
        return;
      }
      case 19: {
        Missions.scene = 0;
        GameScreen.playMusic(5);
        GameScreen.setScreenState('b');
        return;
      }
      case 21: {
        if (n == 0) {
          GameScreen.saveGame();
          GameScreen.screenState = 'p';
          waitFor(Missions.REFRESH);
          GameScreen.setFade(2);
        }
        else {
          Missions.scene = 0;
          GameScreen.setFade(4);
          GameScreen.openMenu('M');
        }
        return;
      }
      default: {
        // 22 restarts the mission; 23 (missions 7 and 14) and 34 (mission 31) fade out first.
        if (n == 0) {
          GameScreen.playMusic(-1);
          giveUp();
          GameScreen.screenState = 'p';
          if (Missions.scene != 22) {
            waitFor(Missions.REFRESH);
            GameScreen.setFade(2);
          }
        }
        else if (n == 1) {
          say(47, 8);
        }
        else {
          play(Missions.START);
        }
        return;
      }
    }
  }

  /** Puts the player's car at the current mission's place. */
  private static void placePlayer() {
    final byte place = (byte)lookup((short)Missions.current, 3);
    GameScreen.player.place(GameScreen.spawnX(place, 0), GameScreen.spawnY(place, 0), GameScreen.player.getAngle());
    GameScreen.player.controller.reset();
    GameScreen.resetCamera();
    GameScreen.redrawTiles();
  }

  private static void beginTask(final int index) {
    Missions.taskIndex = index;
    Missions.task = new Task(Missions.current, index);
    Missions.task.start();
    Player.markers = null;
    GameScreen.screenState = 'p';
  }

  /** Ends the task unfinished; the mission stays open and can be started again. */
  private static void giveUp() {
    if (Missions.task != null) {
      Missions.task.end();
    }
    GameScreen.resetScore();
    GameScreen.playMusic(1);
  }

  public static void update(final World world) {
    if (Missions.waiting == Missions.ARRIVE) {
      if (GameScreen.player.controller.arrived) {
        advance();
      }
      return;
    }
    if (Missions.scene != 0) {
      return;
    }
    if (isRunning()) {
      final int result = Missions.task.update();
      if (result < 0) {
        Missions.task.end();
        play(Missions.FAIL);
      }
      else if (result > 0) {
        if (Missions.taskIndex == 0 && taskType(1) != -1) {
          Missions.task.end();
          beginTask(1);
        }
        else if (Missions.task.kind == 4) {
          // The mission ends when the intro of the world reached is over.
          Missions.data[Missions.current * Missions.stride] = 6;
        }
        else {
          finish();
          startScene(19);
        }
      }
      return;
    }
    if (Missions.current == -1 && Missions.data[31 * Missions.stride] == 6 && Missions.state != 6) {
      GameScreen.setScreenState('o');
      return;
    }
    if (GameScreen.player.controller.mode == 3 && GameCanvas.keyAction == 5 && GameCanvas.keyHold == 1 && GameScreen.worldFlag != -1) {
      Missions.current = Missions.objectMissions[GameScreen.worldFlag];
      play(Missions.START);
    }
  }

  public static boolean isRunning() {
    return Missions.scene != 0 || (Missions.task != null && Missions.task.running);
  }

  /** The last ten seconds of a time limit. */
  public static boolean isWarning() {
    if (Missions.task == null || !Missions.task.running) {
      return false;
    }
    final int left = Missions.task.timeLeft();
    return left >= 0 && left <= 10000;
  }

  /** Back during a task asks whether to give the mission up. */
  public static void cancel() {
    if (Missions.scene != 0 || GameScreen.screenState != 'p') {
      return;
    }
    Missions.waiting = Missions.CONFIRM;
    GameScreen.showDialog(45, speaker(), true, false, true);
  }

  /** A dialog closed; confirmed is its answer. */
  public static void resume(final boolean confirmed) {
    if (Missions.waiting == Missions.CONFIRM) {
      Missions.waiting = 0;
      if (confirmed) {
        giveUp();
        GameScreen.openMenu('G');
      }
    }
    else if (Missions.waiting == Missions.RESUME) {
      advance();
    }
  }

  /** A fade, timed picture or message ended, or a world was entered. */
  public static void refresh() {
    if (GameScreen.screenState == 'l' || GameScreen.screenState == 'n') {
      GameScreen.screenState = 'p';
    }
    if (Missions.waiting == Missions.REFRESH) {
      advance();
    }
  }

  /**
   * The current mission is done: rank and score from its time, the next missions open and, after
   * missions 4 and 12, the next car.
   */
  public static void finish() {
    final int m = Missions.current;
    Missions.rank = Missions.task.rank();
    Missions.task.end();
    Missions.task = null;
    Missions.score = GameScreen.getRankScore(Missions.rank + 1) * 10;
    Missions.data[m * Missions.stride] = 6;
    if (m + 3 <= 30 && Missions.data[(m + 3) * Missions.stride] == 0) {
      Missions.data[(m + 3) * Missions.stride] = 1;
    }
    boolean all = true;
    for (int i = 1; i <= 30; ++i) {
      all &= Missions.data[i * Missions.stride] == 6;
    }
    if (all && Missions.data[31 * Missions.stride] == 0) {
      Missions.data[31 * Missions.stride] = 1;
    }
    // From mission 9 on the bonus gauge shows, as when a game with it done is continued.
    if (m == 9) {
      GameScreen.bonusActive = true;
    }
    final int level = (m == 4) ? 2 : ((m == 12) ? 3 : 0);
    if (level != 0 && GameScreen.isNextUnlock(Player.car(level))) {
      GameScreen.unlockCar();
    }
    setWorld(GameScreen.worldIndex);
  }

  /** The places of the open missions of world become its objects and the map's targets. */
  public static void setWorld(final int world) {
    int count = 0;
    for (int m = 1; m < 31; ++m) {
      if (isOpenIn(m, world)) {
        ++count;
      }
    }
    Missions.objectMissions = new int[count];
    Missions.targets = new int[count * 3];
    final int[] objects = new int[count * 2];
    int next = 0;
    for (int m = 1; m < 31; ++m) {
      if (isOpenIn(m, world)) {
        final byte place = (byte)lookup((short)m, 3);
        Missions.objectMissions[next] = m;
        objects[next * 2] = Missions.targets[next * 3] = GameScreen.spawnX(place, 0);
        objects[next * 2 + 1] = Missions.targets[next * 3 + 1] = GameScreen.spawnY(place, 0);
        Missions.targets[next * 3 + 2] = 1;
        ++next;
      }
    }
    GameScreen.currentWorld().setObjects(objects);
  }

  private static boolean isOpenIn(final int mission, final int world) {
    return Missions.data[mission * Missions.stride] == 1 && lookup((short)mission, 2) == world && (mission != Missions.current || !isRunning());
  }

  /** Minimap markers: a dialog's, else the running task's, else the open missions' places. */
  public static void paint(final Graphics graphics, final int world) {
    int[] markers = Player.markers;
    if (markers == null) {
      markers = (Missions.task != null && Missions.task.running) ? Missions.task.markers() : Missions.targets;
    }
    for (int i = 0; i + 2 < markers.length; i += 3) {
      GameScreen.paintMarker(graphics, markers[i], markers[i + 1], markers[i + 2]);
    }
  }
}
