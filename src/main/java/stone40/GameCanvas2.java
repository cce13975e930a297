/*
 * Runs a side-scrolling fighting game on a Nokia UI full-screen canvas. A thread calls repaint in
 * a loop, and each paint call runs one whole frame of logic and drawing into a back buffer.
 * loadLevel builds each level into a shared height map of 10-pixel cells and into fixed pools of
 * sprite and effect slots. Each frame, paint advances the frame counters, runs enemy AI and each
 * sprite's state machine, draws in depth order, moves the camera and reads the key flags that
 * keyPressed and keyReleased set. Scene timers for the intro, menu, level clear, death, game over,
 * ending and fades are fields that paint counts and checks in a fixed order, and its intro frames
 * must run first because they create the buffer, frame table, sprites and Random.
 */
package stone40;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas: level setup, sprite logic, AI and drawing.
 */
public class GameCanvas2 extends FullCanvas implements Runnable {

    private static final int    HALF_SPRITES = 20;
    private static final int    MENU_ITEM_H  = 24;
    private static final int    HUD_H        = 36;
    private static final int    PANEL_H      = 40;

    /**
     * Anchor for every drawText call: the string's top edge sits at y and it is centred on x, so
     * passing screenW / 2 centres the text on the screen.
     */
    private static final int    TEXT_ANCHOR  = Graphics.TOP | Graphics.HCENTER;
    private static final int    FLAG_BASE    = 33;
    /**
     * Lives given by returnToMenu. Each pass through deadTimer 1 takes one, and when none remain
     * the game-over timer starts instead of a reload.
     */
    private static final int    LIVES_START  = 3;

    /**
     * Read once in the constructor, and the back buffer is created at this size. Drawing and
     * clipping use screenW and screenH, which come from the same getWidth and getHeight calls.
     */
    private int                 viewWidth;
    private int                 viewHeight;

    /**
     * Set by startThread just before the thread starts; run keeps looping only while it is true.
     */
    private boolean             run_flag     = false;

    /**
     * Created on paint's first intro frame. randomInt dereferences it, so AI and any other caller
     * of randomInt must not run before that frame.
     */
    Random                      random       = null;
    private Display             display      = null;
    Thread                      sceneThread  = null;
    int                         font_h;

    Font                        font         = null;

    /**
     * Each frame is drawn here through graph and copied to the screen at the end of paint. It is
     * re-created on every paint call while the canvas is not ready, and once more on intro frame
     * 1.
     */
    Image                       backBuffer   = null;
    Graphics                    graph        = null;
    /**
     * DirectGraphics view of graph, set on intro frame 1. drawFrameFlipped needs it for horizontal
     * mirroring, so it must be set again whenever graph is replaced.
     */
    DirectGraphics              dg;

    /**
     * Key states
     */
    boolean                     keyOne, keyTwo, keyThree, keyFour, keyFive;
    boolean                     keySix, keySeven, keyEight, keyNine, key0;
    boolean                     keyLeftDown, keyRightDown, keyUpDown,
            keyDownDown, keyFire, keyHash, keyStar;
    boolean                     keySoftRight, keySoftLeft, anyKeyDown;

    /**
     * Lets the logo be drawn once, although the intro branch runs for ten frames.
     */
    boolean                     logoFlag     = false;

    /* how many frames a key has been held */
    int                         keyNine_t, keySeven_t, keyStar_t, keyHash_t;

    /**
     * Drives the blinking start prompt on the title screen; the menu block resets it to 0 after
     * count 14.
     */
    int                         blinkTimer   = 0;

    /**
     * Read when the object is built. Used for clipping, HUD placement, camera limits and the
     * parallax loops, and a screenH of 128 turns on the every-other-frame drawing mode in paint.
     */
    short                       screenW      = (short) getWidth();
    short                       screenH      = (short) getHeight();

    // timers of various scenes
    byte                        level_c      = 0; // level clear timer
    byte                        showLevel    = 0; // show level time
    byte                        deadTimer    = 0; // lives left timer
    byte                        closingFade        = 0; // closing fade timer
    byte                        openingFade    = 0; // opening fade timer
    byte                        gameOverTimer = 0; // game over timer
    /**
     * Kept as a short because the ending climbs past 250 in steps of 2, which a byte cannot hold.
     */
    short                       endingTimer  = 0; // ending timer
    /**
     * 1 starts the title screen, 1 to 100 keeps it running, and above 100 the closing fade runs
     * and level 1 loads; 0 or less means the game itself is running.
     */
    byte                        menuTimer    = 0; // main menu
    byte                        sheetViewer    = 0; // sprite sheet viewer

    /* used by intro */
    byte                        introTimer;

    /* frame counters cycling through 1..n */
    byte                        animFrame2, animFrame4, animFrame5,
            animFrame10, aiTick, animFrame50, animFrame100;

    /* current level, 1 to 5 */
    byte                        level;
    /**
     * Highest level that loadLevel builds. Clearing it sends level_c into the ending instead of
     * another load, and the # cheat stops here.
     */
    byte                        maxLevel     = 5;
    /**
     * Lives left; shown on the level banner and reduced once for each hero death.
     */
    byte                        lives;

    /**
     * World coordinates of the view's top-left corner. paint sets them from the player each frame
     * and clamps them to the terrain bounds, and sprites and effects subtract them when drawn.
     */
    short                       camera_x, camera_y;
    /* scroll offsets of the background layers */
    short                       fog_x, terrain_x, terrain_x2, terrain_x3;

    /**
     * Values of Sprite.kind (current state) and Sprite.spriteKind (the state to return to). paint
     * treats kind above 20 as AI-driven, below 20 as a state machine and above 50 as waiting, and
     * 0 marks a free slot.
     */
    static final byte           KIND_NONE    = 0;
    static final byte           KIND_HERO    = 1;
    static final byte           KIND_SCENERY = 2;
    static final byte           KIND_HURT    = 3;
    static final byte           KIND_DROP    = 4;
    static final byte           KIND_PUNCH   = 5;
    static final byte           KIND_IN_HOLE = 6;
    static final byte           KIND_JUMP    = 7;
    static final byte           KIND_DASH    = 8;
    static final byte           KIND_SKILL   = 9;
    static final byte           KIND_HIT     = 10;
    static final byte           KIND_KNOCKDOWN = 11;
    static final byte           KIND_LUNGE   = 12;
    static final byte           KIND_PICKUP  = 13;
    static final byte           KIND_ENEMY_A = 21;
    static final byte           KIND_ENEMY_B = 22;
    static final byte           KIND_ENEMY_C = 23;
    static final byte           KIND_ENEMY_D = 24;
    static final byte           KIND_BOSS_A  = 25;
    static final byte           KIND_BOSS_B  = 26;
    static final byte           KIND_ENEMY_E = 27;
    static final byte           KIND_ENEMY_F = 28;
    static final byte           KIND_ENEMY_G = 29;
    /**
     * No AI call or state block matches the waiting kinds, so such sprites stand still until the
     * wake-up pass in paint gives them back their spriteKind.
     */
    static final byte           KIND_WAIT    = 51;
    static final byte           KIND_WAIT_LONG = 52;

    /**
     * loadLevel uses startX as originX, so every level's layout and camera bounds are shifted 100
     * pixels right while it is built.
     */
    short startX = 100, startY = 100;
    short altStartY = (short) (startY + 270);
    short altStartX = (short) (startX + 330);

    /* camera limits of the current level */
    short terrainMaxX, terrainMinX, terrainMinY, terrainMaxY;
    short extentX, extentY;
    short terrain_y;

    /**
     * Set to 1 once the view's right edge comes within 50 pixels of terrainMaxX. checkLevelClear
     * only finishes a level after that.
     */
    byte levelEndReached;
    /* easy=1, hard=2, insane=3 */
    byte difficultyLevel;
    /**
     * Pixels added to camera_x each frame. Only level 3 sets it, to 1 on every fifth frame, which
     * gives a slow forced scroll.
     */
    byte autoScroll;
    /* the player character's index in the sprites array */
    byte playerIndex;
    /* walking animation step, 0 or 1 */
    byte animBackForward;
    /* maximum hit points of the hero */
    byte maxHits = 120;
    /* origin added to spawn positions while a level is built */
    byte originX, originY;
    /**
     * Map cells are 10×10 pixels. A cell's ground z is its heightMap value times cellH, and
     * negative z is up.
     */
    byte cellx = 10;
    /**
     * Both cell sizes are 10, and a sprite's cell is sx / cellx by sy / cellH. The 85 by 21 map
     * therefore covers x 0 to 849 and y 0 to 209 pixels, and positions outside that range have no
     * cell.
     */
    byte cellH = 10;
    /**
     * Slots 1 to 20 are actors. Slot 0 is created but spawnActorAt never fills it, and playerIndex
     * points at it when no hero is spawned, as in menu level 0.
     */
    byte maxSprites = 20;
    /**
     * Highest slot filled since the last loadLevel. Sprite loops stop here, and the count does not
     * shrink when a sprite is removed.
     */
    byte spritesCounter;
    /* camera movement since the last frame */
    byte cameraStep;
    /**
     * 1 on alternate frames of a 128-pixel-high screen. Those frames still run the logic but skip
     * backdrops, effects, sprite frames, text and the final copy to the screen.
     */
    byte smallView;
    /**
     * Camera x at the previous frame, used to work out cameraStep for the parallax layers.
     */
    short lastCameraX;
    /**
     * The objects are created on intro frame 1 and then reused: loadLevel clears them and
     * spawnActorAt refills them.
     */
    Sprite[] sprites = new Sprite[maxSprites + 1];
    /* ground height of each map cell */
    byte[][] heightMap = new byte[85][21];
    /**
     * Slot 0 holds sprites1.png and slot 1 holds sprites2.png; drawFrame takes frames up to 20
     * from slot 1 and higher frames from slot 0. Slot 3 holds the logo and slot 5 the splash, and
     * both are set to null after use.
     */
    Image[] Nokia_files = new Image[6];

    /* static effects drawn below the sprites */
    byte effectsMax = 35;
    /**
     * Highest effect slot in use; paint draws slots 1 up to this one.
     */
    byte effectsTotal = 0;
    /**
     * Effect slots 1 to 35. effk is the frame drawn, with 0 marking a free slot, and effx and effy
     * are the world position of the frame's top-left corner.
     */
    short[] effx = new short[effectsMax + 1];
    short[] effy = new short[effectsMax + 1];
    byte[] effk = new byte[effectsMax + 1];
    /* frame rectangles inside the sprite sheets */
    byte animMaxFrames = 60;
    /**
     * Indexed by frame number 1 to 60 and filled on intro frame 1. Width and height are bytes, so
     * a rectangle side must stay below 128.
     */
    short[] frameX = new short[animMaxFrames + 1];
    short[] frameY = new short[animMaxFrames + 1];
    byte[] frameW = new byte[animMaxFrames + 1];
    byte[] frameH = new byte[animMaxFrames + 1];
    /**
     * Number of filled positions in drawOrder, at most maxSprites.
     */
    byte drawnCounter;
    /* sprite indices sorted by depth */
    byte[] drawOrder = new byte[maxSprites + 1];

    /* the canvas that runs the game loop */
    GameCanvas canvas;

    /**
     * Only stores the canvas and display and reads the size. Images, sprites, Random and the frame
     * table are set up later by paint's intro frames.
     */
    GameCanvas2(GameCanvas m) {
        canvas = m;
        display = Display.getDisplay(m.midlet);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * Returns 0 to a - 1 by removing the sign of the remainder: a raw value of -7 with a = 4 gives
     * -3, which becomes 3. a must be positive, because a of 0 makes % throw ArithmeticException.
     */
    public int randomInt(int a) {
        int b = (random.nextInt() % a);
        if (b < 0)
            b = b * -1;
        return b;
    }

    /**
     * Looks the name up from the JAR root. Any failure returns null without logging, while a
     * success logs the name.
     */
    public Image loadImage(String file) {
        Image im;
        try {
            im = Image.createImage("/" + file);
        } catch (Exception e) {
            return null;
        }
        logMessage(file + " loaded");
        return im;
    }

    void logMessage(String message) {
        System.out.println(message);
    }

    /* knocks down every enemy */
    void knockDownEnemies() {
        // Only sprites that are alive and on the enemy side (sw 2) are affected. Setting sw to 0
        // takes them off that side for damageInRange and the auto-kick, and hits of 0 make the
        // knockdown end in removal rather than getting up.
        for (int c = 1; c <= spritesCounter; c++) {
            if (sprites[c].sw == 2 && sprites[c].kind > 0) {
                sprites[c].hits = 0;
                setActorState(sprites[c], KIND_KNOCKDOWN);
                sprites[c].sw = 0;
            }
        }

        // Skipped while a clear is under way, because checkLevelClear calls this method right
        // after it sets level_c.
        if (level_c < 1)
            checkLevelClear();
    }

    /* checking for level clear */
    void checkLevelClear() {
        // Only ENEMY_C, ENEMY_D, BOSS_A and BOSS_B with hits left block the clear; ENEMY_A and
        // ENEMY_B are not counted. When none remain and the end of the level has been reached,
        // level_c starts the clear sequence that paint counts.
        if (level_c < 1) {
            int remaining = 0;
            for (int c = 1; c <= spritesCounter; c++) {
                if (sprites[c].spriteKind == KIND_ENEMY_C && sprites[c].hits > 0)
                    remaining++;
                if (sprites[c].spriteKind == KIND_ENEMY_D && sprites[c].hits > 0)
                    remaining++;
                if (sprites[c].spriteKind == KIND_BOSS_A && sprites[c].hits > 0)
                    remaining++;
                if (sprites[c].spriteKind == KIND_BOSS_B && sprites[c].hits > 0)
                    remaining++;
            }
            if (remaining < 1 && levelEndReached > 0) {
                // level_c must be set to 1 before knockDownEnemies runs. knockDownEnemies calls
                // back into checkLevelClear only while level_c is below 1, so this order stops the
                // two methods from calling each other without end.
                level_c = 1;
                knockDownEnemies();
            }
            return;
        }
    }

    /**
     * Effect at ground height. With pos_z 0, a type-1 effect sets one cell to base height, which
     * level 3 uses to lay stepping cells over its sunken row.
     */
    int spawnSimple(int pos_x, int pos_y, int type) {
        return spawnEffect(pos_x, pos_y, 0, type);
    }

    /* places a static effect and raises the ground it stands on */
    int spawnEffect(int pos_x, int pos_y, int pos_z, int type) {
        // Worked for level 1's spawnEffect(80, 90, -10, 8) with originX 100: worldX 180, worldY
        // 100, cell (18, 10) and height -1. Cells 18 to 24 of row 10 and 19 to 23 of row 11 become
        // a platform 10 pixels up, and the frame is drawn at (180, 90).
        int worldX = pos_x + originX;
        // Subtracting pos_z moves from the drawn position down to the ground-plane row the raised
        // cells belong to; effy adds pos_z back, so the frame is drawn at pos_y.
        int worldY = pos_y + (originY - pos_z);
        int cellX = worldX / cellx;
        int cellY = worldY / cellH;
        // Java division truncates toward zero, so a pos_z of -15 gives height -1, not -2.
        int height = pos_z / cellH;
        // no upper bound: the search ends at the first free slot
        for (int c = 1; c <= c; c++) {
            if (effk[c] < 1) {
                effx[c] = (short) worldX;
                effy[c] = (short) (worldY + pos_z);
                // The type is also the frame index paint draws for this effect, and the tests
                // below use it to choose the ground shape.
                effk[c] = (byte) type;
                if (type == 1) {
                    fillTileRect(cellX, cellY, 1, 1, height);
                }
                if (type == 7) {
                    fillTileRect(cellX, cellY, 4, 1, height);
                }
                if (type == 8) {
                    fillTileRect(cellX, cellY, 7, 1, height);
                    fillTileRect(cellX + 1, cellY + 1, 5, 1, height);
                }
                if (type == 14) {
                    // Puts a 5 by 2 block of -100 cells three rows below the anchor. That ground
                    // lies 1000 pixels up, above every sprite, so movement treats those cells as a
                    // wall.
                    fillTileRect(cellX, cellY + 3, 5, 2, -100);
                }
                // Widens the drawn range when a higher slot is used; freed slots below it stay in
                // the range.
                if (c > effectsTotal)
                    effectsTotal = (byte) c;
                return c;
            }
        }
        return 0;
    }

    /**
     * Spawns at ground height by passing a pos_z of 0 to spawnActorAt.
     */
    public int spawnActor(int pos_x, int pos_y, byte obj, int fx2) {
        return spawnActorAt(pos_x, pos_y, 0, obj, fx2);
    }

    public int spawnActorAt(int pos_x, int pos_y, int pos_z, byte spriteKind, int animIndex) 
    {
        // originX and originY are the build offset set by loadLevel. They are 0 once loadLevel
        // returns, so later spawns are not shifted.
        int worldX = pos_x + originX;
        int worldY = pos_y + originY;

        for (int c = 1; c <= maxSprites; c++) {
            // Takes the lowest slot whose kind is 0 or less, so slots freed by KIND_NONE or
            // clearActor are reused. Returns 0 when all 20 are taken.
            if (sprites[c].kind <= 0) 
            {
                sprites[c].sx = (short) worldX;
                // sy is the ground-plane row and sz the height, and drawing adds them back
                // together, so pos_y is where the feet appear. Level 1's enemy at (110, 101, -10)
                // gets sx 210, sy 111 and sz -10, standing on a -1 cell.
                sprites[c].sy = (short) (worldY - pos_z);
                sprites[c].sz = (short) pos_z;
                sprites[c].hits = 0;
                sprites[c].stamina = 100;
                // animIndex is both the first frame shown and animbias, the base to which the
                // state code adds 0 to 8.
                sprites[c].sk = (byte) animIndex;
                sprites[c].ax = 0;
                sprites[c].ay = 0;
                sprites[c].sdir = 1; // facing right
                sprites[c].kind = spriteKind;
                sprites[c].spriteKind = spriteKind;
                sprites[c].sw = 2; // enemy side
                sprites[c].sm = 0;
                // Starts with two frames of invulnerability; the wait states then keep sl set
                // until the sprite wakes.
                sprites[c].sl = 2;
                sprites[c].animbias = (byte) animIndex;
                sprites[c].extra = 0;

                // This first call clears velocity and counters. The kind it sets is replaced below
                // by KIND_WAIT, while spriteKind keeps the state the sprite wakes into.
                setActorState(sprites[c], spriteKind);
                resetVelocity(sprites[c]);

                // KIND_SCENERY and KIND_PICKUP get side 0. damageInRange only hits a sprite when
                // side equals 3 - sw, and no attacker has side 3, so these can never be hit.
                if (spriteKind == KIND_SCENERY || spriteKind == KIND_PICKUP) 
                {
                    sprites[c].sw = 0;
                }
                if (spriteKind == KIND_HERO) 
                {
                    sprites[c].ax = -11;
                    sprites[c].sw = 1;
                    // The hero starts at maxHits (120) hits, the same cap used by the pick-up
                    // heal and the health bar.
                    sprites[c].hits = maxHits;
                }
                // Hit points by kind: A and B 20, C and D 40, BOSS_A 60, BOSS_B 100. A punch
                // through attackAt takes 5, so an ENEMY_A needs 4 punch hits.
                if (spriteKind == KIND_ENEMY_A) 
                {
                    sprites[c].ax = -11;
                    sprites[c].hits = 20;
                }
                if (spriteKind == KIND_ENEMY_B) 
                {
                    sprites[c].ax = -11;
                    sprites[c].hits = 20;
                }
                if (spriteKind == KIND_ENEMY_C) 
                {
                    sprites[c].ax = -15;
                    sprites[c].hits = 40;
                }
                if (spriteKind == KIND_ENEMY_D) 
                {
                    sprites[c].ax = -11;
                    sprites[c].hits = 40;
                }
                if (spriteKind == KIND_BOSS_A) 
                {
                    sprites[c].ax = -15;
                    sprites[c].hits = 60;
                }
                if (spriteKind == KIND_BOSS_B) 
                {
                    sprites[c].ax = -15;
                    sprites[c].hits = 100;
                }
                // sprites wait until the player comes near
                setActorState(sprites[c], KIND_WAIT);

                // Raises the loop bound used by every sprite loop; the count is never lowered
                // here.
                if (c > spritesCounter)
                    spritesCounter = (byte) c;
                return c;
            }
        }
        return 0; // indicates no sprite found
    }

    /**
     * Every state change clears velocity and both counters, so each state block in paint sees sm 1
     * on its first update. KIND_NONE also clears side and hits, which frees the slot and removes
     * it from the level-clear count.
     */
    void setActorState(Sprite sprite, byte newState) {
        resetVelocity(sprite);
        sprite.kind = newState;
        sprite.sm = 0;
        sprite.sn = 0;
        if (newState == KIND_NONE) {
            sprite.sw = 0;
            sprite.hits = 0;
        }
    }

    void resetVelocity(Sprite sprite) {
        sprite.cx = 0;
        sprite.cy = 0;
        sprite.cz = 0;
    }

    /**
     * Frees the slot without calling setActorState, so velocity, sm and sn keep their values until
     * the next spawn resets them.
     */
    void clearActor(Sprite sprite) {
        sprite.sx = 10;
        sprite.sy = 10;
        sprite.hits = 0;
        sprite.spriteKind = 0;
        sprite.kind = 0;
        sprite.sw = 0;
        sprite.sk = 0;
    }

    void fillTiles(int mapX, int mapY, int height) {
        fillTileRect(mapX, mapY, 1, 1, height);
    }

    /**
     * Sets a width by length block of cells starting at (xCell, yCell). A negative yCell is moved
     * to 0, x is not checked, and a width or length below 1 sets nothing. For example,
     * fillTileRect(31, 10, 40, 4, 1) sets columns 31 to 70 of rows 10 to 13.
     */
    void fillTileRect(int xCell, int yCell, int width, int length, int height) {
        if (yCell < 0)
            yCell = 0;
        for (int ix = xCell; ix <= xCell - 1 + width; ix++)
            for (int iy = yCell; iy <= yCell - 1 + length; iy++)
                heightMap[ix][iy] = (byte) height;
    }

    /**
     * Asks DeviceControl for a 200 ms vibration at level 100 when the canvas allows vibration; any
     * exception from the call is ignored.
     */
    public void vibrate() {
        if (canvas.vibrationOn) {
            try {
                DeviceControl.startVibra(100, 200L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses a fixed 10-pixel box. hitPoints is taken off hits and staminaLoss off stamina.
     */
    void checkAttack(int mapX, int mapY, int height, int side, int hitPoints, int staminaLoss) {
        damageInRange(mapX, mapY, height, 10, 10, 10, side, hitPoints,
                staminaLoss);
    }

    /**
     * Punch damage is 5 hits and 40 stamina, so a target with full stamina of 100 goes down on the
     * third punch hit: 60, then 20, then -20.
     */
    void attackAt(int mapXAttack, int mapYAttack, int heightattack, int spriteAttack) {
        damageInRange(mapXAttack, mapYAttack, heightattack, 10, 10, 10,
                spriteAttack, 5, 40);
    }

    /* damages every opponent of the given side inside a 3d box */
    void damageInRange(int x, int y, int height, int p_width, int p_length,
            int depth, int side, int hitPoints, int staminaLoss) {
        // With the 10-pixel box both callers use, a target is hit when its sx is within 19 of x,
        // its sy within 9 of y, and its sz is above height - 10 and below height + 40. A punch
        // from a sprite at sz 0 passes height -10, so it reaches targets at sz -19 to 29.
        int reachX = 10;
        int reachZ = 30;
        for (int c = 1; c <= spritesCounter; c++) {
            // The side rule side == 3 - sw means side 1 hits sw 2 and side 2 hits sw 1. A target
            // with sl above 0 is skipped.
            if (side == 3 - sprites[c].sw && x + p_width > sprites[c].sx - reachX
                    && x - p_width < sprites[c].sx + reachX
                    && y + p_length > sprites[c].sy
                    && y - p_length < sprites[c].sy
                    && height + depth > sprites[c].sz - reachZ
                    && height - depth < sprites[c].sz
                    && sprites[c].sl < 1) {

                // Every target that is hit plays the sound and vibrates once, so one blow that
                // lands on two targets does both twice.
                if (canvas.soundOn)
                    canvas.sound.playTheme();
                if (canvas.vibrationOn)
                    vibrate();

                sprites[c].stamina -= staminaLoss;
                // A target whose sz is above the ground of its cell is in the air, and it loses
                // all its stamina, so its KIND_HIT turns into KIND_KNOCKDOWN on its next update.
                if (sprites[c].sz < heightMap[sprites[c].sx / cellx][sprites[c].sy
                        / cellH] * cellH)
                    sprites[c].stamina = 0;

                // hits is clamped at 0. A target at 0 still takes the hit reaction, but its
                // knockdown then ends in removal.
                sprites[c].hits -= hitPoints;
                if (sprites[c].hits < 0)
                    sprites[c].hits = 0;
                // The KIND_HIT state pushes the target back along -sdir, so its facing is
                // turned toward the attacker just below.
                setActorState(sprites[c], KIND_HIT);
                if (sprites[c].sx < x)
                    sprites[c].sdir = 1;
                if (sprites[c].sx > x)
                    sprites[c].sdir = -1;
            }
        }
    }

    /*
     * Enemy movement and attack decisions.
     */
    void updateAI(Sprite sprite, int speed, int sp_length) {
        // Called each frame for an AI kind with its base x and y speeds. It picks a target, moves
        // toward it, and may switch the sprite to JUMP, DROP, LUNGE or PUNCH. Harder levels add
        // speed: at difficulty 3, ENEMY_A's (2, 1) becomes (3, 3).
        boolean ai_attack = false;
        int sp_width = 5;
        if (difficultyLevel > 1) {
            speed++;
            sp_length++;
        }
        if (difficultyLevel > 2) {
            sp_length++;
        }
        int d = 0;
        byte c = playerIndex;

        sprite.sm++;
        // Runs on the first update after each state change. It counts active sprites whose
        // flank is -1 against those with +1 and takes +1 only when the -1 group is larger. A
        // sprite left of the player first lowers the -1 count by 0 to 3, so it leans toward -1.
        if (sprite.sm == 1) {
            int ht = 0;
            int lv = 0;
            if (sprite.sx < sprites[c].sx) {
                ht = ht - (randomInt(4));
            } else {
                lv = lv - (randomInt(4));
            }
            for (int c2 = 1; c2 <= spritesCounter; c2++) {
                if (sprites[c2].kind > 0) {
                    if (sprites[c2].flank < 0)
                        ht++;
                    if (sprites[c2].flank > 0)
                        lv++;
                }
            }
            sprite.flank = -1;
            if (ht > lv)
                sprite.flank = 1;
        }
        if (aiTick == 1) {
            // Every 20 frames a new target is picked 40 to 59 pixels from the player along the
            // sprite's current facing, and from 10 above to 9 below the player's sy.
            sprite.targetX = (short) (sprites[c].sx + (sprite.sdir * 40) + randomInt(20));
            sprite.targetY = (short) (sprites[c].sy - 10 + randomInt(20));
        }

        // The sprite is above the ground of its cell. If one more step along cx or cy would put it
        // over a cell below base level, the last step is undone.
        if (heightMap[sprite.sx / cellx][sprite.sy / cellH] * cellH > sprite.sz) 
        {
            if (heightMap[(sprite.sx + sprite.cx) / cellx][sprite.sy / cellH] * cellH > 0) {
                sprite.sx -= sprite.cx;
                sprite.cx = (byte) -sprite.cx;
            }
            if (heightMap[sprite.sx / cellx][(sprite.sy + sprite.cy) / cellH] * cellH > 0) {
                sprite.sy -= sprite.cy;
                sprite.cy = (byte) -sprite.cy;
            }
        }

        // If the sprite is still over lower ground after that undo, it drops into KIND_DROP and the
        // rest of the AI is skipped this frame.
        if (heightMap[sprite.sx / cellx][sprite.sy / cellH] * cellH > sprite.sz) {
            setActorState(sprite, KIND_DROP);
            return;
        }

        // jump onto a nearby step
        int stepGround = heightMap[(sprite.sx + sprite.cx) / cellx][(sprite.sy + sprite.cy) / cellH] * cellH;
        // A rise of less than 50 pixels just ahead makes the sprite jump. A jump from level ground
        // peaks 36 pixels up, 8 + 7 + ... + 1.
        if (stepGround < sprite.sz && stepGround > sprite.sz - 50) {
            setActorState(sprite, KIND_JUMP);
            sprite.cy /= 2;
        }

        // Velocity is rebuilt from the target every frame, so no movement carries over from the
        // frame before.
        sprite.cx = 0;
        sprite.cy = 0;

        // Faces the player; a sprite at the same x as the player faces right.
        sprite.sdir = 1;
        if (sprite.sx > sprites[c].sx)
            sprite.sdir = -1;

        // A dead zone of speed pixels stops the sprite from jittering: with speed 2, sx 100 and
        // targetX 101, neither test passes and cx stays 0.
        if (sprite.sx + speed < sprite.targetX) {
            sprite.cx = (byte) speed;
        }
        if (sprite.sx - speed > sprite.targetX) {
            sprite.cx = (byte) -speed;
        }
        if (sprite.sy + sp_length < sprite.targetY) {
            sprite.cy = (byte) sp_length;
        }
        if (sprite.sy - sp_length > sprite.targetY) {
            sprite.cy = (byte) -sp_length;
        }

        /* animation referring to motion */
        if (sprite.cx != 0 || sprite.cy != 0) {
            // Moving sprites switch between frames animbias and animbias + 1 in step with
            // animBackForward.
            sprite.sk = (byte) (sprite.animbias + animBackForward);
        }

        // Attack checks run on 1 frame in 5 at difficulty 1, 2 frames in 5 at difficulty 2, and
        // every frame at difficulty 3.
        if (difficultyLevel == 1 && animFrame5 == 1)
            ai_attack = true;
        if (difficultyLevel == 2 && (animFrame5 == 1 || animFrame5 == 3))
            ai_attack = true;
        if (difficultyLevel == 3)
            ai_attack = true;

        // don't attack if the player is down
        if (ai_attack && sprites[playerIndex].kind != KIND_KNOCKDOWN) {
            if (randomInt(100) < 15)
            {
                // Lunge reach is 80 for ENEMY_A and ENEMY_B and 50 for later kinds. BOSS_A's 0
                // makes both strict tests fail, so it never lunges. The sprite must also be within
                // 4 pixels of the player's sy.
                int dis = 80;
                if (sprite.spriteKind >= KIND_ENEMY_C)
                    dis = 50;
                if (sprite.spriteKind == KIND_BOSS_A)
                    dis = 0;

                if (sprite.sx + dis > sprites[c].sx
                        && sprite.sx - dis < sprites[c].sx) 
                {
                    if (sprite.sy + sp_width > sprites[c].sy
                            && sprite.sy - sp_width < sprites[c].sy) 
                    {
                        setActorState(sprite, KIND_LUNGE);
                        // Lowering sm below 0 adds wind-up frames before the lunge moves. At
                        // difficulty 1, 70% of ENEMY_A and ENEMY_B lunges wait 6 to 8 extra
                        // frames; at difficulty 2, 50% wait 3 to 5.
                        if (difficultyLevel == 1 && sprite.spriteKind < 23
                                && randomInt(10) < 7)
                            sprite.sm -= 6 + randomInt(3);
                        if (difficultyLevel == 2 && sprite.spriteKind < 23
                                && randomInt(10) < 5)
                            sprite.sm -= 3 + randomInt(3);
                    }
                }
            }

            // This punch check sits outside the 15% branch. When both ranges hold in the same
            // frame, KIND_PUNCH replaces the lunge just chosen.
            int dis = 25;
            // Punch reach is 25 for ENEMY_A and ENEMY_B, 35 for later kinds and 45 for BOSS_A,
            // with the same 4-pixel sy band as the lunge.
            if (sprite.spriteKind >= KIND_ENEMY_C)
                dis = 35;
            if (sprite.spriteKind == KIND_BOSS_A)
                dis = 45;
            if (sprite.sx + dis > sprites[c].sx
                    && sprite.sx - dis < sprites[c].sx) {
                if (sprite.sy + sp_width > sprites[c].sy
                        && sprite.sy - sp_width < sprites[c].sy) {
                    setActorState(sprite, KIND_PUNCH);
                    // Punches get the same wind-up by negative sm. At difficulty 1, 80% of ENEMY_A
                    // and ENEMY_B punches wait 7 to 9 frames; at difficulty 2, 70% wait 4 to 6;
                    // ENEMY_C always waits 2 more.
                    if (difficultyLevel == 1 && sprite.spriteKind < 23
                            && randomInt(10) < 8)
                        sprite.sm -= 7 + randomInt(3);
                    if (difficultyLevel == 2 && sprite.spriteKind < 23
                            && randomInt(10) < 7)
                        sprite.sm -= 4 + randomInt(3);
                    if (sprite.spriteKind == KIND_ENEMY_C)
                        sprite.sm -= 2;
                }
            }
        }
    }

    /**
     * Clears every key flag but not the held-frame counters. paint calls it on each frame of the
     * level banner, and returnToMenu calls it once.
     */
    void resetKeys() {
        anyKeyDown = false;
        keyOne = false;
        keyTwo = false;
        keyThree = false;
        keyFour = false;
        keyFive = false;
        keySix = false;
        keySeven = false;
        keyEight = false;
        keyNine = false;
        key0 = false;

        keyHash = false;
        keyStar = false;

        keyUpDown = false;
        keyDownDown = false;
        keyLeftDown = false;
        keyRightDown = false;
        keyFire = false;

        keySoftRight = false;
        keySoftLeft = false;
    }

    /* used in calculating drawing order of objects in the field */
    void buildDrawOrder() {
        // Holds buckets 0 to 60 by depth, plus spritesCounter spare positions, because each
        // collision moves one sprite up by one position.
        byte[] sprite_order = new byte[60 + spritesCounter + 1];
        int offset = camera_y + 20;
        int div = 2;
        // drawOrder is cleared over its whole length because drawnCounter may be smaller than last
        // time.
        for (int c = 1; c <= maxSprites; c++) {
            drawOrder[c] = 0;
        }

        // Every slot up to spritesCounter is bucketed, live or not; paint checks kind when it
        // walks the order.
        for (int c = 1; c <= spritesCounter; c++) {
            // Depth is half the distance below camera_y + 20. With camera_y 0, sy 118 gives bucket
            // 49; a second sprite at sy 119 also gives 49 and is moved up to 50.
            int order = (sprites[c].sy - offset) / div;
            if (order < 0)
                order = 0;
            if (order > 60)
                order = 60;
            while (sprite_order[order] > 0)
                order++;
            sprite_order[order] = (byte) c;
        }
        drawnCounter = 0;
        // Reading the buckets in order gives back-to-front order: a higher sy is drawn later, on
        // top. The movement loop in paint also walks drawOrder, so a new sprite neither moves nor
        // shows until the next rebuild.
        for (int c = 1; c < 60 + spritesCounter; c++) {
            if (sprite_order[c] > 0) {
                drawnCounter++;
                // Caps the count at the size of drawOrder, so any sprites beyond maxSprites
                // overwrite the last position.
                if (drawnCounter > maxSprites)
                    drawnCounter = maxSprites;
                drawOrder[drawnCounter] = sprite_order[c];
            }
        }
    }

    /**
     * One game tick per call. It advances the counters, runs the current scene, then overlays
     * fades, banners and timers and copies the buffer to the screen. State set late in the call,
     * such as the hero's velocity from the keys, takes effect on the next call.
     */
    protected void paint(Graphics g) {
        int fx1 = 0;

        smallView = 0;
        // On a 128-pixel-high screen, every other frame runs the logic only. animFrame2 still
        // holds the previous frame's value at this point.
        if (screenH == 128 && animFrame2 == 1)
            smallView = 1;

        // Until the canvas reports ready, only the splash is drawn, once. Anchor 3 is HCENTER |
        // VCENTER and anchor 20 is TOP | LEFT.
        if (!canvas.ready) {
            backBuffer = Image.createImage(viewWidth, viewHeight);
            graph = backBuffer.getGraphics();
            if (Nokia_files[5] == null) {
                Nokia_files[5] = loadImage("cmcc.png");
                graph.setColor(0, 0, 0);
                graph.fillRect(0, 0, screenW, screenH);
                graph.drawImage(Nokia_files[5], screenW / 2, screenH / 2, 3);
                g.drawImage(backBuffer, 0, 0, 20);
                canvas.waiting = true;
            }
        } else {
            // release memory
            Nokia_files[5] = null;
            // Runs on every ready frame, not just once, so a garbage collection is requested each
            // frame.
            System.gc();

            // Stops at 99, so the intro test introTimer <= 10 stays false for the rest of the
            // session.
            if (introTimer < 99)
                introTimer++;
            // Each counter cycles from 1 to n, so a test such as animFrame5 == 1 fires once every
            // 5 frames and aiTick == 1 once every 20.
            animFrame2++;
            if (animFrame2 > 2)
                animFrame2 = 1;
            animFrame4++;
            if (animFrame4 > 4)
                animFrame4 = 1;
            animFrame5++;
            if (animFrame5 > 5)
                animFrame5 = 1;
            animFrame10++;
            if (animFrame10 > 10)
                animFrame10 = 1;
            aiTick++;
            if (aiTick > 20)
                aiTick = 1;
            animFrame50++;
            if (animFrame50 > 50)
                animFrame50 = 1;
            animFrame100++;
            if (animFrame100 > 100)
                animFrame100 = 1;

            // The walk animation toggles every two frames: 0 while animFrame4 is 1 or 2, and 1
            // while it is 3 or 4.
            animBackForward = 0;
            if (animFrame4 > 2)
                animBackForward = 1;

            // Intro frames 1 to 10 do the setup one step per frame. Frame 1 builds the buffer,
            // font, frame table, sprites and Random; frame 2 drops the logo and loads
            // sprites2.png; frame 3 loads sprites1.png; frame 10 enters the menu.
            if (introTimer <= 10) {
                if (introTimer == 1) {
                    backBuffer = Image.createImage(viewWidth, viewHeight);
                    graph = backBuffer.getGraphics();
                    dg = DirectUtils.getDirectGraphics(graph);

                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
                    graph.setFont(font);
                    font_h = font.getHeight() - 2;

                    /* index, x, y, width, height */
                    setFrameRect(1, 0, 0, 12, 20);
                    // Frames 1 to 20 come from sprites2.png. Pick-ups use frame 5, the HUD icon
                    // frame 6, scenery frame 12, effects frames 1, 7, 8 and 14, and the backdrops
                    // frames 3, 4, 13 and 15.
                    setFrameRect(2, 20, 0, 27, 18);
                    setFrameRect(3, 50, 0, 20, 25);
                    setFrameRect(4, 80, 0, 40, 20);
                    setFrameRect(5, 120, 0, 19, 10);
                    setFrameRect(6, 140, 0, 15, 15);
                    setFrameRect(7, 160, 0, 40, 20);
                    setFrameRect(8, 200, 0, 70, 30);
                    setFrameRect(11, 0, 30, 81, 55);
                    setFrameRect(12, 81, 20, 26, 46);
                    setFrameRect(13, 110, 20, 74, 53);
                    setFrameRect(14, 190, 30, 53, 61);
                    setFrameRect(15, 250, 30, 20, 40);

                    // The state code uses these frame offsets from animbias: + 0 and + 1 to walk,
                    // + 2 hit, + 3 down, + 4 in the air, + 5 and + 6 attack, + 7 and + 8 dash.
                    // Enemies A and B use base 31, later enemies 51 and the hero 41, so the hero's
                    // + 8 is frame 49.
                    for (int c = 0; c <= 3; c++) {
                        setFrameRect(21 + c, c * 30, 30, 30, 30);
                    }

                    for (int c = 0; c <= 3; c++) {
                        setFrameRect(31 + c, c * 30, 0, 30, 30);
                    }

                    for (int c = 0; c <= 3; c++) {
                        setFrameRect(41 + c, c * 30, 30, 30, 30);
                    }

                    for (int c = 0; c <= 3; c++) {
                        setFrameRect(51 + c, c * 30, 60, 30, 30);
                    }

                    setFrameRect(25, 120, 30, 20, 30);
                    setFrameRect(26, 140, 30, 40, 30);
                    setFrameRect(27, 180, 30, 20, 30);

                    setFrameRect(35, 120, 0, 20, 30);
                    setFrameRect(36, 140, 0, 40, 30);
                    setFrameRect(37, 180, 0, 20, 30);

                    setFrameRect(45, 120, 30, 20, 30);
                    setFrameRect(46, 140, 30, 40, 30);
                    setFrameRect(47, 180, 30, 20, 30);
                    setFrameRect(48, 200, 30, 20, 30);
                    setFrameRect(49, 200, 0, 30, 30);
                    setFrameRect(55, 120, 60, 30, 30);
                    setFrameRect(56, 150, 60, 50, 30);
                    setFrameRect(57, 200, 60, 30, 30);

                    // Slot 0 is created too, so the menu level can use it as the player without a
                    // null sprite.
                    for (int c = 0; c <= maxSprites; c++) {
                        sprites[c] = new Sprite();
                    }

                    random = new Random();
                }
                // The logo goes into the buffer only; it reaches the screen with the copy at the
                // end of paint.
                if (!logoFlag && Nokia_files[3] == null) {
                    Nokia_files[3] = loadImage("logo.png");
                    graph.setColor(35, 31, 32);
                    graph.fillRect(0, 0, screenW, screenH);
                    graph.drawImage(Nokia_files[3], screenW / 2,
                            screenH / 2, 3);
                    canvas.delayFlag = true;
                    logoFlag = true;
                }

                System.out.println(Runtime.getRuntime().freeMemory());
                Runtime.getRuntime().gc();

                if (introTimer == 3) {
                    Nokia_files[0] = loadImage("sprites1.png");
                }

                // The logo is released before either sprite sheet is loaded, so it never sits in
                // memory together with them.
                if (introTimer == 2) {
                    Nokia_files[3] = null;
                    Runtime.getRuntime().gc();
                    System.out.println(Runtime.getRuntime().freeMemory());
                    Nokia_files[1] = loadImage("sprites2.png");
                }

                // Frame 10 builds the empty menu level and sets menuTimer, so the next frame draws
                // the title screen.
                if (introTimer == 10)
                    returnToMenu();

            } else if (sheetViewer > 0) {
                // Sheet viewer: shows both sheets offset by the camera, the second one 120 pixels
                // lower, and the arrow keys pan 10 pixels a frame.
                graph.setClip(0, 0, screenW, screenH);
                graph.setColor(0x114455);
                graph.fillRect(0, 0, screenW, screenH);

                graph.drawImage(Nokia_files[0], -camera_x, -camera_y, 20);
                graph.drawImage(Nokia_files[1], -camera_x, 120 - camera_y, 20);

                if (keyLeftDown)
                    camera_x -= 10;
                if (keyRightDown)
                    camera_x += 10;
                if (keyUpDown)
                    camera_y -= 10;
                if (keyDownDown)
                    camera_y += 10;
            } else if (menuTimer <= 0) {
                // cameraStep is the camera's x movement since the last frame, stored as a byte, and
                // drives every parallax layer.
                cameraStep = (byte) (camera_x - lastCameraX);
                lastCameraX = camera_x;

                // parallax background for each level
                if (smallView <= 0) {
                    if (level == 1) {
                        // Level 1 draws the sky bands centred on the screen, fog frames every 120
                        // pixels moving at half the camera's speed, and frame 15 every 20 pixels
                        // moving with the camera.
                        drawBackdrop(1, 0, screenH / 2 - 65);
                        int z = 120;
                        fog_x -= cameraStep / 2;
                        // Keeps fog_x between -120 and 0, so the tiling loop that starts at fog_x
                        // always covers the left edge. cameraStep / 2 truncates, so a 1-pixel
                        // camera step leaves the fog still.
                        if (fog_x < -z)
                            fog_x += z;
                        else if (fog_x > 0)
                            fog_x -= z;
                        int top = 50 - camera_y;
                        for (int xx = fog_x; xx <= screenW; xx += z) {
                            drawFrame(13, xx, top);
                            drawFrame(13, xx + 60, top + 5);
                        }
                        int z2 = 20;
                        terrain_x -= cameraStep;
                        if (terrain_x < -z2)
                            terrain_x += z2;
                        else if (terrain_x > 0)
                            terrain_x -= z2;
                        int top2 = 100 - camera_y;
                        for (int xx = terrain_x; xx <= screenW; xx += z2)
                            drawFrame(15, xx, top2);
                    }

                    if (level == 2) {
                        drawBackdrop(1, 0, screenH / 2 - 65);
                        int z = 120;
                        fog_x -= cameraStep / 2;
                        if (fog_x < -z)
                            fog_x += z;
                        else if (fog_x > 0)
                            fog_x -= z;
                        int top = 50 - camera_y;
                        for (int xx = fog_x; xx <= screenW; xx += z) {
                            drawFrame(13, xx, top);
                            drawFrame(13, xx + 60, top + 5);
                        }
                        drawBackdrop(2, 0, 100 - camera_y);
                    }

                    if (level == 3) {
                        autoScroll = 0;
                        // Level 3's slow forced scroll: autoScroll is 1 on one frame in five and 0
                        // on the others.
                        if (animFrame5 == 1)
                            autoScroll = 1;
                        drawBackdrop(3, 0, screenH / 2 - 65);
                        int z = 120;
                        fog_x -= cameraStep / 2;
                        if (fog_x < -z)
                            fog_x += z;
                        else if (fog_x > 0)
                            fog_x -= z;
                        int top = 50 - camera_y;
                        for (int xx = fog_x; xx <= screenW; xx += z) {
                            drawFrame(13, xx, top);
                            drawFrame(13, xx + 60, top + 5);
                        }
                        drawBackdrop(2, 0, 100 - camera_y);
                    }

                    if (level == 4) {
                        drawBackdrop(4, 0, screenH / 2 - 65);
                        int z = 120;
                        fog_x -= cameraStep / 2;
                        if (fog_x < -z)
                            fog_x += z;
                        else if (fog_x > 0)
                            fog_x -= z;
                        int top = 50 - camera_y;
                        for (int xx = fog_x; xx <= screenW; xx += z) {
                            drawFrame(13, xx, top);
                            drawFrame(13, xx + 60, top + 5);
                        }
                        drawBackdrop(5, 0, 100 - camera_y);
                    }

                    if (level == 5) {
                        drawBackdrop(6, 0, screenH / 2 - 65);

                        // background layer 1
                        int z1 = 60;
                        // Layer 1 is moved only on alternate frames, so it drifts at about a
                        // quarter of the camera's speed.
                        if (animFrame2 == 1) {
                            fog_x -= cameraStep / 2;
                        }
                        if (fog_x < -z1)
                            fog_x += z1;
                        else if (fog_x > 0)
                            fog_x -= z1;
                        for (int yy = -10; yy <= 100 - camera_y; yy += 20) {
                            for (int xx = fog_x; xx <= screenW; xx += z1) {
                                drawFrame(3, xx, yy);
                            }
                        }

                        // background layer 2
                        int z2 = 70;
                        terrain_x -= cameraStep / 2;
                        if (terrain_x < -z2)
                            terrain_x += z2;
                        else if (terrain_x > 0)
                            terrain_x -= z2;
                        for (int yy = 0; yy <= 100 - camera_y; yy += 20) {
                            for (int xx = terrain_x; xx <= screenW; xx += z2) {
                                drawFrame(3, xx, yy);
                            }
                        }

                        // layer 3
                        int z3 = 40;
                        terrain_x2 -= cameraStep;
                        if (terrain_x2 < -z3)
                            terrain_x2 += z3;
                        else if (terrain_x2 > 0)
                            terrain_x2 -= z3;
                        int top = 100 - camera_y;
                        for (int xx = terrain_x2; xx <= screenW; xx += z3) {
                            drawFrame(4, xx, top);
                            drawFrame(7, xx, top + 20);
                        }
                    }
                }

                // The depth order is rebuilt only every tenth frame, so movement and drawing use
                // an order up to nine frames old.
                if (animFrame10 == 1) {
                    buildDrawOrder();
                }

                if (smallView <= 0) {
                    // Effects are drawn before the sprites, so sprites always appear in front of
                    // them.
                    for (int c = 1; c <= effectsTotal; c++)
                        drawFrame(effk[c], effx[c] - camera_x, effy[c] - camera_y);
                }

                byte player = playerIndex;
                // move and update the sprites
                for (int c2 = 1; c2 <= drawnCounter; c2++) {
                    byte c = drawOrder[c2];

                    if (sprites[c].kind > 0) {
                        if (sprites[c].sl > 0)
                            sprites[c].sl--;
                        /* move them, undo the step when it goes into a wall */
                        sprites[c].sx += sprites[c].cx;
                        // x and y are moved and checked separately, so a sprite blocked in x can
                        // still slide in y. A step is undone when the ground of the new cell is
                        // above sz, such as a -100 wall cell at -1000.
                        if (heightMap[sprites[c].sx / cellx][sprites[c].sy / cellH]
                                * cellH < sprites[c].sz)
                            sprites[c].sx -= sprites[c].cx;
                        sprites[c].sy += sprites[c].cy;
                        if (heightMap[sprites[c].sx / cellx][sprites[c].sy / cellH]
                                * cellH < sprites[c].sz)
                            sprites[c].sy -= sprites[c].cy;

                        // AI kinds run first. Any state they pick, JUMP, DROP, LUNGE or PUNCH, is
                        // below 20, so its block below also runs in this frame.
                        if (sprites[c].kind > 20) {
                            if (sprites[c].kind == KIND_ENEMY_A)
                                updateAI(sprites[c], 2, 1);
                            if (sprites[c].kind == KIND_ENEMY_B)
                                updateAI(sprites[c], 1, 1);
                            if (sprites[c].kind == KIND_ENEMY_C)
                                updateAI(sprites[c], 2, 1);
                            if (sprites[c].kind == KIND_ENEMY_D)
                                updateAI(sprites[c], 3, 2);
                            if (sprites[c].kind == KIND_BOSS_A)
                                updateAI(sprites[c], 2, 1);
                            if (sprites[c].kind == KIND_BOSS_B)
                                updateAI(sprites[c], 4, 3);
                        }

                        // The state blocks are separate ifs in a fixed order. A switch into a
                        // state whose block comes later runs that block in the same frame, such as
                        // HIT into KNOCKDOWN or KNOCKDOWN into IN_HOLE; a switch into an earlier
                        // block waits for the next frame.
                        if (sprites[c].kind < 20) {
                            /* item pick up */
                            if (sprites[c].kind == KIND_PICKUP
                                    && sprites[player].sx + 10 > sprites[c].sx
                                    && sprites[player].sx - 10 < sprites[c].sx
                                    && sprites[player].sy + 10 > sprites[c].sy
                                    && sprites[player].sy - 10 < sprites[c].sy) {
                                // A pick-up showing frame 5 heals 40, capped at
                                // maxHits. Any pick-up is removed on touch, which means within
                                // ±10 pixels in both x and y.
                                if (sprites[c].sk == 5) {
                                    // With 100 hits, 100 + 40 = 140 is cut down to 120.
                                    int temp = sprites[player].hits + 40;
                                    if (temp > maxHits)
                                        temp = maxHits;
                                    sprites[player].hits = (byte) temp;
                                }
                                clearActor(sprites[c]);
                            }

                            // lunge and leap
                            if (sprites[c].kind == KIND_LUNGE)
                            {
                                // Lunge timeline: sm 1 to 4 run forward 4 pixels a frame; sm 5
                                // leaps with cz -5 at 3 pixels a frame; then gravity adds 1 to cz
                                // on alternate frames, and on every frame after sm 10, until the
                                // sprite lands.
                                sprites[c].sm++;
                                sprites[c].sk = (byte) (sprites[c].animbias + 6);
                                if (sprites[c].sm > 0 && sprites[c].sm < 5) {
                                    sprites[c].cx = (byte) (sprites[c].sdir * 4);
                                    sprites[c].sk = (byte) (sprites[c].animbias + animBackForward);
                                }
                                if (sprites[c].sm == 5) {
                                    sprites[c].cz = -5;
                                    sprites[c].cx = (byte) (sprites[c].sdir * 3);
                                }
                                if (sprites[c].sm > 5) {
                                    if (animFrame2 == 1)
                                        sprites[c].cz++;
                                    if (sprites[c].sm > 10)
                                        sprites[c].cz++;
                                    sprites[c].sz += sprites[c].cz;
                                    sprites[c].sk = (byte) (sprites[c].animbias + 6);
                                    if (sprites[c].sm > 8)
                                        sprites[c].sk = (byte) (sprites[c].animbias + 5);
                                    if (sprites[c].sm > 11)
                                        sprites[c].sk = (byte) (sprites[c].animbias + 4);

                                    int ground = heightMap[sprites[c].sx / cellx][sprites[c].sy
                                            / cellH] * cellH;
                                    // On landing the sprite returns to spriteKind, or enters
                                    // KIND_IN_HOLE when the ground here is below base level.
                                    if (sprites[c].sz > ground) {
                                        sprites[c].sz = (byte) ground;
                                        setActorState(sprites[c], sprites[c].spriteKind);
                                        if (ground > 0)
                                            setActorState(sprites[c], KIND_IN_HOLE);
                                    }
                                    if (sprites[c].sm == 9) {
                                    }
                                }
                            }

                            // hit
                            if (sprites[c].kind == KIND_HIT) {
                                // Hit timeline: during sm 1 to 3 the sprite is pushed back 3
                                // pixels a frame with a one-pixel shake, sm 6 and 7 show the base
                                // frame, and sm 8 returns it to spriteKind. Stamina at 0 or below
                                // turns the hit into a knockdown and rechecks the level clear.
                                sprites[c].sm++;
                                sprites[c].cx = 0;
                                if (sprites[c].sm < 4)
                                    sprites[c].cx = (byte) (-sprites[c].sdir * 3);
                                sprites[c].sk = (byte) (sprites[c].animbias + 2);
                                if (sprites[c].sm < 4) {
                                    if (animFrame2 == 1)
                                        sprites[c].sz--;
                                    else
                                        sprites[c].sz++;
                                }
                                if (sprites[c].sm > 5)
                                    sprites[c].sk = sprites[c].animbias;
                                if (sprites[c].sm > 7)
                                    setActorState(sprites[c], sprites[c].spriteKind);
                                if (sprites[c].stamina <= 0) {
                                    setActorState(sprites[c], KIND_KNOCKDOWN);
                                    checkLevelClear();
                                }
                            }

                            // knocked down, bouncing on the ground
                            if (sprites[c].kind == KIND_KNOCKDOWN) {
                                // Set on every knockdown frame, so the sprite cannot be hit again
                                // while it is down.
                                sprites[c].sl = 2; // invulnerable
                                sprites[c].sm++;
                                // Stamina is refilled as the fall starts, so the sprite gets back
                                // up with full stamina.
                                if (sprites[c].sm == 1) {
                                    sprites[c].stamina = 100;
                                    sprites[c].cx = (byte) (-sprites[c].sdir * 2);
                                    sprites[c].cz = -6;
                                }
                                sprites[c].sz += sprites[c].cz;
                                sprites[c].cz++;
                                int ground = heightMap[sprites[c].sx / cellx][sprites[c].sy
                                        / cellH] * cellH;
                                sprites[c].sk = (byte) (sprites[c].animbias + 2);
                                if (sprites[c].sm > 2)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 3);

                                // From level ground the arc rises 21 pixels and lands with cz 8,
                                // which bounces at -8 / 3 = -2. After the second bounce cz is not
                                // reset and keeps growing, so sn then counts up once per frame.
                                if (sprites[c].sz > ground) {
                                    sprites[c].sz = (byte) ground;
                                    sprites[c].sn++;
                                    if (sprites[c].sn <= 2)
                                        sprites[c].cz = (byte) (-sprites[c].cz / 3);
                                    if (sprites[c].sn == 2 || sprites[c].sn == 8
                                            || sprites[c].sn > 12)
                                        sprites[c].cx /= 2;
                                    // Only the hero's first landing with no hits left starts
                                    // deadTimer.
                                    if (sprites[c].hits < 1 && sprites[c].sn == 1 && c == playerIndex) {
                                        deadTimer = 1;
                                    }

                                    if (sprites[c].sn > 10 && sprites[c].hits > 0) {
                                        sprites[c].sk = sprites[c].animbias;
                                        setActorState(sprites[c], sprites[c].spriteKind);
                                    }
                                    /* blinking before disappearing */
                                    if (sprites[c].sn > 10 && sprites[c].hits < 1) {
                                        // Frame 0 has no size set, so it draws nothing; showing it
                                        // on alternate frames makes the sprite blink.
                                        if (animFrame2 == 1)
                                            sprites[c].sk = 0;
                                        // Removal comes about ten frames after the blinking
                                        // starts; KIND_NONE clears the slot's side and hits.
                                        if (sprites[c].sn > 20)
                                            setActorState(sprites[c], KIND_NONE);
                                    }
                                    if (sprites[c].sz > 0)
                                        setActorState(sprites[c], KIND_IN_HOLE);
                                }
                            }

                            // falling
                            if (sprites[c].kind == KIND_DROP) {
                                sprites[c].sm++;

                                // Falling shows frame animbias + 4 and speeds up by 1 pixel per
                                // frame on each frame until it lands.
                                sprites[c].sk = (byte) (sprites[c].animbias + 4);
                                sprites[c].cz++;
                                sprites[c].sz += sprites[c].cz;

                                int ground = heightMap[sprites[c].sx / cellx][sprites[c].sy
                                        / cellH] * cellH;

                                if (sprites[c].sz > ground) {
                                    sprites[c].sz = (short) ground;
                                    setActorState(sprites[c], sprites[c].spriteKind);

                                    if (sprites[c].sz > 0)
                                        setActorState(sprites[c], KIND_IN_HOLE);
                                }
                            }

                            // fell into a hole
                            if (sprites[c].kind == KIND_IN_HOLE) {
                                // KIND_IN_HOLE means the sprite fell below base level. For the
                                // hero, deadTimer starts at sm 7. At sm 9 the sprite is removed,
                                // which also zeroes its hits for the level-clear count.
                                sprites[c].sm++;
                                // Frame 2 is an index up to 20, so drawFrame takes it from
                                // sprites2.png rather than from the sprite's own animation frames.
                                if (sprites[c].sm == 1) {
                                    sprites[c].sk = (byte) 2;
                                }
                                if (sprites[c].sm == 7 && c == playerIndex) {
                                    deadTimer = 1;
                                }
                                if (sprites[c].sm == 9) {
                                    setActorState(sprites[c], KIND_NONE);
                                    checkLevelClear();
                                }
                            }

                            // jump
                            if (sprites[c].kind == KIND_JUMP) {
                                sprites[c].sm++;
                                // Jump: cz starts at -9 and gravity runs every frame, so the jump
                                // peaks 36 pixels up after 8 frames and lands back at its start
                                // height on about frame 18.
                                if (sprites[c].sm == 1) {
                                    sprites[c].cz = -9;
                                    sprites[c].cx = (byte) (sprites[c].sdir * 2);
                                }
                                // While in the air the hero can turn and steer 2 pixels a frame,
                                // and pressing 5 starts the kick at any point of the jump.
                                if (c == playerIndex) {
                                    if (keyLeftDown) {
                                        sprites[c].cx = -2;
                                        sprites[c].sdir = -1;
                                    }
                                    if (keyRightDown) {
                                        sprites[c].cx = 2;
                                        sprites[c].sdir = 1;
                                    }
                                    if (keyFive && sprites[c].sn < 1) {
                                        sprites[c].sn = 1;
                                    }
                                }
                                // kick automatically when an opponent is near
                                if (sprites[c].sm > 2 && sprites[c].sn < 1) {
                                    for (int other = 1; other <= spritesCounter; other++) {
                                        if (sprites[other].sx + 40 > sprites[c].sx
                                                && sprites[other].sx - 40 < sprites[c].sx
                                                && sprites[other].sy + 12 > sprites[c].sy
                                                && sprites[other].sy - 12 < sprites[c].sy
                                                && sprites[c].sw == 3 - sprites[other].sw) {
                                            sprites[c].sn = 1;
                                        }
                                    }
                                }

                                sprites[c].sk = (byte) (sprites[c].animbias + 4);
                                // Kick: sn runs from 2 to 9 through frames + 5, + 6 and + 5,
                                // strikes at sn 2 and 8 for 10 hits and 100 stamina, then resets
                                // to 0, which lets the auto-kick start again.
                                if (sprites[c].sn > 0) {
                                    sprites[c].sn++;
                                    sprites[c].sk = (byte) (sprites[c].animbias + 5);
                                    if (sprites[c].sn > 3)
                                        sprites[c].sk = (byte) (sprites[c].animbias + 6);
                                    if (sprites[c].sn > 7)
                                        sprites[c].sk = (byte) (sprites[c].animbias + 5);
                                    if (sprites[c].sn > 9)
                                        sprites[c].sn = 0;

                                    // The kick strikes 12 pixels ahead and 5 pixels above the
                                    // kicker's feet; 100 stamina is enough to knock any target
                                    // down.
                                    if (sprites[c].sn == 2 || sprites[c].sn == 8)
                                        checkAttack(sprites[c].sx + (sprites[c].sdir * 12),
                                                sprites[c].sy, sprites[c].sz - 5,
                                                sprites[c].sw, 10, 100);
                                }

                                // gravity
                                sprites[c].cz++;
                                sprites[c].sz += sprites[c].cz;

                                int ground = heightMap[sprites[c].sx / cellx][sprites[c].sy
                                        / cellH] * cellH;

                                if (sprites[c].sz > ground) {
                                    sprites[c].sz = (short) ground;
                                    setActorState(sprites[c], sprites[c].spriteKind);

                                    if (sprites[c].sz > 0)
                                        setActorState(sprites[c], KIND_IN_HOLE);
                                }
                            }

                            // punch
                            if (sprites[c].kind == KIND_PUNCH) {
                                // Punch: the frames run + 6, + 5, + 4, + 5, + 6 over sm 1 to 16,
                                // and the blows land at sm 3 and 10, 15 pixels ahead, through
                                // attackAt. A negative starting sm from updateAI lengthens the
                                // first frame.
                                sprites[c].sm++;

                                sprites[c].sk = (byte) (sprites[c].animbias + 6);
                                if (sprites[c].sm > 2)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 5);
                                if (sprites[c].sm > 5)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 4);
                                if (sprites[c].sm > 9)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 5);
                                if (sprites[c].sm > 12)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 6);

                                // A hero still holding 5 after sm 13 chains into KIND_SKILL before
                                // the punch ends.
                                if (c == playerIndex && sprites[c].sm > 13 && keyFive) {
                                    setActorState(sprites[c], KIND_SKILL);
                                }
                                if (sprites[c].sm > 16) {
                                    setActorState(sprites[c], sprites[c].spriteKind);
                                }
                                if (sprites[c].sm == 3 || sprites[c].sm == 10)
                                    attackAt(sprites[c].sx + (sprites[c].sdir * 15),
                                            sprites[c].sy, sprites[c].sz - 10,
                                            sprites[c].sw);
                            }

                            // dash attacks
                            if (sprites[c].kind == KIND_SKILL
                                    || sprites[c].kind == KIND_DASH) {
                                // Shows frame + 7, then + 8 from sm 6, and returns to spriteKind
                                // after sm 11.
                                sprites[c].sm++;
                                sprites[c].sk = (byte) (sprites[c].animbias + 7);

                                // KIND_DASH sets a push of 12 for sm 1 to 3, and KIND_SKILL sets
                                // 9 at sm 4. Halving every frame makes that 6 per frame for
                                // KIND_DASH, and 4, 2, 1, 0 for KIND_SKILL.
                                if (sprites[c].kind == KIND_DASH) {
                                    if (sprites[c].sm <= 3) {
                                        sprites[c].cx = (byte) (sprites[c].sdir * 12);
                                    }
                                } else if (sprites[c].sm == 4) {
                                    sprites[c].cx = (byte) (sprites[c].sdir * 9);
                                }
                                sprites[c].cx /= 2;

                                if (sprites[c].sm > 5)
                                    sprites[c].sk = (byte) (sprites[c].animbias + 8);
                                if (sprites[c].sm > 11) {
                                    sprites[c].sk = (byte) (sprites[c].animbias + 7);
                                    setActorState(sprites[c], sprites[c].spriteKind);
                                }

                                // Dash blows at sm 6 and 8 take 15 hits and 100 stamina each,
                                // enough to knock any target down.
                                if (sprites[c].sm == 6 || sprites[c].sm == 8)
                                    checkAttack(sprites[c].sx
                                            + (sprites[c].sdir * 12),
                                            sprites[c].sy, sprites[c].sz - 10,
                                            sprites[c].sw, 15, 100);
                            }
                        }
                    }
                } // end of sprite movement code

                if (smallView <= 0) {
                    for (int c2 = 1; c2 <= drawnCounter; c2++) {
                        byte c = drawOrder[c2];

                        if (sprites[c].kind > 0) {
                            // Facing right, the frame's left edge is at sx + ax and its bottom at
                            // sy + sz + ay. Facing left mirrors this: with ax -11 and a 30-pixel
                            // frame, the left edge is at sx - 19 and the right edge at sx + 11,
                            // the mirror of sx - 11 to sx + 19.
                            if (sprites[c].sdir >= 0) {
                                drawFrame(sprites[c].sk, sprites[c].sx
                                        + sprites[c].ax
                                        - camera_x, sprites[c].sy
                                        + sprites[c].sz
                                        - frameH[sprites[c].sk]
                                        + sprites[c].ay - camera_y);
                            } else {
                                drawFrameFlipped(sprites[c].sk, sprites[c].sx
                                        - frameW[sprites[c].sk]
                                        - sprites[c].ax - camera_x, sprites[c].sy
                                        + sprites[c].sz
                                        - frameH[sprites[c].sk]
                                        + sprites[c].ay - camera_y);
                            }
                        }
                    }
                }

                // wake up waiting sprites
                if (animFrame5 == 1) {
                    // Runs every fifth frame. KIND_WAIT wakes once the opening fade is over and
                    // the sprite is less than 50 pixels right of the player. KIND_WAIT_LONG waits
                    // more than 10 passes (about 50 frames) and until it is left of the view's
                    // right edge. Both keep sl set while waiting, so they can't be hit.
                    for (int cc = 1; cc <= spritesCounter; cc++) {
                        if (sprites[cc].kind > 50) {
                            if (sprites[cc].kind == KIND_WAIT_LONG) {
                                sprites[cc].sm++;
                                sprites[cc].sl = 2;
                                if (sprites[cc].sm > 10 && sprites[cc].sx < camera_x + screenW) {
                                    setActorState(sprites[cc], sprites[cc].spriteKind);
                                }
                            }
                            if (sprites[cc].kind == KIND_WAIT) {
                                sprites[cc].sl = 6;
                                if (openingFade < 1 && sprites[cc].sx < sprites[player].sx + 50) {
                                    setActorState(sprites[cc], sprites[cc].spriteKind);
                                    // bosses near the level end wait a little longer
                                    if (sprites[cc].spriteKind >= KIND_ENEMY_C
                                            && camera_x > terrainMaxX - screenW - 100) {
                                        setActorState(sprites[cc], KIND_WAIT_LONG);
                                    }
                                }
                            }
                        }
                    }
                }

                // side scrolling
                player = playerIndex;
                // The camera keeps the player's drawn feet 25 pixels below the centre of the
                // screen. Level 3 does not set camera_x from the player, so only autoScroll moves
                // it there.
                camera_y = (short) (sprites[player].sy + sprites[player].sz - 25 - screenH / 2);
                if (level != 3) {
                    camera_x = (short) (sprites[player].sx - screenW / 2);
                }

                camera_x += autoScroll;
                // In x the max test runs after the min test, so the right bound wins when a level
                // is narrower than the screen; in y the min test runs last and wins. With
                // terrainMinX 110, terrainMaxX 520 and screenW 176, camera_x stays between 110 and
                // 344.
                if (camera_x < terrainMinX)
                    camera_x = terrainMinX;
                if (camera_x + screenW > terrainMaxX)
                    camera_x = (short) (terrainMaxX - screenW);
                if (camera_y + screenH > terrainMaxY)
                    camera_y = (short) (terrainMaxY - screenH);
                if (camera_y < terrainMinY)
                    camera_y = terrainMinY;

                // Only a resting hero reads the keys; in any other state its state block drives
                // it. Velocity set here is applied by the movement loop on the next frame.
                if (sprites[player].kind == KIND_HERO) 
                {
                    sprites[player].cx = 0;
                    sprites[player].cy = 0;

                    if (keyLeftDown || keyFour) {
                        sprites[player].sdir = -1;
                        sprites[player].cx = -3;
                    }
                    // Right is tested after left, so when both are held the hero goes right; down
                    // likewise wins over up.
                    if (keyRightDown || keySix) {
                        sprites[player].sdir = 1;
                        sprites[player].cx = 3;
                    }
                    if (keyUpDown || keyTwo) {
                        sprites[player].cy = -3;
                    }
                    if (keyDownDown || keyEight) {
                        sprites[player].cy = 3;
                    }

                    if (key0) {
                        setActorState(sprites[player], KIND_JUMP);
                    }

                    // Tested after the jump key, so pressing 0 and 5 together gives a punch.
                    if (keyFive) {
                        setActorState(sprites[player], KIND_PUNCH);
                    }

                    sprites[player].sk = sprites[player].animbias;

                    /* change the animation based on whether walking or not */
                    if (sprites[player].cx != 0 || sprites[player].cy != 0) {
                        sprites[player].sk = (byte) (sprites[player].animbias + animBackForward);
                    }
                    // Walking off onto lower ground starts a fall on this frame, which also clears
                    // the velocity just set.
                    if (heightMap[sprites[player].sx / cellx][sprites[player].sy / cellH]
                            * cellH > sprites[player].sz) {
                        setActorState(sprites[player], KIND_DROP);
                    }
                }

                // keep the player on screen
                if (sprites[player].sx < camera_x + 10)
                    sprites[player].sx = (short) (camera_x + 10);
                // Together with the test above, this keeps the player 10 pixels inside both edges
                // of the view. In level 3, where only autoScroll moves the camera, the left bound
                // pushes the player forward.
                if (sprites[player].sx > camera_x + screenW - 10)
                    sprites[player].sx = (short) (camera_x + screenW - 10);
                // With terrainMaxX 520 and screenW 176, the end of the level counts as reached
                // once camera_x gets to 294.
                if (camera_x + screenW + 50 >= terrainMaxX && levelEndReached < 1) {
                    levelEndReached = 1;
                    checkLevelClear();
                }

                // HUD: icon frame 6 near the top-left, with the health bar 16 pixels right of it
                // and 8 down. Screens wider or taller than 100 pixels get a margin of 3 and 11
                // pixels instead of 1 and 2.
                int barX = 1;
                int barY = 2;
                if (screenW > 100) {
                    barX = 3;
                }
                if (screenH > 100) {
                    barY = 11;
                }
                drawFrame(6, barX, barY);

                /* show level text */
                graph.setClip(0, 0, screenW, screenH);
                // The level title is drawn at the top only on screens taller than 100 pixels,
                // where the HUD sits lower to make room.
                if (screenH > 100) {
                    if (level == 1)
                        drawText("第一关:森林", screenW / 2, 3, TEXT_ANCHOR);
                    if (level == 2)
                        drawText("第二关:村庄", screenW / 2, 3, TEXT_ANCHOR);
                    if (level == 3)
                        drawText("第三关:河流", screenW / 2, 3, TEXT_ANCHOR);
                    if (level == 4)
                        drawText("第四关:基地", screenW / 2, 3, TEXT_ANCHOR);
                    if (level == 5)
                        drawText("第五关:城堡", screenW / 2, 3, TEXT_ANCHOR);
                }

                barX += 16;
                barY += 8;
                int infoWidth = 25, infoHeight = 3;

                // draw bar frame
                graph.setColor(0xffffff);
                // Two white rectangles, one wider and one taller than the bar, leave a one-pixel
                // border with the corners cut out.
                graph.fillRect(barX - 1, barY, infoWidth + 2, infoHeight);
                graph.fillRect(barX, barY - 1, infoWidth, infoHeight + 2);

                // draw empty bar
                graph.setColor(0xff0000);
                graph.fillRect(barX, barY, infoWidth, infoHeight);

                // draw energy level bar
                int i = sprites[playerIndex].hits * infoWidth / maxHits;
                graph.setColor(0xffff22);
                // Bar width is hits * 25 / maxHits, so 60 hits of 120 fill 12 pixels. Nothing is
                // drawn at 0.
                if (i > 0)
                    graph.fillRect(barX, barY, i, infoHeight);

            } else // this is the menu screens block
            {
                // First menu frame after returnToMenu: starts the opening fade and places the
                // camera for the menu scene.
                if (menuTimer == 1) {
                    openingFade = 20;
                    showLevel = 0;
                    camera_y = (short) (65 - screenH / 2);
                }
                // The title screen redraws on every frame while menuTimer is between 1 and 100.
                // Setting it to 99 before the increment at the end of the block keeps it at 100,
                // so the block repeats until menuTimer is set past 100.
                if (menuTimer > 0 && menuTimer <= 100) {
                    drawBackdrop(1, 0, 0 - camera_y);
                    drawBackdrop(2, 0, 90 - camera_y);
                    menuTimer = 99;

                    terrain_x2 -= 2;
                    if (terrain_x2 < -200)
                        terrain_x2 += 200;

                    int z = 130;
                    // On the title screen the fog drifts 1 pixel every other frame and the scenery
                    // row 1 pixel every frame, wrapping every 130 and 150 pixels.
                    if (animFrame2 == 1) {
                        fog_x--;
                    }
                    if (fog_x < -z)
                        fog_x += z;
                    for (int xx = fog_x; xx <= screenW; xx += z) {
                        drawFrame(13, xx, 50 - camera_y);
                        drawFrame(13, xx + 60, 55 - camera_y);
                    }

                    int z2 = 150;
                    terrain_x--;
                    if (terrain_x < -z2)
                        terrain_x += z2;
                    for (int xx = terrain_x; xx <= screenW; xx += z2) {
                        drawFrame(7, xx + 30, 80 - camera_y);
                        drawFrame(7, xx, 70 - camera_y);
                        drawFrame(7, xx + 60, 70 - camera_y);
                        drawFrame(7, xx + 90, 60 - camera_y);
                        drawFrame(47, xx + 0, 45 - camera_y);
                        drawFrame(35, xx + 60, 45 - camera_y);
                        drawFrame(57, xx + 100, 35 - camera_y);
                    }

                    int logoY = screenH / 2 - 55;
                    if (logoY < 2)
                        logoY = 2;
                    drawFrame(11, screenW / 2 - 40, logoY + 5);

                    graph.setClip(0, 0, screenW, screenH);

                    graph.setColor(0xFFFFFF);
                    blinkTimer++;
                    // In each 14-frame cycle the prompt shows on counts 6 to 14 and is hidden on
                    // counts 1 to 5.
                    if (blinkTimer > 5 && blinkTimer < 15) {
                        drawText("-按任意键开始-", screenW / 2, screenH - 16, TEXT_ANCHOR);
                        if (blinkTimer > 13)
                            blinkTimer = 0;
                    }

                    graph.setClip(0, 0, screenW, screenH);

                    // A key press on the title screen goes to the canvas's menu handler; the flag
                    // is cleared so it is handled once.
                    if (anyKeyDown) {
                        canvas.exitToMenu();
                        anyKeyDown = false;
                    }
                }

                if (menuTimer > 100) {
                    // Count 101 starts the closing fade, and level 1 is built 19 frames later at
                    // 120.
                    if (menuTimer == 101) {
                        closingFade = 1;
                    }
                    if (menuTimer == 120)
                        loadLevel((byte) 1);
                }

                if (menuTimer > 0)
                    menuTimer++;
            } // end of main menu

            // Held-frame counters for the cheat keys: 7 held for more than 20 frames starts the
            // ending, 9 for more than 10 knocks down all enemies, and * and # for more than 10
            // step the level down or up.
            if (keyNine)
                keyNine_t++;
            else
                keyNine_t = 0;
            if (keySeven)
                keySeven_t++;
            else
                keySeven_t = 0;
            if (keyStar)
                keyStar_t++;
            else
                keyStar_t = 0;
            if (keyHash)
                keyHash_t++;
            else
                keyHash_t = 0;

            if (keySeven_t > 20)
                endingTimer = 1;
            if (keyNine_t > 10) {
                knockDownEnemies();
            }

            // decrement level
            if (keyStar_t > 10 && level > 1) {
                level--;
                loadLevel(level);
            }

            // increment level
            if (keyHash_t > 10 && level < maxLevel) {
                level++;
                loadLevel(level);
            }

            graph.setClip(0, 0, screenW, screenH);

            // rectangle transition effects
            if (introTimer > 10) {
                // Fades are drawn only after the intro, on top of everything except the banners
                // drawn below.
                if (closingFade > 0) {
                    if (closingFade < 100)
                        closingFade++;

                    // The closing fade grows one step per frame up to 100. Its bands are
                    // closingFade * 10 pixels top and bottom and closingFade * 87 / 10 pixels left
                    // and right, so at closingFade 5 they are 50 and 43 pixels.
                    int smallsq_h = closingFade * 100;
                    int smallsq_w = closingFade * 87 / 10;

                    fx1 = smallsq_h / 10;

                    graph.setColor(0x4477);
                    graph.fillRect(0, 0, screenW, fx1); // top
                    graph.fillRect(0, screenH - fx1, screenW, fx1); // bottom
                    graph.fillRect(0, 0, smallsq_w, screenH); // left
                    graph.fillRect(screenW - smallsq_w, 0, smallsq_w, screenH); // right
                }

                if (openingFade > 0) {
                    // The opening fade shrinks the same bands as openingFade counts from 20 down to
                    // 0.
                    openingFade--;
                    int smallsq_h = openingFade * 100;
                    int smallsq_w = openingFade * 87 / 10;

                    fx1 = smallsq_h / 10;

                    graph.setColor(0x4477);
                    graph.fillRect(0, 0, screenW, fx1);
                    graph.fillRect(0, screenH - fx1, screenW, fx1);
                    graph.fillRect(0, 0, smallsq_w, screenH);
                    graph.fillRect(screenW - smallsq_w, 0, smallsq_w, screenH);
                }
            }

            // Level clear: the banner shows while level_c counts up to 100. At 80 the closing fade
            // starts unless this is the last level, and at 100 the next level loads or, past
            // maxLevel, the ending begins.
            if (level_c > 0) {
                drawText("过关", screenW / 2, screenH / 2 - 15, TEXT_ANCHOR);
                if (level_c < 100)
                    level_c++;
                if (level_c == 80 && level < maxLevel)
                    closingFade = 1;
                if (level_c == 100) {
                    level++;
                    if (level > maxLevel) {
                        /* final screen */
                        level = maxLevel;
                        level_c = 0;
                        endingTimer = 1;
                    } else
                        loadLevel(level);
                }
            }

            // ending text scrolling up
            if (endingTimer > 0) {
                if (endingTimer == 1)
                    closingFade = 1;

                // The text lines, 15 pixels apart, rise 2 pixels a frame from the bottom.
                // endingTimer takes odd values 1, 3, 5 and so on, so it passes 250 at 251, after
                // 125 frames, and the game returns to the menu.
                endingTimer += 2;
                int dy = 15;
                drawText("恭喜你！", screenW / 2, (screenH - endingTimer) + dy * 1,
                        TEXT_ANCHOR);
                drawText("", screenW / 2, (screenH - endingTimer) + dy * 2,
                        TEXT_ANCHOR);
                drawText("你击败了邪恶的魔王", screenW / 2, (screenH - endingTimer)
                        + dy * 3, TEXT_ANCHOR);
                drawText("并寻回失落已久的龙", screenW / 2, (screenH - endingTimer)
                        + dy * 4, TEXT_ANCHOR);
                drawText("珠。和平终于再次", screenW / 2, (screenH - endingTimer)
                        + dy * 5, TEXT_ANCHOR);
                drawText("降临龙之大地。", screenW / 2, (screenH - endingTimer) + dy
                        * 6, TEXT_ANCHOR);
                drawText("", screenW / 2, (screenH - endingTimer) + dy * 7,
                        TEXT_ANCHOR);
                drawText("完", screenW / 2, (screenH - endingTimer) + dy * 8,
                        TEXT_ANCHOR);

                if (endingTimer >= 250)
                    returnToMenu();
            }

            // level enter timer / screen showing lives left
            if (showLevel > 0) {
                // showLevel counts 1 to 35. The lives and level text show from 6 on, and keys are
                // cleared every frame so input is ignored. openingFade is held at 20 until 30, so
                // the opening fade only starts counting down after that.
                if (showLevel > 5) {
                    resetKeys();
                    drawText("生命:" + lives, screenW / 2, screenH / 2 - 15, TEXT_ANCHOR);

                    if (level == 1)
                        drawText("第一关:森林", screenW / 2, screenH / 2 + 5, TEXT_ANCHOR);
                    if (level == 2)
                        drawText("第二关:村庄", screenW / 2, screenH / 2 + 5, TEXT_ANCHOR);
                    if (level == 3)
                        drawText("第三关:河流", screenW / 2, screenH / 2 + 5, TEXT_ANCHOR);
                    if (level == 4)
                        drawText("第四关:基地", screenW / 2, screenH / 2 + 5, TEXT_ANCHOR);
                    if (level == 5)
                        drawText("第五关:城堡", screenW / 2, screenH / 2 + 5, TEXT_ANCHOR);
                }

                if (showLevel < 30)
                    openingFade = 20;
                showLevel++;
                if (showLevel > 35)
                    showLevel = 0;
            }

            // Game over shows for 60 frames: the closing fade starts at 50 and the menu returns at
            // 60.
            if (gameOverTimer > 0) {
                gameOverTimer++;
                drawText("游戏结束", screenW / 2, screenH / 2 - 15, TEXT_ANCHOR);
                if (gameOverTimer == 50)
                    closingFade = 1;
                if (gameOverTimer == 60)
                    returnToMenu();
            }

            if (deadTimer > 0) {
                // deadTimer 1 is set by the hero's knockdown or hole code, and the life is taken
                // only on that first frame.
                if (deadTimer == 1) {
                    lives--;

                    if (lives > 0)
                        closingFade = 1;
                    else
                        gameOverTimer = 1;
                }
                deadTimer++;
                // With lives left, the level is rebuilt 19 frames after the death, under the
                // closing fade.
                if (deadTimer == 20 && lives > 0) {
                    loadLevel(level);
                }
            }
            if (smallView <= 0) {
                // Skipped on logic-only frames, so a 128-pixel screen is updated only every second
                // frame.
                g.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    /**
     * Makes this canvas current and starts the loop thread that drives paint through repaint.
     */
    void startThread() {
        display.setCurrent(this);
        sceneThread = new Thread(this);
        run_flag = true;
        sceneThread.start();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onBack() {
    }

    /**
     * Sets the flag for one key, and paint reads the flags on its next frame. Any key sets
     * anyKeyDown, and while menuTimer is above 0 any key also calls canvas.exitToMenu.
     */
    public void keyPressed(int keyCode) {
        anyKeyDown = true;
        if (menuTimer > 0)
            canvas.exitToMenu();

        // Key codes -6 and -7 skip the flag switch and open a menu: the menu handler while
        // menuTimer is above 0, and the pause handler during play.
        if (keyCode != -7 && keyCode != -6) {
            switch (keyCode) {
            case -10:
                keyFire = true;
                break;
            case -7:
                keySoftLeft = true;
                break;
            case -6:
                keySoftRight = true;
                break;
            case -4:
                keyRightDown = true;
                break;
            case -3:
                keyLeftDown = true;
                break;
            case -2:
                keyDownDown = true;
                break;
            case -1:
                keyUpDown = true;
                break;
            case Canvas.KEY_POUND:
                keyHash = true;
                break;
            case Canvas.KEY_STAR:
                keyStar = true;
                break;
            case Canvas.KEY_NUM0:
                key0 = true;
                break;
            case Canvas.KEY_NUM1:
                keyOne = true;
                break;
            case Canvas.KEY_NUM2:
                keyTwo = true;
                break;
            case Canvas.KEY_NUM3:
                keyThree = true;
                break;
            case Canvas.KEY_NUM4:
                keyFour = true;
                break;
            case Canvas.KEY_NUM5:
                keyFive = true;
                break;
            case Canvas.KEY_NUM6:
                keySix = true;
                break;
            case Canvas.KEY_NUM7:
                keySeven = true;
                break;
            case Canvas.KEY_NUM8:
                keyEight = true;
                break;
            case Canvas.KEY_NUM9:
                keyNine = true;
                break;
            default:
                break;
            }
            return;
        }
        // soft keys pause the game
        System.out.println("pause game");
        if (menuTimer > 0)
            canvas.exitToMenu();
        else
            canvas.exitToPauseMenu();
    }

    /**
     * Releasing any key clears anyKeyDown, even while another key is still held.
     */
    public void keyReleased(int keyCode) {
        anyKeyDown = false;
        switch (keyCode) {
        case -10:
            keyFire = false;
            break;
        case -7:
            keySoftLeft = false;
            break;
        case -6:
            keySoftRight = false;
            break;
        case -4:
            keyRightDown = false;
            break;
        case -3:
            keyLeftDown = false;
            break;
        case -2:
            keyDownDown = false;
            break;
        case -1:
            keyUpDown = false;
            break;
        case Canvas.KEY_POUND:
            keyHash = false;
            break;
        case Canvas.KEY_STAR:
            keyStar = false;
            break;
        case Canvas.KEY_NUM0:
            key0 = false;
            break;
        case Canvas.KEY_NUM1:
            keyOne = false;
            break;
        case Canvas.KEY_NUM2:
            keyTwo = false;
            break;
        case Canvas.KEY_NUM3:
            keyThree = false;
            break;
        case Canvas.KEY_NUM4:
            keyFour = false;
            break;
        case Canvas.KEY_NUM5:
            keyFive = false;
            break;
        case Canvas.KEY_NUM6:
            keySix = false;
            break;
        case Canvas.KEY_NUM7:
            keySeven = false;
            break;
        case Canvas.KEY_NUM8:
            keyEight = false;
            break;
        case Canvas.KEY_NUM9:
            keyNine = false;
            break;
        default:
            break;
        }
    }

    /** main loop */
    public void run() {
        // Requests a repaint about every 5 ms. repaint only queues the paint, so the game speed
        // depends on how quickly the platform serves paint calls.
        while (run_flag) {
            repaint();
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * loadLevel(0) empties the sprites and effects and fills the map with walls, since no level
     * branch matches 0. menuTimer 1 then starts the title screen, whose first frame clears the
     * showLevel banner that loadLevel set.
     */
    void returnToMenu() {
        resetKeys();
        loadLevel((byte) 0);
        lives = LIVES_START;
        terrain_y = 0;
        menuTimer = 1;
    }

    void loadLevel(byte newLevel) {
        // originX is 100 while the level is built, so spawn positions and terrain bounds are
        // shifted right by 100. Both origins are reset to 0 at the end, so they only affect the
        // build.
        camera_x = (short) (originX = (byte) startX);
        originY = 0;
        camera_y = (short) 0;
        level = newLevel;

        // Every slot is cleared, so spawns below refill from slot 1 in the order they are called.
        for (int c = 1; c <= maxSprites; c++)
            clearActor(sprites[c]);
        for (int c = 1; c <= effectsMax; c++)
            effk[c] = 0;
        spritesCounter = 0;
        effectsTotal = 0;

        // Every cell in columns 0 to 79 and rows 0 to 14 starts at -100, ground 1000 pixels up
        // that blocks movement. The level code below then carves out floor rows and platforms.
        fillTileRect(0, 0, 80, 15, -100);
        autoScroll = 0;
        levelEndReached = 0;
        // Level 1 plays at difficulty 1, levels 2 and 3 at 2, and levels 4 and 5 at 3; the menu
        // level 0 gets 1.
        difficultyLevel = 1;
        if (level > 1)
            difficultyLevel = 2;
        if (level > 3)
            difficultyLevel = 3;

        // Clears every scene timer except deadTimer, then starts the opening fade and the level
        // banner.
        menuTimer = 0;
        endingTimer = 0;
        gameOverTimer = 0;
        level_c = 0;
        closingFade = 0;
        openingFade = 20;
        showLevel = 1;
        // Left at 0 if no hero is spawned, as in level 0, so playerIndex then points at the unused
        // slot 0.
        playerIndex = 0;

        if (level == 1) {
            // Floor heights are in cell units: 0 is base ground and 1 lies 10 pixels below it. A
            // sprite that lands there (sz > 0) enters KIND_IN_HOLE and is removed.
            fillTileRect(0, 10, 80, 4, 0);
        }
        if (level == 2) {
            // Rows 11 to 14 sit 10 pixels below base level. A sprite that lands there ends in
            // KIND_IN_HOLE, so level 2 is crossed on the raised platforms built by its effects.
            fillTileRect(0, 11, 80, 4, 1);
            fillTileRect(31, 10, 40, 4, 1);
            fillTileRect(51, 10, 20, 4, 1);
        }
        if (level == 3) {
            fillTileRect(0, 11, 80, 4, 1);
        }
        if (level == 4) {
            fillTileRect(0, 12, 80, 4, 1);
        }
        if (level == 5) {
            fillTileRect(0, 10, 80, 3, 0);
        }

        if (level == 1) {
            // Four type-8 platforms 10 and 20 pixels up; the scenery and enemies spawned at pos_z
            // -10 and -20 below are placed to stand on them.
            spawnEffect((short) 80, (short) 90, (short) (-10), 8);
            spawnEffect((short) 170, (short) 90, (short) -10, 8);
            spawnEffect((short) 260, (short) 90, (short) -10, 8);
            spawnEffect((short) 210, (short) 70, (short) -20, 8);

            spawnActorAt(50, 130, 0, KIND_SCENERY, 12);
            spawnActorAt(101, 95, -10, KIND_SCENERY, 12);
            spawnActorAt(184, 94, -10, KIND_SCENERY, 12);
            spawnActorAt(286, 125, 0, KIND_SCENERY, 12);
            spawnActorAt(354, 116, 0, KIND_SCENERY, 12);

            spawnEffect((short) (140), (short) 80, (short) (-20), 7);

            spawnActorAt(194, 136, 0, KIND_SCENERY, 12);

            spawnEffect((short) 380, (short) 50, (short) (-40), 7);

            // The hero takes the lowest free slot at this point in the spawn order, and
            // playerIndex records that slot.
            int hero = spawnActorAt(30, 118, 0, KIND_HERO, 41);
            if (hero > 0)
                playerIndex = (byte) hero;

            spawnActorAt(110, 101, -10, KIND_ENEMY_B, 31);
            spawnActorAt(150, 131, 0, KIND_ENEMY_B, 31);
            spawnActorAt(250, 81, -20, KIND_ENEMY_B, 31);
            spawnActorAt(320, 131, 0, KIND_ENEMY_B, 31);
            spawnActorAt(170, 84, -20, KIND_ENEMY_A, 31);
            spawnActorAt(391, 54, -40, KIND_ENEMY_B, 31);
            spawnActorAt(412, 54, -40, KIND_ENEMY_C, 51);

            // After the 100-pixel origin, the camera runs from x 110 to 520 and from y 10 to 140.
            terrainMaxX = (short) (originX + 420);
            terrainMinY = (short) (originY + 10);
            terrainMaxY = (short) (originY + 140);
            terrainMinX = (short) (originX + 10);

            spawnActorAt(130, 100, -10, KIND_PICKUP, 5);
            spawnActorAt(180, 130, 0, KIND_PICKUP, 5);
        }

        if (level == 2) {
            spawnEffect((short) (80), (short) (100), (short) (-10), 8);
            spawnEffect((short) 150, (short) (100), (short) (-10), 8);
            spawnEffect((short) (240), (short) (60), (short) (-20), 8);
            spawnEffect((short) (310), (short) (60), (short) (-20), 8);
            spawnActorAt(91, 105, -10, KIND_SCENERY, 12);

            spawnEffect((short) 0, (short) 80, (short) -30, 7);
            spawnActorAt(110, 111, -10, KIND_ENEMY_B, 31);

            terrainMaxX = (short) (originX + 420);
            terrainMinY = (short) (originY + 10);
            terrainMaxY = (short) (originY + 140);
            terrainMinX = (short) (originX + 10);

            spawnEffect((short) 30, (short) 70, (short) -40, 7);
            int hero = spawnActorAt(24, 82, -30, KIND_HERO, 41);
            if (hero > 0)
                playerIndex = (byte) hero;

            spawnEffect((short) 200, (short) 80, (short) (-20), 8);
            spawnEffect((short) 270, (short) 80, (short) -20, 8);
            spawnActorAt(193, 136, 0, KIND_SCENERY, 12);

            // spawnEffect(130, 60, -10, 14) anchors at cell (23, 7), so columns 23 to 27 of rows
            // 10 and 11 become walls.
            spawnEffect((short) 130, (short) 60, (short) -10, 14);
            spawnEffect((short) 250, (short) 20, (short) (-20), 14);
            spawnEffect((short) 280, (short) 30, (short) (-20), 14);

            spawnActorAt(247, 81, -20, KIND_SCENERY, 12);
            spawnActorAt(224, 89, -20, KIND_SCENERY, 12);
            spawnActorAt(337, 67, -20, KIND_SCENERY, 12);

            spawnActorAt(349, 74, -20, KIND_ENEMY_D, 51);

            spawnActorAt(245, 94, -20, KIND_ENEMY_A, 31);
            spawnActorAt(287, 87, -20, KIND_ENEMY_A, 31);
            spawnActorAt(179, 115, -10, KIND_ENEMY_B, 31);
            spawnActorAt(311, 91, -20, KIND_ENEMY_A, 31);

            spawnActorAt(344, 106, 0, KIND_SCENERY, 12);
            spawnActorAt(110, 142, 0, KIND_SCENERY, 12);

            spawnActorAt(215, 90, -20, KIND_PICKUP, 5);
            spawnActorAt(291, 90, -20, KIND_PICKUP, 5);
        }

        if (level == 3) {
            terrainMaxX = (short) (originX + 400);
            terrainMinY = (short) (originY + 10);
            terrainMaxY = (short) (originY + 140);
            terrainMinX = (short) (originX + 10);

            // Each type-1 effect sets one cell of the sunken row 11 back to base height: x 10
            // gives column 11 and x 20 gives column 12, so together they form stepping cells.
            // Level 3 uses 33 of the 35 effect slots.
            spawnSimple(10, 110, 1);
            spawnSimple(20, 112, 1);
            spawnSimple(30, 110, 1);
            spawnSimple(40, 112, 1);

            spawnSimple(130, 112, 1);
            spawnSimple(60, 110, 1);
            spawnSimple(70, 110, 1);

            spawnSimple(100, 110, 1);
            spawnSimple(110, 112, 1);
            spawnSimple(120, 110, 1);
            spawnActorAt(123, 117, 0, KIND_ENEMY_B, 31);

            spawnSimple(230, 110, 1);
            spawnSimple(240, 112, 1);
            spawnSimple(250, 110, 1);
            spawnSimple(260, 112, 1);
            spawnSimple(270, 110, 1);

            spawnSimple(320, 110, 1);
            spawnSimple(330, 112, 1);
            spawnSimple(340, 110, 1);
            spawnSimple(350, 112, 1);
            spawnSimple(360, 110, 1);
            spawnSimple(370, 110, 1);
            spawnSimple(380, 112, 1);
            spawnSimple(390, 110, 1);

            spawnSimple(280, 112, 1);
            spawnSimple(310, 112, 1);
            spawnSimple(160, 110, 1);
            spawnSimple(170, 112, 1);
            spawnSimple(180, 110, 1);
            spawnSimple(190, 112, 1);
            spawnSimple(200, 110, 1);

            spawnSimple(50, 110, 1);

            int hero = spawnActorAt(25, 116, 0, KIND_HERO, 41);
            if (hero > 0)
                playerIndex = (byte) hero;

            spawnActorAt(190, 120, 0, KIND_ENEMY_B, 31);
            spawnActorAt(248, 117, 0, KIND_ENEMY_B, 31);
            spawnActorAt(271, 117, 0, KIND_ENEMY_B, 31);

            spawnActorAt(342, 118, 0, KIND_ENEMY_C, 51);
            spawnActorAt(392, 118, 0, KIND_BOSS_A, 51);

            spawnActorAt(371, 119, 0, KIND_ENEMY_A, 31);

            spawnActorAt(260, 118, 0, KIND_PICKUP, 5);
            spawnEffect((short) 400, (short) 110, (short) 0, 7);
            spawnEffect((short) 440, (short) 110, (short) 0, 7);
        }

        if (level == 4) {
            // The type-7 effects below set 4-cell rows at rising heights from -20 to -70, forming
            // a staircase; the enemies and pick-ups spawned at matching pos_z stand on its steps.
            spawnEffect((short) 20, (short) 110, (short) -10, 8);

            terrainMaxX = (short) (originX + 420);
            terrainMinY = (short) (originY + 10);
            terrainMaxY = (short) (originY + 140);
            terrainMinX = (short) (originX + 10);

            spawnEffect((short) 80, (short) 100, (short) -20, 7);
            spawnEffect((short) 110, (short) 90, (short) -30, 7);
            spawnEffect((short) 140, (short) 80, (short) -40, 7);

            spawnEffect((short) 180, (short) 80, (short) -40, 7);
            spawnEffect((short) 210, (short) 70, (short) -50, 7);

            spawnEffect((short) 270, (short) 60, (short) -60, 7);
            spawnEffect((short) 300, (short) 50, (short) -70, 7);

            spawnEffect((short) 340, (short) 50, (short) -70, 7);
            spawnEffect((short) 380, (short) 50, (short) -70, 7);
            spawnEffect((short) 420, (short) 50, (short) -70, 7);

            spawnActorAt(35, 126, -10, KIND_SCENERY, 12);
            spawnActorAt(62, 114, -10, KIND_SCENERY, 12);

            int hero = spawnActorAt(56, 119, -10, KIND_HERO, 41);
            if (hero > 0)
                playerIndex = (byte) hero;

            spawnActorAt(403, 53, -70, KIND_BOSS_A, 51);
            spawnActorAt(370, 54, -70, KIND_BOSS_A, 51);

            spawnActorAt(229, 74, -50, KIND_ENEMY_D, 51);
            spawnActorAt(124, 94, -30, KIND_ENEMY_D, 51);
            spawnActorAt(179, 84, -40, KIND_ENEMY_D, 51);

            spawnActorAt(290, 64, -60, KIND_ENEMY_B, 31);

            spawnActorAt(317, 53, -70, KIND_PICKUP, 5);
            spawnActorAt(200, 83, -40, KIND_PICKUP, 5);
        }

        if (level == 5) {
            terrainMinY = (short) (originY + 10);
            terrainMaxX = (short) (originX + 360);
            terrainMaxY = (short) (originY + 140);
            terrainMinX = (short) (originX + 10);

            // Level 5 keeps its floor at base height in rows 10 to 12 and spawns BOSS_B, whose 100
            // hits take 20 punch hits.
            spawnActorAt(163, 107, 0, KIND_ENEMY_B, 31);
            spawnActorAt(230, 104, 0, KIND_ENEMY_A, 31);
            spawnActorAt(199, 108, 0, KIND_ENEMY_C, 51);
            spawnActorAt(279, 107, 0, KIND_ENEMY_D, 51);
            spawnActorAt(305, 115, 0, KIND_BOSS_B, 51);

            int hero = spawnActorAt(80, 114, 0, KIND_HERO, 41);
            if (hero > 0)
                playerIndex = (byte) hero;

            spawnActorAt(252, 117, 0, KIND_BOSS_A, 51);

            spawnActorAt(180, 100, 0, KIND_PICKUP, 5);
            spawnActorAt(320, 110, 0, KIND_PICKUP, 5);
        }

        // Later spawns, made after the build, use unshifted world coordinates.
        originY = 0;
        originX = 0;
    }

    /** sets the rectangle of a frame inside the sprite sheet */
    void setFrameRect(int index, int x, int y, int width, int height) {
        // Stores a frame's rectangle within its sheet. Which sheet it belongs to is decided later
        // by drawFrame from the index alone.
        frameX[index] = (short) x;
        frameY[index] = (short) y;
        frameW[index] = (byte) width;
        frameH[index] = (byte) height;
    }

    void drawFrame(int index, int x, int y) {
        // Clips to the frame's rectangle on screen and draws the whole sheet shifted so that the
        // frame's corner lands at (x, y). Frame 41 (0, 30, 30, 30) drawn at (50, 60) places the
        // sheet at (50, 30) and shows its pixels 0 to 29 by 30 to 59. The clip is left set
        // afterwards.
        graph.setClip(x, y, frameW[index], frameH[index]);
        if (index <= 20) {
            graph.drawImage(Nokia_files[1], x - frameX[index], y
                    - frameY[index], 20);
        } else {
            graph.drawImage(Nokia_files[0], x - frameX[index], y
                    - frameY[index], 20);
        }
    }

    /** draws a frame mirrored horizontally */
    void drawFrameFlipped(int index, int x, int y) {
        // Mirrors the sheet through DirectGraphics inside the same clip. The sheet's x is x +
        // frameW - (270 - frameX), with 230 for the second sheet, so frame 6 (140, 0, 15, 15) at x
        // 10 places the mirrored sheet at -105.
        graph.setClip(x, y, frameW[index], frameH[index]);
        if (index <= 20) {
            dg.drawImage(Nokia_files[1],
                    x + frameW[index]
                            - (270 - frameX[index]), y - frameY[index], 20,
                    DirectGraphics.FLIP_HORIZONTAL);
        } else {
            dg.drawImage(Nokia_files[0],
                    x + frameW[index]
                            - (230 - frameX[index]), y - frameY[index], 20,
                    DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /** the backdrop: colour bands for each level */
    void drawBackdrop(int type, int x, int y) {

        // Skipped on logic-only frames, like the other drawing helpers.
        if (smallView > 0)
            return;

        // The clip is reset because drawFrame leaves it narrowed to the last frame drawn.
        graph.setClip(0, 0, screenW, screenH);

        // Types 1, 3 and 4 fill from the top of the screen down to y + 20 and add bands down to y
        // + 90. Types 2 and 5 are 70-pixel strips starting at y, and type 6 fills the whole
        // screen. x only shifts each band's left edge.
        if (type == 1) {
            graph.setColor(0x3979d3);
            graph.fillRect(0 + x, 0, screenW, y + 20);
            graph.setColor(0x3aa5d2);
            graph.fillRect(0 + x, y + 18, screenW, 1);

            graph.fillRect(0 + x, y + 20, screenW, 20);

            graph.setColor(0x39c5ce);
            graph.fillRect(0 + x, y + 34, screenW, 1);

            graph.fillRect(0 + x, y + 36, screenW, 3);

            graph.fillRect(0 + x, y + 40, screenW, 20);

            graph.setColor(0x3aa5d2);
            graph.fillRect(0 + x, y + 58, screenW, 1);

            graph.fillRect(0 + x, y + 60, screenW, 5);

            graph.setColor(0x3979d3);
            graph.fillRect(0 + x, y + 65, screenW, 25);
        }

        if (type == 2) {
            graph.setColor(0x5d74);
            graph.fillRect(0 + x, y, screenW, 10);
            graph.setColor(0x7e95);
            graph.fillRect(0 + x, y + 8, screenW, 1);

            graph.fillRect(0 + x, y + 10, screenW, 20);

            graph.setColor(0xa0b5);
            graph.fillRect(0 + x, y + 24, screenW, 1);

            graph.fillRect(0 + x, y + 26, screenW, 3);

            graph.fillRect(0 + x, y + 30, screenW, 20);

            graph.setColor(0x7e95);
            graph.fillRect(0 + x, y + 48, screenW, 1);

            graph.fillRect(0 + x, y + 50, screenW, 10);

            graph.setColor(0x5d74);
            graph.fillRect(0 + x, y + 60, screenW, 10);
        }

        if (type == 3) {
            graph.setColor(0xeca540);
            graph.fillRect(0 + x, 0, screenW, y + 20);
            graph.setColor(0xeb7442);
            graph.fillRect(0 + x, y + 18, screenW, 1);

            graph.fillRect(0 + x, y + 20, screenW, 20);

            graph.setColor(0xe84b41);
            graph.fillRect(0 + x, y + 34, screenW, 1);

            graph.fillRect(0 + x, y + 36, screenW, 3);

            graph.fillRect(0 + x, y + 40, screenW, 20);

            graph.setColor(0xeb7442);
            graph.fillRect(0 + x, y + 58, screenW, 1);

            graph.fillRect(0 + x, y + 60, screenW, 10);

            graph.setColor(0xeca540);
            graph.fillRect(0 + x, y + 70, screenW, 20);
        }

        if (type == 4) {
            graph.setColor(0xa1059b);
            graph.fillRect(0 + x, 0, screenW, y + 20);
            graph.setColor(0x77059f);
            graph.fillRect(0 + x, y + 18, screenW, 1);

            graph.fillRect(0 + x, y + 20, screenW, 20);

            graph.setColor(0x380597);
            graph.fillRect(0 + x, y + 34, screenW, 1);

            graph.fillRect(0 + x, y + 36, screenW, 3);

            graph.fillRect(0 + x, y + 40, screenW, 20);

            graph.setColor(0x77059f);
            graph.fillRect(0 + x, y + 58, screenW, 1);

            graph.fillRect(0 + x, y + 60, screenW, 10);

            graph.setColor(0xa1059b);
            graph.fillRect(0 + x, y + 70, screenW, 20);
        }

        if (type == 5) {
            graph.setColor(0x133135);
            graph.fillRect(0 + x, y, screenW, 10);
            graph.setColor(0x234145);
            graph.fillRect(0 + x, y + 8, screenW, 1);

            graph.fillRect(0 + x, y + 10, screenW, 20);

            graph.setColor(0x37656a);
            graph.fillRect(0 + x, y + 24, screenW, 1);

            graph.fillRect(0 + x, y + 26, screenW, 3);

            graph.fillRect(0 + x, y + 30, screenW, 20);

            graph.setColor(0x234145);
            graph.fillRect(0 + x, y + 48, screenW, 1);

            graph.fillRect(0 + x, y + 50, screenW, 10);

            graph.setColor(0x133135);
            graph.fillRect(0 + x, y + 60, screenW, 10);
        }

        if (type == 6) {
            graph.setColor(0x4a1600);
            graph.fillRect(0 + x, 0, screenW, screenH);
        }
    }

    /** draws text with a two-colour shadow */
    void drawText(String st, int p1, int p2, int align) {
        // Draws the text three times: black at (1, 2), brown at (1, 1) and white at the point
        // itself, which gives the white text a two-step shadow. The clip is reset first because
        // drawFrame leaves it narrowed.
        if (smallView > 0)
            return;

        graph.setClip(0, 0, screenW, screenH);
        graph.setColor(0x000000);
        graph.drawString(st, 1 + p1, 2 + p2, align);
        graph.setColor(0x886622);
        graph.drawString(st, 1 + p1, 1 + p2, align);
        graph.setColor(0xffffff);
        graph.drawString(st, p1, p2, align);
    }

    /** a game object: hero, enemy, scenery or pick-up */
    class Sprite {
        /* position; z is the height, negative is up */
        short sx;
        /**
         * Ground-plane row, used for depth order, map cells and hit tests; the bottom of the frame
         * is drawn at sy + sz.
         */
        short sy;
        short sz;
        /* AI movement target */
        short targetX;
        short targetY;
        /* velocity */
        byte cx;
        byte cy;
        /**
         * Vertical speed, positive downward; the air and fall states add 1 per frame as gravity
         * and clamp sz to the ground on landing.
         */
        byte cz;
        /**
         * Hit points. At 0 a knockdown ends in removal instead of getting up, and only kinds C, D
         * and the bosses with hits left block the level clear.
         */
        byte hits;
        /* drops to 0 to knock the sprite down */
        byte stamina;
        /* side: 1 = player, 2 = enemies */
        byte sw;
        /* facing, 1 or -1 */
        byte sdir;
        /* preferred flank, 1 or -1 */
        byte flank;
        /* current frame */
        byte sk;
        /* invulnerability frames */
        byte sl;
        /* current state */
        byte kind;
        byte extra;
        /* secondary state counter */
        byte sn;
        /* state counter */
        short sm;
        /* draw offset */
        byte ax;
        byte ay;
        /* first frame of the sprite's animation */
        byte animbias;
        byte reserved;
        /* state the sprite returns to */
        byte spriteKind;
    }
}
