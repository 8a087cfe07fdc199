import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Issue 8: Continue (109), after the program is ended and started again, starts the last level entered. */
public class ContinueTest {

    @Test
    public void afterARestartContinueStartsTheLastLevelEnteredNotTheFurthestReached() throws Exception {
        Game.menu();
        Game.progress(4, 2);                    // level 4 reached, then a new game played up to level 2
        // The restarted program runs on fresh classes. Its state can be read only through
        // Game.field and Game.press with m, not through the static references here.
        MIDlet m = Game.restart();
        Game.press(m, Game.FIRE);               // the sound prompt
        // currentNode is a short, so the boxed value must be compared as a Short.
        Game.waitFor("the main menu", () -> Game.field(m, "GameCanvas", "currentNode").equals((short) 12));
        // Continue is the item below New game.
        Game.press(m, Game.DOWN);
        Game.press(m, Game.FIRE);               // Continue
        Game.waitFor("the briefing", () -> Game.field(m, "GameEngine", "lastState").equals(3));
        assertEquals(2, Game.field(m, "GameEngine", "level"));
        assertEquals((byte) 0, Game.field(m, "GameEngine", "menuMode"));    // a saved run, not a replay
        assertEquals((byte) 4, Game.field(m, "GameEngine", "lastLevel"));
    }
}
