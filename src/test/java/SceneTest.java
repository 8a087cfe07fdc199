import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story's scripted scenes that the other tests do not reach: level 5's timed fight (34), level 9's water (30) and the chief's three-way choice on level 0 (7). */
public class SceneTest {

    /** Replays the level from the level list, with the progress saved as reaching it, up to its "press 5" prompt. */
    static void load(int level) throws Exception {
        Game.leave();
        Game.progress(level, level);
        Game.open(2);                           // Choose a level
        Game.select(level);
        Game.press(Game.FIRE);
        Game.pages();
        Game.loaded();
        assertEquals(level, GameEngine.level);
    }

    /** Where the loaded map's first zone of the given trigger begins, in the engine's units (as Game.exitX). */
    static int zoneX(int trigger) {
        int x = Integer.MAX_VALUE;
        for (int c = 0; c < GameEngine.frameX.length; c++) {
            for (int f = 0; f < GameEngine.frameX[c].length; f++) {
                if (GameEngine.frameX[c][f] == trigger) {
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
        Game.waitFor("play", () -> GameEngine.lastState == 0 || GameEngine.lastState == 1);
    }

    /** Reads the messages (scene 8) that come first, up to the scene s. */
    static void scene(final int s) throws Exception {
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
        Game.waitFor("the time bar", () -> GameEngine.actionStep == 1);
        GameEngine.countdown = 3;               // the time bar all but run out
        Game.waitFor("the time up", () -> GameEngine.state != 34 || GameEngine.actionStep != 1);
        Game.waitFor("the fiend's words", () -> GameEngine.state != 34 || GameEngine.actionStep == 6 && GameEngine.attackReady);
        assertEquals(34, GameEngine.state);
        assertEquals(2, GameEngine.pieceArg);   // the path of the time run out
        Game.talk();
        Game.waitFor("the level's end", () -> GameEngine.lastState == 1 && GameEngine.state == 6 || GameEngine.lastState == 4);
        Game.waitFor("the outcome", () -> GameEngine.lastState == 4);
    }

    /** Puts the hero in level 9's pool (its middle cell) and starts play: the water scene. */
    static void swim() throws Exception {
        load(9);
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
        GameCanvas.instance.keyPressed(Game.RIGHT);
        try {
            for (int i = 0; i < 40 && !(GameEngine.lastState != 1 || GameEngine.state != 30); i++) {
                Game.press(Game.UP);
                Thread.sleep(200);
            }
        } finally {
            GameCanvas.instance.keyReleased(Game.RIGHT);
        }
        assertTrue("out of the water: " + GameEngine.lastState + " " + GameEngine.state, GameEngine.lastState != 1 || GameEngine.state != 30);
        assertTrue("on the shore", GameEngine.posX[0] > zoneX(30) + 2 * GameEngine.tileWidth && GameEngine.posY[0] >= GameEngine.countdown);
        assertTrue(GameEngine.hitPoints[0] > 0);
        if (GameEngine.lastState == 1 && GameEngine.state == 8) {    // the hint beside the pool
            Game.waitFor("the hint", () -> GameEngine.attackReady);
            Game.talk();
        }
        Game.waitFor("play", () -> GameEngine.lastState == 0);
    }

    @Test
    public void theChiefsChoiceOnLevel0IsKept() throws Exception {
        load(0);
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
        for (int i = 0; i < 20 && GameEngine.actionStep != 6; i++) {
            Game.waitFor("a page", () -> GameEngine.attackReady && GameEngine.canContinue);
            if (GameEngine.actionStep != 6) {
                Game.press(Game.FIRE);
            }
        }
        Game.waitFor("the choice", () -> GameEngine.actionStep == 6 && GameEngine.attackReady && GameEngine.canContinue);
        Game.press(Game.DOWN);                  // the second answer
        assertEquals(1, GameEngine.animTick2);
        Game.press(Game.FIRE);
        Game.waitFor("play again", () -> GameEngine.lastState == 0);
        assertEquals(2, GameEngine.levelMode);
    }
}
