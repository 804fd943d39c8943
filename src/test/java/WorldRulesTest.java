import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map rules driving rests on, on the worlds the game loads (world 0 is current). */
public class WorldRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  @Test
  public void tilesEdgesAndFlags() {
    final World world = GameScreen.currentWorld();
    // Outside the map every tile is blocked 511; the water ring inside it is blocked too.
    assertEquals(511, world.getTile(-1, 5));
    assertEquals(511, world.getTile(world.width, 5));
    assertFalse(GameScreen.isPassable(-1, 5));
    assertFalse(GameScreen.isPassable(0, 10));
    // Road, building, and the exit to world 1 on the east edge of row 28.
    assertTrue(GameScreen.isPassable(28, 28));
    assertFalse(GameScreen.isPassable(33, 26));
    assertEquals(513, world.getTile(world.width - 1, 28));
    assertTrue(GameScreen.isPassable(world.width - 1, 28));
    // Grass carries the primary flag (slow), the charge pad the secondary one (bonus).
    assertTrue(GameScreen.hasPrimaryFlag(2 << 14, 10 << 14));
    assertFalse(GameScreen.hasPrimaryFlag(28 << 14, 28 << 14));
    assertTrue(GameScreen.hasSecondaryFlag(10 << 14, 16 << 14));
    assertFalse(GameScreen.hasSecondaryFlag(-1 << 14, 16 << 14));
  }

  @Test
  public void spawnsAndEntrances() {
    final World world = World.create(1);
    // A negative spawn names the entrance from world spawn & 3, as enterWorld passes it.
    assertEquals(4, world.spawnX((byte)(0xDC | 0)));
    assertEquals(28, world.spawnY((byte)(0xDC | 0)));
    assertEquals(40, world.spawnX((byte)(0xDC | 3)));
    assertEquals(51, world.spawnY((byte)(0xDC | 3)));
    // Spawn points are the road crossings, row by row.
    assertEquals(16, world.spawnX((byte)1));
    assertEquals(4, world.spawnY((byte)1));
  }

  @Test
  public void findObjectTakesTheNearestInRange() {
    final World world = World.create(2);
    world.setObjects(new int[] { 10 << 14, 10 << 14, 20 << 14, 10 << 14 });
    assertEquals(1, world.findObject(491520, 18 << 14, 10 << 14));
    assertEquals(0, world.findObject(491520, 12 << 14, 10 << 14));
    // 30 tiles is the range GameScreen asks with: 41 tiles away is out of it.
    assertEquals(-1, world.findObject(491520, 61 << 14, 10 << 14));
  }
}
