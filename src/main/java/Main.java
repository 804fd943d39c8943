import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. startApp hands the display to GameCanvas once; quit ends the
 * MIDlet when GameScreen.run leaves its loop.
 */
public final class Main extends MIDlet {
  private static Main instance;

  protected void startApp() {
    if (Main.instance == null) {
      Main.instance = this;
      GameCanvas.start(Display.getDisplay(this));
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(final boolean unconditional) {
  }

  public static void quit() {
    if (Main.instance != null) {
      Main.instance.notifyDestroyed();
    }
  }
}
