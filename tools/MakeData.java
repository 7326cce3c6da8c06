import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources from the tables below: sprite profiles
 * (p<type>.bin), placeholder images (i<id>.png), silent sounds (s<id>.wav), maps
 * (m<dungeon>_<map>.bin) and the table file (t.bin). Run from the project folder:
 * java tools/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        images();
        sounds();
        profiles();
        table();
        maps();
    }

    // ------------------------------------------------------------ images and sounds

    /** Image id, width, height, colour. */
    static final int[][] IMAGES = {
        {1, 8, 8, 0xffff80}, {2, 100, 12, 0xffffff}, {3, 100, 12, 0xffa020}, {4, 24, 24, 0xffd040},
        {5, 12, 12, 0xffe000}, {6, 40, 60, 0x80ffff}, {7, 24, 16, 0xf0f0f0}, {8, 16, 8, 0xff6020},
        {9, 32, 32, 0xff3000}, {10, 32, 48, 0x4060ff}, {11, 32, 48, 0xd0b090},
        {37, 48, 64, 0x602080}, {38, 48, 64, 0x208060}, {39, 48, 64, 0x806020}, {40, 48, 64, 0x202080},
        {34, 32, 48, 0x30c0ff}, {35, 32, 48, 0x30ff80}, {36, 32, 48, 0xff80ff},
        {41, 32, 48, 0x906030}, {46, 32, 40, 0xd03030},
    };

    static void images() throws IOException {
        for (int[] row : IMAGES) {
            BufferedImage img = new BufferedImage(row[1], row[2], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < row[2]; y++) {
                for (int x = 0; x < row[1]; x++) {
                    img.setRGB(x, y, row[3]);
                }
            }
            ImageIO.write(img, "png", new File(OUT, "i" + row[0] + ".png"));
        }
    }

    /** A tenth of a second of silence, 8 kHz, 8 bit, mono. */
    static void sounds() throws IOException {
        int n = 800;
        for (int id = 1; id <= 8; id++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("RIFF".getBytes());
            le(b, 36 + n, 4);
            b.write("WAVEfmt ".getBytes());
            le(b, 16, 4);
            le(b, 1, 2);
            le(b, 1, 2);
            le(b, 8000, 4);
            le(b, 8000, 4);
            le(b, 1, 2);
            le(b, 8, 2);
            b.write("data".getBytes());
            le(b, n, 4);
            for (int i = 0; i < n; i++) {
                b.write(128);
            }
            write("s" + id + ".wav", b.toByteArray());
        }
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write(v >> (8 * i) & 0xff);
        }
    }

    // ------------------------------------------------------------ profiles

    static final int[] NONE = {0, 0, 0, 0};

    /** A frame of a whole w by h image with its foot at the point: slot, source, offset, boxes. */
    static int[] frame(int slot, int w, int h, int[] body, int[] attack) {
        return new int[] {slot, 0, 0, w, h, -w / 2, -h, body[0], body[1], body[2], body[3],
            attack[0], attack[1], attack[2], attack[3]};
    }

    /**
     * Writes p<type>.bin: flags, image ids, one 5-byte row per animation (mask, x speed, y speed,
     * vertical speed, acceleration), frames, then each animation's frame ids and durations.
     */
    static void profile(int type, int flags, int[] imageIds, int[][] rows, int[][] frames, int[][] anims)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(flags);
        out.writeByte(imageIds.length);
        for (int id : imageIds) {
            out.writeShort(id);
        }
        out.writeByte(rows.length);
        for (int[] row : rows) {
            for (int v : row) {
                out.writeByte(v);
            }
        }
        out.writeShort(frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                out.writeShort(v);
            }
        }
        for (int[] a : anims) {
            out.writeByte(a.length / 2);
            for (int v : a) {
                out.writeShort(v);
            }
        }
        write("p" + type + ".bin", b.toByteArray());
    }

    /** Rows of n animations that set no velocity. */
    static int[][] still(int n) {
        return new int[n][5];
    }

    /** n animations, each showing frame 0 for ticks. */
    static int[][] single(int n, int ticks) {
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = new int[] {0, ticks};
        }
        return a;
    }

    static void profiles() throws IOException {
        int[] heroBody = {-12, -48, 12, 0};
        int[][] heroFrames = {
            frame(0, 32, 48, heroBody, NONE),
            frame(0, 32, 46, heroBody, NONE),
            frame(0, 28, 48, heroBody, NONE),
            frame(0, 32, 48, heroBody, new int[] {0, -44, 56, -4}),
            frame(0, 32, 48, heroBody, new int[] {-20, -60, 72, 8}),
            frame(0, 30, 44, heroBody, NONE),
            frame(0, 32, 16, new int[] {-16, -16, 16, 0}, NONE),
        };
        int[][] heroRows = {
            {15, 0, 0, 0, 0}, {1, 4, 0, 0, 0}, {2, 0, 3, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {13, -3, 0, -8, 1},
            {13, -1, 0, -3, 1}, {15, 0, 0, 0, 0}, {15, 0, 0, 0, 0}, {15, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
        };
        int[][] heroAnims = {
            {0, 4}, {0, 3, 1, 3}, {0, 3, 1, 3}, {2, 2, 3, 2, 3, 2, 2, 2}, {2, 2, 3, 2, 3, 2, 2, 2},
            {2, 2, 3, 2, 3, 2, 3, 2, 2, 2}, {2, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 2}, {5, 2, 5, 2}, {5, 2, 5, 2},
            {6, 20}, {6, 20}, {6, 10}, {0, 4}, {6, 20},
            {2, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2}, {2, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2},
            {4, 2, 3, 2}, {3, 2, 4, 2},
        };
        for (int type = 34; type <= 36; type++) {
            profile(type, 14, new int[] {type}, heroRows, heroFrames, heroAnims);
        }

        int[] foeBody = {-12, -40, 12, 0};
        int[][] foeFrames = {
            frame(0, 32, 40, foeBody, NONE),
            frame(0, 30, 40, foeBody, NONE),
            frame(0, 32, 40, foeBody, new int[] {0, -36, 64, -4}),
            frame(0, 32, 14, new int[] {-16, -14, 16, 0}, NONE),
        };
        // Attack boxes reach past the AI's reach (column 3 of the action table) so that strikes land.
        // ACTION_C: 0 idle, 1 and 2 run (speeds read only), 3 and 4 attacks, 5 and 6 hurt,
        // 7 knocked down, 8 bounce, 9 launched, 10 getting up, 11 lying, 12 dying.
        profile(46, 10, new int[] {46}, new int[][] {
            {3, 0, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 0, 2, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {13, -4, 0, -9, 1}, {13, -1, 0, -3, 1}, {13, -2, 0, -14, 1}, {15, 0, 0, 0, 0},
            {15, 0, 0, 0, 0}, {15, 0, 0, 0, 0},
        }, foeFrames, new int[][] {
            {0, 4}, {0, 3, 1, 3}, {0, 3, 1, 3}, {1, 3, 2, 3, 2, 3, 1, 3}, {1, 3, 2, 3, 2, 3, 1, 3},
            {1, 3, 1, 3}, {1, 3, 1, 3}, {3, 20}, {3, 20}, {3, 30}, {0, 6}, {3, 12}, {3, 16},
        });
        int[][] brute = {
            frame(0, 32, 48, heroBody, NONE),
            frame(0, 30, 48, heroBody, NONE),
            frame(0, 32, 48, heroBody, new int[] {0, -44, 124, -4}),
            frame(0, 32, 16, new int[] {-16, -16, 16, 0}, NONE),
        };
        // ACTION_A: 0 idle, 1 and 2 run, 3 and 4 attacks, 5 lying, 6 dying.
        profile(41, 10, new int[] {41}, new int[][] {
            {3, 0, 0, 0, 0}, {0, 3, 0, 0, 0}, {0, 0, 2, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {15, 0, 0, 0, 0}, {15, 0, 0, 0, 0},
        }, brute, new int[][] {
            {0, 4}, {0, 3, 1, 3}, {0, 3, 1, 3}, {1, 3, 2, 3, 2, 3, 1, 3}, {1, 4, 2, 3, 2, 3, 2, 3, 1, 3},
            {3, 12}, {3, 16},
        });

        // Bosses take ACTION_A or ACTION_B, with the same animations as 41.
        int[] bossBody = {-18, -64, 18, 0};
        int[][] bossFrames = {
            frame(0, 48, 64, bossBody, NONE),
            frame(0, 44, 64, bossBody, NONE),
            frame(0, 48, 64, bossBody, new int[] {0, -60, 60, -4}),
            frame(0, 48, 20, new int[] {-24, -20, 24, 0}, NONE),
        };
        for (int type = 37; type <= 40; type++) {
            profile(type, 10, new int[] {type}, new int[][] {
                {3, 0, 0, 0, 0}, {0, 4, 0, 0, 0}, {0, 0, 2, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
                {15, 0, 0, 0, 0}, {15, 0, 0, 0, 0},
            }, bossFrames, new int[][] {
                {0, 4}, {0, 3, 1, 3}, {0, 3, 1, 3}, {1, 3, 2, 3, 2, 3, 2, 3, 1, 3},
                {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2}, {3, 16}, {3, 20},
            });
        }
        // Shots 70 and 71 (0 starting, 1 flying, 2 fading) and the ring burst 72 strike the hero.
        int[] shotBox = {-8, -8, 8, 8};
        for (int type = 70; type <= 71; type++) {
            profile(type, 0, new int[] {8}, still(3), new int[][] {
                {0, 0, 0, 16, 8, -8, -4, 0, 0, 0, 0, -8, -8, 8, 8}, {0, 0, 0, 12, 6, -6, -3, 0, 0, 0, 0, 0, 0, 0, 0},
            }, new int[][] {{0, 2}, {0, 2, 0, 2}, {1, 2, 1, 2}});
        }
        profile(72, 0, new int[] {9}, still(1), new int[][] {
            {0, 0, 0, 32, 32, -16, -16, 0, 0, 0, 0, -16, -16, 16, 16},
        }, new int[][] {{0, 3, 0, 3, 0, 3}});
        // 11: townsfolk. 12: an unseen trigger area.
        profile(11, 0, new int[] {11}, still(1), new int[][] {frame(0, 32, 48, NONE, NONE)}, single(1, 4));
        profile(12, 1, new int[] {10}, still(1), new int[][] {frame(0, 32, 48, NONE, NONE)}, single(1, 4));

        // Effects: 1 hit spark (eight animations), 2 damage number (two digit strips; frame 3
        // critical, 4 miss), 3 combo sprite (2 is the pop), 6 loot (one animation a sprite type,
        // 9 gold), 8 level-up, 67 speech bubble and 10 gate.
        profile(1, 0, new int[] {1}, still(8), new int[][] {frame(0, 8, 8, NONE, NONE)}, single(8, 3));
        profile(2, 0, new int[] {2, 3}, still(2), new int[][] {
            frame(0, 10, 12, NONE, NONE), frame(0, 10, 12, NONE, NONE), frame(0, 10, 12, NONE, NONE),
            {0, 0, 0, 40, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 50, 0, 40, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        }, new int[][] {{0, 2}, {0, 6}});
        profile(3, 0, new int[] {4}, still(3), new int[][] {frame(0, 24, 24, NONE, NONE),
            frame(0, 20, 20, NONE, NONE)}, new int[][] {{0, 4}, {0, 4}, {1, 2, 0, 2}});
        profile(6, 0, new int[] {5}, still(10), new int[][] {frame(0, 12, 12, NONE, NONE)}, single(10, 4));
        profile(8, 0, new int[] {6}, still(1), new int[][] {frame(0, 40, 60, NONE, NONE)},
            new int[][] {{0, 20}});
        profile(67, 0, new int[] {7}, still(4), new int[][] {frame(0, 24, 16, NONE, NONE)}, single(4, 30));
        profile(10, 0, new int[] {10}, still(1), new int[][] {frame(0, 32, 48, NONE, NONE)}, single(1, 4));
    }

    // ------------------------------------------------------------ table

    static final String[] STRINGS = {
        "向导", "欢迎来到王城！城外的幽暗森林有魔物出没。", "打听消息", "接受委托", "魔物藏在森林深处的空地。",
        "去森林", "留在城里", "你打倒了森林的魔物，把信物还给我吧。", "还没打倒魔物吗？快去森林深处的空地。",
        "谢谢你，勇者！", "买", "卖", "离开", "学习技能",
        "旋风斩", "升龙斩", "乱舞", "连刺", "狂暴", "会心", "身法", "精准", "轻功", "武魂",
    };

    /** id, name, sprite type, kind, value, price, then attack, defense, hp, mp, crit, dodge, magic. */
    static final Object[][] ITEMS = {
        {0, "生命药水", 0, 0, 200, 20, 0, 0, 0, 0, 0, 0, 0},
        {1, "木剑", 1, 2, 0, 50, 20, 0, 0, 0, 0, 0, 0},
        {2, "铁剑", 1, 2, 0, 300, 50, 0, 0, 0, 10, 0, 0},
        {12, "魔法药水", 2, 1, 50, 30, 0, 0, 0, 0, 0, 0, 0},
        {13, "布衣", 3, 3, 0, 50, 0, 5, 50, 0, 0, 0, 0},
        {14, "皮甲", 3, 3, 0, 250, 0, 12, 120, 0, 0, 10, 0},
        {25, "护身符", 4, 4, 0, 80, 0, 0, 0, 20, 20, 10, 5},
        {26, "敏捷戒指", 4, 4, 0, 400, 0, 0, 0, 0, 0, 40, 0},
        {30, "金币", 9, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {31, "信物", 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /** name, text, gold, exp, item, damage bonus. */
    static final Object[][] QUESTS = {
        {"讨伐魔物", "打倒幽暗森林空地上的魔物。", 500, 50, 2, 20},
    };

    /** Skill slots: name, state (-1 passive), mp cost, passive kind (0 crit, 1 dodge), gain a level. */
    static final Object[][] SKILLS = {
        {"旋风斩", 17, 20, 0, 0}, {"升龙斩", 18, 15, 0, 0}, {"乱舞", 19, 30, 0, 0}, {"连刺", 20, 25, 0, 0},
        {"狂暴", 21, 40, 0, 0}, {"会心", -1, 0, 0, 20}, {"身法", -1, 0, 1, 20}, {"精准", -1, 0, 0, 10},
        {"轻功", -1, 0, 1, 10}, {"武魂", -1, 0, 0, 30},
    };

    static void table() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(STRINGS.length);
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        out.writeShort(32);
        out.writeShort(ITEMS.length);
        for (Object[] row : ITEMS) {
            out.writeShort((Integer) row[0]);
            out.writeUTF((String) row[1]);
            out.writeByte((Integer) row[2]);
            out.writeByte((Integer) row[3]);
            out.writeShort((Integer) row[4]);
            out.writeShort((Integer) row[5]);
            for (int i = 6; i < 13; i++) {
                out.writeShort((Integer) row[i]);
            }
        }
        out.writeShort(QUESTS.length);
        for (Object[] row : QUESTS) {
            out.writeUTF((String) row[0]);
            out.writeUTF((String) row[1]);
            for (int i = 2; i < 6; i++) {
                out.writeShort((Integer) row[i]);
            }
        }
        out.writeShort(SKILLS.length);
        for (Object[] row : SKILLS) {
            out.writeUTF((String) row[0]);
            out.writeByte((Integer) row[1]);
            out.writeShort((Integer) row[2]);
            out.writeByte((Integer) row[3]);
            out.writeShort((Integer) row[4]);
        }
        write("t.bin", b.toByteArray());
    }

    // ------------------------------------------------------------ maps

    /** A spawn record: type, animation, flags, x, y, trigger box, parameters. */
    static int[] spawn(int type, int anim, int flags, int x, int y, int[] box, int... params) {
        int[] r = new int[10 + params.length];
        r[0] = type;
        r[1] = anim;
        r[2] = flags;
        r[3] = x;
        r[4] = y;
        System.arraycopy(box, 0, r, 5, 4);
        r[9] = params.length;
        System.arraycopy(params, 0, r, 10, params.length);
        return r;
    }

    static final int[] GATE_BOX = {-16, -24, 16, 8};
    static final int[] NPC_BOX = {-16, -16, 16, 16};

    /** Op 20: the merchant's screen to buy (0) or sell (1) at percent, over 40 item ids. */
    static int[] trade(int sell, int percent, int... ids) {
        int[] op = new int[43];
        java.util.Arrays.fill(op, -1);
        op[0] = 20;
        op[1] = sell;
        op[2] = percent;
        System.arraycopy(ids, 0, op, 3, ids.length);
        return op;
    }
    static final int[] END = {-1};

    /** Op 50: a gate to a map of a dungeon, with the entry point. */
    static int[] gate(int dungeon, int map, int x, int y) {
        return new int[] {50, 0, dungeon > 0 ? 1 : 0, dungeon, map, x, y, 0};
    }

    /**
     * The town's guide (spawn 2). A false op 3 jumps to its last operand and runs the op after
     * it; op 4 likewise. Variables: 10 the quest's goal met, 20 the current quest, 21 the choice,
     * 22 the yes/no answer, 24 the NPC menu, 26 the turn-in answer, 27 the closed quest.
     */
    static final int[][] GUIDE = {
        {2},
        {2, 28, 1, 0, 1}, {28, 0, 27}, {3, 27, 5, 0, -1, 4}, {11, 0, 9, 11, 0}, {4, 28},
        {29, 20}, {3, 20, 4, 0, -1, 21},
        {75, 2, 0}, {11, 0, 1, 11, 0}, {15, 2, 3, -1, -1, -1, -1, 21}, {3, 21, 4, 0, 0, 12},
        {25, 4, 40, 0}, {4, 28},
        // Only the second entry (1) goes on to the question; back (-1) ends the talk.
        {3, 21, 4, 0, 1, 28},
        {13, 22}, {3, 22, 4, 0, 1, 28}, {18, 0, 23}, {62, 31, 1, 1},
        {24, 11, 5, 6, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 24}, {3, 24, 4, 0, 0, 28}, {76, 0, 4, 11, 0, 2, 0},
        {4, 28},
        {3, 10, 5, 0, 1, 24}, {76, 0, 8, 11, 0, 2, 0}, {4, 28},
        {27, 0, 25, 1, 26, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {3, 26, 4, 0, 1, 28}, {63, 31, 1, 1},
        {19, 0},
        END,
    };

    /**
     * Dungeon 1's boss (spawn 1 of map 1) meets the hero, once (variable 42): the scene locks
     * input and the camera, freezes both, spawns a helper (a townsperson, whole when created by
     * the script), walks the boss in, fades, flashes, unlocks a feature, sets the marker on the
     * goal, then frees everyone and starts the stopwatch.
     */
    static final int[][] BOSS_SCENE = {
        {2},
        {3, 42, 4, 0, 0, 26}, {2, 42, 0, 0, 1},
        {48}, {55, 0}, {51}, {32, 0, 1}, {32, 1, 0}, {52, 1, 0}, {43, 0, 10}, {34, 1, 3}, {36, 1, 0, 1},
        {39, 1, 0, 40}, {37, 1, 11, 420, 240}, {38}, {35, 1, 520, 200}, {40, 1, 1, 5, 420, 200, 1}, {41, 1, 0},
        {44}, {43, 1, 6}, {73}, {61, 400, 200}, {60, 41}, {33, 0}, {33, 1}, {49}, {55, 1}, {56},
        END,
    };

    static void maps() throws IOException {
        map(0, 0, "王城", 30, 20, new int[] {12, 10, 12, 14}, NONE, new int[][] {
            spawn(34, 0, 0, 60, 200, NONE),
            spawn(10, 0, 0, 440, 200, GATE_BOX),
            spawn(11, 0, 0, 120, 150, new int[] {-20, -20, 20, 20}),
            spawn(11, 0, 0, 170, 130, NPC_BOX),
            spawn(11, 0, 0, 220, 130, NPC_BOX),
            spawn(11, 0, 0, 270, 130, NPC_BOX),
            spawn(11, 0, 0, 320, 130, NPC_BOX),
            spawn(11, 0, 0, 370, 130, NPC_BOX),
            spawn(10, 0, 0, 120, 280, NPC_BOX),
            spawn(10, 0, 0, 170, 280, NPC_BOX),
            spawn(10, 0, 0, 440, 280, GATE_BOX),
            spawn(11, 0, 0, 270, 280, NPC_BOX),
            spawn(10, 0, 0, 370, 280, NPC_BOX),
        }, new int[][][] {
            {{1}, gate(1, 0, 60, 200), END},
            GUIDE,
            // The merchant: an NPC menu (variable 30) to buy, to sell at half price, or to leave.
            {{3}, {24, 11, 10, 11, 12, -1, -1, -1, -1, -1, 0, 0, 0, 0, 30}, {3, 30, 4, 0, 0, 3},
                trade(0, 100, 0, 12, 2, 14, 26), {4, 5}, {3, 30, 4, 0, 1, 5},
                trade(1, 50, 0, 12, 1, 2, 13, 14, 25, 26), END},
            {{4}, {47}, END},
            {{5}, {46}, END},
            {{6}, {23}, END},
            // The teacher: one skill point a level of the ten skills (strings 14 to 23).
            {{7}, {17, 31, 1, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0}, END},
            // Signs: the menu at its equipment page, and the menu.
            {{8}, {14}, END},
            {{9}, {12}, END},
            // The gate to the dungeon select, the save point, and a sign back to the title.
            {{10}, {21}, END},
            {{11}, {79, 0, 1}, END},
            {{12}, {13, 43}, {3, 43, 4, 0, 1, 2}, {45}, END},
        });
        map(1, 0, "幽暗森林", 40, 20, new int[] {20, 8, 20, 9}, NONE, new int[][] {
            spawn(34, 0, 0, 60, 200, NONE),
            spawn(46, 0, 0, 220, 200, NONE, 1),
            spawn(46, 0, 0, 300, 240, NONE, 1),
            spawn(41, 0, 0, 420, 200, NONE, 1),
            spawn(10, 0, 0, 610, 200, GATE_BOX),
            spawn(12, 0, 0, 240, 200, new int[] {-40, -100, 40, 100}),
            spawn(10, 0, 0, 610, 120, GATE_BOX),
        }, new int[][][] {
            {{4}, gate(0, 0, 400, 200), END},
            // The arena: locks the view's edges until enemies 1 and 2 are down, then lifts it,
            // sets variable 10 and marks the current quest met.
            {{5}, {58, 1, 0}, {0, 5}, {53, 1, 2, 5}, {3, 5, 4, 0, 1, 0}, {58, 0, 0}, {2, 10, 0, 0, 1}, {29, 20},
                {3, 20, 5, 0, -1, 8}, {30, 20, 20, 10}, END},
            {{6}, gate(1, 1, 60, 200), END},
        });
        map(1, 1, "森林深处", 40, 20, new int[] {30, 14, 30, 15}, new int[] {400, 200}, new int[][] {
            spawn(34, 0, 0, 60, 200, NONE),
            spawn(38, 0, 0x100, 500, 200, NONE, 1),
            spawn(12, 0, 0, 250, 200, new int[] {-20, -100, 20, 100}),
            spawn(10, 0, 0, 30, 120, GATE_BOX),
            spawn(10, 0, 0, 610, 200, GATE_BOX),
        }, new int[][][] {
            BOSS_SCENE,
            {{3}, gate(1, 0, 560, 120), END},
            {{4}, {57}, gate(2, 0, 60, 200), END},
        });
        map(2, 0, "魔王城", 50, 20, new int[] {25, 8, 25, 9}, NONE, new int[][] {
            spawn(34, 0, 0, 60, 200, NONE),
            spawn(37, 0, 0x100, 250, 200, NONE, 1),
            spawn(38, 0, 0x100, 400, 240, NONE, 1),
            spawn(39, 0, 0x100, 550, 200, NONE, 1),
            spawn(40, 0, 0x100, 700, 240, NONE, 1),
            spawn(10, 0, 0, 780, 200, GATE_BOX),
            spawn(10, 0, 0, 780, 280, GATE_BOX),
        }, new int[][][] {
            {{5}, gate(0, 0, 400, 200), END},
            {{6}, gate(5, 0, 60, 200), END},
        });
    }

    /**
     * Writes m<dungeon>_<map>.bin: size in tiles, tile size, iso flag, name, bounds, goal point, the
     * ground layer, the collision layer (-1 blocks) with a wall of tiles, spawn records, then the
     * scripts: each its id (the first entry), then ops, each a length and its shorts.
     */
    static void map(int dungeon, int index, String name, int cols, int rows, int[] wall, int[] goal,
            int[][] spawns, int[][][] scripts) throws IOException {
        int tile = 16;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeShort(tile);
        out.writeBoolean(false);
        out.writeUTF(name);
        out.writeShort(tile);
        out.writeShort(6 * tile);
        out.writeShort((cols - 1) * tile);
        out.writeShort(rows * tile - tile);
        out.writeShort(goal[0]);
        out.writeShort(goal[1]);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                out.writeByte(y < 6 ? 2 : (y == 12 ? 1 : dungeon == 0 ? 0 : 3));
            }
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                boolean blocked = x >= wall[0] && x <= wall[2] && y >= wall[1] && y <= wall[3];
                out.writeByte(blocked ? -1 : 0);
            }
        }
        out.writeShort(spawns.length);
        for (int[] s : spawns) {
            out.writeShort(0);
            out.writeByte(s[0]);
            out.writeByte(s[1]);
            out.writeInt(s[2]);
            out.writeByte(10);
            out.writeByte(s[9] * 2);
            out.writeShort(s[3]);
            out.writeShort(s[4]);
            for (int i = 5; i < 9; i++) {
                out.writeShort(s[i]);
            }
            for (int i = 10; i < s.length; i++) {
                out.writeShort(s[i]);
            }
        }
        out.writeShort(scripts.length);
        for (int[][] script : scripts) {
            out.writeShort(script[0][0]);
            out.writeShort(script.length - 1);
            for (int i = 1; i < script.length; i++) {
                out.writeByte(script[i].length);
                for (int v : script[i]) {
                    out.writeShort(v);
                }
            }
        }
        write("m" + dungeon + "_" + index + ".bin", b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }
}
