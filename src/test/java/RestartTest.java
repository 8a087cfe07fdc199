import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Issue 7: the settings are the same after the program is ended and started again in the same emulator. */
public class RestartTest {

    @Test
    public void volumeVibrationHintsAndLanguageAreKeptAcrossARestart() throws Exception {
        Game.open(4);                   // after a first run in English with no sound
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);          // volume 3
        Game.select(1);
        Game.press(Game.FIRE);          // vibration off
        Game.select(2);
        Game.press(Game.FIRE);          // hints off
        // The restart gives a new MIDlet, so every later value is read through m.
        MIDlet m = Game.restart();
        // The casts box to Short and Byte so that they equal the boxed fields.
        assertEquals((short) 1, Game.field(m, "GameCanvas", "currentNode"));    // the language saved: the sound prompt, no list
        assertEquals((byte) 3, Game.field(m, "GameCanvas", "volume"));
        assertEquals(false, Game.field(m, "GameCanvas", "vibrationEnabled"));
        assertEquals(false, Game.field(m, "GameEngine", "hintsEnabled"));
        // Fire at the sound prompt turns sound on, and the volume stays at the saved 3, not a
        // default.
        Game.press(m, Game.FIRE);
        Game.waitFor("the main menu", () -> Game.field(m, "GameCanvas", "currentNode").equals((short) 12));
        assertEquals((byte) 3, Game.field(m, "GameCanvas", "volume"));    // the sound on at the saved volume
    }
}
