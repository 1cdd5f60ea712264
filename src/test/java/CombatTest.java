/*
 * Checks the damage and kill rules with the battle paused, so only the direct shots change state.
 * One shot of weapon row 0 hits a target with 100 armour, and a second hits the same target left
 * on 1 health. After resuming, the test checks the removal of the dead and the side B count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CombatTest {

    @Test
    public void aHitLosesHealthLessArmourAndAKillLeavesTheSideCount() throws Exception {
        GameHost.toShop(0);
        GameHost.toBattle();
        GameHost.pause();
        int enemy = GameHost.sideBUnit();
        Object target = GameHost.unit(enemy);
        Object player = GameHost.unit(0);
        byte[][] weaponStats = (byte[][]) GameHost.get("weaponStats");
        GameHost.set(target, "armour", (byte) 100);

        GameHost.shoot(0, enemy);
        // Column 6 of the weapon row acts as the percent of armour absorbed. With 100 armour and
        // 30 in that column, 30 is absorbed, so health falls by column 5 less 30 and armour falls
        // to 70.
        int absorbed = 100 * weaponStats[0][6] / 100;
        assertEquals(100 - (weaponStats[0][5] - absorbed), GameHost.getInt(target, "health"));
        assertEquals(100 - absorbed, GameHost.getInt(target, "armour"));
        assertEquals(0x200, GameHost.getInt(target, "flags") & 0x200);

        int money = GameHost.getInt(player, "money");
        GameHost.set(target, "health", 1);
        GameHost.shoot(0, enemy);
        // The kill sets flag 0x10000 and gives the player one kill, 300 money and one kill feed
        // entry.
        assertEquals(0x10000, GameHost.getInt(target, "flags") & 0x10000);
        assertEquals(1, GameHost.getInt(player, "kills"));
        assertEquals(money + 300, GameHost.getInt(player, "money"));
        assertEquals(1, GameHost.getInt("killFeedCount"));
        assertNotEquals(0, ((byte[][]) GameHost.get("killFeed"))[0][0]);

        GameHost.resume();
        GameHost.await("the dead unit's removal", () -> (GameHost.getInt(target, "flags") & 0x20000) != 0);
        // Counts the side B units that carry both 0x1000 and the removal flag 0x20000, and
        // sideBCount must have fallen from 5 by that many.
        int removed = 0;
        for (int i = 0; i < 10; i++) {
            int flags = GameHost.getInt(GameHost.unit(i), "flags");
            removed += (flags & 0x1000) != 0 && (flags & 0x20000) != 0 ? 1 : 0;
        }
        assertEquals(5 - removed, GameHost.getInt("sideBCount"));
    }
}
