import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/** Test support: runs the game's MIDlet in MicroEmulator without a window, as the README's start does, and presses its keys. */
public final class Game {

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM (the record store is kept in memory) and waits for the canvas. */
    public static synchronized void start() throws InterruptedException {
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
        waitFor("the key press", () -> !GameCanvas.keyPending);
        Thread.sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
        waitFor("the key release", () -> !GameCanvas.keyReleasePending || !GameCanvas.running);
    }

    /** Waits until the menu shows node n and has run a frame there. */
    public static void atNode(final int n) throws InterruptedException {
        waitFor("node " + n, () -> GameCanvas.state == GameCanvas.STATE_RUNNING && GameCanvas.currentNode == n);
        menuFrame();
    }

    /** Waits for a frame of the menu: the loop drops a key pressed in the frame that ends the loading or the language switch. */
    public static void menuFrame() throws InterruptedException {
        final long f = GameCanvas.frameCounter;
        waitFor("a menu frame", () -> GameCanvas.frameCounter != f);
    }

    /** Brings the game to the main menu: started if need be, a first run answered (English, no sound), any other node left with the back key. */
    public static void menu() throws InterruptedException {
        start();
        menuFrame();
        if (GameCanvas.currentNode == 2) {
            press(FIRE);
            atNode(1);
        }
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

    /** The strings that the menu paints now, one a line (a string drawn a letter at a time stays whole). */
    public static String shown() throws Exception {
        final StringBuilder s = new StringBuilder();
        Method paint = GameCanvas.class.getDeclaredMethod("paintGame", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(null, new Graphics() {
            public void drawString(String t, int x, int y, int a) { s.append(t).append('\n'); }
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
        GameCanvas.volume = -1;
        GameCanvas.savedLevel = -2;
        GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
        GameEngine.canReenter = !GameEngine.canReenter;
        Method load = GameCanvas.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Waits until the game's loop has ended and the emulator has destroyed its MIDlet. */
    public static void awaitEnd() throws InterruptedException {
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
    }
}
