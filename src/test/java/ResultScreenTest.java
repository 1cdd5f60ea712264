/*
 * Ends a battle from the pause menu with set counters and checks the score on the result screen.
 * It then changes the counters while the screen shows and waits for the score to follow. Right
 * soft then returns to the start menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultScreenTest {

    @Test
    public void showsTheScoreAndReturnsToTheStartMenu() throws Exception {
        GameHost.toShop(0);
        GameHost.toBattle();
        GameHost.pause();
        Object player = GameHost.unit(0);
        GameHost.set(player, "kills", (short) 7);
        GameHost.set(player, "extrasKilled", (byte) 0);
        GameHost.set(player, "deaths", (short) 0);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.await("the result screen", () -> GameHost.getInt("screenState") == 7);
        // The short sleep gives the screen time to compute its score before the first read.
        GameHost.sleep(200);
        assertEquals(20, GameHost.getInt("pointsPerKill"));
        assertEquals(140, GameHost.getInt("score"));

        // Extras count as kills, each death costs two, and the score is never negative.
        GameHost.set(player, "extrasKilled", (byte) 1);
        GameHost.set(player, "deaths", (short) 3);
        // 7 × 20 + 1 × 20 − 3 × 2 = 154.
        GameHost.await("the new score", () -> GameHost.getInt("score") == 154);
        GameHost.set(player, "kills", (short) 0);
        GameHost.set(player, "extrasKilled", (byte) 0);
        // 0 + 0 − 3 × 2 would be −6, so the score shows 0.
        GameHost.await("the floor of zero", () -> GameHost.getInt("score") == 0);

        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the start menu", () -> GameHost.getInt("screenState") == 2);
    }
}
