import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: a score that makes the high-score table is named (node 17), written in, saved and shown (node 18). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)    // the test that restarts the program last
public class NameEntryTest {

    /** Plays an arena whose time runs out with the given score; gives the node that the end opens. */
    static int endArenaWith(int score) throws Exception {
        ArenaTest.enter();
        GameEngine.score = score;               // as the kills would leave it
        // The bar is filled to its max, so the arena's time runs out at the next frame and the end
        // (11) follows.
        GameEngine.barUsed = GameEngine.barMax;
        Game.waitFor("the arena over", () -> GameEngine.lastState == 11);
        Game.pages();
        Game.menuFrame();
        return GameCanvas.currentNode;
    }

    /** Presses a key as a thumb does: down for a frame or two, then up for a frame (multi-tap counts the frames between). */
    static void key(int code) throws InterruptedException {
        Game.hold(code, 150);
        // The key stays up for a frame before the next press, so two presses are never merged.
        Thread.sleep(150);
    }

    /** Presses a key and waits out the multi-tap time, so that the next press starts a new letter. */
    static void tap(int code) throws InterruptedException {
        key(code);
        // lastKey falls back to 0 once the multi-tap time is over.
        Game.waitFor("the multi-tap time", () -> GameCanvas.lastKey == 0);
    }

    @Test
    public void theNameIsTypedByMultiTapUpToSixLettersConfirmedSavedShownAndKeptAfterARestart() throws Exception {
        assertEquals(17, endArenaWith(70));
        assertEquals(GameCanvas.saveText.toString(), GameCanvas.textInput.toString());    // the last name typed
        // Six clears, the most a name can hold, empty the field whatever name was there.
        for (int i = 0; i < 6; i++) {
            key(Game.SOFT_RIGHT);               // clear
        }
        assertEquals("", GameCanvas.textInput.toString());
        key(Game.FIRE);                         // an empty name is refused
        assertEquals(17, GameCanvas.currentNode);
        key('2');
        key('2');
        key('2');
        tap('2');                               // A, B, C, then the key's digit
        assertEquals("2", GameCanvas.textInput.toString());
        // The right soft key deletes the last letter.
        key(Game.SOFT_RIGHT);
        tap('2');
        key('6');
        tap('6');
        key('6');
        tap('6');                               // A, N, N
        // Two lefts move the cursor from after "ANN" to between A and N.
        key(Game.LEFT);
        key(Game.LEFT);
        tap('5');                               // J put in before the N's
        key(Game.RIGHT);
        key(Game.RIGHT);
        tap('2');
        assertEquals("AJNNA", GameCanvas.textInput.toString());
        tap('9');
        tap('8');                               // the seventh letter does not fit
        assertEquals(6, GameCanvas.textInput.length());
        // This deletes the sixth letter, W, leaving "AJNNA".
        key(Game.SOFT_RIGHT);
        key(Game.FIRE);
        Game.atNode(18);
        assertEquals("AJNNA", GameEngine.messageLines[0].toString());
        assertEquals(70, GameEngine.scoreTable[0]);
        Game.press(Game.SOFT_RIGHT);
        Game.atNode(12);
        MIDlet m = Game.restart();
        // Values are read through the restarted MIDlet m, not the static fields the test used
        // before the restart.
        assertEquals(70, ((int[]) Game.field(m, "GameEngine", "scoreTable"))[0]);
        assertEquals("AJNNA", ((StringBuffer[]) Game.field(m, "GameEngine", "messageLines"))[0].toString());
    }

    @Test
    public void aScoreTakesTheRankBelowTheHigherOnesTheLowerRowsMoveDownAndTooLowAScoreIsNotEntered() throws Exception {
        Game.menu();
        // The ranks are known, so the place each score takes can be checked.
        int[] table = { 50, 40, 30, 20, 10, 5 };
        for (int i = 0; i < 6; i++) {
            GameEngine.scoreTable[i] = table[i];
            GameEngine.messageLines[i] = new StringBuffer("N" + i);
        }
        // 5 only equals the last row, so nothing is entered and the main menu (12) opens.
        assertEquals(12, endArenaWith(5));      // no more than the last row
        assertEquals(17, endArenaWith(20));     // equal to the fourth: below it
        assertEquals(4, GameEngine.rankIndex);
        // 20 goes in at index 4, below the equal 20; 10 moves down to 5, and the old 5 falls off
        // the table.
        assertArrayEquals(new int[] { 50, 40, 30, 20, 20, 10 }, GameEngine.scoreTable);
        // The old row 4 moved down to 5, and the new row 4 keeps that name until one is confirmed.
        assertEquals("N3 N4 N4", GameEngine.messageLines[3] + " " + GameEngine.messageLines[4] + " " + GameEngine.messageLines[5]);
        Game.press(Game.FIRE);                  // the name as it stands
        Game.atNode(18);
    }
}
