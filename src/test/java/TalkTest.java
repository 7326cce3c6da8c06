/*
 * Exercises scripted dialogs: the town guide's talk and choices, taking and turning in its quest
 * after the forest arena, a yes/no answer written into a script variable, a tagged dialog, and the
 * quest lookup. The guide's script keeps its choice in variable 21, the yes/no answer in 22 and
 * the NPC menu choice in 24. confirmAll presses fire until no dialog is left, for at most 20
 * rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TalkTest {
    /** Walks the hero away from the town's guide (spawn 2) and back into it. */
    private static void talkToGuide() {
        // From the start point, holding up and then right moves the hero about 30 px up and 56 px
        // right, into the guide's 20 px box at 120,150.
        Play.place(60, 200);
        Play.ticks(2);
        Play.hold(Canvas.KEY_NUM2, 10);
        Play.hold(Canvas.KEY_NUM6, 14);
        assertNotNull(GameEngine.getInstance().getActiveDialog());
    }

    /** Answers the open dialogs with fire until none is open. */
    private static void confirmAll() {
        for (int i = 0; i < 20 && GameEngine.getInstance().getActiveDialog() != null; i++) {
            Play.press(Canvas.KEY_NUM5);
            Play.ticks(2);
        }
    }

    private static boolean bubbleShown() {
        for (int i = 0; i < GameEngine.activeActorCount; i++) {
            // Type 67 is the speech bubble effect.
            if (GameEngine.activeActors[i].typeId == 67) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theGuideTalksAsksAndGivesAQuestAndAnItem() throws Exception {
        GameEngine engine = Play.newGame();
        // Back on the first choice ends the talk.
        talkToGuide();
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        // -7 is the right soft key, taken as back on the first choice.
        Play.press(-7);
        Play.ticks(2);
        assertNull(engine.getActiveDialog());
        // Nothing was accepted, so the lookup finds no quest.
        assertNull(GameEngine.findQuest(0));
        talkToGuide();
        assertTrue(bubbleShown());
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        // The choice: the first entry asks for news, a caption that closes by itself.
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(2);
        // Entry 0 leads to op 25, a caption of string 4 for 40 ticks that closes by itself; the 45
        // ticks below outlast it.
        assertEquals(0, GameEngine.scriptVars[21]);
        assertFalse(bubbleShown());
        assertNotNull(engine.getActiveDialog());
        Play.ticks(45);
        assertNull(engine.getActiveDialog());
        talkToGuide();
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        // Down then fire picks entry 1, the only one that leads on to the question and the quest.
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        assertEquals(1, GameEngine.scriptVars[21]);
        confirmAll();
        // 1 in 22 is the yes answer, 0 in 24 is the first NPC menu entry, and item 31, the token,
        // was handed over by op 62.
        assertEquals(1, GameEngine.scriptVars[22]);
        assertEquals(0, GameEngine.scriptVars[24]);
        assertEquals(3, GameEngine.scriptVars[28]);
        assertEquals(1, GameEngine.items[31].count);
        assertSame(GameEngine.quests[0], GameEngine.findQuest(0));
    }

    @Test
    public void aQuestMetInTheForestIsTurnedInForItsReward() throws Exception {
        Play.newGame();
        talkToGuide();
        Play.press(Canvas.KEY_NUM5);
        Play.ticks(1);
        Play.press(Canvas.KEY_NUM8);
        confirmAll();
        Play.enterDungeon();
        // Flag 4 on the arena's two enemies lets the arena trigger at 240,200 treat them as down,
        // so standing there marks the quest as met.
        GameEngine.actors[1].setFlag(4, true);
        GameEngine.actors[2].setFlag(4, true);
        Play.place(230, 200);
        Play.ticks(10);
        assertTrue(GameEngine.quests[0].completed);
        // 610,200 is the forest's gate back to the town.
        Play.place(610, 200);
        Play.ticks(3);
        int gold = GameEngine.gold;
        talkToGuide();
        confirmAll();
        Quest q = GameEngine.quests[0];
        assertTrue(q.closed);
        assertNull(GameEngine.findQuest(0));
        assertEquals(gold + q.reward.gold, GameEngine.gold);
        assertEquals(1, GameEngine.items[q.reward.item].count);
        // Turning in takes the token back through op 63.
        assertEquals(0, GameEngine.items[31].count);
        assertEquals(q.reward.damage, GameEngine.getBonus().bonusDamage());
    }

    @Test
    public void aNoGoesIntoItsVariableAndATaggedDialogLeavesTheScriptAlone() throws Exception {
        GameEngine engine = Play.newGame();
        Actor caller = GameEngine.actors[2];
        caller.scriptIndex = 1;
        caller.scriptPos = 3;
        // Variable 30 takes the answer: down then fire answers no, which is stored as 0, and the
        // caller's script moves on from op 3 to op 4.
        GameEngine.showMessage(engine, "提示", "确认吗?", 30, 0, false, caller, null);
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(0, GameEngine.scriptVars[30]);
        assertEquals(4, caller.scriptPos);
        // With a tag given, closing this dialog leaves the caller's script position at 4.
        GameEngine.showMessage(engine, "提示", "保存成功", -1, 1, false, caller, "tipSaveFinish");
        Play.press(Canvas.KEY_NUM5);
        assertNull(engine.getActiveDialog());
        assertEquals(4, caller.scriptPos);
    }

    @Test
    public void aQuestIsFoundOnlyWhileAcceptedAndOpen() throws Exception {
        Play.newGame();
        Quest q = GameEngine.quests[0];
        assertNull(GameEngine.findQuest(0));
        GameEngine.acceptQuest(q);
        assertSame(q, GameEngine.findQuest(0));
        assertSame(q, GameEngine.currentQuest());
        // A closed quest is hidden from both lookups.
        q.closed = true;
        assertNull(GameEngine.findQuest(0));
        assertNull(GameEngine.currentQuest());
    }
}
