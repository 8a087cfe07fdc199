import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: Exit (107) shows the exit screen (node 10), where 107 ends the program. */
public class ExitTest {

    @Test
    public void backOnTheMainMenuGoesToExitWhichShowsTheExitScreenWhere107Ends() throws Exception {
        Game.menu();
        Game.press(Game.SOFT_RIGHT);
        // On the main menu, back only moves the cursor to Exit, item 9.
        assertEquals(9, GameCanvas.nodeSelected[12]);
        Game.press(Game.FIRE);
        assertEquals(10, GameCanvas.currentNode);
        assertTrue(Game.shown().startsWith("Thank you for playing!"));
        Game.press(Game.SOFT_RIGHT);    // 107 on the exit screen
        // The program must end through destroyApp, not hang on the exit screen.
        Game.awaitEnd();
        assertFalse(GameCanvas.openLinkOnExit);    // no link for the phone
    }
}
