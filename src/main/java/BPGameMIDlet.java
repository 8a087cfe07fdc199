import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * BPGameMIDlet.java
 * The MIDlet: it creates the GameCanvas once (the canvas builds the engine and starts its loop)
 * and shows it. GameCanvas vibrates through display.
 */
public class BPGameMIDlet extends MIDlet {

    public Display display;
    private GameCanvas canvas;

    /**
     * startApp runs again after each pause. The canvas and its loop are built only the first time;
     * later calls just show the same canvas again.
     */
    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The loop ended because a link on the more-games page was chosen: the phone opens it.
        if (GameCanvas.openLinkOnExit) {
            try {
                platformRequest(GameCanvas.wapLinks[GameCanvas.linkIndex]);
            } catch (ConnectionNotFoundException e) {
            }
        }
        // Runs whether or not a link was opened.
        GameCanvas.releaseResources();
    }
}
