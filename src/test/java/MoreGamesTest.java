import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Issue 7: the more-games page (node 7) with the link from the .jad (WAP-1) and the image in /mg. */
public class MoreGamesTest {

    @Test
    public void leftAndRightStepRoundTheLinksAnd113HandsTheLinkToThePhoneAndEnds() throws Exception {
        final List<String> asked = new Vector<>();    // what the emulator is asked to do
        // Every message text the emulator shows is kept; this is how the link handed to the phone
        // can be seen.
        Message.addListener((level, title, text, thrown) -> asked.add(text));
        Game.open(8);                   // More games
        assertTrue(Game.shown().endsWith(":\nHTTP://LOCALHOST/"));
        Game.press(Game.RIGHT);         // past the one link: round to it
        assertEquals(0, GameCanvas.linkIndex);
        Game.press(Game.LEFT);
        assertEquals(0, GameCanvas.linkIndex);
        Game.press(Game.FIRE);
        // The program ends first, and the emulator's message comes after, so it is waited for.
        Game.awaitEnd();
        Game.waitFor("the link", () -> !asked.isEmpty());
        assertTrue(asked.get(0), asked.get(0).toLowerCase().endsWith(": http://localhost/"));
    }
}
