/*
 * Checks the title menu: down and up move the highlight, up from entry 0 wraps to entry 4, and a
 * tap at (200, 255) selects entry 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void keysAndTapsMoveTheTitleMenu() throws Exception {
        Game.start();
        assertTrue(MainCanvas.currentScreen instanceof ServerMenu);
        assertEquals(0, ServerMenu.menuIndex);
        Game.action(Game.DOWN);
        assertEquals(1, ServerMenu.menuIndex);
        Game.action(Game.UP);
        Game.action(Game.UP);
        assertEquals(4, ServerMenu.menuIndex);
        Game.tap(200, 255);
        assertEquals(2, ServerMenu.menuIndex);
    }
}
