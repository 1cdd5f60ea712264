/*
 * Runs rounds through the round end rules. In round 1 a kill and the clock end the round, and each
 * unit's reward is checked. Round 2 restores every unit and ends on the player's death, which
 * strips armour and weapons. Setting the round counter makes the next round's end lead to the
 * result screen, and the round loader is then rerun ten times to count armed AI units. roundTimer,
 * currentRound, loadStep and screenState are written directly, and the game's own thread carries
 * on from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundEndTest {

    /**
     * The first ten slots hold the money of units 0 to 9, and the next ten hold their kills.
     */
    private static int[] moneyAndKills() throws Exception {
        int[] values = new int[20];
        for (int i = 0; i < 10; i++) {
            values[i] = GameHost.getInt(GameHost.unit(i), "money");
            values[10 + i] = GameHost.getInt(GameHost.unit(i), "kills");
        }
        return values;
    }

    @Test
    public void roundsEndWithRewardsAndTheLastGoesToTheResultScreen() throws Exception {
        GameHost.toShop(0);
        GameHost.toBattle();

        // A kill in round 1, then the clock ends the round.
        GameHost.pause();
        int enemy = GameHost.sideBUnit();
        GameHost.set(GameHost.unit(enemy), "health", 1);
        GameHost.shoot(0, enemy);
        // Unit 1 starts on 15000, so its reward must stop at the 16000 cap.
        GameHost.set(GameHost.unit(1), "money", (short) 15000);
        GameHost.resume();
        GameHost.await("the removal", () -> (GameHost.getInt(GameHost.unit(enemy), "flags") & 0x20000) != 0);
        int[] before = moneyAndKills();
        // A timer of 1 lets the clock run out on the game's next ticks.
        GameHost.set("roundTimer", 1);
        GameHost.await("the banner", () -> GameHost.get("roundOver").equals(Boolean.TRUE));
        // winsA is read while the banner shows, before the shop opens, so its change across the
        // round end can be seen.
        int winsA = GameHost.getInt("winsA");
        GameHost.await("the shop", () -> GameHost.getInt("screenState") == 5);
        int[] after = moneyAndKills();
        // winsA counts round result 1, which side B (flag 0x1000) wins.
        boolean sideBWon = GameHost.getInt("winsA") > winsA;
        for (int i = 0; i < 10; i++) {
            boolean sideB = (GameHost.getInt(GameHost.unit(i), "flags") & 0x1000) != 0;
            // Winners get 2750 and losers 1400, plus 300 per kill made after the snapshot, capped
            // at 16000. A loser on 800 with one such kill ends on 800 + 1400 + 300 = 2500.
            int reward = sideB == sideBWon ? 2750 : 1400;
            int expected = Math.min(16000, before[i] + reward + 300 * (after[10 + i] - before[10 + i]));
            assertEquals("unit " + i, expected, after[i]);
        }
        assertEquals(16000, after[1]);

        // Round 2 starts with every unit alive; the player's death ends it and costs the gear.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        assertEquals(100, GameHost.getInt(GameHost.unit(0), "armour"));
        GameHost.toBattle();
        for (int i = 0; i < 10; i++) {
            // Neither the kill bit 0x10000 nor the removal bit 0x20000 may remain on any unit.
            assertEquals("unit " + i, 0, GameHost.getInt(GameHost.unit(i), "flags") & 0x30000);
        }
        assertEquals(5, GameHost.getInt("sideACount"));
        assertEquals(5, GameHost.getInt("sideBCount"));
        GameHost.pause();
        GameHost.set(GameHost.unit(0), "health", 1);
        GameHost.set(GameHost.unit(0), "armour", (byte) 0);
        // An enemy shoots the player, who has no armour and 1 health. While still paused, this
        // sets playerDied and roundResult 1 at once.
        GameHost.shoot(GameHost.sideBUnit(), 0);
        assertTrue((Boolean) GameHost.get("playerDied"));
        assertEquals(1, GameHost.getInt("roundResult"));
        GameHost.resume();
        GameHost.await("the shop", () -> GameHost.getInt("screenState") == 5);
        // After the death the player has lost the armour and every weapon bit.
        assertEquals(0, GameHost.getInt(GameHost.unit(0), "armour"));
        assertEquals(0, GameHost.getInt(GameHost.unit(0), "weaponMask"));

        // After round 12 the result screen follows.
        GameHost.set("currentRound", 11);
        GameHost.toBattle();
        GameHost.set("roundTimer", 1);
        GameHost.await("the result screen", () -> GameHost.getInt("screenState") == 7);

        // From round 2 on, about one AI unit in twenty starts with a heavier weapon: the round
        // loader runs again as the shop starts it.
        GameHost.set("currentRound", 2);
        // Ten reruns over units 1 to 9 give 90 draws, about 4 or 5 armed on average, so fewer than
        // 18 allows for chance.
        int armed = 0;
        for (int n = 0; n < 10; n++) {
            // Resetting loadStep and setting state 15 reruns the round loader, which then moves on
            // to battle state 1.
            GameHost.set("loadStep", 0);
            GameHost.set("screenState", 15);
            GameHost.await("the battle", () -> GameHost.getInt("screenState") == 1);
            for (int i = 1; i < 10; i++) {
                armed += GameHost.getInt(GameHost.unit(i), "weapon") > 0 ? 1 : 0;
            }
        }
        assertTrue(armed + " of 90 armed", armed < 18);
    }
}
