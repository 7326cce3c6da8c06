/*
 * Moves the hero through gates and scenes and checks what crosses with it. It covers map and
 * dungeon changes that keep level and hp, the dungeon select and its loading screen, the end of
 * the game and the sign back to the title, saving and continuing, and the boss scene on the
 * forest's second map. A gate is taken by placing the hero on it and ticking. A load takes a few
 * ticks, so most places are followed by ticks(3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TravelTest {
    @Test
    public void gatesCarryTheHeroBetweenMapsAndDungeons() throws Exception {
        GameEngine engine = Play.newGame();
        Play.place(440, 200);
        Play.ticks(1);
        // One tick on the gate starts the change, and the next two ticks finish loading dungeon 1.
        assertTrue(GameEngine.changingMap);
        Play.ticks(2);
        Actor.player.level = 3;
        Actor.player.hp = 300;
        // 610,120 is the forest gate to map 1 of dungeon 1, which enters at x 60; level and hp set
        // just before must survive the change.
        Play.place(610, 120);
        Play.ticks(3);
        assertEquals(1, GameEngine.currentDungeon);
        assertEquals(1, GameEngine.currentMap);
        assertEquals(60, Actor.player.posX);
        assertEquals(3, Actor.player.level);
        assertEquals(300, Actor.player.hp);
        // The gate at 30,120 leads back to map 0 at x 560.
        Play.place(30, 120);
        Play.ticks(3);
        assertEquals(0, GameEngine.currentMap);
        assertEquals(560, Actor.player.posX);
        // Home, then the dungeon select lists dungeon 1 and waits for a key after loading it.
        Play.place(610, 200);
        Play.ticks(3);
        assertEquals(0, GameEngine.currentDungeon);
        Play.place(440, 280);
        Play.ticks(1);
        assertEquals(GameEngine.STATE_DUNGEONS, engine.state);
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(3);
        assertEquals(GameEngine.STATE_LOADING, engine.state);
        // The loading screen waits for a key, and only then does play resume.
        Play.press(Canvas.KEY_NUM5);
        assertEquals(GameEngine.STATE_PLAY, engine.state);
        assertEquals(1, GameEngine.currentDungeon);
        assertEquals(3, Actor.player.level);
    }

    @Test
    public void pastDungeonFiveTheGameEndsAndASignLeadsToTheTitle() throws Exception {
        GameEngine engine = Play.newGame();
        // From the forest's second map, its far gate leads to dungeon 2, where the gate at 780,280
        // leads to dungeon 5 and ends the game.
        Play.enterDeepForest();
        Play.place(610, 200);
        Play.ticks(3);
        Play.place(780, 280);
        Play.ticks(2);
        assertEquals(GameEngine.STATE_END, engine.state);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(GameEngine.STATE_TITLE, engine.state);
        Play.newGame();
        // 370,280 is the town sign that asks yes or no into variable 43 and goes to the title on
        // yes.
        Play.place(370, 280);
        Play.ticks(2);
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        assertEquals(GameEngine.STATE_TITLE, engine.state);
    }

    @Test
    public void aSaveIsBroughtBackByContinue() throws Exception {
        GameEngine engine = Play.newGame();
        GameEngine.gold = 321;
        GameEngine.exp = 12;
        GameEngine.skillPoints = 1;
        // Skill 4 is learned at level 1; the checks below show it also lands on key index 0.
        GameEngine.learnSkill(4, 1);
        GameEngine.acceptQuest(GameEngine.quests[0]);
        GameEngine.scriptVars[33] = 7;
        GameEngine.addItem(2, 1, true);
        Actor.player.level = 4;
        Actor.player.hp = 299;
        Actor.player.mp = 9;
        // 270,280 is the save point, whose dialog is confirmed with fire.
        Play.place(270, 280);
        Play.ticks(2);
        assertNotNull(engine.getActiveDialog());
        Play.press(Canvas.KEY_NUM5);
        int hpMax = Actor.player.hpMax;
        // A new game clears the progress, which the 0 gold confirms, so every value checked after
        // continuing must come from the save.
        Play.newGame();
        assertEquals(0, GameEngine.gold);
        // What a scene left on and the save does not hold ends with a continue.
        GameEngine.markerX = 400;
        GameEngine.setInputEnabled(false);
        GameEngine.exitToMenu();
        // Down then fire picks continue on the title.
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(2);
        Actor hero = Actor.player;
        assertEquals(GameEngine.STATE_PLAY, engine.state);
        assertEquals(4, hero.level);
        assertEquals(299, hero.hp);
        assertEquals(9, hero.mp);
        assertEquals(hpMax, hero.hpMax);
        assertEquals(321, GameEngine.gold);
        assertEquals(12, GameEngine.exp);
        assertEquals(1, GameEngine.skillLevels[4]);
        assertEquals(4, GameEngine.skillKeys[0]);
        assertSame(GameEngine.quests[0], GameEngine.findQuest(0));
        assertEquals(7, GameEngine.scriptVars[33]);
        assertSame(GameEngine.items[2], GameEngine.equipment[0]);
        assertEquals(10, GameEngine.items[0].count);
        assertEquals(270, hero.posX);
        assertEquals(280, hero.posY);
        assertEquals(0, GameEngine.markerX);
        assertFalse(GameEngine.inputLocked);
    }

    /** Dungeon 1's second map, with the hero walked into its boss scene. */
    private static void enterBossScene() {
        Play.enterDeepForest();
        // 250,200 is the scene's trigger area, and its script runs the boss scene.
        Play.place(250, 200);
        Play.ticks(2);
    }

    @Test
    public void theBossSceneFreezesMovesAndReleasesActorsTheCameraAndTheHud() throws Exception {
        GameEngine engine = Play.newGame();
        enterBossScene();
        Actor boss = GameEngine.actors[1];
        assertTrue(GameEngine.cutsceneMode);
        assertTrue(GameEngine.inputLocked);
        assertTrue(Actor.player.hasFlag(8));
        assertTrue(boss.hasFlag(8));
        assertTrue(GameEngine.cameraLocked);
        assertSame(boss, GameEngine.cameraFocus);
        assertEquals(1, GameEngine.scriptVars[40]);
        // The scene leaves the helper's actor index in variable 1, and the helper starts at level
        // 1 with full hp.
        Actor helper = GameEngine.actors[GameEngine.scriptVars[1]];
        assertEquals(1, helper.level);
        assertEquals(helper.hpMax, helper.hp);
        assertTrue(helper.hp > 0);
        // A move with less than one step left lands on its target and the waiting scene goes on.
        for (int i = 0; i < 60 && !boss.moving; i++) {
            Play.ticks(1);
        }
        // Three pixels off the move's 420 target is less than one step, so the next tick lands the
        // boss on 420 and the waiting scene goes on.
        boss.posX = 423;
        for (int i = 0; i < 60 && engine.getActiveDialog() == null; i++) {
            Play.ticks(1);
        }
        assertEquals(420, boss.posX);
        // The unlock notice waits for a key the first time only.
        assertTrue(engine.isUnlocked(1));
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(3);
        assertFalse(GameEngine.cutsceneMode);
        assertFalse(GameEngine.inputLocked);
        assertFalse(Actor.player.hasFlag(8));
        assertFalse(boss.hasFlag(8));
        assertFalse(GameEngine.cameraLocked);
        assertEquals(1, GameEngine.scriptVars[41]);
        // Once the fade is over, the hp bar of the HUD, hidden by the scene, is back.
        Play.ticks(20);
        // Pixel 41,4 lies on the HUD's hp bar, which shows again once the fade has ended.
        assertEquals(0xe03030, Play.pixel(41, 4));
    }

    @Test
    public void theBossSceneRunsOnceAndWalkingBackAfterTheBossLeadsOn() throws Exception {
        GameEngine engine = Play.newGame();
        enterBossScene();
        // A move with no speed factor lands at once.
        Actor boss = GameEngine.actors[1];
        for (int i = 0; i < 60 && !boss.moving; i++) {
            Play.ticks(1);
        }
        // With a speed factor of 0, the next tick finishes the move at once.
        boss.speedFactor = 0;
        Play.ticks(1);
        assertEquals(420, boss.posX);
        for (int i = 0; i < 80 && engine.getActiveDialog() == null; i++) {
            Play.ticks(1);
        }
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(3);
        boss.setFlag(64, true);
        int count = GameEngine.actorCount;
        // Walking right past the trigger and back left through it must not start the scene again,
        // since variable 42 records that it ran; the actor count stays the same and the hero walks
        // on to below x 100.
        Play.hold(Canvas.KEY_NUM6, 15);
        Play.hold(Canvas.KEY_NUM4, 60);
        assertFalse(GameEngine.cutsceneMode);
        assertFalse(GameEngine.inputLocked);
        assertEquals(count, GameEngine.actorCount);
        assertTrue(Actor.player.posX < 100);
    }
}
