/**
 * One quest of the table.
 */
public final class Quest {
    public int id;
    public String name;
    public String text;
    public boolean completed;
    public boolean closed;
    /**
     * Marked in the quest log.
     */
    public boolean flagged;
    public Reward reward = new Reward();
}
