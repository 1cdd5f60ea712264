import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GTSMIDlet once in MicroEmulator's headless host and reaches the game's classes, which live
 * in the host's MIDlet class loader, by reflection.
 */
final class GameHost {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private static MIDlet midlet;

    private GameHost() {}

    /**
     * Synchronized so that concurrent callers start only one MIDlet. If none appears within ten
     * seconds the field stays null, and the next call starts the host again.
     */
    static synchronized MIDlet midlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "GTSMIDlet" });
            long end = System.currentTimeMillis() + 10000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Class<?> gameClass(String name) throws Exception {
        // Looked up through the MIDlet's class loader, where the game classes live. Passing true
        // also runs their static initialisers.
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    static Canvas canvas() throws Exception {
        return (Canvas) get("GTSMIDlet", "engine");
    }

    static Object get(String name) throws Exception {
        return get("BattleCanvas", name);
    }

    static Object get(String className, String name) throws Exception {
        return field(gameClass(className), name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(gameClass("BattleCanvas"), name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /**
     * getMethod finds public methods only, so the target must declare the named method public.
     */
    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, not inherited ones.
        // setAccessible opens private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One key tap, held long enough for a frame of about 80 ms to see it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long millis) throws Exception {
        // Keys go in only once inputLockFrames has counted down to 0.
        await("the input lock", () -> getInt("inputLockFrames") == 0);
        Canvas canvas = canvas();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        // The pause after the release keeps the next press from arriving before a frame has seen
        // this release.
        Thread.sleep(100);
    }

    /** Waits for the loader, then leaves it with a key for the start menu. */
    static void toStartMenu() throws Exception {
        midlet();
        // Both conditions are needed, since state 0 alone also holds while loading is still under
        // way.
        await("the loading screen", () -> getInt("screenState") == 0 && getInt("loadStep") >= 25);
        press(SELECT);
        await("the start menu", () -> getInt("screenState") == 2);
    }

    /** From the start menu through the side choice (0 left card, 1 right card) to the shop. */
    static void toShop(int side) throws Exception {
        toStartMenu();
        startMatch(side);
    }

    /** From entry 1 of the start menu through the side choice to the shop. */
    static void startMatch(int side) throws Exception {
        press(SELECT);
        await("the side choice", () -> getInt("screenState") == 4);
        if (side == 1) {
            press(RIGHT);
        }
        press(SELECT);
        await("the shop", () -> getInt("screenState") == 5);
    }

    /** From the shop through the round loader into play. */
    static void toBattle() throws Exception {
        press(LEFT_SOFT);
        await("the battle", () -> getInt("screenState") == 1);
    }

    static Object unit(int index) throws Exception {
        return ((Object[]) get("units"))[index];
    }

    /** The pause menu holds the battle still, so a test can set up a shot. */
    static void pause() throws Exception {
        press(35);
        await("the pause menu", () -> getInt("screenState") == 6);
    }

    static void resume() throws Exception {
        press(SELECT);
        await("the battle", () -> getInt("screenState") == 1);
    }

    /**
     * With the battle paused: puts the target three cells ahead of the shooter along row+ and has
     * the game's own order, projectile and combat code fire one shot of weapon row 0 at it.
     */
    static void shoot(int shooter, int target) throws Exception {
        Object from = unit(shooter);
        Object to = unit(target);
        set(to, "x", (short) (getInt(from, "x") + 36));
        set(to, "y", (short) (getInt(from, "y") + 18));
        // Cells are refreshed from the moved positions before the order is issued.
        invoke("updateUnitCells", new Class<?>[0]);
        invoke("issueOrder", new Class<?>[] { byte.class, byte.class, short.class, short.class, int.class },
                (byte) 3, (byte) 0, (short) getInt(from, "x"), (short) getInt(from, "y"), shooter);
        // Runs the hit at once, because the paused battle does not advance on its own.
        invoke("resolveCombat", new Class<?>[0]);
    }

    /** The first unit of side B (flag 0x1000) other than the player. */
    static int sideBUnit() throws Exception {
        // Starts at 1 to skip the player, and scans only the first ten units.
        for (int i = 1; i < 10; i++) {
            if ((getInt(unit(i), "flags") & 0x1000) != 0) {
                return i;
            }
        }
        throw new AssertionError("no side B unit");
    }

    /** Calls one of BattleCanvas's static methods, private ones included. */
    static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = gameClass("BattleCanvas").getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to thirty seconds for the condition, which the game's own thread brings about. */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested before the deadline, so one that holds at the last poll still
        // passes. An exception from the condition ends the wait at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Wraps the interruption so that callers need not declare it.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
