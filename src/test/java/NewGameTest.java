import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 8: New game (108) goes through the intro, the briefing, the loading and "press 5" into play on level 0. */
public class NewGameTest {

    @Test
    public void theIntroAndBriefingThenLoadingThenFiveThenTheOpeningBarsAndMessageThenPlay() throws Exception {
        Game.menu();
        // Progress and gear from earlier play are set up, so the test can show that New game
        // clears them.
        Game.progress(5, 5);                    // a game played before, up to level 5,
        GameEngine.keyStates[0] = 2;            // which left a sign raised and the other weapons
        GameEngine.armorSet = 1;
        Game.press(Game.FIRE);                  // New game
        assertEquals("10 3", Game.pages());     // intro, briefing; no potions or signs before level 0
        assertEquals(9, GameEngine.lastState);
        assertEquals(0, GameEngine.level);
        assertArrayEquals(new byte[4], GameEngine.keyStates);    // level 0 starts from nothing,
        assertEquals(0, GameEngine.armorSet);
        // Set to -1, so a 0 after the reload can only have come from the save.
        GameEngine.lastStage = -1;
        Game.reload();
        assertEquals(0, GameEngine.lastStage);  // is saved as the level to continue,
        assertEquals(5, GameEngine.lastLevel);  // and the levels reached stay
        Game.loaded();
        // UP leaves the prompt up (9).
        Game.press(Game.UP);                    // only fire or 5 end the prompt
        assertEquals(9, GameEngine.lastState);
        // 53 is the key code of the 5 key.
        Game.press(53);
        Game.waitFor("the opening bars", () -> GameEngine.lastState == 8);
        Game.waitFor("the opening message", () -> GameEngine.lastState == 1 && GameEngine.attackReady);
        assertEquals("52", Game.talk());
        assertEquals(0, GameEngine.lastState);
        assertTrue(GameEngine.hitPoints[0] > 0);
    }
}
