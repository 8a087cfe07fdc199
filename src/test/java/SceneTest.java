import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story's scripted scenes that the other tests do not reach: level 5's timed fight (34), level 9's water (30), the chief's three-way choice on level 0 (7),
 *  the grey knight's choice on level 8 (35), the beast on level 11 (31), level 4's sinking ground (32) and the hint signposts (8). */
public class SceneTest {

    /** Replays the level from the level list, with the progress saved as reaching it, up to its "press 5" prompt. */
    static void load(int level) throws Exception {
        // Leaves whatever level the previous test left running.
        Game.leave();
        Game.progress(level, level);
        Game.open(2);                           // Choose a level
        // Each level's index in the list is its number.
        Game.select(level);
        Game.press(Game.FIRE);
        Game.pages();
        Game.loaded();
        assertEquals(level, GameEngine.level);
    }

    /** Where the loaded map's first zone of the given trigger begins, in the engine's units (as Game.exitX). */
    static int zoneX(int trigger) {
        // MAX_VALUE marks "none found" until a zone matches, and the assert below fails on it.
        int x = Integer.MAX_VALUE;
        for (int c = 0; c < GameEngine.frameX.length; c++) {
            for (int f = 0; f < GameEngine.frameX[c].length; f++) {
                if (GameEngine.frameX[c][f] == trigger) {
                    // For example, chunkCol 2, cellWidth2 8 and frameW 3 give 19 tiles, times
                    // tileWidth.
                    x = Math.min(x, (GameEngine.chunkCol[c] * GameEngine.cellWidth2 + GameEngine.frameW[c][f]) * GameEngine.tileWidth);
                }
            }
        }
        assertTrue("the map has a zone " + trigger, x != Integer.MAX_VALUE);
        return x;
    }

    /** Starts play from the prompt. */
    static void play() throws Exception {
        Game.press(Game.FIRE);
        // Play may open with a message (1) or go straight to 0.
        Game.waitFor("play", () -> GameEngine.lastState == 0 || GameEngine.lastState == 1);
    }

    /** Reads the messages (scene 8) that come first, up to the scene s. */
    static void scene(final int s) throws Exception {
        // Stops at scene s, or at a readable message (8), which is read before waiting again.
        Game.waitFor("scene " + s, () -> GameEngine.lastState == 1 && (GameEngine.state == s || GameEngine.state == 8 && GameEngine.attackReady));
        while (GameEngine.state == 8) {
            Game.talk();
            Game.waitFor("scene " + s, () -> GameEngine.lastState == 1 && (GameEngine.state == s || GameEngine.state == 8 && GameEngine.attackReady));
        }
    }

    @Test
    public void level5sTimedFightEndsWhenItsTimeRunsOutAndTheStoryGoesOn() throws Exception {
        load(5);
        play();
        scene(34);                              // after the messages of the ingredients picked up at the start
        // actionStep 1 means the time bar is running.
        Game.waitFor("the time bar", () -> GameEngine.actionStep == 1);
        // 3 runs out within a few frames.
        GameEngine.countdown = 3;               // the time bar all but run out
        // Also stops if the scene has already moved on.
        Game.waitFor("the time up", () -> GameEngine.state != 34 || GameEngine.actionStep != 1);
        Game.waitFor("the fiend's words", () -> GameEngine.state != 34 || GameEngine.actionStep == 6 && GameEngine.attackReady);
        assertEquals(34, GameEngine.state);
        assertEquals(2, GameEngine.pieceArg);   // the path of the time run out
        Game.talk();
        // Either the end scene (6) shows first, or the outcome (4) has already come.
        Game.waitFor("the level's end", () -> GameEngine.lastState == 1 && GameEngine.state == 6 || GameEngine.lastState == 4);
        Game.waitFor("the outcome", () -> GameEngine.lastState == 4);
    }

    /** Puts the hero in level 9's pool (its middle cell) and starts play: the water scene. */
    static void swim() throws Exception {
        load(9);
        // 3 * tileWidth / 2 puts him 1.5 tiles into the zone.
        GameEngine.posX[0] = zoneX(30) + 3 * GameEngine.tileWidth / 2;
        play();
        Game.waitFor("the water", () -> GameEngine.lastState == 1 && GameEngine.state == 30);
        Game.press(Game.UP);                    // up from the pool's floor: he swims
        Game.waitFor("the swim", () -> GameEngine.lastState == 1 && GameEngine.state == 30 && GameEngine.actionStep >= 1);
    }

    @Test
    public void heroInTheWaterDrownsUnlessHeLeavesIt() throws Exception {
        swim();
        Game.waitFor("the death scene", () -> GameEngine.lastState == 1 && GameEngine.state == 29);
        assertEquals(0, GameEngine.hitPoints[0]);
        Game.waitFor("its page", () -> GameEngine.attackReady);
        assertEquals("70", Game.talk());
        Game.waitFor("the level again", () -> GameEngine.lastState == 2 || GameEngine.lastState == 3);
    }

    @Test
    public void heroLeavesTheWaterAndPlayGoesOn() throws Exception {
        swim();
        GameEngine.hitPoints[0] = 30000;        // (not to drown while he swims out)
        // Right is held through keyPressed directly and released in finally, so no key stays down
        // for later tests.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        try {
            // Up to 40 UP presses, 200 ms apart (8 s), while he is still in scene 30.
            for (int i = 0; i < 40 && !(GameEngine.lastState != 1 || GameEngine.state != 30); i++) {
                Game.press(Game.UP);
                Thread.sleep(200);
            }
        } finally {
            GameCanvas.instance.keyReleased(Game.RIGHT);
        }
        assertTrue("out of the water: " + GameEngine.lastState + " " + GameEngine.state, GameEngine.lastState != 1 || GameEngine.state != 30);
        // posY at or above countdown, which the mud test below also uses as the ground's height.
        assertTrue("on the shore", GameEngine.posX[0] > zoneX(30) + 2 * GameEngine.tileWidth && GameEngine.posY[0] >= GameEngine.countdown);
        assertTrue(GameEngine.hitPoints[0] > 0);
        // The hint beside the pool may come up or not; either way play must resume.
        if (GameEngine.lastState == 1 && GameEngine.state == 8) {    // the hint beside the pool
            Game.waitFor("the hint", () -> GameEngine.attackReady);
            Game.talk();
        }
        Game.waitFor("play", () -> GameEngine.lastState == 0);
    }

    @Test
    public void theChiefsChoiceOnLevel0IsKept() throws Exception {
        load(0);
        // Two tiles before the chief's zone, so holding RIGHT walks into it.
        GameEngine.posX[0] = zoneX(7) - 2 * GameEngine.tileWidth;
        play();
        Game.waitFor("the opening words", () -> GameEngine.attackReady);
        while (GameEngine.lastState == 1 && GameEngine.state == 8) {    // they, and the hint there
            Game.talk();
            Game.waitFor("play or a message", () -> GameEngine.lastState == 0 || GameEngine.state == 8 && GameEngine.attackReady);
        }
        Game.holdUntil(Game.RIGHT, "the chief", () -> GameEngine.lastState != 0);
        assertEquals(7, GameEngine.state);
        assertEquals(0, GameEngine.levelMode);
        // Pages on, at most 20, up to the choice (step 6), never pressing on the choice itself.
        for (int i = 0; i < 20 && GameEngine.actionStep != 6; i++) {
            Game.waitFor("a page", () -> GameEngine.attackReady && GameEngine.canContinue);
            if (GameEngine.actionStep != 6) {
                Game.press(Game.FIRE);
            }
        }
        Game.waitFor("the choice", () -> GameEngine.actionStep == 6 && GameEngine.attackReady && GameEngine.canContinue);
        Game.press(Game.DOWN);                  // the second answer
        // animTick2 holds the answer chosen.
        assertEquals(1, GameEngine.animTick2);
        Game.press(Game.FIRE);
        Game.waitFor("play again", () -> GameEngine.lastState == 0);
        // The level keeps the choice as levelMode 2.
        assertEquals(2, GameEngine.levelMode);
    }

    /** Beats level 8's grey knight (first worn down to his last hit point) and reads his words up to the choice; gives his entity. */
    static int knightYields() throws Exception {
        load(8);
        int k = 0;
        while (GameEngine.entityType[k] != 10) {
            k++;
        }
        final int knight = k;
        GameEngine.posX[0] = GameEngine.posX[k] - 2 * GameEngine.tileWidth;
        play();
        // One hit point, so the next blow ends the fight.
        GameEngine.hitPoints[k] = 1;            // one blow from beaten
        // Right is held until the knight is less than 40 * 1024 units away.
        Game.holdUntil(Game.RIGHT, "the knight", () -> GameEngine.posX[knight] - GameEngine.posX[0] < 40 * 1024);
        // Up to 20 blows, as long as play lasts.
        for (int i = 0; i < 20 && GameEngine.lastState == 0; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(35, GameEngine.state);
        // The last blow starts his scene (35) instead of killing him.
        assertEquals(1, GameEngine.hitPoints[k]);   // he yields, alive
        for (int i = 0; i < 10 && GameEngine.actionStep != 6; i++) {
            Game.waitFor("a page", () -> GameEngine.attackReady && GameEngine.canContinue);
            if (GameEngine.actionStep != 6) {
                Game.press(Game.FIRE);
            }
        }
        Game.waitFor("the choice", () -> GameEngine.actionStep == 6 && GameEngine.attackReady && GameEngine.canContinue);
        assertEquals(63, GameEngine.blockRow);
        return k;
    }

    @Test
    public void theBeatenGreyKnightIsSparedOrFoughtAsChosen() throws Exception {
        int k = knightYields();
        // Pages 63 and 64 are read, with no DOWN pressed.
        assertEquals("63 64", Game.talk());     // the first answer: spare him
        Game.waitFor("the level's outcome", () -> GameEngine.lastState == 4);
        // difficulty is 2 when he is spared and 1 when he is fought.
        assertEquals(2, GameEngine.difficulty);
        assertEquals(1, GameEngine.hitPoints[k]);   // spared
        k = knightYields();
        Game.press(Game.DOWN);                  // the second: fight on
        assertEquals("63 65", Game.talk());
        Game.waitFor("the level's outcome", () -> GameEngine.lastState == 4);
        assertEquals(1, GameEngine.difficulty);
        assertEquals(0, GameEngine.hitPoints[k]);   // struck down
    }

    @Test
    public void theBeastWakesOnThePoolAndOnItsArmTheArrowShownHoldsTheHero() throws Exception {
        load(11);
        // Heights before play, to measure how far the arm parts rise.
        final int[] y = GameEngine.posY.clone();
        GameEngine.posX[0] = zoneX(31) - GameEngine.tileWidth / 2;
        play();
        Game.holdUntil(Game.RIGHT, "the beast", () -> GameEngine.lastState != 0);
        assertEquals(31, GameEngine.state);
        Game.waitFor("its first words", () -> GameEngine.attackReady);
        assertEquals("71", Game.talk());
        Game.waitFor("its next words", () -> GameEngine.attackReady);
        assertEquals("72", Game.talk());
        Game.waitFor("the arms up", () -> GameEngine.actionStep == 1);
        int a = -1;
        // Counts down to 1, leaving out the hero (0), so a ends on the lowest index of type 5.
        for (int i = GameEngine.entityCount - 1; i > 0; i--) {
            if (GameEngine.entityType[i] == 5) {
                // Each arm part must have risen more than 4 tiles.
                assertTrue("arm part " + i + " risen", GameEngine.posY[i] - y[i] > 4 * GameEngine.tileHeight);
                a = i;
            }
        }
        final int arm = a;                      // the left arm's head
        GameEngine.hitPoints[0] = 30000;        // (not to fall to its blows)
        GameEngine.posX[0] = GameEngine.posX[arm] + 20 * 1024;    // over the trench, on the bridge beside it
        Game.press(Game.LEFT);
        // Up to five times: wait for the arm to come down and the hero to stand, then jump onto
        // it.
        for (int i = 0; i < 5 && GameEngine.actionStep == 1; i++) {
            Game.waitFor("the arm down", () -> GameEngine.animState[arm] == 2 && GameEngine.animState[0] == 0);
            Game.press(Game.UP);                // the jump prompt
        }
        assertEquals(arm, GameEngine.activeIndex);
        Game.waitFor("the swing", () -> GameEngine.actionStep == 5);
        final int d = GameEngine.direction;
        // Presses the arrow against the swing's direction.
        Game.press(d < 0 ? Game.RIGHT : Game.LEFT);   // the arrow shown, against the swing
        Game.waitFor("the swing back", () -> GameEngine.direction != d);
        assertEquals(arm, GameEngine.activeIndex);    // held on
        // With no key this time, the throw lets go (-1).
        Game.waitFor("the throw", () -> GameEngine.actionStep == 1);    // no key this time
        assertEquals(-1, GameEngine.activeIndex);
    }

    @Test
    public void heroSinkingInTheMudClimbsOutWithTheArrowsShownOrDrownsAndTheLevelStartsOver() throws Exception {
        load(4);
        GameEngine.posX[0] = zoneX(32) - GameEngine.tileWidth;
        play();
        Game.holdUntil(Game.RIGHT, "the mud", () -> GameEngine.lastState != 0);
        assertEquals(32, GameEngine.state);
        GameEngine.hitPoints[0] = 30000;        // (not to drown before he climbs out)
        // Waits for the hit points to drop, so the climb starts with him already under.
        Game.waitFor("the hero under the mud", () -> GameEngine.hitPoints[0] < 30000);    // no key pressed
        int[] arrows = { Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT };
        // Up to 60 arrows, until the mud scene (1) ends.
        for (int i = 0; i < 60 && GameEngine.lastState == 1; i++) {
            // freeze is set while an arrow is shown.
            Game.waitFor("an arrow", () -> GameEngine.freeze || GameEngine.lastState != 1);
            // patternIndex picks the arrow: 0 up, 1 down, 2 left, 3 right.
            Game.press(arrows[GameEngine.patternIndex]);
        }
        assertEquals(0, GameEngine.lastState);
        assertEquals(GameEngine.countdown, GameEngine.posY[0]);    // back on the ground
        // Second run: no key is pressed, and he drowns.
        load(4);
        GameEngine.posX[0] = zoneX(32) - GameEngine.tileWidth;
        play();
        Game.holdUntil(Game.RIGHT, "the mud", () -> GameEngine.lastState != 0);
        Game.waitFor("the death scene", () -> GameEngine.state == 29 && GameEngine.attackReady);    // no key: he drowns
        assertEquals("70", Game.talk());
        Game.waitFor("the level again", () -> GameEngine.lastState == 3);
        assertEquals(4, GameEngine.level);
    }

    /** Toggles the hints option to on/off in the pause menu (Options, Hints) and goes back to play. */
    static void hints(boolean on) throws Exception {
        // Pause menu (3), then Options (item 1), then Hints (item 2).
        Game.press(Game.SOFT_RIGHT);
        Game.atNode(3);
        Game.select(1);
        Game.press(Game.FIRE);                  // Options
        Game.atNode(0);
        Game.select(2);
        Game.press(Game.FIRE);                  // Hints, toggled
        assertEquals(on, GameEngine.hintsEnabled);
        Game.press(Game.SOFT_RIGHT);
        Game.atNode(3);
        Game.press(Game.SOFT_RIGHT);            // back to play
        assertEquals(0, GameEngine.lastState);
    }

    @Test
    public void aSignpostShowsItsHintOnlyWithHintsOn() throws Exception {
        load(4);
        GameEngine.posX[0] = zoneX(8) - 2 * GameEngine.tileWidth;
        play();
        // With hints off, the walk passes the signpost and play continues.
        hints(false);
        Game.holdUntil(Game.RIGHT, "past the signpost", () -> GameEngine.posX[0] > zoneX(8) + 2 * GameEngine.tileWidth || GameEngine.lastState != 0);
        assertEquals(0, GameEngine.lastState);
        hints(true);
        // Back left with hints on, the signpost's hint opens scene 8.
        Game.holdUntil(Game.LEFT, "the hint", () -> GameEngine.lastState != 0);
        assertEquals(8, GameEngine.state);
        Game.waitFor("its page", () -> GameEngine.attackReady);
        assertEquals("98", Game.talk());        // level 4's hint: the mud ahead
    }
}
