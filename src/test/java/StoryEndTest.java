import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 8: the exit of level 11 gives the ending, marks the story finished and saves it; the arena (151) opens then. */
public class StoryEndTest {

    @Test
    public void level11sExitGivesTheEndingSavesTheStoryFinishedAndOpensEveryLevelAndTheArena() throws Exception {
        Game.open(3);                           // Arena, before the story's end:
        assertEquals(21, GameCanvas.currentNode);    // locked
        Game.press(Game.FIRE);
        Game.progress(11, 11);
        Game.open(1);                           // Continue
        Game.pages();
        Game.loaded();
        GameEngine.posX[0] = Game.exitX() - 2 * GameEngine.tileWidth;    // a few steps before the exit
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> GameEngine.lastState == 0);
        // Walk right until play stops, which the exit should cause.
        Game.holdUntil(Game.RIGHT, "the exit", () -> GameEngine.lastState != 0);
        Game.waitFor("the outcome", () -> GameEngine.lastState == 4);
        // The outcome can take more than one press, so keep pressing until it is left.
        while (GameEngine.lastState == 4) {
            Game.press(Game.FIRE);
        }
        assertEquals(11, GameEngine.lastState);
        assertEquals(83, GameEngine.blockRow);  // the ending of no choices made
        assertEquals("11", Game.pages());
        assertEquals(12, GameCanvas.currentNode);
        assertEquals(-1, GameEngine.lastState);
        // These are cleared so the 100s checked below can only come from the saved story.
        GameEngine.lastLevel = GameEngine.lastStage = 0;
        Game.reload();
        assertEquals(100, GameEngine.lastLevel);
        assertEquals(100, GameEngine.lastStage);
        // Levels 0 to 11 are all open once the story is finished.
        for (int k = 0; k < 12; k++) {
            assertTrue("level " + k, GameCanvas.itemEnabled[13][k]);
        }
        assertFalse(GameCanvas.itemEnabled[12][1]);  // nothing to continue
        Game.select(3);
        Game.press(Game.FIRE);                  // Arena
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        assertTrue(GameEngine.arenaMode);
    }
}
