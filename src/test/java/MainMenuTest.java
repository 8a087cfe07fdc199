import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 6: the program starts in the emulator and reaches its main menu, where the keys move about. */
public class MainMenuTest {

    @Test
    public void afterTheLoadingTheLanguageListAndTheSoundPromptTheMainMenuTakesKeys() throws Exception {
        // This must be a first run: with no language saved, the language list shows.
        Game.start();
        Game.atNode(2);                 // the first run's language list, the loading halted behind it
        Game.press(Game.FIRE);          // English
        Game.atNode(1);                 // the sound prompt, once the loading is done
        Game.press(Game.SOFT_RIGHT);    // no sound
        assertEquals(12, GameCanvas.currentNode);
        // One DOWN from New game (0) lands on 3, because the disabled items 1 and 2 are skipped.
        Game.press(Game.DOWN);          // past Continue and Choose a level, off with no saved game
        assertEquals(3, GameCanvas.nodeSelected[12]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);          // Options
        assertEquals(0, GameCanvas.currentNode);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(12, GameCanvas.currentNode);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.nodeSelected[12]);
        // UP from the first item wraps round to the last, Exit (9).
        Game.press(Game.UP);            // round to Exit
        assertEquals(9, GameCanvas.nodeSelected[12]);
    }
}
