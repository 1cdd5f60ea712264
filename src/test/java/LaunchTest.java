/*
 * Follows launch from splash state 8 through loading state 0 until loadStep reaches 25, then
 * checks what loading built. It expects every image slot filled and four sprite rectangle tables
 * long enough. It also expects an 80 by 80 first map layer, 141 animation rows, 16 unit slots and
 * a background. Select then opens the start menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void splashThenLoadingThenStartMenu() throws Exception {
        GameHost.midlet();
        GameHost.await("the splash", () -> GameHost.getInt("screenState") == 8);
        GameHost.await("the loading screen", () -> GameHost.getInt("screenState") == 0);
        GameHost.await("the end of loading", () -> GameHost.getInt("loadStep") >= 25);

        Object[] images = (Object[]) GameHost.get("images");
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        short[][][] rects = (short[][][]) GameHost.get("spriteRects");
        // Each entry is treated as the highest index read from the matching table, so each length
        // must exceed it; table 2 needs at least 108 rows.
        int[] highest = { 7, 19, 107, 23 };
        for (int table = 0; table < 4; table++) {
            assertTrue("rect table " + table, rects[table].length > highest[table]);
        }
        byte[][][] map = (byte[][][]) GameHost.get("mapLayers");
        assertEquals(80, map[0].length);
        assertEquals(80, map[0][0].length);
        short[][] animationInfo = (short[][]) GameHost.get("Sprite", "frameCounts");
        assertEquals(141, animationInfo.length);
        assertEquals(16, ((Object[]) GameHost.get("units")).length);
        assertNotNull(GameHost.get("backgroundImage"));

        GameHost.press(GameHost.SELECT);
        GameHost.await("the start menu", () -> GameHost.getInt("screenState") == 2);
    }
}
