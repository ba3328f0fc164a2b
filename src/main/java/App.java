/*
 * Runs the MIDlet lifecycle: startApp sets up the display only when RatingMidlet.create returns 0,
 * storing the instance and Display in static fields and showing a GameCanvas. Exit requests go
 * through tryDestroy, which calls notifyDestroyed only when RatingMidlet.showNextScreen returns
 * false.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
    
    public static App instance;
    public static Display display;
    
    public void pauseApp() {
        notifyPaused();
    }
    
    public final void requestExit() throws MIDletStateChangeException {
        tryDestroy();
    }
    
    public final void initDisplay() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }
    
    protected void startApp() throws MIDletStateChangeException {
        // Any nonzero result skips setup, so the static fields keep their prior values.
        if (RatingMidlet.create(this) == 0) {
            initDisplay();
        }
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        requestExit();
        // A true result makes the exception refuse destruction.
        if (RatingMidlet.showMenuOrAds(unconditional)) {
            throw new MIDletStateChangeException();
        }
    }
    
    /**
     * Lets callers request exit without handling the checked exception.
     */
    public final void requestExitQuietly(boolean force) {
        try {
            requestExit();
        } catch (MIDletStateChangeException msce) {
            // exit request failures are ignored
        }
    }
    
    public final void tryDestroy() {
        if (!RatingMidlet.showNextScreen()) {
            notifyDestroyed();
        }
    }
}
