import javax.microedition.midlet.MIDlet;

/** Test support: starts MicroEmulator without a window, as org.microemu.app.Headless does, once per test run. */
public final class Phone {

    /** A MIDlet that does nothing: it gives the tests a MIDlet to load resources through. */
    public static final class ProbeMIDlet extends MIDlet {
        static ProbeMIDlet started;

        protected void startApp() { started = this; }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    /**
     * Synchronized, so concurrent callers start the emulator only once.
     */
    public static synchronized MIDlet probe() throws InterruptedException {
        if (ProbeMIDlet.started == null) {
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "352", "416", ProbeMIDlet.class.getName() });
            // Waits up to 100 × 50 ms = 5 s for startApp; after that, started may still be null.
            for (int i = 0; i < 100 && ProbeMIDlet.started == null; i++) {
                Thread.sleep(50);
            }
        }
        return ProbeMIDlet.started;
    }
}
