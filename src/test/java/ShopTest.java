/*
 * Checks the town NPCs and the pause menu by placing the hero on them and pressing keys: the skill
 * teacher, skill keys and mp cost, potion hotkeys and the automatic hp potion, the merchant's buy
 * and sell limits, the smith's upgrade, storage, and equipping from the menu. Each test starts
 * from Play.newGame, so gold, items and skills hold their new-game values, such as ten hp potions.
 * NPC screens and the menu are left with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
    /**
     * Soft key codes: the left one opens the menu, and the right one closes NPC screens and the
     * menu.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /** Steps the hero off and back onto the town's NPC at x, y, which starts its script. */
    private static void visit(int x, int y) {
        // Standing 60 px below first takes the hero out of the NPC's box, which reaches 16 px each
        // way, so coming back counts as a new touch and starts the script again.
        Play.place(x, y + 60);
        Play.ticks(2);
        Play.place(x, y);
        Play.ticks(2);
        assertTrue(GameEngine.getInstance().getActiveDialog() != null || GameEngine.getInstance().menu.isOpen());
    }

    @Test
    public void aLearnedSkillIsCastOnItsKeyForMp() throws Exception {
        Play.newGame();
        GameEngine.skillPoints = 1;
        // 370,130 is the teacher: fire learns the first skill with the one point, and the right
        // soft key closes the skill screen.
        visit(370, 130);
        Play.press(Canvas.KEY_NUM5);
        Play.press(RIGHT_SOFT);
        assertEquals(0, GameEngine.skillPoints);
        assertEquals(1, GameEngine.skillLevels[0]);
        assertFalse(GameEngine.skillDialogOpen);
        Play.place(60, 200);
        Actor hero = Actor.player;
        int mp = hero.mp;
        Play.press(Canvas.KEY_NUM1);
        Play.ticks(1);
        assertEquals(17, hero.state);
        // Skill 0 costs 20 mp, and the cost is taken as soon as the cast starts.
        assertEquals(mp - 20, hero.mp);
        Play.ticks(101);
        assertTrue(hero.mp > mp - 20);
        // 10 mp is below the 20 the skill needs, so the key leaves the hero idle in state 0 and
        // spends nothing.
        hero.mp = 10;
        Play.press(Canvas.KEY_NUM1);
        Play.ticks(1);
        assertEquals(0, hero.state);
        assertEquals(10, hero.mp);
    }

    @Test
    public void potionsAreDrunkByKeyAndBelowAThirdOfHp() throws Exception {
        Play.newGame();
        Actor hero = Actor.player;
        Drop potion = GameEngine.items[0];
        // 300 below full: the star key drinks one potion worth 200, which leaves the hero 100
        // short and the stack down from 10 to 9.
        hero.hp = hero.hpMax - 300;
        Play.press(Canvas.KEY_STAR);
        assertEquals(hero.hpMax - 100, hero.hp);
        assertEquals(9, potion.count);
        // Item 12, the mp potion, goes on the second hotkey slot, which the pound key uses.
        GameEngine.addItem(12, 1, false);
        GameEngine.hotkeySlots[1] = 12;
        hero.mp = 0;
        Play.press(Canvas.KEY_POUND);
        assertEquals(GameEngine.items[12].value, hero.mp);
        assertEquals(0, GameEngine.items[12].count);
        // Below a third of hp an hp potion is drunk, whatever lies on the hotkey.
        GameEngine.addItem(12, 1, false);
        // One below a third makes the next tick drink an hp potion on its own, so the stack falls
        // to 8 and the mp potion on the hotkey is left alone.
        hero.hp = hero.hpMax / 3 - 1;
        Play.ticks(1);
        assertEquals(8, potion.count);
        assertEquals(1, GameEngine.items[12].count);
        assertTrue(hero.hp > hero.hpMax / 3);
    }

    @Test
    public void everyActiveSkillCanBePutOnAKeyAtTheTeacherAndCast() throws Exception {
        Play.newGame();
        GameEngine.skillPoints = 6;
        visit(370, 130);
        // Six rounds of fire then down learn slots 0 to 5 in order, one point each.
        for (int slot = 0; slot < 6; slot++) {
            Play.press(Canvas.KEY_NUM5);
            Play.press(Canvas.KEY_NUM8);
        }
        // A passive skill (slot 5) takes no key; the fifth active one (slot 4) goes on 9, then 1.
        Play.press(Canvas.KEY_NUM2);
        Play.press(Canvas.KEY_NUM9);
        // skillKeys maps a key index to a skill slot; index 0 is key 1.
        assertEquals(3, GameEngine.skillKeys[3]);
        Play.press(Canvas.KEY_NUM2);
        Play.press(Canvas.KEY_NUM9);
        Play.press(Canvas.KEY_NUM1);
        assertEquals(4, GameEngine.skillKeys[0]);
        assertEquals(-1, GameEngine.skillKeys[3]);
        Play.press(RIGHT_SOFT);
        Play.place(60, 200);
        Play.press(Canvas.KEY_NUM1);
        Play.ticks(1);
        // State 21 is the cast state of skill 4, so key 1 now casts that skill.
        assertEquals(21, Actor.player.state);
    }

    @Test
    public void theMerchantBuysAndSellsAndRefusesWithoutGoldOrRoom() throws Exception {
        Play.newGame();
        Drop potion = GameEngine.items[0];
        GameEngine.gold = 1000;
        // 170,130 is the merchant: the first fire picks buy, and the second buys one potion at
        // full price, since the buy trade uses 100 percent.
        visit(170, 130);
        Play.press(Canvas.KEY_NUM5);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(11, potion.count);
        assertEquals(1000 - potion.price, GameEngine.gold);
        GameEngine.gold = 0;
        // With no gold, the buy is refused and the stack stays at 11.
        Play.press(Canvas.KEY_NUM5);
        assertEquals(11, potion.count);
        // A stack of 99 leaves no room, so this buy is refused and no gold is charged.
        potion.count = 99;
        GameEngine.gold = 1000;
        Play.press(Canvas.KEY_NUM5);
        assertEquals(1000, GameEngine.gold);
        potion.count = 11;
        Play.press(RIGHT_SOFT);
        assertNull(GameEngine.getInstance().getActiveDialog());
        visit(170, 130);
        // Down picks sell, which pays half the price because the sell trade uses 50 percent.
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(10, potion.count);
        assertEquals(1000 + potion.price / 2, GameEngine.gold);
    }

    @Test
    public void theSmithRaisesAnEquippedItemAndTheStorageKeepsItems() throws Exception {
        Play.newGame();
        int attack = GameEngine.playerAttack;
        GameEngine.gold = 1000;
        // 270,130 is the smith: fire raises the item in equipment slot 0 by one level for gold.
        visit(270, 130);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(1, GameEngine.equipment[0].level);
        assertTrue(GameEngine.playerAttack > attack);
        assertTrue(GameEngine.gold < 1000);
        Play.press(RIGHT_SOFT);
        // 320,130 is storage: fire moves one potion into store, and 6 then fire moves it back.
        visit(320, 130);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(9, GameEngine.items[0].count);
        assertEquals(1, GameEngine.items[0].stored);
        Play.press(Canvas.KEY_NUM6);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(10, GameEngine.items[0].count);
        assertEquals(0, GameEngine.items[0].stored);
    }

    @Test
    public void theMenuPausesPlayAndEquippingChangesTheStats() throws Exception {
        GameEngine engine = Play.newGame();
        Actor hero = Actor.player;
        // The left soft key opens the menu and pauses play, so a held move key leaves the hero
        // where it is.
        Play.press(LEFT_SOFT);
        assertTrue(engine.menu.isOpen());
        assertTrue(engine.paused);
        int y = hero.posY;
        Play.hold(Canvas.KEY_NUM8, 5);
        assertEquals(y, hero.posY);
        int attack = GameEngine.playerAttack;
        // Right then fire on the menu takes the weapon off; a second fire puts it back and
        // restores the attack.
        Play.press(Canvas.KEY_NUM6);
        Play.press(Canvas.KEY_NUM5);
        assertNull(GameEngine.equipment[0]);
        assertTrue(GameEngine.playerAttack < attack);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(attack, GameEngine.playerAttack);
        Play.press(RIGHT_SOFT);
        assertFalse(engine.paused);
        // 120,280 is the sign that opens the menu at its equipment page (spawn 8); closing it must
        // let the sign's script finish and keep the weapon on.
        visit(120, 280);
        Play.press(RIGHT_SOFT);
        Play.ticks(2);
        assertFalse(engine.menu.isOpen());
        assertFalse(Actor.player.scriptWaiting && GameEngine.actors[8].scriptRunning);
        assertNotNull(GameEngine.equipment[0]);
    }
}
