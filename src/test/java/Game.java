/** Test support: runs the game's MIDlet in MicroEmulator without a window, as the README's start does, and presses its keys. */
public final class Game {

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM (the record store is kept in memory) and waits for the menu. */
    public static synchronized void start() throws InterruptedException {
        if (GameCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
                "--propertiesjad", "src/test/resources/test.jad", "BPGameMIDlet" });
        }
        waitFor("the canvas", new Condition() { public boolean holds() { return GameCanvas.instance != null; } });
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
        GameCanvas.instance.keyPressed(keyCode);
        waitFor("the key press", new Condition() { public boolean holds() { return !GameCanvas.keyPending; } });
        GameCanvas.instance.keyReleased(keyCode);
        waitFor("the key release", new Condition() { public boolean holds() { return !GameCanvas.keyReleasePending; } });
    }

    /** Waits until the menu shows node n. */
    public static void atNode(final int n) throws InterruptedException {
        waitFor("node " + n, new Condition() {
            public boolean holds() { return GameCanvas.state == GameCanvas.STATE_RUNNING && GameCanvas.currentNode == n; }
        });
    }
}
