import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu, shown while play is paused. Left and right turn the pages (items,
 * equipment, quests, status), up and down move, fire or the left soft key use or put on the
 * chosen item, # puts it on the hotkey, the right soft key goes back to play.
 */
public final class Menu {
    private static final String[] PAGES = {"物品", "装备", "任务", "状态"};
    private static final String[] STATS = {"攻击", "防御", "生命", "魔法", "会心", "闪避", "魔力"};
    private boolean shown;
    private int page;
    private int cursor;
    private Actor caller;
    /**
     * The item ids behind the lines of the items and equipment pages.
     */
    private int[] ids = new int[0];

    /**
     * Opens the menu at a page (1 is equipment); closing it moves the script of caller on.
     */
    public final void open(int page, Actor caller) {
        this.page = page;
        this.caller = caller;
        cursor = 0;
        shown = true;
        GameEngine.getInstance().paused = true;
        GameEngine.clearKeys();
    }

    final boolean isOpen() {
        return shown;
    }

    private void close() {
        shown = false;
        GameEngine.getInstance().paused = false;
        GameEngine.clearKeys();
        if (caller != null) {
            Actor by = caller;
            caller = null;
            by.advanceScript();
        }
    }

    /**
     * Reads this tick's keys.
     */
    final void update() {
        if (GameEngine.isKeyPressed(64)) {
            close();
            return;
        }
        if (GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(2)) {
            page = (page + (GameEngine.isKeyPressed(1) ? PAGES.length - 1 : 1)) % PAGES.length;
            cursor = 0;
        }
        int count = lines().length;
        if (page > 1 || count == 0) {
            return;
        }
        if (GameEngine.isKeyPressed(4)) {
            cursor = (cursor + count - 1) % count;
        } else if (GameEngine.isKeyPressed(8)) {
            cursor = (cursor + 1) % count;
        }
        cursor = Math.min(cursor, count - 1);
        Drop d = GameEngine.items[ids[cursor]];
        if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(32)) {
            if (page == 1 && GameEngine.equipment[d.kind - Drop.KIND_WEAPON] == d) {
                GameEngine.unequip(d);
            } else {
                GameEngine.useItem(d);
            }
        } else if (GameEngine.isKeyPressed(8192) && page == 0) {
            GameEngine.hotkeySlots[1] = d.id;
        }
    }

    /**
     * The lines of the current page; on the items and equipment pages ids gets the item behind
     * each.
     */
    private String[] lines() {
        ItemBag out = new ItemBag();
        Drop[] items = GameEngine.items;
        int[] behind = new int[items.length];
        if (page == 0 || page == 1) {
            for (int i = 0; i < items.length; i++) {
                Drop d = items[i];
                boolean wearable = d != null && d.kind >= Drop.KIND_WEAPON && d.kind <= Drop.KIND_ACCESSORY;
                if (d != null && d.count > 0 && (page == 0 || wearable)) {
                    boolean worn = wearable && GameEngine.equipment[d.kind - Drop.KIND_WEAPON] == d;
                    behind[out.size] = i;
                    out.add((worn ? "[E] " : "") + d.name + (d.level > 0 ? " +" + d.level : "") + " x" + d.count
                            + (i > 0 && GameEngine.hotkeySlots[1] == i ? " [#]" : ""));
                }
            }
            ids = behind;
        } else if (page == 2) {
            ItemBag log = GameEngine.questLog;
            for (int i = 0; i < log.size; i++) {
                Quest q = (Quest) log.elementAt(i);
                out.add((q.flagged ? "★" : "") + q.name + (q.closed ? " 已完成" : q.completed ? " 可交付" : " 进行中"));
            }
        } else {
            Actor p = Actor.player;
            out.add("等级 " + p.level + "  经验 " + GameEngine.exp + "/" + GameEngine.expNext);
            out.add("生命 " + p.hp + "/" + p.hpMax + "  魔法 " + p.mp + "/" + p.mpMax);
            int[] bonus = GameEngine.equipmentStats(GameEngine.equipment);
            int[] base = {GameEngine.statAttack, GameEngine.statDefense, GameEngine.statHp, GameEngine.statMp,
                    GameEngine.statCrit, GameEngine.statDodge, GameEngine.statMagic};
            for (int i = 0; i < STATS.length; i++) {
                out.add(STATS[i] + " " + base[i] + " +" + bonus[i]);
            }
            out.add("金币 " + GameEngine.gold + "  技能点 " + GameEngine.skillPoints);
            for (int i = 0; i < GameEngine.killCounts.length; i++) {
                if (GameEngine.killCounts[i] > 0) {
                    out.add("击败 " + i + "号魔物 " + GameEngine.killCounts[i]);
                }
            }
        }
        String[] lines = new String[out.size];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Draws the page over a w by h screen.
     */
    final void paint(Graphics g, int w, int h) {
        int line = g.getFont().getHeight() + 2;
        g.setColor(0x101830);
        g.fillRect(4, 4, w - 8, h - 8);
        for (int i = 0; i < PAGES.length; i++) {
            g.setColor(i == page ? 0xffff00 : 0x808080);
            g.drawString(PAGES[i], 10 + i * (w - 20) / PAGES.length, 8, Graphics.TOP | Graphics.LEFT);
        }
        String[] lines = lines();
        for (int i = 0; i < lines.length; i++) {
            boolean chosen = page <= 1 && i == cursor;
            g.setColor(chosen ? 0xffff00 : 0xffffff);
            g.drawString((chosen ? "> " : "  ") + lines[i], 10, 12 + line * (i + 1), Graphics.TOP | Graphics.LEFT);
        }
    }
}
