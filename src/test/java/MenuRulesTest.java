import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the menus rest on, on the texts the game loads, with the start menu open. */
public class MenuRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  @Test
  public void recordsMenuNamesEachAreaAsTheStatisticsDo() throws Exception {
    // Row p of menu 'U' (item 29 + p) opens area cursorOrder[p].
    final int[] order = (int[])Emulator.get("cursorOrder");
    for (int row = 0; row < 6; ++row) {
      assertEquals(GameScreen.getText('S', order[row]), GameScreen.getText('M', 29 + row));
    }
  }
}
