import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: a level's exit, the screens between levels, and a replay from the level list (node 13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)    // only to save a level's end: each test starts from where it finds the game
public class LevelEndTest {

    /** Continues a saved game that has reached and last entered the level: its first page shows. */
    static void enter(int level) throws Exception {
        // Leaves whatever the previous test left running, since the fixed order means each test
        // starts where the last one stopped.
        Game.leave();
        // Reached level and level last entered are both set to the given level, so Continue opens
        // that level.
        Game.progress(level, level);
        Game.open(1);                           // Continue
    }

    /** Starts play with the hero placed a few steps before the exit. */
    static void playNearTheExit() throws Exception {
        Game.loaded();
        // Two tiles left of the exit, in the engine's units, so the walk out takes a few steps and
        // meets nothing else first.
        GameEngine.posX[0] = Game.exitX() - 2 * GameEngine.tileWidth;
        Game.press(Game.FIRE);
        // The walk must start in play (0), not while the prompt or a message is still up.
        Game.waitFor("play", () -> GameEngine.lastState == 0);
    }

    /** Walks into the exit: the level's end scene (6), then its outcome pages. */
    static void walkOut() throws Exception {
        // Right is held until play ends, which within two tiles can only be the exit.
        Game.holdUntil(Game.RIGHT, "the exit", () -> GameEngine.lastState != 0);
        assertEquals(6, GameEngine.state);
        Game.waitFor("the outcome", () -> GameEngine.lastState == 4);
    }

    @Test
    public void exitGivesTheOutcomePagesThenTheNextLevelWithTheSignChosenSaved() throws Exception {
        enter(8);
        assertEquals("3 5 6", Game.pages());    // briefing, potions, signs
        playNearTheExit();
        Game.press(42);                         // the next sign
        // The sign is read after the * press, so the check below is on the sign chosen in play,
        // not the one the level began with.
        byte sign = GameEngine.bonusLevel;
        walkOut();
        assertEquals(47, GameEngine.blockRow);  // level 8's outcome
        assertEquals("4 2 3 6 12", Game.pages());    // level 9 opens a chapter: its card, and its pages after the signs
        assertEquals(9, GameEngine.lastState);
        assertEquals(9, GameEngine.level);
        assertEquals(sign, GameEngine.bonusLevel);
        // Zeroed before the reload, so the values asserted after it can only have come from the
        // saved record.
        GameEngine.lastLevel = GameEngine.lastStage = 0;
        GameEngine.savedSlotA[8] = -1;
        Game.reload();
        assertEquals(9, GameEngine.lastLevel);
        assertEquals(9, GameEngine.lastStage);
        assertEquals(sign, GameEngine.savedSlotA[8]);
    }

    @Test
    public void potionsOfTheIngredientsFoundAreOfferedBetweenLevelsAndASignRisesOnceUpToFour() throws Exception {
        GameEngine.savedPositions[0] = new byte[] { 1, 1, 1 };    // all three ingredients found on level 0,
        GameEngine.savedDetails[0] = new byte[] { 4, 0, 0, 0 };   // the first sign at its top
        enter(1);
        // These are reset after enter, because the keyStates asserted below show the game already
        // took them in on Continue.
        GameEngine.savedPositions[0] = new byte[3];               // (for the other tests)
        GameEngine.savedDetails[0] = new byte[4];
        // Fire goes through the briefing pages (3), however many there are, up to the potions (5).
        while (GameEngine.lastState == 3) {
            Game.press(Game.FIRE);
        }
        assertEquals(5, GameEngine.lastState);
        assertArrayEquals(new byte[] { GameEngine.strengthPotion, GameEngine.speedPotion, GameEngine.toughnessPotion, -1 }, GameEngine.menuItems);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                  // the second: speed, of ingredients A and B
        assertEquals(100 + GameEngine.speedPotionBonus, GameEngine.jumpSpeed);
        assertEquals(100, GameEngine.attackFactor);
        // Brewing the potion spends all the ingredients found.
        assertArrayEquals(new byte[3], GameEngine.collected);
        assertEquals(6, GameEngine.lastState);
        assertEquals(0, GameEngine.focusSlot);
        Game.press(Game.FIRE);                  // the first sign can rise no more
        assertEquals(6, GameEngine.lastState);
        // The first sign stays at 4, its top.
        assertEquals(4, GameEngine.keyStates[0]);
        Game.press(Game.UP);                    // round to the fourth
        Game.press(Game.FIRE);
        assertEquals(1, GameEngine.keyStates[3]);
        Game.press(Game.FIRE);                  // one per visit: fire now goes on
        assertEquals(9, GameEngine.lastState);
        // Only the fourth sign rose, from 0 to 1.
        assertArrayEquals(new byte[] { 4, 0, 0, 1 }, GameEngine.keyStates);
    }

    @Test
    public void levelListOffersTheLevelsReachedAndReplaysOneWithoutSavingAnything() throws Exception {
        Game.leave();
        Game.progress(3, 3);
        byte[] saved = Game.record();
        Game.open(2);                           // Choose a level
        // Twelve levels are listed, and after progress(3, 3) only levels 0 to 3 can be chosen.
        for (int k = 0; k < 12; k++) {
            assertEquals("level " + k, k <= 3, GameCanvas.itemEnabled[13][k]);
        }
        Game.select(1);
        Game.press(Game.FIRE);
        assertEquals("3 5 6", Game.pages());
        assertEquals(1, GameEngine.level);
        playNearTheExit();
        Game.press(42);                         // a sign chosen, which a saved game would keep
        walkOut();
        assertEquals("4", Game.pages());
        assertEquals(12, GameCanvas.currentNode);    // the main menu, not level 2
        assertEquals(-1, GameEngine.lastState);
        // The record is byte for byte as before: the replay saved nothing.
        assertArrayEquals(saved, Game.record());
    }
}
