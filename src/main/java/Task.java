import javax.microedition.lcdui.Graphics;

/**
 * One task of a mission, the type of Missions.task. Kinds: 0 reach the targets in order, 1 take
 * every pickup, 2 catch a rival car, 3 race a rival to the finish, 4 drive to another world, 5
 * follow a guide car without falling behind. The points come from the mission's row in ms.bin
 * (see Missions); each carries the marker kind it shows with on the minimap.
 */
public final class Task {
  public final int kind;
  public int step;
  public final int stepCount;
  /** Marker kind of each point, in order. */
  public final int[] stepTargets;
  /** The task is under way (it is kept, stopped, when the mission is given up). */
  public boolean running;
  /** Time since the start, in ms. */
  public int elapsed;
  private final int[] points;
  private final int limit;
  private final int par;
  private final int targetWorld;
  private boolean[] taken;
  private Player rival;
  /** For kind 4, the marker of the first exit toward the target world. */
  private int[] exit;

  /** Task index (0 or 1) of the mission, at the points of the current world. */
  public Task(final int mission, final int index) {
    kind = Missions.lookup((short)mission, 4 + index);
    limit = Missions.lookup((short)mission, 6) * 1000;
    par = Missions.lookup((short)mission, 7) * 1000;
    targetWorld = Missions.lookup((short)mission, 9);
    int count = 0;
    while (count < 6 && Missions.lookup((short)mission, 10 + count) != -1) {
      ++count;
    }
    stepCount = count;
    stepTargets = new int[count];
    points = new int[count * 2];
    for (int i = 0; i < count; ++i) {
      final int point = Missions.lookup((short)mission, 10 + i);
      stepTargets[i] = point >> 5 & 7;
      points[i * 2] = GameScreen.spawnX((byte)(point & 31), 0);
      points[i * 2 + 1] = GameScreen.spawnY((byte)(point & 31), 0);
    }
  }

  /** Starts the task from the player's place; it runs once everything is set. */
  public void start() {
    elapsed = 0;
    step = 0;
    GameScreen.player.setFlags(0);
    GameScreen.player.completed = false;
    GameScreen.pickupsAvailable = (byte)((kind == 1) ? stepCount : 0);
    taken = new boolean[stepCount];
    if (kind == 4) {
      exit = exitMarker();
    }
    if (kind == 2 || kind == 3 || kind == 5) {
      // A fleeing car starts at the first point and loops over the rest; a racer or the guide
      // (slower) starts beside the player and drives every point.
      rival = new Player((byte)((kind == 5) ? 2 : 1), (byte)1, (kind == 5) ? 0 : 1);
      int skip = 0;
      if (kind == 2) {
        rival.place(points[0], points[1], 0);
        skip = 2;
      }
      else {
        rival.place(GameScreen.player.getX(), GameScreen.player.getY(), GameScreen.player.getAngle());
      }
      final int[] route = new int[points.length - skip];
      System.arraycopy(points, skip, route, 0, route.length);
      rival.controller.follow(route, kind == 2, 1);
      GameScreen.currentWorld().addCar(rival);
      GameScreen.setCameraTargets(GameScreen.player, rival);
    }
    if (kind == 2 || kind == 3) {
      GameScreen.playMusic(3);
    }
    running = true;
  }

  /** Stops the task, taking its car out of the world and the camera back to the player. */
  public void end() {
    running = false;
    if (rival != null) {
      GameScreen.currentWorld().removeCar(rival);
      GameScreen.setCameraTargets(GameScreen.player, null);
      rival = null;
    }
    GameScreen.player.setFlags(0);
  }

  private static boolean near(final int x, final int y) {
    return GameScreen.manhattan(x - GameScreen.player.getX(), y - GameScreen.player.getY()) < 24576;
  }

  /** One 62 ms step: 1 done, -1 failed, 0 going on. */
  public int update() {
    elapsed += 62;
    if (limit > 0 && elapsed >= limit) {
      return -1;
    }
    switch (kind) {
      case 0: {
        if (near(points[step * 2], points[step * 2 + 1])) {
          Effects.spawn(329, 3, points[step * 2], points[step * 2 + 1]);
          GameScreen.player.setFlags(GameScreen.player.getFlags() | 1 << step);
          if (++step == stepCount) {
            return 1;
          }
        }
        return 0;
      }
      case 1: {
        for (int i = 0; i < stepCount; ++i) {
          if (!taken[i] && near(points[i * 2], points[i * 2 + 1])) {
            taken[i] = true;
            GameScreen.addPickup();
          }
        }
        return GameScreen.player.completed ? 1 : 0;
      }
      case 2: {
        return near(rival.getX(), rival.getY()) ? 1 : 0;
      }
      case 3: {
        if (near(points[points.length - 2], points[points.length - 1])) {
          return 1;
        }
        return rival.controller.arrived ? -1 : 0;
      }
      case 4: {
        return (GameScreen.worldIndex == targetWorld) ? 1 : 0;
      }
      default: {
        // Falling more than twelve tiles behind the guide fails; more than four parks it (mode 2)
        // until the player is close again; its arrival ends the task.
        final int gap = GameScreen.manhattan(rival.getX() - GameScreen.player.getX(), rival.getY() - GameScreen.player.getY());
        if (gap > 196608) {
          return -1;
        }
        rival.controller.mode = (gap > 65536) ? 2 : 1;
        return rival.controller.arrived ? 1 : 0;
      }
    }
  }

  /** Rank 0 best .. 3: par times taken, started ones counted whole. */
  public int rank() {
    final int pars = GameScreen.fixDiv(elapsed - 1, par) >> 15;
    return (pars > 3) ? 3 : pars;
  }

  /** Time left in ms, or -1 without a limit. */
  public int timeLeft() {
    return (limit > 0) ? (limit - elapsed) : -1;
  }

  /**
   * The n-th point (from 0) shown with marker kind, as x, y and kind, or null.
   */
  public int[] getMarkers(final int kind, int n) {
    for (int i = 0; i < stepCount; ++i) {
      if (stepTargets[i] == kind && n-- == 0) {
        return new int[] { points[i * 2], points[i * 2 + 1], kind };
      }
    }
    return null;
  }

  /** What the minimap shows while the task runs: x, y and kind for each marker. */
  public int[] markers() {
    if (rival != null) {
      final int[] result = new int[] { rival.getX(), rival.getY(), (kind == 5) ? 4 : 3, -1, -1, 5 };
      if (kind == 3) {
        result[3] = points[points.length - 2];
        result[4] = points[points.length - 1];
      }
      return result;
    }
    if (kind == 4) {
      return exit;
    }
    final int[] result = new int[stepCount * 3];
    for (int i = 0; i < stepCount; ++i) {
      final boolean shown = (kind == 0) ? (i >= step) : !taken[i];
      result[i * 3] = shown ? points[i * 2] : -1;
      result[i * 3 + 1] = shown ? points[i * 2 + 1] : -1;
      result[i * 3 + 2] = (kind == 1) ? 2 : stepTargets[i];
    }
    return result;
  }

  /** The first exit tile toward the target world. */
  private int[] exitMarker() {
    final World world = GameScreen.currentWorld();
    for (int y = 0; y < world.height; ++y) {
      for (int x = 0; x < world.width; ++x) {
        if (world.getTile(x, y) == 512 + targetWorld) {
          return new int[] { (x << 14) + 8192, (y << 14) + 8192, 4 };
        }
      }
    }
    return new int[0];
  }

  /** The points still to reach or take, and the time left. */
  public void paint(final Graphics graphics) {
    if (!running) {
      return;
    }
    for (int i = 0; i < stepCount; ++i) {
      final boolean shown = (kind == 0) ? (i >= step) : (kind == 1 && !taken[i]);
      if (shown) {
        Sprite.draw(graphics, (kind == 1) ? 323 : 324, GameScreen.toScreenX(points[i * 2]), GameScreen.toScreenY(points[i * 2 + 1]), 0);
      }
    }
    if (kind == 3) {
      Sprite.draw(graphics, 325, GameScreen.toScreenX(points[points.length - 2]), GameScreen.toScreenY(points[points.length - 1]), 0);
    }
    if (limit > 0) {
      final String time = "" + (timeLeft() + 999) / 1000;
      graphics.setColor(0xFFFFFF);
      graphics.drawString(time, GameCanvas.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
    }
  }
}
