/**
 * What a quest gives: gold, exp, an item and a lasting damage bonus.
 */
public final class Reward {
    public int gold;
    public int exp;
    /**
     * Item id, or -1 for none.
     */
    public int item = -1;
    public int damage;

    /**
     * The damage every hit of the player gains once the quest is done.
     */
    public final int bonusDamage() {
        return damage;
    }
}
