package stone40;

import org.junit.Test;

import static stone40.Phone.*;

/** GameCanvas2's own loop never stops once started, so it has a JVM of its own. */
public class SceneThreadTest {

    @Test
    public void startThreadShowsSceneAndRunsIt() throws Exception {
        Phone.start();
        canvas.stopLoop();
        Thread.sleep(300);
        int blink = scene.blinkTimer;
        scene.startThread();
        waitFor("scene shown", 2000, () -> current() == scene);
        waitFor("scene animates", 3000, () -> scene.blinkTimer != blink);
        press(-6);
        waitFor("main menu", 2000, () -> current() instanceof MainMenu);
    }
}
