import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played from the start menu by keys; each step goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
  @Test
  public void a_openingShowsSpeakersAndPlaces() throws Exception {
    Emulator.toMainMenu();
    Emulator.choose(7);
    Emulator.waitFor("the opening", () -> Missions.current == 0);
    assertEquals(2, Emulator.track());
    final boolean[] seen = new boolean[15];
    while (Missions.isRunning() || GameScreen.screenState != 'p') {
      if (GameScreen.screenState == 'd') {
        final int speaker = Emulator.getInt("speaker");
        Thread.sleep(150);
        // Speaker 7 points out the mission places, 10..14 the task's markers.
        seen[speaker] = speaker < 7 || Player.markers != null;
        Emulator.press(Emulator.DOWN);
      }
      Thread.sleep(20);
    }
    for (int speaker : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 }) {
      assertTrue("speaker " + speaker, seen[speaker]);
    }
    // Free driving: missions 1..3 are open and marked, track 1 plays.
    assertEquals(-1, Missions.current);
    assertEquals(9, Missions.targets.length);
    assertEquals(1, Emulator.track());
  }

  @Test
  public void b_missionPlayedToResultsAndSaved() throws Exception {
    Emulator.startMission(2);
    assertEquals(4, GameScreen.pickupsAvailable);
    Emulator.completeTask();
    Emulator.waitFor("celebration", () -> GameScreen.screenState == 'b');
    assertEquals(6, Missions.lookup((short)2, 0));
    assertEquals(1, Missions.lookup((short)5, 0));
    Emulator.waitFor("letters", () -> GameScreen.anim == 24);
    Emulator.press(Emulator.FIRE);
    // The closing dialog (scene 18), then the results count up points, medal and total.
    Emulator.pageDialogs();
    assertEquals('a', GameScreen.screenState);
    assertEquals(0, Missions.rank);
    assertEquals(GameScreen.getRankScore(1) * 10, Missions.score);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals('p', GameScreen.screenState);
    assertEquals(-1, Missions.current);
    assertEquals(296 * 10, GameScreen.savedScore);
    final byte[][] records = (byte[][])Emulator.get("saveRecords");
    assertEquals(1, records[2][0]);
    assertEquals(4, records[2][1]);
  }

  @Test
  public void c_timeLimitWarnsThenFails() throws Exception {
    Emulator.startMission(1);
    assertFalse(Missions.isWarning());
    Missions.task.elapsed = 50000;
    Emulator.waitFor("warning", () -> Missions.isWarning());
    Missions.task.elapsed = 59900;
    Emulator.waitFor("failure dialog", () -> GameScreen.screenState == 'd');
    Emulator.pageDialogs();
    // Given up: the game menu offers the restart.
    assertEquals('G', GameScreen.currentKind);
    assertFalse(Missions.isRunning());
    assertEquals(0, GameScreen.pickupsCollected);
  }

  @Test
  public void d_restartFromGameMenu() throws Exception {
    Emulator.choose(18);
    Emulator.pageUntil("the task again", () -> Missions.task != null && Missions.task.running);
    assertEquals(1, Missions.current);
    assertEquals(0, Missions.task.elapsed / 10000);
  }

  @Test
  public void e_backAsksThenGivesUp() throws Exception {
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("question", () -> GameScreen.screenState == 'y');
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('p', GameScreen.screenState);
    assertTrue(Missions.isRunning());
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("question", () -> GameScreen.screenState == 'y');
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals('G', GameScreen.currentKind);
    assertFalse(Missions.isRunning());
    // The game menu's music row (40) switches the music off; back goes on driving, silent.
    Emulator.choose(40);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(' ', GameScreen.currentKind);
    assertEquals('p', GameScreen.screenState);
    assertEquals(-1, Emulator.track());
    // Back in free driving opens the game menu again: music on, and back to the road.
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('G', GameScreen.currentKind);
    Emulator.choose(40);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(1, Emulator.track());
  }

  @Test
  public void f_leaveSavesAndContinueRestores() throws Exception {
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals('G', GameScreen.currentKind);
    Emulator.choose(44);
    assertEquals('V', GameScreen.currentKind);
    Emulator.choose(21);
    Emulator.waitFor("main menu", () -> GameScreen.currentKind == 'M');
    assertEquals(2, Emulator.getInt("cursorRow"));
    Emulator.choose(8);
    Emulator.waitFor("play", () -> GameScreen.screenState == 'p' && GameScreen.currentKind == ' ');
    assertEquals(2960, GameScreen.score);
    assertEquals(6, Missions.lookup((short)2, 0));
    assertEquals(1, Missions.lookup((short)5, 0));
    assertEquals(1, Missions.lookup((short)1, 0));
  }

  @Test
  public void g_checkpointsChaseAndRace() throws Exception {
    for (int mission : new int[] { 1, 3, 4, 6 }) {
      Emulator.startMission(mission);
      if (mission == 3 || mission == 6) {
        // The rival car drives its route; the camera frames it with the player.
        assertNotNull(Emulator.get("viewB"));
      }
      Emulator.completeTask();
      Emulator.finishMission();
      assertEquals('p', GameScreen.screenState);
      assertEquals(6, Missions.lookup((short)mission, 0));
    }
    // Mission 4 unlocked the second car: its top speed is the player's now.
    assertEquals(2, Emulator.getInt("carLevel"));
  }

  @Test
  public void h_followTheGuideThenSkipIt() throws Exception {
    Emulator.startMission(7);
    assertEquals(5, Missions.task.kind);
    // A player who stands still keeps the task: the guide waits a few tiles on.
    final Task guided = Missions.task;
    Thread.sleep(2000);
    assertTrue(guided.running);
    // Kept up with, the guide drives to its end: the second task (kind 0) follows.
    Emulator.completeTask();
    assertEquals(0, Missions.task.kind);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("question", () -> GameScreen.screenState == 'y');
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    // A first task of kind 5 can be skipped: 43 opens 'Q', whose 18 restarts past it.
    Emulator.choose(43);
    assertEquals('Q', GameScreen.currentKind);
    Emulator.choose(18);
    Emulator.pageUntil("the second task", () -> Missions.task != null && Missions.task.running);
    assertEquals(0, Missions.task.kind);
    Emulator.completeTask();
    Emulator.finishMission();
    assertEquals(6, Missions.lookup((short)7, 0));
  }

  @Test
  public void i_driveToAnotherWorld() throws Exception {
    // Mission 5 (pickups) opens mission 8.
    Emulator.startMission(5);
    Emulator.completeTask();
    Emulator.finishMission();
    Emulator.startMission(8);
    assertEquals(4, Missions.task.kind);
    final int[] exit = Missions.task.markers();
    assertEquals(513, GameScreen.currentWorld().getTile(exit[0] >> 14, exit[1] >> 14));
    GameScreen.player.place(exit[0] - (3 << 14), exit[1], 0);
    Emulator.hold(Emulator.UP, 600);
    Emulator.waitFor("world intro", () -> GameScreen.screenState == 'l');
    // When the intro ends in world 1, the mission is done (scene 19).
    Emulator.finishMission();
    assertEquals(1, GameScreen.worldIndex);
    assertEquals(6, Missions.lookup((short)8, 0));
  }

  @Test
  public void j_finalMissionThenSummaryAndCredits() throws Exception {
    // Its time has come once missions 1..30 are done: arriving in world 3 starts mission 31.
    for (int mission = 1; mission <= 30; ++mission) {
      Missions.data[mission * Missions.stride] = 6;
    }
    Missions.data[31 * Missions.stride] = 1;
    GameScreen.player.place((40 << 14) + 8192, 52 << 14, 36);
    Emulator.hold(Emulator.UP, 600);
    Emulator.waitFor("world intro", () -> GameScreen.screenState == 'l');
    Emulator.pageUntil("mission 31", () -> Missions.task != null && Missions.task.running);
    assertEquals(3, GameScreen.worldIndex);
    assertEquals(31, Missions.current);
    Emulator.completeTask();
    Emulator.finishMission();
    // The summary totals every mission; confirm shows the credits, then the main menu.
    Emulator.waitFor("summary", () -> GameScreen.screenState == 'o');
    final int total = Emulator.getInt("totalPoints");
    assertTrue(total > 0);
    Emulator.press(Emulator.FIRE);
    assertEquals('x', GameScreen.screenState);
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals('M', GameScreen.currentKind);
    // The summary cleared the saved game: no Continue.
    assertEquals(-1, Emulator.row(8));
  }

  @Test
  public void k_replayFromRecords() throws Exception {
    final byte[][] records = (byte[][])Emulator.get("saveRecords");
    final byte[] before = records[2].clone();
    Emulator.choose(9);
    assertEquals('U', GameScreen.currentKind);
    Emulator.choose(30);
    assertEquals('X', GameScreen.currentKind);
    Emulator.choose(49);
    Emulator.waitFor("the replay", () -> Missions.current == 2);
    assertEquals(6, Missions.state);
    Emulator.pageUntil("the task", () -> Missions.task != null && Missions.task.running);
    // A slow run: the stored best result stays.
    Missions.task.elapsed = 65000;
    Emulator.completeTask();
    Emulator.waitFor("celebration", () -> GameScreen.screenState == 'b');
    Emulator.waitFor("letters", () -> GameScreen.anim == 24);
    Emulator.press(Emulator.FIRE);
    assertEquals('a', GameScreen.screenState);
    assertEquals(2, Missions.rank);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals('M', GameScreen.currentKind);
    assertEquals(before[0], records[2][0]);
    assertEquals(before[1], records[2][1]);
  }

  @Test
  public void l_newGameOverASaveAsksFirst() throws Exception {
    GameScreen.saveGame();
    Emulator.choose(10);
    Emulator.press(Emulator.FIRE);
    Emulator.choose(7);
    assertEquals('Z', GameScreen.currentKind);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the opening", () -> Missions.current == 0);
    assertEquals(0, Missions.lookup((short)5, 0));
    assertEquals(0, GameScreen.score);
  }
}
