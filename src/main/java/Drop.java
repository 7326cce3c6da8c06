/**
 * One entry of the item table.
 */
public final class Drop {
    public static final int KIND_HP = 0;
    public static final int KIND_MP = 1;
    public static final int KIND_WEAPON = 2;
    public static final int KIND_ARMOUR = 3;
    public static final int KIND_ACCESSORY = 4;
    public static final int KIND_GOLD = 5;
    public static final int KIND_QUEST = 6;
    public int id;
    public String name;
    /**
     * The loot animation of profile 6; 9 is gold.
     */
    public int spriteType;
    /**
     * How many the player holds.
     */
    public int count;
    /**
     * How many the storage holds.
     */
    public int stored;
    public int kind;
    /**
     * What a potion restores.
     */
    public int value;
    public int price;
    /**
     * Attack, defense, hp, mp, crit, dodge, magic.
     */
    public short[] stats = new short[7];
    /**
     * The smithing level.
     */
    public int level;
}
