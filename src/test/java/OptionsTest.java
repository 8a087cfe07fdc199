/*
 * Drives the options screen (node 0) through the Game helper: each test opens it from main-menu
 * item 4, selects a row, presses keys, then checks the static fields of GameCanvas and GameEngine
 * and the text shown. Values checked after Game.reload show a change was saved the moment it was
 * made. The vibration test wraps the emulator's device in a proxy to see vibrate calls. The
 * language test switches back to English so later tests read English text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Issue 7: volume, vibration, hints and the language, from the options (node 0). */
public class OptionsTest {

    @Test
    public void volumeVibrationAndHintsShowTheirValuesAndAreSavedAtOnce() throws Exception {
        Game.open(4);
        // The starting values are kept because the tests share one running program, so earlier
        // tests may have toggled them; the checks expect their opposites.
        boolean vibration = GameCanvas.vibrationEnabled, hints = GameEngine.hintsEnabled;
        Game.select(0);
        // Volume runs 0 to 5 and fire steps it up, wrapping, so five presses reach 4 from any
        // value; the cap of six ends the loop if it never does.
        for (int i = 0; i < 6 && GameCanvas.volume != 4; i++) {
            Game.press(Game.FIRE);
        }
        Game.reload();
        assertEquals(4, GameCanvas.volume);
        Game.select(1);
        Game.press(Game.FIRE);
        Game.reload();
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        Game.select(2);
        Game.press(Game.FIRE);
        Game.reload();
        assertEquals(!hints, GameEngine.hintsEnabled);
        String shown = Game.shown();
        assertTrue(shown, shown.startsWith("Volume: 4\nVibration: " + (vibration ? "Off" : "On") + "\nHints: " + (hints ? "Off" : "On") + "\n"));
    }

    @Test
    public void volumeGoesUpWithFireAndRightDownWithLeftAndWrapsBetweenOffAndMax() throws Exception {
        Game.open(4);
        Game.select(0);
        for (int i = 0; i < 6 && GameCanvas.volume != 0; i++) {
            Game.press(Game.LEFT);
        }
        assertTrue(Game.shown().startsWith("Volume: Off\n"));
        // From Off, Left wraps to 5, shown as Max; from Max, Right wraps back to 0.
        Game.press(Game.LEFT);
        assertEquals(5, GameCanvas.volume);
        assertTrue(Game.shown().startsWith("Volume: Max\n"));
        Game.press(Game.RIGHT);
        assertEquals(0, GameCanvas.volume);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.volume);
    }

    @Test
    public void leftAndRightToggleVibrationAndOnlyTurningItOnVibrates() throws Exception {
        Game.open(4);
        final List<Object> vibrations = new Vector<>();
        final Device phone = DeviceFactory.getDevice();
        // Every call is passed on to the real device; only vibrate's first argument is recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrations.add(a[0]);
            }
            return m.invoke(phone, a);
        }));
        Game.select(1);
        boolean vibration = GameCanvas.vibrationEnabled;
        Game.press(Game.RIGHT);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        Game.press(Game.LEFT);
        // Right and Left toggle it once each, so exactly one press turned it on, whichever value
        // it started from.
        assertEquals(Arrays.asList(300), vibrations);    // once, on the press that turned it on
    }

    @Test
    public void anotherLanguageReloadsTheTextsBehindTheProgressScreenAndTheCurrentOneChangesNothing() throws Exception {
        Game.open(4, 3);                // Options, Language
        Game.select(1);
        Game.press(Game.FIRE);          // Polski
        // The switch state covers the reload of the texts; atNode then waits for the options node,
        // now in Polish.
        assertEquals(GameCanvas.STATE_LANGUAGE_SWITCH, GameCanvas.state);
        Game.atNode(0);
        assertTrue(Game.shown().startsWith("Głośność"));
        Game.reload();
        assertEquals(1, GameCanvas.languageIndex);
        Game.press(Game.FIRE);          // Language again
        Game.press(Game.FIRE);          // Polski, the current one
        // Picking the language already in use goes straight back to the menu at node 9, with no
        // switch.
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(9, GameCanvas.currentNode);
        Game.select(0);
        Game.press(Game.FIRE);          // English again, for the other tests
        Game.atNode(0);
        assertTrue(Game.shown().startsWith("Volume"));
    }
}
