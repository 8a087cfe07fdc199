import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 9: the arena after the story: waves, kills and score, the time bar, a stage won, time up and death. */
public class ArenaTest {

    /** From the main menu (an arena that has ended left first) with the story finished: Arena (151), its intro and briefing, the loading, then play. */
    static void enter() throws Exception {
        // Leaves any earlier run first, so an arena that has ended does not carry over into this
        // one.
        Game.leave();
        // Marks the story as finished.
        Game.progress(100, 100);
        Game.open(3);                           // Arena
        assertEquals(77, GameEngine.blockRow);  // the intro
        assertEquals("10 3", Game.pages());     // the intro, the briefing of stage 1-1
        Game.loaded();
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> GameEngine.lastState == 0);
    }

    static int alive() {
        int n = 0;
        // Entity 0 is the player, so counting starts at 1 and includes only living foes.
        for (int i = 1; i < GameEngine.entityCount; i++) {
            n += GameEngine.hitPoints[i] > 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void wavesComeEachKillScoresAndTheTimeUpWithTheTargetMetGivesTheNextStageWithTheHealthCarried() throws Exception {
        GameEngine.armorSet = 1;                // what a story game leaves: armour, a sign raised
        GameEngine.keyStates[0] = 3;
        enter();
        assertTrue(GameEngine.arenaMode);
        assertEquals(100, GameEngine.level);
        assertEquals(0, GameEngine.armorSet);   // the first stage starts from scratch
        assertEquals(0, GameEngine.keyStates[0]);
        assertEquals(3, alive());               // one at each gate
        Game.waitFor("a wave", () -> alive() > 3);
        int foe = 1;
        while (GameEngine.hitPoints[foe] <= 0) {
            foe++;
        }
        GameEngine.hitPoints[foe] = 1;          // one blow from its end
        // The foe moves, so it is followed for up to 30 blows. The loop stops at the first kill.
        for (int i = 0; i < 30 && GameEngine.counter == 0; i++) {
            // 40 pixels to the foe's left, in units of 1/1024 pixel.
            GameEngine.posX[0] = GameEngine.posX[foe] - 40 * 1024;
            Game.press(Game.FIRE);
        }
        assertEquals(1, GameEngine.counter);
        assertEquals(GameEngine.bonusValues[0], GameEngine.score);
        assertEquals(GameEngine.score + "" + 1, Game.shown());     // the HUD's figures: the score, the kills
        GameEngine.counter = GameEngine.elapsedTicks;    // the stage's target met
        GameEngine.barUsed = GameEngine.barMax;          // and its time run out
        Game.waitFor("the outcome", () -> GameEngine.lastState == 4);
        assertEquals(79, GameEngine.blockRow);
        short health = GameEngine.hitPoints[0];
        assertEquals("4 3", Game.pages());
        // Winning moves on to the next arena stage, not to a story level.
        assertEquals(101, GameEngine.level);
        Game.loaded();
        // Health is carried into the next stage instead of being refilled.
        assertEquals(health, GameEngine.hitPoints[0]);
        assertEquals(GameEngine.bonusValues[0], GameEngine.score);
    }

    @Test
    public void theTimeUpWithTooFewKillsOrDeathEndsTheArena() throws Exception {
        enter();
        GameEngine.barUsed = GameEngine.barMax;          // no kill, the time run out
        Game.waitFor("the arena over", () -> GameEngine.lastState == 11);
        assertEquals(80, GameEngine.blockRow);
        assertEquals("11", Game.pages());
        assertEquals(12, GameCanvas.currentNode);        // no score to name
        // The second run ends by death instead of by time.
        enter();
        GameEngine.posX[0] = GameEngine.posX[1] - 40 * 1024;    // beside the first foe
        // With one hit point, the first foe's blow ends the arena.
        GameEngine.hitPoints[0] = 1;
        Game.waitFor("the arena over", () -> GameEngine.lastState == 11);
        assertEquals(81, GameEngine.blockRow);
    }
}
