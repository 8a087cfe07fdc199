import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDevice;

/** Test support: runs the game's MIDlet in MicroEmulator without a window, as the README's start does, and presses its keys. */
public final class Game {

    /**
     * Key codes for the canvas: negative values for the fire, arrow and soft keys.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM (the record store is kept in memory) and waits for the canvas. */
    public static synchronized void start() throws InterruptedException {
        // The MIDlet is started only once per JVM. Later calls reuse the running one and its
        // record store.
        if (GameCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
                "--propertiesjad", "src/test/resources/test.jad", "BPGameMIDlet" });
        }
        waitFor("the canvas", () -> GameCanvas.instance != null);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to 20 s of game frames for the condition. */
    public static void waitFor(String what, Condition c) throws InterruptedException {
        // 400 polls of 50 ms each give 20 s.
        for (int i = 0; i < 400; i++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key, each taken by the game loop in its own frame. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 0);
    }

    /** The same with the key held down ms milliseconds; once the loop has ended, the release is not waited for. */
    public static void hold(int keyCode, int ms) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        // The release is sent only after the loop has taken the press, so the two never fall in
        // the same frame.
        waitFor("the key press", () -> !GameCanvas.keyPending);
        Thread.sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
        // Once the loop has ended, nothing clears keyReleasePending.
        waitFor("the key release", () -> !GameCanvas.keyReleasePending || !GameCanvas.running);
    }

    /** Waits until the menu shows node n and has run a frame there. */
    public static void atNode(final int n) throws InterruptedException {
        waitFor("node " + n, () -> GameCanvas.state == GameCanvas.STATE_MENU && GameCanvas.currentNode == n);
        menuFrame();
    }

    /** Waits for a frame of the menu: the loop drops a key pressed in the frame that ends the loading or the language switch. */
    public static void menuFrame() throws InterruptedException {
        // Any change of the counter shows that a frame has run since this call.
        final long f = GameCanvas.frameCounter;
        waitFor("a menu frame", () -> GameCanvas.frameCounter != f);
    }

    /** Brings the game to the main menu: started if need be, a first run answered (English, no sound), any other node left with the back key. */
    public static void menu() throws InterruptedException {
        start();
        menuFrame();
        // Node 2 is the first-run language prompt. Fire picks English, and the back presses below
        // answer the sound prompt with no sound.
        if (GameCanvas.currentNode == 2) {
            press(FIRE);
            atNode(1);
        }
        // Up to five back presses leave nested nodes until the main menu, node 12, shows.
        for (int i = 0; i < 5 && GameCanvas.currentNode != 12; i++) {
            press(SOFT_RIGHT);
        }
        atNode(12);
    }

    /** Moves the cursor down to item i of the node shown. */
    public static void select(int i) throws InterruptedException {
        for (int k = 0; k < 12 && GameCanvas.nodeSelected[GameCanvas.currentNode] != i; k++) {
            press(DOWN);
        }
    }

    /** From the main menu, chooses the given items in turn (the cursor moved to each, then fire). */
    public static void open(int... items) throws InterruptedException {
        menu();
        for (int i : items) {
            select(i);
            press(FIRE);
        }
    }

    /** The strings that the menu, or in a level the engine, paints now, one a line (a string drawn a letter at a time stays whole). */
    public static String shown() throws Exception {
        final StringBuilder s = new StringBuilder();
        // Both paint methods are static, so they are invoked with no instance. paintMenu is
        // private, which is why setAccessible is called.
        Method paint = GameCanvas.state == GameCanvas.STATE_PLAYING ? GameEngine.class.getMethod("paint", Graphics.class)
            : GameCanvas.class.getDeclaredMethod("paintMenu", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(null, new Graphics() {
            public void drawString(String t, int x, int y, int a) { s.append(t).append('\n'); }
            // Characters drawn one at a time are appended without a break, so a tracked string
            // reads as one line.
            public void drawChar(char c, int x, int y, int a) { s.append(c); }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void setClip(int x, int y, int w, int h) { }
            public void setColor(int c) { }
            public void setFont(Font f) { }
        });
        return s.toString();
    }

    /** Reads the record store back as a start does (GameCanvas.loadGame), over settings first set apart from what it holds. */
    public static void reload() throws Exception {
        // Sets values that loadGame must overwrite, so a setting it fails to restore shows up in
        // the test.
        GameCanvas.volume = -1;
        GameCanvas.languageIndex = -2;
        GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
        GameEngine.hintsEnabled = !GameEngine.hintsEnabled;
        Method load = GameCanvas.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Waits up to ms milliseconds for the condition. */
    public static void waitFor(String what, int ms, Condition c) throws InterruptedException {
        // Polls every 20 ms until ms have passed.
        for (long end = System.currentTimeMillis() + ms; !c.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Holds the key down until the condition holds (10 s at most), then lets it go. */
    public static void holdUntil(int keyCode, String what, Condition c) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        waitFor("the key press", () -> !GameCanvas.keyPending);
        try {
            waitFor(what, 10000, c);
        } finally {
            GameCanvas.instance.keyReleased(keyCode);
            waitFor("the key release", () -> !GameCanvas.keyReleasePending);
        }
    }

    /** Sets the progress that a saved game holds (the furthest level reached, the last level entered) and saves it as the program does. */
    public static void progress(int reached, int entered) {
        GameEngine.lastLevel = (byte) reached;
        GameEngine.lastStage = (byte) entered;
        GameCanvas.saveGame();
    }

    /** The game's record as the record store holds it now. */
    public static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);    // the program keeps one store
        try {
            // The newest record is the one with the highest id, just below the next id.
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Presses fire through the engine's pages (intro, chapter card, briefing, potions, signs, outcome, ending) up to a level's loading or the menu; gives the states shown, a run of one once ("10 3"). */
    public static String pages() throws InterruptedException {
        String seen = "";
        // States 2 to 6 and 10 to 12 are pages. At most 40 presses are made, so a page that never
        // turns cannot loop forever.
        for (int i = 0, last = -1, s; i < 40 && GameCanvas.state == GameCanvas.STATE_PLAYING && ((s = GameEngine.lastState) >= 2 && s <= 6 || s >= 10 && s <= 12); i++) {
            if (s != last) {
                // A state is recorded only when it changes, so held pages show once, as in "10 3".
                seen += " " + (last = s);
            }
            if (s == 2) {
                // The chapter card ignores keys until canContinue is set.
                waitFor("the chapter card to take keys", () -> GameEngine.canContinue);
            }
            boolean top = s == 6 && GameEngine.focusSlot >= 0 && GameEngine.keyStates[GameEngine.focusSlot] >= 4;
            press(top ? DOWN : FIRE);    // a sign at its top cannot rise: on to the next
        }
        return seen.trim();
    }

    /** Waits for the end of a level's loading: the "press 5" prompt, which takes keys from its second frame. */
    public static void loaded() throws InterruptedException {
        waitFor("the level loaded", () -> GameEngine.lastState == 9 && GameEngine.loadingStep == GameEngine.loadingStepCount && GameEngine.stateTimer != 0);
    }

    /** Presses fire on each page of the dialogue that a scene shows, once the page takes keys; gives the text groups shown, a run of one once. */
    public static String talk() throws InterruptedException {
        String shown = "";
        for (int last = -1; GameEngine.lastState == 1 && GameEngine.attackReady; ) {
            waitFor("the page to take keys", () -> GameEngine.canContinue || !GameEngine.attackReady);
            final int row = GameEngine.blockRow, col = GameEngine.blockCol;
            if (row != last) {
                shown += " " + (last = row);
            }
            press(FIRE);
            // A page that does not turn within 2 s fails the test instead of looping.
            waitFor("page " + row + "." + col + " to turn on fire", 2000, () -> GameEngine.blockRow != row || GameEngine.blockCol != col
                || !GameEngine.attackReady || GameEngine.lastState != 1);
        }
        return shown.trim();
    }

    /** Where the loaded map's exit zone (trigger 6) begins, in the engine's units (1/1024 px). */
    public static int exitX() {
        for (int c = 0; c < GameEngine.frameX.length; c++) {
            for (int f = 0; f < GameEngine.frameX[c].length; f++) {
                if (GameEngine.frameX[c][f] == 6) {
                    return (GameEngine.chunkCol[c] * GameEngine.cellWidth2 + GameEngine.frameW[c][f]) * GameEngine.tileWidth;
                }
            }
        }
        throw new AssertionError("the map has no exit zone");
    }

    /** Brings the game to the main menu from wherever it is, as a player gets there: on through a level's pages, loading and dialogue into play, then Main menu in the pause menu, confirmed. */
    public static void leave() throws InterruptedException {
        if (GameCanvas.instance != null && GameCanvas.state == GameCanvas.STATE_PLAYING) {
            pages();
            // State 9 is the loading screen. After it comes play, possibly opened by a scene's
            // dialogue.
            if (GameEngine.lastState == 9) {
                loaded();
                press(FIRE);
                waitFor("play", () -> GameEngine.lastState == 0 || GameEngine.lastState == 1 && GameEngine.attackReady);
                talk();
            }
            if (GameCanvas.state == GameCanvas.STATE_PLAYING) {
                // Back opens the pause menu, node 3. Its item 3 leads to the confirmation at node
                // 14.
                press(SOFT_RIGHT);
                atNode(3);
                select(3);
                press(FIRE);
                atNode(14);
                press(FIRE);
            }
        }
        menu();
    }

    /** Ends the program from the main menu (Exit, then 107) and starts the suite again as the emulator's launcher does: fresh classes in a MIDlet class loader, the same record store; gives the new MIDlet once its menu runs. */
    public static MIDlet restart() throws Exception {
        // Exit, item 9 on the main menu, then the right soft key on the exit screen.
        open(9);
        press(SOFT_RIGHT);
        awaitEnd();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.initParams(new ArrayList<>(Arrays.asList("--propertiesjad", "src/test/resources/test.jad", "BPGameMIDlet")), null, J2SEDevice.class);
        emulator.initMIDlet(true);
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        // frameCounter is a long, so it is compared as a boxed Long. A nonzero value means the new
        // menu has run.
        waitFor("a menu frame", () -> !field(m, "GameCanvas", "frameCounter").equals(0L));
        return m;
    }

    /** A static field of a restarted program. */
    public static Object field(MIDlet m, String cls, String name) {
        try {
            // Loads the class through the MIDlet's class loader, so it reads the restarted
            // program's fields, not the test's own copies.
            return m.getClass().getClassLoader().loadClass(cls).getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key on a restarted program's canvas, each taken by its loop in its own frame. */
    public static void press(final MIDlet m, int keyCode) throws Exception {
        Object canvas = field(m, "GameCanvas", "instance");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        waitFor("the key press", () -> field(m, "GameCanvas", "keyPending").equals(false));
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        waitFor("the key release", () -> field(m, "GameCanvas", "keyReleasePending").equals(false));
    }

    /** Waits until the game's loop has ended and the emulator has destroyed its MIDlet. */
    public static void awaitEnd() throws InterruptedException {
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
    }
}
