import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: the keys in play, and the pause menu (node 3) with Resume (111) and Main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)    // the test that ends the level last: the others share one start
public class PlayTest {

    static int startX;

    /** Brings the game into play on level 1, chosen from the level list, unless it is there already. */
    static void play() throws Exception {
        // Play already running on the shared start is reused, so only the first test (by name
        // order) pays for the setup.
        if (GameCanvas.state == GameCanvas.STATE_PLAYING && GameEngine.lastState == 0) {
            return;
        }
        Game.menu();
        Game.progress(1, 1);
        Game.open(2, 1);                        // Choose a level, level 1
        Game.pages();
        Game.loaded();
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> GameEngine.lastState == 0);
        // The level's start position, which home() walks back to.
        startX = GameEngine.posX[0];
    }

    static void stand() throws InterruptedException {
        // animState 0 or 1 means the hero is standing, facing left or right; the wait is limited
        // to 5 s.
        Game.waitFor("the hero standing", 5000, () -> GameEngine.animState[0] <= 1);
    }

    /** Walks the hero back to its start and turns it to the right: a jump from there lands on the ground. */
    static void home() throws InterruptedException {
        stand();
        if (GameEngine.posX[0] > startX) {
            Game.holdUntil(Game.LEFT, "the walk back", () -> GameEngine.posX[0] <= startX);
            stand();
        }
        // 0 means standing facing left; RIGHT turns him to face right.
        if (GameEngine.animState[0] == 0) {
            Game.press(Game.RIGHT);
            stand();
        }
    }

    /** Casts the selected sign with the key: it costs its energy and shows the cast. */
    static void cast(int key) throws InterruptedException {
        // The cost depends on the selected sign and the level that sign has risen to in keyStates.
        int cost = GameEngine.buttonRects[GameEngine.bonusLevel][GameEngine.keyStates[GameEngine.bonusLevel]], energy = GameEngine.counterTurns;
        Game.press(key);
        // "| 1" accepts 12 or 13, the cast facing either way.
        assertEquals(13, GameEngine.animState[0] | 1);
        assertEquals(energy - cost, GameEngine.counterTurns, 2);    // give or take a frame's regain
        stand();
    }

    @Test
    public void arrowsWalkJumpBlockAndTurnFireAttacksSignsCostEnergyStarAndHashSwitch() throws Exception {
        play();
        home();
        final int x = GameEngine.posX[0], y = GameEngine.posY[0];
        // Right is held until the hero has moved more than 10 * 1024 units.
        Game.holdUntil(Game.RIGHT, "a walk to the right", () -> GameEngine.posX[0] > x + 10 * 1024);
        stand();
        int energy = GameEngine.counterTurns;
        Game.press(Game.UP);
        // A jump costs goldCost, within 2 to allow for a frame's regain.
        assertEquals(energy - GameEngine.goldCost, GameEngine.counterTurns, 2);
        // posY grows upward: the jump takes it above y.
        Game.waitFor("the jump", () -> GameEngine.posY[0] > y);
        stand();
        Game.holdUntil(Game.DOWN, "the block", () -> GameEngine.animState[0] == 15);
        stand();
        Game.press(Game.FIRE);
        assertEquals(13, GameEngine.animState[0]);                 // the sword
        stand();
        cast(Game.SOFT_LEFT);
        int sign = GameEngine.bonusLevel;
        Game.press(42);                                            // *
        // * steps round the four signs, so 3 goes to 0.
        assertEquals((sign + 1) % 4, GameEngine.bonusLevel);
        cast(48);                                                  // 0 casts the sign now selected
        int weapons = GameEngine.armorSet;
        Game.press(35);                                            // #
        // # swaps armorSet between 0 and 1.
        assertEquals(1 - weapons, GameEngine.armorSet);
        stand();
        Game.press(Game.LEFT);
        // Bit 0 of animState is the facing; it is 0 after LEFT.
        assertEquals(0, GameEngine.animState[0] & 1);              // turned
    }

    @Test
    public void energyTooLowCastsNoSignAndAHeldJumpWaitsForIt() throws Exception {
        play();
        home();
        final int y = GameEngine.posY[0];
        GameEngine.counterTurns = 0;                               // all spent
        // With no energy, neither the cast nor the jump starts: he stands facing right (1) at the
        // same height.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        assertEquals(1, GameEngine.animState[0]);
        assertEquals(y, GameEngine.posY[0]);
        // A held UP takes off (33) as soon as enough energy has returned.
        Game.holdUntil(Game.UP, "the take-off", () -> GameEngine.animState[0] == 33);
        assertTrue(GameEngine.counterTurns <= 2);                  // as soon as the energy was there
        stand();
    }

    @Test
    public void pauseWithTheRightSoftKeyIntoTheBackNodeAndResumeGoesOnWhereItStopped() throws Exception {
        play();
        home();
        final int y = GameEngine.posY[0];
        Game.press(Game.UP);
        // Pausing well up in the air shows the freeze mid-jump.
        Game.waitFor("the hero in the air", () -> GameEngine.posY[0] > y + 10 * 1024);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(3, GameCanvas.currentNode);
        int x = GameEngine.posX[0], h = GameEngine.posY[0], energy = GameEngine.counterTurns;
        // 300 ms in the pause menu must change neither position nor energy.
        Thread.sleep(300);
        assertEquals(x, GameEngine.posX[0]);                       // the game stands still
        assertEquals(h, GameEngine.posY[0]);
        assertEquals(energy, GameEngine.counterTurns);
        Game.press(Game.FIRE);                                     // Resume
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        assertEquals(0, GameEngine.lastState);
        Game.waitFor("the landing", () -> GameEngine.posY[0] == y);
        // The first press opens the pause menu, and the second is its back key.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);                               // back resumes too
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        assertEquals(0, GameEngine.lastState);
    }

    @Test
    public void quittingByMainMenuInThePauseMenuAsksFirstThenEndsTheLevel() throws Exception {
        play();
        Game.press(Game.SOFT_RIGHT);
        // Main menu is item 3 of the pause menu.
        Game.select(3);
        Game.press(Game.FIRE);                                     // Main menu
        // Node 14 asks before the level is ended.
        assertEquals(14, GameCanvas.currentNode);
        Game.press(Game.SOFT_RIGHT);                               // not now
        assertEquals(3, GameCanvas.currentNode);
        assertEquals(0, GameEngine.lastState);
        Game.select(3);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                                     // yes
        assertEquals(12, GameCanvas.currentNode);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(-1, GameEngine.lastState);                   // no level any more
    }
}
