import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One town map, read from "/w<n>.bin" in decode's format: record 0 holds width and height in
 * tiles, record 1 the tiles row by row as two-byte big-endian numbers (below 511 tile sheet cells,
 * 511 blocked, 512 + w an exit to world w), record 2 the entrance tile from each world 0..3 as x,
 * y pairs, and record 3 the spawn points (road crossings) as x, y pairs. Beside the map a world
 * keeps its cars and the objects the mission code puts in it (places where missions start).
 */
public final class World {
  public final int width;
  public final int height;
  private final byte[] tiles;
  private final byte[] entrances;
  private final byte[] spawns;
  private final Vector cars = new Vector();
  /** Object positions as x, y pairs in world units. */
  private int[] objects = new int[0];

  private World(final byte[][] records) {
    width = records[0][0] & 0xFF;
    height = records[0][1] & 0xFF;
    tiles = records[1];
    entrances = records[2];
    spawns = records[3];
  }

  public static World create(final int index) {
    return new World(GameScreen.decode(GameScreen.openResource("/w" + index + ".bin")));
  }

  public int getTile(final int x, final int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) {
      return 511;
    }
    final int i = (y * width + x) * 2;
    return (tiles[i] & 0xFF) << 8 | (tiles[i + 1] & 0xFF);
  }

  /** Tile x of a spawn point; a negative spawn names the entrance from world spawn & 3. */
  public int spawnX(final byte spawn) {
    return (spawn < 0) ? (entrances[(spawn & 3) * 2] & 0xFF) : (spawns[spawn * 2] & 0xFF);
  }

  public int spawnY(final byte spawn) {
    return (spawn < 0) ? (entrances[(spawn & 3) * 2 + 1] & 0xFF) : (spawns[spawn * 2 + 1] & 0xFF);
  }

  /**
   * Places the player at the spawn point, facing the middle of the map, as the only car here.
   */
  public void enter(final byte spawn) {
    cars.removeAllElements();
    Effects.clear();
    final int x = GameScreen.spawnX(spawn, 0);
    final int y = GameScreen.spawnY(spawn, 0);
    final int toMiddle = GameScreen.direction8((width << 13) - x, (height << 13) - y);
    GameScreen.player.place(x, y, toMiddle * GameScreen.eighthTurn);
    addCar(GameScreen.player);
  }

  public void addCar(final Player car) {
    if (!cars.contains(car)) {
      cars.addElement(car);
    }
  }

  public void removeCar(final Player car) {
    cars.removeElement(car);
  }

  /** Moves every car here, the player's too. */
  public void update(final int ms) {
    for (int i = 0; i < cars.size(); ++i) {
      ((Player)cars.elementAt(i)).update(ms);
    }
  }

  public void setObjects(final int[] objects) {
    this.objects = objects;
  }

  /** The nearest object within range of the point, by straight distance, or -1. */
  public int findObject(final int range, final int x, final int y) {
    int found = -1;
    int best = range;
    for (int i = 0; i < objects.length / 2; ++i) {
      final int distance = GameScreen.fixLength(objects[i * 2] - x, objects[i * 2 + 1] - y);
      if (distance <= best) {
        best = distance;
        found = i;
      }
    }
    return found;
  }

  public void paint(final Graphics graphics) {
    for (int i = 0; i < objects.length / 2; ++i) {
      Sprite.draw(graphics, 322, GameScreen.toScreenX(objects[i * 2]), GameScreen.toScreenY(objects[i * 2 + 1]), 0);
    }
    for (int i = 0; i < cars.size(); ++i) {
      ((Player)cars.elementAt(i)).paint(graphics);
    }
    Effects.paint(graphics);
  }
}
