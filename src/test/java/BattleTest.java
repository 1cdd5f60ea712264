/*
 * Drives one battle through the real key path and checks the result. It enters the shop, buys with
 * select and starts the round. It then checks the side sizes and records start positions. Held and
 * tapped keys must move the player, spend a round and switch the weapon, and the AI units must
 * move and fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /**
     * True once any of units 1 to 9 has left its recorded start x and any has a first ammo byte
     * below zero. The two need not be the same unit, and unit 0, the player, is skipped.
     */
    private static boolean aiMovedAndFired(int[] startX) throws Exception {
        boolean moved = false;
        boolean fired = false;
        for (int i = 1; i < 10; i++) {
            Object unit = GameHost.unit(i);
            moved |= GameHost.getInt(unit, "x") != startX[i];
            fired |= ((byte[]) GameHost.get(unit, "ammo"))[0] < 0;
        }
        return moved && fired;
    }

    @Test
    public void playerMovesFiresAndChangesWeaponWhileTheAiFights() throws Exception {
        GameHost.toShop(0);
        GameHost.press(GameHost.SELECT);
        GameHost.toBattle();
        assertEquals(5, GameHost.getInt("sideACount"));
        assertEquals(5, GameHost.getInt("sideBCount"));
        // Units 10 to 12 lie past the ten fighters, and each must carry flag 0x2000.
        for (int i = 10; i < 13; i++) {
            assertEquals(0x2000, GameHost.getInt(GameHost.unit(i), "flags") & 0x2000);
        }
        int[] startX = new int[10];
        for (int i = 0; i < 10; i++) {
            startX[i] = GameHost.getInt(GameHost.unit(i), "x");
        }
        Object player = GameHost.unit(0);
        int startY = GameHost.getInt(player, "y");

        // Holding key code 52 for 800 ms must move the player to a smaller x and a smaller y.
        GameHost.hold(52, 800);
        assertTrue(GameHost.getInt(player, "x") < startX[0]);
        assertTrue(GameHost.getInt(player, "y") < startY);

        // The same array object is read again after the tap, so the check relies on the game
        // changing it in place.
        byte[] ammo = (byte[]) GameHost.get(player, "ammo");
        int rounds = ammo[0];
        GameHost.press(GameHost.SELECT);
        assertEquals(rounds - 1, ammo[0]);

        GameHost.press(49);
        assertEquals(1, GameHost.getInt(player, "weapon"));
        assertEquals(0x20, GameHost.getInt(player, "flags") & 0xf0);

        GameHost.press(57);
        // Key code 57 must bring flashHeight to 19, which is awaited because the game's thread
        // sets it.
        GameHost.await("the status bar", () -> GameHost.getInt("flashHeight") == 19);

        GameHost.await("the AI to move and fire", () -> aiMovedAndFired(startX));
    }
}
