/*
 * Runs one game object through a fixed-tick update: the hero, an enemy, a projectile, a hit spark,
 * a damage number, a dropped item or a scripted character, with typeId choosing the per-type
 * routine that update calls. Position is split into a ground line posY and a drawn height baseY,
 * and integrate applies the velocities against map bounds, tiles and solid actors. Behaviour is a
 * state machine over five-byte action table rows; setState only queues a state, and
 * applyQueuedState installs it at fixed points in the tick. checkHit matches an attacker's frame
 * attack box against the victim's body box, and the hit is then turned into damage, a hurt state
 * and a hit-stop freeze. Each actor can also run a bytecode script from GameEngine.scripts, which
 * pauses on dialogs and resumes through advanceScript or continueScript.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * posX is the horizontal position and posY the ground line the actor stands on. baseY is the
     * line it is drawn and attacks from. A baseY smaller than posY means the actor is in the air,
     * and integrate snaps baseY back to posY once it falls through the ground while velZ is
     * positive.
     */
    public int posX;
    public int baseY;
    public int posY;
    /**
     * Hit-stop ticks; update does nothing while this is positive.
     */
    public int freezeTicks = 0;
    /**
     * Freeze length this actor puts on a victim it strikes. Attack states set it on their first
     * tick, and updateEnemy copies it into the victim's freezeTicks and raises the attacker's own
     * freezeTicks to at least the same value.
     */
    public int hitStop = 0;
    /**
     * Sprite and action data for typeId. Frames, body and attack boxes and the speed rows read by
     * applyAnimSpeeds all come from here, so it must be loaded before setAnim runs, which calls
     * profile.firstFrame.
     */
    public TileSet profile;
    /**
     * When not -1, paintAt draws this frame instead of the animation's current frame; setAnim sets
     * it back to -1.
     */
    private byte frameOverride = -1;
    /**
     * [0] frame to draw, [1] animation id (getAnim), [2] frame index within the animation, [3]
     * reset with them. All four are reset together by setAnim.
     */
    private int[] frameState = new int[4];
    /**
     * While set, paintAt and paintFrame draw nothing, and overlapsRect reports no overlap for
     * boxes tested through this actor.
     */
    private boolean hidden;
    /**
     * Result of the last profile.advance, true once the current animation has run out. Most state
     * handlers wait on it before moving on, and setAnim clears it.
     */
    public boolean atEnd;
    public short[] imageIds;
    /**
     * When true, inBounds and overlapsRect return false for every test made through this actor.
     */
    private boolean noCollide;
    /**
     * Passed to profile.advance. applyQueuedState overwrites it from column 4 of the new state's
     * row after setAnimWithSpeeds has set it to true.
     */
    private boolean animLoop = true;
    /**
     * Set on an attacker by its victim's checkHit when a hit lands; updateEnemy clears it once the
     * attacker's animation ends.
     */
    public boolean stunned;
    /**
     * Set by checkHit when a hit lands and consumed in the same tick by updatePlayer or
     * updateEnemy, which clear it after the hit reaction. Damage number actors reuse it to mark a
     * critical.
     */
    public boolean wasHit;
    /**
     * Raised when a killed enemy enters the falling state and lowered when a launch hits it while
     * down. States 7, 15 and 16 of the enemy clear it once it reaches 8, and the hero clears it on
     * each tick of state 7.
     */
    public byte hitCount;
    public boolean lastStruck;
    public boolean dirty;
    /**
     * moving, waiterId, moveAnim, speedFactor, targetX and targetY describe a scripted walk
     * started by opcode 40 and stepped in update. waiterId is the spawnIndex of the actor whose
     * script waits for the arrival, or -1 for none. Enemy states 20 and 21 reuse targetX and
     * targetY as a jump target.
     */
    public boolean moving;
    private short waiterId = -1;
    private byte moveAnim;
    public byte speedFactor;
    private short targetX;
    private short targetY;
    /**
     * Current hero. initPlayer copies level, hp and mp from the previous hero before assigning
     * this field, so on a scene change the new actor inherits the old one's values.
     */
    public static Actor player;
    public ItemBag struck = new ItemBag();
    /**
     * Owner of a spawned spark, shot, number or item. showDamage and syncStance read it, integrate
     * never blocks an actor against its own parent, and the hero ignores hits from actors whose
     * parent is the hero.
     */
    public Actor parent;
    /**
     * Actor whose hit was registered by checkHit this tick. updatePlayer and updateEnemy read it
     * for the hit reaction and then set it back to null.
     */
    public Actor attacker;
    /**
     * Set by script opcode 32 on player-side actors. While true, handleInput and tryUseItem ignore
     * keys, moveAi skips think, applyDamage deducts nothing, and a death in state 8 grants no loot
     * or experience.
     */
    public boolean invincible = false;
    /**
     * Direction bits combined in facing. compareSide builds them and callers flip them with XOR;
     * for example facing ^= 0xf turns DIR_LEFT | DIR_UP into DIR_RIGHT | DIR_DOWN.
     */
    public static byte DIR_UP = 1;
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 4;
    public static byte DIR_RIGHT = 8;
    /**
     * Selects the per-type branch in update, onSpawn, onEnter and paint. 34 to 36 go through
     * initPlayer and updatePlayer, 37 to 65 run the enemy AI in updateEnemy, and 1, 2, 6, 8, 67
     * and 70 to 72 are spawned helper objects.
     */
    public int typeId;
    /**
     * Bit 1 mirrors the actor to face left. Bit 4 is set when hp reaches 0. Bit 8 freezes the
     * actor for scripts. Bits 16 and 64 keep it from being painted, and setting either calls
     * refreshActors. Bit 64 also stops update. 0x100 marks a boss. 68 is 64 | 4.
     */
    public int flags = 68;
    /**
     * While positive, checkHit never registers this actor as a victim. updatePlayer counts it down
     * once per tick, and getting up from state 7 sets it to 10.
     */
    public byte invulnTimer;
    /**
     * Starting position from readFrom. The AI treats spawnX and spawnBaseY as home for isNearHome,
     * for walking home and for noticing the player, and opcode 40 moves this home to the walk
     * target.
     */
    public short spawnX;
    public short spawnY;
    public short spawnBaseY;
    /**
     * Record index given to readFrom, used for the four hitBoxData shorts at index * 4. Opcode 40
     * stores it as a waiterId that update looks up in GameEngine.actors. reset keeps every actor
     * whose index is below persistentActorCount.
     */
    public short spawnIndex;
    /**
     * Set of DIR bits for the current movement. applyAnimSpeeds uses it to sign velX and velY,
     * startCharge flips it when the next step is blocked, and integrate uses it to decide which
     * axis an actor collision blocks.
     */
    public int facing;
    public byte faceDir = 1;
    /**
     * Countdown for AI charges and walks (startCharge, aiMode 6). A scripted walk also uses it as
     * a first-tick marker.
     */
    public short stepTimer;
    /**
     * Ticks spent in the current state. update adds one after each tick's per-type routine and
     * applyQueuedState resets it, so a test for 0 means the first tick of a state.
     */
    public short stepCounter;
    /**
     * Next combo attack state of the hero, 9 to 12. It advances after a swing that struck
     * something ends, and returns to 9 on a miss, on being hit, after the combo display times out
     * and after each special move.
     */
    public byte comboIndex;
    /**
     * Shorts read from level data. params[0] is the level that onSpawn passes to setLevel for
     * every enemy type.
     */
    private short[] params;
    /**
     * The box methods fill and return these arrays, so each call overwrites the previous result of
     * the same method. A caller that needs two boxes of one kind at once must copy the first.
     */
    private short[] hitBoxAtCache = new short[4];
    private short[] bodyBoxAtCache = new short[4];
    /**
     * Body box corners relative to the position. Outside iso mode bodyBox multiplies them by 4, so
     * {-1, -1, 1, 1} describes an 8 by 8 box.
     */
    public short[] bodyOffsets = new short[4];
    public short[] bodyBoxCache = new short[4];
    /**
     * Trigger box corners relative to posX and posY. hitBox uses them for starting scripts when
     * the player walks in and for picking up dropped items.
     */
    public short[] hitOffsets = new short[4];
    public short[] hitBoxCache = new short[4];
    /**
     * velX and velY move posX and posY, and velZ moves only baseY. accelY is added to velZ each
     * tick as gravity, knockX is added into velX on each tick that X moves, and knockY is added to
     * the ground step in Y.
     */
    public short velX;
    public short velY;
    public short velZ;
    public short knockX;
    public short accelY;
    public short knockY;
    /**
     * Five bytes per state: [0] animation to play, -1 for none; [1] attack kind read by victims in
     * their hit reaction; [2] 1 lifts the 12 px depth limit on hits and AI reach; [3] AI reach in
     * tens of pixels; [4] 1 to loop the animation, or a sound cue when above 15.
     */
    public byte[] actionTable;
    /**
     * state is the state being played and prevState the one before the last applyQueuedState;
     * noticePlayer checks prevState for state 6.
     */
    public byte state;
    public byte prevState;
    /**
     * Actor named by opcode 76 when a speech dialog opens.
     */
    public static Actor cameraTarget;
    // Per-frame forward speed of the player's combo attacks, indexed by combo step
    public static final byte[][] COMBO_SPEEDS = {{0, 0, 0, 0, 0, 0}, {8, 6, 4, 2, 0, 0}, {4, 3, 2, 0, 0, 0},
            {12, 8, 4, 2, 0, 0, -3, -2}, {-1, 0, 0, 0, 0, 0}, {12, 8, 4, 2, 0, -3, -2}};
    /**
     * rageTimer, while positive, clears struck in the middle of combo swings so they hit more than
     * once; state 21 sets it to 500. healTimer counts ticks toward the next MP regeneration in
     * updatePlayer.
     */
    public short rageTimer = 0;
    public int healTimer = 0;
    /**
     * Gold amount bounds used as entries 6 and 7 of the loot tables.
     */
    public static short VAL_50 = 50;
    public static short VAL_200 = 200;
    public static short VAL_100 = 100;
    public static short VAL_300 = 300;
    public static short VAL_333 = 333;
    public static short VAL_666 = 666;
    public static short VAL_555 = 555;
    public static short VAL_999 = 999;
    /**
     * Loot table indexed by rollLoot. Entries 0 to 3 are item ids, entries 4 and 5 are
     * passed to itemsInRange, and entries 6 and 7 bound the amount for items of sprite type 9. For
     * example, LOOT_J gives 333 to 666.
     */
    public static final short[] LOOT_A = {30, 30, 30, 30, 1, 40, VAL_50, VAL_200};
    public static final short[] LOOT_B = {30, 30, 30, 30, 1, 40, VAL_50, VAL_200};
    public static final short[] LOOT_C = {30, 30, 30, 30, 1, 40, VAL_50, VAL_200};
    public static final short[] LOOT_D = {30, 30, 30, 30, 1, 40, VAL_100, VAL_300};
    public static final short[] LOOT_E = {30, 30, 30, 30, 1, 40, VAL_100, VAL_300};
    public static final short[] LOOT_F = {30, 30, 30, 30, 1, 40, VAL_100, VAL_300};
    public static final short[] LOOT_G = {30, 30, 30, 30, 1, 40, VAL_100, VAL_300};
    public static final short[] LOOT_H = {30, 30, 30, 30, 1, 40, 10, VAL_100};
    public static final short[] LOOT_I = {30, 30, 30, 30, 1, 40, 10, VAL_100};
    public static final short[] LOOT_J = {30, 30, 30, 30, 1, 40, VAL_333, VAL_666};
    public static final short[] LOOT_K = {30, 30, 30, 30, 1, 40, VAL_333, VAL_666};
    public static final short[] LOOT_L = {30, 30, 30, 30, 1, 40, VAL_555, VAL_999};
    public static final short[] LOOT_M = {30, 30, 30, 30, 1, 40, VAL_555, VAL_999};
    /**
     * Action tables laid out as described for actionTable, assigned by typeId in onSpawn:
     * ACTION_A, ACTION_B and ACTION_C go to enemy types and ACTION_D to the hero.
     */
    public static final byte[] ACTION_C = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 7, -1, -1, -1, -1, 8,
            -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 3, 0, -1,
            6, -1, 4, 0, -1, 6, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 2, -1, 6, -1, 5, -1, -1, -1,
            -1, 6, -1, -1, -1, -1, 7, -1, -1, -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final byte[] ACTION_A = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1,
            12, 68, 4, 0, -1, 12, 68, 3, 0, -1, 12, -1, 3, 1, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final byte[] ACTION_B = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1,
            12, 68, 3, 0, -1, 12, -1, 3, 1, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Not final, and updatePlayer writes column 1 of the rows for states 18, 19 and 20 at their
     * first tick, so victims reading attacker.actionTable see the kind set there.
     */
    public static byte[] ACTION_D = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1,
            -1, -1, -1, 9, -1, -1, -1, -1, 12, -1, -1, -1, -1, 11, -1, -1, -1, -1, 13, -1, -1, -1, -1, 3, 0, -1, -1,
            -1, 4, 0, -1, -1, -1, 5, 2, -1, -1, -1, 6, 1, -1, -1, -1, 3, 2, -1, -1, -1, 4, 2, -1, -1, -1, 7, -1, -1,
            -1, -1, 8, -1, -1, -1, -1, 14, 0, -1, -1, -1, 15, 1, -1, -1, -1, 16, 3, -1, -1, 1, 17, 1, -1, -1, 1, 15, 3,
            -1, -1, -1};
    /**
     * Pending state for applyQueuedState; -1 means nothing is queued.
     */
    public byte queuedState = state;
    /**
     * force argument passed to setAnimWithSpeeds when the queued state is applied.
     */
    public boolean queuedFlag;
    /**
     * Attack state last picked by pickAttack. It stays -1 until the first pick, and startWalkHome
     * does nothing while it is -1.
     */
    public byte attackIndex = -1;
    /**
     * AI phase read by think: 0 guards home, 1 has noticed the player, 2 chooses a move, 3 waits
     * for its attack to end, 5 walks home, and 6 runs a timed charge.
     */
    public byte aiMode;
    /**
     * For actors other than the hero, setLevel derives hpMax, mpMax and attackPower from level.
     * The hero's values come from GameEngine.updatePlayerStats and the level-up code.
     */
    public int level = 1;
    public int hp = 0;
    public int hpMax = 1;
    public int mp = 0;
    public int mpMax = 1;
    public int attackPower = 0;
    /**
     * scriptIndex selects an entry list in GameEngine.scripts and scriptPos the entry to run.
     * scriptRunning is false when no script is active, and scriptWaiting makes executeOp do
     * nothing until advanceScript or continueScript clears it.
     */
    public int scriptIndex = -1;
    public int scriptPos = -1;
    public boolean scriptRunning = false;
    public boolean scriptWaiting;
    /**
     * Return points pushed by opcode 10 as {script index, next entry} and restored by popScript.
     */
    public Stack scriptStack = new Stack();
    /**
     * Tick counter for the wait opcode 0, cleared when the wait is over.
     */
    public short scriptCounter;
    /**
     * Whether the player stood inside the trigger box on the last check, so stepScript starts the
     * script on entry only and not on every tick inside.
     */
    public boolean inRange;
    /**
     * An attacker with this set never adds victims to its struck list, so the one-hit-per-swing
     * guard in checkHit does not stop it.
     */
    public boolean untouchable = false;
    /**
     * When true, this actor's hits land without the depth check of closeInY or column 2 of its
     * action row.
     */
    public boolean attacking = false;
    public short[] lootTable;
    /**
     * rollLoot expands these into a 100-slot pool: 50 slots for entry 0, 15 for 1, 25 for 2 and 10
     * for 3. The first four sum to 100, so the final weight of 0 gets no slots.
     */
    public static final byte[] LOOT_WEIGHTS = {50, 15, 25, 10, 0};
    /**
     * Built on the first call of rollLoot and then shared by every actor.
     */
    public static byte[] randomPool;
    /**
     * Array created by spawnChild; the parent and the child hold the same array object.
     */
    public int[] extraData = null;

    /**
     * Loads the profile and copies its image id list into a new array owned by this actor, so
     * writes to imageIds, such as the one in updateDamageNumber, leave the profile's list
     * unchanged.
     */
    public final void loadImageIds(int id) {
        GameEngine.loadProfile(id);
        TileSet loaded = GameEngine.profiles[id];
        imageIds = new short[loaded.imageIds.length];
        for (int i = 0; i < loaded.imageIds.length; i++) {
            if (imageIds == null) {
                GameEngine.imageRefCounts[loaded.imageIds[i]]++;
            }
            imageIds[i] = (short) loaded.imageIds[i];
        }
    }

    /**
     * Reads one actor record: a skipped short, unsigned type and animation bytes, an int of flags,
     * a direction byte, a parameter count byte, x and y shorts, four trigger box shorts, then the
     * parameter shorts. The read order must match the data exactly.
     */
    public final void readFrom(DataInputStream in, short index) throws Exception {
        spawnIndex = index;
        in.readShort();
        typeId = in.readUnsignedByte();
        // Type 34 in the data is replaced by GameEngine.selectedHeroType, so the hero record loads
        // whichever hero type was selected.
        if (typeId == 34 && GameEngine.selectedHeroType != typeId) {
            typeId = GameEngine.selectedHeroType;
        }
        profile = GameEngine.loadProfile(typeId);
        loadImageIds(typeId);
        int animId = in.readUnsignedByte();
        flags = in.readInt();
        // Actors with the boss bit 0x100 join GameEngine.bossList, which checkHit uses to keep
        // only the latest struck boss marked.
        if ((flags & 0x100) != 0) {
            GameEngine.bossList.add(this);
        }
        byte dir;
        // A direction byte of 10 leaves faceDir at its default of 1.
        if ((dir = in.readByte()) != 10) {
            faceDir = dir;
        }
        // The stored byte is halved to get the number of shorts that follow; for example a byte of
        // 8 gives 4 parameters.
        int paramCount = in.readByte() >> 1;
        posX = in.readShort();
        spawnX = (short) posX;
        posY = in.readShort();
        spawnY = (short) posY;
        baseY = posY;
        spawnBaseY = (short) baseY;
        // The trigger box is kept in the shared hitBoxData slot for this index and then copied
        // into hitOffsets further down.
        GameEngine.hitBoxData[index * 4] = in.readShort();
        GameEngine.hitBoxData[index * 4 + 1] = in.readShort();
        GameEngine.hitBoxData[index * 4 + 2] = in.readShort();
        GameEngine.hitBoxData[index * 4 + 3] = in.readShort();
        params = new short[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = in.readShort();
        }
        System.arraycopy(GameEngine.hitBoxData, index << 2, hitOffsets, 0, 4);
        setAnim(animId, true, true);
        // Solid profiles (flag 2) get body offsets {0, 0, 1, 1}, a 4 by 4 px box outside iso mode,
        // which integrate tests against other actors.
        if ((profile.flags & 2) != 0) {
            bodyOffsets[0] = 0;
            bodyOffsets[1] = 0;
            bodyOffsets[2] = 1;
            bodyOffsets[3] = 1;
        }
        // Starts at state 0 with level 1. onSpawn later applies the real level from params[0] for
        // enemy types.
        state = 0;
        setLevel(1);
    }

    /**
     * Builds an actor from code rather than level data and returns this, so calls can be chained
     * as opcode 24 does with new Actor().create. With id -1 the spawnIndex is -1, and integrate's
     * collision probe skips such actors.
     */
    public final Actor create(int id, int type, int animId) {
        spawnIndex = (short) id;
        this.typeId = type;
        profile = GameEngine.loadProfile(type);
        loadImageIds(type);
        params = new short[]{-1, -1, -1, -1};
        hitOffsets = new short[]{-1, -1, -1, -1};
        setAnim(animId, true, true);
        if ((profile.flags & 2) != 0) {
            bodyOffsets[0] = 0;
            bodyOffsets[1] = 0;
            bodyOffsets[2] = 1;
            bodyOffsets[3] = 1;
        }
        prevState = 0;
        state = 0;
        setLevel(1);
        return this;
    }

    public final void reset() {
        // Actors with an index below persistentActorCount keep all their data and are only hidden
        // (16) and marked dead (4), for a total of 20.
        if (spawnIndex < GameEngine.persistentActorCount && spawnIndex >= 0) {
            flags = 20;
            return;
        }
        actionTable = null;
        prevState = 0;
        state = 0;
        attacker = null;
        stunned = false;
        wasHit = false;
        for (int i = 0; i < hitOffsets.length; i++) {
            hitOffsets[i] = 0;
            hitBoxCache[i] = 0;
            bodyOffsets[i] = 0;
            bodyBoxCache[i] = 0;
        }
        spawnIndex = 0;
        stepTimer = 0;
        stepCounter = 0;
        typeId = 0;
        knockX = 0;
        accelY = 0;
        knockY = 0;
        facing = 0;
        // 84 is 64 | 16 | 4: not updated, not painted and dead, until onEnter or startIdle clears
        // those bits.
        flags = 84;
        parent = null;
        faceDir = 1;
        spawnX = 0;
        spawnY = 0;
        spawnBaseY = 0;
        params = null;
        comboIndex = 0;
        atEnd = false;
        resetFrameState();
        profile = null;
        imageIds = null;
        animLoop = true;
        noCollide = false;
        posX = 0;
        posY = 0;
        baseY = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
    }

    /**
     * True when any bit of the mask is set; for example hasFlag(80) is true when either 16 or 64
     * is set.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears the whole mask at once. refreshActors also runs when a cleared mask contains
     * 16 or 64, so showing an actor refreshes the list as hiding it does.
     */
    public final void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
        if ((flag & 0x10) != 0 || (flag & 0x40) != 0) {
            GameEngine.refreshActors();
        }
    }

    /**
     * Reads one cell of the action table, whose rows are five bytes long.
     */
    private int actionValue(int index, int column) {
        return actionTable[index * 5 + column];
    }

    /**
     * Returns the direction from this actor toward other, counting ties as left and up. For
     * example this at (100, 50) and other at (60, 80) gives DIR_LEFT | DIR_DOWN.
     */
    private byte compareSide(Actor other) {
        byte side = 0;
        if (posX >= other.posX) {
            side = DIR_LEFT;
        } else if (posX < other.posX) {
            side = DIR_RIGHT;
        }
        if (posY >= other.posY) {
            side |= DIR_UP;
        } else if (posY < other.posY) {
            side |= DIR_DOWN;
        }
        return side;
    }

    /**
     * Sets the hero's action table and body box, then either starts a fresh game or carries stats
     * across a scene change or a loaded save. In every case it ends by clearing the transition
     * flags and the entry point.
     */
    private void initPlayer() {
        actionTable = ACTION_D;
        comboIndex = 9;
        setState((byte) 0);
        bodyOffsets[0] = -1;
        bodyOffsets[1] = -1;
        bodyOffsets[2] = 1;
        bodyOffsets[3] = 1;
        GameEngine.comboCount = 0;
        // Fresh start: inventory, quests and skills are reset, starter items are added, and hp and
        // mp are filled after updatePlayerStats sets the maxima.
        if (!GameEngine.changingMap && !GameEngine.changingScene && !GameEngine.loadingSave) {
            player = this;
            GameEngine.resetInventory();
            GameEngine.resetQuestLog();
            GameEngine.resetSkills();
            GameEngine.addItem(1, 1, true);
            GameEngine.addItem(13, 1, true);
            GameEngine.addItem(25, 1, true);
            GameEngine.addItem(0, 10, false);
            level = 1;
            GameEngine.updatePlayerStats();
            refillHp();
            refillMp();
        } else {
            if (GameEngine.entryX != -1) {
                this.posX = GameEngine.entryX;
                posY = GameEngine.entryY;
                baseY = posY;
            }
            if (GameEngine.loadingSave) {
                level = GameEngine.savedLevel;
                hp = GameEngine.savedHp;
                mp = GameEngine.savedMp;
                mpMax = GameEngine.savedMpMax;
                hpMax = GameEngine.savedHpMax;
            } else {
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                mpMax = player.mpMax;
                hpMax = player.hpMax;
            }
            // entryFlip decides whether the hero enters mirrored to face left.
            setFlag(1, GameEngine.entryFlip);
            if (GameEngine.changingMap) {
                GameEngine.maxCombo = 0;
            }
            player = this;
        }
        GameEngine.changingScene = false;
        GameEngine.changingMap = false;
        GameEngine.entryX = -1;
        GameEngine.entryY = -1;
    }

    public final void handleInput(boolean force) {
        // The expression reads as (!force && a dialog is open) || dead, so a dead hero ignores
        // input even with force set.
        if (!force && GameEngine.getInstance().getActiveDialog() != null || hasFlag(4)) {
            return;
        }
        if (invincible) {
            return;
        }
        // Horizontal keys set the facing bit and the mirror flag, take the speeds of animation row
        // 1, and start animation 1 only if it is not already playing.
        if (GameEngine.isKeyDown(1)) {
            facing &= ~DIR_RIGHT;
            facing |= DIR_LEFT;
            setFlag(1, true);
            applyAnimSpeeds(1);
            setAnim(1, false, true);
        } else if (GameEngine.isKeyDown(2)) {
            facing &= ~DIR_LEFT;
            facing |= DIR_RIGHT;
            setFlag(1, false);
            applyAnimSpeeds(1);
            setAnim(1, false, true);
        }
        // Vertical keys take the speeds of animation row 2; applyAnimSpeeds negates velY when
        // DIR_UP is set.
        if (GameEngine.isKeyDown(4)) {
            facing &= ~DIR_DOWN;
            facing |= DIR_UP;
            applyAnimSpeeds(2);
            setAnim(1, false, true);
        } else if (GameEngine.isKeyDown(8)) {
            facing &= ~DIR_UP;
            facing |= DIR_DOWN;
            applyAnimSpeeds(2);
            setAnim(1, false, true);
        }
        // Releasing a key stops that axis; when the other axis is also still, facing is cleared
        // and idle is queued.
        if (GameEngine.isKeyReleased(4)) {
            facing &= ~DIR_UP;
            velY = 0;
            if (velX == 0) {
                facing = 0;
                queueState((byte) 0, true);
            }
        }
        if (GameEngine.isKeyReleased(8)) {
            facing &= ~DIR_DOWN;
            velY = 0;
            if (velX == 0) {
                facing = 0;
                queueState((byte) 0, true);
            }
        }
        if (GameEngine.isKeyReleased(1)) {
            facing &= ~DIR_LEFT;
            velX = 0;
            if (velY == 0) {
                facing = 0;
                queueState((byte) 0, true);
            }
        }
        if (GameEngine.isKeyReleased(2)) {
            facing &= ~DIR_RIGHT;
            velX = 0;
            if (velY == 0) {
                facing = 0;
                queueState((byte) 0, true);
            }
        }
        // The attack key queues the combo state held in comboIndex and ends the call. While it is
        // held during inputLocked, neither an attack nor an item use happens.
        if (GameEngine.isKeyDown(16)) {
            if (!GameEngine.inputLocked) {
                setState(comboIndex);
                return;
            }
        } else {
            tryUseItem();
        }
    }

    /**
     * Checks the skill keys first, and the first one pressed is used. The two item keys call
     * clearKeys before the item is used, so the same press is not seen again.
     */
    private void tryUseItem() {
        if (invincible) {
            return;
        }
        if (!GameEngine.inputLocked) {
            if (GameEngine.isKeyPressed(256)) {
                GameEngine.useSkill(256);
                return;
            }
            if (GameEngine.isKeyPressed(512)) {
                GameEngine.useSkill(512);
                return;
            }
            if (GameEngine.isKeyPressed(1024)) {
                GameEngine.useSkill(1024);
                return;
            }
            if (GameEngine.isKeyPressed(2048)) {
                GameEngine.useSkill(2048);
                return;
            }
            if (GameEngine.isKeyPressed(4096)) {
                GameEngine.clearKeys();
                if (GameEngine.items[0].count > 0) {
                    GameEngine.useItem(GameEngine.items[0]);
                    return;
                }
            } else if (GameEngine.isKeyPressed(8192)) {
                GameEngine.clearKeys();
                if (GameEngine.hotkeySlots[1] > 0) {
                    GameEngine.useItem(GameEngine.items[GameEngine.hotkeySlots[1]]);
                }
            }
        }
    }

    /**
     * State 11 always counts as busy; other states are busy only while struck holds a victim.
     */
    private boolean isBusy() {
        if (state == 11) {
            return true;
        }
        // struck lists the actors this actor has struck during the current move. Victims add
        // themselves to it in their own checkHit. It is emptied on each state change and at the
        // multi-hit frames below.
        if (struck.size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick hero logic: timers and regeneration, hit detection and reaction, level-up, the
     * state handlers, then integrate.
     */
    private void updatePlayer() {
        if (rageTimer > 0) {
            rageTimer--;
        }
        // Uses item 0 automatically once hp drops below a third of hpMax; with hpMax 300 that
        // happens at hp 99.
        if (player.hp < player.hpMax / 3 && GameEngine.items[0].count > 0) {
            GameEngine.useItem(GameEngine.items[0]);
        }
        // Regenerates a tenth of mpMax every 101 ticks, clamped to mpMax; with mpMax 50 that adds
        // 5.
        if (++healTimer > 100) {
            player.mp += player.mpMax / 10;
            if (player.mp > player.mpMax) {
                player.mp = player.mpMax;
            }
            healTimer = 0;
        }
        checkHit();
        if (isBusy()) {
            GameEngine.comboDisplayTimer = 0;
            GameEngine.comboDisplay = true;
        }
        // The combo display stays up for 20 ticks after the last busy tick, then the combo starts
        // over at 9.
        if (GameEngine.comboDisplay) {
            GameEngine.comboDisplayTimer++;
            if (GameEngine.comboDisplayTimer > 20) {
                GameEngine.comboDisplay = false;
                comboIndex = 9;
            }
        }
        GameEngine.updateView();
        if (wasHit) {
            // Hits from the hero's own spawned actors are ignored apart from clearing wasHit and
            // attacker.
            if (attacker.parent != this) {
                comboIndex = 9;
                if (attacker.actionTable != null) {
                    // Column 1 of the attacker's current row chooses the reaction: kind 3 launches
                    // (state 5), kind 2 knocks down (3), kind 1 gives hurt 16 and any other kind
                    // hurt 15. A hero already in 3, 4 or 5 is knocked down again, and attackers
                    // without a table always knock down.
                    byte attackKind = attacker.actionTable[attacker.state * 5 + 1];
                    facing = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
                    setFlag(1, !attacker.hasFlag(1));
                    boolean knockedDown = state == 5 || state == 3 || state == 4;
                    if (!knockedDown) {
                        if (attackKind == 3) {
                            setState((byte) 5);
                            velX = 0;
                        } else if (attackKind != 2) {
                            if (attackKind == 1) {
                                setState((byte) 16);
                            } else {
                                setState((byte) 15);
                            }
                        } else {
                            setState((byte) 3);
                        }
                    } else {
                        setState((byte) 3);
                    }
                } else {
                    setState((byte) 3);
                }
                // Damage comes after the state is queued, so checkDeath can replace the queued
                // reaction with the knockdown state 3 on a killing blow.
                applyDamage(attacker, this);
                GameEngine.comboCount = 0;
                stepCounter = 0;
                stepTimer = 0;
                checkDeath();
                if (hasFlag(4)) {
                    setState((byte) 3);
                }
            }
            wasHit = false;
            attacker = null;
            // Installs the queued reaction now rather than next tick, so the state handlers below
            // already see the hurt state.
            applyQueuedState();
        }
        // Checked every tick, so experience from any source raises the level here.
        levelUp();
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        switch (state) {
            case 0:
                handleInput(true);
                break;
            case 1:
            case 2:
                handleInput(true);
                break;
            // Airborne chain: 3 lands into 4, 4 lands into 7 (lying down), and the launch state 5
            // lands into 4. Landing means baseY reached posY while velZ is positive, so the actor
            // is falling.
            case 3:
                if (baseY >= posY && velZ > 0) {
                    baseY = posY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (baseY >= posY && velZ >= 0) {
                    baseY = posY;
                    setState((byte) 7);
                }
                break;
            case 5:
                if (baseY >= posY && velZ >= 0) {
                    baseY = posY;
                    setState((byte) 4);
                }
                break;
            case 6:
                if (atEnd) {
                    setState((byte) 0);
                }
                break;
            // At the end of lying down, a dead hero goes to 8, whose end sets gameOver, and a
            // living one gets up through 6.
            case 7:
                hitCount = 0;
                if (atEnd) {
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    // Getting up grants 10 ticks in which checkHit ignores hits.
                    invulnTimer = 10;
                    setState((byte) 6);
                }
                break;
            case 8:
                if (atEnd) {
                    GameEngine.gameOver = true;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // First tick of a combo swing sets the freeze given to victims: 4 for state 12,
                // which also spawns an effect, 2 for state 11 and 1 for the rest.
                if (stepCounter == 0) {
                    if (state == 12) {
                        GameEngine.addEffect(100, 15, 2, 80, hasFlag(1));
                        hitStop = 4;
                    } else if (state == 11) {
                        hitStop = 2;
                    } else {
                        hitStop = 1;
                    }
                }
                if (state == 12) {
                    if (struck.size != 0 || stepCounter == 5) {
                        GameEngine.addEffect(10, 15, 2, 80, hasFlag(1));
                    }
                    if (stepCounter == 3) {
                        GameEngine.playSound(8, 0);
                    }
                }
                // In rage, emptying the struck list mid-swing lets the same swing strike each victim
                // again.
                if (rageTimer > 0) {
                    if (state == 9) {
                        if (stepCounter == 4) {
                            struck.clear();
                        }
                    } else if (state == 10) {
                        if (stepCounter == 3) {
                            struck.clear();
                        }
                    } else if (state == 11) {
                        if (stepCounter == 4) {
                            struck.clear();
                        }
                    } else if (state == 12) {
                        if (stepCounter == 5) {
                            struck.clear();
                        }
                        if (stepCounter == 9) {
                            struck.clear();
                        }
                    }
                }
                // Forward speed follows the frame index of the swing. For example comboIndex 10
                // uses row {8, 6, 4, 2, 0, 0}, so frame 2 gives velX 4, or -4 when mirrored. Past
                // the end of the row velX keeps its last value.
                if (getFrameIndex() < COMBO_SPEEDS[comboIndex - 9].length) {
                    velX = COMBO_SPEEDS[comboIndex - 9][getFrameIndex()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // A swing that struck something chains: at its end comboIndex moves on, wrapping
                // from 12 back to 9, and handleInput runs in the same tick so a held attack key
                // queues the next swing at once.
                if (isBusy()) {
                    if (atEnd) {
                        if (comboIndex + 1 > 12) {
                            comboIndex = 9;
                        } else {
                            comboIndex++;
                        }
                        setState((byte) 0);
                        handleInput(true);
                        break;
                    }
                    // Past animation 1 of a hitting swing, items and skills may cut in, and a
                    // queued state that differs from the current one adds 2 to hitEffectCounter.
                    if (getAnim() > 1) {
                        tryUseItem();
                        if (queuedState != state) {
                            GameEngine.hitEffectCounter += 2;
                        }
                    }
                    break;
                }
                // A swing that struck nothing resets the combo to 9 when it ends.
                if (atEnd) {
                    comboIndex = 9;
                    setState((byte) 0);
                    handleInput(true);
                }
                tryUseItem();
                break;
            case 15:
            case 16:
                if (atEnd) {
                    setState((byte) 0);
                }
                break;
            case 17:
                if (stepCounter == 0) {
                    hitStop = 5;
                    attacking = true;
                    GameEngine.addEffect(25, 15, 2, 130, hasFlag(1));
                }
                if (stepCounter == 12) {
                    GameEngine.playSound(6, 0);
                }
                GameEngine.hitEffectCounter++;
                if (atEnd) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            // Two-hit move. Its first tick makes victims react as kind 1. If nothing was struck by
            // tick 7 the move ends early; otherwise tick 8 starts the second hit with a cleared
            // struck list.
            case 18:
                if (stepCounter == 0) {
                    actionTable[state * 5 + 1] = 1;
                    hitStop = 2;
                    GameEngine.addEffect(16, 10, 2, 40, hasFlag(1));
                }
                if (stepCounter == 7 && struck.size == 0) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                if (stepCounter == 8) {
                    GameEngine.addEffect(20, 10, 2, 40, hasFlag(1));
                    hitStop = 2;
                    attacking = true;
                    struck.clear();
                    GameEngine.playSound(8, 0);
                }
                if (atEnd) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            // Multi-hit launch lasting 49 ticks. struck is cleared on ticks 5, 11, 17 and so on up
            // to 47, so one victim can be hit again every 6 ticks, and each hit reacts as kind 3.
            case 19:
                if (stepCounter == 0) {
                    GameEngine.addEffect(100, 10, 2, 40, hasFlag(1));
                    actionTable[state * 5 + 1] = 3;
                    hitStop = 2;
                    attacking = true;
                }
                if (stepCounter % 6 == 5) {
                    GameEngine.playSound(5, 0);
                    struck.clear();
                }
                GameEngine.hitEffectCounter++;
                if (stepCounter == 47) {
                    GameEngine.addEffect(5, 10, 2, 40, hasFlag(1));
                }
                if (stepCounter > 48) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            // Faster multi-hit of kind 3: struck is cleared on ticks 2, 5, 8 and so on, so a
            // victim can be hit every 3 ticks until the move ends after tick 35.
            case 20:
                if (stepCounter == 0) {
                    actionTable[state * 5 + 1] = 3;
                    hitStop = 1;
                    attacking = true;
                }
                if (stepCounter % 3 == 2) {
                    GameEngine.playSound(5, 0);
                    struck.clear();
                }
                if (stepCounter > 35) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            // Rewrites rageTimer to 500 on every tick of this state, so the 500-tick countdown
            // starts once the state ends.
            case 21:
                rageTimer = 500;
                if (stepCounter == 0) {
                    attacking = true;
                    GameEngine.hitEffectCounter++;
                }
                if (atEnd) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            // Dash strike. For ticks 0 to 6 velX equals the tick number, for ticks 7 to 11 it is
            // 130 - 10 * tick (60, 50, 40, 30, 20), and from tick 12 on the hero stands still
            // while struck is cleared every other tick. updateEnemy freezes victims hit during
            // ticks 8 to 11 for 15 ticks.
            case 22:
                if (stepCounter < 7) {
                    if (hasFlag(1)) {
                        velX = (short) -stepCounter;
                    } else {
                        velX = stepCounter;
                    }
                } else if (stepCounter < 12) {
                    if (stepCounter == 8) {
                        GameEngine.playSound(8, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - stepCounter * 10);
                    } else {
                        velX = (short) (130 - stepCounter * 10);
                    }
                } else {
                    if (stepCounter % 2 == 0) {
                        struck.clear();
                    }
                    velX = 0;
                }
                if (stepCounter == 0) {
                    hitStop = 1;
                    attacking = true;
                    GameEngine.hitEffectCounter++;
                }
                if (atEnd) {
                    attacking = false;
                    comboIndex = 9;
                    setState((byte) 0);
                }
                break;
            default:
                if (atEnd) {
                    setState((byte) 0);
                }
                break;
        }
        integrate();
    }

    /**
     * Spawns a helper of the given type next to owner with its level, position and home set from
     * the arguments. onEnter runs before parent is assigned here.
     */
    private static void spawnEffect(Actor owner, int type, int variant, int x, int y) {
        Actor effect;
        (effect = GameEngine.spawnActor(type, variant, false, owner)).level = owner.level;
        effect.posX = x;
        effect.baseY = y;
        effect.posY = y;
        effect.spawnX = (short) x;
        effect.spawnY = (short) y;
        effect.spawnBaseY = (short) y;
        effect.onEnter();
        effect.parent = owner;
    }

    /**
     * Per-tick enemy logic: hit detection, hit reaction with hit-stop, then moveAi, which runs the
     * AI, the state handlers and integrate.
     */
    private void updateEnemy() {
        checkHit();
        if (stunned && atEnd) {
            stunned = false;
        }
        if (wasHit) {
            // Attackers without an action table hit as kind 1.
            byte attackKind = attacker.actionTable != null ? attacker.actionTable[attacker.state * 5 + 1] : 1;
            // True when either hurt row (15 or 16) has no animation. Such enemies only react to
            // hits while already down, and otherwise keep doing what they were doing.
            boolean noHurtAnim = actionValue(15, 0) == -1 || actionValue(16, 0) == -1;
            facing = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
            setFlag(1, attacker.posX < posX);
            applyDamage(attacker, this);
            checkDeath();
            boolean knockedDown = state == 5 || state == 3 || state == 4;
            // On a killing blow, an enemy without a knockdown animation in row 3 goes straight to
            // lying down (7); otherwise it is knocked into the air and hitCount goes up.
            if (hasFlag(4)) {
                if (actionValue(3, 0) == -1) {
                    GameEngine.playSound(8, 0);
                    setState((byte) 7);
                } else {
                    hitCount++;
                    setState((byte) 3);
                }
            } else if (attackKind == 2) {
                if (noHurtAnim) {
                    if (knockedDown) {
                        setState((byte) 3);
                    }
                } else if (knockedDown) {
                    setState((byte) 3);
                } else if (animSpeeds(actionValue(3, 0))[2] == 0) {
                    setState((byte) 16);
                } else {
                    setState((byte) 3);
                }
            } else if (attackKind == 3) {
                if (noHurtAnim) {
                    if (knockedDown) {
                        if (hitCount > 0) {
                            hitCount--;
                        }
                        setState((byte) 5);
                    } else if (actionValue(5, 0) != -1 && animSpeeds(actionValue(5, 0))[2] != 0) {
                        setState((byte) 5);
                    }
                } else if (animSpeeds(actionValue(5, 0))[2] == 0) {
                    setState((byte) 16);
                } else {
                    setState((byte) 5);
                }
            } else if (attackKind == 0) {
                if (noHurtAnim) {
                    if (knockedDown) {
                        setState((byte) 3);
                    }
                } else if (knockedDown) {
                    setState((byte) 3);
                } else {
                    setState((byte) 15);
                }
            } else if (attackKind == 1) {
                if (noHurtAnim) {
                    if (knockedDown) {
                        setState((byte) 3);
                    }
                } else if (knockedDown) {
                    setState((byte) 3);
                } else {
                    setState((byte) 16);
                }
            } else if (attackKind == 4) {
                if (noHurtAnim) {
                    if (knockedDown) {
                        setState((byte) 3);
                    }
                } else {
                    setState((byte) 17);
                    if (velX < 0) {
                        knockX = -3;
                    } else {
                        knockX = 3;
                    }
                }
            } else if (noHurtAnim) {
                if (knockedDown) {
                    setState((byte) 3);
                }
            } else if (knockedDown) {
                setState((byte) 3);
            } else {
                setState((byte) 15);
            }
            // Hit-stop: the victim freezes for the attacker's hitStop ticks, and the attacker
            // for at least as long. For example, player state 12 freezes both for 4 ticks.
            if (attacker != null) {
                if (attacker.state == 22) {
                    if (attacker.stepCounter > 7 && attacker.stepCounter < 12) {
                        freezeTicks = 15;
                    } else if (attacker.hitStop > 0) {
                        freezeTicks = attacker.hitStop;
                        if (attacker.freezeTicks < attacker.hitStop) {
                            attacker.freezeTicks = attacker.hitStop;
                        }
                    }
                } else if (attacker.hitStop > 0) {
                    freezeTicks = attacker.hitStop;
                    if (attacker.freezeTicks < attacker.hitStop) {
                        attacker.freezeTicks = attacker.hitStop;
                    }
                }
            }
            wasHit = false;
            attacker = null;
            applyQueuedState();
        }
        moveAi();
    }

    /**
     * Marks the actor dead and queues the knockdown state 3.
     */
    public final void startHurt() {
        setFlag(4, true);
        setState((byte) 3);
    }

    /**
     * Queues idle, clears 84 (64 | 16 | 4) so the actor is updated, painted and alive again, and
     * refills hp and mp.
     */
    public final void startIdle() {
        setState((byte) 0);
        setFlag(84, false);
        refillHp();
        refillMp();
    }

    /**
     * Spawns a hit spark, type 1 variant 7, drawn at y with its ground at groundY. onEnter on type
     * 1 runs syncStance, which reads the spark's parent.
     */
    private static Actor spawnSpark(Actor owner, int x, int y, int groundY) {
        Actor shot;
        (shot = GameEngine.spawnActor(1, 7, false, owner)).posX = x;
        shot.baseY = y;
        shot.posY = groundY;
        shot.onEnter();
        return shot;
    }

    /**
     * Turns the spark to face its parent and chooses its animation from the state of whoever hit
     * the parent: the hero's states 9, 10, 11, 12, 17, 18 and 21 map to animations 0 to 6, and
     * anything else to 7. If the parent has no attacker the animation is left as it is.
     */
    private void syncStance() {
        facing |= parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        setFlag(1, !parent.hasFlag(1));
        if (parent.attacker != null) {
            byte parentStance = parent.attacker.state;
            if (parent.attacker == player) {
                if (parentStance == 9) {
                    setAnimWithSpeeds(0, true);
                } else if (parentStance == 10) {
                    setAnimWithSpeeds(1, true);
                } else if (parentStance == 11) {
                    setAnimWithSpeeds(2, true);
                } else if (parentStance == 12) {
                    setAnimWithSpeeds(3, true);
                } else if (parentStance == 17) {
                    setAnimWithSpeeds(4, true);
                } else if (parentStance == 18) {
                    setAnimWithSpeeds(5, true);
                } else if (parentStance == 21) {
                    setAnimWithSpeeds(6, true);
                } else {
                    setAnimWithSpeeds(7, true);
                }
            } else {
                setAnimWithSpeeds(7, true);
            }
        }
    }

    private void clearEffect() {
        if (atEnd) {
            setFlag(68, true);
        }
    }

    /**
     * Shows a damage number: hp holds the amount and wasHit marks a critical. It is placed at
     * its parent, except for player-side parents whose body box reaches beyond 80 px, where it
     * appears 30 px in front of the player.
     */
    private static Actor showDamage(Actor owner, int amount, boolean critical) {
        Actor number;
        (number = GameEngine.spawnActor(2, 0, false, owner)).hp = amount;
        number.wasHit = critical;
        number.onEnter();
        // relX and relY are the distances of the first and third body box values of the parent's
        // current frame; both are made positive before they are compared with 80.
        int relX = number.parent.bodyBoxValue(0, false);
        int relY = number.parent.bodyBoxValue(2, false);
        if (relX < 0) {
            relX = -relX;
        }
        if (relY < 0) {
            relY = -relY;
        }
        if (relX <= 80 && relY <= 80 || (number.parent.profile.flags & 4) == 0) {
            number.copyPosFrom(number.parent);
        } else {
            number.copyPosFrom(player);
            if (player.hasFlag(1)) {
                number.posX -= 30;
            } else {
                number.posX += 30;
            }
        }
        number.facing |= number.parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        number.setFlag(1, number.parent.hasFlag(1));
        // Raises the number above its ground; a parent standing at posY 200 gives posY 210 and
        // baseY 164. The spark is spawned at that drawn height.
        number.posY += 10;
        number.baseY = number.posY - 46;
        number.setAnimWithSpeeds(number.getAnim(), true);
        spawnSpark(number.parent, number.posX, number.baseY, number.posY);
        return number;
    }

    /**
     * A damage number plays animation 0 for 2 ticks, then animation 1 with the second digit image
     * for 6 ticks, and then removes itself.
     */
    private void updateDamageNumber() {
        switch (getAnim()) {
            case 0:
                if (stepCounter == 2) {
                    setAnimWithSpeeds(1, true);
                    stepCounter = 0;
                }
                break;
            case 1:
                // paint draws the digits from image imageIds[0], so this switches to the second
                // image.
                imageIds[0] = imageIds[1];
                if (stepCounter == 6) {
                    setFlag(68, true);
                    stepCounter = 0;
                }
                break;
            default:
                break;
        }
        integrate();
    }

    /**
     * Stores the entry point and target for initPlayer and switches the engine to the end, a
     * dungeon load or a scene load.
     */
    private static void openScene(boolean prepareOnly, boolean isDungeon, short dungeonId, short targetMap, int entryX,
            int entryY, boolean entryFlip) {
        GameEngine.entryX = entryX;
        GameEngine.entryY = entryY;
        GameEngine.targetMap = targetMap;
        GameEngine.targetDungeon = dungeonId;
        GameEngine.entryFlip = entryFlip;
        GameEngine.clearKeys();
        // The state flag starts at 4, adds 1 for a prepare-only change and 2 for a dungeon; both
        // together give 7.
        int flag = 4;
        if (prepareOnly) {
            flag = 5;
        }
        if (isDungeon) {
            flag |= 2;
        }
        // Dungeon ids of 5 and above stop the game loop and go to the end state instead of
        // loading.
        if (dungeonId >= 5) {
            GameEngine.setRunning(false);
            GameEngine.getInstance().changeState(GameEngine.STATE_END, flag, null);
            return;
        }
        // Entering another dungeon marks a map change, which makes initPlayer reset maxCombo. A
        // negative id or the current dungeon sets currentMap and loads the scene.
        if (GameEngine.currentDungeon != dungeonId && dungeonId >= 0) {
            GameEngine.changingMap = true;
            GameEngine.getInstance().changeState(GameEngine.STATE_LOADING, flag, null);
            return;
        }
        GameEngine.currentMap = targetMap;
        GameEngine.changingScene = true;
        GameEngine.getInstance().changeState(GameEngine.STATE_LOADING, flag, null);
    }

    /**
     * Applies the queued state only if its action table row has an animation in column 0.
     * Otherwise the request stays queued and is retried on later calls. stepCounter goes back to 0
     * here, which is why stepCounter == 0 checks mean "first tick of this state". The list of
     * struck actors is emptied so the new move can hit them again.
     */
    private void applyQueuedState() {
        if (queuedState >= 0 && actionTable != null) {
            byte anim;
            if ((anim = actionTable[queuedState * 5 + 0]) >= 0) {
                stepCounter = 0;
                prevState = state;
                state = queuedState;
                setAnimWithSpeeds(anim, queuedFlag);
                struck.clear();
                // Set after setAnimWithSpeeds, which always starts the animation looping, so column
                // 4 decides whether the new state's animation loops.
                animLoop = actionTable[queuedState * 5 + 4] == 1;
                queuedState = -1;
            }
            return;
        }
    }

    /**
     * Ignores negative states and actors without an action table. A later call in the same tick
     * replaces an earlier one, so the last request wins.
     */
    private void queueState(byte next, boolean restart) {
        if (next >= 0 && actionTable != null) {
            this.queuedState = next;
            this.queuedFlag = restart;
            return;
        }
    }

    /**
     * Only queues the state. state, stepCounter and the animation change at the next
     * applyQueuedState, so code after this call still sees the old state.
     */
    public final void setState(byte next) {
        queueState(next, true);
    }

    /**
     * setAnim has already made getAnim() equal anim, so the velocities below are applied only when
     * forceSet is true.
     */
    public final void setAnimWithSpeeds(int anim, boolean forceSet) {
        setAnim(anim, forceSet, true);
        if (forceSet || getAnim() != anim) {
            applyAnimSpeeds(anim);
        }
    }

    /**
     * actionData rows hold a mask byte and four speeds; mask bits 1, 2, 4 and 8 choose which of
     * velX, velY, velZ and accelY are set. For example row {3, 6, 2, 0, 0} sets velX 6 and velY 2,
     * which become -6 and -2 when facing is DIR_LEFT | DIR_UP.
     */
    private void applyAnimSpeeds(int anim) {
        byte[] table = profile.actionData;
        int base = anim * 5;
        byte bit;
        if (((bit = table[0 + base]) & 1) != 0) {
            velX = table[1 + base];
            if ((facing & DIR_LEFT) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((bit & 2) != 0) {
            velY = table[2 + base];
        }
        if ((bit & 4) != 0) {
            velZ = table[3 + base];
        }
        if ((bit & 8) != 0) {
            accelY = table[4 + base];
        }
        if ((facing & DIR_UP) != 0 && (bit & 2) != 0) {
            velY = (short) -velY;
        }
        // Any sideways knock ends when a new speed row is applied.
        knockX = 0;
    }

    /**
     * Returns a new array of the four speeds of the row, [0] x, [1] y, [2] height, [3]
     * acceleration, whatever the mask byte says.
     */
    private byte[] animSpeeds(int anim) {
        byte[] table = profile.actionData;
        int base = anim * 5;
        return new byte[]{table[1 + base], table[2 + base], table[3 + base], table[4 + base]};
    }

    /**
     * Looks for one attacker this tick whose current attack box overlaps this actor's body box.
     * Only actors on the other side count, and only within 240 px horizontally and 320 px in
     * depth.
     */
    private void checkHit() {
        for (int i = 0; i < GameEngine.activeActorCount; i++) {
            Actor attacker = GameEngine.activeActors[i];
            // Profile flag 4 marks the player side, and only a player-side actor and an other-side
            // actor can hit each other. A victim also needs profile flag 8 to be hit at all.
            boolean myIsPlayer = (profile.flags & 4) != 0;
            boolean attackerIsPlayer = (attacker.profile.flags & 4) != 0;
            if (attacker != this && invulnTimer <= 0 && (profile.flags & 8) != 0 && myIsPlayer != attackerIsPlayer
                    && withinRange(attacker.posX, attacker.posY, posX, posY, 240, 320)
                    && boxesOverlap(attacker.hitBoxAt(attacker.hasFlag(1)), bodyBoxAt(hasFlag(1)))) {
                // Already struck by this attack: scanning stops for this tick, so one swing lands
                // once on each victim until the attacker's struck list is cleared.
                if (attacker.struck.indexOf(this) != -1) {
                    return;
                }
                // Beyond box overlap, the hit needs the attacker's row to have column 2 set to 1,
                // the two ground lines within 12 px, or the attacker's attacking flag. A hit that
                // is still unprocessed blocks any further one.
                if ((attacker.actionTable != null && attacker.actionValue(attacker.state, 2) == 1
                        || closeInY(attacker) || attacker.attacking) && !wasHit) {
                    wasHit = true;
                    this.attacker = attacker;
                    if (!attacker.untouchable) {
                        attacker.struck.add(this);
                    }
                    // Only the most recently struck boss keeps lastStruck set.
                    if (GameEngine.bossList.indexOf(this) != -1) {
                        for (int n = 0; n < GameEngine.bossList.size; n++) {
                            ((Actor) GameEngine.bossList.elementAt(n)).lastStruck = false;
                        }
                        lastStruck = true;
                    }
                    // Hits by the hero or its spawned actors raise the combo count and restart the
                    // combo sprite's animation, with maxCombo keeping the best count.
                    if (attacker == player || attacker.parent == player) {
                        GameEngine.comboTimer = 0;
                        GameEngine.comboCount++;
                        GameEngine.comboSprite.setAnimWithSpeeds(2, true);
                        if (GameEngine.comboCount > GameEngine.maxCombo) {
                            GameEngine.maxCombo = GameEngine.comboCount;
                        }
                    }
                    attacker.stunned = true;
                    return;
                }
            }
        }
    }

    /**
     * Back to guarding, with the phase timer restarted.
     */
    private void returnToIdle() {
        stepCounter = 0;
        aiMode = 0;
    }

    /**
     * An enemy that has just got up (previous state 6) picks an attack at once; otherwise it waits
     * 10 ticks in phase 1.
     */
    private void noticePlayer() {
        if (prevState == 6) {
            stepCounter = 8;
            pickAttack();
            return;
        }
        stepCounter = 0;
        aiMode = 1;
    }

    /**
     * Only acts after the first pickAttack has set attackIndex.
     */
    private void startWalkHome() {
        if (attackIndex != -1) {
            stepCounter = 0;
            aiMode = 5;
        }
    }

    /**
     * Chooses an attack state among 9 to 12, adding 20 when the table has more than 20 rows. A
     * roll of 20 is rerolled among the first four with a 30 in 100 chance.
     */
    private void pickAttack() {
        aiMode = 2;
        stepCounter = 0;
        attackIndex = 9;
        byte[] attackPool = {9, 10, 11, 12};
        if (actionTable.length / 5 > 20) {
            attackPool = new byte[]{9, 10, 11, 12, 20};
        }
        int tries = 0;
        do {
            attackIndex = attackPool[GameEngine.random(0, attackPool.length - 1)];
            if (attackIndex == 20 && GameEngine.random(0, 99) < 30) {
                attackIndex = attackPool[GameEngine.random(0, 3)];
            }
            // A pick is kept only if its row has an animation. The loop tries at most 42 times; if
            // all fail, attackIndex keeps the last roll.
            if (actionValue(attackIndex, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * Queues and installs the attack in the same tick, then waits in phase 3 until the state
     * returns to idle.
     */
    private void strike() {
        queueState(attackIndex, true);
        aiMode = 3;
        applyQueuedState();
    }

    private void startMoving() {
        stepCounter = 0;
        aiMode = 6;
    }

    /**
     * Within 16 px of home on both axes, measured from the ground line.
     */
    private boolean isNearHome() {
        int dx = posX - spawnX;
        int dy = posY - spawnBaseY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while idle or walking (states 0 to 2), so hurt and attack states are not cut short
     * by the AI.
     */
    private void think() {
        if (state == 0 || state == 1 || state == 2) {
            if (aiMode == 0) {
                // Noticing uses home rather than the current position: the player must be within
                // 220 px across and 320 px in depth of the spawn point.
                if (withinRange(spawnX, spawnBaseY, player.posX, player.posY, 220, 320)) {
                    noticePlayer();
                } else if (!isNearHome()) {
                    startWalkHome();
                }
            } else if (aiMode == 1) {
                if (stepCounter >= 10) {
                    pickAttack();
                }
            } else if (aiMode == 2) {
                int offX = player.posX - this.posX;
                if (offX < 0) {
                    offX = -offX;
                }
                // Reach comes from column 3 in tens of pixels, for example 4 gives 40 px. Depth
                // reach is 12 px unless column 2 is 1, in which case it equals the horizontal
                // reach.
                int reachX = actionValue(attackIndex, 3) * 10;
                int reachY = actionValue(attackIndex, 2) == 1 ? reachX : 12;
                int roll = GameEngine.random(0, 99);
                if (nearTarget(player, reachX, reachY)) {
                    if (roll < 80) {
                        int roll2 = GameEngine.random(0, 99);
                        // When in reach and very close (30 by 12 px), a 20 in 100 roll makes the
                        // enemy back away for 8 ticks: facing starts toward the player and XOR 0xf
                        // reverses both axes.
                        if (nearTarget(player, 30, 12) && roll2 < 20) {
                            facing = compareSide(player);
                            facing ^= 0xf;
                            startCharge(8);
                            stepCounter = 0;
                        } else {
                            strike();
                        }
                    } else {
                        // With the remaining 20 percent in reach, the enemy moves sideways or away
                        // for as many ticks as it needs to cover the horizontal gap at its walking
                        // speed, which is 4 when the walk row has no x speed.
                        facing = compareSide(player);
                        byte[] runSpeed = animSpeeds(actionValue(1, 0));
                        runSpeed[0] = runSpeed[0] == 0 ? 4 : runSpeed[0];
                        if (GameEngine.random(0, 99) < 30) {
                            facing ^= 0xf;
                        }
                        startCharge(offX / runSpeed[0]);
                        startMoving();
                    }
                } else {
                    int roll2 = GameEngine.random(0, 99);
                    if (nearTarget(player, 30, 12) && roll2 < 20) {
                        if (GameEngine.random(0, 99) < 20) {
                            facing ^= 0xf;
                            startCharge(4);
                        } else {
                            startCharge(4);
                        }
                    } else if (roll2 < 90) {
                        facing = compareSide(player);
                        byte speed = animSpeeds(actionValue(1, 0))[0];
                        byte stepSize = speed == 0 ? 4 : speed;
                        // Out of reach it walks toward the player. For example a distance of 120
                        // at speed 4 gives 30 ticks; with a horizontal gap of 40 px or more the
                        // count is divided by a random 2 to 6, and 30 in 100 walks have their
                        // vertical direction flipped.
                        int steps = GameEngine.distance(player.posX, player.posY, this.posX, posY) / stepSize;
                        if (GameEngine.random(0, 99) < 30) {
                            facing ^= DIR_UP | DIR_DOWN;
                        }
                        if (offX < 40) {
                            startCharge(steps);
                        } else {
                            startCharge(steps / GameEngine.random(2, 6));
                        }
                        startMoving();
                    } else {
                        returnToIdle();
                    }
                }
            } else if (aiMode == 3) {
                if (state == 0) {
                    returnToIdle();
                }
            } else if (aiMode == 4) {
                if (state == 0) {
                    returnToIdle();
                }
            } else if (aiMode == 5) {
                if (withinRange(spawnX, spawnBaseY, player.posX, player.posY, 220, 320)) {
                    returnToIdle();
                } else if (!isNearHome()) {
                    if (state != 1) {
                        setState((byte) 1);
                    }
                    byte[] runSpeed = animSpeeds(getAnim());
                    byte runSpeedY = animSpeeds(actionValue(2, 0))[1];
                    if (this.posX > spawnX + runSpeed[0]) {
                        velX = (short) -runSpeed[0];
                    } else if (this.posX < spawnX - runSpeed[0]) {
                        velX = runSpeed[0];
                    } else {
                        velX = 0;
                    }
                    if (posY - runSpeedY > spawnBaseY) {
                        velY = (short) -runSpeedY;
                    } else if (posY + runSpeedY < spawnBaseY) {
                        velY = runSpeedY;
                    } else {
                        velY = 0;
                    }
                } else {
                    setState((byte) 0);
                    stepTimer = 0;
                    returnToIdle();
                }
            } else if (aiMode == 6) {
                stepTimer--;
                if (stepTimer <= 0) {
                    if (nearTarget(player, 10, 10)) {
                        stepTimer++;
                    } else {
                        setState((byte) 0);
                        stepTimer = 0;
                        returnToIdle();
                    }
                }
            }
        }
        // Enemies whose walk row has no x speed never move under the AI; their velocities are
        // zeroed after every think.
        if (animSpeeds(actionValue(1, 0))[0] == 0) {
            velY = 0;
            velX = 0;
        }
    }

    /**
     * Starts a timed walk at 6 px per tick across and 1 px per tick in depth in the direction of
     * facing. Each axis turns around when its next step hits a blocked tile (-1) or the area
     * bounds.
     */
    private void startCharge(int steps) {
        stepTimer = (short) steps;
        setState((byte) 1);
        if ((facing & DIR_LEFT) != 0) {
            velX = -6;
            if ((facing & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((facing & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
        if (collides(posX + velX, posY) == -1 || isPastLeft(posX + velX) || isPastRight(posX + velX)) {
            facing ^= DIR_LEFT | DIR_RIGHT;
            velX = (short) -velX;
        }
        if (collides(posX, posY + velY) == -1 || isAboveTop(posY + velY) || isBelowBottom(posY + velY)) {
            facing ^= DIR_UP | DIR_DOWN;
            velY = (short) -velY;
        }
    }

    private void moveAi() {
        if (!invincible) {
            think();
        }
        // Runs after think, so states queued by the AI are installed only on the next tick's
        // applyQueuedState, except for strike, which installs its attack at once.
        switch (state) {
            case 0:
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 3:
                // While the hero's state 12 is on ticks 4 to 6, a knocked-down enemy is carried
                // sideways: velX is 35 - 2 * stepCounter, 27 on tick 4, in the hero's facing
                // direction, and upward motion is stopped.
                if (player.state == 12 && player.stepCounter > 3 && player.stepCounter < 7) {
                    if (velZ < 0) {
                        velZ = 0;
                    }
                    velX = (short) (35 - (stepCounter << 1));
                    if (player.hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // Knockdown states also end at once when their animation has no vertical speed,
                // since such an actor would never leave the ground.
                if (baseY >= posY && velZ > 0 || animSpeeds(actionValue(state, 0))[2] == 0) {
                    baseY = posY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (baseY >= posY && velZ > 0 || animSpeeds(actionValue(state, 0))[2] == 0) {
                    baseY = posY;
                    stepTimer = 0;
                    stepCounter = 0;
                    GameEngine.playSound(2, GameEngine.sfxChannel);
                    setState((byte) 7);
                }
                break;
            case 5:
                if (baseY >= posY && velZ > 0 || animSpeeds(actionValue(state, 0))[2] == 0) {
                    baseY = posY;
                    stepTimer = 0;
                    stepCounter = 0;
                    GameEngine.playSound(2, GameEngine.sfxChannel);
                    setState((byte) 7);
                }
                break;
            // After getting up, bosses (flag 256) choose an attack straight away.
            case 6:
                if (atEnd) {
                    setState((byte) 0);
                    if (hasFlag(256)) {
                        pickAttack();
                    }
                }
                break;
            // After lying down, a dead enemy goes to 8; a living one turns toward the player and
            // gets up.
            case 7:
                if (atEnd) {
                    if (hitCount >= 8) {
                        hitCount = 0;
                    }
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    if (posX >= player.posX) {
                        setFlag(1, true);
                    } else if (posX < player.posX) {
                        setFlag(1, false);
                    }
                    setState((byte) 6);
                }
                break;
            // At the end of the death state the enemy drops loot and gives experience unless
            // invincible, then stops being updated (flag 64).
            case 8:
                if (atEnd) {
                    if (!invincible) {
                        dropLoot(this);
                        player.onKillReward(expReward());
                        GameEngine.killCounts[typeId]++;
                    }
                    setFlag(64, true);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Column 4 holds the cue here; any value above 15 also means the loop test in
                // applyQueuedState fails, so cued attack animations do not loop. For example 0x35
                // plays sound 5 on tick 3.
                byte soundCue;
                // High nibble: frame to play on, low nibble: sound id
                if ((soundCue = actionTable[state * 5 + 4]) > 15 && stepCounter == (soundCue >> 4 & 0xf)) {
                    GameEngine.playSound(soundCue & 0xf, GameEngine.sfxChannel);
                }
                // Type 37 fires shots of type 71 45 px ahead and 35 px up: on every even tick in
                // states 9 and 10, and once on tick 3 in its other attack states.
                if (typeId == 37) {
                    if (state != 9 && state != 10) {
                        if (stepCounter == 3) {
                            Actor shot = GameEngine.spawnActor(71, 0, true, this);
                            if (hasFlag(1)) {
                                shot.posX = posX - 45;
                            } else {
                                shot.posX = posX + 45;
                            }
                            shot.baseY = baseY - 35;
                            shot.posY = posY;
                        }
                    } else if (stepCounter % 2 == 0) {
                        Actor shot = GameEngine.spawnActor(71, 0, true, this);
                        if (hasFlag(1)) {
                            shot.posX = posX - 45;
                        } else {
                            shot.posX = posX + 45;
                        }
                        shot.baseY = baseY - 35;
                        shot.posY = posY;
                        GameEngine.playSound(3, 2);
                    }
                } else if (typeId == 38) {
                    if ((state == 9 || state == 10) && stepCounter == 1) {
                        Actor shot = GameEngine.spawnActor(70, 0, true, this);
                        if (hasFlag(1)) {
                            shot.posX = posX - 40;
                        } else {
                            shot.posX = posX + 40;
                        }
                        shot.baseY = baseY - 30;
                        shot.posY = posY;
                        GameEngine.playSound(8, 2);
                    }
                } else if (typeId == 39) {
                    if ((state == 9 || state == 10) && stepCounter == 5) {
                        // Ring of nine bursts around the caster
                        for (int i = 0; i < 9; i++) {
                            // Offsets are sin and cos of i * 40 times 80, shifted right by 14,
                            // giving nine points spread around the caster's drawn position.
                            int bx = GameEngine.sin(i * 40) * 80 >> 14;
                            int by = GameEngine.cos(i * 40) * 80 >> 14;
                            spawnEffect(this, 72, 0, posX + bx, baseY + by);
                        }
                        GameEngine.playSound(8, 0);
                    }
                } else if (typeId == 40) {
                    if (state != 10 && state != 9) {
                        if (state == 12) {
                            if (stepCounter == 10) {
                                GameEngine.playSound(5, 1);
                            }
                            attacking = true;
                        }
                    } else {
                        attacking = true;
                        GameEngine.playSound(8, 2);
                    }
                }
                // An attack ends when the enemy lands from a jump, or when its animation ends
                // while it stands on the ground.
                if (baseY >= posY && velZ > 0) {
                    baseY = posY;
                    setState((byte) 0);
                    stepTimer = 0;
                    attacking = false;
                    break;
                }
                if (atEnd && baseY == posY) {
                    setState((byte) 0);
                    stepTimer = 0;
                    attacking = false;
                }
                break;
            }
            case 15:
            case 16:
                // Both counters are reset on every tick of a hurt state, so stepCounter reads 0
                // below.
                stepTimer = 0;
                stepCounter = 0;
                if (hitCount >= 8) {
                    hitCount = 0;
                }
                // During the hero's state 12 the enemy is pushed 25 px per tick (25 minus a
                // stepCounter of 0) in the hero's facing direction for the hero's first 10 ticks.
                if (player.state == 12) {
                    velX = 0;
                    velZ = 0;
                    velY = 0;
                    if (player.stepCounter < 10) {
                        velX = (short) (25 - stepCounter);
                        if (player.hasFlag(1)) {
                            velX = (short) -velX;
                        }
                    }
                    break;
                }
                // After tick 12 of the hero's state 17, the enemy is pulled toward a point 68 px
                // in front of the hero at up to 20 px per tick.
                if (player.state == 17) {
                    velX = 0;
                    velZ = 0;
                    velY = 0;
                    if (player.stepCounter > 12) {
                        int dis = 68;
                        if (player.hasFlag(1)) {
                            dis = -68;
                        }
                        approachTarget(player.posX + dis, player.posY, 20);
                    }
                    break;
                }
                if (atEnd) {
                    setState((byte) 0);
                }
                break;
            case 17:
                // A thrown enemy that stays 20 px inside the 240 px view lands into state 19. One
                // that leaves it bounces back: state 18, an upward velZ of -10, reversed velX and
                // a knock of 2 px per tick.
                if (posX - 20 > GameEngine.cameraX() && posX + 20 < GameEngine.cameraX() + 240) {
                    if (baseY >= posY && velZ > 0) {
                        baseY = posY;
                        GameEngine.playSound(2, GameEngine.sfxChannel);
                        setState((byte) 19);
                    }
                    break;
                }
                GameEngine.playSound(1, GameEngine.sfxChannelAlt);
                setState((byte) 18);
                velZ = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    knockX = -2;
                    break;
                }
                knockX = 2;
                break;
            case 18:
                if (baseY >= posY && velZ > 0) {
                    baseY = posY;
                    knockX = 0;
                    setState((byte) 19);
                }
                break;
            case 19:
                if (baseY >= posY && velZ > 0) {
                    baseY = posY;
                    knockX = 0;
                    setState((byte) 7);
                }
                break;
            case 20:
                // At the end of the wind-up the enemy faces the player and fixes the player's
                // position as the jump target.
                if (atEnd) {
                    setState((byte) 21);
                    setFlag(1, player.posX < posX);
                    targetX = (short) player.posX;
                    targetY = (short) player.posY;
                }
                break;
            case 21: {
                // Splits the distance to the target into steps of at most 8 px, or 14 for bosses;
                // a 160 px gap gives 20 steps and velX 8. accelY grows by 1 on each falling tick,
                // so the descent speeds up.
                int dx = Math.abs(targetX - posX + velX);
                int dy = Math.abs(targetY - posY + velY);
                int maxStep = 8;
                if (hasFlag(256)) {
                    maxStep = 14;
                }
                int step = MathUtil.hypot(dx, dy) / maxStep;
                if (velZ > 0) {
                    accelY++;
                }
                if (baseY >= posY && velZ > 0) {
                    baseY = posY;
                    GameEngine.playSound(1, GameEngine.sfxChannel);
                    setState((byte) 22);
                    break;
                }
                if (step > 0) {
                    velX = (short) ((targetX - posX) / step);
                    velY = (short) ((targetY - posY) / step);
                    int tileY = collides(posX, posY + velY);
                    int tileX = collides(posX + velX, posY);
                    if (tileY == -1) {
                        velY = 0;
                    }
                    if (tileX == -1) {
                        velX = 0;
                    }
                }
                break;
            }
            case 22:
                if (atEnd) {
                    baseY = posY;
                    setState((byte) 0);
                    GameEngine.playSound(1, GameEngine.sfxChannel);
                }
                break;
            default:
                if (atEnd) {
                    setState((byte) 0);
                }
                break;
        }
        integrate();
    }

    private void checkDeath() {
        if (hp <= 0) {
            setFlag(4, true);
        }
    }

    /**
     * Sets a velocity that reaches (x, y) in distance / speed ticks; for example a distance of 100
     * at speed 20 gives a fifth of the offset per tick. It returns true without changing the
     * velocity once less than one step remains.
     */
    private boolean approachTarget(int x, int y, int speed) {
        int step;
        if ((step = MathUtil.hypot(Math.abs(x - posX), Math.abs(y - posY)) / speed) > 0) {
            velX = (short) ((x - posX) / step);
            velY = (short) ((y - posY) / step);
            return false;
        }
        return true;
    }

    public final void refillHp() {
        hp = hpMax;
    }

    private void refillMp() {
        mp = mpMax;
    }

    /**
     * Adds and clamps at hpMax; a negative amount is not floored.
     */
    public final void addHp(int add) {
        hp += add;
        if (hp >= hpMax) {
            hp = hpMax;
        }
    }

    /**
     * Subtracts and floors at 0, which checkDeath then reads as dead.
     */
    private void takeDamage(int sub) {
        hp -= sub;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void addMp(int add) {
        mp += add;
        if (mp >= mpMax) {
            mp = mpMax;
        }
    }

    /**
     * Experience for a kill against the hero's level: 14, 10, 8 and 4 when the hero is 1 to 4
     * levels above, 1 when 5 or more above. Otherwise it is 15 per level of difference plus one;
     * an equal level gives 15 and an enemy two levels higher 45, both times 4 when unlock 4 is
     * set.
     */
    private int expReward() {
        if (player.level - level == 1) {
            return 14;
        }
        if (player.level - level == 2) {
            return 10;
        }
        if (player.level - level == 3) {
            return 8;
        }
        if (player.level - level == 4) {
            return 4;
        }
        if (player.level - level >= 5) {
            return 1;
        }
        int exp = (level - player.level + 1) * 100 * 15 / 100;
        if (GameEngine.getInstance().isUnlocked(4)) {
            return exp * 4;
        }
        return exp;
    }

    /**
     * Runs on the hero. It adds experience and applies every level gained, then keeps the hp and
     * mp fractions and adds 20 percent of each new maximum, clamped.
     */
    private void onKillReward(int add) {
        GameEngine.exp += add;
        boolean upgrade = GameEngine.exp >= GameEngine.expNext;
        int oldHpMax = player.hpMax;
        int oldMpMax = player.mpMax;
        while (GameEngine.exp >= GameEngine.expNext) {
            levelUp();
        }
        if (upgrade) {
            Actor effect;
            (effect = GameEngine.spawnActor(8, 0, false, player)).onSpawn();
            effect.onEnter();
            effect.setFlag(1, false);
            // For example old hpMax 200 with hp 100 is 50 percent; with a new hpMax of 220 hp
            // becomes 110 + 44 = 154.
            int hpPercent = player.hp * 100 / oldHpMax;
            player.hp = player.hpMax * hpPercent / 100 + player.hpMax * 20 / 100;
            if (player.hp > player.hpMax) {
                player.hp = player.hpMax;
            }
            int mpPercent = player.mp * 100 / oldMpMax;
            player.mp = player.mpMax * mpPercent / 100 + player.mpMax * 20 / 100;
            if (player.mp > player.mpMax) {
                player.mp = player.mpMax;
            }
        }
    }

    /**
     * One level per call: raises the shared stats, gives a skill point on even levels up to 40,
     * refreshes the hero's stats, and keeps the leftover experience, so exp 130 against expNext
     * 100 leaves 30.
     */
    private boolean levelUp() {
        if (GameEngine.exp >= GameEngine.expNext) {
            level++;
            int remain = GameEngine.exp - GameEngine.expNext;
            GameEngine.statAttack += 2;
            GameEngine.statDefense++;
            GameEngine.statHp += 10;
            GameEngine.statMp += 5;
            GameEngine.statCrit++;
            GameEngine.statDodge++;
            GameEngine.statMagic += 2;
            if (level % 2 == 0 && level <= 40) {
                GameEngine.skillPoints++;
            }
            GameEngine.updatePlayerStats();
            GameEngine.exp = remain > 0 ? remain : 0;
            return true;
        }
        return false;
    }

    /**
     * For a regular enemy at level 3, hpMax is 450 * 7 = 3150 and attackPower 153. A boss gets
     * 1200 * 7 = 8400 and 48, and a child of a boss 400 * 7 = 2800 and 60. hp is refilled
     * afterward in every case.
     */
    private void setLevel(int level) {
        this.level = level;
        if (this == player) {
            GameEngine.updatePlayerStats();
        } else if (parent != null && (parent.flags & 0x100) != 0) {
            hpMax = 400 * (level * 2 + 1);
            mpMax = 2000;
            attackPower = level * 20;
        } else if ((flags & 0x100) != 0) {
            hpMax = 1200 * (level * 2 + 1);
            mpMax = 2000;
            attackPower = level * 16;
        } else {
            hpMax = 450 * (level * 2 + 1);
            mpMax = 3000;
            attackPower = level * 51;
        }
        refillHp();
    }

    /**
     * Hits on any actor other than the hero use the hero's attack, crit and bonus values from
     * GameEngine regardless of src. Hits on the hero use src.attackPower and the hero's dodge.
     */
    private static void applyDamage(Actor src, Actor dst) {
        if (dst != player) {
            // Base damage varies by a tenth either way; playerAttack 90 adds random(-9, 9).
            int dmg = GameEngine.playerAttack
                    + GameEngine.random(-GameEngine.playerAttack / 10, GameEngine.playerAttack / 10);
            // A 1 in 100 miss deals 0 and cannot be critical. A critical adds a third, so 90
            // becomes 120. The critical chance is compared with a draw from 0 to 999.
            boolean miss = GameEngine.random(0, 99) < 1;
            int critChance = GameEngine.statCrit + GameEngine.bonusCrit
                    + GameEngine.equipmentStats(GameEngine.equipment)[4];
            boolean critical = false;
            if (miss) {
                dmg = 0;
                critical = false;
            } else if (GameEngine.random(0, 999) < critChance) {
                critical = true;
                dmg += dmg / 3;
            }
            // powerMode doubles damage dealt by the hero's side and, further down, halves damage
            // taken by the hero.
            if (GameEngine.powerMode) {
                dmg *= 2;
            }
            Reward bonus;
            if (!miss && (bonus = GameEngine.getBonus()) != null) {
                dmg += bonus.bonusDamage();
            }
            if (!dst.invincible) {
                dst.takeDamage(dmg);
            }
            // The number is shown even when an invincible target takes no damage.
            showDamage(dst, dmg, critical);
            return;
        }
        // Damage to the hero: a dodge zeroes the hit, and otherwise a 1 in 100 critical adds a
        // third.
        int dmg = src.attackPower + GameEngine.random(-src.attackPower / 10, src.attackPower / 10);
        int dodgeChance = GameEngine.statDodge + GameEngine.bonusDodge
                + GameEngine.equipmentStats(GameEngine.equipment)[5];
        boolean critical = GameEngine.random(0, 99) < 1;
        if (GameEngine.random(0, 999) < dodgeChance) {
            dmg = 0;
            critical = false;
        } else if (critical) {
            dmg += dmg / 3;
        }
        if (GameEngine.powerMode) {
            dmg /= 2;
        }
        // On map 3 the hero takes no hp loss, though the number is still shown.
        if (!dst.invincible && GameEngine.currentMap != 3) {
            dst.takeDamage(dmg);
        }
        showDamage(dst, dmg, critical);
    }

    /**
     * The playable area keeps a 10 px margin at the left and right bounds and none at the top and
     * bottom.
     */
    private static boolean isPastLeft(int x) {
        if (x < GameEngine.boundLeft + 10) {
            return true;
        }
        return false;
    }

    private static boolean isPastRight(int x) {
        if (x > GameEngine.boundRight - 10) {
            return true;
        }
        return false;
    }

    private static boolean isAboveTop(int y) {
        if (y < GameEngine.boundTop) {
            return true;
        }
        return false;
    }

    private static boolean isBelowBottom(int y) {
        if (y > GameEngine.boundBottom) {
            return true;
        }
        return false;
    }

    /**
     * Moves the actor by its velocities after clamping to the map and the area bounds and testing
     * solid actors and tiles. An axis that is blocked keeps its old position for this tick.
     */
    private void integrate() {
        int nx = this.posX + velX + knockX;
        int ny = posY + velY + knockY;
        boolean updx = true;
        boolean updy = true;
        // The map clamp looks at the current position, not the next one, and also stops any
        // sideways motion.
        if (this.posX < 10) {
            this.posX = 10;
            knockX = 0;
            velX = 0;
        } else if (this.posX > GameEngine.mapWidth - 10) {
            this.posX = GameEngine.mapWidth - 10;
            knockX = 0;
            velX = 0;
        }
        // Touching an area edge puts the actor on that edge and cancels the X or Y step, without
        // changing the velocity.
        if (isPastLeft(nx)) {
            this.posX = GameEngine.boundLeft + 10;
            updx = false;
        } else if (isPastRight(nx)) {
            this.posX = GameEngine.boundRight - 10;
            updx = false;
        }
        if (isAboveTop(ny)) {
            posY = GameEngine.boundTop + 1;
            updy = false;
        } else if (isBelowBottom(ny)) {
            posY = GameEngine.boundBottom - 1;
            updy = false;
        }
        if ((profile.flags & 2) != 0) {
            // Probe the next position against the other solid actors
            int oldX = this.posX;
            int oldY = posY;
            this.posX = nx;
            posY = ny;
            for (int i = 0; i < GameEngine.activeActorCount; i++) {
                Actor actor;
                if ((actor = GameEngine.activeActors[i]) != this && actor.spawnIndex > -1 && parent != actor
                        && !hasFlag(8) && boxesOverlap(bodyBox(), actor.bodyBox()) && !hasFlag(16) && !hasFlag(4)) {
                    // The blocked axis follows facing: purely horizontal facing blocks X, and any
                    // vertical bit blocks Y. This only applies while this actor is not frozen (8),
                    // hidden (16) or dead (4).
                    if ((facing & DIR_UP) == 0 && (facing & DIR_DOWN) == 0) {
                        if ((facing & DIR_LEFT) != 0 || (facing & DIR_RIGHT) != 0) {
                            updx = false;
                        }
                    } else {
                        updy = false;
                    }
                }
            }
            this.posX = oldX;
            posY = oldY;
        }
        // A tile value of -1 blocks. A blocked Y step clears velY and knockY; a blocked X step
        // keeps velX, so the actor keeps pressing against the wall.
        int tileY = collides(this.posX, ny);
        int tileX = collides(nx, posY);
        if (tileY == -1 && (velY != 0 || knockY != 0)) {
            knockY = 0;
            velY = 0;
            updy = false;
        }
        if (tileX == -1 && (velX != 0 || knockX != 0)) {
            updx = false;
        }
        if (updx) {
            // knockX is folded into velX on every tick that X moves. For example, knockX = 3
            // raises velX by 3 per tick until applyAnimSpeeds clears knockX.
            velX += knockX;
            this.posX += velX;
        }
        // Height changes with both velZ and the ground move, so an airborne actor keeps its height
        // above a ground line that moves in Y; a blocked ground line does not move it.
        velZ += accelY;
        baseY += velZ + (updy ? velY : 0);
        if (updy) {
            posY += velY;
        }
        if (baseY >= posY && velZ > 0) {
            baseY = posY;
        }
    }

    /**
     * Clears the range and invincible marks, finds this actor's script by matching spawnIndex in
     * scriptIds, then sets up per-type data. Enemy types get an action table, a loot table and
     * their level from params[0].
     */
    public final void onSpawn() {
        inRange = false;
        invincible = false;
        scriptPos = 0;
        for (int i = 0; i < GameEngine.scriptIds.length; i++) {
            if (GameEngine.scriptIds[i] == spawnIndex) {
                scriptIndex = i;
                break;
            }
        }
        switch (typeId) {
            case 34:
            case 35:
            case 36:
                initPlayer();
                return;
            case 37:
                actionTable = ACTION_A;
                lootTable = LOOT_J;
                setLevel(params[0]);
                return;
            case 38:
                actionTable = ACTION_B;
                lootTable = LOOT_K;
                setLevel(params[0]);
                return;
            case 39:
                actionTable = ACTION_A;
                lootTable = LOOT_L;
                setLevel(params[0]);
                return;
            case 40:
                actionTable = ACTION_A;
                lootTable = LOOT_M;
                setLevel(params[0]);
                return;
            case 41:
                actionTable = ACTION_A;
                lootTable = LOOT_E;
                setLevel(params[0]);
                return;
            case 42:
                actionTable = ACTION_A;
                lootTable = LOOT_F;
                setLevel(params[0]);
                return;
            case 43:
                actionTable = ACTION_A;
                lootTable = LOOT_G;
                setLevel(params[0]);
                return;
            case 44:
                actionTable = ACTION_A;
                lootTable = LOOT_H;
                setLevel(params[0]);
                return;
            case 45:
                actionTable = ACTION_A;
                lootTable = LOOT_I;
                setLevel(params[0]);
                break;
            case 46:
                actionTable = ACTION_C;
                lootTable = LOOT_A;
                setLevel(params[0]);
                return;
            case 47:
                actionTable = ACTION_C;
                lootTable = LOOT_B;
                setLevel(params[0]);
                return;
            case 48:
                actionTable = ACTION_C;
                lootTable = LOOT_C;
                setLevel(params[0]);
                return;
            case 49:
                actionTable = ACTION_C;
                lootTable = LOOT_D;
                setLevel(params[0]);
                return;
            case 50:
                actionTable = ACTION_C;
                lootTable = LOOT_E;
                setLevel(params[0]);
                return;
            case 51:
                actionTable = ACTION_C;
                lootTable = LOOT_F;
                setLevel(params[0]);
                return;
            case 52:
                actionTable = ACTION_C;
                lootTable = LOOT_G;
                setLevel(params[0]);
                return;
            case 53:
                actionTable = ACTION_C;
                lootTable = LOOT_H;
                setLevel(params[0]);
                return;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                actionTable = ACTION_C;
                lootTable = LOOT_A;
                setLevel(params[0]);
                return;
            default:
                break;
        }
    }

    public final void onEnter() {
        // 92 is 64 | 16 | 8 | 4, so entering makes the actor updated, visible, unfrozen and alive.
        setFlag(92, false);
        switch (typeId) {
            case 1:
                syncStance();
                return;
            case 2:
                return;
            case 6:
                return;
            // The level-up effect (type 8) starts on the hero's position and ground.
            case 8:
                posX = player.posX;
                baseY = player.baseY;
                posY = baseY;
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick entry point for every actor. While freezeTicks is positive the actor is completely
     * frozen: no animation, script, AI or stepCounter change. Hit reactions use this freeze as
     * hit-stop.
     */
    public final void update() {
        if (freezeTicks > 0) {
            freezeTicks--;
            return;
        }
        // Nothing moves after game over or while flag 64 is set.
        if (!GameEngine.gameOver && !hasFlag(64)) {
            if (moving) {
                int dx = Math.abs(targetX - posX);
                int dy = Math.abs(targetY - posY);
                // On arrival the walk ends, idle is queued and a waiting script moves to its next
                // entry on its next tick.
                if (dx <= 0 && dy <= 0) {
                    moving = false;
                    setState((byte) 0);
                    if (waiterId != -1) {
                        GameEngine.actors[waiterId].advanceScript();
                        waiterId = -1;
                    }
                } else {
                    // The first tick of a walk starts its animation and faces the target.
                    if (stepTimer == 0) {
                        setAnimWithSpeeds(moveAnim, true);
                        facing = targetX - posX < 0 ? DIR_LEFT : DIR_RIGHT;
                        setFlag(1, facing == DIR_LEFT);
                        stepTimer = 1;
                    }
                    int speed = 1;
                    try {
                        // Moves about speedFactor pixels per tick toward the target. For example,
                        // dx = 100, dy = 0 and speedFactor = 5 give speed 20 and a step of 100 /
                        // 20 = 5. Less than one step away, the last step lands on the target.
                        speed = Math.max(1, MathUtil.hypot(dx, dy) / speedFactor);
                    } catch (Exception e) {
                        // a zero speed factor lands the actor on the target at once
                    }
                    if (speed > 0) {
                        posX += (targetX - posX) / speed;
                        posY += (targetY - posY) / speed;
                        baseY = posY;
                    }
                }
                velX = 0;
                velY = 0;
                // A walking actor that is frozen for scripts or invincible only advances its
                // script, counter and animation; others go on to the normal update below.
                if (hasFlag(8) || invincible) {
                    stepScript();
                    stepCounter++;
                    advanceAnim();
                    return;
                }
            }
            // Animation advances before the frozen check, so actors with flag 8 still animate
            // while their script, state and counter stand still.
            advanceAnim();
            if (hasFlag(8)) {
                return;
            }
            // Order matters: the script may queue states, applyQueuedState installs them and
            // resets stepCounter, and the per-type routine then sees the first tick as stepCounter
            // 0.
            stepScript();
            applyQueuedState();
            switch (typeId) {
                case 1:
                    clearEffect();
                    break;
                case 2:
                    updateDamageNumber();
                    break;
                case 6:
                    updateLoot();
                    break;
                // Type 8 and type 67 hide and stop themselves (80 = 64 | 16) when their animation
                // ends.
                case 8:
                    if (atEnd) {
                        setFlag(80, true);
                    }
                    break;
                case 34:
                case 35:
                case 36:
                    updatePlayer();
                    break;
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                    updateEnemy();
                    break;
                case 67:
                    if (atEnd) {
                        setFlag(80, true);
                    }
                    break;
                // Shots speed up by 2 px per tick in their facing direction and can hit every
                // other tick. Animation 0 leads to 1, and 1 ends into 2 after 10 ticks or 10 px
                // past the screen edge; the shot is removed when 2 ends.
                case 70:
                case 71:
                    if (stepCounter == 0) {
                        hitStop = 1;
                    }
                    if (stepCounter % 2 == 0) {
                        struck.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (atEnd) {
                        if (getAnim() == 0) {
                            setAnimWithSpeeds(1, true);
                            stepCounter = 0;
                        } else if (getAnim() == 1 && (stepCounter >= 10 || posX < GameEngine.cameraX() - 10
                                || posX > GameEngine.cameraX() + GameEngine.screenWidth() + 10)) {
                            setAnimWithSpeeds(2, true);
                        }
                        if (getAnim() == 2 && atEnd) {
                            remove();
                        }
                    }
                    break;
                case 72:
                    if (atEnd) {
                        remove();
                    }
                    break;
                default:
                    break;
            }
            // Counted after the per-type routine, so a state installed this tick shows stepCounter
            // 1 on its next tick.
            stepCounter++;
            return;
        }
    }

    /**
     * Starts script idx at its first entry; negative ids are ignored.
     */
    private void beginScript(int idx) {
        if (idx < 0) {
            return;
        }
        scriptRunning = true;
        this.scriptIndex = idx;
        scriptPos = 0;
        scriptWaiting = false;
    }

    /**
     * Moves to the next entry without running it; stepScript runs it on the next tick. It is used
     * when a walk or a dialog finishes.
     */
    public final void advanceScript() {
        scriptWaiting = false;
        scriptPos++;
        // The last entry of a script is never run; reaching it returns from a called script or
        // ends the script.
        if (scriptPos < GameEngine.scripts[scriptIndex].length - 1) {
            return;
        }
        popScript();
    }

    /**
     * Returns to the caller's saved entry, which runs on the next tick. With an empty stack the
     * script ends, and scriptWaiting stays set until beginScript clears it.
     */
    private void popScript() {
        if (!scriptStack.empty()) {
            int[] elem = (int[]) scriptStack.pop();
            beginScript(elem[0]);
            scriptPos = elem[1];
            return;
        }
        scriptRunning = false;
        scriptWaiting = true;
    }

    private void stepScript() {
        if (!scriptRunning) {
            // Actors of type 0 restart their script as soon as it ends, unless frozen by flag 8.
            if (typeId == 0) {
                if (!hasFlag(8) && !scriptRunning) {
                    beginScript(scriptIndex);
                }
            } else if (inBounds(player.posX, player.posY, hitBox()) && !inRange) {
                inRange = true;
                beginScript(scriptIndex);
            } else if (inRange && !inBounds(player.posX, player.posY, hitBox())) {
                inRange = false;
            }
        }
        if (!scriptRunning) {
            return;
        }
        if (GameEngine.getInstance().paused) {
            return;
        }
        executeOp(GameEngine.scripts[scriptIndex][scriptPos]);
    }

    // Interprets one script instruction; op[0] is the opcode
    private void executeOp(short[] op) {
        // A paused script does nothing until advanceScript or continueScript clears scriptWaiting.
        if (scriptWaiting) {
            return;
        }
        // Ops that break reach continueScript at the end, which runs the next entry in the same
        // call, so a run of instant ops finishes within one tick. Ops that return without it stay
        // on the same entry and are tried again next tick, unless they set scriptWaiting.
        switch (op[0]) {
            case -1:
                continueScript();
                return;
            // Wait: with op[1] = 30 the counter runs 0 to 29 over 30 ticks and the script moves on
            // during the 31st.
            case 0:
                if (scriptCounter++ >= op[1]) {
                    scriptCounter = 0;
                    break;
                }
                return;
            // With op[2] = 1 the script waits for key bit op[1]; otherwise it presses that key
            // itself.
            case 1:
                if (op[2] == 1) {
                    if (GameEngine.isKeyPressed(1 << op[1])) {
                        break;
                    }
                    return;
                }
                GameEngine.setKey(1 << op[1]);
                break;
            // scriptVars[op[1]] = scriptVars[op[1]] combined with either the literal op[4] (op[3]
            // = 0) or scriptVars[op[5]] (op[3] = 1), by operator op[2].
            case 2: {
                short idx = op[1];
                short operator = op[2];
                switch (op[3]) {
                    case 0:
                        GameEngine.scriptVars[idx] = applyOperator(GameEngine.scriptVars[idx], operator, op[4]);
                        break;
                    case 1:
                        GameEngine.scriptVars[idx] = applyOperator(GameEngine.scriptVars[idx], operator,
                                GameEngine.scriptVars[op[5]]);
                        break;
                    default:
                        break;
                }
                continueScript();
                return;
            }
            // Conditional jump: when the test fails, scriptPos becomes the last value of the op,
            // and the following continueScript adds one. A target of 12 therefore resumes at entry
            // 13.
            case 3: {
                boolean flag = false;
                short varIdx = op[1];
                short comparison = op[2];
                switch (op[3]) {
                    case 0:
                        flag = compareValue(GameEngine.scriptVars[varIdx], comparison, op[4]);
                        break;
                    case 1:
                        flag = compareValue(GameEngine.scriptVars[varIdx], comparison, GameEngine.scriptVars[op[5]]);
                        break;
                    default:
                        break;
                }
                if (flag) {
                    break;
                }
                scriptPos = op[op.length - 1];
                break;
            }
            // Unconditional jumps; as with opcode 3, execution resumes at op[1] + 1.
            case 4:
                scriptPos = op[1];
                break;
            case 5:
                continueScript();
                return;
            case 6:
                continueScript();
                return;
            case 7:
                scriptPos = op[1];
                break;
            case 8:
                scriptPos = op[1];
                break;
            case 9:
                popScript();
                return;
            // Call: saves the return point and starts the script whose id in scriptIds is op[1] at
            // entry 0; its first entry runs on the next tick.
            case 10:
                for (int i = 0; i < GameEngine.scriptIds.length; i++) {
                    if (GameEngine.scriptIds[i] == op[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptPos + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0) {
                    beginScript(scriptIndex);
                    return;
                }
                return;
            // Shows a dialog with this actor passed in and pauses the script.
            case 11:
                GameEngine.showDialog(GameEngine.getInstance(), op[1] == -1 ? null : GameEngine.strings[op[1]],
                        GameEngine.strings[op[2]], op[3], op[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 12:
                scriptWaiting = true;
                GameEngine.openMenu(GameEngine.getInstance(), this, null);
                return;
            case 13:
                scriptWaiting = true;
                GameEngine.showMessage(GameEngine.getInstance(), "提示", "确认吗?", op[1], 0, false, this, null);
                return;
            case 14:
                scriptWaiting = true;
                GameEngine.getInstance().menu.open(1, this);
                return;
            // Builds the choice list from op[1] up to the entry before last, skipping -1, and
            // pauses for the answer.
            case 15: {
                scriptWaiting = true;
                ItemBag bag = new ItemBag();
                for (int i = 1; i < op.length - 1; i++) {
                    if (op[i] != -1) {
                        bag.add(GameEngine.strings[op[i]]);
                    }
                }
                String[] strings = new String[bag.size];
                bag.copyInto(strings);
                GameEngine.showChoice(GameEngine.getInstance(), strings, op[7], this);
                return;
            }
            // Ten technique names come from op[4] to op[13]; a -1 leaves null at that position, so
            // positions stay aligned.
            case 17: {
                GameEngine.skillDialogOpen = true;
                scriptWaiting = true;
                String[] techs = new String[10];
                int ti = 0;
                int j = 4;
                while (j <= 13) {
                    if (op[j] != -1) {
                        techs[ti] = GameEngine.strings[op[j]];
                    }
                    j++;
                    ti++;
                }
                GameEngine.showSkillDialog(GameEngine.getInstance(), op[1], this, null, op[2],
                        GameEngine.strings[op[3]], techs, op[14] == 1);
                return;
            }
            // Opcodes 18 and 19 accept or complete the quest op[1] and pause on its dialog.
            case 18: {
                Quest q = GameEngine.quests[op[1]];
                short varIdx = op[2];
                GameEngine.acceptQuest(q);
                GameEngine.showQuest(GameEngine.getInstance(), "接受任务", q, 2, -1, null, null, varIdx, this, null);
                scriptWaiting = true;
                return;
            }
            case 19: {
                Quest q;
                (q = GameEngine.quests[op[1]]).completed = true;
                q.closed = true;
                GameEngine.completeQuest(q);
                GameEngine.showQuest(GameEngine.getInstance(), "任务完成", q, 2, -1, null, null, 0, this, null);
                scriptWaiting = true;
                return;
            }
            case 20: {
                scriptWaiting = true;
                // Forty item ids come from op[3] to op[42].
                short[] itemIds = new short[40];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = op[i + 3];
                }
                GameEngine.showTrade(GameEngine.getInstance(), op[1] == 0, op[2], itemIds, this, null);
                return;
            }
            case 21:
                GameEngine.getInstance().changeState(GameEngine.STATE_DUNGEONS, 7, null);
                break;
            case 22:
                GameEngine.triggerEvent(op[1]);
                break;
            case 23:
                scriptWaiting = true;
                GameEngine.openStorage(GameEngine.getInstance(), this, null);
                return;
            // The portrait is a new actor made by create and is not added to GameEngine.actors.
            // The menu lines are padded with an empty string at each end.
            case 24: {
                scriptWaiting = true;
                Actor portrait;
                if (op[1] != -1) {
                    portrait = new Actor().create(-1, op[1], 0);
                } else {
                    portrait = null;
                }
                ItemBag bag;
                (bag = new ItemBag()).add("");
                for (int i = 2; i <= 9; i++) {
                    if (op[i] != -1) {
                        bag.add(GameEngine.strings[op[i]]);
                    }
                }
                bag.add("");
                String[] strings = new String[bag.size];
                bag.copyInto(strings);
                GameEngine.showNpcMenu(GameEngine.getInstance(), strings, portrait, op[14], op[13] == 1, this, null);
                return;
            }
            case 25:
                scriptWaiting = true;
                GameEngine.showPrompt(GameEngine.getInstance(), GameEngine.strings[op[1]], op[2], op[3], this, null);
                return;
            case 26:
                if (GameEngine.getInstance().getActiveDialog() != null) {
                    GameEngine.getInstance().getActiveDialog().close();
                }
                continueScript();
                return;
            // Stores the found quest's id in scriptVars[op[2]], or -1. When op[3] is 1 it shows
            // the quest with ten lines from op[6] to op[15] and pauses; otherwise it goes on.
            case 27: {
                GameEngine.scriptVars[op[2]] = -1;
                Quest q;
                if ((q = GameEngine.findQuest(op[1])) != null) {
                    scriptWaiting = true;
                    GameEngine.scriptVars[op[2]] = (short) q.id;
                    if (op[3] == 1) {
                        String[] lines = new String[10];
                        int i = 0;
                        int j = 6;
                        while (j <= 15) {
                            if (op[j] != -1) {
                                lines[i] = GameEngine.strings[op[j]];
                            }
                            j++;
                            i++;
                        }
                        GameEngine.showQuest(GameEngine.getInstance(), "任务完成", q, 1, op[4],
                                GameEngine.strings[op[5]], lines, op[1], this, null);
                        return;
                    }
                    continueScript();
                    return;
                }
                continueScript();
                return;
            }
            // Opcodes 28 and 29 store a quest id in scriptVars[op[2]] and scriptVars[op[1]]
            // respectively: the quest op[1] when it is closed, or the current quest. Both store -1
            // when there is none.
            case 28: {
                GameEngine.scriptVars[op[2]] = -1;
                Quest quest;
                if ((quest = GameEngine.quests[op[1]]).closed) {
                    GameEngine.scriptVars[op[2]] = (short) quest.id;
                }
                continueScript();
                return;
            }
            case 29: {
                GameEngine.scriptVars[op[1]] = -1;
                Quest quest;
                if ((quest = GameEngine.currentQuest()) != null) {
                    GameEngine.scriptVars[op[1]] = (short) quest.id;
                }
                continueScript();
                return;
            }
            // The quest index is read from scriptVars[op[1]], falling back to scriptVars[op[2]]
            // when that is -1; the new value is whether scriptVars[op[3]] equals 1.
            case 30: {
                short questIdx;
                if ((questIdx = GameEngine.scriptVars[op[1]]) == -1) {
                    questIdx = GameEngine.scriptVars[op[2]];
                }
                GameEngine.quests[questIdx].completed = GameEngine.scriptVars[op[3]] == 1;
                break;
            }
            case 31: {
                short questIdx;
                if ((questIdx = GameEngine.scriptVars[op[1]]) == -1) {
                    questIdx = GameEngine.scriptVars[op[2]];
                }
                GameEngine.quests[questIdx].flagged = GameEngine.scriptVars[op[3]] == 1;
                break;
            }
            // Freezes an actor for a scene. Actors that are not player-side get flag 8; the hero
            // or a player-side actor becomes invincible and gets flag 8 only when op[2] is 1. The
            // actor is set on its ground and queued to idle.
            case 32: {
                Actor actor;
                if ((actor = GameEngine.actors[op[1]]) != player && (actor.profile.flags & 4) == 0) {
                    actor.setFlag(8, true);
                } else {
                    if (op[2] == 1) {
                        actor.setFlag(8, true);
                    }
                    actor.invincible = true;
                }
                actor.baseY = actor.posY;
                actor.setState((byte) 0);
                break;
            }
            // Releases the actor frozen by opcode 32.
            case 33: {
                Actor actor;
                if ((actor = GameEngine.actors[op[1]]) != player && (actor.profile.flags & 4) == 0) {
                    actor.flags &= ~8;
                } else {
                    actor.invincible = false;
                    actor.setFlag(8, false);
                }
                continueScript();
                return;
            }
            case 34:
                GameEngine.actors[op[1]].setAnim(op[2], true, true);
                break;
            // Places the actor at op[2] and on the ground line op[3].
            case 35: {
                Actor a;
                (a = GameEngine.actors[op[1]]).posX = op[2];
                a.baseY = op[3];
                a.posY = a.baseY;
                break;
            }
            case 36:
                GameEngine.actors[op[1]].setFlag(1 << op[2], op[3] == 1);
                break;
            // Spawns type op[2] at op[3], op[4], optionally under parent op[1], and revives it
            // with startIdle.
            case 37: {
                Actor a = GameEngine.spawnActor(op[2], 0, true, null);
                if (op[1] != -1) {
                    a.parent = GameEngine.actors[op[1]];
                }
                a.posX = op[3];
                a.baseY = op[4];
                a.posY = a.baseY;
                a.startIdle();
                break;
            }
            // Stores the index of the last actor in scriptVars[1], which opcode 68 then uses to
            // pick its target.
            case 38:
                GameEngine.scriptVars[1] = (short) (GameEngine.actorCount - 1);
                break;
            case 39: {
                GameEngine.scriptVars[op[3]] = 0;
                if (GameEngine.actors[op[1]].hasFlag(1 << op[2])) {
                    GameEngine.scriptVars[op[3]] = 1;
                }
                continueScript();
                return;
            }
            // Starts a scripted walk of actor op[1] to (op[4], op[5]) with animation op[2] and
            // speed op[3]. It also moves the actor's AI home there. With op[6] = 1 this script
            // waits until update reports the arrival.
            case 40: {
                Actor actor;
                (actor = GameEngine.actors[op[1]]).targetX = op[4];
                actor.targetY = op[5];
                actor.spawnX = actor.targetX;
                actor.spawnBaseY = actor.targetY;
                actor.moving = true;
                actor.speedFactor = (byte) op[3];
                actor.moveAnim = (byte) op[2];
                actor.stepTimer = 0;
                if (op[6] == 1) {
                    scriptWaiting = true;
                    actor.waiterId = spawnIndex;
                    return;
                }
                continueScript();
                return;
            }
            // Revives the actor and freezes it for scripts unless op[2] is 1.
            case 41: {
                Actor actor;
                (actor = GameEngine.actors[op[1]]).startIdle();
                actor.setFlag(8, op[2] != 1);
                break;
            }
            case 43:
                GameEngine.startEffect(op[1], op[2]);
                break;
            case 44:
                GameEngine.startFade();
                break;
            case 45:
                GameEngine.exitToMenu();
                return;
            case 46:
                scriptWaiting = true;
                GameEngine.openSmithy(this);
                return;
            case 47:
                scriptWaiting = true;
                GameEngine.openStore(this);
                return;
            case 48:
                GameEngine.cutsceneMode = true;
                break;
            case 49:
                GameEngine.cutsceneMode = false;
                break;
            case 50:
                // Arguments: prepare-only, dungeon, dungeon id, map, entry x and y, and mirrored.
                openScene(op[1] == 1, op[2] == 1, op[3], op[4], op[5], op[6], op[7] == 1);
                break;
            case 51:
                GameEngine.getInstance().showHud(false);
                break;
            // With op[2] = 0 the camera locks onto the actor and jumps there; otherwise it scrolls
            // horizontally using op[3] and op[4]. A null actor falls back to the hero.
            case 52: {
                if (op[2] == 0) {
                    GameEngine.cameraFocus = GameEngine.actors[op[1]];
                    if (GameEngine.cameraFocus == null) {
                        GameEngine.cameraFocus = player;
                    }
                    GameEngine.cameraLocked = true;
                    GameEngine.scrollCameraX(GameEngine.cameraFocus.posX, 0, 0, true);
                    GameEngine.scrollCameraY(GameEngine.cameraFocus.posY, 0, 0, true);
                    GameEngine.applyCamera();
                    break;
                }
                GameEngine.cameraFocus = GameEngine.actors[op[1]];
                if (GameEngine.cameraFocus == null) {
                    GameEngine.cameraFocus = player;
                }
                GameEngine.scrollCameraX(GameEngine.cameraFocus.posX, op[3], op[4], false);
                GameEngine.scrollCameraY(GameEngine.cameraFocus.posY, 0, 0, false);
                GameEngine.applyCamera();
                break;
            }
            // Sets the last operand's variable to 1 when every listed actor (op[1] up to the entry
            // before last, -1 skipped) is dead. A list with no actors gives 0 == 0 and stores 1.
            case 53: {
                int dies = 0;
                int total = 0;
                GameEngine.scriptVars[op[op.length - 1]] = 0;
                for (int i = 1; i <= op.length - 2; i++) {
                    Actor m;
                    if (op[i] != -1 && (m = GameEngine.actors[op[i]]) != null) {
                        total++;
                        if (m.hasFlag(4)) {
                            dies++;
                        }
                    }
                }
                if (total == dies) {
                    GameEngine.scriptVars[op[op.length - 1]] = 1;
                }
                continueScript();
                return;
            }
            // Stores 1 only when no living player-side actor exists among GameEngine.actors[0] to
            // actors[actorCount].
            case 54: {
                GameEngine.scriptVars[op[op.length - 1]] = 0;
                boolean result = true;
                for (int i = 0; i <= GameEngine.actorCount; i++) {
                    Actor m;
                    if ((m = GameEngine.actors[i]) != null && m.profile != null && (m.profile.flags & 4) != 0
                            && m.hp > 0 && !m.hasFlag(4)) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    GameEngine.scriptVars[op[op.length - 1]] = 1;
                }
                continueScript();
                return;
            }
            case 55:
                GameEngine.setInputEnabled(op[1] == 1);
                break;
            case 56:
                GameEngine.startTimer();
                break;
            case 57:
                GameEngine.stopTimer();
                break;
            case 58:
                GameEngine.setSceneOptions(op[1] == 1, op[2] == 1);
                break;
            // 1 when the marker sits on the goal, else 0.
            case 60:
                GameEngine.scriptVars[op[op.length - 1]] = (short) (GameEngine.markerY == GameEngine.goalY
                        && GameEngine.markerX == GameEngine.goalX ? 1 : 0);
                break;
            case 61:
                GameEngine.markerX = op[1];
                GameEngine.markerY = op[2];
                break;
            // Adds op[2] of item op[1]; with op[3] = 1 it shows a message and pauses.
            case 62:
                GameEngine.addItem(op[1], op[2], false);
                if (op[3] == 1) {
                    scriptWaiting = true;
                    GameEngine.showMessage(GameEngine.getInstance(), "得到",
                            GameEngine.items[op[1]].name + " " + op[2], -1, 1, false, this, null);
                    return;
                }
                continueScript();
                return;
            case 63:
                GameEngine.removeItem(op[1], op[2]);
                if (op[3] == 1) {
                    scriptWaiting = true;
                    GameEngine.showMessage(GameEngine.getInstance(), "失去", GameEngine.items[op[1]].name, -1, 1,
                            false, this, null);
                    return;
                }
                continueScript();
                return;
            case 64:
                GameEngine.adjustValue(op[2], op[3], op[1] == 1);
                break;
            case 65:
                GameEngine.playSound(op[1], op[2]);
                break;
            case 66:
                player.queueState((byte) op[1], op[2] == 1);
                break;
            case 67:
                GameEngine.actors[op[1]].queueState((byte) op[2], op[3] == 1);
                break;
            // The target actor's id is taken from the operand list at the position held in
            // scriptVars[1].
            case 68:
                GameEngine.actors[op[GameEngine.scriptVars[1]]].queueState((byte) op[2], op[3] == 1);
                break;
            case 69:
                continueScript();
                return;
            // Stores hp as a whole percentage; hp 150 of 600 gives 25.
            case 70: {
                Actor actor = GameEngine.actors[op[1]];
                GameEngine.scriptVars[op[2]] = (short) (actor.hp * 100 / actor.hpMax);
                break;
            }
            case 71:
                GameEngine.equip(GameEngine.items[op[1]]);
                break;
            case 72:
                GameEngine.unequip(GameEngine.equipment[op[1]]);
                break;
            // The first time, sets unlock 1, records this actor as pendingScriptActor and pauses;
            // once unlocked it goes straight on.
            case 73:
                if (!GameEngine.getInstance().isUnlocked(1)) {
                    GameEngine.getInstance().unlock(1);
                    GameEngine.pendingScriptActor = this;
                    scriptWaiting = true;
                    return;
                }
                continueScript();
                return;
            case 74:
                GameEngine.hintsEnabled = false;
                break;
            // Spawns a bubble above actor op[1] in screen coordinates: 75 px above its ground, or
            // 95 px for types 17, 39 and 40. A variant of -1 becomes 0.
            case 75: {
                GameEngine.bubbleShown = true;
                Actor anchor = GameEngine.actors[op[1]];
                short variant;
                if ((variant = op[2]) == -1) {
                    variant = 0;
                }
                Actor a;
                (a = GameEngine.spawnActor(67, variant, true, this)).posX = anchor.posX;
                if (anchor.typeId != 17 && anchor.typeId != 39 && anchor.typeId != 40) {
                    a.baseY = anchor.posY - 75 - GameEngine.cameraY() + GameEngine.offsetY;
                } else {
                    a.baseY = anchor.posY - 95 - GameEngine.cameraY() + GameEngine.offsetY;
                }
                a.posY = a.baseY;
                break;
            }
            // Speech dialog: sets the speaker's animation, records the actor op[5] in cameraTarget
            // and pauses.
            case 76:
                GameEngine.bubbleShown = true;
                GameEngine.speaker.setAnim(op[6], true, true);
                cameraTarget = GameEngine.actors[op[5]];
                GameEngine.showDialog(GameEngine.getInstance(), op[1] == -1 ? null : GameEngine.strings[op[1]],
                        GameEngine.strings[op[2]], op[3], op[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 77:
                GameEngine.actors[op[3]].spawnChild(op[1], op[2], op[4]);
                break;
            case 78:
                break;
            case 79:
                GameEngine.saveGame(op[1]);
                if (op[2] == 1) {
                    GameEngine.showMessage(GameEngine.getInstance(), "提示", "保存成功", -1, 1, false, this,
                            "tipSaveFinish");
                }
                break;
            // Unknown opcodes return without moving on, so the same entry is tried again on the
            // next tick.
            default:
                return;
        }
        continueScript();
    }

    /**
     * Runs the next entry at once, recursing through consecutive instant ops; at the end of the
     * script it returns to the caller or ends.
     */
    public final void continueScript() {
        scriptWaiting = false;
        scriptPos++;
        if (scriptPos < GameEngine.scripts[scriptIndex].length - 1) {
            executeOp(GameEngine.scripts[scriptIndex][scriptPos]);
            return;
        }
        popScript();
    }

    /**
     * Comparison codes 0 to 5 mean <, <=, >, >=, == and !=; any other code gives false.
     */
    private static boolean compareValue(int st, int op, int val) {
        switch (op) {
            case 0:
                if (st < val) {
                    return true;
                }
                return false;
            case 1:
                if (st <= val) {
                    return true;
                }
                return false;
            case 2:
                if (st > val) {
                    return true;
                }
                return false;
            case 3:
                if (st >= val) {
                    return true;
                }
                return false;
            case 4:
                if (st == val) {
                    return true;
                }
                return false;
            case 5:
                if (st != val) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Operator codes: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
     * absolute value of val, 8 and, 9 or, 10 xor, 11 not of val, 12 and 13 shifts. Unknown codes
     * keep st.
     */
    private static short applyOperator(int st, int op, int val) {
        int result = st;
        switch (op) {
            case 0:
                result = val;
                break;
            case 1:
                result = st + val;
                break;
            case 2:
                result = st - val;
                break;
            case 3:
                result = st * val;
                break;
            case 4:
                // A val of 0 in codes 4 and 5 throws ArithmeticException, as integer division does
                // in Java.
                result = st / val;
                break;
            case 5:
                result = st % val;
                break;
            case 6:
                result = st + val;
                break;
            case 7:
                result = Math.abs(val);
                break;
            case 8:
                result = st & val;
                break;
            case 9:
                result = st | val;
                break;
            case 10:
                result = st ^ val;
                break;
            case 11:
                result = ~val;
                break;
            case 12:
                result = st << val;
                break;
            case 13:
                result = st >> val;
                break;
            default:
                break;
        }
        // A result above 32767 throws NumberFormatException; any other result is cast to short.
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while 16 or 64 is set or when the profile has flag 1. Positions convert
        // to the screen by subtracting the camera and adding the view offset, and the drawn height
        // baseY sets the vertical spot.
        if (!hasFlag(80) && (profile.flags & 1) == 0) {
            int adjX = posX - GameEngine.cameraX() + GameEngine.offsetX;
            int adjY = baseY - GameEngine.cameraY() + GameEngine.offsetY;
            switch (typeId) {
                // A damage number of 0 shows frame 4 on its own; a critical draws frame 3 60 px to
                // the left behind the digits.
                case 2:
                    if (hp == 0) {
                        paintFrame(g, adjX - 60, adjY, 4, false, false);
                        return;
                    }
                    if (wasHit) {
                        paintFrame(g, adjX - 60, adjY, 3, false, false);
                    }
                    // Digits are cut from one strip image of ten equal cells, so a 100 px wide
                    // image gives 10 px per digit.
                    GameEngine.drawNumber(g, GameEngine.images[imageIds[0]], String.valueOf(hp), "0123456789", adjX,
                            adjY, GameEngine.images[imageIds[0]].getWidth() / 10,
                            GameEngine.images[imageIds[0]].getHeight(), Graphics.TOP | Graphics.HCENTER, 1, 0);
                    return;
                case 34:
                case 35:
                case 36:
                    paintAt(g, adjX, adjY, hasFlag(1), false);
                    return;
                default:
                    paintAt(g, adjX, adjY, hasFlag(1), false);
                    break;
            }
        }
    }

    // Rolls a loot entry: the pool holds 100 weighted slots built from LOOT_WEIGHTS
    private int rollLoot() {
        if (lootTable == null) {
            return -1;
        }
        int index = 0;
        int count = 0;
        int val = 0;
        // Fills the pool in runs: slots 0 to 49 hold 0, 50 to 64 hold 1, 65 to 89 hold 2 and 90 to
        // 99 hold 3. A draw of 70 picks slot value 2.
        if (randomPool == null) {
            randomPool = new byte[100];
            while (index < 100) {
                randomPool[index] = (byte) val;
                index++;
                count++;
                if (val == -1 || count < LOOT_WEIGHTS[val]) {
                    continue;
                }
                val++;
                if (val >= LOOT_WEIGHTS.length) {
                    val = -1;
                }
                count = 0;
            }
        }
        byte slot;
        // The rolled slot indexes lootTable, so the result is one of lootTable[0..3].
        return (slot = randomPool[GameEngine.random(0, 99)]) != -1 && slot != Integer.MAX_VALUE
                ? lootTable[slot] : slot;
    }

    /**
     * Rolls an item and spawns a pickup (type 6) on the dying actor. Its hp holds the item id and
     * its mp a gold amount for sprite type 9, and it is moved back inside the area bounds.
     */
    private static void dropLoot(Actor m) {
        int val;
        if ((val = m.rollLoot()) < 0) {
            return;
        }
        Actor item;
        if (val == Integer.MAX_VALUE) {
            Drop[] drop = GameEngine.itemsInRange(GameEngine.items, m.lootTable[4], m.lootTable[5]);
            int index = GameEngine.random(0, drop.length - 1);
            (item = GameEngine.spawnActor(6, drop[index].spriteType, false, m)).profile.flags = 0;
            item.hp = drop[index].id;
        } else {
            (item = GameEngine.spawnActor(6, GameEngine.items[val].spriteType, false, m)).profile.flags = 0;
            item.hp = val;
            if (GameEngine.items[val].spriteType == 9) {
                item.mp = GameEngine.random(m.lootTable[6], m.lootTable[7]);
            }
        }
        item.parent = m;
        item.copyPosFrom(m);
        item.state = 0;
        item.onEnter();
        // A 20 px pickup box centred on the item, which updateLoot widens before testing the
        // player.
        item.hitOffsets = new short[]{-10, -10, 10, 10};
        item.profile.flags = 0;
        if (isPastLeft(item.posX)) {
            item.posX = GameEngine.boundLeft + 10;
            return;
        }
        if (isPastRight(item.posX)) {
            item.posX = GameEngine.boundRight - 10;
        }
    }

    /**
     * Item life: state 0 launches it upward, state 1 waits for it to land, state 2 waits for the
     * player to touch it, and state 4 removes it after the pickup.
     */
    private void updateLoot() {
        switch (state) {
            case 0:
                // The upward speed of 20 shrinks by 3 before each move, so the item climbs 17, 14,
                // 11, 8, 5 and 2 px, 57 px in all, then falls.
                velZ = -20;
                accelY = 3;
                state = 1;
                break;
            case 1:
                if (baseY >= posY && velZ > 0) {
                    clearSpeeds();
                    state = 2;
                }
                break;
            case 2: {
                short[] hitbox;
                (hitbox = hitBox())[0] = (short) (hitbox[0] - 20);
                hitbox[1] -= 20;
                hitbox[2] += 40;
                hitbox[3] += 40;
                // Tested against the player's drawn height, so a jumping player can collect items
                // under them.
                if (inBounds(player.posX, player.baseY, hitbox)) {
                    // Animation 9 marks gold, whose amount is in mp; other items are added by id,
                    // and a full bag shows a different toast but still removes the item.
                    if (getAnim() == 9) {
                        GameEngine.addGold(mp);
                        GameEngine.getInstance().showToast("得到" + mp + "金", false, true);
                    } else {
                        if (GameEngine.addItem(hp, 1, false)) {
                            GameEngine.getInstance().showToast("得到" + GameEngine.items[hp].name, false, true);
                        } else {
                            GameEngine.getInstance().showToast(GameEngine.items[hp].name + "过多", false, true);
                        }
                    }
                    state = 4;
                    break;
                }
                if (stepCounter > 300) {
                    stepCounter = 0;
                }
                break;
            }
            case 3:
                remove();
                break;
            case 4:
                remove();
                break;
            default:
                break;
        }
        // Items move without tile, actor or bound checks, landing only by the baseY test below.
        velX += knockX;
        this.posX += velX;
        velZ += accelY;
        baseY += velZ + velY;
        posY += velY;
        if (baseY >= posY && velZ > 0) {
            baseY = posY;
        }
    }

    private void clearSpeeds() {
        accelY = 0;
        velZ = 0;
    }

    private void remove() {
        setFlag(68, true);
    }

    /**
     * The trigger box in world coordinates, written into hitBoxCache.
     */
    private short[] hitBox() {
        hitBoxCache[0] = (short) (hitOffsets[0] + posX);
        hitBoxCache[1] = (short) (hitOffsets[1] + posY);
        hitBoxCache[2] = (short) (hitOffsets[2] + posX);
        hitBoxCache[3] = (short) (hitOffsets[3] + posY);
        return hitBoxCache;
    }

    /**
     * The body box in world coordinates. In iso mode the offsets are added to a packed screen
     * offset, with x in the high 16 bits and y in the low.
     */
    private short[] bodyBox() {
        if (GameEngine.isoMode) {
            int packed;
            short offsetX = (short) ((packed = GameEngine.isoOffset(posX, posY)) >> 16 & 0xffff);
            short offsetY = (short) (packed & 0xffff);
            bodyBoxCache[0] = (short) (bodyOffsets[0] + offsetX);
            bodyBoxCache[1] = (short) (bodyOffsets[1] + offsetY);
            if (hasFlag(1)) {
                bodyBoxCache[2] = (short) (bodyOffsets[3] + offsetX);
                bodyBoxCache[3] = (short) (bodyOffsets[2] + offsetY);
            } else {
                bodyBoxCache[2] = (short) (bodyOffsets[2] + offsetX);
                bodyBoxCache[3] = (short) (bodyOffsets[3] + offsetY);
            }
        } else {
            // Outside iso mode the offsets are in units of 4 px; {-1, -1, 1, 1} at (100, 200)
            // gives 96 to 104 by 196 to 204.
            bodyBoxCache[0] = (short) ((bodyOffsets[0] << 2) + posX);
            bodyBoxCache[1] = (short) ((bodyOffsets[1] << 2) + posY);
            bodyBoxCache[2] = (short) ((bodyOffsets[2] << 2) + posX);
            bodyBoxCache[3] = (short) ((bodyOffsets[3] << 2) + posY);
        }
        return bodyBoxCache;
    }

    private boolean boxesOverlap(short[] s1, short[] s2) {
        return overlapsRect(s1[0], s1[1], s1[2], s1[3], s2[0], s2[1], s2[2], s2[3]);
    }

    /**
     * Measured from this actor's drawn height to the other's ground line.
     */
    private boolean nearTarget(Actor a, int rangeX, int rangeY) {
        return withinRange(posX, baseY, a.posX, a.posY, rangeX, rangeY);
    }

    /**
     * Inclusive on both axes; (0, 0) and (30, 12) are within 30 by 12, but (31, 12) is not.
     */
    private static boolean withinRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= rangeY && dx <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive containment test; a null box and noCollide both give false.
     */
    private boolean inBounds(int x, int y, short[] box) {
        if (!noCollide && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Ground lines within 12 px of each other, the depth tolerance for hits.
     */
    private boolean closeInY(Actor a) {
        int offsetY;
        if ((offsetY = posY - a.posY) < 0) {
            offsetY = -offsetY;
        }
        if (offsetY <= 12) {
            return true;
        }
        return false;
    }

    /**
     * Queries layer 1 at the point; callers treat -1 as blocked.
     */
    private static int collides(int x, int y) {
        if (GameEngine.isoMode) {
            return GameEngine.tileAt(x, y, 1, true, false);
        }
        return GameEngine.tileAt(x, y, 1, false, false);
    }

    public final void copyPosFrom(Actor src) {
        posX = src.posX;
        posY = src.posY;
        baseY = src.baseY;
        spawnX = src.spawnX;
        spawnY = src.spawnY;
        spawnBaseY = src.spawnBaseY;
    }

    /**
     * The single bar makes a forced call or a different animation restart from frame 0. Repeating
     * the same animation unforced keeps it running.
     */
    public final void setAnim(int cmd, boolean force, boolean loop) {
        if (force | cmd != this.frameState[1]) {
            this.frameState[1] = cmd;
            this.frameState[3] = 0;
            this.frameState[2] = 0;
            this.frameState[0] = profile.firstFrame(this.frameState[1], this.frameState[2]);
            atEnd = false;
            frameOverride = -1;
            this.animLoop = loop;
            // The next advanceAnim skips one advance, so the first frame is shown for a full tick.
            dirty = true;
        }
    }

    /**
     * Advances the frame through the profile and updates atEnd.
     */
    public final void advanceAnim() {
        if (dirty) {
            dirty = false;
            return;
        }
        atEnd = profile.advance(frameState, animLoop);
    }

    public final void paintAt(Graphics g, int x, int y, boolean flipX, boolean imgTransform) {
        if (!hidden) {
            paintFrame(g, x, y, frameOverride != -1 ? frameOverride : frameState[0], flipX, imgTransform);
        }
    }

    /**
     * Sets the animation without restarting it. With an offset mode, shifts by the packed offset,
     * high 16 bits for x and low for y, computed from the animation's x speed byte.
     */
    public final void paintOffset(Graphics g, int x, int y, int cmd, int offsetMode, boolean flipX,
            boolean imgTransform) {
        setAnim(cmd, false, true);
        if (offsetMode != 0) {
            int packed = GameEngine.packedOffset(offsetMode, 0, profile.actionData[1 + cmd * 5] & 0xff, 1);
            x -= (packed & ~0xffff) >> 16;
            y -= packed & 0xffff;
        }
        paintAt(g, x, y, flipX, imgTransform);
    }

    public final void paintFrame(Graphics g, int x, int y, int frameIndex, boolean flipX, boolean imgTransform) {
        if (!hidden) {
            profile.draw(g, this, x, y, frameIndex, flipX, imgTransform);
        }
    }

    public final int getAnim() {
        return frameState[1];
    }

    private int getFrameIndex() {
        return frameState[2];
    }

    private int bodyBoxValue(int corner, boolean flip) {
        return profile.bodyBoxValue(frameState[0], corner, flip);
    }

    /**
     * Attack boxes follow the drawn height, so an airborne attacker's box moves up with it.
     */
    private short[] hitBoxAt(boolean flip) {
        int frame = frameState[0];
        hitBoxAtCache[0] = (short) (profile.attackBoxValue(frame, 0, flip) + posX);
        hitBoxAtCache[1] = (short) (profile.attackBoxValue(frame, 1, flip) + baseY);
        hitBoxAtCache[2] = (short) (profile.attackBoxValue(frame, 2, flip) + posX);
        hitBoxAtCache[3] = (short) (profile.attackBoxValue(frame, 3, flip) + baseY);
        return hitBoxAtCache;
    }

    private short[] bodyBoxAt(boolean flip) {
        int frame = frameState[0];
        bodyBoxAtCache[0] = (short) (profile.bodyBoxValue(frame, 0, flip) + posX);
        bodyBoxAtCache[1] = (short) (profile.bodyBoxValue(frame, 1, flip) + baseY);
        bodyBoxAtCache[2] = (short) (profile.bodyBoxValue(frame, 2, flip) + posX);
        bodyBoxAtCache[3] = (short) (profile.bodyBoxValue(frame, 3, flip) + baseY);
        return bodyBoxAtCache;
    }

    /**
     * Edges that only touch do not overlap, and a box whose corners coincide, a single point,
     * never overlaps anything.
     */
    private boolean overlapsRect(int mLeft, int mUp, int mRight, int mDown, int nLeft, int nUp, int nRight,
            int nDown) {
        if (!noCollide && !hidden) {
            if (mLeft == mRight && mUp == mDown || nLeft == nRight && nUp == nDown) {
                return false;
            }
            if (nLeft < mRight && nUp < mDown && nRight > mLeft && nDown > mUp) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Works on position and size with inclusive edges, so boxes at (0, 0) and (10, 10), both 10 by
     * 10, count as overlapping.
     */
    public static boolean rectsOverlap(int aLeft, int aUp, int aWidth, int aHeight, int bLeft, int bUp, int bWidth,
            int bHeight) {
        if (bUp + bHeight >= aUp && bUp <= aUp + aHeight && bLeft + bWidth >= aLeft && bLeft <= aLeft + aWidth) {
            return true;
        }
        return false;
    }

    private void resetFrameState() {
        frameState[0] = 0;
        frameState[1] = 0;
        frameState[2] = 0;
        frameState[3] = 0;
        dirty = false;
    }

    /**
     * Allocates count * 3 ints and gives the spawned child the same array, so both actors share
     * its contents.
     */
    private void spawnChild(int kind, int count, int type) {
        extraData = new int[count * 3];
        Actor child;
        (child = GameEngine.spawnActor(type, 0, true, this)).extraData = extraData;
    }
}
