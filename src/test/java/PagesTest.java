import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: the help and about pages, and the high scores (node 8) with their clearing (106). */
public class PagesTest {

    @Test
    public void helpShowsItsTwoPagesAndAboutTheSuiteFromTheJadAndTheStudio() throws Exception {
        Game.open(6);                   // Help
        assertTrue(Game.shown().startsWith("Left and right (4, 6) walk."));
        Game.press(Game.DOWN);          // the page fits its box: it stays
        // The help page's scroll stays at 0 when the page fits its box.
        assertEquals(0, GameCanvas.nodeScroll[4]);
        Game.press(Game.FIRE);
        assertTrue(Game.shown().startsWith("The four signs\n"));
        Game.open(7);                   // About
        String about = Game.shown();
        assertTrue(about, about.startsWith("BPGAME") && about.contains("Version: 1.0.0") && about.contains("NORTHWIND"));
    }

    @Test
    public void upAndDownScrollALongPageNoFurtherThanItsEnds() throws Exception {
        Game.open(6);
        short fits = GameCanvas.nodeContentHeight[4];
        // The content is set 50 px taller than its box, so the scroll range is -50 to 0.
        GameCanvas.nodeContentHeight[4] = (short) (GameCanvas.hitHeight[GameCanvas.nodeBoundsIndex[4]] + 50);   // 50 px too long
        // Two seconds of holding is more than the scroll needs; it stops at -50 and goes no
        // further.
        Game.hold(Game.DOWN, 2000);
        assertEquals(-50, GameCanvas.nodeScroll[4]);
        Game.hold(Game.UP, 2000);
        assertEquals(0, GameCanvas.nodeScroll[4]);
        // The page's real height is put back, because the value is static and shared with the
        // other tests.
        GameCanvas.nodeContentHeight[4] = fits;
    }

    @Test
    public void highScoresShowTheTitleAndANameAndScoreRowPerEntry() throws Exception {
        GameEngine.messageLines[0] = new StringBuffer("ANNA");    // as the arena's name entry leaves it
        GameEngine.scoreTable[0] = 900;
        Game.open(5);
        String rows = "High scores\nANNA\n900\n";
        // Each remaining slot gives its name, then a score of 0.
        for (int i = 1; i < GameEngine.slotCount; i++) {
            rows += GameEngine.messageLines[i] + "\n0\n";    // the names the table starts with
        }
        assertEquals(rows, Game.shown());
    }

    @Test
    public void clearingTheHighScoresAsksFirstAndIsSavedAtOnce() throws Exception {
        GameEngine.scoreTable[0] = 900;
        GameCanvas.saveGame();          // as the arena's name entry saves it
        Game.open(4, 4);                // Options, Clear high scores
        Game.press(Game.SOFT_RIGHT);    // keep them
        assertEquals(900, GameEngine.scoreTable[0]);
        // The first fire picks Clear high scores, the second confirms.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);          // clear them
        assertEquals(0, GameCanvas.currentNode);
        // 900 was saved earlier, so reading 0 after the reload proves the clearing was saved.
        Game.reload();
        assertEquals(0, GameEngine.scoreTable[0]);
    }
}
