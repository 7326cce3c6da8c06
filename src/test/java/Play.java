import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Brings MicroEmulator up headless with the real MIDlet once, stops the engine's own loop, and
 * lets tests drive it: keys in, ticks run.
 */
final class Play {
    private static GameEngine engine;

    static synchronized GameEngine engine() throws Exception {
        if (engine == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 200 && GameEngine.getInstance() == null; i++) {
                Thread.sleep(50);
            }
            engine = GameEngine.getInstance();
            engine.stop();
            Thread.sleep(200);
        }
        return engine;
    }

    /** From the title, 新游戏 with the first hero, into the town, with the dice seeded. */
    static GameEngine newGame() throws Exception {
        GameEngine e = engine();
        Field dice = GameEngine.class.getDeclaredField("rnd");
        dice.setAccessible(true);
        ((Random) dice.get(null)).setSeed(9);
        GameEngine.exitToMenu();
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        ticks(2);
        return e;
    }

    /** The colour that the engine paints at a point of the screen. */
    static int pixel(int x, int y) {
        Image shot = Image.createImage(engine.getWidth(), engine.getHeight());
        engine.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            engine.tick();
        }
    }

    /** A key pressed, one tick, released. */
    static void press(int keyCode) {
        engine.keyPressed(keyCode);
        engine.tick();
        engine.keyReleased(keyCode);
    }

    /** A key held for n ticks, then released with one more tick. */
    static void hold(int keyCode, int n) {
        engine.keyPressed(keyCode);
        ticks(n);
        engine.keyReleased(keyCode);
        ticks(1);
    }

    /** Puts the player at a point of the map. */
    static void place(int x, int y) {
        Actor.player.posX = x;
        Actor.player.posY = y;
        Actor.player.baseY = y;
    }

    /** Puts the player on the dungeon gate of the town and lets it load dungeon 1. */
    static void enterDungeon() {
        place(440, 200);
        ticks(3);
    }

    /** Dungeon 1, then its second map through the gate. */
    static void enterDeepForest() {
        enterDungeon();
        place(610, 120);
        ticks(3);
    }
}
