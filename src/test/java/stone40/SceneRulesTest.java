/*
 * Checks scene rules directly while the loop is stopped. Before each test, level 1 is reloaded and
 * one KIND_ENEMY_A is spawned at (100, 115), with its state set, sl 0 and the draw order rebuilt.
 * Time moves only when frames() calls paint on an offscreen image, so every assertion sees exactly
 * the frames the test asked for.
 */
package stone40;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static stone40.Phone.*;

/** The rules the jobs rest on, on the started scene with its loop stopped. */
public class SceneRulesTest {

    GameCanvas2.Sprite hero;
    GameCanvas2.Sprite enemy;

    @Before
    public void stoppedScene() throws Exception {
        Phone.start();
        pauseLoop();
        scene.loadLevel((byte) 1);
        hero = scene.sprites[scene.playerIndex];
        // spawnActorAt returns the new sprite's slot index; the enemy starts with 20 hits and 100
        // stamina, which the damage tests read back.
        enemy = scene.sprites[scene.spawnActorAt(100, 115, 0, GameCanvas2.KIND_ENEMY_A, 31)];
        scene.setActorState(enemy, enemy.spriteKind);
        enemy.sl = 0;
        scene.buildDrawOrder();
    }

    /** Runs the game for this many frames, as the loop does. */
    void frames(int n) {
        // One screen-sized Graphics is reused, and each paint call is one frame of game logic.
        Graphics g = Image.createImage(scene.screenW, scene.screenH).getGraphics();
        for (int i = 0; i < n; i++) {
            scene.paint(g);
        }
    }

    @Test
    public void damageHitsOnlyTheOtherSideInsideTheBoxWhenNotInvulnerable() {
        // the enemy's own side, then a box beside it, then invulnerable: untouched
        scene.damageInRange(enemy.sx, enemy.sy, -10, 10, 10, 10, 2, 5, 40);
        scene.damageInRange(enemy.sx + 25, enemy.sy, -10, 10, 10, 10, 1, 5, 40);
        scene.damageInRange(enemy.sx, enemy.sy + 10, -10, 10, 10, 10, 1, 5, 40);
        enemy.sl = 1;
        scene.damageInRange(enemy.sx, enemy.sy, -10, 10, 10, 10, 1, 5, 40);
        assertEquals(20, enemy.hits);
        assertEquals(100, enemy.stamina);
        assertEquals(GameCanvas2.KIND_ENEMY_A, enemy.kind);

        // Hit from 15 to its left: the eighth argument, 5, comes off hits (20 to 15), and the
        // ninth, 40, off stamina (100 to 60). The kind becomes KIND_HIT and sdir turns toward the
        // hitter, -1 here and 1 for a hit from the right.
        enemy.sl = 0;
        scene.damageInRange(enemy.sx - 15, enemy.sy, -10, 10, 10, 10, 1, 5, 40);
        assertEquals(15, enemy.hits);
        assertEquals(60, enemy.stamina);
        assertEquals(GameCanvas2.KIND_HIT, enemy.kind);
        assertEquals(-1, enemy.sdir);
        scene.damageInRange(enemy.sx + 15, enemy.sy, -10, 10, 10, 10, 1, 5, 40);
        assertEquals(1, enemy.sdir);
    }

    @Test
    public void damageKnocksDownInTheAirAndStopsAtZeroHits() {
        // In the air at sz -10, stamina drops to 0 even though only 10 is asked, and hits stop at
        // 0 rather than -2. KIND_KNOCKDOWN appears only after one frame.
        enemy.sz = -10;
        enemy.hits = 3;
        scene.damageInRange(enemy.sx, enemy.sy, -10, 10, 10, 10, 1, 5, 10);
        assertEquals(0, enemy.stamina);
        assertEquals(0, enemy.hits);
        frames(1);
        assertEquals(GameCanvas2.KIND_KNOCKDOWN, enemy.kind);
    }

    @Test
    public void levelClearsOnlyWithNoCountedEnemyAndTheRightEnd() {
        // Only the third call, with no KIND_ENEMY_C standing and the end reached, sets level_c to
        // 1. The spawned KIND_ENEMY_A still has hits then, and the clear knocks it down to 0.
        scene.levelEndReached = 1;
        scene.checkLevelClear();
        assertEquals("a counted enemy (kind 23) still stands", 0, scene.level_c);

        for (int c = 1; c <= scene.spritesCounter; c++) {
            if (scene.sprites[c].spriteKind == GameCanvas2.KIND_ENEMY_C) {
                scene.sprites[c].hits = 0;
            }
        }
        scene.levelEndReached = 0;
        scene.checkLevelClear();
        assertEquals("the view is not at the right end", 0, scene.level_c);

        scene.levelEndReached = 1;
        scene.checkLevelClear();
        assertEquals("kinds 21 and 22 do not count", 1, scene.level_c);
        assertEquals(0, enemy.hits);
        assertEquals(GameCanvas2.KIND_KNOCKDOWN, enemy.kind);
    }

    @Test
    public void spawnTakesFreeSlotsAndSetsSideAndHitsByKind() {
        // Level 0 leaves the slots empty, so the hero takes slot 1. Its sy of 30 is y 20 minus z
        // -10.
        scene.loadLevel((byte) 0);
        int first = scene.spawnActorAt(10, 20, -10, GameCanvas2.KIND_HERO, 41);
        assertEquals(1, first);
        GameCanvas2.Sprite s = scene.sprites[first];
        assertEquals(1, s.sw);
        assertEquals(120, s.hits);
        assertEquals(30, s.sy);
        assertEquals(GameCanvas2.KIND_WAIT, s.kind);
        assertEquals(GameCanvas2.KIND_HERO, s.spriteKind);

        assertEquals(0, scene.sprites[scene.spawnActorAt(0, 0, 0, GameCanvas2.KIND_PICKUP, 5)].sw);
        GameCanvas2.Sprite boss = scene.sprites[scene.spawnActorAt(0, 0, 0, GameCanvas2.KIND_BOSS_B, 51)];
        assertEquals(2, boss.sw);
        assertEquals(100, boss.hits);

        // Slot 1 holds the hero, 2 the pickup, 3 the boss. Freed slot 2 is reused, the loop fills
        // 4 through maxSprites, and then spawning returns 0.
        scene.clearActor(scene.sprites[2]);
        assertEquals("a freed slot is taken again", 2,
                scene.spawnActorAt(0, 0, 0, GameCanvas2.KIND_ENEMY_B, 31));
        for (int c = 4; c <= scene.maxSprites; c++) {
            assertEquals(c, scene.spawnActorAt(0, 0, 0, GameCanvas2.KIND_ENEMY_B, 31));
        }
        assertEquals("no slot left", 0, scene.spawnActorAt(0, 0, 0, GameCanvas2.KIND_ENEMY_B, 31));
        assertEquals(scene.maxSprites, scene.spritesCounter);
    }

    @Test
    public void fillTileRectFillsItsCellsOnly() {
        // Going by the cells, a 2-by-3 rect at (60, 11) fills columns 60 and 61 and rows 11 to 13,
        // so [62][11] keeps 0 and [60][14] keeps -100.
        scene.fillTileRect(60, 11, 2, 3, 4);
        assertEquals(4, scene.heightMap[61][13]);
        assertEquals(4, scene.heightMap[60][11]);
        assertEquals(0, scene.heightMap[62][11]);
        assertEquals(-100, scene.heightMap[60][14]);

        // The height still counts from -2, so only rows 0 to 2 are filled.
        scene.fillTileRect(40, -2, 1, 3, 5);
        assertEquals("a negative row starts at 0", 5, scene.heightMap[40][2]);
        assertEquals(-100, scene.heightMap[40][3]);

        // Width 0 fills nothing.
        scene.fillTileRect(50, 11, 0, 3, 7);
        assertEquals(0, scene.heightMap[50][11]);
    }

    @Test
    public void heldKeysCountFramesAndResetOnRelease() {
        // Play needs showLevel 0. Key 9 held 10 frames does nothing, release resets keyNine_t, and
        // held 11 frames it knocks the enemy to 0 hits.
        scene.showLevel = 0;
        scene.keyPressed(Canvas.KEY_NUM9);
        frames(10);
        assertEquals(20, enemy.hits);
        scene.keyReleased(Canvas.KEY_NUM9);
        frames(1);
        assertEquals(0, scene.keyNine_t);
        scene.keyPressed(Canvas.KEY_NUM9);
        frames(11);
        assertEquals(0, enemy.hits);
        scene.keyReleased(Canvas.KEY_NUM9);

        // Star held 11 frames stays at level 1.
        scene.keyPressed(Canvas.KEY_STAR);
        frames(11);
        assertEquals("no level below the first", 1, scene.level);
        scene.keyReleased(Canvas.KEY_STAR);

        // Pound changes the level on frame 11, not 10.
        scene.keyPressed(Canvas.KEY_POUND);
        frames(10);
        assertEquals(1, scene.level);
        frames(1);
        assertEquals(2, scene.level);
        scene.keyReleased(Canvas.KEY_POUND);

        // Loading level 2 raised showLevel, so it is reset before key 7, which starts the ending
        // on frame 21.
        scene.showLevel = 0;
        scene.keyPressed(Canvas.KEY_NUM7);
        frames(20);
        assertEquals(0, scene.endingTimer);
        frames(1);
        assertTrue(scene.endingTimer > 0);
        scene.keyReleased(Canvas.KEY_NUM7);
    }
}
