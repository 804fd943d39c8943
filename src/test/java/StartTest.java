import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  /** The MIDlet starts in the headless host and reaches the start menu over the loading picture. */
  @Test
  public void reachesStartMenu() throws Exception {
    Emulator.start();
    assertEquals('S', GameScreen.currentKind);
    assertEquals('n', GameScreen.screenState);
    assertEquals(41, GameScreen.loadStep);
  }
}
