import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens outside play, driven by keys from the start menu. One JVM: the steps run in order. */
public class MenuTest {
  @Test
  public void menusAndScreens() throws Exception {
    Emulator.toMainMenu();
    // Select on the start menu switched music on: the menus play track 0.
    assertEquals(0, Emulator.track());
    // Without a save or a record, Continue (8) and Records (9) are filtered out.
    assertEquals(-1, Emulator.row(8));
    assertEquals(-1, Emulator.row(9));

    // The carousel wraps: up from the first row reaches the last, down from there the first.
    final int last = ((int[][])Emulator.get("menuItems")).length - 1;
    Emulator.press(Emulator.UP);
    assertEquals(last, Emulator.getInt("cursorRow"));
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Emulator.getInt("cursorRow"));

    // The music row switches the music off and on again.
    Emulator.choose(11);
    assertEquals(-1, Emulator.track());
    Emulator.press(Emulator.FIRE);
    assertEquals(0, Emulator.track());

    // Help: pages down and up, confirm returns to the main menu.
    Emulator.choose(14);
    assertEquals('i', GameScreen.screenState);
    final int[] pages = (int[])Emulator.get("pageOffsets");
    Emulator.press(Emulator.DOWN);
    assertNotEquals(0, pages[0]);
    Emulator.press(Emulator.UP);
    assertEquals(0, pages[0]);
    Emulator.press(Emulator.FIRE);
    assertEquals('M', GameScreen.currentKind);

    // Credits scroll by themselves, faster with down held; the left soft key returns.
    Emulator.choose(15);
    assertEquals('z', GameScreen.screenState);
    final int before = Emulator.getInt("labelScroll");
    Thread.sleep(300);
    final int slow = before - Emulator.getInt("labelScroll");
    assertTrue(slow > 0);
    final int held = Emulator.getInt("labelScroll");
    Emulator.hold(Emulator.DOWN, 300);
    assertTrue(held - Emulator.getInt("labelScroll") > slow);
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals('M', GameScreen.currentKind);

    // Stats: left and right wrap over the six areas; 0 opens 'H', whose back closes it.
    Emulator.choose(10);
    assertEquals('h', GameScreen.screenState);
    Emulator.press(Emulator.LEFT);
    assertEquals(5, Emulator.getInt("menuSelection"));
    Emulator.press(Emulator.RIGHT);
    assertEquals(0, Emulator.getInt("menuSelection"));
    Emulator.press(Emulator.KEY_0);
    assertEquals('H', GameScreen.currentKind);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(' ', GameScreen.currentKind);
    assertEquals('h', GameScreen.screenState);

    // A record of mission 2 (area 1) makes Records appear; 'H' 25 clears it to rank 4, 0 points.
    final byte[][] records = (byte[][])Emulator.get("saveRecords");
    records[2][0] = 1;
    records[2][1] = 3;
    Emulator.press(Emulator.FIRE);
    assertTrue(Emulator.row(9) > 0);
    Emulator.choose(9);
    assertEquals('U', GameScreen.currentKind);
    // Only area 1 (row 2) is listed; the cursor skips the placeholder rows.
    assertEquals(35, ((int[][])Emulator.get("menuItems"))[1][0]);
    Emulator.press(Emulator.DOWN);
    assertEquals(30, ((int[][])Emulator.get("menuItems"))[Emulator.getInt("cursorRow")][0]);
    Emulator.press(Emulator.DOWN);
    assertEquals(2, Emulator.getInt("cursorRow"));
    Emulator.press(Emulator.FIRE);
    assertEquals('X', GameScreen.currentKind);
    final int[][] area = (int[][])Emulator.get("menuItems");
    // Missions 2, 5 and 12: the played one with its points, the others locked.
    assertEquals(4, area.length);
    assertEquals(49, area[1][0]);
    assertEquals("3030", GameScreen.getText('M', area[1][1]));
    assertEquals(35, area[2][0]);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('U', GameScreen.currentKind);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('M', GameScreen.currentKind);
    Emulator.choose(10);
    Emulator.press(Emulator.KEY_0);
    Emulator.press(Emulator.FIRE);
    assertEquals(4, records[2][0]);
    assertEquals(0, records[2][1]);
    Emulator.press(Emulator.FIRE);
    assertEquals('M', GameScreen.currentKind);

    // Exit asks first; back returns to the main menu.
    Emulator.choose(17);
    assertEquals('R', GameScreen.currentKind);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('M', GameScreen.currentKind);

    // Hiding the canvas pauses: the overlay waits for the left soft key, then music resumes.
    Emulator.canvas().hideNotify();
    Emulator.waitFor("pause overlay", () -> GameScreen.transitioning);
    assertEquals(-1, Emulator.track());
    Emulator.press(Emulator.FIRE);
    assertTrue(GameScreen.transitioning);
    Emulator.press(Emulator.SOFT_LEFT);
    assertFalse(GameScreen.transitioning);
    assertEquals(0, Emulator.track());

    // With a saved game, Continue shows and New game asks through 'Z': back returns.
    GameScreen.saveGame();
    Emulator.choose(10);
    Emulator.press(Emulator.FIRE);
    assertEquals(2, Emulator.row(8));
    assertEquals(2, Emulator.getInt("cursorRow"));
    Emulator.choose(7);
    assertEquals('Z', GameScreen.currentKind);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('M', GameScreen.currentKind);

    // Exit confirmed (23) ends the run loop and the MIDlet: the host is back to its launcher.
    Emulator.choose(17);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
    assertEquals('q', GameScreen.screenState);
  }
}
