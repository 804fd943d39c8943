import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the missions rest on, on the data the game loads, with the start menu open. */
public class MissionRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  @Test
  public void rankFollowsTheParTime() {
    // Mission 1: par 25 seconds.
    final Task task = new Task(1, 0);
    final int[] times = { 25000, 25062, 50000, 75000, 75062 };
    final int[] ranks = { 0, 1, 1, 2, 3 };
    for (int i = 0; i < times.length; ++i) {
      task.elapsed = times[i];
      assertEquals(ranks[i], task.rank());
    }
  }

  @Test
  public void arrivalInWorld3WaitsForMission31() {
    Missions.reset();
    Missions.trigger(-1, 31);
    assertEquals(-1, Missions.current);
  }

  @Test
  public void saveAndLoadKeepTheStatuses() {
    Missions.load(null);
    Missions.data[5 * Missions.stride] = 1;
    Missions.data[9 * Missions.stride] = 6;
    final byte[][] saved = Missions.save();
    Missions.load(null);
    assertEquals(0, Missions.lookup((short)9, 0));
    Missions.load(saved);
    assertEquals(1, Missions.lookup((short)5, 0));
    assertEquals(6, Missions.lookup((short)9, 0));
    // The other bytes of a row come from ms.bin: area and world of mission 9.
    assertArrayEquals(new int[] { 2, 1 }, new int[] { Missions.lookup((short)9, 1), Missions.lookup((short)9, 2) });
  }
}
