import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Driving in town after a new game, by keys. */
public class DriveTest {
  @Test
  public void drivesScrollsAndChangesWorld() throws Exception {
    Emulator.newGameToFreeDriving();
    assertEquals(0, GameScreen.worldIndex);
    final Player car = GameScreen.player;
    // Start facing east on the road of row 28, where nothing blocks for twenty tiles.
    car.place((30 << 14) + 8192, (28 << 14) + 8192, 0);
    Emulator.hold(Emulator.UP, 600);
    assertTrue(car.speed > 0);
    assertTrue(car.getX() > (31 << 14));
    assertEquals(0, Player.heading);
    // The camera leads in the driving direction: the car is left of the screen's middle.
    Thread.sleep(800);
    assertTrue(GameScreen.toScreenX(car.getX()) < GameCanvas.centerX);

    // Left turns counterclockwise through the angle steps; the heading follows.
    final int angle = car.getAngle();
    Emulator.hold(Emulator.LEFT, 300);
    assertNotEquals(angle, car.getAngle());
    Emulator.hold(Emulator.LEFT, 800);
    Emulator.waitFor("a northward heading", () -> Player.heading == 2 || car.speed == 0);

    // Driving north from the road into the block's building stops the car at its edge.
    car.place((33 << 14) + 8192, (28 << 14), 12);
    Emulator.hold(Emulator.UP, 1500);
    assertEquals(0, car.speed);
    assertTrue(GameScreen.isPassable(car.getX() >> 14, car.getY() >> 14));
    assertTrue(!GameScreen.isPassable(car.getX() >> 14, (car.getY() >> 14) - 1));

    // From mission 9 on, a charge pad fills the bonus gauge and key 0 spends it on a burst.
    GameScreen.bonusActive = true;
    car.place((8 << 14) + 8192, (16 << 14) + 8192, 0);
    Emulator.hold(Emulator.UP, 400);
    Emulator.waitFor("a full gauge", () -> Player.hasBonus());
    assertEquals(16, GameScreen.blinkOffset);
    Emulator.press(Emulator.KEY_0);
    assertTrue(!Player.hasBonus());
    assertEquals(0, GameScreen.blinkOffset);
    Emulator.waitFor("the burst", () -> car.speed > Player.speedLevels[0]);

    // The east exit leads to world 1: the intro names it, then the car stands at the entrance.
    car.place((60 << 14), (28 << 14) + 8192, 0);
    Emulator.hold(Emulator.UP, 600);
    Emulator.waitFor("world intro", () -> GameScreen.screenState == 'l');
    assertEquals(1, GameScreen.worldIndex);
    Emulator.waitFor("world 1", () -> GameScreen.screenState == 'p');
    assertEquals(4, car.getX() >> 14);
    assertEquals(28, car.getY() >> 14);
  }
}
