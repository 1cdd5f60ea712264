/*
 * Sets one unlock, picks the start menu entry above the first and waits for the MIDlet to end. It
 * then checks that the record store holds one byte per unlock, and that loading after a clear
 * restores the flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitSavesTheUnlocksThatTheNextStartLoads() throws Exception {
        GameHost.toStartMenu();
        boolean[] unlocked = (boolean[]) GameHost.get("unlocked");
        unlocked[1] = true;
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameHost.midlet());

        RecordStore store = RecordStore.openRecordStore("SicAlert", false);
        // Record 1 holds six bytes, with a 1 only at the unlock that was set.
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0 }, store.getRecord(1));
        store.closeRecordStore();

        // The array is cleared first, so the restored flag can only come from the store.
        GameHost.set("unlocked", new boolean[6]);
        assertTrue((Boolean) GameHost.invoke("hasSavedUnlocks", new Class<?>[0]));
        GameHost.invoke("loadUnlocks", new Class<?>[0]);
        assertTrue(((boolean[]) GameHost.get("unlocked"))[1]);
    }
}
