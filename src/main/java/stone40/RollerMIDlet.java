package stone40;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RollerMIDlet
        extends MIDlet {

    /**
     * Must stay declared before the menus and the form, because fields initialise in order and
     * each of them is handed this canvas.
     */
    private final GameCanvas gameCanvas = new GameCanvas(this);
    private final MainMenu mainMenu =
            new MainMenu(this, gameCanvas);
    private final SettingsForm settingsForm =
            new SettingsForm(this, gameCanvas);
    private final PauseMenu pauseMenu =
            new PauseMenu(this, gameCanvas);
    /**
     * Also read directly by MainMenu to show its info forms.
     */
    public Display display =
            Display.getDisplay(this);
    private Timer timer;
    private Form thanksForm;

    /**
     * Initialises and starts the MIDlet.
     */
    protected void startApp()
            throws MIDletStateChangeException {
        if (gameCanvas != null) {
            // startApp also runs again after pauseApp; startLoop creates a thread only when none
            // is running.
            Display.getDisplay(this).setCurrent(gameCanvas); //switch display to the main canvas
            gameCanvas.startLoop(); //start the game loop
        }
    }

    /**
     * Called when MIDlet is paused.
     */
    protected void pauseApp() {
        if (gameCanvas != null) {
            // The loop thread ends after its current frame, not at once.
            gameCanvas.stopLoop(); //stop game loop
        }
    }

    /**
     * Called to signal the MIDlet to terminate. Game stops
     */
    protected void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stopLoop(); //stop game loop
            
        }
    }

    /**
     * Starts a new game on the main canvas.
     */
    void startGame() {
        if (gameCanvas != null) {
            gameCanvas.startGame();
        }
    }

    /**
     * Closes the MIDlet.
     */
    void exitApp() {
        // notifyDestroyed does not call destroyApp itself, so the loop is stopped here first.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Shows the thank-you form.
     */
    public void showThanks() {
        // This is the exit path: the message stays up and scheduleExit quits the MIDlet.
        thanksForm = new Form("");
        thanksForm.append("感谢使用示例产品! " +" 请访问www.publisher.example加入示例社区获得更多娱乐!");
        Display.getDisplay(this).setCurrent(thanksForm);
        scheduleExit();
    }

    /**
     * Closes the MIDlet after the thank-you form has been shown for 5 seconds.
     */
    void scheduleExit() {
        // After 5000 ms exitApp runs on the Timer's thread, not the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                exitApp();
            }
        }, 5000L);
    }

    /**
     * Shows main menu.
     */
    public void showMainMenu() {
        if (mainMenu != null) {
            Display.getDisplay(this).setCurrent(mainMenu);
        }
    }

    /**
     * Shows settings screen.
     */
    public void showSettings() {
        if (settingsForm != null) {
            Display.getDisplay(this).setCurrent(settingsForm);
        }
    }

    /**
     * Not used by now.
     */
    public void reserved() {
    }

    /**
     * Shows pause menu.
     */
    public void showPauseMenu() {
        if (pauseMenu != null) {
            Display.getDisplay(this).setCurrent(pauseMenu);
        }
    }

    /**
     * Shows main game canvas.
     */
    public void showGame() {
        if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }
}
