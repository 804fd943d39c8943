import javax.microedition.lcdui.Graphics;

/**
 * A car in the world: the player's, or one the mission code drives. Positions are world units,
 * 1 << 14 a tile; speed is world units a 62 ms step, negative in reverse; the angle runs 0..47
 * counterclockwise from the right. Grass (the tiles' primary flag) halves the top speed; a
 * charge pad (the secondary flag) fills the player's bonus gauge once GameScreen.bonusActive,
 * and key 0 then spends it on three seconds at one and a half times the top speed.
 */
public final class Player {
  /** Top speeds by car level 1..3 at 0..2. */
  public static final int[] speedLevels = { 12000, 16000, 20000 };
  /** The player's heading in direction8 numbers. */
  public static int heading;
  /** Markers a dialog points out: x, y and kind for each. */
  public static int[] markers;
  private static boolean bonus;
  /** The player's cars by level; the best one GameScreen.isUnlocked allows is driven. */
  private static final Sprite[] cars = { new Sprite(282, 8, 1), new Sprite(290, 8, 2), new Sprite(298, 8, 3) };
  /** First frame of the eight headings of a car of each kind: the player's, rival, guide. */
  private static final int[] kindFrames = { 282, 306, 314 };

  public final Driver controller;
  public int speed;
  /** Every pickup of the mission was taken (see complete). */
  public boolean completed;
  private final int kind;
  private final int level;
  private int x;
  private int y;
  private int angle;
  private int flags;
  private int turbo;

  /**
   * A car of the given kind (0 the player's), driven in mode; level picks the top speed of
   * other cars, 0..2.
   */
  public Player(final byte kind, final byte mode, final int level) {
    this.kind = kind;
    this.level = level;
    controller = new Driver(mode);
  }

  public static boolean hasBonus() {
    return Player.bonus;
  }

  /** The player's cars, for unlocking the next one. */
  public static Sprite car(final int level) {
    return Player.cars[level - 1];
  }

  /** Index into speedLevels of this car. */
  private int speedLevel() {
    if (kind != 0) {
      return level;
    }
    int best = 0;
    for (int i = 0; i < Player.cars.length; ++i) {
      if (GameScreen.isUnlocked(Player.cars[i])) {
        best = i;
      }
    }
    return best;
  }

  /** Puts the car at a point, standing, facing angle. */
  public void place(final int x, final int y, final int angle) {
    this.x = x;
    this.y = y;
    this.angle = angle;
    speed = 0;
    turbo = 0;
  }

  /**
   * One 62 ms game step. ms is the part of the step's time that the frame had, which
   * GameScreen.run keeps as a debt; the car moves by whole steps.
   */
  public void update(final int ms) {
    controller.think(this);
    final boolean isPlayer = this == GameScreen.player;
    int top = Player.speedLevels[speedLevel()];
    if (GameScreen.hasPrimaryFlag(x, y)) {
      top /= 2;
    }
    if (isPlayer) {
      if (GameScreen.bonusActive && !Player.bonus && GameScreen.hasSecondaryFlag(x, y)) {
        Player.bonus = true;
        GameScreen.updateBlinkOffset();
      }
      if (controller.boost && Player.bonus) {
        Player.bonus = false;
        turbo = 3000;
        GameScreen.updateBlinkOffset();
        Effects.spawn(329, 3, x, y);
      }
    }
    if (turbo > 0) {
      turbo -= 62;
      top = top * 3 / 2;
      controller.throttle = 1;
    }
    if (controller.throttle > 0) {
      speed += top / 8;
      if (speed > top) {
        speed = top;
      }
    }
    else if (controller.throttle < 0) {
      if (speed > 0) {
        speed -= top / 4;
        if (speed < 0) {
          speed = 0;
        }
      }
      else if ((speed -= top / 8) < -top / 3) {
        speed = -top / 3;
      }
    }
    else {
      speed -= speed / 16;
      if (speed > -512 && speed < 512) {
        speed = 0;
      }
    }
    // Two angle steps a game step: a quarter turn takes six steps.
    if (speed != 0) {
      angle = GameScreen.wrap(0, GameScreen.fullTurn, angle + 2 * ((speed > 0) ? controller.turn : -controller.turn));
    }
    if (isPlayer) {
      Player.heading = GameScreen.direction8(GameScreen.cos(angle), -GameScreen.sin(angle));
    }
    final int nextX = x + GameScreen.fixMul(GameScreen.cos(angle), speed);
    final int nextY = y - GameScreen.fixMul(GameScreen.sin(angle), speed);
    // Blocked tiles stop a car driven by the keypad; the mission code routes the others.
    if ((controller.mode == 0 || controller.mode == 3) && !GameScreen.isPassable(nextX >> 14, nextY >> 14)) {
      speed = 0;
      turbo = 0;
      Effects.spawn(326, 3, nextX, nextY);
      return;
    }
    x = nextX;
    y = nextY;
  }

  public void paint(final Graphics graphics) {
    final int first = (kind == 0) ? Player.kindFrames[0] + 8 * speedLevel() : Player.kindFrames[kind];
    final int frame = first + GameScreen.wrap(0, GameScreen.fullTurn, angle + GameScreen.eighthTurn / 2) / GameScreen.eighthTurn;
    Sprite.draw(graphics, frame, GameScreen.toScreenX(x), GameScreen.toScreenY(y), 0);
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getAngle() {
    return angle;
  }

  /** Six bits, one a target of the task reached, shown as HUD icons 95..100. */
  public int getFlags() {
    return flags;
  }

  public void setFlags(final int flags) {
    this.flags = flags;
  }

  public void stop() {
    speed = 0;
    turbo = 0;
  }

  /** Every pickup of the mission is taken: the task ends on its next step. */
  public void complete() {
    completed = true;
  }

  public int getViewX() {
    return x;
  }

  public int getViewY() {
    return y;
  }
}
