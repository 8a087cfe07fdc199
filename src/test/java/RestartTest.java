import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDevice;

/** Issue 7: the settings are the same after the program is ended and started again in the same emulator. */
public class RestartTest {

    /** A static field of the restarted program, whose classes the emulator has loaded afresh. */
    static Object get(MIDlet m, String cls, String field) {
        try {
            return m.getClass().getClassLoader().loadClass(cls).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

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
        Game.open(9);                   // Exit
        Game.press(Game.SOFT_RIGHT);
        Game.awaitEnd();
        // Start the suite again as the emulator's launcher does, in a MIDlet class loader: fresh classes, the same record store.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.initParams(new ArrayList<>(Arrays.asList("--propertiesjad", "src/test/resources/test.jad", "BPGameMIDlet")), null, J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        Game.waitFor("a menu frame", () -> !get(m, "GameCanvas", "frameCounter").equals(0L));
        assertEquals((short) 1, get(m, "GameCanvas", "currentNode"));    // the language saved: the sound prompt, no list
        assertEquals((byte) 3, get(m, "GameCanvas", "volume"));
        assertEquals(false, get(m, "GameCanvas", "vibrationEnabled"));
        assertEquals(false, get(m, "GameEngine", "canReenter"));
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(Game.FIRE);
        Game.waitFor("the main menu", () -> get(m, "GameCanvas", "currentNode").equals((short) 12));
        assertEquals((byte) 3, get(m, "GameCanvas", "volume"));    // the sound on at the saved volume
    }
}
