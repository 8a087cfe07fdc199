import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Issue 7: the first run (no record store) asks for the language, each named in itself, then for the sound. */
public class FirstRunTest {

    @Test
    public void theLanguagesAreListedByNameThenFireOnTheSoundPromptPlaysTheMenuMusic() throws Exception {
        // Needs an empty record store, so the language prompt at node 2 is shown.
        Game.start();
        Game.atNode(2);
        assertEquals("English\nPolski\n", Game.shown());
        // Picks the second language, so the texts after it are Polish.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.atNode(1);
        assertTrue(Game.shown().startsWith("Grać z dźwiękiem?"));
        Game.press(Game.FIRE);
        assertEquals(12, GameCanvas.currentNode);
        // With no saved volume, the level is 5.
        assertEquals(5, GameCanvas.volume);    // no volume saved yet: the highest
        assertEquals(Player.STARTED, GameCanvas.musicPlayers[0].getState());
        assertTrue(Game.shown().startsWith("Nowa gra\n"));
    }
}
