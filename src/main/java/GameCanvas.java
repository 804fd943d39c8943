/*
 * A single full-screen canvas shows a logo on its first frame, then hands drawing and the game
 * loop to GameScreen. start must be called first: it shows the canvas and starts a thread whose
 * run reads the screen size, paints once, then calls GameScreen.init and GameScreen.run. Key
 * presses are turned into a numeric code in the shared static keyAction, and a key release sets it
 * back to -1. The painted flag ties requestRepaint to paint, so that a frame is drawn only when
 * one was requested.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The one instance that start, requestRepaint and the thread all use.
     */
    private static GameCanvas canvas = new GameCanvas(); 
    private static Image logo;
    private static String logoPath = null;
    public static volatile boolean paused = false;
    /**
     * keyAction is -1 after a release and 0 to 11 after a press.
     */
    public static int keyAction, keyHold;
    public static int screenWidth, screenHeight;
    public static int centerX, centerY;
    public static boolean painted = true;
    public static final int[] cheatCode = {
        Canvas.KEY_POUND,
        Canvas.KEY_NUM0,
        Canvas.KEY_NUM0,
        Canvas.KEY_STAR
    };
    /**
     * The position in cheatCode of the next key expected.
     */
    public static int cheatIndex = 0;
    public static boolean cheatActive = false;

    /**
     * Full-screen mode is set before the canvas is shown, and the thread starts last, so run reads
     * the full-screen size.
     */
    public static void start(Display d) {
        canvas.setFullScreenMode(true);
        d.setCurrent(canvas);
        new Thread(canvas).start();
    }

    public static void setLogoPath(String path) {
        // Clearing the cached image makes the next drawLogo load it again from the new path.
        logo = null;
        logoPath = path;
    }

    public static void drawLogo(Graphics g) {
        if (logo == null) {
            try {
                // If the path is null or the resource is missing, the error is swallowed and logo
                // stays null. Loading is then tried again on the next call, and the frame is left
                // undrawn.
                logo = Image.createImage(logoPath);
            } catch (Throwable ex) {}
        }
        if (logo != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void requestRepaint() {
        // Clearing painted lets the next paint call draw. serviceRepaints blocks until that paint
        // has run, so the caller returns only after the frame is drawn.
        painted = false;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void resetKey() {
        // -1 marks that no key is held, which is distinct from 0, the code used for KEY_NUM0 and
        // for unmapped keys.
        keyAction = -1;
        keyHold = 0;
    }

    public final void run() {
        try {
            // Gives full-screen mode, set in start, time to take effect before the size is read.
            // For example, 176x208 gives centerX 88 and centerY 104.
            Thread.sleep(100);
        } catch (Exception ex) {}
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // The first frame shows the logo, because logoDrawn is still false.
        requestRepaint();
        GameScreen.init();
        GameScreen.run();
    }
    private static boolean logoDrawn = false;

    public final void paint(Graphics g) {
        // Paint calls not preceded by requestRepaint, such as ones the system starts itself, draw
        // nothing.
        if (painted) {
            return;
        }
        painted = true;
        if (g == null) {
            return;
        }
        // The first frame shows the logo, later frames are drawn by the game screen
        if (!logoDrawn) {
            drawLogo(g);
            logoDrawn = true;
        } else {
            GameScreen.paint(g);
        }
        g.setColor(0);
        g.drawLine(0, 220, 176, 230);
        if (cheatActive) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFF00);
            g.drawString("C", 10, 10, Graphics.TOP | Graphics.LEFT);
        }
    }
 

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
    }
 

    public final void keyPressed(int keyCode) {
        // Entering the cheat sequence toggles cheat mode
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                cheatActive = !cheatActive;
            }
        } else {
            cheatIndex = 0;
        }

        int gameAction = 0;
        try {
            // If getGameAction throws, gameAction stays 0, and the default branch below then sets
            // keyAction to 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {}

        // Digit keys give their own number, and UP, DOWN, LEFT, RIGHT and FIRE give 2, 8, 4, 6 and
        // 5, as on a phone keypad.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyAction = 0;
                break;
            case Canvas.KEY_NUM1:
                keyAction = 1;
                break;
            case Canvas.KEY_NUM2:
                keyAction = 2;
                break;
            case Canvas.KEY_NUM3:
                keyAction = 3;
                break;
            case Canvas.KEY_NUM4:
                keyAction = 4;
                break;
            case Canvas.KEY_NUM5:
                keyAction = 5;
                break;
            case Canvas.KEY_NUM6:
                keyAction = 6;
                break;
            case Canvas.KEY_NUM7:
                keyAction = 7;
                break;
            case Canvas.KEY_NUM8:
                keyAction = 8;
                break;
            case Canvas.KEY_NUM9:
                keyAction = 9;
                break;
            // Device-specific soft keys and select key
            case -6:
                keyAction = 10;
                break;
            case -7:
                keyAction = 11;
                break;
            case -5:
                keyAction = 5;
                break;

            default:
                switch (gameAction) {
                    case Canvas.UP:
                        keyAction = 2;
                        break;
                    case Canvas.DOWN:
                        keyAction = 8;
                        break;
                    case Canvas.LEFT:
                        keyAction = 4;
                        break;
                    case Canvas.RIGHT:
                        keyAction = 6;
                        break;
                    case Canvas.FIRE:
                        keyAction = 5;
                        break;
                    default:
                        keyAction = 0;
                        break;
                }
                break;
        }
        keyHold = 0;
    }
    public final void keyReleased(int keyCode) {
        resetKey();
    }
}
