/**
 * Drives a car: the controller behind Player.controller. Each step think() sets throttle (-1
 * brake or reverse, 0 coast, 1 accelerate), turn (1 left, -1 right) and boost (key 0). Mode 0
 * reads the keypad, mode 3 too while the car is at a world object (fire starts its mission),
 * mode 7 is the mission code driving the player's car along points, mode 1 drives another car
 * along waypoints and mode 2 keeps a car parked.
 */
public final class Driver {
  public int mode;
  public int throttle;
  public int turn;
  /** Set by key 0: the car wants its bonus. */
  public boolean boost;
  /** Points to drive to, x and y in world units; index is the one driven to now. */
  private int[] route;
  private int index;
  private boolean loop;
  /** The end of the route was reached (a route that loops never ends). */
  public boolean arrived;

  public Driver(final int mode) {
    this.mode = mode;
  }

  /** Back to the keypad; think() reads the input afresh each step. */
  public void reset() {
    mode = 0;
  }

  /** Drives to the points in turn (mode 1; mode 7 for the player's car), looping if asked. */
  public void follow(final int[] route, final boolean loop, final int mode) {
    this.route = route;
    this.loop = loop;
    this.mode = mode;
    index = 0;
    arrived = false;
  }

  public void think(final Player car) {
    throttle = 0;
    turn = 0;
    boost = false;
    if (mode == 0 || mode == 3) {
      switch (GameCanvas.keyAction) {
        case 2: {
          throttle = 1;
          break;
        }
        case 8: {
          throttle = -1;
          break;
        }
        case 4: {
          turn = 1;
          break;
        }
        case 6: {
          turn = -1;
          break;
        }
        case 0: {
          boost = GameCanvas.keyHold == 1;
          break;
        }
        default: {
          break;
        }
      }
      return;
    }
    if ((mode != 1 && mode != 7) || route == null || arrived) {
      if (car.speed > 0) {
        throttle = -1;
      }
      return;
    }
    final int dx = route[index * 2] - car.getX();
    final int dy = route[index * 2 + 1] - car.getY();
    // Within a tile and a half the point counts as reached.
    if (GameScreen.manhattan(dx, dy) < 24576) {
      if (++index * 2 >= route.length) {
        index = 0;
        arrived = !loop;
      }
      return;
    }
    // The heading turned a quarter left: a positive projection puts the point on the left.
    final int side = GameScreen.dot(car.getAngle() + GameScreen.quarterTurn, dx, dy);
    final int ahead = GameScreen.dot(car.getAngle(), dx, dy);
    final boolean behind = !GameScreen.isAhead(car.getAngle(), dx, dy);
    if (side > 2048 || (behind && side >= 0)) {
      turn = 1;
    }
    else if (side < -2048 || behind) {
      turn = -1;
    }
    // Slow while the point is more than an eighth of a turn off the heading.
    throttle = (ahead < ((side < 0) ? -side : side) && car.speed > 4000) ? -1 : 1;
  }
}
