/*
 * Checks that a pause and restart by the host bring the game canvas back after another screen,
 * here a form named as a call, has taken the display. pauseApp and then startApp are called by
 * reflection on the shared MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MIDletLifeCycleTest {

    @Test
    public void pauseAndStartBringTheCanvasBack() throws Exception {
        MIDlet midlet = GameHost.midlet();
        Display display = Display.getDisplay(midlet);
        assertEquals("GTSMIDlet", midlet.getClass().getName());
        GameHost.await("the canvas", () -> display.getCurrent() == GameHost.canvas());

        Form call = new Form("Incoming call");
        display.setCurrent(call);
        GameHost.await("the call screen", () -> display.getCurrent() == call);

        GameHost.call(midlet, "pauseApp");
        GameHost.call(midlet, "startApp");
        GameHost.await("the canvas back", () -> display.getCurrent() == GameHost.canvas());
    }
}
