/**
 * The in-game menu: items, equipment, quests and status.
 */
public final class Menu {
    /**
     * Opens the menu at a page for the script of caller.
     */
    public final void open(int page, Actor caller) {
    }
}
