/*
 * Checks the side choice: each left or right press switches between the cards at menuIndex 1 and
 * 2, even right pressed twice. Select on card 2 opens the shop with selectedSide 1, the shop
 * cursor on 2 and the player on 5000 money.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SideChoiceTest {

    @Test
    public void leftAndRightChooseTheCardAndSelectOpensItsShop() throws Exception {
        GameHost.toStartMenu();
        GameHost.press(GameHost.SELECT);
        GameHost.await("the side choice", () -> GameHost.getInt("screenState") == 4);
        GameHost.press(GameHost.RIGHT);
        assertEquals(2, GameHost.getInt("menuIndex"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.getInt("menuIndex"));
        GameHost.press(GameHost.LEFT);
        assertEquals(2, GameHost.getInt("menuIndex"));

        GameHost.press(GameHost.SELECT);
        GameHost.await("the shop", () -> GameHost.getInt("screenState") == 5);
        assertEquals(1, GameHost.getInt("selectedSide"));
        assertEquals(2, GameHost.getInt("subMenuIndex"));
        assertEquals(5000, GameHost.getInt(GameHost.unit(0), "money"));
    }
}
