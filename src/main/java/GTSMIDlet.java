/*
 * MIDlet entry point that builds one BattleCanvas, stores both in static fields, and passes start,
 * pause and destroy on to that canvas.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {

    public static GTSMIDlet instance;
    public static BattleCanvas engine;

    public GTSMIDlet() {
        instance = this;
        engine = new BattleCanvas();
    }

    public final void startApp() {
        engine.refreshDisplay();
    }

    public final void pauseApp() {
        BattleCanvas.markDisplayLost();
    }

    public final void destroyApp(boolean unconditional) {
        BattleCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
