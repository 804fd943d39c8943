import javax.microedition.media.Manager;

/**
 * Music through the MIDP media API: one player a track, made from the MIDI resource "/name.mid".
 * A track whose player cannot be made or started stays silent; the game goes on.
 */
public final class Sound {
  private final javax.microedition.media.Player[] players;
  private int playing = -1;

  public Sound(final String[] names) {
    players = new javax.microedition.media.Player[names.length];
    for (int i = 0; i < names.length; ++i) {
      try {
        players[i] = Manager.createPlayer(GameScreen.openResource("/" + names[i] + ".mid"), "audio/midi");
        players[i].realize();
      }
      catch (Throwable ex) {
        players[i] = null;
      }
    }
  }

  /** Loops track i until stop. */
  public void play(final int track) {
    start(track, -1);
  }

  /** Plays track i once. */
  public void playOnce(final int track) {
    start(track, 1);
  }

  private void start(final int track, final int loops) {
    stop();
    final javax.microedition.media.Player player = players[track];
    if (player == null) {
      return;
    }
    try {
      player.setLoopCount(loops);
      player.start();
      playing = track;
    }
    catch (Throwable ex) {}
  }

  /** Stops the track that plays, if any. */
  public void stop() {
    if (playing != -1) {
      try {
        players[playing].stop();
        players[playing].setMediaTime(0);
      }
      catch (Throwable ex) {}
      playing = -1;
    }
  }
}
