/*
 * Drives the one shared MIDlet through its screens and through play, using key presses, commands
 * and list choices from Phone, then asserts on the scene's fields, the printed log and the current
 * display. State carries over from test to test, so each test begins from the title or from a
 * fresh level 1 through title(), mainMenu() or newGame(). Any test that switches sound or
 * vibration off switches them back on in a finally block. Sprites are changed only inside edit(),
 * which stops the loop, applies the change and starts it again, so no frame sees a half-made
 * change.
 */
package stone40;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.*;
import static stone40.Phone.*;

/** One test a job of ../shared/JOBS.md, driven as the emulator drives the MIDlet. */
public class GameJobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** An enemy of the first level, awake and standing just in front of the hero. */
    static GameCanvas2.Sprite enemyInFront(GameCanvas2.Sprite hero) {
        // Scans slots 1 to spritesCounter, so slot 0 is never taken. The first slot with sw 2 and
        // hits left is placed 15 pixels right of the hero, on the same sy and sz, and
        // setActorState is called with its own spriteKind; that is in front because hero.sdir is
        // set to 1.
        for (int c = 1; c <= scene.spritesCounter; c++) {
            GameCanvas2.Sprite s = scene.sprites[c];
            if (s.sw == 2 && s.hits > 0) {
                s.sx = (short) (hero.sx + 15);
                s.sy = hero.sy;
                s.sz = hero.sz;
                s.sl = 0;
                scene.setActorState(s, s.spriteKind);
                hero.sdir = 1;
                // no counter-punch cuts the hero's punch short
                hero.sl = 20;
                return s;
            }
        }
        // Reached when no slot has both sw 2 and hits above zero.
        throw new AssertionError("no enemy");
    }

    /** Lets the hero punch once with key 5. */
    static void punch() throws Exception {
        // The key is released only once the hero's kind is KIND_PUNCH, so a frame has read the
        // press. The second wait, up to 3 s, lets the punch end, so the next call starts from
        // another kind.
        press(Canvas.KEY_NUM5);
        waitFor("punch", 2000, () -> hero().kind == GameCanvas2.KIND_PUNCH);
        release(Canvas.KEY_NUM5);
        waitFor("punch over", 3000, () -> hero().kind != GameCanvas2.KIND_PUNCH);
    }

    @Test
    public void startShowsSplashLogoThenTitle() throws Exception {
        // The log holds everything printed since Phone.start, so index order is load order. A
        // missing line gives -1, which breaks the chain: cmcc must be at least 0 and each later
        // index must be larger.
        String log = printed();
        int cmcc = log.indexOf("cmcc.png loaded");
        int logo = log.indexOf("logo.png loaded");
        int sheet2 = log.indexOf("sprites2.png loaded");
        int sheet1 = log.indexOf("sprites1.png loaded");
        assertTrue(log, cmcc >= 0 && cmcc < logo && logo < sheet2 && sheet2 < sheet1);
        title();
        // Passes on the first poll, every 20 ms, that sees blinkTimer between 6 and 14.
        waitFor("blinking prompt", 3000, () -> scene.blinkTimer > 5 && scene.blinkTimer < 15);
    }

    @Test
    public void anyKeyOnTitleOpensMainMenu() throws Exception {
        mainMenu();
        assertEquals("目录", ((MainMenu) current()).getTitle());
        // looping() reads the canvas's gameThread field by reflection; while the menu shows, it
        // must be null.
        assertFalse(looping());
    }

    @Test
    public void startGameLoadsLevelOneWithThreeLives() throws Exception {
        mainMenu();
        // The label ends in a space and must match exactly, since choose compares with equals.
        choose("开始游戏 ");
        // Level and lives are read while showLevel is still above 5, before play starts.
        waitFor("lives screen", 5000, () -> scene.showLevel > 5);
        assertEquals(1, scene.level);
        assertEquals(3, scene.lives);
        assertSame(canvas, current());
        waitFor("play", 5000, () -> scene.showLevel == 0 && hero().kind == GameCanvas2.KIND_HERO);
    }

    @Test
    public void heroMovesJumpsPunchesAndPicksUp() throws Exception {
        GameCanvas2.Sprite hero = newGame();
        // The bottom row of the forest is free of platforms.
        hold(Canvas.KEY_NUM8, "down", () -> hero.sy >= 130);
        int x = hero.sx;
        // Key -4 moves the hero right, as the sx check after it shows. Once the camera leaves
        // terrainMinX it must sit at sx minus half the screen width; for example, sx 150 on a
        // 176-wide screen gives camera_x 62.
        hold(-4, "camera follows", () -> scene.camera_x > scene.terrainMinX);
        assertTrue(hero.sx > x);
        assertEquals(hero.sx - scene.screenW / 2, scene.camera_x);
        hold(Canvas.KEY_NUM4, "left", () -> hero.sdir == -1 && hero.sx < scene.camera_x + 88);
        // Codes -1 and -2 move up and down across the sy 130 row, and -3 turns the hero left again
        // after KEY_NUM6 turned it right.
        hold(-1, "up", () -> hero.sy < 130);
        hold(-2, "down", () -> hero.sy >= 130);
        hold(Canvas.KEY_NUM6, "right", () -> hero.sdir == 1);
        hold(-3, "left", () -> hero.sdir == -1);

        // Key 0 starts KIND_JUMP; holding 5 during the jump must make sn positive before the hero
        // lands back in KIND_HERO.
        press(Canvas.KEY_NUM0);
        waitFor("jump", 2000, () -> hero.kind == GameCanvas2.KIND_JUMP);
        release(Canvas.KEY_NUM0);
        hold(Canvas.KEY_NUM5, "kick in the air", () -> hero.sn > 0);
        waitFor("landed", 5000, () -> hero.kind == GameCanvas2.KIND_HERO);

        // Holding the punch key long enough turns it into KIND_SKILL; the hold ends as soon as
        // that kind is seen.
        hold(Canvas.KEY_NUM5, "dash after a held punch", () -> hero.kind == GameCanvas2.KIND_SKILL);
        waitFor("dash over", 5000, () -> hero.kind == GameCanvas2.KIND_HERO);

        // The lambda can capture only effectively final locals, so this one-element array carries
        // the found item out of it.
        final GameCanvas2.Sprite[] item = new GameCanvas2.Sprite[1];
        edit(() -> {
            for (int c = 1; c <= scene.spritesCounter; c++) {
                GameCanvas2.Sprite s = scene.sprites[c];
                // Every slot with sw 2 is cleared so nothing interrupts the walk to the item.
                // Since later matches overwrite earlier ones, the item used is the last pickup
                // with sz 0 in slot order.
                if (s.sw == 2) {
                    scene.clearActor(s);
                }
                if (s.spriteKind == GameCanvas2.KIND_PICKUP && s.sz == 0) {
                    item[0] = s;
                }
            }
            // The hero is placed 30 pixels left of the item, on its row and at sz 0, with 50 hits.
            // The 90 expected after the pick-up means this item adds 40.
            hero.sx = (short) (item[0].sx - 30);
            hero.sy = item[0].sy;
            hero.sz = 0;
            hero.hits = 50;
        });
        hold(Canvas.KEY_NUM6, "pick-up", () -> item[0].kind == 0);
        assertEquals(90, hero.hits);
    }

    @Test
    public void enemiesWakeComeAndFight() throws Exception {
        GameCanvas2.Sprite hero = newGame();
        // Key 6 is held until some slot with sw 2 has a kind from 21 to 49.
        hold(Canvas.KEY_NUM6, "an enemy wakes", () -> {
            for (int c = 1; c <= scene.spritesCounter; c++) {
                GameCanvas2.Sprite s = scene.sprites[c];
                if (s.sw == 2 && s.kind > 20 && s.kind < 50) {
                    return true;
                }
            }
            return false;
        });
        // A hero spawns with 120 hits (see SceneRulesTest), so any lower value means at least one
        // hit landed.
        waitFor("the hero is hit", 20000, () -> hero.hits < 120);
        // The HUD bar, 25 pixels wide at full hits, loses its last yellow pixel.
        waitFor("HUD bar", 1000, () -> {
            int[] px = new int[1];
            // Reads the back-buffer pixel at x 43, the 25th column counted from x 19, on row 19.
            // Masking off alpha compares RGB only, so pure red means the last yellow pixel is
            // gone.
            scene.backBuffer.getRGB(px, 0, 1, 19 + 24, 19, 1, 1);
            return (px[0] & 0xffffff) == 0xff0000;
        });

        final GameCanvas2.Sprite[] enemy = new GameCanvas2.Sprite[1];
        // Waiting for KIND_HERO first lets punch() see the hero change to KIND_PUNCH from a
        // standing state.
        waitFor("on its feet", 5000, () -> hero.kind == GameCanvas2.KIND_HERO);
        edit(() -> {
            enemy[0] = enemyInFront(hero);
            // Five hits and 40 stamina let one punch finish the enemy; the expected hits are
            // exactly 0, never negative.
            enemy[0].hits = 5;
            enemy[0].stamina = 40;
        });
        punch();
        waitFor("knocked down", 2000, () -> enemy[0].kind == GameCanvas2.KIND_KNOCKDOWN);
        assertEquals(0, enemy[0].hits);
        // The downed enemy is followed until sk reaches 0 and then until its kind is 0.
        waitFor("blinks", 3000, () -> enemy[0].sk == 0);
        waitFor("removed", 3000, () -> enemy[0].kind == 0);
    }

    @Test
    public void landedHitSoundsAndVibratesWhileOn() throws Exception {
        GameCanvas2.Sprite hero = newGame();
        // Both switches are on, so this punch must print both lines; only text printed after the
        // length taken next is searched.
        canvas.soundOn = true;
        canvas.vibrationOn = true;
        final GameCanvas2.Sprite[] enemy = new GameCanvas2.Sprite[1];
        edit(() -> enemy[0] = enemyInFront(hero));
        int before = printed().length();
        punch();
        assertTrue(enemy[0].hits < 20);
        String log = printed().substring(before);
        assertTrue(log, log.contains("Sound.play: tone data"));
        // Printed by DeviceControl.startVibra with freq 100 and duration 200.
        assertTrue(log, log.contains("DeviceControl.startVibra(100, 200)"));

        canvas.soundOn = false;
        canvas.vibrationOn = false;
        try {
            // Scanning from slot 1 finds the earlier enemy again while it still has hits, unless
            // an earlier slot also qualifies. Setting 20 hits leaves room for a second punch that
            // must lower them.
            edit(() -> enemyInFront(hero).hits = 20);
            int hits = enemy[0].hits;
            before = printed().length();
            punch();
            assertTrue(enemy[0].hits < hits);
            log = printed().substring(before);
            assertFalse(log, log.contains("Sound.play"));
            assertFalse(log, log.contains("startVibra"));
        } finally {
            canvas.soundOn = true;
            canvas.vibrationOn = true;
        }
    }

    /** Beats every counted enemy and walks the hero to the right end of the level. */
    static void clearLevel() throws Exception {
        waitFor("play", 5000, () -> scene.showLevel == 0 && hero().kind == GameCanvas2.KIND_HERO);
        edit(() -> {
            for (int c = 1; c <= scene.spritesCounter; c++) {
                GameCanvas2.Sprite s = scene.sprites[c];
                // Only spriteKind 23 to 26 are zeroed; SceneRulesTest shows kinds 21 and 22 do not
                // hold back a clear.
                if (s.spriteKind >= 23 && s.spriteKind <= 26) {
                    s.hits = 0;
                }
            }
        });
        // level_c still at 0 shows that beating the enemies alone does not clear the level; the
        // right end is also needed.
        assertEquals(0, scene.level_c);
        // The hero is set down on solid ground next to the right end of the level.
        edit(() -> {
            GameCanvas2.Sprite hero = hero();
            // Steps left from 20 before terrainMaxX in tens, over rows 10 to 14, and takes the
            // first cell valued -99 to 0. For example, x 980, row 12 and value -2 give sx 980, sy
            // 125 and sz -20.
            for (int x = scene.terrainMaxX - 20; x > 0; x -= 10) {
                for (int row = 10; row < 15; row++) {
                    int ground = scene.heightMap[x / 10][row];
                    if (ground <= 0 && ground > -100) {
                        hero.sx = (short) x;
                        hero.sy = (short) (row * 10 + 5);
                        hero.sz = (short) (ground * 10);
                        return;
                    }
                }
            }
        });
        waitFor("right end", 1000, () -> scene.levelEndReached > 0);
        waitFor("过关", 1000, () -> scene.level_c > 0);
    }

    @Test
    public void levelClearLoadsNextLevelThenEnding() throws Exception {
        newGame();
        // Loading level 4 straight after newGame means two clears reach level 5 and then the
        // ending.
        edit(() -> scene.loadLevel((byte) 4));
        clearLevel();
        // After level 5 is cleared, endingTimer runs and the scene returns to the title.
        waitFor("level 5", 8000, () -> scene.level == 5 && scene.showLevel > 0);
        clearLevel();
        waitFor("ending", 8000, () -> scene.endingTimer > 0);
        waitFor("title", 10000, () -> scene.menuTimer > 0);
    }

    @Test
    public void deathCostsLifeThenGameOver() throws Exception {
        GameCanvas2.Sprite hero = newGame();
        // Zero hits plus KIND_KNOCKDOWN, set directly, start a death without any fight.
        edit(() -> {
            hero.hits = 0;
            scene.setActorState(hero, GameCanvas2.KIND_KNOCKDOWN);
        });
        waitFor("a life lost", 3000, () -> scene.lives == 2);
        waitFor("level reloads", 3000, () -> scene.showLevel > 0);
        assertEquals(1, scene.level);

        // A stepping stone of the river: down from it is water.
        edit(() -> scene.loadLevel((byte) 3));
        waitFor("play", 5000, () -> scene.showLevel == 0 && hero().kind == GameCanvas2.KIND_HERO);
        // Down (-2) from the stepping stone puts the hero in water as KIND_IN_HOLE. Each fall
        // costs a life, so the second fall, with one life left, leads to gameOverTimer.
        hold(-2, "fallen", () -> hero().kind == GameCanvas2.KIND_IN_HOLE);
        waitFor("a life lost", 3000, () -> scene.lives == 1);
        waitFor("play", 8000, () -> scene.showLevel == 0 && hero().kind == GameCanvas2.KIND_HERO);
        // A death reloads the current level, here 3, not level 1.
        assertEquals(3, scene.level);
        hold(-2, "fallen", () -> hero().kind == GameCanvas2.KIND_IN_HOLE);
        waitFor("游戏结束", 3000, () -> scene.gameOverTimer > 0);
        waitFor("title", 6000, () -> scene.menuTimer > 0);
    }

    @Test
    public void pauseMenuContinuesOrGoesToTitle() throws Exception {
        GameCanvas2.Sprite hero = newGame();
        // Both soft key codes, -6 here and -7 below, open the pause menu.
        press(-6);
        waitFor("暂停", 2000, () -> current() instanceof PauseMenu);
        assertEquals("暂停", ((PauseMenu) current()).getTitle());
        // The game thread stops while paused, and the unchanged sx after continuing shows that no
        // frame moved the hero.
        assertFalse(looping());
        int x = hero.sx;
        choose("继续游戏 ");
        waitFor("play again", canvas);
        assertTrue(looping());
        assertEquals(1, scene.level);
        assertEquals(x, hero.sx);

        press(-7);
        waitFor("暂停", 2000, () -> current() instanceof PauseMenu);
        choose("设置");
        // Settings opened from pause return to the pause menu on "确定".
        waitFor("设置", 2000, () -> current() instanceof SettingsForm);
        command("确定");
        waitFor("暂停", 2000, () -> current() instanceof PauseMenu);
        choose("主目录 ");
        waitFor("title", 2000, () -> scene.menuTimer > 0 && current() == canvas);
        assertTrue(looping());
    }

    @Test
    public void settingsShowAndWriteValues() throws Exception {
        mainMenu();
        choose("设置");
        waitFor("设置", 2000, () -> current() instanceof SettingsForm);
        SettingsForm form = (SettingsForm) current();
        ChoiceGroup options = (ChoiceGroup) form.get(0);
        // Index 0 drives soundOn and index 1 drives vibrationOn, as the assertions after "确定"
        // show.
        assertTrue(options.isSelected(0) && options.isSelected(1));
        options.setSelectedFlags(new boolean[]{false, true});
        try {
            command("确定");
            waitFor("main menu", 2000, () -> current() instanceof MainMenu);
            assertFalse(canvas.soundOn);
            assertTrue(canvas.vibrationOn);
        } finally {
            // Restores the start state for later tests; vibration was left on.
            options.setSelectedFlags(new boolean[]{true, true});
            canvas.soundOn = true;
        }
    }

    /** Opens a main menu item, checks its form, and comes back with "返回". */
    static void infoForm(String item, String title, String text) throws Exception {
        // Starts and ends on the main menu, so the two info tests can run in any order.
        mainMenu();
        choose(item);
        waitFor(title, 2000, () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals(title, form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains(text));
        command("返回");
        waitFor("main menu", 2000, () -> current() instanceof MainMenu);
    }

    @Test
    public void helpShowsControls() throws Exception {
        infoForm("帮助", "帮助", "5: 攻击");
    }

    @Test
    public void aboutShowsCredits() throws Exception {
        // The item label ends in a space, but the form title does not.
        infoForm("关于 ", "关于", "制作");
    }

    @Test
    public void heldKeysShortcuts() throws Exception {
        newGame();
        // Each shortcut is held only until its effect shows: 9 until no spriteKind above 20 has
        // hits, # until the level rises, * until it falls, 7 until the ending starts. Waiting for
        // showLevel 0 in between lets each new level's intro finish.
        hold(Canvas.KEY_NUM9, "every enemy down", () -> {
            for (int c = 1; c <= scene.spritesCounter; c++) {
                if (scene.sprites[c].spriteKind > 20 && scene.sprites[c].hits > 0) {
                    return false;
                }
            }
            return true;
        });
        hold(Canvas.KEY_POUND, "next level", () -> scene.level > 1);
        int level = scene.level;
        waitFor("play", 5000, () -> scene.showLevel == 0);
        hold(Canvas.KEY_STAR, "previous level", () -> scene.level < level);
        waitFor("play", 5000, () -> scene.showLevel == 0);
        hold(Canvas.KEY_NUM7, "ending", () -> scene.endingTimer > 0);
        // endingTimer passing 20 shows the ending keeps counting after key 7 is let go.
        waitFor("ending scrolls", 2000, () -> scene.endingTimer > 20);
    }

    @Test
    public void pauseAppStopsLoopAndStartAppResumes() throws Exception {
        title();
        // Calls pauseApp and startApp through MicroEmulator's MIDletAccess, as the host would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertFalse(looping());
        // After the 150 ms for a last frame, blinkTimer must not change over 300 ms, so no frame
        // ran.
        Thread.sleep(150);
        int blink = scene.blinkTimer;
        Thread.sleep(300);
        assertEquals(blink, scene.blinkTimer);
        // The main menu is shown first, so startApp itself must bring the canvas back and restart
        // the loop.
        midlet.showMainMenu();
        waitFor("main menu", 2000, () -> current() instanceof MainMenu);
        host.startApp();
        waitFor("canvas", canvas);
        assertTrue(looping());
        waitFor("frames go on", 1000, () -> scene.blinkTimer != blink);
    }
}
