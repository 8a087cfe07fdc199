import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8: dying gives the death scene, then the same level again. */
public class DeathTest {

    @Test
    public void dyingGivesTheDeathSceneWhichDoesNotPauseThenTheSameLevelFromItsStart() throws Exception {
        Game.menu();
        Game.progress(1, 1);
        Game.open(1);                           // Continue
        Game.pages();
        Game.loaded();
        // Skips the player at 0 and any dead or inactive entity.
        int foe = 1;                            // an enemy, not an actor of a scene (5, 9 to 11)
        while (GameEngine.hitPoints[foe] <= 0 || !GameEngine.entityActive[foe] || GameEngine.entityType[foe] == 5 || GameEngine.entityType[foe] >= 9) {
            foe++;
        }
        GameEngine.posX[0] = GameEngine.posX[foe] - 40 * 1024;    // next to it,
        GameEngine.hitPoints[0] = 1;                              // with one hit point left
        byte sign = GameEngine.bonusLevel;
        // Fire on the loaded prompt starts play, and the foe then reaches the player at one hit
        // point.
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> GameEngine.lastState == 0);
        // 42 is the MIDP star key code. Each press moves the sign up by one, modulo 4.
        Game.press(42);                         // another sign, for this try only
        assertEquals((sign + 1) % 4, GameEngine.bonusLevel);
        Game.waitFor("the death scene", () -> GameEngine.lastState == 1 && GameEngine.state == 28 && GameEngine.busy);
        // The right soft key during the death scene must not open the pause menu.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        assertEquals("70", Game.talk());
        Game.waitFor("the level again", () -> GameEngine.lastState == 3);
        assertEquals(1, GameEngine.level);
        // The sign changed during the try is undone when the level starts again.
        assertEquals(sign, GameEngine.bonusLevel);
    }
}
