import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's one canvas and thread: screens, keys, the map, the camera, the actors' world, the
 * player's stats and items, and the HUD.
 */
public final class GameEngine extends Canvas implements Runnable {
    public static final int STATE_TITLE = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_GAME_OVER = 3;
    public static final int STATE_END = 4;
    public static final int STATE_LOADING = 10;
    public static final int STATE_DUNGEONS = 21;
    /**
     * Ticks per second of the game loop.
     */
    private static final int FPS = 20;
    private static final int MAX_SPAWNED = 64;
    private static final int MAX_ITEM_COUNT = 99;
    private static final int COMBO_SPRITE_TYPE = 3;
    private static final int FADE_TICKS = 20;
    private static final String[] TITLE_MENU = {"新游戏", "继续", "退出"};
    private static final int[] HEROES = {34, 35, 36};
    private static final String[] HERO_NAMES = {"剑士", "枪兵", "武僧"};
    private static final int[] TILE_COLOURS = {0x3a6b35, 0x8b7d5b, 0x555566, 0x2c4a7a};

    private static GameEngine instance;
    private final GameMIDlet midlet;
    private Thread thread;
    private static final Random rnd = new Random();

    // Screens
    int state = -1;
    private int stateFlag;
    private int menuIndex;
    private boolean loadPending;
    private Actor[] heroes;
    public boolean paused;
    private static boolean running = true;
    public static boolean gameOver;
    public static int selectedHeroType = 34;

    // Keys
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int pendingPressed;
    private static int pendingReleased;
    public static boolean inputLocked;

    // Data
    public static String[] strings;
    public static Drop[] items;
    public static Quest[] quests;
    public static TileSet[] profiles = new TileSet[128];
    public static Image[] images = new Image[256];
    public static int[] imageRefCounts = new int[256];

    // Map
    public static int currentDungeon;
    public static int currentMap;
    public static int targetDungeon;
    public static int targetMap;
    public static int entryX = -1;
    public static int entryY = -1;
    public static boolean entryFlip;
    public static boolean changingMap;
    public static boolean changingScene;
    public static boolean loadingSave;
    private static String mapName = "";
    private static int mapCols;
    private static int mapRows;
    private static int tileSize = 16;
    private static byte[][] layers = new byte[2][0];
    private static final int[] mapBounds = new int[4];
    public static int mapWidth;
    public static boolean isoMode;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int goalX;
    public static int goalY;
    public static short[] hitBoxData = new short[0];
    public static short[][][] scripts = new short[0][][];
    public static short[] scriptIds = new short[0];
    public static short[] scriptVars = new short[64];

    // Camera
    private static int viewX;
    private static int viewY;
    private static int viewTargetX;
    private static int viewTargetY;
    private static int viewSpeedX;
    private static int viewSpeedY;
    public static int offsetX;
    public static int offsetY;
    public static Actor cameraFocus;
    public static boolean cameraLocked;

    // World
    public static Actor[] actors = new Actor[0];
    public static int actorCount;
    public static int persistentActorCount;
    public static Actor[] activeActors = new Actor[0];
    public static int activeActorCount;
    public static ItemBag bossList = new ItemBag();
    private static final Vector world = new Vector();
    private static final Vector pool = new Vector();
    private static final int[][] particles = new int[128][5];
    private static int particleSize = 2;

    // Player and combat
    public static int statAttack;
    public static int statDefense;
    public static int statHp;
    public static int statMp;
    public static int statCrit;
    public static int statDodge;
    public static int statMagic;
    public static int bonusCrit;
    public static int bonusDodge;
    public static int exp;
    public static int expNext = 1;
    public static int skillPoints;
    public static int playerAttack;
    public static int gold;
    /**
     * Declared for a doubled-damage mode; nothing sets it.
     */
    public static boolean powerMode;
    public static int[] killCounts = new int[128];
    public static int comboCount;
    public static int maxCombo;
    public static int comboTimer;
    public static boolean comboDisplay;
    public static int comboDisplayTimer;
    public static Actor comboSprite;
    public static int hitEffectCounter;
    public static int[] hotkeySlots = new int[2];
    /**
     * One slot per equipment kind: weapon, armour, accessory.
     */
    public static Drop[] equipment = new Drop[3];
    private boolean hudVisible = true;
    private String toast;
    private int toastTimer;

    // Sound
    public static int sfxChannel = 1;
    public static int sfxChannelAlt = 2;
    private static final Player[] channels = new Player[3];

    // Dialogs, quests, skills and script hooks
    public static Actor speaker;
    public static boolean bubbleShown;
    public static boolean skillDialogOpen;
    public static Actor pendingScriptActor;
    public static boolean cutsceneMode;
    public static boolean hintsEnabled = true;
    public static int markerX;
    public static int markerY;
    public static int savedLevel;
    public static int savedHp;
    public static int savedMp;
    public static int savedHpMax;
    public static int savedMpMax;
    private static int unlocked;
    /**
     * Bit d is set once dungeon d has been loaded.
     */
    private static int reachedDungeons;
    private static boolean timerOn;
    private static int timerTicks;
    private static int flashTicks;
    private static int fadeTicks;
    private static boolean wasCutscene;
    public Menu menu = new Menu();
    private Dialog dialog;
    static final ItemBag questLog = new ItemBag();
    // Skills: ten slots, each an active state (17 to 21) with an mp cost, or a passive (-1 state)
    // crit (0) or dodge (1) gain per level.
    public static String[] skillNames;
    private static int[] skillStates;
    private static int[] skillCosts;
    private static int[] skillPassives;
    private static int[] skillGains;
    public static int[] skillLevels;
    /**
     * The skill slot on keys 1, 3, 7 and 9, or -1.
     */
    public static final int[] skillKeys = {-1, -1, -1, -1};
    private static Reward bonus;

    public GameEngine(GameMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        loadTable();
        changeState(STATE_TITLE, 0, null);
    }

    public static GameEngine getInstance() {
        return instance;
    }

    /**
     * Starts the game loop's thread.
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Ends the game loop's thread after its current tick.
     */
    public final void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            try {
                synchronized (this) {
                    tick();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            long rest = 1000 / FPS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One step of the game: keys, then the current screen.
     */
    public final synchronized void tick() {
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
        switch (state) {
            case STATE_TITLE:
                if (moveMenu(TITLE_MENU.length)) {
                    if (menuIndex == 0) {
                        changeState(STATE_SELECT, 0, null);
                    } else if (menuIndex == 1) {
                        continueGame();
                    } else {
                        stop();
                        midlet.notifyDestroyed();
                    }
                }
                break;
            case STATE_SELECT:
                tickSelect();
                break;
            case STATE_LOADING:
                if (loadPending) {
                    loadPending = false;
                    loadScene();
                    if ((stateFlag & 1) == 0) {
                        state = STATE_PLAY;
                    }
                } else if (keysPressed != 0) {
                    state = STATE_PLAY;
                }
                break;
            case STATE_PLAY:
                tickWorld();
                break;
            case STATE_DUNGEONS:
                tickDungeonSelect();
                break;
            default:
                if (keysPressed != 0) {
                    exitToMenu();
                }
                break;
        }
    }

    /**
     * Moves the menu cursor with up and down; true when fire or the left soft key confirms.
     */
    private boolean moveMenu(int count) {
        if (isKeyPressed(4)) {
            menuIndex = (menuIndex + count - 1) % count;
        } else if (isKeyPressed(8)) {
            menuIndex = (menuIndex + 1) % count;
        }
        return isKeyPressed(16) || isKeyPressed(32);
    }

    private void tickSelect() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].advanceAnim();
        }
        if (isKeyPressed(1)) {
            menuIndex = (menuIndex + HEROES.length - 1) % HEROES.length;
        } else if (isKeyPressed(2)) {
            menuIndex = (menuIndex + 1) % HEROES.length;
        } else if (isKeyPressed(64)) {
            exitToMenu();
        } else if (isKeyPressed(16) || isKeyPressed(32)) {
            selectedHeroType = HEROES[menuIndex];
            newGame();
        }
    }

    /**
     * Resets everything a new game starts from, then loads the town.
     */
    private void newGame() {
        statAttack = 150;
        statDefense = 10;
        statHp = 500;
        statMp = 100;
        statCrit = 50;
        statDodge = 30;
        statMagic = 20;
        bonusCrit = 0;
        bonusDodge = 0;
        exp = 0;
        gold = 0;
        skillPoints = 0;
        killCounts = new int[killCounts.length];
        scriptVars = new short[scriptVars.length];
        unlocked = 0;
        reachedDungeons = 0;
        loadingSave = false;
        currentDungeon = 0;
        currentMap = 0;
        targetMap = 0;
        entryX = -1;
        entryY = -1;
        resetPlay();
        changeState(STATE_LOADING, 4, null);
    }

    /**
     * Resets what a new game and a continue both start from and a save does not hold: the combo,
     * the stopwatch, a cutscene, the input lock, the marker and map changes.
     */
    private static void resetPlay() {
        comboCount = 0;
        maxCombo = 0;
        gameOver = false;
        running = true;
        timerOn = false;
        cutsceneMode = false;
        inputLocked = false;
        hintsEnabled = true;
        markerX = 0;
        markerY = 0;
        changingMap = false;
        changingScene = false;
    }

    /**
     * Switches screens. 10 loads a scene (flag bit 1 waits for a key afterwards, bit 2 names the
     * dungeon); 21 lists the dungeons with flag as the load flag; 4 shows the end.
     */
    public final synchronized void changeState(int next, int flag, Object arg) {
        state = next;
        stateFlag = flag;
        menuIndex = 0;
        dialog = null;
        if (menu.isOpen()) {
            menu = new Menu();
            paused = false;
        }
        clearKeys();
        if (next == STATE_LOADING) {
            loadPending = true;
        } else if (next == STATE_SELECT) {
            heroes = new Actor[HEROES.length];
            for (int i = 0; i < HEROES.length; i++) {
                heroes[i] = new Actor().create(-1, HEROES[i], 1);
            }
        }
    }

    /**
     * Goes back to the title screen.
     */
    public static void exitToMenu() {
        instance.changeState(STATE_TITLE, 0, null);
    }

    /**
     * Starts or stops the world's ticking.
     */
    public static void setRunning(boolean on) {
        running = on;
    }

    // ---------------------------------------------------------------- keys

    private static int keyBit(GameEngine canvas, int keyCode) {
        switch (keyCode) {
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            default:
                break;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(this, keyCode);
        keysHeld |= bit;
        pendingPressed |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bit = keyBit(this, keyCode);
        keysHeld &= ~bit;
        pendingReleased |= bit;
    }

    public static boolean isKeyDown(int bit) {
        return (keysHeld & bit) != 0;
    }

    public static boolean isKeyPressed(int bit) {
        return (keysPressed & bit) != 0;
    }

    public static boolean isKeyReleased(int bit) {
        return (keysReleased & bit) != 0;
    }

    /**
     * Simulates a press of bit for this tick.
     */
    public static void setKey(int bit) {
        keysPressed |= bit;
    }

    public static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    // ---------------------------------------------------------------- maths

    /**
     * A random number from a to b, both included.
     */
    public static int random(int a, int b) {
        if (b <= a) {
            return a;
        }
        return a + rnd.nextInt(b - a + 1);
    }

    /**
     * Sine of degrees, scaled by 2^14.
     */
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 16384);
    }

    /**
     * Cosine of degrees, scaled by 2^14.
     */
    public static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 16384);
    }

    /**
     * The rounded euclidean distance between two points.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) (Math.sqrt(dx * dx + dy * dy) + 0.5);
    }

    /**
     * The offset of a Graphics anchor inside a w by h box, plus x, packed as x in the high 16
     * bits and y in the low 16.
     */
    public static int packedOffset(int anchor, int x, int w, int h) {
        int ox = x;
        int oy = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            ox += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            ox += w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            oy = h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            oy = h;
        }
        return ox << 16 | oy & 0xffff;
    }

    /**
     * The iso screen offset of a map point, packed as x in the high 16 bits and y in the low 16.
     */
    public static int isoOffset(int x, int y) {
        return (x - y) << 16 | (x + y) / 2 & 0xffff;
    }

    // ---------------------------------------------------------------- data

    private static DataInputStream open(String name) {
        InputStream in = GameEngine.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("缺少资源 " + name);
        }
        return new DataInputStream(in);
    }

    /**
     * Reads the table file: strings, items, quests and skills.
     */
    private static void loadTable() {
        try {
            DataInputStream in = open("/t.bin");
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            items = new Drop[in.readShort()];
            int rows = in.readShort();
            for (int i = 0; i < rows; i++) {
                Drop d = new Drop();
                d.id = in.readShort();
                d.name = in.readUTF();
                d.spriteType = in.readByte();
                d.kind = in.readByte();
                d.value = in.readShort();
                d.price = in.readShort();
                for (int s = 0; s < 7; s++) {
                    d.stats[s] = in.readShort();
                }
                items[d.id] = d;
            }
            quests = new Quest[in.readShort()];
            for (int i = 0; i < quests.length; i++) {
                Quest q = new Quest();
                q.id = i;
                q.name = in.readUTF();
                q.text = in.readUTF();
                q.reward.gold = in.readShort();
                q.reward.exp = in.readShort();
                q.reward.item = in.readShort();
                q.reward.damage = in.readShort();
                quests[i] = q;
            }
            int count = in.readShort();
            skillNames = new String[count];
            skillStates = new int[count];
            skillCosts = new int[count];
            skillPassives = new int[count];
            skillGains = new int[count];
            skillLevels = new int[count];
            for (int i = 0; i < count; i++) {
                skillNames[i] = in.readUTF();
                skillStates[i] = in.readByte();
                skillCosts[i] = in.readShort();
                skillPassives[i] = in.readByte();
                skillGains[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Loads profile /p<type>.bin once, with its images.
     */
    public static TileSet loadProfile(int type) {
        if (profiles[type] == null) {
            try {
                DataInputStream in = open("/p" + type + ".bin");
                TileSet set = new TileSet(in);
                in.close();
                for (int i = 0; i < set.imageIds.length; i++) {
                    int id = set.imageIds[i];
                    if (images[id] == null) {
                        images[id] = Image.createImage("/i" + id + ".png");
                    }
                    imageRefCounts[id]++;
                }
                profiles[type] = set;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return profiles[type];
    }

    /**
     * Loads the map of the current (or, when changing, the target) dungeon: tiles, bounds, goal,
     * the spawn records and the scripts.
     */
    private void loadScene() {
        if (changingMap) {
            currentDungeon = targetDungeon;
            currentMap = targetMap;
        }
        try {
            DataInputStream in = open("/m" + currentDungeon + "_" + currentMap + ".bin");
            mapCols = in.readShort();
            mapRows = in.readShort();
            tileSize = in.readShort();
            isoMode = in.readBoolean();
            mapName = in.readUTF();
            for (int i = 0; i < 4; i++) {
                mapBounds[i] = in.readShort();
            }
            goalX = in.readShort();
            goalY = in.readShort();
            for (int i = 0; i < 2; i++) {
                layers[i] = new byte[mapCols * mapRows];
                in.readFully(layers[i]);
            }
            mapWidth = mapCols * tileSize;
            bossList.clear();
            world.removeAllElements();
            pool.removeAllElements();
            int count = in.readShort();
            hitBoxData = new short[count * 4];
            actors = new Actor[count + MAX_SPAWNED];
            for (int i = 0; i < count; i++) {
                actors[i] = new Actor();
                actors[i].readFrom(in, (short) i);
                world.addElement(actors[i]);
            }
            scripts = new short[in.readShort()][][];
            scriptIds = new short[scripts.length];
            for (int s = 0; s < scripts.length; s++) {
                scriptIds[s] = in.readShort();
                scripts[s] = new short[in.readShort()][];
                for (int o = 0; o < scripts[s].length; o++) {
                    short[] op = new short[in.readByte()];
                    for (int k = 0; k < op.length; k++) {
                        op[k] = in.readShort();
                    }
                    scripts[s][o] = op;
                }
            }
            in.close();
            actorCount = count;
            persistentActorCount = count;
            setSceneOptions(false, false);
            if (comboSprite == null) {
                comboSprite = new Actor().create(-1, COMBO_SPRITE_TYPE, 0);
                speaker = new Actor().create(-1, selectedHeroType, 0);
            }
            for (int i = 0; i < count; i++) {
                actors[i].onSpawn();
            }
            updatePlayerStats();
            reachedDungeons |= 1 << currentDungeon;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        loadingSave = false;
        cameraLocked = false;
        cameraFocus = null;
        hudVisible = true;
        refreshActors();
        for (int i = 0; i < particles.length; i++) {
            particles[i][4] = 0;
        }
        if (Actor.player != null) {
            scrollCameraX(Actor.player.posX, 0, 0, true);
            scrollCameraY(Actor.player.posY, 0, 0, true);
            applyCamera();
        }
    }

    // ---------------------------------------------------------------- map and camera

    /**
     * The value of a layer at a point (a tile when inTiles), -1 outside the map; with iso the
     * point goes through the iso transform first.
     */
    public static int tileAt(int x, int y, int layer, boolean iso, boolean inTiles) {
        if (iso) {
            int packed = isoOffset(x, y);
            x = packed >> 16;
            y = (short) packed;
        }
        if (!inTiles) {
            if (x < 0 || y < 0) {
                return -1;
            }
            x /= tileSize;
            y /= tileSize;
        }
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return -1;
        }
        return layers[layer][y * mapCols + x];
    }

    public static int cameraX() {
        return viewX;
    }

    public static int cameraY() {
        return viewY;
    }

    public static int screenWidth() {
        return instance.getWidth();
    }

    /**
     * Moves the camera toward cameraFocus (the player when null), unless it is locked.
     */
    public static void updateView() {
        if (!cameraLocked) {
            Actor focus = cameraFocus != null ? cameraFocus : Actor.player;
            scrollCameraX(focus.posX, 12, 0, false);
            scrollCameraY(focus.posY, 12, 0, false);
        }
        applyCamera();
    }

    /**
     * Sets where the camera goes so that x is centred, plus offset; speed 0 or snap goes at once.
     */
    public static void scrollCameraX(int x, int speed, int offset, boolean snap) {
        viewTargetX = x - instance.getWidth() / 2 + offset;
        viewSpeedX = speed;
        if (snap) {
            viewX = viewTargetX;
        }
    }

    /**
     * As scrollCameraX, for y.
     */
    public static void scrollCameraY(int y, int speed, int offset, boolean snap) {
        viewTargetY = y - instance.getHeight() / 2 + offset;
        viewSpeedY = speed;
        if (snap) {
            viewY = viewTargetY;
        }
    }

    /**
     * Moves the camera one step toward where it goes, kept inside the map.
     */
    public static void applyCamera() {
        viewX = step(viewX, viewTargetX, viewSpeedX);
        viewY = step(viewY, viewTargetY, viewSpeedY);
        viewX = clamp(viewX, 0, mapWidth - instance.getWidth());
        viewY = clamp(viewY, 0, mapRows * tileSize - instance.getHeight());
    }

    private static int step(int from, int to, int speed) {
        if (speed <= 0 || Math.abs(to - from) <= speed) {
            return to;
        }
        return from < to ? from + speed : from - speed;
    }

    private static int clamp(int v, int lo, int hi) {
        if (v > hi) {
            v = hi;
        }
        return v < lo ? lo : v;
    }

    /**
     * Locks the bounds to the current view's edges (an arena), or gives them back to the map.
     */
    public static void setSceneOptions(boolean lockX, boolean lockY) {
        boundLeft = lockX ? viewX : mapBounds[0];
        boundRight = lockX ? viewX + instance.getWidth() : mapBounds[2];
        boundTop = lockY ? Math.max(viewY, mapBounds[1]) : mapBounds[1];
        boundBottom = lockY ? Math.min(viewY + instance.getHeight(), mapBounds[3]) : mapBounds[3];
    }

    // ---------------------------------------------------------------- world

    /**
     * Rebuilds the list of actors that are updated and painted: all without bit 64.
     */
    public static void refreshActors() {
        Actor[] list = new Actor[world.size()];
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            Actor a = (Actor) world.elementAt(i);
            if (!a.hasFlag(64)) {
                list[n++] = a;
            }
        }
        activeActors = list;
        activeActorCount = n;
    }

    /**
     * Brings an actor into the world, reusing a finished spawned one, facing as its owner does;
     * an indexed one gets the next spawn index.
     */
    public static Actor spawnActor(int type, int anim, boolean indexed, Actor owner) {
        Actor a = null;
        for (int i = 0; i < pool.size(); i++) {
            Actor old = (Actor) pool.elementAt(i);
            if (old.hasFlag(64)) {
                a = old;
                a.reset();
                break;
            }
        }
        if (a == null) {
            a = new Actor();
            pool.addElement(a);
            world.addElement(a);
        }
        a.create(indexed ? actorCount : -1, type, anim);
        a.parent = owner;
        a.setFlag(1, owner != null && owner.hasFlag(1));
        if (indexed) {
            if (actorCount == actors.length) {
                Actor[] grown = new Actor[actorCount * 2];
                System.arraycopy(actors, 0, grown, 0, actorCount);
                actors = grown;
            }
            actors[actorCount++] = a;
        }
        a.onSpawn();
        a.onEnter();
        refreshActors();
        return a;
    }

    private void tickWorld() {
        if (gameOver) {
            changeState(STATE_GAME_OVER, 0, null);
            return;
        }
        if (menu.isOpen()) {
            menu.update();
            return;
        }
        if (paused || !running) {
            return;
        }
        if (dialog == null && !cutsceneMode && isKeyPressed(32)) {
            menu.open(0, null);
            return;
        }
        if (dialog != null || cutsceneMode) {
            // A dialog takes the keys, a cutscene ignores them; a release still reaches the hero,
            // so that it stops.
            if (dialog != null) {
                dialog.update();
            }
            keysHeld = 0;
            keysPressed = 0;
        }
        if (wasCutscene && !cutsceneMode) {
            cameraLocked = false;
            cameraFocus = null;
            hudVisible = true;
        }
        wasCutscene = cutsceneMode;
        if (timerOn) {
            timerTicks++;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (fadeTicks > 0) {
            fadeTicks--;
        }
        Actor[] list = activeActors;
        int n = activeActorCount;
        for (int i = 0; i < n; i++) {
            list[i].update();
        }
        comboSprite.advanceAnim();
        if (++comboTimer > 30) {
            comboCount = 0;
        }
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[4] > 0) {
                p[0] += p[2];
                p[1] += p[3];
                p[4]--;
            }
        }
        if (hitEffectCounter > 0) {
            hitEffectCounter--;
            offsetX = random(-2, 2);
            offsetY = random(-2, 2);
        } else {
            offsetX = 0;
            offsetY = 0;
        }
        if (toastTimer > 0) {
            toastTimer--;
        }
    }

    /**
     * A burst of count particles from the player toward its facing (left when left), at up to
     * speed px a tick, size px large, flying about range px.
     */
    public static void addEffect(int count, int speed, int size, int range, boolean left) {
        particleSize = size;
        for (int i = 0; i < particles.length && count > 0; i++) {
            int[] p = particles[i];
            if (p[4] <= 0) {
                p[0] = Actor.player.posX;
                p[1] = Actor.player.baseY - 30 + random(-10, 10);
                p[2] = random(speed / 2 + 1, speed) * (left ? -1 : 1);
                p[3] = random(-2, 2);
                p[4] = random(1, range / speed + 1);
                count--;
            }
        }
    }

    /**
     * Plays /s<id>.wav on a channel, stopping what that channel played; a device without sound
     * is ignored.
     */
    public static void playSound(int id, int channel) {
        if (channel < 0 || channel >= channels.length) {
            return;
        }
        try {
            if (channels[channel] != null) {
                channels[channel].close();
            }
            channels[channel] = Manager.createPlayer(GameEngine.class.getResourceAsStream("/s" + id + ".wav"),
                    "audio/x-wav");
            channels[channel].start();
        } catch (Throwable e) {
            channels[channel] = null;
        }
    }

    // ---------------------------------------------------------------- player

    /**
     * Sets the player's maxima, attack and the exp of the next level from the base stats and the
     * equipment.
     */
    public static void updatePlayerStats() {
        int[] e = equipmentStats(equipment);
        Actor p = Actor.player;
        p.hpMax = statHp + e[2];
        p.mpMax = statMp + e[3];
        if (p.hp > p.hpMax) {
            p.hp = p.hpMax;
        }
        if (p.mp > p.mpMax) {
            p.mp = p.mpMax;
        }
        playerAttack = statAttack + e[0];
        expNext = p.level * 30;
    }

    /**
     * The sums of the equipped items' seven stats: attack, defense, hp, mp, crit, dodge, magic.
     * Each smithing level adds a fifth of an item's stats.
     */
    public static int[] equipmentStats(Drop[] slots) {
        int[] sum = new int[7];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                for (int s = 0; s < 7; s++) {
                    sum[s] += slots[i].stats[s] + slots[i].stats[s] * slots[i].level / 5;
                }
            }
        }
        return sum;
    }

    /**
     * The damage reward that completed quests left, or null.
     */
    public static Reward getBonus() {
        return bonus;
    }

    // ---------------------------------------------------------------- items

    /**
     * Empties the bag, the storage, the equipment and the hotkey.
     */
    public static void resetInventory() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].count = 0;
                items[i].stored = 0;
                items[i].level = 0;
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = null;
        }
        hotkeySlots[1] = 0;
    }

    /**
     * Adds up to n of item id, to the per-item maximum, and equips it when asked; false when
     * nothing more fits.
     */
    public static boolean addItem(int id, int n, boolean equipIt) {
        Drop d = items[id];
        if (d.count >= MAX_ITEM_COUNT) {
            return false;
        }
        d.count = Math.min(MAX_ITEM_COUNT, d.count + n);
        if (equipIt) {
            equip(d);
        }
        return true;
    }

    /**
     * Takes away up to n of item id; an item gone from the bag leaves its slot.
     */
    public static void removeItem(int id, int n) {
        Drop d = items[id];
        d.count = Math.max(0, d.count - n);
        if (d.count == 0) {
            unequip(d);
        }
    }

    public static void addGold(int n) {
        gold += n;
    }

    /**
     * The items of table with an id from lo to hi.
     */
    public static Drop[] itemsInRange(Drop[] table, int lo, int hi) {
        ItemBag found = new ItemBag();
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].id >= lo && table[i].id <= hi) {
                found.add(table[i]);
            }
        }
        Drop[] out = new Drop[found.size];
        found.copyInto(out);
        return out;
    }

    /**
     * Spends one potion on the player, or puts equipment on.
     */
    public static void useItem(Drop item) {
        if (item.count <= 0) {
            return;
        }
        if (item.kind == Drop.KIND_HP) {
            Actor.player.addHp(item.value);
            item.count--;
        } else if (item.kind == Drop.KIND_MP) {
            Actor.player.addMp(item.value);
            item.count--;
        } else {
            equip(item);
        }
    }

    /**
     * Puts a held weapon, armour or accessory into its slot.
     */
    public static void equip(Drop item) {
        if (item.kind >= Drop.KIND_WEAPON && item.kind <= Drop.KIND_ACCESSORY && item.count > 0) {
            equipment[item.kind - Drop.KIND_WEAPON] = item;
            updatePlayerStats();
        }
    }

    /**
     * Takes an item out of its slot.
     */
    public static void unequip(Drop item) {
        if (item != null && item.kind >= Drop.KIND_WEAPON && item.kind <= Drop.KIND_ACCESSORY
                && equipment[item.kind - Drop.KIND_WEAPON] == item) {
            equipment[item.kind - Drop.KIND_WEAPON] = null;
            updatePlayerStats();
        }
    }

    /**
     * A line on the HUD for a while. The two flags are the callers' and change nothing here.
     */
    public final void showToast(String text, boolean top, boolean sound) {
        toast = text;
        toastTimer = 40;
    }

    /**
     * Hides or shows the HUD until the next scene.
     */
    public final void showHud(boolean on) {
        hudVisible = on;
    }

    // ---------------------------------------------------------------- painting

    protected synchronized void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(Font.getDefaultFont());
        switch (state) {
            case STATE_TITLE:
                g.setColor(0xffffff);
                g.drawString("勇者传说", w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
                paintMenu(g, TITLE_MENU, w / 2, h / 2);
                break;
            case STATE_SELECT:
                for (int i = 0; i < heroes.length; i++) {
                    int x = w * (i * 2 + 1) / 6;
                    heroes[i].paintOffset(g, x, h / 2, 1, 0, false, false);
                    g.setColor(i == menuIndex ? 0xffff00 : 0x888888);
                    g.drawString(HERO_NAMES[i], x, h / 2 + 8, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case STATE_LOADING:
                g.setColor(0xffffff);
                g.drawString((stateFlag & 2) != 0 ? "第" + targetDungeon + "关" : "载入中", w / 2, h / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                break;
            case STATE_PLAY:
                paintWorld(g, w, h);
                break;
            case STATE_DUNGEONS: {
                int[] reached = reachedList();
                String[] names = new String[reached.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = "第" + reached[i] + "关";
                }
                g.setColor(0xffffff);
                g.drawString(names.length > 0 ? "选择关卡" : "尚未到达任何关卡", w / 2, h / 4,
                        Graphics.TOP | Graphics.HCENTER);
                paintMenu(g, names, w / 2, h / 2);
                break;
            }
            case STATE_GAME_OVER:
                g.setColor(0xff4040);
                g.drawString("游戏结束", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
                break;
            case STATE_END:
                g.setColor(0xffffff);
                g.drawString("恭喜通关!", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    private void paintMenu(Graphics g, String[] entries, int x, int y) {
        int lineHeight = g.getFont().getHeight() + 4;
        for (int i = 0; i < entries.length; i++) {
            g.setColor(i == menuIndex ? 0xffff00 : 0xaaaaaa);
            g.drawString(entries[i], x, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintWorld(Graphics g, int w, int h) {
        int first = viewX / tileSize;
        int top = viewY / tileSize;
        for (int ty = top; ty <= top + h / tileSize + 1; ty++) {
            for (int tx = first; tx <= first + w / tileSize + 1; tx++) {
                int ground = tileAt(tx, ty, 0, false, true);
                if (ground < 0) {
                    continue;
                }
                g.setColor(tileAt(tx, ty, 1, false, true) == -1 ? 0x222222 : TILE_COLOURS[ground % 4]);
                g.fillRect(tx * tileSize - viewX + offsetX, ty * tileSize - viewY + offsetY, tileSize, tileSize);
            }
        }
        Actor[] list = new Actor[activeActorCount];
        System.arraycopy(activeActors, 0, list, 0, list.length);
        for (int i = 1; i < list.length; i++) {
            Actor a = list[i];
            int j = i - 1;
            for (; j >= 0 && list[j].posY > a.posY; j--) {
                list[j + 1] = list[j];
            }
            list[j + 1] = a;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].typeId != 67) {
                list[i].paint(g);
            }
        }
        g.setColor(0xffffff);
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][4] > 0) {
                g.fillRect(particles[i][0] - viewX + offsetX, particles[i][1] - viewY + offsetY, particleSize,
                        particleSize);
            }
        }
        if (hintsEnabled && (markerX != 0 || markerY != 0)) {
            g.setColor(0xff2020);
            g.fillTriangle(markerX - viewX - 6, markerY - viewY - 12, markerX - viewX + 6, markerY - viewY - 12,
                    markerX - viewX, markerY - viewY);
        }
        if (cutsceneMode) {
            g.setColor(0);
            g.fillRect(0, 0, w, 24);
            g.fillRect(0, h - 24, w, 24);
        } else if (hudVisible) {
            paintHud(g, w, h);
        }
        if (flashTicks > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
        }
        if (fadeTicks > 0) {
            // A curtain closes over the first half of the fade and opens over the second.
            int cover = h / 2 * Math.min(fadeTicks, FADE_TICKS - fadeTicks) / (FADE_TICKS / 2);
            g.setColor(0);
            g.fillRect(0, 0, w, cover);
            g.fillRect(0, h - cover, w, cover);
        }
        // Bubbles are placed in screen coordinates (op 75).
        for (int i = 0; i < list.length; i++) {
            if (list[i].typeId == 67 && !list[i].hasFlag(80)) {
                list[i].paintAt(g, list[i].posX - viewX, list[i].baseY, false, false);
            }
        }
        if (dialog != null) {
            Actor who = Actor.cameraTarget;
            if (who != null) {
                g.setColor(0xffff00);
                int x = who.posX - viewX;
                int y = who.baseY - viewY - 56;
                g.fillTriangle(x - 5, y - 6, x + 5, y - 6, x, y);
            }
            dialog.paint(g, w, h);
        }
        if (menu.isOpen()) {
            menu.paint(g, w, h);
        }
    }

    private void paintHud(Graphics g, int w, int h) {
        Actor p = Actor.player;
        g.setColor(0xffffff);
        g.drawString("Lv" + p.level, 2, 2, Graphics.TOP | Graphics.LEFT);
        paintBar(g, 40, 3, 80, p.hp, p.hpMax, 0xe03030);
        paintBar(g, 40, 10, 80, p.mp, p.mpMax, 0x3050e0);
        paintBar(g, 40, 17, 80, exp, expNext, 0xe0c030);
        for (int i = 0; i < bossList.size; i++) {
            Actor boss = (Actor) bossList.elementAt(i);
            if (boss.lastStruck && !boss.hasFlag(64)) {
                paintBar(g, 20, 26, w - 40, boss.hp, boss.hpMax, 0xc000c0);
            }
        }
        if (comboCount > 1) {
            comboSprite.paintAt(g, w - 40, 60, false, false);
            g.setColor(0xffff00);
            g.drawString(comboCount + "连击", w - 4, 60, Graphics.TOP | Graphics.RIGHT);
        }
        if (toastTimer > 0) {
            g.setColor(0xffffff);
            g.drawString(toast, w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (timerOn) {
            int seconds = timerTicks / FPS;
            g.setColor(0xffffff);
            g.drawString(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, w - 4, 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void paintBar(Graphics g, int x, int y, int w, int value, int max, int colour) {
        g.setColor(0x404040);
        g.fillRect(x, y, w, 5);
        g.setColor(colour);
        g.fillRect(x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, 5);
    }

    /**
     * Draws text glyph by glyph from a strip of w by h glyphs, in the order of chars, on the
     * given row, gap px apart, placed by anchor.
     */
    public static void drawNumber(Graphics g, Image strip, String text, String chars, int x, int y, int w, int h,
            int anchor, int gap, int row) {
        int total = text.length() * (w + gap) - gap;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(strip, glyph * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += w + gap;
        }
    }

    // ---------------------------------------------------------------- dialogs, shops, skills, quests, scripts

    public final Dialog getActiveDialog() {
        return dialog;
    }

    /**
     * Shows d as the one open dialog.
     */
    private static void open(Dialog d) {
        instance.dialog = d;
        clearKeys();
    }

    /**
     * Forgets a closed dialog, with the speaker mark and the bubbles of ops 75 and 76.
     */
    final void dialogClosed(Dialog d, String tag) {
        if (dialog == d) {
            dialog = null;
        }
        if ("unlock".equals(tag) && pendingScriptActor != null) {
            Actor waiting = pendingScriptActor;
            pendingScriptActor = null;
            waiting.advanceScript();
        }
        Actor.cameraTarget = null;
        skillDialogOpen = false;
        if (bubbleShown) {
            bubbleShown = false;
            Actor[] list = activeActors;
            for (int i = 0; i < activeActorCount; i++) {
                if (list[i].typeId == 67) {
                    list[i].setFlag(80, true);
                }
            }
        }
        clearKeys();
    }

    /**
     * A line of talk with the speaker's name and the portrait of type portrait (none when
     * negative) on the left or right.
     */
    public static void showDialog(GameEngine engine, String name, String text, int portrait, boolean right,
            Actor caller, String tag) {
        if (portrait >= 0 && speaker.typeId != portrait) {
            speaker = new Actor().create(-1, portrait, 0);
        }
        open(new Dialog(name, text, null, -1, portrait >= 0 ? speaker : null, right, caller, tag));
    }

    /**
     * A titled message: buttons 0 asks yes or no (1 or 0 into the variable), 1 has an OK.
     */
    public static void showMessage(GameEngine engine, String title, String text, int variable, int buttons,
            boolean right, Actor caller, String tag) {
        open(new Dialog(title, text, Dialog.buttons(buttons), variable, null, right, caller, tag));
    }

    /**
     * A list to choose from; the index goes into the variable.
     */
    public static void showChoice(GameEngine engine, String[] entries, int variable, Actor caller) {
        open(new Dialog(null, "", entries, variable, null, false, caller, null));
    }

    /**
     * An NPC's menu: the entries come framed by an empty string on each side; the index of the
     * one chosen goes into the variable.
     */
    public static void showNpcMenu(GameEngine engine, String[] entries, Actor portrait, int variable,
            boolean right, Actor caller, String tag) {
        String[] inner = new String[entries.length - 2];
        System.arraycopy(entries, 1, inner, 0, inner.length);
        open(new Dialog(null, "", inner, variable, portrait, right, caller, tag));
    }

    /**
     * A caption that closes itself after ticks; the position is the caller's and the caption
     * shows in the box.
     */
    public static void showPrompt(GameEngine engine, String text, int ticks, int position, Actor caller,
            String tag) {
        open(new Dialog(null, text, null, -1, null, false, caller, tag).timed(ticks));
    }

    /**
     * A quest with its reward, and the speech and lines when given: buttons 1 asks yes or no into
     * the variable, 2 has an OK. questVariable is the caller's and is not read.
     */
    public static void showQuest(GameEngine engine, String title, Quest quest, int buttons, int variable,
            String speech, String[] lines, int questVariable, Actor caller, String tag) {
        StringBuffer text = new StringBuffer(quest.name).append('\n').append(quest.text);
        if (speech != null) {
            text.append('\n').append(speech);
        }
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                text.append('\n').append(lines[i]);
            }
        }
        Reward r = quest.reward;
        text.append("\n奖励: ").append(r.gold).append("金 ").append(r.exp).append("经验");
        if (r.item >= 0) {
            text.append(' ').append(items[r.item].name);
        }
        open(new Dialog(title, text.toString(), Dialog.buttons(buttons == 1 ? 0 : 1), variable, null, false, caller,
                tag));
    }

    /**
     * The merchant's screen: buy (or sell) the listed items, -1 empty, at percent of their price.
     */
    public static void showTrade(GameEngine engine, boolean buy, int percent, short[] itemIds, Actor caller,
            String tag) {
        int[] ids = new int[itemIds.length];
        int n = 0;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] >= 0) {
                ids[n++] = itemIds[i];
            }
        }
        int[] listed = first(ids, n);
        open(new Dialog(buy ? "购买" : "出售", "", null, -1, null, false, caller, tag).acting(
                buy ? Dialog.BUY : Dialog.SELL, listed, percent));
    }

    /**
     * The store: buys every item with a price, at its price.
     */
    public static void openStore(Actor caller) {
        open(new Dialog("商店", "", null, -1, null, false, caller, null).acting(Dialog.BUY, pricedItems(), 100));
    }

    /**
     * The smith: raises an equipped item's level for gold.
     */
    public static void openSmithy(Actor caller) {
        int[] ids = new int[equipment.length];
        int n = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                ids[n++] = equipment[i].id;
            }
        }
        int[] listed = first(ids, n);
        open(new Dialog("铁匠", "", null, -1, null, false, caller, null).acting(Dialog.SMITHY, listed, 0));
    }

    /**
     * The storage: moves items between the bag and the storage.
     */
    public static void openStorage(GameEngine engine, Actor caller, String tag) {
        open(new Dialog("仓库", "", null, -1, null, false, caller, tag).acting(Dialog.STORAGE, pricedItems(), 0));
    }

    private static int[] pricedItems() {
        int[] ids = new int[items.length];
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].price > 0) {
                ids[n++] = i;
            }
        }
        return first(ids, n);
    }

    /**
     * The first n values.
     */
    static int[] first(int[] values, int n) {
        int[] out = new int[n];
        System.arraycopy(values, 0, out, 0, n);
        return out;
    }

    /**
     * Buys one item for price gold; false when the gold is short or the bag is full.
     */
    static boolean buy(Drop d, int price) {
        if (gold < price || !addItem(d.id, 1, false)) {
            return false;
        }
        gold -= price;
        return true;
    }

    /**
     * What the next smithing level of an item costs.
     */
    static int smithingCost(Drop d) {
        return (d.level + 1) * (d.price / 2 + 50);
    }

    /**
     * Raises an item's smithing level, to 5 at most, for gold; false when refused.
     */
    static boolean smith(Drop d) {
        int cost = smithingCost(d);
        if (d.level >= 5 || gold < cost) {
            return false;
        }
        gold -= cost;
        d.level++;
        updatePlayerStats();
        return true;
    }

    /**
     * Moves one item into the storage (into) or back into the bag; false when there is none or
     * the bag is full.
     */
    static boolean store(Drop d, boolean into) {
        if (into) {
            if (d.count <= 0) {
                return false;
            }
            removeItem(d.id, 1);
            d.stored++;
            return true;
        }
        if (d.stored <= 0 || !addItem(d.id, 1, false)) {
            return false;
        }
        d.stored--;
        return true;
    }

    /**
     * Opens the in-game menu at its first page for the script of caller.
     */
    public static void openMenu(GameEngine engine, Actor caller, String tag) {
        engine.menu.open(0, caller);
    }

    /**
     * The teacher: skill points buy levels of the listed skills, cost points a level; the slot
     * learned last goes into the variable.
     */
    public static void showSkillDialog(GameEngine engine, int variable, Actor caller, String tag, int cost,
            String title, String[] skills, boolean right) {
        int[] slots = new int[skills.length];
        int n = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] != null) {
                slots[n++] = i;
            }
        }
        int[] listed = first(slots, n);
        skillDialogOpen = true;
        open(new Dialog(title, "", null, variable, null, right, caller, tag).acting(Dialog.SKILLS, listed, cost));
    }

    /**
     * Casts the skill on key (256, 512, 1024 or 2048) if it is learned and the mp allows.
     */
    public static void useSkill(int key) {
        int slot = skillKeys[key == 256 ? 0 : key == 512 ? 1 : key == 1024 ? 2 : 3];
        Actor p = Actor.player;
        if (slot < 0 || p.mp < skillCosts[slot]) {
            return;
        }
        p.mp -= skillCosts[slot];
        p.setState((byte) skillStates[slot]);
    }

    /**
     * Raises a skill by one level, to 5 at most, for cost skill points. An active skill learned
     * for the first time goes on the first free skill key (1, 3, 7, 9).
     */
    static boolean learnSkill(int slot, int cost) {
        if (skillLevels[slot] >= 5 || skillPoints < cost) {
            return false;
        }
        skillPoints -= cost;
        if (skillLevels[slot]++ == 0 && skillStates[slot] > 0) {
            for (int k = 0; k < skillKeys.length; k++) {
                if (skillKeys[k] < 0) {
                    skillKeys[k] = slot;
                    break;
                }
            }
        }
        updateSkillBonuses();
        return true;
    }

    /**
     * Puts a learned active skill on skill key k (0 to 3 for keys 1, 3, 7, 9) and off any other;
     * false for a skill not learned or passive.
     */
    static boolean putSkillOnKey(int slot, int k) {
        if (skillLevels[slot] == 0 || skillStates[slot] <= 0) {
            return false;
        }
        for (int i = 0; i < skillKeys.length; i++) {
            if (skillKeys[i] == slot) {
                skillKeys[i] = -1;
            }
        }
        skillKeys[k] = slot;
        return true;
    }

    /**
     * Sums the crit and dodge that the learned passive skills give.
     */
    private static void updateSkillBonuses() {
        bonusCrit = 0;
        bonusDodge = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            if (skillStates[i] < 0) {
                if (skillPassives[i] == 0) {
                    bonusCrit += skillLevels[i] * skillGains[i];
                } else {
                    bonusDodge += skillLevels[i] * skillGains[i];
                }
            }
        }
    }

    /**
     * Forgets every skill level and key.
     */
    public static void resetSkills() {
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 0;
        }
        for (int k = 0; k < skillKeys.length; k++) {
            skillKeys[k] = -1;
        }
        updateSkillBonuses();
    }

    /**
     * Puts a quest into the log.
     */
    public static void acceptQuest(Quest q) {
        q.closed = false;
        if (questLog.indexOf(q) < 0) {
            questLog.add(q);
        }
    }

    /**
     * Gives a quest's reward: gold, exp (counted toward the next level-up), an item and a lasting
     * damage bonus.
     */
    public static void completeQuest(Quest q) {
        Reward r = q.reward;
        addGold(r.gold);
        exp += r.exp;
        if (r.item >= 0) {
            addItem(r.item, 1, false);
        }
        if (r.damage > 0) {
            if (bonus == null) {
                bonus = new Reward();
            }
            bonus.damage += r.damage;
        }
    }

    /**
     * The accepted quest with that id that is not closed, or null.
     */
    public static Quest findQuest(int id) {
        for (int i = 0; i < questLog.size; i++) {
            Quest q = (Quest) questLog.elementAt(i);
            if (q.id == id && !q.closed) {
                return q;
            }
        }
        return null;
    }

    /**
     * The latest accepted quest still open, or null.
     */
    public static Quest currentQuest() {
        for (int i = questLog.size - 1; i >= 0; i--) {
            Quest q = (Quest) questLog.elementAt(i);
            if (!q.closed) {
                return q;
            }
        }
        return null;
    }

    /**
     * Empties the quest log and forgets what quests left.
     */
    public static void resetQuestLog() {
        for (int i = 0; i < quests.length; i++) {
            quests[i].completed = false;
            quests[i].closed = false;
            quests[i].flagged = false;
        }
        questLog.clear();
        bonus = null;
    }

    /**
     * Writes the whole game to the record store "save" + slot.
     */
    public static void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Actor p = Actor.player;
            int[] values = {selectedHeroType, currentDungeon, currentMap, p.posX, p.posY, p.hasFlag(1) ? 1 : 0,
                    p.level, p.hp, p.mp, p.hpMax, p.mpMax, statAttack, statDefense, statHp, statMp, statCrit,
                    statDodge, statMagic, exp, gold, skillPoints, unlocked, reachedDungeons, hotkeySlots[1],
                    bonus == null ? 0 : bonus.damage};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    out.writeShort(items[i].count);
                    out.writeShort(items[i].stored);
                    out.writeByte(items[i].level);
                }
            }
            for (int i = 0; i < equipment.length; i++) {
                out.writeShort(equipment[i] == null ? -1 : equipment[i].id);
            }
            for (int i = 0; i < skillLevels.length; i++) {
                out.writeByte(skillLevels[i]);
            }
            for (int i = 0; i < skillKeys.length; i++) {
                out.writeByte(skillKeys[i]);
            }
            out.writeByte(questLog.size);
            for (int i = 0; i < questLog.size; i++) {
                out.writeByte(((Quest) questLog.elementAt(i)).id);
            }
            for (int i = 0; i < quests.length; i++) {
                out.writeBoolean(quests[i].completed);
                out.writeBoolean(quests[i].closed);
                out.writeBoolean(quests[i].flagged);
            }
            for (int i = 0; i < scriptVars.length; i++) {
                out.writeShort(scriptVars[i]);
            }
            for (int i = 0; i < killCounts.length; i++) {
                out.writeShort(killCounts[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title's continue: reads save slot 0 back and loads its scene; without a save the title
     * stays.
     */
    private void continueGame() {
        int[] values = new int[25];
        try {
            RecordStore store = RecordStore.openRecordStore("save0", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    items[i].count = in.readShort();
                    items[i].stored = in.readShort();
                    items[i].level = in.readByte();
                }
            }
            for (int i = 0; i < equipment.length; i++) {
                int id = in.readShort();
                equipment[i] = id < 0 ? null : items[id];
            }
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = in.readByte();
            }
            for (int i = 0; i < skillKeys.length; i++) {
                skillKeys[i] = in.readByte();
            }
            questLog.clear();
            for (int i = in.readByte(); i > 0; i--) {
                questLog.add(quests[in.readByte()]);
            }
            for (int i = 0; i < quests.length; i++) {
                quests[i].completed = in.readBoolean();
                quests[i].closed = in.readBoolean();
                quests[i].flagged = in.readBoolean();
            }
            for (int i = 0; i < scriptVars.length; i++) {
                scriptVars[i] = in.readShort();
            }
            for (int i = 0; i < killCounts.length; i++) {
                killCounts[i] = in.readShort();
            }
        } catch (Exception e) {
            return;
        }
        selectedHeroType = values[0];
        currentDungeon = values[1];
        currentMap = values[2];
        entryX = values[3];
        entryY = values[4];
        entryFlip = values[5] == 1;
        savedLevel = values[6];
        savedHp = values[7];
        savedMp = values[8];
        savedHpMax = values[9];
        savedMpMax = values[10];
        statAttack = values[11];
        statDefense = values[12];
        statHp = values[13];
        statMp = values[14];
        statCrit = values[15];
        statDodge = values[16];
        statMagic = values[17];
        exp = values[18];
        gold = values[19];
        skillPoints = values[20];
        unlocked = values[21];
        reachedDungeons = values[22];
        hotkeySlots[1] = values[23];
        bonus = null;
        if (values[24] > 0) {
            bonus = new Reward();
            bonus.damage = values[24];
        }
        updateSkillBonuses();
        loadingSave = true;
        resetPlay();
        changeState(STATE_LOADING, 4, null);
    }

    /**
     * Lists the dungeons reached so far; choosing one loads its first map with the flag this
     * screen was given, back returns to play.
     */
    private void tickDungeonSelect() {
        int[] reached = reachedList();
        if (isKeyPressed(64)) {
            state = STATE_PLAY;
        } else if (reached.length > 0 && moveMenu(reached.length)) {
            targetDungeon = reached[menuIndex];
            targetMap = 0;
            entryX = -1;
            entryY = -1;
            changingMap = true;
            changeState(STATE_LOADING, stateFlag, null);
        }
    }

    /**
     * The dungeons (1 and up) loaded since the game began.
     */
    private static int[] reachedList() {
        int[] all = new int[31];
        int n = 0;
        for (int d = 1; d < 31; d++) {
            if ((reachedDungeons & 1 << d) != 0) {
                all[n++] = d;
            }
        }
        return first(all, n);
    }

    /**
     * Whether feature n is unlocked.
     */
    public final boolean isUnlocked(int n) {
        return (unlocked & 1 << n) != 0;
    }

    /**
     * Unlocks feature n and shows a notice; closing it resumes pendingScriptActor.
     */
    public final void unlock(int n) {
        unlocked |= 1 << n;
        showMessage(this, "提示", "新功能开启", -1, 1, false, null, "unlock");
    }

    /**
     * Starts the script of actors[id] from its first op.
     */
    public static void triggerEvent(int id) {
        Actor a = actors[id];
        if (a.scriptIndex >= 0) {
            a.scriptRunning = true;
            a.scriptWaiting = false;
            a.scriptPos = 0;
        }
    }

    /**
     * Adds (gain) or takes away amount of 0 gold, 1 exp, 2 hp, 3 mp or 4 skill points, to no
     * less than 0.
     */
    public static void adjustValue(int amount, int what, boolean gain) {
        int n = gain ? amount : -amount;
        Actor p = Actor.player;
        switch (what) {
            case 0:
                gold = Math.max(0, gold + n);
                break;
            case 1:
                exp = Math.max(0, exp + n);
                break;
            case 2:
                p.addHp(n);
                p.hp = Math.max(0, p.hp);
                break;
            case 3:
                p.addMp(n);
                p.mp = Math.max(0, p.mp);
                break;
            default:
                skillPoints = Math.max(0, skillPoints + n);
                break;
        }
    }

    public static void setInputEnabled(boolean on) {
        inputLocked = !on;
    }

    /**
     * Starts the stopwatch on the HUD from 0.
     */
    public static void startTimer() {
        timerTicks = 0;
        timerOn = true;
    }

    public static void stopTimer() {
        timerOn = false;
    }

    /**
     * Kind 0 shakes the view, 1 flashes it white, for ticks.
     */
    public static void startEffect(int kind, int ticks) {
        if (kind == 0) {
            hitEffectCounter = ticks;
        } else {
            flashTicks = ticks;
        }
    }

    /**
     * Fades the view out and back in.
     */
    public static void startFade() {
        fadeTicks = FADE_TICKS;
    }
}
