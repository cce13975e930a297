/*
 * Runs a frame loop on its own thread on a full-screen canvas, and passes all painting and key
 * events to a GameCanvas2 scene. startLoop creates a thread only when none is recorded. stopLoop
 * clears the field, so run exits at its next check because gameThread no longer matches the
 * running thread. Each frame runs handleDelays, repaints the whole screen, waits for the paint to
 * finish, then sleeps to fill out 60 ms. The menu screens call the public methods, which switch
 * displays through the MIDlet and start or stop the loop.
 */
package stone40;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Static and public, and reset to 0 each time a canvas is constructed.
     */
    public static int stage = 0;
    public static final int NO_ACTION = 0;
    public static final int LIMIT_LOW = 10;
    public static final int LIMIT_HIGH = 50;
    private static final int KEY_NONE = -1;
    private static final int KEY_UP = -2;
    private static final int KEY_DOWN = -3;
    private static final int KEY_LEFT = -4;
    private static final int KEY_RIGHT = -5;
    private static final int KEY_FIRE = -6;
    private static final int KEY_JUMP = -7;

    private static final int ROW_HALF = 50;
    private static final int SCREEN_BOTTOM = 56;
    private static final int ROW_MID = 52;
    private static final int ROW_LOW = 54;
    private static final Random random =
            new Random(System.currentTimeMillis());
    private Thread gameThread = null;
    RollerMIDlet midlet;
    private GameCanvas2 scene;
    public SoundPlayer sound;
    private static final int FRAME_COUNT = 4;
    private static final int SIZE_MAX = 40;
    /**
     * Set once in the constructor and used as the repaint region for every frame.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static String label;
    public boolean soundOn;
    public boolean vibrationOn;
    public int counter;
    int tick;
    int imageCount = 5;
    Image[] images = new Image[imageCount];
    public boolean delayFlag = false;
    public boolean ready = false;
    public boolean waiting = false;

    GameCanvas(RollerMIDlet mid) {
        midlet = mid;

        //get screen size
        screenWidth = getWidth();
        screenHeight = getHeight();

        scene = new GameCanvas2(this);
        sound = new SoundPlayer();
        stage = 0;
        soundOn = true;
        vibrationOn = true;
    }

    /**
     * Starts the game loop thread if it is not running.
     */
    public synchronized void startLoop() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Stops the game loop.
     */
    public synchronized void stopLoop() {
        gameThread = null;
    }

    /**
     * The main loop. Each frame takes at least 60 ms.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        long startTime;
        long finishedTime;
        // Checks identity, not a flag. After stopLoop followed by startLoop, the old thread ends
        // after its current frame while the new thread carries on.
        while (thisThread == gameThread) {
            startTime = System.currentTimeMillis();

            handleDelays();

            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints blocks until paint returns, so the measured frame time includes
            // drawing.
            serviceRepaints();

            // For example, a 25 ms frame sleeps 35 ms. A frame of 60 ms or more does not sleep at
            // all.
            finishedTime = System.currentTimeMillis() - startTime;
            if (finishedTime < 60L) {
                try {
                    // The sleep holds the canvas monitor, so startLoop and stopLoop block until it
                    // ends.
                    synchronized (this) {
                        Thread.sleep(60L - finishedTime);
                    }
                } catch (InterruptedException e) {
                    System.out.println("error=" + e);
                }
            }
        }
    }

    /**
     * Manages waiting states.
     */
    void handleDelays() {
        try {
            // Runs on the loop thread, so either 2000 ms sleep stops repainting for that time.
            // waiting takes precedence over delayFlag, and only the waiting branch sets ready. If
            // the sleep is interrupted, the exception is swallowed and neither flag is cleared.
            if (waiting)
            {
                Thread.sleep(2000L);
                waiting = false;
                ready = true;
            } else if (delayFlag)
            {
                Thread.sleep(2000L);
                delayFlag = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws game.
     */
    public void paint(Graphics g) {
        scene.paint(g);
    }

    /**
     * Called when user presses a key.
     */
    public void keyPressed(int keyCode) {
        scene.keyPressed(keyCode);
    }

    /**
     * Called when user releases a key.
     */
    public void keyReleased(int keyCode) {
        scene.keyReleased(keyCode);
    }

    /**
     * Returns a random non-negative integer below the given limit.
     */
    static int randomInt(int limit) {
        // The remainder keeps the sign of nextInt, so negative results are flipped. For example,
        // -17 % 10 gives -7, which becomes 7, so results fall in 0 to limit-1. A limit of 0 throws
        // ArithmeticException.
        int i = (random.nextInt()) % limit;
        if (i < 0) {
            i = (-i);
        }
        return i;
    }

    /**
     * Starts the game loop and loads level 1.
     */
    public void startGame() {
        // The loop is started first, then the scene loads level 1.
        startLoop();
        scene.loadLevel((byte) 1);
    }

    public void restartGame() {
        startGame();
    }

    /**
     * Used by the pause menu's main-menu item: it restarts the loop and has the scene return to
     * its menu, rather than showing the MainMenu list.
     */
    public void continueGame() {
        startLoop();
        scene.returnToMenu();
    }

    public void ensureRunning() {
        startLoop();
    }

    /**
     * Switches the screen before stopping the loop. The last painted frame stays behind the new
     * screen.
     */
    public void exitToMenu() {
        midlet.showMainMenu();
        stopLoop();
    }

    public void exitToPauseMenu() {
        midlet.showPauseMenu();
        stopLoop();
    }

    /**
     * SettingsForm reads this to decide whether to return to the main menu or to the pause menu.
     */
    public int getMenuTimer() {
        return scene.menuTimer;
    }

    public void showThanks() {
        midlet.showThanks();
    }
}
