/*
 * Checks both ways of leaving from the main menu: the "退出 " command and the "退出" list item. Each
 * must show a form whose first StringItem starts with "感谢". After the second, the MIDlet must stay
 * current for 4 seconds, then be replaced at least 5 seconds after the first form appeared, with
 * the game loop stopped.
 */
package stone40;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static stone40.Phone.*;

/** The exit job ends the MIDlet, so it has a JVM of its own. */
public class ExitJobTest {

    static void thankYouForm() throws Exception {
        waitFor("thank-you form", 2000, () -> current() instanceof Form);
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("感谢"));
    }

    @Test
    public void exitShowsThanksThenEndsMidlet() throws Exception {
        Phone.start();
        mainMenu();
        command("退出 ");
        thankYouForm();
        long shown = System.currentTimeMillis();
        midlet.showMainMenu();
        waitFor("main menu", 2000, () -> current() instanceof MainMenu);
        choose("退出");
        thankYouForm();
        // The loop is started again so that the last assertion can show that ending the MIDlet
        // stops it.
        canvas.startLoop();
        Thread.sleep(4000);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        waitFor("destroyed", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(System.currentTimeMillis() - shown >= 5000);
        assertFalse(looping());
    }
}
