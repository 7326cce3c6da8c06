/*
 * Drives the headless engine through Play to check the basics of a fresh game: the hero's starting
 * state in the town, walking, facing, being stopped by wall tiles and map bounds, a strike landing
 * on a dungeon enemy, and an enemy hurting the hero. Each test begins with Play.newGame, which
 * reseeds the engine's shared Random with 9, so enemy behaviour repeats from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EngineCoreTest {
    @Test
    public void startLeadsFromTheTitleIntoTheTown() throws Exception {
        Play.newGame();
        Actor hero = Actor.player;
        assertEquals(34, hero.typeId);
        assertEquals(0, GameEngine.currentDungeon);
        assertEquals(1, hero.level);
        assertTrue(hero.hpMax > 0);
        assertEquals(hero.hpMax, hero.hp);
    }

    @Test
    public void heroWalksTurnsAndIsStoppedByTilesAndBounds() throws Exception {
        Play.newGame();
        Actor hero = Actor.player;
        int x = hero.posX;
        Play.hold(Canvas.KEY_NUM6, 5);
        assertTrue(hero.posX > x);
        assertFalse(hero.hasFlag(1));
        Play.hold(Canvas.KEY_NUM4, 2);
        // Two ticks of walking left set flag 1, which was clear after walking right, so the flag
        // follows the facing.
        assertTrue(hero.hasFlag(1));
        // The town's wall starts at tile column 12 (x 192).
        Play.hold(Canvas.KEY_NUM6, 60);
        assertTrue(hero.posX < 192 && hero.posX > 180);
        assertTrue(GameEngine.cameraX() > 0);
        // The map's top bound is y 96; a step of 3 px stops short of it.
        Play.hold(Canvas.KEY_NUM2, 60);
        assertTrue(hero.posY > 96 && hero.posY < 100);
    }

    @Test
    public void aSwingStrikesAnEnemyThatReacts() throws Exception {
        Play.newGame();
        Play.enterDungeon();
        assertEquals(1, GameEngine.currentDungeon);
        Actor hero = Actor.player;
        Actor foe = GameEngine.actors[1];
        assertEquals(46, foe.typeId);
        // Thirty pixels left of the foe on its row puts the foe inside the hero's attack boxes,
        // which reach 56 or 72 px in front of the foot; baseY is moved with posY, as Play.place
        // does.
        hero.posX = foe.posX - 30;
        hero.posY = foe.posY;
        hero.baseY = foe.posY;
        GameEngine.getInstance().keyPressed(Canvas.KEY_NUM5);
        boolean reacted = false;
        for (int i = 0; i < 30; i++) {
            Play.ticks(1);
            // The flag collects a hit over all 30 ticks, because the foe may have left its hurt
            // state before the loop ends.
            reacted |= foe.state == 15 || foe.state == 16 || foe.state == 3;
        }
        GameEngine.getInstance().keyReleased(Canvas.KEY_NUM5);
        assertTrue(foe.hp < foe.hpMax);
        assertTrue(reacted);
    }

    @Test
    public void anEnemyComesAndStrikesTheHero() throws Exception {
        Play.newGame();
        Play.enterDungeon();
        Actor hero = Actor.player;
        // The loop stops at the first hit; with the seeded dice an enemy closes in and strikes
        // within 400 ticks.
        for (int i = 0; i < 400 && hero.hp == hero.hpMax; i++) {
            Play.ticks(1);
        }
        assertTrue(hero.hp < hero.hpMax);
    }
}
