/*
 * Walks the shop for side 0 from its first cursor position. It checks the message, money, weapon
 * mask and ammo for a buy, an unaffordable buy, a repeat buy, armour and a refill. It then uses
 * the soft keys: right opens the pause menu and select there returns to the shop, while left
 * starts round 1 through the round loader.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    /**
     * The shown message is row 1 of messages at messageIndex.
     */
    private static String message() throws Exception {
        return ((String[][]) GameHost.get("messages"))[1][GameHost.getInt("messageIndex")];
    }

    @Test
    public void buysItemsThenSoftKeysOpenThePauseMenuAndStartTheRound() throws Exception {
        GameHost.toShop(0);
        Object player = GameHost.unit(0);
        byte[][] weaponStats = (byte[][]) GameHost.get("weaponStats");

        // Buying at the first cursor position sets bit 1 of weaponMask, fills ammo slot 1 from
        // column 1 of weapon row 1 and leaves 1800 money.
        GameHost.press(GameHost.SELECT);
        assertEquals("Purchased OK", message());
        assertEquals(1800, GameHost.getInt(player, "money"));
        assertEquals(2, GameHost.getInt(player, "weaponMask") & 2);
        assertEquals(weaponStats[1][1], ((byte[]) GameHost.get(player, "ammo"))[1]);

        // Side 0 skips the other side's rifle: right goes from slot 1 to slot 3.
        GameHost.press(GameHost.RIGHT);
        assertEquals(3, GameHost.getInt("subMenuIndex"));
        GameHost.press(GameHost.SELECT);
        assertEquals("Not enough money", message());
        assertEquals(1800, GameHost.getInt(player, "money"));

        // With 5000 the item at slot 1 is affordable, but owning it already refuses the buy
        // without charging.
        GameHost.set(player, "money", (short) 5000);
        GameHost.press(GameHost.LEFT);
        assertEquals(1, GameHost.getInt("subMenuIndex"));
        GameHost.press(GameHost.SELECT);
        assertEquals("You've got it", message());
        assertEquals(5000, GameHost.getInt(player, "money"));

        GameHost.press(GameHost.DOWN);
        // Armour costs 1000, taking 5000 to 4000.
        GameHost.press(GameHost.SELECT);
        assertEquals(100, GameHost.getInt(player, "armour"));
        assertEquals(4000, GameHost.getInt(player, "money"));

        // The refill charges once and fills every slot to its full ammo.
        GameHost.press(GameHost.RIGHT);
        // The refill costs 200 and sets slot 0 to column 2 of weapon row 0. A second refill with
        // nothing to top up only reports it and charges nothing.
        GameHost.press(GameHost.SELECT);
        assertEquals(3800, GameHost.getInt(player, "money"));
        assertEquals(weaponStats[0][2], ((byte[]) GameHost.get(player, "ammo"))[0]);
        GameHost.press(GameHost.SELECT);
        assertEquals("You've got it", message());
        assertEquals(3800, GameHost.getInt(player, "money"));

        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the pause menu", () -> GameHost.getInt("screenState") == 6);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the shop again", () -> GameHost.getInt("screenState") == 5);

        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.await("the round loader", () -> GameHost.getInt("screenState") == 15);
        GameHost.await("the battle", () -> GameHost.getInt("screenState") == 1);
        // The first round started counts as round 1.
        assertEquals(1, GameHost.getInt("currentRound"));
    }
}
