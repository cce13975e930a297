package stone40;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts RollerMIDlet once in this JVM as the host does (MicroEmulator, headless) and drives it
 * as the emulator does: keys, commands and list selections through the display.
 */
class Phone {

    static RollerMIDlet midlet;
    static GameCanvas canvas;
    static GameCanvas2 scene;
    /** everything the game printed since start */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (out) {
                    out.write(b);
                }
                console.write(b);
            }
        }, true, "UTF-8"));
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "stone40.RollerMIDlet"});
        midlet = (RollerMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) field(midlet, "gameCanvas");
        scene = (GameCanvas2) field(canvas, "scene");
        waitFor("title scene", 15000, () -> scene.menuTimer > 0);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String printed() throws Exception {
        synchronized (out) {
            return out.toString("UTF-8");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) throws Exception {
        press(key);
        try {
            waitFor(what, 10000, until);
        } finally {
            release(key);
        }
    }

    /** Presses the command with this label on the current screen. */
    static void command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    /** Selects a list item by its text and presses "选择". */
    static void choose(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                command("选择");
                return;
            }
        }
        fail("no item " + item + " in " + list.getTitle());
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(String what, Displayable screen) throws Exception {
        waitFor(what, 5000, () -> current() == screen);
    }

    static boolean looping() {
        return field(canvas, "gameThread") != null;
    }

    /** The title scene with the loop running, as after the start. */
    static void title() throws Exception {
        if (scene.menuTimer <= 0 || current() != canvas) {
            pauseLoop();
            scene.returnToMenu();
            midlet.showGame();
            canvas.startLoop();
        }
        waitFor("title scene", 5000, () -> scene.menuTimer > 0 && current() == canvas);
    }

    /** Stops the loop and waits out its last frame, so the test may touch the scene alone. */
    static void pauseLoop() throws Exception {
        canvas.stopLoop();
        Thread.sleep(150);
    }

    /** Changes the scene between two frames, as a level script would, then lets the loop go on. */
    static void edit(Runnable change) throws Exception {
        pauseLoop();
        change.run();
        canvas.startLoop();
    }

    /** Any key on the title scene: the main menu. */
    static void mainMenu() throws Exception {
        title();
        press(javax.microedition.lcdui.Canvas.KEY_NUM3);
        release(javax.microedition.lcdui.Canvas.KEY_NUM3);
        waitFor("main menu", 5000, () -> current() instanceof MainMenu);
    }

    /** Level 1 in play from the title: main menu, "开始游戏 ", then the lives/level screen. */
    static GameCanvas2.Sprite newGame() throws Exception {
        mainMenu();
        choose("开始游戏 ");
        waitFor("play", 10000, () -> scene.level == 1 && scene.showLevel == 0
                && scene.openingFade == 0 && hero().kind == GameCanvas2.KIND_HERO);
        assertTrue(looping());
        return hero();
    }

    static GameCanvas2.Sprite hero() {
        return scene.sprites[scene.playerIndex];
    }
}
