import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one open dialog: a box of text with a name, a portrait and entries to choose from. Up and
 * down move, fire or the left soft key confirm, the right soft key goes back. Its answer goes into
 * a script variable; closing it moves the caller's script on, or, with a tag, is the engine's.
 */
public final class Dialog {
    /**
     * Kinds: talk answers and closes; the others act on the chosen entry and stay open until
     * back is pressed.
     */
    static final int TALK = 0;
    static final int BUY = 1;
    static final int SELL = 2;
    static final int SMITHY = 3;
    static final int STORAGE = 4;
    static final int SKILLS = 5;
    private static final String[] YES_NO = {"是", "否"};
    private static final String[] OK = {"确定"};
    private final String title;
    private String text;
    private String[] entries;
    private final int variable;
    private final Actor caller;
    private final String tag;
    private final Actor portrait;
    private final boolean right;
    /**
     * Ticks left for a caption that closes itself, 0 for a dialog that waits for keys.
     */
    private int ticks;
    private int cursor;
    private int kind = TALK;
    /**
     * The item ids (or skill slots) behind the entries of a shop or teacher.
     */
    private int[] ids;
    private int[] all;
    /**
     * Price percent, or skill points a level.
     */
    private int rate;
    /**
     * STORAGE: true while putting into the storage, false while taking out.
     */
    private boolean storing = true;

    /**
     * entries null means any confirm key closes; YES_NO answers 1 or 0, other entries their
     * index (back gives -1). variable -1 keeps no answer.
     */
    Dialog(String title, String text, String[] entries, int variable, Actor portrait, boolean right, Actor caller,
            String tag) {
        this.title = title;
        this.text = text;
        this.entries = entries;
        this.variable = variable;
        this.portrait = portrait;
        this.right = right;
        this.caller = caller;
        this.tag = tag;
    }

    /**
     * A yes/no question (buttons 0) or a notice with an OK (any other).
     */
    static String[] buttons(int kind) {
        return kind == 0 ? YES_NO : OK;
    }

    /**
     * Makes this a caption that closes itself after ticks.
     */
    final Dialog timed(int ticks) {
        this.ticks = ticks;
        return this;
    }

    /**
     * Makes this a shop or teacher of kind over all the item ids (or skill slots) at rate.
     */
    final Dialog acting(int kind, int[] all, int rate) {
        this.kind = kind;
        this.all = all;
        this.rate = rate;
        refresh();
        return this;
    }

    /**
     * Rebuilds the entries of a shop, smithy, storage or teacher from the current counts.
     */
    private void refresh() {
        int[] shown = new int[all.length];
        ItemBag lines = new ItemBag();
        for (int i = 0; i < all.length; i++) {
            int id = all[i];
            if (kind == SKILLS) {
                String key = "";
                for (int k = 0; k < GameEngine.skillKeys.length; k++) {
                    if (GameEngine.skillKeys[k] == id) {
                        key = " [" + "1379".charAt(k) + "]";
                    }
                }
                lines.add(GameEngine.skillNames[id] + " Lv" + GameEngine.skillLevels[id] + key);
                shown[lines.size - 1] = id;
                continue;
            }
            Drop d = GameEngine.items[id];
            if (kind == BUY) {
                lines.add(d.name + " " + price(d) + "金 (" + d.count + ")");
            } else if (kind == SELL && d.count > 0) {
                lines.add(d.name + " " + price(d) + "金 x" + d.count);
            } else if (kind == SMITHY) {
                lines.add(d.name + " +" + d.level + " " + GameEngine.smithingCost(d) + "金");
            } else if (kind == STORAGE && (storing ? d.count : d.stored) > 0) {
                lines.add(d.name + " 包" + d.count + " 仓" + d.stored);
            } else {
                continue;
            }
            shown[lines.size - 1] = id;
        }
        entries = new String[lines.size];
        lines.copyInto(entries);
        ids = GameEngine.first(shown, lines.size);
        if (cursor >= entries.length) {
            cursor = entries.length > 0 ? entries.length - 1 : 0;
        }
        text = kind == SKILLS ? "技能点: " + GameEngine.skillPoints
                : kind == STORAGE ? (storing ? "存入 (左右切换)" : "取出 (左右切换)") : "金币: " + GameEngine.gold;
    }

    /**
     * What the merchant asks or pays for an item: its price at this screen's percent.
     */
    private int price(Drop d) {
        return d.price * rate / 100;
    }

    /**
     * Buys, sells, smiths, stores or learns the chosen entry; false when it is refused.
     */
    private boolean act(int id) {
        switch (kind) {
            case BUY:
                return GameEngine.buy(GameEngine.items[id], price(GameEngine.items[id]));
            case SELL:
                GameEngine.removeItem(id, 1);
                GameEngine.addGold(price(GameEngine.items[id]));
                return true;
            case SMITHY:
                return GameEngine.smith(GameEngine.items[id]);
            case STORAGE:
                return GameEngine.store(GameEngine.items[id], storing);
            default:
                if (GameEngine.learnSkill(id, rate)) {
                    if (variable >= 0) {
                        GameEngine.scriptVars[variable] = (short) id;
                    }
                    return true;
                }
                return false;
        }
    }

    /**
     * Reads this tick's keys.
     */
    final void update() {
        if (ticks > 0) {
            if (--ticks == 0) {
                close();
            }
            return;
        }
        int count = entries == null ? 0 : entries.length;
        if (kind != TALK) {
            if (GameEngine.isKeyPressed(64)) {
                close();
                return;
            }
            // At the teacher, keys 1, 3, 7 and 9 put the chosen skill on that key.
            int skillKey = -1;
            for (int k = 0; kind == SKILLS && k < GameEngine.skillKeys.length; k++) {
                if (GameEngine.isKeyPressed(256 << k)) {
                    skillKey = k;
                }
            }
            if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(32) || skillKey >= 0) {
                if (count > 0) {
                    boolean done = skillKey >= 0 ? GameEngine.putSkillOnKey(ids[cursor], skillKey) : act(ids[cursor]);
                    refresh();
                    if (!done) {
                        text = "无法完成";
                    }
                }
                return;
            }
            if (kind == STORAGE && (GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(2))) {
                storing = !storing;
                refresh();
                return;
            }
        }
        if (GameEngine.isKeyPressed(4) && count > 0) {
            cursor = (cursor + count - 1) % count;
        } else if (GameEngine.isKeyPressed(8) && count > 0) {
            cursor = (cursor + 1) % count;
        } else if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(32)) {
            answer(entries == YES_NO ? 1 - cursor : cursor);
        } else if (GameEngine.isKeyPressed(64)) {
            answer(entries == YES_NO ? 0 : -1);
        }
    }

    private void answer(int value) {
        if (variable >= 0) {
            GameEngine.scriptVars[variable] = (short) value;
        }
        close();
    }

    /**
     * Closes the dialog: the caller's script moves on, unless the dialog has a tag, which the
     * engine handles.
     */
    public final void close() {
        GameEngine.getInstance().dialogClosed(this, tag);
        if (tag == null && caller != null) {
            caller.advanceScript();
        }
    }

    /**
     * Draws the box at the bottom of a w by h screen, the portrait above its side.
     */
    final void paint(Graphics g, int w, int h) {
        Font font = g.getFont();
        int line = font.getHeight() + 2;
        String[] lines = wrap(font, text, w - 16);
        int rows = lines.length + (entries == null ? 0 : entries.length) + (title == null ? 0 : 1);
        int top = h - 8 - rows * line;
        if (portrait != null) {
            portrait.paintAt(g, right ? w - 30 : 30, top, right, false);
        }
        g.setColor(0x102040);
        g.fillRect(2, top - 4, w - 4, h - top + 2);
        g.setColor(0xffffff);
        g.drawRect(2, top - 4, w - 5, h - top + 1);
        int y = top;
        if (title != null) {
            g.setColor(0xffe080);
            g.drawString(title, right ? w - 8 : 8, y, Graphics.TOP | (right ? Graphics.RIGHT : Graphics.LEFT));
            y += line;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++, y += line) {
            g.drawString(lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; entries != null && i < entries.length; i++, y += line) {
            g.setColor(i == cursor ? 0xffff00 : 0xa0a0a0);
            g.drawString((i == cursor ? "> " : "  ") + entries[i], 16, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks text into lines no wider than width, at any character or at a line feed.
     */
    static String[] wrap(Font font, String text, int width) {
        ItemBag out = new ItemBag();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                out.add(text.substring(start, i));
                start = i + 1;
            } else if (font.substringWidth(text, start, i - start + 1) > width) {
                out.add(text.substring(start, i));
                start = i;
            }
        }
        out.add(text.substring(start));
        String[] lines = new String[out.size];
        out.copyInto(lines);
        return lines;
    }
}
