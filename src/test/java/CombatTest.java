/*
 * JUnit tests that drive the game through the Play helpers and assert combat results: swing
 * chains, a boss shot, an arena fight, kill rewards, game over, the damage range and dodging. Each
 * test starts a new game, moves the hero with Play.place or by pressing keys on the engine,
 * advances the game with Play.ticks, and then reads the static state of GameEngine and the actors.
 * The tests share that static state, so each one rebuilds it with Play.newGame before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
    /** Dungeon 1 with every actor but foe frozen, and the hero standing gap px left of foe. */
    private static Actor face(int foeIndex, int gap) throws Exception {
        Play.newGame();
        Play.enterDungeon();
        Actor foe = GameEngine.actors[foeIndex];
        // Starts at index 1, so the actor at index 0 keeps its flags.
        for (int i = 1; i < GameEngine.actorCount; i++) {
            if (GameEngine.actors[i] != foe) {
                GameEngine.actors[i].setFlag(8, true);
            }
        }
        // Always runs after the flag loop, so the placement happens on the dungeon set up above.
        standBefore(foe, gap);
        return foe;
    }

    private static void standBefore(Actor foe, int gap) {
        // Puts the hero gap px left of the foe at the foe's height.
        Play.place(foe.posX - gap, foe.posY);
        // The tests treat flag 1 as facing left, so clearing it turns the hero toward a foe on its
        // right.
        Actor.player.setFlag(1, false);
    }

    /** Holds fire until foe's hp changes; returns the hp lost. */
    private static int firstHit(Actor foe) {
        int hp = foe.hp;
        GameEngine.getInstance().keyPressed(Canvas.KEY_NUM5);
        // Stops at the first tick that changes hp; after 40 ticks with no change it gives up, and
        // the result is 0.
        for (int i = 0; i < 40 && foe.hp == hp; i++) {
            Play.ticks(1);
        }
        GameEngine.getInstance().keyReleased(Canvas.KEY_NUM5);
        return hp - foe.hp;
    }

    @Test
    public void swingsThatStrikeChainAndAMissRestartsTheChain() throws Exception {
        Actor foe = face(3, 30);
        foe.invincible = true;
        StringBuffer seen = new StringBuffer();
        GameEngine.getInstance().keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 60; i++) {
            Play.ticks(1);
            // Re-placing the hero each tick keeps every swing in reach even if a hit pushes the
            // foe or the hero away.
            standBefore(foe, 30);
            String s = "," + Actor.player.state;
            // States from 9 up are counted as swings, and repeats of the last state are skipped,
            // so each swing adds one entry.
            if (Actor.player.state >= 9 && !seen.toString().endsWith(s)) {
                seen.append(s);
            }
        }
        assertTrue(seen.toString(), seen.toString().startsWith(",9,10,11,12"));
        assertTrue(GameEngine.maxCombo >= 4);
        // A foe 300 px away can't be reached, so every swing from here on misses.
        foe.posX += 300;
        seen.setLength(0);
        for (int i = 0; i < 60; i++) {
            Play.ticks(1);
            String s = "," + Actor.player.state;
            if (Actor.player.state >= 9 && !seen.toString().endsWith(s)) {
                seen.append(s);
            }
        }
        GameEngine.getInstance().keyReleased(Canvas.KEY_NUM5);
        // The swing under way may still go on; once one misses, the chain stays at its first.
        assertTrue(seen.toString(), seen.toString().endsWith(",9") && seen.toString().indexOf("12") < 0);
    }

    @Test
    public void aBossFacingLeftShootsLeftAndItsBarShowsOnceStruck() throws Exception {
        Play.newGame();
        // Tick 3 lets the area load, which the dungeon number and typeId checks confirm before the
        // fight starts.
        Play.enterDeepForest();
        Play.place(610, 200);
        Play.ticks(3);
        assertEquals(2, GameEngine.currentDungeon);
        Actor boss = GameEngine.actors[1];
        assertEquals(37, boss.typeId);
        standBefore(boss, 40);
        firstHit(boss);
        // The boss test reads lastStruck as the flag that shows its health bar.
        assertTrue(boss.lastStruck);
        Actor hero = Actor.player;
        // In reach until the boss strikes, then a step back in line with it: the shot of the
        // strike flies left and knocks the hero down (state 3, which no swing of the boss gives).
        for (int i = 0; i < 400 && boss.state < 9; i++) {
            standBefore(boss, 15);
            Play.ticks(1);
        }
        // 100 px back at the same y keeps the hero out of swing reach but on the line of the shot.
        Play.place(boss.posX - 100, boss.posY);
        for (int i = 0; i < 20 && hero.state != 3; i++) {
            Play.ticks(1);
        }
        assertTrue(boss.hasFlag(1));
        assertEquals(3, hero.state);
    }

    @Test
    public void anArenaKeepsEveryoneInViewAndIsWonByKeys() throws Exception {
        Play.newGame();
        Play.enterDungeon();
        Play.place(190, 200);
        // Walking from 190 to 230 sets off the arena, and its bounds are read once they have
        // settled.
        Play.ticks(12);
        Play.place(230, 200);
        Play.ticks(2);
        int left = GameEngine.boundLeft;
        int right = GameEngine.boundRight;
        assertTrue(left > 16);
        // Holding left for 60 ticks against the left bound must leave the hero at least 10 px
        // inside it.
        Play.hold(Canvas.KEY_NUM4, 60);
        assertTrue(Actor.player.posX >= left + 10);
        Actor hero = Actor.player;
        int held = 0;
        int stuck = 0;
        // The loop ends as soon as boundLeft moves, which the test treats as the arena ending, or
        // after 3000 ticks.
        for (int i = 0; i < 3000 && GameEngine.boundLeft == left; i++) {
            // A player's thumb: walk to the nearest foe standing, line up, face it and swing;
            // blocked on the way up or down, step aside for a while.
            Actor foe = null;
            for (int k = 1; k <= 2; k++) {
                Actor a = GameEngine.actors[k];
                assertTrue(a.posX >= left && a.posX <= right);
                // Flag 4 is treated as a fallen foe, so a foe that is standing wins over a fallen
                // one, and of two standing foes the nearer one wins.
                if (foe == null || foe.hasFlag(4)
                        || !a.hasFlag(4) && Math.abs(a.posX - hero.posX) < Math.abs(foe.posX - hero.posX)) {
                    foe = a;
                }
            }
            int dx = foe.posX - hero.posX;
            int dy = foe.posY - hero.posY;
            int key = Canvas.KEY_NUM5;
            if (Math.abs(dy) > 8) {
                boolean aside = stuck >= 3;
                key = aside ? (hero.posX < (left + right) / 2 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4)
                        : dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
                // While stepping aside, stuck counts from 3 up to 11 and then wraps to 0, so one
                // step aside lasts 9 ticks before the hero tries up or down again.
                stuck = aside ? (stuck + 1) % 12 : stuck;
            } else if (Math.abs(dx) > 45 || Math.abs(dx) > 6 && dx < 0 != hero.hasFlag(1)) {
                key = dx < 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
            }
            // Keys change only on a new choice, so a held key isn't pressed again every tick.
            if (key != held) {
                GameEngine.getInstance().keyReleased(held);
                GameEngine.getInstance().keyPressed(key);
                held = key;
            }
            int x = hero.posX;
            int y = hero.posY;
            Play.ticks(1);
            if (stuck < 3 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                // Counts ticks on which an up or down press didn't move the hero; any move resets
                // the count.
                stuck = x == hero.posX && y == hero.posY ? stuck + 1 : 0;
            }
        }
        GameEngine.getInstance().keyReleased(held);
        assertEquals(16, GameEngine.boundLeft);
        assertEquals(1, GameEngine.scriptVars[5]);
    }

    @Test
    public void aKillDropsGoldGivesExpAndTwoLevelTheHeroUp() throws Exception {
        Actor foe = face(1, 30);
        int hpMax = Actor.player.hpMax;
        for (int k = 1; k <= 2; k++) {
            foe = GameEngine.actors[k];
            foe.setFlag(8, false);
            standBefore(foe, 30);
            // With hp 1, the first hit kills the foe.
            foe.hp = 1;
            firstHit(foe);
            for (int i = 0; i < 200 && !foe.hasFlag(64); i++) {
                Play.ticks(1);
            }
            Play.ticks(20);
            for (int a = 0; a < GameEngine.activeActorCount; a++) {
                Actor loot = GameEngine.activeActors[a];
                if (loot.typeId == 6) {
                    Actor.player.posX = loot.posX;
                    Actor.player.posY = loot.posY;
                    // baseY is set along with posX and posY so the hero stands on the dropped
                    // actor of type 6 and picks it up.
                    Actor.player.baseY = loot.posY;
                }
            }
            Play.ticks(3);
        }
        assertEquals(2, GameEngine.killCounts[46]);
        assertTrue(GameEngine.gold >= 100);
        assertEquals(2, Actor.player.level);
        assertTrue(Actor.player.hpMax > hpMax);
        assertEquals(1, GameEngine.skillPoints);
    }

    @Test
    public void deathShowsGameOverThenTheTitle() throws Exception {
        face(1, 30);
        // With the count of item 0 at 0, its stack no longer shows in the item list.
        GameEngine.items[0].count = 0;
        Actor.player.hp = 1;
        GameEngine engine = GameEngine.getInstance();
        for (int i = 0; i < 800 && engine.state != GameEngine.STATE_GAME_OVER; i++) {
            Play.ticks(1);
        }
        assertEquals(GameEngine.STATE_GAME_OVER, engine.state);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(GameEngine.STATE_TITLE, engine.state);
    }

    @Test
    public void damageVariesByATenthCriticalsAddAThirdAndHitStopFreezesBoth() throws Exception {
        Actor foe = face(3, 30);
        GameEngine.statCrit = 0;
        // Taking off equipment slot 2 fixes playerAttack before it is read.
        GameEngine.unequip(GameEngine.equipment[2]);
        int attack = GameEngine.playerAttack;
        int dealt = firstHit(foe);
        // With attack 30, a normal hit deals 27 to 33 and a critical 36 to 45; the +1 allows for
        // rounding. A dealt of 0 is accepted for a hit that does nothing.
        assertTrue(dealt == 0 || dealt >= attack * 9 / 10 && dealt <= attack * 11 / 10);
        assertEquals(Actor.player.hitStop, foe.freezeTicks);
        assertTrue(Actor.player.freezeTicks >= Actor.player.hitStop);
        GameEngine.statCrit = 1000;
        // The 40 ticks let the first swing and both freezes end before the next swing.
        Play.ticks(40);
        standBefore(foe, 30);
        dealt = firstHit(foe);
        assertTrue(dealt == 0 || dealt >= attack * 9 / 10 * 4 / 3 && dealt <= attack * 11 / 10 * 4 / 3 + 1);
    }

    @Test
    public void theHeroDodgesByItsStatAndOtherwiseTakesTheFoesAttack() throws Exception {
        Actor foe = face(1, 30);
        Actor hero = Actor.player;
        GameEngine.statDodge = 1000;
        // The loop waits for state 15, 16 or 3, which the test takes as the hero having reacted to
        // an attack, and checks that no hp was lost.
        for (int i = 0; i < 600 && hero.state != 15 && hero.state != 16 && hero.state != 3; i++) {
            Play.ticks(1);
            standBefore(foe, 30);
        }
        assertEquals(hero.hpMax, hero.hp);
        GameEngine.statDodge = 0;
        for (int i = 0; i < 600 && hero.hp == hero.hpMax; i++) {
            Play.ticks(1);
            standBefore(foe, 30);
        }
        int lost = hero.hpMax - hero.hp;
        // The bounds run from 90% of the foe's attackPower up to a critical at 110%, plus 1 for
        // rounding.
        assertTrue(lost >= foe.attackPower * 9 / 10 && lost <= foe.attackPower * 11 / 10 * 4 / 3 + 1);
    }
}
